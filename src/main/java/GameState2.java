/*
 * Integrity state: errorCode is set by PipeBoard when a checked value no longer matches its
 * check, status by the map and menu checks; 0 means fine. profileName is kept with the settings.
 */
public abstract class GameState2 {
    public static int errorCode = 0;
    public static int status = 0;
    public static String profileName = "";
}
