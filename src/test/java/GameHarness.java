/*
 * Runs the real MIDlet in MicroEmulator's headless mode inside the test JVM (memory RMS) and
 * drives it through its canvas's keys. restart ends the MIDlet through GameMIDlet.exit and starts
 * it again in the same emulator, so the record stores carry over; the new start has classes of
 * its own, so state after a restart is read by reflection through currentLoader.
 */
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoaderConfig;

public abstract class GameHarness {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final String JAD = "src/main/jad/pipes.jad";

    static void start() throws Exception {
        launch(JAD);
        waitForScreen("MapScreen");
    }

    static void launch(String jad) {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "GameMIDlet"});
    }

    /**
     * A copy of the game's .jad with one more attribute line.
     */
    static String jadWith(String line) throws Exception {
        File jad = File.createTempFile("pipes", ".jad");
        jad.deleteOnExit();
        writeJad(jad.getPath(), line);
        return jad.getPath();
    }

    static void writeJad(String path, String line) throws Exception {
        FileWriter out = new FileWriter(path);
        out.write(new String(java.nio.file.Files.readAllBytes(new File(JAD).toPath()), "UTF-8") + line + "\n");
        out.close();
    }

    static void restart(String screen) throws Exception {
        Thread exit = new Thread() {
            public void run() {
                try {
                    Object midlet = MIDletBridge.getCurrentMIDlet();
                    midlet.getClass().getMethod("exit").invoke(midlet);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        exit.start();
        exit.join(10000);
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        Field config = Common.class.getDeclaredField("mIDletClassLoaderConfig");
        config.setAccessible(true);
        ((MIDletClassLoaderConfig) config.get(emulator)).setDelegationType("relaxed");
        emulator.initMIDlet(true);
        waitForScreen(screen);
    }

    static ClassLoader currentLoader() {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Field field(String className, String name) throws Exception {
        Field field = currentLoader().loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    static String screen() throws Exception {
        Object current = get("ScreenManager", "currentScreen");
        return current == null ? null : current.getClass().getName();
    }

    static void waitForScreen(String name) throws Exception {
        for (int i = 0; i < 300; ++i) {
            if (name.equals(screen())) {
                Thread.sleep(200);
                return;
            }
            Thread.sleep(100);
        }
        fail("no " + name + " screen; current: " + screen());
    }

    static void key(String method, int code) throws Exception {
        Object canvas = get("ScreenManager", "canvas");
        Method handler = canvas.getClass().getMethod(method, int.class);
        handler.setAccessible(true);
        handler.invoke(canvas, code);
    }

    /**
     * Presses and releases a key, then waits past the canvas's 100 ms filter and a few frames.
     */
    static void press(int code) throws Exception {
        key("keyPressed", code);
        Thread.sleep(20);
        key("keyReleased", code);
        Thread.sleep(150);
    }

    /**
     * Marks levels up to n as done, as a solved level does, so the map opens on level n + 1.
     */
    static void doneUpTo(int n) {
        PipeBoard.score = n;
        PipeBoard.scoreCheck = new Checksum(n).next();
    }

    static byte[][] cells() throws Exception {
        byte[][] cells = (byte[][]) get("PipeBoard", "cells");
        byte[][] copy = new byte[cells.length][];
        for (int i = 0; i < cells.length; ++i) {
            copy[i] = (byte[]) cells[i].clone();
        }
        return copy;
    }

    /**
     * The board of level n as it is before scrambling; read from the pause menu, where the board
     * is not drawn, and the scrambled board is put back after.
     */
    static byte[][] solution(int n) throws Exception {
        waitForScreen("MenuScreen");
        PipeBoard.startLevel(n, false);
        byte[][] solved = cells();
        PipeBoard.startLevel(n, true);
        return solved;
    }

    static int[] cursor() throws Exception {
        return new int[] {(Integer) get("PipeBoard", "playerX") / PipeBoard.tileWidth,
            (Integer) get("PipeBoard", "playerY") / PipeBoard.tileHeight};
    }

    static void moveTo(int col, int row) throws Exception {
        while (cursor()[0] < col) press(RIGHT);
        while (cursor()[0] > col) press(LEFT);
        while (cursor()[1] < row) press(DOWN);
        while (cursor()[1] > row) press(UP);
    }

    /**
     * Moves right to the next tile that a turn changes.
     */
    static void nextTile() throws Exception {
        do {
            press(RIGHT);
        } while ((cells()[cursor()[0]][cursor()[1]] & 3) == 0);
    }

    /**
     * A drain's top bit is its pulse, which the animation turns on and off.
     */
    static boolean same(byte a, byte b) {
        return (a & 3) == 2 ? (a & 0x7f) == (b & 0x7f) : a == b;
    }

    /**
     * Turns the tiles clockwise until each matches the solution or the level ends.
     */
    static void solve(byte[][] solution) throws Exception {
        for (int row = 1; row < solution[0].length - 1; ++row) {
            for (int col = 1; col < solution.length - 1; ++col) {
                for (int turns = 0; turns < 4 && "BoardScreen".equals(screen()); ++turns) {
                    if (same(cells()[col][row], solution[col][row])) {
                        break;
                    }
                    moveTo(col, row);
                    press(FIRE);
                }
            }
        }
    }

    static void hold(int code, int millis) throws Exception {
        key("keyPressed", code);
        Thread.sleep(millis);
        key("keyReleased", code);
        Thread.sleep(150);
    }
}
