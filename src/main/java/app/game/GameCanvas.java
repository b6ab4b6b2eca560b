package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas {

	/** Record store name of the save data */
	public static String saveFileName = "mou";
	public GameLogic gameLogic = null;

	public static byte gameState = 0;
	public static byte subState = 0;
	public static byte pendingState = 0;
	public static byte previousState = 0;
	public static byte stateFlag = 0;

	/** Zed image, or the logo image when there is none */
	public static Image skull;
	public static int logoDrawX;
	public static int logoDrawY;
	public static int logoHeight;
	public static int logoWidth = 85;
	public static Image logo;
	public static int fadeTargetX;
	public static int fadeTargetY;
	public static int logoImageWidth;
	public static int logoImageHeight;
	public static int splashStep;
	public static long splashTimer;
	public static int frameCount = 0;

	/** Lines of the language file */
	public static String[] textLines;

	// === Fonts ===
	public static TextRenderer boldFont;
	public static TextRenderer smallFont;
	public static TextRenderer smallWhiteFont;
	public static TextRenderer smallNumberFont;
	public static TextRenderer boldNumberFont;
	public static TextRenderer menuFont;

	public static KeyMap keyMap = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

	// === Background and Tile Images ===
	public static Image[] backgroundImages;
	public static Image sparkImage;
	public static Image particleImage;

	// === Sprite Sheets ===
	public static SpriteSheet iconSheet;
	public static SpriteSheet spriteIcon;
	public static SpriteSheet spriteMenuItems;
	public static SpriteSheet[] spriteGame;
	public static SpriteSheet spriteMenu;

	// === Menu Navigation ===
	public static int nextMenuCode = -1;
	public static int menuCode = -1;
	public static int menuLayout = -1;
	public static long menuStartTime;

	public static int[] modeResults = {-1, -1, -1, -1, -1, -1, -1};
	public static int[] modeCompletionTimes = {48000, 70000, 3000, 5000, 2000, 4000, 3000};
	public static byte optionFlag = 0;
	public static byte optionValue = 0;

	// === Save Data ===
	public static boolean[] levelUnlocked;
	public static short[] currentPositions;
	public static short[] totalScore;
	public static short[] saveData;
	public static short lastDay;
	public static short lastMonth;
	public static short lastYear;
	public static short enterCombo;
	public static short refreshCombo;

	/** Item lists of the menus */
	public static short[][] menuItems = {{1, 13, 2, 6, 14, 15, 16}, {17, 7}, {4, 3}, Mid.menuEntries, {19, 20}, {23},
			{22, 21}, {8, 9, 10, 11}, {63, 64}, {65, 66}, {67, 68}, {69, 70}, {31, 32, 33}, {34, 35, 80},
			{26, 4, 87, 16}, {26, 4, 16}};
	public short[] currentMenu;
	public int cursor = 0;
	public int cursorTop = 0;
	public int cursorCount = 0;
	public byte[] inputDigits = new byte[4];
	public byte[] targetDigits = new byte[4];
	public byte[] shownDigits = new byte[4];
	public int pendingKey = -1;

	// === Loading State ===
	public static int loadProgress = 0;
	public static int loadPhase = 0;
	public static boolean animRunning = false;

	/** Current level number */
	public static int level = -1;
	public static int prevLevel = -1;
	public static short selectedItem = -1;
	public static int scrollOffsetX;
	public static int scrollOffsetY;
	public static short itemCode;
	public static short[] modeLayout;
	/** Groups of four: start, end, position, direction */
	public static short[] guideLines;
	public static String[] labels;
	public static short storedInput = 0;
	public static final int[] MENU_COLORS = {26265, 10309376, 10040166, 26112};
	public boolean paused = false;
	public static final int[] ALT_COLORS = {3342591, 13395456, 13395660, 26368, 0};
	public static byte[] collectedCoins;
	public static int posX = 0;
	public static int posY = 0;
	public static long inputTimer = 0L;
	public static int pointerItem = -1;
	public static short[] rouletteResults;
	public static short[] storyOptions;
	/** 1 when the save data was last written today */
	public static byte comboEnabled = 1;
	public static boolean[] itemFlags;
	public static int scoreOffsetY = 0;
	public static int slideAmount = 0;
	public static int highlightRow = -1;

	private static Random random = new Random(System.currentTimeMillis());

	public int lastKey;
	public static int visibleRows = 4;
	public byte keyIndex = -1;
	public int keyHoldTimer = 0;
	public boolean cheatActive = false;
	public char[] cheatCode = {'9', '7', '1', '0', '3'};
	public static boolean pointerPressed = false;
	public static boolean forceCleanup = false;
	public static long lastTick = 0L;
	public static long animTime;
	public static int frameDelay;
	public static int frameCounter = 0;
	private static int[] tempValues;
	public static String[] highScoreDisplay;
	public static byte entityCount;
	public static GameLogic.Entry[] entries;
	public static int entryCount;

	public GameCanvas()
	{
		// Enable full screen mode
		setFullScreen(true);
	}

	private void setFullScreen(boolean on)
	{
		super.setFullScreenMode(on);
	}

	/**
	 * Update loading progress and repaint.
	 */
	private void updateLoadingProgress()
	{
		// Progress counts only while a loader has set animRunning, so calls outside a loading run
		// do nothing.
		if (animRunning)
		{
			loadProgress++;
			repaintNow();
		}
	}

	/**
	 * Load splash screen images.
	 */
	private void loadSplashImages()
	{
		animRunning = true;
		loadPhase = 3;
		loadProgress = 0;
		updateLoadingProgress();

		ResourceLoader.getInstance();
		logo = ResourceLoader.loadImage("playw.png");
		logoImageWidth = logo.getWidth();
		logoImageHeight = logo.getHeight();

		// Center on the 176x208 screen
		fadeTargetX = 88 - (logoImageWidth >> 1);
		// Centres on the 176x208 screen. A 100x60 logo lands at 38, 74.
		fadeTargetY = 104 - (logoImageHeight >> 1);
		updateLoadingProgress();

		if (Mid.hasZedLogo)
		{
			ResourceLoader.getInstance();
			skull = ResourceLoader.loadImage("zed.png");
		}
		else
		{
			skull = logo;
			// With a zed image, logoWidth keeps its initial 85 instead of the image width.
			logoWidth = skull.getWidth();
		}
		logoHeight = skull.getHeight();

		logoDrawX = 88 - (logoWidth >> 1);
		logoDrawY = 104 - (logoHeight >> 1);
		updateLoadingProgress();

		animRunning = false;
	}

	/**
	 * Suggest garbage collection.
	 */
	private static void collectGarbage()
	{
		System.gc();
	}

	/**
	 * Load core game assets (backgrounds, sprites, save data).
	 */
	private static void loadCoreAssets()
	{
		// Must run before the menu and level loaders, which index backgroundImages and spriteGame.
		backgroundImages = new Image[5];

		loadSoundIds();

		spriteGame = new SpriteSheet[8];
		rouletteResults = new short[4];
		storyOptions = new short[4];

		loadSaveData();

		ResourceLoader.getInstance();
		particleImage = ResourceLoader.loadImage("e.png");
	}

	/**
	 * Load menu-specific assets.
	 */
	private void loadMenuAssets()
	{
		animRunning = true;
		loadPhase = 4;
		loadProgress = 0;
		updateLoadingProgress();

		String[] loadList = {"m_bg.png", "sf.nfont"};
		ResourceLoader.getInstance();
		updateLoadingProgress();

		// Menu background
		if (backgroundImages[0] == null)
		{
			// Assets stay cached in static fields and load only while the field is null. Setting a
			// field to null makes the next call load it again.
			Image[] images = backgroundImages;
			ResourceLoader.getInstance();
			images[0] = ResourceLoader.loadImage("m_bg.png");
		}
		ResourceLoader.getInstance();
		updateLoadingProgress();

		// Menu sprites
		if (spriteMenu == null) spriteMenu = new SpriteSheet(ResourceLoader
				.getInstance().loadBytes("c.ajo"));
		updateLoadingProgress();

		menuCode = 0;
		menuLayout = 0;
		updateLoadingProgress();

		// Fonts
		loadBoldFonts();
		updateLoadingProgress();

		if (smallWhiteFont == null) smallWhiteFont = TextRenderer.create(ResourceLoader.getInstance()
				.loadBytes("sfw.nfont"));
		updateLoadingProgress();
		if (spriteIcon == null) spriteIcon = new SpriteSheet(ResourceLoader
				.getInstance().loadBytes("om.ajo"));
		updateLoadingProgress();
		if (spriteMenuItems == null) spriteMenuItems = new SpriteSheet(ResourceLoader
				.getInstance().loadBytes("m.ajo"));
		updateLoadingProgress();

		animRunning = false;
	}

	/**
	 * Load slash effect image.
	 */
	private void loadSparkImage()
	{
		animRunning = true;
		ResourceLoader.getInstance();
		sparkImage = ResourceLoader.loadImage("ss.png");
		updateLoadingProgress();
		animRunning = false;
	}

	/**
	 * Repaint the canvas immediately.
	 */
	private void repaintNow()
	{
		repaint();
		// serviceRepaints blocks until paint has run, so progress shows while loading continues on
		// the calling thread.
		serviceRepaints();
	}

	/**
	 * Load menu assets on demand.
	 */
	private void loadMenuAssetsLite()
	{
		animRunning = true;

		loadPhase = 4;
		loadProgress = 0;

		loadBoldFonts();

		String[] loadList = {"m_bg.png", "c.ajo", "om.ajo", "m.ajo"};
		ResourceLoader.getInstance();

		if (backgroundImages[0] == null)
		{
			Image[] images = backgroundImages;
			ResourceLoader.getInstance();
			images[0] = ResourceLoader.loadImage("m_bg.png");
			ResourceLoader.getInstance();
		}
		if (spriteMenu == null)
		{
			spriteMenu = new SpriteSheet(ResourceLoader.getInstance().loadBytes("c.ajo"));
			ResourceLoader.getInstance();
		}
		updateLoadingProgress();
		if (spriteIcon == null)
		{
			spriteIcon = new SpriteSheet(ResourceLoader.getInstance().loadBytes("om.ajo"));
			ResourceLoader.getInstance();
		}
		updateLoadingProgress();
		if (spriteMenuItems == null)
		{
			spriteMenuItems = new SpriteSheet(ResourceLoader.getInstance().loadBytes("m.ajo"));
			ResourceLoader.getInstance();
		}
		animRunning = false;
	}

	/**
	 * Suggest GC and pause for one millisecond.
	 */
	private static void collectAndPause()
	{
		gcAndSleepOneMs();
	}

	/**
	 * Load fonts and overlay sprites on demand.
	 */
	private static void loadFontsAndOverlay()
	{
		if (smallFont == null) smallFont = TextRenderer.create(ResourceLoader.getInstance()
				.loadBytes("sf.nfont"));
		if (menuFont == null) menuFont = TextRenderer.create(ResourceLoader.getInstance()
				.loadBytes("mnf.nfont"));
		if (spriteIcon == null) spriteIcon = new SpriteSheet(ResourceLoader
				.getInstance().loadBytes("om.ajo"));
	}

	/**
	 * Load menu fonts and cursor on demand.
	 */
	private static void loadMenuFontsAndCursor()
	{
		if (menuFont == null) menuFont = TextRenderer.create(ResourceLoader.getInstance()
				.loadBytes("mnf.nfont"));
		if (spriteIcon == null) spriteIcon = new SpriteSheet(ResourceLoader
				.getInstance().loadBytes("om.ajo"));
		if (spriteMenu == null) spriteMenu = new SpriteSheet(ResourceLoader
				.getInstance().loadBytes("c.ajo"));
	}

	/**
	 * Yield to the system after loading.
	 */
	private static void yieldAfterLoad()
	{
		gcAndSleepOneMs();
	}

	/**
	 * Yield to the system after a frame.
	 */
	private static void yieldAfterFrame()
	{
		gcAndSleepOneMs();
	}

	/**
	 * Load bold and small fonts.
	 */
	private void loadBoldFonts()
	{
		if (boldFont == null) boldFont = TextRenderer.create(ResourceLoader.getInstance().loadBytes("bf.nfont"));
		updateLoadingProgress();
		if (smallFont == null) smallFont = TextRenderer.create(ResourceLoader.getInstance().loadBytes("sf.nfont"));
	}

	/**
	 * Load background, cursor and fonts on demand.
	 */
	private void loadBackgroundAndCursor()
	{
		animRunning = true;

		loadPhase = 4;
		loadProgress = 0;

		if (backgroundImages[0] == null)
		{
			Image[] images = backgroundImages;
			ResourceLoader.getInstance();
			images[0] = ResourceLoader.loadImage("m_bg.png");
		}
		updateLoadingProgress();
		if (spriteMenu == null) spriteMenu = new SpriteSheet(ResourceLoader
				.getInstance().loadBytes("c.ajo"));
		updateLoadingProgress();
		loadBoldFonts();
		updateLoadingProgress();

		animRunning = false;
	}

	/**
	 * Yield to the system after menu operations.
	 */
	private static void yieldAfterMenu()
	{
		gcAndSleepOneMs();
	}

	/**
	 * Yield to the system after scene loading.
	 */
	private static void yieldAfterScene()
	{
		gcAndSleepOneMs();
	}

	/**
	 * Suggest GC and sleep for 1 millisecond.
	 */
	private static void gcAndSleepOneMs()
	{
		System.gc();
		try
		{
			// The 1 ms sleep lets other threads run, and an interruption is ignored.
			Thread.sleep(1L);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Load level-specific assets (gameplay assets).
	 */
	private void loadLevelAssets()
	{
		animRunning = true;
		loadPhase = 10;
		loadProgress = 0;
		updateLoadingProgress();

		// Level background
		if (backgroundImages[level / 2 + 1] == null)
		{
			Image[] images = backgroundImages;
			int index = level / 2 + 1;
			ResourceLoader.getInstance();
			images[index] = ResourceLoader.loadImage("b" + (level / 2) + ".png");
		}
		updateLoadingProgress();

		// Icons
		if (iconSheet == null) iconSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("i.ajo"));
		updateLoadingProgress();

		menuCode = 1;
		menuLayout = 1;
		updateLoadingProgress();

		// Level-specific game sprites based on level number
		switch (level)
		{
			case 0:
				if (spriteGame[0] == null) spriteGame[0] = new SpriteSheet(ResourceLoader
						.getInstance().loadBytes("e0.ajo"));
				updateLoadingProgress();
				if (smallNumberFont == null) smallNumberFont = TextRenderer.create(ResourceLoader.getInstance()
						.loadBytes("sfn.nfont"));
				break;

			case 1:
				if (spriteGame[1] == null) spriteGame[1] = new SpriteSheet(ResourceLoader
						.getInstance().loadBytes("e1.ajo"));
				updateLoadingProgress();
				break;

			case 2:
				if (boldNumberFont == null) boldNumberFont = TextRenderer.create(ResourceLoader.getInstance()
						.loadBytes("bfn.nfont"));
				updateLoadingProgress();
				if (smallNumberFont == null) smallNumberFont = TextRenderer.create(ResourceLoader.getInstance()
						.loadBytes("sfn.nfont"));
				updateLoadingProgress();
				// Level 2 keeps its sheet in slot 3, the one drawScoreboard draws from. Level 3
				// loads only fonts.
				if (spriteGame[3] == null) spriteGame[3] = new SpriteSheet(ResourceLoader
						.getInstance().loadBytes("e2.ajo"));
				break;

			case 3:
				if (boldNumberFont == null) boldNumberFont = TextRenderer.create(ResourceLoader.getInstance()
						.loadBytes("bfn.nfont"));
				updateLoadingProgress();
				if (smallNumberFont == null) smallNumberFont = TextRenderer.create(ResourceLoader.getInstance()
						.loadBytes("sfn.nfont"));
				updateLoadingProgress();
				break;

			case 4:
				if (spriteGame[4] == null) spriteGame[4] = new SpriteSheet(ResourceLoader
						.getInstance().loadBytes("e4.ajo"));
				break;

			case 5:
				if (spriteGame[5] == null) spriteGame[5] = new SpriteSheet(ResourceLoader
						.getInstance().loadBytes("e5.ajo"));
				break;

			case 6:
				if (spriteGame[6] == null) spriteGame[6] = new SpriteSheet(ResourceLoader
						.getInstance().loadBytes("e6.ajo"));
				updateLoadingProgress();
				if (boldNumberFont == null) boldNumberFont = TextRenderer.create(ResourceLoader.getInstance()
						.loadBytes("bfn.nfont"));
				break;

			case 7:
				loadBoldFonts();
				updateLoadingProgress();
				if (spriteGame[7] == null) spriteGame[7] = new SpriteSheet(ResourceLoader
						.getInstance().loadBytes("e7.ajo"));
				break;

			default:
				break;
		}

		updateLoadingProgress();
		// Bold and small fonts are ensured for every level, not only level 7.
		loadBoldFonts();
		animRunning = false;
	}

	/**
	 * Load language resources.
	 * 
	 * @param lang Language index
	 */
	private static void loadLanguage(int lang)
	{
		// languageIndex is set before the file names are built from Mid.languageCodes at that
		// index. Either array is null if its file cannot be read.
		Mid.languageIndex = lang;
		Mid.applyLanguage();
		textLines = readLinesFromResource(
				"lang" + Mid.languageCodes[Mid.languageIndex] + ".dat");
		highScoreDisplay = readLinesFromResource(
				"highscores" + Mid.languageCodes[Mid.languageIndex] + ".dat");
	}

	/**
	 * Replace all occurrences of target in source string.
	 * 
	 * @param source The source string
	 * @param target The string to search for
	 * @param replacement The replacement string
	 * @return The modified string
	 */
	private static String replaceAll(String source, String target, String replacement)
	{
		String result;
		int p;
		int targetLen;

		// An empty source or target returns source unchanged, which also keeps an empty target
		// from looping forever.
		if (source.length() == 0) return source;
		targetLen = target.length();
		if (targetLen == 0) return source;

		result = source;

		StringBuffer out = new StringBuffer();

		while ((p = result.indexOf(target)) != -1)
		{
			if (p != 0)
			{
				// The length terms cancel, so this copies the text before the match. For example,
				// "a^b" with "^" and "\n" gives "a\nb".
				out.append(result.substring(0, p - targetLen + target.length()) +
						replacement);
			}
			else
			{
				out.append(replacement);
			}
			result = result.substring(p + targetLen);
		}
		out.append(result);
		return out.toString();
	}

	/**
	 * Read lines from a resource file.
	 * 
	 * @param resourceName The resource file name
	 * @return Array of lines, or null on error
	 */
	private static String[] readLinesFromResource(String resourceName)
	{
		try
		{
			byte[] data = ResourceLoader.getInstance().loadBytes(resourceName);

			Vector lines = new Vector();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			int c;

			// Splitting on byte 10 is sound for UTF-8, whose multibyte sequences never contain
			// that byte.
			while ((c = inputStream.read()) != -1)
			{
				// Collect everything but newlines
				if (c != '\n')
				{
					byteArray.write(c);
				}

				// End of line
				if (c == '\n')
				{
					lines.addElement(new String(
							byteArray.toByteArray(), "UTF-8"));
					byteArray.reset();
				}
			}

			// Convert Vector to array
			String[] result = new String[lines.size()];
			for (int i = 0; i < lines.size(); i++)
			{
				result[i] = (String) lines.elementAt(i);
				// A caret in the file stands for a line break inside one entry.
				result[i] = replaceAll(result[i], "^", "\n");
				// Drops the carriage return left by CRLF line endings.
				if (result[i].endsWith("\r"))
				{
					result[i] = result[i].substring(0,
							result[i].length() - 1);
				}
			}
			return result;
		}
		catch (Exception e)
		{
			// Any failure, including a missing resource, yields null rather than an empty array.
			return null;
		}
	}

	/**
	 * Load save data from persistent storage.
	 * If no save exists, initialize with defaults.
	 */
	private static void loadSaveData()
	{
		// The record is 338 bytes: 24 booleans, then 24 + 8 + 120 shorts, then day, month, year
		// and the two combo shorts. writeSaveData must write them in this same order.
		DataInputStream in = Mid.loadRecord(saveFileName);
		levelUnlocked = new boolean[24];
		currentPositions = new short[24];
		totalScore = new short[8];
		saveData = new short[120];

		// No save file - initialize defaults
		if (in == null)
		{
			// A fresh save unlocks every sixth entry: 0, 6, 12 and 18.
			for (int i = 0; i < 24; i += 6)
			{
				levelUnlocked[i] = true;
			}

			for (int i = 0; i < 24; i += 3)
			{
				currentPositions[i] = currentPositions[i + 1] = currentPositions[i + 2] = 0;
			}

			for (int i = 0; i < 8; i++)
			{
				totalScore[i] = 0;
			}

			for (int i = 0; i < 120; i++)
			{
				saveData[i] = 0;
			}
			saveData[0] = saveData[1] = saveData[2] = saveData[3] = 0;

			lastDay = lastMonth = lastYear = 0;
			comboEnabled = 0;
			enterCombo = 0;
			refreshCombo = 1;

			// The defaults are written at once, so the next start reads them back.
			writeSaveData();
			return;
		}

		// Read existing save data
		try
		{
			for (int i = 0; i < 24; i++)
			{
				levelUnlocked[i] = in.readBoolean();
			}
			for (int i = 0; i < 24; i += 3)
			{
				currentPositions[i] = in.readShort();
				currentPositions[i + 1] = in.readShort();
				currentPositions[i + 2] = in.readShort();
			}
			for (int i = 0; i < 8; i++)
			{
				totalScore[i] = in.readShort();
			}
			for (int i = 0; i < 120; i++)
			{
				saveData[i] = in.readShort();
			}
			lastDay = in.readShort();
			lastMonth = in.readShort();
			lastYear = in.readShort();

			Calendar cc = Calendar.getInstance();
			cc.setTime(new Date());
			// Calendar.MONTH counts from 0, so lastMonth must be stored the same way for this
			// check to match.
			int Mon = cc.get(Calendar.MONTH);
			int Day = cc.get(Calendar.DAY_OF_MONTH);
			int Year = cc.get(Calendar.YEAR);

			// Check if last saved today
			comboEnabled = (lastDay == Day) && (lastYear == Year) && (lastMonth == Mon) ? (byte) 1 : (byte) 0;

			enterCombo = in.readShort();
			refreshCombo = in.readShort();
		}
		catch (IOException e)
		{
			// A short or damaged record leaves the fields read so far. Arrays keep zero or false
			// past that point, and unread date and combo fields keep their previous values.
			System.out.println("1");
		}
	}

	/**
	 * Write save data to persistent storage.
	 */
	private static void writeSaveData()
	{
		try
		{
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);

			// Field order must match loadSaveData exactly. Records written in a different order
			// would be read into the wrong fields.
			for (int i = 0; i < 24; i++)
			{
				out.writeBoolean(levelUnlocked[i]);
			}

			for (int i = 0; i < 24; i += 3)
			{
				out.writeShort(currentPositions[i]);
				out.writeShort(currentPositions[i + 1]);
				out.writeShort(currentPositions[i + 2]);
			}

			for (int i = 0; i < 8; i++)
			{
				out.writeShort(totalScore[i]);
			}

			for (int i = 0; i < 120; i++)
			{
				out.writeShort(saveData[i]);
			}

			// Write date of the save
			out.writeShort(lastDay);
			out.writeShort(lastMonth);
			out.writeShort(lastYear);

			out.writeShort(enterCombo);
			out.writeShort(refreshCombo);

			// DataOutputStream does not buffer, so byteOut already holds every byte when the
			// record is saved.
			Mid.saveRecord(saveFileName, byteOut);
			out.close();
			byteOut.close();
		}
		catch (Exception e)
		{
			// Errors are only printed, and the caller is not told.
			e.printStackTrace();
		}
	}

	public final void showNotify()
	{

	}

	public final void hideNotify()
	{
		Mid.onHide();

		keyMap.reset();
	}

	/**
	 * Draw the level layout (vertical lines, connecting segments and guides).
	 */
	private static void drawLayout(Graphics g)
	{
		// Vertical lines
		int index = 1;
		for (int i = 0; i < 6; i++)
		{
			// Slots 0..5 hold the x of up to six vertical lines, with 0 meaning no line. Each line
			// spans y 52 to 167.
			int x = modeLayout[i + 0];
			if (x != 0)
			{
				g.drawLine(x, 52,
						x, 167);

				// Line number label
				if (subState == 9)
				{
					smallNumberFont.drawString(g, "" + index, x, 170, 17);
				}
			}
			// Counts empty slots too, so each label keeps its slot number rather than its position
			// among drawn lines.
			index++;
		}

		// Horizontal segments between two vertical lines
		for (int i = 6; i < 42; i += 3)
		{
			// Slots 6..41 hold twelve triples: y and two vertical-line slot indices, which must be
			// 0..5. A y of 0 means no segment.
			int y = modeLayout[i + 0];
			if (y != 0)
			{
				int startX = modeLayout[0 + modeLayout[i + 1] + 0];
				int endX = modeLayout[0 + modeLayout[i + 2] + 0];

				// Normalize range
				if (startX > endX)
				{
					int temp = startX;
					startX = endX;
					endX = temp;
				}

				g.drawLine(startX, y, endX, y);
			}
		}

		if (subState >= 10)
		{
			// Draw guide lines
			for (int i = 0; i < guideLines.length; i += 4)
			{
				// An end of 0 makes the guide run to the marker at modeLayout[42], [43].
				// guideLines.length must be a multiple of four.
				int start = guideLines[i + 1];
				g.setColor(0xff0000);
				int x = guideLines[i + 2];
				switch (guideLines[i + 3])
				{
					case 0:
						if (guideLines[i + 1] == 0)
						{
							start = modeLayout[43];
						}

						// Clamps to 167, the bottom of the vertical lines.
						if (start > 167)
						{
							start = 167;
						}

						g.drawLine(x, guideLines[i + 0],
								x, start);
						break;

					case 1:
						if (guideLines[i + 1] == 0)
						{
							start = modeLayout[42];
						}

						g.drawLine(guideLines[i + 0], x,
								start, x);
						break;

					case 2:
						if (guideLines[i + 1] == 0)
						{
							start = modeLayout[42];
						}

						g.drawLine(start, x,
								guideLines[i + 0], x);
						break;

					default:
						break;
				}
			}
		}

		// A non-zero modeLayout[46] draws the marker 3 pixels lower.
		int offSetY = modeLayout[46] != 0 ? 3 : 0;

		int drawFrame = 3;
		// Frame 2 replaces frame 3 only in subState 11, while the marker x equals the target x in
		// modeLayout[48].
		if (subState == 11 && modeLayout[42] == modeLayout[48])
		{
			drawFrame = 2;
		}

		spriteGame[0].drawAnimationFrame(g, drawFrame, animTime,
				modeLayout[42], modeLayout[43] + offSetY,
				(byte) 0, true);

		if (subState == 10)
		{
			spriteGame[0].drawSequence(g, 1, modeLayout[48], 170, (byte) 0);
		}
	}

	/**
	 * Draw the four rows of label columns and the bottom sprite.
	 */
	private static void drawScoreboard(Graphics g)
	{
		// modeLayout holds four rows of five values at 0..19, and modeLayout[20] picks the row
		// drawn first. With 2, rows 2, 3, 0 and 1 are drawn top to bottom, each with three labels.
		int offsetInModeLayout = 0 + 5 * modeLayout[20];
		int offsetInLabel = modeLayout[20] * 3;
		int startY = 31;

		for (int i = 0; i < 4; i++)
		{
			if (modeLayout[offsetInModeLayout + 3] != -1)
			{
				TextRenderer font;
				int middleWidth;
				// The third row uses the bold font
				if (i == 2)
				{
					font = boldNumberFont;
					// The middle box is three character widths plus a per-font extra from
					// modeLayout. A charWidth of 6 and an extra of 4 gives 22.
					middleWidth = (font.charWidth << 1) + font.charWidth + modeLayout[24];
				}
				else
				{
					font = smallNumberFont;
					middleWidth = (font.charWidth << 1) + font.charWidth + modeLayout[23];
				}
				int leftWidth = modeLayout[offsetInModeLayout + 3] + font.charWidth;
				int rightWidth = font.charWidth + modeLayout[offsetInModeLayout + 4];
				int width = leftWidth + middleWidth + rightWidth;

				// Subtraction binds before the shift, so this is (13 - height) / 2, which centres
				// text in a 13-pixel row. A 9-pixel font gives 2.
				int y = 13 - font.height >> 1;
				if (i == 2)
				{
					y = 26 - font.height >> 1;
					int frameX = 176 - width >> 1;
					g.setColor(16222976);
					g.setClip(0, 0, 176, 208);
					g.fillRoundRect(frameX - 10, startY, width + 20, 26, 5, 5);
				}
				// Centres the row on the 176-pixel screen. A width of 100 gives x = 38.
				int x = 176 - width >> 1;
				if (i == 3)
				{
					// Clips the last row to its own text height so scoreOffsetY can slide it out
					// of view. The clip is reset before the icon and after the loop.
					g.setClip(x, 0, width, startY + y + font.height + 4 - 1);
				}
				font.drawString(g, labels[offsetInLabel + 0], x,
						startY + y + scoreOffsetY, 20);

				int columnX = x + leftWidth;
				if (i < 2 || (i == 2 && subState != 11 && subState != 10))
				{
					if (i == 2)
					{
						g.setColor(16777215);
						g.fillRect(columnX, startY + y + scoreOffsetY - 1,
								middleWidth - font.charWidth, font.height + 2);
					}
					g.setColor(0);
					g.drawRect(columnX - 1, startY + y + scoreOffsetY - 2,
							middleWidth - font.charWidth + 2 - 1, font.height + 4 - 1);
				}

				font.drawString(g, labels[offsetInLabel + 2],
						columnX + font.charWidth, startY + y + scoreOffsetY, 20);

				int rightX = columnX + middleWidth;
				font.drawString(g, labels[offsetInLabel + 1],
						rightX, startY + y + scoreOffsetY, 20);

				int iconX = rightX + rightWidth;
				if (modeLayout[offsetInModeLayout + 0] < -1)
				{
					g.setClip(0, 0, 176, 208);
					// A value of -2 selects sequence 2 and any lower value selects sequence 3. The
					// last row uses 9 or 10 instead.
					int itemId = modeLayout[offsetInModeLayout + 0] == -2 ? 2 : 3;
					if (i == 3)
					{
						itemId += 7;
					}
					int iconY = startY + (i == 2 ? 13 : 6) + scoreOffsetY;
					iconSheet.drawSequence(g, itemId,
							iconX + (iconSheet.getSequenceWidth(itemId) >> 1),
							iconY,
							(byte) 0);
				}

				if (i == 2)
				{
					// The bold row sits in a 26-pixel box, so it takes 35 pixels against 22 for
					// the others.
					startY += 35;
				}
				else
				{
					startY += 22;
				}
				// Offsets advance only inside this branch, so once a row's width is -1, every
				// remaining iteration tests that same row and nothing more is drawn.
				offsetInModeLayout += 5;
				offsetInLabel += 3;

				// Wrap around to the first row
				if (offsetInModeLayout >= 20)
				{
					offsetInModeLayout = 0;
				}

				if (offsetInLabel >= 12)
				{
					offsetInLabel = 0;
				}
			}
		}
		g.setClip(0, 0, 176, 208);

		// Needs spriteGame[3] and both number fonts, which loadLevelAssets loads together only for
		// level 2.
		spriteGame[3].drawSequence(g, 0, 88,
				210 - spriteGame[3].getSequenceHeight(0),
				(byte) 0);
		int overlayTimer;
		if ((overlayTimer = modeLayout[22]) >= 0)
		{
			spriteGame[3].drawSequence(g, modeLayout[21],
					88,
					210 - spriteGame[3].getSequenceHeight(0),
					(byte) 0);
			// The overlay is still drawn on the frame its timer passes 200 and is hidden from the
			// next frame.
			if (overlayTimer > 200)
			{
				modeLayout[22] = -1;
			}
		}
	}
}
