import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play rules and the world's units. Unit ids are pool << 12 | offset; records stay at their
 * offsets for the whole level, so a finished unit is marked (0x8000 in [5]), not moved. Only
 * sprites (pool 4) and shots (pool 6) reuse finished records.
 * <p>
 * Record sizes: 0 inventory 3, 2 blocking rectangles 6, 3 tiled images 6, 4 sprites 24, 5 wall
 * segments 14, 6 shots 25, 7 objects 27, 8 enemies 52, 9 areas 31, 10 movers 39, 11 doors 12.
 * Pools 4..10 share: [0] x, [1] y, [2] w<<8|h, [3] pending move (dx+127)<<8|(dy+127), [4] active
 * cells holding it, [5] flags, [6..9] corner cells, [10..13] their linkNodes slots, [14..17] list
 * slots, [18] animation, [19] animation counter, [20] facing in bits 8..10, [21] frame count.
 * Then: 6 [22] damage, [23] side (0 player, 1 enemy), [24] speed; 7 [23] chain, [24] draw list,
 * [25] type; 8 [22] hp, [23] chain, [44] 1 asleep / 2 awake, [45] fire timer, [46] waypoint
 * count, [47] current waypoint, [48..51] waypoints; 9 [24] player inside, [25] touched, [26] enter
 * chain, [27] leave chain, [30] on; 10 [22] speed, [23] path count, [24] current point, [25..36]
 * path points, [37] on. Pool 0: [0] slot, [1] ammo, [2] level. Pools 2 and 3: [0] x, [1] y, then
 * 2: [2] 0x20 solid, [4] w, [5] h; 3: [2] tile, [3] columns, [4] rows, [5] layer. Pool 5: [2]
 * size class << 4, [3] mode, [4] w, [5] h. Pool 11: [2] w<<8|h, [3] mode, [4] w, [5] h, [9] 1
 * closed.
 */
final class Battle {
    static final int FINISHED = 0x8000;
    /**
     * Steps of the direction codes that GameEngine.directionOf() returns.
     */
    static final int[] stepX = new int[] {
        0, 1, 1, 1, 0, -1, -1, -1
    };
    static final int[] stepY = new int[] {
        -1, -1, 0, 1, 1, 1, 0, -1
    };
    static ShortArrayList[] pools = new ShortArrayList[12];
    static short[] spriteData;
    static short[] sequenceTable;
    static short[] frameRows;
    static short[] frameTable;
    static short[] sourceRects;
    static int[] reciprocals;
    static short[] slotIds = new short[] {
        -1, -1, -1, -1, -1, -1
    };
    static byte[] slotLevels = new byte[6];
    static byte[] slotStates = new byte[6];
    static int slotIndex;
    static short inventoryUnit = -1;
    static short playerUnit = -1;
    static int playerHp;
    static int cooldown;
    /**
     * 0 playing, 1 the player is dying, 2 a dialog was opened.
     */
    static int playState;
    /**
     * True while the fire key is held.
     */
    static boolean firing;
    static int reload;
    static int deathTimer;

    static final void initPools() {
        for (int i = 0; i < 12; i++) {
            // 256 shorts at least: loadLevel() writes pool 9 offset 124 on one level change.
            pools[i] = new ShortArrayList(256);
        }
    }

    static final void resetPools() {
        for (int i = 0; i < 12; i++) {
            pools[i].clear();
        }
    }

    /**
     * A new game: full hp, cold weapon, only slot 0 (unlimited ammo).
     */
    static final void resetState() {
        playerHp = 100;
        cooldown = 0;
        slotIndex = 0;
        playState = 0;
        firing = false;
        for (int i = 0; i < 6; i++) {
            slotLevels[i] = -1;
            slotStates[i] = 0;
        }
        // Slot 0 starts with 99 ammo at level 1.
        slotLevels[0] = 99;
        slotStates[0] = 1;
        rebuildInventory();
    }

    /**
     * Rebuilds the inventory in pool 0 from slotLevels and slotStates, and slides the HUD in.
     */
    static final void rebuildInventory() {
        pools[0].clear();
        for (int i = 0; i < 6; i++) {
            slotIds[i] = -1;
            if (slotLevels[i] != -1) {
                // pools[0] is rebuilt in slot order, so a slot's record offset changes whenever a
                // lower slot is gained or lost.
                slotIds[i] = packUnitId(pools[0].add(i), 0);
                pools[0].add(slotLevels[i]);
                pools[0].add(slotStates[i]);
            }
        }
        // A selected slot that no longer holds a weapon falls back to slot 0.
        if (slotIds[slotIndex] == -1) {
            slotIndex = 0;
        }
        inventoryUnit = slotIds[slotIndex];
        playState = 0;
        deathTimer = 0;
        reload = 0;
        GameEngine.slideHudIn();
    }

    static final short packUnitId(short offset, int pool) {
        // Ids of pools 8 and up are negative shorts, which is why every reader masks with & 0xf
        // after >> 12. An offset must stay under 4096.
        return (short)(pool << 12 | offset);
    }

    /**
     * Wall segment length in pixels for a size class.
     */
    static final int segmentLength(int kind) {
        return (kind + 1) << 4;
    }

