/*
 * Draws single frames of an image that holds equal frames in rows, left to right and top to
 * bottom, by clipping to the frame's cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TileRenderer {
    /**
     * Draws frame number frame of sheet at x, y. With restoreClip the clip the caller had is put
     * back afterwards, so that the next drawing is not cut to this frame.
     */
    public static void drawTile(int x, int y, int frame, int w, int h, Image sheet, Graphics g,
                                boolean restoreClip) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int perRow = sheet.getWidth() / w;

        g.clipRect(x, y, w, h);
        g.drawImage(sheet, x - (frame % perRow) * w, y - (frame / perRow) * h, Graphics.TOP | Graphics.LEFT);

        if (restoreClip) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Draws the decimal digits of number from x rightwards, one glyph of glyphs per digit.
     */
    public static void drawNumber(int x, int y, int number, int glyphW, int glyphH, Image glyphs,
                                  Graphics g, boolean restoreClip) {
        String digits = "" + number;
        for (int i = 0; i < digits.length(); ++i) {
            drawTile(x + i * glyphW, y, digits.charAt(i) - '0', glyphW, glyphH, glyphs, g, restoreClip);
        }
    }
}
