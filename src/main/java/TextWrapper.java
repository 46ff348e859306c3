/*
 * Breaks text into lines that fit a width in a given font, at spaces. A word wider than the width
 * stands on a line of its own.
 */
import java.util.Vector;

public abstract class TextWrapper {
    public static String[] wrap(String text, Fonts font, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;

        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;

            if (line.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
