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
	public ListScreen activeScreen = null;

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
	public static int introStep = 0;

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
	public static Image cornerTile;

	// === Sprite Sheets ===
	public static SpriteSheet iconSheet;
	public static SpriteSheet spriteIcon;
	public static SpriteSheet spriteMenuItems;
	public static SpriteSheet[] spriteGame;
	public static SpriteSheet spriteMenu;

	// === Music ===
	public static int currentTrack = -1;
	public static int requestedTrack = -1;
	public static int loopTrack = -1;
	public static long trackTime;

	public static int[] trackIds = {-1, -1, -1, -1, -1, -1, -1};
	public static int[] trackLengths = {48000, 70000, 3000, 5000, 2000, 4000, 3000};
	public static byte menuFlags = 0;
	public static byte menuId = 0;

	// === Save Data ===
	public static boolean[] unlocked;
	public static short[] rankCounts;
	public static short[] bestScores;
	public static short[] history;
	public static short lastDay;
	public static short lastMonth;
	public static short lastYear;
	public static short historyHead;
	public static short historyCount;

	/** Item lists of the menus */
	public static short[][] menuItems = {{1, 13, 2, 6, 14, 15, 16}, {17, 7}, {4, 3, 5}, Mid.menuEntries, {19, 20}, {23},
			{22, 21}, {8, 9, 10, 11}, {63, 64}, {65, 66}, {67, 68}, {69, 70}, {31, 32, 33}, {34, 35, 80},
			{26, 4, 87, 16}, {26, 4, 16}};
	public short[] currentMenu;
	public int firstVisible = 0;
	public int lastVisible = 0;
	public int selectedIndex = 0;
	public byte[] menuIdStack = new byte[4];
	public byte[] menuFlagsStack = new byte[4];
	public byte[] positionStack = new byte[4];
	public int stackTop = -1;

	// === Loading State ===
	public static int loadProgress = 0;
	public static int loadSteps = 0;
	public static boolean loading = false;

	/** Mini-game being played, 0..7, or -1 for none */
	public static int level = -1;
	public static int difficulty = -1;
	public static short challengeType = -1;
	public static int mistakes;
	public static int correctAnswers;
	public static short rank;
	public static short[] layout;
	/** Groups of four: start, end, position, direction */
	public static short[] guideLines;
	public static String[] labels;
	public static short readyTime = 0;
	public static final int[] MENU_COLORS = {26265, 10309376, 10040166, 26112};
	public boolean painted = false;
	public static final int[] ALT_COLORS = {3342591, 13395456, 13395660, 26368, 0};
	public static byte[] grid;
	public static int timeUsed = 0;
	public static int timeLimit = 0;
	public static long elapsedTime = 0L;
	public static int lastScore = -1;
	public static short[] scores;
	public static short[] topThresholds;
	/** 1 when the save data was last written today */
	public static byte dailyState = 1;
	public static boolean[] flags;
	public static int slideOffset = 0;
	public static int slideAmount = 0;
	public static int pickCount = -1;

	private static Random random = new Random(System.currentTimeMillis());

	public int menuTop;
	public static int visibleRows = 4;
	public byte scrollKey = -1;
	public int enterCodeCounter = 0;
	public boolean cheatActive = false;
	public char[] cheatCode = {'9', '7', '1', '0', '3'};
	public static boolean gameRunning = false;
	public static boolean needsRepaint = false;
	public static long totalTime = 0L;
	public static long animTime;
	public static int frameAccumulator;
	public static int frameCounter = 0;
	private static int[] crcTable;
	public static String[] netTexts;
	public static byte requestType;
	public static ListScreen.Entry[] rankEntries;
	public static int playerRank;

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
		// Progress counts only while a loader has set loading, so calls outside a loading run
		// do nothing.
		if (loading)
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
		loading = true;
		loadSteps = 3;
		loadProgress = 0;
		updateLoadingProgress();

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

		loading = false;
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
		scores = new short[4];
		topThresholds = new short[4];

		loadSaveData();

		cornerTile = ResourceLoader.loadImage("e.png");
	}

	/**
	 * Load menu-specific assets.
	 */
	private void loadMenuAssets()
	{
		loading = true;
		loadSteps = 4;
		loadProgress = 0;
		updateLoadingProgress();

		updateLoadingProgress();

		// Menu background
		if (backgroundImages[0] == null)
		{
			// Assets stay cached in static fields and load only while the field is null. Setting a
			// field to null makes the next call load it again.
			backgroundImages[0] = ResourceLoader.loadImage("m_bg.png");
		}
		updateLoadingProgress();

		// Menu sprites
		if (spriteMenu == null) spriteMenu = new SpriteSheet(ResourceLoader
				.getInstance().loadBytes("c.ajo"));
		updateLoadingProgress();

		requestedTrack = 0;
		loopTrack = 0;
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

		loading = false;
	}

	/**
	 * Load slash effect image.
	 */
	private void loadSparkImage()
	{
		loading = true;
		sparkImage = ResourceLoader.loadImage("ss.png");
		updateLoadingProgress();
		loading = false;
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
		loading = true;

		loadSteps = 4;
		loadProgress = 0;

		loadBoldFonts();

		if (backgroundImages[0] == null)
		{
			backgroundImages[0] = ResourceLoader.loadImage("m_bg.png");
		}
		if (spriteMenu == null)
		{
			spriteMenu = new SpriteSheet(ResourceLoader.getInstance().loadBytes("c.ajo"));
		}
		updateLoadingProgress();
		if (spriteIcon == null)
		{
			spriteIcon = new SpriteSheet(ResourceLoader.getInstance().loadBytes("om.ajo"));
		}
		updateLoadingProgress();
		if (spriteMenuItems == null)
		{
			spriteMenuItems = new SpriteSheet(ResourceLoader.getInstance().loadBytes("m.ajo"));
		}
		loading = false;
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
		loading = true;

		loadSteps = 4;
		loadProgress = 0;

		if (backgroundImages[0] == null)
		{
			backgroundImages[0] = ResourceLoader.loadImage("m_bg.png");
		}
		updateLoadingProgress();
		if (spriteMenu == null) spriteMenu = new SpriteSheet(ResourceLoader
				.getInstance().loadBytes("c.ajo"));
		updateLoadingProgress();
		loadBoldFonts();
		updateLoadingProgress();

		loading = false;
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
		loading = true;
		loadSteps = 10;
		loadProgress = 0;
		updateLoadingProgress();

		// Level background
		if (backgroundImages[level / 2 + 1] == null)
		{
			backgroundImages[level / 2 + 1] = ResourceLoader.loadImage("b" + (level / 2) + ".png");
		}
		updateLoadingProgress();

		// Icons
		if (iconSheet == null) iconSheet = new SpriteSheet(ResourceLoader.getInstance().loadBytes("i.ajo"));
		updateLoadingProgress();

		requestedTrack = 1;
		loopTrack = 1;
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
		loading = false;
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
		netTexts = readLinesFromResource(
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
			// A last line without a newline is an entry too
			if (byteArray.size() > 0)
			{
				lines.addElement(new String(
						byteArray.toByteArray(), "UTF-8"));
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
		unlocked = new boolean[24];
		rankCounts = new short[24];
		bestScores = new short[8];
		history = new short[120];

		// No save file - initialize defaults
		if (in == null)
		{
			// A fresh save unlocks every sixth entry: 0, 6, 12 and 18.
			for (int i = 0; i < 24; i += 6)
			{
				unlocked[i] = true;
			}

			for (int i = 0; i < 24; i += 3)
			{
				rankCounts[i] = rankCounts[i + 1] = rankCounts[i + 2] = 0;
			}

			for (int i = 0; i < 8; i++)
			{
				bestScores[i] = 0;
			}

			for (int i = 0; i < 120; i++)
			{
				history[i] = 0;
			}
			history[0] = history[1] = history[2] = history[3] = 0;

			lastDay = lastMonth = lastYear = 0;
			dailyState = 0;
			historyHead = 0;
			historyCount = 1;

			// The defaults are written at once, so the next start reads them back.
			writeSaveData();
			return;
		}

		// Read existing save data
		try
		{
			for (int i = 0; i < 24; i++)
			{
				unlocked[i] = in.readBoolean();
			}
			for (int i = 0; i < 24; i += 3)
			{
				rankCounts[i] = in.readShort();
				rankCounts[i + 1] = in.readShort();
				rankCounts[i + 2] = in.readShort();
			}
			for (int i = 0; i < 8; i++)
			{
				bestScores[i] = in.readShort();
			}
			for (int i = 0; i < 120; i++)
			{
				history[i] = in.readShort();
			}
			lastDay = in.readShort();
			lastMonth = in.readShort();
			lastYear = in.readShort();

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			// Calendar.MONTH counts from 0, so lastMonth must be stored the same way for this
			// check to match.
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int year = calendar.get(Calendar.YEAR);

			// Check if last saved today
			dailyState = (lastDay == day) && (lastYear == year) && (lastMonth == month) ? (byte) 1 : (byte) 0;

			historyHead = in.readShort();
			historyCount = in.readShort();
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
				out.writeBoolean(unlocked[i]);
			}

			for (int i = 0; i < 24; i += 3)
			{
				out.writeShort(rankCounts[i]);
				out.writeShort(rankCounts[i + 1]);
				out.writeShort(rankCounts[i + 2]);
			}

			for (int i = 0; i < 8; i++)
			{
				out.writeShort(bestScores[i]);
			}

			for (int i = 0; i < 120; i++)
			{
				out.writeShort(history[i]);
			}

			// Write date of the save
			out.writeShort(lastDay);
			out.writeShort(lastMonth);
			out.writeShort(lastYear);

			out.writeShort(historyHead);
			out.writeShort(historyCount);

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
			int x = layout[i + 0];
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
			int y = layout[i + 0];
			if (y != 0)
			{
				int startX = layout[layout[i + 1]];
				int endX = layout[layout[i + 2]];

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
				// An end of 0 makes the guide run to the marker at layout[42], [43].
				// guideLines.length must be a multiple of four.
				int start = guideLines[i + 1];
				g.setColor(0xff0000);
				int x = guideLines[i + 2];
				switch (guideLines[i + 3])
				{
					case 0:
						if (guideLines[i + 1] == 0)
						{
							start = layout[43];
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
							start = layout[42];
						}

						g.drawLine(guideLines[i + 0], x,
								start, x);
						break;

					case 2:
						if (guideLines[i + 1] == 0)
						{
							start = layout[42];
						}

						g.drawLine(start, x,
								guideLines[i + 0], x);
						break;

					default:
						break;
				}
			}
		}

		// A non-zero layout[46] draws the marker 3 pixels lower.
		int offsetY = layout[46] != 0 ? 3 : 0;

		int frame = 3;
		// Frame 2 replaces frame 3 only in subState 11, while the marker x equals the target x in
		// layout[48].
		if (subState == 11 && layout[42] == layout[48])
		{
			frame = 2;
		}

		spriteGame[0].drawAnimationFrame(g, frame, animTime,
				layout[42], layout[43] + offsetY,
				(byte) 0, true);

		if (subState == 10)
		{
			spriteGame[0].drawSequence(g, 1, layout[48], 170, (byte) 0);
		}
	}

	/**
	 * Draw the four rows of label columns and the bottom sprite.
	 */
	private static void drawScoreboard(Graphics g)
	{
		// layout holds four rows of five values at 0..19, and layout[20] picks the row
		// drawn first. With 2, rows 2, 3, 0 and 1 are drawn top to bottom, each with three labels.
		int offsetInLayout = 5 * layout[20];
		int offsetInLabel = layout[20] * 3;
		int startY = 31;

		for (int i = 0; i < 4; i++)
		{
			if (layout[offsetInLayout + 3] != -1)
			{
				TextRenderer font;
				int middleWidth;
				// The third row uses the bold font
				if (i == 2)
				{
					font = boldNumberFont;
					// The middle box is three character widths plus a per-font extra from
					// layout. A charWidth of 6 and an extra of 4 gives 22.
					middleWidth = (font.charWidth << 1) + font.charWidth + layout[24];
				}
				else
				{
					font = smallNumberFont;
					middleWidth = (font.charWidth << 1) + font.charWidth + layout[23];
				}
				int leftWidth = layout[offsetInLayout + 3] + font.charWidth;
				int rightWidth = font.charWidth + layout[offsetInLayout + 4];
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
					// Clips the last row to its own text height so slideOffset can slide it out
					// of view. The clip is reset before the icon and after the loop.
					g.setClip(x, 0, width, startY + y + font.height + 4 - 1);
				}
				font.drawString(g, labels[offsetInLabel + 0], x,
						startY + y + slideOffset, 20);

				int columnX = x + leftWidth;
				if (i < 2 || (i == 2 && subState != 11 && subState != 10))
				{
					if (i == 2)
					{
						g.setColor(16777215);
						g.fillRect(columnX, startY + y + slideOffset - 1,
								middleWidth - font.charWidth, font.height + 2);
					}
					g.setColor(0);
					g.drawRect(columnX - 1, startY + y + slideOffset - 2,
							middleWidth - font.charWidth + 2 - 1, font.height + 4 - 1);
				}

				font.drawString(g, labels[offsetInLabel + 2],
						columnX + font.charWidth, startY + y + slideOffset, 20);

				int rightX = columnX + middleWidth;
				font.drawString(g, labels[offsetInLabel + 1],
						rightX, startY + y + slideOffset, 20);

				int iconX = rightX + rightWidth;
				if (layout[offsetInLayout + 0] < -1)
				{
					g.setClip(0, 0, 176, 208);
					// A value of -2 selects sequence 2 and any lower value selects sequence 3. The
					// last row uses 9 or 10 instead.
					int itemId = layout[offsetInLayout + 0] == -2 ? 2 : 3;
					if (i == 3)
					{
						itemId += 7;
					}
					int iconY = startY + (i == 2 ? 13 : 6) + slideOffset;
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
				offsetInLayout += 5;
				offsetInLabel += 3;

				// Wrap around to the first row
				if (offsetInLayout >= 20)
				{
					offsetInLayout = 0;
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
		if ((overlayTimer = layout[22]) >= 0)
		{
			spriteGame[3].drawSequence(g, layout[21],
					88,
					210 - spriteGame[3].getSequenceHeight(0),
					(byte) 0);
			// The overlay is still drawn on the frame its timer passes 200 and is hidden from the
			// next frame.
			if (overlayTimer > 200)
			{
				layout[22] = -1;
			}
		}
	}

    /**
     * Draws four option rows starting at row layout[8], wrapping so the chosen row always lands in
     * the third (i == 2) slot. layout[0..7] hold four (icon, label width) pairs, and
     * labels[0..7] hold the matching label and value strings.
     */
    private static void drawOptionRows(final Graphics graphics) {
        int pairSlot = 2 * GameCanvas.layout[8];
        
        int labelSlot = GameCanvas.layout[8] * 2;
        int rowY = 40;
        for (int i = 0; i < 4; ++i) {
            // A width of -1 skips the row. pairSlot and labelSlot only advance inside this branch,
            // so every later row checks the same pair and is skipped too.
            if (GameCanvas.layout[pairSlot + 1] != -1) {
                final TextRenderer font;
                int digitsWidth;
                int extraSlot;
                // The centre row uses the highlight font, a 26px band and the value width from
                // layout[14]. The other rows use a 13px band and layout[13].
                if (i == 2) {
                    font = GameCanvas.boldNumberFont;
                    digitsWidth = (font.charWidth << 1);
                    extraSlot = 14;
                }
                else {
                    font = GameCanvas.smallNumberFont;
                    digitsWidth = (font.charWidth << 1);
                    extraSlot = 13;
                }
                final int valueWidth = digitsWidth + GameCanvas.layout[extraSlot];
                // Full row width is label width, a one-character gap and the value box. The row is
                // then centred on the 176px screen.
                final int width = GameCanvas.layout[pairSlot + 1] + font.charWidth + valueWidth;
                // Shift binds looser than minus, so this is (13 - height) / 2, which centres the
                // text vertically in its band.
                int textY = 13 - font.height >> 1;
                if (i == 2) {
                    textY = 26 - font.height >> 1;
                    final int frameX = 176 - width >> 1;
                    graphics.setColor(16222976);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRoundRect(frameX - 10, rowY, width + 20, 26, 5, 5);
                }
                final int x = 176 - width >> 1;
                if (i == 3) {
                    // The last row is clipped at its own bottom edge, so text moved down by
                    // slideOffset is cut there.
                    graphics.setClip(x, 0, width, rowY + textY + font.height + 4 - 1);
                }
                font.drawString(graphics, GameCanvas.labels[labelSlot + 0], x, rowY + textY + GameCanvas.slideOffset, 20);
                final int valueX = x + GameCanvas.layout[pairSlot + 1] + font.charWidth;
                if (i < 2) {
                    graphics.setColor(0);
                    graphics.drawRect(valueX - 1, rowY + textY + GameCanvas.slideOffset - 2, valueWidth - font.charWidth + 2 - 1, font.height + 4 - 1);
                }
                else if (i == 2 && GameCanvas.subState != 11 && GameCanvas.subState != 10) {
                    graphics.setColor(16777215);
                    graphics.fillRect(valueX, rowY + textY + GameCanvas.slideOffset - 1, valueWidth, font.height + 2);
                    graphics.setColor(0);
                    graphics.drawRect(valueX - 1, rowY + textY + GameCanvas.slideOffset - 2, valueWidth + 2 - 1, font.height + 4 - 1);
                }
                font.drawString(graphics, GameCanvas.labels[labelSlot + 1], valueX + (valueWidth >> 1), rowY + textY + GameCanvas.slideOffset, 17);
                final int rightX = valueX + valueWidth;
                // Values below -1 mark an icon: -2 selects frame 2 and anything lower selects
                // frame 3. The last row uses the frame 7 further on.
                if (GameCanvas.layout[pairSlot + 0] < -1) {
                    graphics.setClip(0, 0, 176, 208);
                    int itemId = 3;
                    if (GameCanvas.layout[pairSlot + 0] == -2) {
                        itemId = 2;
                    }
                    if (i == 3) {
                        itemId += 7;
                    }
                    int iconY;
                    if (i == 2) {
                        iconY = rowY + 13 + GameCanvas.slideOffset;
                    }
                    else {
                        iconY = rowY + 6 + GameCanvas.slideOffset;
                    }
                    final int besideX = rightX + (GameCanvas.iconSheet.getSequenceWidth(itemId) >> 1);
                    int iconX;
                    // The centre row's icon sits at screen centre (x 88). Other rows place it just
                    // right of the value box.
                    if (i == 2) {
                        iconX = 88;
                    }
                    else {
                        iconX = besideX;
                    }
                    GameCanvas.iconSheet.drawSequence(graphics, itemId, iconX, iconY, (byte)0);
                }
                if (i == 2) {
                    rowY += 44;
                }
                else {
                    rowY += 31;
                }
                pairSlot += 2;
                labelSlot += 2;
                if (pairSlot >= 8) {
                    pairSlot = 0;
                }
                if (labelSlot >= 8) {
                    labelSlot = 0;
                }
            }
        }
    }
 
    /**
     * Draws a white panel with 8px rounded corners. Width and height must each be at least 16, or
     * the middle fills go negative.
     */
    public static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean withBackground) {
       
        if (withBackground) {
            drawBackground(graphics, 0);
        }
        
        graphics.setColor(16777215);
        graphics.fillRect(x, y + 8, width, height - 16);
        graphics.fillRect(x + 8, y, width - 16, 8);
        graphics.fillRect(x + 8, y + height - 8, width - 16, 8);
        
        // cornerTile holds all four corners as 8x8 quadrants. Each corner is drawn shifted 0 or
        // 8px left or up, then clipped to 8x8 so only the matching quadrant shows.
        graphics.setClip(x, y, 8, 8);
        graphics.drawImage(GameCanvas.cornerTile, x, y, 20);
        graphics.setClip(x + width - 8, y, 8, 8);
        graphics.drawImage(GameCanvas.cornerTile, x + width - 16, y, 20);
        graphics.setClip(x, y + height - 8, 8, 8);
        graphics.drawImage(GameCanvas.cornerTile, x, y + height - 16, 20);
        graphics.setClip(x + width - 8, y + height - 8, 8, 8);
        graphics.drawImage(GameCanvas.cornerTile, x + width - 16, y + height - 16, 20);
       
        graphics.setColor(0);
        // setClip replaces the corner clip. The outline edges need the full screen again.
        graphics.setClip(0, 0, 176, 208);
        
        // A height or width of 0 makes drawRect a one-pixel line.
        graphics.drawRect(x + 8, y, width - 16, 0);
        
        graphics.drawRect(x, y + 8, 0, height - 16);
        
        graphics.drawRect(x + width - 1, y + 8, 0, height - 16);
       
        graphics.drawRect(x + 8, y + height - 1, width - 16, 0);
    }
     
    public static void drawFooter(final Graphics graphics) {
        GameCanvas.spriteMenu.drawSequence(graphics, 3, 0, 194, (byte)0);
    }
   
    /**
     * Draws a grid of difficulty + 2 rows by layout[24] columns at origin (layout[21],
     * layout[23]). Cell values come from layout[row * columns + col], so rows times columns must
     * stay at most 20 to stay clear of the settings in layout[20..28].
     */
    private static void drawStageRows(final Graphics graphics) {
        // Set to 1 when the animation ends, which moves on to the next sub-state
        int finished = 0;

        int x = layout[21];
        int rows = GameCanvas.difficulty + 2;
     
        final short columns = layout[24];
     
        int rowStep = layout[22] + GameCanvas.spriteGame[5].getFrameHeight(11);
      
        for (int i = 0; i < columns; ++i) {
            int y = layout[23];
            if (GameCanvas.subState == 4) {
                for (int row = 0; row < rows; ++row) {
                    if (GameCanvas.spriteGame[5].drawAnimationFrame(graphics, 5, GameCanvas.elapsedTime, x, y, (byte)0, false) == -1) {
                        finished = 1;
                    }
                    y += rowStep;
                }
            }
            else if (GameCanvas.subState == 7) {
                for (int row = 0; row < rows; ++row) {
                   
                    // Columns start 100ms apart: column 0 at 200ms, column 2 at 400ms. Each cell
                    // animates for 400ms, then shows its face.
                    final long time = GameCanvas.elapsedTime - 100L - 100 * (i + 1);
                    if (time > 400L) {
                        GameCanvas.spriteGame[5].drawFrame(graphics, 11, x, y, (byte)0);
                        GameCanvas.spriteGame[5].drawSequence(graphics, 12 + GameCanvas.layout[row * columns + i], x, y, (byte)0);
                    }
                    else {
                        GameCanvas.spriteGame[5].drawAnimationFrame(graphics, 5, time, x, y, (byte)0, false);
                    }
                    y += rowStep;
                }
            }
            else if (GameCanvas.subState == 8) {
                // Each cell plays animation 2 for 0-400ms and animation 3 for 400-800ms, then
                // settles. Only the last column settling ends the state.
                for (int row = 0; row < rows; ++row) {
                   
                    final long time = GameCanvas.elapsedTime - 100L - 100 * (i + 1);
                    if (time < 0L) {
                        GameCanvas.spriteGame[5].drawFrame(graphics, 11, x, y, (byte)0);
                        GameCanvas.spriteGame[5].drawSequence(graphics, 12 + GameCanvas.layout[row * columns + i], x, y, (byte)0);
                    }
                    else if (time < 400L) {
                        GameCanvas.spriteGame[5].drawAnimationFrame(graphics, 2, time, x, y, (byte)0, false);
                    }
                    else if (time < 800L) {
                        GameCanvas.spriteGame[5].drawAnimationFrame(graphics, 3, time - 400L, x, y, (byte)0, false);
                    }
                    else {
                        if (i == columns - 1) {
                            finished = 1;
                        }
                        GameCanvas.spriteGame[5].drawFrame(graphics, 11, x, y, (byte)0);
                      
                       
                        // The cell whose index equals layout[25] shows the blank frame 11 instead
                        // of its value.
                        if (GameCanvas.layout[25] == row * columns + i) {
                            GameCanvas.spriteGame[5].drawSequence(graphics, 11, x, y, (byte)0);
                        }
                        else {
                            GameCanvas.spriteGame[5].drawSequence(graphics, 12 + GameCanvas.layout[row * columns + i], x, y, (byte)0);
                        }
                    }
                    y += rowStep;
                }
            }
            else if (GameCanvas.subState == 9) {
                for (int row = 0; row < rows; ++row) {
                    GameCanvas.spriteGame[5].drawFrame(graphics, 11, x, y, (byte)0);
                    if (GameCanvas.layout[25] == row * columns + i) {
                        GameCanvas.spriteGame[5].drawSequence(graphics, 11, x, y, (byte)0);
                    }
                    else {
                        GameCanvas.spriteGame[5].drawSequence(graphics, 12 + GameCanvas.layout[row * columns + i], x, y, (byte)0);
                    }
                    y += rowStep;
                }
            }
            else if (GameCanvas.subState == 6) {
                for (int row = 0; row < rows; ++row) {
                   
                    final long time = GameCanvas.elapsedTime - 100L - 100 * (i + 1);
                    if (time > 400L) {
                        GameCanvas.spriteGame[5].drawFrame(graphics, 11, x, y, (byte)0);
                        GameCanvas.spriteGame[5].drawSequence(graphics, 12 + GameCanvas.layout[row * columns + i], x, y, (byte)0);
                    }
                    else {
                        // This animation runs on the global time, not the column's delayed time.
                        // Only the last column's result decides whether the state ends.
                        final boolean ended = -1 == GameCanvas.spriteGame[5].drawAnimationFrame(graphics, 5, GameCanvas.elapsedTime, x, y, (byte)0, false);
                        if (i == columns - 1) {
                            finished = (ended ? 1 : 0);
                        }
                    }
                    y += rowStep;
                }
            }
            else if (GameCanvas.subState == 3 || GameCanvas.subState == 13) {
                for (int row = 0; row < rows; ++row) {
                    GameCanvas.spriteGame[5].drawAnimationFrame(graphics, 5, 0L, x, y, (byte)0, false);
                    y += rowStep;
                }
            }
            else if (GameCanvas.subState == 10) {
                for (int row = 0; row < rows; ++row) {
                    GameCanvas.spriteGame[5].drawFrame(graphics, 11, x, y, (byte)0);
                    GameCanvas.spriteGame[5].drawSequence(graphics, 12 + GameCanvas.layout[row * columns + i], x, y, (byte)0);
                    y += rowStep;
                }
            }
            x += GameCanvas.layout[20] + GameCanvas.spriteGame[5].getFrameWidth(11);
        }
        graphics.setClip(0, 0, 176, 208);
        GameCanvas.spriteGame[5].drawSequence(graphics, 0, 88, GameCanvas.layout[26], (byte)0);
        // layout[28] is a timer for the overlay frame layout[27]. Past 200 both are cleared to -1
        // so the overlay stops drawing.
        final short overlayTimer = GameCanvas.layout[28];
        if (overlayTimer >= 0) {
            GameCanvas.spriteGame[5].drawSequence(graphics, GameCanvas.layout[27], 88, GameCanvas.layout[26], (byte)0);
            if (overlayTimer > 200) {
                GameCanvas.layout[28] = -1;
                GameCanvas.layout[27] = -1;
            }
        }
        // A finished animation resets the clock and moves 4 to 5, 6 to 7, or 8 to 9. Other states
        // are left unchanged.
        if (finished != 0) {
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
    private static int toIconId(final int value) {
        int id = -1;
        switch (value) {
            default: {
                id = -1;
                break;
            }
            case 0: {
                id = 11;
                break;
            }
            case 1: {
                id = 10;
                break;
            }
            case 2: {
                id = 12;
                break;
            }
            case 4: {
                id = 23;
                break;
            }
            case 3: {
                id = 9;
                break;
            }
        }
        return id;
    }
    
    /**
     * Draws a strip of slots between end caps. layout[2k] is the slot's value and layout[2k+1] is
     * its animation time, or -2 once it is revealed.
     */
    private static void drawTrackRow(final Graphics graphics) {
      
        GameCanvas.spriteGame[4].drawFrame(graphics, 16, 7, 64, (byte)0);
        GameCanvas.spriteGame[4].drawFrame(graphics, 17, 164, 64, (byte)0);
        
        int finished = 0;
        // The first drawn slot is one before layout[20], clamped to 0. The last is four past
        // layout[20], capped at layout[22].
        int i = layout[20] - 1;
        if (i < 0) {
            i = 0;
        }
        final short current = layout[21];
        final short spacing = layout[23];
        short slotWidth = 35;

        final short slotCount = layout[22];

        
        
        int x = (spacing+14);
        // Window is 148x35 starting at x = layout[23] + 14. Slots are layout[23] + 35 px apart.
        graphics.setClip(spacing + 14, 51, 148, 35);
        int last = 4 + layout[20];
        if (last > slotCount) {
            last = layout[22];
        }
       
        // With more than four slots, drawing starts one pitch to the left, so the extra slot is
        // clipped at the edge.
        if (last > 4) {
            x -= spacing + slotWidth;
        }
       
        final short overlayTimer = GameCanvas.layout[25];
        for (int k = i * 2; k < last * 2; k += 2) {
            // slideOffset is in 1/256 px here, so 512 moves the strip 2px. Sub-state 8 slides the
            // other way.
            final int slide = (GameCanvas.subState == 8) ? -GameCanvas.slideOffset : GameCanvas.slideOffset;
            if (GameCanvas.subState == 6) {
                if (GameCanvas.elapsedTime > 100L && GameCanvas.spriteGame[4].drawAnimationFrame(graphics, 5, GameCanvas.elapsedTime - 100L, x + (slide >> 8), 51 + GameCanvas.slideAmount, (byte)0, false) == -1) {
                    finished = 1;
                }
            }
            else if (GameCanvas.subState == 4) {
                if (GameCanvas.spriteGame[4].drawAnimationFrame(graphics, 4, GameCanvas.elapsedTime, x + (slide >> 8), 51 + GameCanvas.slideAmount, (byte)0, false) == -1) {
                    finished = 1;
                }
            }
            else if (GameCanvas.subState != 5 && k == current * 2 - 2) {
                if (GameCanvas.layout[k + 1] >= 0) {
                    if (GameCanvas.subState == 7) {
                        if (GameCanvas.spriteGame[4].drawAnimationFrame(graphics, 3, GameCanvas.layout[k + 1], x + (slide >> 8), 51 + GameCanvas.slideAmount, (byte)0, false) == -1) {
                            // Marks the slot revealed once its reveal animation ends, so later
                            // frames draw its value.
                            GameCanvas.layout[k + 1] = -2;
                        }
                    }
                    else {
                        GameCanvas.spriteGame[4].drawSequence(graphics, 8, x + (slide >> 8), 51 + GameCanvas.slideAmount, (byte)0);
                    }
                }
                else {
                    
                    if (overlayTimer >= 0) {
                        GameCanvas.spriteGame[4].drawFrame(graphics, 12, x + (slide >> 8), 51 + GameCanvas.slideAmount, (byte)0);
                    }
                    else{
                        GameCanvas.spriteGame[4].drawSequence(graphics, 8, x + (slide >> 8), 51 + GameCanvas.slideAmount, (byte)0);
                    }
                    if (k < current * 2 && GameCanvas.layout[k + 1] == -2) {
                        GameCanvas.spriteGame[4].drawSequence(graphics, GameCanvas.layout[k + 0] + 9, x + (slide >> 8), 51 + GameCanvas.slideAmount, (byte)0);
                    }
                    
                }
            }
            else {
                GameCanvas.spriteGame[4].drawSequence(graphics, 8, x + (slide >> 8), 51 + GameCanvas.slideAmount, (byte)0);
                if (k < current * 2) {
                    GameCanvas.spriteGame[4].drawSequence(graphics, GameCanvas.layout[k + 0] + 9, x + (slide >> 8), 51 + GameCanvas.slideAmount, (byte)0);
                }
            }
            x += spacing + slotWidth;
        }
        
        graphics.setClip(0, 0, 176, 208);
        
        GameCanvas.spriteGame[4].drawSequence(graphics, 0, 88, 141, (byte)0);

        // In this screen layout[25] is the overlay timer and layout[24] + 1 its frame. Both are
        // cleared past 200.
        if (overlayTimer >= 0) {
            GameCanvas.spriteGame[4].drawSequence(graphics, GameCanvas.layout[24] + 1, 88, 141, (byte)0);
            if (overlayTimer > 200) {
                GameCanvas.layout[25] = -1;
                GameCanvas.layout[24] = -1;
            }
        }
        if (finished != 0) {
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
        final int slot = 2 * (GameCanvas.layout[21] - 1) + 1;
        if (slot > 0 && GameCanvas.layout[slot] >= 0) {
            GameCanvas.layout[slot] += 40;
        }
    }
   
    /**
     * Draws a box 10px larger than the icon frame, centred at (88, 104), with a black shadow offset
     * 5px. It holds either the icon or the number in layout[124].
     */
    private static void drawValueBox(final Graphics graphics, final int frame, final boolean showIcon) {
        
        final int boxWidth = GameCanvas.iconSheet.getFrameWidth(frame) + 10;
        final int boxHeight = GameCanvas.iconSheet.getFrameHeight(frame) + 10;
      
        graphics.setColor(0);
        // The shadow is drawn first so the white box covers all of it except the lower-right
        // offset.
        graphics.fillRect(88 - (boxWidth >> 1) + 5, 109 - (boxHeight >> 1), boxWidth, boxHeight);
      
        graphics.setColor(16777215);
        graphics.fillRect(88 - (boxWidth >> 1), 104 - (boxHeight >> 1), boxWidth, boxHeight);
        graphics.setColor(0);
       
        graphics.drawRect(88 - (boxWidth >> 1), 104 - (boxHeight >> 1), boxWidth, boxHeight);
    
        if (showIcon) {
            GameCanvas.iconSheet.drawFrame(graphics, frame, 88 - (GameCanvas.iconSheet.getFrameWidth(frame) >> 1), 104 - (GameCanvas.iconSheet.getFrameHeight(frame) >> 1), (byte)0);
        }
        else {
            GameCanvas.boldNumberFont.drawStringInRect(graphics, String.valueOf(GameCanvas.layout[124]), 88 - (boxWidth >> 1), 104 - (boxHeight >> 1), boxWidth, boxHeight, 3);
        }
    }

    /**
     * Everything drawn here assumes a fixed 176x208 screen. While gameRunning is false, the only
     * thing drawn is a black fill and nothing else in this method runs.
     */
    public final void paint(Graphics g) {
        if (!gameRunning) {
            g.setColor(0x00000000);
            g.fillRect(0, 0, 176, 208);
            return;
        }

        // A non-null activeScreen overrides every screen state. The clip is reset afterwards so the
        // next paint does not inherit whatever clip the list left behind.
        if (activeScreen != null) {
            activeScreen.paint(g);
            g.setClip(0, 0, 176, 208);
            return;
        }
        if (loading) {
            paintProgressBar(g);
            return;
        }

        // Each gameState reads the shared layout table in its own way. The same index means
        // different things in different cases. A state with no case here draws only the cheat
        // marker.
        switch (gameState) {
            case 0:
                paintTransition(g);
                break;
            case 1:
                if (subState == 0) {
                    drawBackground(g, 0);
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
                    // The background index is level halved, so games 4 and 5 share background 2.
                    drawGameBackground(g, level / 2);
                    paintTimeBar(g);

                    switch (level) {
                        case 0:
                            drawLayout(g);
                            if (subState == 11) {
                                int valueIndex = 1;
                                // When layout[42] equals layout[48], value box 0 is shown and
                                // animation 0 plays at layout[49] while it is under 500. Otherwise
                                // static frame 1 is drawn at x layout[48] and box 1 is shown.
                                if (layout[42] == layout[48]) {
                                    valueIndex = 0;
                                    if (layout[49] < 500) {
                                        spriteGame[0].drawAnimationFrame(g, 0, layout[49], layout[48], 170, (byte) 0, false);
                                    }
                                } else {
                                    spriteGame[0].drawSequence(g, 1, layout[48], 170, (byte) 0);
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
                                drawValueBox(g, layout[31] == 0 ? 0 : 1, true);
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
                                drawValueBox(g, layout[26] == 0 ? 0 : 1, true);
                            }
                            break;
                        case 5:
                            drawStageRows(g);
                            g.setClip(0, 0, 176, 208);
                            if (subState == 10) {
                                drawValueBox(g, layout[29] == 0 ? 0 : 1, true);
                            }
                            break;
                        case 6:
                            paintBoard(g);
                            break;
                        case 7:
                            paintPanel(g);
                            if (subState == 12) {
                                drawValueBox(g, layout[51] == 0 ? 0 : 1, true);
                            }
                            break;
                    }
                    paintFooterIcon(g);
                    
                    // Mode 14 jitters two frames around the screen centre (88, 104) with a fresh
                    // random offset on every paint.
                    if (subState == 14) {
                        iconSheet.drawSequence(g, 11, 88 - randomInt(-3, 3), 104 - randomInt(-3, 3), (byte) 0);
                        iconSheet.drawSequence(g, 12, 88 - randomInt(-3, 3), 104 - randomInt(-3, 3), (byte) 0);
                    } else if (subState == 3 && iconSheet.drawAnimationFrame(g, 2, readyTime, 88, 104, (byte) 0, false) == -1) {
                        if (level == 4 || level == 5) {
                            subState = 6;
                            elapsedTime = 0L;
                        } else {
                            subState = 9;
                        }
                    }
                    // This is rewritten on every paint while subState is at least 3. It is 6 only
                    // for game 4.
                    pendingState = ((byte) (level == 4 ? 6 :  9));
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
                    drawBackground(g, 0);
                    // Footer frame 1 is used for rank 3, frame 0 otherwise. The footer sits
                    // with its bottom edge at y 194.
                    int footerFrame = rank == 3 ? 1 : 0;
                    int panelLeft = layout[0];
                    boldFont.drawString(g, textLines[56], 88, 6, 3);
                    g.setClip(0, 0, 176, 208);
                    spriteMenu.drawFrame(g, footerFrame, 0, 194 - spriteMenu.getFrameHeight(footerFrame), (byte) 0);
                    boldFont.drawString(g, textLines[71 + rank], 88, layout[1], 17);
                    g.setClip(0, 0, 176, 208);
                    // Shift binds looser than subtraction, so this centres within layout[0]..176.
                    // For example, layout[0] = 40 gives 40 + 68 = 108.
                    spriteIcon.drawAnimation(g, 1, animTime, panelLeft + (176 - panelLeft >> 1), layout[2], (byte) 0);
                    if (rank == 3) {
                        spriteMenuItems.drawAnimationLooped(g, 1, animTime, panelLeft + (176 - panelLeft - spriteMenuItems.animationWidth(1) >> 1), layout[3], true);
                    } else {
                        // Mode 0 uses frame 0 and modes 1 and 2 use frames 6 and 7. Mode 3 plays
                        // an animation instead of a frame.
                        int frameIndex = rank == 0 ? 0 : rank + 5;
                        spriteMenuItems.drawSequence(g, frameIndex, panelLeft + (176 - panelLeft - spriteMenuItems.animationWidth(1) >> 1), layout[3], (byte) 0);
                    }
                    smallFont.drawString(g, new StringBuffer().append(textLines[76]).append(":").append(correctAnswers).toString(), panelLeft + (176 - panelLeft >> 1), layout[4], 17);
                    // Second line sits one text line plus the line gap below layout[4].
                    smallFont.drawString(g, new StringBuffer().append(textLines[77]).append(":").append(mistakes).toString(), panelLeft + (176 - panelLeft >> 1), layout[4] + smallFont.height + smallFont.lineGap, 17);
                    smallFont.drawString(g, new StringBuffer().append(textLines[57]).append(":").append(lastScore).toString(), panelLeft + (176 - panelLeft >> 1), layout[5], 17);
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
                        drawBackground(g, 0);
                        paintSoftKeys(g, 4);
                        if (subState == 3) {
                            // The three digit frames are spaced by layout[0]. Each step uses
                            // frame 0's width, so frames 1 and 2 are assumed to be the same
                            // width.
                            int iconX = 5 + layout[4] + layout[0];
                            spriteMenuItems.drawFrame(g, 0, iconX, 16, (byte) 0);
                            iconX += layout[0] + spriteMenuItems.getFrameWidth(0);
                            spriteMenuItems.drawFrame(g, 1, iconX, 16, (byte) 0);
                            iconX += layout[0] + spriteMenuItems.getFrameWidth(0);
                            spriteMenuItems.drawFrame(g, 2, iconX, 16, (byte) 0);
                            bgY += spriteMenuItems.getFrameHeight(0);
                            boldFont.drawString(g, textLines[79], 88, 6, 3);
                        } else {
                            bgY += spriteMenuItems.getFrameHeight(10);
                            // Centres frame 10 between the panel's right edge (5 + layout[4]) and
                            // 176. For example, layout[4] = 100 gives 105 + 35 = 140, minus half
                            // the frame width.
                            spriteMenuItems.drawFrame(g, 10, 5 + layout[4] + (171 - layout[4] >> 1) - (spriteMenuItems.getFrameWidth(10) >> 1), 16, (byte) 0);
                            boldFont.drawString(g, textLines[80], 88, 6, 3);
                        }
                        g.setClip(0, 0, 176, 208);
                        g.setColor(0x00333333);
                        g.fillRect(5, bgY, layout[4], layout[3]);
                        int spaceH = layout[2];
                        // -100 means no offset of its own, so layout[1] is used
                        int letterSpace = slideOffset != -100 ? slideOffset : layout[1];
                        int arrowH = 5;
                        int selY;
                        // Scroll arrows appear only when an offset is set. The down arrow shows
                        // while slideOffset is above -layout[1], and the up arrow shows once
                        // slideOffset is below 0.
                        if (slideOffset != -100) {
                            g.setColor(0x00265171);
                            int arrowY = bgY + layout[3] + 3;
                            for (int line = 0; line < arrowH; line++) {
                                // Arrow rows shrink 9, 7, 5, 3, 1 pixels wide, each centred under
                                // the panel.
                                selY = 9 - 2 * line;
                                int arrowXTemp = 5 + (layout[4] - selY >> 1);
                                if (slideOffset > -layout[1]) {
                                    g.drawLine(arrowXTemp, arrowY + line, arrowXTemp + selY, arrowY + line);
                                }
                                if (slideOffset < 0) {
                                    g.drawLine(arrowXTemp, bgY - 3 - line, arrowXTemp + selY - 1, bgY - 3 - line);
                                }
                            }
                        }
                        int rowY = bgY;
                        // Rows scrolled outside the panel are cut off by this clip.
                        g.setClip(0, bgY, 176, layout[3]);
                        for (int row = 0; row < 4; row++) {
                            g.setColor(MENU_COLORS[row]);
                            // At offset 0 the first bar starts 3 pixels above the panel top, so
                            // the clip is raised to keep that bar whole. rowY never changes, so
                            // every other row clips at the panel top.
                            if (row == 0 && slideOffset == 0) {
                                g.setClip(0, bgY - 3, 176, layout[3]);
                            } else {
                                g.setClip(0, rowY, 176, layout[3]);
                            }
                            // Each bar pads the header text by 3 pixels above and below.
                            g.fillRect(5, bgY + letterSpace - 3, 166, smallWhiteFont.height + 6);
                            smallWhiteFont.drawString(g, textLines[98 + row], 7, bgY + letterSpace, 20);
                            selY = bgY + (spaceH + smallWhiteFont.height);
                            smallWhiteFont.drawString(g, new StringBuffer().append("  ").append(textLines[90 + (row << 1)]).toString(), 7, selY + letterSpace, 20);
                            if (subState == 4) {
                                int valueX = 5 + layout[4] + (176 - (5 + layout[4]) >> 1);
                                // bestScores holds two values per row at indices 2*row and
                                // 2*row+1, eight values in all.
                                smallFont.drawString(g, String.valueOf(bestScores[row << 1]), valueX, selY + letterSpace, 17);
                                smallFont.drawString(g, String.valueOf(bestScores[(row << 1)+ 1]), valueX, selY + spaceH + smallFont.height + letterSpace, 17);
                            } else {
                                int tx = 5 + layout[4] + layout[0];
                                for (int k = 0; k < 3; k++) {
                                    // rankCounts holds six values per row: three on the first line
                                    // and three on the second. For row 2 these are indices 12..14
                                    // and 15..17.
                                    smallFont.drawString(g, String.valueOf(rankCounts[(row * 6) + k]), tx + (spriteMenuItems.getFrameWidth(0) >> 1), selY + letterSpace, 17);
                                    smallFont.drawString(g, String.valueOf(rankCounts[(row * 6) + 3 + k]), tx + (spriteMenuItems.getFrameWidth(0) >> 1), selY + spaceH + smallFont.height + letterSpace, 17);
                                    tx += layout[0] + spriteMenuItems.getFrameWidth(0);
                                }
                            }
                            selY = selY + (spaceH + smallWhiteFont.height);
                            smallWhiteFont.drawString(g, new StringBuffer().append("  ").append(textLines[91 + (row << 1)]).toString(), 7, selY + letterSpace, 20);
                            // A row is three text steps tall, and the next row starts below the
                            // third line.
                            bgY = selY + (spaceH + smallWhiteFont.height);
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
                drawBackground(g, 0);
                g.setColor(0x00000000);
                boldFont.drawString(g, textLines[34], 88, 6, 3);
                int chartRight = layout[5] +  layout[7];
                short stepX = layout[0];
                int chartTop = layout[6] +  layout[8];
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
                    g.setColor(ALT_COLORS[seriesStart]);
                    int seriesX = layout[5];
                    short seriesY = layout[134];
                    short dx = layout[0];
                    // This series is stored flat at layout[134..163] and stops early at the first
                    // -1.
                    for (int point = 1; point < 30 && layout[(134 + point)] != -1; ++point) {
                        g.drawLine(seriesX, seriesY, seriesX + dx, layout[(134 + point)]);
                        seriesX += dx;
                        seriesY = layout[(134 + point)];
                    }
                } else {
                    for (; seriesStart <= seriesEnd; ++seriesStart) {
                        g.setColor(ALT_COLORS[seriesStart]);
                        int seriesX = layout[5];
                        short seriesY = layout[(14 + seriesStart)];
                        short dx = layout[0];
                        int j = 4;
                        // Values are interleaved four per step, so series s at step j is layout[14
                        // + j + s]. The run ends at layout[13] or when series 0's slot holds -1.
                        while (j < layout[13] && layout[(14 + j)] != -1) {
                            g.drawLine(seriesX, seriesY, seriesX + dx, layout[(14 + j + seriesStart)]);
                            seriesX += dx;
                            seriesY = layout[(14 + j + seriesStart)];
                            j += 4;
                        }
                    }
                }

                g.setColor(0x00000000);
                g.setClip(0, 0, 176, 208);
                // Axes are drawn after the series so the lines sit over the plot.
                g.fillRect(layout[5], layout[6], 1, layout[8]);
                g.fillRect(layout[5],  chartTop, layout[7], 1);
                int legendBottom = layout[2] + layout[4];
                int axisY = layout[6] + layout[8];
                // Tick labels are centred between the x axis and layout[2] + layout[4].
                int labelY = (legendBottom - axisY >> 1) + axisY;
                g.setColor(0);
                int tickNumber = 1;
                // Moved up 2 pixels so x ticks occupy the two rows just above the axis. The same
                // value also bounds the y tick loop.
                chartTop -= 2;
                // Tick numbers left of this x are drawn. Those that would run into the
                // right-aligned axis caption ending at 171 are skipped.
                int labelLimitX = 171 - smallFont.charsWidth(textLines[109].toCharArray()) - 5;
                int tickX;

                // stepX must be positive or this loop never ends. For example, origin 20, step 10
                // and right edge 60 give ticks at 30..60 numbered 1..4.
                for (int lastTickX = layout[5]; (tickX = lastTickX + stepX) <= chartRight; lastTickX = tickX) {
                    g.fillRect(tickX, chartTop, 1, 2);
                    if (tickX < labelLimitX) {
                        menuFont.drawString(g, (new StringBuffer()).append("").append(tickNumber).toString(), tickX, labelY - (menuFont.height >> 1), 17);
                    }
                    ++tickNumber;
                }

                smallFont.drawString(g, textLines[109], 171, labelY - (menuFont.height >> 1), 24);
                short stepY = layout[9];
                int tickLeft = layout[5] - 2;
                // Y labels start one fifth below layout[12] and step down by a fifth, so 100 gives
                // 80, 60, 40. Integer division makes the step 0 when layout[12] is under 5. stepY
                // must be positive for the loop to end.
                int valueStep = layout[12] / 5;
                int tickValue = layout[12] - valueStep;
                int valueX = (layout[5] - layout[1] >> 1) + layout[1];
                int tickY;

                for (int rowY = layout[6]; (tickY = rowY + stepY) <= chartTop; rowY = tickY) {
                    g.fillRect(tickLeft, tickY, 4, 1);
                    menuFont.drawString(g, (new StringBuffer()).append("").append(tickValue).toString(), valueX, tickY, 3);
                    tickValue -= valueStep;
                }

                smallFont.drawString(g, textLines[108], valueX, layout[6], 3);
                int startX;
                int endX;
                if (subState == 7) {
                    // Four legend icons with a 29-pixel margin on each side and equal gaps. A
                    // width of 20 gives gaps of (176 - 138) / 3 = 12, icons at 29, 61, 93, 125,
                    // and endX 145.
                    int spacing = (176 - (58 + 4 * spriteIcon.getFrameWidth(11))) / 3;
                    int iconX = 29;
                    startX = 29;

                    for (int seriesIndex = 0; seriesIndex < 4; ++seriesIndex) {
                        spriteIcon.drawFrame(g, toIconId(seriesIndex), iconX, layout[10], (byte) 0);
                        iconX += spacing + spriteIcon.getFrameWidth(11);
                    }

                    endX = iconX - spacing;
                } else {
                    // A single icon is centred, with startX and endX at its left and right edges.
                    startX = 176 - spriteIcon.getFrameWidth(11) >> 1;
                    endX = 176 + spriteIcon.getFrameWidth(11) >> 1;
                    spriteIcon.drawFrame(g, toIconId(subState - 2), 176 - spriteIcon.getFrameWidth(11) >> 1, layout[10], (byte) 0);
                }

                startX -= 5;
                endX += 5;

                // Column heights 6, 4, 2, 0 stepping outward form arrowheads 5 pixels beyond the
                // legend. The k = 3 column has zero height and draws nothing.
                for (int k = 0; k < 4; ++k) {
                    g.fillRect(startX - k, layout[10] + (spriteIcon.getFrameWidth(11) >> 1) - 3 + k, 1, 6 - (k << 1));
                    g.fillRect(endX + k, layout[10] + (spriteIcon.getFrameWidth(11) >> 1) - 3 + k, 1, 6 - (k << 1));
                }

                // Caption 103 is for all series, 102 for subState 6, and 8..11 for a single
                // series.
                int labelIndex = subState == 7 ? 103 : subState == 6 ? 102 : 8 + (subState - 2);
                smallFont.drawString(g, textLines[labelIndex], 88, layout[11], 3);
               
                if (stackTop < 0) {
                     paintSoftKeys(g, 1);
                } else {
                     paintSoftKeys(g, 4);
                }
                break;
            }
            case 7: {
                if (subState > 0) {
                    g.drawImage(sparkImage, 0, 0, 20);
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 208 - boldFont.height * 3 - 3, 176, boldFont.height + 6);
                    g.setColor(0x00000000);
                    // drawRect covers width+1 and height+1 pixels, hence the smaller size than the
                    // fill.
                    g.drawRect(0, 208 - boldFont.height * 3 - 3, 175, boldFont.height + 5);
                    g.setClip(0, 0, 176, 208);
                    boldFont.drawString(g, textLines[110], 88, 208 - boldFont.height * 3, 17);
                }
                break;
            }
            case 9: {
                if (subState > 0) {
                    drawBackground(g, 0);
                    spriteMenu.drawSequence(g, 3, -10, 194, (byte) 0);
                    // setColor ignores the top byte, so only the low 24 bits give the colour.
                    g.setColor(0x99999999);
                    g.fillRect(layout[1], layout[2], layout[3], layout[4]);
                    g.setColor(0x00000000);
                    g.drawRect(layout[1], layout[2], layout[3] - 1, layout[4] - 1);
                    int iconWidth = spriteIcon.getFrameWidth(11);
                    int total = 0;

                    for (int icon = 0; icon < 4; ++icon) {
                        total += scores[icon];
                        spriteIcon.drawFrame(g, toIconId(icon), layout[9 + icon] - (iconWidth >> 1), layout[13], (byte) 0);
                    }

                    int barHeight = spriteIcon.getFrameHeight(1);
                    int barWidth = spriteIcon.getFrameWidth(1);
                    int barX = layout[1];

                    for (int column = 0; column < 4; ++column) {
                        // Each column stacks layout[5 + column] copies of its frame upward from
                        // the bottom of the box. Columns sit side by side, each one frame wide.
                        int count = layout[(5 + column)];
                        int barY = layout[2] + layout[4] - barHeight;

                        for (int j = 0; j < count; ++j) {
                            spriteIcon.drawFrame(g, 1 + column, barX, barY, (byte) 0);
                            barY -= barHeight;
                        }

                        barX += barWidth;
                    }

                    g.setClip(0, 0, 176, 208);
                    boldFont.drawString(g, (new StringBuffer()).append(textLines[57]).append(" : ").append(String.valueOf(total)).toString(), layout[1] + (layout[3] >> 1), layout[14], 17);
                    g.setClip(0, 0, 176, 208);
                    boldFont.drawString(g, textLines[56], 88, 6, 3);
                    g.setClip(0, 0, 176, 208);
                    spriteIcon.drawAnimationLooped(g, 1, elapsedTime, layout[1] >> 1, layout[2], true);
                    paintSoftKeys(g, 1);
                }
                break;
            }
        }
        // Drawn after every state that does not return early.
        if (cheatActive) {
            g.setColor(0x0000ff00);
            g.fillRect(171, 0, 5, 5);
        }
    }


    private void paintTransition(Graphics g) {
        // Cleared first and set once this paint finishes, so a caller can tell whether a
        // transition frame has been drawn. In step 3 a splashStep past 7 also sets it.
        this.painted = false;
        switch (introStep) {
            case 1: {
                if (Mid.ready) {
                    g.setColor(-6369778);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(skull, logoDrawX, logoDrawY, 20);
                } else {
                    g.setColor(-26368);
                    g.fillRect(0, 0, 176, 208);
                }
                break;
            }
            case 2: {
                g.setColor(0);
                if (Mid.ready) {
                    fillTriangle(g, logoDrawX + logoWidth - 14, logoDrawY + logoHeight, 14);
                }
                // splashStep is scaled by 1/1024 here. For example, 5120 extends each edge line 5
                // pixels past the image on both ends.
                g.drawLine(logoDrawX - (splashStep >> 10), logoDrawY, logoDrawX + logoWidth + (splashStep >> 10), logoDrawY);
                g.drawLine(logoDrawX - (splashStep >> 10), logoDrawY + logoHeight, logoDrawX + logoWidth + (splashStep >> 10), logoDrawY + logoHeight);
                g.drawLine(logoDrawX, logoDrawY - (splashStep >> 10), logoDrawX, logoDrawY + logoHeight + (splashStep >> 10));
                g.drawLine(logoDrawX + logoWidth, logoDrawY - (splashStep >> 10), logoDrawX + logoWidth, logoDrawY + logoHeight + (splashStep >> 10));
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
                // splashStep 0..7.
                switch (splashStep) {
                    case 0: {
                        rectX = 0;
                        rectY = logoDrawY + logoHeight;
                        rectW = logoDrawX;
                        rectH = 208 - (logoDrawY + logoHeight);
                        break;
                    }
                    case 1: {
                        rectX = logoDrawX;
                        rectY = 0;
                        rectW = logoWidth;
                        rectH = logoDrawY;
                        break;
                    }
                    case 2: {
                        rectX = logoDrawX + logoWidth;
                        rectY = logoDrawY + logoHeight;
                        rectW = 176 - (logoDrawX + logoWidth);
                        rectH = 208 - (logoDrawY + logoHeight);
                        break;
                    }
                    case 3: {
                        rectX = logoDrawX + logoWidth;
                        rectY = 0;
                        rectW = 176 - (logoDrawX + logoWidth);
                        rectH = logoDrawY;
                        break;
                    }
                    case 4: {
                        rectX = 0;
                        rectY = logoDrawY;
                        rectW = logoDrawX;
                        rectH = logoHeight;
                        break;
                    }
                    case 5: {
                        rectX = logoDrawX;
                        rectY = logoDrawY + logoHeight;
                        rectW = logoWidth;
                        rectH = 208 - (logoDrawY + logoHeight);
                        break;
                    }
                    case 6: {
                        rectX = 0;
                        rectY = 0;
                        rectW = logoWidth;
                        rectH = logoDrawY;
                        break;
                    }
                    case 7: {
                        rectX = logoDrawX + logoWidth;
                        rectY = logoDrawY;
                        rectW = 176 - (logoDrawX + logoWidth);
                        rectH = logoHeight;
                        break;
                    }
                    default: {
                        painted = true;
                        return;
                    }
                }
                g.fillRect(rectX, rectY, rectW, rectH);
                break;
            }
            case 4: {
                g.setColor(0);
                // This mode masks to the actual image width rather than logoWidth.
                fillMask(g, logoDrawX, logoDrawY, skull.getWidth(), logoHeight);
                break;
            }
            case 5: {
                g.setColor(0);
                g.drawImage(logo, fadeTargetX, fadeTargetY, 20);
                fillMask(g, fadeTargetX, fadeTargetY, logoImageWidth, logoImageHeight);
                break;
            }
            case 6: {
                g.setColor(0);
                g.drawImage(logo, fadeTargetX, fadeTargetY, 20);
                break;
            }
        }
        painted = true;
    }

    // Draws a filled triangle, line by line, from the corner (x, y)
    private static void fillTriangle(Graphics g, int x, int y, int size) {
        // Row i runs from x+i to x+size at height y-i. The result is a right triangle with a
        // size-wide base on y and a vertical edge at x+size. A size of 0 draws nothing.
        for (int line = 0; line < size; ++line) {
            g.drawLine(x + line, y - line, x + size, y - line);
        }
    }

    // Draws a lattice of lines two pixels apart over the given area
    private static void fillMask(Graphics graphics, int x, int y, int width, int height) {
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
        if (menuId == 3) {
            boldFont.drawString(graphics, Mid.titles[selectedIndex], 88, 6, 3);
        } else {
            boldFont.drawString(graphics, textLines[menuId], 88, 6, 3);
        }
        int y = menuTop + 5;
        int index = -1;
        if (level != -1) {
            // Each game owns three consecutive entries in unlocked, starting at level * 3.
            index = level * 3;
        }
        // Scroll arrows appear only when more entries exist than visibleRows rows can show. The
        // lower one needs entries after selectedIndex and the upper one needs selectedIndex > 0.
        if (visibleRows < currentMenu.length) {
            graphics.setColor(0x265171);
            // The lower arrow starts 15 px below the last of visibleRows rows, which are 26 px
            // apart.
            int yy = (menuTop + visibleRows * 26 + 10) + 5;
            for (int i = 0; i < 5; i++) {
                // Each arrow is five lines 9, 7, 5, 3 and 1 px wide, centred in the 110 px column
                // at x = 58. For example, i = 0 gives x = 108.
                int xx = 9 - 2 * i;
                int x = 58 + ((110 - xx) >> 1);
                if (currentMenu.length - 1 > selectedIndex) {
                    graphics.drawLine(x, yy + i, x + xx, yy + i);
                }
                if (selectedIndex > 0) {
                    graphics.drawLine(x, y - i, x + xx - 1, y - i);
                }
            }
        }
        y += 10;
        for (int i = 0, j = firstVisible; j <= lastVisible; j++, i++) {
            if (j == selectedIndex) {
                graphics.setColor(0xDDD75F);
                int xOffset = spriteIcon.getFrameWidth(13);
                graphics.fillRect(58 + xOffset, y, 110 - (xOffset << 1), 16);
                graphics.setColor(0x000000);
                graphics.drawRect(58 + xOffset, y, 110 - (xOffset << 1), 0);
                graphics.drawRect(58 + xOffset, y + 16, 110 - (xOffset << 1), 0);
                spriteIcon.drawFrame(graphics, 13, 58, y, (byte) 0);
                spriteIcon.drawFrameAligned(graphics, 26, 168, y, (byte) 0, 24);
                if (menuId == 7) {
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
                    spriteIcon.drawFrame(graphics, frame, 176 - spriteIcon.getFrameWidth(frame), y + 1 + ((16 - spriteIcon.getFrameHeight(frame)) >> 1), (byte) 0);
                }
            }
            if (menuId == 3) {
                boldFont.drawStringInRect(graphics, Mid.entries[j], 58, y, 110, 16, 3);
            } else if (menuId == 7) {
                // The text narrows by the width of frame 11 so it does not run under that icon.
                boldFont.drawStringInRect(graphics, textLines[currentMenu[j]], 58, y, 110 - spriteIcon.getFrameWidth(11), 16, 10);
            } else {
                boldFont.drawStringInRect(graphics, textLines[currentMenu[j]], 58, y, 110, 16, 3);
            }
            // With dailyState 0, entries 17 and 1 show an animation at the right edge. Screen 3
            // lists other data, so it is excluded.
            if (dailyState == 0 && (currentMenu[j] == 17 || currentMenu[j] == 1) && menuId != 3) {
                spriteIcon.drawAnimation(graphics, 2, elapsedTime, 168, y + 8, (byte) 0);

            }
            // The lock icon sits at 171 minus the cap width, pulled left so that frame 14 ends at
            // 176 or before.
            int lock = 171 - spriteIcon.getFrameWidth(13);
            if (lock + spriteIcon.getFrameWidth(14) > 176) {
                lock = 176 - spriteIcon.getFrameWidth(14);
            }
            if (index != -1) {
                // i counts rows from firstVisible, not list entries, so it indexes from the top
                // of the visible part.
                if (!unlocked[index + i] && j == selectedIndex) {
                    spriteIcon.drawFrameAligned(graphics, 14, lock, y, (byte) 0, 20);
                }
            }

            if (menuId >= 8 && menuId <= 11) {
                // Screens 8 to 11 each cover two games and check only the first of each game's
                // three entries. For example, screen 9 with i = 1 checks entry (2 + 1) * 3 = 9.
                int firstEntry = ((((menuId - 8) << 1) + i) * 3);
                if (!unlocked[firstEntry] && j == selectedIndex) {
                    spriteIcon.drawFrameAligned(graphics, 14, lock, y, (byte) 0, 20);
                }
            }
            y += 26;
        }
        paintSoftKeys(graphics, menuFlags);
        spriteMenu.drawFrame(graphics, 2, 0, 194 - spriteMenu.getFrameHeight(2), (byte) 0);
    }

    private void paintFrame(Graphics graphics) {
        graphics.setColor(0xB9D6CF);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0x81A2BC);
        graphics.fillRect(0, 0, 176, 13);
        graphics.fillRect(0, 194, 176, 14);
        graphics.setClip(0, 0, 176, 208);
        if (menuId == 14 || menuId == 15) {
            boldFont.drawString(graphics, textLines[0], 88, 6, 3);
        } else {
            boldFont.drawString(graphics, textLines[menuId], 88, 6, 3);
        }
        int y = menuTop + 5;
        graphics.setColor(0x265171);
        if (visibleRows < currentMenu.length) {
            graphics.setColor(0x265171);
            int yy = (menuTop + visibleRows * 26 + 10) + 5;
            for (int i = 0; i < 5; i++) {
                int xx = 9 - 2 * i;
                // Arrows are centred on the full 176 px width, matching the list column at 33,
                // which is (176 - 110) / 2.
                int x = (176 - xx) >> 1;
                if (currentMenu.length - 1 > selectedIndex) {
                    graphics.drawLine(x, yy + i, x + xx, yy + i);
                }
                if (selectedIndex > 0) {
                    graphics.drawLine(x, y - i, x + xx, y - i);
                }
            }
        }
        y += 10;

        for (int i = firstVisible; i <= lastVisible; i++) {
            if (i == selectedIndex) {
                graphics.setColor(0xDDD75F);
                graphics.fillRoundRect(33, y, 110, 16, 10, 10);
                graphics.setColor(0x000000);
                graphics.drawRect(33, y, 110, 16);
            }
            if (menuId == 3) {
                boldFont.drawStringInRect(graphics, Mid.entries[i], 33, y, 110, 16, 3);
            } else {
                boldFont.drawStringInRect(graphics, textLines[currentMenu[i]], 33, y, 110, 16, 3);
            }
            y += 26;
        }
        paintSoftKeys(graphics, menuFlags);
    }

    public static void drawBackground(Graphics graphics, int idx) {
        graphics.drawImage(backgroundImages[idx], 0, 0, 20);
    }

    private static void drawGameBackground(Graphics graphics, int idx) {
        // idx + 1 must also be a valid index into backgroundImages.
        graphics.drawImage(backgroundImages[idx + 1], 0, 0, 20);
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
        // A level of -1 also divides to 0 in Java. Only games 2 and 3 get the orange colour.
        switch (level / 2) {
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
            iconSheet.drawAnimationLooped(graphics, 1, animTime, 5, 1, true);
        } else {
            // The icon shakes when little time is left
            iconSheet.drawAnimationLooped(graphics, 1, animTime, 5 + randomInt(0, 4), 1 + randomInt(0, 4), true);
        }
    }

    private static void paintFooterIcon(Graphics graphics) {
        // The icon is right-aligned with a 5 px margin and centred on y = 204, inside the footer
        // band from 194 to 208.
        iconSheet.drawFrame(graphics,
                7, 176 - iconSheet.getFrameWidth(7) - 5, 204 - (iconSheet.getFrameHeight(7) >> 1), (byte) 0);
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
            boldFont.drawString(graphics, textLines[106], 1, 201, 6);
        }
        if ((keys & 0x00000002) == 0x00000002) {
            boldFont.drawString(graphics, textLines[27], 175, 201, 10);
        }
        if ((keys & 0x00000010) == 0x00000010) {
            boldFont.drawString(graphics, textLines[19], 1, 201, 6);
        }
        if ((keys & 0x00000020) == 0x00000020) {
            boldFont.drawString(graphics, textLines[20], 175, 201, 10);
        }
        if ((keys & 0x00000004) == 0x00000004) {
            boldFont.drawString(graphics, textLines[28], 175, 201, 10);
        }
        if ((keys & 0x00000008) == 0x00000008) {
            boldFont.drawString(graphics, textLines[29], 175, 201, 10);
        }
    }

    private static void paintProgressBar(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(44, 200, 88, 6);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(46, 202, 86, 2);
        graphics.setColor(0x000000);
        // loadSteps must be positive. The integer step means the bar may not fill: loadSteps
        // 3 gives 28 px per step. The width is capped at 84 even though the inner bar is 86 px.
        int subWidth = (86 / loadSteps);
        int width = loadProgress * subWidth;
        graphics.fillRect(46, 202, width > 84 ? 84 : width, 2);
    }

    private void advanceTimer() {
        // The timer moves 40 units per call, so a timeLimit of 60000 runs out after 1500 calls.
        // After that, subState becomes 14, the cursor is set to 3, and elapsedTime is reset.
        timeUsed += 40;
        if (timeUsed > timeLimit) {
            subState = 14;
            requestTrack(3, -1);
            elapsedTime = 0L;
        }
    }

    private void updateState() {
        // Only games 4 and 5 reset elapsedTime after building. Game 6 runs two steps, and -1 does
        // nothing.
        switch (level) {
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
     * the counter for this game in rankCounts[level * 3 + rank] and move on with 5. Below the
     * lowest threshold, the rank is 3 and nothing is counted.
     */
    private void rankScore(int threshold, int middleThreshold, int lowThreshold) {
        int next;

        if (lastScore >= threshold) {
            rank = 0;
            rankCounts[level * 3] += 1;
            next = 5;
        } else if (lastScore >= middleThreshold) {
            rank = 1;
            rankCounts[level * 3 + 1] += 1;
            next = 5;
        } else if (lastScore >= lowThreshold) {
            rank = 2;
            rankCounts[level * 3 + 2] += 1;
            next = 5;
        } else {
            rank = 3;
            next = 6;
        }
        requestTrack(next, -1);

    }

    // With topOnly set, returns the top threshold for the current game and difficulty; otherwise
    // ranks the score
    private int getThreshold(boolean topOnly) {
        // With topOnly, this returns the top threshold and has no side effects. Otherwise it ranks
        // the score and returns -1. An unknown game or difficulty returns -1 and ranks nothing.
        switch (level) {
            case 0: {
                switch (difficulty) {
                    case 0:
                        if (topOnly) {
                            return 280;
                        }
                        rankScore(280, 260, 225);
                        break;
                    case 1:
                        if (topOnly) {
                            return 560;
                        }
                        rankScore(560, 520, 480);
                        break;
                    case 2:
                        if (topOnly) {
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
                        if (topOnly) {
                            return 700;
                        }
                        rankScore(700, 640, 580);
                        break;
                    case 1:
                        if (topOnly) {
                            return 1200;
                        }
                        rankScore(1200, 1120, 1040);
                        break;
                    case 2:
                        if (topOnly) {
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
                        if (topOnly) {
                            return 600;
                        }
                        rankScore(600, 580, 545);
                        break;
                    case 1:
                        if (topOnly) {
                            return 1200;
                        }
                        rankScore(1200, 1160, 1120);
                        break;
                    case 2:
                        if (topOnly) {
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
                        if (topOnly) {
                            return 300;
                        }
                        rankScore(300, 280, 260);
                        break;
                    case 1:
                        if (topOnly) {
                            return 300;
                        }
                        rankScore(300, 250, 220);
                        break;
                    case 2:
                        if (topOnly) {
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
                        if (topOnly) {
                            return 160;
                        }
                        rankScore(160, 140, 120);
                        break;
                    case 1:
                        if (topOnly) {
                            return 320;
                        }
                        rankScore(320, 280, 240);
                        break;
                    case 2:
                        if (topOnly) {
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
                        if (topOnly) {
                            return 200;
                        }
                        rankScore(200, 180, 145);
                        break;
                    case 1:
                        if (topOnly) {
                            return 320;
                        }
                        rankScore(320, 280, 240);
                        break;
                    case 2:
                        if (topOnly) {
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
                        if (topOnly) {
                            return 460;
                        }
                        rankScore(460, 430, 410);
                        break;
                    case 1:
                        if (topOnly) {
                            return 770;
                        }
                        rankScore(770, 730, 690);
                        break;
                    case 2:
                        if (topOnly) {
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
                        if (topOnly) {
                            return 400;
                        }
                        rankScore(400, 360, 300);
                        break;
                    case 1:
                        if (topOnly) {
                            return 460;
                        }
                        rankScore(460, 420, 380);
                        break;
                    case 2:
                        if (topOnly) {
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
                lastScore = (correctAnswers * 20) - (mistakes * 15);
                break;
            case 1:
                lastScore = (correctAnswers * 40) - (mistakes * 15);
                break;
            case 2:
                lastScore = (correctAnswers * 80) - (mistakes * 15);
                break;

        }
        lastScore = lastScore < 0 ? 0 : lastScore;
    }

    private static boolean updateBestScore() {
        if (lastScore > bestScores[level]) {
            // Stored as a short, so only 16 bits of the score are kept.
            bestScores[level] = (short) lastScore;
            return true;
        }
        return false;
    }

    // Stores the current four answers in a ring buffer of 30 entries
    private static void advanceHistory() {
        // The head moves before the write, so the newest four answers are at slot historyHead.
        historyHead++;
        historyHead = (historyHead > 29 ? 0 : historyHead);
        historyCount++;
        // The count stops at 30, the slots the head cycles through.
        historyCount = (historyCount > 30 ? 30 : historyCount);
        for (int i = 0; i < 4; i++) {
            history[i + (historyHead << 2)] = scores[i];
        }
    }

    private static void checkResult() {
        boolean isMatch = true;
        // layout must be longer than rows*cols+12; a 3x4 board reads up to index 24.
        int rows = layout[38];
        int cols = layout[39];
        int boardSize = rows * cols;
        // Each cell must agree with its counterpart 13 entries further on in whether it holds -3
        for (int i = 0; i < boardSize; i++) {
            if (layout[i] == -3 && layout[i + 13] != -3 || layout[i] != -3 && layout[i + 13] == -3) {
                isMatch = false;
                break;
            }
        }
        // A full match ends the round: entry 51 becomes 0 and correctAnswers grows.
        if (isMatch) {
            subState = 12;
            elapsedTime = 0L;
            layout[51] = 0;
            correctAnswers = correctAnswers + 1;
        } else if (layout[50] == 0) {
            subState = 12;
            elapsedTime = 0L;
            layout[51] = 1;
            mistakes = mistakes + 1;
        } else {
            subState = 9;
        }
    }

    private static void requestTrack(int track, int loop) {
        requestedTrack = track;
        loopTrack = loop;
    }

    private void startGame() {
        loadMenuAssets();
        gameState = 1;
        subState = 0;
        openMenu((byte) 0, (byte) 1);
    }

   // One 40 ms frame of logic for the current screen and sub-state.
   private void advance() {
      // Each call stands for one 40 ms frame, so every millisecond threshold below is reached in
      // steps of 40.
      elapsedTime += 40L;
      frameCounter += 40;
      handleKeyInput();
      playTrack(requestedTrack);
      switch (gameState) {
      case 0:
         updateIntro();
         break;
      case 2:
         switch (subState) {
         case 0:
            loadLevelAssets();
            // The default limit is 60 s. Only games 1 and 4 raise it by difficulty, to 90 s or 120
            // s.
            timeLimit = 60000;
            switch (level) {
            case 1:
               pickCount = -1;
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
               pickCount = -1;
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
            Session.switchGame(frameCounter, 0, 0, 0, level);
            timeUsed = 0;
            updateState();
            correctAnswers = 0;
            mistakes = 0;
            initGrid(false);
            gameState = 2;
            subState = 13;
            break;
         case 1:
            loadBackgroundAndCursor();
            initGrid(false);
            ListScreen.runPage(0, 3, textLines[48 + level].toCharArray(), textLines[63 + level].toCharArray(), smallFont, this, 1);
            yieldAfterMenu();
            initGrid(true);
            gameState = 3;
            // State 3 hands over to stateFlag with pendingState as its sub-state once stepGrid
            // finishes.
            stateFlag = 2;
            pendingState = 0;
            break;
         case 3:
            readyTime += 40;
            break;
         case 4:
            break;
         case 5:
            updateState();
            subState = 6;
            elapsedTime = 0L;
            break;
         case 6:
            // Only game 5 leaves this sub-state on its own, after 5 s.
            if (level == 5 && elapsedTime >= 5000L) {
               subState = 7;
            }
            break;
         case 7:
            advanceTimer();
            switch (level) {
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
            switch (level) {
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
            switch (level) {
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
                  int base = 2 * (slot > 3 ? slot - 4 : slot);
                  boolean matched = layout[9] == layout[base + 0];
                  // -2 marks a correct answer in the slot and -3 a wrong one. The counters below
                  // tally each.
                  layout[base + 0] = matched ? (short) -2 : (short) -3;
                  if (matched) {
                     correctAnswers++;
                  } else {
                     mistakes++;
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
            switch (level) {
            case 0:
               updateWalker();
               break;
            case 1:
               if (elapsedTime > 350L) {
                  gameState = 2;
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
               slideAmount -= 10;
               if (slideAmount <= 0) {
                  slideAmount = -1;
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
            switch (level) {
            case 0:
               layout[49] += 40;
               if (elapsedTime > 1000L) {
                  gameState = 2;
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
                  setLabelPair(5 * slot, slot * 3, false);
                  // Slot 0's predecessor is slot 3.
                  int previousSlot = slot - 1 < 0 ? 3 : slot - 1;
                  setLabelPair(5 * previousSlot, previousSlot * 3, true);
                  int first = layout[20] - 1;
                  // Only -1 needs wrapping, because layout[20] is at least 0.
                  int firstSlot = first < 0 ? 3 : first;
                  fillSumRow(firstSlot * 5, firstSlot, false, false);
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
                  setCellLabel(2 * slot, slot * 2, false);
                  int previousSlot = slot - 1 < 0 ? 3 : slot - 1;
                  setCellLabel(2 * previousSlot, previousSlot * 2, true);
                  int first = layout[8] - 1;
                  int firstSlot = first < 0 ? 3 : first;
                  fillProductRow(firstSlot * 2, firstSlot, false, false);
                  slideOffset = -13;
                  layout[8] = (short) firstSlot;
                  subState = 12;
               }
               break;
            case 4:
               if (elapsedTime > 200L) {
                  gameState = 2;
                  subState = 4;
                  elapsedTime = 0L;
               }
               break;
            case 6:
               if (elapsedTime > 1000L) {
                  gameState = 2;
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
            switch (level) {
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
                  gameState = 2;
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
               readyTime = 0;
            }
            break;
         case 14:
            if (elapsedTime > 3000L) {
               gameState = 3;
               stateFlag = 4;
               pendingState = 0;
               initGrid(true);
            }
            break;
         default:
            break;
         }
         break;
      case 3:
         if (stepGrid()) {
            // pendingState becomes the sub-state of the state being entered.
            subState = pendingState;
            gameState = stateFlag;
            initGrid(false);
         }
         break;
      case 4:
         switch (subState) {
         case 0: {
            yieldAfterScene();
            loadMenuAssetsLite();
            layout = new short[7];
            byte sequence = spriteIcon.animationData[spriteIcon.findAnimationFrame(1, 0L, false)];
            // The space left in 181 px after the five stacked items is split into six equal gaps:
            // above, between and below.
            int gap = (181 - (boldFont.height + spriteIcon.getSequenceHeight(sequence) + spriteMenuItems.getSequenceHeight(0) + (smallFont.height << 1) + smallFont.lineGap + smallFont.height)) / 6;
            int top = 13 + gap;
            // rank is read for the footer frame before it is cleared below.
            int footerFrame = rank == 3 ? 1 : 0;
            layout[0] = (short) (5 + spriteMenu.getFrameWidth(footerFrame));
            layout[1] = (short) top;
            top += boldFont.height + gap;
            layout[2] = (short) top;
            top += spriteIcon.getSequenceHeight(sequence) + gap;
            layout[3] = (short) top;
            top += spriteMenuItems.getSequenceHeight(0) + gap;
            layout[4] = (short) top;
            top += (smallFont.height << 1) + smallFont.lineGap + gap;
            layout[5] = (short) top;
            rank = -1;
            computeScore();
            getThreshold(false);
            layout[6] = -1;
            // unlocked holds three difficulties per row. difficulty < 2 keeps difficulty + 1
            // inside the same row.
            if (challengeType == 1 && (rank == 0 || rank == 1) && difficulty < 2 && !unlocked[level * 3 + difficulty + 1]) {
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
            int rowsHeight = smallWhiteFont.height * 3;
            int frame = subState == 0 ? 0 : 10;
            int available = 202 - spriteMenuItems.getFrameHeight(frame) - 14 - 13 - 6 - 5;
            // Four blocks of three header rows with eleven gaps between and around them.
            int spacing = (available - (rowsHeight << 2)) / 11;
            // If the gaps would be tighter than the font leading, the content overflows. layout[1]
            // then holds the overflow as the scroll range, starting at the top.
            if (spacing < smallWhiteFont.lineGap) {
               slideOffset = 0;
               spacing = smallWhiteFont.lineGap;
               layout[1] = (short) (((smallWhiteFont.height + spacing) * 3 << 2) - available);
            } else {
               // When the content fits, layout[1] is the centring margin and scrolling is
               // effectively idle.
               layout[1] = (short) ((available - ((rowsHeight << 2) + spacing * 11)) / 2);
               slideOffset = -100;
            }
            layout[2] = (short) spacing;
            int labelWidth = 0;
            for (int i = 0; i < 8; i++) {
               int width = smallFont.charsWidth(new StringBuffer().append(textLines[90 + i]).append("  ").toString().toCharArray());
               if (width > labelWidth) {
                  labelWidth = width;
               }
            }
            for (int i = 0; i < 4; i++) {
               int width = boldFont.charsWidth(textLines[98 + i].toCharArray());
               if (width > labelWidth) {
                  labelWidth = width;
               }
            }
            labelWidth += 4;
            layout[4] = (short) labelWidth;
            layout[3] = (short) available;
            layout[5] = (short) available;
            // Subtraction binds before the shift, so the whole remainder is divided by four.
            layout[0] = (short) (166 - labelWidth - 3 * spriteMenuItems.getFrameWidth(0) >> 2);
            subState = subState == 0 ? (byte) 3 : (byte) 4;
            break;
         }
         case 3:
         case 4:
            if (scrollKey == 2) {
               // The scroll moves 2 px per frame, clamped to the range -layout[1]..0.
               slideOffset = slideOffset - 2 <= -layout[1] ? -layout[1] : slideOffset - 2;
            } else if (scrollKey == 1) {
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
            layout = new short[164];
            // history is a ring of four-value entries, and historyHead * 4 starts the newest one.
            // For example, historyHead 5 and historyCount 3 give start 12, with entries at 12, 16
            // and 20.
            int entryCount = historyCount * 4;
            int offset = historyHead * 4 - entryCount + 4;
            int start = offset < 0 ? 120 + offset : offset;
            for (int i = 0; i < entryCount; i += 4) {
               int index = start + i;
               index = index >= 120 ? index - 120 : index;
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
            int graphWidth = 176 - (10 + menuFont.charsWidth("8888".toCharArray()) + 6);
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
               layout[5] = (short) ((graphWidth % columns >> 1) + layout[1] + 2 + menuFont.charsWidth("8888".toCharArray()));
               // Each column holds four plotted values.
               layout[13] = (short) (columns << 2);
               break;
            }
            int graphBottom = 208 - (45 + spriteIcon.getFrameHeight(10));
            layout[4] = (short) graphBottom;
            layout[2] = 16;
            layout[10] = (short) (19 + graphBottom);
            layout[11] = (short) (layout[10] + 3 + spriteIcon.getFrameHeight(10) + 3);
            int graphHeight = layout[4] - (6 + menuFont.height);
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
               layout[134 + i] = -1;
            }
            for (int i = 0; i < entryCount; i += 4) {
               int index = start + i;
               index = index >= 120 ? index - 120 : index;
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
               layout[134 + (i >> 2)] = (short) ((sum >> 2) * -plotHeight / maxValue + (graphTop + plotHeight));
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
            int choice = stackTop < 0 ? ListScreen.runPage(1, 3, netTexts[0].toCharArray(), textLines[6].toCharArray(), smallFont, this, 48) : 1;
            if (choice == 1 && checkRegistration() && sendRequest(requestType)) {
               subState = 1;
               return;
            }
            break;
         }
         case 1:
            if (stackTop < 0) {
               ListScreen.runPage(0, 8, null, textLines[6].toCharArray(), smallFont, this, 1);
            } else {
               ListScreen.runPage(0, 8, null, textLines[6].toCharArray(), smallFont, this, 4);
            }
            if (stackTop >= 0) {
               gameState = 1;
               subState = 0;
               requestType = -1;
               return;
            }
            break;
         default:
            return;
         }
         finishSubmit();
         gameState = 1;
         subState = 0;
         openMenu((byte) 0, (byte) 1);
         requestType = -1;
         break;
      case 9:
         switch (subState) {
         case 0: {
            yieldAfterScene();
            loadMenuFontsAndCursor();
            layout = new short[15];
            int columnWidth = spriteIcon.getFrameWidth(1);
            int rowHeight = spriteIcon.getFrameHeight(1);
            int labelWidth = spriteMenu.getSequenceWidth(3) - 10;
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
            int freeHeight = 208 - (27 + spriteIcon.getFrameHeight(10) + menuFont.height + boldFont.height + 4 + 4);
            // This uses about five sixths of the free height, in whole rows. For example,
            // freeHeight 120 and rowHeight 10 give (60 + 40) / 10 = 10 steps.
            int steps = ((freeHeight >> 1) + freeHeight / 3) / rowHeight;
            int margin = (208 - (steps * rowHeight + 13 + 14 + spriteIcon.getFrameHeight(10) + 4 + 12)) >> 1;
            layout[2] = (short) (13 + margin);
            layout[4] = (short) (steps * rowHeight);
            layout[13] = (short) (layout[2] + layout[4] + 4 + 4);
            layout[14] = (short) (layout[13] + spriteIcon.getFrameHeight(10) + 4);
            for (int i = 0; i < 4; i++) {
               // Each bar is scaled to the step count and capped at full height. topThresholds
               // entries must be non-zero.
               int bar = scores[i] * steps / topThresholds[i];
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
      TextRenderer font = highlighted ? boldNumberFont : smallNumberFont;
      // String.valueOf turns a null label into the text "null", so measuring it does not throw.
      layout[offset + 3] = (short) font.charsWidth(String.valueOf(labels[labelIndex + 0]).toCharArray());
      layout[offset + 4] = (short) font.charsWidth(String.valueOf(labels[labelIndex + 1]).toCharArray());
   }
  
  /**
   * Stores the label's pixel width in the slot after the given one, measured with the font the
   * label is drawn in.
   */
  private static void setCellLabel(int slot, int labelIndex, boolean useHighlight)
  {
    TextRenderer font = useHighlight ? boldNumberFont : smallNumberFont;
    layout[(slot + 1)] = ((short)font.charsWidth(
      String.valueOf(labels[(labelIndex + 0)]).toCharArray()));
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
    guideLines = new short[0];
    layout = new short[50];
    int columnCount = -1;int rowCount = -1;
    short columnStep;
    switch (difficulty)
    {
    case 0: 
      columnCount = randomInt(2, 4);
      rowCount = columnCount == 2 ? randomInt(2, 3) : randomInt(2, 6);
      break;
    case 1: 
      columnCount = randomInt(3, 6);
      rowCount = randomInt(3, 9);
      break;
    case 2: 
      columnCount = randomInt(4, 6);
      rowCount = randomInt(6, 12);
    }
    // Rows are raised to at least columns minus one so the link loop below can give every
    // neighbouring column pair its own row; with fewer rows its retry loop would never end.
    rowCount = columnCount - 1 < rowCount ? rowCount : columnCount - 1;
    // Columns spread over 106 pixels from x 35; e.g. three columns give step 53 and x 35, 88, 141.
    columnStep = (short)(106 / (columnCount - 1));
    short offset = 0;
    for (int i = 0; i < 6; i++)
    {
      if (i >= columnCount)
      {
        layout[(i + 0)] = 0;
      }
      else
      {
        layout[(i + 0)] = ((short)(35 + offset));
        offset = (short)(offset + columnStep);
      }
    }
    // Rows spread over 97 pixels below y 61, with up to a quarter step of jitter; e.g. three rows
    // give step 24, jitter 6 and the first row at 85.
    short rowStep = (short)(97 / (rowCount + 1));
    short rowJitter = (short)(rowStep >> 2);
    int[] rowStarts = new int[rowCount];
    short rowPos = (short)(61 + rowStep);
    for (int i = 0; i < rowCount; i++)
    {
      rowStarts[i] = rowPos;
      rowPos = (short)(rowPos + rowStep + randomInt(-rowJitter, rowJitter));
    }
    int rowIndex = 0;
    // every neighbouring pair of columns gets one row that links them
    for (int link = 0; link < columnCount - 1; link++)
    {
      int row;
      // Retries until it finds a row whose second column is still 0. A linked row stores link+1
      // there, which is never 0, so each row is claimed only once.
      do
      {
        row = randomInt(0, rowCount - 1);
      } while (layout[(8 + row * 3)] != 0);
      layout[(7 + row * 3)] = ((short)link);
      layout[(8 + row * 3)] = ((short)(link + 1));
    }
    int activeCount = rowCount * 3 + 6;
    // Each row takes three shorts from slot 6: y, first column, second column. Slots 6 to 41 hold
    // at most 12 rows, which is the largest row count drawn.
    for (int i = 6; i < 42; rowIndex++) {
      if (i < activeCount)
      {
        layout[(i + 0)] = ((short)rowStarts[rowIndex]);
        // Rows linked above keep their pair; the others get a random column and a neighbour of it.
        if (layout[(i + 2)] == 0)
        {
          layout[(i + 1)] = ((short)randomInt(0, columnCount - 1));
          int direction = randomInt(0, 1) == 0 ? -1 : 1;
          int col = direction + layout[(i + 1)];
          // An out-of-range neighbour is mirrored to the other side: column 0 going left becomes
          // 1, and the last column going right becomes the one before it.
          if (col < 0) {
            col += 2;
          } else if (col > columnCount - 1) {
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
    short startCell = (short)randomInt(0, columnCount - 1);
    layout[44] = startCell;
    layout[42] = layout[startCell];
    layout[43] = 47;
    layout[45] = findLink(startCell, 52);
    layout[46] = 0;
    layout[48] = layout[0];
    guideLines = buildPath(layout[42], (short)52, (short)0);
  }
  
  /**
   * Returns the ordinal of the first row below limit that touches the cell, counting rows from
   * slot 6. Gives -1 when an empty row slot (y 0) comes first or all 12 rows are passed.
   */
  private static short findLink(int cell, int limit)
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
    int padding = (175 - (boldFont.height + boldFont.lineGap) - (spriteGame[7].getSequenceHeight(0) + boldFont.lineGap) - (30 * height - height) - (11 * height - height) - 4) / 4;
    // >> binds after the subtraction, so this is (176 - 10 * width) >> 1; width 3 gives 73.
    layout[43] = ((short)(176 - (11 * width - width) >> 1));
    layout[44] = ((short)(22 + padding + (boldFont.height + boldFont.lineGap)));
    // Width 3 gives (176 - 87) >> 1 = 44.
    layout[45] = ((short)(176 - (30 * width - width) >> 1));
    layout[46] = ((short)(layout[44] + padding + (11 * height - height) + 4));
    layout[47] = ((short)(padding + layout[46] + (30 * height - height) + (spriteGame[7].getSequenceHeight(0) >> 1) + boldFont.lineGap));
    // The whole sum is halved, because >> binds after + and -.
    short textX = (short)(176 - (boldFont.charsWidth(textLines[105].toCharArray()) + boldFont.charsWidth(" ".toCharArray()) + spriteGame[7].getSequenceWidth(0)) >> 1);
    layout[49] = ((short)(textX + boldFont.charsWidth(textLines[105].toCharArray()) + boldFont.charsWidth(" ".toCharArray()) + (spriteGame[7].getSequenceWidth(0) >> 1)));
    layout[48] = textX;
    slideAmount = -1;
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
    // slideAmount is a percentage and -1 turns scaling off; e.g. 50 on a 30 pixel cell draws 15
    // pixels, inset by 8.
    if ((slideAmount != -1) && (useAnimation)) {
      animSize = slideAmount * animSize / 100;
    }
    g.fillRect(
      xOffset + ((cellSize >> 1) - (animSize >> 1)), 
      yOffset + slide + ((cellSize >> 1) - (animSize >> 1)), animSize, animSize);
    if (highlight)
    {
      g.setColor(0);
      g.drawRect(
        xOffset + ((cellSize >> 1) - (animSize >> 1)), 
        yOffset + slide + ((cellSize >> 1) - (animSize >> 1)), animSize - 1, animSize - 1);
    }
    if (isActive) {
      // The animated block shows the number in slot 54; other blocks show theirs from slot 25.
      smallFont.drawString(g, String.valueOf(layout[(useAnimation ? 54 : (25 + index))]), 
        xOffset + (cellSize >> 1), yOffset + slide + (cellSize >> 1), 3);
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
    if ((slideAmount != -1) && (useAnimation))
    {
      animHeight = slideAmount * animHeight / 100;
      animWidth = slideAmount * animWidth / 100;
    }
    g.fillRect(
      xOffset + (((cellSize << 1) - 1 >> 1) - (animWidth >> 1)), 
      yOffset + slide + ((cellSize >> 1) - (animHeight >> 1)), animWidth, animHeight);
    if (highlight)
    {
      g.setColor(0);
      g.drawRect(
        xOffset + (((cellSize << 1) - 1 >> 1) - (animWidth >> 1)), 
        yOffset + slide + ((cellSize >> 1) - (animHeight >> 1)), animWidth - 1, animHeight - 1);
    }
    if (isActive) {
      smallFont.drawString(g, String.valueOf(layout[(useAnimation ? 54 : (25 + index))]), 
        xOffset + cellSize, yOffset + slide + (cellSize >> 1), 3);
    }
  }
  
  private static void drawTallCell(Graphics g, int index, int xOffset, int yOffset, int cellSize, boolean isActive, boolean highlight, boolean useAnimation) {
    int slide = 0;
    if ((isActive) && (!useAnimation) && (flags[index])) {
      slide = slideOffset >> 2;
    }
    int animWidth = cellSize;
    int animHeight = (cellSize << 1) - 1;
    if ((slideAmount != -1) && (useAnimation))
    {
      animWidth = slideAmount * animWidth / 100;
      animHeight = slideAmount * animHeight / 100;
    }
    g.fillRect(
      xOffset + ((cellSize >> 1) - (animWidth >> 1)), 
      yOffset + slide + (((cellSize << 1) - 1 >> 1) - (animHeight >> 1)), animWidth, animHeight);
    if (highlight)
    {
      g.setColor(0);
      g.drawRect(
        xOffset + ((cellSize >> 1) - (animWidth >> 1)), 
        yOffset + slide + (((cellSize << 1) - 1 >> 1) - (animHeight >> 1)), animWidth - 1, 
        animHeight - 1);
    }
    if (isActive) {
      smallFont.drawString(g, String.valueOf(layout[(useAnimation ? 54 : (25 + index))]), 
        xOffset + (cellSize >> 1), yOffset + slide + cellSize, 3);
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
    boldFont.drawString(g, textLines[104], 88, layout[44] - (boldFont.height >> 1) - 
      boldFont.lineGap, 3);
    boldFont.drawString(g, textLines[105], layout[48], layout[47], 6);
    if (subState == 10) {
      spriteGame[7].drawAnimationLooped(g, layout[50], elapsedTime, layout[49], 
        layout[47], false);
    } else {
      spriteGame[7].drawSequence(g, layout[50], layout[49], layout[47], (byte)0);
    }
  }
  
  /**
   * layout[126] rises by at most one per call and only while it is below the step (3, 2, 1 by
   * difficulty). Once layout[125] minus layout[126] reaches 4 minus the step, the rise is forced;
   * before that a coin toss decides. layout[125] counts every call.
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
    byte maxSpread = (byte)(4 - step);
    short rises = layout[126];
    int spread = layout[125] - rises;
    boolean increased = false;
    if (step > rises) {
      if (maxSpread > spread) {
        if (randomInt(0, 1) == 1)
        {
          layout[126] = ((short)(layout[126] + 1));
          increased = true;
        }
      } else {
        layout[126] = ((short)(layout[126] + 1));
        increased = true;
      }
    }
    layout[125] = ((short)(layout[125] + 1));
    return increased;
  }
  
  private static int pollStep()
  {
    if (layout[125] == 4) {
      layout[125] = 0;
      layout[126] = 0;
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
      layout[(i + 2)] = ((short)xDir);
      layout[(i + 3)] = ((short)yDir);
      layout[(i + 4)] = ((short)randomInt(35, 242));
      layout[(i + 5)] = ((short)randomInt(43, 350));
    }
  }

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
            for (int cell = 0; cell < 4; cell++) {
                layout[i + cell] = -1;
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
        // Filled entries are contiguous from index 0, so entryCount is both their number and the
        // bound of the placement loop.
        int entryCount = 0;
        for (i = 0; i < 28; i += 7) {
            if (layout[i] != -1) {
                entryCount++;
            }
            for (int cell = 0; cell < 4; cell++) {
                if (layout[i + cell] != -1) {
                    layout[i + cell] = colorMap[layout[i + cell]];
                }
            }
        }
        // Stores what abstract color 0 became. Every difficulty uses 0 in its first pair.
        layout[30] = colorMap[0];
        boolean[] colorUsed = new boolean[]{false, false, false, false};
        for (i = 0; i < 28; i += 7) {
            for (int cell = 0; cell < 4; cell++) {
                if (layout[i + cell] != -1) {
                    colorUsed[layout[i + cell]] = true;
                }
            }
        }
        for (i = 0; i < 4; i++) {
            // Slots 34 to 37 flag, for each mapped color, whether any card shows it.
            layout[i + 34] = (short) (colorUsed[i] ? 1 : 0);
        }
        int cardWidth = spriteGame[1].getSequenceWidth(11);
        int heightPair = spriteGame[1].getSequenceHeight(11) + spriteGame[1].getSequenceHeight(13);
        int horizGap = (170 - (cardWidth << 1)) / 3;
        int vertGap = (175 - (heightPair << 1) - spriteGame[1].getSequenceHeight(0)) / 4;
        // Y of the sequence drawn below both card rows: three gaps, two row heights and half its
        // own height below 22. With heightPair 40, height 20 and vertGap (175 - 80 - 20) / 4 = 18,
        // it is 22 + 54 + 80 + 10 = 166.
        layout[29] = (short) (22 + vertGap + vertGap + vertGap + (heightPair << 1) + (spriteGame[1].getSequenceHeight(0) >> 1));
        for (i = 0; i < entryCount * 7; i += 7) {
            if (entryCount >= 2 && (entryCount != 3 || i != 0)) {
                int columns;
                if (entryCount == 2) {
                    columns = 1;
                } else if (entryCount != 3 || i != 0) {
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
                    layout[i + 5] = (short) ((3 - (cardWidth >> 1)) + (((4 - (i / 7)) % 2) + 1) * (horizGap + cardWidth));
                }
            } else {
                layout[i + 5] = 88;
            }
            if (entryCount != 1) {
                // With two entries, entry 0 is on the first row. With three, entry 0 sits alone
                // and centered on it. With four, entries 0 and 1 share it. Every later entry goes
                // on the second row.
                int rowFactor = i >= 1 && (i != 7 || entryCount != 4) ? 2 : 1;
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
        int spareHoriz = 176 - ((spriteGame[5].getFrameWidth(11) * 5) + 6);
        int minHoriz = spareHoriz / 6;
        int spareHoriz2 = 176 - ((letterCol * spriteGame[5].getFrameWidth(11)) + ((letterCol - 1) * minHoriz) + 6);
        int xOffset = spareHoriz2 >> 1;
        int xOffset2 = xOffset + 3;
        // In the same way, the vertical gap assumes four rows.
        int spareVert = 208 - ((spriteGame[5].getFrameHeight(11) * 4) + spriteGame[5].getSequenceHeight(0) + 22 + 11 + 6);
        int minVert = spareVert / 7;
        int spareVert2 = 208 - (((minVert + spriteGame[5].getFrameHeight(11)) * (rowCount - 1)) + (minVert * 3) + spriteGame[5].getFrameHeight(11) + spriteGame[5].getSequenceHeight(0) + 22 + 11 + 6);
        int yOffset = spareVert2 >> 1;
        int pickedColVert = yOffset + (25 + minVert);
        layout[20] = (short) minHoriz;
        layout[21] = (short) xOffset2;
        layout[22] = (short) minVert;
        layout[23] = (short) pickedColVert;
        layout[26] = (short) (25 + ((minVert + spriteGame[5].getFrameHeight(11)) * 4) + (minVert << 1) + (spriteGame[5].getSequenceHeight(0) >> 1));
        // The target cell index lies within the visible letterCol by rowCount grid.
        layout[25] = (short) randomInt(0, (letterCol * rowCount) - 1);
        int nextBase = randomInt(0, 3);
        for (int offset = 0; offset < 20; offset++) {
            // Colors stay within colCount consecutive values from nextBase, wrapping from 3 to 0.
            int color = nextBase + randomInt(0, colCount - 1);
            if (color > 3) {
                color -= 4;
            }
            layout[offset] = (short) color;
        }
        // Make sure the grid does not consist of a single color
        short first = layout[0];
        boolean differs = false;
        for (int cell = 0; cell < letterCol * rowCount; cell++) {
            if (first != layout[cell]) {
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
            spriteGame[6].drawFrame(g, (label << 2) + layout[offset + 1], layout[offset + 4] >> 1, layout[offset + 5] >> 1, (byte) 0);
        }
        // Reads slots 121 to 123, past the sprite entries, so the array must hold at least 124
        // slots.
        label = 36 + (layout[121] << 2) + layout[122];
        smallFont.drawStringInRect(g, textLines[label], 0, 24, 176, 19, 3);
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
            spriteGame[1].drawSequenceParts(g, layout[offset + 4] + 10, layout[offset + 5], layout[offset + 6], leftIndices, rightIndices, (byte) 0);
        }
        spriteGame[1].drawSequence(g, 0, 88, layout[29], (byte) 0);
        short shownTime;
        if ((shownTime = layout[33]) >= 0) {
            spriteGame[1].drawSequence(g, layout[32], 88, layout[29], (byte) 0);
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
        labels = new String[12];
        int column = 0;
        // Four five-slot rows. The fourth is only marked hidden by -1 in its width slot, and the
        // third uses the highlight font.
        for (int idx = 0; idx < 20; idx += 5) {
            fillSumRow(idx, column, column == 2, idx >= 15);
            column++;
        }
        layout[23] = (short) smallNumberFont.charsWidth("?".toCharArray());
        layout[24] = (short) boldNumberFont.charsWidth("?".toCharArray());
        layout[20] = 0;
        layout[22] = -1;
        slideOffset = 0;
    }

    private void buildSmallRows() {
        layout = new short[15];
        labels = new String[8];
        int column = 0;
        // Four two-slot rows: the result, then the width of the expression label, or -1 for the
        // hidden fourth row.
        for (int idx = 0; idx < 8; idx += 2) {
            fillProductRow(idx, column, column == 2, idx >= 6);
            column++;
        }
        layout[10] = (short) smallNumberFont.charsWidth("?".toCharArray());
        layout[11] = (short) boldNumberFont.charsWidth("?".toCharArray());
        layout[13] = (short) smallNumberFont.charsWidth("888".toCharArray());
        layout[14] = (short) boldNumberFont.charsWidth("888".toCharArray());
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
        if (pickCount == -1) {
            pickCount = minPicks;
        } else {
            pickCount = pickCount > maxPicks ? maxPicks : pickCount;
            pickCount = pickCount < minPicks ? minPicks : pickCount;
        }
        int count = pickCount * 2;
        int nextBase = randomInt(0, 3);
        int i = 0;
        while (i < 20) {
            if (i < count) {
                // Each item takes two slots, a color and then 0. Colors come from colorSpread + 1
                // consecutive values, so difficulty 2 can use all four.
                layout[i + 0] = (short) ((nextBase + randomInt(0, colorSpread)) % 4);
                layout[i + 1] = 0;
            } else {
                layout[i + 0] = -1;
            }
            i += 2;
        }
        layout[22] = (short) (count / 2);
        layout[21] = 0;
        layout[20] = 0;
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
        labels[ci + 0] = String.valueOf(aVal);
        labels[ci + 1] = new StringBuffer().append(bVal).append("=").append(layout[base + 2]).toString();
        labels[ci + 2] = "?";
        TextRenderer font = highlight ? boldNumberFont : smallNumberFont;
        layout[base + 3] = (short) font.charsWidth(String.valueOf(labels[ci + 0]).toCharArray());
        layout[base + 4] = (short) font.charsWidth(String.valueOf(labels[ci + 1]).toCharArray());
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
                opSign = new StringBuffer().append(opSign).append("+").toString();
                result = (short) (values[0] + values[1]);
                break;
            case 1:
                opSign = new StringBuffer().append(opSign).append("x").toString();
                result = (short) (values[0] * values[1]);
                break;
            case 2:
                opSign = new StringBuffer().append(opSign).append("-").toString();
                result = (short) (values[0] - values[1]);
                break;
            case 3:
                opSign = new StringBuffer().append(opSign).append("/").toString();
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
                    expr = new StringBuffer().append(vA).append("+").append(vB).toString();
                    break;
                case 1:
                    // vA runs from the value up to 99, so vB is never negative. Every operand
                    // reaching here is at most 99.
                    vA = randomInt(values[targetSlot], 99);
                    vB = vA - values[targetSlot];
                    expr = new StringBuffer().append(vA).append("-").append(vB).toString();
                    break;
            }
            if (targetSlot == 1) {
                labels[ci + 0] = new StringBuffer().append(values[0]).append(opSign).append("(").append(expr).append(")").toString();
            } else {
                labels[ci + 0] = new StringBuffer().append("(").append(expr).append(")").append(opSign).append(values[1]).toString();
            }
        } else {
            labels[ci + 0] = new StringBuffer().append(values[0]).append(opSign).append(values[1]).toString();
        }
        labels[ci + 0] = new StringBuffer().append(labels[ci + 0]).append("=").toString();
        labels[ci + 1] = "?";
        TextRenderer font = highlight ? boldNumberFont : smallNumberFont;
        layout[base + 1] = (short) font.charsWidth(String.valueOf(labels[ci + 0]).toCharArray());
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

    // Copies guideLines into an array grown by one four-slot entry
    private static short[] buildPath(short position, short start, short direction) {
        short[] grown = new short[guideLines.length + 4];
        for (int i = 0; i < guideLines.length; i++) {
            grown[i] = guideLines[i];
        }
        // The entry holds the start, the end, the position and direction. The end slot stays
        // 0 until setLastCell fills it. The caller must store the returned array back.
        grown[(guideLines.length + 4) - 4] = start;
        grown[(guideLines.length + 4) - 1] = direction;
        grown[(guideLines.length + 4) - 2] = position;
        return grown;
    }

    private static void setLastCell(short end) {
        // Writes the end slot of the last four-slot entry, so guideLines must already hold
        // one entry.
        guideLines[(guideLines.length - 4) + 1] = end;
    }

    // Moves the walker along the current link, then picks the next link at each node.
    private static void updateWalker() {
        short direction;
        if ((direction = layout[46]) == 0) {
            short nextY = (short) (layout[43] + 10);
            short link;
            short targetY = (link = layout[45]) != -1 ? layout[6 + link * 3] : (short) (170 + smallNumberFont.height + spriteGame[0].getFrameWidth(2));
            if (nextY < targetY) {
                layout[43] = nextY;
                return;
            }
            if (targetY == 170 + smallNumberFont.height + spriteGame[0].getFrameWidth(2)) {
                elapsedTime = 0L;
                layout[49] = 0;
                subState = 11;
                if (layout[42] == layout[48]) {
                    correctAnswers++;
                    return;
                }
                mistakes++;
                return;
            }
            setLastCell(targetY);
            layout[43] = targetY;
            short fromNode = layout[44];
            short toNode = layout[7 + 3 * link];
            if (fromNode == toNode) {
                toNode = layout[8 + 3 * link];
            }
            layout[44] = toNode;
            short newDirection = (short) (fromNode > toNode ? 2 : 1);
            layout[46] = newDirection;
            guideLines = buildPath(layout[43], layout[fromNode], newDirection);
        } else {
            short node = layout[44];
            int nextX = direction == 2 ? layout[42] - 10 : layout[42] + 10;
            short nodeX = layout[node];
            if (direction == 2 && nextX <= nodeX || direction == 1 && nextX >= nodeX) {
                setLastCell(nodeX);
                layout[42] = nodeX;
                layout[45] = findLink(node, layout[43]);
                layout[46] = 0;
                guideLines = buildPath(layout[42], layout[43], (short) 0);
                return;
            }
            layout[42] = (short) nextX;
        }
    }

    private static void advanceIntro(int steps) {
        splashTimer = elapsedTime;
        introStep += steps;
    }

    private void askSound() {
        if (1 == ListScreen.runPage(1, subState >= 1 ? 9 : 3, String.valueOf(textLines[58]).toCharArray(), textLines[4].toCharArray(), smallFont, this, 48)) {
            Mid.soundOn = true;
            return;
        }
        Mid.soundOn = false;
        SoundManager.getInstance();
        SoundManager.stop(SoundManager.getCurrentPlayer());
    }

    private void updateIntro() {
        switch (introStep) {
            case 0:
                loadSplashImages();
                advanceIntro(1);
                return;
            case 1:
                if (painted && elapsedTime - splashTimer > 1000L) {
                    if (Mid.skipIntro) {
                        advanceIntro(1);
                        return;
                    }
                    advanceIntro(2);
                    return;
                }
                break;
            case 2:
                splashStep += 1802;
                if (splashStep >> 10 > logoDrawX && splashStep >> 10 > logoDrawY) {
                    advanceIntro(1);
                    splashStep = 0;
                    return;
                }
                break;
            case 3:
                if (painted && elapsedTime - splashTimer > 100L && splashStep < 8) {
                    splashStep++;
                    splashTimer = elapsedTime;
                }
                if (Mid.skipIntro) {
                    if (splashStep >= 8 && elapsedTime - splashTimer > 1000L) {
                        advanceIntro(1);
                        return;
                    }
                    break;
                }
                if (splashStep >= 8) {
                    advanceIntro(3);
                    return;
                }
                break;
            case 4:
                if (painted && elapsedTime - splashTimer > 100L) {
                    advanceIntro(1);
                    return;
                }
                break;
            case 5:
                if (painted && elapsedTime - splashTimer > 100L) {
                    advanceIntro(1);
                    return;
                }
                break;
            case 6:
                if (painted && elapsedTime - splashTimer > 100L) {
                    advanceIntro(1);
                    return;
                }
                break;
            case 7:
                loadCoreAssets();
                loadMenuAssets();
                resetGame();
                if (Mid.languageIndex != -1) {
                    loadLanguage(Mid.languageIndex);
                    ListScreen.runPage(0, 3, String.valueOf(textLines[89]).toCharArray(), textLines[107].toCharArray(), smallFont, this, 1);
                    openMenu((byte) 0, (byte) 1);
                    askSound();
                } else {
                    Mid.languageIndex = 0;
                    loadLanguage(Mid.languageIndex);
                    openMenu((byte) 3, (byte) 1);
                }
                if (menuId == 0) {
                    gameState = 7;
                    subState = 0;
                    elapsedTime = 0L;
                } else {
                    gameState = 1;
                    subState = 0;
                }
                elapsedTime = 0L;
                break;
            default:
                break;
        }
    }

    public final void openMenu(byte newMenuId, byte flags) {
        // flag 4 keeps the current menu on the stack so it can be returned to
        if ((flags & 4) == 4) {
            pushMenu();
        } else {
            stackTop = -1;
        }
        selectedIndex = 0;
        firstVisible = 0;
        menuId = newMenuId;
        currentMenu = menuItems[newMenuId];
        menuFlags = flags;
        layoutMenu();
    }

    private void popMenu() {
        firstVisible = positionStack[stackTop] >> 4;
        selectedIndex = positionStack[stackTop] & 0xf;
        if (menuId == 12) {
            level = -1;
        }
        menuId = menuIdStack[stackTop];
        currentMenu = menuItems[menuIdStack[stackTop]];
        menuFlags = menuFlagsStack[stackTop];
        layoutMenu();
        stackTop--;
    }

    private void layoutMenu() {
        visibleRows = 5;
        if (visibleRows > currentMenu.length) {
            visibleRows = currentMenu.length;
        }
        menuTop = 18 + (171 - (visibleRows * 26 + 10 + 10) >> 1);
        updateLastVisible();
    }

    private void pushMenu() {
        stackTop++;
        menuIdStack[stackTop] = menuId;
        menuFlagsStack[stackTop] = menuFlags;
        // first visible row in the high nibble, cursor in the low nibble
        positionStack[stackTop] = (byte) (firstVisible << 4);
        positionStack[stackTop] = (byte) (positionStack[stackTop] | selectedIndex & 0xf);
    }

    private void updateLastVisible() {
        lastVisible = (firstVisible + visibleRows - 1 < currentMenu.length ? firstVisible + visibleRows : currentMenu.length) - 1;
    }

    private static void loadSoundIds() {
        // The first call creates the player slots that load fills.
        SoundManager.getInstance();
        trackIds[0] = SoundManager.load("mm.mid");
        trackIds[1] = SoundManager.load("mg.mid");
        trackIds[2] = SoundManager.load("ule.mid");
        trackIds[3] = SoundManager.load("to.mid");
        trackIds[4] = SoundManager.load("nr.mid");
        trackIds[5] = SoundManager.load("gg.mid");
        trackIds[6] = SoundManager.load("bg.mid");
    }

    public static void playTrack(int track) {
        boolean restart = true;
        // a finished track only restarts when another one is queued
        if (currentTrack != -1 && trackTime > trackLengths[currentTrack]) {
            currentTrack = -1;
            restart = loopTrack != -1;
        }
        if (!Mid.soundOn) {
            trackTime = 0L;
            return;
        }
        if (currentTrack != track || trackTime == 0L && Mid.soundOn) {
            if (restart) {
                SoundManager.getInstance().play(trackIds[track]);
            }
            trackTime = 0L;
            currentTrack = track;
        }
        if (Mid.soundOn) {
            trackTime += 40L;
        }
    }

    public final void keyPressed(int keyCode) {
        keyMap.pressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyMap.released(keyCode);
    }

    private void handleKeyInput() {
        if (keyMap == null) {
            return;
        }
        char key = keyMap.nextKey();
        switch (keyMap.eventType) {
            case 0:
                // the direction and fire keys stand for the digit keys 2, 8, 4, 6 and 5
                if (gameState != 2 && subState != 9 || 5 == level || 4 == level || level == 1 || level == 2) {
                    if (key == '\u0005') {
                        key = '2';
                    } else if (key == '\u0006') {
                        key = '8';
                    } else if (key == '\u0003') {
                        key = '4';
                    } else if (key == '\u0004') {
                        key = '6';
                    } else if (key == '\u0002' || key == '\0') {
                        key = '5';
                    }
                }
                checkCheatCode(key);
                handleKey(key);
                break;
            case 1:
                scrollKey = -1;
                break;
            default:
                return;
        }
        keyMap.eventType = -100;
    }

    private void handleKey(char key) {
        switch (gameState) {
            case 1:
                handleMenuKey(key);
                return;
            case 2:
                if (subState >= 4 && key == '\u0001') {
                    openMenu(challengeType == 0 ? (byte) 15 : (byte) 14, (byte) 1);
                    previousState = subState;
                    gameState = 1;
                    subState = 1;
                }
                if (subState == 9 && cheatActive) {
                    int digit;
                    if ((digit = key - 48) == 2) {
                        timeUsed = timeLimit + 1;
                        correctAnswers = 30;
                    }
                    if (digit == 4) {
                        timeUsed = timeLimit + 1;
                        correctAnswers = 5;
                    }
                }
                switch (level) {
                    case 0:
                        if (subState == 9) {
                            int digit;
                            if ((digit = key - 48) >= 1 && digit <= 9 && digit <= countFilledCells()) {
                                layout[48] = layout[digit - 1];
                                subState = 10;
                            }
                            return;
                        }
                        break;
                    case 1:
                        if (subState == 9) {
                            int digit;
                            if ((digit = key - 48) % 2 == 0 && digit > 0) {
                                int choice = (digit >> 1) - 1;
                                layout[33] = 0;
                                if (layout[34 + choice] == 1) {
                                    layout[32] = (short) (choice + 1);
                                    if (layout[30] == choice) {
                                        layout[31] = 0;
                                        correctAnswers++;
                                    } else {
                                        mistakes++;
                                        layout[31] = 1;
                                    }
                                    subState = 10;
                                    elapsedTime = 0L;
                                    break;
                                }
                                layout[32] = (short) (choice + 5);
                            }
                            return;
                        }
                        break;
                    case 2:
                        if (subState == 9) {
                            int digit;
                            if ((digit = key - 48) % 2 == 0 && digit > 0) {
                                int next;
                                int row = (next = layout[20] + 2) > 3 ? next - 4 : next;
                                int base = 5 * row;
                                int labelBase = row * 3;
                                boolean right = false;
                                switch (key) {
                                    case '2':
                                        labels[labelBase + 2] = "x";
                                        right = layout[base + 0] * layout[base + 1] == layout[base + 2];
                                        layout[21] = 1;
                                        break;
                                    case '4':
                                        labels[labelBase + 2] = "+";
                                        right = layout[base + 0] + layout[base + 1] == layout[base + 2];
                                        layout[21] = 4;
                                        break;
                                    case '6':
                                        labels[labelBase + 2] = "-";
                                        right = layout[base + 0] - layout[base + 1] == layout[base + 2];
                                        layout[21] = 2;
                                        break;
                                    case '8':
                                        labels[labelBase + 2] = "/";
                                        right = layout[base + 0] / layout[base + 1] == layout[base + 2];
                                        layout[21] = 3;
                                        break;
                                    default:
                                        break;
                                }
                                layout[base + 0] = right ? (short) -2 : (short) -3;
                                if (right) {
                                    correctAnswers++;
                                } else {
                                    mistakes++;
                                }
                                slideOffset = 0;
                                subState = 10;
                                elapsedTime = 0L;
                                layout[22] = 0;
                            }
                            return;
                        }
                        break;
                    case 3:
                        if (subState == 9) {
                            int digit = key - 48;
                            int next;
                            int row;
                            int labelIndex = (row = (next = layout[8] + 2) > 3 ? next - 4 : next) * 2;
                            short typed;
                            short current;
                            if (digit >= 0 && digit <= 9 && (current = (typed = layout[9]) < 0 ? (short) 0 : typed) < 100) {
                                layout[9] = (short) (current * 10 + digit);
                                labels[labelIndex + 1] = String.valueOf(layout[9]);
                                elapsedTime = 0L;
                            }
                        }
                        break;
                    case 4:
                        if (subState == 9) {
                            int digit;
                            if ((digit = key - 48) % 2 == 0 && digit > 0) {
                                int arrow = -1;
                                switch (digit) {
                                    case 2:
                                        arrow = 0;
                                        break;
                                    case 4:
                                        arrow = 3;
                                        break;
                                    case 6:
                                        arrow = 1;
                                        break;
                                    case 8:
                                        arrow = 2;
                                        break;
                                    default:
                                        break;
                                }
                                if (arrow == layout[layout[21] * 2]) {
                                    if (layout[22] == layout[21] + 1) {
                                        layout[26] = 0;
                                        correctAnswers++;
                                        pickCount++;
                                        subState = 10;
                                    }
                                } else {
                                    mistakes++;
                                    pickCount--;
                                    layout[26] = 1;
                                    subState = 10;
                                }
                                layout[21]++;
                                if (layout[21] - layout[20] >= 4) {
                                    layout[20]++;
                                    slideOffset = layout[23] + 35 << 8;
                                }
                                if (layout[22] == layout[21]) {
                                    layout[20]--;
                                    slideOffset = 0;
                                } else if (layout[22] + 1 == layout[21]) {
                                    layout[21]--;
                                    layout[20]--;
                                    subState = 10;
                                    for (int i = 0; i < 20; i += 2) {
                                        layout[i + 1] = 0;
                                    }
                                    slideOffset = 0;
                                }
                                elapsedTime = 0L;
                                layout[24] = (short) arrow;
                                layout[25] = 0;
                            }
                            return;
                        }
                        break;
                    case 5:
                        if (subState == 9) {
                            int digit;
                            if ((digit = key - 48) % 2 == 0 && digit > 0) {
                                int arrow = -1;
                                switch (digit) {
                                    case 2:
                                        layout[27] = 1;
                                        arrow = 0;
                                        break;
                                    case 4:
                                        layout[27] = 4;
                                        arrow = 3;
                                        break;
                                    case 6:
                                        layout[27] = 2;
                                        arrow = 1;
                                        break;
                                    case 8:
                                        layout[27] = 3;
                                        arrow = 2;
                                        break;
                                    default:
                                        break;
                                }
                                layout[28] = 0;
                                if (arrow == layout[layout[25]]) {
                                    layout[29] = 0;
                                    correctAnswers++;
                                } else {
                                    mistakes++;
                                    layout[29] = 1;
                                }
                                subState = 10;
                                elapsedTime = 0L;
                            }
                            return;
                        }
                        break;
                    case 6:
                        if (subState == 9) {
                            int digit;
                            if ((digit = key - 48) > 0 && digit <= 9) {
                                layout[124] = (short) digit;
                                if (layout[123] == digit) {
                                    layout[123] = -1;
                                    correctAnswers++;
                                } else {
                                    layout[123] = -2;
                                    mistakes++;
                                }
                                elapsedTime = 0L;
                                subState = 10;
                            }
                            return;
                        }
                        break;
                    case 7:
                        if (subState == 9) {
                            short digit = (short) (key - 48);
                            int cells = layout[38] * layout[39];
                            boolean found = false;
                            for (int i = 0; i < cells; i++) {
                                if (layout[i + 25] == digit) {
                                    if (layout[i] == 1) {
                                        found = true;
                                    } else if (layout[i] == 2) {
                                        found = true;
                                        layout[i + 1] = -3;
                                    } else if (layout[i] == 3) {
                                        found = true;
                                        layout[i + layout[38]] = -3;
                                    }
                                    if (found) {
                                        layout[50]--;
                                        layout[53] = layout[i];
                                        layout[i] = -3;
                                        layout[54] = layout[i + 25];
                                        settlePieces(layout, 0, layout[38], layout[39], true);
                                        layout[52] = (short) i;
                                        subState = 10;
                                        elapsedTime = 0L;
                                        slideAmount = 120;
                                        slideOffset = -120;
                                        return;
                                    }
                                }
                            }
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (subState == 2) {
                    if (challengeType == 1) {
                        if (updateBestScore()) {
                            ListScreen.runPage(0, 7, String.valueOf(textLines[44]).toCharArray(), null, smallFont, this, 1);
                        }
                        if (layout[6] != -1) {
                            ListScreen.runPage(0, 3,
                                    new StringBuffer().append(String.valueOf(textLines[61]))
                                    .append(String.valueOf(textLines[63 + level])).toString().toCharArray(), null, smallFont, this, 1);
                            unlocked[level * 3 + layout[6]] = true;
                        }
                        resetGame();
                        level = -1;
                        gameState = 1;
                        subState = 0;
                        openMenu((byte) 0, (byte) 1);
                    } else if (challengeType == 0) {
                        int slot = level >> 1;
                        scores[slot] = (short) lastScore;
                        if (dailyState == 2 && updateBestScore()) {
                            ListScreen.runPage(0, 7, String.valueOf(textLines[44]).toCharArray(), null, smallFont, this, 1);
                        }
                        if (level >= 6) {
                            if (dailyState == 2) {
                                int reference;
                                if (historyCount > 0 && (reference = history[historyHead << 2] + history[(historyHead << 2) + 1] + history[(historyHead << 2) + 2] + history[(historyHead << 2) + 3] >> 2) > 0) {
                                    int average;
                                    int percent = (average = scores[0] + scores[1] + scores[2] + scores[3] >> 2) * 100 / reference;
                                    int message = percent >= 125 ? 82 : percent >= 110 ? 83 : percent >= 100 ? 84 : percent >= 85 ? 85 : 86;
                                    ListScreen.runPage(0, 3, String.valueOf(textLines[message]).toCharArray(), null, smallFont, this, 1);
                                }
                                advanceHistory();
                                gameState = 9;
                                subState = 0;
                            } else {
                                resetGame();
                                level = -1;
                                gameState = 1;
                                subState = 0;
                                openMenu((byte) 0, (byte) 1);
                            }
                        } else {
                            startDailyChallenge();
                        }
                    }
                    writeSaveData();
                    return;
                }
                break;
            case 5:
                if (key == '\u0001') {
                    gameState = 1;
                    subState = 0;
                    return;
                }
                if (key == '8' && slideOffset != -100) {
                    scrollKey = 2;
                    return;
                }
                if (key == '2' && slideOffset != -100) {
                    scrollKey = 1;
                    return;
                }
                break;
            case 6:
                if (subState > 0) {
                    if (key == '4') {
                        subState--;
                        subState = subState < 2 ? (byte) 7 : subState;
                        return;
                    }
                    if (key == '6') {
                        subState++;
                        subState = subState > 7 ? (byte) 2 : subState;
                        return;
                    }
                    if (level == -1 && key == '\u0001') {
                        releaseGame();
                        layout = null;
                        resetGame();
                        gameState = 1;
                        subState = 0;
                        return;
                    }
                    if (level != -1 && key == '5') {
                        level = -1;
                        releaseGame();
                        layout = null;
                        resetGame();
                        if (dailyState == 2) {
                            // grant the first award of this kind not yet earned
                            for (int i = 0; i < 4; i++) {
                                if (!unlocked[i * 6 + 3]) {
                                    short game = (short) ((i << 1) + 1);
                                    unlocked[i * 6 + 3] = true;
                                    ListScreen.runPage(0, 3,
                                            new StringBuffer().append(textLines[59]).append(textLines[63 + game]).toString()
                                            .toCharArray(), null, smallFont, this, 1);
                                    writeSaveData();
                                    break;
                                }
                            }
                        }
                        if (Mid.showEnding) {
                            gameState = 8;
                            subState = 0;
                            requestType = 1;
                        } else {
                            gameState = 1;
                            subState = 0;
                        }
                        openMenu((byte) 0, (byte) 1);
                        return;
                    }
                }
                break;
            case 7:
                if (subState == 1) {
                    startGame();
                    return;
                }
                break;
            case 9:
                if (key == '5') {
                    showResults();
                    gameState = 6;
                    subState = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

	private void handleMenuKey(char key) {
		switch (key) {
		case '\0':
		case '\u0002':
		case '5':
			executeCommand(currentMenu[selectedIndex]);
			break;
		case '\u0001':
			if (stackTop >= 0) {
				popMenu();
				return;
			}
			break;
		case '\u0003':
		case '4':
			if (cheatActive) {
				for (int i = 0; i < 24; i++) {
					unlocked[i] = true;
				}
				return;
			}
			break;
		case '\u0004':
		case '6':
			if (cheatActive) {
				for (int i = 0; i < 24; i += 3) {
					unlocked[i] = true;
				}
				return;
			}
			break;
		case '\u0005':
		case '2':
			selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : 0;
			if (selectedIndex <= firstVisible) {
				firstVisible = firstVisible - 1 >= 0 ? firstVisible - 1 : 0;
				updateLastVisible();
				return;
			}
			break;
		case '\u0006':
		case '8':
			selectedIndex = selectedIndex + 1 < currentMenu.length ? selectedIndex + 1 : currentMenu.length - 1;
			if (selectedIndex >= lastVisible && currentMenu.length > lastVisible + 1) {
				firstVisible = firstVisible + 1 < currentMenu.length - visibleRows ? firstVisible + 1
						: currentMenu.length - visibleRows;
				updateLastVisible();
				return;
			}
			break;
		default:
			break;
		}
	}

	private void startDailyChallenge() {
		int half = level >> 1;
		int group = half < 0 ? 0 : half + 1;
		level = unlocked[group * 6 + 3] ? (group << 1) + randomInt(0, 1) : group << 1;
		// the hardest unlocked difficulty of the chosen level
		for (int i = 2; i >= 0; i--) {
			if (unlocked[level * 3 + i]) {
				difficulty = i;
				break;
			}
		}
		topThresholds[group] = (short) getThreshold(true);
		initGrid(true);
		gameState = 3;
		stateFlag = 2;
		pendingState = 1;
	}

	private void executeCommand(int command) {
		if (menuId == 3) {
			selectItem(selectedIndex);
			if (stackTop < 0) {
				ListScreen.runPage(0, 3, String.valueOf(textLines[89]).toCharArray(), textLines[107].toCharArray(),
						smallFont, this, 1);
				askSound();
				gameState = 7;
				subState = 0;
				elapsedTime = 0L;
				return;
			}
			popMenu();
			return;
		}
		switch (command) {
		case 1:
			openMenu((byte) 1, (byte) 5);
			return;
		case 2:
			openMenu((byte) 2, (byte) 5);
			return;
		case 3:
			openMenu((byte) 3, (byte) 5);
			return;
		case 4:
			askSound();
			return;
		case 5:
			openMenu((byte) 5, (byte) 5);
			return;
		case 6:
			openMenu((byte) 6, (byte) 5);
			for (int i = 0; i < scores.length; i++) {
				scores[i] = 0;
			}
			return;
		case 7:
			challengeType = 1;
			openMenu((byte) 7, (byte) 5);
			return;
		case 8:
		case 9:
		case 10:
		case 11:
			openMenu((byte) (8 + selectedIndex), (byte) 5);
			return;
		case 13:
			openMenu((byte) 13, (byte) 5);
			return;
		case 14:
			try {
				if (ListScreen.runPage(1, 3, String.valueOf(textLines[30]).toCharArray(), textLines[0].toCharArray(),
						smallFont, this, 5) == 1) {
					openPurchasePage();
					break;
				}
				openMenu((byte) 0, (byte) 1);
				return;
			} catch (Exception e) {
				openMenu((byte) 0, (byte) 1);
				return;
			}
		case 15:
			ListScreen.runPage(0, 3, new StringBuffer().append(String.valueOf(textLines[88])).append("V.")
					.append(Mid.version).append(String.valueOf(textLines[25])).toString().toCharArray(),
					textLines[15].toCharArray(), smallFont, this, 4);
			return;
		case 16:
			if (subState == 1) {
				int answer = 1;
				if (challengeType == 0 && dailyState == 2 && (answer = ListScreen.runPage(1, 9,
						String.valueOf(textLines[78]).toCharArray(), "".toCharArray(), smallFont, this, 48)) == 1) {
					dailyState = 1;
				}
				if (answer == 1) {
					resetGame();
					clearBoard();
					Session.switchGame(frameCounter, 0, 0, 0, -1);
					level = -1;
					gameState = 1;
					subState = 0;
					stackTop = -1;
					openMenu((byte) 0, (byte) 1);
				}
				return;
			}
			Session.switchGame(frameCounter, 0, 0, 0, -1);
			gameRunning = false;
			Mid.running = false;
			ScreenManager.show(ScreenManager.current());
			ScreenManager.getInstance().activate();
			break;
		case 17:
			if (1 == ListScreen.runPage(1, 3, String.valueOf(textLines[62]).toCharArray(), textLines[17].toCharArray(),
					smallFont, this, 5)) {
				Session.switchGame(frameCounter, 0, 0, 0, -1);
				for (int i = 0; i < scores.length; i++) {
					scores[i] = 0;
				}
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int year = calendar.get(Calendar.YEAR);
				stackTop = -1;
				// the daily challenge of today was already started
				if (lastDay == day && lastYear == year && lastMonth == month) {
					challengeType = 0;
					startDailyChallenge();
					dailyState = 1;
					return;
				}
				if (historyHead == 0 && historyCount == 1) {
					ListScreen.runPage(0, 3, String.valueOf(textLines[47]).toCharArray(), null, smallFont, this, 1);
				}
				lastDay = (short) day;
				lastYear = (short) year;
				lastMonth = (short) month;
				challengeType = 0;
				dailyState = 2;
				writeSaveData();
				startDailyChallenge();
				return;
			}
			popMenu();
			return;
		case 21:
			gameState = 8;
			subState = 0;
			requestType = 3;
			return;
		case 22:
			gameState = 8;
			subState = 0;
			requestType = 1;
			return;
		case 23:
			ListScreen.runPage(0, 1, textLines[24].toCharArray(), textLines[23].toCharArray(), boldFont, this, 4);
			return;
		case 26:
			subState = previousState;
			gameState = 2;
			return;
		case 31:
		case 32:
		case 33:
			if (!unlocked[level * 3 + selectedIndex]) {
				ListScreen.runPage(0, 1, String.valueOf(textLines[45]).toCharArray(), null, smallFont, this, 4);
				return;
			}
			difficulty = command - 31;
			initGrid(true);
			Session.switchGame(frameCounter, 0, 0, 0, -1);
			gameState = 3;
			stateFlag = 2;
			pendingState = 1;
			stackTop = -1;
			return;
		case 34:
			gameState = 3;
			initGrid(true);
			stateFlag = 6;
			pendingState = 0;
			return;
		case 35:
			gameState = 3;
			initGrid(true);
			stateFlag = 5;
			pendingState = 0;
			return;
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
			level = command - 63;
			if (unlocked[level * 3]) {
				openMenu((byte) 12, (byte) 5);
				return;
			}
			level = -1;
			ListScreen.runPage(0, 1, String.valueOf(textLines[46]).toCharArray(), null, smallFont, this, 4);
			return;
		case 80:
			gameState = 3;
			initGrid(true);
			stateFlag = 5;
			pendingState = 1;
			return;
		case 87:
			initGrid(true);
			gameState = 3;
			stateFlag = 2;
			pendingState = 0;
			return;
		default:
			break;
		}
	}

	/**
	 * Packs the 24 unlock flags into 4 bytes of 6 bits each.
	 */
	private static byte[] packUnlocked() {
		byte[] packed = new byte[4];
		int index = 0;
		for (int i = 0; i < 4; i++) {
			packed[i] = (byte) (((unlocked[index] ? 1 : 0) << 5) + ((unlocked[index + 1] ? 1 : 0) << 4)
					+ ((unlocked[index + 2] ? 1 : 0) << 3) + ((unlocked[index + 3] ? 1 : 0) << 2)
					+ ((unlocked[index + 4] ? 1 : 0) << 1) + (unlocked[index + 5] ? 1 : 0));
			index += 6;
		}
		return packed;
	}

	private void checkCheatCode(char key) {
		if (key == cheatCode[enterCodeCounter]) {
			enterCodeCounter++;
			if (enterCodeCounter != cheatCode.length) {
				return;
			}
			cheatActive = !cheatActive;
		}
		enterCodeCounter = 0;
	}

	public final void gameLoop() {
		keyMap.reset();
		animTime = System.currentTimeMillis();
		frameAccumulator = 0;
		gameRunning = true;
		while (gameRunning) {
			needsRepaint = false;
			int accumulated = (int) (frameAccumulator + frameDelta());
			// one update per 40 ms of elapsed time
			while (true) {
				frameAccumulator = accumulated;
				if (frameAccumulator <= 40 || !gameRunning) {
					break;
				}
				needsRepaint = true;
				advance();
				accumulated = frameAccumulator - 40;
			}
			if (needsRepaint) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		keyMap.reset();
		Session.switchGame(frameCounter, 0, 0, 0, -1);
		frameCounter = 0;
	}

	public static long frameDelta() {
		long now = System.currentTimeMillis();
		long delta = now - animTime;
		animTime = now;
		totalTime += delta;
		if (delta > 2000L) {
			Mid.onLongPause();
		}
		if (delta < 80L) {
			return delta;
		}
		return 80L;
	}

	/**
	 * Replaces palette entries in the PLTE chunk of PNG data and updates the chunk CRC.
	 * Each color row holds the palette index and its red, green and blue values.
	 */
	public static boolean recolorPng(byte[] png, short[][] colors) {
		int offset = 8;
		while (true) {
			if (offset >= png.length) {
				return false;
			}
			int length = (png[offset] << 24) + (png[offset + 1] << 16) + (png[offset + 2] << 8) + (png[offset + 3] & 0xff);
			if (png[offset + 4] == 80 && png[offset + 5] == 76 && png[offset + 6] == 84 && png[offset + 7] == 69) {
				int palette = offset + 8;
				for (int i = 0; i < colors.length; i++) {
					int pos = palette + colors[i][0] * 3;
					png[pos] = (byte) (colors[i][1] & 0xff);
					png[pos + 1] = (byte) (colors[i][2] & 0xff);
					png[pos + 2] = (byte) (colors[i][3] & 0xff);
				}
				long crc = crc32(png, offset + 4, length + 4);
				int crcPos = offset + 8 + length;
				png[crcPos] = (byte) ((crc & ~0xffffffL) >> 24);
				png[crcPos + 1] = (byte) ((crc & 0xff0000L) >> 16);
				png[crcPos + 2] = (byte) ((crc & 0xff00L) >> 8);
				png[crcPos + 3] = (byte) (crc & 0xffL);
				return true;
			}
			offset = offset + 8 + length + 4;
		}
	}

	private static long crc32(byte[] data, int start, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int value = n;
				int bit = 8;
				while (--bit >= 0) {
					if ((value & 1) != 0) {
						value = 0xedb88320 ^ value >>> 1;
						continue;
					}
					value >>>= 1;
				}
				crcTable[n] = value;
			}
		}
		int crc = -1;
		while (--length >= 0) {
			crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >>> 8;
		}
		return ~crc & 0xffffffffL;
	}

	/**
	 * Splits the text at the separator; empty parts become null.
	 */
	public static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int index = text.indexOf(separator);
		while (index >= 0) {
			String part = text.substring(start, index);
			if (part.equals("")) {
				part = null;
			}
			parts.addElement(part);
			start = index + 1;
			index = text.indexOf(separator, start);
		}
		String part = text.substring(start, text.length());
		if (part.equals("")) {
			part = null;
		}
		parts.addElement(part);
		String[] result = new String[parts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) parts.elementAt(i);
		}
		return result;
	}

	private void writeRequest(byte type, DataOutputStream stream) throws IOException {
		stream.writeByte(type);
		Session.prepare();
		Session.writeHeader(stream);
		stream.writeByte(5);
		stream.write(Mid.encodeString(Mid.clientId));
		stream.write(Mid.encodeString(Mid.version));
		short dailyTotal = 0;
		for (int i = 0; i < 4; i++) {
			dailyTotal += scores[i];
		}
		stream.writeShort(dailyTotal);
		for (int i = 0; i < 8; i++) {
			stream.writeShort(bestScores[i]);
		}
		stream.write(packUnlocked());
	}

	private boolean readRanking(ByteArrayInputStream stream) throws IOException {
		DataInputStream input = new DataInputStream(stream);
		byte count = input.readByte();
		if (count == 0) {
			rankEntries = new ListScreen.Entry[0];
		}
		if (count != 0) {
			playerRank = input.readInt();
			rankEntries = new ListScreen.Entry[count];
			for (int i = 0; i < rankEntries.length; i++) {
				rankEntries[i] = new ListScreen.Entry();
				rankEntries[i].rank = input.readInt();
				rankEntries[i].name = Mid.readString(stream);
				byte[] code = new byte[3];
				input.read(code);
				rankEntries[i].label = new String(code);
				rankEntries[i].score = input.readInt();
			}
		}
		return true;
	}

	private int showQuestion(String text) {
		return ListScreen.runPage(1, 3, text.toCharArray(), textLines[6].toCharArray(), smallFont, this, 5);
	}

	private void waitFor(String text, Thread thread) throws Exception {
		ListScreen.runAndWait(text.toCharArray(), textLines[6].toCharArray(), smallFont, thread, this);
	}

	private void showMessage(String text) {
		ListScreen.runPage(0, 3, text.toCharArray(), textLines[6].toCharArray(), smallFont, this, 1);
	}

	private String inputText(String text) {
		return ListScreen.editText(text.toCharArray(), textLines[6].toCharArray(), smallFont, this, 3, 8);
	}

	private static void closeSession(Session session) {
		if (session != null && session.input != null) {
			try {
				session.input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (session != null && session.connection != null) {
			try {
				session.connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.gc();
	}

	private boolean checkRegistration() {
		if (!Mid.registeredCode.equals("")) {
			return true;
		}
		if (showQuestion(netTexts[2]) == 2) {
			return false;
		}
		Session session = null;
		attempts: {
			try {
				boolean done = false;
				do {
					if (done) {
						break attempts;
					}
					session = new Session(3, new ByteArrayOutputStream());
					Thread thread = new Thread(session);
					thread.start();
					waitFor(netTexts[8], thread);
					if (session.status == 0) {
						closeSession(session);
						return askCode();
					}
					done = handleError(session);
					closeSession(session);
				} while (Mid.registeredCode.equals(""));
				Mid.saveSettings();
				return true;
			} catch (Exception e) {
				showMessage(new StringBuffer().append("-1: ").append(netTexts[7]).toString());
				closeSession(session);
				return false;
			}
		}
		closeSession(session);
		return false;
	}

	private boolean askCode() {
		Mid.enteredCode = inputText(netTexts[5]);
		if (!Mid.enteredCode.equals("")) {
			return sendCode();
		}
		return false;
	}

	private boolean sendCode() {
		Session session = null;
		try {
			boolean done = false;
			while (!done) {
				session = new Session(2, new ByteArrayOutputStream());
				Thread thread = new Thread(session);
				session.output.write(Mid.enteredCode.getBytes());
				thread.start();
				waitFor(netTexts[6], thread);
				if (session.status == 0) {
					Mid.registeredCode = Mid.enteredCode;
					Mid.saveSettings();
					closeSession(session);
					return true;
				}
				done = handleError(session);
				closeSession(session);
			}
		} catch (Exception e) {
			showMessage(new StringBuffer().append("-2: ").append(netTexts[7]).toString());
			closeSession(session);
			return false;
		}
		closeSession(session);
		return false;
	}

	private boolean sendRequest(byte type) {
		Session session = null;
		try {
			boolean done = false;
			while (!done) {
				session = new Session(0, new ByteArrayOutputStream());
				Thread thread = new Thread(session);
				DataOutputStream stream = new DataOutputStream(session.output);
				writeRequest(type, stream);
				thread.start();
				waitFor(netTexts[6], thread);
				stream.close();
				if (session.status == 0) {
					boolean result = readRanking(session.input);
					closeSession(session);
					return result;
				}
				done = handleError(session);
				closeSession(session);
			}
		} catch (Exception e) {
			showMessage(new StringBuffer().append("-3: ").append(netTexts[7]).toString());
			closeSession(session);
			return false;
		}
		closeSession(session);
		return false;
	}

	/**
	 * Reacts to a failed request; returns true when no retry should follow.
	 */
	private boolean handleError(Session session) throws Exception {
		switch (session.status) {
		case 1:
			showMessage(netTexts[9]);
			return true;
		case 2:
			showMessage(netTexts[10]);
			askCode();
			return true;
		case 3:
			Mid.enteredCode = Mid.readString(session.input).toUpperCase();
			if (showQuestion(new StringBuffer().append(netTexts[11]).append(" ").append(Mid.enteredCode).toString()) == 2) {
				askCode();
				return true;
			}
			break;
		case 4:
			Mid.registeredCode = Mid.readString(session.input).toUpperCase();
			Mid.saveSettings();
			showMessage(new StringBuffer().append(netTexts[13]).append(" ").append(Mid.registeredCode).toString());
			return true;
		case 5:
			showMessage(netTexts[12]);
			Mid.enteredCode = "";
			return true;
		case 6:
			if (showQuestion(new StringBuffer().append(String.valueOf((byte) session.input.read())).append(": ")
					.append(netTexts[7]).append(". ").append(netTexts[14]).toString()) == 2) {
				return true;
			}
			break;
		default:
			if (showQuestion(new StringBuffer().append(netTexts[7]).append(". ").append(netTexts[14]).toString()) == 2) {
				return true;
			}
			break;
		}
		return false;
	}

	private static void openPurchasePage() throws Exception {
		try {
			int product = Integer.parseInt(Mid.productCode.substring(0, 3));
			byte[] data = hexToBytes(Mid.productCode.substring(3));
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			stream.writeShort(product);
			stream.write(data);
			stream.write(78);
			stream.write(1);
			stream.writeInt(1001);
			String encoded = Mid.encode(Mid.scramble(buffer.toByteArray()), false);
			Mid.instance.platformRequest(new StringBuffer().append(Mid.purchaseUrl).append("?dat=")
					.append(encoded).toString());
			gameRunning = false;
			Mid.running = false;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int pos = i * 2;
			bytes[i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 16);
		}
		return bytes;
	}

	/** Control mode: 1 is the touch overlay, which this keypad build does not have. */
	public static int controlMode = 0;

	public static boolean isOverlayHidden()
	{
		return true;
	}

	public static void drawTouchOverlay(Graphics g, boolean pressed)
	{
	}

	public static void updateTouchOverlay()
	{
	}

	/**
	 * Returns the per-play values to their starting values. The daily scores stay for the
	 * ranking request that may follow.
	 */
	private static void resetGame()
	{
		challengeType = -1;
		lastScore = -1;
		pickCount = -1;
		slideOffset = 0;
		slideAmount = 0;
		timeUsed = 0;
		elapsedTime = 0L;
	}

	/**
	 * Frees the cached assets of the mini-games; the level loader loads them again when needed.
	 */
	private static void releaseGame()
	{
		for (int i = 0; i < spriteGame.length; i++)
		{
			spriteGame[i] = null;
		}
		for (int i = 1; i < backgroundImages.length; i++)
		{
			backgroundImages[i] = null;
		}
		iconSheet = null;
		smallNumberFont = null;
		boldNumberFont = null;
		collectGarbage();
	}

	/**
	 * Drops the board of the game that was left, and its assets.
	 */
	private static void clearBoard()
	{
		layout = null;
		releaseGame();
	}

	/**
	 * Leaves the daily summary for the progress chart, which builds its own layout.
	 */
	private static void showResults()
	{
		layout = null;
		collectGarbage();
	}

	/**
	 * Drops the ranking rows once the online flow is over.
	 */
	private static void finishSubmit()
	{
		rankEntries = null;
		collectGarbage();
	}

	/**
	 * Chooses language index, loads its texts and keeps the choice.
	 */
	private static void selectItem(int index)
	{
		loadLanguage(index);
		Mid.saveSettings();
	}
}
