/*
 * The texts of the current locale. Each locale has a UTF-8 resource /strings/<code>.txt with one
 * entry per line, so an entry's index is its line number counted from 0.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public abstract class Strings {
    public static String[] entries = new String[0];
    private static String locale = "en";

    public static void init() {
        entries = read(locale);
    }

    public static String getLocale() {
        return locale;
    }

    /**
     * Switches to the locale and reloads the entries when that locale has a file; otherwise the
     * current locale stays.
     */
    public static void setLocale(String code) {
        String[] loaded = read(code);
        if (loaded != null) {
            locale = code;
            entries = loaded;
        }
    }

    private static String[] read(String code) {
        try {
            InputStream is = Strings.class.getResourceAsStream("/strings/" + code + ".txt");
            if (is == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) >= 0) {
                bytes.write(b);
            }
            is.close();

            String text = new String(bytes.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            int end;
            while ((end = text.indexOf('\n', start)) >= 0) {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
            lines.addElement(text.substring(start));

            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
