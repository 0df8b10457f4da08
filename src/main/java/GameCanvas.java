/*
 * Runs a game on a full-screen Nokia canvas: startGame allocates the actor pool and the map
 * buffer, then starts a thread that repaints about every 80 ms, and each paint() takes one queued
 * key state and dispatches on gameState to draw a screen, load a level one step at a time, or
 * update and draw gameplay. Game state lives in static fields shared by all these methods, so
 * calls must keep the order the loaders use: openChunkStream reads a resource's offset table
 * before levelDataSize sizes the entry, and loadActorData parses the stage before actorActiveShell
 * is sized and resetLevelState runs. Gameplay keeps 30 reusable actor shells on linked active and
 * free lists, activates actors as their bounds meet the camera view, runs scripted chunks that
 * move actors along stored paths, and redraws only newly exposed tiles into a wrapping off-screen
 * map. Key events only enqueue snapshots that paint() drains, and scores persist as decimal digits
 * in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * FullCanvas gives the whole 240x320 screen that every drawing routine here assumes; Runnable
 * supplies run(), the loop thread that drives repaint and so the whole game.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    /** Front-buffer DirectGraphics, recreated in paint() every frame. */
    public static DirectGraphics frontGraphics;
    /** Direct-graphics wrapper for s_tileGraphics, used for flipped tiles. */
    private static DirectGraphics s_tileDirectGraphics;
    /** Graphics handle for s_tileImage. */
    private static Graphics s_tileGraphics;
    /** Off-screen 16x16 image used to compose one map tile. */
    private static Image s_tileImage;

    /** Cheat-code key sequence on the main menu. */
    public final int[] comboKeys = {1, 1, 8, 8};
    /** Current step in the cheat-code key sequence. */
    public static int comboIndex;

    public static final String[] heroNames = {"racoon"};
    public static byte[][] unusedBlocks = new byte[1][];
    /**
     * Upper bound of the loop in unloadLevel(true) that nulls tileSheets entries before the array
     * itself is dropped.
     */
    public static int loadedLevelCount;
    /**
     * While set, updateActors moves the running chunk's actors along their paths instead of
     * calling update, updateCamera follows playerActor with a wider speed cap, and the pause key
     * in state 10 is ignored. endChunkActors and the closing of a dialog clear it.
     */
    public static boolean bossFight;
    /** Tile sheets of the two drawn map layers. */
    public static Image[] tileSheets;
    /**
     * Only tested in advanceLoading, which creates the tile sheets only while both this and
     * tileSheets are null.
     */
    public static GfxState[] layerScreens;
    /** Tile sheet paths, indexed as [levelIndex * 2 + layerIndex]. */
    public static final String[] levelSheetPaths = {"/t11.png", "/t12.png", "/t21.png", "/t22.png", "/t31.png",
            "/t32.png", "/t41.png", "/t42.png", "/t51.png", "/t52.png", "/t61.png", "/t62.png", "/wl.png"};

    /**
     * Kept in step with tileImages: slot i of tileImages is always loaded from imagePaths[i], as
     * the loaders below show.
     */
    public static final String[] imagePaths = {"/ra.png", "/st.png", "/tr.png", "/hh.png", "/wr.png", "/fa.png",
            "/so.png", "/ma.png", "/or.png", "/st2.png", "/st5.png", "/st3.png", "/st4.png", "/ro.png", "/rock.png",
            "/or_01.png"};

    /**
     * Sprite images by slot; loadLevelSpriteSet fills slots per level, and loadDayImages and
     * unloadDayImages swap slots by global round number between rounds.
     */
    public static Image[] tileImages = new Image[16];
    /**
     * Only its length (16) is read here, as the loop bound for clearing tileImages in unloadLevel.
     */
    public static GfxState[] spriteLayers = new GfxState[16];

    // -----------------------------------------------------------------------
    // Fonts / sprite resources
    // -----------------------------------------------------------------------

    public static Image[] fontImages = new Image[2];
    /**
     * Loaded from /or.png and /or_01.png in state 2, once; later visits keep the loaded images.
     */
    public static Image[] extraImages = new Image[2];
    public static GfxState[] headSprites = new GfxState[1];

    // -----------------------------------------------------------------------
    // Entity / level data
    // -----------------------------------------------------------------------

    /** All SpriteData entries read from the "/a" asset pack. */
    public static SpriteData[] spriteFrames;
    /**
     * Raw bytes of the round's entry of the "/c" resource: a count and the actor records, followed
     * directly by the chunk table, parsed by loadActorData.
     */
    public static byte[] stageData;
    /**
     * Byte offset of each actor's record inside stageData, filled by loadActorData.
     */
    public static int[] stageOffsets;
    /** Bounding box of every actor: {left, top, right, bottom}, 4 entries per actor. */
    public static short[] actorBounds;
    /**
     * Number of entries in the "/a" asset pack, read when the logo state parses it; sizes
     * entryFlags and spriteFrames.
     */
    public static int entryCount;
    /**
     * Loaded from /title_1.png to /title_16.png at indices 0 to 15; indices 14 and 15 are the left
     * and right halves of the frame bars drawn by drawActors.
     */
    public static Image[] titleImages;
    public static Image logoImage2007;
    public static Image logoImage;
    /**
     * Popup badges from /value_0.png and /value_1.png, drawn by drawPopups.
     */
    public static Image[] valueImages;

    /** X offset from the right edge of the right frame image. */
    public static int hudRightOffset = 94;

    public static boolean showBadgeA;
    public static boolean showBadgeB;
    public static boolean suppressHud;
    public static boolean showFlag;
    /**
     * Set on each gameplay frame in state 10; drawPopups clears it, together with the badge flags,
     * once popupFrames reaches 24.
     */
    public static boolean showPopup;
    /** Frames the popup has been shown (popup hides at 24). */
    public static int popupFrames = 0;

    // -----------------------------------------------------------------------
    // Save data
    // -----------------------------------------------------------------------

    /** Record-store image: 1 version byte plus 30 score digits. */
    public static byte[] saveBuffer = new byte[31];
    public static byte[] saveTemp = new byte[30];
    /**
     * Count of selectable levels on the level menu, stored as byte 0 of the saved record; the
     * results screen raises it to at most 6.
     */
    public static int unlockedLevels = 1;
    /**
     * Running sum of rank scores in this run; each results screen adds its rankScore and copies
     * the total into highScores[5].
     */
    public static int roundScore;
    /**
     * Six score slots; the high-score screen sorts them in place, highest first, and slot 5
     * receives the current run's total.
     */
    public static int[] highScores = new int[6];
    /** Score digits, 5 per score. */
    public static int[] saveValues = new int[30];

    // -----------------------------------------------------------------------
    // Actor shells
    // -----------------------------------------------------------------------

    /** Fixed pool of 30 actor shells. */
    public static Actor[] actorShells;
    /** Next pointers of the active list and the free list. */
    public static short[] shellNext;
    /** Prev pointers of the active list and the free list. */
    public static short[] shellPrev;
    /**
     * First shell of the active list, -1 when empty; activateActor pushes new shells here, so a
     * walk from activeHead meets the newest actor first.
     */
    public static int activeHead;
    /**
     * First shell of the free list, -1 when all 30 shells are in use, in which case activateActor
     * returns null.
     */
    public static int freeHead;
    /** Draw-order list, sorted by actor Y. */
    public static short[] drawNext;
    /** Iterator kept in a field so the lists may change during iteration. */
    public static int iterNext;
    /** Negative ID tokens of anonymous actors, changed on every recycle. */
    public static int[] actorIdTokens;
    /**
     * Kept equal to the number of shells on the active list by activateActor and deactivateActor;
     * resetActorList sets it to 0.
     */
    public static int activeCount;

    // -----------------------------------------------------------------------
    // Map
    // -----------------------------------------------------------------------

    public static int layerCount = 3;
    public static int[] mapTiles;
    /** Map width in tiles, per layer. */
    public static int[] mapWidths;
    /** Map height in tiles, per layer. */
    public static int[] mapHeights;
    /** Tile bytes per layer: bits 0-6 tile ID (127 = empty), bit 7 horizontal flip. */
    public static byte[][] mapLayers;
    public static byte[][] mapAux;
    public static int[] mapCollision;
    /** Map width in pixels, per layer. */
    public static int[] mapPixelWidths;
    /** Map height in pixels, per layer. */
    public static int[] mapPixelHeights;
    /** When false, drawMapView() only clears the screen. */
    public static boolean drawEnabled = true;
    /** When true, the next updateDirtyRegion() redraws the whole view. */
    public static boolean dirtyView;
    /**
     * dirtyX0..dirtyX1 and dirtyY0..dirtyY1 are the tile columns and rows last drawn into
     * mapBuffer; updateDirtyRegion compares them with the new view so only the tiles that scrolled
     * in are redrawn.
     */
    public static int dirtyX0;
    public static int dirtyX1;
    public static int dirtyY0;
    public static int dirtyY1;
    /**
     * The buffer is 256 wide and 320 high; both are multiples of 16, so the tile positions
     * computed modulo these sizes always start on a whole tile.
     */
    public static int mapBufferWidth;
    public static int mapBufferHeight;
    /** Off-screen ring buffer of the map. */
    public static Image mapBuffer;
    /**
     * Graphics of mapBuffer; redrawTileRange sets its clip to one 16x16 cell before drawing that
     * cell.
     */
    public static Graphics mapGraphics;
    public static int[] scratchInts = new int[1000];
    public static int loadedChunks;
    public static int loadedChunkBase;
    /** Tile columns of each tile sheet. */
    public static int[] tileSetCols;
    /**
     * True only while a layer-0 tile is being composed; drawFlippedImage reads it and then sends
     * unflipped images through the plain Graphics instead of DirectGraphics.
     */
    public static boolean drawingTileLayer0 = false;

    // -----------------------------------------------------------------------
    // Chunks
    // -----------------------------------------------------------------------

    public static int chunkCount;
    /** Duration of each chunk in frames. */
    public static short[] chunkTimes;
    /**
     * Actors per chunk; chunkActorIds[c] and chunkActorData[c] have this many entries, in the same
     * order.
     */
    public static byte[] chunkActorCounts;
    public static short[][] chunkActorIds;
    /**
     * Per chunk and actor, path points of 8 bytes each; endChunkActors reads pixel X from bytes
     * 3-4 and pixel Y from bytes 5-6 of the last point.
     */
    public static byte[][][] chunkActorData;
    /** Index of the running chunk, or -1. */
    public static int currentChunk;
    /** -1 = chunk not begun yet. */
    public static int chunkStep;
    /**
     * Grows by 3 each frame while a chunk runs; beginChunkActors leaves it at 3.
     */
    public static int chunkTick;
    /**
     * Used as an actor ID, not a shell index: endChunkActors looks its shell up in
     * actorActiveShell and deactivates it.
     */
    public static int cameraActorShell;
    /**
     * Actor the camera follows during a boss fight; while a chunk is active, updateActors also
     * records its position as a camera override.
     */
    public static Actor playerActor;
    public static boolean chunkActive;

    // -----------------------------------------------------------------------
    // Camera
    // -----------------------------------------------------------------------

    public static int bestHitX;
    public static int bestHitY;
    public static int minHitDistX;
    public static int minHitDistY;
    /**
     * Limits on the view centre in map pixels; when one clamps the camera, updateCamera resets it
     * to 0 or Integer.MAX_VALUE, so a limit acts once per setting.
     */
    public static int camTopLimit;
    public static int camBottomLimit;
    public static int camLeftLimit;
    public static int camRightLimit;
    /**
     * Top-left of the view in map pixels, as set by updateCamera.
     */
    public static int camX;
    public static int camY;
    /**
     * Smoothing velocity; each smoothed update sets it to (target - camera + velocity) / 4.
     */
    public static int camVelX;
    public static int camVelY;
    /** Camera view rectangle: {left, top, right, bottom}. */
    public static short[] viewRect = new short[4];
    /**
     * Centre of the view after the last camera update; while cameraLocked is set it is the camera
     * target instead, and states -1 and 40 move it directly.
     */
    public static int viewCenterX;
    public static int viewCenterY;
    /**
     * Leftmost allowed target X in 8.8 fixed point; outside boss fights it trails the largest camX
     * by 100 px.
     */
    public static int camLagX;
    /**
     * When set, updateCamera targets viewCenterX/viewCenterY instead of the hero; leaving state 40
     * clears it.
     */
    public static boolean cameraLocked = false;
    /**
     * When non-zero outside boss fights, camX may not reach camSnapLimit - 240; updateCamera then
     * holds it at camLastX, the previous frame's value.
     */
    public static int camSnapLimit;
    public static int camLastX;

    // -----------------------------------------------------------------------
    // Level state
    // -----------------------------------------------------------------------

    public static int actorCount;
    /**
     * Flag word of each actor from its record. updateActors activates an inactive actor when bit
     * 0x10 is set or its bounds meet the view, provided 0x04, 0x20 and 0x400 are all clear; an
     * active actor with 0x20 set and 0x10 clear is removed.
     */
    public static int[] actorFlags;
    /**
     * Level 0 to 5; picks the tile sheets, the sprite images, the round count and the level-name
     * string.
     */
    public static int levelIndex;
    public static int saveLength = 31;
    /**
     * Round within the current level, from 0 to levelRoundCounts[levelIndex] - 1; selects the
     * entry of the level's map resource.
     */
    public static int roundInLevel;
    /** Actor ID to shell index, -1 while not active. */
    public static short[] actorActiveShell;
    public static int frameCounter;
    /**
     * Set when the main-menu key sequence completes; state 7 then switches to the level menu.
     */
    public static boolean menuSelectDone = false;
    /**
     * While set, updateCamera jumps straight to its target with zero velocity even when smoothing
     * is asked for.
     */
    public static boolean camFrozen;
    /**
     * Actor ID that updateActors activates even when off-screen, unless it has flag 0x400; -1 for
     * none; endChunkActors resets it.
     */
    public static int pendingActor = -1;
    public static boolean shakeActive = false;
    /**
     * Frames left in a camera shake; updateCamera decrements it each frame and ends the shake once
     * it drops below zero.
     */
    public static int shakeFrames = 0;
    /** Negated each frame to shake the camera. */
    public static int shakeAmplitude = 4;
    public static boolean soundOn = true;
    public static boolean isGameloftVendor;
    /** When true, the main loop exits and shuts down. */
    public static boolean quitFlag;
    /**
     * Start time of the current loop iteration; run() waits until 80 ms after it before the next
     * repaint.
     */
    public static long frameStartMillis;
    /**
     * heroHealth / 5 pixels, recomputed on each drawHud call.
     */
    public static int healthBarWidth;
    public static int timeBarValue;
    public static boolean dialogOpen;
    /**
     * Step counter of advanceLoading and the width in pixels of the red loading bar; setGameState
     * resets it to 0.
     */
    public static int loadProgress = 0;
    /**
     * Screen state dispatched by paint(); set through setGameState so the per-state counters reset
     * together.
     */
    public static int gameState;
    /**
     * State that the right soft key returns to from sub-menus; handleMenuSelect and several states
     * set it before switching.
     */
    public static int returnState;
    /** Frames spent in the current state. */
    public static int stateTicks = 0;
    /**
     * Graphics of the frame being painted; set at the start of paint() and used by text, fade and
     * iris drawing, which are only called during paint().
     */
    public static Graphics currentGraphics;
    /**
     * Holds a timestamp between frames and, for a moment in paint(), the length of the last frame
     * in ms.
     */
    public static long frameDrawStart;
    public static int fpsFrameCount = 0;
    public static int fpsValue = 0;
    public static long updateMillis;
    public static long drawMillis;
    /**
     * Timestamp taken when a level finishes loading; computeFadeRadius replaces it with the
     * elapsed ms once the level is cleared.
     */
    public static long levelStartMillis;
    public static int rankScore;
    /**
     * Page 0 or 1 of the help screen, state 29.
     */
    public static int helpPage;
    public static int dialogCounter;
    public static int dialogStringId;
    public static int dialogLength;
    public static int debugScale = 1;

    /**
     * stateTicks stops increasing once it passes this value, so it never grows beyond maxTickCount
     * + 1.
     */
    public final int maxTickCount = 268435455;
    /**
     * Set while the pause menu shows; the quit dialog's right soft key goes back to pause when it
     * is set and to the main menu otherwise.
     */
    public boolean hasContinue = false;

    /**
     * Height of each fade bar, from 0 (open) to 26 (closed).
     */
    public static int fadeOffset;
    public static boolean fadeDone;
    public static boolean levelCleared;
    /**
     * Set when levelIndex wraps past the last level; the results screen then goes to the ending
     * text, state 44.
     */
    public static boolean gameCompleted;
    /**
     * Thickness of each iris bar; stepIris grows it by 6 per frame in state 36 and shrinks it by 6
     * in state 37.
     */
    public static int shrinkRadius;
    public final int maxCount = 6;
    /** Iris mask edges used by states 31, 36, 37 and 38. */
    public static int topBound;
    public static int leftBound;
    public static int rightBound;
    public static int bottomBound;
    /**
     * Largest distance from the hero to a view edge; the growing iris in state 36 stops once
     * shrinkRadius reaches it.
     */
    public static int maxDistance;

    // -----------------------------------------------------------------------
    // Text
    // -----------------------------------------------------------------------

    public static SpriteData activeSprite;
    /**
     * Where drawWrappedText stopped: the start index of the next line, or -1 once the whole text
     * was consumed.
     */
    public static int textLineEnd;
    /**
     * Style of the current text: for system-font text 0 picks smallFont and anything else
     * defaultFont; for the bitmap font it shifts glyph IDs by textStyle * glyphSetSize.
     */
    public static int textStyle;
    public static int textWidth;
    public static final Font defaultFont = Font.getDefaultFont();
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Font put on the Graphics by drawWrappedText; bitmap text leaves it unchanged, so it keeps
     * the font of the last system-font call.
     */
    public static Font currentFont;
    /**
     * Length of the charset string, used as the glyph count of one text style, so style s uses
     * glyph IDs starting at s * glyphSetSize.
     */
    public static final int glyphSetSize = "\u7ee7\u7eed\u6e38\u620f\u65b0\u7684\u5192\u9669\u8bbe\u7f6e\u64cd\u4f5c\u5e2e\u52a9\u6392\u884c\u699c\u5173\u4e8e\u9000\u51fa\u4e3b\u83dc\u5355\u58f0\u97f3\u5f00\u5173\u8fde\u51fb"
            .length();
    /** true when the system font is used, false for the bitmap font. */
    public static boolean textUsesFont;
    /**
     * Glyph ID of each character of the line being drawn, indexed from the line's start.
     */
    public static short[] glyphIndices = new short[800];
    /**
     * Per-character flag indexed by the character's position in the whole text rather than in the
     * line, so positions must stay below 800.
     */
    public static boolean[] glyphMissing = new boolean[800];
    public static Actor heroActor;
    public byte[] shellPattern = {0, 5, 1, 5, 2, 5, 3, 5};

    // -----------------------------------------------------------------------
    // Menus (string table indices)
    // -----------------------------------------------------------------------

    public static final int[] menuItemsMain = {44, 45, 46, 47, 48, 49};
    public static final int[] menuItemsPause = {16, 18, 19, 20, 21};
    public static final int[] menuItemsLevel = {29, 30, 31, 32, 33, 34};
    public static final int[] menuItemsScore = {50, 51};
    public static final int[] menuItemsConfirm = {56};
    public static final int[] menuItemsHelp = {61, 62, 63, 64, 65};
    public static int[] emptyInts = new int[0];
    /**
     * Selected row of the current menu; setGameState resets it to 0.
     */
    public static int menuIndex;
    /**
     * Number of rows drawn on the level menu.
     */
    public static int menuCount = 6;
    /**
     * Toggle chosen on the start prompt (state 35) and flipped on the toggle screen (state 18);
     * while set, state changes call onLevelStart and onLevelEnd, and drawMenuList shows
     * stringTable[4] instead of stringTable[5].
     */
    public static boolean confirmYes;
    /** Y distance between menu items. */
    public static int menuSpacing = 33;
    public static int menuXOffset = 14;

    // -----------------------------------------------------------------------
    // Keys
    // -----------------------------------------------------------------------

    public static int keysHeld;
    /**
     * Bits that went down since the previous poll; isTapped tests this value, not keysTapped.
     */
    public static int keysPressed;
    public static int keysReleased;
    /**
     * Bits pressed a second time within 3 polls of the first press; kept for one poll only.
     */
    public static int keysTapped;
    /**
     * Bits of the first press of a possible double tap, 0 when none is pending.
     */
    public static int keyPendingLast;
    public static int keyTapTimer;
    /**
     * Live key bits kept by keyPressed, keyReleased and releaseKey; dequeueKey returns it when the
     * queue is empty.
     */
    public static int keyVirtualState;
    /** Ring buffer of key states posted by keyPressed()/keyReleased(). */
    public static int[] keyQueue = new int[6];
    /**
     * Next slot to write; the queue is empty when it equals keyQueueHead and full when one step
     * behind it, so at most 5 states wait at once.
     */
    private static int keyQueueTail;
    public static int keyQueueHead;
    public static int keyExtraMask;
    public static boolean useExtraKeys = false;

    public static int[] levelSizesA = new int[11];
    public static int[] levelSizesB = new int[11];
    public static int[] levelSizesC = new int[11];
    /** Rounds in each level. */
    public static byte[] levelRoundCounts = {3, 3, 2, 3, 3, 2};
    /**
     * Global round number counted over all levels; selects the entry of "/c" and the
     * round-specific images.
     */
    public static int totalRoundsCompleted;
    /**
     * Offset table of the resource last opened by openChunkStream; levelDataSize reads it, so it
     * must be called before another resource is opened.
     */
    public static byte[] resourceIndexTable;
    public static int resourceCount;
    public static String[] stringTable;
    /**
     * One flag byte per asset-pack entry: with bit 7 set, the entry reuses the sprite of entry
     * (flags & 0x7f).
     */
    public static byte[] entryFlags;
    public static int lastHitStatus = 0;
    public int lastKeyValue;
    public static int bossThreshold = 8;
    public static int pendingSoundId = -1;
    public static int mainActorId = -1;
    public static DataInputStream assetStream;
    public static short[] actorClassFieldsA = new short[33];
    public static short[] actorLogicData = new short[65];
    public static short[] actorSpawnTable = new short[65];
    public static Random random = new Random();

    // -----------------------------------------------------------------------
    // Save I/O
    // -----------------------------------------------------------------------

    /** Reads the scores from the "Level" record store. */
    private static void readSaveData() {
        try {
            // Opening with create set leaves the store in place afterwards even when it did not
            // exist before.
            RecordStore rs = RecordStore.openRecordStore("Level", true);
            // With no record yet, all scores are zero and unlockedLevels keeps its default of 1.
            if (rs.getNumRecords() == 0) {
                for (int i = 0; i < 6; i++) {
                    highScores[i] = 0;
                }
                rs.closeRecordStore();
                return;
            }
            // Records are numbered from 1, and the first record ever added is record 1, the one
            // writeSaveData also writes.
            rs.getRecord(1, saveBuffer, 0);
            unpackScores();
            rs.closeRecordStore();
        } catch (Exception e) {
            // Any failure is printed and leaves the scores and unlockedLevels as they were.
            e.printStackTrace();
        }
    }

    /** Splits each score into 5 decimal digits and stores them in saveBuffer. */
    public static void packScores(int[] arr) {
        // Byte 0 is unlockedLevels, which drawMainMenu uses as the number of selectable levels.
        saveBuffer[0] = (byte) unlockedLevels;
        // Splits each score into five digits, most significant first. Example: 4072 gives 0, 4, 0,
        // 7, 2 in saveValues[i * 5] to saveValues[i * 5 + 4]. arr may hold at most 6 scores, since
        // saveValues has 30 slots.
        for (int i = 0; i < arr.length; i++) {
            saveValues[i * 5] = arr[i] / 10000;
            saveValues[i * 5 + 1] = (arr[i] - saveValues[i * 5] * 10000) / 1000;
            saveValues[i * 5 + 2] = (arr[i] - saveValues[i * 5] * 10000 - saveValues[i * 5 + 1] * 1000) / 100;
            saveValues[i * 5 + 3] = (arr[i] - saveValues[i * 5] * 10000 - saveValues[i * 5 + 1] * 1000
                    - saveValues[i * 5 + 2] * 100) / 10;
            saveValues[i * 5 + 4] = arr[i] - saveValues[i * 5] * 10000 - saveValues[i * 5 + 1] * 1000
                    - saveValues[i * 5 + 2] * 100 - saveValues[i * 5 + 3] * 10;
        }
        // Copies the digits behind byte 0, so saveBuffer[1] to saveBuffer[30] hold them in score
        // order.
        for (int i = 0; i < saveValues.length; i++) {
            saveBuffer[i + 1] = (byte) saveValues[i];
        }
    }

    /** Rebuilds the scores from the digits in saveBuffer. */
    public static void unpackScores() {
        // Byte 0 restores the count of unlocked levels used by the level menu.
        unlockedLevels = saveBuffer[0];
        for (int i = 0; i < saveValues.length; i++) {
            saveValues[i] = saveBuffer[i + 1];
        }
        for (int i = 0; i < highScores.length; i++) {
            // Inverse of packScores: digits 0, 4, 0, 7, 2 rebuild 4072.
            highScores[i] = saveValues[i * 5] * 10000 + saveValues[i * 5 + 1] * 1000 + saveValues[i * 5 + 2] * 100
                    + saveValues[i * 5 + 3] * 10 + saveValues[i * 5 + 4];
        }
    }

    /**
     * Packs highScores into saveBuffer and writes the 31 bytes as record 1, adding the record the
     * first time and overwriting it afterwards; failures are printed and dropped.
     */
    public static void writeSaveData() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Level", true);
            packScores(highScores);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(saveBuffer, 0, saveLength);
            } else {
                rs.setRecord(1, saveBuffer, 0, saveLength);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -----------------------------------------------------------------------
    // Actor list
    // -----------------------------------------------------------------------

    /** Allocates the 30 actor shells and their list tables. */
    public static void initActorShells() {
        // Called once from startGame; the 30 shells are reused for every actor from then on, and
        // resetActorList only relinks them.
        actorShells = new Actor[30];
        shellNext = new short[30];
        shellPrev = new short[30];
        drawNext = new short[30];
        actorIdTokens = new int[30];
        for (int i = 0; i < 30; i++) {
            actorShells[i] = new Actor();
        }
    }

    /** Puts all shells on the free list and empties the active list. */
    private static void resetActorList() {
        activeCount = 0;
        for (int i = 0; i < 30; i++) {
            // Chains shells 0 to 29 in index order as the free list, each one's prev being its
            // predecessor; the ends are closed with -1 below.
            shellNext[i] = (short) (i + 1);
            shellPrev[i] = (short) (i - 1);
            actorShells[i].shellIndex = -1;
            actorShells[i].reset();
            // Shell i gets the anonymous token -i - 64; negating it gives i + 64, whose low six
            // bits are i again, which actorShellOf depends on.
            actorIdTokens[i] = -i - 64;
        }
        shellPrev[0] = -1;
        shellNext[29] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * Takes a shell from the free list, puts it at the head of the active list
     * and starts it. A negative actorID gets an anonymous ID token.
     */
    public static Actor activateActor(int actorID, boolean forceSpawn) {
        TraceLog.traceNote(freeHead >= 0, "No available actor shells!");
        TraceLog.traceNote(actorID < 0 || actorActiveShell[actorID] < 0,
                new StringBuffer("actor #").append(actorID).append(" has been already activated.").toString());
        // Always takes the head of the free list; if the free list is empty the call returns null.
        short shellIdx = (short) freeHead;
        if (shellIdx < 0) {
            return null;
        }
        // A real actor ID is refused when it is already active or isActorFlagged(actorID, 8)
        // holds, unless forceSpawn is set; negative IDs skip these checks.
        boolean canSpawn = !(actorID >= 0 && !forceSpawn
                && (actorActiveShell[actorID] >= 0 || isActorFlagged(actorID, 8)));
        // Actor.activate may still refuse, in which case the shell stays on the free list and null
        // is returned.
        if (canSpawn && actorShells[shellIdx].activate(shellIdx, actorID)) {
            if (actorID >= 0) {
                actorActiveShell[actorID] = shellIdx;
            } else {
                // An anonymous actor takes the shell's current token as its ID, so the ID encodes
                // the shell and stops matching once the shell is recycled.
                actorID = actorShells[shellIdx].actorId = actorIdTokens[shellIdx];
            }
            // Unlinks the shell from the head of the free list and pushes it onto the head of the
            // active list; both lists share shellNext and shellPrev because a shell is on exactly
            // one of them.
            freeHead = shellNext[shellIdx];
            if (freeHead >= 0) {
                shellPrev[freeHead] = -1;
            }
            shellNext[shellIdx] = (short) activeHead;
            if (activeHead >= 0) {
                shellPrev[activeHead] = shellIdx;
            }
            activeHead = shellIdx;
            activeCount++;
            TraceLog.traceMessage(new StringBuffer(" ++ _active_actors_count ").append(activeCount)
                    .append(" : actorID = ").append(actorID).append(" : shellID = ").append(shellIdx)
                    .append(", pos = (").append(actorShells[shellIdx].posX >> 8).append(", ")
                    .append(actorShells[shellIdx].posY >> 8).append(")").append(", class = ")
                    .append(actorID < 0 ? "unknown now"
                    : new StringBuffer(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ](")
                    .append(actorShells[shellIdx].type).append(")").toString()).toString());
            // start() runs only for actors with a non-negative ID.
            if (actorID >= 0) {
                actorShells[shellIdx].start();
            }
            return actorShells[shellIdx];
        }
        return null;
    }

    /** Removes a shell from the active list and puts it at the head of the free list. */
    public static Actor deactivateActor(int shellIdx) {
        // Actor.deactivate may veto; then no list changes and null is returned.
        if (actorShells[shellIdx].deactivate()) {
            int arrIdx = actorShells[shellIdx].actorId;
            // A real ID can be activated again afterwards; an anonymous shell's token drops by 64,
            // so IDs handed out for the old occupant no longer match in actorShellOf.
            if (arrIdx >= 0) {
                actorActiveShell[arrIdx] = -1;
            } else {
                actorIdTokens[shellIdx] -= 64;
            }
            // Unlinks the shell from the doubly linked active list, moving activeHead when the
            // shell was first.
            if (shellPrev[shellIdx] >= 0) {
                shellNext[shellPrev[shellIdx]] = shellNext[shellIdx];
            } else {
                activeHead = shellNext[shellIdx];
            }
            if (shellNext[shellIdx] >= 0) {
                shellPrev[shellNext[shellIdx]] = shellPrev[shellIdx];
            }
            // Then pushes the shell onto the head of the free list, so the most recently freed
            // shell is reused first.
            shellPrev[shellIdx] = -1;
            shellNext[shellIdx] = (short) freeHead;
            if (freeHead >= 0) {
                shellPrev[freeHead] = (short) shellIdx;
            }
            freeHead = shellIdx;
            activeCount--;
            TraceLog.traceMessage(new StringBuffer(" -- _active_actors_count ").append(activeCount)
                    .append(" : actorID = ").append(arrIdx).append(" : shellID = ").append(shellIdx)
                    .append(", pos = (").append(actorShells[shellIdx].posX >> 8).append(", ")
                    .append(actorShells[shellIdx].posY >> 8).append(")").append(", class = ")
                    .append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]").append("(")
                    .append(actorShells[shellIdx].type).append(")").toString());
            return actorShells[shellIdx];
        }
        return null;
    }

    /** Returns the shell index of an actor ID, or -1 if it is not active. */
    public static int actorShellOf(int actorID) {
        if (actorID >= 0) {
            return actorActiveShell[actorID];
        }
        // The negated ID carries the shell index in its low six bits. Example: ID -70 gives 70 &
        // 63 = 6, and it only counts while shell 6 still holds token -70.
        int shellIdx = -actorID & 0x3f;
        if (actorID == actorIdTokens[shellIdx]) {
            return shellIdx;
        }
        return -1;
    }

    /** Returns the actor for an ID, activating it if it has a non-negative ID. */
    public static Actor findOrActivateActor(int actorID) {
        int shellIdx = actorShellOf(actorID);
        if (shellIdx < 0) {
            // A real ID that is not active is activated with forceSpawn, skipping the visibility
            // and flag rules; the result is still null when no shell is free.
            if (actorID >= 0) {
                return activateActor(actorID, true);
            }
            return null;
        }
        return actorShells[shellIdx];
    }

    // -----------------------------------------------------------------------
    // Map rendering
    // -----------------------------------------------------------------------

    /** Creates the 256x320 map ring buffer and the tile scratch image. */
    public static void initMapBuffer() {
        mapBufferWidth = 256;
        mapBufferHeight = 320;
        // The buffer is used as a ring: tile (col, row) lives at (col * 16 mod 256, row * 16 mod
        // 320), so scrolling only redraws the tiles that come into view.
        mapBuffer = Image.createImage(mapBufferWidth, mapBufferHeight);
        mapGraphics = mapBuffer.getGraphics();
        // Each tile is composed in this 16x16 scratch image first, so a sheet draw only lands one
        // tile, and flipped tiles can go through DirectGraphics.
        s_tileImage = Image.createImage(16, 16);
        s_tileGraphics = s_tileImage.getGraphics();
        s_tileDirectGraphics = DirectUtils.getDirectGraphics(s_tileGraphics);
    }

    public static void clearMapData() {
        mapLayers = null;
        mapAux = null;
        mapCollision = null;
        mapTiles = null;
        loadedChunkBase = 0;
        loadedChunks = 0;
    }

    /**
     * Redraws the tile columns and rows that came into view since the last call;
     * the whole view when dirtyView is set.
     */
    public static void updateDirtyRegion(int x, int y) {
        // dirtyView is consumed here, so setting it once causes exactly one full redraw.
        boolean redrawAll = dirtyView;
        dirtyView = false;
        // The view spans 16 columns and 21 rows of tiles. Example: x = 100 gives columns 6 to 21.
        int col0 = x / 16;
        int col1 = col0 + 15;
        int row0 = y / 16;
        int row1 = row0 + 20;
        if (redrawAll) {
            redrawTileRange(col0, row0, col1, row1);
            dirtyX0 = col0;
            dirtyY0 = row0;
            dirtyX1 = col1;
            dirtyY1 = row1;
        }
        // Horizontal scroll redraws only the columns that entered. Example: moving from columns
        // 6..21 to 7..22 redraws column 22; moving to 5..20 redraws column 5.
        if (dirtyX0 != col0 || dirtyX1 != col1) {
            int dc0;
            int dc1;
            if (dirtyX0 < col0) {
                dc0 = dirtyX1 + 1;
                dc1 = col1;
            } else {
                dc0 = col0;
                dc1 = dirtyX0 - 1;
            }
            redrawTileRange(dc0, row0, dc1, row1);
            dirtyX0 = col0;
            dirtyX1 = col1;
        }
        // Same test for rows, using the new column range, so moving down one row redraws only the
        // new bottom row.
        if (dirtyY0 != row0 || dirtyY1 != row1) {
            int dr0;
            int dr1;
            if (dirtyY0 < row0) {
                dr0 = dirtyY1 + 1;
                dr1 = row1;
            } else {
                dr0 = row0;
                dr1 = dirtyY0 - 1;
            }
            redrawTileRange(col0, dr0, col1, dr1);
            dirtyY0 = row0;
            dirtyY1 = row1;
        }
    }

    public static void onStageIdle() {}

    /**
     * Blits the map ring buffer to the screen. Where the view wraps past the
     * right or bottom edge of the buffer it is drawn in two or four parts.
     */
    public static void drawMapView(Graphics g, int x, int y) {
        // Screen size is fixed at 240x320 in all drawing here; with drawing off the whole screen
        // is just cleared to black.
        if (!drawEnabled) {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        // Position of the view's top-left inside the ring buffer. Example: x = 300 gives 44, while
        // the right edge (540 mod 256 = 28) lies left of it, so the view wraps and is drawn as
        // strips 212 and 28 pixels wide.
        int offscreenBufferX = x % mapBufferWidth;
        int offscreenBufferY = y % mapBufferHeight;
        int offscreenBufferRightX = (x + 240) % mapBufferWidth;
        int offscreenBufferBottomY = (y + 320) % mapBufferHeight;
        // A right edge beyond the left edge means the view does not cross the buffer's seam
        // horizontally. Because the view is as tall as the buffer, for non-negative y the bottom
        // offset equals the top one, so the vertical test is false and the view is drawn in two
        // vertical parts.
        if (offscreenBufferRightX > offscreenBufferX) {
            if (offscreenBufferBottomY > offscreenBufferY) {
                drawMapClip(g, offscreenBufferX, offscreenBufferY, 240, 320, 0, 0);
            } else {
                drawMapClip(g, offscreenBufferX, offscreenBufferY, 240, 320 - offscreenBufferBottomY, 0, 0);
                drawMapClip(g, offscreenBufferX, 0, 240, offscreenBufferBottomY, 0, 320 - offscreenBufferBottomY);
            }
        } else if (offscreenBufferBottomY > offscreenBufferY) {
            drawMapClip(g, offscreenBufferX, offscreenBufferY, 240 - offscreenBufferRightX, 320, 0, 0);
            drawMapClip(g, 0, offscreenBufferY, offscreenBufferRightX, 320, 240 - offscreenBufferRightX, 0);
        } else {
            drawMapClip(g, offscreenBufferX, offscreenBufferY, 240 - offscreenBufferRightX,
                    320 - offscreenBufferBottomY, 0, 0);
            drawMapClip(g, offscreenBufferX, 0, 240 - offscreenBufferRightX, offscreenBufferBottomY, 0,
                    320 - offscreenBufferBottomY);
            drawMapClip(g, 0, offscreenBufferY, offscreenBufferRightX, 320 - offscreenBufferBottomY,
                    240 - offscreenBufferRightX, 0);
            drawMapClip(g, 0, 0, offscreenBufferRightX, offscreenBufferBottomY, 240 - offscreenBufferRightX,
                    320 - offscreenBufferBottomY);
        }
    }

    /**
     * Draws the whole buffer shifted so that buffer point (x, y) lands at screen (ax, ay), clipped
     * to w x h there; anchor 20 is TOP | LEFT. The clip stays set for the caller.
     */
    public static void drawMapClip(Graphics g, int x, int y, int w, int h, int ax, int ay) {
        g.setClip(ax, ay, w, h);
        g.drawImage(mapBuffer, ax - x, ay - y, 20);
    }

    /** Redraws the tiles (x0,y0)-(x1,y1) of layers 0 and 1 into the map ring buffer. */
    public static void redrawTileRange(int x0, int y0, int x1, int y1) {
        // Clamps to layer 0's size; layer 1 is read at the same columns and rows with its own
        // width, so it must be at least as large as layer 0.
        if (x0 < 0) {
            x0 = 0;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        if (x1 >= mapWidths[0]) {
            x1 = mapWidths[0] - 1;
        }
        if (y1 >= mapHeights[0]) {
            y1 = mapHeights[0] - 1;
        }
        // Ring-buffer row of the first tile row; it is advanced by 16 and wrapped rather than
        // recomputed for each row.
        int destY = y0 * 16 % mapBufferHeight;
        for (int i = y0; i <= y1; i++) {
            int destX = x0 * 16 % mapBufferWidth;
            for (int j = x0; j <= x1; j++) {
                // Clips the buffer to the one destination cell, into which the layer-0 tile and
                // then the layer-1 tile are drawn.
                mapGraphics.setClip(destX, destY, 16, 16);
                // With layerCount 3 this draws layers 0 and 1 only; layer 2 is read as tile kinds
                // by tileKindAt.
                for (int l = 0; l < layerCount - 1; l++) {
                    if (l != 2) {
                        int index = mapWidths[l] * i + j;
                        int tile = mapLayers[l][index] & 0xff;
                        int transform = 0;
                        int tileId = tile & 0x7f;
                        // Tile ID t sits at column t mod cols and row t / cols of its sheet.
                        // Example: with 8 columns, tile 19 starts at (48, 32).
                        int srcY = tileId / tileSetCols[l] * 16;
                        int srcX = tileId % tileSetCols[l] * 16;
                        // Bit 7 mirrors the tile: 0x2000 is DirectGraphics.FLIP_HORIZONTAL, and
                        // the source X is mirrored as well because the flip applies to the whole
                        // sheet drawn at (-srcX, -srcY).
                        if ((tile & 0x80) != 0) {
                            transform |= 0x2000;
                            srcX = tileSheets[l].getWidth() - srcX - 16;
                        }
                        // ID 127 means empty: nothing is drawn, and the buffer cell keeps whatever
                        // it held.
                        if ((tile & 0x7f) != 127) {
                            if (l == 0) {
                                drawingTileLayer0 = true;
                            }
                            if (transform == 0) {
                                // The sheet is drawn shifted into the 16x16 scratch image so that
                                // only the wanted tile lands in it; the scratch image is then
                                // copied into the buffer cell.
                                s_tileGraphics.drawImage(tileSheets[l], -srcX, -srcY, 20);
                            } else {
                                s_tileDirectGraphics.drawImage(tileSheets[l], -srcX, -srcY, 20, transform);
                            }
                            mapGraphics.drawImage(s_tileImage, destX, destY, 20);
                            drawingTileLayer0 = false;
                        }
                    }
                }
                destX += 16;
                if (destX >= mapBufferWidth) {
                    destX -= mapBufferWidth;
                }
            }
            destY += 16;
            if (destY >= mapBufferHeight) {
                destY -= mapBufferHeight;
            }
        }
        GfxState.active = false;
    }

    /** Returns the chunk that contains the actor ID, or -1. */
    public static int findChunkOfActor(int actorID) {
        // Linear scan; when an ID appears in several chunks, the first one wins.
        for (int c = 0; c < chunkCount; c++) {
            for (int i = 0; i < chunkActorCounts[c]; i++) {
                if (chunkActorIds[c][i] == actorID) {
                    return c;
                }
            }
        }
        return -1;
    }

    // -----------------------------------------------------------------------
    // Chunks
    // -----------------------------------------------------------------------

    /** Starts the current chunk: every actor in it begins following its path. */
    public static void beginChunkActors() {
        // Detaches every active actor from any chunk track first, so afterwards only this chunk's
        // actors have trackId >= 0.
        for (int c = activeHead; c >= 0; c = shellNext[c]) {
            actorShells[c].trackId = -1;
        }
        chunkStep = 0;
        chunkTick = 0;
        // Each listed actor is activated if needed; its flags are saved in capturedSlot and
        // cleared for the chunk, and endChunkActors puts them back.
        for (int i = 0; i < chunkActorCounts[currentChunk]; i++) {
            Actor md = findOrActivateActor(chunkActorIds[currentChunk][i]);
            // trackId is the actor's row in this chunk's tables, which updateActors and the path
            // code use.
            md.trackId = i;
            md.pathIndex = 0;
            md.capturedSlot = md.flags;
            md.flags = 0;
            md.followPath();
        }
        // Step 1 and tick 3 count this frame as the first, matching the +1 and +3 that
        // updateActors adds per later frame.
        chunkStep = 1;
        chunkTick = 3;
        if ((playerActor.getPadding(8) & 8) == 0) {
            chunkActive = true;
        }
        chunkActive = true;
    }

    /** Ends the current chunk, restoring actor flags and placing the hero at its last path point. */
    public static void endChunkActors() {
        for (int i = 0; i < chunkActorCounts[currentChunk]; i++) {
            Actor md = findOrActivateActor(chunkActorIds[currentChunk][i]);
            md.flags = md.capturedSlot;
            md.capturedSlot = 0;
            if (md == Actor.hero) {
                byte[] ind = chunkActorData[currentChunk][i];
                // Start offset of the last 8-byte path point. Example: 24 bytes hold 3 points, so
                // ig = (3 - 1) * 8 = 16.
                int ig = (ind.length / 8 - 1) * 8;
                // Path coordinates are whole pixels; shifting left by 8 gives the 8.8 fixed point
                // used by posX and posY.
                Actor.hero.posX = combineShort(ind[ig + 3], ind[ig + 4]) << 8;
                Actor.hero.posY = combineShort(ind[ig + 5], ind[ig + 6]) << 8;
            }
        }
        // With currentChunk at -1, updateActors stops advancing any chunk.
        currentChunk = -1;
        chunkStep = -1;
        short si = actorActiveShell[cameraActorShell];
        if (si >= 0) {
            deactivateActor(actorShells[si].shellIndex);
        }
        cameraActorShell = -1;
        playerActor = null;
        chunkActive = false;
        bossFight = false;
        pendingActor = -1;
    }

    // -----------------------------------------------------------------------
    // Camera
    // -----------------------------------------------------------------------

    public static void resetCameraLimits() {
        // No limits: top and left at 0, bottom and right at Integer.MAX_VALUE, and no target
        // override recorded.
        camTopLimit = 0;
        camBottomLimit = Integer.MAX_VALUE;
        camLeftLimit = 0;
        camRightLimit = Integer.MAX_VALUE;
        minHitDistX = 0;
        minHitDistY = 0;
        bestHitX = -1;
        bestHitY = -1;
    }

    /** Keeps the X target with the lowest distance; a negative distance overrides the camera target. */
    public static void recordHitX(int score, int actorShellIdx) {
        // updateActors passes -5 for the chunk's player actor; a later call in the same frame
        // needs a value below -5 to replace it.
        if (actorShellIdx < minHitDistX) {
            minHitDistX = actorShellIdx;
            bestHitX = score;
        }
    }

    /**
     * Y counterpart of recordHitX with its own priority value, so X and Y overrides may come from
     * different callers.
     */
    public static void recordHitY(int score, int actorShellIdx) {
        if (actorShellIdx < minHitDistY) {
            minHitDistY = actorShellIdx;
            bestHitY = score;
        }
    }

    /** Moves the camera towards its target, smoothly when centered is set. */
    public static void updateCamera(boolean centered) {
        int fx;
        int fy;
        if (bossFight) {
            // Positions are 8.8 fixed point, so >> 8 gives pixels; Actor.cameraOffsetX/Y shift the
            // target from the followed actor.
            fx = minHitDistX < 0 ? bestHitX : (playerActor.posX >> 8) + Actor.cameraOffsetX;
            fy = minHitDistY < 0 ? bestHitY : (playerActor.posY >> 8) + Actor.cameraOffsetY;
        } else if (cameraLocked) {
            // Locked camera aims at the stored view centre and ignores recorded overrides.
            fx = viewCenterX;
            fy = viewCenterY;
        } else {
            fx = minHitDistX < 0 ? bestHitX : (Actor.hero.posX >> 8) + Actor.cameraOffsetX;
            fy = minHitDistY < 0 ? bestHitY : (Actor.hero.posY >> 8) + Actor.cameraOffsetY;
        }
        // Turns the centre target into a top-left; 120 and 160 are half the 240x320 screen.
        fx -= 120;
        if (!bossFight) {
            // Outside boss fights the target may not move left of camLagX >> 8, which trails the
            // furthest camera X by 100 px, so the view scrolls back at most that far.
            if (camX - (camLagX >> 8) > 100) {
                // Example: camX 500 with camLagX >> 8 at 300 is a gap of 200, so camLagX becomes
                // 400 << 8 and the target can go no further left than 400.
                camLagX = (camX - 100) << 8;
            }
            if (fx < camLagX >> 8) {
                fx = camLagX >> 8;
            }
        }
        if (fx < 0) {
            fx = 0;
        }
        // Keeps the view inside the map: with 40 columns (640 px) the largest left edge is 640 -
        // 240 - 1 = 399.
        if (fx >= mapPixelWidths[0] - 240) {
            fx = mapWidths[0] * 16 - 240 - 1;
        }
        fy -= 160;
        if (fy < 0) {
            fy = 0;
        }
        if (fy >= mapPixelHeights[0] - 320) {
            fy = mapHeights[0] * 16 - 320 - 1;
        }
        // Smoothing adds the remaining distance to the previous velocity and takes a quarter.
        // Example: a target 100 px ahead from rest moves 25 px, then (75 + 25) / 4 = 25 again,
        // then 18.
        if (centered && !camFrozen) {
            camVelX = fx - camX + camVelX;
            camVelY = fy - camY + camVelY;
            camVelX /= 4;
            camVelY /= 4;
            // Horizontal speed is capped at 30 px per frame in normal play and 200 in boss fights;
            // vertical speed has no cap.
            if (!bossFight) {
                if (camVelX < -30) {
                    camVelX = -30;
                }
                if (camVelX > 30) {
                    camVelX = 30;
                }
            } else {
                if (camVelX < -200) {
                    camVelX = -200;
                }
                if (camVelX > 200) {
                    camVelX = 200;
                }
            }
            camX += camVelX;
            camY += camVelY;
        } else {
            // Unsmoothed mode, used by states -1 and 40 and while camFrozen is set: the camera
            // jumps to the target.
            camX = fx;
            camY = fy;
            camVelX = 0;
            camVelY = 0;
        }
        // Limits apply to the view centre. Example: camTopLimit 400 with camY 200 moves camY to
        // 240, so the centre sits at 400.
        if (camY + 160 < camTopLimit) {
            camY = camTopLimit - 160;
            camTopLimit = 0;
        }
        if (camY + 160 > camBottomLimit) {
            camY = camBottomLimit - 160;
            camBottomLimit = Integer.MAX_VALUE;
        }
        if (camX + 120 < camLeftLimit) {
            camX = camLeftLimit - 120;
            camLeftLimit = 0;
        }
        if (camX + 120 > camRightLimit) {
            camX = camRightLimit - 120;
            camRightLimit = Integer.MAX_VALUE;
        }
        // Shake flips the sign of shakeAmplitude each frame and adds it to camY after all
        // clamping, so the view rocks by that many pixels.
        if (shakeActive) {
            shakeActive = --shakeFrames >= 0;
            shakeAmplitude = -shakeAmplitude;
            camY += shakeAmplitude;
        }
        // viewRect is what updateActors tests actor bounds against when activating actors that
        // come into view.
        viewRect[0] = (short) camX;
        viewRect[1] = (short) camY;
        viewRect[2] = (short) (camX + 240);
        viewRect[3] = (short) (camY + 320);
        viewCenterX = camX + 120;
        viewCenterY = camY + 160;
        // Overrides last one frame; callers must record them again before each update.
        minHitDistX = 0;
        minHitDistY = 0;
        bestHitX = -1;
        bestHitY = -1;
        if (!bossFight) {
            // Runs after camLastX would change, so a frame past the snap limit reuses the last
            // accepted camX.
            if (camSnapLimit != 0 && camX >= camSnapLimit - 240) {
                camX = camLastX;
            }
            camLastX = camX;
        }
    }

    // -----------------------------------------------------------------------
    // Level init / update / paint
    // -----------------------------------------------------------------------

    /** Resets all level state for a fresh level start. */
    public static void resetLevelState() {
        // Forces a full redraw of the ring buffer on the next updateDirtyRegion.
        dirtyView = true;
        resetActorList();
        onStageIdle();
        Actor.hero = null;
        frameCounter = 0;
        currentChunk = -1;
        chunkStep = -1;
        cameraActorShell = -1;
        playerActor = null;
        chunkActive = false;
        // actorActiveShell must already be sized to actorCount, so loadActorData and that
        // allocation come before this call.
        for (int i = 0; i < actorCount; i++) {
            actorActiveShell[i] = -1;
        }
        Actor.noOp();
        camLagX = 0;
        camSnapLimit = 0;
        camX = 0;
        Actor.comboCounter = 0;
        Actor.waveTrigger = 0;
        Actor.waveSize = 0;
        Actor.waveType = 0;
        Actor.waveAnim = 0;
        Actor.waveMax = 0;
        Actor.waveCount = 0;
        Actor.comboCounter = 0;
        Actor.enemyCount = 0;
        resetCameraLimits();
        // One gameplay update activates the actors in the first view and places the camera before
        // the level is shown.
        updateActors();
        shakeActive = false;
        System.gc();
    }

    /**
     * Per-frame gameplay update: updates the active actors, runs the chunk,
     * activates actors that come into view, drops dead ones and moves the camera.
     */
    public static void updateActors() {
        // During a boss fight with an active chunk, all key input is dropped each frame.
        if (bossFight && chunkActive) {
            resetKeyQueue();
        }
        // The next shell is saved in iterNext before the update, because an update may deactivate
        // the current shell and relink shellNext.
        for (int ci = activeHead; ci >= 0; ci = iterNext) {
            iterNext = shellNext[ci];
            Actor ld = actorShells[ci];
            // In that mode chunk actors only follow their path; the inner loop matches the actor
            // by ID against the running chunk's list.
            if (bossFight && ld.trackId >= 0 && chunkActive) {
                for (int i = 0; i < chunkActorCounts[currentChunk]; i++) {
                    if (chunkActorIds[currentChunk][i] == ld.actorId) {
                        ld.followPath();
                    }
                }
            } else {
                ld.update();
            }
        }
        // chunkStep < 0 with a chunk set means it has not begun; it begins this frame and ends
        // once chunkStep reaches chunkTimes[currentChunk].
        if (currentChunk >= 0) {
            if (chunkStep < 0) {
                beginChunkActors();
            } else {
                chunkTick += 3;
                chunkStep++;
                if (chunkStep >= chunkTimes[currentChunk]) {
                    endChunkActors();
                }
            }
        }
        long stepo = 0L;
        for (int i = 0; i < actorCount; i++) {
            if (i == 21) {
                stepo = 0L;
            }
            int iFlg = actorFlags[i];
            short idx = actorActiveShell[i];
            if (idx < 0) {
                // Inactive actor: activated when bit 0x10 is set or its bounds overlap viewRect,
                // with none of 0x04, 0x20 or 0x400 set; as pendingActor it ignores the view and
                // only 0x400 blocks it.
                if (((iFlg & 0x10) != 0 || rectsOverlap(viewRect, getActorBounds(i, Actor.boundsOrigin)))
                        && (iFlg & 4) == 0 && (iFlg & 0x400) == 0 && (iFlg & 0x20) == 0
                        || pendingActor == i && (iFlg & 0x400) == 0) {
                    activateActor(i, false);
                }
            } else if ((iFlg & 0x10) == 0 && (iFlg & 0x20) != 0) {
                Actor ld = deactivateActor(idx);
                if (ld != null) {
                    ld.reset();
                }
            }
        }
        // Priority -5 beats the per-frame default of 0, so the camera follows the chunk's player
        // actor.
        if (playerActor != null && chunkActive) {
            recordHitX(playerActor.posX >> 8, -5);
            recordHitY(playerActor.posY >> 8, -5);
        }
        // The camera moves after the actors so it uses this frame's positions; the ring buffer is
        // then brought up to date for drawing.
        updateCamera(true);
        updateDirtyRegion(camX, camY);
        frameCounter++;
    }

    /** Draws the map, the frame bars and all active actors sorted by ascending Y. */
    public static void drawActors(Graphics g) {
        // The map is sampled 60 px below camY; the black bands then cover screen rows 0-69 and
        // 261-319, and the frame images are drawn at their edges.
        drawMapView(g, camX, camY + 60);
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 70);
        g.fillRect(0, 261, 240, 59);
        g.drawImage(titleImages[14], 0, 49, 20);
        g.drawImage(titleImages[15], 120, 49, 20);
        g.drawImage(titleImages[14], 0, 261, 20);
        g.drawImage(titleImages[15], 120, 261, 20);
        // Builds a list sorted by ascending posY by insertion through drawNext, so actors lower on
        // the map are painted later, on top; actors with negative posY are left out.
        int si = -1;
        for (int c = activeHead; c >= 0; c = shellNext[c]) {
            int ys = actorShells[c].posY;
            if (ys >= 0) {
                int yi = si;
                int yn = -1;
                // Walks past shells with smaller Y; an actor with equal Y is inserted before the
                // existing ones.
                for (; yi >= 0 && actorShells[yi].posY < ys; yi = drawNext[yi]) {
                    yn = yi;
                }
                if (yn < 0) {
                    si = c;
                } else {
                    drawNext[yn] = (short) c;
                }
                drawNext[c] = (short) yi;
            }
        }
        // iterNext is reused as the draw cursor here.
        iterNext = si;
        while (iterNext >= 0) {
            // Actors of type 16 and 17 stay in the list but are not painted.
            if (actorShells[iterNext].type != 16 && actorShells[iterNext].type != 17) {
                actorShells[iterNext].paint(g);
            }
            iterNext = drawNext[iterNext];
        }
    }

    /**
     * Returns the byte of layer 2 at the 8.8 fixed-point position (x, y);
     * 10 outside the map. A position on a tile edge counts to the tile before it.
     */
    public static byte tileKindAt(int x, int y) {
        int col;
        // A position exactly on a tile edge belongs to the tile before it. Example: x = 32 << 8
        // gives column 1, x = 33 << 8 gives column 2, and x = 0 gives -1, which reads as outside.
        if ((x >> 8) % 16 == 0) {
            col = x < 0 ? -1 : (x >> 8) / 16 - 1;
        } else {
            col = x < 0 ? -1 : (x >> 8) / 16;
        }
        int row;
        if ((y >> 8) % 16 == 0) {
            row = y < 0 ? -1 : (y >> 8) / 16 - 1;
        } else {
            row = y < 0 ? -1 : (y >> 8) / 16;
        }
        int varTile = tileIndexAt(col, row, 2);
        byte kind;
        // Outside the map the fixed kind 10 is returned instead.
        if (varTile >= 0) {
            kind = mapLayers[2][varTile];
        } else {
            kind = 10;
        }
        return kind;
    }

    /** Index of tile (x, y) in layer 2, or -1 outside the map. */
    public static int tileIndexAt(int x, int y, int layer) {
        if (x >= 0 && x < mapWidths[2] && y >= 0 && y < mapHeights[2]) {
            return y * mapWidths[2] + x;
        }
        return -1;
    }

    /** Copies {left, top, right, bottom} of the actor into out. */
    public static short[] getActorBounds(int actorID, short[] out) {
        TraceLog.traceNote(actorID >= 0, "actorID must not be less than 0");
        // Copies into the caller's array, so the caller can move the copy with moveRect without
        // changing actorBounds.
        out[0] = actorBounds[actorID * 4];
        out[1] = actorBounds[actorID * 4 + 1];
        out[2] = actorBounds[actorID * 4 + 2];
        out[3] = actorBounds[actorID * 4 + 3];
        return out;
    }

    public static boolean isActorFlagged(int actorID, int mask) {
        return false;
    }

    public GameCanvas() {
        lastKeyValue = -1;
        String vendor = ((MIDlet) DevilHunter.instance).getAppProperty("MIDlet-Vendor");
        isGameloftVendor = vendor != null && vendor.indexOf("Gameloft") >= 0;
    }

    /** Creates the actor shells and the map buffer, then starts the main loop thread. */
    public void startGame() {
        // Both allocations happen before the thread starts, so they exist by the time paint()
        // first runs gameplay code.
        TraceLog.traceMemory(" create shell list ");
        initActorShells();
        TraceLog.traceMemory(" create map ");
        initMapBuffer();
        TraceLog.traceMemory(" run game ... ");
        loadProgress = 0;
        new Thread(this).start();
    }

    public void setupNewGame() {
        // Damage and health scale with levelIndex through these two factors.
        Actor.damageBonus = 50;
        Actor.damageScale = 5;
        Actor.comboCounter = 0;
        Actor.waveCount = 0;
        // Level 0 starts the score from zero; later levels keep the running total.
        if (levelIndex <= 0) {
            Actor.totalScore = 0;
        } else {
            Actor.totalScore = Actor.totalScore;
        }
        // Stats grow with the level: levelIndex 2 gives 300 health, heroDamage 15 and
        // heroSpecialDamage 20.
        Actor.heroHealth = 200 + Actor.damageBonus * levelIndex;
        Actor.maxHealth = 200 + Actor.damageBonus * levelIndex;
        Actor.heroDamage = 5 + Actor.damageScale * levelIndex;
        Actor.heroSpecialDamage = 10 + Actor.damageScale * levelIndex;
        Actor.heroBonusDamage = 5 + Actor.damageScale * levelIndex;
        Actor.grabDamage = 15 + Actor.damageScale * levelIndex;
        Actor.itemsCollected = 0;
        Actor.totalKills = 0;
        // Clears these hero flags only when attackPressed was set.
        if (Actor.attackPressed) {
            Actor.attackPressed = false;
            Actor.inCutscene = false;
            Actor.targetFound = false;
            Actor.hurtFlag = false;
        }
    }

    public void shutdownGame() {
        // Calls onLevelEnd before asking the MIDlet instance to destroy itself.
        onLevelEnd(mainActorId, false);
        DevilHunter.instance.destroyApp(true);
    }

    /** Main loop: repaints about every 80 ms until quitFlag is set. */
    public void run() {
        while (!quitFlag) {
            frameStartMillis = System.currentTimeMillis();
            // repaint followed by serviceRepaints runs paint() before returning, so each loop pass
            // is one whole frame of input, update and draw.
            repaint();
            serviceRepaints();
            // Yields until 80 ms have passed since the frame began, about 12 frames per second;
            // the second test ends the wait if the clock goes backwards.
            do {
                Thread.yield();
            } while (System.currentTimeMillis() < frameStartMillis + 80L
                    && System.currentTimeMillis() >= frameStartMillis);
        }
        // Reached only after quitFlag is set.
        shutdownGame();
    }

    public static void onLevelStart(int level) {}

    public static void onLevelEnd(int state, boolean z) {}

    /** Pauses gameplay when the application goes to the background. */
    @Override
    public void hideNotify() {
        // Only live gameplay (state 10) is switched to the pause menu; other states stay as they
        // are.
        if (gameState == 10) {
            setGameState(11);
        }
        if (confirmYes) {
            onLevelEnd(mainActorId, true);
        }
        // Repaints once so the pause menu is drawn before the application is hidden.
        repaint();
        serviceRepaints();
    }

    @Override
    public void showNotify() {
        // On return to the foreground, onLevelStart runs only on the loading title (state 2) or
        // the main menu (state 7) while confirmYes is set.
        if ((gameState == 2 || gameState == 7) && confirmYes) {
            onLevelStart(mainActorId);
        }
    }

    /**
     * Each state change restarts stateTicks, the menu selection and the load counter, so values a
     * state needs must be set after this call.
     */
    public static void setGameState(int state) {
        gameState = state;
        stateTicks = 0;
        menuIndex = 0;
        menuSelectDone = false;
        loadProgress = 0;
    }

    // -----------------------------------------------------------------------
    // HUD
    // -----------------------------------------------------------------------

    public static void drawHud(Graphics g) {
        // Example: 300 health gives a 60 px bar; maxHealth 300 draws 4 middle segments at 10 px
        // steps and the end cap at x 87.
        healthBarWidth = Actor.heroHealth / 5;
        timeBarValue = Actor.totalScore / 10;
        g.drawImage(titleImages[1], 5, 5, 20);
        g.drawImage(titleImages[2], 28, 17, 20);
        for (int i = 0; i < Actor.maxHealth / 50 - 2; i++) {
            g.drawImage(titleImages[9], 49 + i * 10, 21, 20);
        }
        g.drawImage(titleImages[10], 47 + (Actor.maxHealth / 50 - 2) * 10, 21, 20);
        // The red line is totalScore / 50 pixels wide up to 39 px; beyond that it is drawn at 53
        // px.
        g.setColor(0xff0000);
        if (Actor.totalScore / 50 <= 39) {
            g.drawRect(39, 37, Actor.totalScore / 50, 1);
        } else {
            g.drawRect(39, 37, 53, 1);
        }
        g.setColor(29, 255, 39);
        // Six 1-px rows, each one pixel shorter than the last, give the green bar a slanted right
        // end.
        for (int i = 0; i < 6; i++) {
            g.fillRect(40, 23 + i, healthBarWidth - i, 1);
        }
    }

    /** Draws the dialog box with string stringId; closes it after length presses of the right soft key. */
    public static void drawDialog(Graphics g, int stringId, int length) {
        if (dialogOpen) {
            g.setColor(0);
            g.fillRect(0, 270, 240, 50);
            // Anchors 17 and 33 are HCENTER | TOP and HCENTER | BOTTOM.
            g.drawImage(titleImages[5], 120, 270, 17);
            g.drawImage(titleImages[4], 220, 320, 33);
            drawWrappedText(stringTable[stringId], 0, 8, 272, 4, 20, 120, true, 0, 0, false);
            // 65536 is the right soft key bit (code -7 or '#'). Example: length 2 needs three
            // presses: the counter goes 0 to 1, 1 to 2, and the third press closes the dialog.
            if (isTapped(65536)) {
                if (dialogCounter < length) {
                    dialogCounter++;
                } else {
                    dialogCounter = 0;
                    dialogOpen = false;
                    bossFight = false;
                }
            }
        }
    }

    public static void drawPopups(Graphics g) {
        // Popups show while popupFrames, counted up each frame in state 10, is below 24; after
        // that, the next call clears all popup flags and the counter.
        if (showPopup && popupFrames < 24) {
            if (showBadgeA) {
                g.drawImage(valueImages[0], 190, 120, 33);
            }
            if (showBadgeB) {
                g.drawImage(valueImages[1], 190, 120, 33);
            }
            if (Actor.respawnPending) {
                g.drawImage(titleImages[3], 190, 120, 33);
            }
            return;
        }
        popupFrames = 0;
        showPopup = false;
        showBadgeA = false;
        showBadgeB = false;
        suppressHud = false;
        showFlag = false;
    }

    /**
     * One frame: reads input, runs the current state, which may update gameplay, load data or
     * switch state, then updates frame timing and stateTicks.
     */
    public void paint(Graphics g) {
        currentGraphics = g;
        frontGraphics = DirectUtils.getDirectGraphics(g);
        GfxState.directGraphics = frontGraphics;
        // Exactly one queued key state is consumed per frame, so every isTapped and isHeld test in
        // this frame sees the same key edges.
        pollKeys();
        // stateTicks only advances when the frame ends in the state it began in, so a new state
        // starts counting from 0.
        int stateBefore = gameState;
        switch (gameState) {
            // Free movement of the hero: speed is twice the frames a direction has been held,
            // capped at 72 px per frame; key '9' (8192) returns to play.
            case -1: {
                if (stateTicks > 36) {
                    stateTicks = 36;
                }
                int speed = stateTicks * 2;
                if (isTapped(8192)) {
                    setGameState(10);
                } else if (isHeld(4)) {
                    Actor.hero.posX -= speed << 8;
                    viewCenterX -= speed;
                } else if (isHeld(8)) {
                    Actor.hero.posX += speed << 8;
                    viewCenterX += speed;
                } else if (isHeld(1)) {
                    Actor.hero.posY -= speed << 8;
                    viewCenterY -= speed;
                } else if (isHeld(2)) {
                    Actor.hero.posY += speed << 8;
                    viewCenterY += speed;
                } else {
                    // With no direction held stateTicks resets, so movement starts slowly again.
                    stateTicks = 0;
                }
                updateCamera(false);
                updateDirtyRegion(camX, camY);
                drawActors(g);
                break;
            }
            case 0:
            case 1:
                try {
                    // The logo is loaded once; after 12 frames the asset pack "/a" is parsed
                    // within this same frame.
                    if (logoImage == null) {
                        logoImage = Image.createImage("/logo.png");
                    }
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(logoImage, 120, 40, 17);
                    if (stateTicks > 12) {
                        setGameState(2);
                        String path = "/a";
                        // Header: an entry count, then one flag byte and one long per entry; the
                        // sprite bodies follow in entry order.
                        assetStream = new DataInputStream(path.getClass().getResourceAsStream(path));
                        entryCount = assetStream.readUnsignedShort();
                        entryFlags = new byte[entryCount];
                        SpriteData.cbuf2 = new long[entryCount];
                        for (int i = 0; i < entryCount; i++) {
                            entryFlags[i] = assetStream.readByte();
                            SpriteData.cbuf2[i] = assetStream.readLong();
                        }
                        spriteFrames = new SpriteData[entryCount];
                        SpriteData.cbuf = new int[entryCount];
                        for (int i = 0; i < entryCount; i++) {
                            // The referenced slot is filled earlier in this same pass, so a shared
                            // entry must point to a lower index; it still reads an int of its own.
                            if ((entryFlags[i] & 0x80) != 0) {
                                // entry shares the sprite of an earlier entry
                                spriteFrames[i] = spriteFrames[entryFlags[i] & 0x7f];
                                SpriteData.cbuf[i] = assetStream.readInt();
                            } else {
                                try {
                                    // A 2-byte field before each sprite body is read and not used;
                                    // load errors are swallowed and leave that slot null.
                                    assetStream.readUnsignedShort();
                                    SpriteData le = new SpriteData();
                                    spriteFrames[i] = le;
                                    le.load(assetStream, i);
                                    SpriteData.cbuf[i] = le.type;
                                } catch (IOException e) {
                                } catch (Exception e) {
                                }
                            }
                        }
                        assetStream.close();
                        assetStream = null;
                    }
                } catch (IOException e) {
                }
                break;
            case 2:
                try {
                    // Loads the frame and HUD images, the strings and both fonts in a single
                    // frame, then moves to the title screen, state 26.
                    titleImages = new Image[16];
                    // File numbers start at 1, so /title_1.png lands at index 0.
                    for (int i = 1; i <= titleImages.length; i++) {
                        if (titleImages[i - 1] == null) {
                            titleImages[i - 1] = Image.createImage(new StringBuffer("/title_").append(i)
                                    .append(".png").toString());
                        }
                    }
                    valueImages = new Image[2];
                    for (int i = 0; i < valueImages.length; i++) {
                        if (valueImages[i] == null) {
                            valueImages[i] = Image.createImage(new StringBuffer("/value_").append(i).append(".png")
                                    .toString());
                        }
                    }
                    logoImage2007 = Image.createImage("/logo_2007.png");
                } catch (IOException e) {
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                loadStringTable();
                try {
                    if (fontImages[0] == null) {
                        fontImages[0] = Image.createImage("/f.png");
                    }
                    if (fontImages[1] == null) {
                        fontImages[1] = Image.createImage("/bf.png");
                    }
                    if (extraImages[0] == null) {
                        extraImages[0] = Image.createImage("/or.png");
                    }
                    if (extraImages[1] == null) {
                        extraImages[1] = Image.createImage("/or_01.png");
                    }
                } catch (IOException e) {
                }
                setGameState(26);
                break;
            // About screen with fixed text lines; the right soft key returns to the main menu.
            case 6:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawMenuFrame(g, false, false, false);
                g.setColor(255, 255, 255);
                g.drawString(" ", 120, 39, 17);
                g.drawString(" ", 120, 59, 17);
                g.drawString(" ", 120, 79, 17);
                g.drawString(" Devil May Cry", 120, 99, 17);
                g.drawString("Phi\u00ean ba\u0309n: 1.0", 120, 119, 17);
                g.drawString("\u00a9 Example Studio", 120, 139, 17);
                g.drawString(" ", 120, 159, 17);
                g.drawString(" ", 120, 179, 17);
                g.drawString(" ", 120, 199, 17);
                g.drawString(" ", 120, 219, 17);
                g.drawString(" ", 120, 239, 17);
                drawSoftKeys(stringTable[10], null);
                if (isTapped(65536)) {
                    setGameState(7);
                }
                break;
            // Main menu: besides normal navigation, the key sequence in comboKeys (up, up, right,
            // right) opens the level menu directly.
            case 7:
                // Each matching press advances comboIndex and any other press resets it; on the
                // fourth match comboIndex++ >= 3 holds, so the level menu opens and the index
                // starts over.
                if (isTapped(comboKeys[comboIndex])) {
                    if (comboIndex++ >= 3) {
                        menuSelectDone = true;
                        comboIndex = 0;
                    }
                } else if (anyKeyPressed()) {
                    comboIndex = 0;
                }
                // returnState 7 tells sub-screens to use their main-menu layout and come back
                // here.
                returnState = 7;
                hasContinue = false;
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(titleImages[8], 120, 55 + menuSpacing * menuIndex, 3);
                drawMenuFrame(g, true, false, false);
                drawMenuList(g, menuItemsMain, menuIndex, 120 + menuXOffset, 70, 1 | 16, 0xffffff);
                drawSoftKeys(stringTable[8], stringTable[9]);
                // Navigation and selection run after drawing, so a change shows on the next frame.
                navigateMenu(menuItemsMain.length);
                handleMenuSelect(menuItemsMain[menuIndex]);
                if (menuSelectDone) {
                    setGameState(8);
                }
                break;
            // Level menu; drawMainMenu handles both drawing and input.
            case 8:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawMenuFrame(g, false, false, false);
                drawMainMenu(g);
                break;
            // Level intro and loader: each frame draws the level's text and the loading bar and
            // then runs one advanceLoading step; the last step switches to state 10.
            case 9: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawWrappedText(stringTable[35 + levelIndex], 0, 25, 95, 2, 10, 100, true, 0, 0, false);
                g.setColor(0);
                g.setClip(0, 0, 240, 95);
                g.fillRect(0, 0, 240, 95);
                g.drawImage(titleImages[5], 120, 85, 17);
                g.drawImage(titleImages[12], 240 - hudRightOffset, 0, 20);
                g.drawImage(titleImages[0], 0, 0, 20);
                g.setClip(0, 254, 240, 66);
                g.fillRect(0, 254, 240, 66);
                g.drawImage(titleImages[5], 120, 254, 17);
                drawLoadingBar(g);
                setupNewGame();
                advanceLoading();
                break;
            }
            case 10: {
                isTapped(8192);
                isTapped(2048);
                // The left soft key (131072, code -6 or '*') pauses unless a boss fight or a
                // dialog is on.
                if (!bossFight && !dialogOpen && isTapped(131072)) {
                    if (confirmYes) {
                        onLevelEnd(mainActorId, true);
                    }
                    setGameState(11);
                }
                // updateMillis and drawMillis time the update and draw halves of the frame.
                updateMillis = System.currentTimeMillis();
                updateActors();
                updateMillis = System.currentTimeMillis() - updateMillis;
                drawMillis = System.currentTimeMillis();
                if (stateTicks % 12 >= 0) {
                    showPopup = true;
                }
                // Draw order: map and actors, popups, dialog, then HUD on top.
                drawActors(g);
                drawPopups(g);
                drawDialog(g, dialogStringId, dialogLength);
                drawHud(g);
                if (!dialogOpen) {
                    g.drawString("Ta\u0323m d\u01b0\u0300ng", 3, 317, 36);
                }
                popupFrames++;
                drawMillis = System.currentTimeMillis() - drawMillis;
                break;
            }
            case 11: {
                // Pause menu over the scene; actors are drawn but not updated, so play is frozen.
                drawActors(g);
                hasContinue = true;
                drawMenuList(g, menuItemsPause, menuIndex, 134, 286, 1 | 16, 0);
                navigateMenu(menuItemsPause.length);
                handleMenuSelect(menuItemsPause[menuIndex]);
                returnState = 10;
                drawSoftKeys(stringTable[8], stringTable[9]);
                break;
            }
            // Toggle screen for confirmYes; its layout depends on whether it was opened from the
            // main menu (returnState 7) or from pause.
            case 18:
                if (returnState == 7) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawMenuFrame(g, false, false, false);
                    drawWrappedText(stringTable[52], 0, 120 + menuXOffset, 47, 1, 1, 80, false, 0, 1, true);
                } else {
                    drawActors(g);
                    drawStripes(g, 2, 0x808080);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 70);
                    g.fillRect(0, 250, 240, 70);
                    g.drawImage(titleImages[5], 120, 70, 17);
                    g.drawImage(titleImages[1], 120, 55, 17);
                    g.drawImage(titleImages[5], 120, 250, 17);
                    g.drawImage(titleImages[0], 0, 0, 20);
                    g.drawImage(titleImages[12], 240 - hudRightOffset, 0, 20);
                }
                g.setColor(0xffffff);
                drawSoftKeys(stringTable[8], "Hoa\u0301n \u0111\u00f4\u0309i");
                drawMenuList(g, menuItemsConfirm, menuIndex, 110, 135, 1 | 16, 0);
                if (isTapped(65536)) {
                    if (returnState == 7) {
                        setGameState(7);
                        break;
                    }
                    if (confirmYes) {
                        onLevelEnd(mainActorId, true);
                    }
                    setGameState(11);
                    break;
                }
                // The left soft key or fire (1048576, code -5 or '5') flips confirmYes and calls
                // onLevelStart or onLevelEnd to match.
                if (!isTapped(131072) && !isTapped(1048576)) {
                    break;
                }
                confirmYes = !confirmYes;
                if (confirmYes) {
                    if (returnState == 7) {
                        onLevelStart(mainActorId);
                        break;
                    }
                    // Returning here skips the frame-timing and stateTicks code at the end of
                    // paint() for this frame.
                    return;
                }
                onLevelEnd(mainActorId, true);
                break;
            case 26: {
                // Title screen. readSaveData runs on every frame it shows; the prompt is drawn on
                // one frame in three, so it blinks, and any key opens the main menu.
                readSaveData();
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(logoImage2007, 120, 0, 17);
                String prompt = "Nh\u00e2\u0301n phi\u0301m b\u00e2\u0301t ky\u0300 \u0111\u00ea\u0309 b\u0103\u0301t \u0111\u00e2\u0300u";
                if (stateTicks % 3 == 0) {
                    drawWrappedText(prompt, 0, 120, 280, 1, 1, 80, false, 0, 0xffffff, false);
                }
                if (anyKeyPressed()) {
                    setGameState(7);
                }
                break;
            }
            // Options menu; when opened from pause, returnState becomes 11 so backing out returns
            // to the pause menu.
            case 27: {
                if (returnState == 7) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawMenuFrame(g, false, false, false);
                    drawWrappedText(stringTable[1].toUpperCase(), 0, 120 + menuXOffset, 47, 1, 1, 80, false, 0, 0,
                            true);
                } else {
                    drawActors(g);
                    drawStripes(g, 2, 0x808080);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 70);
                    g.fillRect(0, 250, 240, 70);
                    g.drawImage(titleImages[5], 120, 70, 17);
                    g.drawImage(titleImages[1], 120, 55, 17);
                    g.drawImage(titleImages[5], 120, 250, 17);
                    g.drawImage(titleImages[0], 0, 0, 20);
                    g.drawImage(titleImages[12], 240 - hudRightOffset, 0, 20);
                    returnState = 11;
                }
                drawMenuList(g, menuItemsScore, menuIndex, 120 + menuXOffset, 135, 1 | 16, 0);
                drawSoftKeys(stringTable[10], stringTable[11]);
                navigateMenu(menuItemsScore.length);
                handleMenuSelect(menuItemsScore[menuIndex]);
                break;
            }
            case 28: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawMenuFrame(g, false, false, false);
                drawWrappedText(stringTable[59].toUpperCase(), 0, 120 + menuXOffset, 47, 1, 1, 80, false, 0, 0, true);
                drawSoftKeys(stringTable[10], null);
                // bubble sort, highest score first
                for (int i = 1; i < highScores.length; i++) {
                    for (int x = 0; x <= highScores.length - i - 1; x++) {
                        if (highScores[x] < highScores[x + 1]) {
                            int tmp = highScores[x];
                            highScores[x] = highScores[x + 1];
                            highScores[x + 1] = tmp;
                        }
                    }
                }
                g.setColor(0xffffff);
                // Draws highScores[0] to highScores[4] next to the five place labels.
                for (int i = 0; i < highScores.length - 1; i++) {
                    drawWrappedText(new StringBuffer().append(highScores[i]).toString(), 0, 140, 75 + 35 * i, 4, 1,
                            80, false, 0, 0, false);
                }
                String[] asb = {"\u0110\u00e2\u0300u ti\u00ean", "Th\u01b0\u0301 hai", "Th\u01b0\u0301 ba",
                        "Th\u01b0\u0301 t\u01b0", "Th\u01b0\u0301 n\u0103m"};
                for (int i = 0; i < menuItemsHelp.length; i++) {
                    drawWrappedText(asb[i], 0, 35, 75 + 35 * i, 4, 1, 80, false, 0, 0, false);
                }
                if (isTapped(65536)) {
                    setGameState(7);
                }
                break;
            }
            case 29: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawMenuFrame(g, false, false, false);
                drawWrappedText(stringTable[1], 0, 120 + menuXOffset, 47, 1, 1, 80, false, 0, 0, true);
                drawSoftKeys(stringTable[70], stringTable[71]);
                // The right soft key goes back to options; the left soft key switches between the
                // two help pages.
                if (isTapped(65536)) {
                    setGameState(27);
                }
                if (isTapped(131072)) {
                    helpPage++;
                    if (helpPage > 1) {
                        helpPage = 0;
                    }
                }
                if (helpPage == 0) {
                    drawWrappedText(stringTable[66], 0, 25, 75, 4, 20, 120, true, 0, 0, false);
                    break;
                }
                if (helpPage == 1) {
                    drawWrappedText(stringTable[67], 0, 25, 75, 4, 20, 120, true, 0, 0, false);
                }
                break;
            }
            // Second help screen; the right soft key goes back to options.
            case 30: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawMenuFrame(g, false, false, false);
                drawWrappedText(stringTable[58].toUpperCase(), 0, 120 + menuXOffset, 47, 1, 1, 80, false, 0, 0, true);
                drawWrappedText(stringTable[69].toUpperCase(), 0, 25, 75, 4, 20, 120, true, 0, 0, false);
                drawSoftKeys(stringTable[10], null);
                if (isTapped(65536)) {
                    setGameState(27);
                }
                break;
            }
            // Results screen after a cleared level: computes the rank from time, health lost,
            // items and kills, then waits for a confirm key.
            case 31: {
                drawIris();
                onLevelEnd(mainActorId, false);
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawMenuFrame(g, false, false, false);
                // levelStartMillis holds elapsed ms here, set in computeFadeRadius. Example: 120
                // s, 50 health lost, itemsCollected 3 and 40 kills give 300 - 120 + 200 - 50 + 30 + 40
                // = 400, rank "C".
                rankScore = 300 - (int) levelStartMillis / 1000 + 200 - (Actor.maxHealth - Actor.heroHealth)
                        + 10 * Actor.itemsCollected + Actor.totalKills;
                String rank;
                if (rankScore > 1000) {
                    rank = "S";
                } else if (rankScore > 600) {
                    rank = "A";
                } else if (rankScore > 500) {
                    rank = "B";
                } else if (rankScore > 200) {
                    rank = "C";
                } else if (rankScore > 100) {
                    rank = "D";
                } else {
                    rank = "F";
                }
                // Shown values for time, health, items and kills; negative values are printed as
                // their absolute value.
                int[] val = {500 - (int) levelStartMillis / 1000, 200 - (Actor.maxHealth - Actor.heroHealth),
                        10 * Actor.itemsCollected, Actor.totalKills};
                for (int i = 0; i < menuItemsHelp.length; i++) {
                    drawWrappedText(stringTable[menuItemsHelp[i]], 0, 35, 75 + 30 * i, 4, 1, 80, false, 0, 0, false);
                }
                for (int i = 0; i < val.length; i++) {
                    if (val[i] < 0) {
                        val[i] = 0 - val[i];
                    }
                    drawWrappedText(new StringBuffer().append(val[i]).toString(), 0, 170, 75 + 30 * i, 4, 1, 80,
                            false, 0, 0, false);
                }
                drawWrappedText(rank, 0, 175, 195, 4, 1, 80, false, 0, 0, false);
                drawWrappedText(stringTable[60], 0, 120, 30, 1, 1, 80, false, 1, 1, false);
                drawSoftKeys(null, stringTable[12]);
                if (isTapped(1048576 | 131072)) {
                    // levelIndex was already advanced, so this unlocks the next level. Clearing
                    // level index 1 sets unlockedLevels to 3, making levels 0 to 2 selectable.
                    // unlockedLevels never goes above 6.
                    if (unlockedLevels <= levelIndex && unlockedLevels < 6) {
                        unlockedLevels = levelIndex + 1;
                    }
                    roundScore += rankScore;
                    highScores[5] = roundScore;
                    rankScore = 0;
                    // After the last level the ending text follows (state 44); otherwise the iris
                    // state 36 grows and leads into the loader, state 9.
                    if (gameCompleted) {
                        gameCompleted = false;
                        onLevelEnd(mainActorId, false);
                        setGameState(44);
                        onLevelStart(0);
                        break;
                    }
                    setGameState(36);
                }
                break;
            }
            // Start prompt: the right soft key clears confirmYes, the left soft key or fire sets
            // it; both go to the title screen.
            case 35:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString(stringTable[24], 120, 140, 1 | 16);
                drawSoftKeys(stringTable[6], stringTable[7]);
                if (isTapped(65536)) {
                    confirmYes = false;
                    setGameState(26);
                    break;
                }
                if (!isTapped(131072) && !isTapped(1048576)) {
                    break;
                }
                confirmYes = true;
                setGameState(26);
                break;
            // Iris grows 6 px per frame until it reaches maxDistance, then the level loader
            // starts.
            case 36:
                stepIris(true);
                break;
            case 37:
                stepIris(false);
                drawIris();
                break;
            // Round change within a level: bars close over the scene, then the next round's map
            // and stage load without the loader screen, and state 39 opens the bars again.
            case 38:
                stepFade(true);
                drawFadeBars();
                drawIris();
                fadeDone = true;
                if (fadeDone) {
                    // unloadLevel(false) keeps the tile sheets and level sprite images; only
                    // round-specific images are swapped, by global round number.
                    unloadLevel(false);
                    unloadDayImages();
                    try {
                        loadDayImages();
                        reserveHook();
                        // loadLevelData picks the round within the level through roundInLevel;
                        // loadChunkData takes the global round number.
                        loadLevelData(levelIndex);
                        loadChunkData(totalRoundsCompleted);
                    } catch (Exception e) {
                    }
                    loadActorData();
                    // Sized after loadActorData, because actorCount comes from the new stage.
                    actorActiveShell = new short[actorCount];
                    resetLevelState();
                    updateCamera(true);
                    updateDirtyRegion(camX, camY);
                    // The bars start fully closed at 26 and open during state 39.
                    resetFade(false);
                    setGameState(39);
                }
                break;
            case 39:
                // Bars open one pixel per frame; play resumes in state 10 once they are gone.
                stepFade(false);
                drawFadeBars();
                if (fadeDone) {
                    setGameState(10);
                    if (confirmYes) {
                        onLevelStart(levelIndex + 1);
                    }
                }
                break;
            // Free-look camera: a held direction moves viewCenter by up to 18 px per frame while
            // actors keep updating; key '7' (2048) unlocks the camera and returns to play.
            case 40: {
                if (stateTicks > 18) {
                    stateTicks = 18;
                }
                int speed = stateTicks;
                if (isTapped(2048)) {
                    cameraLocked = false;
                    dirtyView = true;
                    setGameState(10);
                } else if (isHeld(4)) {
                    viewCenterX -= speed;
                } else if (isHeld(8)) {
                    viewCenterX += speed;
                } else if (isHeld(1)) {
                    viewCenterY -= speed;
                } else if (isHeld(2)) {
                    viewCenterY += speed;
                } else {
                    stateTicks = 0;
                }
                updateCamera(false);
                updateDirtyRegion(camX, camY);
                updateActors();
                drawActors(g);
                break;
            }
            // Continue prompt: the right soft key returns to the main menu, the left soft key or
            // fire reloads the current level through the loader.
            case 41: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawWrappedText("\u4f60\u60f3\u7ee7\u7eed\u5192\u9669\u5417?", 0, 120, 140, 1, 2, 80, true, 0, 0, false);
                drawSoftKeys(stringTable[41], stringTable[42]);
                if (isTapped(65536)) {
                    onLevelEnd(mainActorId, false);
                    levelIndex = 0;
                    setGameState(7);
                    onLevelStart(0);
                }
                if (isTapped(1048576 | 131072)) {
                    setupNewGame();
                    onLevelEnd(mainActorId, false);
                    setGameState(9);
                }
                break;
            }
            // Quit confirmation: the right soft key cancels back to pause when hasContinue is set,
            // otherwise to the main menu; the left soft key or fire shuts the game down.
            case 42: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawMenuFrame(g, false, false, false);
                drawWrappedText(stringTable[26].toUpperCase(), 0, 120, 160, 1, 1, 80, false, 0, 0, false);
                drawSoftKeys(stringTable[6], stringTable[7]);
                if (isTapped(65536)) {
                    if (!hasContinue) {
                        onLevelEnd(mainActorId, false);
                        setGameState(7);
                        onLevelStart(0);
                        break;
                    }
                    hasContinue = false;
                    setGameState(11);
                    break;
                }
                if (isTapped(1048576 | 131072)) {
                    shutdownGame();
                }
                break;
            }
            // Intro text scrolls up one pixel per frame; after 500 frames or a confirm key the
            // level loads, and the right soft key goes back to the main menu.
            case 43: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawWrappedText(stringTable[89], 0, 25, 160 - stateTicks, 2, 22, 100, true, 0, 0, false);
                g.setColor(0);
                g.setClip(0, 0, 240, 95);
                g.fillRect(0, 0, 240, 95);
                g.drawImage(titleImages[5], 120, 85, 17);
                g.drawImage(titleImages[12], 240 - hudRightOffset, 0, 20);
                g.drawImage(titleImages[0], 0, 0, 20);
                g.setClip(0, 264, 240, 56);
                g.fillRect(0, 264, 240, 56);
                g.drawImage(titleImages[5], 120, 284, 17);
                g.drawImage(titleImages[1], 120, 264, 17);
                drawSoftKeys(stringTable[8], stringTable[12]);
                if (stateTicks > 500 || isTapped(1048576 | 131072)) {
                    setupNewGame();
                    onLevelEnd(mainActorId, false);
                    setGameState(9);
                }
                if (isTapped(65536)) {
                    setGameState(7);
                }
                break;
            }
            // Ending text scrolls up; after 360 frames or a confirm key it returns to the main
            // menu.
            case 44: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawWrappedText(stringTable[90], 0, 25, 160 - stateTicks, 2, 22, 100, true, 0, 0, false);
                g.setColor(0);
                g.setClip(0, 0, 240, 95);
                g.fillRect(0, 0, 240, 95);
                g.drawImage(titleImages[5], 120, 85, 17);
                g.drawImage(titleImages[0], 0, 0, 20);
                g.drawImage(titleImages[12], 240 - hudRightOffset, 0, 20);
                g.setClip(0, 264, 240, 56);
                g.fillRect(0, 264, 240, 56);
                g.drawImage(titleImages[5], 120, 284, 17);
                g.drawImage(titleImages[1], 120, 264, 17);
                drawSoftKeys(null, stringTable[12]);
                if (stateTicks <= 360 && !isTapped(1048576 | 131072)) {
                    break;
                }
                onLevelEnd(mainActorId, false);
                setGameState(7);
                onLevelStart(0);
                break;
            }
            default:
                break;
        }
        // frameDrawStart held the previous frame's start time, so this is the last frame's length;
        // every 10 frames fpsValue becomes 1000 / length. Example: 80 ms gives 12.
        frameDrawStart = System.currentTimeMillis() - frameDrawStart;
        fpsFrameCount++;
        if (fpsFrameCount >= 10) {
            if (frameDrawStart != 0L) {
                fpsValue = (int) (1000L / frameDrawStart);
            }
            fpsFrameCount = 0;
        }
        int fpsColor = (12 <= fpsValue) ? 0x008800 : 0xff0000;
        frameDrawStart = System.currentTimeMillis();
        // The increment stops past maxTickCount, so stateTicks cannot overflow.
        if (stateBefore == gameState && stateTicks <= maxTickCount) {
            stateTicks++;
        }
    }

    /** Draws the menu border images; layerScreen selects the in-game overlay layout. */
    public static void drawMenuFrame(Graphics g, boolean menu, boolean length, boolean layerScreen) {
        // menu raises the top band to y 35; length selects the bottom band's layout.
        if (!layerScreen) {
            if (menu) {
                g.drawImage(titleImages[5], 120, 35, 17);
            } else {
                g.drawImage(titleImages[5], 120, 55, 17);
            }
            if (!length) {
                g.drawImage(titleImages[5], 120, 284, 17);
                g.drawImage(titleImages[1], 120, 264, 17);
            } else {
                g.drawImage(titleImages[5], 120, 265, 17);
            }
        } else {
            g.drawImage(titleImages[5], 120, 70, 17);
            g.drawImage(titleImages[1], 120, 55, 17);
            g.drawImage(titleImages[5], 120, 250, 17);
            g.drawImage(titleImages[4], 120, 286, 17);
            g.drawImage(titleImages[11], 120, 242, 17);
        }
        g.drawImage(titleImages[0], 0, 0, 20);
        g.drawImage(titleImages[12], 240 - hudRightOffset, 0, 20);
    }

    /**
     * in starts open at 0 and closes; otherwise the bars start closed at 26 and open.
     */
    public static void resetFade(boolean in) {
        if (in) {
            fadeOffset = 0;
        } else {
            fadeOffset = 26;
        }
        fadeDone = false;
    }

    public static void stepFade(boolean in) {
        // Redraws the scene on each step; fadeDone is set once the offset passes its end, at 27 or
        // -1.
        drawActors(currentGraphics);
        currentGraphics.setColor(0);
        if (in) {
            fadeOffset++;
            if (fadeOffset > 26) {
                fadeDone = true;
            }
        } else {
            fadeOffset--;
            if (fadeOffset < 0) {
                fadeDone = true;
            }
        }
    }

    /** Draws 12 horizontal bars, 26 pixels apart, fadeOffset pixels high. */
    public static void drawFadeBars() {
        // Bars start at y 0, 26, ..., 286; at height 26 together they cover rows 0 to 311.
        for (int y = 0; y < 12; y++) {
            currentGraphics.fillRect(0, y * 26, 240, fadeOffset);
        }
    }

    /**
     * Computes the iris mask around the hero, counts the finished round and
     * switches to the results screen or the next-round transition.
     */
    public static void computeFadeRadius() {
        // Works in pixels around a point 16 px above the hero's posY.
        int hx1 = ((Actor.hero.posY >> 8) - 16) << 8;
        // Distances from that point to the view's left and top edges and to x = camX + 320 and y =
        // camY + 320.
        int distLeft = Math.abs(((camX << 8) - Actor.hero.posX) >> 8);
        int distTop = Math.abs(((camY << 8) - hx1) >> 8);
        int distRight = Math.abs((((camX + 320) << 8) - Actor.hero.posX) >> 8);
        int distBottom = Math.abs((((camY + 320) << 8) - hx1) >> 8);
        maxDistance = Math.max(Math.max(distLeft, distRight), Math.max(distTop, distBottom));
        // When the point is at least 160 px from the top, the bars lie maxDistance either side of
        // that distance; otherwise they are measured from 320. The horizontal pair uses 120
        // likewise.
        if (distTop >= 160) {
            topBound = distTop - maxDistance;
            bottomBound = distTop + maxDistance;
        } else {
            topBound = 320 - maxDistance * 2;
            bottomBound = 320 + (maxDistance - distBottom);
        }
        if (distLeft >= 120) {
            leftBound = distLeft - maxDistance;
            rightBound = distLeft + maxDistance;
        } else {
            leftBound = 320 - maxDistance * 2;
            rightBound = 320 + (maxDistance - distRight);
        }
        // Both round counters advance here, before the next state loads data indexed by them.
        totalRoundsCompleted++;
        roundInLevel++;
        // Example: level 0 has 3 rounds, so finishing its third round moves to level 1 with
        // roundInLevel 0.
        if (roundInLevel >= levelRoundCounts[levelIndex]) {
            roundInLevel = 0;
            levelIndex++;
            if (levelIndex >= 6) {
                gameCompleted = true;
                levelIndex = 0;
            }
            levelCleared = true;
            // From here levelStartMillis holds the level's play time in ms, which the results
            // screen turns into the time score.
            levelStartMillis = System.currentTimeMillis() - levelStartMillis;
        } else {
            levelCleared = false;
        }
        // A cleared level goes to the results screen with the iris at 0; a round change goes to
        // state 38 with the iris at maxDistance.
        if (levelCleared) {
            setGameState(31);
            shrinkRadius = 0;
        } else {
            setGameState(38);
            shrinkRadius = maxDistance;
        }
    }

    public void stepIris(boolean in) {
        if (in) {
            // Growing ends once the radius reaches maxDistance and the loader starts; shrinking
            // ends at 0 and play resumes. The radius still moves by 6 on the ending frame.
            if (maxDistance <= shrinkRadius) {
                System.gc();
                setGameState(9);
            }
            shrinkRadius += 6;
        } else {
            if (shrinkRadius <= 0) {
                setGameState(10);
            }
            shrinkRadius -= 6;
        }
    }

    public void drawIris() {
        // Four black bars, each shrinkRadius thick, are laid over a freshly drawn scene at
        // leftBound, rightBound, topBound and bottomBound.
        drawActors(currentGraphics);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(leftBound, 0, shrinkRadius, 320);
        currentGraphics.fillRect(rightBound - shrinkRadius, 0, shrinkRadius, 320);
        currentGraphics.fillRect(0, topBound, 320, shrinkRadius);
        currentGraphics.fillRect(0, bottomBound - shrinkRadius, 320, shrinkRadius);
    }

    /**
     * Draws text as up to lineCount lines, starting at character start.
     * Lines end at '|' when splitOnBar is set, else are wrapped at a space
     * within lineLength characters. Returns true when y ended above the screen.
     */
    public static boolean drawWrappedText(String text, int start, int anchorX, int anchorY, int align,
            int lineCount, int lineLength, boolean splitOnBar, int style, int colorIndex, boolean bitmapFont) {
        textStyle = style;
        currentGraphics.setClip(0, 0, 240, 320);
        // Bitmap font: colorIndex 1 picks /bf.png, anything else /f.png, swapped in as the image
        // of sprite 15.
        if (bitmapFont) {
            if (colorIndex == 1) {
                spriteFrames[15].image = fontImages[1];
            } else {
                spriteFrames[15].image = fontImages[0];
            }
            activeSprite = spriteFrames[15];
            textUsesFont = false;
        } else {
            if (textStyle == 0) {
                currentFont = smallFont;
            } else {
                currentFont = defaultFont;
            }
            // System font: colorIndex 0 draws white, anything else red.
            if (colorIndex == 0) {
                currentGraphics.setColor(0xffffff);
            } else {
                currentGraphics.setColor(0xff0000);
            }
            textUsesFont = true;
        }
        // The font is set in bitmap mode too, but only system-font text uses it.
        currentGraphics.setFont(currentFont);
        int pos = start;
        int length = text.length();
        for (; lineCount > 0; lineCount--) {
            if (splitOnBar) {
                // Bar mode: the line runs to the next '|', which is skipped after the line is
                // drawn.
                while (pos < length && text.charAt(pos) != '|') {
                    pos++;
                }
            } else {
                // Wrap mode: jump lineLength ahead, then back up to the last space and keep it on
                // this line. Example: "ab cd ef" with lineLength 4 goes to 4, backs up to the
                // space at 2 and breaks at 3, drawing "ab ".
                pos += lineLength;
                if (pos < length) {
                    while (pos > start && text.charAt(pos) != ' ') {
                        pos--;
                    }
                    if (pos > start) {
                        pos++;
                    }
                } else {
                    pos = length;
                }
            }
            // A line below the screen stops drawing and returns false; a line at or above y 0 is
            // not drawn but still consumed, which lets scrolling text begin above the screen.
            if (anchorY > 320) {
                return false;
            }
            if (anchorY > 0) {
                drawTextLine(text, start, pos, anchorX, anchorY, align);
            }
            if (pos == length) {
                textLineEnd = -1;
                return anchorY < 0;
            }
            // Line height is 13 px for the bitmap font and 18 px for the system font.
            if (bitmapFont) {
                anchorY += 13;
            } else {
                anchorY += 18;
            }
            if (splitOnBar) {
                pos++;
            }
            start = pos;
        }
        textLineEnd = start;
        return anchorY < 0;
    }

    /**
     * Draws text[start, end) at (x, y). align 8 = right, 1 = centered.
     * The bitmap font maps a-z, A-Z, 0-9 and the glyphs of the charset string.
     */
    public static void drawTextLine(String text, int start, int end, int x, int y, int align) {
        // Two passes: the first maps characters to glyphs and sums the width for alignment, the
        // second draws with the same advances.
        int drawX = x;
        int glyph = 0;
        int width = 0;
        for (int i = start; i < end; i++) {
            try {
                glyphMissing[i] = false;
                char c = text.charAt(i);
                if (!textUsesFont) {
                    // Glyph layout: a-z are 0-25, A-Z 26-51, 0-9 52-61, and other characters take
                    // their position in the charset string.
                    if (c >= 'a' && c <= 'z') {
                        glyph = c - 'a';
                    } else if (c >= 'A' && c <= 'Z') {
                        glyph = c - 'A' + 26;
                    } else if (c >= '0' && c <= '9') {
                        glyph = c - '0' + 52;
                    } else {
                        glyph = "\u7ee7\u7eed\u6e38\u620f\u65b0\u7684\u5192\u9669\u8bbe\u7f6e\u64cd\u4f5c\u5e2e\u52a9\u6392\u884c\u699c\u5173\u4e8e\u9000\u51fa\u4e3b\u83dc\u5355\u58f0\u97f3\u5f00\u5173\u8fde\u51fb"
                                .indexOf(c);
                    }
                    // Glyph 0 is flagged so the draw pass still draws it, since its ID equals the
                    // style base that is otherwise skipped; unknown characters, a space included,
                    // become 0 unflagged and leave a gap as wide as glyph 0.
                    if (glyph == 0) {
                        glyphMissing[i] = true;
                    } else if (glyph < 0) {
                        glyph = 0;
                    }
                    glyphIndices[i - start] = (short) (glyph + textStyle * glyphSetSize);
                }
                // Left alignment (4) needs no width, so the sum is skipped.
                if (glyph >= 0 && align != 4) {
                    if (textUsesFont) {
                        width += currentFont.charWidth(c) - 1;
                    } else {
                        // Entry 3 of each 4-entry region record is the glyph advance; 1 px of
                        // spacing follows each glyph.
                        width += activeSprite.regions[(glyph + textStyle * glyphSetSize) * 4 + 3];
                    }
                    // Adds 1 px of spacing after each character.
                    width++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        textWidth = width;
        // Example: centred text 60 px wide at x 120 starts at x 90.
        if (align == 8) {
            drawX = x - width;
        } else if (align == 1) {
            drawX = x - width / 2;
        }
        if (!textUsesFont) {
            for (int i = start; i < end; i++) {
                short shapeId = glyphIndices[i - start];
                if (shapeId != textStyle * glyphSetSize || glyphMissing[i]) {
                    activeSprite.drawSprite(0, shapeId, drawX, y, false, false);
                }
                if (shapeId >= 0) {
                    drawX += activeSprite.regions[shapeId * 4 + 3];
                    drawX++;
                }
            }
            return;
        }
        // The system font draws the whole substring in one call at the computed left edge.
        currentGraphics.setFont(currentFont);
        currentGraphics.drawString(text.substring(start, end), drawX, y, 20);
    }

    public void drawLoadingBar(Graphics g) {
        // Anchor 24 is RIGHT | TOP, so the two bar images meet at x 120; the red fill grows from x
        // 65 by loadProgress pixels.
        g.drawImage(titleImages[7], 120, 275, 24);
        g.drawImage(titleImages[13], 120, 275, 20);
        g.setColor(0xff0000);
        g.fillRect(65, 283, loadProgress, 3);
        drawWrappedText(stringTable[menuItemsLevel[levelIndex]], 0, 120, 36, 1, 1, 80, false, 1, 0, false);
    }

    /** Level selection; only levels below unlockedLevels can be chosen. */
    public void drawMainMenu(Graphics g) {
        // Every row is drawn red (colorIndex 1), then the selected row is drawn again in white
        // over it.
        for (int i = 0; i < menuCount; i++) {
            drawWrappedText(stringTable[menuItemsLevel[i]], 0, 120, 70 + i * 35, 1, 1, 80, false, 1, 1, false);
        }
        drawWrappedText(stringTable[menuItemsLevel[menuIndex]], 0, 120, 70 + menuIndex * 35, 1, 1, 80, false, 1, 0,
                false);
        drawSoftKeys(stringTable[8], stringTable[9]);
        // Only unlocked levels, 0 to unlockedLevels - 1, can be selected.
        navigateMenu(unlockedLevels);
        // A confirm key loads the chosen level through the loader, state 9.
        if (isTapped(1048576 | 131072 | 512)) {
            levelIndex = menuIndex;
            onLevelEnd(mainActorId, false);
            setGameState(9);
        }
        if (isTapped(65536)) {
            setGameState(7);
        }
    }

    public void drawSoftKeys(String left, String right) {
        // The first string is drawn right-aligned at the right edge, the second left-aligned at x
        // 2, both one default-font line above the bottom.
        if (left != null) {
            drawWrappedText(left.toUpperCase(), 0, 238, 320 - Font.getDefaultFont().getHeight(), 8, 1, 80, false, 0,
                    0, false);
        }
        if (right != null) {
            drawWrappedText(right.toUpperCase(), 0, 2, 320 - Font.getDefaultFont().getHeight(), 4, 1, 80, false, 0,
                    0, false);
        }
    }

    public void drawMenuList(Graphics g, int[] items, int selectedIndex, int x, int y, int anchor, int color) {
        // The layout depends on gameState rather than the arguments: main menu, options, pause and
        // other states each draw differently.
        if (gameState != 11) {
            if (gameState == 7) {
                g.setColor(color);
                // The loop runs menuItemsMain.length times, so items must have at least that many
                // entries in this state.
                for (int i = 0; i < menuItemsMain.length; i++) {
                    drawWrappedText(stringTable[items[i]], 0, x, y + i * menuSpacing, 1, 1, 80, false, 0, 1, true);
                }
                drawWrappedText(stringTable[items[selectedIndex]], 0, x, y + selectedIndex * menuSpacing, 1, 1, 80,
                        false, 0, 0, true);
                return;
            }
            if (gameState == 27) {
                for (int i = 0; i < items.length; i++) {
                    drawWrappedText(stringTable[items[i]].toUpperCase(), 0, x, y + i * menuSpacing, 1, 1, 80, false,
                            0, 1, true);
                }
                drawWrappedText(stringTable[items[selectedIndex]].toUpperCase(), 0, x,
                        y + selectedIndex * menuSpacing, 1, 1, 80, false, 0, 0, true);
                return;
            }
            // Other states, such as the toggle screen: each item, and on the first row the
            // confirmYes value at x + 60, then the selected item drawn again in white.
            for (int i = 0; i < items.length; i++) {
                drawWrappedText(stringTable[items[i]].toUpperCase(), 0, x, y + i * menuSpacing, 1, 1, 80, false, 0,
                        1, true);
                drawWrappedText((confirmYes ? stringTable[4] : stringTable[5]).toUpperCase(), 0, x + 60, y, 1, 1, 80,
                        false, 0, 1, true);
            }
            drawWrappedText(stringTable[items[selectedIndex]].toUpperCase(), 0, x, y + selectedIndex * menuSpacing,
                    1, 1, 80, false, 0, 0, true);
            drawWrappedText((confirmYes ? stringTable[4] : stringTable[5]).toUpperCase(), 0, x + 60, y, 1, 1, 80,
                    false, 0, 0, true);
            return;
        }
        // Pause: cross-hatch over the scene, black bands and the overlay frame, then only the
        // selected item.
        drawStripes(g, 2, 0x808080);
        g.setColor(0);
        g.fillRect(0, 0, 240, 70);
        g.fillRect(0, 250, 240, 70);
        drawMenuFrame(g, false, false, true);
        g.setColor(color);
        drawWrappedText(stringTable[items[selectedIndex]], 0, x, y, 1, 1, 80, false, 0, 0, true);
    }

    /** Draws a diagonal cross-hatch over the screen. */
    public void drawStripes(Graphics g, int width, int color) {
        g.setColor(color);
        // Square side is the larger screen size, 320; lines every width pixels from two corners in
        // both directions form the cross-hatch.
        int size = Math.max(320, 240);
        int x1 = 0;
        int y1 = 0;
        int x2 = size;
        int y2 = size;
        int x3 = size;
        int y3 = 0;
        int x4 = 0;
        int y4 = size;
        for (int i = 0; i < size; i += width) {
            g.drawLine(x1 + i, y1, x2, y2 - i);
            g.drawLine(x1, y1 + i, x2 - i, y2);
            g.drawLine(x3 - i, y3, x4, y4 - i);
            g.drawLine(x3, y3 + i, x4 + i, y4);
        }
    }

    /** Moves the menu selection up or down, wrapping around. */
    public boolean navigateMenu(int ceiling) {
        // Up from the first row wraps to the last; with a ceiling of 0 the index becomes 0.
        if (isTapped(1)) {
            menuIndex--;
            if (menuIndex < 0) {
                if (ceiling < 1) {
                    menuIndex = ceiling;
                } else {
                    menuIndex = ceiling - 1;
                }
            }
            return true;
        }
        // Down from the last row wraps to 0; the result tells whether the selection moved.
        if (isTapped(2)) {
            menuIndex++;
            if (menuIndex >= ceiling) {
                menuIndex = 0;
            }
            return true;
        }
        return false;
    }

    /** Runs the action of the selected menu item; the right soft key returns to returnState. */
    public void handleMenuSelect(int value) {
        // value is the string-table index of the selected item, so each item ID maps to one action
        // below.
        if (isTapped(1048576 | 131072 | 512)) {
            switch (value) {
                // Resume play.
                case 16:
                    onLevelEnd(mainActorId, true);
                    setGameState(10);
                    onLevelStart(mainActorId);
                    break;
                case 18:
                    setGameState(27);
                    break;
                // Restart the current level through the loader.
                case 19:
                    onLevelEnd(mainActorId, false);
                    setGameState(9);
                    break;
                // Quit to the main menu, dropping all level resources.
                case 20:
                    unloadLevel(true);
                    levelIndex = 0;
                    setGameState(7);
                    onLevelStart(0);
                    break;
                case 21:
                    setGameState(42);
                    break;
                // New game: resets stats and opens the level menu.
                case 44:
                    setupNewGame();
                    returnState = gameState;
                    setGameState(8);
                    break;
                // Stats are reset, then the intro text plays before the first level loads.
                case 45:
                    setupNewGame();
                    setGameState(43);
                    break;
                case 46:
                    returnState = 7;
                    setGameState(27);
                    break;
                case 47:
                    setGameState(28);
                    break;
                case 48:
                    setGameState(6);
                    break;
                case 49:
                    setGameState(42);
                    break;
                case 50:
                    setGameState(29);
                    break;
                case 51:
                    setGameState(30);
                    break;
                case 52:
                    returnState = gameState;
                    setGameState(18);
                    break;
                default:
                    break;
            }
        }
        // The right soft key leaves to returnState; from pause with confirmYes set, onLevelStart
        // runs first.
        if (isTapped(65536)) {
            if (gameState == 11 && confirmYes) {
                onLevelStart(mainActorId);
            }
            setGameState(returnState);
        }
    }

    // -----------------------------------------------------------------------
    // Key input
    // -----------------------------------------------------------------------

    public static void resetKeyQueue() {
        // Also clears keyVirtualState, so keys held at the time read as released until pressed
        // again.
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysTapped = 0;
        keyPendingLast = 0;
        keyTapTimer = 0;
        keyVirtualState = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    /** Appends a key state to the ring buffer; returns false when it is full. */
    public static boolean enqueueKey(int v) {
        // Example: tail 5 and head 0 is full, since (5 + 1) % 6 == 0; the new state is dropped.
        if ((keyQueueTail + 1) % 6 == keyQueueHead) {
            return false;
        }
        keyQueue[keyQueueTail] = v;
        keyQueueTail = (keyQueueTail + 1) % 6;
        return true;
    }

    /** Takes the oldest queued key state, or the current one when the queue is empty. */
    public static int dequeueKey() {
        // When empty, the live state is returned, so held keys keep reading as held between
        // events.
        if (keyQueueTail == keyQueueHead) {
            return keyVirtualState;
        }
        int value = keyQueue[keyQueueHead];
        keyQueueHead = (keyQueueHead + 1) % 6;
        return value;
    }

    /** Reads the next key state and computes pressed, released and double-tapped keys. */
    public static void pollKeys() {
        int s = dequeueKey();
        // Edges against the previous poll. Example: held 0001 and new state 0101 give pressed 0100
        // and released 0000.
        keysPressed = ~keysHeld & s;
        keysReleased = keysHeld & ~s;
        keysHeld = s;
        keyTapTimer++;
        if (keysPressed != 0) {
            // A second press of the same bits within 3 polls of the first sets keysTapped; any
            // other press starts a new candidate.
            if (keyPendingLast != 0 && keyTapTimer < 4 && keyPendingLast == keysPressed) {
                keysTapped = keysPressed;
                keyPendingLast = 0;
            } else {
                keyTapTimer = 0;
                keysTapped = 0;
                keyPendingLast = keysPressed;
            }
        } else if (keysTapped != 0) {
            keysTapped = 0;
        }
    }

    public static boolean isHeld(int keyFlag) {
        return (keysHeld & keyFlag) != 0;
    }

    public static boolean anyKeyPressed() {
        return keysPressed != 0;
    }

    /**
     * Tests keysPressed, so it is true only on the frame a key goes down.
     */
    public static boolean isTapped(int keyFlag) {
        return (keysPressed & keyFlag) != 0;
    }

    public static void releaseKey(int keyFlag) {
        // Drops a key from the live state as if released and queues the result like a real event.
        keyVirtualState &= ~keyFlag;
        enqueueKey(keyVirtualState);
    }

    public void keyPressed(int keyCode) {
        // Runs on the system event thread; it only updates keyVirtualState and queues a snapshot,
        // which paint() reads, so two presses between frames are both seen while the queue has
        // room.
        keyVirtualState |= mapKeyToButton(keyCode);
        enqueueKey(keyVirtualState);
    }

    public void keyReleased(int keyCode) {
        keyVirtualState &= ~mapKeyToButton(keyCode);
        enqueueKey(keyVirtualState);
    }

    /** Maps a key code to the game's key bit. */
    public static int mapKeyToButton(int keyCode) {
        // Platform codes and digit keys share bits: -7/'#' right soft, -6/'*' left soft, -5/'5'
        // fire, and -1/'2', -2/'8', -3/'4', -4/'6' up, down, left, right. Unknown keys map to 0
        // and change nothing.
        switch (keyCode) {
            case -7:
            case 35:
                return 65536;
            case -6:
            case 42:
                return 131072;
            case -5:
            case 53:
                return 1048576;
            case -4:
            case 54:
                return 8;
            case -3:
            case 52:
                return 4;
            case -2:
            case 56:
                return 2;
            case -1:
            case 50:
                return 1;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 128;
            case 55:
                return 2048;
            case 57:
                return 8192;
            default:
                return 0;
        }
    }

    // -----------------------------------------------------------------------
    // Level loading
    // -----------------------------------------------------------------------

    /** Loads the three map layers of round roundInLevel from "/l" + index. */
    public static void loadLevelData(int index) throws Exception {
        // Entry roundInLevel of "/l" + index, sized from the offset table that openChunkStream has
        // just read.
        DataInputStream stream = openChunkStream("/l" + index, roundInLevel);
        int size = levelDataSize(roundInLevel);
        byte[] levelData = new byte[size];
        stream.readFully(levelData, 0, size);
        stream.close();
        stream = null;
        System.gc();
        int i = 0;
        // Layout: one count byte, then per layer width and height as big-endian shorts, two
        // sheet-size bytes, and width * height tile bytes.
        byte layerTotal = levelData[i];
        i++;
        mapLayers = new byte[3][];
        mapWidths = new int[3];
        mapHeights = new int[3];
        mapPixelWidths = new int[3];
        mapPixelHeights = new int[3];
        for (int j = 0; j < 3; j++) {
            mapWidths[j] = readShortAt(levelData, i);
            i += 2;
            mapHeights[j] = readShortAt(levelData, i);
            i += 2;
            mapPixelWidths[j] = mapWidths[j] * 16;
            mapPixelHeights[j] = mapHeights[j] * 16;
            byte sheetW = levelData[i];
            i++;
            byte sheetH = levelData[i];
            i++;
            mapLayers[j] = new byte[mapWidths[j] * mapHeights[j]];
            copyBytes(levelData, i, mapLayers[j]);
            i += mapLayers[j].length;
        }
        levelData = null;
        System.gc();
    }

    private static void loadChunkData(int index) throws Exception {
        // Entry index of "/c" is the global round; its bytes are kept whole in stageData for
        // loadActorData.
        DataInputStream stream = openChunkStream("/c", index);
        int size = levelDataSize(index);
        stageData = new byte[size];
        stream.readFully(stageData, 0, size);
        stream.close();
        stream = null;
        System.gc();
    }

    /** Parses the actor records of stageData, then the chunk table behind them. */
    public static void loadActorData() {
        // Record layout: a 2-byte length, flags at +4 (4 bytes) and bounds left, top, right,
        // bottom at +14 to +21; the next record starts 6 + length bytes later.
        actorCount = readUnsignedAt(stageData, 0, 2, true);
        stageOffsets = new int[actorCount];
        int i = 2;
        actorBounds = new short[actorCount * 4];
        actorFlags = new int[actorCount];
        for (int j = 0; j < actorCount; j++) {
            stageOffsets[j] = i;
            // Casting to short keeps only the low 16 bits of the flag word, sign-extended.
            actorFlags[j] = (short) readUnsignedAt(stageData, i + 4, 4, true);
            actorBounds[j * 4] = (short) readUnsignedAt(stageData, i + 14, 2, true);
            actorBounds[j * 4 + 1] = (short) readUnsignedAt(stageData, i + 16, 2, true);
            actorBounds[j * 4 + 2] = (short) readUnsignedAt(stageData, i + 18, 2, true);
            actorBounds[j * 4 + 3] = (short) readUnsignedAt(stageData, i + 20, 2, true);
            i += 6 + readUnsignedAt(stageData, i, 2, true);
        }
        // The chunk table starts right after the last actor record.
        loadChunkTable(i);
    }

    public static byte readByteAt(byte[] bytes, int offset) {
        return bytes[offset];
    }

    public static byte[] copyBytes(byte[] bytes, int from, byte[] to) {
        System.arraycopy(bytes, from, to, 0, to.length);
        return to;
    }

    /**
     * Big-endian signed: bytes 0x01 0x2C give 300.
     */
    public static short readShortAt(byte[] bytes, int offset) {
        return (short) ((bytes[offset] << 8) + (bytes[offset + 1] & 0xff));
    }

    /** Reads the chunk table: per chunk its duration and the path data of its actors. */
    public static void loadChunkTable(int offset) {
        int j = offset;
        // The chunk count is a signed byte; zero returns before allocating, leaving the chunk
        // arrays as they were.
        chunkCount = readByteAt(stageData, j);
        if (chunkCount == 0) {
            return;
        }
        j++;
        chunkTimes = new short[chunkCount];
        chunkActorCounts = new byte[chunkCount];
        chunkActorIds = new short[chunkCount][];
        chunkActorData = new byte[chunkCount][][];
        for (int i = 0; i < chunkCount; i++) {
            // Per chunk: a duration short and an actor-count byte, then per actor an ID short, a
            // point-count byte and 8 bytes per point.
            chunkTimes[i] = readShortAt(stageData, j);
            j += 2;
            byte entries = readByteAt(stageData, j);
            j++;
            chunkActorCounts[i] = entries;
            chunkActorIds[i] = new short[entries];
            chunkActorData[i] = new byte[entries][];
            for (int k = 0; k < entries; k++) {
                chunkActorIds[i][k] = readShortAt(stageData, j);
                j += 2;
                byte elementCount = readByteAt(stageData, j);
                j++;
                // Example: 3 points give a 24-byte array.
                chunkActorData[i][k] = new byte[elementCount * 8];
                copyBytes(stageData, j, chunkActorData[i][k]);
                j += chunkActorData[i][k].length;
            }
        }
    }

    /** Opens a packed resource and skips to entry index using its offset table. */
    public static DataInputStream openChunkStream(String path, int index) throws Exception {
        // Header: an entry count, then one 4-byte end offset per entry; entry i starts where entry
        // i - 1 ends, counted from the end of the table.
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        resourceCount = stream.readUnsignedShort();
        resourceIndexTable = new byte[resourceCount * 4];
        stream.readFully(resourceIndexTable, 0, resourceCount * 4);
        int offset = 0;
        // Entry 0 starts right after the table.
        if (index > 0) {
            offset = readUnsignedAt(resourceIndexTable, (index - 1) * 4, 4, true);
        }
        stream.skip(offset);
        return stream;
    }

    /** Loads all strings from "/s". */
    public static void loadStringTable() {
        try {
            // A count followed by UTF strings; an error leaves the table unchanged or partly
            // filled, depending on when it happens.
            String path = "/s";
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            int stringCount = stream.readUnsignedShort();
            stringTable = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                stringTable[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the level step by step, one step per call; loadProgress counts
     * the steps. Returns loadProgress.
     */
    public int advanceLoading() {
        try {
            // Each call does one step and returns; state 9 calls it once per frame so the bar can
            // advance, and most steps only move the counter.
            if (loadProgress < 1) {
                unloadLevel(true);
                TraceLog.traceScope(new StringBuffer("--------------- Start loading Level ").append(levelIndex + 1)
                        .append(" -------------------").toString(), true);
                loadProgress = 1;
            } else if (loadProgress < 2) {
                TraceLog.traceScope("Start loading level specified animations GFX data", true);
                loadProgress = 2;
            } else if (loadProgress < 3) {
                loadProgress++;
            } else if (loadProgress < 5) {
                // Two tile sheets per level at levelSheetPaths[levelIndex * 2] and [levelIndex * 2
                // + 1]; columns = width / 16.
                if (layerScreens == null && tileSheets == null) {
                    tileSheets = new Image[2];
                    tileSetCols = new int[2];
                    tileSheets[0] = Image.createImage(levelSheetPaths[levelIndex * 2]);
                    tileSetCols[0] = tileSheets[0].getWidth() / 16;
                    tileSheets[1] = Image.createImage(levelSheetPaths[levelIndex * 2 + 1]);
                    tileSetCols[1] = tileSheets[1].getWidth() / 16;
                }
                loadLevelSpriteSet(levelIndex);
                TraceLog.traceScope("End loading level specified animations GFX data", false);
                loadProgress = 5;
            } else if (loadProgress < 20) {
                loadProgress++;
            } else if (loadProgress < 21) {
                loadProgress = 21;
            } else if (loadProgress < 39) {
                loadProgress++;
            } else if (loadProgress < 40) {
                loadProgress++;
            } else if (loadProgress < 45) {
                // The global round of this level's first round is the sum of the round counts of
                // earlier levels. Example: levelIndex 2 gives 3 + 3 = 6.
                totalRoundsCompleted = 0;
                roundInLevel = 0;
                for (int i = 0; i < levelRoundCounts.length; i++) {
                    if (i < levelIndex) {
                        totalRoundsCompleted += levelRoundCounts[i];
                    }
                }
                // Each load opens its resource and reads the entry size before the next load
                // replaces the shared offset table.
                loadLevelData(levelIndex);
                loadChunkData(totalRoundsCompleted);
                loadActorData();
                loadProgress = 45;
            } else if (loadProgress < 50) {
                actorActiveShell = new short[actorCount];
                initLevelTiming();
                loadProgress = 50;
            } else if (loadProgress < 60) {
                loadProgress = 68;
            } else if (loadProgress == 68) {
                // Final step: resets the level, enters gameplay and records the start time used by
                // the rank score.
                resetLevelState();
                heroActor = null;
                onLevelPrep(levelIndex + 1);
                setGameState(10);
                if (confirmYes) {
                    onLevelStart(levelIndex + 1);
                }
                levelStartMillis = System.currentTimeMillis();
                TraceLog.traceScope("--------------- End loading Level -------------------", false);
                System.out.println("------------good playsound-------------");
                System.gc();
            }
            TraceLog.traceLine(new StringBuffer("loading level ").append(loadProgress).append("%, : ").toString());
        } catch (Exception e) {
            // Errors are reported and loadProgress stays put, so the next frame retries the same
            // step.
            TraceLog.traceException(e);
        }
        return loadProgress;
    }

    public static void initLevelTiming() {
        int len = 0;
        int iOffset = 2;
    }

    public static void reserveHook() {}

    /** Loads the sprite images needed from the given round on. */
    public static void loadDayImages() {
        try {
            // Keyed by the global round number; state 38 calls it after computeFadeRadius advanced
            // that number.
            switch (totalRoundsCompleted) {
                case 1:
                    tileImages[3] = Image.createImage(imagePaths[3]); // hh.png
                    break;
                case 4:
                    tileImages[4] = Image.createImage(imagePaths[4]); // wr.png
                    tileImages[7] = Image.createImage(imagePaths[7]); // ma.png
                    break;
                case 5:
                    tileImages[9] = Image.createImage(imagePaths[9]); // st2.png
                    break;
                case 7:
                    tileImages[4] = Image.createImage(imagePaths[4]); // wr.png
                    tileImages[7] = Image.createImage(imagePaths[7]); // ma.png
                    break;
                case 9:
                    tileImages[5] = Image.createImage(imagePaths[5]); // fa.png
                    break;
                case 10:
                    tileImages[4] = Image.createImage(imagePaths[4]); // wr.png
                    break;
                case 12:
                    tileImages[4] = Image.createImage(imagePaths[4]); // wr.png
                    tileImages[6] = Image.createImage(imagePaths[6]); // so.png
                    break;
                case 13:
                    tileImages[5] = Image.createImage(imagePaths[5]); // fa.png
                    break;
                case 15:
                    tileImages[6] = Image.createImage(imagePaths[6]); // so.png
                    tileImages[13] = Image.createImage(imagePaths[13]); // ro.png
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
        }
    }

    /** Frees the sprite images no longer needed from the given round on. */
    public static void unloadDayImages() {
        // Runs just before loadDayImages for the same round number.
        switch (totalRoundsCompleted) {
            case 1:
                tileImages[4] = null;
                break;
            case 4:
                tileImages[3] = null;
                tileImages[5] = null;
                break;
            case 7:
                tileImages[1] = null;
                tileImages[3] = null;
                break;
            case 9:
                tileImages[3] = null;
                tileImages[6] = null;
                break;
            case 12:
                tileImages[3] = null;
                tileImages[7] = null;
                break;
            case 13:
                tileImages[6] = null;
                break;
            case 15:
                tileImages[3] = null;
                tileImages[4] = null;
                break;
            default:
                break;
        }
        System.gc();
    }

    /** Frees the level data; complete also frees the tile sheets and sprite images. */
    public static void unloadLevel(boolean complete) {
        if (logoImage2007 != null) {
            logoImage2007 = null;
        }
        if (logoImage != null) {
            logoImage = null;
        }
        actorFlags = null;
        actorActiveShell = null;
        chunkTimes = null;
        chunkActorCounts = null;
        chunkActorIds = null;
        chunkActorData = null;
        currentChunk = -1;
        chunkStep = -1;
        cameraActorShell = -1;
        chunkActive = false;
        // Returns every shell to the free list.
        resetActorList();
        clearMapData();
        // complete also drops the sheets, so advanceLoading creates the next level's sheets, which
        // it does only while tileSheets is null.
        if (complete) {
            for (int i = loadedLevelCount - 1; i >= 0; i--) {
                tileSheets[i] = null;
            }
            tileSheets = null;
            for (int i = 0; i < spriteLayers.length; i++) {
                tileImages[i] = null;
            }
        }
        stageData = null;
        mapLayers = null;
        mapWidths = null;
        mapHeights = null;
        mapPixelWidths = null;
        mapPixelHeights = null;
        TraceLog.traceMemory("unloadlevel ");
        System.gc();
    }

    /** Loads the sprite images shared by all levels and those of the current level. */
    private static void loadLevelSpriteSet(int level) {
        try {
            // Four images are loaded for every level; the switch adds the level's own ones.
            tileImages[0] = Image.createImage(imagePaths[0]); // ra.png
            tileImages[2] = Image.createImage(imagePaths[2]); // tr.png
            tileImages[8] = Image.createImage(imagePaths[8]); // or.png
            tileImages[15] = Image.createImage(imagePaths[15]); // or_01.png
            switch (levelIndex) {
                case 0:
                    tileImages[1] = Image.createImage(imagePaths[1]); // st.png
                    tileImages[4] = Image.createImage(imagePaths[4]); // wr.png
                    break;
                case 1:
                    tileImages[3] = Image.createImage(imagePaths[3]); // hh.png
                    tileImages[5] = Image.createImage(imagePaths[5]); // fa.png
                    break;
                case 2:
                    tileImages[1] = Image.createImage(imagePaths[1]); // st.png
                    tileImages[3] = Image.createImage(imagePaths[3]); // hh.png
                    tileImages[11] = Image.createImage(imagePaths[11]); // st3.png
                    break;
                case 3:
                    tileImages[3] = Image.createImage(imagePaths[3]); // hh.png
                    tileImages[6] = Image.createImage(imagePaths[6]); // so.png
                    tileImages[12] = Image.createImage(imagePaths[12]); // st4.png
                    break;
                case 4:
                    tileImages[3] = Image.createImage(imagePaths[3]); // hh.png
                    tileImages[7] = Image.createImage(imagePaths[7]); // ma.png
                    tileImages[10] = Image.createImage(imagePaths[10]); // st5.png
                    break;
                case 5:
                    tileImages[3] = Image.createImage(imagePaths[3]); // hh.png
                    tileImages[4] = Image.createImage(imagePaths[4]); // wr.png
                    tileImages[14] = Image.createImage(imagePaths[14]); // rock.png
                    break;
                default:
                    break;
            }
            TraceLog.traceMemory(new StringBuffer("loadGli : ").append(level).toString());
        } catch (IOException e) {
        }
    }

    public static void onLevelPrep(int levelIndex) {}

    /** Reads len bytes big-endian as an unsigned value. */
    public static int readUnsignedAt(byte[] data, int index, int len, boolean signed) {
        // Example: bytes 00 00 01 00 with len 4 give 256; with len 4 and the top bit set the int
        // result is negative.
        int v = 0;
        for (int i = 0; i < len; i++) {
            v = v << 8 | data[index + i] & 0xff;
        }
        return v;
    }

    public static short combineShort(byte msb, byte lsb) {
        // Same as readShortAt for two given bytes: 0xFF, 0xF6 give -10.
        return (short) (msb << 8 | lsb & 0xff);
    }

    /** Size of entry i of the last opened resource, from its offset table. */
    public static int levelDataSize(int i) {
        // Example: end offsets 100 and 250 give entry 1 a size of 150.
        int start = 0;
        if (i > 0) {
            start = readUnsignedAt(resourceIndexTable, (i - 1) * 4, 4, true);
        }
        return readUnsignedAt(resourceIndexTable, i * 4, 4, true) - start;
    }

    /** Rects are {left, top, right, bottom}; a rect of zero width never overlaps. */
    public static boolean rectsOverlap(short[] rect1, short[] rect2) {
        // Touching edges do not count as overlap, because the comparisons are strict.
        if (rect1[0] == rect1[2] || rect2[0] == rect2[2]) {
            return false;
        }
        return rect1[0] < rect2[2] && rect1[2] > rect2[0] && rect1[1] < rect2[3] && rect1[3] > rect2[1];
    }

    public static void moveRect(short[] rect, int x, int y) {
        rect[0] += x;
        rect[2] += x;
        rect[1] += y;
        rect[3] += y;
    }

    /** Returns a random value in [min, max]. */
    public static int randomRange(int min, int max) {
        // Example: min 3 and max 5 give |n| % 3 + 3, that is 3, 4 or 5.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static byte readSignedByte(DataInputStream in) throws Exception {
        return in.readByte();
    }

    public static byte readUnsignedByte(DataInputStream in) throws Exception {
        return (byte) (in.readByte() & 0xff);
    }

    public static int readUnsignedShort(DataInputStream in) throws Exception {
        // Big-endian, like DataInputStream.readUnsignedShort.
        return (in.readByte() & 0xff) << 8 | in.readByte() & 0xff;
    }

    public static short readShort(DataInputStream in) throws Exception {
        return (short) (in.readByte() << 8 | in.readByte() & 0xff);
    }

    public static int readInt(DataInputStream in) throws Exception {
        return (in.readByte() & 0xff) << 24 | (in.readByte() & 0xff) << 16 | (in.readByte() & 0xff) << 8
                | in.readByte() & 0xff;
    }

    /** Reads len bytes into out at offset; returns -1 on bad arguments or a read error. */
    public static int readBytesInto(DataInputStream in, byte[] out, int offset, int len) throws Exception {
        // Stops at the first failed read and returns -1, with the earlier bytes already written.
        if (out == null) {
            return -1;
        }
        if (offset + len > out.length) {
            return -1;
        }
        int i = 0;
        while (i < len) {
            try {
                out[offset + i] = in.readByte();
                i++;
            } catch (Exception e) {
                return -1;
            }
        }
        return i;
    }

    /**
     * Draws the region (sx, sy, w, h) of img at (x, y), flipped as imageFlags
     * says, by drawing the whole image clipped by the caller.
     */
    public static void drawFlippedImage(DirectGraphics g, Image img, int sx, int sy, int w, int h, int imageFlags,
            int x, int y, int anchorFlags, Graphics g2) {
        boolean hflipIn;
        boolean vflipIn;
        // SpriteData.clipped selects the flag encoding: bit 1 horizontal and bit 0 vertical,
        // otherwise the DirectGraphics flip constants.
        if (SpriteData.clipped) {
            hflipIn = (imageFlags & 2) != 0;
            vflipIn = (imageFlags & 1) != 0;
        } else {
            hflipIn = (imageFlags & DirectGraphics.FLIP_HORIZONTAL) != 0;
            vflipIn = (imageFlags & DirectGraphics.FLIP_VERTICAL) != 0;
        }
        int flipVal = 0 | (hflipIn ? DirectGraphics.FLIP_HORIZONTAL : 0)
                | (vflipIn ? DirectGraphics.FLIP_VERTICAL : 0);
        int xDraw;
        // Shifts the whole image so the source region lands at (x, y); flipped horizontally, the
        // region's left edge becomes width - sx - w. Example: width 64, sx 16, w 16 gives 32.
        if ((flipVal & DirectGraphics.FLIP_HORIZONTAL) == 0 && flipVal != DirectGraphics.ROTATE_180) {
            xDraw = x - sx;
        } else {
            xDraw = x - (img.getWidth() - sx - w);
        }
        int yDraw;
        if ((flipVal & DirectGraphics.FLIP_VERTICAL) == 0 && flipVal != DirectGraphics.ROTATE_180) {
            yDraw = y - sy;
        } else {
            yDraw = y - (img.getHeight() - sy - h);
        }
        // Unflipped images while a layer-0 tile is composed go through the plain Graphics g2; all
        // others through DirectGraphics with the flip.
        if (flipVal == 0 && drawingTileLayer0) {
            g2.drawImage(img, xDraw, yDraw, 20);
        } else {
            g.drawImage(img, xDraw, yDraw, 20, flipVal);
        }
    }
}
