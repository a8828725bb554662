import org.microemu.app.Headless;

/**
 * Starts the game once in the emulator without a window, as the phone would, for the tests.
 */
final class Phone {
    private static boolean started;

    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Thread t = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--device", "org/microemu/device/large/device.xml", "GameMIDlet"});
                }
            };
            t.setDaemon(true);
            t.start();
        }
        for (int i = 0; i < 200 && !(GameState.instance != null && GameState.running); i++) {
            Thread.sleep(50);
        }
    }

    /** Starts the game and stops its loop, so that the keys of a tick are the test's alone. */
    static void stopLoop() throws InterruptedException {
        start();
        GameState.running = false;
        Thread.sleep(300);
    }

    /** Closes the panels and lets the game loop run again, its keys taken at once. */
    static void restartLoop() {
        GameState.resetPanels();
        GameState.keyDelay = 0;
        GameState.instance.start();
    }

    /** Waits until the game loop has run n more ticks. */
    static void ticks(int n) throws InterruptedException {
        int end = GameState.frameCount + n;
        for (int i = 0; i < 400 && GameState.frameCount < end; i++) {
            Thread.sleep(10);
        }
    }
}
