/*
 * Plays levels 1 and 2 from a new game: movement against edges, walls, doors and bodies, a fight,
 * a pickup, a script chain, the exit, the save and continue. The tests run in name order and
 * depend on one another. The weapon taken in test c is saved at the exit in test e and restored
 * after the simulated restart in test h. Phone.enter reloads a level to put units back between
 * tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a level: walking, fighting, taking objects, scripts, locked exits, the save and
 * Continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Offsets of the level's units: the enemy, the weapon, the door's area and the exit.
     */
    static final int ENEMY = 0;
    /**
     * Offset of the weapon's record in pool 7, the pool passed with it to isFinished.
     */
    static final int WEAPON = 0;
    static final int DOOR_AREA = 0;

    @BeforeClass
    public static void startPhone() {
        Phone.newGame();
    }

    /**
     * Pool 8 holds the enemy; offsets 0 and 1 of its record are x and y, as for the player.
     */
    static short[] enemy() {
        return Battle.pools[8].items;
    }

    /**
     * Difference of two entries of the current objective record; it reads 0 before the door's
     * chain and 2 after it.
     */
    static int objective() {
        return GameEngine.objectiveInfo.items[GameEngine.objectiveIndex + 3] - GameEngine.objectiveInfo.items[GameEngine.objectiveIndex + 0];
    }

    @Test
    public void a_theEdgeWallsDoorsAndBodiesStopThePlayer() {
        Phone.walkTo(-20, 60);
        assertEquals("the map's edge", 0, Phone.playerX());
        Phone.walkTo(60, 300);
        assertEquals("the wall across the middle", 227, Phone.playerY());
        // Field 30 of the door area's record is cleared between frames; the walk below then stops
        // at the closed door.
        Phone.between(() -> Battle.pools[9].items[DOOR_AREA + 30] = 0);
        Phone.walkTo(280, 226);
        Phone.walkTo(280, 300);
        assertEquals("the closed door", 227, Phone.playerY());
        assertTrue("the view followed", GameEngine.scrollY > 100);
        final short[] p = Phone.player();
        final int po = Battle.playerUnit & 0xfff;
        // The enemy is placed 8 pixels right of the player at the same y, overlapping it.
        // resolveHit is then called directly with each unit's pool array and offset.
        Phone.between(() -> {
            enemy()[ENEMY + 0] = (short)(p[po + 0] + 8);
            enemy()[ENEMY + 1] = p[po + 1];
            assertEquals(1, Battle.resolveHit(p, (short) po, Battle.playerUnit, enemy(), (short) ENEMY, Battle.packUnitId((short) ENEMY, 8)));
        });
        // The player is pushed left until its x is the enemy's x minus 14.
        assertEquals("pushed out of the body with 2 pixels between", enemy()[ENEMY + 0] - 14, p[po + 0]);
        Phone.enter(1);
    }

    @Test
    public void b_enemiesWakeShootAndDieByThePlayersShots() {
        Phone.walkTo(150, 60);
        // Field 44 is the enemy's mode: 1 before the player comes near, 2 after.
        assertEquals("asleep", 1, enemy()[ENEMY + 44]);
        Phone.walkTo(150, 126);
        Phone.ticks(90);
        assertEquals("woken by the player", 2, enemy()[ENEMY + 44]);
        assertTrue("the enemy's shots hit", Battle.playerHp < 100);
        assertTrue("it closed in", enemy()[ENEMY + 0] < 200);
        Phone.keys(2);
        Phone.ticks(1);
        Phone.keys(0);
        Phone.fire(8);
        assertTrue("a shot hit it", enemy()[ENEMY + 22] < 30);
        Phone.fire(60);
        assertTrue("dead", Battle.isFinished((short) ENEMY, 8));
        // The two low bits of save byte 19 mark the enemy gone, and the reload below keeps it
        // finished.
        assertEquals("the save marks it gone", 3, GameEngine.saveData[19] & 3);
        Phone.until("its dialog line", () -> GameEngine.dialogOn);
        Phone.ticks(12);
        Phone.press(16);
        Phone.until("the dialog's end", () -> !GameEngine.dialogOn);
        Phone.enter(1);
        assertTrue("it stays dead", Battle.isFinished((short) ENEMY, 8));
    }

    @Test
    public void c_takingTheWeaponFillsASlotAndIsKept() {
        Phone.walkTo(100, 176);
        assertTrue(Battle.isFinished((short) WEAPON, 7));
        assertEquals(1, Battle.slotIndex);
        assertNotEquals(-1, Battle.slotIds[1]);
        assertEquals("its HUD message", 87, GameEngine.hudMessage);
        assertEquals(3, GameEngine.saveData[83] & 3);
        // The current slot's ammo sits at offset 1 of the inventory record in pool 0.
        int ammo = Battle.pools[0].items[(Battle.inventoryUnit & 0xfff) + 1];
        Phone.fire(3);
        assertEquals("slot 1 spends ammo", ammo - 1, Battle.pools[0].items[(Battle.inventoryUnit & 0xfff) + 1]);
        Phone.press(32);
        assertEquals("star selects the next weapon", 0, Battle.slotIndex);
        Phone.enter(1);
        assertTrue("it stays taken", Battle.isFinished((short) WEAPON, 7));
    }

    @Test
    public void d_theDoorAreaRunsItsChainInOrder() {
        assertEquals(0, objective());
        Phone.walkTo(280, 40);
        // Down is held until the door area's dialog opens; by then field 9 of the door in pool 11
        // is 0.
        Phone.keys(8);
        Phone.until("the dialog", () -> GameEngine.dialogOn);
        Phone.keys(0);
        assertEquals("the door opened first", 0, Battle.pools[11].items[9]);
        assertEquals("the objective waits for the dialog", 0, objective());
        int y = Phone.playerY();
        // For thirteen ticks with the dialog open, the player does not move and the objective
        // keeps its value until confirm.
        Phone.ticks(5);
        Phone.ticks(8);
        assertEquals("play waits", y, Phone.playerY());
        Phone.press(16);
        Phone.until("the dialog's end", () -> !GameEngine.dialogOn);
        Phone.ticks(2);
        assertEquals("then the objective moved", 2, objective());
        // Bit 0 of doorFlags[1] keeps the door open for the rest of the level, which toTheExit
        // relies on in later tests.
        assertEquals("the open door is kept for the level", 1, GameEngine.doorFlags[1] & 1);
        Phone.walkTo(280, 300);
        assertTrue("through the open door", Math.abs(Phone.playerY() - 300) <= 1);
    }

    /**
     * Walks from the start through the door to the exit.
     */
    static void toTheExit() {
        // Goes to the door column at y 40 first, then down through the open door, then to the exit
        // at (320, 420).
        Phone.walkTo(280, 40);
        Phone.walkTo(280, 300);
        Phone.walkTo(320, 420);
    }

    @Test
    public void e_theExitEntersTheNextLevelAndSaves() {
        final int hp = Battle.playerHp;
        Phone.walkTo(320, 420);
        Phone.until("level 2", () -> GameEngine.curLevel == 2);
        assertEquals(2, GameEngine.saveData[0]);
        // Save byte 0 holds the level, byte 2 the hp and byte 6 the weapon of slot 1.
        assertEquals(hp, GameEngine.saveData[2]);
        assertEquals("the weapon of slot 1", 19, GameEngine.saveData[6]);
        Phone.untilPlaying();
    }

    @Test
    public void f_aLockedExitRefusesWhileTheEnemyLives() {
        toTheExit();
        assertEquals("exit locked", 102, GameEngine.hudMessage);
        assertEquals(2, GameEngine.curLevel);
        Phone.between(() -> {
            // A shot is reported as hitting the pool 8 enemy between frames. The walk then goes
            // back to y 370 and down again to re-enter the exit, which now leads to level 3.
            short shot = Battle.createShot((short) 6, (short) 0, (short) 0, (short) 4, (short) 4, 0, (short) 30);
            Battle.reportHit(Battle.packUnitId((short) ENEMY, 8), shot, 2);
        });
        Phone.walkTo(320, 370);
        Phone.walkTo(320, 420);
        Phone.until("level 3", () -> GameEngine.curLevel == 3);
        Phone.untilPlaying();
    }

    @Test
    public void g_atNoHpThePlayerGoesBackToTheSave() {
        // At 0 hp play stops and reloads the saved level 2 with the saved hp.
        Phone.between(() -> Battle.playerHp = 0);
        Phone.until("the reload", () -> GameEngine.state != 5);
        Phone.untilPlaying();
        assertEquals(2, GameEngine.curLevel);
        assertEquals(GameEngine.saveData[2], Battle.playerHp);
    }

    @Test
    public void h_afterARestartContinueResumesTheSave() throws Exception {
        final byte hp = GameEngine.saveData[2];
        Phone.quitToMenu();
        Field init = GameEngine.class.getDeclaredField("recordsInit");
        init.setAccessible(true);
        // Clearing recordsInit, zeroing the save bytes and resetting Battle make continue read the
        // save from the record store again, as after a restart.
        Phone.between(() -> {
            try {
                init.setBoolean(null, false);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            java.util.Arrays.fill(GameEngine.saveData, (byte) 0);
            Battle.resetState();
        });
        Phone.ticks(6);
        Phone.press(8);
        Phone.press(16);
        Phone.untilPlaying();
        assertEquals(2, GameEngine.curLevel);
        assertEquals(hp, Battle.playerHp);
        assertNotEquals("the weapon came back", -1, Battle.slotIds[1]);
        assertFalse(GameEngine.dialogOn);
    }
}