    /**
     * 65536 / n for n = 1..255, to scale a vector to unit steps without dividing.
     */
    static final void buildReciprocalTable() {
        reciprocals = new int[256];
        for (int i = 1; i < 256; i++) {
            // For example, reciprocals[64] is 1024. reciprocals[0] stays 0.
            reciprocals[i] = 65536 / i;
        }
    }

    private static short[] readShorts(DataInputStream s) throws IOException {
        short[] table = new short[s.readInt()];
        for (int i = 0; i < table.length; i++) {
            table[i] = s.readShort();
        }
        return table;
    }

    /**
     * a.bin record 0: spriteData, then sequenceTable. Each table is an int count and the shorts.
     * An animation id is an index into sequenceTable: the frame count, then the frameRows row of
     * each frame.
     */
    static final void loadTables(InputStream in) {
        try {
            DataInputStream s = new DataInputStream(in);
            // On an IOException the tables not yet read keep their earlier values.
            spriteData = readShorts(s);
            sequenceTable = readShorts(s);
        } catch (IOException e1) {
        }
    }

    /**
     * a.bin record 1: frameRows, frameTable, then sourceRects.
     */
    static final void loadFrames(InputStream in) {
        try {
            DataInputStream s = new DataInputStream(in);
            frameRows = readShorts(s);
            frameTable = readShorts(s);
            sourceRects = readShorts(s);
        } catch (IOException e1) {
        }
    }

    /**
     * Takes the first finished record of pool 4 or 6, or appends one, and clears it.
     */
    private static short allocUnit(int pool, int size) {
        ShortArrayList list = pools[pool];
        int at = -1;
        if (pool == 4 || pool == 6) {
            // Only pools 4 and 6 reuse records, because killEnemy() and takeObject() turn an
            // offset into a save index as o / 52 and o / 27. Reusing enemy or object records would
            // move those indexes. The scan steps by size, so records stay aligned.
            for (int k = 0; k < list.count; k += size) {
                if ((list.items[k + 5] & FINISHED) != 0) {
                    at = k;
                    break;
                }
            }
        }
        if (at == -1) {
            at = list.count;
            for (int i = 0; i < size; i++) {
                list.add(0);
            }
        }
        // add() may grow the backing array, so items is read only after the appends; an earlier
        // copy could point at the old array.
        short[] a = list.items;
        for (int i = 0; i < size; i++) {
            a[at + i] = 0;
        }
        // 0x7f7f is no move. -1 marks corner cells and list slots that hold nothing.
        if (pool >= 4 && pool != 11) {
            a[at + 3] = 0x7f7f;
            for (int i = 6; i < 10; i++) {
                a[at + i] = -1;
            }
            for (int i = 14; i < 17; i++) {
                a[at + i] = -1;
            }
        }
        return packUnitId((short) at, pool);
    }

    private static short initUnit(int pool, int size, int x, int y, int w, int h, int flags, int sequence) {
        short id = allocUnit(pool, size);
        short[] a = pools[pool].items;
        int o = id & 0xfff;
        a[o + 0] = (short) x;
        a[o + 1] = (short) y;
        a[o + 2] = (short)(w << 8 | h);
        a[o + 5] = (short) flags;
        a[o + 18] = (short) sequence;
        a[o + 21] = sequenceTable[sequence];
        return id;
    }

    /**
     * Type 99 is the player, a 12x12 target; any other type is an effect that plays its
     * animation once. depth is not used.
     */
    static final short createSprite(short depth, short type, short x, short y, short sequence) {
        if (type == 99) {
            return initUnit(4, 24, x, y, 12, 12, 0x20, sequence);
        }
        // Flag 0x100 marks a unit that resolveHit() never pushes; the player (0x20) can be pushed.
        return initUnit(4, 24, x, y, 8, 8, 0x180, sequence);
    }

    static final short createBlock(short x, short y, short w, short h, short spec) {
        short id = allocUnit(2, 6);
        short[] a = pools[2].items;
        int o = id & 0xfff;
        a[o + 0] = x;
        a[o + 1] = y;
        a[o + 2] = 0x20;
        a[o + 4] = w;
        a[o + 5] = h;
        return id;
    }

    static final short createTiles(short unused, short x, short y, short tile, short cols, short rows, short layer) {
        short id = allocUnit(3, 6);
        short[] a = pools[3].items;
        int o = id & 0xfff;
        a[o + 0] = x;
        a[o + 1] = y;
        a[o + 2] = tile;
        a[o + 3] = cols;
        a[o + 4] = rows;
        a[o + 5] = layer;
        return id;
    }

    /**
     * Modes 0, 4, 8 run horizontally, 1, 5, 9 vertically; the segment is 8 pixels thick.
     */
    static final short createSegment(short style, short kind, short x, short y, short len, short mode) {
        short id = allocUnit(5, 14);
        short[] a = pools[5].items;
        int o = id & 0xfff;
        a[o + 0] = x;
        a[o + 1] = y;
        a[o + 2] = (short)(kind << 4);
        a[o + 3] = mode;
        // Any mode with (mode & 3) != 0 is laid out vertically.
        a[o + 4] = (mode & 3) == 0 ? len : 8;
        a[o + 5] = (mode & 3) == 0 ? 8 : len;
        return id;
    }

