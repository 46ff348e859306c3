/*
 * The settings store: fourteen integers, all 0 at first. Setting 11 shows the scroll bars while it
 * is not negative, 12 is only stored and 13 is 1 while a level is being played.
 */
public final class Settings {
    private int[] values = new int[14];

    public int key(int number) {
        return number;
    }

    public int getInt(int key) {
        return values[key];
    }

    public void setInt(int key, int value) {
        values[key] = value;
    }
}
