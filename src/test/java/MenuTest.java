/*
 * Drives the running MIDlet through the start screens, the language menu and the main menu with
 * its help and About pages. Keys are pressed through Phone and the results read from GameEngine's
 * fields. The tests run in name order, and each starts where the previous one left it, mostly at
 * the main menu. State changes made with Phone.between happen between two frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, the language menu and the main menu with its pages, from the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Phone.start launches the MIDlet once per JVM and records the screens shown until the
     * language menu appears.
     */
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void a_startShowsTheFirstScreenTheTitleThenTheLanguages() {
        assertEquals("[11, 12, 26]", Phone.startScreens.toString());
    }

    @Test
    public void b_aLanguageIsPreviewedSavedAndPreselected() throws Exception {
        // Two presses of down (bit 8) move the cursor from the first language to index 2.
        Phone.press(8);
        Phone.press(8);
        assertEquals(2, GameEngine.languageIndex);
        assertArrayEquals("the soft keys preview the language", GameEngine.languageSoftKeyBytes[2],
                GameEngine.softKeyBytes);
        Phone.press(16);
        Phone.until("the main menu", () -> GameEngine.menuState == 2);
        assertEquals(2, GameEngine.saveData[18]);
        // Opening with false needs the store to exist already; the first enumerated record is the
        // save, and its byte 18 holds the language.
        RecordStore store = RecordStore.openRecordStore("RF2", false);
        byte[] saved = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(2, saved[18]);
        // Re-entering state 26 rebuilds the language menu, which must start its cursor at the
        // saved index.
        Phone.between(() -> {
            GameEngine.menuState = 26;
            GameEngine.enterState();
        });
        assertEquals("the saved language is preselected", 2, GameEngine.languageIndex);
        Phone.press(16);
        Phone.toMainMenu();
    }

    @Test
    public void c_theCursorWrapsAndContinueNeedsASave() {
        Phone.toMainMenu();
        // Up from the first item wraps to exit, whose question is state 8; bit 1024, a soft key,
        // answers no.
        Phone.press(4);
        Phone.press(16);
        assertEquals("up from the top wraps to exit", 8, GameEngine.menuState);
        Phone.press(1024);
        assertEquals(2, GameEngine.menuState);
        Phone.press(8);
        Phone.press(16);
        assertEquals("without a save the first item is new game", 4, GameEngine.menuState);
        Phone.press(1024);
        // Byte 0 of the save is set to level 1 and the main menu re-entered, so continue is
        // offered.
        Phone.between(() -> {
            GameEngine.saveData[0] = 1;
            GameEngine.enterState();
        });
        Phone.press(8);
        Phone.press(8);
        Phone.press(8);
        Phone.press(8);
        Phone.press(8);
        Phone.press(16);
        assertEquals("down from the bottom wraps to continue", 1, GameEngine.pendingLevel);
        Phone.untilPlaying();
        assertEquals(1, GameEngine.curLevel);
    }

    @Test
    public void d_helpPagesForwardAndAboutTogglesTheCheatMark() {
        // With no save (byte 0 is -1), state 4 and menu state 33 are entered between frames; the
        // presses below then find the main menu's items.
        Phone.between(() -> {
            GameEngine.saveData[0] = -1;
            GameEngine.state = 4;
            GameEngine.menuState = 33;
            GameEngine.enterState();
        });
        Phone.ticks(2);
        Phone.press(8);
        Phone.press(8);
        Phone.press(16);
        assertEquals(6, GameEngine.menuState);
        Phone.press(16);
        assertEquals("confirm pages the help text", 6, GameEngine.menuState);
        Phone.press(16);
        assertEquals("confirm on the last page returns", 2, GameEngine.menuState);
        Phone.press(8);
        Phone.press(16);
        assertEquals(7, GameEngine.menuState);
        Phone.press(16);
        assertEquals("confirm does nothing on a one-page About", 7, GameEngine.menuState);
        for (int key : GameEngine.comboKeys) {
            Phone.press(key);
        }
        assertTrue(GameEngine.cheatOn);
        // Bit 2 (right) in the fourth place breaks the sequence, so cheatOn keeps its value.
        for (int i = 0; i < 6; i++) {
            Phone.press(i == 3 ? 2 : GameEngine.comboKeys[i]);
        }
        assertTrue("a wrong key restarts the sequence", GameEngine.cheatOn);
        for (int key : GameEngine.comboKeys) {
            Phone.press(key);
        }
        assertFalse(GameEngine.cheatOn);
        Phone.press(1024);
        assertEquals(2, GameEngine.menuState);
    }

    @Test
    public void e_theKeysOfThePhoneSetTheBits() {
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, 53, 49, 51, 55, 57, 42, 35};
        int[] bits = new int[codes.length];
        // Keys are pressed and released between frames, so no frame sees them, and each release
        // clears the bit so each entry holds one key's bit alone. For example, code 53, the digit
        // 5, sits at index 12 of keyCodes and gives keyBits[12], which is 2048.
        Phone.between(() -> {
            for (int i = 0; i < codes.length; i++) {
                GameEngine.screen.keyPressed(codes[i]);
                bits[i] = KeyState.keyMask;
                GameEngine.screen.keyReleased(codes[i]);
            }
        });
        assertArrayEquals(new int[] {4, 8, 1, 2, 16, 512, 1024, 2048, 8192, 32768, 524288, 2097152, 32, 131072}, bits);
    }
}
