/*
 * Plays level 1 from a new game and checks the pause menu, the map, hiding the app, the level keys
 * and the ending. The tests run in name order, each starting from play where the previous one left
 * it. Keys go through Phone, private GameEngine fields are read by reflection with engineInt, and
 * the save is also read back from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu, the map, interruptions, the level skip and the end of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void startPhone() {
        Phone.newGame();
    }

    /**
     * Reads a private static int of GameEngine; getInt(null) works because the field is static.
     */
    static int engineInt(String name) throws Exception {
        Field field = GameEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    @Test
    public void a_pauseResumesBriefsAndQuitsAfterAQuestion() throws Exception {
        Phone.walkTo(60, 60);
        // Soft key bit 512 opens the pause menu, state 9; confirm on its first item resumes play.
        Phone.press(512);
        assertEquals(9, GameEngine.menuState);
        Phone.press(16);
        Phone.until("play", () -> GameEngine.state == 5);
        assertEquals("resumed where it was", 60, Phone.playerX());
        Phone.press(512);
        Phone.press(8);
        Phone.press(16);
        assertEquals(34, GameEngine.menuState);
        assertEquals("level 1's intro text", 56, engineInt("menuText"));
        Phone.press(1024);
        assertEquals(9, GameEngine.menuState);
        // The cursor stayed on the second item, so one more down reaches quit and its question,
        // state 36.
        Phone.press(8);
        Phone.press(16);
        assertEquals(36, GameEngine.menuState);
        Phone.press(1024);
        assertEquals("no returns to the pause menu", 9, GameEngine.menuState);
        // Confirm reopens the quit question and 512 answers yes, the same steps Phone.quitToMenu
        // takes.
        Phone.press(16);
        Phone.press(512);
        Phone.toMainMenu();
        Phone.press(8);
        Phone.press(16);
        assertEquals("the save holds level 1: continue", 1, GameEngine.pendingLevel);
        Phone.untilPlaying();
    }

    @Test
    public void b_theMapShowsTheLevelAndReturns() {
        Phone.press(1024);
        assertEquals(35, GameEngine.menuState);
        int[] rgb = WorldTest.frame();
        // The map spans 88 by 120 pixels from (20, 20) over the 383 by 479 map, using truncating
        // division. For example, the enemy at (200, 120) lands at 20 + 17600/383 = 65 and 20 +
        // 14400/479 = 50.
        int px = 20 + Phone.playerX() * 88 / GameEngine.mapWidth;
        int py = 20 + Phone.playerY() * 120 / GameEngine.mapHeight;
        assertEquals("the player's cross", 0x00ffff, WorldTest.at(rgb, px, py));
        assertEquals("the wall across the middle", 0xffffff, WorldTest.at(rgb, 20 + 100 * 88 / 383, 20 + 240 * 120 / 479));
        assertEquals("the enemy", 0xff0000, WorldTest.at(rgb, 20 + 200 * 88 / 383, 20 + 120 * 120 / 479));
        Phone.press(1024);
        Phone.until("play", () -> GameEngine.state == 5);
    }

    @Test
    public void c_hidingTheGamePausesItAndTheSplashTimersSkipTheHiddenTime() {
        // Hiding sets suspended and asks for the pause; showing adds the hidden time to holdStart.
        GameEngine.screen.hideNotify();
        Phone.sleep(200);
        GameEngine.screen.showNotify();
        Phone.until("the pause menu", () -> GameEngine.state == 4 && GameEngine.menuState == 9);
        Phone.press(16);
        Phone.until("play", () -> GameEngine.state == 5);
        Phone.quitToMenu();
        Phone.between(() -> {
            GameEngine.menuState = 12;
            GameEngine.enterState();
        });
        // The title is hidden for 2.5 s. Because the hidden time is added to holdStart, 1.5 s
        // shown afterwards still leaves the title up.
        GameEngine.screen.hideNotify();
        Phone.sleep(2500);
        GameEngine.screen.showNotify();
        Phone.sleep(1500);
        assertEquals("1.5 s shown: the title stays", 12, GameEngine.menuState);
        Phone.until("the title's end", () -> GameEngine.menuState != 12);
        Phone.until("the languages", () -> GameEngine.menuState == 26);
        Phone.ticks(6);
        Phone.press(16);
        Phone.toMainMenu();
        Phone.press(16);
        Phone.untilPlaying();
    }

    @Test
    public void d_theLevelKeysSkipOnlyWithTheCheatMark() {
        // 32768 is the bit of the digit 3 key and 8192 that of digit 1. They move one level
        // forward or back only while cheatOn is set.
        Phone.press(32768);
        assertEquals(1, GameEngine.curLevel);
        Phone.between(() -> GameEngine.cheatOn = true);
        Phone.press(32768);
        Phone.untilPlaying();
        assertEquals(2, GameEngine.curLevel);
        Phone.press(8192);
        Phone.untilPlaying();
        assertEquals(1, GameEngine.curLevel);
        Phone.between(() -> GameEngine.cheatOn = false);
    }

    @Test
    public void e_leavingLevel15EndsTheGame() throws Exception {
        Phone.enter(15);
        PlayTest.toTheExit();
        Phone.until("the ending", () -> GameEngine.menuState == 30);
        assertEquals(-1, GameEngine.saveData[0]);
        RecordStore store = RecordStore.openRecordStore("RF2", false);
        byte[] saved = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals("the save holds no level", -1, saved[0]);
        Phone.ticks(6);
        // Each confirm advances one ending page, so pagePos reads 0, then 1, then 2.
        for (int page = 0; page < 3; page++) {
            assertEquals("ending page " + page, page, engineInt("pagePos"));
            Phone.press(16);
        }
        Phone.toMainMenu();
        Phone.press(8);
        Phone.press(16);
        assertEquals("no continue: the first item is new game", 4, GameEngine.menuState);
    }
}
