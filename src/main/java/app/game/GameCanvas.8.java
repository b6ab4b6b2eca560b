package app.game;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every build method replaces the shared layout array with a new one of its own size, so what each
 * slot means depends on which builder ran last. Paint and update code must match that builder.
 */
public final class GameCanvas extends Canvas {
    public static byte subState = 0;
    public static byte phase = 0;
    public static int counter;
    public static String[] labels;
    public static TextRenderer smallFont;
    public static TextRenderer config;
    public static TextRenderer highlightFont;
    public static Sprite[] sprites;
    public int scrollX = 0;
    public int scrollY = 0;
    public static int difficulty = -1;
    public static short[] layout;
    public static short[] animationFrames;
    public static String[] cellLabels;
    public static int slideOffset = 0;
    public static int clickIndex = -1;
    /**
     * Seeded from the clock, so boards differ between runs.
     */
    private static Random random = new Random(System.currentTimeMillis());
    public static int retries;

    /**
     * With even odds the pair stays as it is. Otherwise the cells at base and base+1 swap with
     * those at base+2 and base+3, and flag 2 becomes 1 while flag 0 stays 0.
     */
    private static void swapCellPairs(int base) {
        if (randomInt(0, 1) == 1) {
            return;
        }
        short tmp = layout[base + 0];
        layout[base + 0] = layout[base + 2];
        layout[base + 2] = tmp;
        short tmp2 = layout[base + 1];
        layout[base + 1] = layout[base + 3];
        layout[base + 3] = tmp2;
        if (layout[base + 4] != 0) {
            layout[base + 4] = 1;
        }
    }

    /**
     * Fills one seven-slot entry: four cells, a flag at +4, and x and y at +5 and +6, which
     * buildBoard sets. Choices 0 to 2 vary the second cells and may swap sides. Choice 3 clears
     * the flag and never swaps. Choice 4 leaves the second cells at -1.
     */
    private void setPair(int index, short first, short second) {
        layout[index] = first;
        layout[index + 2] = second;
        layout[index + 4] = 2;
        int choice;
        if ((choice = randomInt(0, 4)) == 0) {
            layout[index + 1] = first;
            layout[index + 3] = second;
            swapCellPairs(index);
            return;
        }
        if (choice == 1) {
            layout[index + 3] = second;
            swapCellPairs(index);
            return;
        }
        if (choice == 2) {
            layout[index + 1] = second;
            layout[index + 3] = second;
            swapCellPairs(index);
            return;
        }
        if (choice == 3) {
            layout[index + 3] = second;
            layout[index + 4] = 0;
        }
    }

