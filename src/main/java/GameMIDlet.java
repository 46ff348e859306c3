/*
 * Starts the application and keeps its settings. startApp spawns a loader thread that sets up the
 * screen manager and two off-screen buffers, then shows the splash screen and waits for its first
 * phase. It then pauses the screens while it reads images, fonts, board tables, levels and the
 * sine table from data.pak. Saved settings are restored, or the locale is taken from the platform
 * when none exist. After the splash's second phase the game opens with either resumeSavedLevel
 * or GameFlow.enter. saveSettings and loadSettings share one record and must keep the same field
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GameMIDlet
        extends MIDlet {
    public static Display midletDisplay = null;

    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 220;
    public static final int SOFTKEY_LEFT = -6;
    public static final int SOFTKEY_RIGHT = -7;

    public static GameMIDlet midlet;

    public static String version;

    /**
     * Serializes two integer settings, the locale and the profile name into one byte array and
     * stores it as record 1, overwriting it when a record exists. Any exception makes the method
     * return false.
     */
    public static boolean saveSettings() {
        RecordStore rsSettings = null;
        try {
            rsSettings = RecordStore.openRecordStore("SaveSettings", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(GameFlow.settings.getInt(GameFlow.settings.key(12)));
            dos.writeInt(GameFlow.settings.getInt(GameFlow.settings.key(13)));
            dos.writeUTF(Strings.getLocale());
            dos.writeUTF(GameState2.profileName);

            dos.flush();
            byte[] buf = baos.toByteArray();

            if (rsSettings.getNumRecords() > 0)
                rsSettings.setRecord(1, buf, 0, buf.length);
            else
                rsSettings.addRecord(buf, 0, buf.length);

            rsSettings.closeRecordStore();
            return true;
        } catch (Exception e) {
            PipeBoard.closeStore(rsSettings);
        }
        return false;
    }

    public static boolean loadSettings() {
        RecordStore rs = null;
        try {
            // Opening with create set to true makes a missing store look empty, so a first run
            // returns false here instead of throwing, and startApp then falls back to the platform
            // locale.
            rs = RecordStore.openRecordStore("SaveSettings", true);

            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
                return false;
            } else {
                byte[] buf = rs.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));

                // Fields are read in exactly the order saveSettings wrote them. A short or corrupt
                // record throws, which is caught and reported as false, leaving settingsLoaded
                // unset.
                GameFlow.settings.setInt(GameFlow.settings.key(12), dis.readInt());
                GameFlow.settings.setInt(GameFlow.settings.key(13), dis.readInt());
                Strings.setLocale(dis.readUTF());
                GameState2.profileName = dis.readUTF();

                dis.close();
                rs.closeRecordStore();
                GameState.settingsLoaded = true;

                return true;
            }
        } catch (Exception e) {
            PipeBoard.closeStore(rs);
        }
        return false;
    }

    /**
     * The start-up path taken when the last session ended inside a level: the saved board is
     * restored and shown at once; when it can't be read, the game opens on the map as usual.
     */
    public static void resumeSavedLevel() {
        if (PipeBoard.loadGame()) {
            GameState.resetLevel();
        } else {
            GameFlow.enter();
        }
    }

    public GameMIDlet() {
        midlet = this;
        version = "v" + midlet.getAppProperty("MIDlet-Version");
        midletDisplay = Display.getDisplay(this);
    }

    public void startApp()
            throws MIDletStateChangeException {
        // Only the first start does the set-up: after a pause and resume a screen is already
        // current and nothing is rebuilt. The work runs on its own thread so startApp returns at
        // once.
        if (midletDisplay.getCurrent() == null) {
            new Thread() {
                public final void run() {
                    // Images must be ready before ScreenManager.initialize, which builds its
                    // cursor sprite from Images.cursorImage, and the tile size must be known
                    // before the buffers below are sized.
                    Images.init();
                    PipeBoard.initTileSize();
                    GameState.readSavedGame();
                    ScreenManager.initialize(midletDisplay, SCREEN_WIDTH, SCREEN_HEIGHT, SOFTKEY_LEFT,
                            SOFTKEY_RIGHT);

                    // Each buffer is the screen plus one tile on every side, e.g. 208 by 252 with
                    // 16-pixel tiles.
                    ScreenManager.images[0] = Image.createImage(SCREEN_WIDTH + 2 * PipeBoard.tileWidth,
                            SCREEN_HEIGHT + 2 * PipeBoard.tileHeight);
                    ScreenManager.graphicsBuffers[0] = ScreenManager.images[0].getGraphics();
                    ScreenManager.images[1] = Image.createImage(SCREEN_WIDTH + 2 * PipeBoard.tileWidth,
                            SCREEN_HEIGHT + 2 * PipeBoard.tileHeight);
                    ScreenManager.graphicsBuffers[1] = ScreenManager.images[1].getGraphics();

                    ScreenManager.showCanvas();

                    SplashScreen splash = new SplashScreen(Images.splashImage);
                    ScreenManager.pushScreen(splash);

                    // Nothing notifies this lock; the wait just sleeps 200 ms between checks of
                    // the splash's finished flag.
                    Object lock = new Object();
                    synchronized (lock) {
                        while (!SplashScreen.finished) {
                            try {
                                lock.wait(200);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    // During the heavy loading the screens are paused, so the canvas shows only
                    // the animated indicator.
                    ScreenManager.pauseScreens();

                    Images.loadImages();

                    Checksum checksum = new Checksum();
                    InputStream is = checksum.getClass().getResourceAsStream("data.pak");
                    DataInputStream dis = new DataInputStream(is);

                    // Each reader consumes its own section of data.pak, so these calls must keep
                    // the order in which the sections are stored.
                    Fonts.load(dis);
                    PipeBoard.readTransformTables(dis);
                    LevelLoader.load(dis);
                    Background.loadSinCosTable(dis);
                    try {
                        dis.close();
                    } catch (Exception e) {
                    }

                    Strings.init();
                    AudioManager.init();
                    GameFlow.start();
                    // Without saved settings the locale comes from an application property, else
                    // from microedition.locale, cut to two lower-case letters, e.g. en-US becomes
                    // en.
                    if (!loadSettings()) {
                        String localeCode = null;

                        try {
                            if ((localeCode = midlet.getAppProperty("MobiLeap-Locale")) == null) {
                                localeCode = System.getProperty("microedition.locale");
                            }
                            if (localeCode != null) {
                                localeCode = localeCode.substring(0, 2).toLowerCase();
                            }
                        } catch (Exception e) {
                        }

                        if (localeCode != null && !localeCode.equals(Strings.getLocale())) {
                            Strings.setLocale(localeCode);
                        }
                    }
                    PipeBoard.loadScore();

                    // Resuming restores the splash's paint flag and advancing starts its second
                    // phase, which is waited out the same way.
                    ScreenManager.resumeScreens();
                    SplashScreen.advancePhase();

                    synchronized (lock) {
                        while (!SplashScreen.finished) {
                            try {
                                lock.wait(200);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    Images.splashImage = null;

                    if (GameState.savedState != null &&
                            GameFlow.settings.getInt(GameFlow.settings.key(13)) != 0) {
                        resumeSavedLevel();
                    } else {
                        GameFlow.enter();
                    }
                }
            }.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // save the game if ingame
        if (PipeBoard.levelReady) {
            PipeBoard.saveGame();
        }
        ScreenManager.stopThreads();
        // free the display
        midletDisplay = null;
    }

    public void exit() {
        try {
            // Exceptions from destroyApp are swallowed so notifyDestroyed, which ends the MIDlet,
            // is always reached.
            destroyApp(false);
        } catch (Exception e) {
        }
        notifyDestroyed();
    }
}
