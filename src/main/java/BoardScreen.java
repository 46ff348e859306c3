/*
 * The board screen: shows PipeBoard and turns the player's keys into its moves. Arrows move the
 * cursor, fire or 5 turns the tile under it clockwise and 0 the other way; 2, 4, 6 and 8 pan the
 * view, 7, 9, * and # shift the board and 1 and 3 turn it. A turn that feeds every drain without a
 * conflict solves the level. The left soft key pauses, the right one saves and returns to the map.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BoardScreen extends GameScreen {
    private static BoardScreen instance = new BoardScreen();
    /**
     * The arrow key held down, which repeats its step, or -1.
     */
    private static int heldArrow = -1;
    private static int repeatDelay;
    private static int panKey;

    private BoardScreen() {
        super.stepDelay = 40;
    }

    public static void start() {
        ScreenManager.pushScreen(instance);
    }

    public final void prepare() {
        PipeBoard.setViewSize(GameScreen.screenWidth(), GameScreen.screenHeight());
    }

    public final void keyEvent(int key, boolean pressed) {
        if (!pressed) {
            if (key == heldArrow) {
                heldArrow = -1;
            } else if (key == panKey) {
                panKey = 0;
            }
            return;
        }

        switch (key) {
            case 0:
            case 1:
            case 2:
            case 3:
                heldArrow = key;
                stepPlayer(key);
                repeatDelay = 8;
                break;
            case 4:
            case Canvas.KEY_NUM5:
                PipeBoard.rotatePlayerTileClockwise();
                checkSolved();
                break;
            case Canvas.KEY_NUM0:
                PipeBoard.rotatePlayerTileCounterClockwise();
                checkSolved();
                break;
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                panKey = key;
                break;
            case Canvas.KEY_NUM1:
                PipeBoard.rotateBoardCounterClockwise();
                break;
            case Canvas.KEY_NUM3:
                PipeBoard.rotateBoardClockwise();
                break;
            case Canvas.KEY_NUM7:
                PipeBoard.shiftBoardLeft();
                break;
            case Canvas.KEY_NUM9:
                PipeBoard.shiftBoardRight();
                break;
            case Canvas.KEY_STAR:
                PipeBoard.shiftBoardUp();
                break;
            case Canvas.KEY_POUND:
                PipeBoard.shiftBoardDown();
                break;
            case 7:
                MenuScreen.switchScreen();
                break;
            case 8:
                PipeBoard.saveGame();
                GameFlow.enter();
        }
    }

    public final void update() {
        PipeBoard.updatePulses(false);

        if (PipeBoard.playerAtTarget() && --repeatDelay <= 0) {
            stepPlayer(heldArrow);
        }

        switch (panKey) {
            case Canvas.KEY_NUM2:
                PipeBoard.scrollViewUp();
                break;
            case Canvas.KEY_NUM4:
                PipeBoard.scrollViewLeft();
                break;
            case Canvas.KEY_NUM6:
                PipeBoard.scrollViewRight();
                break;
            case Canvas.KEY_NUM8:
                PipeBoard.scrollViewDown();
        }

        GameScreen.tick();
    }

    private static void stepPlayer(int arrow) {
        switch (arrow) {
            case 0:
                PipeBoard.stepPlayerLeft();
                break;
            case 1:
                PipeBoard.stepPlayerRight();
                break;
            case 2:
                PipeBoard.stepPlayerUp();
                break;
            case 3:
                PipeBoard.stepPlayerDown();
        }
    }

    public final void paint(Graphics graphics) {
        // a board smaller than the screen is centred, and only the board is painted
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        PipeBoard.paintBoard(graphics, 0, 0);
    }

    /**
     * Ends the level once every drain is fed and nothing conflicts: the best score and the number
     * of levels done are saved, the saved game is marked finished and the result screen opens.
     */
    private static void checkSolved() {
        if (PipeBoard.getNextHintCode() != 13 || PipeBoard.conflict) {
            return;
        }

        int result = PipeBoard.computeScore();
        if (result > PipeBoard.scores[GameState.level - 1]) {
            PipeBoard.scores[GameState.level - 1] = (short) result;
        }
        if (GameState.level > PipeBoard.score) {
            PipeBoard.score = GameState.level;
            PipeBoard.scoreCheck = new Checksum(PipeBoard.score).next();
        }
        PipeBoard.scoreHash = PipeBoard.scoreChecksum();
        PipeBoard.saveScore();

        GameState.saveCounter |= 1;
        PipeBoard.saveGame();
        GameFlow.settings.setInt(GameFlow.settings.key(13), 0);
        GameMIDlet.saveSettings();

        GameState.phase |= 1;
        MenuScreen.switchScreen();
    }
}