    private void buildBoard() {
        int i;
        layout = new short[38];
        // Only the four cell slots of each entry start as -1. The flag and position slots start at
        // 0.
        for (i = 0; i < 28; i += 7) {
            for (int count = 0; count < 4; count++) {
                layout[i + count] = -1;
            }
        }
        switch (difficulty) {
            case 0:
                setPair(0, (short) 0, (short) 1);
                break;
            case 1:
                setPair(0, (short) 0, (short) 1);
                int choice;
                if ((choice = randomInt(0, 1)) == 0) {
                    setPair(7, (short) 0, (short) 2);
                    break;
                } else {
                    if (choice == 1) {
                        setPair(7, (short) 1, (short) 2);
                        break;
                    }
                    break;
                }
            case 2:
                setPair(0, (short) 0, (short) 1);
                int choice2;
                if ((choice2 = randomInt(0, 1)) == 0) {
                    setPair(7, (short) 0, (short) 2);
                    setPair(14, (short) 0, (short) 3);
                } else if (choice2 == 1) {
                    setPair(7, (short) 1, (short) 2);
                    setPair(14, (short) 2, (short) 3);
                }
                setPair(21, (short) 1, (short) 3);
                break;
        }
        // Random permutation of the four colors
        short[] colorMap = new short[4];
        colorMap[0] = -1;
        colorMap[1] = -1;
        colorMap[2] = -1;
        colorMap[3] = -1;
        for (i = 0; i < 4; i++) {
            short color = (short) randomInt(0, 3);
            // Probes forward from a random start to the next unused color. This always ends,
            // because fewer than four colors are taken while i is below 4.
            while (true) {
                boolean unique = true;
                for (int prev = 0; prev < i; prev++) {
                    if (colorMap[prev] == color) {
                        unique = false;
                    }
                }
                if (unique) {
                    colorMap[i] = color;
                    break;
                } else if ((color = (short) (color + 1)) > 3) {
                    color = 0;
                }
            }
        }
        // Filled entries are contiguous from index 0, so count2 is both their number and the bound
        // of the placement loop.
        int count2 = 0;
        for (i = 0; i < 28; i += 7) {
            if (layout[i] != -1) {
                count2++;
            }
            for (int count3 = 0; count3 < 4; count3++) {
                if (layout[i + count3] != -1) {
                    layout[i + count3] = colorMap[layout[i + count3]];
                }
            }
        }
        // Stores what abstract color 0 became. Every difficulty uses 0 in its first pair.
        layout[30] = colorMap[0];
        boolean[] colorUsed = new boolean[]{false, false, false, false};
        for (i = 0; i < 28; i += 7) {
            for (int count4 = 0; count4 < 4; count4++) {
                if (layout[i + count4] != -1) {
                    colorUsed[layout[i + count4]] = true;
                }
            }
        }
        for (i = 0; i < 4; i++) {
            // Slots 34 to 37 flag, for each mapped color, whether any card shows it.
            layout[i + 34] = (short) (colorUsed[i] ? 1 : 0);
        }
        int widthSprite1_11 = sprites[1].getSequenceWidth(11);
        int heightPair = sprites[1].getSequenceHeight(11) + sprites[1].getSequenceHeight(13);
        int horizGap = (170 - (widthSprite1_11 << 1)) / 3;
        int vertGap = (175 - (heightPair << 1) - sprites[1].getSequenceHeight(0)) / 4;
        // Y of the sequence drawn below both card rows: three gaps, two row heights and half its
        // own height below 22. With heightPair 40, height 20 and vertGap (175 - 80 - 20) / 4 = 18,
        // it is 22 + 54 + 80 + 10 = 166.
        layout[29] = (short) (22 + vertGap + vertGap + vertGap + (heightPair << 1) + (sprites[1].getSequenceHeight(0) >> 1));
        for (i = 0; i < count2 * 7; i += 7) {
            if (count2 >= 2 && (count2 != 3 || i != 0)) {
                int columns;
                if (count2 == 2) {
                    columns = 1;
                } else if (count2 != 3 || i != 0) {
                    columns = 2;
                } else {
                    columns = 1;
                }
                if (columns == 1) {
                    layout[i + 5] = 88;
                } else {
                    // Entries alternate columns by index: entries 0 and 2 take column 1, entries 1
                    // and 3 take column 2. With a sprite width of 50 the gap is (170 - 100) / 3 =
                    // 23, and x comes to 51 or 124.
                    layout[i + 5] = (short) ((3 - (widthSprite1_11 >> 1)) + (((4 - (i / 7)) % 2) + 1) * (horizGap + widthSprite1_11));
                }
            } else {
                layout[i + 5] = 88;
            }
            if (count2 != 1) {
                // With two entries, entry 0 is on the first row. With three, entry 0 sits alone
                // and centered on it. With four, entries 0 and 1 share it. Every later entry goes
                // on the second row.
                int rowFactor = i >= 1 && (i != 7 || count2 != 4) ? 2 : 1;
                layout[i + 6] = (short) (22 + (heightPair + vertGap) * rowFactor);
            } else {
                layout[i + 6] = (short) (22 + vertGap + vertGap + heightPair + (heightPair >> 1));
            }
        }
    }

