/*
 * Drives the display with one full-screen canvas and two threads. The render thread feeds queued
 * keys to the current screen, calls its update and switches to newly pushed screens. The second
 * thread repaints on a fixed delay, but only while screens are paused. The canvas maps key events
 * and queues them under inputLock. Pushed screens are taken in order under drawLock. initialize
 * must run before showCanvas and pauseScreens, which use objects it creates, and stopThreads ends
 * both threads.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Screen management
 */
public final class ScreenManager {

    /**
     * Two off-screen images and their Graphics, filled in by the caller after initialize.
     */
    public static Image[] images = new Image[2];
    public static Graphics[] graphicsBuffers = new Graphics[2];
    private static Display currentDisplay;
    public static Canvas canvas = null;

    private static int screenWidth;
    private static int screenHeight;
    private static int softKeyLeft;
    private static int softKeyRight;

    private static GameScreen currentScreen = null;
    private static Thread renderThread = null;
    public static boolean running = false;
    private static Thread indicatorThread = null;

    /**
     * Milliseconds between indicator repaints while screens are paused.
     */
    private static int frameDelay = 150;
    private static boolean screensPaused = false;

    /**
     * Key queue
     */
    private static int[] keyCodes = new int[20];
    private static boolean[] keyStates = new boolean[20];
    private static int keyCount = 0;

    /**
     * Screen stack
     */
    private static GameScreen[] screenStack = new GameScreen[20];
    private static int stackSize = 0;

    /**
     * Animated indicator drawn while the screens are paused
     */
    private static Sprite cursorSprite = null;
    /**
     * While true the canvas draws the cursor sprite on top and advances its animation on each
     * paint.
     */
    public static boolean painting = false;

    public static Object drawLock = new Object();
    public static Object inputLock = new Object();

    /**
     * Set by repaint and cleared at the end of each canvas paint, so only paints requested through
     * repaint draw anything.
     */
    private static boolean canvasReady = false;
    private static boolean savedVisible = false;

