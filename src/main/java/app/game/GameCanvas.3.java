package app.game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    public ListScreen assets = null;
    
    public static byte screenState = 0; // Estado de tela atual

    public static byte subState = 0;    // Subestado de tela
    public static byte phase = 0;
    public static byte pendingState = 0; 
    
    public static Image backImage;
    public static int imageX;
    public static int cellWidth;
    public static int bigImageHeight;
    public static int bigImageWidth = 85;
    
    public static Image background;
    public static int fadeX;
    public static int fadeY;
    public static int cursor;
    public static int counter;
    public static int animFrame;
    public static int drawMode = 0;
    
    public static String[] labels;
    public static TextRenderer boldFont;
    public static TextRenderer smallFont;
    public static TextRenderer headerFont;
    public static TextRenderer digitFont;
    
    public static Image backImage2;
    
            
    public static SpriteSheet iconSprite;
    public static SpriteSheet board;
    public static SpriteSheet digitSprite;
    public static SpriteSheet[] sprites;
    public static SpriteSheet footerSprite;
    
    public static int selectedRow = -1;
    public static int currentLayer = -1;
    public static int currentPage = -1;
   
    
    public static short[] bestTimes;
    public static short[] bestScores;
    
    public int scrollX = 0;
    public int scrollY = 0;
    public int cursor3 = -1;
        
    public static boolean loading = false;
    public static int activeRow = -1;
    public static int cursorX;
    public static int baseScore;
    public static short gameMode;
    public static short[] SPACE;
    public static short cursorOffset = 0;
    public static final int[] barColors = new int[] { 0x00006699, 0x009D4F00, 0x00993366, 0x00006600 };
    public boolean drawComplete = false;
    
    public static final int[] altPalette = new int[] { 0x003300FF, 0x00CC6600, 0x00CC66CC, 0x00006700, 0x000000 };
    
    public static long elapsedTime = 0;
    public static int levelNumber = -1;
    public static short[] answers;
    public static int slideOffset = 0;
    public boolean bonusEnabled = false;
    public static boolean paused = false;
    public static long animTime;

    /**
     * Everything drawn here assumes a fixed 176x208 screen. While paused is false, the only thing
     * drawn is a black fill and nothing else in this method runs.
     */
    public final void paint(Graphics g) {
        if (!paused) {
            g.setColor(0x00000000);
            g.fillRect(0, 0, 176, 208);
            return;
        }

        // A non-null assets list overrides every screen state. The clip is reset afterwards so the
        // next paint does not inherit whatever clip the list left behind.
        if (assets != null) {
            assets.paint(g);
            g.setClip(0, 0, 176, 208);
            return;
        }
        if (loading) {
            paintProgressBar(g);
            return;
        }

        // Each screenState reads the shared SPACE table in its own way. The same index means
        // different things in different cases. A state with no case here draws only the bonus
        // marker.
        switch (screenState) {
            case 0:
                paintTransition(g);
                break;
            case 1:
                if (subState == 0) {
                    drawIcon(g, 0);
                    paintItemList(g);
                } else if (subState == 1) {
                    paintFrame(g);
                }
                break;
            case 2:
                if (subState == 15) {
                    g.setColor(0x00ff00ff);
                    g.fillRect(0, 0, 176, 208);
                    paintFrame(g);
                } else if (subState >= 3) {
                    // Header icon index is activeRow halved, so rows 4 and 5 both use icon 2.
                    drawNextIcon(g, activeRow / 2);
                    paintTimeBar(g);

                    switch (activeRow) {
                        case 0:
                            drawLayout(g);
                            if (subState == 11) {
                                int valueIndex = 1;
                                // When SPACE[42] equals SPACE[48], value box 0 is shown and
                                // animation 0 plays at SPACE[49] while it is under 500. Otherwise
                                // static frame 1 is drawn at x SPACE[48] and box 1 is shown.
                                if (SPACE[42] == SPACE[48]) {
                                    valueIndex = 0;
                                    if (SPACE[49] < 500) {
                                        sprites[0].playAnimation(g, 0, SPACE[49], SPACE[48], 170, (byte) 0, false);
                                    }
                                } else {
                                    sprites[0].drawFrame(g, 1, SPACE[48], 170, (byte) 0);
                                }
                                drawValueBox(g, valueIndex, true);
                            }
                            break;
                        case 1:
                            paintCards(g);
                            // The row painter may leave a narrowed clip, so the clip is reset
                            // before the value box is drawn over it.
                            g.setClip(0, 0, 176, 208);
                            if (subState == 10) {
                                drawValueBox(g, SPACE[31] == 0 ? 0 : 1, true);
                            }
                            break;
                        case 2:
                            drawScoreboard(g);
                            break;
                        case 3:
                            drawOptionRows(g);
                            break;
                        case 4:
                            drawTrackRow(g);
                            g.setClip(0, 0, 176, 208);
                            if (subState == 10) {
                                drawValueBox(g, SPACE[26] == 0 ? 0 : 1, true);
                            }
                            break;
                        case 5:
                            drawStageRows(g);
                            g.setClip(0, 0, 176, 208);
                            if (subState == 10) {
                                drawValueBox(g, SPACE[29] == 0 ? 0 : 1, true);
                            }
                            break;
                        case 6:
                            paintBoard(g);
                            break;
                        case 7:
                            paintPanel(g);
                            if (subState == 12) {
                                drawValueBox(g, SPACE[51] == 0 ? 0 : 1, true);
                            }
                            break;
                    }
                    paintHeaderIcon(g);
                    
                    // Mode 14 jitters two frames around the screen centre (88, 104) with a fresh
                    // random offset on every paint.
                    if (subState == 14) {
                        iconSprite.drawFrame(g, 11, 88 - randomInt(-3, 3), 104 - randomInt(-3, 3), (byte) 0);
                        iconSprite.drawFrame(g, 12, 88 - randomInt(-3, 3), 104 - randomInt(-3, 3), (byte) 0);
                    } else if (subState == 3 && iconSprite.playAnimation(g, 2, cursorOffset, 88, 104, (byte) 0, false) == -1) {
                        if (activeRow == 4 || activeRow == 5) {
                            subState = 6;
                            elapsedTime = 0L;
                        } else {
                            subState = 9;
                        }
                    }
                    // This is rewritten on every paint while subState is at least 3. It is 6 only
                    // for row 4.
                    phase = ((byte) (activeRow == 4 ? 6 :  9));
                }
                // Because 13 is also at least 3, the row layout is drawn first and the grid goes
                // on top of it.
                if (subState == 13) {
                    paintGrid(g, false);
                }
                break;
            case 3:
                paintGrid(g, true);
                break;
            case 4:
                if (subState > 0) {
                    drawIcon(g, ((subState == 1) ? 0 : 0));
                    // Footer module 1 is used for gameMode 3, module 0 otherwise. The footer sits
                    // with its bottom edge at y 194.
                    int clipX = gameMode == 3 ? 1 : 0;
                    int oldClipX = SPACE[0];
                    boldFont.drawText(g, labels[56], 88, 6, 3);
                    g.setClip(0, 0, 176, 208);
                    footerSprite.drawModule(g, clipX, 0, 194 - footerSprite.moduleHeight(clipX), (byte) 0);
                    boldFont.drawText(g, labels[71 + gameMode], 88, SPACE[1], 17);
                    g.setClip(0, 0, 176, 208);
                    // Shift binds looser than subtraction, so this centres within SPACE[0]..176.
                    // For example, SPACE[0] = 40 gives 40 + 68 = 108.
                    board.drawTimedFrame(g, 1, animTime, oldClipX + (176 - oldClipX >> 1), SPACE[2], (byte) 0);
                    if (gameMode == 3) {
                        digitSprite.drawTimedAnimation(g, 1, animTime, oldClipX + (176 - oldClipX - digitSprite.animationWidth(1) >> 1), SPACE[3], true);
                    } else {
                        // Mode 0 uses frame 0 and modes 1 and 2 use frames 6 and 7. Mode 3 plays
                        // an animation instead of a frame.
                        int frameIndex = gameMode == 0 ? 0 : gameMode + 5;
                        digitSprite.drawFrame(g, frameIndex, oldClipX + (176 - oldClipX - digitSprite.animationWidth(1) >> 1), SPACE[3], (byte) 0);
                    }
                    smallFont.drawText(g, new StringBuffer().append(labels[76]).append(":").append(baseScore).toString(), oldClipX + (176 - oldClipX >> 1), SPACE[4], 17);
                    // Second line sits one text line plus the line gap below SPACE[4].
                    smallFont.drawText(g, new StringBuffer().append(labels[77]).append(":").append(cursorX).toString(), oldClipX + (176 - oldClipX >> 1), SPACE[4] + smallFont.lineHeight + smallFont.lineGap, 17);
                    smallFont.drawText(g, new StringBuffer().append(labels[57]).append(":").append(levelNumber).toString(), oldClipX + (176 - oldClipX >> 1), SPACE[5], 17);
                     paintSoftKeys(g, 1);
                    if (subState == 1) {
                        paintGrid(g, false);
                    }
                }
                break;
            case 5:
                switch (subState) {
                    case 3:
                    case 4: {
                        int bgY = 19;
                        drawIcon(g, 0);
                        paintSoftKeys(g, 4);
                        if (subState == 3) {
                            // The three digit modules are spaced by SPACE[0]. Each step uses
                            // module 0's width, so modules 1 and 2 are assumed to be the same
                            // width.
                            int iconX = 5 + SPACE[4] + SPACE[0];
                            digitSprite.drawModule(g, 0, iconX, 16, (byte) 0);
                            iconX += SPACE[0] + digitSprite.moduleWidth(0);
                            digitSprite.drawModule(g, 1, iconX, 16, (byte) 0);
                            iconX += SPACE[0] + digitSprite.moduleWidth(0);
                            digitSprite.drawModule(g, 2, iconX, 16, (byte) 0);
                            bgY += digitSprite.moduleHeight(0);
                            boldFont.drawText(g, labels[79], 88, 6, 3);
                        } else {
                            bgY += digitSprite.moduleHeight(10);
                            // Centres module 10 between the panel's right edge (5 + SPACE[4]) and
                            // 176. For example, SPACE[4] = 100 gives 105 + 35 = 140, minus half
                            // the module width.
                            digitSprite.drawModule(g, 10, 5 + SPACE[4] + (171 - SPACE[4] >> 1) - (digitSprite.moduleWidth(10) >> 1), 16, (byte) 0);
                            boldFont.drawText(g, labels[80], 88, 6, 3);
                        }
                        g.setClip(0, 0, 176, 208);
                        g.setColor(0x00333333);
                        g.fillRect(5, bgY, SPACE[4], SPACE[3]);
                        int spaceH = SPACE[2];
                        // -100: sem deslocamento próprio, usa SPACE[1]
                        int letterSpace = slideOffset != -100 ? slideOffset : SPACE[1];
                        int arrowH = 5;
                        int selY;
                        // Scroll arrows appear only when an offset is set. The down arrow shows
                        // while slideOffset is above -SPACE[1], and the up arrow shows once
                        // slideOffset is below 0.
                        if (slideOffset != -100) {
                            g.setColor(0x00265171);
                            int arrowY = bgY + SPACE[3] + 3;
                            for (int line = 0; line < arrowH; line++) {
                                // Arrow rows shrink 9, 7, 5, 3, 1 pixels wide, each centred under
                                // the panel.
                                selY = 9 - 2 * line;
                                int arrowXTemp = 5 + (SPACE[4] - selY >> 1);
                                if (slideOffset > -SPACE[1]) {
                                    g.drawLine(arrowXTemp, arrowY + line, arrowXTemp + selY, arrowY + line);
                                }
                                if (slideOffset < 0) {
                                    g.drawLine(arrowXTemp, bgY - 3 - line, arrowXTemp + selY - 1, bgY - 3 - line);
                                }
                            }
                        }
                        int rowY = bgY;
                        // Rows scrolled outside the panel are cut off by this clip.
                        g.setClip(0, bgY, 176, SPACE[3]);
                        for (int row = 0; row < 4; row++) {
                            g.setColor(barColors[row]);
                            // At offset 0 the first bar starts 3 pixels above the panel top, so
                            // the clip is raised to keep that bar whole. rowY never changes, so
                            // every other row clips at the panel top.
                            if (row == 0 && slideOffset == 0) {
                                g.setClip(0, bgY - 3, 176, SPACE[3]);
                            } else {
                                g.setClip(0, rowY, 176, SPACE[3]);
                            }
                            // Each bar pads the header text by 3 pixels above and below.
                            g.fillRect(5, bgY + letterSpace - 3, 166, headerFont.lineHeight + 6);
                            headerFont.drawText(g, labels[98 + row], 7, bgY + letterSpace, 20);
                            selY = bgY + (spaceH + headerFont.lineHeight);
                            headerFont.drawText(g, new StringBuffer().append("  ").append(labels[90 + (row << 1)]).toString(), 7, selY + letterSpace, 20);
                            if (subState == 4) {
                                int valueX = 5 + SPACE[4] + (176 - (5 + SPACE[4]) >> 1);
                                // bestScores holds two values per row at indices 2*row and
                                // 2*row+1, eight values in all.
                                smallFont.drawText(g, String.valueOf(bestScores[row << 1]), valueX, selY + letterSpace, 17);
                                smallFont.drawText(g, String.valueOf(bestScores[(row << 1)+ 1]), valueX, selY + spaceH + smallFont.lineHeight + letterSpace, 17);
                            } else {
                                int tx = 5 + SPACE[4] + SPACE[0];
                                for (int k = 0; k < 3; k++) {
                                    // bestTimes holds six values per row: three on the first line
                                    // and three on the second. For row 2 these are indices 12..14
                                    // and 15..17.
                                    smallFont.drawText(g, String.valueOf(bestTimes[(row * 6) + k]), tx + (digitSprite.moduleWidth(0) >> 1), selY + letterSpace, 17);
                                    smallFont.drawText(g, String.valueOf(bestTimes[(row * 6) + 3 + k]), tx + (digitSprite.moduleWidth(0) >> 1), selY + spaceH + smallFont.lineHeight + letterSpace, 17);
                                    tx += SPACE[0] + digitSprite.moduleWidth(0);
                                }
                            }
                            selY = selY + (spaceH + headerFont.lineHeight);
                            headerFont.drawText(g, new StringBuffer().append("  ").append(labels[91 + (row << 1)]).toString(), 7, selY + letterSpace, 20);
                            // A row is three text steps tall, and the next row starts below the
                            // third line.
                            bgY = selY + (spaceH + headerFont.lineHeight);
                        }
                    }
                    break;
                    default:
                        break;
                }
                break;
            case 6: {
                if (subState == 0) {
                    return;
                }
                drawIcon(g, 0);
                g.setColor(0x00000000);
                boldFont.drawText(g, labels[34], 88, 6, 3);
                int chartRight = SPACE[5] +  SPACE[7];
                short stepX = SPACE[0];
                int chartTop = SPACE[6] +  SPACE[8];
                int seriesStart;
                int seriesEnd;
                // subState 7 draws all four series. subStates 2..5 draw one series each (subState
                // minus 2). subState 6 gives series index 4, which only selects the fifth palette
                // colour.
                if (subState == 7) {
                    seriesStart = 0;
                    seriesEnd = 3;
                } else {
                    seriesEnd = seriesStart = subState - 2;
                }
                g.setClip(0, 0, 176, 208);
                if (subState == 6) {
                    g.setColor(altPalette[seriesStart]);
                    int seriesX = SPACE[5];
                    short seriesY = SPACE[125];
                    short dx = SPACE[0];
                    // This series is stored flat at SPACE[125..154] and stops early at the first
                    // -1.
                    for (int point = 1; point < 30 && SPACE[(125 + point)] != -1; ++point) {
                        g.drawLine(seriesX, seriesY, seriesX + dx, SPACE[(125 + point)]);
                        seriesX += dx;
                        seriesY = SPACE[(125 + point)];
                    }
                } else {
                    for (; seriesStart <= seriesEnd; ++seriesStart) {
                        g.setColor(altPalette[seriesStart]);
                        int seriesX = SPACE[5];
                        short seriesY = SPACE[(14 + seriesStart)];
                        short dx = SPACE[0];
                        int j = 4;
                        // Values are interleaved four per step, so series s at step j is SPACE[14
                        // + j + s]. The run ends at SPACE[13] or when series 0's slot holds -1.
                        while (j < SPACE[13] && SPACE[(14 + j)] != -1) {
                            g.drawLine(seriesX, seriesY, seriesX + dx, SPACE[(14 + j + seriesStart)]);
                            seriesX += dx;
                            seriesY = SPACE[(14 + j + seriesStart)];
                            j += 4;
                        }
                    }
                }

                g.setColor(0x00000000);
                g.setClip(0, 0, 176, 208);
                // Axes are drawn after the series so the lines sit over the plot.
                g.fillRect(SPACE[5], SPACE[6], 1, SPACE[8]);
                g.fillRect(SPACE[5],  chartTop, SPACE[7], 1);
                int legendBottom = SPACE[2] + SPACE[4];
                int axisY = SPACE[6] + SPACE[8];
                // Tick labels are centred between the x axis and SPACE[2] + SPACE[4].
                int labelY = (legendBottom - axisY >> 1) + axisY;
                g.setColor(0);
                int tickNumber = 1;
                // Moved up 2 pixels so x ticks occupy the two rows just above the axis. The same
                // value also bounds the y tick loop.
                chartTop -= 2;
                // Tick numbers left of this x are drawn. Those that would run into the
                // right-aligned axis caption ending at 171 are skipped.
                int selY = 171 - smallFont.textWidth(labels[109].toCharArray()) - 5;
                int tickX;

                // stepX must be positive or this loop never ends. For example, origin 20, step 10
                // and right edge 60 give ticks at 30..60 numbered 1..4.
                for (int iconY = SPACE[5]; (tickX = iconY + stepX) <= chartRight; iconY = tickX) {
                    g.fillRect(tickX, chartTop, 1, 2);
                    if (tickX < selY) {
                        digitFont.drawText(g, (new StringBuffer()).append("").append(tickNumber).toString(), tickX, labelY - (digitFont.lineHeight >> 1), 17);
                    }
                    ++tickNumber;
                }

                smallFont.drawText(g, labels[109], 171, labelY - (digitFont.lineHeight >> 1), 24);
                short stepY = SPACE[9];
                int tickLeft = SPACE[5] - 2;
                // Y labels start one fifth below SPACE[12] and step down by a fifth, so 100 gives
                // 80, 60, 40. Integer division makes the step 0 when SPACE[12] is under 5. stepY
                // must be positive for the loop to end.
                int valueStep = SPACE[12] / 5;
                int tickValue = SPACE[12] - valueStep;
                int valueX = (SPACE[5] - SPACE[1] >> 1) + SPACE[1];
                int tickY;

                for (int rowY = SPACE[6]; (tickY = rowY + stepY) <= chartTop; rowY = tickY) {
                    g.fillRect(tickLeft, tickY, 4, 1);
                    digitFont.drawText(g, (new StringBuffer()).append("").append(tickValue).toString(), valueX, tickY, 3);
                    tickValue -= valueStep;
                }

                smallFont.drawText(g, labels[108], valueX, SPACE[6], 3);
                int startX;
                int endX;
                if (subState == 7) {
                    // Four legend icons with a 29-pixel margin on each side and equal gaps. A
                    // width of 20 gives gaps of (176 - 138) / 3 = 12, icons at 29, 61, 93, 125,
                    // and endX 145.
                    int spacing = (176 - (58 + 4 * board.moduleWidth(11))) / 3;
                    int iconX = 29;
                    startX = 29;

                    for (int seriesIndex = 0; seriesIndex < 4; ++seriesIndex) {
                        board.drawModule(g, toIconId(seriesIndex), iconX, SPACE[10], (byte) 0);
                        iconX += spacing + board.moduleWidth(11);
                    }

                    endX = iconX - spacing;
                } else {
                    // A single icon is centred, with startX and endX at its left and right edges.
                    startX = 176 - board.moduleWidth(11) >> 1;
                    endX = 176 + board.moduleWidth(11) >> 1;
                    board.drawModule(g, toIconId(subState - 2), 176 - board.moduleWidth(11) >> 1, SPACE[10], (byte) 0);
                }

                startX -= 5;
                endX += 5;

                // Column heights 6, 4, 2, 0 stepping outward form arrowheads 5 pixels beyond the
                // legend. The k = 3 column has zero height and draws nothing.
                for (int k = 0; k < 4; ++k) {
                    g.fillRect(startX - k, SPACE[10] + (board.moduleWidth(11) >> 1) - 3 + k, 1, 6 - (k << 1));
                    g.fillRect(endX + k, SPACE[10] + (board.moduleWidth(11) >> 1) - 3 + k, 1, 6 - (k << 1));
                }

                // Caption 103 is for all series, 102 for subState 6, and 8..11 for a single
                // series.
                int labelIndex = subState == 7 ? 103 : subState == 6 ? 102 : 8 + (subState - 2);
                smallFont.drawText(g, labels[labelIndex], 88, SPACE[11], 3);
               
                if (cursor3 < 0) {
                     paintSoftKeys(g, 1);
                } else {
                     paintSoftKeys(g, 4);
                }
                break;
            }
            case 7: {
                if (subState > 0) {
                    g.drawImage(backImage2, 0, 0, 20);
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 208 - boldFont.lineHeight * 3 - 3, 176, boldFont.lineHeight + 6);
                    g.setColor(0x00000000);
                    // drawRect covers width+1 and height+1 pixels, hence the smaller size than the
                    // fill.
                    g.drawRect(0, 208 - boldFont.lineHeight * 3 - 3, 175, boldFont.lineHeight + 5);
                    g.setClip(0, 0, 176, 208);
                    boldFont.drawText(g, labels[110], 88, 208 - boldFont.lineHeight * 3, 17);
                }
                break;
            }
            case 9: {
                if (subState > 0) {
                    drawIcon(g, 0);
                    footerSprite.drawFrame(g, 3, -10, 194, (byte) 0);
                    // setColor ignores the top byte, so only the low 24 bits give the colour.
                    g.setColor(0x99999999);
                    g.fillRect(SPACE[1], SPACE[2], SPACE[3], SPACE[4]);
                    g.setColor(0x00000000);
                    g.drawRect(SPACE[1], SPACE[2], SPACE[3] - 1, SPACE[4] - 1);
                    int iconWidth = board.moduleWidth(11);
                    int total = 0;

                    for (int icon = 0; icon < 4; ++icon) {
                        total += answers[icon];
                        board.drawModule(g, toIconId(icon), SPACE[9 + icon] - (iconWidth >> 1), SPACE[13], (byte) 0);
                    }

                    int barHeight = board.moduleHeight(1);
                    int barWidth = board.moduleWidth(1);
                    int barX = SPACE[1];

                    for (int column = 0; column < 4; ++column) {
                        // Each column stacks SPACE[5 + column] copies of its module upward from
                        // the bottom of the box. Columns sit side by side, each one module wide.
                        int count = SPACE[(5 + column)];
                        int barY = SPACE[2] + SPACE[4] - barHeight;

                        for (int j = 0; j < count; ++j) {
                            board.drawModule(g, 1 + column, barX, barY, (byte) 0);
                            barY -= barHeight;
                        }

                        barX += barWidth;
                    }

                    g.setClip(0, 0, 176, 208);
                    boldFont.drawText(g, (new StringBuffer()).append(labels[57]).append(" : ").append(String.valueOf(total)).toString(), SPACE[1] + (SPACE[3] >> 1), SPACE[14], 17);
                    g.setClip(0, 0, 176, 208);
                    boldFont.drawText(g, labels[56], 88, 6, 3);
                    g.setClip(0, 0, 176, 208);
                    board.drawTimedAnimation(g, 1, elapsedTime, SPACE[1] >> 1, SPACE[2], true);
                    paintSoftKeys(g, 1);
                }
                break;
            }
        }
        // Drawn after every state that does not return early.
        if (bonusEnabled) {
            g.setColor(0x0000ff00);
            g.fillRect(171, 0, 5, 5);
        }
    }


    private void paintTransition(Graphics g) {
        // Cleared first and set once this paint finishes, so a caller can tell whether a
        // transition frame has been drawn. In mode 3 an animFrame past 7 also sets it.
        this.drawComplete = false;
        switch (drawMode) {
            case 1: {
                if (Mid.ready) {
                    g.setColor(-6369778);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(backImage, imageX, cellWidth, 20);
                } else {
                    g.setColor(-26368);
                    g.fillRect(0, 0, 176, 208);
                }
                break;
            }
            case 2: {
                g.setColor(0);
                if (Mid.ready) {
                    fillTriangle(g, imageX + bigImageWidth - 14, cellWidth + bigImageHeight, 14);
                }
                // animFrame is scaled by 1/1024 here. For example, 5120 extends each edge line 5
                // pixels past the image on both ends.
                g.drawLine(imageX - (animFrame >> 10), cellWidth, imageX + bigImageWidth + (animFrame >> 10), cellWidth);
                g.drawLine(imageX - (animFrame >> 10), cellWidth + bigImageHeight, imageX + bigImageWidth + (animFrame >> 10), cellWidth + bigImageHeight);
                g.drawLine(imageX, cellWidth - (animFrame >> 10), imageX, cellWidth + bigImageHeight + (animFrame >> 10));
                g.drawLine(imageX + bigImageWidth, cellWidth - (animFrame >> 10), imageX + bigImageWidth, cellWidth + bigImageHeight + (animFrame >> 10));
                break;
            }
            case 3: {
                int rectX;
                int rectY;
                int rectW;
                int rectH;
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                // Each paint fills just one of eight bands around the image rectangle, chosen by
                // animFrame 0..7. cellWidth serves as the rectangle's y.
                switch (animFrame) {
                    case 0: {
                        rectX = 0;
                        rectY = cellWidth + bigImageHeight;
                        rectW = imageX;
                        rectH = 208 - (cellWidth + bigImageHeight);
                        break;
                    }
                    case 1: {
                        rectX = imageX;
                        rectY = 0;
                        rectW = bigImageWidth;
                        rectH = cellWidth;
                        break;
                    }
                    case 2: {
                        rectX = imageX + bigImageWidth;
                        rectY = cellWidth + bigImageHeight;
                        rectW = 176 - (imageX + bigImageWidth);
                        rectH = 208 - (cellWidth + bigImageHeight);
                        break;
                    }
                    case 3: {
                        rectX = imageX + bigImageWidth;
                        rectY = 0;
                        rectW = 176 - (imageX + bigImageWidth);
                        rectH = cellWidth;
                        break;
                    }
                    case 4: {
                        rectX = 0;
                        rectY = cellWidth;
                        rectW = imageX;
                        rectH = bigImageHeight;
                        break;
                    }
                    case 5: {
                        rectX = imageX;
                        rectY = cellWidth + bigImageHeight;
                        rectW = bigImageWidth;
                        rectH = 208 - (cellWidth + bigImageHeight);
                        break;
                    }
                    case 6: {
                        rectX = 0;
                        rectY = 0;
                        rectW = bigImageWidth;
                        rectH = cellWidth;
                        break;
                    }
                    case 7: {
                        rectX = imageX + bigImageWidth;
                        rectY = cellWidth;
                        rectW = 176 - (imageX + bigImageWidth);
                        rectH = bigImageHeight;
                        break;
                    }
                    default: {
                        drawComplete = true;
                        return;
                    }
                }
                g.fillRect(rectX, rectY, rectW, rectH);
                break;
            }
            case 4: {
                g.setColor(0);
                // This mode masks to the actual image width rather than bigImageWidth.
                fillMask(g, imageX, cellWidth, backImage.getWidth(), bigImageHeight);
                break;
            }
            case 5: {
                g.setColor(0);
                g.drawImage(background, fadeX, fadeY, 20);
                fillMask(g, fadeX, fadeY, cursor, counter);
                break;
            }
            case 6: {
                g.setColor(0);
                g.drawImage(background, fadeX, fadeY, 20);
                break;
            }
        }
        drawComplete = true;
    }

    // Desenha um triângulo preenchido, linha a linha, a partir do canto (x, y)
    private static void fillTriangle(Graphics g, int x, int y, int size) {
        // Row i runs from x+i to x+size at height y-i. The result is a right triangle with a
        // size-wide base on y and a vertical edge at x+size. A size of 0 draws nothing.
        for (int line = 0; line < size; ++line) {
            g.drawLine(x + line, y - line, x + size, y - line);
        }
    }
}