    private static void buildOperandLayout() {
        layout = new short[30];
        int letterCol = -1;
        int rowCount = -1;
        int colCount = -1;
        switch (difficulty) {
            case 0:
                rowCount = 2;
                letterCol = randomInt(2, 3);
                colCount = 2;
                break;
            case 1:
                rowCount = 3;
                letterCol = randomInt(3, 4);
                colCount = randomInt(2, 3);
                break;
            case 2:
                rowCount = 4;
                letterCol = 5;
                colCount = randomInt(2, 3);
                break;
        }
        layout[24] = (short) letterCol;
        layout[28] = -1;
        // The gap is computed for the widest grid of five columns, so spacing is the same at every
        // difficulty and only the centering offset changes.
        int spareHoriz = 176 - ((sprites[5].getFrameWidth(11) * 5) + 6);
        int minHoriz = spareHoriz / 6;
        int spareHoriz2 = 176 - ((letterCol * sprites[5].getFrameWidth(11)) + ((letterCol - 1) * minHoriz) + 6);
        int xOffset = spareHoriz2 >> 1;
        int xOffset2 = xOffset + 3;
        // In the same way, the vertical gap assumes four rows.
        int spareVert = 208 - ((sprites[5].getFrameHeight(11) * 4) + sprites[5].getSequenceHeight(0) + 22 + 11 + 6);
        int minVert = spareVert / 7;
        int spareVert2 = 208 - (((minVert + sprites[5].getFrameHeight(11)) * (rowCount - 1)) + (minVert * 3) + sprites[5].getFrameHeight(11) + sprites[5].getSequenceHeight(0) + 22 + 11 + 6);
        int yOffset = spareVert2 >> 1;
        int pickedColVert = yOffset + (25 + minVert);
        layout[20] = (short) minHoriz;
        layout[21] = (short) xOffset2;
        layout[22] = (short) minVert;
        layout[23] = (short) pickedColVert;
        layout[26] = (short) (25 + ((minVert + sprites[5].getFrameHeight(11)) * 4) + (minVert << 1) + (sprites[5].getSequenceHeight(0) >> 1));
        // The target cell index lies within the visible letterCol by rowCount grid.
        layout[25] = (short) randomInt(0, (letterCol * rowCount) - 1);
        int nextBase = randomInt(0, 3);
        for (int offset = 0; offset < 20; offset++) {
            // Colors stay within colCount consecutive values from nextBase, wrapping from 3 to 0.
            int nv = nextBase + randomInt(0, colCount - 1);
            if (nv > 3) {
                nv -= 4;
            }
            layout[0 + offset] = (short) nv;
        }
        // Make sure the grid does not consist of a single color
        short first = layout[0];
        boolean differs = false;
        for (int offset2 = 0; offset2 < letterCol * rowCount; offset2++) {
            if (first != layout[offset2]) {
                differs = true;
                break;
            }
        }
        if (!differs) {
            // Only the visible grid is checked. The replacement differs from first but may lie
            // outside the colCount consecutive colors used elsewhere.
            layout[0] = (short) (first != 0 ? 0 : 1);
        }
    }

    private static void bounceSprites() {
        // Entries are six slots each, at most twenty, ending at the first label of -1. Positions
        // are doubled: paintBoard halves them, so the bounds 70 to 242 and 86 to 350 are 35 to 121
        // and 43 to 175 on screen.
        for (int offset = 0; offset < 120 && layout[offset + 0] != -1; offset += 6) {
            int sxNew = layout[offset + 4] + layout[offset + 2];
            int syNew = layout[offset + 5] + layout[offset + 3];
            // At a bound the position is clamped and that velocity component is reversed.
            if (sxNew < 70) {
                sxNew = 70;
                layout[offset + 2] = (short) (layout[offset + 2] * -1);
            } else if (sxNew > 242) {
                sxNew = 242;
                layout[offset + 2] = (short) (layout[offset + 2] * -1);
            }
            if (syNew < 86) {
                syNew = 86;
                layout[offset + 3] = (short) (layout[offset + 3] * -1);
            } else if (syNew > 388 - 38) {
                syNew = 388 - 38;
                layout[offset + 3] = (short) (layout[offset + 3] * -1);
            }
            layout[offset + 4] = (short) sxNew;
            layout[offset + 5] = (short) syNew;
        }
    }

    private static void paintBoard(Graphics g) {
        int label;
        for (int offset = 0; offset < 120; offset += 6) {
            if ((label = layout[offset + 0]) == -1) {
                break;
            }
            // The frame index is label * 4 plus the entry's second slot.
            sprites[6].drawFrame(g, (label << 2) + layout[offset + 1], layout[offset + 4] >> 1, layout[offset + 5] >> 1, (byte) 0);
        }
        // Reads slots 121 to 123, past the sprite entries, so the array must hold at least 124
        // slots.
        label = 36 + (layout[121] << 2) + layout[122];
        smallFont.drawText(g, labels[label], 0, 24, 176, 19, 3);
        g.setColor(1343012);
        g.fillRect(4, 43, 168, 1);
        if (subState == 10) {
            drawValueBox(g, layout[123] == -1 ? 0 : 1, false);
        } else if (subState == 11) {
            drawValueBox(g, layout[123] == -1 ? 0 : 1, true);
        }
    }

