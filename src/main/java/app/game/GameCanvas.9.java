package app.game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    public static byte state = 0;
    public static byte subState = 0;
    public static byte modeFlag = 0;
    public static byte pausedSubState = 0;
    public static byte eventFlag = 0;
    public static Image screenImage;
    public static int scrollWidth;
    public static int scrollHeight;
    public static int auxValue;
    public static int auxCounter;
    public static int introCounter;
    public static long introTime;
    public static int introStep = 0;
    public static String[] texts;
    public static TextRenderer font;
    public static TextRenderer titleFont;
    public static KeyMap keyMap = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static SpriteSheet[] sprites;
    public static int currentTrack = -1;
    public static int nextTrack = -1;
    public static long trackTime;
    public static int[] trackIds = {-1, -1, -1, -1, -1, -1, -1};
    public static int[] trackLengths = {48000, 70000, 3000, 5000, 2000, 4000, 3000};
    public static byte menuFlags = 0;
    public static byte menuId = 0;
    public static boolean[] awards;
    public static short[] referenceScores;
    public static short referenceIndex;
    public static short referenceCount;
    public short[] menuItems;
    public int firstVisible = 0;
    public int lastVisible = 0;
    public int cursor = 0;
    public byte[] menuIdStack = new byte[4];
    public byte[] menuFlagsStack = new byte[4];
    public byte[] positionStack = new byte[4];
    public int stackTop = -1;
    public static int miniGame = -1;
    public static short gameMode = -1;
    public static int misses;
    public static int hits;
    public static short[] gameData;
    public static short[] path;
    public static String[] labels;
    public boolean painted = false;
    public static int lastRound = 0;
    public static int round = 0;
    public static long elapsed = 0L;
    public static int lastScore = -1;
    public static short[] scores;
    public static byte playMode = 1;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int streak = -1;
    public int menuTop;
    public static int visibleRows = 4;
    public byte scrollKey = -1;
    public boolean cheats = false;
    public static byte endingPage;

    // Moves the walker along the current link, then picks the next link at each node.
    private static void updateWalker() {
        short direction;
        if ((direction = gameData[46]) == 0) {
            short nextY = (short) (gameData[43] + 10);
            short link;
            short targetY = (link = gameData[45]) != -1 ? gameData[6 + link * 3] : (short) (170 + titleFont.baseline + sprites[0].getFrameWidth(2));
            if (nextY < targetY) {
                gameData[43] = nextY;
                return;
            }
            if (targetY == 170 + titleFont.baseline + sprites[0].getFrameWidth(2)) {
                elapsed = 0L;
                gameData[49] = 0;
                subState = 11;
                if (gameData[42] == gameData[48]) {
                    hits++;
                    return;
                }
                misses++;
                return;
            }
            scrollTo(targetY);
            gameData[43] = targetY;
            short fromNode = gameData[44];
            short toNode = gameData[7 + 3 * link];
            if (fromNode == toNode) {
                toNode = gameData[8 + 3 * link];
            }
            gameData[44] = toNode;
            short newDirection = (short) (fromNode > toNode ? 2 : 1);
            gameData[46] = newDirection;
            path = buildPath(gameData[43], gameData[0 + fromNode * 1], newDirection);
        } else {
            short node = gameData[44];
            int nextX = direction == 2 ? gameData[42] - 10 : gameData[42] + 10;
            short nodeX = gameData[0 + node];
            if (direction == 2 && nextX <= nodeX || direction == 1 && nextX >= nodeX) {
                scrollTo(nodeX);
                gameData[42] = nodeX;
                gameData[45] = findLink(node, gameData[43]);
                gameData[46] = 0;
                path = buildPath(gameData[42], gameData[43], (short) 0);
                return;
            }
            gameData[42] = (short) nextX;
        }
    }

    private static void advanceIntro(int steps) {
        introTime = elapsed;
        introStep += steps;
    }

    private void askSound() {
        if (1 == ListScreen.runPage(1, subState >= 1 ? 9 : 3, String.valueOf(texts[58]).toCharArray(), texts[4].toCharArray(), font, this, 48)) {
            Mid.soundOn = true;
            return;
        }
        Mid.soundOn = false;
        SoundManager.getInstance();
        SoundManager.getInstance();
        SoundManager.stop(SoundManager.getCurrentPlayer());
    }

    private void updateIntro() {
        switch (introStep) {
            case 0:
                startIntro();
                advanceIntro(1);
                return;
            case 1:
                if (painted && elapsed - introTime > 1000L) {
                    if (Mid.skipIntro) {
                        advanceIntro(1);
                        return;
                    }
                    advanceIntro(2);
                    return;
                }
                break;
            case 2:
                introCounter += 1802;
                if (introCounter >> 10 > scrollWidth && introCounter >> 10 > scrollHeight) {
                    advanceIntro(1);
                    introCounter = 0;
                    return;
                }
                break;
            case 3:
                if (painted && elapsed - introTime > 100L && introCounter < 8) {
                    introCounter++;
                    introTime = elapsed;
                }
                if (Mid.skipIntro) {
                    if (introCounter >= 8 && elapsed - introTime > 1000L) {
                        advanceIntro(1);
                        return;
                    }
                    break;
                }
                if (introCounter >= 8) {
                    advanceIntro(3);
                    return;
                }
                break;
            case 4:
                if (painted && elapsed - introTime > 100L) {
                    advanceIntro(1);
                    return;
                }
                break;
            case 5:
                if (painted && elapsed - introTime > 100L) {
                    advanceIntro(1);
                    return;
                }
                break;
            case 6:
                if (painted && elapsed - introTime > 100L) {
                    advanceIntro(1);
                    return;
                }
                break;
            case 7:
                loadData();
                loadImages();
                resetGame();
                if (Mid.saveSlot != -1) {
                    loadSlot(Mid.saveSlot);
                    ListScreen.runPage(0, 3, String.valueOf(texts[89]).toCharArray(), texts[107].toCharArray(), font, this, 1);
                    setScreen((byte) 0, (byte) 1);
                    askSound();
                } else {
                    Mid.saveSlot = 0;
                    loadSlot(Mid.saveSlot);
                    setScreen((byte) 3, (byte) 1);
                }
                if (menuId == 0) {
                    state = 7;
                    subState = 0;
                    elapsed = 0L;
                } else {
                    state = 1;
                    subState = 0;
                }
                elapsed = 0L;
                break;
            default:
                break;
        }
    }

    public final void setScreen(byte newMenuId, byte flags) {
        // flag 4 keeps the current menu on the stack so it can be returned to
        if ((flags & 4) == 4) {
            pushMenu();
        } else {
            stackTop = -1;
        }
        cursor = 0;
        firstVisible = 0;
        menuId = newMenuId;
        menuItems = menuData[newMenuId];
        menuFlags = flags;
        layoutMenu();
    }

    private void popMenu() {
        firstVisible = positionStack[stackTop] >> 4;
        cursor = positionStack[stackTop] & 0xf;
        if (menuId == 12) {
            miniGame = -1;
        }
        menuId = menuIdStack[stackTop];
        menuItems = menuData[menuIdStack[stackTop]];
        menuFlags = menuFlagsStack[stackTop];
        layoutMenu();
        stackTop--;
    }

    private void layoutMenu() {
        visibleRows = 5;
        if (visibleRows > menuItems.length) {
            visibleRows = menuItems.length;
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
        positionStack[stackTop] = (byte) (positionStack[stackTop] | cursor & 0xf);
    }

    private void updateLastVisible() {
        lastVisible = (firstVisible + visibleRows - 1 < menuItems.length ? firstVisible + visibleRows : menuItems.length) - 1;
    }

    private static void loadTracks() {
        SoundManager.getInstance();
        trackIds[0] = SoundManager.load("mm.mid");
        SoundManager.getInstance();
        trackIds[1] = SoundManager.load("mg.mid");
        SoundManager.getInstance();
        trackIds[2] = SoundManager.load("ule.mid");
        SoundManager.getInstance();
        trackIds[3] = SoundManager.load("to.mid");
        SoundManager.getInstance();
        trackIds[4] = SoundManager.load("nr.mid");
        SoundManager.getInstance();
        trackIds[5] = SoundManager.load("gg.mid");
        SoundManager.getInstance();
        trackIds[6] = SoundManager.load("bg.mid");
    }

    public static void playTrack(int track) {
        boolean restart = true;
        // a finished track only restarts when another one is queued
        if (currentTrack != -1 && trackTime > trackLengths[currentTrack]) {
            currentTrack = -1;
            restart = nextTrack != -1;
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

    private void run2() {
        if (keyMap == null) {
            return;
        }
        char key = keyMap.readChar();
        switch (keyMap.status) {
            case 0:
                // the direction and fire keys stand for the digit keys 2, 8, 4, 6 and 5
                if (state != 2 && subState != 9 || 5 == miniGame || 4 == miniGame || miniGame == 1 || miniGame == 2) {
                    if (key == '\u0005') {
                        key = (char) 50;
                    } else if (key == '\u0006') {
                        key = (char) 56;
                    } else if (key == '\u0003') {
                        key = (char) 52;
                    } else if (key == '\u0004') {
                        key = (char) 54;
                    } else if (key == '\u0002' || key == '\0') {
                        key = (char) 53;
                    }
                }
                preHandleKey(key);
                handleKey(key);
                break;
            case 1:
                scrollKey = -1;
                break;
            default:
                return;
        }
        keyMap.status = -100;
    }

    private void handleKey(char key) {
        switch (state) {
            case 1:
                mainMenuKey(key);
                return;
            case 2:
                if (subState >= 4 && key == '\u0001') {
                    setScreen(gameMode == 0 ? (byte) 15 : (byte) 14, (byte) 1);
                    pausedSubState = subState;
                    state = 1;
                    subState = 1;
                }
                if (subState == 9 && cheats) {
                    int digit;
                    if ((digit = key - 48) == 2) {
                        lastRound = round + 1;
                        hits = 30;
                    }
                    if (digit == 4) {
                        lastRound = round + 1;
                        hits = 5;
                    }
                }
                switch (miniGame) {
                    case 0:
                        if (subState == 9) {
                            int digit;
                            if ((digit = key - 48) >= 1 && digit <= 9 && digit <= optionCount()) {
                                gameData[48] = gameData[0 + (digit - 1)];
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
                                gameData[33] = 0;
                                if (gameData[34 + choice] == 1) {
                                    gameData[32] = (short) (choice + 1);
                                    if (gameData[30] == choice) {
                                        gameData[31] = 0;
                                        hits++;
                                    } else {
                                        misses++;
                                        gameData[31] = 1;
                                    }
                                    subState = 10;
                                    elapsed = 0L;
                                    break;
                                }
                                gameData[32] = (short) (choice + 5);
                            }
                            return;
                        }
                        break;
                    case 2:
                        if (subState == 9) {
                            int digit;
                            if ((digit = key - 48) % 2 == 0 && digit > 0) {
                                int next;
                                int row = (next = gameData[20] + 2) > 3 ? next - 4 : next;
                                int base = 0 + 5 * row;
                                int labelBase = row * 3;
                                boolean right = false;
                                switch (key) {
                                    case '2':
                                        labels[labelBase + 2] = "x";
                                        right = gameData[base + 0] * gameData[base + 1] == gameData[base + 2];
                                        gameData[21] = 1;
                                        break;
                                    case '4':
                                        labels[labelBase + 2] = "+";
                                        right = gameData[base + 0] + gameData[base + 1] == gameData[base + 2];
                                        gameData[21] = 4;
                                        break;
                                    case '6':
                                        labels[labelBase + 2] = "-";
                                        right = gameData[base + 0] - gameData[base + 1] == gameData[base + 2];
                                        gameData[21] = 2;
                                        break;
                                    case '8':
                                        labels[labelBase + 2] = "/";
                                        right = gameData[base + 0] / gameData[base + 1] == gameData[base + 2];
                                        gameData[21] = 3;
                                        break;
                                    default:
                                        break;
                                }
                                gameData[base + 0] = right ? (short) -2 : (short) -3;
                                if (right) {
                                    hits++;
                                } else {
                                    misses++;
                                }
                                offsetX = 0;
                                subState = 10;
                                elapsed = 0L;
                                gameData[22] = 0;
                            }
                            return;
                        }
                        break;
                    case 3:
                        if (subState == 9) {
                            int digit = key - 48;
                            int next;
                            int row;
                            int labelIndex = (row = (next = gameData[8] + 2) > 3 ? next - 4 : next) * 2;
                            short typed;
                            short current;
                            if (digit >= 0 && digit <= 9 && (current = (typed = gameData[9]) < 0 ? (short) 0 : typed) < 100) {
                                gameData[9] = (short) (current * 10 + digit);
                                labels[labelIndex + 1] = String.valueOf(gameData[9]);
                                elapsed = 0L;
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
                                if (arrow == gameData[0 + gameData[21] * 2]) {
                                    if (gameData[22] == gameData[21] + 1) {
                                        gameData[26] = 0;
                                        hits++;
                                        streak++;
                                        subState = 10;
                                    }
                                } else {
                                    misses++;
                                    streak--;
                                    gameData[26] = 1;
                                    subState = 10;
                                }
                                gameData[21]++;
                                if (gameData[21] - gameData[20] >= 4) {
                                    gameData[20]++;
                                    offsetX = gameData[23] + 35 << 8;
                                }
                                if (gameData[22] == gameData[21]) {
                                    gameData[20]--;
                                    offsetX = 0;
                                } else if (gameData[22] + 1 == gameData[21]) {
                                    gameData[21]--;
                                    gameData[20]--;
                                    subState = 10;
                                    for (int i = 0; i < 20; i += 2) {
                                        gameData[i + 1] = 0;
                                    }
                                    offsetX = 0;
                                }
                                elapsed = 0L;
                                gameData[24] = (short) arrow;
                                gameData[25] = 0;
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
                                        gameData[27] = 1;
                                        arrow = 0;
                                        break;
                                    case 4:
                                        gameData[27] = 4;
                                        arrow = 3;
                                        break;
                                    case 6:
                                        gameData[27] = 2;
                                        arrow = 1;
                                        break;
                                    case 8:
                                        gameData[27] = 3;
                                        arrow = 2;
                                        break;
                                    default:
                                        break;
                                }
                                gameData[28] = 0;
                                if (arrow == gameData[0 + gameData[25]]) {
                                    gameData[29] = 0;
                                    hits++;
                                } else {
                                    misses++;
                                    gameData[29] = 1;
                                }
                                subState = 10;
                                elapsed = 0L;
                            }
                            return;
                        }
                        break;
                    case 6:
                        if (subState == 9) {
                            int digit;
                            if ((digit = key - 48) > 0 && digit <= 9) {
                                gameData[124] = (short) digit;
                                if (gameData[123] == digit) {
                                    gameData[123] = -1;
                                    hits++;
                                } else {
                                    gameData[123] = -2;
                                    misses++;
                                }
                                elapsed = 0L;
                                subState = 10;
                            }
                            return;
                        }
                        break;
                    case 7:
                        if (subState == 9) {
                            short digit = (short) ((short) key - 48);
                            int cells = gameData[38] * gameData[39];
                            boolean found = false;
                            for (int i = 0; i < cells; i++) {
                                if (gameData[i + 25] == digit) {
                                    if (gameData[i] == 1) {
                                        found = true;
                                    } else if (gameData[i] == 2) {
                                        found = true;
                                        gameData[i + 1] = -3;
                                    } else if (gameData[i] == 3) {
                                        found = true;
                                        gameData[i + gameData[38]] = -3;
                                    }
                                    if (found) {
                                        gameData[50]--;
                                        gameData[53] = gameData[i];
                                        gameData[i] = -3;
                                        gameData[54] = gameData[i + 25];
                                        collapseGrid(gameData, 0, gameData[38], gameData[39], true);
                                        gameData[52] = (short) i;
                                        subState = 10;
                                        elapsed = 0L;
                                        offsetY = 120;
                                        offsetX = -120;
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
                    if (gameMode == 1) {
                        if (hasNewRecord()) {
                            ListScreen.runPage(0, 7, String.valueOf(texts[44]).toCharArray(), null, font, this, 1);
                        }
                        if (gameData[6] != -1) {
                            ListScreen.runPage(0, 3,
                                    new StringBuffer().append(String.valueOf(texts[61]))
                                    .append(String.valueOf(texts[63 + miniGame])).toString().toCharArray(), null, font, this, 1);
                            awards[miniGame * 3 + gameData[6]] = true;
                        }
                        resetGame();
                        miniGame = -1;
                        state = 1;
                        subState = 0;
                        setScreen((byte) 0, (byte) 1);
                    } else if (gameMode == 0) {
                        int slot = miniGame >> 1;
                        scores[slot] = (short) lastScore;
                        if (playMode == 2 && hasNewRecord()) {
                            ListScreen.runPage(0, 7, String.valueOf(texts[44]).toCharArray(), null, font, this, 1);
                        }
                        if (miniGame >= 6) {
                            if (playMode == 2) {
                                int reference;
                                if (referenceCount > 0 && (reference = referenceScores[referenceIndex] + referenceScores[referenceIndex + 1] + referenceScores[referenceIndex + 2] + referenceScores[referenceIndex + 3] >> 2) > 0) {
                                    int average;
                                    int percent = (average = scores[0] + scores[1] + scores[2] + scores[3] >> 2) * 100 / reference;
                                    int extra = 0;
                                    int message = percent >= 125 ? 82 : percent >= 110 ? 83 : percent >= 100 ? 84 : percent >= 85 ? 85 : 86;
                                    ListScreen.runPage(0, 3, String.valueOf(texts[message]).toCharArray(), null, font, this, 1);
                                }
                                prepareSummary();
                                state = 9;
                                subState = 0;
                            } else {
                                resetGame();
                                miniGame = -1;
                                state = 1;
                                subState = 0;
                                setScreen((byte) 0, (byte) 1);
                            }
                        } else {
                            startNextGame();
                        }
                    }
                    saveData();
                    return;
                }
                break;
            case 5:
                if (key == '\u0001') {
                    state = 1;
                    subState = 0;
                    return;
                }
                if (key == '8' && offsetX != -100) {
                    scrollKey = 2;
                    return;
                }
                if (key == '2' && offsetX != -100) {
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
                    if (miniGame == -1 && key == '\u0001') {
                        releaseGame();
                        gameData = null;
                        resetGame();
                        state = 1;
                        subState = 0;
                        return;
                    }
                    if (miniGame != -1 && key == '5') {
                        miniGame = -1;
                        releaseGame();
                        gameData = null;
                        resetGame();
                        if (playMode == 2) {
                            // grant the first award of this kind not yet earned
                            for (int i = 0; i < 4; i++) {
                                if (!awards[i * 6 + 3]) {
                                    short game = (short) ((i << 1) + 1);
                                    awards[i * 6 + 3] = true;
                                    ListScreen.runPage(0, 3,
                                            new StringBuffer().append(texts[59]).append(texts[63 + game]).toString()
                                            .toCharArray(), null, font, this, 1);
                                    saveData();
                                    break;
                                }
                            }
                        }
                        if (Mid.showEnding) {
                            state = 8;
                            subState = 0;
                            endingPage = 1;
                        } else {
                            state = 1;
                            subState = 0;
                        }
                        setScreen((byte) 0, (byte) 1);
                        return;
                    }
                }
                break;
            case 7:
                if (subState == 1) {
                    handleConfirm();
                    return;
                }
                break;
            case 9:
                if (key == '5') {
                    showResults();
                    state = 6;
                    subState = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }
}
