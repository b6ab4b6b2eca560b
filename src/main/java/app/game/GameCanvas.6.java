package app.game;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
   public ListScreen assets = null;
   public static byte screenState = 0;
   public static byte subState = 0;
   public static byte phase = 0;
   public static byte pendingState = 0;
   public static int cellWidth;
   public static int fadeX;
   public static int cursor;
   public static int counter;
   public static long lastTick;
   public static int drawMode = 0;
   public static String[] labels;
   public static TextRenderer boldFont;
   public static TextRenderer smallFont;
   public static TextRenderer headerFont;
   public static TextRenderer config;
   public static TextRenderer highlightFont;
   public static TextRenderer digitFont;
   public static SpriteSheet board;
   public static SpriteSheet digitSprite;
   public static SpriteSheet footerSprite;
   public static int selectedRow = -1;
   public static int currentLayer = -1;
   public static boolean[] unlocked;
   public static short[] history;
   public static short historyHead;
   public static short historyCount;
   public int cursor2 = 0;
   public int cursor3 = -1;
   public static int progress = 0;
   public static int activeRow = -1;
   public static int difficulty = -1;
   public static short hint = -1;
   public static int cursorX;
   public static int baseScore;
   public static short gameMode;
   public static short[] layout;
   public static String[] cellLabels;
   public static short cursorOffset = 0;
   public static int nextTime = 0;
   public static int timeLimit = 0;
   public static long elapsedTime = 0L;
   public static short[] answers;
   public static short[] maxWeights;
   public static boolean[] flags;
   public static int slideOffset = 0;
   public static int flashTimer = 0;
   public static int clickIndex = -1;
   public int delayCounter;
   public static int maxLevel = 4;
   public byte keyDirection = -1;
   public static int cursorPos = 0;
   public static String[] highScoreLines;
   public static byte cheatLevel;

   // One 40 ms frame of logic for the current screen and sub-state.
   private void advance() {
      // Each call stands for one 40 ms frame, so every millisecond threshold below is reached in
      // steps of 40.
      elapsedTime += 40L;
      cursorPos += 40;
      handleKeyInput();
      playSound(currentLayer);
      switch (screenState) {
      case 0:
         runStateMachine();
         break;
      case 2:
         switch (subState) {
         case 0:
            loadLevelAssets();
            // The default limit is 60 s. Only rows 1 and 4 raise it by difficulty, to 90 s or 120
            // s.
            timeLimit = 60000;
            switch (activeRow) {
            case 1:
               clickIndex = -1;
               switch (difficulty) {
               case 1:
                  timeLimit = 90000;
                  break;
               case 2:
                  timeLimit = 120000;
                  break;
               default:
                  break;
               }
               break;
            case 4:
               clickIndex = -1;
               switch (difficulty) {
               case 1:
                  timeLimit = 90000;
                  break;
               case 2:
                  timeLimit = 120000;
                  break;
               default:
                  break;
               }
               break;
            case 6:
               layout = new short[127];
               break;
            default:
               break;
            }
            Request.prepare(cursorPos, 0, 0, 0, activeRow);
            nextTime = 0;
            updateState();
            baseScore = 0;
            cursorX = 0;
            initGrid(false);
            screenState = 2;
            subState = 13;
            break;
         case 1:
            loadBackgroundAndCursor();
            initGrid(false);
            ListScreen.runPage(0, 3, labels[48 + activeRow].toCharArray(), labels[63 + activeRow].toCharArray(), smallFont, this, 1);
            yieldAfterMenu();
            initGrid(true);
            screenState = 3;
            // Screen 3 hands over to pendingState with phase as its sub-state once stepGrid
            // finishes.
            pendingState = 2;
            phase = 0;
            break;
         case 3:
            cursorOffset += 40;
            break;
         case 4:
            break;
         case 5:
            updateState();
            subState = 6;
            elapsedTime = 0L;
            break;
         case 6:
            // Only row 5 leaves this sub-state on its own, after 5 s.
            if (activeRow == 5 && elapsedTime >= 5000L) {
               subState = 7;
            }
            break;
         case 7:
            advanceTimer();
            switch (activeRow) {
            case 4:
               shiftRowDown();
               if (elapsedTime > 1000L) {
                  elapsedTime = 0L;
                  layout[21]++;
                  // Once layout[21] is four or more ahead of layout[20], the window start moves up
                  // one and a slide of one full row begins.
                  if (layout[21] - layout[20] >= 4) {
                     layout[20]++;
                     // Addition binds before the shift, so this is (layout[23] + 35) << 8, one row
                     // height in 8.8 fixed point.
                     slideOffset = layout[23] + 35 << 8;
                  }
                  if (layout[22] == layout[21]) {
                     layout[20]--;
                     slideOffset = 0;
                     break;
                  }
                  if (layout[22] + 1 == layout[21]) {
                     layout[21]--;
                     layout[20]--;
                     subState = 8;
                     // Odd entries of layout[0..19] are cleared to 0 here. The reverse pass sets
                     // them to -2.
                     for (int i = 0; i < 20; i += 2) {
                        layout[i + 1] = 0;
                     }
                     slideOffset = 0;
                  }
                  break;
               }
               if (slideOffset > 0) {
                  int rowHeight = layout[23] + 35;
                  int slideTime = -1;
                  switch (difficulty) {
                  case 0:
                     slideTime = 300;
                     break;
                  case 1:
                     slideTime = 200;
                     break;
                  case 2:
                     slideTime = 100;
                     break;
                  default:
                     break;
                  }
                  // One frame's share of a row slide in 8.8 fixed point. For example, layout[23] =
                  // 10 gives rowHeight 45; 45 << 8 = 11520, times 40 over 300 ms gives 1536, which
                  // is 6 px per frame. Difficulty must be 0..2 so that slideTime is set.
                  slideOffset -= (rowHeight << 8) * 40 / slideTime;
                  // The slide stops at zero instead of overshooting.
                  slideOffset = slideOffset < 0 ? 0 : slideOffset;
               }
               break;
            case 5:
               if (elapsedTime >= 5000L) {
                  elapsedTime = 0L;
                  subState = 8;
               }
               break;
            default:
               break;
            }
            break;
         case 8:
            advanceTimer();
            switch (activeRow) {
            case 4: {
               shiftRowDown();
               int newOffset;
               if (elapsedTime > 200L) {
                  elapsedTime = 0L;
                  slideOffset = 0;
                  layout[21]--;
                  if (layout[21] - layout[20] == 1) {
                     layout[20]--;
                     slideOffset = layout[23] + 35 << 8;
                  }
                  if (layout[20] < 0) {
                     layout[20] = 0;
                     newOffset = 0;
                  } else {
                     if (layout[21] != 0) {
                        break;
                     }
                     subState = 9;
                     for (int i = 0; i < 20; i += 2) {
                        layout[i + 1] = -2;
                     }
                     newOffset = 0;
                  }
               } else {
                  if (slideOffset <= 0) {
                     break;
                  }
                  int rowHeight = layout[23] + 35;
                  // The reverse slide uses a fixed 150 ms per row.
                  slideOffset -= (rowHeight << 8) * 40 / 150;
                  newOffset = slideOffset < 0 ? 0 : slideOffset;
               }
               slideOffset = newOffset;
               break;
            }
            default:
               break;
            }
            break;
         case 9:
            advanceTimer();
            switch (activeRow) {
            case 1:
               if (layout[33] >= 0) {
                  layout[33] += 40;
               }
               break;
            case 2:
               advanceSlot();
               break;
            case 3:
               if (layout[9] != -1 && elapsedTime > 1000L) {
                  int slot = layout[8] + 2;
                  // Slots form a ring of four. layout[8] + 2 wraps past 3 back to 0, and each slot
                  // takes two entries.
                  int base = 0 + 2 * (slot > 3 ? slot - 4 : slot);
                  boolean matched = layout[9] == layout[base + 0];
                  // -2 marks a correct answer in the slot and -3 a wrong one. The counters below
                  // tally each.
                  layout[base + 0] = matched ? (short) -2 : (short) -3;
                  if (matched) {
                     baseScore++;
                  } else {
                     cursorX++;
                  }
                  slideOffset = 0;
                  subState = 10;
                  elapsedTime = 0L;
               }
               break;
            case 4:
               if (layout[25] != -1) {
                  layout[25] += 40;
               }
               if (slideOffset > 0) {
                  int rowHeight = layout[23] + 35;
                  slideOffset -= (rowHeight << 8) * 40 / 500;
                  slideOffset = slideOffset < 0 ? 0 : slideOffset;
               }
               break;
            case 6:
               bounceSprites();
               break;
            default:
               break;
            }
            break;
         case 10:
            advanceTimer();
            switch (activeRow) {
            case 0:
               advanceSlider();
               break;
            case 1:
               if (elapsedTime > 350L) {
                  screenState = 2;
                  updateState();
                  subState = 9;
               }
               break;
            case 2:
               if (elapsedTime > 250L) {
                  subState = 11;
               }
               break;
            case 3:
               if (elapsedTime > 250L) {
                  subState = 11;
               }
               break;
            case 4:
               if (elapsedTime > 350L) {
                  subState = 11;
               }
               break;
            case 5:
               if (elapsedTime > 350L) {
                  subState = 4;
               }
               break;
            case 6:
               if (elapsedTime > 250L) {
                  subState = 11;
               }
               break;
            case 7:
               flashTimer -= 10;
               if (flashTimer <= 0) {
                  flashTimer = -1;
                  // The grid is layout[38] by layout[39] cells, so flags must hold at least that
                  // many.
                  int cellCount = layout[38] * layout[39];
                  boolean anyFlagged = false;
                  for (int i = 0; i < cellCount; i++) {
                     if (flags[i]) {
                        anyFlagged = true;
                     }
                  }
                  if (anyFlagged) {
                     subState = 11;
                  } else {
                     checkResult();
                  }
                  layout[52] = -1;
               }
               break;
            default:
               break;
            }
            break;
         case 11:
            advanceTimer();
            switch (activeRow) {
            case 0:
               layout[49] += 40;
               if (elapsedTime > 1000L) {
                  screenState = 2;
                  updateState();
                  subState = 9;
               }
               break;
            case 2:
               slideOffset += 4;
               advanceSlot();
               if (slideOffset > 13) {
                  // The slot two past layout[20] wraps into 0..3. This relies on layout[20]
                  // staying in 0..3.
                  int next = layout[20] + 2;
                  int slot = next > 3 ? next - 4 : next;
                  setLabelPair(0 + 5 * slot, slot * 3, false);
                  // Slot 0's predecessor is slot 3.
                  int previousSlot = slot - 1 < 0 ? 3 : slot - 1;
                  setLabelPair(0 + 5 * previousSlot, previousSlot * 3, true);
                  int first = layout[20] - 1;
                  // Only -1 needs wrapping, because layout[20] is at least 0.
                  int firstSlot = first < 0 ? 3 : first;
                  fillSumRow(0 + firstSlot * 5, firstSlot, false, false);
                  slideOffset = -13;
                  layout[20] = (short) firstSlot;
                  subState = 12;
               }
               break;
            case 3:
               slideOffset += 4;
               if (slideOffset > 13) {
                  int next = layout[8] + 2;
                  int slot = next > 3 ? next - 4 : next;
                  setCellLabel(0 + 2 * slot, slot * 2, false);
                  int previousSlot = slot - 1 < 0 ? 3 : slot - 1;
                  setCellLabel(0 + 2 * previousSlot, previousSlot * 2, true);
                  int first = layout[8] - 1;
                  int firstSlot = first < 0 ? 3 : first;
                  fillProductRow(0 + firstSlot * 2, firstSlot, false, false);
                  slideOffset = -13;
                  layout[8] = (short) firstSlot;
                  subState = 12;
               }
               break;
            case 4:
               if (elapsedTime > 200L) {
                  screenState = 2;
                  subState = 4;
                  elapsedTime = 0L;
               }
               break;
            case 6:
               if (elapsedTime > 1000L) {
                  screenState = 2;
                  updateState();
                  subState = 9;
               }
               break;
            case 7:
               slideOffset += 10;
               if (slideOffset >= 0) {
                  int cellCount = layout[38] * layout[39];
                  for (int i = 0; i < cellCount; i++) {
                     flags[i] = false;
                  }
                  // While settlePieces returns true, the offset restarts at -120 and the check
                  // repeats when it climbs back to zero.
                  if (settlePieces(layout, 0, layout[38], layout[39], true)) {
                     slideOffset = -120;
                     break;
                  }
                  checkResult();
               }
               break;
            default:
               break;
            }
            break;
         case 12:
            advanceTimer();
            switch (activeRow) {
            case 2:
               advanceSlot();
               slideOffset += 4;
               if (slideOffset >= 0) {
                  slideOffset = 0;
                  subState = 9;
               }
               break;
            case 3:
               slideOffset += 4;
               if (slideOffset >= 0) {
                  slideOffset = 0;
                  subState = 9;
               }
               layout[9] = -1;
               break;
            case 7:
               if (elapsedTime > 350L) {
                  screenState = 2;
                  updateState();
                  subState = 9;
               }
               break;
            default:
               break;
            }
            break;
         case 13:
            if (stepGrid()) {
               subState = 3;
               cursorOffset = 0;
            }
            break;
         case 14:
            if (elapsedTime > 3000L) {
               screenState = 3;
               pendingState = 4;
               phase = 0;
               initGrid(true);
            }
            break;
         default:
            break;
         }
         break;
      case 3:
         if (stepGrid()) {
            // phase becomes the sub-state of the screen being entered.
            subState = phase;
            screenState = pendingState;
            initGrid(false);
         }
         break;
      case 4:
         switch (subState) {
         case 0: {
            yieldAfterScene();
            loadResultAssets();
            layout = new short[7];
            byte sequence = board.animationData[board.findAnimationFrame(1, 0L, false)];
            // The space left in 181 px after the five stacked items is split into six equal gaps:
            // above, between and below.
            int gap = (181 - (boldFont.height + board.getSequenceHeight(sequence) + digitSprite.getSequenceHeight(0) + (smallFont.height << 1) + smallFont.leading + smallFont.height)) / 6;
            int top = 13 + gap;
            // gameMode is read for the footer frame before it is cleared below.
            int footerFrame = gameMode == 3 ? 1 : 0;
            layout[0] = (short) (5 + footerSprite.getFrameWidth(footerFrame));
            layout[1] = (short) top;
            top += boldFont.height + gap;
            layout[2] = (short) top;
            top += board.getSequenceHeight(sequence) + gap;
            layout[3] = (short) top;
            top += digitSprite.getSequenceHeight(0) + gap;
            layout[4] = (short) top;
            top += (smallFont.height << 1) + smallFont.leading + gap;
            layout[5] = (short) top;
            gameMode = -1;
            computeScore();
            getThreshold(false);
            layout[6] = -1;
            // unlocked holds three difficulties per row. difficulty < 2 keeps difficulty + 1
            // inside the same row.
            if (hint == 1 && (gameMode == 0 || gameMode == 1) && difficulty < 2 && !unlocked[activeRow * 3 + difficulty + 1]) {
               layout[6] = (short) (difficulty + 1);
            }
            subState = 1;
            break;
         }
         case 1:
            if (stepGrid()) {
               subState = 2;
            }
            break;
         default:
            break;
         }
         break;
      case 5:
         switch (subState) {
         case 0:
         case 1: {
            layout = new short[6];
            int rowsHeight = headerFont.height * 3;
            int frame = subState == 0 ? 0 : 10;
            int available = 202 - digitSprite.getFrameHeight(frame) - 14 - 13 - 6 - 5;
            // Four blocks of three header rows with eleven gaps between and around them.
            int spacing = (available - (rowsHeight << 2)) / 11;
            // If the gaps would be tighter than the font leading, the content overflows. layout[1]
            // then holds the overflow as the scroll range, starting at the top.
            if (spacing < headerFont.leading) {
               slideOffset = 0;
               spacing = headerFont.leading;
               layout[1] = (short) (((headerFont.height + spacing) * 3 << 2) - available);
            } else {
               // When the content fits, layout[1] is the centring margin and scrolling is
               // effectively idle.
               layout[1] = (short) ((available - ((rowsHeight << 2) + spacing * 11)) / 2);
               slideOffset = -100;
            }
            layout[2] = (short) spacing;
            int labelWidth = 0;
            for (int i = 0; i < 8; i++) {
               int width = smallFont.measure(new StringBuffer().append(labels[90 + i]).append("  ").toString().toCharArray());
               if (width > labelWidth) {
                  labelWidth = width;
               }
            }
            for (int i = 0; i < 4; i++) {
               int width = boldFont.measure(labels[98 + i].toCharArray());
               if (width > labelWidth) {
                  labelWidth = width;
               }
            }
            labelWidth += 4;
            layout[4] = (short) labelWidth;
            layout[3] = (short) available;
            layout[5] = (short) available;
            // Subtraction binds before the shift, so the whole remainder is divided by four.
            layout[0] = (short) (166 - labelWidth - 3 * digitSprite.getFrameWidth(0) >> 2);
            subState = subState == 0 ? (byte) 3 : (byte) 4;
            break;
         }
         case 3:
         case 4:
            if (keyDirection == 2) {
               // The scroll moves 2 px per frame, clamped to the range -layout[1]..0.
               slideOffset = slideOffset - 2 <= -layout[1] ? -layout[1] : slideOffset - 2;
            } else if (keyDirection == 1) {
               slideOffset = slideOffset + 2 >= 0 ? 0 : slideOffset + 2;
            }
            break;
         default:
            break;
         }
         break;
      case 6:
         switch (subState) {
         case 0: {
            loadMenuFontsAndCursor();
            loadFontsAndOverlay();
            layout = new short[155];
            // history is a ring of four-value entries, and historyHead * 4 starts the newest one.
            // For example, historyHead 5 and historyCount 3 give start 12, with entries at 12, 16
            // and 20.
            int entryCount = historyCount * 4;
            int offset = historyHead * 4 - entryCount + 4;
            int start = offset < 0 ? 120 + offset : offset;
            for (int i = 0; i < entryCount; i += 4) {
               int index = start + i;
               index = index > 120 ? index - 120 : index;
               // -1 marks an unused entry, and the scan stops at the first one.
               if (history[index] == -1) {
                  break;
               }
               for (int m = 0; m < 4; m++) {
                  if (history[index + m] > layout[12]) {
                     layout[12] = history[index + m];
                  }
               }
            }
            // layout[12] starts at 0 in the new array and only rises, so after this headroom it is
            // at least 20. That keeps the divisor used below above zero.
            layout[12] += 20;
            int graphWidth = 176 - (10 + digitFont.measure("8888".toCharArray()) + 6);
            layout[3] = 166;
            layout[1] = 5;
            // Drop columns until each one is at least 4 pixels wide.
            int columns = historyCount;
            // With historyCount 0 the loop never runs and the column fields stay 0.
            while (columns > 0) {
               if (graphWidth / columns < 4) {
                  columns--;
                  continue;
               }
               layout[0] = (short) (graphWidth / columns);
               // The graph width is trimmed to a whole number of columns. Half the leftover shifts
               // the graph right to centre it.
               layout[7] = (short) (graphWidth - graphWidth % columns);
               layout[5] = (short) ((graphWidth % columns >> 1) + layout[1] + 2 + digitFont.measure("8888".toCharArray()));
               // Each column holds four plotted values.
               layout[13] = (short) (columns << 2);
               break;
            }
            int graphBottom = 208 - (45 + board.getFrameHeight(10));
            layout[4] = (short) graphBottom;
            layout[2] = 16;
            layout[10] = (short) (19 + graphBottom);
            layout[11] = (short) (layout[10] + 3 + board.getFrameHeight(10) + 3);
            int graphHeight = layout[4] - (6 + digitFont.height);
            // The plot height is trimmed to a multiple of five for five equal bands. Half the
            // remainder pads the top.
            int remainder = graphHeight % 5;
            layout[8] = (short) (graphHeight - remainder);
            layout[6] = (short) (layout[2] + 3 + (remainder >> 1));
            layout[9] = (short) (graphHeight / 5);
            short maxValue = layout[12];
            short graphTop = layout[6];
            short plotHeight = layout[8];
            // -1 marks an average slot with no entry.
            for (int i = 0; i < 30; i++) {
               layout[125 + i] = -1;
            }
            for (int i = 0; i < entryCount; i += 4) {
               int index = start + i;
               index = index > 120 ? index - 120 : index;
               if (history[index] == -1) {
                  break;
               }
               short sum = 0;
               for (int m = 0; m < 4; m++) {
                  // This maps a value to a y coordinate: 0 lands on the bottom edge (graphTop +
                  // plotHeight) and maxValue on graphTop. For example, graphTop 20, plotHeight
                  // 100, maxValue 50 and value 25 give -50 + 120 = 70.
                  layout[i + 14 + m] = (short) (history[index + m] * -plotHeight / maxValue + (graphTop + plotHeight));
                  sum += history[index + m];
               }
               // The entry's mean, sum >> 2, is plotted with the same scale.
               layout[125 + (i >> 2)] = (short) ((sum >> 2) * -plotHeight / maxValue + (graphTop + plotHeight));
            }
            subState = 6;
            break;
         }
         default:
            break;
         }
         break;
      case 7:
         if (subState == 0) {
            loadSparkImage();
            subState = 1;
            elapsedTime = 0L;
            break;
         }
         if (elapsedTime > 5000L) {
            startGame();
         }
         break;
      case 8:
         switch (subState) {
         case 0: {
            int choice = cursor3 < 0 ? ListScreen.runPage(1, 3, highScoreLines[0].toCharArray(), labels[6].toCharArray(), smallFont, this, 48) : 1;
            if (choice == 1 && checkRegistration() && sendRequest(cheatLevel)) {
               subState = 1;
               return;
            }
            break;
         }
         case 1:
            if (cursor3 < 0) {
               ListScreen.runPage(0, 8, null, labels[6].toCharArray(), smallFont, this, 1);
            } else {
               ListScreen.runPage(0, 8, null, labels[6].toCharArray(), smallFont, this, 4);
            }
            if (cursor3 >= 0) {
               screenState = 1;
               subState = 0;
               cheatLevel = -1;
               return;
            }
            break;
         default:
            return;
         }
         finishSubmit();
         screenState = 1;
         subState = 0;
         setScreen((byte) 0, (byte) 1);
         cheatLevel = -1;
         break;
      case 9:
         switch (subState) {
         case 0: {
            yieldAfterScene();
            loadStatsAssets();
            layout = new short[15];
            int columnWidth = board.getFrameWidth(1);
            int rowHeight = board.getFrameHeight(1);
            int labelWidth = footerSprite.getSequenceWidth(3) - 10;
            int spare = 176 - ((columnWidth << 2) + labelWidth);
            int halfSpare = spare >> 1;
            // If the label and four columns do not both fit, the label room is dropped and the
            // columns are right-aligned.
            int left = halfSpare < 0 ? 176 - (columnWidth << 2) : labelWidth + halfSpare;
            layout[1] = (short) left;
            layout[3] = (short) (columnWidth << 2);
            layout[9] = (short) (left + (columnWidth >> 1));
            layout[10] = (short) (left + columnWidth + (columnWidth >> 1));
            layout[11] = (short) (left + (columnWidth << 1) + (columnWidth >> 1));
            layout[12] = (short) (left + columnWidth * 3 + (columnWidth >> 1));
            int freeHeight = 208 - (27 + board.getFrameHeight(10) + digitFont.height + boldFont.height + 4 + 4);
            // This uses about five sixths of the free height, in whole rows. For example,
            // freeHeight 120 and rowHeight 10 give (60 + 40) / 10 = 10 steps.
            int steps = ((freeHeight >> 1) + freeHeight / 3) / rowHeight;
            int margin = (208 - (steps * rowHeight + 13 + 14 + board.getFrameHeight(10) + 4 + 12)) >> 1;
            layout[2] = (short) (13 + margin);
            layout[4] = (short) (steps * rowHeight);
            layout[13] = (short) (layout[2] + layout[4] + 4 + 4);
            layout[14] = (short) (layout[13] + board.getFrameHeight(10) + 4);
            for (int i = 0; i < 4; i++) {
               // Each bar is scaled to the step count and capped at full height. maxWeights
               // entries must be non-zero.
               int bar = answers[i] * steps / maxWeights[i];
               layout[5 + i] = (short) (bar > steps ? steps : bar);
            }
            subState = 1;
            initGrid(false);
            break;
         }
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   private static void advanceSlot() {
      // -1 means the slot timer is stopped, and it is left unchanged.
      if (layout[22] != -1) {
         layout[22] += 40;
      }
   }

   private static void setLabelPair(int offset, int labelIndex, boolean highlighted) {
      TextRenderer font = highlighted ? highlightFont : config;
      // String.valueOf turns a null label into the text "null", so measuring it does not throw.
      layout[offset + 3] = (short) font.measure(String.valueOf(cellLabels[labelIndex + 0]).toCharArray());
      layout[offset + 4] = (short) font.measure(String.valueOf(cellLabels[labelIndex + 1]).toCharArray());
   }
}
