/*
 * Builds and draws levels through the running MIDlet and checks pixels and the data behind them.
 * It covers the new-game path, the scrolled view and HUD, every level's pools, tile clipping, unit
 * ids, the active-cell grid, the sprite sheets and moving units. frame() renders one frame into an
 * off-screen image between frames, and at() reads a pixel from it. Tests run in name order, from
 * the level 1 that test a starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Building and drawing a level: the new game, the screen of a level, every level record, and
 * the pools, the grid and the sprite sheets they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /**
     * Colours of the player, the enemy, walls and the background as drawn, without alpha.
     */
    static final int PLAYER = 0x28c828;
    static final int ENEMY = 0xdc2828;
    static final int WALL = 0x969696;
    static final int BACKGROUND = 0x1e1e28;

    @BeforeClass
    public static void startPhone() {
        Phone.toMainMenu();
    }

    /**
     * Draws one frame the way the canvas does, into an image, and returns its pixels.
     */
    static int[] frame() {
        final Image image = Image.createImage(128, 160);
        Phone.between(() -> {
            // frameReady is set so renderFrame draws now, into the image instead of the canvas.
            GameEngine.frameReady = true;
            GameEngine.renderFrame(image.getGraphics());
        });
        int[] rgb = new int[128 * 160];
        // A row-major copy with a scanline of 128, which at() indexes as y * 128 + x.
        image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
        return rgb;
    }

    static int at(int[] rgb, int x, int y) {
        return rgb[y * 128 + x] & 0xffffff;
    }

    @Test
    public void a_newGameAsksToOverwriteTellsTheStoryAndStartsLevel1() {
        // A save at level 1 makes new game ask whether to overwrite it, which is state 27.
        Phone.between(() -> {
            GameEngine.saveData[0] = 1;
            GameEngine.enterState();
        });
        Phone.press(8);
        Phone.press(16);
        Phone.press(16);
        assertEquals("a save is there: overwrite it?", 27, GameEngine.menuState);
        Phone.press(16);
        assertEquals("the story", 29, GameEngine.menuState);
        final List<String> seen = new ArrayList<String>();
        // The story is confirmed by hand rather than with press, so the polling below can catch
        // the short loading states.
        Phone.keys(16);
        Phone.ticks(2);
        Phone.keys(0);
        Phone.until("level 1", () -> {
            String now = GameEngine.state + "/" + GameEngine.menuState;
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)) {
                seen.add(now);
            }
            return GameEngine.menuState == 38;
        });
        // Each state/menuState pair is recorded once per change; loading passes through 2/13 and
        // 1/13 before menu state 38.
        assertTrue("loads with its intro: " + seen, seen.contains("2/13") && seen.contains("1/13"));
        Phone.untilPlaying();
        assertEquals(1, GameEngine.curLevel);
        assertEquals(100, Battle.playerHp);
    }

    @Test
    public void b_aLevelIsDrawnAtTheScrolledPosition() {
        int[] rgb = frame();
        assertEquals("the floor tiles", 0x5a4628, at(rgb, 70, 70));
        Phone.walkTo(150, 60);
        // Thirty ticks let the view settle on the player before drawing.
        Phone.ticks(30);
        rgb = frame();
        int sx = GameEngine.scrollX;
        int sy = GameEngine.scrollY;
        assertNotEquals("the view follows the player", 0, sx);
        // Sprites are drawn at their map position minus the scroll; adding 6 samples inside the
        // sprite rather than its edge.
        assertEquals(PLAYER, at(rgb, Phone.playerX() - sx + 6, Phone.playerY() - sy + 6));
        assertEquals(ENEMY, at(rgb, 200 - sx + 6, 120 - sy + 6));
        assertEquals(BACKGROUND, at(rgb, 190 - sx, 20 - sy));
        Phone.walkTo(100, 60);
        Phone.walkTo(100, 226);
        Phone.walkTo(230, 226);
        Phone.ticks(30);
        rgb = frame();
        assertEquals(WALL, at(rgb, 200 - GameEngine.scrollX, 243 - GameEngine.scrollY));
        assertEquals("the closed door", 0x3c5ac8, at(rgb, 280 - GameEngine.scrollX, 243 - GameEngine.scrollY));
        // The HUD is slid in between frames and given 15 ticks to arrive.
        Phone.between(() -> GameEngine.slideHudIn());
        Phone.ticks(15);
        rgb = frame();
        assertEquals("the HUD slid in", 0x3c3c3c, at(rgb, 1, 1));
        assertEquals("the minimap frame", 0x00f500, at(rgb, 2, 160 - 22));
        boolean objective = false;
        // Any pure yellow pixel counts as the objective point.
        for (int i = 0; i < rgb.length; i++) {
            objective |= (rgb[i] & 0xffffff) == 0xffff00;
        }
        assertTrue("the objective point shows", objective);
    }

    @Test
    public void c_everyLevelLoadsAndDraws() {
        for (int level = 1; level <= 15; level++) {
            Phone.enter(level);
            assertEquals(level, GameEngine.curLevel);
            // The messages name the records that give each pool its count.
            assertEquals("one enemy", 52, Battle.pools[8].count);
            assertEquals("a weapon and health", 54, Battle.pools[7].count);
            assertEquals("a door", 12, Battle.pools[11].count);
            assertEquals("the door's area and the exit", 62, Battle.pools[9].count);
            Phone.ticks(10);
            int[] rgb = frame();
            assertEquals("level " + level, PLAYER, at(rgb, Phone.playerX() - GameEngine.scrollX + 6, Phone.playerY() - GameEngine.scrollY + 6));
        }
    }

    /**
     * The name sorts before c_everyLevelLoadsAndDraws, so this runs while level 1 is loaded; the
     * timeout fails the test if placeTiles does not return.
     */
    @Test(timeout = 20000)
    public void c_aTiledRegionClippedAtTheMapCornerKeepsItsWholeTiles() {
        final int before = Battle.pools[3].count;
        // 2x3 tiles of 16 pixels at (360, 440) on the 383x479 map: clipped to 22x38, 1x2 whole tiles.
        Phone.between(() -> GameEngine.placeTiles(2, 360, 440, 2, 3, 0));
        short[] a = Battle.pools[3].items;
        // Pool 3 grows by six entries, one record for the clipped piece.
        assertEquals("one piece", before + 6, Battle.pools[3].count);
        assertEquals(1, a[before + 3]);
        assertEquals(2, a[before + 4]);
    }

    @Test
    public void d_unitIdsPackThePoolAndFinishedEffectsAreReused() {
        // The pool number sits above bit 12 and the offset below: 7 << 12 is 28672, plus 27 gives
        // 28699.
        assertEquals(28699, Battle.packUnitId((short) 27, 7));
        final short[] ids = new short[3];
        Phone.between(() -> {
            // Three sprites are created between frames; after the first is finished, the third
            // takes its record again.
            ids[0] = Battle.createSprite((short) 0, (short) 0, (short) 10, (short) 10, (short) 501);
            ids[1] = Battle.createSprite((short) 0, (short) 0, (short) 10, (short) 10, (short) 501);
            Battle.finishUnit(ids[0]);
            ids[2] = Battle.createSprite((short) 0, (short) 0, (short) 10, (short) 10, (short) 501);
        });
        assertEquals(4, ids[0] >> 12);
        assertNotEquals(ids[0], ids[1]);
        assertEquals("a finished record is taken again", ids[0], ids[2]);
    }

    /**
     * A linear search over the used part of one active list.
     */
    static boolean listed(int list, short item) {
        ShortArrayList l = GameEngine.activeLists[list];
        for (int i = 0; i < l.count; i++) {
            if (l.items[i] == item) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void e_theGridListsAUnitWhileItsCellIsActiveAndFinishingRemovesIt() {
        final short[] shot = new short[1];
        Phone.between(() -> {
            // A 4 by 4 shot at (50, 50) in pool 6; refreshSprite enters it into the grid.
            shot[0] = Battle.createShot((short) 6, (short) 50, (short) 50, (short) 4, (short) 4, 2, (short) 0);
            GameEngine.refreshSprite(shot[0]);
        });
        short[] a = Battle.pools[6].items;
        int o = shot[0] & 0xfff;
        // Offset 4 counts the active cells holding the shot, and offset 6 names one of them.
        assertEquals("one active cell holds it", 1, a[o + 4]);
        assertTrue(listed(1, shot[0]) && listed(3, shot[0]) && listed(4, shot[0]));
        assertTrue(GameEngine.hasLink(a[o + 6], shot[0]));
        final short cell = a[o + 6];
        // Finishing removes the shot from the three lists and the cell, and resets its count to 0.
        Phone.between(() -> Battle.finishUnit(shot[0]));
        assertFalse(listed(1, shot[0]) || listed(3, shot[0]) || listed(4, shot[0]));
        assertFalse(GameEngine.hasLink(cell, shot[0]));
        assertEquals(0, a[o + 4]);
        assertTrue(Battle.isFinished((short) o, 6));
    }

    @Test
    public void f_theSheetsAreBuiltFromTheShippedTables() {
        int[][] sizes = {{12, 12}, {12, 12}, {10, 10}, {12, 8}, {26, 16}};
        int[] colours = {PLAYER, ENEMY, 0xf0dc28, 0xffffff, 0x7878dc};
        for (int sheet = 0; sheet < 5; sheet++) {
            Image image = GameEngine.images[16 + sheet];
            assertEquals(sizes[sheet][0], image.getWidth());
            assertEquals(sizes[sheet][1], image.getHeight());
            int[] rgb = new int[1];
            // Reads the single pixel at (1, 1), inside the sheet's border.
            image.getRGB(rgb, 0, 1, 1, 1, 1, 1);
            assertEquals(colours[sheet], rgb[0] & 0xffffff);
        }
    }

    @Test
    public void g_moversWalkTheirPathOnePixelATick() {
        // The mover in pool 10 walks along x at one pixel a tick, so 20 ticks allow at most 22
        // pixels, and its y stays 300.
        short[] mover = Battle.pools[10].items;
        int x = mover[0];
        Phone.ticks(20);
        int moved = Math.abs(mover[0] - x);
        assertTrue("moved " + moved, moved > 0 && moved <= 22);
        assertEquals(300, mover[1]);
    }
}
