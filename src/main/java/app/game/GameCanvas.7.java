package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
{
  public int charIndex = 0;
  public static byte subState = 0;
  public static byte phase = 0;
  public static Image backImage;
  public static int imageX;
  public static int bigImageWidth = 85;
  public static Image background;
  public static int counter;
  public static String[] labels;
  public static TextRenderer boldFont;
  public static TextRenderer smallFont;
  public static TextRenderer config;
  public static TextRenderer highlightFont;
  public static SpriteSheet[] sprites;
  public static int currentPage = -1;
  public static int difficulty = -1;
  public static short[] layout;
  public static short[] animationFrames;
  public static String[] cellLabels;
  public static long elapsedTime = 0L;
  public static boolean[] flags;
  public static int slideOffset = 0;
  public static int flashTimer = 0;
  public static int accumulator;
  public static int cursorPos = 0;
  
  /**
   * Stores the label's pixel width in the slot after the given one, measured with the font the
   * label is drawn in.
   */
  private static void setCellLabel(int slot, int labelIndex, boolean useHighlight)
  {
    TextRenderer font = useHighlight ? highlightFont : config;
    layout[(slot + 1)] = ((short)font.charsWidth(
      String.valueOf(cellLabels[(labelIndex + 0)]).toCharArray()));
  }
  
  /**
   * Counts only the leading non-zero column entries, so used columns must come before unused ones.
   */
  private static int countFilledCells()
  {
    int count = 0;
    for (int i = 0; i < 6; i++)
    {
      if (layout[(i + 0)] == 0) {
        break;
      }
      count++;
    }
    return count;
  }
  

  private void generateLayout()
  {
    animationFrames = new short[0];
    layout = new short[50];
    int firstCount = -1;int secondCount = -1;
    short cellStep;
    switch (difficulty)
    {
    case 0: 
      firstCount = randomInt(2, 4);
      secondCount = firstCount == 2 ? randomInt(2, 3) : randomInt(2, 6);
      break;
    case 1: 
      firstCount = randomInt(3, 6);
      secondCount = randomInt(3, 9);
      break;
    case 2: 
      firstCount = randomInt(4, 6);
      secondCount = randomInt(6, 12);
    }
    // Rows are raised to at least columns minus one so the link loop below can give every
    // neighbouring column pair its own row; with fewer rows its retry loop would never end.
    secondCount = firstCount - 1 < secondCount ? secondCount : firstCount - 1;
    // Columns spread over 106 pixels from x 35; e.g. three columns give step 53 and x 35, 88, 141.
    cellStep = (short)(106 / (firstCount - 1));
    short offset = 0;
    for (int i = 0; i < 6; i++)
    {
      if (i >= firstCount)
      {
        layout[(i + 0)] = 0;
      }
      else
      {
        layout[(i + 0)] = ((short)(35 + offset));
        offset = (short)(offset + cellStep);
      }
    }
    // Rows spread over 97 pixels below y 61, with up to a quarter step of jitter; e.g. three rows
    // give step 24, jitter 6 and the first row at 85.
    short rowStep = (short)(97 / (secondCount + 1));
    short rowJitter = (short)(rowStep >> 2);
    int[] rowStarts = new int[secondCount];
    short rowPos = (short)(61 + rowStep);
    for (int i = 0; i < secondCount; i++)
    {
      rowStarts[i] = rowPos;
      rowPos = (short)(rowPos + rowStep + randomInt(-rowJitter, rowJitter));
    }
    int rowIndex = 0;
    // every neighbouring pair of columns gets one row that links them
    for (int link = 0; link < firstCount - 1; link++)
    {
      int row;
      // Retries until it finds a row whose second column is still 0. A linked row stores link+1
      // there, which is never 0, so each row is claimed only once.
      do
      {
        row = randomInt(0, secondCount - 1);
      } while (layout[(8 + row * 3)] != 0);
      layout[(7 + row * 3)] = ((short)link);
      layout[(8 + row * 3)] = ((short)(link + 1));
    }
    int activeCount = secondCount * 3 + 6;
    // Each row takes three shorts from slot 6: y, first column, second column. Slots 6 to 41 hold
    // at most 12 rows, which is the largest row count drawn.
    for (int i = 6; i < 42; rowIndex++) {
      if (i < activeCount)
      {
        layout[(i + 0)] = ((short)rowStarts[rowIndex]);
        // Rows linked above keep their pair; the others get a random column and a neighbour of it.
        if (layout[(i + 2)] == 0)
        {
          layout[(i + 1)] = ((short)randomInt(0, firstCount - 1));
          int direction = randomInt(0, 1) == 0 ? -1 : 1;
          int col = direction + layout[(i + 1)];
          // An out-of-range neighbour is mirrored to the other side: column 0 going left becomes
          // 1, and the last column going right becomes the one before it.
          if (col < 0) {
            col += 2;
          } else if (col > firstCount - 1) {
            col -= 2;
          }
          layout[(i + 2)] = ((short)col);
        }
      }
      else
      {
        layout[(i + 0)] = 0;
      }
      i += 3;
    }
    short startCell = (short)randomInt(0, firstCount - 1);
    layout[44] = startCell;
    layout[42] = layout[(0 + startCell * 1)];
    layout[43] = 47;
    layout[45] = findFreeSlot(startCell, 52);
    layout[46] = 0;
    layout[48] = layout[0];
    animationFrames = appendCell(layout[42], (short)52, (short)0);
  }
  
  /**
   * Returns the ordinal of the first row below limit that touches the cell, counting rows from
   * slot 6. Gives -1 when an empty row slot (y 0) comes first or all 12 rows are passed.
   */
  private static short findFreeSlot(int cell, int limit)
  {
    short result = 0;
    for (int i = 6; i < 42; i += 3)
    {
      if (layout[(i + 0)] > limit)
      {
        if ((layout[(i + 1)] == cell) || (layout[(i + 2)] == cell)) {
          break;
        }
      }
      else if (layout[(i + 0)] == 0)
      {
        result = -1;
        break;
      }
      result = (short)(result + 1);
    }
    if (result == 12) {
      result = -1;
    }
    return result;
  }
  
  /**
   * Board slots: 0-11 the full board, 13-24 the board after removals, 25-36 block numbers, 38
   * width, 39 height, 43-49 draw positions, 50 removal count, 52-53 cursor cell and block type, -1
   * when none.
   */
  private static void initBoard()
  {
    layout = new short[55];
    short[] grid = new short[12];
    flags = new boolean[12];
    int height = 0;
    int width = 0;
    int pieceCount = 0;
    switch (difficulty)
    {
    case 0: 
      height = 3;
      width = randomInt(2, 3);
      pieceCount = 1;
      break;
    case 1: 
      height = 3;
      width = 3;
      pieceCount = 2;
      break;
    case 2: 
      height = 3;
      width = 4;
      pieceCount = 4;
    }
    layout[39] = ((short)height);
    layout[38] = ((short)width);
    int cellCount = height * width;
    for (int i = 0; i < cellCount; i++)
    {
      layout[(i + 0)] = -3;
      layout[(i + 13)] = -3;
    }
    for (int i = 0; i < cellCount; i++) {
      grid[i] = -3;
    }
    // -3 is an empty cell, 1 a single block, 2/-2 the halves of a wide block, 3/-1 those of a tall one
    int horizontalPasses = 0;
    int verticalPasses = 0;
    for (int i = 0; i < pieceCount; i++)
    {
      // A count that reached 2 stays at 2, so an orientation that found no room in two full sweeps
      // is not tried again for later pieces.
      horizontalPasses = horizontalPasses < 2 ? 0 : 2;
      verticalPasses = verticalPasses < 2 ? 0 : 2;
      int type = randomInt(2, 3);
      int col = randomInt(0, width - 2);
      int row = randomInt(0, height - 2);
      // Tall pieces are only placed after the wide sweep has run out of room.
      if (((type != 2) && (verticalPasses != 0)) || (horizontalPasses == 2))
      {
        while (verticalPasses < 2)
        {
          // The row bound is tested first so row+1 never indexes past the last row.
          if ((row <= height - 2) && (grid[(col + row * width)] == -3) && (grid[(col + (row + 1) * width)] == -3))
          {
            grid[(col + row * width)] = 3;
            grid[(col + (row + 1) * width)] = -1;
            break;
          }
          if (col < width - 1)
          {
            col++;
          }
          else
          {
            col = 0;
            if (row == height - 1)
            {
              row = 0;
              verticalPasses++;
            }
            else
            {
              row++;
            }
          }
        }
      }
      else
      {
        while (horizontalPasses < 2)
        {
          if ((grid[(col + row * width)] == -3) && (grid[(col + 1 + row * width)] == -3) && (col <= width - 2))
          {
            grid[(col + row * width)] = 2;
            grid[(col + 1 + row * width)] = -2;
            break;
          }
          // The column stays at most width-2, so the right half at col+1 stays inside the row.
          if (col < width - 2)
          {
            col++;
          }
          else
          {
            col = 0;
            if (row == height - 1)
            {
              row = 0;
              horizontalPasses++;
            }
            else
            {
              row++;
            }
          }
        }
      }
    }
    // Cells no piece took become single blocks, so the full board has no empty cells.
    for (int i = 0; i < cellCount; i++)
    {
      if (grid[i] == -3) {
        grid[i] = 1;
      }
      layout[(i + 0)] = grid[i];
    }
    int removals = -1;
    switch (difficulty)
    {
    case 0: 
      removals = randomInt(1, 2);
      break;
    case 1: 
      removals = randomInt(2, 4);
      break;
    case 2: 
      removals = randomInt(2, 4);
    }
    layout[50] = ((short)removals);
    for (int i = 0; i < removals; i++)
    {
      // From a random cell the scan moves right and wraps downward until it reaches a block;
      // removing a half also clears its partner.
      int col = randomInt(0, width - 1);
      int row = randomInt(0, height - 1);
      boolean didRemove;
      do
      {
        didRemove = true;
        switch (grid[(col + row * width)])
        {
        case -2: 
          grid[(col + row * width - 1)] = -3;
          grid[(col + row * width)] = -3;
          break;
        case -1: 
          grid[(col + row * width - width)] = -3;
          grid[(col + row * width)] = -3;
          break;
        case 1: 
          grid[(col + row * width)] = -3;
          break;
        case 2: 
          grid[(col + row * width + 1)] = -3;
          grid[(col + row * width)] = -3;
          break;
        case 3: 
          grid[(col + row * width + width)] = -3;
          grid[(col + row * width)] = -3;
          break;
        default: 
          didRemove = false;
        }
        if (col < width - 1)
        {
          col++;
        }
        else
        {
          col = 0;
          row = row == height - 1 ? 0 : row + 1;
        }
        // let the remaining blocks fall until nothing moves
        while (settlePieces(grid, 0, width, height, false)) {}
      } while (!didRemove);
    }
    for (int i = 0; i < cellCount; i++)
    {
      layout[(i + 13)] = grid[i];
    }
    // number every block of the board; the numbers are kept from slot 25 on
    short count = 0;
    for (int i = 0; i < cellCount; i++) {
      // Second halves are numbered together with their first half, so the 0 test numbers each
      // block once, starting at 1.
      if ((layout[(i + 25)] == 0) && (layout[(i + 0)] > 0))
      {
        count++;
        switch (layout[(i + 0)])
        {
        case 1: 
          layout[(i + 25 + 0)] = count;
          break;
        case 2: 
          layout[(i + 25 + 0)] = count;
          layout[(i + 25 + 1)] = count;
          break;
        case 3: 
          layout[(i + 25 + 0)] = count;
          layout[(i + 25 + width)] = count;
        }
      }
    }
    // Splits the height of 175 into four equal gaps, after taking out the title line, the sprite
    // line, both boards and 4 pixels. Boards share edge pixels, so height 3 takes 87 pixels at
    // cell size 30 and 30 at size 11.
    int padding = (175 - (boldFont.height + boldFont.lineSpacing) - (sprites[7].getSequenceHeight(0) + boldFont.lineSpacing) - (30 * height - height) - (11 * height - height) - 4) / 4;
    // >> binds after the subtraction, so this is (176 - 10 * width) >> 1; width 3 gives 73.
    layout[43] = ((short)(176 - (11 * width - width) >> 1));
    layout[44] = ((short)(22 + padding + (boldFont.height + boldFont.lineSpacing)));
    // Width 3 gives (176 - 87) >> 1 = 44.
    layout[45] = ((short)(176 - (30 * width - width) >> 1));
    layout[46] = ((short)(layout[44] + padding + (11 * height - height) + 4));
    layout[47] = ((short)(padding + layout[46] + (30 * height - height) + (sprites[7].getSequenceHeight(0) >> 1) + boldFont.lineSpacing));
    // The whole sum is halved, because >> binds after + and -.
    short textX = (short)(176 - boldFont.charsWidth(labels[105].toCharArray()) + boldFont.charsWidth(" ".toCharArray()) - sprites[7].getSequenceHeight(0) >> 1);
    layout[49] = ((short)(textX + boldFont.charsWidth(labels[105].toCharArray()) + boldFont.charsWidth(" ".toCharArray()) + (sprites[7].getSequenceWidth(0) >> 1)));
    layout[48] = textX;
    flashTimer = -1;
    slideOffset = 0;
    layout[52] = -1;
    layout[53] = -1;
  }
  
  /**
   * Scans upward from the second-last row and moves a block at most one row per call, so callers
   * repeat until it returns false. Tall blocks move by their lower half (-1) and wide ones by
   * their left half (2), which needs both cells below empty. With moveLabels the numbers from slot
   * 25 move too, and flags marks the moved cell for the slide.
   */
  private static boolean settlePieces(short[] grid, int offset, int width, int height, boolean moveLabels)
  {
    boolean moved = false;
    for (int r = height - 2; r >= 0; r--) {
      for (int c = 0; c < width; c++)
      {
        int cell = grid[(offset + c + r * width)];
        boolean belowFree = grid[(offset + c + (r + 1) * width)] == -3;
        if (belowFree) {
          switch (cell) {
          case -1: 
            grid[(offset + c + (r - 1) * width)] = -3;
            grid[(offset + c + r * width)] = 3;
            grid[(offset + c + (r + 1) * width)] = -1;
            if (moveLabels)
            {
              grid[(25 + c + (r + 1) * width)] = grid[(25 + c + r * width)];
              grid[(25 + c + (r - 1) * width)] = 0;
              flags[(c + r * width)] = true;
            }
            moved = true;
            break;
          case 1: 
            grid[(offset + c + r * width)] = -3;
            grid[(offset + c + (r + 1) * width)] = 1;
            if (moveLabels)
            {
              grid[(25 + c + (r + 1) * width)] = grid[(25 + c + r * width)];
              grid[(25 + c + r * width)] = 0;
              flags[(c + (r + 1) * width)] = true;
            }
            moved = true;
            break;
          case 2: 
            if (grid[(offset + c + (r + 1) * width + 1)] == -3)
            {
              grid[(offset + c + r * width)] = -3;
              grid[(offset + c + r * width + 1)] = -3;
              grid[(offset + c + (r + 1) * width)] = 2;
              grid[(offset + c + (r + 1) * width + 1)] = -2;
              if (moveLabels)
              {
                grid[(25 + c + (r + 1) * width)] = grid[(25 + c + r * width)];
                grid[(25 + c + (r + 1) * width + 1)] = grid[(25 + c + r * width)];
                grid[(25 + c + r * width)] = 0;
                grid[(25 + c + r * width + 1)] = 0;
                flags[(c + (r + 1) * width)] = true;
              }
              moved = true;
            }
            break;
          }
        }
      }
    }
    return moved;
  }
  
  private static void drawSquareCell(Graphics g, int index, int xOffset, int yOffset, int cellSize, boolean isActive, boolean highlight, boolean useAnimation)
  {
    int slide = 0;
    // Only flagged cells slide, by a quarter of slideOffset.
    if ((isActive) && (!useAnimation) && (flags[index])) {
      slide = slideOffset >> 2;
    }
    int animSize = cellSize;
    // flashTimer is a percentage and -1 turns scaling off; e.g. 50 on a 30 pixel cell draws 15
    // pixels, inset by 8.
    if ((flashTimer != -1) && (useAnimation)) {
      animSize = flashTimer * animSize / 100;
    }
    g.fillRect(
      xOffset + ((cellSize >> 1) - (animSize >> 1)) + 0, 
      yOffset + slide + ((cellSize >> 1) - (animSize >> 1)), animSize, animSize);
    if (highlight)
    {
      g.setColor(0);
      g.drawRect(
        xOffset + ((cellSize >> 1) - (animSize >> 1)) + 0, 
        yOffset + slide + ((cellSize >> 1) - (animSize >> 1)), animSize - 1, animSize - 1);
    }
    if (isActive) {
      // The animated block shows the number in slot 54; other blocks show theirs from slot 25.
      smallFont.drawString(g, String.valueOf(layout[(useAnimation ? 54 : (25 + index + 0))]), 
        xOffset + (cellSize >> 1) + 0, yOffset + slide + (cellSize >> 1), 3);
    }
  }
  
  private static void drawWideCell(Graphics g, int index, int xOffset, int yOffset, int cellSize, boolean isActive, boolean highlight, boolean useAnimation)
  {
    int slide = 0;
    if ((isActive) && (!useAnimation) && (flags[index])) {
      slide = slideOffset >> 2;
    }
    int animHeight = cellSize;
    // Neighbouring cells share one pixel, so a wide block is 2 * size - 1 wide.
    int animWidth = (cellSize << 1) - 1;
    if ((flashTimer != -1) && (useAnimation))
    {
      animHeight = flashTimer * animHeight / 100;
      animWidth = flashTimer * animWidth / 100;
    }
    g.fillRect(
      xOffset + (((cellSize << 1) - 1 >> 1) - (animWidth >> 1)) + 0, 
      yOffset + slide + ((cellSize >> 1) - (animHeight >> 1)), animWidth, animHeight);
    if (highlight)
    {
      g.setColor(0);
      g.drawRect(
        xOffset + (((cellSize << 1) - 1 >> 1) - (animWidth >> 1)) + 0, 
        yOffset + slide + ((cellSize >> 1) - (animHeight >> 1)), animWidth - 1, animHeight - 1);
    }
    if (isActive) {
      smallFont.drawString(g, String.valueOf(layout[(useAnimation ? 54 : (25 + index + 0))]), 
        xOffset + cellSize + 0, yOffset + slide + (cellSize >> 1), 3);
    }
  }
  
  private static void drawTallCell(Graphics g, int index, int xOffset, int yOffset, int cellSize, boolean isActive, boolean highlight, boolean useAnimation) {
    int slide = 0;
    if ((isActive) && (!useAnimation) && (flags[index])) {
      slide = slideOffset >> 2;
    }
    int animWidth = cellSize;
    int animHeight = (cellSize << 1) - 1;
    if ((flashTimer != -1) && (useAnimation))
    {
      animWidth = flashTimer * animWidth / 100;
      animHeight = flashTimer * animHeight / 100;
    }
    g.fillRect(
      xOffset + ((cellSize >> 1) - (animWidth >> 1)) + 0, 
      yOffset + slide + (((cellSize << 1) - 1 >> 1) - (animHeight >> 1)), animWidth, animHeight);
    if (highlight)
    {
      g.setColor(0);
      g.drawRect(
        xOffset + ((cellSize >> 1) - (animWidth >> 1)) + 0, 
        yOffset + slide + (((cellSize << 1) - 1 >> 1) - (animHeight >> 1)), animWidth - 1, 
        animHeight - 1);
    }
    if (isActive) {
      smallFont.drawString(g, String.valueOf(layout[(useAnimation ? 54 : (25 + index + 0))]), 
        xOffset + (cellSize >> 1) + 0, yOffset + slide + cellSize, 3);
    }
  }
  
  private void drawBoard(Graphics g, int offset, int xOffset, int yOffset, int cellSize, boolean hasActive, int padding, boolean showCursor)
  {
    int width = layout[38];
    int height = layout[39];
    g.setColor(26112);
    // Cells overlap by one pixel; e.g. width 3, size 30 and padding 1 give 90 pixels.
    g.fillRect(xOffset, yOffset, cellSize * width - (width - 1) + (padding << 1), 
      cellSize * height - (height - 1) + (padding << 1));
    
    int startX = xOffset + padding;
    for (int c = 0; c < width; c++)
    {
      int startY = yOffset + padding;
      for (int r = 0; r < height; r++)
      {
        g.setColor(65280);
        int index = offset + r * width + c;
        // Only first halves draw, so each block is painted once; -1, -2 and -3 draw nothing.
        if (layout[index] == 1) {
          drawSquareCell(g, index, startX, startY, cellSize, showCursor, hasActive, false);
        } else if (layout[index] == 2) {
          drawWideCell(g, index, startX, startY, cellSize, showCursor, hasActive, false);
        } else if (layout[index] == 3) {
          drawTallCell(g, index, startX, startY, cellSize, showCursor, hasActive, false);
        }
        startY += cellSize - 1;
      }
      startX += cellSize - 1;
    }
    // Drawn after the board so the moving block ends up on top.
    if ((showCursor) && (layout[52] != -1))
    {
      int cellRow = layout[52] / width;
      int cellCol = layout[52] % width;
      int index = offset + cellRow * width + cellCol;
      int cursorY = yOffset + padding + cellRow * (cellSize - 1);
      int cursorX = xOffset + padding + cellCol * (cellSize - 1);
      g.setColor(16776960);
      switch (layout[53])
      {
      case 1: 
        drawSquareCell(g, index, cursorX, cursorY, cellSize, showCursor, hasActive, true);
        break;
      case 2: 
        drawWideCell(g, index, cursorX, cursorY, cellSize, showCursor, hasActive, true);
        break;
      case 3: 
        drawTallCell(g, index, cursorX, cursorY, cellSize, showCursor, hasActive, true);
      }
    }
  }
  
  private void paintPanel(Graphics g)
  {
    // The small board shows slots 13-24 without numbers; the large one shows the full board with
    // numbers and the cursor.
    drawBoard(g, 13, layout[43], layout[44], 11, false, 2, false);
    drawBoard(g, 0, layout[45], layout[46], 30, true, 1, true);
    // x 88 is the middle of the 176 pixel width.
    boldFont.drawString(g, labels[104], 88, layout[44] - (boldFont.height >> 1) - 
      boldFont.lineSpacing, 3);
    boldFont.drawString(g, labels[105], layout[48], layout[47], 6);
    if (subState == 10) {
      sprites[7].drawAnimationLooped(g, layout[50], elapsedTime, layout[49], 
        layout[47], false);
    } else {
      sprites[7].drawSequence(g, layout[50], layout[49], layout[47], (byte)0);
    }
  }
  
  /**
   * layout[1] rises by at most one per call and only while it is below the step (3, 2, 1 by
   * difficulty). Once layout[0] minus layout[1] reaches 4 minus the step, the rise is forced;
   * before that a coin toss decides. layout[0] counts every call.
   */
  private static boolean tryIncrement()
  {
    int step = -1;
    switch (difficulty)
    {
    case 0: 
      step = 3;
      break;
    case 1: 
      step = 2;
      break;
    case 2: 
      step = 1;
    }
    byte maxLevel = (byte)(4 - step);
    short currentLevel = layout[1];
    int spread = layout[0] - currentLevel;
    boolean increased = false;
    if (step > currentLevel) {
      if (maxLevel > spread) {
        if (randomInt(0, 1) == 1)
        {
          layout[1] = ((short)(layout[1] + 1));
          increased = true;
        }
      } else {
        layout[1] = ((short)(layout[1] + 1));
        increased = true;
      }
    }
    layout[0] = ((short)(layout[0] + 1));
    return increased;
  }
  
  private static int pollStep()
  {
    if (layout[125] == 4) {
      layout[125] = 0;
    }
    return tryIncrement() ? 1 : 0;
  }
  
  private static void initLevel()
  {
    int count = -1;int answers = -1;
    int maxWrong = 4;
    int patternMode = randomInt(0, 3);
    int rearrange = pollStep();
    int wrongPattern = randomInt(0, 3);
    switch (difficulty)
    {
    case 0: 
      // Easy mode draws patterns from the three values starting at patternMode, and when rearrange
      // is 1 it also draws the wrong pattern from that range.
      count = randomInt(5, 10);
      // 40 percent of the item count, rounded down; e.g. 10 items give 4.
      answers = randomAtLeast(1, count * 40 / 100);
      maxWrong = 3;
      if (rearrange == 1) {
        wrongPattern = (patternMode + randomInt(0, maxWrong - 1)) % 4;
      }
      break;
    case 1: 
      count = randomInt(7, 14);
      answers = randomAtLeast(2, count * 40 / 100);
      break;
    case 2: 
      count = randomInt(10, 20);
      answers = randomAtLeast(3, count * 40 / 100);
    }
    layout[121] = ((short)rearrange);
    layout[122] = ((short)wrongPattern);
    layout[123] = ((short)answers);
    int rightCount = answers * 6;
    int totalCount = count * 6;
    // Each item takes six shorts: two pattern values, x and y step, x and y position. Twenty items
    // fill all 120 slots, and then no -1 end marker is written.
    for (int i = 0; i < 120; i += 6) {
      if (i >= totalCount)
      {
        layout[(i + 0)] = -1;
        return;
      }
      // The first answers items carry wrongPattern in the field chosen by rearrange; later items
      // draw a different value there.
      if (i < rightCount) {
        switch (rearrange)
        {
        case 0: 
          layout[(i + 0)] = ((short)wrongPattern);
          layout[(i + 1)] = ((short)((patternMode + randomInt(0, maxWrong - 1)) % 4));
          break;
        case 1: 
          layout[(i + 0)] = ((short)randomInt(0, 3));
          layout[(i + 1)] = ((short)wrongPattern);
          
          break;
        }
      } else {
        int candidate;
        do
        {
          candidate = rearrange == 0 ? randomInt(0, 3) : (patternMode + randomInt(0, maxWrong - 1)) % 4;
        } while (candidate == wrongPattern);
        switch (rearrange)
        {
        case 0: 
          layout[(i + 0)] = ((short)candidate);
          layout[(i + 1)] = ((short)((patternMode + randomInt(0, maxWrong - 1)) % 4));
          break;
        case 1: 
          layout[(i + 0)] = ((short)randomInt(0, 3));
          layout[(i + 1)] = ((short)candidate);
        }
        
      }
      int xDir = randomInt(-4, 4);
      int yDir = randomInt(-4, 4);
      // Redrawn until the step is non-zero, so every item moves.
      while ((xDir == 0) && (yDir == 0))
      {
        xDir = randomInt(-4, 4);
        yDir = randomInt(-4, 4);
      }
      layout[((int)(i + 2))] = ((short)xDir);
      layout[((int)(i + 3))] = ((short)yDir);
      layout[((int)(i + 4))] = ((short)(int)(randomInt(35, 242) + 0));
      layout[((int)(i + 5))] = ((short)(int)(randomInt(43, 350) + 0));
    }
  }
}
