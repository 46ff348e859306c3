/*
 * Level metadata section of data.pak: an int length and that many bytes, which nothing in the
 * game reads, so they are skipped.
 */
import java.io.DataInputStream;

public abstract class LevelLoader {
    public static void load(DataInputStream stream) {
        try {
            stream.skipBytes(stream.readInt());
        } catch (Exception e) {
            throw new RuntimeException("Error to read level data!");
        }
    }
}
