package app.game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameCanvas (Canvas) — 게임의 로직과 그리기를 담당하는 핵심 클래스
public final class GameCanvas extends Canvas {

    // ── 상태 관련 ──
    public  static byte subState = 0;      // 현재 게임 서브 상태
    public  static byte pendingState = 0;
 
    public static int counter;
    public static int cursor;                       // 현재 선택된 메뉴 항목 
    public static TextRenderer normalFont;          // 기본 글꼴
    public static TextRenderer highlightFont;       // 강조 행에 쓰는 글꼴
    public static Image cornerTile;                 // 외곽선 코너 타일 이미지
    public static Sprite iconSprite;                // 아이콘 스프라이트
    public static Sprite[] sprites;                 // 게임 공통 스프라이트 배열
    public static Sprite footerSprite;              // 하단 바 스프라이트

    public static int difficulty = -1;              // 난이도 (행 개수 = difficulty + 2)
    public static int baseScore;
    public static short[] layout;                   // 화면 배치 및 상태 값 배열

    public static String[] cellLabels;              // 화면에 표시할 라벨 (두 개씩 한 행)
    public  static long elapsedTime = 0L;           // 애니메이션 경과 시간

    public static int slideOffset = 0;
    public static int flashTimer = 0;

    /**
     * Draws four option rows starting at row layout[8], wrapping so the chosen row always lands in
     * the third (i == 2) slot. layout[0..7] hold four (icon, label width) pairs, and
     * cellLabels[0..7] hold the matching label and value strings.
     */
    private static void drawOptionRows(final Graphics graphics) {
        int init = 0;
        int n2 = 0 + 2 * GameCanvas.layout[8];
        
        int n3 = GameCanvas.layout[8] * 2;
        int n4 = 40;
        for (int i = 0; i < 4; ++i) {
            // A width of -1 skips the row. n2 and n3 only advance inside this branch, so every
            // later row checks the same pair and is skipped too.
            if (GameCanvas.layout[n2 + 1] != -1) {
                final TextRenderer oneLine;
                int init2;
                int n5;
                // The centre row uses the highlight font, a 26px band and the value width from
                // layout[14]. The other rows use a 13px band and layout[13].
                if (i == 2) {
                    oneLine = GameCanvas.highlightFont;
                    init2 = (oneLine.charWidth << 1);
                    n5 = 14;
                }
                else {
                    oneLine = GameCanvas.normalFont;
                    init2 = (oneLine.charWidth << 1);
                    n5 = 13;
                }
                final int n6 = init2 + GameCanvas.layout[n5];
                // Full row width is label width, a one-character gap and the value box. The row is
                // then centred on the 176px screen.
                final int n7 = GameCanvas.layout[n2 + 1] + oneLine.charWidth + n6;
                // Shift binds looser than minus, so this is (13 - height) / 2, which centres the
                // text vertically in its band.
                int n8 = 13 - oneLine.height >> 1;
                if (i == 2) {
                    n8 = 26 - oneLine.height >> 1;
                    final int n9 = 176 - n7 >> 1;
                    graphics.setColor(16222976);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRoundRect(n9 - 10, n4, n7 + 20, 26, 5, 5);
                }
                final int n10 = 176 - n7 >> 1;
                if (i == 3) {
                    // The last row is clipped at its own bottom edge, so text moved down by
                    // slideOffset is cut there.
                    graphics.setClip(n10, 0, n7, n4 + n8 + oneLine.height + 4 - 1);
                }
                oneLine.drawString(graphics, GameCanvas.cellLabels[n3 + 0], n10, n4 + n8 + GameCanvas.slideOffset, 20);
                final int n11 = n10 + GameCanvas.layout[n2 + 1] + oneLine.charWidth;
                if (i < 2) {
                    graphics.setColor(0);
                    graphics.drawRect(n11 - 1, n4 + n8 + GameCanvas.slideOffset - 2, n6 - oneLine.charWidth + 2 - 1, oneLine.height + 4 - 1);
                }
                else if (i == 2 && GameCanvas.subState != 11 && GameCanvas.subState != 10) {
                    graphics.setColor(16777215);
                    graphics.fillRect(n11, n4 + n8 + GameCanvas.slideOffset - 1, n6, oneLine.height + 2);
                    graphics.setColor(0);
                    graphics.drawRect(n11 - 1, n4 + n8 + GameCanvas.slideOffset - 2, n6 + 2 - 1, oneLine.height + 4 - 1);
                }
                oneLine.drawString(graphics, GameCanvas.cellLabels[n3 + 1], n11 + (n6 >> 1), n4 + n8 + GameCanvas.slideOffset, 17);
                final int n12 = n11 + n6;
                // Values below -1 mark an icon: -2 selects frame 2 and anything lower selects
                // frame 3. The last row uses the frame 7 further on.
                if (GameCanvas.layout[n2 + 0] < -1) {
                    graphics.setClip(0, 0, 176, 208);
                    int n13 = 3;
                    if (GameCanvas.layout[n2 + 0] == -2) {
                        n13 = 2;
                    }
                    int n14 = n13;
                    if (i == 3) {
                        n14 += 7;
                    }
                    int n15;
                    if (i == 2) {
                        n15 = n4 + 13 + GameCanvas.slideOffset;
                    }
                    else {
                        n15 = n4 + 6 + GameCanvas.slideOffset;
                    }
                    final int n16 = n12 + (GameCanvas.iconSprite.frameExtent(n14) >> 1);
                    int n17;
                    // The centre row's icon sits at screen centre (x 88). Other rows place it just
                    // right of the value box.
                    if (i == 2) {
                        n17 = 88;
                    }
                    else {
                        n17 = n16;
                    }
                    GameCanvas.iconSprite.drawFrameAnchored(graphics, n14, n17, n15, (byte)0);
                }
                if (i == 2) {
                    n4 += 44;
                }
                else {
                    n4 += 31;
                }
                n2 += 2;
                n3 += 2;
                if (n2 >= 8) {
                    n2 = 0;
                }
                if (n3 >= 8) {
                    n3 = 0;
                }
            }
        }
    }
 