    /**
     * A door of w x h (swapped for the vertical mode 9); open says it starts open. Scripts open
     * and close it (kind 0).
     */
    static final short createDoor(short kind, short x, short y, short w, short h, short mode, short unused, boolean locked, boolean open) {
        short id = allocUnit(11, 12);
        short[] a = pools[11].items;
        int o = id & 0xfff;
        // Mode 9 is vertical, so the given size is turned.
        if (mode == 9) {
            short t = w;
            w = h;
            h = t;
        }
        a[o + 0] = x;
        a[o + 1] = y;
        a[o + 2] = (short)(w << 8 | h);
        a[o + 3] = mode;
        a[o + 4] = w;
        a[o + 5] = h;
        // An open door is stored as [9] 0, which no unit collides with in blockDoors().
        a[o + 9] = (short)(open ? 0 : 1);
        return id;
    }

    /**
     * An object of pool 7. Types 9 and up can be taken: 9 health, 10 ammo, 11..15 the weapon of
     * slot 1..5.
     */
    static final short createObject(short type, short x, short y, boolean a1, boolean a2, boolean a3, short owner, short drawList, int unused) {
        short id = initUnit(7, 27, x, y, 10, 10, 0x180, 8);
        short[] a = pools[7].items;
        int o = id & 0xfff;
        a[o + 23] = -1;
        a[o + 24] = drawList;
        a[o + 25] = type;
        return id;
    }

    static final short createEnemy(short type, short hp, short x, short y) {
        short id = initUnit(8, 52, x, y, 12, 12, 0x20, 4);
        short[] a = pools[8].items;
        int o = id & 0xfff;
        a[o + 22] = hp;
        a[o + 23] = -1;
        a[o + 44] = 1;
        return id;
    }

    static final void recordWaypoint(short unit, short x, short y) {
        addPoint(pools[8].items, unit & 0xfff, 46, 2, x, y);
    }

    /**
     * Paths: [count] points, [count + 1] the current one, the points from [count + 2] on.
     */
    private static void addPoint(short[] a, int o, int count, int max, short x, short y) {
        // Points past max are dropped. An enemy keeps 2 points at [48..51], a mover 6 at [25..36].
        int n = a[o + count];
        if (n < max) {
            a[o + count + 2 + n * 2] = x;
            a[o + count + 3 + n * 2] = y;
            a[o + count]++;
        }
    }

    /**
     * Steps toward the current point of the path, and takes the next point once there.
     */
    private static void followPath(short item, short[] a, int o, int count, int speed) {
        // followPath() needs a count above 0, as the modulo below divides by it. Both callers
        // check the count.
        int p = count + 2 + a[o + count + 1] * 2;
        if (a[o + 0] == a[o + p] && a[o + 1] == a[o + p + 1]) {
            // On reaching a point it takes the next one and wraps after the last. It does not move
            // in that tick.
            a[o + count + 1] = (short)((a[o + count + 1] + 1) % a[o + count]);
        } else {
            stepToward(item, a, o, a[o + p], a[o + p + 1], speed);
        }
    }

    /**
     * An area: its chains run when the player enters or leaves it. speed and type are not used.
     */
    static final short createArea(short x, short y, short w, short h, short speed, short type) {
        short id = initUnit(9, 31, x, y, w, h, 0x180, 0);
        short[] a = pools[9].items;
        int o = id & 0xfff;
        for (int i = 26; i < 30; i++) {
            a[o + i] = -1;
        }
        return id;
    }

    /**
     * A shot, or a region that hurts: it flies in direction dir at [24] pixels a tick.
     */
    static final short createShot(short pool, short x, short y, short w, short h, int dir, short damage) {
        // [24] stays 0 unless the caller sets it, so such a unit does not move; fire() sets 5.
        short id = initUnit(pool, 25, x, y, w, h, 0x180, 12);
        short[] a = pools[pool].items;
        int o = id & 0xfff;
        a[o + 20] = (short)(dir << 8);
        a[o + 22] = damage;
        return id;
    }

    /**
     * A solid block that walks its path points at speed pixels a tick while on.
     */
    static final short createMover(short x, short y, short sequence, short unused, short speed, boolean on) {
        // With flag 0x100 a mover is never pushed by another body.
        short id = initUnit(10, 39, x, y, 16, 16, 0x100, sequence);
        short[] a = pools[10].items;
        int o = id & 0xfff;
        a[o + 22] = speed;
        a[o + 37] = (short)(on ? 1 : 0);
        return id;
    }

    static final void recordPathPoint(short unit, short x, short y) {
        addPoint(pools[10].items, unit & 0xfff, 23, 6, x, y);
    }

    /**
     * Puts the unit into the cell's chain. Pools 4..10 keep the cell and chain slot of each corner
     * for releaseCorner().
     */
    static final void assignCorner(short item, short corner, short cell) {
        short slot = GameEngine.appendLink(cell, item);
        int pool = item >> 12 & 0xf;
        if (pool >= 4 && pool != 11) {
            short[] a = pools[pool].items;
            int o = item & 0xfff;
            a[o + 6 + corner] = cell;
            a[o + 10 + corner] = slot;
        }
    }

