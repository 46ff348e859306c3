/*
 * Tells at start-up whether a game was saved: savedState holds the bytes of the SaveGame record,
 * or null when there is none.
 */
import javax.microedition.rms.RecordStore;

public abstract class GameState3 {
    public static byte[] savedState = null;

    public static void init() {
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
}
