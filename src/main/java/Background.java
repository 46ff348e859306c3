/*
 * Animates falling snow in a small 3D space. Flakes spawn one at a time above the top edge and
 * fall at a gust-driven speed. They turn together about a vertical axis by a wind-driven angle and
 * are drawn in perspective, with sprite frames chosen by depth. loadSinCosTable must run first: it
 * fills the table sin and cos read, then calls reset to size the flake arrays.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Snow
 */
public abstract class Background {
    public static int speedScale = 1;
    private static int[] sinCosTable = null;
    private static int windPhase = 0;
    private static int windSpeed;
    private static int windTarget;
    private static int windTimer;
    private static int[] flakeX;
    private static int[] flakeY;
    private static int[] flakeZ;
    private static int driftX;
    private static int gustSpeed;
    private static int driftZ;
    private static Sprite flakeSprite = null;
    private static Random random = new Random();
    private static int gustTimer;
    private static boolean active;
    private static int liveCount;
    private static int spawnTimer;

    /**
     * Skips a leading integer, then reads one value per whole degree from 0 to 90.
     */
    public static void loadSinCosTable(DataInputStream dataInput) {
        sinCosTable = new int[91];

        try {
            dataInput.readInt();
            for (int i = 0; i < sinCosTable.length; ++i) {
                sinCosTable[i] = dataInput.readInt();
            }
        } catch (Exception e) {
            throw new RuntimeException("Error to read SinCosTable");
        }

        reset();
    }

    public static void reset() {
        flakeX = new int[60 * speedScale];
        flakeY = new int[60 * speedScale];
        flakeZ = new int[60 * speedScale];
        if (flakeSprite == null) {
            flakeSprite = new Sprite(Images.flakeImage, 8, 8);
        }
        clear();
    }

    public static void paint(Graphics g, int offsetX, int offsetY) {
        g.setColor(0xffffff);

        // One flake is added every 10 / speedScale frames until 60 * speedScale exist; after that
        // fallen flakes are only recycled.
        if (active && --spawnTimer < 0) {
            spawnTimer = 10 / speedScale;
            if (liveCount < 60 * speedScale) {
                spawnFlake(liveCount, 0, -8, 192, 1);
                liveCount++;
            } else {
                active = false;
            }
        }

        // Roughly every 150 to 250 frames the fall speed steps by one, clamped so flakes fall 2 to
        // 6 units per frame.
        if (gustTimer-- < 0) {
            gustSpeed += (random.nextInt() < 0 ? -1 : 1);
            if (gustSpeed < -4) gustSpeed = -4;
            if (gustSpeed > 0) gustSpeed = 0;
            gustTimer = 200 + random.nextInt() % 50;
        }

        if (windTimer-- < 0) {
            // Targets lie within ±131071, under two degrees per frame; windSpeed then closes a
            // sixteenth of the gap each frame.
            windTarget = random.nextInt() % (256 * (1 << 9));
            windTimer = 120 + random.nextInt() % 50;
        } else {
            int step = (windTarget - windSpeed) / 16;
            if (windSpeed < windTarget) {
                windSpeed += step;
                if (windSpeed > windTarget) windSpeed = windTarget;
            }
            if (windSpeed > windTarget) {
                windSpeed += step;
                if (windSpeed < windTarget) windSpeed = windTarget;
            }
        }

        int cosP = cos(windPhase);
        int sinP = sin(windPhase);
        windPhase += windSpeed;

        driftX = 0;
        driftZ = 0;

        for (int i = 0; i < liveCount; ++i) {
            flakeX[i] += driftX + ((random.nextInt() & (16 - 1)) == 0 ? (Math.abs(random.nextInt() % 2) + 1) : 0);
            flakeY[i] += (gustSpeed - 2) - ((random.nextInt() & (16 - 1)) == 0 ? (Math.abs(random.nextInt() % 2) + 1) : 0);
            flakeZ[i] += driftZ + ((random.nextInt() & (16 - 1)) == 0 ? (Math.abs(random.nextInt() % 2) + 1) : 0);

            // Rotates about the vertical axis through x 50, z 350; the shift by 16 treats table
            // values as 16-bit fractions.
            int rx = flakeX[i] - 50;
            int rz = flakeZ[i] - 350;
            int rotX = (rx * cosP + rz * sinP) >> 16;
            int rotY = flakeY[i];
            int rotZ = ((rx * -sinP + rz * cosP) >> 16) + 350;

            // Six frames by depth: frame 5 at z 200 or nearer, frame 0 from z 450.
            int frameIndex = 5 - (rotZ - 200) / 50;
            if (frameIndex < 0) frameIndex = 0;
            if (frameIndex >= 6) frameIndex = 5;

            // Focal distance 600 around the screen centre: x 60 at z 300 lands at 88 + 40 = 128.
            int projX = 88 + (rotX * 600) / (rotZ + 600);
            int projY = 110 - (rotY * 600) / (rotZ + 600);

            if (rotY < (-110 * (rotZ + 600)) / 600) {
                spawnFlake(i, 0, -8, 192, 1);
            } else {
                flakeSprite.setFrame(frameIndex);
                flakeSprite.setPosition(offsetX + projX, offsetY + projY);
                flakeSprite.paint(g);
            }
        }
    }

    private static void spawnFlake(int index, int baseX, int baseY, int spreadX, int spreadY) {
        // Depth lands in 201..499, and y projects to baseY, e.g. z 300 gives y 177, projecting to
        // 110 - 118 = -8.
        flakeZ[index] = (random.nextInt() % 150) + 150 + 200;
        flakeX[index] = Math.abs(random.nextInt() % (spreadX * 950 / 600)) + (baseX - 88) * (flakeZ[index] + 600) / 600;
        flakeY[index] = -Math.abs(random.nextInt() % (spreadY * (flakeZ[index] + 600) / 600)) + (-baseY + 110) * (flakeZ[index] + 600) / 600;
    }

    /**
     * Angles are degrees times 65536. Neighbouring whole degrees fold into 0..90, negated from 180
     * to 359, then interpolate on the fraction; 100 reads entry 80.
     */
    public static int sin(int angle) {
        int normalized = (angle % (360 * 65536) + 360 * 65536);
        int lowerDegree = normalized >> 16;
        int upperDegree = (normalized + 65535) >> 16;

        int lowVal = sinCosTable[lowerDegree % 180 < 90 ? lowerDegree % 90 : 90 - lowerDegree % 90] * (lowerDegree % 360 < 180 ? 1 : -1);
        if (lowerDegree == upperDegree) return lowVal;
        int highVal = sinCosTable[upperDegree % 180 < 90 ? upperDegree % 90 : 90 - upperDegree % 90] * (upperDegree % 360 < 180 ? 1 : -1);
        return lowVal + (((highVal - lowVal) * (normalized & 65535)) >> 16);
    }

    public static int cos(int angle) {
        return sin(angle + 90 * 65536);
    }

    public static void clear() {
        active = true;
        liveCount = 0;
        gustSpeed = 0;
        windSpeed = 0;
        windTarget = 0;
    }
}