    static final void releaseCorner(short item, short corner) {
        short[] a = pools[item >> 12 & 0xf].items;
        int o = item & 0xfff;
        short cell = a[o + 6 + corner];
        // A cell of -1 is an unused corner, so releasing the same corner twice does nothing.
        if (cell != -1) {
            GameEngine.clearLinkAt(cell, a[o + 10 + corner]);
            a[o + 6 + corner] = -1;
        }
    }

    /**
     * Marks the unit finished and takes it out of every cell, and so out of every list.
     */
    static final void finishUnit(short item) {
        int pool = item >> 12 & 0xf;
        // Pools 2, 3 and 11 keep w, h or layer at [5], so setting FINISHED there would change a
        // size. They are left untouched.
        if (pool < 4 || pool == 11) {
            return;
        }
        // The flag is set before the corners are released, so a unit still met through a list slot
        // is already seen as finished.
        pools[pool].items[(item & 0xfff) + 5] |= FINISHED;
        for (short c = 0; c < 4; c++) {
            releaseCorner(item, c);
        }
    }

    /**
     * An effect has played its animation once.
     */
    static final boolean isIdle(short item) {
        short[] a = pools[item >> 12 & 0xf].items;
        int o = item & 0xfff;
        // The counter advances once per drawUnit() and each frame shows for 3 counts. For example,
        // 4 frames are done at 19 ≥ 12.
        return a[o + 19] >= (a[o + 21] & 0xff) * 3;
    }

    /**
     * True once the unit at offset of the pool is finished (an enemy dead, an object taken).
     */
    static final boolean isFinished(short offset, int pool) {
        return (pools[pool].items[offset + 5] & FINISHED) != 0;
    }

    static final void moveUnit(short item, int dx, int dy) {
        short[] a = pools[item >> 12 & 0xf].items;
        int o = item & 0xfff;
        // The pending move is two bytes with a bias of 127. Moves added in one tick must sum to
        // -127..128 on each axis for the bytes to hold them.
        a[o + 3] = (short)(((a[o + 3] >> 8 & 0xff) + dx) << 8 | ((a[o + 3] & 0xff) + dy) & 0xff);
    }

    private static void setMove(short[] a, int o, int dx, int dy) {
        // For example, (0, 0) gives 0x7f7f and (2, -2) gives 0x817d.
        a[o + 3] = (short)((dx + 127) << 8 | (dy + 127));
    }

    /**
     * Cuts the pending move of a so that it stops one pixel short of the box b, first along x,
     * then along y.
     */
    private static void block(short[] a, short o, short[] b, short ib, short other) {
        int dx = (a[o + 3] >> 8 & 0xff) - 127;
        int dy = (a[o + 3] & 0xff) - 127;
        int w = a[o + 2] >> 8 & 0xff;
        int h = a[o + 2] & 0xff;
        // x is tested with dy taken out, so a move touching a box only along y is not cut in x.
        setMove(a, o, dx, 0);
        if (dx != 0 && GameEngine.overlapsRect(a, o, b, ib)) {
            int edge = GameEngine.clampPoint((short)(dx > 0 ? 2 : 6), a, o, b, ib, other) >> 16;
            // For example, with a[0] 10, w 12 and an edge of 30, a rightward dx is cut to at most
            // 7. The max/min with 0 never reverses the move.
            dx = dx > 0 ? Math.max(0, Math.min(dx, edge - a[o] - w - 1)) : Math.min(0, Math.max(dx, edge - a[o] + 1));
        }
        // y is tested with the already cut dx, which lets the unit slide along the box.
        setMove(a, o, dx, dy);
        if (dy != 0 && GameEngine.overlapsRect(a, o, b, ib)) {
            // clampPoint() packs x in the high half and y in the low half; the cast keeps y.
            int edge = (short) GameEngine.clampPoint((short)(dy > 0 ? 4 : 0), a, o, b, ib, other);
            dy = dy > 0 ? Math.max(0, Math.min(dy, edge - a[o + 1] - h - 1)) : Math.min(0, Math.max(dy, edge - a[o + 1] + 1));
        }
        setMove(a, o, dx, dy);
    }

    /**
     * A unit against a blocking rectangle of list 5: a solid one stops the unit's move. Returns
     * 1 on a hit.
     */
    static final int resolveBlock(short[] a, short ia, short item, short[] b, short ib, short rect) {
        if ((b[ib + 2] & 0x20) == 0 || !GameEngine.overlapsRect(a, ia, b, ib)) {
            return 0;
        }
        // Shots keep their move; the returned hit is what ends them.
        if ((item >> 12 & 0xf) != 6) {
            block(a, ia, b, ib, rect);
        }
        return 1;
    }

    /**
     * Closed doors of list 11 stop walkers and end shots.
     */
    private static void blockDoors(short item) {
        short[] a = pools[item >> 12 & 0xf].items;
        short o = (short)(item & 0xfff);
        ShortArrayList doors = GameEngine.activeLists[11];
        short[] d = pools[11].items;
        for (int i = 0; i < doors.count; i++) {
            short door = doors.items[i];
            // An entry of -1 in the list is empty. [9] != 0 means closed.
            if (door != -1 && d[(door & 0xfff) + 9] != 0 && GameEngine.overlapsRect(a, o, d, (short)(door & 0xfff))) {
                if ((item >> 12 & 0xf) == 6) {
                    // A shot ends at the first closed door it overlaps; kind 3 finishes it.
                    reportHit(item, door, 3);
                    return;
                }
                block(a, o, d, (short)(door & 0xfff), door);
            }
        }
    }

