import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Exit asks first: no returns to the menu, yes ends the MIDlet and with it the frame loop.
 */
public class ExitTest {
    @Test
    public void exitAsksThenYesEndsTheMidlet() {
        Phone.toMainMenu();
        Phone.press(4);
        Phone.press(16);
        assertEquals(8, GameEngine.menuState);
        Phone.press(1024);
        assertEquals("no returns to the menu", 2, GameEngine.menuState);
        Phone.press(16);
        assertEquals(8, GameEngine.menuState);
        // keys() rather than press(): press() waits for ticks, which fail once the loop has ended.
        // The yes bit stays set because no frame reads it again.
        Phone.keys(512);
        Phone.sleep(1500);
        int frame = GameEngine.frameCounter;
        Phone.sleep(500);
        assertEquals(17, GameEngine.menuState);
        // An unchanged frameCounter over 500 ms means no frame ran.
        assertTrue("the frame loop ended", frame == GameEngine.frameCounter);
    }
}
