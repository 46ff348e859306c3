/*
 * The state of the game in progress. phase is even while a level is played or paused and odd once
 * it is solved; saveCounter is odd when the saved game is a finished one, which is then no longer
 * resumed. seedCheck follows seed so that PipeBoard can tell a changed seed.
 */
public abstract class GameState {
    public static int frame = 0;
    public static int level = 1;
    public static int phase = 0;
    public static int seed = 0;
    public static int seedCheck = new Checksum(seed).next();
    public static int saveCounter = 0;
    public static boolean levelLoaded = false;
    public static boolean settingsLoaded = false;

    /**
     * Starts level n fresh.
     */
    public static void setLevel(int n) {
        level = n;
        seed = n;
        seedCheck = new Checksum(seed).next();
        phase &= ~1;
        saveCounter &= ~1;
        levelLoaded = true;
        PipeBoard.startLevel(n, true);
        play();
    }

    /**
     * Goes on with the level that PipeBoard.loadGame has just restored.
     */
    public static void resetLevel() {
        level = seed;
        phase &= ~1;
        PipeBoard.levelReady = true;
        play();
    }

    /**
     * Shows the board unless the level could not be read, which has shown the error page instead.
     */
    private static void play() {
        if (levelLoaded) {
            GameFlow.settings.setInt(GameFlow.settings.key(13), 1);
            GameMIDlet.saveSettings();
            PipeBoard.updateEnemies(true);
            GameStarter.start();
        }
    }
}