    /**
     * A unit against a unit. Returns the hit kind: 2 a shot hits the other side, 4 the player
     * touches an object or an area, 1 two bodies overlap and the one that can be pushed was pushed
     * out, 0 nothing.
     */
    static final short resolveHit(short[] a, short ia, short itemA, short[] b, short ib, short itemB) {
        int pa = itemA >> 12 & 0xf;
        int pb = itemB >> 12 & 0xf;
        // A finished unit on either side never hits. This check uses the wide overlap test.
        if (((a[ia + 5] | b[ib + 5]) & FINISHED) != 0 || !GameEngine.overlapsRectWide(a, ia, b, ib)) {
            return 0;
        }
        if (pa == 6 || pb == 6) {
            short[] shot = pa == 6 ? a : b;
            int is = pa == 6 ? ia : ib;
            short target = pa == 6 ? itemB : itemA;
            int side = shot[is + 23];
            // Shots of side 0 only hurt enemies and shots of side 1 only hurt the player, so
            // nothing hits its own side.
            if (side == 0 && (target >> 12 & 0xf) == 8 || side == 1 && target == playerUnit) {
                return 2;
            }
            return 0;
        }
        // Touching an object or an area reports 4 whichever of the two units is the player.
        if (itemA == playerUnit && (pb == 7 || pb == 9) || itemB == playerUnit && (pa == 7 || pa == 9)) {
            return 4;
        }
        // A body hit is reported only when a body was pushed out, so that GameEngine's check of
        // the pushed pair finds them apart and stops.
        if ((pa == 4 || pa == 8 || pa == 10) && (pb == 4 || pb == 8 || pb == 10)
                && ((a[ia + 5] & 0x100) == 0 && GameEngine.separateSprites(a, ia, itemA, b, ib, itemB)
                || (a[ia + 5] & 0x100) != 0 && (b[ib + 5] & 0x100) == 0 && GameEngine.separateSprites(b, ib, itemB, a, ia, itemA))) {
            return 1;
        }
        return 0;
    }

    /**
     * Tells item that other hit it (other -1: the map edge). Kind 3 is a wall or the edge.
     */
    static final void reportHit(short item, short other, int kind) {
        int pool = item >> 12 & 0xf;
        if (pool < 4 || pool == 11) {
            return;
        }
        short[] a = pools[pool].items;
        int o = item & 0xfff;
        // A finished unit ignores further hits, so a second report in the same tick does not count
        // twice.
        if ((a[o + 5] & FINISHED) != 0) {
            return;
        }
        if (pool == 6) {
            if (kind == 2 || kind == 3) {
                GameEngine.playEffect((short) 0, a[o + 0], a[o + 1], 0);
                finishUnit(item);
            }
        } else if (pool == 7) {
            if (kind == 4) {
                takeObject(item);
            }
        } else if (pool == 9) {
            if (kind == 4) {
                a[o + 25] = 1;
            }
        } else if (kind == 2) {
            // Kind 2 is only reported with a shot of pool 6 as other, whose [22] is its damage.
            int damage = pools[6].items[(other & 0xfff) + 22];
            if (item == playerUnit) {
                // playerHp may go below 0 here; runStateMachine() sets it back to 0 when the
                // player starts dying.
                playerHp -= damage;
                GameEngine.playEffect((short) 3, a[o + 0], a[o + 1], 0);
                GameEngine.slideHudIn();
            } else if (pool == 8) {
                // Any hit wakes the enemy, even one that is still asleep.
                a[o + 44] = 2;
                a[o + 22] -= damage;
                if (a[o + 22] <= 0) {
                    killEnemy(item);
                }
            }
        }
    }

    /**
     * Sets the 2-bit save state of the n-th unit of a level to 3 (gone).
     */
    private static void markGone(int base, int n) {
        // Each level has 4 bytes from base, 2 bits per unit, so n runs 0..15. For example, n 5 on
        // level 2 with base 19 sets 0x0c in byte 19 + 4 + 1.
        GameEngine.saveData[base + (GameEngine.curLevel - 1) * 4 + n / 4] |= 3 << n % 4 * 2;
    }

    private static void killEnemy(short item) {
        short[] a = pools[8].items;
        int o = item & 0xfff;
        GameEngine.playEffect((short) 1, a[o + 0], a[o + 1], 0);
        // o / 52 is the enemy's index in load order, used as its save index.
        markGone(19, o / 52);
        finishUnit(item);
        if (a[o + 23] != -1) {
            GameEngine.queueAction(a[o + 23]);
        }
    }