    private static void paintCards(Graphics g) {
        int row;
        for (int offset = 0; offset < 28; offset += 7) {
            if ((row = layout[offset + 0]) == -1) {
                break;
            }
            int[] leftIndices = {13 + layout[offset + 0], 13 + layout[offset + 1]};
            int[] rightIndices = {13 + layout[offset + 2], 13 + layout[offset + 3]};
            for (row = 0; row < 2; row++) {
                // A cell of -1 gives index 12, which is passed on as -1.
                if (leftIndices[row] == 12) {
                    leftIndices[row] = -1;
                }
                if (rightIndices[row] == 12) {
                    rightIndices[row] = -1;
                }
            }
            sprites[1].drawSequenceParts(g, layout[offset + 4] + 10, layout[offset + 5], layout[offset + 6], leftIndices, rightIndices, (byte) 0);
        }
        sprites[1].drawSequence(g, 0, 88, layout[29], (byte) 0);
        short shownTime;
        if ((shownTime = layout[33]) >= 0) {
            sprites[1].drawSequence(g, layout[32], 88, layout[29], (byte) 0);
            // The overlay is still drawn on the frame its timer passes 200. Both slots are reset
            // to -1 afterwards.
            if (shownTime > 200) {
                layout[33] = -1;
                layout[32] = -1;
            }
        }
    }

    private void buildSumRows() {
        layout = new short[25];
        cellLabels = new String[12];
        int column = 0;
        // Four five-slot rows. The fourth is only marked hidden by -1 in its width slot, and the
        // third uses the highlight font.
        for (int idx = 0; idx < 20; idx += 5) {
            fillSumRow(idx, column, column == 2, idx >= 15);
            column++;
        }
        layout[23] = (short) config.charsWidth("?".toCharArray());
        layout[24] = (short) highlightFont.charsWidth("?".toCharArray());
        layout[20] = 0;
        layout[22] = -1;
        slideOffset = 0;
    }

    private void buildSmallRows() {
        layout = new short[15];
        cellLabels = new String[8];
        int column = 0;
        // Four two-slot rows: the result, then the width of the expression label, or -1 for the
        // hidden fourth row.
        for (int idx = 0; idx < 8; idx += 2) {
            fillProductRow(idx, column, column == 2, idx >= 6);
            column++;
        }
        layout[11] = (short) config.charsWidth("?".toCharArray());
        layout[11] = (short) highlightFont.charsWidth("?".toCharArray());
        layout[13] = (short) config.charsWidth("888".toCharArray());
        layout[14] = (short) highlightFont.charsWidth("888".toCharArray());
        layout[8] = 0;
        layout[9] = -1;
    }

    private static void buildCountRound() {
        int minPicks = -1;
        int maxPicks = -1;
        int colorSpread = -1;
        layout = new short[27];
        switch (difficulty) {
            case 0:
                minPicks = 2;
                maxPicks = 4;
                colorSpread = 1;
                break;
            case 1:
                minPicks = 3;
                maxPicks = 6;
                colorSpread = 2;
                break;
            case 2:
                minPicks = 4;
                maxPicks = 6;
                colorSpread = 3;
                break;
        }
        // -1 means no count has been chosen yet. Otherwise the previous count is clamped to this
        // difficulty's range.
        if (clickIndex == -1) {
            clickIndex = minPicks;
        } else {
            clickIndex = clickIndex > maxPicks ? maxPicks : clickIndex;
            clickIndex = clickIndex < minPicks ? minPicks : clickIndex;
        }
        int count = clickIndex * 2;
        int nextBase = randomInt(0, 3);
        int i = 0;
        while (i < 20) {
            if (i < count) {
                // Each item takes two slots, a color and then 0. Colors come from colorSpread + 1
                // consecutive values, so difficulty 2 can use all four.
                layout[i + 0] = (short) ((nextBase + randomInt(0, colorSpread)) % 4);
                layout[i + 1] = (short) 0;
            } else {
                layout[i + 0] = (short) -1;
            }
            i += 2;
        }
        layout[22] = (short) (count / 2);
        layout[21] = (short) 0;
        layout[20] = (short) 0;
        // minPicks is at least 2, so shownPicks is 2, 3 or 4 and target is always set.
        int shownPicks = layout[22] > 4 ? 4 : layout[22];
        int target = -1;
        switch (shownPicks) {
            case 2:
                target = 26;
                break;
            case 3:
                target = 10;
                break;
            case 4:
                target = 1;
                break;
        }
        layout[23] = (short) target;
        layout[1] = 0;
        layout[25] = -1;
        slideOffset = 0;
    }

