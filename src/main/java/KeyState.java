import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. Key presses set bits of keyMask; GameEngine.updateFrame() turns a change
 * of the mask into keyEdge, which isHeld() tests. paint() draws the frame that updateFrame()
 * prepared.
 */
final class KeyState extends Canvas {
    static int keyMask;
    static int keyLast;
    static int keyEdge;
    static long timeMillis;
    /**
     * Key codes and the bit each one sets: the arrows, fire, the two soft keys, the digits 0..9,
     * star and pound.
     */
    private static final int[] keyCodes = new int[] {
        -1, -2, -3, -4, -5, -6, -7, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35
    };
    /**
     * Entry i of keyBits is the bit for keyCodes[i], so both arrays must keep the same length and
     * order. For example, code 53 sits at index 12 and sets 2048.
     */
    private static final int[] keyBits = new int[] {
        4, 8, 1, 2, 16, 512, 1024, 4096, 8192, 16384, 32768, 65536, 2048, 262144, 524288, 1048576,
        2097152, 32, 131072
    };
    /**
     * True while the app is hidden.
     */
    boolean suspended;
    /**
     * Time the app spent hidden since the splash timers last cleared it.
     */
    long holdStart;
    private long hiddenAt;

    KeyState() {
        setFullScreenMode(true);
    }

    static final boolean isHeld(int mask) {
        return (keyEdge & mask) != 0;
    }

    final void reset() {
        keyMask = 0;
        keyLast = 0;
        keyEdge = 0;
        holdStart = 0L;
    }

    private int bitOf(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) {
                return keyBits[i];
            }
        }
        // Codes missing from the table fall back to the device's game action, which sets the same
        // bits as the table's first five entries. Any other key gives 0 and leaves keyMask
        // unchanged.
        int action = getGameAction(keyCode);
        if (action == UP) {
            return 4;
        } else if (action == DOWN) {
            return 8;
        } else if (action == LEFT) {
            return 1;
        } else if (action == RIGHT) {
            return 2;
        } else if (action == FIRE) {
            return 16;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        keyMask |= bitOf(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyMask &= ~bitOf(keyCode);
    }

    protected void hideNotify() {
        // Repeated hide calls keep the first hiddenAt and request the pause only once.
        if (!suspended) {
            suspended = true;
            hiddenAt = System.currentTimeMillis();
            GameEngine.onPauseRequested();
        }
    }

    protected void showNotify() {
        if (suspended) {
            // Adds the whole hidden span, for example 2500 ms, so timers measured from holdStart
            // skip it. A show without an earlier hide adds nothing.
            holdStart += System.currentTimeMillis() - hiddenAt;
            suspended = false;
        }
    }

    protected void paint(Graphics g) {
        GameEngine.renderFrame(g);
    }
}
