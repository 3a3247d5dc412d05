import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet once per JVM in MicroEmulator (headless, 128x160, save
 * store in memory) and presses keys through KeyState's bits, as a user's presses set them.
 */
final class Phone {
    /**
     * The menu states shown from the start until the language menu, in order.
     */
    static final List<Integer> startScreens = new ArrayList<Integer>();

    static synchronized void start() {
        // RF2's constructor sets instance, so the MIDlet starts once per JVM and later test
        // classes reuse it.
        if (RF2.instance != null) {
            return;
        }
        new Thread() {
            public void run() {
                // Runs on its own thread, so this thread can poll menuState while the emulator
                // runs.
                Headless.main(new String[] {
                    "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "128", "160", "RF2"
                });
            }
        }.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            int shown = GameEngine.menuState;
            // Records a state only when it differs from the last one recorded; 0 is skipped.
            if (shown != 0 && (startScreens.isEmpty() || startScreens.get(startScreens.size() - 1) != shown)) {
                startScreens.add(shown);
            }
            if (shown == 26) {
                ticks(6);
                return;
            }
            sleep(2);
        }
        fail("the language menu did not show; screens: " + startScreens);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits for n logic ticks.
     */
    static void ticks(int n) {
        int from = GameEngine.frameCounter;
        // The deadline grows by 100 ms per tick, twice the 50 ms frame period, on top of a 10 s
        // base.
        long end = System.currentTimeMillis() + 10000 + n * 100L;
        while (GameEngine.frameCounter - from < n) {
            if (System.currentTimeMillis() > end) {
                fail("the frame loop stopped");
            }
            sleep(2);
        }
    }

    /**
     * Runs code between two frames.
     */
    static void between(Runnable code) {
        // Same lock the frame loop holds for each update and paint, so the code runs wholly
        // between two frames.
        synchronized (RF2.instance) {
            code.run();
        }
    }

    static void keys(final int mask) {
        between(new Runnable() {
            public void run() {
                KeyState.keyMask = mask;
            }
        });
    }

    /**
     * One press and release, then time for a menu transition to end.
     */
    static void press(int bits) {
        // Holds the bits for two ticks so updateFrame sees the change as an edge, then releases
        // them and allows 7 ticks for the transition.
        keys(bits);
        ticks(2);
        keys(0);
        ticks(7);
    }

    static void until(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    interface Condition {
        boolean holds();
    }

    static short[] player() {
        return Battle.pools[4].items;
    }

    static int playerX() {
        // The low 12 bits of a unit id are the record's offset in its pool; x is field 0 and y
        // field 1.
        return player()[Battle.playerUnit & 0xfff];
    }

    static int playerY() {
        return player()[(Battle.playerUnit & 0xfff) + 1];
    }

    /**
     * Takes the first language if the language menu shows, then waits for the main menu and the
     * end of its transition.
     */
    static void toMainMenu() {
        start();
        if (GameEngine.menuState == 26) {
            press(16);
        }
        until("the main menu", new Condition() {
            public boolean holds() {
                return GameEngine.menuState == 2;
            }
        });
        ticks(6);
    }

    /**
     * From play: the pause menu's quit, yes, and the main menu.
     */
    static void quitToMenu() {
        press(512);
        press(8);
        press(8);
        press(16);
        press(512);
        toMainMenu();
    }

    /**
     * Confirms every screen until play runs.
     */
    static void untilPlaying() {
        long end = System.currentTimeMillis() + 30000;
        // A shown dialog counts as not playing, even in state 5.
        while (GameEngine.state != 5 || GameEngine.dialogOn) {
            if (System.currentTimeMillis() > end) {
                fail("play did not start; state " + GameEngine.state + " menu " + GameEngine.menuState);
            }
            if (GameEngine.state == 4 || GameEngine.dialogOn) {
                press(16);
            } else {
                ticks(1);
            }
        }
        ticks(2);
    }

    /**
     * From the main menu without a save: new game, the first choice, the story, level 1.
     */
    static void newGame() {
        toMainMenu();
        press(16);
        press(16);
        untilPlaying();
    }

    /**
     * Enters a level as the scripts do, and waits until it is played.
     */
    static void enter(final int level) {
        between(new Runnable() {
            public void run() {
                GameEngine.enterLevel(level, 0, true, false);
            }
        });
        ticks(2);
        untilPlaying();
    }

    /**
     * Holds the arrow keys toward (x, y) until the player is there (within a step) or stops
     * moving; confirms any dialog on the way.
     */
    static void walkTo(int x, int y) {
        int still = 0;
        for (int n = 0; n < 1500 && still < 8 && GameEngine.state == 5; n++) {
            if (GameEngine.dialogOn) {
                // Releases the arrows first, so the confirm press carries only the fire bit.
                keys(0);
                press(16);
                continue;
            }
            int px = playerX();
            int py = playerY();
            // Bits 2 right, 1 left, 8 down, 4 up; within 1 pixel on an axis, that axis needs no
            // key.
            int bits = (px < x - 1 ? 2 : px > x + 1 ? 1 : 0) | (py < y - 1 ? 8 : py > y + 1 ? 4 : 0);
            if (bits == 0) {
                break;
            }
            keys(bits);
            ticks(1);
            // Counts ticks in a row without movement; 8 of them end the walk, for example against
            // a wall.
            still = px == playerX() && py == playerY() ? still + 1 : 0;
        }
        keys(0);
        ticks(2);
    }

    /**
     * Holds fire for n ticks.
     */
    static void fire(int n) {
        keys(16);
        ticks(n);
        keys(0);
        ticks(2);
    }
}
