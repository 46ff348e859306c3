import static org.junit.Assert.assertFalse;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class IndicatorThreadTest extends GameHarness {
    /**
     * Holds the indicator thread's monitor as the thread, just resumed, goes back to its idle
     * wait, so stopThreads' notify comes before the wait, as it may when the game ends at once.
     */
    @Test(timeout = 30000)
    public void stopThreadsEndsTheIndicatorThreadThatIsGoingIdle() throws Exception {
        start();
        final Thread indicator = (Thread) get("ScreenManager", "indicatorThread");
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        ScreenManager.pauseScreens();
        new Thread() {
            public void run() {
                synchronized (ScreenManager.drawLock) {
                    held.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }.start();
        held.await();
        // The next paint of the screen waits for drawLock, and the indicator thread's repaint
        // with it.
        ScreenManager.getCurrentScreen().visible = true;
        while (!inRepaint(indicator)) {
            Thread.sleep(10);
        }
        ScreenManager.resumeScreens();
        synchronized (indicator) {
            release.countDown();
            while (indicator.getState() != Thread.State.BLOCKED
                    || !"run".equals(indicator.getStackTrace()[0].getMethodName())) {
                Thread.sleep(10);
            }
            ScreenManager.stopThreads();
        }
        assertFalse(indicator.isAlive());
    }

    static boolean inRepaint(Thread thread) {
        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i < stack.length; ++i) {
            if ("serviceRepaints".equals(stack[i].getMethodName())) {
                return true;
            }
        }
        return false;
    }
}
