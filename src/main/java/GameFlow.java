/*
 * Moves between the game's parts and shows the text pages: help, info and error, one page of
 * wrapped text each. It also holds the settings store. The left soft key or fire leaves a page for
 * the level map; on the help page the right soft key ends the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameFlow extends GameScreen {
    private static final int HELP_TEXT = 46;
    private static final int INFO_TEXT = 47;
    private static final int ERROR_TEXT = 48;

    public static Settings settings;

    private static GameFlow instance = new GameFlow();
    private static int textIndex;
    private static String[] lines;

    private GameFlow() {
        super.stepDelay = 40;
    }

    public static void start() {
        settings = new Settings();
    }

    /**
     * Leaves whatever is shown for the level map; no level is in play any more.
     */
    public static void enter() {
        settings.setInt(settings.key(13), 0);
        GameMIDlet.saveSettings();
        MapScreen.init();
    }

    public static void showHelp() {
        show(HELP_TEXT, 3);
    }

    public static void showInfo() {
        show(INFO_TEXT, -1);
    }

    /**
     * Shown when a level's data can't be read or a screen failed.
     */
    public static void showError() {
        GameState.levelLoaded = false;
        show(ERROR_TEXT, -1);
    }

    private static void show(int text, int rightHint) {
        textIndex = text;
        instance.leftHint = 0;
        instance.rightHint = rightHint;
        ScreenManager.pushScreen(instance);
    }

    public final void prepare() {
        lines = TextWrapper.wrap(Strings.entries[textIndex], Fonts.hudFont, GameScreen.screenWidth() - 16);
    }

    public final void keyEvent(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 4:
                case 7:
                case Canvas.KEY_STAR:
                    enter();
                    break;
                case 8:
                case Canvas.KEY_POUND:
                    if (textIndex == HELP_TEXT) {
                        // exit ends the render thread, which is the one delivering this key
                        new Thread() {
                            public final void run() {
                                GameMIDlet.midlet.exit();
                            }
                        }.start();
                    }
            }
        }
    }

    public final void update() {
        GameScreen.tick();
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        graphics.setColor(347779);
        graphics.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());

        for (int i = 0; i < lines.length; ++i) {
            Fonts.hudFont.drawString(graphics, 8, 8 + i * Fonts.hudFont.getHeight(), lines[i]);
        }
    }
}
