/*
 * Build step, not part of the game: writes the resources the game reads into the classes folder
 * given as the only argument. data.pak holds, in the order GameMIDlet reads them, the fonts, the
 * tile transform tables (zero, since the tile art is a blank placeholder), the empty level
 * metadata and the sine table. lvl.pak holds levels 1 to 20, each built by the game's own
 * PipeBoard.buildLevel with the level number as seed and written in the format
 * PipeBoard.loadLevel reads. The PNG files are blank placeholders of one colour each.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

public class PakWriter {
    public static void main(String[] args) throws Exception {
        File out = new File(args[0]);
        writeData(new File(out, "data.pak"));
        writeLevels(new File(out, "lvl.pak"));
        image(out, "cursor.png", 54, 18, 0x80ffff00);
        image(out, "tiles.png", 128, 96, 0xffc0c0c0);
        image(out, "splash.png", 176, 150, 0xff2060a0);
        image(out, "player.png", 18, 18, 0x80ff4040);
        image(out, "digits.png", 40, 8, 0xffffffff);
        image(out, "flake.png", 48, 8, 0xffffffff);
    }

    private static void writeData(File file) throws Exception {
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
        // Fonts: menu, hud, cell; face, style, size, colour (javax.microedition.lcdui.Font values)
        int[][] fonts = {{0, 1, 0, 0xffffff}, {0, 0, 8, 0xffffff}, {0, 1, 8, 0x000000}};
        dos.writeInt(fonts.length);
        for (int[] font : fonts) {
            for (int value : font) {
                dos.writeInt(value);
            }
        }
        for (int size : new int[] {1024, 1024, 16}) {
            dos.writeInt(size);
            dos.write(new byte[size]);
        }
        dos.writeInt(0);
        dos.writeInt(91);
        for (int d = 0; d <= 90; ++d) {
            dos.writeInt((int) Math.round(65536 * Math.sin(Math.toRadians(d))));
        }
        dos.close();
    }

    private static void writeLevels(File file) throws Exception {
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
        int[] shapes = {0, 0, 7, 0, 2, 6, 0, 1, 7, 2, 5, 0, 6, 1, 2, 7, 5, 0, 6, 1};
        for (int n = 1; n <= 20; ++n) {
            set("rng", new Checksum(n));
            PipeBoard.buildLevel((byte) (5 + (n + 1) / 3), (byte) (5 + (n + 1) / 2), n % 4 != 0,
                    shapes[n - 1], 1 + n / 5, 100, 3 + n);
            byte[] level = level(n, (Byte) get("cols"), (Byte) get("rows"), (byte[][]) get("cells"));
            dos.writeInt(level.length);
            dos.write(level);
        }
        dos.close();
    }

    /**
     * One level as PipeBoard.loadLevel reads it: inner columns and rows, the inner cells row by
     * row and the seed, each XOR'd with the next value of Checksum(2006), then the hash.
     */
    private static byte[] level(int seed, byte cols, byte rows, byte[][] cells) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        Checksum cs = new Checksum(2006);
        long h = 987654321;
        dos.writeByte((cols - 2) ^ cs.next());
        h *= cols - 2;
        dos.writeByte((rows - 2) ^ cs.next());
        h *= rows - 2;
        long bit = 1;
        for (int row = 1; row < rows - 1; ++row) {
            for (int col = 1; col < cols - 1; ++col) {
                int k = cs.next();
                dos.writeByte(cells[col][row] ^ k);
                h ^= cells[col][row] * (bit ^ k);
                bit *= 2;
                if (bit == 0) bit = 1;
            }
        }
        dos.writeInt(seed ^ cs.next());
        dos.writeLong(h * (seed + 12345));
        dos.close();
        return bytes.toByteArray();
    }

    private static void image(File dir, String name, int w, int h, int argb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; ++x) {
            for (int y = 0; y < h; ++y) {
                image.setRGB(x, y, argb);
            }
        }
        ImageIO.write(image, "png", new File(dir, name));
    }

    private static Field field(String name) throws Exception {
        Field field = PipeBoard.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    private static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }
}