    private static void fillSumRow(int base, int idx, boolean highlight, boolean hide) {
        if (hide) {
            layout[base + 3] = -1;
            return;
        }
        int op = randomInt(0, 3);
        int bLimit = 9;
        switch (op) {
            case 0:
            case 2:
                if (difficulty != 0) {
                    bLimit = 99;
                }
                break;
            case 1:
            case 3:
                if (difficulty != 0) {
                    bLimit = 99;
                }
                break;
        }
        // bLimit is 9 at difficulty 0 and 99 otherwise, whatever the operator, so the largest
        // result is 99 * 9 = 891.
        short aVal = (short) randomInt(1, 9);
        short bVal = (short) randomInt(1, bLimit);
        short tmp = aVal;
        // Subtraction and division put the larger value first, so the difference is never negative
        // and the quotient is at least 1. Sum and product swap at random only to vary the order.
        if ((op > 1 && bVal > aVal) || (op <= 1 && randomInt(0, 1) == 0)) {
            aVal = bVal;
            bVal = tmp;
        }
        if (op == 3) {
            // Rounds the dividend down to a multiple of the divisor so the quotient is exact: 17
            // and 5 become 15 and 5, with result 3. Because aVal is at least bVal here, the
            // quotient is at least 1.
            aVal = (short) (aVal - (aVal % bVal));
        }
        layout[base + 0] = aVal;
        layout[base + 1] = bVal;
        layout[base + 2] = -1;
        switch (op) {
            case 0:
                layout[base + 2] = (short) (aVal + bVal);
                break;
            case 1:
                layout[base + 2] = (short) (aVal * bVal);
                break;
            case 2:
                layout[base + 2] = (short) (aVal - bVal);
                break;
            case 3:
                layout[base + 2] = (short) (aVal / bVal);
                break;
        }
        // Each row owns three labels.
        int ci = idx * 3;
        cellLabels[ci + 0] = String.valueOf(aVal);
        cellLabels[ci + 1] = new StringBuffer().append(bVal).append("=").append(layout[base + 2]).toString();
        cellLabels[ci + 2] = "?";
        TextRenderer font = highlight ? highlightFont : config;
        layout[base + 3] = (short) font.charsWidth(String.valueOf(cellLabels[ci + 0]).toCharArray());
        layout[base + 4] = (short) font.charsWidth(String.valueOf(cellLabels[ci + 1]).toCharArray());
    }