    /**
     * The player takes an object of type 9 and up: health, ammo or a weapon, with its HUD message
     * (kinds 11, 12, 13..17).
     */
    private static void takeObject(short item) {
        short[] a = pools[7].items;
        int o = item & 0xfff;
        int type = a[o + 25];
        if (type < 9) {
            return;
        }
        short[] inv = pools[0].items;
        if (type == 9) {
            playerHp = Math.min(100, playerHp + 30);
        } else if (type == 10) {
            // Ammo goes to the selected slot, even slot 0, which never spends it.
            int i = inventoryUnit & 0xfff;
            inv[i + 1] = (short) Math.min(99, inv[i + 1] + 20);
        } else {
            // Type 11 gives slot 1 and type 15 gives slot 5. A new weapon starts with 20 ammo at
            // level 1; a repeat adds 20 ammo, capped at 99, and one level, capped at 3.
            int slot = type - 10;
            if (slotIds[slot] == -1) {
                slotIds[slot] = packUnitId(pools[0].add(slot), 0);
                pools[0].add(20);
                pools[0].add(1);
                // The adds above may have grown the array, so inv is read again before it is used.
                inv = pools[0].items;
            } else {
                int i = slotIds[slot] & 0xfff;
                inv[i + 1] = (short) Math.min(99, inv[i + 1] + 20);
                inv[i + 2] = (short) Math.min(3, inv[i + 2] + 1);
            }
            slotIndex = slot;
            inventoryUnit = slotIds[slot];
        }
        // Types 9..15 give HUD effects 11..17.
        GameEngine.playEffect((short)(type + 2), 0, 0, 0);
        GameEngine.slideHudIn();
        // o / 27 is the object's index in load order, used as its save index.
        markGone(83, o / 27);
        finishUnit(item);
        if (a[o + 23] != -1) {
            GameEngine.queueAction(a[o + 23]);
        }
    }

    /**
     * Fires a 4x4 shot from the centre of the unit in direction dir.
     */
    private static void fire(short[] a, int o, int dir, int side, int damage) {
        // Centres the 4x4 shot. For example, a 12x12 unit at (100, 50) fires from (104, 54).
        int x = a[o + 0] + ((a[o + 2] >> 8 & 0xff) >> 1) - 2;
        int y = a[o + 1] + ((a[o + 2] & 0xff) >> 1) - 2;
        short shot = createShot((short) 6, (short) x, (short) y, (short) 4, (short) 4, dir, (short) damage);
        short[] s = pools[6].items;
        s[(shot & 0xfff) + 23] = (short) side;
        s[(shot & 0xfff) + 24] = 5;
        GameEngine.refreshSprite(shot);
        GameEngine.playEffect((short) 2, x, y, dir);
    }

    /**
     * Walking reads the held keys (1 left, 2 right, 4 up, 8 down); 16 or 2048 fires while held;
     * 32 (star) selects the next weapon slot that holds one.
     */
    static final void handleInput() {
        if (playState == 1) {
            return;
        }
        short[] a = pools[4].items;
        int o = playerUnit & 0xfff;
        int keys = KeyState.keyMask;
        // Walking is 2 pixels a tick on each held axis, so diagonals cover 2 on both.
        int dx = ((keys & 2) != 0 ? 2 : 0) - ((keys & 1) != 0 ? 2 : 0);
        int dy = ((keys & 8) != 0 ? 2 : 0) - ((keys & 4) != 0 ? 2 : 0);
        if (dx != 0 || dy != 0) {
            a[o + 20] = (short)(GameEngine.directionOf(dx, dy) << 8);
            moveUnit(playerUnit, dx, dy);
        }
        if (KeyState.isHeld(32)) {
            for (int i = 1; i < 6; i++) {
                // Tries the next five slots in order, wrapping; with no other weapon the slot
                // stays.
                int slot = (slotIndex + i) % 6;
                if (slotIds[slot] != -1) {
                    slotIndex = slot;
                    inventoryUnit = slotIds[slot];
                    GameEngine.slideHudIn();
                    break;
                }
            }
        }
        firing = (keys & 2064) != 0;
        short[] inv = pools[0].items;
        int i = inventoryUnit & 0xfff;
        // Each shot adds 15 to cooldown and each tick takes 1 off. Held fire, with one shot per
        // 6-tick reload, gains 9 per shot until the 85 limit slows it.
        if (firing && reload == 0 && cooldown <= 85 && (slotIndex == 0 || inv[i + 1] > 0)) {
            if (slotIndex != 0) {
                // Slot 0 never spends ammo.
                inv[i + 1]--;
            }
            // Damage is 10 × (slot + 1) × level. For example, slot 2 at level 3 does 90, and slot
            // 0 at level 1 does 10. The shot goes where the player faces, which only changes while
            // it walks.
            fire(a, o, a[o + 20] >> 8 & 7, 0, 10 * (slotIndex + 1) * inv[i + 2]);
            reload = 6;
            cooldown += 15;
        }
    }