    /**
     * Clearing running and notifying each thread's own monitor wakes it from its wait so its loop
     * test fails; the joins then block until both have ended. Does nothing if initialize never
     * created the threads.
     */
    public static void stopThreads() {
        if (renderThread != null) {
            running = false;

            synchronized (renderThread) {
                renderThread.notify();
            }

            try {
                renderThread.join();
            } catch (InterruptedException e) {
            }

            synchronized (indicatorThread) {
                indicatorThread.notify();
            }

            try {
                indicatorThread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public static void initialize(Display display, int width, int height, int skLeft,
                                  int skRight) {
        currentDisplay = display;
        screenWidth = width;
        screenHeight = height;
        softKeyLeft = skLeft;
        softKeyRight = skRight;

        // The cursor image holds three frames side by side; the sequence 0, 1, 2, 1 swings back
        // and forth, 4 pixels in from the top right corner.
        if (cursorSprite == null) {
            cursorSprite = new Sprite(Images.cursorImage,
                    Images.cursorImage.getWidth() / 3,
                    Images.cursorImage.getHeight());

            int[] seq = new int[4];
            seq[0] = 0;
            seq[1] = 1;
            seq[2] = 2;
            seq[3] = 1;
            cursorSprite.setFrameSequence(seq);

            cursorSprite.setPosition(screenWidth - cursorSprite.getWidth() - 4, 4);
        }

        if (canvas == null) {
            canvas = new Canvas() {
                private long lastKeyTime;

                public final void hideNotify() {
                }

                public final void showNotify() {
                    if (getCurrentScreen() != null)
                        getCurrentScreen().invalidate();
                }

                // Soft keys become 7 and 8, and digit, star and pound keys keep their character
                // codes. Up, down, left, right and fire become 2, 3, 0, 1 and 4. Anything else,
                // including codes getGameAction rejects, is returned unchanged. Character codes
                // start at 35, so they never collide with those small values.
                private int mapKey(int code) {
                    if (code == softKeyLeft) return 7;
                    if (code == softKeyRight) return 8;
                    if ((code >= '0' && code <= '9') || code == '#' || code == '*') return code;

                    int ga = 0;
                    try {
                        ga = canvas.getGameAction(code);
                    } catch (IllegalArgumentException e) {
                    }

                    switch (ga) {
                        case Canvas.UP:
                            return 2;
                        case Canvas.DOWN:
                            return 3;
                        case Canvas.LEFT:
                            return 0;
                        case Canvas.RIGHT:
                            return 1;
                        case Canvas.FIRE:
                            return 4;
                        default:
                            return code;
                    }
                }

                private void enqueueKey(int keyCode, boolean pressed) {
                    synchronized (inputLock) {
                        int mapped = mapKey(keyCode);
                        // A full queue grows by five slots with the pending entries copied over,
                        // so no event is dropped.
                        if (keyCount >= keyCodes.length) {
                            int[] newCodes = new int[keyCount + 5];
                            boolean[] newStates = new boolean[keyCount + 5];
                            System.arraycopy(keyCodes, 0, newCodes, 0, keyCount);
                            System.arraycopy(keyStates, 0, newStates, 0, keyCount);
                            keyCodes = newCodes;
                            keyStates = newStates;
                        }
                        keyCodes[keyCount] = mapped;
                        keyStates[keyCount] = pressed;
                        keyCount++;
                    }
                }

                public final void keyPressed(int keyCode) {
                    long now = System.currentTimeMillis();
                    // Presses within 100 ms of the last accepted press are dropped; releases are
                    // never filtered, so a release may be queued without its press.
                    if (now - lastKeyTime >= 100L) {
                        lastKeyTime = now;
                        enqueueKey(keyCode, true);
                    }
                }

                public final void keyReleased(int keyCode) {
                    enqueueKey(keyCode, false);
                }

                public final void paint(Graphics g) {
                    // Paints the platform starts by itself draw nothing, since canvasReady is only
                    // set by ScreenManager.repaint.
                    if (!canvasReady) return;

                    // The current screen is drawn only while its visible flag is true;
                    // pauseScreens clears it so only the indicator shows.
                    if (getCurrentScreen() != null && getCurrentScreen().visible) {
                        g.setClip(0, 0, screenWidth, screenHeight);

                        synchronized (drawLock) {
                            getCurrentScreen().paint(g);
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);

                        // Non-negative hints are drawn as numbers near the bottom corners, inset
                        // by a twentieth of the width and a fiftieth of the height, 8 and 4 pixels
                        // on 176 by 220, with glyphs one fifth of the digits image wide.
                        if (getCurrentScreen().leftHint >= 0) {
                            TileRenderer.drawNumber(screenWidth / 20, screenHeight - Images.digits.getHeight() - screenHeight / 50,
                                    getCurrentScreen().leftHint,
                                    Images.digits.getWidth() / 5,
                                    Images.digits.getHeight(), Images.digits, g, true);
                        }

                        if (getCurrentScreen().rightHint >= 0) {
                            TileRenderer.drawNumber(screenWidth - screenWidth / 20 - Images.digits.getWidth() / 5,
                                    screenHeight - Images.digits.getHeight() - screenHeight / 50,
                                    getCurrentScreen().rightHint,
                                    Images.digits.getWidth() / 5,
                                    Images.digits.getHeight(), Images.digits, g, true);
                        }
                    }

                    if (painting) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        cursorSprite.paint(g);
                        cursorSprite.nextFrame();
                    }

                    canvasReady = false;
                }
            };

            canvas.setFullScreenMode(true);
        }

        if (renderThread == null) {
            renderThread = new Thread() {
                public final void run() {
                    int elapsed = 0;

                    while (running) {
                        // Sleeps what is left of the current screen's stepDelay after the previous
                        // frame's work, e.g. 15 ms for a 20 ms step whose frame took 5 ms. Waiting
                        // on the thread itself lets stopThreads wake it.
                        if (getCurrentScreen() != null && elapsed < getCurrentScreen().stepDelay) {
                            synchronized (this) {
                                try {
                                    wait(getCurrentScreen().stepDelay - elapsed);
                                } catch (InterruptedException e) {
                                }
                            }
                        } else {
                            Thread.yield();
                        }

                        long start = System.currentTimeMillis();

                        if (getCurrentScreen() != null) {
                            // All keys queued since the last frame are delivered in order, and the
                            // queue is emptied while inputLock is still held so no event arriving
                            // meanwhile is lost.
                            synchronized (inputLock) {
                                for (int i = 0; i < keyCount; ++i) {
                                    getCurrentScreen().keyEvent(keyCodes[i], keyStates[i]);
                                }
                                keyCount = 0;
                            }

                            // A failing update shows a modal error alert, sets the screen's
                            // visible flag and calls GameFlow.showError; the loop keeps
                            // running.
                            try {
                                getCurrentScreen().update();
                            } catch (Exception e) {
                                System.out.println("Screen " + getCurrentScreen() + " timerHandler(): " + e.toString());
                                e.printStackTrace();

                                Alert alert = new Alert("Application error!", e.toString(), null, AlertType.ERROR);
                                alert.setTimeout(Alert.FOREVER);
                                GameMIDlet.midletDisplay.setCurrent(alert);

                                getCurrentScreen().visible = true;
                                GameFlow.showError();
                            }
                        }

                        // The oldest queued screen becomes current and gets onShow, and the rest
                        // shift down one slot; drawLock keeps the canvas from painting mid-switch.
                        // One screen is taken per frame.
                        if (stackSize > 0) {
                            synchronized (drawLock) {
                                currentScreen = screenStack[0];

                                if (getCurrentScreen() != null) {
                                    getCurrentScreen().onShow();
                                }

                                stackSize--;
                                for (int i = 0; i < stackSize; ++i) {
                                    screenStack[i] = screenStack[i + 1];
                                }
                            }

                            repaint();
                        }

                        elapsed = (int) (System.currentTimeMillis() - start);
                    }
                }
            };

            indicatorThread = new Thread() {
                public final void run() {
                    int elapsed = 0;

                    while (running) {
                        // Blocks until pauseScreens notifies it, so this thread idles while
                        // screens run normally. The flags are tested under the monitor that
                        // pauseScreens and stopThreads notify on, so no notify is lost before the
                        // wait. While paused it repaints every frameDelay ms minus the previous
                        // repaint's time, and stops once screensPaused is cleared.
                        synchronized (this) {
                            if (running && !screensPaused) {
                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }

                        if (elapsed < frameDelay) {
                            synchronized (this) {
                                try {
                                    wait(frameDelay - elapsed);
                                } catch (InterruptedException e) {
                                }
                            }
                        } else {
                            Thread.yield();
                        }

                        long start = System.currentTimeMillis();
                        repaint();
                        elapsed = (int) (System.currentTimeMillis() - start);
                    }
                }
            };

            running = true;
            renderThread.start();
            indicatorThread.start();
        }
    }

    public static void showCanvas() {
        if (canvas != null) {
            currentDisplay.setCurrent(canvas);
            repaint();
        } else {
            throw new RuntimeException("UiManager not initialized!");
        }
    }

    public static void pushScreen(GameScreen screen) {
        if (stackSize >= screenStack.length) {
            GameScreen[] newStack = new GameScreen[stackSize + 5];
            System.arraycopy(screenStack, 0, newStack, 0, stackSize);
            screenStack = newStack;
        }
        screenStack[stackSize] = screen;
        stackSize++;
    }

    /**
     * canvasReady must be set before the request or the canvas paint would draw nothing;
     * serviceRepaints makes the caller wait until that paint is done.
     */
    public static void repaint() {
        if (canvas != null) {
            canvasReady = true;
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Saves and clears the current screen's visible flag so only the cursor sprite shows, then
     * wakes the indicator thread to keep repainting the animation; resumeScreens restores the flag.
     */
    public static void pauseScreens() {
        painting = true;

        if (currentScreen != null) {
            savedVisible = currentScreen.visible;
            currentScreen.visible = false;
        }

        repaint();
        screensPaused = true;

        synchronized (indicatorThread) {
            indicatorThread.notifyAll();
        }
    }

    public static void resumeScreens() {
        painting = false;
        screensPaused = false;

        if (currentScreen != null) {
            currentScreen.visible = savedVisible;
        }
    }

    public static void resetKeys() {
        synchronized (inputLock) {
            keyCount = 0;
        }
    }

    public static GameScreen getCurrentScreen() {
        return currentScreen;
    }
}