    private static void fillProductRow(int base, int idx, boolean highlight, boolean hide) {
        if (hide) {
            layout[base + 1] = -1;
            return;
        }
        // Difficulty 0 writes plain "a op b". Higher difficulties write one operand as a bracketed
        // sum or difference equal to it.
        int opCount = difficulty == 0 ? 2 : 3;
        int[] values = new int[opCount];
        int op = randomInt(0, 3);
        switch (op) {
            case 0:
            case 2:
                if (difficulty == 0) {
                    values[0] = randomInt(5, 99);
                } else if (difficulty == 1) {
                    values[0] = randomInt(5, 50);
                } else if (difficulty == 2) {
                    values[0] = randomInt(5, 50);
                } else {
                    break;
                }
                values[1] = randomInt(1, values[0]);
                break;
            case 1:
                if (difficulty == 0) {
                    values[0] = randomInt(5, 10);
                    values[1] = randomInt(1, values[0]);
                } else if (difficulty == 1) {
                    values[0] = randomInt(5, 10);
                    values[1] = randomInt(1, values[0]);
                } else if (difficulty == 2) {
                    values[0] = randomInt(5, 15);
                    values[1] = randomInt(1, 10);
                }
                break;
            case 3:
                if (difficulty == 0) {
                    values[0] = randomInt(10, 30);
                } else {
                    values[0] = randomInt(10, 99);
                }
                values[1] = randomInt(1, values[0]);
                break;
        }
        String opSign = "";
        short result = -1;
        switch (op) {
            case 0:
                opSign = new StringBuffer().append(opSign).append(String.valueOf("+")).toString();
                result = (short) (values[0] + values[1]);
                break;
            case 1:
                opSign = new StringBuffer().append(opSign).append(String.valueOf("x")).toString();
                result = (short) (values[0] * values[1]);
                break;
            case 2:
                opSign = new StringBuffer().append(opSign).append(String.valueOf("-")).toString();
                result = (short) (values[0] - values[1]);
                break;
            case 3:
                opSign = new StringBuffer().append(opSign).append(String.valueOf("/")).toString();
                result = (short) (values[0] / values[1]);
                // The quotient is taken before the dividend is rounded down to a multiple of the
                // divisor, so the shown division is exact and still gives result. For 23 and 5 the
                // result is 4 and the shown dividend becomes 20.
                values[0] = values[0] - (values[0] % values[1]);
                break;
        }
        int ci = idx * 2;
        layout[base + 0] = result;
        int targetSlot = opCount == 3 ? randomInt(0, 1) : 0;
        String expr = "";
        if (opCount == 3) {
            // One operand is shown as a bracketed sum or difference
            int vA;
            int vB;
            switch (randomInt(0, 1)) {
                case 0:
                    // vA lies between 1 and the value, so vB = value - vA is 0 or more.
                    vA = randomInt(1, values[targetSlot]);
                    vB = values[targetSlot] - vA;
                    expr = new StringBuffer().append(vA).append(String.valueOf("+")).append(vB).toString();
                    break;
                case 1:
                    // vA runs from the value up to 99, so vB is never negative. Every operand
                    // reaching here is at most 99.
                    vA = randomInt(values[targetSlot], 99);
                    vB = vA - values[targetSlot];
                    expr = new StringBuffer().append(vA).append(String.valueOf("-")).append(vB).toString();
                    break;
            }
            if (targetSlot == 1) {
                cellLabels[ci + 0] = new StringBuffer().append(values[0]).append(opSign).append("(").append(expr).append(")").toString();
            } else {
                cellLabels[ci + 0] = new StringBuffer().append("(").append(expr).append(")").append(opSign).append(values[1]).toString();
            }
        } else {
            cellLabels[ci + 0] = new StringBuffer().append(values[0]).append(opSign).append(values[1]).toString();
        }
        cellLabels[ci + 0] = new StringBuffer().append(cellLabels[ci + 0]).append("=").toString();
        cellLabels[ci + 1] = "?";
        TextRenderer font = highlight ? highlightFont : config;
        layout[base + 1] = (short) font.charsWidth(String.valueOf(cellLabels[ci + 0]).toCharArray());
    }

    // Random integer in [min, max]
    private static int randomInt(int min, int max) {
        // Both bounds are included, and max must not be below min.
        return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
    }

    private static int randomAtLeast(int floor, int ceiling) {
        // Returns floor when the range is empty, so randomInt never gets max below min.
        return ceiling < floor ? floor : randomInt(floor, ceiling);
    }

    // Copies animationFrames into an array grown by one four-slot entry
    private static short[] appendCell(short color, short answer, short targetCount) {
        short[] grown = new short[animationFrames.length + 4];
        for (int i = 0; i < animationFrames.length; i++) {
            grown[i] = animationFrames[i];
        }
        // The entry holds the answer, the result, the color and targetCount. The result slot stays
        // 0 until setLastCell fills it. The caller must store the returned array back.
        grown[(animationFrames.length + 4) - 4] = answer;
        grown[(animationFrames.length + 4) - 1] = targetCount;
        grown[(animationFrames.length + 4) - 2] = color;
        return grown;
    }

    private static void setLastCell(short result) {
        // Writes the result slot of the last four-slot entry, so animationFrames must already hold
        // one entry.
        animationFrames[(animationFrames.length - 4) + 1] = result;
    }
}
