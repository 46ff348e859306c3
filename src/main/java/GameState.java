/*
 * The state of the game in progress. phase is even while a level is played or paused and odd once
 * it is solved; saveCounter is odd when the saved game is a finished one, which is then no longer
 * resumed. seedCheck follows seed so that PipeBoard can tell a changed seed. savedState holds the
 * bytes of the SaveGame record found at start-up, or null when no game was saved.
 */
import javax.microedition.rms.RecordStore;

public abstract class GameState {
    public static int frame = 0;
    public static int level = 1;
    public static int phase = 0;
    public static int seed = 0;
    public static int seedCheck = new Checksum(seed).next();
    public static int saveCounter = 0;
    public static boolean levelLoaded = false;
    public static boolean settingsLoaded = false;
    public static byte[] savedState = null;

    /**
     * Tells at start-up whether a game was saved.
     */
    public static void readSavedGame() {
        savedState = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SaveGame", true);
            if (rs.getNumRecords() > 0) {
                savedState = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            PipeBoard.closeStore(rs);
        }
    }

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
            PipeBoard.updatePulses(true);
            BoardScreen.start();
        }
    }
}
