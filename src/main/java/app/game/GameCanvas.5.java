package app.game;
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {

    public static byte screenState = 0;
    public static byte subState = 0;
    public static int counter;
    public static int currentLayer = -1;
    public static int currentPage = -1;
    public static int cursorX;
    public static int baseScore;
    public static short[] layout;
    public static long elapsedTime = 0L;
    public static int tapCount = 0;
    public static int clickIndex = -1;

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
        // A full match ends the round: entry 51 becomes 0 and baseScore grows.
        if (isMatch) {
            subState = 12;
            elapsedTime = 0L;
            layout[51] = 0;
            baseScore = baseScore + 1;
        } else if (layout[50] == 0) {
            subState = 12;
            elapsedTime = 0L;
            layout[51] = 1;
            cursorX = cursorX + 1;
        } else {
            subState = 9;
        }
    }

    private static void setCursor(int layer, int page) {
        currentLayer = layer;
        currentPage = page;
    }

    private void startGame() {
        loadMenuAssets();
        screenState = 1;
        subState = 0;
        setScreen((byte) 0, (byte) 1);
    }
}
