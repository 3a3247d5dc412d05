/*
 * Runs the game as static routines driven by two calls per frame: updateFrame() advances input,
 * scripts, menus or play once and sets frameReady, and renderFrame() draws only while frameReady
 * is set and then clears it. The state field selects the mode: enterLevel() sets 2 (preparing),
 * which becomes 1 (building the level) and then 5 (play), or 4 (menus and text screens) when the
 * level has an intro. loadLevel() reads a level from packed resource records, creates pooled
 * objects and registers them in a grid of cells, and only objects in the 3x3 window of cells
 * around the view sit in the active lists that are updated, collided and drawn. Scripted actions
 * from the level form linked records that run between frames and pause while a dialog is open.
 * Sprite sheets and tiles are rebuilt at run time as uncompressed indexed PNGs, texts are byte
 * tables drawn with a bitmap font, and progress lives in a 403-byte save record kept in the
 * platform record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameEngine {
    /**
     * 0 until startGame() runs, which sets 4. enterLevel() sets 2, updateFrame() moves 2 to 1 once
     * phase passes 3, and moves 1 to 5, or to 4 with menuState 38 when the level has an intro. In
     * state 4 the switch back to 5 happens when menuState reaches 15.
     */
    static int state = 0;
    /**
     * Captured by enterLevel() for the loading steps: loadLevel() later builds pendingLevel at
     * start point pendingStart, and drawProgress() compares prevLevel with pendingLevel to choose
     * between two loading captions.
     */
    static int prevLevel;
    static int pendingLevel;
    static int pendingStart;
    /**
     * Copy of enterLevel()'s keepSave. While it is true, phase 2 of the preparing state skips
     * saveGame(), so loadSavedGame(), which passes true, does not write back the record it has
     * just restored from.
     */
    static boolean skipSave;
    static boolean introOn;
    /**
     * Step counter inside states 2 and 1. enterLevel() and startGame() reset it to 0, and each
     * updateFrame() call in those states raises it by one.
     */
    static int phase;
    static int menuDepth = 0;
    /**
     * Level switch requested by script action kind 5, with -1 meaning none. updateFrame() acts on
     * it at the start of its next call, before the input snapshot, so the kind 5 switch never
     * happens inside runAction() itself. reloadPending is handled the same way and leads to
     * loadSavedGame().
     */
    static int queuedLevel;
    static int queuedStart;
    static int reloadPending;
    /**
     * False until the first pass through state 1 has read the a.bin tables, built sheets 0 to 4
     * and loaded images 3, 6, 7 and 8; later passes skip that work. enterLevel() gives the
     * progress bar 18 steps while this is false and 6 once it is true.
     */
    static boolean loaded = false;
    static KeyState screen;
    static boolean unlockA = true;
    static boolean unlockB = true;
    /**
     * Set by onPauseRequested() only while playing. The next updateFrame() clears it and, if the
     * game is still in play, switches to state 4 with the pause list (menuState 9).
     */
    static boolean pauseRequested = false;
    /**
     * Handshake between the two per-frame calls: updateFrame() returns at once while it is true,
     * and renderFrame() draws nothing while it is false, so each logic step is drawn once.
     * pumpRepaint() also sets it so a repaint forced during a long load still draws.
     */
    static boolean frameReady = false;
    /**
     * The t.bin record for languageIndex, read once at the first level preparation. It is parsed
     * again into the current text table whenever gameTextsLoaded is false.
     */
    static byte[] gameTextBytes = null;
    /**
     * Text offset returned by the last dialog draw: where the next page of the current line
     * starts, or 0 once its end code has been reached.
     */
    static int dialogNextPos;
    /**
     * 0 means the play soft-key labels still need drawing. renderFrame() draws them on the first
     * play frame, and states 1 and 4 reset it so they are drawn again after a load or a menu.
     */
    static int softKeysDrawn = 0;
    /**
     * Record where the running chain continues, or -1 when no chain is in progress. runAction()
     * stores each record's next link here before acting, so a chain that stops early (after a
     * dialog, or on a refused level) continues from the following record on a later
     * processPendingActions() call.
     */
    static short pendingRecord = -1;
    /**
     * Flat list of 4-short action records: kind, index of the next record in the chain or -1, then
     * two operands. The push helpers append them and return their start index, which is what the
     * next links and the loadLevel() anchors store.
     */
    static ShortArrayList actionQueue = new ShortArrayList(0);
    /**
     * Start indexes of chains waiting to run, one started per processPendingActions() call. An
     * entry set to -1 is free and is reused by queueAction().
     */
    static ShortArrayList waitQueue = new ShortArrayList(0);
    /**
     * Resource names for loadImage(): index i loads "/" + imageNames[i] + ".png" into images[43 +
     * i], and an index with an empty name is never loaded.
     */
    static final String[] imageNames = new String[] {
        "f", "t", "2", "h", "q", "", "", "",
        "", "", "", "", ""
    };
    /**
     * Image cache shared by three loaders: loadSheet() fills slot 16 + sheet, loadTileImage() slot
     * 21 + tile index, and loadImage() slot 43 + image index. The clear helpers set a slot to
     * null, and the next request for it loads it again.
     */
    static Image[] images = new Image[61];
    /**
     * Two lists of short-lived effect sprites. renderFrame() draws list 0 right after active list
     * 0 and list 1 right after active list 2. addEffect() caps each at 64 entries, with -1 marking
     * a free entry.
     */
    static ShortArrayList[] effectLists = new ShortArrayList[2];
    /**
     * Text index of the HUD message shown by drawSpriteList(2), or -1 for none. playEffect() sets
     * it for kinds 11..28, and drawSpriteList() clears it when its timer reaches 59.
     */
    static short hudMessage = -1;
    static int hudMessageTimer = 0;
    /**
     * Read by playEffect() as (x, y) offsets: kind 2 uses base 0, kind 7 base 8, kind 4 base 16
     * and kind 5 base 24, with x at base + dir and y at base + dir + 1, so each base's eight bytes
     * hold four pairs addressed by dir 0, 2, 4 and 6.
     */
    static byte[] offsetTable = new byte[] {
        -2, -7, 0, -2, -2, 0, -7, -2,
        -18, -23, -6, -18, -11, -8, -23, -18,
        -5, -10, 2, -3, -5, 2, -11, -3,
        -4, 12, -12, -5, -4, -12, 12, -4
    };
    /**
     * Decoded image file from readImageFile(): one palette-index byte per pixel, row-major with
     * imgWidth bytes per row, plus the raw palette and transparency bytes that writePng() copies
     * into the PNG. releaseBuffers() drops all three arrays.
     */
    private static byte[] pixelData;
    static int imgWidth;
    static int imgHeight;
    static byte[] paletteBytes;
    static byte[] alphaBytes;
    /**
     * Running Adler-32 of the stored zlib data, packed as s2 << 16 | s1. deflateStore() restarts
     * it at 1 for each image.
     */
    private static int adlerState;
    /**
     * CRC-32 of the current PNG chunk, kept in its final inverted form so that updateCrc32() calls
     * can be chained over several ranges. writePng() sets it to 0 before each chunk.
     */
    private static int crcState = 0;
    private static int[] crcTable = buildCrcTable();
    /**
     * Chunk type bytes that writePng() copies into the file and feeds to the chunk CRC.
     */
    private static final byte[] chunkIdat = new byte[] {
        (byte) 0x49, (byte) 0x44, (byte) 0x41, (byte) 0x54
    };
    private static final byte[] chunkIend = new byte[] {
        (byte) 0x49, (byte) 0x45, (byte) 0x4e, (byte) 0x44
    };
    private static final byte[] chunkTrns = new byte[] {
        (byte) 0x74, (byte) 0x52, (byte) 0x4e, (byte) 0x53
    };
    /**
     * Output buffer and write position for writeBytes() and writeInt(). writePng() sets pngBuf for
     * the duration of one image and nulls it when done; crcValue holds the last finished CRC as an
     * unsigned value.
     */
    protected static byte[] pngBuf;
    protected static int pngPos;
    protected static long crcValue;
    /**
     * Size of one grid cell, half the screen in each direction (set in resetScrollState()), so the
     * 3x3 active window spans one and a half screens. With a 128 x 160 screen a cell is 64 x 80.
     */
    static short cellW;
    static short cellH;
    /**
     * Top-left of the view in world pixels, kept within 0..maxScrollX and 0..maxScrollY by
     * scrollView(). loadLevel() sets each maximum to the grid extent minus the screen size minus
     * 1.
     */
    static short scrollX;
    static short scrollY;
    static short maxScrollX;
    static short maxScrollY;
    /**
     * Offset of the view inside the first column and row of the active window. When it passes a
     * whole cell, scrollView() slides the window by one cell and subtracts or adds cellW or cellH.
     */
    static short subX;
    static short subY;
    /**
     * Column and row of the top-left cell of the 3x3 active window. scrollView() raises them only
     * while they are below colCount - 3 and rowCount - 3, and lowers them only while above 0.
     */
    static byte cellCol;
    static byte cellRow;
    /**
     * Grid size in cells, 1 + map size / cell size, set by loadLevel(). These are byte fields, so
     * counts above 127 would wrap.
     */
    static byte colCount;
    static byte rowCount;
    static int mapWidth;
    static int mapHeight;
    /**
     * Scroll position that scrollToTarget() eases towards, by at most 4 pixels per axis in each
     * play frame.
     */
    static short targetX;
    static short targetY;
    /**
     * Pool 10 items, added by placeSprite(). Each play frame, updateFrame() runs
     * Battle.updateMover() on every one and then applies its pending move with moveSprite().
     */
    static ShortArrayList moverList = new ShortArrayList(0);
    /**
     * Lists of packed item ids (pool << 12 | record offset) for objects in active cells, -1
     * marking a free entry. linkSprite() routes pool 3 items to 7, 8 or 12, pool 1 to 9, 10 or 13,
     * pool 2 to 5, pool 5 to 6, pool 11 to 11, and other pools to a draw list 0, 1, 2 or 8 plus
     * lists 4 and 3. In play, list 3 is updated and has its moves applied, list 4 is collided, and
     * renderFrame() draws the lists in its own fixed order.
     */
    static ShortArrayList[] activeLists = new ShortArrayList[15];
    /**
     * Tile image index of the scrolling background, or -1 for none. backgroundOffX/Y is the pixel
     * offset of the first tile, kept within one tile, and backgroundW/H is the size of the tiled
     * area drawn each frame.
     */
    static int backgroundTile = -1;
    static int backgroundTileW;
    static int backgroundTileH;
    static int backgroundOffX;
    static int backgroundOffY;
    static int backgroundW;
    static int backgroundH;
    /**
     * Level being played, counted from 1. clearWorld() sets it to -1 until loadLevel() stores the
     * new one.
     */
    static int curLevel = 0;
    /**
     * Number of pool 8 objects read from the current level; loadLevel() keeps two save bits for
     * each of them.
     */
    static int enemyCount = 0;
    /**
     * True while a dialog runs. Play logic, collisions and script processing are skipped until
     * endDialog() clears it.
     */
    static boolean busyFlag = false;
    /**
     * One int per level. Bit n mirrors the state of the door that starts at pool 11 offset n*12
     * (see setDoorFlag).
     */
    static int[] doorFlags = new int[17];
    /**
     * Start of the current level's five-short entry in objectiveInfo; objectivePoints holds the x,
     * y pairs that the entries point into.
     */
    static int objectiveIndex;
    static ShortArrayList objectivePoints = new ShortArrayList(0);
    static ShortArrayList objectiveInfo = new ShortArrayList(0);
    /**
     * The item collideSprite() is testing, kept in fields because applyToList() mode 5 has no
     * parameter to receive it.
     */
    static short movingId;
    static short[] movingArr;
    static short movingIdx;
    /**
     * Chains of 3-short blocks: two item slots (-1 when empty) and the index of the next block, or
     * -1. Each cell's chain lists the items that have a corner in that cell.
     */
    static ShortArrayList linkNodes = new ShortArrayList(0);
    /**
     * Two shorts per cell in row-major order: the column in bits 8..14 and the row in bits 0..7
     * with bit 15 as the active flag, then the start of the cell's chain in linkNodes or -1. A
     * cell's index here is twice its cell number, as toLinkIndex() computes.
     */
    static ShortArrayList cellLinks = new ShortArrayList(0);
    /**
     * Index in linkNodes where appendLink() puts the next new block; it grows by 3 for each block.
     */
    static int nextLinkSlot;
    /**
     * Grid width in cells and the cellLinks distance of one row (2 shorts per cell), used by
     * downLink() and upLink().
     */
    static int linkCols;
    static int linkStride;
    /**
     * cellLinks index of the top-left cell of the active window. unlinkSlot() scans the nine
     * window cells starting from it.
     */
    static int windowHead = 0;
    /**
     * Screen centre, capped at 127 on each axis by clampBounds().
     */
    static int clampX;
    static int clampY;
    /**
     * Animation sequence for each mover icon; readEntity() indexes it with the icon value read for
     * a kind 11 entry.
     */
    static short[] moverSequences = new short[] { 688 };
    /**
     * The level loaded before the current one, so loadLevel() can tell when play moved from level
     * 4 into level 3.
     */
    static int lastLevel = -1;
    /**
     * Byte offsets of the records in the open resource, measured from the start of the file, as
     * read by openResource().
     */
    private static int[] dirEntries = null;
    private static String resName = null;
    /**
     * Bytes of the resource stream consumed so far. recordLength() compares it with a record's
     * offset to skip forward, or to reopen the file when the record lies behind.
     */
    private static int resOffset = 0;
    public static DataInputStream resStream = null;
    /**
     * 256-byte scratch buffer for skipping, created on the first skip and released by
     * closeStream().
     */
    private static byte[] readBuf = null;
    static Graphics gfx;
    static Image fontImage;
    /**
     * Bitmap font metrics from loadFontTables(): a text byte b of 4 or more draws glyph b - 4,
     * whose image starts glyphOffX[b - 4] pixels into the font image, is glyphClipW[b - 4] wide
     * and glyphClipH high, and moves the pen by glyphAdvance[b - 4]. spaceAdvance is the width of
     * code 2, and glyphBase is the byte buildDigits() writes for digit 0.
     */
    static byte[] glyphAdvance;
    static byte spaceAdvance;
    static byte glyphBase;
    static short[] glyphOffX;
    static byte glyphOffY;
    static byte[] glyphClipW;
    static byte glyphClipH;
    /**
     * Current text table: text n begins at textBytes[textStarts[n]] and runs until a code 0, with
     * code 1 breaking the line and code 2 a space. The game, menu, help and soft-key tables are
     * swapped into these two fields in turn.
     */
    static byte[] textBytes;
    static short[] textStarts;
    /**
     * Text buffer for buildDigits(): up to two digit bytes followed by the end code 0.
     */
    static byte[] digitBuf = new byte[4];
    static boolean dialogOn = false;
    /**
     * Offset into dialogQueue of the line on screen. Entries are 3 shorts: the text index of the
     * line, the second value from startDialog(), and the text offset to draw from.
     */
    static short dialogPos = 0;
    static int dialogTimer = 0;
    static ShortArrayList dialogQueue = new ShortArrayList(0);
    /**
     * HUD slide timer, lowered by 3 in each drawHud() call; at 0 or below the HUD is not drawn.
     */
    static int hudSlideTimer = 0;
    /**
     * Load steps done and expected: pumpRepaint() adds one per call, and drawProgress() shows
     * progress / progressMax as a percentage capped at 100.
     */
    static int progress = 0;
    static int progressMax = 10;
    /**
     * Fade countdown, set to 8 by requestTransition() and halved on each updateState() call: the
     * frames then show lines every 4 pixels, every 2 pixels and a full black screen, and when it
     * reaches 0 menuState switches to nextState.
     */
    private static byte fadeStep;
    private static byte introLevel;
    public static byte menuState;
    /**
     * Menu state entered when the current fade ends; enterState(), updateState() and
     * popMenuState() set it before a requestTransition().
     */
    private static byte nextState;
    private static int menuCursor;
    private static byte textLines;
    private static byte slotChoice = 0;
    private static int menuText;
    private static int menuTitle;
    /**
     * Back stack of up to five menu states with their cursor positions; pushMenuState() and
     * popMenuState() move stackDepth.
     */
    private static byte stackDepth;
    private static byte[] stackStates = new byte[] {
        0, 0, 0, 0, 0
    };
    private static byte[] stackCursors = new byte[] {
        0, 0, 0, 0, 0
    };
    /**
     * Y offset of the menu block. resetMenu() sets it to 16 and derives menuLines from it, then
     * resetMenuTop() sets it to -2.
     */
    private static byte menuTopY;
    private static byte menuLines;
    private static byte menuItemGap;
    private static int[] menuItems;
    private static int[] menuLabels;
    private static short helpX;
    private static short textY;
    private static int bannerColor;
    /**
     * Text offsets for paged screens: pagePos is where the current page starts, and nextPagePos is
     * what the last draw returned, 0 when the text ended on this page.
     */
    private static int pagePos;
    private static int nextPagePos;
    private static int pageHistoryCount;
    /**
     * Earlier page starts, pushed when paging forward on screens 6, 7 and 29; enterState() resets
     * the count.
     */
    private static int[] pagePosHistory = new int[32];
    /**
     * KeyState.timeMillis when the current timed screen started; updateState() measures its 2 and
     * 3 second waits from it.
     */
    private static long lastTime;
    private static boolean fadeOn;
    private static int menuSpacing;
    private static int[] mainItems;
    private static int[] mainLabels;
    /**
     * Main menu used when a save exists: each entry of an items array is the menu state entered
     * when it is chosen, and the entry at the same index of the labels array is the text drawn for
     * it.
     */
    private static int[] continueItems = new int[] {
        3, 4, 6, 7, 8
    };
    private static int[] continueLabels = new int[] {
        0, 1, 3, 4, 18
    };
    /**
     * Main menu used without a save: the same items and labels without the first entry.
     */
    private static int[] newGameItems = new int[] {
        4, 6, 7, 8
    };
    private static int[] newGameLabels = new int[] {
        1, 3, 4, 18
    };
    static int mapPulseTimer = 0;
    /**
     * Pause list, then the slot and language lists, all in the same items/labels pairing. Slot
     * choices 18..20 and languages 21..25 are states that enterState() turns back into an index by
     * subtracting the first.
     */
    private static int[] pauseItems = new int[] {
        16, 34, 36
    };
    private static int[] pauseLabels = new int[] {
        80, 81, 83
    };
    private static int[] slotItems = new int[] {
        18, 19, 20
    };
    private static int[] slotLabels = new int[] {
        10, 11, 12
    };
    private static int[] languageItems = new int[] {
        21, 22, 23, 24, 25
    };
    private static int[] languageLabels = new int[] {
        1, 2, 3, 4, 5
    };
    private static Graphics screenGfx;
    private static Image backdrop;
    static byte[] menuTextBytes = null;
    static byte[] helpTextBytes = null;
    static byte[] softKeyBytes = null;
    static short[] softKeyStarts = null;
    /**
     * Soft-key text tables (l.bin group 13) for all five languages, loaded when the language
     * screen opens.
     */
    static byte[][] languageSoftKeyBytes = new byte[5][];
    static short[][] languageSoftKeyStarts = new short[5][];
    /**
     * The single saved copy of textBytes/textStarts used by saveTextTable() and
     * restoreTextTable().
     */
    static byte[] savedTextBytes = null;
    static short[] savedTextStarts = null;
    static int languageIndex = 0;
    static boolean gameTextsLoaded = false;
    /**
     * Position reached in comboKeys on menu screen 7. A full match flips cheatOn, and any other
     * new key resets the position to 0.
     */
    static int comboIndex = 0;
    static final int[] comboKeys = new int[] {
        524288, 1, 8192, 4, 32768, 2097152
    };
    private static RecordStore recordStore = null;
    /**
     * Set after the first loadOrInit(); from then on that method no longer reads the record store.
     */
    private static boolean recordsInit;
    /**
     * Save layout: [0] furthest level (-1 = none), [1] slot choice, [2] hp, [3] cooldown, [4] slot
     * index, [5..10] slot levels, [11..16] slot states, [17] default flag, [18] language. From
     * 19 come 4 bytes per level of 2-bit pool 8 object states; from 83 come the same for pool 7.
     */
    public static byte[] saveData = new byte[403];
    /**
     * Written to save byte 17 by resetSave(); resetState() sets it to 1.
     */
    static byte defaultSave = 0;
    /**
     * While true, play steps levels with held keys 8192 and 32768, and menu screen 7 draws text 16
     * in its top-right corner. It starts true; resetState() and the key combination change it.
     */
    static boolean cheatOn = true;
    static short screenW;
    static short screenH;
    static short centerX;
    static short centerY;
    /**
     * Device canvas size. setScreenSize() sets the play area screenW/screenH to the same values
     * and centerX/centerY to their halves.
     */
    static short screenWFull;
    static short screenHFull;
    /**
     * Frame count wrapped to 19 bits; the objective marker pulse reads bits 1..4 of it.
     */
    static int frameCounter;
    static Random rng = new Random();

    /**
     * Restores the default run settings: the default save flag set to 1, cheats off, and no queued
     * level switch or reload.
     */
    static final void resetState() {
        defaultSave = 1;
        cheatOn = false;
        queuedLevel = -1;
        reloadPending = -1;
    }

    /**
     * Ends the game after the last level: drops all 22 tile images, sets the furthest-level byte
     * to -1 so the main menu offers only a new game, saves, and opens menu state 30, whose pages
     * lead back to the main menu through state 33.
     */
    static final void showEnding() {
        state = 4;
        menuState = 30;
        for (int i = 0; i < 22; i++) {
            clearTileImage(i);
        }
        saveData[0] = -1;
        saveGame();
        enterState();
    }

    static final void onPauseRequested() {
        // Only raises the flag; updateFrame() acts on it at the start of its next call, so a pause
        // never cuts into a logic step.
        if (state == 5) {
            pauseRequested = true;
        }
    }

    static final void startGame() {
        // One-time start-up, ignored unless state is 0. setScreenSize() must run before
        // resetScrollState() and clampBounds(), which derive the cell size and the clamps from the
        // screen size, and resetScrollState() creates the active lists that clearWorld() later
        // empties. It ends in state 4 with menuState 0 from resetMenu(), which updateState() turns
        // into the first panel, state 11.
        if (state == 0) {
            screen = new KeyState();
            resetProgress(50);
            loadOrInit();
            setScreenSize(screen.getWidth(), screen.getHeight());
            initEffectLists();
            resetMenu();
            resetMenuTop();
            Battle.initPools();
            resetScrollState();
            clampBounds();
            Battle.buildReciprocalTable();
            state = 4;
            screen.reset();
            phase = 0;
            loaded = false;
            gameTextsLoaded = false;
        }
    }

    static final void runGc() {
        System.gc();
    }

    /**
     * Restarts from the checkpoint held in saveData. loadOrInit() reads the record store only the
     * first time, so this works on the bytes in memory. The per-level object bits are zeroed, so
     * every object of every level is present again, and the slot arrays, hp and cooldown come from
     * the save.
     */
    static final void loadSavedGame() {
        Battle.resetState();
        loadOrInit();
        for (int i = 19; i < 403; i++) {
            saveData[i] = 0;
        }
        clearObjectives();
        for (int i = 0; i < 17; i++) {
            doorFlags[i] = 0;
        }
        Battle.slotIndex = saveData[4];
        for (int i = 0; i < 6; i++) {
            Battle.slotLevels[i] = saveData[5 + i];
            Battle.slotStates[i] = saveData[11 + i];
        }
        // With no saved level, the level in play is used, or 0 if none is loaded.
        if (saveData[0] == -1) {
            saveData[0] = (byte) curLevel;
            if (curLevel == -1) {
                saveData[0] = 0;
            }
        }
        // keepSave true skips the save write in phase 2 and also keeps enterLevel() from
        // overwriting the slot arrays restored above.
        enterLevel(saveData[0], 0, true, true);
        // hp and cooldown are set at once, while the level is only queued; loadLevel() runs on a
        // later frame.
        Battle.playerHp = saveData[2];
        Battle.cooldown = saveData[3];
    }

    static final void startNewGame(int level) {
        // Clears progress for a fresh run: objectives, the furthest level, all slot levels, door
        // flags and the object bits, but not the language or default flag bytes. Because
        // saveData[0] becomes -1, enterLevel(1, ...) passes its forward test (1 > -1), and level 1
        // has an intro, so the checkpoint for level 1 is written.
        clearObjectives();
        saveData[0] = -1;
        for (int i = 0; i < 6; i++) {
            saveData[5 + i] = -1;
        }
        for (int i = 0; i < 17; i++) {
            doorFlags[i] = 0;
        }
        for (int i = 19; i < 403; i++) {
            saveData[i] = 0;
        }
        Battle.resetState();
        enterLevel(1, 0, true, false);
    }

    /**
     * Prepares the switch to levelNum. The load itself runs across the following frames (state 2,
     * then 1). Levels 16 and above end the game. intro requests the intro text screen, which only
     * levels 1, 2, 5, 7, 9, 11 and 14 have. keepSave keeps the save unchanged.
     */
    static final void enterLevel(int levelNum, int start, boolean intro, boolean keepSave) {
        if (levelNum >= 16) {
            showEnding();
            return;
        }
        prevLevel = curLevel;
        pendingLevel = levelNum;
        pendingStart = start;
        skipSave = keepSave;
        if (intro && (pendingLevel == 1 || pendingLevel == 2 || pendingLevel == 5 || pendingLevel == 7 || pendingLevel == 9 || pendingLevel == 11 || pendingLevel == 14)) {
            introOn = true;
        } else {
            introOn = false;
            drawRightSoftKey(-1);
            drawLeftSoftKey(-1);
        }
        state = 2;
        // The first load also reads the shared tables and sheets, so its progress bar is three
        // times as long.
        if (!loaded) {
            resetProgress(18);
        } else {
            resetProgress(6);
        }
        phase = 0;
        // Writes the checkpoint only when moving forward into a level with an intro: with
        // saveData[0] at 5, entering 7 stores 7, hp, cooldown and the six slots, while going back
        // to 5 or entering a level without an intro stores nothing. Each used slot keeps the
        // values at offsets 1 and 2 of its pool 0 record; an empty slot stores -1.
        if (!keepSave && introOn && saveData[0] != levelNum && levelNum > saveData[0]) {
            saveData[0] = (byte) levelNum;
            saveData[2] = (byte) Battle.playerHp;
            saveData[3] = (byte) Battle.cooldown;
            saveData[4] = (byte) Battle.slotIndex;
            for (int i = 0; i < 6; i++) {
                if (Battle.slotIds[i] != -1) {
                    short[] arr = Battle.pools[0].items;
                    short idx = (short)(Battle.slotIds[i] & 0xfff);
                    saveData[5 + i] = (byte) arr[idx + 1];
                    saveData[11 + i] = (byte) arr[idx + 2];
                } else {
                    saveData[5 + i] = -1;
                }
            }
        }
        // Unless keepSave is set, the live slot values are copied into Battle.slotLevels and
        // slotStates on every transition, whether or not a checkpoint was written.
        for (int i = 0; i < 6; i++) {
            if (!keepSave) {
                if (Battle.slotIds[i] != -1) {
                    short[] arr = Battle.pools[0].items;
                    short idx = (short)(Battle.slotIds[i] & 0xfff);
                    Battle.slotLevels[i] = (byte) arr[idx + 1];
                    Battle.slotStates[i] = (byte) arr[idx + 2];
                } else {
                    Battle.slotLevels[i] = -1;
                }
            }
        }
    }

    static final void updateFrame() {
        // Waits until renderFrame() has drawn the previous step and cleared frameReady.
        if (frameReady) {
            return;
        }
        // Queued level switches and reloads run first, so the rest of the frame already sees state
        // 2.
        if (queuedLevel != -1) {
            enterLevel(queuedLevel, queuedStart, true, false);
            queuedLevel = -1;
        }
        if (reloadPending != -1) {
            reloadPending = -1;
            loadSavedGame();
        }
        frameCounter++;
        // The counter wraps to 0 after 0x7ffff.
        frameCounter &= 0x7ffff;
        // keyEdge holds the whole key mask on the frame it changes and 0 on every other frame.
        if (KeyState.keyMask != KeyState.keyLast) {
            KeyState.keyLast = KeyState.keyMask;
            KeyState.keyEdge = KeyState.keyMask;
        } else {
            KeyState.keyEdge = 0;
        }
        // Bits 512 and 1024 are removed from keyMask after the snapshot, so a press of either
        // counts for one frame only; on the next frame keyMask differs from keyLast and keyEdge is
        // set without them.
        KeyState.keyMask &= ~0x600;
        if (pauseRequested) {
            pauseRequested = false;
            // The pause opens only if play is still running when the request is handled.
            if (state == 5) {
                state = 4;
                enterMainMenu();
                menuState = 9;
                enterState();
            }
        }
        if (state == 5) {
            // Cheat keys: held 8192 goes one level back (never below 1), held 32768 one level
            // forward.
            if (cheatOn) {
                if (KeyState.isHeld(8192)) {
                    if (curLevel > 1) {
                        enterLevel(curLevel - 1, 0, true, false);
                    }
                } else if (KeyState.isHeld(32768)) {
                    enterLevel(curLevel + 1, 0, true, false);
                }
            }
            // Scripts run only while no dialog is open and nothing is busy; each call starts or
            // resumes one chain.
            if (!busyFlag && !dialogOn) {
                processPendingActions();
            }
            if (dialogOn) {
                dialogTimer++;
                // Waits 10 ticks before accepting input, so the key that opened the dialog does
                // not also close it. dialogNextPos is the text position where the last draw
                // stopped. 0 means the text is finished, and only then does the queue move on to
                // the next entry (3 shorts each).

                if (dialogTimer > 10 && (KeyState.isHeld(16) || KeyState.isHeld(512))) {
                    dialogTimer = 0;
                    // The entry's third short becomes the page start for its next draw.
                    dialogQueue.items[dialogPos + 2] = (short) dialogNextPos;
                    if (dialogNextPos == 0) {
                        dialogPos += 3;
                        if (dialogPos >= dialogQueue.count) {
                            endDialog();
                        }
                    }
                }
            }
            // 1536 is 512 | 1024, so either key leaves play for state 4 while no dialog is open:
            // 512 opens menu state 9, the pause list, and 1024 opens state 35, the map screen.
            if (KeyState.isHeld(1536) && !dialogOn) {
                state = 4;
                stackDepth = 0;
                if (KeyState.isHeld(512)) {
                    menuState = 9;
                }
                if (KeyState.isHeld(1024)) {
                    menuState = 35;
                }
                // Dropping the edge keeps the same press from acting on the menu just opened.
                KeyState.keyEdge = 0;
                enterState();
            }
        }
        // Preparing phases: 0 resets the world and loads the game texts once, 2 writes the save,
        // and from phase 4 the level load starts.
        if (state == 2) {
            if (phase > 3) {
                state = 1;
            } else {
                // Each preparing phase starts with a repaint, so the progress bar moves once per
                // phase.
                pumpRepaint();
                if (phase == 0) {
                    clearWorld();
                    if (!gameTextsLoaded) {
                        if (gameTextBytes == null) {
                            openResource("t.bin");
                            gameTextBytes = readRecord(languageIndex);
                            closeStream();
                        }
                        loadTextTable(new ByteArrayInputStream(gameTextBytes));
                        gameTextsLoaded = true;
                    }
                } else if (phase == 2 && !skipSave) {
                    saveGame();
                }
                // showIntro() resets the menu to state 13 in every phase, and renderFrame() shows
                // that screen once phase passes 1.
                if (introOn) {
                    showIntro((byte) pendingLevel);
                }
            }
            phase++;
        } else if (state == 1) {
            // State 1 builds the whole level within this single call; the pumpRepaint() calls
            // inside it keep the progress bar moving.
            phase++;
            if (!loaded) {
                System.gc();
                openResource("a.bin");
                // a.bin records 0 and 1 go to Battle.loadTables() and Battle.loadFrames() before
                // any sheet is built.
                Battle.loadTables(new ByteArrayInputStream(readRecord(0)));
                Battle.loadFrames(new ByteArrayInputStream(readRecord(1)));
                closeStream();
                pumpRepaint();
                System.gc();
                // loadSheet(4) builds sheets 0 to 4 in order.
                loadSheet(4);
                loadImage(3);
                loadImage(6);
                loadImage(7);
                loadImage(8);
                pumpRepaint();
                loaded = true;
            }
            loadLevel(pendingLevel, pendingStart);
            // With an intro, state 4 shows menu state 38; confirming its last page leads to state
            // 15, which returns to play.
            menuState = 38;
            if (!introOn) {
                state = 5;
            } else {
                state = 4;
            }
        } else if (state == 4) {
            updateState();
            // Menu state 15 hands control back to play, and the saved text table slot is dropped.
            if (menuState == 15) {
                clearSavedTextTable();
                state = 5;
            }
        } else if (state == 5) {
            // Play step order: units in list 3 are updated, list 4 has its touched flag cleared
            // and is collided, which can clamp the pending moves, and only then are the list 3
            // moves applied. Movers and the camera follow. The busyFlag check stops the rest of
            // the step when it became set during the first two Battle calls.
            if (!busyFlag) {
                Battle.handleInput();
                Battle.runStateMachine();
                if (busyFlag) {
                    return;
                }
                applyToList(activeLists[3], 0);
                applyToList(activeLists[4], 3);
                applyToList(activeLists[4], 4);
                applyToList(activeLists[3], 2);
                for (int i = 0; i < moverList.count; i++) {
                    short[] arr = Battle.pools[moverList.items[i] >> 12 & 0xf].items;
                    short idx = (short)(moverList.items[i] & 0xfff);
                    Battle.updateMover(moverList.items[i]);
                    // A pending move is packed as (dx + 127) << 8 | (dy + 127), so 0x8280 means dx
                    // 3, dy 1.
                    moveSprite(moverList.items[i], (short) ((arr[idx + 3] >> 8 & 0xff) - 127), (short) ((arr[idx + 3] & 0xff) - 127));
                }
                scrollToTarget();
            }
            // Battle.clearMoves() runs on every play frame, busy or not.
            Battle.clearMoves();
        }
        frameReady = true;
    }

    static final void renderFrame(Graphics g) {
        // Both Graphics fields are updated even when nothing is drawn, so code that draws outside
        // this method, such as pumpRepaint() and the soft-key helpers, uses the latest one.
        screenGfx = g;
        gfx = g;
        if (!frameReady) {
            return;
        }
        if (state == 0) {
            return;
        }
        if (state == 2) {
            // The intro text replaces the black screen from phase 2 on.
            if (introOn && phase > 1) {
                renderState(g);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenWFull, screenHFull);
            }
            drawProgress(g);
        } else if (state == 1) {
            drawProgress(g);
            softKeysDrawn = 0;
        } else if (state == 4) {
            renderState(g);
            softKeysDrawn = 0;
        } else if (state == 5) {
            if (softKeysDrawn == 0) {
                softKeysDrawn = 1;
                drawRightSoftKey(82);
                drawLeftSoftKey(7);
            }
            // Layers are drawn back to front: background tiles, lists 12, 10, 7, 8 and 0, effect
            // list 0, list 1, the cursor, lists 6, 11 and 2, effect list 1, then list 9, each
            // shifted by minus the scroll position.
            clipToScreen(g);
            if (backgroundTile != -1) {
                Battle.drawTiles(g, 0, 0, true, backgroundOffX, backgroundOffY, 0, 0, backgroundW, backgroundH, backgroundTile);
            }
            applyToList(activeLists[12], 1);
            g.setColor(0);
            menuDepth = 10;
            applyToList(activeLists[10], 1);
            clipToScreen(g);
            applyToList(activeLists[7], 1);
            // Level 1 gets an extra 20 x 20 filled square at world position (312, 860), shifted
            // with the scroll like the sprites.
            if (curLevel == 1) {
                g.setColor(0, 0, 80);
                g.fillRect(312 - scrollX, 860 - scrollY, 20, 20);
            }
            applyToList(activeLists[8], 1);
            applyToList(activeLists[0], 1);
            drawSpriteList(0);
            applyToList(activeLists[1], 1);
            Battle.drawCursor(g, -scrollX, -scrollY);
            clipToScreen(g);
            applyToList(activeLists[6], 1);
            applyToList(activeLists[11], 1);
            applyToList(activeLists[2], 1);
            drawSpriteList(1);
            clipToScreen(g);
            g.setColor(80, 80, 80);
            applyToList(activeLists[9], 1);
            // The objective marker pulses: frameCounter >> 1 & 0xf runs 0..15 and values above 8
            // are mirrored, so pulse goes 0..8 and back; at 12 it is 16 - 12 = 4 and the box grows
            // to 18 x 18 around the point.
            if (objectiveInfo.items[objectiveIndex + 2] > 0) {
                short ptr = objectiveInfo.items[objectiveIndex + 3];
                int x1 = objectivePoints.items[ptr] - scrollX;
                int y1 = objectivePoints.items[ptr + 1] - scrollY;
                g.setColor(255, 255, 0);
                if (x1 < screenW && y1 < screenH && x1 > -4 && y1 > -4) {
                    int pulse;
                    if ((frameCounter >> 1 & 0xf) > 8) {
                        pulse = 16 - (frameCounter >> 1 & 0xf);
                    } else {
                        pulse = frameCounter >> 1 & 0xf;
                    }
                    g.drawRect(x1 - 5 - pulse, y1 - 5 - pulse, 10 + (pulse << 1), 10 + (pulse << 1));
                } else {
                    // Off screen, a 4 x 4 square is pinned to the nearest edge, 1 pixel in from
                    // the left or top and 5 from the right or bottom.
                    if (x1 >= screenW - 5) {
                        x1 = screenW - 5;
                    } else if (x1 <= 1) {
                        x1 = 1;
                    }
                    if (y1 >= screenH - 5) {
                        y1 = screenH - 5;
                    } else if (y1 <= 1) {
                        y1 = 1;
                    }
                    g.fillRect(x1, y1, 4, 4);
                }
            }
            g.setClip(0, 0, screenWFull, screenHFull);
            // A 20 x 20 minimap sits at x 2, 22 pixels above the play area's bottom. Dots are
            // drawn at 2 + dx + 11, so dx -9..7 lands on x 4..20; a unit 48 pixels right of the
            // player has dx 3 and gets x 16.
            int hudTop = screenH - 20 - 2;
            drawHud(g);
            g.setClip(0, 0, screenWFull, screenHFull);
            g.setColor(62720);
            g.drawRect(2, hudTop, 20, 20);
            drawSpriteList(2);
            short[] mainArr = Battle.pools[8].items;
            short mainCount = Battle.pools[8].count;
            short[] playerArr = Battle.pools[Battle.playerUnit >> 12 & 0xf].items;
            short playerIdx = (short)(Battle.playerUnit & 0xfff);
            // The origin is the centre of the player. Size is packed as width<<8 | height.
            int half = (short)(playerArr[playerIdx + 2] >> 8 & 0xff) >> 1;
            int ox = playerArr[playerIdx + 0] + half;
            int oy = playerArr[playerIdx + 1] + ((short)(playerArr[playerIdx + 2] >> 0 & 0xff) >> 1);
            g.setColor(255, 0, 0);
            // minimap dots for nearby units, 16 world pixels per dot
            for (short k = 0; k < mainCount; k += 52) {
                if (!Battle.isFinished(k, 8)) {
                    int dx = (mainArr[k + 0] + ((short)(mainArr[k + 2] >> 8 & 0xff) >> 1) - ox) >> 4;
                    int dy = (mainArr[k + 1] + ((short)(mainArr[k + 2] >> 0 & 0xff) >> 1) - oy) >> 4;
                    if (dx > -10 && dx < 8 && dy > -10 && dy < 8) {
                        g.fillRect(2 + (dx + 10) + 1, hudTop + (dy + 10) + 1, 2, 2);
                    }
                }
            }
            if (objectiveInfo.items[objectiveIndex + 2] > 0) {
                short ptr = objectiveInfo.items[objectiveIndex + 3];
                int dx = (objectivePoints.items[ptr] - ox) >> 4;
                int dy = (objectivePoints.items[ptr + 1] - oy) >> 4;
                if (dx > -10 && dx < 8 && dy > -10 && dy < 8) {
                    int px = dx + 10;
                    int py = dy + 10;
                    g.setColor(255, 255, 0);
                    g.fillRect(2 + px + 1, hudTop + py + 1, 2, 2);
                }
            }
            // A white one-pixel box near the minimap centre marks the player.
            g.setColor(16777215);
            g.drawRect(12, hudTop + 10, 1, 1);
            if (dialogOn) {
                short ptr = dialogQueue.items[dialogPos + 2];
                short who = dialogQueue.items[dialogPos + 0];
                clipToScreen(g);
                // The dialog box colour depends on the range of the line's text index: 0..29,
                // 30..47, or any other value.
                if (who >= 0 && who <= 29) {
                    g.setColor(110, 20, 20);
                } else if (who >= 30 && who <= 47) {
                    g.setColor(20, 20, 110);
                } else {
                    g.setColor(20, 110, 20);
                }
                g.fillRect(0, 7, screenW, 69);
                g.setColor(16777215);
                g.drawRect(0, 7, screenW - 2, 69);
                g.setColor(255, 255, 255);
                // Draws at most four lines, 14 pixels apart, from the entry's text offset.
                dialogNextPos = drawStringLines(g, 4, 15, 4, who, ptr, false, 14);
                // When the code at the stop position is the end code, the text is complete and
                // dialogNextPos is reset to 0.
                if (!hasTextAt(who, dialogNextPos)) {
                    dialogNextPos = 0;
                }
                // The soft-key label is drawn from the soft-key table, then the game text table is
                // put back.
                saveTextTable();
                useSoftKeyTexts();
                drawRightSoftKey(-1);
                drawLeftSoftKey(2);
                restoreTextTable();
            }
        }
        frameReady = false;
    }

    /**
     * Action kind 0: runAction() writes 1 - b at offset 9 of the pool 11 record a, so flag true
     * stores 0 there and sets the door's bit in doorFlags, and false stores 1 and clears it.
     * Returns the record start, used as another record's next link.
     */
    static final short pushSetDoor(short target, boolean flag, short next) {
        short index = actionQueue.count;
        actionQueue.add(0);
        actionQueue.add(next);
        actionQueue.add(target);
        if (flag) {
            actionQueue.add(1);
        } else {
            actionQueue.add(0);
        }
        return index;
    }

    /**
     * Action kind 7: sets door bit b of level a directly, so a door in another level can be opened
     * ahead of time.
     */
    static final short pushDoorFlag(short target, short value, short next) {
        short index = actionQueue.count;
        actionQueue.add(7);
        actionQueue.add(next);
        actionQueue.add(target);
        actionQueue.add(value);
        return index;
    }

    /**
     * Action kind 1: runAction() stores the flag as 0 or 1 at offset 37 of the target record.
     */
    static final short pushSetMover(short target, boolean flag, short next) {
        short index = actionQueue.count;
        actionQueue.add(1);
        actionQueue.add(next);
        actionQueue.add(target);
        if (flag) {
            actionQueue.add(1);
        } else {
            actionQueue.add(0);
        }
        return index;
    }

    /**
     * Action kind 2: opens a dialog showing text a with second value b; loadLevel() always passes
     * -1, which startDialog() replaces with the player unit.
     */
    static final short pushDialog(short target, short value, short next) {
        short index = actionQueue.count;
        actionQueue.add(2);
        actionQueue.add(next);
        actionQueue.add(target);
        actionQueue.add(value);
        return index;
    }

    /**
     * Action kind 3: closes the dialog; the two zero operands only keep the 4-short layout.
     */
    static final short pushEndDialog(short next) {
        short index = actionQueue.count;
        actionQueue.add(3);
        actionQueue.add(next);
        actionQueue.add(0);
        actionQueue.add(0);
        return index;
    }

    /**
     * Action kind 4: runAction() stores the flag at offset 30 and zeroes offset 24 of the target
     * record.
     */
    static final short pushSetArea(short target, boolean flag, short next) {
        short index = actionQueue.count;
        actionQueue.add(4);
        actionQueue.add(next);
        actionQueue.add(target);
        if (flag) {
            actionQueue.add(1);
        } else {
            actionQueue.add(0);
        }
        return index;
    }

    /**
     * Action kind 5: queues level target at start point value for the next frame, if
     * canEnterLevel() allows it.
     */
    static final short pushQueueLevel(short target, short value, short next) {
        short index = actionQueue.count;
        actionQueue.add(5);
        actionQueue.add(next);
        actionQueue.add(target);
        actionQueue.add(value);
        return index;
    }

    /**
     * Action kind 6: enters level target at start point 0 at once, if canEnterLevel() allows it.
     */
    static final short pushEnterLevel(short target, short next) {
        short index = actionQueue.count;
        actionQueue.add(6);
        actionQueue.add(next);
        actionQueue.add(target);
        actionQueue.add(0);
        return index;
    }

    /**
     * Action kind 8: moves the current level's objective pointer as runAction() describes.
     */
    static final short pushObjective(short target, short next) {
        short index = actionQueue.count;
        actionQueue.add(8);
        actionQueue.add(next);
        actionQueue.add(target);
        actionQueue.add(0);
        return index;
    }

    static final void clearScripts() {
        // Drops every action record and waiting chain, so record indexes still held in objects no
        // longer refer to valid records.
        actionQueue.clear();
        waitQueue.clear();
        pendingRecord = -1;
    }

    static final void processPendingActions() {
        // With no chain in progress, the first waiting chain is started and its entry freed;
        // otherwise the paused chain resumes. Only one of the two happens per call.
        if (pendingRecord == -1) {
            for (int i = 0; i < waitQueue.count; i++) {
                if (waitQueue.items[i] != -1) {
                    runAction(waitQueue.items[i]);
                    waitQueue.items[i] = -1;
                    break;
                }
            }
            return;
        }
        runAction(pendingRecord);
    }

    static final void queueAction(short action) {
        // Reuses the first free entry before growing the list.
        for (int i = 0; i < waitQueue.count; i++) {
            if (waitQueue.items[i] == -1) {
                waitQueue.items[i] = action;
                return;
            }
        }
        waitQueue.add(action);
    }

    static final void runAction(short record) {
        // Runs a chain from record until a next link of -1. It stops early, leaving pendingRecord
        // at the following record so processPendingActions() resumes there: after a dialog whose
        // next record is not another dialog, which lets consecutive dialog records queue several
        // lines at once, and when kind 5 or 6 is refused.
        if (record == -1) {
            return;
        }
        short next;
        do {
            short kind = actionQueue.items[record + 0];
            next = actionQueue.items[record + 1];
            short a = actionQueue.items[record + 2];
            short b = actionQueue.items[record + 3];
            pendingRecord = next;
            if (kind == 0) {
                short[] arr = Battle.pools[a >> 12 & 0xf].items;
                short idx = (short)(a & 0xfff);
                // Kind 0 stores 1 - b at offset 9 and records the result in this level's doorFlags
                // bit, so the state survives a reload.
                arr[idx + 9] = (short)(1 - b);
                setDoorFlag(curLevel, idx, arr[idx + 9] == 0);
            } else if (kind == 1) {
                Battle.pools[a >> 12 & 0xf].items[(a & 0xfff) + 37] = b;
            } else if (kind == 2) {
                startDialog(a, b);
                if (next != -1 && actionQueue.items[next + 0] != 2) {
                    return;
                }
            } else if (kind == 3) {
                endDialog();
            } else if (kind == 4) {
                short[] arr = Battle.pools[a >> 12 & 0xf].items;
                short idx = (short)(a & 0xfff);
                arr[idx + 30] = b;
                arr[idx + 24] = 0;
            } else if (kind == 5) {
                if (!canEnterLevel(a)) {
                    // A refused level switch shows HUD message kind 28, text 85 + 17 = 102.
                    playEffect((short) 28, 0, 0, 0);
                    return;
                }
                queuedLevel = a;
                queuedStart = b;
            } else if (kind == 6) {
                if (!canEnterLevel(a)) {
                    playEffect((short) 28, 0, 0, 0);
                    return;
                }
                enterLevel(a, 0, true, false);
            } else if (kind == 7) {
                // Door b of level a sits at pool 11 offset b * 12, matching the door records in
                // loadLevel().
                setDoorFlag(a, b * 12, true);
            } else if (kind == 8) {
                // Kind 8 moves the objective pointer. -1 marks the current point as reached, -2
                // clears all objectives, and n moves to point n. Moves never go back past the
                // reached mark (entry + 4).
                if (a == -1) {
                    objectiveInfo.items[objectiveIndex + 4] = objectiveInfo.items[objectiveIndex + 3];
                } else if (a == -2) {
                    clearObjectives();
                } else {
                    short pos;
                    if ((pos = (short)(a * 2 + objectiveInfo.items[objectiveIndex + 0])) > objectiveInfo.items[objectiveIndex + 4]) {
                        objectiveInfo.items[objectiveIndex + 3] = pos;
                    }
                }
            }
            record = next;
        } while (next != -1);
        pendingRecord = -1;
    }

    static final void clearImage(int index) {
        images[43 + index] = null;
    }

    /**
     * Builds the image of the given sheet, and those after it, from file /a<source>.img.
     * Returns the number of extra sheets built, or -1 if reading fails. One pass sizes the sheet
     * from the largest (position + size) in spriteData and blits every frame of this source. If a
     * frame belongs to a later sheet, the next pass handles that sheet.
     */
    static final int buildSheets(int sheet, int source) {
        int result;
        try {
            DataInputStream stream;
            // Fills pixelData, paletteBytes and alphaBytes, which every blit of this pass reads.
            readImageFile(stream = new DataInputStream(RF2.instance.getClass().getResourceAsStream(new StringBuffer().append("/a").append(source).append(".img").toString())));
            stream.close();
            int again = 1;
            int target = sheet;
            result = 0;
            while (again != 0) {
                again = 0;
                pumpRepaint();
                int maxB = 0;
                int maxA = 0;
                // spriteData has 3 shorts per sprite: the sheet number, the packed x << 8 | y
                // inside the sheet, and the packed w << 8 | h. The sheet is sized to the furthest
                // right and bottom edge, so a sprite at x 40 with width 24 needs 64 columns.
                for (int i = 0; i < Battle.spriteData.length; i += 3) {
                    if (sheet == Battle.spriteData[i + 0]) {
                        int sa = (Battle.spriteData[i + 1] >> 8 & 0xff) + (Battle.spriteData[i + 2] >> 8 & 0xff);
                        int sb = (Battle.spriteData[i + 1] & 0xff) + (Battle.spriteData[i + 2] & 0xff);
                        if (sa > maxA) {
                            maxA = sa;
                        }
                        if (sb > maxB) {
                            maxB = sb;
                        }
                    }
                }
                byte[] pixels = new byte[pngSize(maxA, maxB, paletteBytes.length, alphaBytes.length)];
                int layer = 0;
                int rowIdx;
                // A frameRows entry holds a count n in its low byte (bit 0x100 flags it), two more
                // shorts, then n pairs, so i advances by 2n + 3. Each pair's first short indexes
                // sourceRects ([source, packed src x/y, packed w/h]), and frameTable's short at
                // the same position indexes spriteData.
                for (int i = 0; i < Battle.frameRows.length; i += rowIdx * 2 + 3) {
                    rowIdx = Battle.frameRows[i + 0] & 0xff;
                    for (int j = 0; j < rowIdx; j++) {
                        short l2 = Battle.frameRows[i + 3 + (j << 1)];
                        if (Battle.sourceRects[l2 + 0] == source) {
                            short s2 = Battle.frameTable[i + 3 + (j << 1)];
                            short s3;
                            if ((s3 = Battle.spriteData[s2 + 0]) != sheet) {
                                // Only the first frame found on a later sheet picks the sheet for
                                // the next pass; frames on other sheets are built when loadSheet()
                                // asks for those sheets.
                                if (s3 > target && again == 0) {
                                    again = 1;
                                    target = s3;
                                }
                            } else {
                                int mode;
                                // An entry blits with the mode picked by layer. After an entry
                                // with bit 0x100 the next entry uses the next of modes 0, 4, 3 and
                                // 5; after one without it the cycle starts again at 0.
                                if (layer == 0) {
                                    mode = 0;
                                } else if (layer == 1) {
                                    mode = 4;
                                } else if (layer == 2) {
                                    mode = 3;
                                } else {
                                    mode = 5;
                                }
                                blitPixels(pixels, Battle.spriteData[s2 + 1] >> 8 & 0xff, Battle.spriteData[s2 + 1] & 0xff, Battle.sourceRects[l2 + 1] >> 8 & 0xff, Battle.sourceRects[l2 + 1] & 0xff, Battle.sourceRects[l2 + 2] >> 8 & 0xff, Battle.sourceRects[l2 + 2] & 0xff, maxA, maxB, mode);
                            }
                        }
                    }
                    if ((Battle.frameRows[i + 0] & 0x100) == 0) {
                        layer = 0;
                    } else if (++layer >= 4) {
                        layer = 0;
                    }
                }
                writePng(pixels, maxA, maxB, paletteBytes, alphaBytes);
                Image image;
                // Keeps calling Image.createImage() until it returns an image.
                for (image = null; image == null; image = Image.createImage(pixels, 0, pixels.length)) {
                }
                images[16 + sheet] = image;
                pumpRepaint();
                // Each further pass builds the sheet found above; result counts those passes, and
                // loadSheet() uses it to skip sheets already built.
                sheet = target;
                if (again != 0) {
                    result++;
                }
            }
        } catch (Exception e1) {
            return -1;
        }
        releaseBuffers();
        return result;
    }

    /**
     * Loads sheets 0..index in order, because one buildSheets() call may also fill the sheets
     * after it. tries selects the next a<n>.img file each time. A read failure stops the loop,
     * leaving the slot null.
     */
    static final Image loadSheet(int index) {
        int slot = 16 + index;
        if (images[slot] == null) {
            int i = 0;
            int tries = 0;
            while (i <= index) {
                if (images[16 + i] == null) {
                    int added;
                    if ((added = buildSheets(i, tries)) == -1) {
                        break;
                    }
                    // Skips the sheets the call also built, then moves to the next image file.
                    i += added;
                    tries++;
                } else {
                    i++;
                }
            }
        }
        return images[slot];
    }

    static final void clearTileImage(int index) {
        images[21 + index] = null;
    }

    static final Image loadTileImage(int index) {
        // Loads the tile from /tNN.img, zero-padded to two digits: index 5 reads /t05.img and 12
        // reads /t12.img. Index 17 has no image and returns null, and an IOException leaves the
        // slot null.
        if (index == 17) {
            return null;
        }
        int slot = 21 + index;
        if (images[slot] == null) {
            String name = "/t";
            if (index < 10) {
                name = new StringBuffer().append(name).append("0").toString();
            }
            String path = new StringBuffer().append(name).append(index).append(".img").toString();
            try {
                DataInputStream stream;
                readImageFile(stream = new DataInputStream(RF2.instance.getClass().getResourceAsStream(path)));
                stream.close();
                Image image = makeImage(0);
                releaseBuffers();
                images[slot] = image;
            } catch (IOException e1) {
            }
        }
        return images[slot];
    }

    static final Image loadImage(int index) {
        int slot = 43 + index;
        // The image is read once and then served from the cache until clearImage() drops it.
        if (images[slot] == null && imageNames[index] != "") {
            loadImageInto(slot, new StringBuffer().append(imageNames[index]).append(".png").toString());
        }
        return images[slot];
    }

    private static void loadImageInto(int slot, String name) {
        // Retries until the platform creates the image.
        while (images[slot] == null && name != "") {
            try {
                images[slot] = Image.createImage(new StringBuffer().append("/").append(name).toString());
            } catch (Exception e1) {
            }
        }
    }

    static final void initEffectLists() {
        for (int i = 0; i < 2; i++) {
            effectLists[i] = new ShortArrayList(0);
        }
    }

    static final void resetEffectLists() {
        hudMessage = -1;
        for (int i = 0; i < 2; i++) {
            effectLists[i].clear();
        }
    }

    static final void addEffect(short item, int listIndex) {
        // Stores item in a free (-1) entry, taking the last free one found. With none free it
        // appends, and at the 64-entry cap it overwrites entry 0, first passing the old item to
        // Battle.finishUnit().
        short slot = -1;
        ShortArrayList list = effectLists[listIndex];
        for (short i = 0; i < list.count; i++) {
            if (list.items[i] == -1) {
                slot = i;
            }
        }
        if (slot == -1) {
            if (list.count == 64) {
                if (list.items[0] != -1) {
                    Battle.finishUnit(list.items[0]);
                }
                list.items[0] = item;
                return;
            }
            list.add(item);
            return;
        }
        list.items[slot] = item;
    }

    static final void spawnEffect(int sequence, int x, int y, int listIndex) {
        // The first argument to Battle.createSprite() is 0 for effect list 1 and 13 for list 0.
        addEffect(Battle.createSprite(listIndex == 1 ? (short) 0 : (short) 13, (short) 0, (short) x, (short) y, (short) sequence), (short) listIndex);
    }

    /**
     * Kinds 11..28 only select a HUD message text (85 + kind - 11) for drawSpriteList(2). If a
     * message is already showing, its timer is pulled back to the fully-shown range so the new
     * text does not slide in again. The other kinds spawn animated effects at (x, y); dir is a
     * direction index into offsetTable.
     */
    static final void playEffect(short kind, int x, int y, int dir) {
        if (kind >= 11 && kind <= 28) {
            if (hudMessage >= 0) {
                // A message still showing keeps its height: a timer of 30 (fully shown) becomes 9,
                // and a timer of 55 (sliding out, height step 4) becomes 9 - 5 = 4, the same
                // height on the way back in.
                if (hudMessageTimer >= 9 && hudMessageTimer < 50) {
                    hudMessageTimer = 9;
                } else if (hudMessageTimer >= 50) {
                    hudMessageTimer = 9 - (hudMessageTimer - 50);
                }
            }
            hudMessage = (short) (85 + (kind - 11));
            return;
        }
        if (kind == 9) {
            spawnEffect(552, x, y, 0);
            return;
        }
        if (kind == 8) {
            return;
        }
        if (kind == 7) {
            spawnEffect(Battle.sequenceTable[88 + (dir >> 1)], offsetTable[8 + dir] + x, offsetTable[8 + dir + 1] + y, 1);
            return;
        }
        if (kind == 5) {
            // Kind 5 lays six sprites in a line from the table offset, 20 pixels apart in
            // direction dir. For dir 0 the packed step is -20 & 0xffff, so py grows by 65516 per
            // sprite, and the (short) cast in createSprite() turns that back into 20 pixels up
            // each time.
            int step = stepOf(dir, 20);
            int px = x + offsetTable[24 + dir];
            int py = y + offsetTable[24 + (dir + 1)];
            for (int i = 0; i < 6; i++) {
                short made;
                addEffect(made = Battle.createSprite((short) 0, (short) 0, (short) px, (short) py, Battle.sequenceTable[92 + (dir >> 1)]), 1);
                short[] arr = Battle.pools[4].items;
                short idx = (short)(made & 0xfff);
                // Each later sprite gets a larger negative value at offset 19, scaled by the low
                // byte of offset 21: with that byte at 4, sprite 2 gets -(4 * 3 * 2 + 2) = -26.
                arr[idx + 19] = (short) -((arr[idx + 21] & 0xff) * 3 * i + i);
                // The packed step holds x in the high 16 bits and y in the low 16 bits (see
                // stepOf).
                px += step >> 16 & 0xffff;
                py += step >> 0 & 0xffff;
            }
            return;
        }
        if (kind == 1) {
            for (int i = 0; i < 4; i++) {
                // Four sprites scattered by -10..9 pixels around (x, y).
                spawnEffect(501, x + (-10 + randomInt() % 20), y + (-10 + randomInt() % 20), 1);
            }
            return;
        }
        if (kind == 0) {
            spawnEffect(501, x, y, 1);
            return;
        }
        if (kind == 3) {
            spawnEffect(493, x, y, 1);
            return;
        }
        if (kind == 2) {
            spawnEffect(Battle.sequenceTable[76 + (dir >> 1)], x + offsetTable[0 + dir], y + offsetTable[0 + (dir + 1)], 1);
            return;
        }
        if (kind == 4) {
            spawnEffect(Battle.sequenceTable[80 + (dir >> 1)], x + offsetTable[16 + dir], y + offsetTable[16 + (dir + 1)], 1);
        }
    }

    static final void drawSpriteList(int listIndex) {
        // Effect lists draw every live sprite and free the ones Battle.isIdle() reports, passing
        // them to Battle.finishUnit(). List 2 draws the HUD message instead.
        if (listIndex != 2) {
            ShortArrayList list = effectLists[listIndex];
            for (int i = 0; i < list.count; i++) {
                short item;
                if ((item = list.items[i]) != -1) {
                    Battle.drawUnit(item, gfx, -scrollX, -scrollY);
                    if (Battle.isIdle(item)) {
                        Battle.finishUnit(item);
                        list.items[i] = -1;
                    }
                }
            }
            return;
        }
        // Message timing: hudMessageTimer 0..9 slides in, holds until 50, slides out, and the
        // message clears at 59. The text is drawn step*4 pixels above the bottom, so it rises at
        // most 36 pixels.
        if (hudMessage != -1 && hudMessage != 65535) {
            if (hudMessageTimer < 0) {
                hudMessageTimer = 0;
            }
            hudMessageTimer++;
            if (hudMessageTimer >= 59) {
                hudMessage = -1;
                hudMessageTimer = 0;
                return;
            }
            int step;
            if ((step = hudMessageTimer) > 50) {
                step = 59 - step;
            } else if (step > 9) {
                step = 9;
            }
            // The message is centred; at step 9 it sits 36 pixels above the play area's bottom.
            drawStringLines(gfx, centerX, screenH - step * 4, 3, hudMessage, 0, true, 12);
        }
    }

    public static final void readImageFile(DataInputStream stream) throws IOException {
        // The file is width and height as ints, then three blocks each preceded by an int length:
        // pixel indexes, palette bytes and transparency bytes.
        imgWidth = stream.readInt();
        imgHeight = stream.readInt();
        int len;
        pixelData = new byte[len = stream.readInt()];
        stream.readFully(pixelData, 0, len);
        int len1;
        paletteBytes = new byte[len1 = stream.readInt()];
        stream.readFully(paletteBytes, 0, len1);
        int len2;
        alphaBytes = new byte[len2 = stream.readInt()];
        stream.readFully(alphaBytes, 0, len2);
    }

    public static final void releaseBuffers() {
        pixelData = null;
        paletteBytes = null;
        alphaBytes = null;
    }

    static final Image makeImage(int mode) {
        // Turns the whole loaded image into a platform Image in the given blit mode.
        return buildImage(0, 0, imgWidth, imgHeight, mode);
    }

    static final void blitPixels(byte[] dst, int dstX, int dstY, int srcX, int srcY, int w, int h, int stride, int rows, int mode) {
        // Copies a w x h source rectangle from pixelData into the PNG buffer dst at (dstX, dstY),
        // writing each row's filter byte as 0. stride and rows are the PNG's width and height,
        // used to find row starts. Pixels no blit reaches stay 0 from the new array, which is
        // palette index 0.
        int imgW = imgWidth;
        int imgH = imgHeight;
        int startX = srcX;
        int startY = srcY;
        int endX = srcX + w - 1;
        int endY = srcY + h - 1;
        int palLen = paletteBytes.length;
        int alphaLen = alphaBytes.length;
        // modes 4 and 5 are rotated, so swap the axes
        if (mode >= 4) {
            int tmp = imgW;
            imgW = imgH;
            imgH = tmp;
            int tmp2 = w;
            w = h;
            h = tmp2;
            int tmp3 = startX;
            startX = startY;
            startY = tmp3;
            int tmp4 = endX;
            endX = endY;
            endY = tmp4;
        }
        int rowBase = idatDataOffset(palLen, alphaLen);
        for (int r = 0; r < h; r++) {
            // Column -1 is the row's filter byte; after it pos points at column 0.
            int pos = filterOffset(rowBase, -1, dstY + r, stride);
            dst[pos++] = 0;
            int out = pos + dstX;
            for (int c = 0; c < w; c++) {
                int src;
                if (mode == 0) {
                    // Mode 0 copies straight, and mode 3 reads both axes backwards, turning the
                    // rectangle by half a turn.
                    src = (startY + r) * imgW + (startX + c);
                } else if (mode == 3) {
                    src = (endY - r) * imgW + endX - c;
                } else if (mode == 4) {
                    // After the swap, mode 4 fills output row r, column c from source column
                    // startX + r and source row endY - c (original names), and mode 5 from source
                    // column startX + r and row startY + c.
                    src = (endX - c) * imgH + (startY + r);
                } else if (mode == 5) {
                    src = (startX + c) * imgH + (startY + r);
                } else {
                    src = 0;
                }
                dst[out] = pixelData[src];
                out++;
            }
        }
    }

    static final Image buildImage(int x, int y, int w, int h, int mode) {
        // Modes 4 and 5 swap the output width and height, so a 10 x 20 source gives a 20 x 10
        // image.
        int outW = w;
        int outH = h;
        if (mode >= 4) {
            int tmp = outW;
            outW = outH;
            outH = tmp;
        }
        byte[] buf;
        blitPixels(buf = new byte[pngSize(outW, outH, paletteBytes.length, alphaBytes.length)], 0, 0, x, y, w, h, outW, outH, mode);
        writePng(buf, outW, outH, paletteBytes, alphaBytes);
        return Image.createImage(buf, 0, buf.length);
    }

    // Adler-32 over the given range
    public static final void updateChecksum(byte[] data, int off, int len) {
        // s1 is the byte sum and s2 the sum of the s1 values, both modulo 65521.
        int s1 = adlerState & 0xffff;
        int s2 = adlerState >>> 16;
        while (len > 0) {
            // Summing at most 3800 bytes before each reduction keeps s2 within int range: the
            // worst case is about 2.09 billion.
            int chunk = 3800;
            if (3800 > len) {
                chunk = len;
            }
            len -= chunk;
            while (--chunk >= 0) {
                s1 += data[off++] & 0xff;
                s2 += s1;
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        while (len-- > 0) {
            s1 = (s1 + (data[off++] & 0xff)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        adlerState = s2 << 16 | s1;
    }

    static final int zlibSize(int len) {
        // A zlib stream of stored blocks: 2 header bytes and 4 Adler bytes, plus 5 header bytes
        // per block of up to 65535 bytes. 110 bytes give 6 + 5 + 110 = 121, and exactly 65535 give
        // 6 + 5 + 65535.
        int n = 6 + len / 65535 * 5;
        if (len % 65535 != 0) {
            n += 5;
        }
        return n + len;
    }

    /**
     * Byte offset of a pixel inside a PNG from writePng(). base is idatDataOffset(), which ends at
     * the IDAT type. The +2 skips the zlib header, each row is stride + 1 bytes long (filter byte
     * plus pixels), and column + 2 skips the 5th byte of the stored-block header. Column -1 gives
     * the row's filter byte. Example, no palette or alpha: base 57, row 0, column -1 -> 57 + 2 + 1
     * = 60. This only holds while all rows fit in the first stored block, i.e. w*h + h <= 65535.
     */
    static final int filterOffset(int base, int column, int row, int stride) {
        int start = base;
        start += 2;
        stride++;
        column += 2;
        int offset = row * stride + column;
        return start + offset;
    }

    // zlib stream made of stored (uncompressed) blocks
    static final byte[] deflateStore(byte[] out, int off, int len) {
        // Writes the zlib wrapper around data that is already in place: the header, each stored
        // block's header in front of its data, and the Adler-32 trailer. It moves no data bytes,
        // so the blits must have put the rows where the first block's data lies.
        int pos = 0;
        int outPos = off;
        // A standard zlib two-byte header; 0x78DA is a multiple of 31, as the header check
        // requires.
        out[outPos++] = 120;
        out[outPos++] = (byte) 0xda;
        adlerState = 1;
        int block;
        for (; pos < len; pos += block) {
            block = len - pos;
            // The first block header byte gets bit 0 only on the last block, and stored block type
            // 0 needs no other bits. LEN and its complement NLEN follow, low byte first.
            out[outPos] = 0;
            if (block > 65535) {
                block = 65535;
            } else {
                out[outPos] |= 1;
            }
            outPos++;
            out[outPos++] = (byte) (block & 0xff);
            out[outPos++] = (byte) (block >> 8 & 0xff);
            int inv = ~block;
            out[outPos++] = (byte) (inv & 0xff);
            out[outPos++] = (byte) (inv >> 8 & 0xff);
            updateChecksum(out, outPos, block);
            outPos += block;
        }
        long check = adlerState & 0xffffffffL;
        // The Adler-32 trailer is written high byte first.
        out[outPos++] = (byte) (check >> 24 & 0xffL);
        out[outPos++] = (byte) (check >> 16 & 0xffL);
        out[outPos++] = (byte) (check >> 8 & 0xffL);
        out[outPos] = (byte) (check & 0xffL);
        return out;
    }

    private static int[] buildCrcTable() {
        // Standard table for the reflected CRC-32 polynomial 0xedb88320, one entry per byte value.
        int[] table = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            int k = 8;
            while (--k >= 0) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ c >>> 1;
                    continue;
                }
                c >>>= 1;
            }
            table[n] = c;
        }
        return table;
    }

    public static final void updateCrc32(byte[] data, int off, int len) {
        // The stored value is inverted on the way in and out, so resetting crcState to 0 starts a
        // new CRC and successive calls continue the same one.
        int crc = ~crcState;
        while (--len >= 0) {
            crc = crcTable[(crc ^ data[off++]) & 0xff] ^ crc >>> 8;
        }
        crcState = ~crc;
    }

    /**
     * Total PNG buffer size for a w x h indexed image. The 57 + palette + alpha bytes run up to
     * the end of tRNS (12 fewer when there is no alpha). Then come 12 bytes of IDAT length, type
     * and CRC, the zlib data, and 12 bytes of IEND. Example: 10x10, 48 palette bytes, no alpha:
     * 57+48-12 = 93, +12, +zlibSize(110)=121, +12 = 238.
     */
    static final int pngSize(int w, int h, int paletteLen, int alphaLen) {
        int size = 57 + paletteLen + alphaLen;
        if (alphaLen == 0) {
            size -= 12;
        }
        int end = size + (12 + zlibSize(w * h + h));
        end += 12;
        return end;
    }

    static final int idatDataOffset(int paletteLen, int alphaLen) {
        // Offset 4 bytes past the first zlib byte of IDAT: with no palette or alpha it is 57,
        // while the zlib data starts at 53.
        int size = 57 + paletteLen + alphaLen + 12;
        if (alphaLen == 0) {
            size -= 12;
        }
        return size;
    }

    // Builds an indexed-colour PNG in the given buffer
    public static final byte[] writePng(byte[] out, int w, int h, byte[] palette, byte[] alpha) {
        // Writes an indexed-colour PNG into out, which pngSize() must have sized. The pixel rows
        // must already be in place (blitPixels()), because the IDAT chunk is only wrapped around
        // them.
        pngBuf = out;
        pngBuf[0] = (byte) 0x89;
        pngBuf[1] = 80;
        pngBuf[2] = 78;
        pngBuf[3] = 71;
        pngBuf[4] = 13;
        pngBuf[5] = 10;
        pngBuf[6] = 26;
        pngBuf[7] = 10;
        pngPos = 8;
        // IHDR data is 13 bytes: width, height, bit depth 8, colour type 3 (indexed), then
        // compression, filter and interlace 0.
        writeInt(13);
        int ihdrStart = pngPos;
        pngBuf[pngPos] = 73;
        pngBuf[pngPos + 1] = 72;
        pngBuf[pngPos + 2] = 68;
        pngBuf[pngPos + 3] = 82;
        pngPos += 4;
        writeInt(w);
        writeInt(h);
        pngBuf[pngPos] = 8;
        pngBuf[pngPos + 1] = 3;
        pngBuf[pngPos + 2] = 0;
        pngBuf[pngPos + 3] = 0;
        pngBuf[pngPos + 4] = 0;
        pngPos += 5;
        // Each chunk CRC covers the type and the data but not the length, so the CRC restarts
        // before each chunk.
        crcState = 0;
        updateCrc32(pngBuf, ihdrStart, pngPos - ihdrStart);
        crcValue = crcState & 0xffffffffL;
        writeInt((int) crcValue);
        writeInt(palette.length);
        int plteStart = pngPos;
        pngBuf[pngPos] = 80;
        pngBuf[pngPos + 1] = 76;
        pngBuf[pngPos + 2] = 84;
        pngBuf[pngPos + 3] = 69;
        pngPos += 4;
        writeBytes(palette);
        crcState = 0;
        updateCrc32(pngBuf, plteStart, pngPos - plteStart);
        crcValue = crcState & 0xffffffffL;
        writeInt((int) crcValue);
        // The transparency chunk is written only when there are alpha bytes, which pngSize() and
        // idatDataOffset() also allow for.
        if (alpha.length > 0) {
            writeInt(alpha.length);
            int trnsStart = pngPos;
            writeBytes(chunkTrns);
            writeBytes(alpha);
            crcState = 0;
            updateCrc32(pngBuf, trnsStart, pngPos - trnsStart);
            crcValue = crcState & 0xffffffffL;
            writeInt((int) crcValue);
        }
        int dataLen;
        int idatLen = zlibSize(dataLen = w * h + h);
        crcState = 0;
        writeInt(idatLen);
        writeBytes(chunkIdat);
        updateCrc32(chunkIdat, 0, chunkIdat.length);
        // dataStart is 4 bytes before idatDataOffset(); with no palette or alpha it is 53.
        int dataStart = pngPos;
        // The data area is skipped rather than written, since deflateStore() only adds the headers
        // and trailer around the rows already there.
        pngPos += idatLen;
        deflateStore(pngBuf, dataStart, dataLen);
        // idatDataOffset() + 4 - 8 points back at the IDAT type field. The CRC runs on from there,
        // after the type bytes already added above.
        int crcStart = filterOffset(idatDataOffset(palette.length, alpha.length), 0, 0, w) - 8;
        updateCrc32(pngBuf, crcStart, idatLen);
        crcValue = crcState & 0xffffffffL;
        writeInt((int) crcValue);
        // IEND has no data, so its CRC covers only its four type bytes.
        writeInt(0);
        writeBytes(chunkIend);
        crcState = 0;
        updateCrc32(chunkIend, 0, chunkIend.length);
        crcValue = crcState & 0xffffffffL;
        writeInt((int) crcValue);
        pngBuf = null;
        return out;
    }

    protected static final void writeBytes(byte[] data) {
        // The caller must have sized pngBuf; pngPos advances past the copied bytes.
        System.arraycopy(data, 0, pngBuf, pngPos, data.length);
        pngPos += data.length;
    }

    protected static final void writeInt(int value) {
        // Integers go out high byte first, as PNG requires.
        writeBytes(new byte[] {
            (byte) (value >> 24 & 0xff), (byte) (value >> 16 & 0xff), (byte) (value >> 8 & 0xff), (byte) (value & 0xff)
        });
    }

    static final void clearObjectives() {
        // Drops the objective entries and points of every level, not just the current one.
        objectivePoints.clear();
        objectiveInfo.clear();
    }

    /**
     * Runs one operation on every live item of a list: 0 update, 1 draw, 2 apply and clear the
     * queued move, 3 clear the touched flag, 4 collide against the same list, 5 test against the
     * moving item in movingArr, 6 wake pool 8 units with state 1 within 60 pixels of the
     * player (60^2 = 3600).
     */
    static final void applyToList(ShortArrayList list, int mode) {
        // The player position is read once per call, for mode 6.
        short[] tarr = Battle.pools[Battle.playerUnit >> 12 & 0xf].items;
        short tidx = (short)(Battle.playerUnit & 0xfff);
        short tx = tarr[tidx + 0];
        short ty = tarr[tidx + 1];
        for (int i = 0; i < list.count; i++) {
            short item;
            if ((item = list.items[i]) != -1) {
                short idx = (short)(item & 0xfff);
                short[] arr = Battle.pools[item >> 12 & 0xf].items;
                if (mode == 0) {
                    Battle.updateUnit(item);
                } else if (mode == 1) {
                    Battle.drawUnit(item, gfx, -scrollX, -scrollY);
                } else if (mode == 2) {
                    // Applies the pending move unpacked from offset 3 to the cell grid, then
                    // passes its negation to Battle.moveUnit().
                    short dx = (short)((arr[idx + 3] >> 8 & 0xff) - 127);
                    short dy = (short)((arr[idx + 3] & 0xff) - 127);
                    moveSprite(item, dx, dy);
                    Battle.moveUnit(item, -dx, -dy);
                } else if (mode == 3) {
                    arr[idx + 5] &= ~0x4000;
                } else if (mode == 4) {
                    collideSprite(item, list, false);
                } else if (mode == 5) {
                    if (Battle.resolveBlock(movingArr, movingIdx, movingId, arr, idx, item) != 0) {
                        Battle.reportHit(movingId, item, 3);
                        Battle.reportHit(item, movingId, 3);
                    }
                } else if (mode == 6) {
                    if (arr == Battle.pools[8].items && arr[idx + 44] == 1) {
                        int dx = arr[idx + 0] - tx;
                        int dy = arr[idx + 1] - ty;
                        if (dx * dx + dy * dy < 3600) {
                            arr[idx + 44] = 2;
                        }
                    }
                }
            }
        }
        // Resets the depth value that renderFrame() sets before drawing list 10.
        menuDepth = 0;
    }

    static final void resetScrollState() {
        // Resets the view and window to the top-left and gives every active list a fresh instance.
        // The cell size is half the screen, so setScreenSize() must run first.
        scrollX = 0;
        scrollY = 0;
        maxScrollY = 0;
        maxScrollX = 0;
        subY = 0;
        subX = 0;
        cellRow = 0;
        cellCol = 0;
        colCount = 0;
        rowCount = 0;
        targetY = 0;
        targetX = 0;
        for (int i = 0; i < 15; i++) {
            activeLists[i] = new ShortArrayList(0);
        }
        cellW = (short)(screenW >> 1);
        cellH = (short)(screenH >> 1);
    }

    /**
     * One bit per door record of 12 shorts: the bit index is offset / 12, so offset 36 maps to
     * bit 3.
     */
    static final void setDoorFlag(int level, int offset, boolean on) {
        int idx = offset / 12;
        if (on) {
            doorFlags[level] |= 1 << idx;
            return;
        }
        doorFlags[level] &= ~(1 << idx);
    }

    static final void openSavedDoor(int level, int door) {
        // Restores a door from its saved bit: if bit idx / 12 of this level is set, offset 9 of
        // the pool 11 record becomes 0, the same value runAction() kind 0 writes when it sets the
        // bit.
        short idx = (short)(door & 0xfff);

        if ((doorFlags[level] & 1 << idx / 12) != 0) {
            Battle.pools[11].items[idx + 9] = 0;
        }
    }

    static final short refreshSprite(short item) {
        // Registers an item in the grid using the position and size stored in its own record.
        short idx = (short)(item & 0xfff);
        short[] arr = Battle.pools[item >> 12 & 0xf].items;
        placeSprite(item, arr[idx + 0], arr[idx + 1], (short)(arr[idx + 2] >> 8 & 0xff), (short)(arr[idx + 2] >> 0 & 0xff));
        return item;
    }

    static final short placeSprite(short item, int x, int y, int w, int h) {
        // Registers each distinct cell under the item's four corners. With cellW 64, cellH 80 and
        // 5 columns, an item at (60, 10) of size 10 x 10 has top corners in cells 0 and 1 and
        // bottom corners in the same cells, so only corner slots 0 and 1 are assigned. Pool 10
        // items also join moverList.
        if ((item >> 12 & 0xf) == 10) {
            moverList.add(item);
        }
        byte cx = (byte)(x / cellW);
        byte cy;
        int cellA = (cy = (byte)(y / cellH)) * colCount + cx;
        Battle.assignCorner(item, (short) 0, toLinkIndex(cellA));
        byte cx2 = (byte)((x + w) / cellW);
        byte cy2 = (byte)((y + h) / cellH);
        int cellB = cy * colCount + cx2;
        int cellC = cy2 * colCount + cx;
        int cellD = cy2 * colCount + cx2;
        if (cellA != cellB) {
            Battle.assignCorner(item, (short) 1, toLinkIndex(cellB));
        }
        if (cellC != cellA && cellC != cellB) {
            Battle.assignCorner(item, (short) 2, toLinkIndex(cellC));
        }
        if (cellD != cellA && cellD != cellB && cellD != cellC) {
            Battle.assignCorner(item, (short) 3, toLinkIndex(cellD));
        }
        return item;
    }

    static final void collideSprite(short item, ShortArrayList list, boolean flag) {
        short[] arr = Battle.pools[item >> 12 & 0xf].items;
        short idx = (short)(item & 0xfff);
        short x = arr[idx + 0];
        short y = arr[idx + 1];
        short dx = (short)((arr[idx + 3] >> 8 & 0xff) - 127);
        short dy = (short)((arr[idx + 3] & 0xff) - 127);
        short w = (short)(arr[idx + 2] >> 8 & 0xff);
        short h = (short)(arr[idx + 2] >> 0 & 0xff);
        // keep the pending move inside the map
        if (x + dx < 0) {
            // A move past the left edge becomes a move to x 0: at x 3 a dx of -5 becomes -3,
            // packed as 124 in the high byte while dy is kept. Each clamp reports a hit against -1
            // and sets the 0x4000 touched flag, which applyToList() mode 3 clears each frame.
            arr[idx + 3] = (short) ((short) -x + 127 << 8 & 0xff00 | (short) ((arr[idx + 3] & 0xff) - 127) + 127 & 0xff);
            Battle.reportHit(item, (short) -1, 3);
            arr[idx + 5] |= 0x4000;
        } else if (x + w + dx > maxScrollX + screenW) {
            arr[idx + 3] = (short) ((short) (maxScrollX + screenW - x - w) + 127 << 8 & 0xff00
                    | (short) ((arr[idx + 3] & 0xff) - 127) + 127 & 0xff);
            Battle.reportHit(item, (short) -1, 3);
            arr[idx + 5] |= 0x4000;
        }
        if (y + dy < 0) {
            arr[idx + 3] = (short) ((short) ((arr[idx + 3] >> 8 & 0xff) - 127) + 127 << 8 & 0xff00
                    | (short) -y + 127 & 0xff);
            Battle.reportHit(item, (short) -1, 3);
            arr[idx + 5] |= 0x4000;
        } else if (y + h + dy > maxScrollY + screenH) {
            arr[idx + 3] = (short) ((short) ((arr[idx + 3] >> 8 & 0xff) - 127) + 127 << 8 & 0xff00
                    | (short) (maxScrollY + screenH - y - h) + 127 & 0xff);
            Battle.reportHit(item, (short) -1, 3);
            arr[idx + 5] |= 0x4000;
        }
        // The item is also tested against every object in list 5 through applyToList() mode 5.
        movingId = item;
        movingArr = arr;
        movingIdx = idx;
        applyToList(activeLists[5], 5);
        short[] others = list.items;
        for (int i = 0; i < list.count; i++) {
            short other = others[i];
            if (item != other && other != -1) {
                short[] arr2 = Battle.pools[other >> 12 & 0xf].items;
                short idx2 = (short)(other & 0xfff);
                short hit;
                if ((hit = Battle.resolveHit(arr, idx, item, arr2, idx2, other)) != 0) {
                    Battle.reportHit(item, other, hit);
                    Battle.reportHit(other, item, hit);
                    // On a hit the other item is collided in turn, unless either of them has flag
                    // 0x100 at offset 5, so pushes can chain through a row of items.
                    if ((arr[idx + 5] & 0x100) == 0 && (arr2[idx2 + 5] & 0x100) == 0) {
                        collideSprite(other, list, true);
                    }
                }
            }
        }
    }

    static final void moveSprite(short item, short dx, short dy) {
        // Moves the item and moves each corner's cell slot (offsets 6..9, -1 when unused) to the
        // neighbouring cell when the corner crosses a cell edge. Each corner moves at most one
        // cell per axis per call, and not past the map's first or last pixel.
        short idx = (short)(item & 0xfff);
        short[] arr = Battle.pools[item >> 12 & 0xf].items;
        if (dx == 0 && dy == 0) {
            return;
        }
        arr[idx + 0] += dx;
        arr[idx + 1] += dy;
        short x = arr[idx + 0];
        short y = arr[idx + 1];
        short w = (short)(arr[idx + 2] >> 8 & 0xff);
        short h = (short)(arr[idx + 2] >> 0 & 0xff);
        for (int i = 0; i < 4; i++) {
            short slot;
            if ((slot = arr[idx + 6 + i]) != -1) {
                int cellX = cellXOf(slot);
                int cellY = cellYOf(slot);
                int px;
                int py;
                if (i == 0) {
                    px = x;
                    py = y;
                } else if (i == 1) {
                    px = x + w;
                    py = y;
                } else if (i == 2) {
                    px = x;
                    py = y + h;
                } else {
                    px = x + w;
                    py = y + h;
                }
                // With cellW 64, a corner in column 1 (cell x 64) moving left to 62 goes to column
                // 0, and a corner in column 0 moving right to 63 goes to column 1.
                if (dx < 0 && px <= cellX) {
                    if (px >= 1) {
                        slot = prevLink(slot);
                    }
                } else if (dx > 0 && px >= cellX + cellW - 1 && px < maxScrollX + screenW - 1) {
                    slot = nextLink(slot);
                }
                if (dy < 0 && py <= cellY) {
                    if (py >= 1) {
                        slot = upLink(slot);
                    }
                } else if (dy > 0 && py >= cellY + cellH - 1 && py < maxScrollY + screenH - 1) {
                    slot = downLink(slot);
                }
                if (slot != arr[idx + 6 + i]) {
                    Battle.releaseCorner(item, (short) i);
                    Battle.assignCorner(item, (short) i, slot);
                }
                // A pool 6 item whose link count at offset 4 is 0 is passed to
                // Battle.finishUnit().
                if (arr == Battle.pools[6].items && arr[idx + 4] == 0) {
                    Battle.finishUnit(item);
                }
            }
        }
    }

    static final void setTargetPoint(int x, int y) {
        targetX = (short) x;
        targetY = (short) y;
    }

    static final void scrollTowards(int x, int y) {
        // Moves the view to (x, y) in steps of at most one cell minus one pixel, because
        // scrollView() slides the window by at most one column and one row per call and larger
        // steps would skip cells.
        int dx = x - scrollX;
        int dy = y - scrollY;
        int maxX = cellW - 1;
        int maxY = cellH - 1;
        int sx;
        int sy;
        for (; dx != 0 || dy != 0; dx -= sx, dy -= sy) {
            if (dx > maxX) {
                sx = maxX;
            } else if (dx < -maxX) {
                sx = -maxX;
            } else {
                sx = dx;
            }
            if (dy > maxY) {
                sy = maxY;
            } else if (dy < -maxY) {
                sy = -maxY;
            } else {
                sy = dy;
            }
            scrollView(sx, sy);
        }
    }

    static final void scrollToTarget() {
        // Speed depends on distance: with a 128-pixel-wide screen, more than 32 pixels away moves
        // 4 per frame, more than 16 moves 2, otherwise 1.
        int dx = targetX - scrollX;
        int dy = targetY - scrollY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int stepX;
        if (absX > screenW >> 2) {
            stepX = 4;
        } else if (absX > screenW >> 3) {
            stepX = 2;
        } else {
            stepX = 1;
        }
        int sx;
        if (dx > 0) {
            sx = stepX;
        } else if (dx < 0) {
            sx = -stepX;
        } else {
            sx = 0;
        }
        int stepY;
        if (absY > screenH >> 2) {
            stepY = 4;
        } else if (absY > screenH >> 3) {
            stepY = 2;
        } else {
            stepY = 1;
        }
        int sy;
        if (dy > 0) {
            sy = stepY;
        } else if (dy < 0) {
            sy = -stepY;
        } else {
            sy = 0;
        }
        scrollView(sx, sy);
    }

    static final void scrollView(int dx, int dy) {
        // Scrolls by (dx, dy) within the map, moves the background, and slides the 3x3 window of
        // active cells.
        scrollX += dx;
        scrollY += dy;
        if (scrollX < 0) {
            // dx and dy are reduced to the distance actually scrolled, so the background and the
            // window offsets follow the clamped view.
            dx -= scrollX;
            scrollX = 0;
        } else if (scrollX > maxScrollX) {
            dx -= scrollX - maxScrollX;
            scrollX = maxScrollX;
        }
        if (scrollY < 0) {
            dy -= scrollY;
            scrollY = 0;
        } else if (scrollY > maxScrollY) {
            dy -= scrollY - maxScrollY;
            scrollY = maxScrollY;
        }
        if (backgroundTile != -1) {
            backgroundOffX -= dx;
            backgroundOffY -= dy;
            // Keeps the tiled background offset within one tile (-backgroundTileW..0), so drawing
            // starts at or left of the screen edge.
            if (backgroundOffX < -backgroundTileW) {
                backgroundOffX += backgroundTileW;
            } else if (backgroundOffX > 0) {
                backgroundOffX -= backgroundTileW;
            }
            if (backgroundOffY < -backgroundTileH) {
                backgroundOffY += backgroundTileH;
            } else if (backgroundOffY > 0) {
                backgroundOffY -= backgroundTileH;
            }
        }
        subX += dx;
        subY += dy;
        // the active window is 3x3 cells; shift it and toggle the cells leaving and entering
        if (subX >= cellW && cellCol < colCount - 3) {
            cellCol++;
            subX -= cellW;
            short n1 = toLinkIndex((short)(cellRow * colCount + (cellCol - 1)));
            for (int i = 0; i < 3; i++) {
                switchCell(n1, true);
                n1 = downLink(n1);
            }
            windowHead = nextLink(windowHead);
            short n2 = toLinkIndex((short)(cellRow * colCount + (cellCol + 3 - 1)));
            for (int i = 0; i < 3; i++) {
                switchCell(n2, false);
                n2 = downLink(n2);
            }
        } else if (subX < 0 && cellCol > 0) {
            cellCol--;
            subX += cellW;
            short n1 = toLinkIndex((short)(cellRow * colCount + (cellCol + 3)));
            for (int i = 0; i < 3; i++) {
                switchCell(n1, true);
                n1 = downLink(n1);
            }
            short n2 = toLinkIndex((short)(cellRow * colCount + cellCol));
            for (int i = 0; i < 3; i++) {
                switchCell(n2, false);
                n2 = downLink(n2);
            }
            windowHead = prevLink(windowHead);
        }
        if (subY >= cellH && cellRow < rowCount - 3) {
            cellRow++;
            subY -= cellH;
            short n1 = toLinkIndex((short)((cellRow - 1) * colCount + cellCol));
            for (int i = 0; i < 3; i++) {
                switchCell(n1, true);
                n1 = nextLink(n1);
            }
            short n2 = toLinkIndex((short)((cellRow + 3 - 1) * colCount + cellCol));
            windowHead = downLink(windowHead);
            for (int i = 0; i < 3; i++) {
                switchCell(n2, false);
                n2 = nextLink(n2);
            }
            return;
        }
        if (subY < 0 && cellRow > 0) {
            cellRow--;
            subY += cellH;
            short n1 = toLinkIndex((short)((cellRow + 3) * colCount + cellCol));
            for (int i = 0; i < 3; i++) {
                switchCell(n1, true);
                n1 = nextLink(n1);
            }
            short n2 = toLinkIndex((short)(cellRow * colCount + cellCol));
            windowHead = upLink(windowHead);
            for (int i = 0; i < 3; i++) {
                switchCell(n2, false);
                n2 = nextLink(n2);
            }
        }
    }

    static final int cellXOf(int i) {
        // Column from bits 8..14 of the cell record, times the cell width; bit 15 is the active
        // flag and is masked out.
        return (cellLinks.items[i + 0] >> 8 & 0x7f) * cellW;
    }

    static final int cellYOf(int i) {
        return (cellLinks.items[i + 0] & 0xff) * cellH;
    }

    static final void setCellActive(int i, boolean on) {
        cellLinks.items[i + 0] &= ~0x8000;
        if (on) {
            cellLinks.items[i + 0] |= 0x8000;
        }
    }

    static final boolean isCellActive(int i) {
        if ((cellLinks.items[i + 0] & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    static final void clearCells() {
        linkNodes = new ShortArrayList(0);
        cellLinks = new ShortArrayList(0);
        nextLinkSlot = 0;
        linkCols = 0;
        windowHead = 0;
    }

    static final short newCell(int x, int y, int col, int row) {
        // Appends a two-short cell record: the packed column and row with the active bit off, and
        // an empty chain (-1). The returned index is twice the cell number, the same as
        // toLinkIndex() gives.
        short start = cellLinks.count;
        cellLinks.add(col << 8 & 0xff00 | row & 0xff);
        setCellActive(start, false);
        cellLinks.add(-1);
        int pad = 2 - (cellLinks.count - start);
        for (int i = 0; i < pad; i++) {
            cellLinks.add(0);
        }
        return (short) start;
    }

    static final void setLinkGrid(int cols, int rows) {
        // One row of cells is 2 * cols shorts in cellLinks: with 5 columns, cell (1, 2) is at
        // index 22, and downLink() gives 32, cell (1, 3).
        nextLinkSlot = 0;
        linkCols = cols;
        linkStride = linkCols * 2;
    }

    static final short toLinkIndex(int i) {
        return (short)(i * 2);
    }

    static final short nextLink(int i) {
        return (short)(i + 2);
    }

    static final short prevLink(int i) {
        return (short)(i - 2);
    }

    static final short downLink(int i) {
        return (short)(i + linkStride);
    }

    static final short upLink(int i) {
        return (short)(i - linkStride);
    }

    /**
     * off == true removes the cell from play and false adds it. Each call changes the state only
     * if it differs, so a cell is never linked twice. Items in the cell are unlinked or linked in
     * turn.
     */
    static final void switchCell(int i, boolean off) {
        if (off) {
            if (!isCellActive(i)) {
                return;
            }
            setCellActive(i, false);
        } else {
            if (isCellActive(i)) {
                return;
            }
            setCellActive(i, true);
        }
        for (short s = cellLinks.items[i + 1]; s != -1; s = linkNodes.items[s + 2]) {
            int n = s + 2;
            for (int j = s + 0; j < n; j++) {
                if (linkNodes.items[j] != -1) {
                    short node = linkNodes.items[j];
                    if (off) {
                        unlinkSprite(node);
                        short[] arr;
                        // Leaving play, a pool 6 item whose link count at offset 4 has dropped to
                        // 0 is passed to Battle.finishUnit().
                        if ((arr = Battle.pools[node >> 12 & 0xf].items) == Battle.pools[6].items && arr[(node & 0xfff) + 4] == 0) {
                            Battle.finishUnit(node);
                        }
                    } else {
                        linkSprite(node);
                    }
                }
            }
        }
    }

    static final boolean drawMapUnits(Graphics g, int x, int y, int width, int worldW, int height, int worldH) {
        // Draws every cell's pool 5 items as lines and pool 8 items as 2 x 2 boxes, scaled from
        // world size to the box. A pool 5 item's line runs along x when the low two bits of offset
        // 3 are 0, otherwise along y.
        for (int i = 0; i < cellLinks.count; i += 2) {
            for (short s = cellLinks.items[i + 1]; s != -1; s = linkNodes.items[s + 2]) {
                int n = s + 2;
                for (int j = s + 0; j < n; j++) {
                    short node;
                    if ((node = linkNodes.items[j]) != -1) {
                        short kind = (short)(node >> 12 & 0xf);
                        short idx = (short)(node & 0xfff);
                        short[] arr = Battle.pools[kind].items;
                        if (kind == 5) {
                            g.setColor(255, 255, 255);
                            int px = arr[idx + 0] * width / worldW;
                            int py = arr[idx + 1] * height / worldH;
                            int len = Battle.segmentLength(arr[idx + 2] >> 4);
                            int lenX;
                            int lenY;
                            if ((arr[idx + 3] & 3) == 0) {
                                lenX = len * width / worldW;
                                lenY = 0;
                            } else {
                                lenX = 0;
                                lenY = len * height / worldH;
                            }
                            g.drawLine(x + px, y + py, x + px + lenX, y + py + lenY);
                        }
                        if (kind == 8) {
                            int px = arr[idx + 0] * width / worldW;
                            int py = arr[idx + 1] * height / worldH;
                            g.setColor(255, 0, 0);
                            g.drawRect(x + px, y + py, 2, 2);
                        }
                    }
                }
            }
        }
        return true;
    }

    static final boolean hasLink(int i, short node) {
        // Walks the cell's chain block by block, checking both slots of each.
        for (short s = cellLinks.items[i + 1]; s != -1; s = linkNodes.items[s + 2]) {
            int n = s + 2;
            for (int j = s + 0; j < n; j++) {
                if (linkNodes.items[j] == node) {
                    return true;
                }
            }
        }
        return false;
    }

    static final short appendLink(int i, short node) {
        // Puts node in the first empty slot of the cell's chain, or appends a new three-short
        // block and links it from the cell or the last block. If the cell is active, the item also
        // joins the active lists at once. Returns the linkNodes index of the slot.
        short s = cellLinks.items[i + 1];
        int slot = -1;
        short prev = 0;
        for (; s != -1; s = linkNodes.items[s + 2]) {
            int n = s + 2;
            for (int j = s + 0; j < n; j++) {
                if (linkNodes.items[j] == -1) {
                    slot = j;
                    break;
                }
            }
            if (slot != -1) {
                break;
            }
            prev = s;
        }
        if (slot == -1) {
            if (cellLinks.items[i + 1] == -1) {
                cellLinks.items[i + 1] = (short) nextLinkSlot;
            } else {
                linkNodes.items[prev + 2] = (short) nextLinkSlot;
            }
            slot = nextLinkSlot;
            for (int j = 0; j < 2; j++) {
                linkNodes.add(-1);
            }
            linkNodes.add(-1);
            nextLinkSlot += 3;
        }
        linkNodes.items[slot] = node;
        if (isCellActive(i)) {
            linkSprite(node);
        }
        return (short) slot;
    }

    static final boolean hasSlot(short item, int listIndex) {
        for (short i = 0; i < activeLists[listIndex].count; i++) {
            if (activeLists[listIndex].items[i] == item) {
                return true;
            }
        }
        return false;
    }

    static final short allocSlot(short item, int listIndex) {
        // Reuses the first -1 entry of the list, else appends; returns the entry's position, which
        // linkSlot() stores in the item record.
        for (short i = 0; i < activeLists[listIndex].count; i++) {
            if (activeLists[listIndex].items[i] == -1) {
                activeLists[listIndex].items[i] = item;
                return i;
            }
        }
        return activeLists[listIndex].add(item);
    }

    /**
     * Puts an item into its active list, chosen by pool and flags. Pools 3, 1, 2, 5 and 11 appear
     * at most once per list. Other pools are reference-counted in linkSlot().
     */
    static final void linkSprite(short item) {
        short kind = (short)(item >> 12 & 0xf);
        short idx = (short)(item & 0xfff);
        short[] arr = Battle.pools[kind].items;
        int listIndex = 0;
        if (kind == 3) {
            int list;
            if (arr[idx + 5] == -1) {
                list = 12;
            } else if (arr[idx + 5] == 0) {
                list = 7;
            } else {
                list = 8;
            }
            if (!hasSlot(item, list)) {
                allocSlot(item, list);
                return;
            }
        } else if (kind == 1) {
            int list;
            if ((arr[idx + 1] & 0x8000) == 0) {
                list = 10;
            } else {
                list = 9;
            }
            if ((arr[idx + 0] & 0x8000) != 0) {
                list = 13;
            }
            if (!hasSlot(item, list)) {
                allocSlot(item, list);
                return;
            }
        } else if (kind == 2) {
            if (!hasSlot(item, 5)) {
                allocSlot(item, 5);
                return;
            }
        } else if (kind == 5) {
            if (!hasSlot(item, 6)) {
                allocSlot(item, 6);
                return;
            }
        } else if (kind == 11) {
            if (!hasSlot(item, 11)) {
                allocSlot(item, 11);
                return;
            }
        } else {
            linkSlot(kind, item, idx);
        }
    }

    static final void linkSlot(short kind, short item, short idx) {
        // Counts the item's links at offset 4, and only the first link puts it in the lists: a
        // draw list (1 by default, 8 for pools 9 and 10, and 0, 1 or 2 for pool 7 by the low byte
        // of offset 24) together with lists 4 and 3. The three entry positions go to offsets
        // 14..16.
        short[] arr = Battle.pools[kind].items;
        arr[idx + 4]++;
        if (arr[idx + 4] == 1) {
            int flags = 0;
            int list = 1;
            int code;
            if (kind == 11) {
                arr[idx + 14] = allocSlot(item, 11);
                code = 11;
            } else if (kind == 5) {
                arr[idx + 14] = allocSlot(item, 6);
                code = 6;
            } else {
                if (kind != 10 && kind != 9) {
                    if (kind == 9) {
                        list = 0;
                    }
                } else {
                    list = 8;
                }
                if (kind == 7) {
                    if ((arr[idx + 24] & 0xff) == 0) {
                        list = 0;
                    } else if ((arr[idx + 24] & 0xff) == 1) {
                        list = 1;
                    } else {
                        list = 2;
                    }
                }
                if ((arr[idx + 21] >> 14 & 3) - 1 == 13) {
                    list = 0;
                } else {
                    arr[idx + 15] = allocSlot(item, 4);
                    arr[idx + 16] = allocSlot(item, 3);
                    // 832 is 3 << 8 | 4 << 4, so with the draw list in the low nibble, offset 17
                    // names the lists of the entries at offsets 14, 15 and 16, for example 833 for
                    // draw list 1.
                    flags = 832;
                }
                arr[idx + 14] = allocSlot(item, list);
                code = flags | list & 0xf;
            }
            // packed list numbers, 4 bits per slot
            arr[idx + 17] = (short) code;
        }
    }

    static final void unlinkSprite(short item) {
        // Pools 3, 1, 2, 5 and 11 leave their list only when the cell being switched off is the
        // last window cell holding them; other pools drop one link through releaseSprite().
        short kind = (short)(item >> 12 & 0xf);
        short idx = (short)(item & 0xfff);
        short[] arr = Battle.pools[item >> 12 & 0xf].items;
        if (kind == 3) {
            int list;
            if (arr[idx + 5] == -1) {
                list = 12;
            } else if (arr[idx + 5] == 0) {
                list = 7;
            } else {
                list = 8;
            }
            unlinkSlot(kind, item, list);
            return;
        }
        if (kind == 1) {
            int list;
            if ((arr[idx + 1] & 0x8000) == 0) {
                list = 10;
            } else {
                list = 9;
            }
            unlinkSlot(kind, item, list);
            return;
        }
        if (kind == 2) {
            unlinkSlot(kind, item, 5);
            return;
        }
        if (kind == 5) {
            unlinkSlot(kind, item, 6);
            return;
        }
        if (kind == 11) {
            unlinkSlot(kind, item, 11);
            return;
        }
        releaseSprite(item);
    }

    static final void unlinkSlot(short kind, short item, int list) {
        // Counts the window cells whose chain holds item and stops at the second one; only an item
        // found in exactly one cell, the cell being switched off, is removed from the list.
        int cell = windowHead;
        int count = 0;
        for (int i = 0; i < 3; i++) {
            int row = cell;
            for (int j = 0; j < 3; j++) {
                if (hasLink(cell, item) && ++count > 1) {
                    return;
                }
                cell = nextLink(cell);
            }
            cell = downLink(row);
        }
        if (count == 1) {
            for (int i = 0; i < activeLists[list].count; i++) {
                if (activeLists[list].items[i] == item) {
                    activeLists[list].items[i] = -1;
                    return;
                }
            }
        }
    }

    static final void releaseSprite(short item) {
        // Drops one link. At zero, each of the three list entries is freed in the list named by
        // its nibble of offset 17; with 833, the entries at offsets 14, 15 and 16 are cleared in
        // lists 1, 4 and 3.
        short idx = (short)(item & 0xfff);
        short[] arr = Battle.pools[item >> 12 & 0xf].items;
        arr[idx + 4]--;
        if (arr[idx + 4] == 0) {
            for (int i = 0; i < 3; i++) {
                short slot;
                if ((slot = arr[idx + 14 + i]) != -1) {
                    activeLists[arr[idx + 17] >> (i << 2) & 0xf].items[slot] = -1;
                }
                arr[idx + 14 + i] = -1;
            }
            arr[idx + 17] = 0;
        }
    }

    static final void clearLinkAt(int i, int slot) {
        // Empties one chain slot, first taking the item out of the active lists if its cell is in
        // play.
        if (isCellActive(i)) {
            unlinkSprite(linkNodes.items[slot]);
        }
        linkNodes.items[slot] = -1;
    }

    static final void clampBounds() {
        // Caps each centre coordinate at 127.
        clampX = centerX;
        if (clampX > 127) {
            clampX = 127;
        }
        clampY = centerY;
        if (clampY > 127) {
            clampY = 127;
        }
    }

    static final void fillRegion(int kind, int x, int y, int width, int height, int spec, int stepH, int tile, int layer) {
        // Clips the rectangle to the map, splits it into pieces of at most one screen, creates one
        // object per piece of the given kind, and registers each in the grid. For tiles (kind 2),
        // piece sizes are rounded down to whole tiles.
        if (x < 0) {
            width += x;
            x = 0;
            if (width <= 0) {
                return;
            }
        } else {
            if (x >= mapWidth) {
                return;
            }
            // A region reaching the right or bottom edge is cut to end one pixel inside the map.
            if (x + width >= mapWidth && (width = mapWidth - x - 1) <= 0) {
                return;
            }
        }
        if (y < 0) {
            height += y;
            y = 0;
            if (height <= 0) {
                return;
            }
        } else {
            if (y >= mapHeight) {
                return;
            }
            if (y + height >= mapHeight && (height = mapHeight - y - 1) <= 0) {
                return;
            }
        }
        int remW = width;
        int curX = x;
        // split the region into screen-sized pieces
        while (height > 0) {
            int rowW = remW;
            int colX = curX;
            int rowY = y;
            int rowH = height;
            if (height > screenH) {
                rowH = screenH;
            }
            if (kind == 2) {
                rowH -= rowH % stepH;
            }
            if (rowH <= 0) {
                break;
            }
            y += rowH;
            height -= rowH;
            while (rowW > 0) {
                int cellX = colX;
                int pieceW = rowW;
                if (rowW > screenW) {
                    pieceW = screenW;
                }
                if (kind == 2) {
                    pieceW -= pieceW % spec;
                }
                if (pieceW <= 0) {
                    break;
                }
                colX += pieceW;
                rowW -= pieceW;
                short made = -1;
                if (kind == 6) {
                    made = Battle.createShot((short) 6, (short) cellX, (short) rowY, (short) pieceW, (short) rowH, 0, (short) spec);
                } else if (kind == 5) {
                    made = Battle.createBlock((short) cellX, (short) rowY, (short) pieceW, (short) rowH, (short) spec);
                } else if (kind == 2) {
                    made = Battle.createTiles((short) 0, (short) cellX, (short) (rowY + 0), (short) tile, (short) (pieceW / spec), (short) (rowH / stepH), (short) layer);
                }
                placeSprite(made, cellX, rowY, pieceW, rowH);
            }
        }
    }

    static final void placeTiles(int kind, int x, int y, int cw, int ch, int layer) {
        // Region of cw x ch tiles, measured from the tile image size.
        Image image = loadTileImage(kind);
        fillRegion(2, x, y, image.getWidth() * cw, image.getHeight() * ch, image.getWidth(), image.getHeight(), kind, layer);
    }

    static final void placeSegments(int kind, int mode, int x, int y, int count) {
        // Places count segments of length len in a row from (x, y) along one direction, under a
        // single 5-pixel-thick block covering the whole run. Modes 0 and 4 run along x, modes 1
        // and 5 along y, and 4 and 5 put the block on the other side. Example: length 16, count 3,
        // mode 0 gives a 48 x 5 block and segments at x, x + 16 and x + 32, each 16 x 8.
        int len = Battle.segmentLength(kind);
        if (mode == 0) {
            fillRegion(5, x, y, len * count, 5, 0, 0, 0, 0);
        } else if (mode == 4) {
            fillRegion(5, x, y - 5, len * count, 5, 0, 0, 0, 0);
        } else if (mode == 1) {
            fillRegion(5, x, y, 5, len * count, 0, 0, 0, 0);
        } else if (mode == 5) {
            fillRegion(5, x - 5, y, 5, len * count, 0, 0, 0, 0);
        }
        int vertical;
        if (5 != mode && 1 != mode) {
            vertical = 0;
        } else {
            vertical = 1;
        }
        for (; count > 0; count--) {
            short h = 0;
            short w = 0;
            if (mode != 4 && mode != 0 && mode != 8) {
                if (mode == 5 || mode == 1 || mode == 9) {
                    w = 8;
                    h = (short) len;
                }
            } else {
                w = (short) len;
                h = 8;
            }
            placeSprite(Battle.createSegment((short) 1, (short) kind, (short) x, (short) y, (short) len, (short) mode), x, y, w, h);
            if (vertical != 0) {
                y += len;
            } else {
                x += len;
            }
        }
    }

    static final short placeDoor(boolean horizontal, int x, int y, int kind, boolean firstFlag, boolean secondFlag) {
        // Places a door of the segment length for kind, 8 pixels thick, as mode 8 along x or mode
        // 9 along y, and returns its packed id.
        int len = Battle.segmentLength(kind);
        int mode;
        short w;
        short h;
        if (horizontal) {
            mode = 8;
            w = (short) len;
            h = 8;
        } else {
            mode = 9;
            w = 8;
            h = (short) len;
        }
        short made;
        placeSprite(made = Battle.createDoor((short) kind, (short) x, (short) y, (short) len, (short) 8, (short) mode, (short) 0, secondFlag, firstFlag), x, y, w, h);
        return made;
    }

    static final short readU16(InputStream stream) throws IOException {
        // Reads two bytes high byte first; values from 0x8000 up come back negative.
        return (short)(stream.read() << 8 & 0xff00 | stream.read() & 0xff);
    }

    /**
     * Empties the world: pools, cells, active and effect lists, and any open dialog. Active lists
     * must already exist (resetScrollState()).
     */
    static final void clearWorld() {
        curLevel = -1;
        backgroundTile = -1;
        moverList.clear();
        Battle.resetPools();
        clearCells();
        for (int i = 0; i < 15; i++) {
            activeLists[i].clear();
        }
        resetEffectLists();
        endDialog();
        System.gc();
    }

    /**
     * Builds level level from record level - 1 of m.bin. start picks one of five start points.
     * Order: scripts, map size and cell grid, background, start points, objectives, objects by
     * kind, then applying saved object states.
     */
    static final void loadLevel(int level, int start) {
        for (int i = 0; i < 22; i++) {
            clearTileImage(i);
        }
        clearWorld();
        Battle.rebuildInventory();
        resetScrollState();
        backgroundTile = -1;
        curLevel = level;
        System.gc();
        openResource("m.bin");
        byte[] mapBytes = readRecord(level - 1);
        closeStream();
        InputStream stream = new ByteArrayInputStream(mapBytes);
        pumpRepaint();
        try {
            // The first byte of the level record is not used.
            stream.read();
            clearScripts();
            int linkCount = 0;
            int entries = stream.read();
            short[] anchors = new short[32];
            int anchorCount = 0;
            anchors[0] = 0;
            int pendingType = -1;
            // scripted action records
            for (int n = 0; n < entries; n++) {
                // A chain ends when the byte after a record is -1, and the next chain's start is
                // then stored in anchors. With types 2, 2, end, 6, end, records start at 0, 4 and
                // 8, record 0 links to 4, and anchors holds 0, 8 and 12. Entity link bytes pick an
                // anchor.
                if (pendingType == -1) {
                    pendingType = stream.read();
                }
                short target = readU16(stream);
                short value = readU16(stream);
                int type = pendingType;
                int slotId;
                if ((pendingType = (byte) stream.read()) == -1) {
                    slotId = -1;
                    anchorCount++;
                    anchors[anchorCount] = (short)(actionQueue.count + 4);
                } else {
                    linkCount++;
                    slotId = linkCount;
                }
                short next;
                if (slotId != -1) {
                    next = (short)(actionQueue.count + 4);
                } else {
                    next = -1;
                }
                if (type == 0) {
                    // Targets are record numbers scaled to pool offsets: 12 shorts per pool 11
                    // record, 39 per pool 10 record and 31 per pool 9 record, packed with the pool
                    // number.
                    pushSetDoor(Battle.packUnitId((short)(target * 12), 11), value == 0, next);
                } else if (type == 1) {
                    pushSetMover(Battle.packUnitId((short)(target * 39), 10), value == 1, next);
                } else if (type == 2) {
                    pushDialog(target, (short) -1, next);
                } else if (type == 3) {
                    pushEndDialog(next);
                } else if (type == 4) {
                    pushSetArea(Battle.packUnitId((short)(target * 31), 9), value == 1, next);
                } else if (type == 5) {
                    pushQueueLevel(target, value, next);
                } else if (type == 6) {
                    pushEnterLevel(target, next);
                } else if (type == 7) {
                    pushDoorFlag(target, value, next);
                } else if (type == 8) {
                    pushObjective(target, next);
                }
            }
            pumpRepaint();
            int[] startX = new int[5];
            int[] startY = new int[5];
            short mw = readU16(stream);
            short mh = readU16(stream);
            mapWidth = mw;
            mapHeight = mh;
            // A 500-pixel map with 64-pixel cells has 1 + 7 = 8 columns, and with a 128-pixel
            // screen maxScrollX is 64 * 8 - 128 - 1 = 383.
            colCount = (byte)(1 + mw / cellW);
            rowCount = (byte)(1 + mh / cellH);
            maxScrollX = (short)(cellW * colCount - screenW - 1);
            maxScrollY = (short)(cellH * rowCount - screenH - 1);
            for (int r = 0; r < rowCount; r++) {
                for (int c = 0; c < colCount; c++) {
                    short made = newCell(c * cellW, r * cellH, c, r);
                    // The cells of the top-left 3x3 start active, matching the window at column 0,
                    // row 0 after resetScrollState(); scrollTowards() then slides it to the start
                    // point.
                    if (c < 3 && r < 3) {
                        switchCell(made, false);
                    }
                }
            }
            setLinkGrid(colCount, rowCount);
            backgroundTile = (byte) stream.read();
            backgroundTile = 1;
            Image image;
            if (backgroundTile != -1 && (image = loadTileImage(backgroundTile)) != null) {
                backgroundTileW = image.getWidth();
                backgroundTileH = image.getHeight();
                int cols;
                // The background covers the screen plus one tile, so any offset between -tileW and
                // 0 still fills it: a 128-pixel screen with 24-pixel tiles needs 5 + 2 = 7 tiles.
                if (screenW % backgroundTileW == 0) {
                    cols = screenW / backgroundTileW + 1;
                } else {
                    cols = screenW / backgroundTileW + 2;
                }
                int rows;
                if (screenH % backgroundTileH == 0) {
                    rows = screenH / backgroundTileH + 1;
                } else {
                    rows = screenH / backgroundTileH + 2;
                }
                backgroundOffY = 0;
                backgroundOffX = 0;
                backgroundW = image.getWidth() * cols;
                backgroundH = image.getHeight() * rows;
            }
            pumpRepaint();
            for (int r = 0; r < 5; r++) {
                startX[r] = readU16(stream);
                startY[r] = readU16(stream);
            }
            int found = -1;
            // Five shorts per level in objectiveInfo: first point, level, point count, current
            // point, reached point. A revisited level keeps its progress, and its points are read
            // again but not stored.

            for (int i = 0; i < objectiveInfo.count; i += 5) {
                if (objectiveInfo.items[i + 1] == level) {
                    found = i;
                    break;
                }
            }
            // The number of objective points follows, each an x, y pair.
            byte nEntries = (byte) stream.read();
            if (found == -1) {
                objectiveIndex = objectiveInfo.count;
                objectiveInfo.add(objectivePoints.count);
                objectiveInfo.add(level);
                objectiveInfo.add(nEntries);
                objectiveInfo.add(objectivePoints.count);
                objectiveInfo.add(objectivePoints.count);
            } else {
                objectiveIndex = found;
            }
            for (int i = 0; i < nEntries * 2; i++) {
                short pt = readU16(stream);
                if (found == -1) {
                    objectivePoints.add(pt);
                }
            }
            // The player is created at the chosen start point, and the view is centred on it
            // through scrollTowards(), which activates the cells along the way.
            Battle.playerUnit = refreshSprite(Battle.createSprite((short) 0, (short) 99, (short) startX[start], (short) startY[start], (short) 0));
            scrollTowards(startX[start] - centerX, startY[start] - centerY);
            int tile = 0;
            int mark = 0;
            // Twelve entity groups follow in kind order 0..11, each a count and then its entries;
            // kind 2 has four counts, for tile layers -1, 0, 1 and 2. The counts of kinds 4, 1 and
            // 7 are kept for the save bits below.
            for (int t = 0; t < 12; t++) {
                if (t == 2) {
                    for (int k = -1; k < 3; k++) {
                        int cnt = stream.read();
                        for (int q = 0; q < cnt; q++) {
                            readEntity(stream, t, anchors, k);
                        }
                    }
                } else {
                    int cnt = stream.read();
                    if (t == 4) {
                        enemyCount = cnt;
                    } else if (t == 1) {
                        mark = cnt;
                    } else if (t == 7) {
                        tile = cnt;
                    }
                    for (int q = 0; q < cnt; q++) {
                        readEntity(stream, t, anchors, 0);
                    }
                }
            }
            stream.close();
            // two bits per object in the save data: 3 = already taken, 2 = seen
            for (int t = 0; t < enemyCount; t++) {
                // Object t of a level uses bits (t % 4) * 2 of save byte 19 + (level - 1) * 4 + t
                // / 4: for level 3 and t 5, that is byte 28 at shift 2. Objects not yet taken are
                // marked seen (2).
                if ((saveData[19 + (level - 1) * 4 + t * 52 / 52 / 4] >> t * 52 / 52 % 4 * 2 & 3) == 3) {
                    Battle.finishUnit(Battle.packUnitId((short)(t * 52), 8));
                } else {
                    saveData[19 + (level - 1) * 4 + t * 52 / 52 / 4] |= 2 << t * 52 / 52 % 4 * 2;
                }
            }
            for (int t = 0; t < mark + tile; t++) {
                if ((saveData[83 + (level - 1) * 4 + t * 27 / 27 / 4] >> t * 27 / 27 % 4 * 2 & 3) == 3) {
                    // Taken pool 7 objects are passed to Battle.finishUnit(), except on level 12
                    // and except certain record ids on levels 4, 14 and 15 (those on 14 and 15
                    // depending on unlockA and unlockB); 28672 is pool 7 offset 0, and 28726 is
                    // offset 54, the third record.
                    if ((Battle.packUnitId((short)(t * 27), 7) != 28672 || curLevel != 15 || !unlockB)
                            && (Battle.packUnitId((short)(t * 27), 7) != 29104 || curLevel != 14 || !unlockA)
                            && (Battle.packUnitId((short)(t * 27), 7) != 28672 && Battle.packUnitId((short)(t * 27), 7) != 28726
                            && Battle.packUnitId((short)(t * 27), 7) != 28699 || curLevel != 4)
                            && (Battle.packUnitId((short)(t * 27), 7) != 28753 && Battle.packUnitId((short)(t * 27), 7) != 28726
                            && Battle.packUnitId((short)(t * 27), 7) != 28807 && Battle.packUnitId((short)(t * 27), 7) != 28780 || curLevel != 15)
                            && curLevel != 12) {
                        Battle.finishUnit(Battle.packUnitId((short)(t * 27), 7));
                    }
                } else {
                    saveData[83 + (level - 1) * 4 + t * 27 / 27 / 4] |= 2 << t * 27 / 27 % 4 * 2;
                }
            }
            if (lastLevel == 4 && curLevel == 3) {
                // Coming from level 4 into level 3 sets offset 124 of pool 9, offset 0 of its
                // fifth 31-short record, to 0.
                Battle.pools[9].items[124] = 0;
            }
            lastLevel = curLevel;
            return;
        } catch (IOException e1) {
            return;
        }
    }

    static final void readEntity(InputStream stream, int kind, short[] links, int layer) throws IOException {
        // Each entry starts with a 12-bit position: bytes 0x12, 0x05 and 0x3a give x = 0x120 | 3 =
        // 291 and y = 0x50 | 0xa = 90. The rest depends on the kind, and every field of an entry
        // is read even when unused, which keeps the stream aligned for the next entry.
        int x = stream.read() << 4;
        int y = stream.read() << 4;
        int packed = stream.read();
        int px = x | 0xf & packed >> 4;
        int py = y | 0xf & packed;
        if (kind == 0) {
            short spec;
            // The spec packs the segment kind in bits 8..11, the mode in bits 4..7 and the count
            // in bits 0..3.
            placeSegments((spec = readU16(stream)) >> 8 & 0xf, spec >> 4 & 0xf, px, py, spec & 0xf);
            return;
        }
        if (kind == 1) {
            refreshSprite(Battle.createObject(readU16(stream), (short) px, (short) py, false, false, false, (short) -1, (short) 1, 0));
            return;
        }
        if (kind == 2) {
            short spec;
            // The spec packs the tile index in bits 0..4, the width in tiles in bits 5..9 and the
            // height in bits 10..14.
            placeTiles((spec = readU16(stream)) & 0x1f, px, py, spec >> 5 & 0x1f, spec >> 10 & 0x1f, layer);
            return;
        }
        if (kind == 3) {
            short spec;
            // A door runs along x when bits 2..5 of its spec are 0; the kind is in bits 8..11 and
            // the two flags in bits 0 and 1. Its saved open state is applied at once.
            short made = placeDoor(((spec = readU16(stream)) >> 2 & 0xf) == 0, px, py, spec >> 8 & 0xf, (spec & 1) != 0, (spec & 2) != 0);
            openSavedDoor(curLevel, made);
            return;
        }
        if (kind == 4) {
            short type = readU16(stream);
            int rotation = readU16(stream) << 1;
            short made = Battle.createEnemy(type, readU16(stream), (short) px, (short) py);
            short[] arr = Battle.pools[made >> 12 & 0xf].items;
            short idx = (short)(made & 0xfff);
            // The rotation value, doubled, goes into bits 8 and up of offset 20, keeping the bits
            // under mask 0x18ff.
            arr[idx + 20] = (short)(arr[idx + 20] & 0x18ff | rotation << 8);
            short count = readU16(stream);
            for (int i = 0; i < count; i++) {
                short wx = readU16(stream);
                short wy = readU16(stream);
                if (made != -1) {
                    Battle.recordWaypoint(made, wx, wy);
                }
            }
            byte link;
            if ((link = (byte) stream.read()) != -1) {
                // The link byte picks the start of a script chain from the anchors, or -1 for
                // none.
                arr[idx + 23] = links[link];
            } else {
                arr[idx + 23] = -1;
            }
            refreshSprite(made);
            return;
        }
        if (kind == 5) {
            short width = readU16(stream);
            short height = readU16(stream);
            short type = readU16(stream);
            short variant = readU16(stream);
            if (type == 2) {
                fillRegion(5, px, py, width, height, 2 + variant, 0, 0, 0);
            } else if (type == 1) {
                fillRegion(5, px, py, width, height, 1, 0, 0, 0);
            } else if (type == 5) {
                fillRegion(5, px, py, width, height, 51, 0, 0, 0);
            } else if (type == 6) {
                fillRegion(5, px, py, width, height, 52, 0, 0, 0);
            } else {
                fillRegion(5, px, py, width, height, 0, 0, 0, 0);
            }
            return;
        }
        if (kind == 10 || kind == 6) {
            short width = readU16(stream);
            short height = readU16(stream);
            // These kinds store their position biased by 128.
            px -= 128;
            py -= 128;
            if (kind == 6) {
                fillRegion(6, px, py, width, height, 2, 0, 0, 0);
            } else {
                fillRegion(6, px, py, width, height, 1, 0, 0, 0);
            }
            return;
        }
        if (kind == 7) {
            short spec;
            // The spec packs the object type in bits 0..5, a two-bit value in bits 6..7, the owner
            // in bits 8..11 (15 meaning none) and three flags in bits 12..14. Type 25 creates
            // nothing, but its link byte is still read.
            int type = (spec = readU16(stream)) & 0x3f;
            int owner;
            if ((owner = spec >> 8 & 0xf) == 15) {
                owner = -1;
            }
            byte link = (byte) stream.read();
            if (type != 25) {
                short made = Battle.createObject((short)(9 + type), (short) px, (short) py, (spec & 0x1000) != 0, (spec & 0x2000) != 0, (spec & 0x4000) != 0, (short) owner, (short)(spec >> 6 & 3), 0);
                short[] arr = Battle.pools[made >> 12 & 0xf].items;
                short idx = (short)(made & 0xfff);
                if (link != -1) {
                    arr[idx + 23] = links[link];
                } else {
                    arr[idx + 23] = -1;
                }
                refreshSprite(made);
            }
            return;
        }
        if (kind == 8) {
            short width = readU16(stream);
            short height = readU16(stream);
            short type = readU16(stream);
            short speed = readU16(stream);
            short link0 = readU16(stream);
            short link1 = readU16(stream);
            int enabled = stream.read() == 1 ? 1 : 0;
            short link2 = readU16(stream);
            short link3 = readU16(stream);
            short made = Battle.createArea((short) px, (short) py, width, height, speed, type);
            short[] arr = Battle.pools[made >> 12 & 0xf].items;
            short idx = (short)(made & 0xfff);
            // Four optional chain links go to offsets 26..29, and the enabled byte goes to offset
            // 30.
            if (link0 != -1) {
                arr[idx + 26] = links[link0];
            } else {
                arr[idx + 26] = -1;
            }
            if (link1 != -1) {
                arr[idx + 27] = links[link1];
            } else {
                arr[idx + 27] = -1;
            }
            if (link2 != -1) {
                arr[idx + 28] = links[link2];
            } else {
                arr[idx + 28] = -1;
            }
            if (link3 != -1) {
                arr[idx + 29] = links[link3];
            } else {
                arr[idx + 29] = -1;
            }
            if (enabled != 0) {
                arr[idx + 30] = 1;
            } else {
                arr[idx + 30] = 0;
            }
            refreshSprite(made);
            return;
        }
        if (kind == 11) {
            short icon = readU16(stream);
            short range = readU16(stream);
            // This field is read and not used.
            readU16(stream);
            boolean flag = stream.read() == 1;
            short made = Battle.createMover((short) px, (short) py, moverSequences[icon], (short) 0, range, flag);
            short count = readU16(stream);
            for (int i = 0; i < count; i++) {
                Battle.recordPathPoint(made, readU16(stream), readU16(stream));
            }
            refreshSprite(made);
        }
    }

    static final boolean openResource(String name) {
        // A resource file starts with a record count and one int offset per record; each record is
        // an int length followed by its bytes. On failure the stream is closed and false returned.
        try {
            resName = name;
            openStream();
            int count = resStream.readInt();
            resOffset += 4;
            dirEntries = new int[count];
            for (int i = 0; i < count; i++) {
                dirEntries[i] = resStream.readInt();
                resOffset += 4;
            }
            return true;
        } catch (IOException e1) {
            closeStream();
            return false;
        }
    }

    static final void closeStream() {
        // Resets all reader state, so the next readRecord() needs a new openResource().
        readBuf = null;
        resName = null;
        dirEntries = null;
        resOffset = 0;
        if (resStream != null) {
            try {
                resStream.close();
            } catch (IOException e1) {
            }
            resStream = null;
        }
    }

    static final boolean openStream() {
        // Reopens the named resource from its start, resetting the byte count.
        try {
            resOffset = 0;
            if (resStream != null) {
                resStream.close();
            }
            resStream = new DataInputStream(RF2.instance.getClass().getResourceAsStream(resName));
            return true;
        } catch (IOException e1) {
            return false;
        }
    }

    static final byte[] readRecord(int index) {
        // Seeks to the record, then reads its bytes; returns null if reading fails.
        byte[] buf = new byte[recordLength(index)];
        try {
            resStream.readFully(buf);
            return buf;
        } catch (IOException e1) {
            return null;
        }
    }

    static final int recordLength(int index) {
        // Seeks to record index and returns its length, leaving the stream at its first byte. A
        // record ahead is reached by reading past the gap in chunks of up to 256 bytes, one behind
        // by reopening the file: at position 100, offset 300 skips 200 bytes, while offset 20
        // reopens and skips 20. Returns -1 on failure.
        if (resName == null) {
            return -1;
        }
        if (resStream == null && !openStream()) {
            return -1;
        }
        try {
            int target;
            int skip;
            if ((target = dirEntries[index]) < resOffset) {
                openStream();
                skip = target;
            } else if (target > resOffset) {
                skip = target - resOffset;
            } else {
                skip = 0;
            }
            if (skip > 0) {
                int chunk;
                for (int left = skip; left > 0; left -= chunk) {
                    chunk = left;
                    if (left > 256) {
                        chunk = 256;
                    }
                    if (readBuf == null) {
                        readBuf = new byte[256];
                    }
                    resStream.readFully(readBuf, 0, chunk);
                }
                resOffset += skip;
            }
            int len = resStream.readInt();
            resOffset += 4;
            resOffset += len;
            return len;
        } catch (IOException e1) {
            closeStream();
            return -1;
        }
    }

    static final int stepOf(int type, int value) {
        // Packs a step of value pixels as x << 16 | (y & 0xffff): type 0 is up, 2 right, 4 down,
        // any other left. For type 0 and 20 the low half is 65516, which a 16-bit cast reads as
        // -20.
        if (type == 0) {
            return -value & 0xffff;
        }
        if (type == 2) {
            return value << 16;
        }
        if (type == 4) {
            return value;
        }
        return -value << 16;
    }

    static final int directionOf(int dx, int dy) {
        // Maps a movement sign to eight directions, clockwise from 0 for negative y: 1 up-right, 2
        // right, 3 down-right, 4 down, 5 down-left, 6 left, 7 up-left. No movement gives 0.
        if (dx < 0) {
            if (dy < 0) {
                return 7;
            }
            if (dy > 0) {
                return 5;
            }
            return 6;
        }
        if (dx > 0) {
            if (dy < 0) {
                return 1;
            }
            if (dy > 0) {
                return 3;
            }
            return 2;
        }
        if (dy < 0) {
            return 0;
        }
        if (dy > 0) {
            return 4;
        }
        return 0;
    }

    static final boolean inRange(int value, int min, int max) {
        // Both ends are inclusive.
        if (value >= min && value <= max) {
            return true;
        }
        return false;
    }

    static final boolean overlapsTarget(short x, short y, short item, int dir, int size) {
        // Tests whether item's box is within the band [x, x + size] across direction dir and lies
        // on the dir side of (x, y): above for 0, right for 2, below for 4, left for 6. Items of
        // pools below 4 are points, except pool 2, whose size is at offsets 4 and 5.
        short[] arr = Battle.pools[item >> 12 & 0xf].items;
        short idx = (short)(item & 0xfff);
        short kindId;
        short px;
        short py;
        short w;
        short h;
        if ((kindId = (short)(item >> 12 & 0xf)) < 4) {
            px = arr[idx + 0];
            py = arr[idx + 1];
            w = 0;
            h = 0;
            if (kindId == 2) {
                w = arr[idx + 4];
                h = arr[idx + 5];
            }
        } else {
            px = arr[idx + 0];
            py = arr[idx + 1];
            w = (short)(arr[idx + 2] >> 8 & 0xff);
            h = (short)(arr[idx + 2] >> 0 & 0xff);
        }
        if (dir == 0) {
            if (!inRange(px, x, x + size) && !inRange(px + w, x, x + size) && !inRange(x, px, px + w)
                    || y <= py) {
                return false;
            }
            return true;
        }
        if (dir == 2) {
            if (!inRange(py, y, y + size) && !inRange(py + h, y, y + size) && !inRange(y, py, py + h)
                    || x >= px + w) {
                return false;
            }
            return true;
        }
        if (dir == 4) {
            if (!inRange(px, x, x + size) && !inRange(px + w, x, x + size) && !inRange(x, px, px + w)
                    || y >= py + h) {
                return false;
            }
            return true;
        }
        if (dir == 6) {
            if (!inRange(py, y, y + size) && !inRange(py + h, y, y + size) && !inRange(y, py, py + h)
                    || x <= px) {
                return false;
            }
            return true;
        }
        return false;
    }

    static final int adjustPoint(int bx, int by, int bw, int bh, int x, int y, int dir) {
        // Returns the point of the box's face that (x, y) meets going in direction dir, packed x
        // << 16 | y; the other coordinate stays that of (x, y).
        int outX = x;
        int outY = y;
        if (dir == 0) {
            outY = by + bh;
        } else if (dir == 2) {
            outX = bx;
        } else if (dir == 4) {
            outY = by;
        } else if (dir == 6) {
            outX = bx + bw;
        }
        return outX << 16 | outY;
    }

    static final short findNearest(short self, short x, short y, int dir, int size, boolean flag) {
        // Finds the closest flagged box in direction dir among list 5 (flag 0x20 at offset 2) and
        // list 4 (flag 0x20 at offset 5, other than self, and without 0x80 when flag is set).
        // Distances are squared from the face point, and list 4 items are also measured from their
        // centre. The start value 99999 ignores anything farther than about 316 pixels.
        int bestDist = 99999;
        short best = -1;
        for (int i = 0; i < activeLists[5].count; i++) {
            short cand;
            if ((cand = activeLists[5].items[i]) != -1) {
                short idx = (short)(cand & 0xfff);
                short[] arr;
                if (((arr = Battle.pools[cand >> 12 & 0xf].items)[idx + 2] & 0x20) != 0 && overlapsTarget(x, y, cand, dir, size)) {
                    int packed;
                    int dx = ((packed = adjustPoint(arr[idx + 0], arr[idx + 1], arr[idx + 4], arr[idx + 5], x, y, dir)) >> 16 & 0xffff) - x;
                    int dy = (packed & 0xffff) - y;
                    int dist;
                    if ((dist = dx * dx + dy * dy) < bestDist) {
                        bestDist = dist;
                        best = cand;
                    }
                }
            }
        }
        for (int i = 0; i < activeLists[4].count; i++) {
            short cand;
            if ((cand = activeLists[4].items[i]) != -1 && self != cand) {
                short idx = (short)(cand & 0xfff);
                short[] arr;
                if ((((arr = Battle.pools[cand >> 12 & 0xf].items)[idx + 5] & 0x80) == 0 || !flag) && (arr[idx + 5] & 0x20) != 0
                        && overlapsTarget(x, y, cand, dir, size)) {
                    int packed;
                    int dx = ((packed = adjustPoint(arr[idx + 0], arr[idx + 1],
                            (short)(arr[idx + 2] >> 8 & 0xff),
                            (short)(arr[idx + 2] >> 0 & 0xff), x, y, dir))
                            >> 16 & 0xffff)
                            + ((short)(arr[idx + 2] >> 8 & 0xff) >> 1)
                            - x;
                    int dy = (packed & 0xffff)
                            + ((short)(arr[idx + 2] >> 0 & 0xff) >> 1)
                            - y;
                    int dist;
                    if ((dist = dx * dx + dy * dy) < bestDist) {
                        bestDist = dist;
                        best = cand;
                    }
                }
            }
        }
        return best;
    }

    static final boolean separateSprites(short[] arrA, short idxA, short itemA, short[] arrB, short idxB, short itemB) {
        // When the boxes overlap on both axes, pushes A out along the axis with the smaller push,
        // 2 pixels clear plus A's own pending motion towards B. Example: A at x 10 width 10 and B
        // at x 15 give a push of -(20 - 15) - 2 = -7, and -10 if A is moving 3 to the right.
        short x1;
        short y1;
        short vx;
        short vy;
        short w1;
        short h1;
        if ((itemA >> 12 & 0xf) < 4) {
            x1 = arrA[idxA + 0];
            y1 = arrA[idxA + 1];
            vx = 0;
            vy = 0;
            w1 = arrA[idxA + 4];
            h1 = arrA[idxA + 5];
        } else {
            x1 = arrA[idxA + 0];
            y1 = arrA[idxA + 1];
            vx = (short)((arrA[idxA + 3] >> 8 & 0xff) - 127);
            vy = (short)((arrA[idxA + 3] & 0xff) - 127);
            w1 = (short)(arrA[idxA + 2] >> 8 & 0xff);
            h1 = (short)(arrA[idxA + 2] >> 0 & 0xff);
        }
        short x2;
        short y2;
        short w2;
        short h2;
        if ((itemB >> 12 & 0xf) < 4) {
            x2 = arrB[idxB + 0];
            y2 = arrB[idxB + 1];
            w2 = arrB[idxB + 4];
            h2 = arrB[idxB + 5];
        } else {
            x2 = arrB[idxB + 0];
            y2 = arrB[idxB + 1];
            w2 = (short)(arrB[idxB + 2] >> 8 & 0xff);
            h2 = (short)(arrB[idxB + 2] >> 0 & 0xff);
        }
        int xOk;
        int ox;
        if (x1 < x2) {
            xOk = x2 - x1 <= w1 ? 1 : 0;
            ox = -(x1 + w1 - x2) - 2;
            if (vx > 0) {
                ox -= vx;
            }
        } else {
            xOk = x1 - x2 <= w2 ? 1 : 0;
            ox = x2 + w2 - x1 + 2;
            if (vx < 0) {
                ox -= vx;
            }
        }
        int yOk;
        int oy;
        if (y1 < y2) {
            yOk = y2 - y1 <= h1 ? 1 : 0;
            oy = -(y1 + h1 - y2) - 2;
            if (vy > 0) {
                oy -= vy;
            }
        } else {
            yOk = y1 - y2 <= h2 ? 1 : 0;
            oy = y2 + h2 - y1 + 2;
            if (vy < 0) {
                oy -= vy;
            }
        }
        if (yOk != 0 && xOk != 0) {
            // push out along the axis with the smaller overlap
            if (Math.abs(ox) < Math.abs(oy)) {
                moveSprite(itemA, (short) ox, (short) 0);
            } else {
                moveSprite(itemA, (short) 0, (short) oy);
            }
            return true;
        }
        return false;
    }

    static final boolean overlapsRect(short[] arrA, short idxA, short[] arrB, short idxB) {
        // Tests A at its position plus its pending move against B's unmoved box, whose size is at
        // offsets 4 and 5; touching edges count as overlapping.
        int ax = arrA[idxA + 0] + (short)((arrA[idxA + 3] >> 8 & 0xff) - 127);
        int ay = arrA[idxA + 1] + (short)((arrA[idxA + 3] & 0xff) - 127);
        short bx = arrB[idxB + 0];
        short by = arrB[idxB + 1];
        if (ay + (short)(arrA[idxA + 2] >> 0 & 0xff) < by) {
            return false;
        }
        if (ay > by + arrB[idxB + 5]) {
            return false;
        }
        if (ax + (short)(arrA[idxA + 2] >> 8 & 0xff) < bx) {
            return false;
        }
        if (ax > bx + arrB[idxB + 4]) {
            return false;
        }
        return true;
    }

    static final boolean overlapsRectWide(short[] arrA, short idxA, short[] arrB, short idxB) {
        // Like overlapsRect(), but both boxes use their pending moves and packed sizes.
        int ax = arrA[idxA + 0] + (short)((arrA[idxA + 3] >> 8 & 0xff) - 127);
        int ay = arrA[idxA + 1] + (short)((arrA[idxA + 3] & 0xff) - 127);
        int bx = arrB[idxB + 0] + (short)((arrB[idxB + 3] >> 8 & 0xff) - 127);
        int by = arrB[idxB + 1] + (short)((arrB[idxB + 3] & 0xff) - 127);
        if (ay + (short)(arrA[idxA + 2] >> 0 & 0xff) < by) {
            return false;
        }
        if (ay > by + (short)(arrB[idxB + 2] >> 0 & 0xff)) {
            return false;
        }
        if (ax + (short)(arrA[idxA + 2] >> 8 & 0xff) < bx) {
            return false;
        }
        if (ax > bx + (short)(arrB[idxB + 2] >> 8 & 0xff)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the point, packed as x<<16 | y, where box A stops against box B in direction dir.
     * It is the current position when already short of B.
     */
    static final int clampPoint(short dir, short[] arrA, short idxA, short[] arrB, short idxB, short itemB) {
        short lw = (short)(arrA[idxA + 2] >> 8 & 0xff);
        short lh = (short)(arrA[idxA + 2] >> 0 & 0xff);
        short px = arrA[idxA + 0];
        short py = arrA[idxA + 1];
        int outX = px;
        int outY = py;
        short bx;
        short by;
        short bw;
        short bh;
        if ((itemB >> 12 & 0xf) < 4) {
            bx = arrB[idxB + 0];
            by = arrB[idxB + 1];
            bw = arrB[idxB + 4];
            bh = arrB[idxB + 5];
        } else {
            bx = arrB[idxB + 0];
            by = arrB[idxB + 1];
            bw = (short)(arrB[idxB + 2] >> 8 & 0xff);
            bh = (short)(arrB[idxB + 2] >> 0 & 0xff);
        }
        // Example for dir 0: B's bottom at 30 + 20 = 50; A at y 60 stops at 50, while A at y 45
        // stays at 45.
        if (dir == 0) {
            outY = by + bh;
            if (py <= by + bh) {
                outY = py;
            }
        } else if (dir == 2) {
            outX = bx;
            if (px + lw > bx) {
                outX = px;
            }
        } else if (dir == 4) {
            outY = by;
            if (py + lh > by) {
                outY = py;
            }
        } else if (dir == 6) {
            outX = bx + bw;
            if (px <= bx + bw) {
                outX = px;
            }
        }
        return outX << 16 & ~0xffff | outY << 0 & 0xffff;
    }

    public static final void loadFontTables(String name, InputStream stream) {
        // Reads the font header: glyph count, y offset, clip-width count, glyph height, advance
        // count, space advance, digit base and one skipped byte, then the glyph x offsets, clip
        // widths and advances. An advance count of 0 makes the advances the same array as the clip
        // widths.
        try {
            fontImage = loadImage(0);
            DataInputStream s;
            glyphOffX = new short[(s = new DataInputStream(stream)).readByte()];
            glyphOffY = s.readByte();
            glyphClipW = new byte[s.readByte()];
            glyphClipH = s.readByte();
            byte advanceCount;
            if ((advanceCount = s.readByte()) == 0) {
                glyphAdvance = glyphClipW;
            } else {
                glyphAdvance = new byte[advanceCount];
            }
            spaceAdvance = s.readByte();
            glyphBase = s.readByte();
            s.skipBytes(1);
            for (int i = 0; i < glyphOffX.length; i++) {
                glyphOffX[i] = s.readShort();
            }
            s.readFully(glyphClipW);
            if (advanceCount != 0) {
                s.readFully(glyphAdvance);
            }
            s.close();
            return;
        } catch (IOException e1) {
            return;
        }
    }

    public static final void clearTextTable() {
        textBytes = null;
        textStarts = null;
    }

    public static final void loadTextTable(InputStream stream) {
        // After 4 skipped bytes come the byte count, the text count, the text bytes and one start
        // offset per text. On failure the old table may be left partly replaced.
        try {
            DataInputStream s;
            (s = new DataInputStream(stream)).skipBytes(4);
            short count = s.readShort();
            short count2 = s.readShort();
            textBytes = new byte[count];
            s.readFully(textBytes);
            textStarts = new short[count2];
            for (int i = 0; i < textStarts.length; i++) {
                textStarts[i] = s.readShort();
            }
            s.close();
            return;
        } catch (IOException e1) {
            return;
        }
    }

    public static final void buildDigits(int value, int digits) {
        // Writes at most two digits: 42 gives the bytes for 4 and 2, 7 with digits 2 gives 0 and
        // 7, and 7 with digits 1 gives only 7. The end code 0 follows.
        int n = 0;
        if (value >= 10) {
            int tens = (byte)(value / 10);
            value -= tens * 10;
            digitBuf[0] = (byte) (tens + glyphBase);
            n++;
        } else if (digits > 1) {
            digitBuf[0] = glyphBase;
            n++;
        }
        digitBuf[n] = (byte) (value + glyphBase);
        n++;
        digitBuf[n] = 0;
    }

    public static final int measureText(byte[] text) {
        // Sums glyph and space widths up to the first code below 4 other than a space.
        int total = 0;
        for (int i = 0; i < text.length; i++) {
            int code;
            if ((code = text[i]) >= 4) {
                code -= 4;
                total += glyphAdvance[code];
            } else {
                if (code != 2) {
                    return total;
                }
                total += spaceAdvance;
            }
        }
        return total;
    }

    public static final void drawText(Graphics g, int x, int y, byte[] text) {
        // Each glyph is drawn by clipping to its cell and drawing the whole font image shifted by
        // the glyph's offset, anchored top-left (anchor 20). Drawing stops at the screen's right
        // edge, and the caller's clip is restored.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int cx = x;
        for (int i = 0; cx < screenW && i < text.length; i++) {
            int code;
            if ((code = text[i]) >= 4) {
                code -= 4;
                g.setClip(cx, y, glyphClipW[code], glyphClipH);
                g.drawImage(fontImage, cx - glyphOffX[code], y - glyphOffY, 20);
                cx += glyphAdvance[code];
            } else {
                if (code != 2) {
                    break;
                }
                cx += spaceAdvance;
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawCenteredString(Graphics g, int x, int y, int index) {
        // Centres on the width up to the first line break or end.
        drawString(g, x - (measureString(index, 0) >> 1), y, index);
    }

    public static final void drawString(Graphics g, int x, int y, int index) {
        // Draws text index on one line, stopping at the screen edge, a line break or the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int cx = x;
        int k = 0;
        while (cx < screenW) {
            int code;
            if ((code = textBytes[textStarts[index] + k]) >= 4) {
                code -= 4;
                g.setClip(cx, y, glyphClipW[code], glyphClipH);
                g.drawImage(fontImage, cx - glyphOffX[code], y - glyphOffY, 20);
                cx += glyphAdvance[code];
            } else {
                if (code != 2) {
                    break;
                }
                cx += spaceAdvance;
            }
            k++;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final boolean hasTextAt(int index, int k) {
        // True when the byte at offset k of text index is not the end code.
        if (textBytes[textStarts[index] + k] != 0) {
            return true;
        }
        return false;
    }

    public static final int drawStringLines(Graphics g, int x, int y, int count, int index, int k, boolean centered, int lineH) {
        // Draws up to count lines of text index from offset k, re-centring each line when
        // centered. Returns 0 when the end code was reached, otherwise the offset after the last
        // line break drawn, where the next page begins: six lines drawn four at a time return the
        // start of line five.
        int code = -1;
        int kk = k;
        int cx = centered ? x - (measureString(index, k) >> 1) : x;
        int cy = y;
        int lines = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // code 0 ends the text, 1 breaks the line, 2 is a space
        while (lines < count && code != 0) {
            if ((code = textBytes[textStarts[index] + kk]) >= 4) {
                code -= 4;
                g.setClip(cx, cy, glyphClipW[code], glyphClipH);
                g.drawImage(fontImage, cx - glyphOffX[code], cy - glyphOffY, 20);
                cx += glyphAdvance[code];
                code += 4;
            } else if (code == 2) {
                cx += spaceAdvance;
            } else if (code == 1) {
                lines++;
                cy += lineH;
                cx = centered ? x - (measureString(index, kk + 1) >> 1) : x;
            }
            kk++;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (code == 0) {
            return 0;
        }
        return kk;
    }

    public static final int measureString(int index, int start) {
        // Width from start up to the next line break or end code.
        int total = 0;
        int k = start;
        while (true) {
            int code;
            if ((code = textBytes[textStarts[index] + k]) >= 4) {
                code -= 4;
                total += glyphAdvance[code];
            } else {
                if (code != 2) {
                    return total;
                }
                total += spaceAdvance;
            }
            k++;
        }
    }

    /**
     * Starts or continues the HUD slide-in. The timer counts down by 3 in drawHud(): above 88
     * it slides in, 18..88 holds, and below 18 it slides out. A timer that is sliding out is
     * mirrored into the slide-in range.
     */
    static final void slideHudIn() {
        // Example: a timer of 12, sliding out, becomes 94 and slides back in, and one between 18
        // and 88 is set to 88 so the HUD stays in place for the full hold.
        if (hudSlideTimer <= 0) {
            hudSlideTimer = 106;
            return;
        }
        if (hudSlideTimer < 18) {
            hudSlideTimer = 106 - hudSlideTimer;
            return;
        }
        if (hudSlideTimer < 88) {
            hudSlideTimer = 88;
        }
    }

    /**
     * Queues a dialog line (speaker, then text or -1 for the player, then position) and
     * blocks script and logic updates until endDialog().
     */
    static final void startDialog(short first, short second) {
        // Sets Battle.playState to 2, calls Battle.holdPlayer(28) and clears Battle.firing.
        Battle.playState = 2;
        Battle.holdPlayer(28);
        Battle.firing = false;
        dialogQueue.add(first);
        if (second == -1) {
            dialogQueue.add(Battle.playerUnit);
        } else {
            dialogQueue.add(second);
        }
        dialogQueue.add(0);
        dialogOn = true;
        dialogTimer = 0;
        busyFlag = true;
    }

    static final void endDialog() {
        // Clears the key state as well, so the press that closed the dialog does not reach play.
        dialogOn = false;
        dialogPos = 0;
        dialogTimer = 0;
        dialogQueue.clear();
        busyFlag = false;
        KeyState.keyLast = 0;
        KeyState.keyEdge = 0;
        KeyState.keyMask = 0;
    }

    static final void drawHud(Graphics g) {
        // The timer drops by 3 per draw, and offY moves the HUD up out of view while sliding: at
        // 94 it is -6. The bars fill bottom-up from the same image: hp 55 gives a 5-pixel health
        // bar of 10, cooldown 50 a 3-pixel bar of 7.
        if (hudSlideTimer > 0) {
            hudSlideTimer -= 3;
            int offY;
            if (hudSlideTimer > 88) {
                offY = 88 - hudSlideTimer;
            } else if (hudSlideTimer <= 18) {
                offY = hudSlideTimer - 18;
            } else {
                offY = 0;
            }
            Image image = loadImage(3);
            g.setClip(0, offY, 24, 18);
            g.drawImage(image, 0, offY, 0);
            int hp;
            if ((hp = Battle.playerHp) > 100) {
                hp = 100;
            }
            int hpBar = 10 * hp / 100;
            g.setClip(4, offY + 4 + 10 - hpBar, 11, hpBar);
            g.drawImage(image, -20, offY + 4 - 4, 0);
            int cd = 7 * Battle.cooldown / 100;
            g.setClip(16, offY + 6 + 7 - cd, 4, cd);
            g.drawImage(image, -20, offY + 6 - 6, 0);
            g.setClip(screenW - 48, offY, 48, 18);
            g.drawImage(image, screenW - 48 - 40, offY, 0);
            Battle.drawSpriteFrame(g, 0, offY, screenW - 12 - 10, 1, (short) 765, 4 + Battle.slotIndex);
            g.setClip(0, 0, screenWFull, screenHFull);
            short[] arr = Battle.pools[0].items;
            short idx = (short)(Battle.inventoryUnit & 0xfff);
            short val;
            buildDigits(val = arr[idx + 1], 2);
            drawText(g, screenW - 48 + 6, offY + 3, digitBuf);
            g.setColor(255, 122, 53);
            int barX = screenW - 48 + 17;
            int barY = offY + 5;
            short count = arr[idx + 2];
            // One 2 x 2 dot per count at offset 2 of the inventory record, each 3 pixels lower and
            // 1 further right.
            for (int i = 0; i < count; i++) {
                g.fillRect(barX, barY, 2, 2);
                barY += 3;
                barX++;
            }
        }
    }

    static final void resetProgress(int value) {
        progress = 0;
        progressMax = value;
    }

    static final void pumpRepaint() {
        // Called between load steps: while the canvas is suspended it keeps redrawing the menu
        // background, then draws the current text page (any exception there is ignored), counts
        // one progress step and forces a synchronous repaint with frameReady set.
        while (screen.suspended) {
            redrawMenu();
        }
        if (!screen.suspended) {
            try {
                nextPagePos = drawStringLines(screenGfx, 64, 10, menuLines, menuText, pagePos, true, 12);
            } catch (Exception e1) {
            }
        }
        progress++;
        frameReady = true;
        screen.repaint();
        screen.serviceRepaints();
    }

    static final void drawProgress(Graphics g) {
        // The bar is 50 pixels wide, so 9 of 18 steps, 50 percent, fills 25. The caption shows
        // while loading without an intro, except for level 16: text 100 when moving to a higher
        // level, 101 otherwise.
        clipToScreen(g);
        int pct;
        if ((pct = 100 * progress / progressMax) > 100) {
            pct = 100;
        }
        int y = screenH - 22;
        g.setColor(0);
        g.fillRect(centerX - 25, y + 1, 50, 8);
        g.setColor(255);
        g.fillRect(centerX - 25, y + 1, pct >> 1, 8);
        g.setColor(16777215);
        g.drawRect(centerX - 26, y, 51, 9);
        if (pct != 100 && !introOn && pendingLevel != 16) {
            if (prevLevel < pendingLevel) {
                drawCenteredString(g, centerX, y - 15, 100);
                return;
            }
            drawCenteredString(g, centerX, y - 15, 101);
        }
    }

    static final void useSoftKeyTexts() {
        // Used between saveTextTable() and restoreTextTable(); there is one saved slot, so those
        // pairs must not nest.
        textBytes = softKeyBytes;
        textStarts = softKeyStarts;
    }

    static final void saveTextTable() {
        savedTextBytes = textBytes;
        savedTextStarts = textStarts;
    }

    static final void restoreTextTable() {
        textBytes = savedTextBytes;
        textStarts = savedTextStarts;
    }

    static final void clearSavedTextTable() {
        savedTextBytes = null;
        savedTextStarts = null;
    }

    public static final void resetMenu() {
        // With menuTopY 16, menuLines is (150 - 32) / 12 = 9.
        pagePos = 0;
        menuCursor = 0;
        nextPagePos = 0;
        stackDepth = 0;
        menuTopY = 16;
        menuLines = (byte)((150 - (menuTopY << 1)) / 12);
        menuState = 0;
    }

    public static final void enterMainMenu() {
        menuState = 2;
        stackDepth = 0;
        KeyState.keyEdge = 0;
        enterState();
    }

    public static final void resetMenuTop() {
        // Leaves menuTopY at -2, 2 pixels above the top.
        menuSpacing = 0;
        menuTopY = (byte)(menuSpacing - 2);
    }

    public static final void drawLeftSoftKey(int value) {
        // Soft-key labels sit on line y 150 of the 128-wide screen, the right one ending 4 pixels
        // from the edge; -1 draws nothing.
        if (value != -1) {
            drawString(screenGfx, 4, 150, value);
        }
    }

    public static final void drawRightSoftKey(int value) {
        if (value != -1) {
            int w = measureString(value, 0);
            drawString(screenGfx, 128 - w - 4, 150, value);
        }
    }

    public static final void drawSoftKeys(int right, int left) {
        drawRightSoftKey(right);
        drawLeftSoftKey(left);
    }

    private static void drawBanner(int color) {
        // Menu drawing assumes a fixed 128 x 160 screen.
        bannerColor = color;
        screenGfx.setColor(color);
        screenGfx.fillRect(0, 0, 128, 160);
    }

    private static void drawImageCentered(Image image) {
        // Subtraction binds tighter than the shift, so this is (128 - width) / 2.
        screenGfx.drawImage(image, 128 - image.getWidth() >> 1, 160 - image.getHeight() >> 1, 20);
    }

    private static void drawImageAtY(Image image, int y) {
        screenGfx.drawImage(image, 128 - image.getWidth() >> 1, y, 20);
    }

    private static void drawMenuBackground() {
        screenGfx.setColor(0);
        screenGfx.fillRect(0, 0, 128, 160);
        // Draws images 1 and 2 at the top, except on the intro, story, ending and help screens.
        if (menuState != 13 && menuState != 38 && menuState != 29 && menuState != 30 && menuState != 7 && menuState != 6) {
            drawImageAtY(loadImage(1), 2);
            drawImageAtY(loadImage(2), 20);
        }
    }

    private static void redrawMenu() {
        drawMenuBackground();
    }

    private static void drawTitle() {
        drawBanner(bannerColor);
        drawImageCentered(backdrop);
    }

    private static void drawWipe(int step) {
        // Steps 8, 4 and 2 draw horizontal lines that many pixels apart; 1 or less fills the
        // screen black.
        screenGfx.setColor(0);
        if (step <= 1) {
            screenGfx.fillRect(0, 0, 128, 160);
            return;
        }
        for (int y = 0; y < 160; y += step) {
            screenGfx.drawLine(0, y, 128, y);
        }
    }

    private static void drawSelection() {
        // The highlight is the label's width plus 10; with menuTopY -2 and no gap, cursor 2 sits
        // at y 46 - 2 + 24 = 68.
        int w = measureString(menuLabels[menuCursor], 0);
        int x = (128 - w >> 1) - 5;
        screenGfx.setColor(16252928);
        screenGfx.fillRect(x, 46 + menuTopY + menuItemGap + 12 * menuCursor, w + 10, 12);
    }

    private static void drawMenuItems() {
        for (int i = 0; i < menuLabels.length; i++) {
            drawStringLines(screenGfx, 64, 46 + menuTopY + menuItemGap + 12 * i, 1, menuLabels[i], 0, true, 12);
        }
    }

    private static void drawHelp() {
        // Draws label 1 once at the top.
        for (int i = 1; i < 2; i++) {
            drawStringLines(screenGfx, 64, 1, 1, menuLabels[i], 0, true, 12);
        }
    }

    private static void drawMenuAll() {
        redrawMenu();
        drawSelection();
        if (menuTitle != -1) {
            drawCenteredString(screenGfx, 64, menuTopY, menuTitle);
        }
        drawMenuItems();
        saveTextTable();
        useSoftKeyTexts();
        if (menuState != 13 && menuState != 38 && menuState != 29) {
            if (stackDepth != 0) {
                drawRightSoftKey(3);
            }
            drawLeftSoftKey(8);
        }
        restoreTextTable();
    }

    static final void showIntro(byte level) {
        // Intro screens read introLevel, so the text shown is 56 + level - 1.
        introLevel = level;
        menuState = 13;
        stackDepth = 0;
        enterState();
    }

    public static final void requestTransition() {
        // The state switch happens when fadeStep halves to 0 in updateState().
        fadeOn = true;
        fadeStep = 8;
    }

    private static void setBackdrop(Image image, int color) {
        // The timed screens measure their waits from lastTime.
        bannerColor = color;
        backdrop = image;
        lastTime = KeyState.timeMillis;
    }

    private static void setPanel(int text, int color) {
        bannerColor = color;
        menuText = text;
        lastTime = KeyState.timeMillis;
    }

    private static void setMenuData(int text, int lines, int y, int color) {
        pagePos = 0;
        menuText = text;
        textLines = (byte) lines;
        textY = (short) y;
        bannerColor = color;
    }

    private static void setMenuArrays(int[] items, int[] labels, int lines, int title) {
        menuItems = items;
        menuLabels = labels;
        textLines = (byte) lines;
        menuTitle = title;
        menuItemGap = 0;
    }

    private static void setMenuTexts(int title, int text) {
        menuTitle = title;
        menuText = text;

    }

    public static final void pushMenuState() {
        // Holds up to five entries.
        stackStates[stackDepth] = menuState;
        stackCursors[stackDepth] = (byte) menuCursor;
        stackDepth++;
    }

    public static final void popMenuState() {
        // Sets nextState rather than menuState, so the pop takes effect when the following fade
        // ends.
        if (stackDepth > 0) {
            stackDepth--;
            nextState = stackStates[stackDepth];
            menuCursor = stackCursors[stackDepth];
        }
    }

    public static final void handleMenuInput() {
        // The confirm mask 133648 enters the highlighted item, falling back to item 0 if the
        // cursor is past the list, and pushes the current state. Key 1024 pops when the stack is
        // not empty, and keys 4 and 8 move the cursor with wrap-around.
        if (KeyState.isHeld(133648)) {
            nextState = (byte) menuItems[menuCursor >= menuItems.length ? 0 : menuCursor];
            pushMenuState();
            menuCursor = 0;
            requestTransition();
            return;
        }
        if (stackDepth != 0 && KeyState.isHeld(1024)) {
            popMenuState();
            requestTransition();
            return;
        }
        if (KeyState.isHeld(4)) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = menuItems.length - 1;
            }
        } else if (KeyState.isHeld(8)) {
            menuCursor++;
            if (menuCursor >= menuItems.length) {
                menuCursor = 0;
            }
        }
        // On the language screen, the soft-key texts are swapped at once to preview the
        // highlighted choice.
        if (menuState == 26 && languageIndex != menuCursor) {
            languageIndex = menuCursor;
            saveTextTable();
            loadTextsAt(13, languageIndex);
            softKeyBytes = textBytes;
            softKeyStarts = textStarts;
            restoreTextTable();
        }
    }

    public static final void enterState() {
        // Sets up the screen for the menuState just entered: each case fills the menu arrays or
        // panel text and sets nextState, the state the next fade leads to. States 0, 3, 16 and 33
        // forward at once to another state, and 17 quits.
        backdrop = null;
        pageHistoryCount = 0;
        switch (menuState) {
        case 0:
            menuState = 11;
            enterState();
            return;
        case 2:
            // The continue list is used whenever a furthest level is saved.
            if (saveData[0] >= 0) {
                if (continueItems != null) {
                    mainItems = continueItems;
                    mainLabels = continueLabels;
                }
            } else {
                mainItems = newGameItems;
                mainLabels = newGameLabels;
            }
            stackDepth = 0;
            setMenuArrays(mainItems, mainLabels, menuLines, -1);
            return;
        case 3:
            // Continue: loads the saved game and shows its intro panel (13), or with no save asks
            // for a slot (4).
            if (saveData[0] >= 0) {
                menuState = 13;
                stackDepth = 0;
                pagePos = 0;
                loadSavedGame();
            } else {
                menuState = 4;
            }
            enterState();
            return;
        case 4:
            setMenuArrays(slotItems, slotLabels, menuLines, 9);
            return;
        case 6:
            {
                // Help screen: l.bin record 3 + language holds the menu texts and record 2 the
                // help body.
                setMenuData(0, menuLines, 160, 0);
                openResource("l.bin");
                menuTextBytes = readRecord(3 + languageIndex);
                helpTextBytes = readRecord(2);
                closeStream();
                return;
            }
        case 7:
            setMenuData(7, menuLines, 160, 0);
            nextState = menuState;
            return;
        case 8:
            setMenuTexts(18, 8);
            nextState = 17;
            return;
        case 9:
            stackDepth = 0;
            pagePos = 0;
            setMenuArrays(pauseItems, pauseLabels, menuLines, -1);
            return;
        case 11:
            setPanel(0, 0);
            nextState = 12;
            return;
        case 12:
            setBackdrop(loadImage(4), 12058881);
            nextState = 26;
            return;
        case 13:
        case 38:
            setPanel(56 + (introLevel - 1), 0);
            nextState = 15;
            return;
        case 14:
            nextState = 26;
            return;
        case 15:
            // Back to play: clears the key state so the confirming press does not act in play.
            pagePos = 0;
            menuCursor = 0;
            KeyState.keyLast = 0;
            KeyState.keyEdge = 0;
            KeyState.keyMask = 0;
            drawRightSoftKey(82);
            drawLeftSoftKey(7);
            return;
        case 16:
            pagePos = 0;
            drawRightSoftKey(-1);
            drawLeftSoftKey(7);
            menuState = 15;
            enterState();
            return;
        case 17:
            RF2.instance.quit();
            return;
        case 18:
        case 19:
        case 20:
            if (saveData[0] >= 0) {
                nextState = 27;
            } else {
                nextState = 29;
            }
            // Slot states 18..20 store slot 0..2 in save byte 1; with an existing save, state 27
            // asks before overwriting.
            slotChoice = (byte)(menuState - 18);
            saveData[1] = slotChoice;
            requestTransition();
            return;
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
            {
                int idx;
                // Language states 21..25 load the menu texts in that language, store it in save
                // byte 18, save, and go to the main menu.
                languageIndex = idx = menuState - 21;
                loadTexts(3);
                saveData[18] = (byte) idx;
                saveGame();
                nextState = 2;
                requestTransition();
                if (saveData[0] >= 0) {
                    menuCursor = 0;
                    return;
                }
                menuCursor = 0;
                return;
            }
        case 26:
            clearImage(1);
            clearImage(2);
            clearImage(4);
            setMenuArrays(languageItems, languageLabels, menuLines, -1);
            // The language screen opens on the saved language.
            menuCursor = saveData[18];
            languageIndex = saveData[18];
            saveTextTable();
            for (int i = 0; i < 5; i++) {
                loadTextsAt(13, i);
                languageSoftKeyBytes[i] = textBytes;
                languageSoftKeyStarts[i] = textStarts;
            }
            softKeyBytes = languageSoftKeyBytes[languageIndex];
            softKeyStarts = languageSoftKeyStarts[languageIndex];
            restoreTextTable();
            return;
        case 27:
            setMenuTexts(1, 13);
            nextState = 29;
            return;
        case 28:
            stackDepth = 0;
            nextState = 9;
            pagePos = 0;
            startNewGame(slotChoice);
            return;
        case 29:
            loadTexts(8);
            setMenuData(0, menuLines - 1, 160, 0);
            nextState = 28;
            return;
        case 30:
            pagePos = 0;
            clearWorld();
            loadTexts(8);
            nextState = 33;
            return;
        case 33:
            clearWorld();
            // Returns to the main menu with the cursor on its last entry: index 3 of the 4-entry
            // list, or 4 of the 5-entry list when a save exists.
            menuCursor = 3;
            if (saveData[0] >= 0) {
                menuCursor++;
            }
            loadTexts(3);
            gameTextsLoaded = false;
            menuState = 2;
            enterState();
            return;
        case 34:
            // Pause item 34 shows the intro text of introLevel again.
            setPanel(56 + (introLevel - 1), 0);
            return;
        case 35:
            stackDepth = 0;
            mapPulseTimer = 0;
            return;
        case 36:
            nextState = 33;
            setMenuTexts(83, 84);
            return;
        case 37:
            nextState = 33;
            setMenuTexts(83, 84);
            break;
        default:
            break;
        }
    }

    public static final void updateState() {
        // Runs one menu step: while fading it only advances the fade, otherwise it handles input
        // for the current menuState.
        if (menuState != 7) {
            comboIndex = 0;
        }
        if (fadeOn) {
            fadeStep >>= 1;
            if (fadeStep == 0) {
                backdrop = null;
                fadeOn = false;
                menuState = nextState;
                enterState();
                return;
            }
        } else {
            switch (menuState) {
            case 0:
                enterState();
                return;
            case 2:
            case 4:
            case 9:
            case 26:
                handleMenuInput();
                return;
            case 3:
                if (KeyState.isHeld(133648)) {
                    requestTransition();
                    return;
                }
                if (stackDepth != 0 && KeyState.isHeld(1024)) {
                    popMenuState();
                    requestTransition();
                    return;
                }
                if (KeyState.isHeld(4)) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = menuItems.length;
                        return;
                    }
                    break;
                }
                if (KeyState.isHeld(8)) {
                    menuCursor++;
                    if (menuCursor >= menuItems.length) {
                        menuCursor = 0;
                        return;
                    }
                }
                break;
            case 6:
            case 7:
            case 29:
                {
                    // key sequence on this screen toggles the cheat flag
                    if (menuState == 7) {
                        // comboKeys must be pressed in order; a different new key resets the
                        // count.
                        if (KeyState.isHeld(comboKeys[comboIndex])) {
                            comboIndex++;
                            if (comboIndex == comboKeys.length) {
                                cheatOn = !cheatOn;
                                comboIndex = 0;
                            }
                        } else if (KeyState.keyEdge != 0) {
                            comboIndex = 0;
                        }
                    }
                    int advance = 0;
                    // On the state 7 screen, confirm only works once some text has been paged
                    // (nextPagePos or pagePos non-zero).
                    if (KeyState.isHeld(133648) && ((nextPagePos != 0 || pagePos != 0) && menuState == 7 || menuState != 7)) {
                        if (nextPagePos == 0) {
                            advance = 1;
                        } else {
                            // Paging forward stores the previous start so the text can continue
                            // from nextPagePos.
                            pagePosHistory[pageHistoryCount] = pagePos;
                            pageHistoryCount++;
                            pagePos = nextPagePos;
                        }
                    } else if (KeyState.isHeld(1024)) {
                        advance = 1;
                    } else {
                        textY = 4;
                    }
                    if (advance != 0) {
                        // On the story screen (29), paging to the end leads on to state 28, the
                        // new game, while back returns and reloads the menu texts.
                        if (menuState != 29 || KeyState.isHeld(1024)) {
                            popMenuState();
                            helpTextBytes = null;
                            menuTextBytes = null;
                            if (menuState == 29) {
                                loadTexts(3);
                            }
                        }
                        requestTransition();
                        pageHistoryCount = 0;
                    }
                    return;
                }
            case 8:
            case 27:
            case 36:
            case 37:
                // Yes/no screens: confirm goes on to nextState, and on 27 it also clears the
                // furthest level, so the new game starts without the old save; back pops.
                if (KeyState.isHeld(133648)) {
                    menuCursor = 0;
                    if (menuState == 27) {
                        saveData[0] = -1;
                    }
                    requestTransition();
                    return;
                }
                if (KeyState.isHeld(1024)) {
                    popMenuState();
                    requestTransition();
                    return;
                }
                break;
            case 11:
            case 13:
            case 34:
            case 38:
                {
                    // Timed panels: elapsed is the time since the screen opened minus
                    // screen.holdStart, and ok is 1 when the last page drawn was the final one.
                    // Back on 38 jumps to 37 with 38 on the stack, and on 34 it pops. Confirm (on
                    // 11 only after 2 s) shows the next page, or at the end moves on.
                    long elapsed = KeyState.timeMillis - lastTime - screen.holdStart;
                    int ok = nextPagePos != 0 && hasTextAt(menuText, nextPagePos) ? 0 : 1;
                    boolean confirm = KeyState.isHeld(133648);
                    if (KeyState.isHeld(1024) && (menuState == 38 || menuState == 34)) {
                        screen.holdStart = 0L;
                        if (menuState == 11) {
                            pushMenuState();
                            nextState = 8;
                        } else if (menuState == 38) {
                            stackDepth = 1;
                            stackStates[0] = 38;
                            nextState = 37;
                            requestTransition();
                        } else {
                            popMenuState();
                        }
                        requestTransition();
                    } else if (menuState == 11 && elapsed >= 2000L && confirm
                            || (menuState == 38 || menuState == 34) && confirm) {
                        screen.holdStart = 0L;
                        if (ok == 0) {
                            pagePos = nextPagePos;
                            lastTime = KeyState.timeMillis;
                        } else if (menuState == 38) {
                            nextState = 15;
                            requestTransition();
                        } else if (menuState == 34) {
                            if (nextPagePos != 0 || pagePos != 0) {
                                popMenuState();
                                requestTransition();
                            }
                        } else {
                            requestTransition();
                        }
                    } else if (elapsed >= 3000L && menuState == 11) {
                        screen.holdStart = 0L;
                        if (ok == 0) {
                            pagePos = nextPagePos;
                            nextState = menuState;
                            lastTime = KeyState.timeMillis;
                        }
                        requestTransition();
                    }
                    return;
                }
            case 12:
            case 14:
                {
                    long elapsed;
                    // Splash screens: confirm works after 2 s, and after 3 s the screen moves on
                    // by itself.
                    if ((elapsed = KeyState.timeMillis - lastTime - screen.holdStart) >= 2000L
                            && KeyState.isHeld(133648)) {
                        screen.holdStart = 0L;
                        requestTransition();
                    } else if (elapsed >= 3000L) {
                        screen.holdStart = 0L;
                        requestTransition();
                    }
                    return;
                }
            case 30:
                // The ending has three pages; confirming past the third leads to state 33.
                if (KeyState.isHeld(133648)) {
                    pagePos++;
                    if (pagePos > 2) {
                        requestTransition();
                        return;
                    }
                }
                break;
            case 35:
                // Back leaves the map for play; the timer drives the 8-step marker pulse.
                if (KeyState.isHeld(1024)) {
                    popMenuState();
                    nextState = 15;
                    requestTransition();
                }
                mapPulseTimer++;
                mapPulseTimer &= 7;
                break;
            default:
                break;
            }
        }
    }

    public static final void renderState(Graphics g) {
        // Draws the current menu state: a wipe while fading, the timed text panels (11, 13, 34,
        // 38) with their soft keys, the title backdrop (12, 14), list menus (2, 4, 9, 26) through
        // drawMenuAll(), and the confirmation, ending, map and paged text screens.
        screenGfx = g;
        clipToScreen(g);
        if (fadeOn) {
            drawWipe(fadeStep);
            return;
        }
        if (menuState == 11 || menuState == 13 || menuState == 38 || menuState == 34) {
            int topY = menuLines;
            if (menuState == 11) {
                topY++;
            }
            if (menuState != 13 && menuState != 34 && menuState != 38) {
                drawBanner(bannerColor);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
            }
            if (menuState == 11) {
                nextPagePos = drawStringLines(screenGfx, 64, 0, topY, menuText, pagePos, true, 12);
            } else {
                if (menuState == 34) {
                    drawHelp();
                }
                nextPagePos = drawStringLines(screenGfx, 64, 10, topY, menuText, pagePos, true, 12);
            }
            if (menuState == 13 || menuState == 34 || menuState == 38) {
                saveTextTable();
                useSoftKeyTexts();
                if (menuState == 38) {
                    drawRightSoftKey(10);
                    drawLeftSoftKey(2);
                } else if (menuState == 13) {
                    drawRightSoftKey(-1);
                    drawLeftSoftKey(-1);
                } else {
                    drawRightSoftKey(3);
                    if (nextPagePos == 0 && pagePos == 0) {
                        drawLeftSoftKey(-1);
                    } else {
                        drawLeftSoftKey(2);
                    }
                }
                restoreTextTable();
            }
        } else if (menuState == 12 || menuState == 14) {
            drawTitle();
        } else if (menuState != 2 && menuState != 9 && menuState != 4 && menuState != 26) {
            if (menuState == 3) {
                return;
            }
            if (menuState != 29 && menuState != 6 && menuState != 7) {
                if (menuState == 8 || menuState == 27 || menuState == 36 || menuState == 37) {
                    redrawMenu();
                    screenGfx.setColor(4, 135, 0);
                    drawStringLines(screenGfx, 64, 38, 8, menuText, 0, true, 12);
                    saveTextTable();
                    useSoftKeyTexts();
                    drawSoftKeys(4, 5);
                    restoreTextTable();
                    return;
                }
                if (menuState == 30) {
                    screenGfx.setColor(0);
                    screenGfx.fillRect(0, 0, screenW, screenH);
                    short page = (short) (1 + pagePos);
                    drawStringLines(screenGfx, helpX + centerX, menuTopY, menuLines, page, 0, true, 12);
                    saveTextTable();
                    useSoftKeyTexts();
                    drawRightSoftKey(-1);
                    drawLeftSoftKey(2);
                    restoreTextTable();
                    return;
                }
                if (menuState == 35) {
                    // map screen
                    screenGfx.setColor(0);
                    screenGfx.fillRect(0, 0, screenW, screenH);
                    drawCenteredString(screenGfx, 64, menuTopY, 82);
                    screenGfx.setColor(255, 255, 255);
                    screenGfx.drawRect(20, 20, 88, 120);
                    short[] arr = Battle.pools[Battle.playerUnit >> 12 & 0xf].items;
                    short idx = (short) (Battle.playerUnit & 0xfff);
                    drawMapUnits(screenGfx, 20, 20, 88, mapWidth, 120, mapHeight);
                    int pulse;
                    if ((pulse = mapPulseTimer & 7) >= 4) {
                        pulse = 7 - pulse;
                    }
                    int half = pulse >> 1;
                    if (objectiveInfo.items[objectiveIndex + 2] > 0) {
                        short ptr = objectiveInfo.items[objectiveIndex + 3];
                        g.setColor(255, 255, 0);
                        screenGfx.fillRect(20 + objectivePoints.items[ptr] * 88 / mapWidth - half, 20 + objectivePoints.items[ptr + 1] * 120 / mapHeight - half,
                                1 + (half << 1), 1 + (half << 1));
                    }
                    int px = 20 + arr[idx + 0] * 88 / mapWidth;
                    int py = 20 + arr[idx + 1] * 120 / mapHeight;
                    g.setColor(0, 255, 255);
                    screenGfx.drawLine(px - half, py - half, px + half, py + half);
                    screenGfx.drawLine(px + half, py - half, px - half, py + half);
                    drawLeftSoftKey(-1);
                    drawRightSoftKey(80);
                }
                return;
            }
            redrawMenu();
            if (menuState == 6) {
                // Help and menu texts share the one current table, so the help body is parsed in
                // for this draw and the menu table parsed back afterwards, on every frame.
                loadTextTable(new ByteArrayInputStream(helpTextBytes));
            }
            nextPagePos = drawStringLines(screenGfx, 64, textY + 12, textLines, menuText, pagePos, true, 12);
            if (menuState == 6) {
                loadTextTable(new ByteArrayInputStream(menuTextBytes));
            }
            if (menuState == 7 && cheatOn) {
                drawString(screenGfx, 128 - measureString(16, 0), 0, 16);
            }
            if (menuState == 7) {
                drawCenteredString(screenGfx, 64, 0, 4);
            } else if (menuState == 6) {
                drawCenteredString(screenGfx, 64, 0, 3);
            }
            if (menuState == 6 && pagePos == 0) {
                // Page 0 of the help screen adds one line: text 14, digit 1, text 15, digit 0,
                // text 15, digit 0, placed from a fixed sum of glyph widths.
                drawCenteredString(screenGfx, 64, 8, 17);
                int x3 = 64 - (glyphAdvance[7] * 2 + glyphAdvance[53] + glyphAdvance[23] + glyphAdvance[23]
                        + glyphAdvance[24] >> 1);
                drawString(screenGfx, x3, 16, 14);
                int x4 = x3 + measureString(14, 0);
                buildDigits(1, 1);
                drawText(screenGfx, x4, 16, digitBuf);
                int x5 = x4 + measureText(digitBuf);
                drawString(screenGfx, x5, 16, 15);
                int x6 = x5 + measureString(15, 0);
                buildDigits(0, 1);
                drawText(screenGfx, x6, 16, digitBuf);
                int x7 = x6 + measureText(digitBuf);
                drawString(screenGfx, x7, 16, 15);
                int x8 = x7 + measureString(15, 0);
                buildDigits(0, 1);
                drawText(screenGfx, x8, 16, digitBuf);
            }
            saveTextTable();
            useSoftKeyTexts();
            if (nextPagePos == 0 && pagePos == 0) {
                drawLeftSoftKey(-1);
            } else {
                drawLeftSoftKey(2);
            }
            drawRightSoftKey(3);
            restoreTextTable();
        } else {
            if (menuState == 2 || menuState == 9) {
                drawRightSoftKey(-1);
            }
            drawMenuAll();
        }
    }

    private static void saveRecord(String name, byte[] data, int offset) {
        // Deletes the store, recreates it and adds data from offset as one record; each step's
        // RecordStoreException is ignored and the next step still runs.
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e1) {
        }
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e1) {
        }
        try {
            recordStore.addRecord(data, offset, data.length - offset);
        } catch (RecordStoreException e1) {
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e1) {
        }
    }

    private static boolean loadRecord(String name, byte[] data) {
        // Copies the first enumerated record into data, up to data.length bytes; a shorter record
        // leaves the rest of data as it was. An exception before the copy leaves the result false.
        boolean found = false;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            RecordEnumeration enumeration;
            if ((enumeration = recordStore.enumerateRecords(null, null, true)).hasNextElement()) {
                int id = enumeration.nextRecordId();
                new ByteArrayInputStream(recordStore.getRecord(id)).read(data, 0, data.length);

                found = true;
            }
            recordStore.closeRecordStore();
        } catch (Exception e1) {
        }
        return found;
    }

    public static final void saveGame() {
        saveRecord("RF2", saveData, 0);
    }

    public static final void resetSave() {
        // Empty save: no furthest level (-1), the default flag in byte 17, and language 0.
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        saveData[0] = -1;
        saveData[17] = defaultSave;
        saveData[18] = 0;
    }

    public static final void loadOrInit() {
        // Reads the store only once per run; a missing record starts an empty save.
        if (!recordsInit && !loadRecord("RF2", saveData)) {
            resetSave();
        }
        recordsInit = true;
    }

    static final void setScreenSize(int w, int h) {
        // The play area starts equal to the full canvas.
        frameCounter = 0;
        screenWFull = (short) w;
        screenHFull = (short) h;
        screenW = screenWFull;
        screenH = screenHFull;
        centerX = (short)(screenW / 2);
        centerY = (short)(screenH / 2);
    }

    static final int randomInt() {
        // Non-negative except for Integer.MIN_VALUE, which Math.abs() leaves negative.
        return Math.abs(rng.nextInt());
    }

    static final void clipToScreen(Graphics g) {
        g.setClip(0, 0, screenW, screenH);
    }

    /**
     * Loads the texts of l.bin record group + language: 3 the menus, 8 the story, 13 the soft
     * keys.
     */
    static final void loadTexts(int group) {
        loadTextsAt(group, languageIndex);
    }

    static final void loadTextsAt(int group, int language) {
        // Reads l.bin record group + language into the current text table.
        clearTextTable();
        openResource("l.bin");
        loadTextTable(new ByteArrayInputStream(readRecord(group + language)));

        closeStream();
    }

    static final boolean isLevelCleared(int level) {
        // A level counts as cleared when none of its 16 pool 8 objects is marked seen but not
        // taken (2); unseen objects (0) do not block it. For level 2, object 5 is read from byte
        // 24 at shift 2.
        for (int i = 0; i < 16; i++) {
            if ((saveData[19 + (level - 1) * 4 + i * 52 / 52 / 4] >> i * 52 / 52 % 4 * 2 & 3) == 2) {
                return false;
            }
        }
        return true;
    }

    static final boolean canEnterLevel(int level) {
        // From levels 2, 5, 6, 7, 9, 11 and 13 the current level must be cleared; from level 10,
        // both 10 and 9 must be; from any other level the answer is true.
        if (curLevel != 2 && (curLevel < 5 || curLevel > 7) && curLevel != 9 && curLevel != 11 && curLevel != 13) {
            if (curLevel == 10) {
                if (isLevelCleared(10) && isLevelCleared(9)) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return isLevelCleared(curLevel);
    }
}