    /**
     * Timers, waking enemies near the player, the player's death (back to the last save) and the
     * camera.
     */
    static final void runStateMachine() {
        if (cooldown > 0) {
            cooldown--;
        }
        if (reload > 0) {
            reload--;
        }
        // State 2 lasts one tick.
        if (playState == 2) {
            playState = 0;
        }
        GameEngine.applyToList(GameEngine.activeLists[4], 6);
        short[] a = pools[4].items;
        int o = playerUnit & 0xfff;
        if (playState == 1) {
            // Dying lasts 30 ticks before the level is reloaded.
            if (--deathTimer <= 0) {
                GameEngine.reloadPending = 1;
            }
        } else if (playerHp <= 0) {
            playerHp = 0;
            playState = 1;
            deathTimer = 30;
            GameEngine.playEffect((short) 1, a[o + 0], a[o + 1], 0);
        }
        // +6 aims at the middle of the 12x12 player.
        GameEngine.setTargetPoint(a[o + 0] + 6 - GameEngine.centerX, a[o + 1] + 6 - GameEngine.centerY);
    }

    /**
     * Steps the unit toward (x, y) by at most speed pixels on each axis.
     */
    private static void stepToward(short item, short[] a, int o, int x, int y, int speed) {
        moveUnit(item, Math.max(-speed, Math.min(speed, x - a[o + 0])), Math.max(-speed, Math.min(speed, y - a[o + 1])));
    }

    /**
     * One tick of a unit of list 3.
     */
    static final void updateUnit(short item) {
        int pool = item >> 12 & 0xf;
        short[] a = pools[pool].items;
        int o = item & 0xfff;
        if (pool == 4 || pool == 8) {
            if (pool == 8) {
                updateEnemy(item, a, o);
            }
            blockDoors(item);
        } else if (pool == 6) {
            int dir = a[o + 20] >> 8 & 7;
            // For example, direction 3 at speed 5 adds (5, 5).
            moveUnit(item, stepX[dir] * a[o + 24], stepY[dir] * a[o + 24]);
            blockDoors(item);
        } else if (pool == 9) {
            // [25] is set by a touch report during the tick and cleared here. The chains therefore
            // run only on a change between touching and not touching, and only while the area is
            // on ([30]).
            boolean touched = a[o + 25] != 0;
            a[o + 25] = 0;
            if (a[o + 30] != 0) {
                if (touched && a[o + 24] == 0) {
                    a[o + 24] = 1;
                    runChain(a[o + 26]);
                } else if (!touched && a[o + 24] != 0) {
                    a[o + 24] = 0;
                    runChain(a[o + 27]);
                }
            }
        }
    }

    private static void runChain(short chain) {
        if (chain != -1) {
            GameEngine.queueAction(chain);
        }
    }

    /**
     * Asleep, an enemy walks its waypoints. Awake, it turns to the player, closes in to 40 pixels,
     * then lines up with it, and fires every 40 ticks when nothing stands between them.
     */
    private static void updateEnemy(short item, short[] a, int o) {
        if (a[o + 44] != 2) {
            if (a[o + 46] > 0) {
                followPath(item, a, o, 46, 1);
            }
            return;
        }
        short[] p = pools[4].items;
        int po = playerUnit & 0xfff;
        int dx = p[po + 0] - a[o + 0];
        int dy = p[po + 1] - a[o + 1];
        int dir;
        if (Math.abs(dx) > Math.abs(dy)) {
            dir = dx > 0 ? 2 : 6;
        } else {
            dir = dy > 0 ? 4 : 0;
        }
        // 0x18ff keeps bits 0..7 and 11..12 of [20] and replaces the facing in bits 8..10.
        a[o + 20] = (short)(a[o + 20] & 0x18ff | dir << 8);
        // The larger axis distance, capped at 255 to stay inside reciprocals.
        int dist = Math.min(255, Math.max(Math.abs(dx), Math.abs(dy)));
        if (dist > 40) {
            // Scales toward a step of at most 1 pixel per axis. For example, at dist 64
            // (reciprocal 1024), dx 64 gives 1 and dy -20 gives -1, since >> rounds down.
            moveUnit(item, dx * reciprocals[dist] >> 16, dy * reciprocals[dist] >> 16);
        } else if (dir == 2 || dir == 6) {
            moveUnit(item, 0, dy > 0 ? 1 : dy < 0 ? -1 : 0);
        } else {
            moveUnit(item, dx > 0 ? 1 : dx < 0 ? -1 : 0, 0);
        }
        if (++a[o + 45] >= 40) {
            a[o + 45] = 0;
            // It fires only when the nearest unit in the facing direction is the player.
            if (GameEngine.findNearest(item, a[o + 0], a[o + 1], dir, 12, true) == playerUnit) {
                fire(a, o, dir, 1, 10);
            }
        }
    }

    /**
     * Sets a mover's pending move along its path while it is on. Movers outside the active cells
     * are not cleared by clearMoves(), so the move starts from none here.
     */
    static final void updateMover(short item) {
        short[] a = pools[10].items;
        int o = item & 0xfff;
        // Starts from no move every tick, as clearMoves() does not reach movers outside the active
        // cells.
        a[o + 3] = 0x7f7f;
        // A path count of 0 is skipped, as followPath() divides by it.
        if (a[o + 37] != 0 && a[o + 23] != 0) {
            followPath(item, a, o, 23, a[o + 22]);
        }
    }

    /**
     * Clears every pending move at the end of a tick, so nothing carries over into the next one,
     * nor through a dialog.
     */
    static final void clearMoves() {
        ShortArrayList list = GameEngine.activeLists[3];
        for (int i = 0; i < list.count; i++) {
            short item = list.items[i];
            if (item != -1) {
                pools[item >> 12 & 0xf].items[(item & 0xfff) + 3] = 0x7f7f;
            }
        }
    }

