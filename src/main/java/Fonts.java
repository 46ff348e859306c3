/*
 * A font with its own colour, over the platform's Font. The three fonts the screens use are read
 * from their data.pak section: an int count, then per font its face, style, size and colour.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Fonts {
    public static Fonts menuFont;
    public static Fonts hudFont;
    public static Fonts cellFont;

    private Font font;
    private int color;

    private Fonts(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    public static void load(DataInputStream stream) {
        try {
            Fonts[] fonts = new Fonts[stream.readInt()];
            for (int i = 0; i < fonts.length; ++i) {
                Font font = Font.getFont(stream.readInt(), stream.readInt(), stream.readInt());
                fonts[i] = new Fonts(font, stream.readInt());
            }
            menuFont = fonts[0];
            hudFont = fonts[1];
            cellFont = fonts[2];
        } catch (Exception e) {
            throw new RuntimeException("Error to read fonts!");
        }
    }

    public void drawString(Graphics g, int x, int y, String text) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public int getHeight() {
        return font.getHeight();
    }
}