    /**
     * Draws a white panel with 8px rounded corners. Width and height must each be at least 16, or
     * the middle fills go negative.
     */
    public static void drawPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final boolean b) {
       
        if (b) {
            drawIcon(graphics, 0);
        }
        
        graphics.setColor(16777215);
        graphics.fillRect(n, n2 + 8, n3, n4 - 16);
        graphics.fillRect(n + 8, n2, n3 - 16, 8);
        graphics.fillRect(n + 8, n2 + n4 - 8, n3 - 16, 8);
        
        // cornerTile holds all four corners as 8x8 quadrants. Each corner is drawn shifted 0 or
        // 8px left or up, then clipped to 8x8 so only the matching quadrant shows.
        graphics.setClip(n, n2, 8, 8);
        graphics.drawImage(GameCanvas.cornerTile, n, n2, 20);
        graphics.setClip(n + n3 - 8, n2, 8, 8);
        graphics.drawImage(GameCanvas.cornerTile, n + n3 - 16, n2, 20);
        graphics.setClip(n, n2 + n4 - 8, 8, 8);
        graphics.drawImage(GameCanvas.cornerTile, n, n2 + n4 - 16, 20);
        graphics.setClip(n + n3 - 8, n2 + n4 - 8, 8, 8);
        graphics.drawImage(GameCanvas.cornerTile, n + n3 - 16, n2 + n4 - 16, 20);
       
        graphics.setColor(0);
        // setClip replaces the corner clip. The outline edges need the full screen again.
        graphics.setClip(0, 0, 176, 208);
        
        // A height or width of 0 makes drawRect a one-pixel line.
        graphics.drawRect(n + 8, n2, n3 - 16, 0);
        
        graphics.drawRect(n, n2 + 8, 0, n4 - 16);
        
        graphics.drawRect(n + n3 - 1, n2 + 8, 0, n4 - 16);
       
        graphics.drawRect(n + 8, n2 + n4 - 1, n3 - 16, 0);
    }
     
    public static void drawFooter(final Graphics graphics) {
        GameCanvas.footerSprite.drawFrameAnchored(graphics, 3, 0, 194, (byte)0);
    }
   
    /**
     * Draws a grid of difficulty + 2 rows by layout[24] columns at origin (layout[21],
     * layout[23]). Cell values come from layout[row * columns + col], so rows times columns must
     * stay at most 20 to stay clear of the settings in layout[20..28].
     */
    private static void drawStageRows(final Graphics graphics) {
        // 애니메이션이 끝나면 1이 되어 다음 상태로 넘어감
        int slideX = 0;

        int n2 = layout[21];
        int n3 = GameCanvas.difficulty + 2;
     
        final short n4 = layout[24];
     
        int n5 = layout[22] + GameCanvas.sprites[5].frameHeight(11);
      
        for (int i = 0; i < n4; ++i) {
            int n6 = layout[23];
            if (GameCanvas.subState == 4) {
                for (int j = 0; j < n3; ++j) {
                    if (GameCanvas.sprites[5].drawAnimation(graphics, 5, GameCanvas.elapsedTime, n2, n6, (byte)0, false) == -1) {
                        slideX= 1;
                    }
                    n6 += n5;
                }
            }
            else if (GameCanvas.subState == 7) {
                for (int k = 0; k < n3; ++k) {
                   
                    // Columns start 100ms apart: column 0 at 200ms, column 2 at 400ms. Each cell
                    // animates for 400ms, then shows its face.
                    final long n7 = GameCanvas.elapsedTime - 100L - 100 * (i + 1);
                    if (n7 > 400L) {
                        GameCanvas.sprites[5].drawFrame(graphics, 11, n2, n6, (byte)0);
                        GameCanvas.sprites[5].drawFrameAnchored(graphics, 12 + GameCanvas.layout[0 + k * n4 + i], n2, n6, (byte)0);
                    }
                    else {
                        GameCanvas.sprites[5].drawAnimation(graphics, 5, n7, n2, n6, (byte)0, false);
                    }
                    n6 += n5;
                }
            }
            else if (GameCanvas.subState == 8) {
                // Each cell plays animation 2 for 0-400ms and animation 3 for 400-800ms, then
                // settles. Only the last column settling ends the state.
                for (int l = 0; l < n3; ++l) {
                   
                    final long n8 = GameCanvas.elapsedTime - 100L - 100 * (i + 1);
                    if (n8 < 0L) {
                        GameCanvas.sprites[5].drawFrame(graphics, 11, n2, n6, (byte)0);
                        GameCanvas.sprites[5].drawFrameAnchored(graphics, 12 + GameCanvas.layout[0 + l * n4 + i], n2, n6, (byte)0);
                    }
                    else if (n8 < 400L) {
                        GameCanvas.sprites[5].drawAnimation(graphics, 2, n8, n2, n6, (byte)0, false);
                    }
                    else if (n8 < 800L) {
                        GameCanvas.sprites[5].drawAnimation(graphics, 3, n8 - 400L, n2, n6, (byte)0, false);
                    }
                    else {
                        if (i == n4 - 1) {
                            slideX = 1;
                        }
                        GameCanvas.sprites[5].drawFrame(graphics, 11, n2, n6, (byte)0);
                      
                       
                        // The cell whose index equals layout[25] shows the blank frame 11 instead
                        // of its value.
                        if (GameCanvas.layout[25] == l * n4 + i) {
                            GameCanvas.sprites[5].drawFrameAnchored(graphics, 11, n2, n6, (byte)0);
                        }
                        else {
                            GameCanvas.sprites[5].drawFrameAnchored(graphics, 12 + GameCanvas.layout[0 + l * n4 + i], n2, n6, (byte)0);
                        }
                    }
                    n6 += n5;
                }
            }
            else if (GameCanvas.subState == 9) {
                for (int n9 = 0; n9 < n3; ++n9) {
                    GameCanvas.sprites[5].drawFrame(graphics, 11, n2, n6, (byte)0);
                    if (GameCanvas.layout[25] == n9 * n4 + i) {
                        GameCanvas.sprites[5].drawFrameAnchored(graphics, 11, n2, n6, (byte)0);
                    }
                    else {
                        GameCanvas.sprites[5].drawFrameAnchored(graphics, 12 + GameCanvas.layout[0 + n9 * n4 + i], n2, n6, (byte)0);
                    }
                    n6 += n5;
                }
            }
            else if (GameCanvas.subState == 6) {
                for (int n10 = 0; n10 < n3; ++n10) {
                   
                    final long n11 = GameCanvas.elapsedTime - 100L - 100 * (i + 1);
                    if (n11 > 400L) {
                        GameCanvas.sprites[5].drawFrame(graphics, 11, n2, n6, (byte)0);
                        GameCanvas.sprites[5].drawFrameAnchored(graphics, 12 + GameCanvas.layout[0 + n10 * n4 + i], n2, n6, (byte)0);
                    }
                    else {
                        // This animation runs on the global time, not the column's delayed time.
                        // Only the last column's result decides whether the state ends.
                        final boolean b = -1 == GameCanvas.sprites[5].drawAnimation(graphics, 5, GameCanvas.elapsedTime, n2, n6, (byte)0, false);
                        if (i == n4 - 1) {
                            slideX = (b ? 1 : 0);
                        }
                    }
                    n6 += n5;
                }
            }
            else if (GameCanvas.subState == 3 || GameCanvas.subState == 13) {
                for (int n12 = 0; n12 < n3; ++n12) {
                    GameCanvas.sprites[5].drawAnimation(graphics, 5, 0L, n2, n6, (byte)0, false);
                    n6 += n5;
                }
            }
            else if (GameCanvas.subState == 10) {
                for (int n13 = 0; n13 < n3; ++n13) {
                    if (GameCanvas.layout[25] == n13 * n4 + i) {}
                    GameCanvas.sprites[5].drawFrame(graphics, 11, n2, n6, (byte)0);
                    GameCanvas.sprites[5].drawFrameAnchored(graphics, 12 + GameCanvas.layout[0 + n13 * n4 + i], n2, n6, (byte)0);
                    n6 += n5;
                }
            }
            n2 += GameCanvas.layout[20] + GameCanvas.sprites[5].frameWidth(11);
        }
        graphics.setClip(0, 0, 176, 208);
        GameCanvas.sprites[5].drawFrameAnchored(graphics, 0, 88, GameCanvas.layout[26], (byte)0);
        // layout[28] is a timer for the overlay frame layout[27]. Past 200 both are cleared to -1
        // so the overlay stops drawing.
        final short n17 = GameCanvas.layout[28];
        if (n17 >= 0) {
            GameCanvas.sprites[5].drawFrameAnchored(graphics, GameCanvas.layout[27], 88, GameCanvas.layout[26], (byte)0);
            if (n17 > 200) {
                GameCanvas.layout[28] = -1;
                GameCanvas.layout[27] = -1;
            }
        }
        // A finished animation resets the clock and moves 4 to 5, 6 to 7, or 8 to 9. Other states
        // are left unchanged.
        if (slideX != 0) {
            GameCanvas.elapsedTime = 0L;
           
            if (GameCanvas.subState == 8) {
                GameCanvas.subState = 9;
              
            }
            else if (GameCanvas.subState == 6) {
                GameCanvas.subState = 7;
              
            }
            else if (GameCanvas.subState == 4) {
                GameCanvas.subState = 5;
                
            }
        }
    }
    /**
     * Maps values 0-4 to icon frame ids. Any other value gives -1.
     */
    private static int toIconId(final int n) {
        int n2 = -1;
        switch (n) {
            default: {
                n2 = -1;
                break;
            }
            case 0: {
                n2 = 11;
                break;
            }
            case 1: {
                n2 = 10;
                break;
            }
            case 2: {
                n2 = 12;
                break;
            }
            case 4: {
                n2 = 23;
                break;
            }
            case 3: {
                n2 = 9;
                break;
            }
        }
        return n2;
    }
    
    /**
     * Draws a strip of slots between end caps. layout[2k] is the slot's value and layout[2k+1] is
     * its animation time, or -2 once it is revealed.
     */
    private static void drawTrackRow(final Graphics graphics) {
      
        GameCanvas.sprites[4].drawFrame(graphics, 16, 7, 64, (byte)0);
        GameCanvas.sprites[4].drawFrame(graphics, 17, 164, 64, (byte)0);
        
        int n3 = 0;
        // The first drawn slot is one before layout[20], clamped to 0. The last is four past
        // layout[20], capped at layout[22].
        int i = layout[20] - 1;
        if (i < 0) {
            i = 0;
        }
        final short n = layout[21];
        final short n4 = layout[23];
        short n5 = 35;

        final short n6 = layout[22];

        
        
        int n7 = (n4+14);
        // Window is 148x35 starting at x = layout[23] + 14. Slots are layout[23] + 35 px apart.
        graphics.setClip(n4 + 14, 51, 148, 35);
        int n8 = 4 + layout[20];
        if (n8 > n6) {
            n8 = layout[22];
        }
       
        // With more than four slots, drawing starts one pitch to the left, so the extra slot is
        // clipped at the edge.
        if (n8 > 4) {
            n7 -= n4 + n5;
        }
       
        final short n10 = GameCanvas.layout[25];
        for (int k = i * 2; k < n8 * 2; k += 2) {
            // slideOffset is in 1/256 px here, so 512 moves the strip 2px. Sub-state 8 slides the
            // other way.
            final int n9 = (GameCanvas.subState == 8) ? -GameCanvas.slideOffset : GameCanvas.slideOffset;
            if (GameCanvas.subState == 6) {
                if (GameCanvas.elapsedTime > 100L && GameCanvas.sprites[4].drawAnimation(graphics, 5, GameCanvas.elapsedTime - 100L, n7 + (n9 >> 8), 51 + GameCanvas.flashTimer, (byte)0, false) == -1) {
                    n3 = 1;
                }
            }
            else if (GameCanvas.subState == 4) {
                if (GameCanvas.sprites[4].drawAnimation(graphics, 4, GameCanvas.elapsedTime, n7 + (n9 >> 8), 51 + GameCanvas.flashTimer, (byte)0, false) == -1) {
                    n3 = 1;
                }
            }
            else if (GameCanvas.subState != 5 && k == n * 2 - 2) {
                if (GameCanvas.layout[k + 1] >= 0) {
                    if (GameCanvas.subState == 7) {
                        if (GameCanvas.sprites[4].drawAnimation(graphics, 3, GameCanvas.layout[k + 1], n7 + (n9 >> 8), 51 + GameCanvas.flashTimer, (byte)0, false) == -1) {
                            // Marks the slot revealed once its reveal animation ends, so later
                            // frames draw its value.
                            GameCanvas.layout[k + 1] = -2;
                        }
                    }
                    else {
                        GameCanvas.sprites[4].drawFrameAnchored(graphics, 8, n7 + (n9 >> 8), 51 + GameCanvas.flashTimer, (byte)0);
                    }
                }
                else {
                    
                    if (n10 >= 0) {
                        GameCanvas.sprites[4].drawFrame(graphics, 12, n7 + (n9 >> 8), 51 + GameCanvas.flashTimer, (byte)0);
                    }
                    else{
                        GameCanvas.sprites[4].drawFrameAnchored(graphics, 8, n7 + (n9 >> 8), 51 + GameCanvas.flashTimer, (byte)0);
                    }
                    if (k < n * 2 && GameCanvas.layout[k + 1] == -2) {
                        GameCanvas.sprites[4].drawFrameAnchored(graphics, GameCanvas.layout[k + 0] + 9, n7 + (n9 >> 8), 51 + GameCanvas.flashTimer, (byte)0);
                    }
                    
                }
            }
            else {
                GameCanvas.sprites[4].drawFrameAnchored(graphics, 8, n7 + (n9 >> 8), 51 + GameCanvas.flashTimer, (byte)0);
                if (k < n * 2) {
                    GameCanvas.sprites[4].drawFrameAnchored(graphics, GameCanvas.layout[k + 0] + 9, n7 + (n9 >> 8), 51 + GameCanvas.flashTimer, (byte)0);
                }
            }
            n7 += n4 + n5;
        }
        
        graphics.setClip(0, 0, 176, 208);
        
        GameCanvas.sprites[4].drawFrameAnchored(graphics, 0, 88, 141, (byte)0);

        // In this screen layout[25] is the overlay timer and layout[24] + 1 its frame. Both are
        // cleared past 200.
        if (n10 >= 0) {
            GameCanvas.sprites[4].drawFrameAnchored(graphics, GameCanvas.layout[24] + 1, 88, 141, (byte)0);
            if (n10 > 200) {
                GameCanvas.layout[25] = -1;
                GameCanvas.layout[24] = -1;
            }
        }
        if (n3 != 0) {
            GameCanvas.elapsedTime = 0L;
            // Only sub-states 4 and 6 set the flag, so 6 moves to 7 and 4 moves to 5.
            GameCanvas.subState = ((GameCanvas.subState == 6) ? (byte)7 : 5);
        }
    }
   
    /**
     * Advances the current slot's animation time by 40. It is skipped when layout[21] is 0 or
     * below (index -1), or when the slot is already marked -1 or -2.
     */
    private static void shiftRowDown() {
        final int n = 0 + 2 * (GameCanvas.layout[21] - 1) + 1;
        if (n > 0 && GameCanvas.layout[n] >= 0) {
            final short[] layout = GameCanvas.layout;
            final int n2 = n;
            layout[n2] += 40;
        }
    }
   
    /**
     * Draws a box 10px larger than icon frame n, centred at (88, 104), with a black shadow offset
     * 5px. It holds either the icon or the number in layout[124].
     */
    private static void drawValueBox(final Graphics graphics, final int n, final boolean b) {
        
        final int n2 = GameCanvas.iconSprite.frameWidth(n) + 10;
        final int n3 = GameCanvas.iconSprite.frameHeight(n) + 10;
      
        graphics.setColor(0);
        // The shadow is drawn first so the white box covers all of it except the lower-right
        // offset.
        graphics.fillRect(88 - (n2 >> 1) + 5, 109 - (n3 >> 1), n2, n3);
      
        graphics.setColor(16777215);
        graphics.fillRect(88 - (n2 >> 1), 104 - (n3 >> 1), n2, n3);
        graphics.setColor(0);
       
        graphics.drawRect(88 - (n2 >> 1), 104 - (n3 >> 1), n2, n3);
    
        if (b) {
            GameCanvas.iconSprite.drawFrame(graphics, n, 88 - (GameCanvas.iconSprite.frameWidth(n) >> 1), 104 - (GameCanvas.iconSprite.frameHeight(n) >> 1), (byte)0);
        }
        else {
            GameCanvas.highlightFont.drawStringInRect(graphics, String.valueOf(GameCanvas.layout[124]), 88 - (n2 >> 1), 104 - (n3 >> 1), n2, n3, 3);
        }
    }

}