    /**
     * A dialog opened: the player stops, its animation held at frame.
     */
    static final void holdPlayer(int frame) {
        short[] a = pools[4].items;
        int o = playerUnit & 0xfff;
        a[o + 3] = 0x7f7f;
        a[o + 19] = (short) frame;
    }

    /**
     * Draws frame of animation sequence at (x + dx, y + dy): each part of its frameRows row is cut
     * from the sheet that buildSheets() built.
     */
    static final void drawSpriteFrame(Graphics g, int dx, int dy, int x, int y, short sequence, int frame) {
        // frame wraps by the sequence's frame count at sequenceTable[sequence]; the row of frame i
        // is at sequence + 1 + i.
        int row = sequenceTable[sequence + 1 + frame % sequenceTable[sequence]];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int j = 0; j < (frameRows[row] & 0xff); j++) {
            int s = frameTable[row + 3 + (j << 1)];
            int place = frameRows[row + 4 + (j << 1)];
            // The part's place is two signed bytes, each an offset of -128..127.
            int px = dx + x + (byte)(place >> 8);
            int py = dy + y + (byte) place;
            // clipRect() only narrows the clip, so it is restored after each part.
            g.clipRect(px, py, spriteData[s + 2] >> 8 & 0xff, spriteData[s + 2] & 0xff);
            // The sheet is moved back by the part's source offset so only that part shows through
            // the clip. 20 is TOP | LEFT.
            g.drawImage(GameEngine.images[16 + spriteData[s]], px - (spriteData[s + 1] >> 8 & 0xff), py - (spriteData[s + 1] & 0xff), 20);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Repeats tile image number tile over the w x h rectangle at (x + dx, y + dy), starting
     * (srcX, srcY) into the first tile; clip keeps the drawing inside the rectangle.
     */
    static final void drawTiles(Graphics g, int dx, int dy, boolean clip, int x, int y, int srcX, int srcY, int w, int h, int tile) {
        Image image = GameEngine.loadTileImage(tile);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (clip) {
            g.clipRect(x + dx, y + dy, w, h);
        }
        // Both loops start one srcX/srcY before x and y, so the first tile begins srcX, srcY
        // pixels in.
        for (int ty = 0; ty < h + srcY; ty += image.getHeight()) {
            for (int tx = 0; tx < w + srcX; tx += image.getWidth()) {
                g.drawImage(image, x + dx + tx - srcX, y + dy + ty - srcY, 20);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * A cross 14 pixels ahead of the player, where its shots go.
     */
    static final void drawCursor(Graphics g, int dx, int dy) {
        short[] a = pools[4].items;
        int o = playerUnit & 0xfff;
        int dir = a[o + 20] >> 8 & 7;
        // 14 pixels along each stepped axis, measured from the middle of the 12x12 player.
        int x = a[o + 0] + 6 + stepX[dir] * 14 + dx;
        int y = a[o + 1] + 6 + stepY[dir] * 14 + dy;
        g.setColor(255, 255, 0);
        g.drawLine(x - 2, y, x + 2, y);
        g.drawLine(x, y - 2, x, y + 2);
    }

    /**
     * Draws a unit of any pool. Animated units advance their counter here; a negative counter
     * delays the start. Effects play once, everything else loops.
     */
    static final void drawUnit(short item, Graphics g, int dx, int dy) {
        int pool = item >> 12 & 0xf;
        short[] a = pools[pool].items;
        int o = item & 0xfff;
        if (pool == 3) {
            Image image = GameEngine.loadTileImage(a[o + 2]);
            drawTiles(g, dx, dy, true, a[o + 0], a[o + 1], 0, 0, image.getWidth() * a[o + 3], image.getHeight() * a[o + 4], a[o + 2]);
        } else if (pool == 5) {
            g.setColor(150, 150, 150);
            g.fillRect(a[o + 0] + dx, a[o + 1] + dy, a[o + 4], a[o + 5]);
        } else if (pool == 11) {
            g.setColor(60, 90, 200);
            if (a[o + 9] != 0) {
                g.fillRect(a[o + 0] + dx, a[o + 1] + dy, a[o + 4], a[o + 5]);
            } else {
                // drawRect() covers w + 1 by h + 1 pixels, so w - 1 and h - 1 outline the same box
                // that fillRect() fills.
                g.drawRect(a[o + 0] + dx, a[o + 1] + dy, a[o + 4] - 1, a[o + 5] - 1);
            }
        } else if (pool != 9) {
            if (a[o + 19] >= 0) {
                drawSpriteFrame(g, dx, dy, a[o + 0], a[o + 1], a[o + 18], a[o + 19] / 3);
            }
            // Counting up also runs while the counter is negative, so the animation starts once it
            // reaches 0.
            a[o + 19]++;
            // Effects never wrap, so isIdle() turns true after one play; all other units loop.
            if ((pool != 4 || item == playerUnit) && a[o + 19] >= (a[o + 21] & 0xff) * 3) {
                a[o + 19] = 0;
            }
        }
    }
}
