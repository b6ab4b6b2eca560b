package app.game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

    public Midlet assets = null;
    public static byte screenState = 0;
    public static byte subState = 0;
    public static byte phase = 0;
    public static int cellWidth;
    public static int bigImageHeight;
    public static Image background;

    public static int cursor;
    public static int counter;
    public static int drawMode = 0;

    public static String[] labels;

    public static TextRenderer boldFont;

    public static KeyMap keyMap = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

    public static Image[] backgrounds;

    public static SpriteSheet iconSprite;
    public static SpriteSheet board;
    public static SpriteSheet footerSprite;

    public static int selectedRow = -1;
    public static int currentLayer = -1;
    public static byte menuFlags = 0;
    public static byte currentScreen = 0;

    public static boolean[] unlocked;
    public static short[] bestTimes;
    public static short[] bestScores;

    public static short[] history;
    public static short historyHead;
    public static short historyCount;
    public short[] currentScreenData;
    public int firstVisibleRow = 0;
    public int lastVisibleRow = 0;
    public int cursor2 = 0;
    public static int progress = 0;
    public static int phaseCounter = 0;
    public static int activeLayer = -1;
    public static int difficulty = -1;
    public static int mistakes;
    public static int correctAnswers;
    public static short rank;
    public static byte[] grid;
    public static int timeUsed = 0;
    public static int timeLimit = 0;
    public static long elapsedTime = 0L;
    public static int levelNumber = -1;
    public static short[] answers;
    public static byte soundOptions = 1;
    public static int animationFrame = 0;
    public int listTop;
    public static int maxLevel = 4;
    public int frameTick = 0;
    public static long animationCounter;
    public static int seqCursor;
    public static int retryCount = 0;
    public static int counter2;

    // Draws a lattice of lines two pixels apart over the given area
    private static void drawGrid(Graphics graphics, int x, int y, int width, int height) {
        int yl = height >> 1;
        for (int i = 0; i < yl; i++) {
            graphics.drawLine(x, y + (i << 1), x + width, y + (i << 1));
        }
        int xl = width >> 1;
        for (int i = 0; i < xl; i++) {
            graphics.drawLine(x + (i << 1), y, x + (i << 1), y + height);
        }
    }

    private void paintItemList(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xFFFFFF);
        if (currentScreen == 3) {
            boldFont.drawString(graphics, Mid.titles[cursor2], 88, 6, 3);
        } else {
            boldFont.drawString(graphics, labels[currentScreen], 88, 6, 3);
        }
        int y = listTop + 5;
        int index = -1;
        if (activeLayer != -1) {
            // Each game owns three consecutive entries in unlocked, starting at activeLayer * 3.
            index = activeLayer * 3;
        }
        // Scroll arrows appear only when more entries exist than maxLevel rows can show. The lower
        // one needs entries after cursor2 and the upper one needs cursor2 > 0.
        if (maxLevel < currentScreenData.length) {
            graphics.setColor(0x265171);
            // The lower arrow starts 15 px below the last of maxLevel rows, which are 26 px apart.
            int yy = (listTop + maxLevel * 26 + 10) + 5;
            for (int i = 0; i < 5; i++) {
                // Each arrow is five lines 9, 7, 5, 3 and 1 px wide, centred in the 110 px column
                // at x = 58. For example, i = 0 gives x = 108.
                int xx = 9 - 2 * i;
                int x = 58 + ((110 - xx) >> 1);
                if (currentScreenData.length - 1 > cursor2) {
                    graphics.drawLine(x, yy + i, x + xx, yy + i);
                }
                if (cursor2 > 0) {
                    graphics.drawLine(x, y - i, x + xx - 1, y - i);
                }
            }
        }
        y += 10;
        for (int i = 0, j = firstVisibleRow; j <= lastVisibleRow; j++, i++) {
            if (j == cursor2) {
                graphics.setColor(0xDDD75F);
                int xOffset = board.getFrameWidth(13);
                graphics.fillRect(58 + xOffset, y, 110 - (xOffset << 1), 16);
                graphics.setColor(0x000000);
                graphics.drawRect(58 + xOffset, y, 110 - (xOffset << 1), 0);
                graphics.drawRect(58 + xOffset, y + 16, 110 - (xOffset << 1), 0);
                board.drawFrame(graphics, 13, 58, y, (byte) 0);
                board.drawFrameAligned(graphics, 26, 168, y, (byte) 0, 24);
                if (currentScreen == 7) {
                    int frame = 11;
                    // On screen 7 the selected row chooses an icon: row 1 gives 10, row 2 gives
                    // 12, row 3 gives 9 and any other row gives 11. The icon is right-aligned at
                    // 176 and centred in the 16 px row.
                    switch (j) {
                        case 1:
                            frame = 10;
                            break;
                        case 2:
                            frame = 12;
                            break;
                        case 3:
                            frame = 9;
                            break;
                        default:
                            break;
                    }
                    board.drawFrame(graphics, frame, 176 - board.getFrameWidth(frame), y + 1 + ((16 - board.getFrameHeight(frame)) >> 1), (byte) 0);
                }
            }
            if (currentScreen == 3) {
                boldFont.drawStringInRect(graphics, Mid.entries[j], 58, y, 110, 16, 3);
            } else if (currentScreen == 7) {
                // The text narrows by the width of frame 11 so it does not run under that icon.
                boldFont.drawStringInRect(graphics, labels[currentScreenData[j]], 58, y, 110 - board.getFrameWidth(11), 16, 10);
            } else {
                boldFont.drawStringInRect(graphics, labels[currentScreenData[j]], 58, y, 110, 16, 3);
            }
            // With soundOptions 0, entries 17 and 1 show an animation at the right edge. Screen 3
            // lists other data, so it is excluded.
            if (soundOptions == 0 && (currentScreenData[j] == 17 || currentScreenData[j] == 1) && currentScreen != 3) {
                board.drawAnimation(graphics, 2, elapsedTime, 168, y + 8, (byte) 0);

            }
            // The lock icon sits at 171 minus the cap width, pulled left so that frame 14 ends at
            // 176 or before.
            int lock = 171 - board.getFrameWidth(13);
            if (lock + board.getFrameWidth(14) > 176) {
                lock = 176 - board.getFrameWidth(14);
            }
            if (index != -1) {
                // i counts rows from firstVisibleRow, not list entries, so it indexes from the top
                // of the visible part.
                if (!unlocked[index + i] && j == cursor2) {
                    board.drawFrameAligned(graphics, 14, lock, y, (byte) 0, 20);
                }
            }

            if (currentScreen >= 8 && currentScreen <= 11) {
                // Screens 8 to 11 each cover two games and check only the first of each game's
                // three entries. For example, screen 9 with i = 1 checks entry (2 + 1) * 3 = 9.
                int index3 = ((((currentScreen - 8) << 1) + i) * 3);
                if (!unlocked[index3] && j == cursor2) {
                    board.drawFrameAligned(graphics, 14, lock, y, (byte) 0, 20);
                }
            }
            y += 26;
        }
        paintSoftKeys(graphics, menuFlags);
        footerSprite.drawFrame(graphics, 2, 0, 194 - footerSprite.getFrameHeight(2), (byte) 0);
    }

    private void paintFrame(Graphics graphics) {
        graphics.setColor(0xB9D6CF);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0x81A2BC);
        graphics.fillRect(0, 0, 176, 13);
        graphics.fillRect(0, 194, 176, 14);
        graphics.setClip(0, 0, 176, 208);
        if (currentScreen == 14 || currentScreen == 15) {
            boldFont.drawString(graphics, labels[0], 88, 6, 3);//显示
        } else {
            boldFont.drawString(graphics, labels[currentScreen], 88, 6, 3);//显示
        }
        int y = listTop + 5;
        graphics.setColor(0x265171);
        if (maxLevel < currentScreenData.length) {
            graphics.setColor(0x265171);
            int yy = (listTop + maxLevel * 26 + 10) + 5;
            for (int i = 0; i < 5; i++) {
                int xx = 9 - 2 * i;
                // Arrows are centred on the full 176 px width, matching the list column at 33,
                // which is (176 - 110) / 2.
                int x = (176 - xx) >> 1;
                if (currentScreenData.length - 1 > cursor2) {
                    graphics.drawLine(x, yy + i, x + xx, yy + i);
                }
                if (cursor2 > 0) {
                    graphics.drawLine(x, y - i, x + xx, y - i);
                }
            }
        }
        y += 10;

        for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
            if (i == cursor2) {
                graphics.setColor(0xDDD75F);
                graphics.fillRoundRect(33, y, 110, 16, 10, 10);
                graphics.setColor(0x000000);
                graphics.drawRect(33, y, 110, 16);
            }
            if (currentScreen == 3) {
                boldFont.drawStringInRect(graphics, Mid.entries[i], 33, y, 110, 16, 3);
            } else {
                boldFont.drawStringInRect(graphics, labels[currentScreenData[i]], 33, y, 110, 16, 3);
            }
            y += 26;
        }
        paintSoftKeys(graphics, menuFlags);
    }

    public static void drawIcon(Graphics graphics, int idx) {
        graphics.drawImage(backgrounds[idx], 0, 0, 20);
    }

    private static void drawNextIcon(Graphics graphics, int idx) {
        // idx + 1 must also be a valid index into backgrounds.
        graphics.drawImage(backgrounds[idx + 1], 0, 0, 20);
    }

    /**
     * Adds value to each of the three colour bytes, clamps each one to 0..255 and keeps the top
     * byte. For example, 0x006666 plus 10 gives 0x0A7070.
     */
    private static int adjustBrightness(int orig, int value) {
        int r = (orig & 0xFF) + value;
        int g = ((orig & 0xFF00) >> 8) + value;
        int b = ((orig & 0xFF0000) >> 16) + value;
        // The arithmetic shift can make this negative; the 0xFF mask on return restores the byte.
        int a = (orig & 0xFF000000) >> 24;
        if (r > 0xFF) {
            r = 0xFF;
        }
        if (r < 0) {
            r = 0;
        }
        if (g > 0xFF) {
            g = 0xFF;
        }
        if (g < 0) {
            g = 0;
        }
        if (b > 0xFF) {
            b = 0xFF;
        }
        if (b < 0) {
            b = 0;
        }
        return ((a & 0xFF) << 24) | ((b & 0xFF) << 16) | ((g & 0xFF) << 8) | (r & 0xFF);
    }

    private static void paintTimeBar(Graphics graphics) {
        // timeLimit must be nonzero. w is the used share of the 124 px bar: timeUsed 620 of 1240
        // gives w = 62, leaving 62 px.
        int w = timeUsed * 124 / timeLimit;
        int x = 44;
        int color = 0x006666;
        // activeLayer -1 also divides to 0 in Java. Only layers 2 and 3 get the orange colour.
        switch (activeLayer / 2) {
            case 0:
                color = 0x006666;
                break;
            case 1:
                color = 0xD65A00;
                break;
            case 2:
                color = 0x006666;
                break;
            case 3:
                color = 0x006666;
                break;
        }
        // The clip trims the ten 12 px segments to the remaining width, plus one pixel so the
        // right edge of the outline shows.
        graphics.setClip(44, 8, 124 - w + 1, 7);
        for (int i = 0; i < 10; i++) {
            graphics.setColor(color);
            graphics.fillRect(x, 8, 12, 6);
            // Each segment is 10 brighter per channel than the one before, so the bar brightens
            // from left to right.
            color = adjustBrightness(color, +10);
            x += 12;
        }
        graphics.setColor(color);
        graphics.fillRect(x, 8, (124 - w) % 10, 6);
        graphics.setColor(0x000000);
        graphics.drawRect(44, 8, 124 - w, 6);
        graphics.setClip(0, 0, 176, 208);
        // Once 10 px or less remain, the icon is drawn with a random offset of 0 to 4 on each
        // axis.
        if ((124 - w) > 10) {
            iconSprite.drawAnimationLooped(graphics, 1, animationCounter, 5, 1, true);
        } else {
            // The icon shakes when little time is left
            iconSprite.drawAnimationLooped(graphics, 1, animationCounter, 5 + randomInt(0, 4), 1 + randomInt(0, 4), true);
        }
    }

    private static void paintHeaderIcon(Graphics graphics) {
        // The icon is right-aligned with a 5 px margin and centred on y = 204, inside the footer
        // band from 194 to 208.
        iconSprite.drawFrame(graphics,
                7, 176 - iconSprite.getFrameWidth(7) - 5, 204 - (iconSprite.getFrameHeight(7) >> 1), (byte) 0);
    }

    // Fills the transition grid diagonally from the corners; the last byte is the done flag
    private static void initGrid(boolean hardcore) {
        grid = new byte[144];
        grid[grid.length - 1] = 0;
        // Without hardcore, the delay runs from -12 at the corners to -1 at k = 11, so cells near
        // the centre start growing first. With hardcore it runs from 0 at the corners to -11, so
        // the corners start first.
        byte velocity = hardcore ? (byte) 0 : (byte) 12;
        for (int k = 0; k < 12; k++) {
            int start = k >= 7 ? k - 7 + 1 : 0;
            for (int l = start; (k - l) >= 0 && l < 6; l++) {
                grid[(12 - (k - l)) * 11 + l] = (byte) (-1 * velocity);
                grid[(k - l) * 11 + l] = (byte) (-1 * velocity);
                grid[(12 - (k - l)) * 11 + 10 - l] = (byte) (-1 * velocity);
                grid[(k - l) * 11 + 10 - l] = (byte) (-1 * velocity);
            }
            velocity += hardcore ? 1 : -1;
        }
    }

    public static boolean isSolved() {
        if (grid[grid.length - 1] == 1) {
            return true;
        }
        return false;
    }

    public static boolean stepGrid() {
        // Cells at zero or below count up one step per call and then grow to at most 17. The last
        // byte is skipped, so the returned flag changes only in paintGrid.
        for (int i = 0; i < grid.length - 1; i++) {
            if (grid[i] > 0) {
                if (grid[i] < 17) {
                    grid[i]++;
                    if (grid[i] > 17) {
                        grid[i] = (byte) 17;
                    }
                }
            } else {
                grid[i]++;
            }
        }

        if (grid[grid.length - 1] == 1) {
            return true;
        }
        return false;
    }

    public static void paintGrid(Graphics graphics, boolean fillIn) {
        int y = 0, x;
        graphics.setColor(0x000000);
        boolean flag = true;
        // Cells are 17 px, so the grid covers 187 x 221 px and extends past the 176 x 208 screen.
        for (int i = 0; i < grid.length - 1; y += 17, i = i + 11) {
            x = 0;
            for (int j = 0; j < 11; x += 17, j++) {
                if (grid[i + j] > 0) {
                    if (fillIn) {
                        // With fillIn, a cell value v gives a centred v x v square: v = 5 gives
                        // offset 6 and a 5 px square. Otherwise the square has side 17 - v, so a
                        // cell shrinks as it grows.
                        int offset = (17 - grid[i + j]) >> 1;
                        graphics.fillRect(x + offset, y + offset, grid[i + j], grid[i + j]);
                        if (grid[i + j] < 17) {
                            flag = false;
                        }
                    } else {
                        graphics.fillRect(x + (grid[i + j] >> 1), y + (grid[i + j] >> 1),
                                17 - grid[i + j], 17 - grid[i + j]);
                    }
                } else {
                    flag = false;
                    if (!fillIn) {
                        graphics.fillRect(x, y, 17, 17);
                    }
                }
            }
        }
        // With fillIn, the done flag is set only once every cell has reached 17. Without it, the
        // flag is set as soon as no cell is zero or below.
        if (flag) {
            grid[grid.length - 1] = 1;
        }
    }


    public static void paintSoftKeys(Graphics graphics, int keys) {
        graphics.setClip(0, 0, 176, 208);
        // Bits 0x01 and 0x10 draw at the left edge; 0x02, 0x04, 0x08 and 0x20 all draw at the
        // right edge, so only one of those should be set at a time.
        if ((keys & 0x00000001) == 0x00000001) {
            boldFont.drawString(graphics, labels[106], 1, 201, 6);
        }
        if ((keys & 0x00000002) == 0x00000002) {
            boldFont.drawString(graphics, labels[27], 175, 201, 10);
        }
        if ((keys & 0x00000010) == 0x00000010) {
            boldFont.drawString(graphics, labels[19], 1, 201, 6);
        }
        if ((keys & 0x00000020) == 0x00000020) {
            boldFont.drawString(graphics, labels[20], 175, 201, 10);
        }
        if ((keys & 0x00000004) == 0x00000004) {
            boldFont.drawString(graphics, labels[28], 175, 201, 10);
        }
        if ((keys & 0x00000008) == 0x00000008) {
            boldFont.drawString(graphics, labels[29], 175, 201, 10);
        }
    }

    private static void paintProgressBar(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(44, 200, 88, 6);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(46, 202, 86, 2);
        graphics.setColor(0x000000);
        // phaseCounter must be positive. The integer step means the bar may not fill: phaseCounter
        // 3 gives 28 px per step. The width is capped at 84 even though the inner bar is 86 px.
        int subWidth = (86 / phaseCounter);
        int width = progress * subWidth;
        graphics.fillRect(46, 202, width > 84 ? 84 : width, 2);
    }

    private void advanceTimer() {
        // The timer moves 40 units per call, so a timeLimit of 60000 runs out after 1500 calls.
        // After that, subState becomes 14, the cursor is set to 3, and elapsedTime is reset.
        timeUsed += 40;
        if (timeUsed > timeLimit) {
            subState = 14;
            setCursor(3, -1);
            elapsedTime = 0L;
        }
    }

    private void updateState() {
        // Only games 4 and 5 reset elapsedTime after building. Game 6 runs two steps, and -1 does
        // nothing.
        switch (activeLayer) {
            case 0:
                generateLayout();
                return;
            case 1:
                buildBoard();
                return;
            case 2:
                buildSumRows();
                return;
            case 3:
                buildSmallRows();
                return;
            case 4:
                buildCountRound();
                elapsedTime = 0L;
                return;
            case 5:
                buildOperandLayout();
                elapsedTime = 0L;
                return;
            case 6:
                initLevel();
                bounceSprites();
                break;
            case 7:
                initBoard();
                return;
            default:
                break;
        }
    }

    /**
     * The thresholds must fall from high to low and each one is inclusive. Ranks 0 to 2 add one to
     * the counter for this game in bestTimes[activeLayer * 3 + rank] and move on with 5. Below the
     * lowest threshold, the rank is 3 and nothing is counted.
     */
    private void rankScore(int threshold, int middleThreshold, int lowThreshold) {
        int next;

        if (levelNumber >= threshold) {
            rank = 0;
            bestTimes[activeLayer * 3] += 1;
            next = 5;
        } else if (levelNumber >= middleThreshold) {
            rank = 1;
            bestTimes[activeLayer * 3 + 1] += 1;
            next = 5;
        } else if (levelNumber >= lowThreshold) {
            rank = 2;
            bestTimes[activeLayer * 3 + 2] += 1;
            next = 5;
        } else {
            rank = 3;
            next = 6;
        }
        setCursor(next, -1);

    }

    // With min set, returns the top threshold for the current game and difficulty; otherwise ranks the score
    private int getThreshold(boolean min) {
        // With min, this returns the top threshold and has no side effects. Otherwise it ranks the
        // score and returns -1. An unknown game or difficulty returns -1 and ranks nothing.
        switch (activeLayer) {
            case 0: {
                switch (difficulty) {
                    case 0:
                        if (min) {
                            return 280;
                        }
                        rankScore(280, 260, 225);
                        break;
                    case 1:
                        if (min) {
                            return 560;
                        }
                        rankScore(560, 520, 480);
                        break;
                    case 2:
                        if (min) {
                            return 960;
                        }
                        rankScore(960, 880, 800);
                        break;

                }
                break;
            }
            case 1: {
                switch (difficulty) {
                    case 0:
                        if (min) {
                            return 700;
                        }
                        rankScore(700, 640, 580);
                        break;
                    case 1:
                        if (min) {
                            return 1200;
                        }
                        rankScore(1200, 1120, 1040);
                        break;
                    case 2:
                        if (min) {
                            return 2040;
                        }
                        rankScore(2040, 1880, 1720);
                        break;

                }
                break;

            }

            case 2: {
                switch (difficulty) {
                    case 0:
                        if (min) {
                            return 1200;
                        }
                        rankScore(600, 580, 545);
                        break;
                    case 1:
                        if (min) {
                            return 1200;
                        }
                        rankScore(1200, 1160, 1120);
                        break;
                    case 2:
                        if (min) {
                            return 3040;
                        }
                        rankScore(3040, 2960, 2880);
                        break;

                }
                break;
            }
            case 3: {
                switch (difficulty) {
                    case 0:
                        if (min) {
                            return 300;
                        }
                        rankScore(300, 280, 260);
                        break;
                    case 1:
                        if (min) {
                            return 300;
                        }
                        rankScore(300, 250, 220);
                        break;
                    case 2:
                        if (min) {
                            return 640;
                        }
                        rankScore(640, 560, 480);
                        break;

                }
                break;

            }
            case 4: {
                switch (difficulty) {
                    case 0:
                        if (min) {
                            return 160;
                        }
                        rankScore(160, 140, 120);
                        break;
                    case 1:
                        if (min) {
                            return 320;
                        }
                        rankScore(320, 280, 240);
                        break;
                    case 2:
                        if (min) {
                            return 640;
                        }
                        rankScore(640, 560, 480);
                        break;

                }
                break;

            }
            case 5: {
                switch (difficulty) {
                    case 0:
                        if (min) {
                            return 200;
                        }
                        rankScore(200, 180, 145);
                        break;
                    case 1:
                        if (min) {
                            return 320;
                        }
                        rankScore(320, 280, 240);
                        break;
                    case 2:
                        if (min) {
                            return 580;
                        }
                        rankScore(580, 500, 420);
                        break;

                }
                break;

            }
            case 6: {
                switch (difficulty) {
                    case 0:
                        if (min) {
                            return 460;
                        }
                        rankScore(460, 430, 410);
                        break;
                    case 1:
                        if (min) {
                            return 770;
                        }
                        rankScore(770, 730, 690);
                        break;
                    case 2:
                        if (min) {
                            return 1340;
                        }
                        rankScore(1340, 1260, 1180);
                        break;

                }
                break;

            }
            case 7: {
                switch (difficulty) {
                    case 0:
                        if (min) {
                            return 400;
                        }
                        rankScore(400, 360, 300);
                        break;
                    case 1:
                        if (min) {
                            return 460;
                        }
                        rankScore(460, 420, 380);
                        break;
                    case 2:
                        if (min) {
                            return 660;
                        }
                        rankScore(660, 580, 500);
                        break;

                }
                break;

            }
        }
        return -1;
    }

    private static void computeScore() {
        // Each correct answer scores 20, 40 or 80 by difficulty, and each mistake costs 15. For
        // example, difficulty 1 with 10 correct and 2 mistakes gives 400 - 30 = 370. Any other
        // difficulty leaves the old value, which is then only clamped at 0.
        switch (difficulty) {
            case 0:
                levelNumber = (correctAnswers * 20) - (mistakes * 15);
                break;
            case 1:
                levelNumber = (correctAnswers * 40) - (mistakes * 15);
                break;
            case 2:
                levelNumber = (correctAnswers * 80) - (mistakes * 15);
                break;

        }
        levelNumber = levelNumber < 0 ? 0 : levelNumber;
    }

    private static boolean updateBestScore() {
        if (levelNumber > bestScores[activeLayer]) {
            // Stored as a short, so only 16 bits of the score are kept.
            bestScores[activeLayer] = (short) levelNumber;
            return true;
        }
        return false;
    }

    // Stores the current four answers in a ring buffer of 31 entries
    private static void advanceHistory() {
        // The head moves before the write, so the newest four answers are at slot historyHead.
        // history needs at least 31 * 4 = 124 shorts.
        historyHead++;
        historyHead = (historyHead > 30 ? 0 : historyHead);
        historyCount++;
        // The count stops at 30, one short of the 31 slots the head cycles through.
        historyCount = (historyCount > 30 ? 30 : historyCount);
        for (int i = 0; i < 4; i++) {
            history[i + (historyHead << 2)] = answers[i];
        }
    }

}
