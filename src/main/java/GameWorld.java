/*
 * Runs the whole game on one Canvas. The game thread started through run loads the resource packs
 * and plays the splash and title pages. It then repaints about every 83 ms, and paint passes each
 * frame to renderFrame, which picks the menu, loading, level title, play, pause or text screen
 * from gameState. Nearly all state is static and shared by the game thread, paint and the key
 * callbacks; paint raises painting, so the thread waits for each frame to finish before pacing the
 * next. A level is loaded one step per frame by updateLoading, which fills the tile arrays, sprite
 * slots, string table 3 and spawn data from packs read through loadResourceFile and readResource.
 * During play, updateGame moves actors, steers the camera, draws the wrapped tile buffer, the
 * actors and the HUD, and hands control to cutscene scripts, transitions and the pause menu, while
 * progress lives in one three-byte record store record.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Main canvas: game loop, menus, level loading, camera and rendering.
public final class GameWorld extends Canvas implements Runnable {

    /* Object Properties, variables, and constants */
    public static Random rng = new Random();
    /**
     * Read from the MIDlet-Version property in loadGameData and put in place of "*" on the first
     * page of text 30.
     */
    public static String version;
    /**
     * Screen selector read by renderFrame: 1 splash, 2 title pages, 4 intro, 5 main menu, 6
     * loading, 7 level title, 8 play, 9 pause menu, 11 text pages. gameLoop stops, saves and exits
     * when it becomes 0.
     */
    public static int gameState;
    /**
     * Redraw step of the current screen. Screens repaint their static parts when it is 0 or below
     * and then raise it, so setting 0 forces a full redraw next frame; the pause menu raises it
     * before testing, so it is given -1 instead.
     */
    public static int drawStep;
    /**
     * Written only by paint; the game thread spins while it is true, so state is not changed in
     * the middle of a frame.
     */
    public static boolean painting = false;
    /**
     * While true, renderFrame returns at once and the frame loops stop repainting without counting
     * frames.
     */
    public static boolean paused = false;
    /**
     * Sheets from pack /d1. splashSprite and titleSprite are dropped once the title sequence ends,
     * and introSprite when the long intro finishes.
     */
    public static SpriteSheet splashSprite;
    public static SpriteSheet titleSprite;
    public static SpriteSheet introSprite;
    public static SpriteSheet menuSprite;
    /**
     * Sprite slots filled according to sheetTable. Slot 27 holds portraits, 28 the intro artwork
     * and 29 the HUD popups and overlay frames.
     */
    public static SpriteSheet[] sprites = new SpriteSheet[30];
    public static SpriteSheet levelTileSheet;
    public static SpriteSheet baseTileSheet;
    /**
     * The controlled actor, created by loadSpawns from the record whose kind has bit 0x20000; null
     * between levels.
     */
    public static Actor player;
    /**
     * 0 during normal play. 1 asks updateGame to start the failure transition with text 0 on its
     * next frame, and 2 marks a failure transition already under way, which keeps event 248, the
     * pause key and the resume pause in paint from acting.
     */
    public static int playerState;
    // key sequence that unlocks the cheat keys
    public static int[] keyMasks = {262144, 524288, 2, 512, 256, 8, 4, 128, 524288};
    /**
     * Index of the next bit expected from keyMasks. updateMainMenu advances it on each matching
     * press in menu 0 and sets it back to 0 on any other press, so all nine presses must come
     * without a wrong key between them.
     */
    public static int cheatStep;
    /**
     * Set by the key sequence; enables the two extra keys handled at the start of updateGame.
     */
    public static boolean cheatsEnabled;
    /**
     * Set by pauseGame and showNotify from system callbacks. The next paint forces a full redraw
     * and, during play, opens the pause menu before drawing.
     */
    private boolean repaintPending;
    /**
     * The Graphics of the frame being drawn; set at the start of renderFrame and null afterwards,
     * so every drawing helper may only run inside a frame.
     */
    public static Graphics screen;
    /**
     * Layer 0 actors, at most 64. applyCamera draws them before the moving actors and re-culls
     * them only when the scroll changes; updateActors does not update them.
     */
    public static Actor[] staticActors;
    public static int staticCount;
    /**
     * All other registered actors, at most 200, in registration order; updateActors compacts the
     * array after removals and keeps that order.
     */
    public static Actor[] actorList;
    public static int listCount;
    /**
     * The actors of actorList whose kind has bit 0x80000. removeActor keeps this array dense by
     * moving the last entry into the gap.
     */
    public static Actor[] enemies;
    public static int enemyCount;
    /**
     * Actors whose kind is exactly 0x800019. Entries are cleared only by clearWorld, not by
     * removeActor.
     */
    public static Actor[] actorsFlagged;
    public static int flaggedCount;
    /**
     * Raw spawn records of the current level from pack /l, replayed by loadSpawns on every start
     * and retry.
     */
    public static byte[] spawnData;
    /**
     * Running number for loadId while loadSpawns runs and -1 at other times, so actors created
     * later get loadId -1 and are kept out of removedIds.
     */
    public static int actorIdCounter;
    /**
     * Map size in tiles, from bytes 0 and 1 of the level tile index entry. A tile is 11 px on
     * screen and 16 world units, the scale behind every *16/11 and *11/16 in this class.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Frame ids of the base tile sheet; loadImages turns them into baseTileImages and leaves null
     * where an id is negative.
     */
    public static short[] baseTileIds;
    /**
     * One byte per map cell, at index x + y * mapWidth, selecting an entry of baseTileImages; null
     * when the level has no base layer.
     */
    public static byte[] baseTileFrames;
    /**
     * Frame ids of the level tile sheet, turned into tileImages in load step 13.
     */
    public static short[] tileIds;
    /**
     * One byte per map cell selecting an entry of tileImages.
     */
    public static byte[] tileFrames;
    /**
     * Per-cell flags. Bit 0 moves the level tile in front of the actors, where drawTileLayer draws
     * it instead of the back buffer; bits 1 to 3 hold the tile type returned by getTile.
     */
    public static byte[] tileFlags;
    public static Image[] tileImages;
    public static Image[] baseTileImages;
    /**
     * Level whose data is loaded, or -1. updateLoading compares it with selectedLevel and skips
     * the level data steps when the same level is loaded again.
     */
    public static int currentLevel;

    // world state
    public static int levelMode;
    /**
     * Level to load next; menu items 8 to 18 choose levels 0 to 10.
     */
    public static int selectedLevel;
    /**
     * Level the checkpoint snapshot belongs to, or -1 when no checkpoint exists.
     */
    public static int checkpointLevel;
    /**
     * Highest level reached, stored in byte 0 of the save record; the level menu shows levels 0 to
     * maxProgress.
     */
    public static int maxProgress;
    /**
     * Level behind the continue item. It is set at load step 1, is -1 when nothing was saved and
     * -2 after the last level; a negative value hides the item.
     */
    public static int savedWorld;
    /**
     * Per-level records of mode and sprite slots from pack /d1, walked by loadLevelResources.
     */
    public static byte[] levelRecords;
    /**
     * Type entries searched by loadSpawns, four bytes each.
     */
    public static byte[] actorTypes;
    /**
     * Four bytes per sprite slot, read by resetWorld, loadLevelResources and runLoadCommand.
     */
    public static byte[] sheetTable;
    /**
     * Set after the first intro. From then on the shared sprite slots stay loaded and load steps 3
     * to 7 do nothing.
     */
    private static boolean sharedSheetsLoaded;
    /**
     * Undo stack of tile flag changes as pairs of old flags and cell index; 32 entries hold 16
     * pushTileFlag calls between restores.
     */
    public static short[] tileChanges;
    /**
     * Index of the top entry of tileChanges, -1 when the stack is empty.
     */
    public static int tileChangeTop;

    // Camera variables
    public static int pendingCutscene;
    /**
     * Frames left before the armed cutscene starts, -1 when idle.
     */
    public static int cutsceneCountdown;
    /**
     * Consecutive airborne frames facing each way. updateCamera turns them into a lead of up to 48
     * world units, reached after 6 frames.
     */
    public static int airFramesLeft;
    public static int airFramesRight;
    /**
     * When true, updateCamera leaves the side-view target where it is; set and cleared by event
     * 254.
     */
    public static boolean freezeCamera;
    /**
     * False only for levelMode 1, which uses the top-down camera that moves one whole screen at a
     * time.
     */
    public static boolean isSideView;
    /**
     * Camera goal in 8.8 fixed-point world units, stored negated: the visible left edge is at
     * -(targetX >> 8) units.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Remaining shake frames; shakeVertical picks the axis the offset is applied to.
     */
    public static int shakeSteps;
    public static boolean shakeVertical;
    /**
     * Width of the black side bars in px, 0 to 15; sideBarSpeed is added each frame and set to 0
     * at either limit.
     */
    public static int sideBarWidth;
    public static int sideBarSpeed;
    /**
     * Height of the top and bottom bars in px, 0 to 8, moved by warningBarSpeed like the side
     * bars.
     */
    public static int warningBarHeight;
    public static int warningBarSpeed;
    /**
     * Play field rectangle computed by updateFieldClip each frame; it clips the tile buffer and
     * all actors.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Current camera in the same negated 8.8 units as targetX; applyCamera keeps it between the
     * far edge of the map and 0.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Eighty screen-space dots drawn only in levelMode 2, created by initParticles during loading.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeed;
    private static byte[] particleSize;
    /**
     * When false, updateParticles still draws the dots but stops moving them; event 230 switches
     * it.
     */
    private static boolean particlesActive;

    // HUD States
    public static int dirtyFlags;
    /**
     * Bar lengths drawn last time, -1 so the first draw does not start a blink. The matching
     * timers count a blink down after a change.
     */
    public static int hudLastPower;
    public static int hudPowerTimer;
    public static int hudLastSecond;
    public static int hudSecondTimer;
    public static int hudLastBoss;
    public static int hudBossTimer;
    /**
     * Index into string table 3 of the message shown in the bottom panel, -1 for none.
     * messagePortrait is a frame of sprites[27], or -1 for none.
     */
    public static int messageId;
    public static int messagePortrait;
    /**
     * Frame of sprites[29] drawn above the bottom panel, -1 for none. popupTimer above 1 counts a
     * timed popup down; 0 and 1 alternate as the frame of an untimed popup.
     */
    public static int popupType;
    public static int popupTimer;
    /**
     * -1 when no overlay is shown; otherwise a count that the overlay type spends in its own way.
     * overlayType picks the overlay, overlayValue is its position, level or remaining time, and
     * overlayVelocity and overlayStep drive the swinging type.
     */
    public static int overlayTimer;
    public static int overlayValue;
    public static int overlayVelocity;
    public static int overlayStep;
    public static int overlayType;
    /**
     * Tile cell of the last back buffer update; -1 forces a full redraw on the next frame.
     */
    public static int lastTileY;
    public static int lastTileX;
    /**
     * Scroll position in world units at the last back buffer update.
     */
    public static int lastScrollY;
    public static int lastScrollX;
    /**
     * Holds a 12 by 12 block of 11 px tiles with wrapping. Tile (x, y) sits at (x * 11 % 132, y *
     * 11 % 132), so scrolling only redraws the cells that came into view, and drawTiles draws the
     * buffer in four parts.
     */
    public static Image backBuffer = Image.createImage(132, 132);
    public static Graphics backGraphics = backBuffer.getGraphics();
    /**
     * Mode set by event 200, -1 for none; mode 4 starts the countdown overlay, and it is saved
     * with the checkpoint.
     */
    public static int eventMode;
    /**
     * Text index of the running transition, -1 when none. While it is 0 or more, updateGame draws
     * only the frozen scene, the HUD and the transition.
     */
    public static int transitionArg;
    /**
     * 1 failure with retry, 2 text from table 3, 3 game end, 4 menu text, 5 next level.
     */
    public static int transitionKind;
    /**
     * 2 to 4 close the bars one step per frame; 5 shows the text until finishTransition runs.
     */
    public static int transitionPhase;

    // Cutscene variables
    public static byte[] scriptBytes;
    /**
     * True while a script runs. updateGame then updates only the script and its actors and draws
     * cutscene bars in place of the HUD.
     */
    public static boolean inCutscene;
    /**
     * Letterbox animation phase, stepped by drawCutsceneBars; the script runs only below 12.
     */
    public static int cutscenePhase;
    public static int scriptIndex;
    /**
     * Byte offsets in scriptBytes: scriptStart is the first command, scriptEnd one past the last,
     * scriptSkipPos the skip target (negative for none) and scriptPos the next command to read.
     */
    public static int scriptStart;
    public static int scriptSkipPos;
    public static int scriptEnd;
    public static int scriptPos;
    /**
     * Commands read since the script or its last loop started.
     */
    public static int scriptOpCount;
    /**
     * Frames to wait before runScript reads the next command.
     */
    public static int scriptWait;
    /**
     * Camera used while inCutscene, in the same units as cameraX; scrollTargetX, scrollTargetY and
     * scrollFrames move it smoothly.
     */
    public static int cutsceneCamX;
    public static int cutsceneCamY;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int scrollFrames;
    /**
     * True for looping background scripts, which restart at their end and cannot be skipped or
     * paused.
     */
    public static boolean cutsceneLoops;
    /**
     * 256 actors addressed by slot number in script commands; a slot may also point at an actor of
     * actorList.
     */
    public static Actor[] actorSlots;
    /**
     * Portrait frame for the cutscene item text, 255 for none.
     */
    public static int itemPortrait;
    /**
     * Frames left for the item text; counted only in cutscene phase 0.
     */
    public static int itemTimer;
    /**
     * String table 3 index of the cutscene item text, -1 for none.
     */
    public static int itemId;
    /**
     * Alternates between the two placement offsets of type 18 in script command 21.
     */
    public static boolean toggleFlip = false;
    /**
     * saveState arrays captured at the checkpoint; snapshotCount of them are valid.
     */
    public static int[][] actorSnapshots;
    public static int snapshotCount;
    /**
     * eventMode at the checkpoint, put back by restoreActors.
     */
    public static int savedEventMode;
    /**
     * Player spawn in 8.8 units from the checkpoint. Both -1 means none, and loadSpawns then takes
     * the position from the player record.
     */
    public static int spawnPosX;
    public static int spawnPosY;
    /**
     * Spawn direction, from the checkpoint or from parameter 0 of the player record.
     */
    public static boolean facingLeft;
    /**
     * Event type replayed with value 1 after spawning, 0 for none.
     */
    public static int pendingEvent;
    /**
     * True once a checkpoint exists in this attempt; it stops cutscene 1 from replaying at play
     * start.
     */
    public static boolean snapshotTaken;
    /**
     * loadIds of actors removed in the current attempt. A checkpoint copies them into
     * checkpointRemovedIds, so those actors are not spawned again after a retry.
     */
    public static int removedCount;
    public static int[] removedIds;
    public static int checkpointRemovedCount;
    public static int[] checkpointRemovedIds;

    // Menu Variables
    public static int menuId;
    /**
     * Index in menuItems of the highlighted item, 1 to length - 3, always on a visible item while
     * menuCount is above 0.
     */
    public static int menuCursor;
    /**
     * Label shown before the cursor moved or a submenu opened, drawn by the slide animations.
     */
    public static int menuPrevItem;
    /**
     * The open menu's row of menuTable itself, not a copy, so setting the hidden bit 0x20000 here
     * changes the table. Entries 1 to length - 3 are items whose low 16 bits are both string index
     * and action id.
     */
    public static int[] menuItems;
    /**
     * Number of visible items; with 0 or 1 the cursor keys do nothing.
     */
    public static int menuCount;
    /**
     * Above 0, the blink countdown after a choice; from -7 to -1, the submenu slide; 0 when idle.
     */
    public static int menuAnim;
    /**
     * Item chosen and waiting for its blink to end, -1 for none.
     */
    public static int menuPendingItem;
    /**
     * 1 when the pending item came from the left soft key; the label then stops blinking.
     */
    public static int menuConfirm;
    /**
     * Frames left, starting at 6, of the label slide after the cursor moves; menuSlideDir is 1 or
     * -1 for its direction.
     */
    public static int menuSlideSteps;
    public static int menuSlideDir;
    /**
     * Left and right ends of the label window, 23 and 107 at rest; the submenu slide narrows and
     * widens them.
     */
    public static int menuSlideX1;
    public static int menuSlideX2;
    /**
     * Reset on each cursor move and raised each time the cursor is drawn.
     */
    public static int menuDrawCount;
    /*
    Menu definitions: the first entry is the title label (39 = none),
    the last two entries are the left and right soft key labels.
    */
    private static int[][] menuTable = {
        {39, 1, 2, 3, 5, 6, 7, 39, 36},
        {39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36},
        {3, 19, 21, 35, 36},
        {39, 23, 3, 5, 24, 25, 7, 35, 36},
        {39, 26, 28, 27},
        {39, 32, 34, 33},
        {39, 29, 31, 30}
    };

    // Option variables
    public static boolean hintsEnabled;
    /**
     * Not stored in the save record; the startup menu 5 sets it on every run.
     */
    public static boolean musicEnabled;

    // menu state stack
    private static int[] stateStack = new int[8];
    /**
     * Saved gameState, menu id and cursor for each push. stackDepth is -1 when empty and each push
     * raises it first, so at most eight levels fit.
     */
    private static int[] menuStack = new int[8];
    private static int[] selectionStack = new int[8];
    private static int stackDepth;

    /**
     * Current step of updateLoading, 0 to 16, one step per frame.
     */
    public static int loadStep;
    /**
     * True when loading a level to play; false when loading the intro that leads to the main menu.
     */
    public static boolean loadingLevel;
    /**
     * Page shown by the title sequence and by the text screens.
     */
    public static int screenIndex;
    /**
     * First page of the text screen in string table 1; textCount is the number of pages.
     */
    public static int textId;
    public static int textCount;
    /**
     * Intro phase, see drawIntro.
     */
    public static int splashPhase;
    /**
     * Frames counted within the current intro phase.
     */
    public static int counter;
    /**
     * Rows of the two intro dividers, also used by updateFieldClip in states 4 and 5 to size the
     * play field.
     */
    public static int splashTop;
    public static int splashBottom;
    /**
     * Frames shown by waitFrames; set to -1 at its start.
     */
    public static int frameCounter;

    // input state
    public static int inputPrevHeld;
    /**
     * Bits pressed since the previous frame, computed once per frame in renderFrame.
     */
    public static int inputPressed;
    /**
     * Bit of the last key pressed, from mapKey; keyPressed replaces it, so only one key is tracked
     * at a time.
     */
    public static int inputHeld;
    /**
     * Bits of keys released before any frame saw them held; renderFrame then clears inputHeld
     * after that frame.
     */
    public static int inputReleased;
    /**
     * While above 0, key presses and repeats are ignored; gameLoop counts it down once per loop.
     */
    public static int inputLockFrames;
    /**
     * Time of the last key press; gameLoop stops repainting after 30 seconds without input.
     */
    public static long lastInputTime;
    /**
     * 3 or 5 after a press on the 0x1010 or 0x2040 keys, 4 or 6 when a second press of the same
     * pair follows within 500 ms.
     */
    public static int tapCount;
    public static long lastTapTime;

    // string tables
    private static byte[][] textData;
    /**
     * String tables: 0 menu labels, 1 screen texts, 2 title texts, 3 level texts. Each entry of
     * textOffsets is a string's end offset, one past its terminator.
     */
    private static short[][] textOffsets;

    // resource storage
    public static String resourcePath;
    /**
     * Offsets count of the open pack. Entry i spans resourceOffsets[i] to resourceOffsets[i + 1],
     * so only entries 0 to resourceCount - 2 can be read.
     */
    public static int resourceCount;
    /**
     * Next entry the streamed pack is positioned at; entries before it can no longer be read.
     */
    public static int resourceCursor;
    public static int[] resourceOffsets;
    /**
     * Every entry when the pack was preloaded, null when it is streamed.
     */
    public static byte[][] resourceBlobs;
    public static DataInputStream resourceStream;
    /**
     * Two bytes per sound from pack /d2; read by soundChannel.
     */
    public static byte[] soundInfo;
    /**
     * Player created by startMusicThread; null until loadGameData runs, so playSound and stopMusic
     * do nothing before then.
     */
    public static SoundPlayer musicThread;

    static {
        // textData and textOffsets must exist before initAssets calls setStringTable.
        lastInputTime = System.currentTimeMillis();
        textData = new byte[5][];
        textOffsets = new short[5][];
        musicThread = null;
    }

    /**
     * Called to continue after a pause. It clears paused, replays showNotify to force a full
     * redraw with input locked, and restores full screen mode; repaint is requested either way.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            showNotify();
            setFullScreenMode(true);
        }
        repaint();
    }

    /**
     * Body of the game thread: full screen, pack loading, the splash and title sequence, then the
     * frame loop until gameState becomes 0.
     */
    public final void run() {
        setFullScreenMode(true);
        Thread.yield();
        initAssets();
        showSplash();
        gameLoop();
    }

    public final void paint(Graphics g) {
        // painting blocks overlapping paints and tells the game thread that a frame is in
        // progress.
        if (painting) {
            return;
        }
        painting = true;
        // After a pause or show notification the first frame redraws everything. During play with
        // no transition running it also pushes the play state and opens the pause menu, so the
        // game comes back paused.
        if (repaintPending) {
            drawStep = 0;
            dirtyFlags = -1;
            switch (gameState) {
                case 8:
                    if (playerState == 0 && transitionArg < 0) {
                        pushState();
                        gameState = 9;
                        openMenu(3, 1);
                        drawStep = -1;
                    }
                    break;
                case 9:
                    drawStep = -1;
                    break;
                default:
                    break;
            }
            repaintPending = false;
        }
        renderFrame(g);
        // If pauseGame or showNotify set repaintPending again while renderFrame was drawing, the
        // frame is covered with a solid fill instead.
        if (repaintPending) {
            g.setColor(16777215);
            g.fillRect(0, 0, 130, 130);
        }
        painting = false;
    }

    /**
     * Called from hideNotify. paused stops renderFrame and the loops' repaints, and the next paint
     * starts with a full redraw.
     */
    public final void pauseGame() {
        paused = true;
        repaintPending = true;
        stopMusic();
    }

    /**
     * Stops the music and the sound thread, then passes null to Display.setCurrent.
     */
    public static void exitGame() {
        stopMusic();
        SoundPlayer.stopRunning();
        Display.getDisplay(GameMidlet.instance).setCurrent(null);
    }

    /**
     * The canvas left the screen, so the game pauses.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * lockInput(5) drops any key state carried across the interruption.
     */
    public final void showNotify() {
        paused = false;
        repaintPending = true;
        lockInput(5);
    }

    // initialize core static data / asset system
    private static void initAssets() {
        // Loads the preloaded pack /d1. Entries 0, 1, 2 and 9 are sheets; 3 to 6 fill
        // SpriteSheet.charMap, levelRecords, actorTypes and sheetTable; 7 and 8 form
        // string table 2. Any exception is swallowed, leaving the remaining fields null.
        try {
            // Reset before the first sheets load.
            SpriteSheet.pixelBuffer[0] = 0;
            Actor.actorLock = null;
            SoundPlayer.currentSound = -1;
            System.gc();
            // Preloaded, so entries can be read in any order; the pack closes only after the last
            // sheet.
            loadResourceFile("/d1", true);
            SpriteSheet.charMap = readResource(3);
            levelRecords = readResource(4);
            actorTypes = readResource(5);
            sheetTable = readResource(6);
            splashSprite = new SpriteSheet();
            splashSprite.load(readResource(0), 0);
            splashSprite.cacheImages(0, 0, -1, -1);
            titleSprite = new SpriteSheet();
            titleSprite.load(readResource(1), 0);
            titleSprite.cacheImages(0, 0, -1, -1);
            // Table 2 holds the title texts; showSplash clears it once the titles are over.
            setStringTable(2, readResource(7), readResource(8));
            introSprite = new SpriteSheet();
            introSprite.load(readResource(9), 0);
            menuSprite = new SpriteSheet();
            menuSprite.load(readResource(2), 0);
            menuSprite.useDefaultSpacing();
            closeResources();
        } catch (Exception e) {
        }
    }

    // wait for n frames with a delay, used by the splash and title screens
    private void waitFrames(int n, int pauseMs) {
        // Shows n frames about pauseMs apart. Each pass repaints, waits while a shown frame is
        // still painting, then spins until pauseMs have passed; the elapsed >= 0 test ends the
        // wait if the clock goes backwards. Passes spent paused do not count, so waitFrames(168,
        // 20) lasts about 3.4 s of unpaused time.
        long startTime = System.currentTimeMillis();
        frameCounter = -1;
        while (frameCounter < n) {
            Thread.yield();
            if (paused) {
                continue;
            }
            repaint();
            if (isShown()) {
                while (painting) {
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                }
            }
            frameCounter++;
            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - startTime) < pauseMs && elapsed >= 0L);
            startTime = System.currentTimeMillis();
        }
    }

    // show splash screen and title screens, then open the main menu
    private void showSplash() {
        // Splash for 168 frames at 20 ms, then title pages 0, 1 and 2 for about 5, 4.5 and 2.5
        // seconds. The game data loads only after that, and the startup menu 5 asks about music
        // before the main menu.
        gameState = 1;
        waitFrames(168, 20);
        gameState = 2;
        screenIndex = 0;
        waitFrames(50, 100);
        screenIndex = 1;
        waitFrames(45, 100);
        screenIndex = 2;
        waitFrames(50, 50);
        loadGameData();
        drawStep = 0;
        gameState = 5;
        splashPhase = 0;
        openMenu(5, 1);
        // The splash and title sheets and string table 2 are not used again, so they are released.
        titleSprite = null;
        splashSprite = null;
        clearStrings(2);
    }

    /**
     * Loads pack /d2 and prepares everything the menus and levels share. It allocates the actor
     * and checkpoint arrays, then resets the world once.
     */
    private static void loadGameData() {
        loadResourceFile("/d2", true);
        // 181 little-endian shorts from entry 0, two bytes each.
        Actor.sineTable = new short[181];
        byte[] frameData = readResource(0);
        for (int i = 0; i < 181; i++) {
            Actor.sineTable[i] = readShort(frameData, i << 1);
        }
        // The pack's references to the table blobs are cleared at once; the text bytes stay
        // reachable through textData.
        setStringTable(0, readResource(1), readResource(2));
        clearResourceBlob(1);
        clearResourceBlob(2);
        setStringTable(1, readResource(3), readResource(4));
        clearResourceBlob(3);
        clearResourceBlob(4);
        soundInfo = readResource(6);
        // playSound depends on soundInfo from entry 6, which is taken before the pack closes.
        startMusicThread();
        closeResources();
        // Reads maxProgress, savedWorld and hintsEnabled before any menu uses them.
        saveProgress(false);
        version = GameMidlet.instance.getAppProperty("MIDlet-Version");
        // Created here and needed before resetWorld, because clearWorld loops over all 64 and 200
        // slots.
        staticActors = new Actor[64];
        actorList = new Actor[200];
        enemies = new Actor[200];
        actorsFlagged = new Actor[200];
        removedIds = new int[200];
        checkpointRemovedIds = new int[200];
        tileChanges = new short[32];
        tileChangeTop = -1;
        // -1 marks no level loaded, so the first level load runs every step.
        currentLevel = -1;
        resetStateStack();
        resetWorld();
        System.gc();
    }

    /**
     * Frame loop of the game thread. It repeats until a menu action sets gameState to 0, then
     * saves progress and destroys the MIDlet.
     */
    private void gameLoop() {
        while (gameState != 0) {
            Thread.yield();
            if (inputLockFrames > 0) {
                inputLockFrames--;
            }

            // Idle after 30 seconds without input, except while loading or in a cutscene.
            long now = System.currentTimeMillis();
            if (!paused) {
                // After 30 seconds without a key the loop only yields and draws nothing, until a
                // key press updates lastInputTime. Loading and play cutscenes refresh
                // lastInputTime, so they never stop this way.
                if (now - lastInputTime > 30000L && gameState != 6 && (!inCutscene || gameState != 8)) {
                    Thread.yield();
                    continue;
                }
                if (inCutscene && gameState == 8) {
                    lastInputTime = System.currentTimeMillis();
                }
                if (gameState == 6) {
                    lastInputTime = System.currentTimeMillis();
                }
                // Same pacing as waitFrames with a fixed 83 ms, about 12 frames per second; frame
                // time spent painting counts toward the 83 ms.
                repaint();
                if (isShown()) {
                    while (painting) {
                        try {
                            Thread.yield();
                        } catch (Exception ex) {}
                    }
                }
                long elapsed;
                do {
                    Thread.yield();
                } while ((elapsed = System.currentTimeMillis() - now) < 83L && elapsed >= 0L);
            }
        }
        saveProgress(true);
        GameMidlet.instance.destroyApp(true);
    }

    /**
     * Runs one frame inside paint: computes the pressed edges, clips to the 130 by 130 screen and
     * dispatches on gameState.
     */
    private static void renderFrame(Graphics g) {
        if (paused) return;
        // A bit counts as pressed in the one frame where it is held and was not held before. For
        // example, held 0x24 after 0x20 gives pressed 0x04.
        inputPressed = ~inputPrevHeld & inputHeld;
        inputPrevHeld = inputHeld;
        screen = g;
        setScreenClip(0, 0, 130, 130);

        switch (gameState) {
            case 1: // splash animation
                drawSplash();
                break;
            case 2: // title screens
                drawTitleScreen();
                break;
            case 4:
                drawIntro();
                break;
            case 5: // main menu
                updateMainMenu();
                break;
            case 6: // loading
                updateLoading();
                break;
            case 7:
                updateLevelIntro();
                break;
            case 8: // playing
                updateGame();
                break;
            case 9: // pause menu
                updatePauseMenu();
                break;
            case 11:
                updateText();
                break;
            default:
                break;
        }
        // A key released before any frame saw it held still produces one pressed frame; only after
        // that frame is the held state cleared.
        if (inputReleased != 0) {
            inputHeld = 0;
        }
        inputReleased = 0;
        screen = null;
    }

    /**
     * Draws the two soft-key labels at the bottom corners; 39 means no label on that side.
     */
    private static void drawMenuLabels(Graphics g, int leftLabel, int rightLabel) {
        menuSprite.paletteIndex = 0;
        if (leftLabel != 39) {
            menuSprite.drawText(g, readString(0, leftLabel), 2, 129, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightLabel != 39) {
            menuSprite.drawText(g, readString(0, rightLabel), 128, 129, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Linear search of actorList; returns the first actor with that imageId, or null.
     */
    public static Actor findActorByImage(int type) {
        for (int i = 0; i < listCount; i++) {
            if (actorList[i].imageId == type) {
                return actorList[i];
            }
        }
        return null;
    }

    public static void registerActor(Actor actor) {
        // While spawn data loads, actors are numbered 1, 2, 3 and so on in record order, and the
        // number is stored in loadId. Checkpoints match actors by this number, so the same spawn
        // data must give the same numbering on every load. An actor whose number was removed
        // before the last checkpoint is not registered at all.
        if (actorIdCounter >= 0) {
            actor.loadId = ++actorIdCounter;
            for (int i = 0; i < checkpointRemovedCount; i++) {
                if (actor.loadId == checkpointRemovedIds[i]) {
                    return;
                }
            }
        } else {
            actor.loadId = -1;
        }
        // Layer 0 actors go to the static list (up to 64), others to actorList (up to 200). Beyond
        // those sizes an actor is not registered.
        if (actor.layer == 0) {
            if (staticCount < 64) {
                staticActors[staticCount] = actor;
                staticCount++;
                return;
            }
            return;
        }
        if (listCount < 200) {
            actorList[listCount] = actor;
            listCount++;
            // Enemies return before the 0x800019 test, so no actor enters both lists. The two
            // extra arrays have 200 slots like actorList and only fill after it accepted the
            // actor.
            if ((actor.kind & 0x80000) != 0) {
                enemies[enemyCount] = actor;
                enemyCount++;
                return;
            }
            if (actor.kind == 0x800019) {
                actorsFlagged[flaggedCount] = actor;
                flaggedCount++;
            }
        }
    }

    /**
     * Does not take the actor out of actorList; it sets flag 0x1000, and updateActors drops
     * flagged actors at the end of its pass. A loadId is recorded for the checkpoint unless it is
     * -1 or the actor is the player or Actor.partner.
     */
    public static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        if (actor.loadId != -1 && removedCount < removedIds.length && actor != player && actor != Actor.partner) {
            // The ids stop being recorded once removedIds is full at 200.
            removedIds[removedCount++] = actor.loadId;
        }
        // The enemy list fills the gap with its last entry, so its order changes.
        if ((actor.kind & 0x80000) != 0) {
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i] == actor) {
                    enemies[i] = enemies[enemyCount - 1];
                    enemies[enemyCount - 1] = null;
                    enemyCount--;
                    break;
                }
            }
            // When the last actor with flag 0x8000 goes and a cutscene is armed in pendingCutscene,
            // cutsceneCountdown starts a 13-frame countdown; updateGame starts that cutscene when it
            // runs out.
            if ((actor.flags & 0x8000) != 0) {
                Actor.countedEnemies--;
                if (Actor.countedEnemies <= 0 && pendingCutscene >= 0) {
                    cutsceneCountdown = 13;
                }
            }
        }
        // The flag also keeps updateActors from updating the actor again in the same pass.
        actor.flags |= 0x1000;
    }

    /**
     * Runs the bit-coded setup steps in a fixed order, so a combined value clears the world before
     * spawning and spawns before play starts. handleMenuAction passes 11 to restart a level,
     * updateLevelIntro 8, and updateLoading 2, 16 or 32.
     */
    private static void applyFlags(int flags) {
        if ((flags & 1) != 0) {
            clearCheckpoint();
            clearWorld();
        }
        if ((flags & 2) != 0) {
            loadSpawns(false);
            // Level 1 is the only level where Actor.mirrorAllowed is false.
            Actor.mirrorAllowed = currentLevel != 1;
        }
        if ((flags & 8) != 0) {
            // Play start: a -1 tile position forces a full buffer redraw, and restoreTileFlags
            // undoes every tile change of the previous attempt.
            lastTileY = -1;
            lastTileX = -1;
            gameState = 8;
            restoreTileFlags();
            // Mode 0 and 2 levels play sound 1, mode 1 levels sound 2.
            if (levelMode == 0 || levelMode == 2) {
                playSound(1);
            } else if (levelMode == 1) {
                playSound(2);
            }
            // Cutscene 1 plays at each start until a checkpoint is taken.
            if (!snapshotTaken) {
                startCutscene(1, false);
            }
            lockInput(5);
        }
        if ((flags & 0x10) != 0) {
            loadSpawns(true);
            // Sheet 28 holds the intro artwork, cached here because the cutscene-only load runs
            // before the intro.
            sprites[28].cacheImages(0, 0, -1, -1);
        }
        if ((flags & 0x20) != 0) {
            // The first intro is the long one; later ones are short, because sharedSheetsLoaded is
            // already true.
            startIntro(sharedSheetsLoaded);
            sharedSheetsLoaded = true;
            playSound(0);
            lockInput(5);
        }
    }

    /**
     * Clears all actors and the camera. Level data is dropped only when selectedLevel differs from
     * currentLevel, so replaying a level keeps its tiles and sheets and updateLoading skips steps
     * 8 to 14.
     */
    private static void resetWorld() {
        cameraX = 0;
        cameraY = 0;
        targetX = 0;
        targetY = 0;
        if (currentLevel != selectedLevel) {
            tileChangeTop = -1;
            int slot = 0;
            int pos = 0;
            // sheetTable has 4 bytes per sprite slot: pack number, first resource, remap count,
            // cache flag. Slots with a negative pack come from the shared /s pack and are kept
            // across level changes.
            while (slot < 30) {
                if (sheetTable[pos] >= 0) {
                    sprites[slot] = null;
                }
                slot++;
                pos += 4;
            }
            baseTileIds = null;
            baseTileFrames = null;
            tileIds = null;
            tileFrames = null;
            tileImages = null;
            particleX = null;
            particleY = null;
            particleSpeed = null;
            particleSize = null;
            tileFlags = null;
            scriptBytes = null;
            spawnData = null;
            clearStrings(3);
            currentLevel = -1;
        }
        // Checkpoint data belongs to checkpointLevel and is dropped when another level loads.
        if (checkpointLevel != selectedLevel) {
            clearCheckpoint();
        }
        // Cached intro images of slot 28 are released on every reset; applyFlags(16) rebuilds
        // them.
        if (sprites[28] != null) {
            sprites[28].images = null;
        }
        clearWorld();
    }

    /**
     * Drops every actor reference and all shared actor pointers, empties the four lists and then
     * resets the per-attempt state.
     */
    private static void clearWorld() {
        player = null;
        Actor.actorLock = null;
        Actor.sideHero = null;
        Actor.boss = null;
        Actor.actorFlagged = null;
        Actor.partner = null;
        Actor.topDownHero = null;
        Actor.actorSound = null;
        Actor.cachedActor = null;
        Actor.linkedActor = null;
        Actor.playerRef = null;
        for (int i = 0; i < 64; i++) {
            staticActors[i] = null;
        }
        staticCount = 0;
        for (int i = 0; i < 200; i++) {
            actorList[i] = null;
        }
        listCount = 0;
        for (int i = 0; i < 200; i++) {
            enemies[i] = null;
        }
        enemyCount = 0;
        for (int i = 0; i < 200; i++) {
            actorsFlagged[i] = null;
        }
        flaggedCount = 0;
        resetState();
        System.gc();
    }

    /**
     * Returns HUD, camera effects, messages and timers to their idle values. The -1 values mark
     * nothing pending, and the tile and scroll positions force a full redraw.
     */
    private static void resetState() {
        Actor.countedEnemies = 0;
        Actor.actorExtra = 0;
        playerState = 0;
        lastTileX = -1;
        lastTileY = -1;
        lastScrollX = -1;
        lastScrollY = -1;
        dirtyFlags = -1;
        sideBarWidth = 0;
        sideBarSpeed = 0;
        warningBarHeight = 0;
        warningBarSpeed = 0;
        shakeSteps = 0;
        eventMode = -1;
        pendingCutscene = -1;
        cutsceneCountdown = -1;
        transitionArg = -1;
        popupType = -1;
        overlayTimer = -1;
        messageId = -1;
        messagePortrait = -1;
        freezeCamera = false;
        particlesActive = true;
        hudLastPower = -1;
        hudPowerTimer = 0;
        hudLastSecond = -1;
        hudSecondTimer = 0;
        hudLastBoss = -1;
        hudBossTimer = 0;
        // endCutscene does nothing unless a cutscene is running.
        endCutscene();
    }

    // creates the actors of the current level; with onlyCutscene only the cutscene actors
    private static void loadSpawns(boolean onlyCutscene) {
        actorIdCounter = 0;
        int pos = 0;
        byte[] spawnBytes;
        if ((spawnBytes = spawnData) == null) {
            return;
        }

        int[] tmpData = new int[17];
        int[] params = new int[14];
        while (pos < spawnBytes.length) {
            for (int i = 0; i < 17; i++) {
                tmpData[i] = 0;
            }
            int count = spawnBytes[pos++] & 255;
            for (int i = 0; i < count; i++) {
                tmpData[i] = (short) ((spawnBytes[pos++] & 255) + ((spawnBytes[pos++] & 255) << 8));
            }
            int typeKey = tmpData[0];
            // Converts from 11 px tile pixels to 16-unit world units; x = 110 gives 160.
            int posX = tmpData[1] * 16 / 11;
            int posY = tmpData[2] * 16 / 11;
            for (int i = 0; i < 14; i++) {
                params[i] = tmpData[i + 3];
            }
            int entry;
            // actorTypes has 37 entries of 4 bytes. Byte 0 is the type key and also the low
            // byte of kind; byte 3 is the image id. A key with no entry is skipped.
            for (entry = 0; entry < 148 && typeKey != (actorTypes[entry] & 255); entry += 4) {
            }
            if (entry < 148) {
                int kind = readInt(actorTypes, entry) & 0xffffff;
                byte imageId = actorTypes[entry + 3];
                // The cutscene-only load keeps kind 0x400015, so it creates no player.
                if (onlyCutscene && kind != 0x400015) {
                    continue;
                }
                if ((kind & 0x20000) != 0) {
                    // A checkpoint position wins over the record's own position and direction.
                    if (spawnPosX == -1 && spawnPosY == -1) {
                        spawnPosX = posX << 8;
                        spawnPosY = posY << 8;
                        facingLeft = params[0] != 0;
                    }
                    // The camera snaps straight to the new player, and the tile cache is
                    // invalidated, so play does not start with a scroll.
                    player = new Actor(kind, imageId, 0, 0, null);
                    player.spawn(spawnPosX, spawnPosY, facingLeft);
                    updateCamera();
                    cameraX = targetX;
                    cameraY = targetY;
                    lastTileY = -1;
                    lastTileX = -1;
                    continue;
                }
                // Placed 16 units from the spawn point, on the side the player is not facing: x +
                // 16 when facingLeft, x - 16 otherwise.
                if (kind == 327683) {
                    posX = (spawnPosX >> 8) - (facingLeft ? -16 : 16);
                    posY = spawnPosY >> 8;
                }
                // The new actor is not kept here.
                new Actor(kind, imageId, posX, posY, params);
            }
        }
        // From here on new actors get loadId -1, so only spawn records are matched against
        // checkpoint snapshots.
        actorIdCounter = -1;
        // The pool size depends on the level mode: 256 in mode 2, 5 otherwise.
        Actor.initPool(levelMode == 2 ? 256 : 5);
        restoreActors();

        // A checkpoint event is replayed as handleEvent(pendingEvent, 1) once every actor exists.
        if (pendingEvent != 0 && !onlyCutscene) {
            handleEvent(pendingEvent, 1);
        }
        System.gc();
    }

    /**
     * Reads a short table whose count is the single byte at offset 2, so at most 255 entries,
     * followed by little-endian shorts from offset 3. Bytes 0 and 1 are left to the caller; in
     * tile index entries they hold the map size.
     */
    private static short[] readShortArray(byte[] bs) {
        if (bs == null) {
            return null;
        }
        int count;
        short[] result = new short[count = bs[2] & 255];
        int pos = 3;
        for (int i = 0; i < count; i++) {
            result[i] = (short) ((bs[pos++] & 255) + ((bs[pos++] & 255) << 8));
        }
        return result;
    }

    /**
     * With load true, builds the sprite sheets of the current level from the /sN packs named in
     * sheetTable. With load false, turns the sheets flagged for caching into images and frees
     * their raw pixel data.
     */
    private static void loadLevelResources(boolean load) {
        if (load) {
            int offset = 0;
            int level = 0;
            // levelRecords holds one record per level: mode, count, then count slot numbers. Record
            // k is reached by skipping 2 + count bytes for each earlier level.
            while (level++ < currentLevel) {
                offset += 2 + levelRecords[offset + 1];
            }
            // 0 and 2 are side-view modes and 1 the top-down mode, as runLoadStep and applyCamera
            // show; 2 also has no base tile layer and uses particles.
            levelMode = levelRecords[offset++];
            byte count = levelRecords[offset++];
            // One pass per pack number 0 to 3, so each streamed pack is opened once. Streamed
            // entries can only be read forward, so a level's slots of one pack must be listed in
            // increasing resource order, or readResource returns null.
            for (int pass = 0; pass < 4; pass++) {
                int loaded = -1;
                int pos = offset;
                for (int j = 0; j < count; j++) {
                    byte slot;
                    int idx = (slot = levelRecords[pos++]) << 2;
                    if (pass == sheetTable[idx]) {
                        if (loaded == -1) {
                            loaded = 0;
                            // loadResourceFile closes any pack still open from the previous pass.
                            loadResourceFile(new StringBuffer().append("/s").append(sheetTable[idx]).toString(), false);
                        }
                        idx++;
                        sprites[slot] = new SpriteSheet();
                        sprites[slot].load(readResource(sheetTable[idx]), 0);
                        idx++;
                        // A remap count above 0 sets remap 0 to null and remaps k from resource
                        // first + k; with first 5 and count 3, remaps 1 and 2 come from entries 6
                        // and 7.
                        if (sheetTable[idx] > 0) {
                            sprites[slot].setRemap(0, null);
                            for (int k = 1; k < sheetTable[idx]; k++) {
                                byte[] remap = readResource(sheetTable[idx - 1] + k);
                                sprites[slot].setRemap(k, remap);
                            }
                        }
                    }
                }
            }
            closeResources();
        } else {
            int slot = 0;
            int idx = 3;
            while (slot < 30) {
                // Only level slots, those with a non-negative pack, are handled here; shared slots
                // are cached by runLoadCommand.
                if (sheetTable[idx - 3] >= 0 && sprites[slot] != null && sheetTable[idx] > 0) {
                    for (int k = 0; k < sprites[slot].paletteCount; k++) {
                        // One cached image set per palette; then the raw pixel data, row offsets
                        // and palettes are released.
                        sprites[slot].cacheImages(k, 0, -1, -1);
                    }
                    sprites[slot].pixelData = null;
                    sprites[slot].rowOffsets = null;
                    sprites[slot].palettes = null;
                    System.gc();
                }
                slot++;
                idx += 4;
            }
        }
    }

    /**
     * Pack /l holds nine entries per level in a fixed order, so level 3 uses entries 27 to 35. The
     * pack is streamed, so they are read in that order.
     */
    private static void loadLevelData() {
        byte[] indexDataA, indexDataB;
        loadResourceFile("/l", false);
        int offset = currentLevel * 9;
        indexDataA = readResource(0 + offset);
        indexDataB = readResource(1 + offset);
        baseTileFrames = readResource(2 + offset);
        tileFrames = readResource(3 + offset);
        tileFlags = readResource(4 + offset);
        spawnData = readResource(5 + offset);
        scriptBytes = readResource(6 + offset);
        setStringTable(3, readResource(7 + offset), readResource(8 + offset));
        closeResources();
        // The map size comes from the level tile index entry.
        mapWidth = indexDataB[0] & 255;
        mapHeight = indexDataB[1] & 255;
        baseTileIds = readShortArray(indexDataA);
        tileIds = readShortArray(indexDataB);
        System.gc();
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Load steps 3 to 7 call this with 0 to 4. It opens the shared pack /s, builds slot 0 and then
     * every other slot whose sheetTable pack byte is negative, and closes the pack. Commands 1 and
     * 2 build nothing.
     */
    private static void runLoadCommand(int cmd) {
        switch (cmd) {
            case 0:
                loadResourceFile("/s", true);
                return;
            case 1:
                if (sheetTable[0] < 0) {
                    readResource(sheetTable[1]);
                }
                return;
            case 3:
                if (sheetTable[0] < 0) {
                    byte resourceId = sheetTable[1];
                    // Taken straight from the preloaded blobs and cleared afterwards, so only the
                    // sheet keeps the data.
                    byte[] blob = resourceBlobs[resourceId];
                    sprites[0] = new SpriteSheet();
                    sprites[0].load(blob, 0);
                    clearResourceBlob(resourceId);
                    if (sheetTable[3] > 0) {
                        sprites[0].cacheImages(0, 0, -1, -1);
                        sprites[0].pixelData = null;
                        sprites[0].rowOffsets = null;
                        sprites[0].palettes = null;
                        System.gc();
                    }
                }
                return;
            case 4:
                {
                    // Starts at slot 1 and offset 4, since command 3 handled slot 0.
                    int slot = 1;
                    int pos = 4;
                    while (slot < 30) {
                        if (sheetTable[pos] < 0) {
                            sprites[slot] = new SpriteSheet();
                            sprites[slot].load(readResource(sheetTable[pos + 1]), 0);
                            clearResourceBlob(sheetTable[pos + 1]);
                            if (sheetTable[pos + 3] > 0) {
                                sprites[slot].cacheImages(0, 0, -1, -1);
                                sprites[slot].pixelData = null;
                                sprites[slot].rowOffsets = null;
                                sprites[slot].palettes = null;
                                System.gc();
                            }
                        }
                        slot++;
                        pos += 4;
                    }
                    closeResources();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Load steps 8 to 14. 8 reads the level data, 9 the level sheets, 10 the tile sheets, 12
     * caches the level sheets, and 13 and 14 build the tile images; step 11 does nothing.
     */
    private static void runLoadStep(int value, int step) {
        switch (step) {
            case 8:
                currentLevel = value;
                loadLevelData();
                return;
            case 9:
                loadLevelResources(true);
                return;
            case 10:
                // Only mode 1 is top-down.
                isSideView = levelMode != 1;
                levelTileSheet = loadSheet(new StringBuffer().append("/t").append(levelMode).toString());
                // Mode 2 levels have no base tile layer.
                if (levelMode == 2) {
                    baseTileSheet = null;
                } else {
                    baseTileSheet = loadSheet("/ts");
                }
                return;
            case 12:
                loadLevelResources(false);
                return;
            case 13:
                tileImages = loadImages(levelTileSheet, tileIds, 0);
                // The tile sheet is only needed to build the images.
                levelTileSheet = null;
                System.gc();
                return;
            case 14:
                // Level 2 draws the base tiles with palette 1.
                baseTileImages = loadImages(baseTileSheet, baseTileIds, currentLevel == 2 ? 1 : 0);
                baseTileSheet = null;
                System.gc();
                return;
            default:
                return;
        }
    }

    /**
     * Sets bit 0 on a w by h block of cells, putting them in front of the actors. Indices are not
     * range-checked, so the block must lie inside the map.
     */
    public static void fillTileFlags(int x, int y, int w, int h) {
        int row;

        for (row = 0; row < h; row++) {
            int index = x + (y + row) * mapWidth;
            int col = 0;
            while (col < w) {
                tileFlags[index] = (byte) (tileFlags[index] | 1);
                col++;
                index++;
            }
        }
    }

    /**
     * Reads entry 0 of a preloaded pack as one sheet; any failure gives null.
     */
    private static SpriteSheet loadSheet(String path) {
        SpriteSheet sheet = null;
        try {
            loadResourceFile(path, true);
            (sheet = new SpriteSheet()).load(readResource(0), 0);
            closeResources();
        } catch (Exception e) {
        }
        return sheet;
    }

    /**
     * Builds one image per id, leaving null for negative ids; returns null if the sheet is null or
     * an exception occurs.
     */
    private static Image[] loadImages(SpriteSheet sheet, short[] ids, int paletteIndex) {
        Image[] images = null;
        try {
            if (sheet != null) {
                images = new Image[ids.length];
                sheet.paletteIndex = paletteIndex;
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] >= 0) {
                        images[i] = sheet.getFrameImage(ids[i]);
                    }
                }
            }
        } catch (Exception e) {
        }
        return images;
    }

    /**
     * Returns the tile type from bits 1 to 3 of the cell, 0 to 7, or -1 outside the map.
     */
    public static int getTile(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int index = x + y * mapWidth;
            return (tileFlags[index] & 15) >> 1;
        }
        return -1;
    }

    // changes a tile's flags and remembers the old value for restoreTileFlags
    public static void pushTileFlag(int x, int y, int flag) {
        // Each change pushes two entries onto tileChanges: the old flags, then the index. Only
        // bits 1 to 3 are replaced; bit 0 and the upper bits stay.
        int index = x + y * mapWidth;
        // The undo stack holds 32 entries, so at most 16 changes fit between restores, and the
        // cell index must fit a short.
        tileChanges[++tileChangeTop] = tileFlags[index];
        tileChanges[++tileChangeTop] = (short) index;
        // Mask 241 clears bits 1 to 3, so the flag argument should only use those bits.
        tileFlags[index] = (byte) (tileFlags[index] & 241);
        tileFlags[index] = (byte) (tileFlags[index] | flag);
    }

    /**
     * Pops the pairs in reverse order, so a cell changed twice ends with the flags it had before
     * its first change.
     */
    private static void restoreTileFlags() {
        while (tileChangeTop >= 0) {
            short index = tileChanges[tileChangeTop--];
            tileFlags[index] = (byte) tileChanges[tileChangeTop--];
        }
    }

    /**
     * Dispatches level events from scripts, actors and checkpoints by code. Among them: 1 to 3 set
     * checkpoint event and item text, 100 to 199 go to actors with that imageId, 248 and 249 fail
     * the player, 250 plays a sound, 251 starts a cutscene, 253 shakes, 254 freezes the camera and
     * 255 finishes the level.
     */
    public static void handleEvent(int eventType, int value) {
        if (eventType == 1) {
            pendingEvent = value;
            dirtyFlags |= 2;
            return;
        }
        if (eventType == 2) {
            itemTimer = value;
            return;
        }
        if (eventType == 3) {
            itemId = value;
            dirtyFlags |= 2;
            return;
        }
        // Sent to every actor with that imageId, not just the first.
        if (eventType >= 100 && eventType <= 199) {
            for (int i = 0; i < listCount; i++) {
                if (actorList[i].imageId == eventType) {
                    actorList[i].onEvent(value);
                }
            }
        } else if (eventType == 250) {
            playSound(value);
            return;
        } else if (eventType == 249) {
            if (value == 100) {
                // Value 100 hands the failure to the player actor; 0 fails with text 0 on the next
                // game frame; any other value starts the failure transition with that text at
                // once.
                player.transitionTo(1000, 1);
                return;
            } else if (value == 0) {
                playerState = 1;
                return;
            } else {
                playerState = 2;
                startTransition(1, value);
                return;
            }
        } else if (eventType == 248) {
            // Fails only in normal play when the player exists and its timer is 0 or below.
            if (playerState == 0 && player != null && player.timer <= 0) {
                playerState = 1;
                return;
            }
        } else {
            if (eventType == 251) {
                startCutscene(value, false);
                return;
            } else if (eventType == 255) {
                finishLevel(value);
                return;
            } else if (eventType == 253) {
                setCameraShake(value);
                return;
            } else if (eventType == 254) {
                if (value == 1) {
                    // Before freezing, the target is brought up to date, so the view stops where
                    // the player is now.
                    updateCamera();
                }
                freezeCamera = value == 1;
                return;
            } else if (eventType == 200) {
                eventMode = value;
                Actor.countedEnemies = 0;
                if (eventMode == 4) {
                    // Mode 4 starts the countdown overlay: overlayValue 300 tenths of a second,
                    // then 4 blink frames.
                    setOverlay(3, 4);
                    return;
                }
            } else if (eventType == 201) {
                // For modes 1 to 3, Actor.partner returns to state 4.
                if (eventMode == 1 || eventMode == 2 || eventMode == 3) {
                    Actor.partner.state = 4;
                }
                eventMode = -1;
                overlayTimer = -1;
                return;
            } else if (eventType == 203) {
                startTransition(2, value);
                return;
            } else if (eventType == 204) {
                // 255 disarms; any other value arms that cutscene, to start after the last counted
                // enemy is removed.
                if (value == 255) {
                    cutsceneCountdown = -1;
                    pendingCutscene = -1;
                    return;
                } else {
                    Actor.countedEnemies = 0;
                    pendingCutscene = value;
                    return;
                }
            } else if (eventType == 205) {
                setMessage(2, -1);
                setOverlay(1, 6);
                player.state = 13;
                player.subState = 4;
                player.timer2 = 20;
                player.setSequence(56);
                return;
            } else if (eventType == 230) {
                particlesActive = value == 1;
                return;
            } else if (eventType == 232) {
                removeActor(Actor.actorFlagged);
                Actor.actorFlagged = null;
            }
        }
    }

    // level finished: 255 ends the game, anything else selects the next level
    private static void finishLevel(int value) {
        // 255 ends the game: text 18, savedWorld -2 hides the continue item, and kind 3 returns to
        // the main menu.
        if (value == 255) {
            startTransition(3, 18);
            savedWorld = -2;
            playSound(4);
        } else {
            // Levels 2 and 4 go straight to loading without the end-of-level text.
            if (currentLevel != 2 && currentLevel != 4) {
                startTransition(5, currentLevel);
                playSound(3);
            } else {
                gameState = 6;
                loadStep = 0;
                drawStep = 0;
                loadingLevel = true;
            }
            // Either way the next level's checkpoint starts empty and maxProgress never goes down;
            // progress is saved at once.
            selectedLevel = value;
            checkpointLevel = -1;
            if (maxProgress < value) {
                maxProgress = value;
            }
        }
        saveProgress(true);
    }

    // updates the active actors and drops the removed ones
    private static void updateActors() {
        // First pass updates actors that are not removed and are either forced by flag 0x40000000
        // or pass cull test 1. Removals during it only set flags, so indices stay valid.
        try {
            for (int i = 0; i < listCount; i++) {
                if ((actorList[i].flags & 0x1000) == 0) {
                    if ((actorList[i].flags & 0x40000000) != 0 || actorList[i].hasCullFlag(1)) {
                        actorList[i].update();
                    }
                }
            }
            // Second pass drops removed actors and shifts the rest down, keeping order. An
            // exception in the first pass skips this compaction for the frame.
            int kept = 0;
            for (int i = 0; i < listCount; i++) {
                if ((actorList[i].flags & 0x1000) != 0) {
                    actorList[i] = null;
                } else {
                    if (kept != i) {
                        actorList[kept] = actorList[i];
                        actorList[i] = null;
                    }
                    kept++;
                }
            }
            listCount = kept;
        } catch (Exception e) {
        }
    }

    private static void animateActors() {
        for (int i = 0; i < listCount; i++) {
            if ((actorList[i].flags & 0x40000000) != 0 || actorList[i].hasCullFlag(1)) {
                actorList[i].advanceAnimation();
            }
        }
    }

    /**
     * Works out the camera goal in targetX and targetY for the next applyCamera. Side view follows
     * the player with a lead; top-down moves one whole screen at a time.
     */
    private static void updateCamera() {
        Actor target = player;
        if (isSideView) {
            if (freezeCamera) {
                return;
            }
            int airborne = target.action == 17 ? 1 : 0;
            if (target.state == 16) {
                int[] bounds;
                // State 16 centres on the player's target; the midpoint of bounds entries 0 and 2
                // is placed 58 or 117 units from the left edge, depending on flag bit 0.
                targetX = -((bounds = target.target.getBounds())[0] + bounds[2]) / 2 + ((target.flags & 1) == 0 ? 14848 : 29952);
                targetY = -(bounds[1] + bounds[3]) / 2 + 8960;
            } else if (sideBarWidth <= 0 && target.state != 13 && airborne == 0) {
                // Facing comes from flag bit 0 and is flipped in state 10.
                int facing = ((target.flags & 1) == 0 ? 1 : 0) ^ (target.state == 10 ? 1 : 0);
                if (airborne != 0) {
                    targetX = -target.posX + (facing != 0 ? 8960 : 35840);
                } else if (target.state == 15 || target.action == 77 || target.action == 76 || target.action == 80 || target.action == 79) {
                    int[] bounds;
                    // These states centre the player: 22528 is 88 units, about 60.5 px, the middle
                    // of the 121 px field.
                    targetX = -((bounds = target.getBounds())[0] + bounds[2]) / 2 + 22528;
                } else {
                    // The player sits 58 or 117 units from the left edge, about 40 or 80 px.
                    targetX = -target.posX + (facing != 0 ? 14848 : 29952);
                }
                // The vertical placement depends on flags 0x400 and 0x800 and on states 9 and 10;
                // 33792 is 132 units, about 91 px from the top.
                targetY = -target.posY;
                if ((target.flags & 0x400) != 0) {
                    targetY = targetY + 33792;
                } else if ((target.flags & 2048) != 0) {
                    targetY = targetY + 14848;
                } else if (target.state == 10 || target.state == 9) {
                    targetY = targetY + 22528;
                } else {
                    targetY = targetY + 33792;
                }
            } else {
                int[] bounds;
                // When side bars are showing, the player is centred, and vertically too unless the
                // bars are still growing.
                targetX = -((bounds = target.getBounds())[0] + bounds[2]) / 2 + 22528;
                if (sideBarWidth == 0) {
                    targetY = -(bounds[1] + bounds[3]) / 2 + (clipH / 2 << 8);
                }
            }
            if (target.params[18] > 4 || airborne != 0) {
                if (sideBarWidth == 0) {
                    if (airborne != 0 && (target.flags & 1) != 0) {
                        airFramesLeft++;
                    } else {
                        airFramesLeft = 0;
                    }
                    if (airborne != 0 && (target.flags & 1) == 0) {
                        airFramesRight++;
                    } else {
                        airFramesRight = 0;
                    }
                    // The airborne lead grows over 6 frames to 12288, 48 units; after 3 frames it
                    // is 12288 * 3 / 6 = 6144.
                    targetX += airFramesLeft < 6 ? 12288 * airFramesLeft / 6 : 12288;
                    targetX -= airFramesRight < 6 ? 12288 * airFramesRight / 6 : 12288;
                }
            }
        } else {
            // Top-down: the goal is rounded toward zero to a multiple of 45056, one 121 px screen.
            // A player at 200 units gives -51200, remainder -6144, so the goal is -45056, the
            // second screen.
            int[] bounds = target.getBounds();
            int playerX = target.posX;
            int midY = bounds[1] + bounds[3] >> 1;
            targetX = -playerX;
            targetX -= targetX % 45056;
            targetY = -midY;
            targetY -= targetY % 45056;
        }
    }

    /**
     * Positive values shake vertically and negative ones horizontally, for that many frames.
     */
    public static void setCameraShake(int shake) {
        if (shake > 0) {
            shakeSteps = shake;
            shakeVertical = true;
            if (shake >= 10) {
                playSound(-1);
            }
        } else {
            shakeSteps = -shake;
            shakeVertical = false;
        }
    }

    /**
     * The side bars grow by 2 px per frame until applyCamera stops them at 15.
     */
    public static void zoomIn() {
        sideBarSpeed = 2;
    }

    /**
     * Both bar kinds shrink by 2 px per frame until applyCamera stops them at 0.
     */
    public static void zoomOut() {
        sideBarSpeed = -2;
        warningBarSpeed = -2;
    }

    public static void showBars() {
        warningBarSpeed = 2;
    }

    public static void hideBars() {
        warningBarSpeed = -2;
    }

    // computes the clip area of the play field
    private static void updateFieldClip() {
        int top, height;
        // The play field is x 4 to 124. The cutscene letterbox (cutscenePhase 0) leaves rows 11 to
        // 87, which matches drawCutsceneBars's bars of 11 and 42 px. A message box limits the height
        // to 92, where the box starts. In states 4 and 5 the field is the gap between the splash
        // dividers.
        if (gameState != 4 && gameState != 5) {
            top = 0;
            height = 121;
            if (inCutscene && cutscenePhase == 0) {
                top = 11;
                height = 77;
            }
            if (messageId >= 0 && height > 92) {
                height = 92;
            }
        } else {
            top = splashTop + 2;
            height = splashBottom - splashTop - 3;
        }
        clipX = 4;
        clipY = top;
        clipW = 121;
        clipH = height;
    }

    // moves the camera and draws the play field
    private static void applyCamera() {
        // Moves the camera toward its goal, then culls and draws the tiles, actors, particles and
        // bars. In the pause menu (state 9) the camera, shake and bars stay frozen, so the paused
        // scene redraws unchanged.
        int shakeOffset = 0;
        if (gameState != 9) {
            // Far camera limit: the map's pixel size minus the 121 px field, turned into negated
            // 8.8 units. For a 40-tile map: 40 * 11 - 121 = 319, 319 << 8 = 81664, times 16 / 11 =
            // 118784, so minX = -118784.
            int minX = -(mapWidth * 11 - 121 << 8) * 16 / 11;
            int minY = -(mapHeight * 11 - 121 << 8) * 16 / 11;
            if (inCutscene) {
                cameraX = cutsceneCamX;
                cameraY = cutsceneCamY;
            } else if (isSideView) {
                if (targetX > 0) {
                    targetX = 0;
                }
                if (targetX < minX) {
                    targetX = minX;
                }
                if (targetY > 0) {
                    targetY = 0;
                }
                if (targetY < minY) {
                    targetY = minY;
                }
                // Side view closes half the remaining distance each frame: from 0 toward -1000 it
                // goes -500, -750, -875.
                cameraY = (cameraY + targetY) / 2;
                cameraX = (cameraX + targetX) / 2;
            } else {
                cameraX = targetX;
                cameraY = targetY;
            }
            // Shake: shakeSteps << 7 is half a unit per remaining step, with alternating sign.
            // Steps 3, 2, 1 give -384, +256, -128. Positive shakes move the view vertically,
            // negative ones horizontally.
            if (shakeSteps > 0) {
                shakeOffset = shakeSteps << 7;
                if ((shakeSteps & 1) != 0) {
                    shakeOffset = -shakeOffset;
                }
                if (shakeVertical) {
                    cameraY += shakeOffset;
                } else {
                    cameraX += shakeOffset;
                }
                shakeSteps--;
            }
            // The camera is clamped again after the shake so the view stays inside the map.
            if (cameraX > 0) {
                cameraX = 0;
            }
            if (cameraX < minX) {
                cameraX = minX;
            }
            if (cameraY > 0) {
                cameraY = 0;
            }
            if (cameraY < minY) {
                cameraY = minY;
            }
            // sideBarWidth (0 to 15) is the width of black side bars, and warningBarHeight (0 to 8) the
            // height of the top and bottom bars. Each stops moving at its limits.
            sideBarWidth += sideBarSpeed;
            warningBarHeight += warningBarSpeed;
            if (sideBarWidth < 0) {
                sideBarWidth = 0;
                sideBarSpeed = 0;
            }
            if (sideBarWidth > 15) {
                sideBarWidth = 15;
                sideBarSpeed = 0;
            }
            if (warningBarHeight < 0) {
                warningBarHeight = 0;
                warningBarSpeed = 0;
            }
            if (warningBarHeight > 8) {
                warningBarHeight = 8;
                warningBarSpeed = 0;
            }
        }

        // Positive scroll in world units, used by the tile buffer and culling.
        int scrollX = -(cameraX >> 8);
        int scrollY = -(cameraY >> 8);
        try {
            // Static actors only move with the scroll, so they are re-culled only when it changes.
            if (scrollX != lastScrollX || scrollY != lastScrollY) {
                for (int i = 0; i < staticCount; i++) {
                    staticActors[i].updateVisibility();
                }
            }
            for (int i = 0; i < listCount; i++) {
                actorList[i].updateVisibility();
            }
        } catch (Exception e) {
        }

        updateFieldClip();
        try {
            // Draw order: tile buffer, static actors, front tiles in levelMode 0, then moving
            // actors by layer: 2, 3 and 4.
            updateTileRegions(scrollX, scrollY);
            drawTiles();
            setScreenClip(clipX, clipY, clipW, clipH);
            for (int i = 0; i < staticCount; i++) {
                if (staticActors[i].hasCullFlag(2)) {
                    staticActors[i].draw(screen);
                }
            }
            if (levelMode == 0) {
                drawTileLayer(scrollX, scrollY);
            }
        } catch (Exception e) {
        }
        try {
            setScreenClip(clipX, clipY, clipW, clipH);
            // The script's actors are drawn only while the script runs, below phase 12.
            if (inCutscene && cutscenePhase < 12) {
                drawCutsceneActors();
            } else {
                for (int layer = 2; layer <= 4; layer++) {
                    for (int i = 0; i < listCount; i++) {
                        if (actorList[i].layer == layer && ((actorList[i].flags & 0x80000000) != 0 || actorList[i].hasCullFlag(2))) {
                            actorList[i].draw(screen);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        if (levelMode == 2) {
            updateParticles();
        }
        // Drawn over the field edges inside the 121 px area.
        if (sideBarWidth > 0) {
            setScreenClip(4, 0, 121, 121);
            screen.setColor(0);
            screen.fillRect(4, clipY, sideBarWidth, clipH);
            screen.fillRect(125 - sideBarWidth, clipY, sideBarWidth, clipH);
        }
        if (warningBarHeight > 0) {
            setScreenClip(4, 0, 121, 121);
            screen.setColor(4456448);
            screen.fillRect(4, 0, 121, warningBarHeight);
            screen.fillRect(4, 121 - warningBarHeight, 121, warningBarHeight);
        }
        // Top-down shake covers the top 2 px, and in level 1 without a message the bottom 2 px,
        // with black.
        if (!isSideView && shakeOffset != 0) {
            if (inCutscene) {
                setScreenClip(4, 0, 0, 88);
            } else {
                setScreenClip(4, 0, 121, 121);
            }
            screen.setColor(0);
            screen.fillRect(4, 0, 121, 2);
            if (messageId < 0 && currentLevel == 1) {
                screen.fillRect(4, 119, 121, 2);
            }
        }
    }

    /**
     * Starts 80 dots anywhere from -119 to 119 on each axis, wrapped into the field on the first
     * update. Speeds are -10 to -6 px per frame; a size of -1 or 1 gives a 2 by 2 dot, 0 a single
     * pixel.
     */
    private static void initParticles() {
        particleX = new int[80];
        particleY = new int[80];
        particleSpeed = new int[80];
        particleSize = new byte[80];
        for (int i = 0; i < 80; i++) {
            particleX[i] = rng.nextInt() % 100 * 121 / 100;
            particleY[i] = rng.nextInt() % 100 * 121 / 100;
            particleSpeed[i] = -10 + Math.abs(rng.nextInt() % 5);
            particleSize[i] = (byte) (rng.nextInt() % 2);
        }
        particlesActive = true;
    }

    /**
     * Moves each dot left by its speed and down 2 px, wraps it into 0 to 120 and draws it; frozen
     * in the pause menu or when particlesActive is false.
     */
    private static void updateParticles() {
        for (int i = 0; i < 80; i++) {
            if (particlesActive && gameState != 9) {
                particleX[i] += particleSpeed[i];
                particleY[i] += 2;
            }
            int x = particleX[i];
            int y = particleY[i];
            for (; x < 0; x += 121) {
            }
            for (; x >= 121; x -= 121) {
            }
            for (; y < 0; y += 121) {
            }
            for (; y >= 121; y -= 121) {
            }
            particleX[i] = x;
            particleY[i] = y;
            screen.setColor(16777215);
            if (particleSize[i] != 0) {
                screen.fillRect(x, y, 2, 2);
            } else {
                screen.fillRect(x, y, 1, 1);
            }
        }
    }

    /**
     * Draws the tiles with flag bit 0 over the actors. The start offset comes from the scroll in
     * pixels: camX = 20 units is 13 px, so drawing starts at 4 - 2 = 2 px with tile column 1, and
     * (195 >> 4) - 1 = 11 gives 12 columns with the inclusive loop.
     */
    private static void drawTileLayer(int camX, int camY) {
        setScreenClip(clipX, clipY, clipW, clipH);
        int startX = 4 - camX * 11 / 16 % 11;
        int startY = 0 - camY * 11 / 16 % 11;
        int tileStartX = camX >> 4;
        int tileStartY = camY >> 4;
        int tilesW = (camX + 176 - 1 >> 4) - tileStartX;
        int tilesH = (camY + 176 - 1 >> 4) - tileStartY;
        for (int row = 0; row <= tilesH; row++) {
            int index = tileStartX + (tileStartY + row) * mapWidth;
            int py = startY + row * 11;
            for (int col = 0; col <= tilesW; col++) {
                int px = startX + col * 11;
                int frame;
                if ((tileFlags[index] & 1) == 0) {
                    frame = -1;
                } else {
                    frame = tileFrames[index] & 255;
                }
                if (frame >= 0 && tileImages[frame] != null) {
                    screen.drawImage(tileImages[frame], px, py, Graphics.TOP | Graphics.LEFT);
                }
                index++;
            }
        }
    }

    /**
     * Setting the upper dirty bits makes drawHud redraw the bottom panel on its next call.
     */
    public static void setMessage(int id, int arg) {
        messageId = id;
        messagePortrait = arg;
        dirtyFlags |= 0xffff0000;
    }

    /**
     * The side borders are painted black at once, so it may only run while a frame is being drawn.
     */
    public static void clearMessage() {
        messageId = -1;
        messagePortrait = -1;
        dirtyFlags |= 0xffff0000;
        screen.setColor(0);
        screen.fillRect(0, 0, 4, 130);
        screen.fillRect(125, 0, 5, 130);
    }

    /**
     * A new type replaces the popup only if no timed popup is running, and types above 4 run for 8
     * frames.
     */
    public static void showPopup(int type) {
        if (popupTimer <= 1) {
            popupType = type;
        }
        if (type > 4) {
            popupTimer = 8;
        }
    }

    /**
     * Type 1 starts a swinging gauge at 0 with a small push, type 2 a fill bar at 13, type 3 a
     * countdown of 300 tenths of a second.
     */
    public static void setOverlay(int type, int value) {
        overlayType = type;
        overlayTimer = value;
        switch (overlayType) {
            case 1:
                overlayValue = 0;
                overlayVelocity = 0;
                overlayStep = 256;
                return;
            case 2:
                overlayValue = 13;
                overlayVelocity = 1;
                return;
            case 3:
                overlayValue = 300;
                break;
            default:
                break;
        }
    }

    /**
     * Advances a gauge overlay by one frame and returns true when it ends a swing or runs empty.
     */
    public static boolean updateOverlay() {
        switch (overlayType) {
            case 1:
                // Keys on bits 0x1010 push the needle down and 0x2040 push it up, capped at ±1024.
                // Velocity loses an eighth each frame, and the step grows by a 24th of itself plus
                // a quarter of the velocity.
                if ((inputPressed & 0x1010) != 0) {
                    overlayVelocity -= 512;
                }
                if ((inputPressed & 0x2040) != 0) {
                    overlayVelocity += 512;
                }
                if (Math.abs(overlayVelocity) > 1024) {
                    if (overlayVelocity < 0) {
                        overlayVelocity = -1024;
                    } else {
                        overlayVelocity = 1024;
                    }
                }
                overlayVelocity -= overlayVelocity / 8;
                overlayStep += overlayStep / 24 + overlayVelocity / 4;
                if (overlayStep > 1024) {
                    overlayStep = 1024;
                } else if (overlayStep < -1024) {
                    overlayStep = -1024;
                } else if (overlayStep == 0) {
                    overlayStep = 64;
                }
                // The step is 8.8 fixed point: a step of 256 adds one to the value per frame.
                overlayValue += overlayStep >> 8;
                // Past ±60 the needle stops at the edge, one count of overlayTimer is spent and
                // true is returned.
                if (Math.abs(overlayValue) > 60) {
                    if (overlayValue < 0) {
                        overlayValue = -60;
                    } else {
                        overlayValue = 60;
                    }
                    overlayStep = 0;
                    overlayTimer--;
                    return true;
                }
                break;
            case 2:
                if (overlayValue < 26) {
                    showPopup(1);
                }
                // Fire keys (0x4020) add 6, up to 26; otherwise the bar drains by 1 per frame, and
                // reaching 0 ends the overlay with true.
                if ((inputPressed & 0x4020) != 0) {
                    if (overlayValue < 25) {
                        overlayValue += 6;
                    }
                    if (overlayValue > 26) {
                        overlayValue = 26;
                    }
                } else {
                    if (overlayValue < 26 && overlayValue > 0) {
                        overlayValue--;
                    }
                    if (overlayValue == 0) {
                        overlayTimer = -1;
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws a 22 by 3 bar whose first length + 1 pixels are filled in the type's colours. Flag bit
     * 0 draws the filled part highlighted, which makes the bar blink while an odd blink timer is
     * passed in.
     */
    private static void drawHealthBar(int x, int y, int type, int length, int flags) {
        int fillColor, shadowColor, barColor;
        switch (type) {
            case 1:
                fillColor = 28592;
                shadowColor = 41215;
                barColor = 470582;
                break;
            case 2:
                fillColor = 7078145;
                shadowColor = 12058624;
                barColor = 4002308;
                break;
            default:
                fillColor = 9699584;
                shadowColor = 16711680;
                barColor = 5838342;
                break;
        }
        screen.setColor(barColor);
        screen.fillRect(x, y, 22, 3);
        screen.setColor(barColor);
        screen.drawLine(x, y + 1, x + 21, y + 1);
        if (length > 0) {
            screen.setColor(fillColor);
            screen.drawLine(x, y, x + length, y);
            screen.drawLine(x, y + 2, x + length, y + 2);
            screen.setColor(shadowColor);
            screen.drawLine(x, y + 1, x + length, y + 1);
        }
        if ((flags & 1) == 1) {
            screen.setColor(13421772);
            screen.drawLine(x, y, x + length, y);
            screen.drawLine(x, y + 2, x + length, y + 2);
            screen.setColor(16777215);
            screen.drawLine(x, y + 1, x + length, y + 1);
        }
    }

    // scales a value to a bar length of 1..21 pixels
    private static int computeBarFill(int value, int max) {
        int fill;

        if (value == 0) {
            return 0;
        }
        if ((fill = value * 21 / max) <= 0) {
            fill = 1;
        }
        if (fill > 21) {
            fill = 21;
        }
        return fill;
    }

    /**
     * Draws the HUD parts whose dirty bits are set: popup, overlay, then either the message panel
     * or the name panel with its bars. A change in a bar starts a 6-frame blink.
     */
    private static void drawHud() {
        int topDown;
        int hasPartner;
        int hasBoss;
        int power;
        int bossFill;
        int notPaused;
        int second;

        topDown = (player == Actor.topDownHero ? 1 : 0);
        hasPartner = (Actor.partner != null ? 1 : 0);
        hasBoss = (Actor.boss != null ? 1 : 0);
        notPaused = (gameState != 9 && transitionArg < 0 ? 1 : 0);
        // The first bar is player.timer out of 100.
        power = computeBarFill(player.timer, 100);
        if (hudLastPower != power) {
            dirtyFlags |= 131072;
            if (hudLastPower >= 0) {
                // A change sets a 6-frame blink, or 5 if the timer was odd, so the blink phase
                // keeps going; the timer counts down every frame and keeps the bar dirty.
                hudPowerTimer = 6 - (hudPowerTimer & 1);
            }
        }
        if (hudPowerTimer > 0) {
            hudPowerTimer--;
            dirtyFlags |= 131072;
        }
        // In top-down mode the second bar shows Actor.partner's timer out of 100; otherwise
        // params[14] of the player out of 50.
        if (topDown != 0) {
            if (hasPartner != 0) {
                second = computeBarFill(Actor.partner.timer, 100);
            } else {
                second = 0;
            }
        } else {
            second = computeBarFill(player.params[14], 50);
        }
        if (hudLastSecond != second) {
            dirtyFlags |= 0x40000;
            if (hudLastSecond >= 0) {
                hudSecondTimer = 6 - (hudSecondTimer & 1);
            }
        }
        if (hudSecondTimer > 0) {
            hudSecondTimer--;
            dirtyFlags |= 0x40000;
        }
        bossFill = hudLastBoss;
        if (topDown == 0 && hasBoss != 0) {
            // The boss bar scales against 500 in level 5 and 700 in the other levels, and keeps
            // its last value when no boss is shown.
            bossFill = computeBarFill(Actor.boss.timer, currentLevel == 5 ? 500 : 700);
        }
        if (hudLastBoss != bossFill) {
            dirtyFlags |= 0x80000;
            if (hudLastBoss >= 0) {
                hudBossTimer = 6 - (hudBossTimer & 1);
            }
        }
        if (hudBossTimer > 0) {
            hudBossTimer--;
            dirtyFlags |= 0x80000;
        }
        setScreenClip(0, 0, 130, 130);
        SpriteSheet sheet = sprites[29];
        // Timed popups count down only outside pauses and transitions and end when the timer
        // reaches 1; untimed ones flip the timer between 0 and 1 as their frame.
        if (popupType >= 0) {
            if (popupTimer > 1) {
                sheet.drawFrameParts(screen, popupType, 65, 119, 0, 0, 0);
                if (notPaused != 0) {
                    popupTimer--;
                    if (popupTimer == 1) {
                        popupType = -1;
                    }
                }
            } else {
                int shownType = popupType;
                // Type 1 turns into frame 2 or 0 depending on which side of the boss the player
                // is, in the conditions tested here.
                if (hasBoss != 0 && shownType == 1 && player.params[23] > 0 && player.params[23] < 4 && player.params[16] != 1) {
                    if (player.posX < Actor.boss.posX) {
                        shownType = 2;
                    } else {
                        shownType = 0;
                    }
                }
                sheet.drawFrame(screen, shownType, popupTimer, 65, 119, 0, 0, 0);
                if (notPaused != 0) {
                    popupTimer = 1 - popupTimer;
                }
            }
        }

        if (overlayTimer >= 0) {
            switch (overlayType) {
                case 1:
                    // Once fewer than 6 counts remain, the gauge blinks away, drawn on even counts
                    // only.
                    if (overlayTimer < 6 && notPaused != 0) {
                        overlayTimer--;
                    }
                    if ((overlayTimer & 1) == 0) {
                        sheet.drawFrameParts(screen, 16, 65, 89, 0, 0, 0);
                        // Red rises and green falls as the needle swings; three lines of 45 px at
                        // the angle and one degree either side make it thicker.
                        screen.setColor(128 + Math.abs(overlayValue) * 127 / 90, 255 - Math.abs(overlayValue) * 250 / 90, Math.abs(overlayValue) * 64 / 90);
                        screen.drawLine(65, 89, 65 + (Actor.getX(overlayValue - 90) * 45 >> 8), 89 + (Actor.getY(overlayValue - 90) * 45 >> 8));
                        screen.drawLine(65, 89, 65 + (Actor.getX(overlayValue - 90 - 1) * 45 >> 8), 89 + (Actor.getY(overlayValue - 90 - 1) * 45 >> 8));
                        screen.drawLine(65, 89, 65 + (Actor.getX(overlayValue - 90 + 1) * 45 >> 8), 89 + (Actor.getY(overlayValue - 90 + 1) * 45 >> 8));
                    }
                    break;
                case 2:
                    sheet.drawFrameParts(screen, 17, 65, 89, 0, 0, 0);
                    // The bar only counts down its blink once it is full at 26.
                    if (overlayValue == 26 && notPaused != 0) {
                        overlayTimer--;
                    }
                    if ((overlayTimer & 1) == 0) {
                        screen.setColor(SpriteSheet.blendColor(16711680, 255, overlayValue, 26));
                        screen.fillRect(64, 90 - overlayValue, 3, overlayValue);
                    }
                    break;
                case 3:
                {
                    String timeText;
                    String fullText;
                    screen.setColor(0);
                    screen.fillRect(51, 0, 28, 11);
                    menuSprite.paletteIndex = 0;
                    // overlayValue is in tenths of a second: 300 gives "00:30", and 95 gives "00:"
                    // then "0" then "9".
                    timeText = new StringBuffer().append("0").append(overlayValue / 600).append(":").toString();
                    if (overlayValue < 100) {
                        timeText = new StringBuffer().append(timeText).append("0").toString();
                    }
                    fullText = new StringBuffer().append(timeText).append(overlayValue % 600 / 10).toString();
                    if ((overlayTimer & 1) == 0) {
                        menuSprite.drawText(screen, fullText, 65, 1, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (overlayValue > 0) {
                        if (notPaused != 0) {
                            overlayValue--;
                        }
                    } else if (notPaused != 0) {
                        // When the time is up, four more frames blink the text, then the player
                        // fails with text 1.
                        overlayTimer--;
                        if (overlayTimer == 0) {
                            playerState = 2;
                            startTransition(1, 1);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // The message panel replaces the name panel and bars while a message is set.
        if (messageId >= 0 && readString(3, messageId) != "") {
            if ((dirtyFlags & 65536) != 0) {
                screen.setColor(2826511);
                screen.fillRect(0, 92, 130, 38);
                screen.setColor(6112796);
                screen.drawLine(0, 93, 130, 93);
                screen.setColor(0);
                screen.drawLine(0, 92, 130, 92);
                menuSprite.paletteIndex = 0;
                if (messagePortrait >= 0) {
                    screen.setColor(-8076544);
                    screen.drawRect(7, 100, 17, 22);
                    sprites[27].drawFrameParts(screen, messagePortrait, 8, 101, 0, 0, 0);
                    menuSprite.drawMultiLineText(screen, readString(3, messageId), 81, 111, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    menuSprite.drawMultiLineText(screen, readString(3, messageId), 65, 112, Graphics.VCENTER | Graphics.HCENTER);
                }
                drawMenuLabels(screen, 39, 36);
            }
        } else {
            // Bit 0x10000, set by the 0xffff0000 requests, redraws the name panel and soft keys.
            if ((dirtyFlags & 65536) != 0) {
                screen.setColor(0);
                screen.fillRect(0, 121, 130, 9);
                if (topDown != 0) {
                    menuSprite.drawText(screen, "JACK", 4, 122, Graphics.TOP | Graphics.LEFT);
                    if (hasPartner != 0) {
                        menuSprite.drawText(screen, "ANN", 54, 122, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    menuSprite.drawText(screen, "KONG", 4, 122, Graphics.TOP | Graphics.LEFT);
                    if (hasBoss != 0) {
                        menuSprite.drawText(screen, "V-REX", 60, 122, Graphics.TOP | Graphics.LEFT);
                    }
                }
                drawMenuLabels(screen, 39, 36);
            }
            // Bit 0x1000 repaints the side borders once.
            if ((dirtyFlags & 4096) != 0) {
                screen.setColor(0);
                screen.fillRect(0, 0, 4, 121);
                screen.fillRect(125, 0, 9, 121);
                dirtyFlags &= -4097;
            }
            if ((dirtyFlags & 131072) != 0) {
                if (topDown != 0) {
                    drawHealthBar(25, 124, 0, power, hudPowerTimer);
                } else {
                    drawHealthBar(27, 122, 0, power, hudPowerTimer);
                }
                hudLastPower = power;
            }
            if ((dirtyFlags & 262144) != 0) {
                if (topDown != 0) {
                    if (hasPartner != 0) {
                        drawHealthBar(72, 124, 0, second, hudSecondTimer);
                    }
                } else {
                    drawHealthBar(27, 126, 1, second, hudSecondTimer);
                }
                hudLastSecond = second;
            }
            if ((dirtyFlags & 524288) != 0) {
                if (hasBoss != 0) {
                    drawHealthBar(87, 124, 2, bossFill, hudBossTimer);
                }
                hudLastBoss = bossFill;
            }
        }
        // Clears the upper request bits, so the panels are only redrawn on request; the lower 16
        // bits belong to other drawing code and are kept.
        dirtyFlags &= 65535;
    }

    // redraws only the tile rows and columns of the back buffer that scrolled into view
    private static void updateTileRegions(int scrollX, int scrollY) {
        // Scroll positions are in world units and a tile is 16 units, so >> 4 gives the tile cell.
        int cellX = scrollX >> 4;
        int cellY = scrollY >> 4;
        int prevCellX = lastScrollX >> 4;
        int prevCellY = lastScrollY >> 4;
        // Inside the same cell only the scroll is recorded; the buffer already holds these tiles.
        if (cellX == lastTileX && cellY == lastTileY) {
            lastTileX = cellX;
            lastTileY = cellY;
            lastScrollX = scrollX;
            lastScrollY = scrollY;
            return;
        }
        // The first call, or a jump of 12 or more cells, redraws the whole 12 by 12 block.
        if (lastTileX == -1 && lastTileY == -1 || Math.abs(cellX - prevCellX) >= 12 || Math.abs(cellY - prevCellY) >= 12) {
            redrawTiles(cellX, cellY, cellX + 12, cellY + 12);
        } else {
            int minX = scrollX >= lastScrollX ? prevCellX : cellX;
            int minY = scrollY >= lastScrollY ? prevCellY : cellY;
            int maxX = cellX + prevCellX - minX;
            int maxY = cellY + prevCellY - minY;
            int colStart;
            // Column strip: scrolling right one cell from 5 to 6 gives minX 5 and maxX 6, so
            // colStart = 17 and colEnd = 18 redraw the new column 17 over rows rowStart to
            // rowStart + 12.
            int colEnd = (colStart = lastScrollX < scrollX ? minX + 12 : minX) - minX + maxX;
            if (colStart == colEnd) {
                if (scrollX > lastScrollX) {
                    colStart--;
                } else if (scrollX < lastScrollX) {
                    colEnd++;
                }
            }
            int rowStart;
            int rowEnd = rowStart = lastScrollY <= scrollY ? maxY : minY;
            redrawTiles(colStart, rowStart, colEnd, rowEnd + 12);
            int rowColStart = maxX;
            int rowColEnd = minX + 12;
            int rowTop = lastScrollY < scrollY ? minY + 12 : minY;
            int rowBottom = lastScrollY < scrollY ? maxY + 12 : maxY;
            // Without vertical movement the row strip is empty and redrawTiles returns at once.
            if (rowTop == rowBottom) {
                if (scrollY > lastScrollY) {
                    rowTop--;
                } else if (scrollY < lastScrollY) {
                    rowBottom++;
                }
            }
            redrawTiles(rowColStart, rowTop, rowColEnd, rowBottom);
        }
        lastTileX = cellX;
        lastTileY = cellY;
        lastScrollX = scrollX;
        lastScrollY = scrollY;
    }

    private static void drawTileCell(Graphics graphics, int index, int x, int y) {
        int frame;

        // The base layer comes from baseTileImages first. The level layer is drawn here only while
        // flag bit 0 is clear; tiles with the bit set are painted over the actors by
        // drawTileLayer.
        if (baseTileFrames != null) {
            // The base layer comes from baseTileImages and is drawn first.
            frame = baseTileFrames[index] & 255;
            if (baseTileImages[frame] != null) {
                graphics.drawImage(baseTileImages[frame], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        if ((tileFlags[index] & 1) == 0) {
            frame = tileFrames[index] & 255;
            if (tileImages[frame] != null) {
                graphics.drawImage(tileImages[frame], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Redraws cells startX..endX-1 and startY..endY-1 into the back buffer at their wrapped
     * positions, with the ends clamped to the map. Tile 13 goes to x = 143 % 132 = 11.
     */
    private static void redrawTiles(int startX, int startY, int endX, int endY) {
        if (endX > mapWidth) {
            endX = mapWidth;
        }
        if (endY > mapHeight) {
            endY = mapHeight;
        }
        if (startX == endX || startY == endY) {
            return;
        }
        setBackClip(0, 0, 132, 132);
        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                int index = x + y * mapWidth;
                int px = x * 11 % 132;
                int py = y * 11 % 132;
                drawTileCell(backGraphics, index, px, py);
            }
        }
    }

    // draws the wrapped back buffer in four parts
    private static void drawTiles() {
        // The scroll in pixels modulo 132 splits the wrapped buffer into four parts. With offX =
        // 20, buffer columns 20 to 131 appear at screen x 4 to 115 and columns 0 to 19 right after
        // them.
        int offX = -(cameraX >> 8) * 11 / 16 % 132;
        int offY = -(cameraY >> 8) * 11 / 16 % 132;
        int w1 = 132 - offX;
        int w2 = 132 - w1;
        int h1 = 132 - offY;
        int h2 = 132 - h1;
        drawBackPart(4, 0, w1, h1, 4 - offX, 0 - offY);
        drawBackPart(4 + w1, 0, w2, h1, 4 + w1, 0 - offY);
        drawBackPart(4, 0 + h1, w1, h2, 4 - offX, 0 + h1);
        drawBackPart(4 + w1, 0 + h1, w2, h2, 4 + w1, 0 + h1);
    }

    /**
     * Cuts the rectangle to the play field and draws the whole buffer at (srcX, srcY) under that
     * clip; nothing is drawn if no area remains.
     */
    private static void drawBackPart(int x, int y, int w, int h, int srcX, int srcY) {
        if (x < clipX) {
            w = w - clipX + x;
            x = clipX;
        }
        if (y < clipY) {
            h = h - clipY + y;
            y = clipY;
        }
        if (x + w > clipX + clipW) {
            w = clipX + clipW - x;
        }
        if (y + h > clipY + clipH) {
            h = clipY + clipH - y;
        }
        if (w > 0 && h > 0) {
            setScreenClip(x, y, w, h);
            screen.drawImage(backBuffer, srcX, srcY, 0);
        }
    }

    /**
     * Starts a transition. In a cutscene it begins directly with the text page (phase 5), skipping
     * the bars. Side bars and popups are cleared, and input is locked for 10 frames.
     */
    public static void startTransition(int kind, int arg) {
        transitionArg = arg;
        transitionKind = kind;
        transitionPhase = 2;
        dirtyFlags |= 0xffff0000;
        if (inCutscene) {
            transitionPhase = 5;
        }
        sideBarSpeed = 0;
        sideBarWidth = 0;
        popupType = -1;
        lockInput(10);
    }

    /**
     * Ends the transition and asks for a full HUD redraw.
     */
    private static void finishTransition() {
        // Kinds 3 and 4 return to the main menu, and kind 5 loads the next level with
        // loadingLevel. Kinds 1 and 2 just close. Dirty bit 0x1000 repaints the side borders.
        if (transitionKind == 3 || transitionKind == 4) {
            startMenu();
        } else if (transitionKind == 5) {
            gameState = 6;
            loadStep = 0;
            drawStep = 0;
            loadingLevel = true;
        }
        transitionArg = -1;
        dirtyFlags |= 0xffff0000;
        dirtyFlags |= 0x1000;
    }

    /**
     * Phases 2 to 4 close black bars of 22, 33 and 44 px from both edges; phase 5 shows the text
     * page until a key ends it.
     */
    private static void updateTransition() {
        int topY, bottomY;
        setScreenClip(0, 0, 130, 130);
        if (transitionPhase >= 5 && transitionPhase < 45) {
            screen.setColor(-16777216);
            screen.fillRect(0, 0, 130, 130);
            menuSprite.paletteIndex = 0;
            if (transitionKind == 1) {
                menuSprite.drawMultiLineText(screen, readString(1, transitionArg), 65, 65, Graphics.VCENTER | Graphics.HCENTER);
                drawMenuLabels(screen, 31, 30);
                // Failure screen: keys 0x14020 retry, rebuilding the actors and restarting play,
                // where resetState also ends the transition; the 0x8000 key goes back to the main
                // menu through item 30.
                if ((inputPressed & 81952) != 0) {
                    clearWorld();
                    loadSpawns(false);
                    applyFlags(8);
                } else if ((inputPressed & 32768) != 0) {
                    handleMenuAction(30);
                }
            } else {
                if (transitionKind == 3) {
                    menuSprite.drawMultiLineText(screen, readString(1, 18), 65, 65, Graphics.VCENTER | Graphics.HCENTER);
                } else if (transitionKind == 4) {
                    menuSprite.drawMultiLineText(screen, readString(1, transitionArg), 65, 65, Graphics.VCENTER | Graphics.HCENTER);
                } else if (transitionKind == 5) {
                    menuSprite.drawMultiLineText(screen, readString(1, 19), 65, 65, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    menuSprite.drawMultiLineText(screen, readString(3, transitionArg), 65, 65, Graphics.VCENTER | Graphics.HCENTER);
                }
                drawMenuLabels(screen, 39, 36);
                // Other kinds end on any held key.
                if (inputPrevHeld != 0) {
                    finishTransition();
                    return;
                }
            }
        } else {
            int bar;

            if (transitionPhase < 5) {
                bar = transitionPhase * 11;
            } else {
                bar = (50 - transitionPhase) * 11;
            }
            topY = bar;
            bottomY = 130 - topY;
            screen.setColor(-16777216);
            screen.fillRect(0, 0, 130, topY);
            screen.fillRect(0, bottomY, 130, topY);
            screen.setColor(-8076544);
            screen.drawLine(4, topY - 1, 124, topY - 1);
            screen.drawLine(4, bottomY + 1, 124, bottomY + 1);
            screen.setColor(-16777216);
            if (topY < -11) {
                screen.drawLine(4, topY - 1 + 11, 124, topY - 1 + 11);
            }
            if (bottomY > 132) {
                screen.drawLine(4, bottomY + 1 - 11, 124, bottomY + 1 - 11);
            }
        }
        if (transitionPhase < 5) {
            transitionPhase++;
        }
        if (transitionPhase > 50) {
            finishTransition();
        }
    }

    /**
     * Starts script number script of the level.
     */
    public static void startCutscene(int script, boolean loop) {
        // With loop the letterbox appears at once (cutscenePhase 0); otherwise the bars animate from
        // phase 25. Script 1 starts at phase 11 and runs its first step immediately.
        inCutscene = true;
        if (loop) {
            cutsceneLoops = true;
            cutscenePhase = 0;
        } else {
            cutsceneLoops = false;
            cutscenePhase = 25;
        }
        sideBarSpeed = 0;
        sideBarWidth = 0;
        warningBarHeight = 0;
        popupType = -1;
        setupCutscene(script);
        dirtyFlags = -1;
        if (script == 1) {
            cutscenePhase = 11;
            updateCutscene();
        }
    }

    // locates the given cutscene script in the level script data
    public static void setupCutscene(int script) {
        // Finds the script. Entries start at byte 1, each a 2-byte length and, when it is above 0,
        // a 2-byte skip offset and the commands. With lengths 10 and 0, script 2 starts at 1 + 14
        // + 2 = 17.
        scriptIndex = 0;
        scriptStart = 1;
        scriptEnd = readShort(scriptBytes, 1);
        while (scriptIndex < script) {
            scriptIndex++;
            if (scriptEnd > 0) {
                scriptStart += 4 + scriptEnd;
            } else {
                scriptStart += 2;
            }
            scriptEnd = readShort(scriptBytes, scriptStart);
        }
        scriptStart += 2;
        if (scriptEnd > 0) {
            scriptSkipPos = readShort(scriptBytes, scriptStart);
            scriptStart += 2;
            if (scriptSkipPos >= 0) {
                // A skip offset of 0 or more is relative to the first command; a negative one
                // means skipping ends the script.
                scriptSkipPos += scriptStart;
            }
        }
        // scriptEnd becomes the end of the commands. For an empty entry it lies before
        // scriptStart, so the script ends on its first run.
        scriptEnd += scriptStart;
        scriptPos = scriptStart;
        scriptOpCount = 0;
        scriptWait = 0;
        // The script camera starts from the current camera, rounded down to whole units.
        cutsceneCamX = cameraX & ~0xff;
        cutsceneCamY = cameraY & ~0xff;
        scrollTargetX = 0;
        scrollTargetY = 0;
        scrollFrames = 0;
        itemId = -1;
        itemPortrait = 255;
        // A fresh set of slots for each script.
        actorSlots = new Actor[256];
    }

    /**
     * Returns to play. Unless the player is in state 13 without being Actor.topDownHero, it goes
     * back to state 4 with flags 0x400 and 0x800 cleared. The camera snaps to its goal and the
     * tile buffer is rebuilt.
     */
    public static void endCutscene() {
        if (!inCutscene) {
            return;
        }
        inCutscene = false;
        cutsceneLoops = false;
        dirtyFlags |= 0xffff0000;
        // -3073 clears player flags 0x400 and 0x800 and returns the player to state 4, unless it
        // is in state 13 without being Actor.topDownHero.
        if (player != null && (player == Actor.topDownHero || player.state != 13)) {
            player.flags &= -3073;
            player.state = 4;
            player.subState = 0;
            updateCamera();
            lockInput(5);
        }
        actorSlots = null;
        Actor.releasePool();
        cameraX = targetX;
        cameraY = targetY;
        lastTileX = -1;
        lastTileY = -1;
        shakeSteps = 0;
    }

    /**
     * True when the script has read all its commands and is not waiting.
     */
    public static boolean isScriptDone() {
        if (scriptPos == scriptEnd && scriptWait == 0) {
            return true;
        }
        return false;
    }

    /**
     * One cutscene frame: the item text timer, skip and pause keys, the camera scroll, the actors
     * of the scene, then the script.
     */
    private static void updateCutscene() {
        if (cutscenePhase >= 12) {
            return;
        }
        if (cutscenePhase == 0 && itemTimer > 0) {
            itemTimer--;
            if (itemTimer == 0) {
                itemId = -1;
                dirtyFlags |= 2;
            }
        }
        if (!cutsceneLoops && scriptPos > scriptStart) {
            // Keys 0x4020 skip: to the skip target if it is still ahead, or end the script if
            // there is none. 0x10000 opens the pause menu.
            if ((inputPrevHeld & 16416) != 0) {
                if (scriptSkipPos < 0) {
                    endCutscene();
                    return;
                }
                if (scriptPos <= scriptSkipPos) {
                    scriptPos = scriptSkipPos;
                    scriptWait = 0;
                }
            } else if ((inputPressed & 65536) != 0) {
                pushState();
                gameState = 9;
                openMenu(3, 1);
                drawStep = -1;
                return;
            }
        }
        if (scrollFrames > 0) {
            // Moves 1 / scrollFrames of the remaining distance each frame: from 0 toward -1000
            // over 4 frames it goes -250, -500, -750, -1000.
            cutsceneCamX = ((scrollFrames - 1) * cutsceneCamX + scrollTargetX) / scrollFrames;
            cutsceneCamY = ((scrollFrames - 1) * cutsceneCamY + scrollTargetY) / scrollFrames;
            scrollFrames--;
        }
        // Actors whose kind has bit 0x800000 keep animating behind the script.
        for (int i = 0; i < listCount; i++) {
            if ((actorList[i].kind & 0x800000) != 0 && actorList[i].hasCullFlag(2)) {
                actorList[i].advanceAnimation();
            }
        }
        for (int i = 0; i < 256; i++) {
            Actor slot;

            if ((slot = actorSlots[i]) != null) {
                // Script actors with flag 0x8000000 and a non-negative actionMode step to their
                // next frame when a sequence ends, and stop moving.
                if ((slot.flags & 0x8000000) != 0 && slot.actionMode >= 0 && slot.isSequenceEnd()) {
                    slot.advanceFrame();
                    slot.deltaX = 0;
                    slot.deltaY = 0;
                }
                slot.updateVisibility();
                // Flag 0x20000000 freezes the slot; otherwise visible actors other than the player
                // and partner, and kind 557090, are updated.
                if ((slot.flags & 0x20000000) == 0) {
                    if ((slot.hasCullFlag(2) && slot != player && slot != Actor.partner) || slot.kind == 557090) {
                        slot.update();
                    }
                    slot.advanceAnimation();
                }
            }
        }
        runScript();
    }

    // runs the cutscene script until the next wait command
    public static void runScript() {
        while (true) {
            // Command 42 with 3 stops this call after one count; the next two frames spend the
            // rest, and the following frame reads the next command.
            if (scriptWait > 0) {
                scriptWait--;
                return;
            }
            if (scriptPos >= scriptEnd) {
                if (cutsceneLoops) {
                    scriptPos = scriptStart;
                    scriptOpCount = 0;
                    scriptWait = 0;
                    return;
                }
                endCutscene();
                return;
            }
            // Commands are one byte followed by fixed operands; an unknown byte takes no operands.
            byte op = scriptBytes[scriptPos++];
            scriptOpCount++;
            switch (op) {
                // Camera scroll: x and y in units, then a frame count; 0 cuts straight to the
                // spot.
                case 11:
                {
                    short ax = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    short ay = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    int duration = scriptBytes[scriptPos++] & 255;
                    scrollTargetX = -(ax << 8);
                    scrollTargetY = -(ay << 8);
                    if (duration == 0) {
                        cutsceneCamX = scrollTargetX;
                        cutsceneCamY = scrollTargetY;
                    }
                    scrollFrames = duration;
                    break;
                }
                // Creates an actor in a slot: slot, an ignored byte, type, x, y, another ignored
                // byte. Type 6 uses the five-argument constructor, and types 18 and 20 are moved a
                // little.
                case 21:
                {
                    int slot = scriptBytes[scriptPos++] & 255;
                    scriptPos++;
                    int type = scriptBytes[scriptPos++] & 255;
                    int x = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    int y = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    scriptPos++;
                    if (type == 6) {
                        actorSlots[slot] = new Actor(26, type, x, y, null);
                    } else {
                        if (type == 20) {
                            x -= 2;
                            y--;
                        } else if (type == 18 && !toggleFlip) {
                            x++;
                            y--;
                            toggleFlip = true;
                        } else if (type == 18 && toggleFlip) {
                            x += 2;
                            y--;
                            toggleFlip = false;
                        }
                        actorSlots[slot] = new Actor(type, x, y, 4);
                        actorSlots[slot].state = -1;
                    }
                    actorSlots[slot].flags |= 0x8000000;
                    break;
                }
                case 22:
                {
                    int slot = scriptBytes[scriptPos++] & 255;
                    actorSlots[slot] = null;
                    break;
                }
                // Commands 23 and 24 set or clear the little-endian 32-bit mask in the slot's
                // flags.
                case 23:
                {
                    int slot = scriptBytes[scriptPos++] & 255;
                    int flagBits = readInt(scriptBytes, scriptPos);
                    scriptPos += 4;
                    actorSlots[slot].flags |= flagBits;
                    break;
                }
                case 24:
                {
                    int slot = scriptBytes[scriptPos++] & 255;
                    int flagBits = readInt(scriptBytes, scriptPos);
                    scriptPos += 4;
                    actorSlots[slot].flags &= ~flagBits;
                    break;
                }
                // Sets action to lo and actionEnd to hi, with 255 read as -1; when both are 255,
                // actionMode goes back to 0 instead.
                case 25:
                {
                    int slot = scriptBytes[scriptPos++] & 255;
                    int lo;
                    if ((lo = scriptBytes[scriptPos++] & 255) == 255) {
                        lo = -1;
                    }
                    int hi;
                    if ((hi = scriptBytes[scriptPos++] & 255) == 255) {
                        hi = -1;
                    }
                    if (lo < 0 && hi < 0) {
                        actorSlots[slot].actionMode = 0;
                        break;
                    }
                    actorSlots[slot].action = lo;
                    actorSlots[slot].actionEnd = hi;
                    actorSlots[slot].actionMode = -1;
                    break;
                }
                case 26:
                {
                    int slot = scriptBytes[scriptPos++] & 255;
                    int seq = scriptBytes[scriptPos++] & 255;
                    actorSlots[slot].setSequence(seq);
                    break;
                }
                // Like 26 with one extra operand byte, ignored.
                case 27:
                {
                    int slot = scriptBytes[scriptPos++] & 255;
                    int seq = scriptBytes[scriptPos++] & 255;
                    scriptPos++;
                    actorSlots[slot].setSequence(seq);
                    break;
                }
                case 29:
                {
                    int slot = scriptBytes[scriptPos++] & 255;
                    actorSlots[slot].advanceFrame();
                    break;
                }
                // Positions are in whole units, stored as 8.8.
                case 30:
                {
                    int slot = scriptBytes[scriptPos++] & 255;
                    short px = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    short py = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    actorSlots[slot].posX = px << 8;
                    actorSlots[slot].posY = py << 8;
                    break;
                }
                // Sets a move target in params: entries 0 and 1 for kind 20, created when missing,
                // otherwise entries 1 and 2.
                case 31:
                {
                    int slot = scriptBytes[scriptPos++] & 255;
                    short px = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    short py = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    if (actorSlots[slot].kind == 20) {
                        if (actorSlots[slot].params == null) {
                            actorSlots[slot].params = new int[2];
                        }
                        actorSlots[slot].params[0] = px << 8;
                        actorSlots[slot].params[1] = py << 8;
                        break;
                    }
                    actorSlots[slot].params[1] = px << 8;
                    actorSlots[slot].params[2] = py << 8;
                    break;
                }
                case 33:
                {
                    int slot = scriptBytes[scriptPos++] & 255;
                    int value = scriptBytes[scriptPos++] & 255;
                    actorSlots[slot].subState = value;
                    break;
                }
                // Binds a slot to the first actor of actorList with that imageId, or null.
                case 34:
                {
                    int slot = scriptBytes[scriptPos++] & 255;
                    int type = scriptBytes[scriptPos++] & 255;
                    actorSlots[slot] = findActorByImage(type);
                    break;
                }
                case 42:
                    scriptWait = scriptBytes[scriptPos++] & 255;
                    break;
                case 43:
                    // Java evaluates arguments left to right, so the type byte is read before the
                    // value byte.
                    handleEvent(scriptBytes[scriptPos++] & 255, scriptBytes[scriptPos++] & 255);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the background actors of the scene, then the visible script slots, while the script
     * runs.
     */
    private static void drawCutsceneActors() {
        if (cutscenePhase >= 12) {
            return;
        }
        try {
            for (int i = 0; i < listCount; i++) {
                if ((actorList[i].kind & 0x800000) != 0 && actorList[i].hasCullFlag(2)) {
                    actorList[i].draw(screen);
                }
            }
            for (int i = 0; i < 256; i++) {
                if (actorSlots[i] != null && actorSlots[i].hasCullFlag(2)) {
                    actorSlots[i].draw(screen);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the item text in the bottom bar, with its portrait when itemPortrait is below 255.
     */
    private static void drawItemText() {
        if (gameState == 9) {
            return;
        }
        if (itemId != -1) {
            menuSprite.paletteIndex = 0;
            if (itemPortrait < 255) {
                screen.setColor(-8076544);
                screen.drawRect(4, 97, 17, 22);
                sprites[27].drawFrameParts(screen, itemPortrait, 5, 98, 0, 0, 0);
                menuSprite.drawMultiLineText(screen, readString(3, itemId), 24, 109, Graphics.VCENTER | Graphics.LEFT);
                return;
            }
            menuSprite.drawMultiLineText(screen, readString(3, itemId), 64, 109, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    // draws the cutscene frame bars
    private static void drawCutsceneBars() {
        // Draws the letterbox and its bottom text, redrawing each part only when its dirty bit (1
        // top, 2 bottom) is set.
        int dist;
        int h;
        int top;
        int bottom;
        int bannerHeight,
            footerHeight;
        setScreenClip(0, 0, 130, 130);
        top = 11;
        bottom = 42;
        // cutscenePhase drops by 2 each frame, but not in the pause menu. From 25 the bars grow 10 px
        // per step until they meet at 65 px each. They stay closed down to phase 5, then open to
        // the final 11 px top and 42 px bottom as the phase reaches 0. While cutscenePhase is 12 or
        // more, the script and its actors do not run.
        if (cutscenePhase > 1) {
            if (gameState != 9) {
                cutscenePhase -= 2;
            }
            if (cutscenePhase >= 12) {
                dist = 24 - cutscenePhase;
            } else {
                // Below 12, the bars open: phase 10 gives 12 × 10 capped to 65; phase 2 gives 40,
                // which leaves the top bar at 40 and the bottom at its 42 px minimum.
                dist = cutscenePhase + 2;
            }
            if ((h = dist * 10) > 65) {
                h = 65;
            }
            if (cutscenePhase >= 12) {
                top = h;
                bottom = h;
            } else {
                if (h > 11) {
                    top = h;
                }
                if (h > 42) {
                    bottom = h;
                }
            }
            dirtyFlags |= 15;
        } else if (cutscenePhase == 1) {
            dirtyFlags |= 15;
            cutscenePhase = 0;
        }
        if ((dirtyFlags & 1) != 0) {
            screen.setColor(0);
            screen.fillRect(0, 0, 4, 121);
            screen.fillRect(125, 0, 125, 121);
            dirtyFlags &= -2;
            screen.setColor(-16777216);
            bannerHeight = top;
            screen.fillRect(4, 0, 121, bannerHeight);
            screen.setColor(-8076544);
            screen.drawLine(4, bannerHeight - 1, 124, bannerHeight - 1);
            if (cutscenePhase == 0) {
                menuSprite.paletteIndex = 0;
                menuSprite.drawText(screen, readString(1, 21), 65, 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if ((dirtyFlags & 2) != 0) {
            dirtyFlags &= -3;
            screen.setColor(-16777216);
            footerHeight = 130 - bottom;
            screen.fillRect(0, footerHeight, 130, bottom);
            screen.setColor(-8076544);
            screen.drawLine(4, footerHeight, 124, footerHeight);
            drawItemText();
            drawMenuLabels(screen, 39, 36);
        }
    }

    /**
     * Forgets the checkpoint: spawn from the player record, no event, no snapshots and no removed
     * actors.
     */
    private static void clearCheckpoint() {
        spawnPosX = -1;
        spawnPosY = -1;
        facingLeft = false;
        pendingEvent = 0;
        savedEventMode = -1;
        actorSnapshots = null;
        removedCount = 0;
        snapshotCount = 0;
        checkpointRemovedCount = 0;
        snapshotTaken = false;
    }

    private static void snapshotActors() {
        // Checkpoint: saves the state of actors of kind 37, kind 65537 and kind bit 0x200000, the
        // ids removed so far, and eventMode. restoreActors applies it only while checkpointLevel
        // equals selectedLevel, so picking a level from the menu (checkpointLevel -1) starts clean.
        snapshotTaken = true;
        checkpointLevel = selectedLevel;
        snapshotCount = 0;
        actorSnapshots = new int[200][];
        for (int i = 0; i < listCount; i++) {
            if (actorList[i].kind == 37 || actorList[i].kind == 65537 || (actorList[i].kind & 0x200000) != 0) {
                actorSnapshots[snapshotCount] = actorList[i].saveState();
                snapshotCount++;
            }
        }
        for (int i = 0; i < removedCount; i++) {
            checkpointRemovedIds[i] = removedIds[i];
        }
        checkpointRemovedCount = removedCount;
        savedEventMode = eventMode;
    }

    /**
     * After a load, removes nothing itself; checkpoint removals already kept those actors from
     * registering. It restores the saved states whose first entry matches an actor's loadId and
     * puts eventMode back.
     */
    private static void restoreActors() {
        if (checkpointLevel != selectedLevel) {
            // No checkpoint in this level: the ids removed in the failed attempt are forgotten.
            removedCount = 0;
            return;
        }
        for (int i = 0; i < checkpointRemovedCount; i++) {
            removedIds[i] = checkpointRemovedIds[i];
        }
        removedCount = checkpointRemovedCount;
        for (int i = 0; i < listCount; i++) {
            for (int j = 0; j < snapshotCount; j++) {
                if (actorSnapshots[j][0] == actorList[i].loadId) {
                    actorList[i].loadState(actorSnapshots[j]);
                }
            }
        }
        eventMode = savedEventMode;
    }

    /**
     * Stores a checkpoint at tile-unit x and y, converted to 8.8, with a direction and an event to
     * replay.
     */
    public static void setCheckpoint(int x, int y, boolean faceLeft, int event) {
        spawnPosX = x << 8;
        spawnPosY = y << 8;
        facingLeft = faceLeft;
        pendingEvent = event;
        snapshotActors();
    }

    // one frame of gameplay
    private static void updateGame() {
        // Keys unlocked by the sequence: bit 0x80 refills player.timer to 100 (and params[14] to
        // 50 when the player is Actor.sideHero); bit 0x200 finishes the level, and after
        // level 10 the game.
        if (cheatsEnabled) {
            // Key 0x80 refills, key 0x200 skips the level.
            if ((inputPressed & 0x80) != 0) {
                player.timer = 100;
                if (player == Actor.sideHero) {
                    Actor.sideHero.params[14] = 50;
                }
            }
            if ((inputPressed & 0x200) != 0) {
                endCutscene();
                pendingCutscene = -1;
                if (currentLevel < 10) {
                    handleEvent(255, currentLevel + 1);
                } else {
                    handleEvent(255, 255);
                }
            }
        }
        // cutsceneCountdown is a frame countdown and pendingCutscene the cutscene to start when it ends.
        // The cutscene starts only if player.timer is above 0 and playerState is 0; otherwise the
        // countdown simply ends. If the player is in state 1, the countdown is set to 1, so the
        // start is tried again two frames later.
        if (cutsceneCountdown >= 0) {
            cutsceneCountdown--;
            if (cutsceneCountdown < 0 && player.timer > 0 && playerState == 0) {
                if (player.state != 1) {
                    startCutscene(pendingCutscene, false);
                    pendingCutscene = -1;
                } else {
                    cutsceneCountdown = 1;
                }
            }
        }
        // updateCutscene can end the cutscene, so this is checked again before drawing it.
        if (inCutscene) {
            updateCutscene();
            if (inCutscene) {
                applyCamera();
                drawCutsceneBars();
            }
            return;
        }
        if (transitionArg >= 0) {
            applyCamera();
            drawHud();
            updateTransition();
            return;
        }
        if (playerState == 0 && (inputPressed & 0x10000) != 0) {
            pushState();
            gameState = 9;
            openMenu(3, 1);
            drawStep = -1;
            return;
        }
        // Actors move before the camera follows them, so the view uses this frame's positions.
        updateActors();
        if (gameState == 8 && !inCutscene) {
            updateCamera();
            applyCamera();
            drawHud();
            animateActors();
            // playerState 1 set during this frame starts the failure transition now.
            if (playerState == 1) {
                playerState = 2;
                startTransition(1, 0);
            }
        }
    }

    /**
     * Pause menu frame. It enters with drawStep -1, so the first frame redraws the frozen scene,
     * hatching, dividers and labels, and the next draws the items; after that only the cursor is
     * redrawn.
     */
    private static void updatePauseMenu() {
        drawStep++;
        if (drawStep == 0) {
            dirtyFlags = -1;
            applyCamera();
            if (inCutscene) {
                drawCutsceneBars();
            } else {
                drawHud();
            }
            setScreenClip(0, 0, 130, 130);
            screen.setColor(0);
            for (int x = -130; x < 130; x += 2) {
                screen.drawLine(x, 0, x + 130, 130);
            }
            screen.fillRect(0, 0, 130, 32);
            screen.fillRect(0, 98, 130, 32);
            screen.setColor(0);
            screen.fillRect(0, 32, 4, 66);
            screen.fillRect(125, 32, 5, 66);
            drawDividers(32, 98);
            drawMenuLabels(screen, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            drawStep++;
        }
        setScreenClip(0, 0, 130, 130);
        if (drawStep == 1) {
            drawMenuItems(screen, 65, 64);
        }
        drawMenuCursor(screen, 65, 64);
        handleMenuInput();
        // A choice here takes effect at once; there is no blink as in the main menu.
        if (menuAnim > 0) {
            handleMenuAction(menuPendingItem);
            drawStep = -1;
            menuAnim = 0;
        }
    }

    /**
     * Keeps the current label for the slide, pushes the menu state and opens the submenu with the
     * -7 slide.
     */
    private static void openSubMenu(int id) {
        menuPrevItem = menuItems[menuCursor] & 0xffff;
        pushState();
        openMenu(id, 1);
        menuAnim = -7;
    }

    /**
     * Opens a menu with the cursor on the first visible item at or after the given one, wrapping
     * to 1.
     */
    private static void openMenu(int id, int cursor) {
        menuId = id;
        menuCursor = cursor;
        menuItems = menuTable[id];
        menuCount = 0;
        if (id == 1) {
            // hide the levels beyond the reached progress
            for (int i = 1; i <= menuItems.length - 3; i++) {
                if (i <= maxProgress + 1) {
                    menuItems[i] &= ~0x20000;
                } else {
                    menuItems[i] |= 0x20000;
                }
            }
        }
        for (int i = 1; i <= menuItems.length - 3; i++) {
            if ((menuItems[i] & 0x20000) == 0) {
                menuCount++;
            }
        }
        if (menuCount > 0) {
            // Moves past hidden items; it only runs when something is visible, so it ends.
            while ((menuItems[menuCursor] & 0x20000) != 0) {
                menuCursor++;
                if (menuCursor > menuItems.length - 3) {
                    menuCursor = 1;
                }
            }
        }
        menuSlideSteps = 0;
        menuSlideDir = 0;
        menuAnim = 0;
        menuPendingItem = -1;
        menuSlideX1 = 23;
        menuSlideX2 = 107;
    }

    /**
     * Main menu frame: the key sequence, the background and arrows, then the label area, which
     * either slides, blinks a choice or waits for input.
     */
    private static void updateMainMenu() {
        if (menuId == 0 && inputPressed != 0) {
            if ((inputPressed & keyMasks[cheatStep]) != 0) {
                cheatStep++;
                if (cheatStep == keyMasks.length) {
                    cheatStep = 0;
                    cheatsEnabled = true;
                    maxProgress = 10;
                    startTransition(4, 23);
                }
            } else {
                cheatStep = 0;
            }
        }
        if (introSprite != null) {
            if (drawStep == 0) {
                screen.setColor(0);
                screen.fillRect(0, 0, 130, 130);
                screen.setClip(4, 0, 121, 130);
                introSprite.drawFrameParts(screen, 0, 65, 65, 0, 0, 0);
                drawStep++;
            }
        } else {
            drawIntro();
        }
        if (drawStep == 1) {
            setScreenClip(0, 0, 130, 130);
            drawMenuLabels(screen, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            if (menuCount > 1 || menuAnim != 0) {
                menuSprite.paletteIndex = menuSlideDir > 0 ? 1 : 0;
                menuSprite.drawText(screen, "b", menuSlideX1, 111, Graphics.VCENTER | Graphics.RIGHT);
                menuSprite.paletteIndex = menuSlideDir < 0 ? 1 : 0;
                menuSprite.drawText(screen, "a", menuSlideX2, 111, Graphics.VCENTER | Graphics.LEFT);
            }
            drawStep++;
        }
        if (transitionArg >= 0) {
            updateTransition();
            return;
        }
        if (menuSlideSteps == 0) {
            if (menuId == 5) {
                setScreenClip(0, 102, 130, 18);
            } else {
                setScreenClip(menuSlideX1 + 2, 102, menuSlideX2 - menuSlideX1 - 4, 18);
            }
            // During the blink the label alternates palettes on odd counts, unless the choice came
            // from the left soft key.
            menuSprite.paletteIndex = (menuAnim & 1) == 1 && menuAnim > 0 && menuConfirm == 0 ? 1 : 0;
            if (menuAnim < -3) {
                menuSprite.drawText(screen, getMenuLabel(menuPrevItem), 66, 111, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                menuSprite.drawText(screen, getMenuLabel(menuItems[menuCursor] & 0xffff), 66, 111, Graphics.VCENTER | Graphics.HCENTER);
            }
            // A pending item that is not under the cursor, such as a soft-key choice, runs at
            // once; the item under the cursor runs when the blink reaches 1. -1 maps to no action.
            if (menuAnim == 1 || menuPendingItem != menuItems[menuCursor]) {
                handleMenuAction(menuPendingItem);
                menuPendingItem = -1;
            }
            if (menuAnim > 0) {
                menuAnim--;
                return;
            }
            if (menuAnim >= 0) {
                menuConfirm = 0;
                handleMenuInput();
                return;
            }
            drawStep = 0;
            // Submenu slide: from -7 to -4 the window closes from 23 and 107 toward 63 and 67 on
            // the old label, then from -3 to -1 opens again on the new one.
            if (menuAnim < -3) {
                menuSlideX1 = 23 + 80 * (7 + menuAnim) / 6;
                menuSlideX2 = 107 - 80 * (7 + menuAnim) / 6;
            } else {
                menuSlideX1 = 23 + 80 * -menuAnim / 6;
                menuSlideX2 = 107 - 80 * -menuAnim / 6;
            }
            menuAnim++;
            if (menuAnim == 0) {
                menuSlideX1 = 23;
                menuSlideX2 = 107;
            }
        } else {
            screen.setColor(0);
            setScreenClip(25, 102, 80, 18);
            screen.fillRect(25, 102, 80, 18);
            menuSprite.paletteIndex = 0;
            // Sliding by direction times 80 px over 6 frames: with direction -1 and 3 steps left,
            // the new label is at 106 and the old one at 26.
            int labelX = 66 - menuSlideDir * 80 * menuSlideSteps / 6;
            menuSprite.drawText(screen, getMenuLabel(menuItems[menuCursor] & 0xffff), labelX, 111, Graphics.VCENTER | Graphics.HCENTER);
            int prevX = labelX + 80 * menuSlideDir;
            menuSprite.drawText(screen, getMenuLabel(menuPrevItem), prevX, 111, Graphics.VCENTER | Graphics.HCENTER);
            menuSlideSteps--;
            if (menuSlideSteps == 0) {
                drawStep = 0;
                menuSlideDir = 0;
            }
        }
    }

    // horizontal line that fades out towards both ends
    private static void drawGradientLine(Graphics graphics, int x, int y, int halfWidth) {
        for (int i = 0; i < 16; i++) {
            int shade = 15 + (i << 4);
            graphics.setColor(shade, shade, shade);
            int width = halfWidth - (i * halfWidth >> 4);
            graphics.drawLine(x - width, y, x + width - 1, y);
        }
    }

    /**
     * Draws the visible items 10 px apart, centred on y, with the title and a gradient line above
     * when the menu has one.
     */
    private static void drawMenuItems(Graphics graphics, int x, int y) {
        setClip(graphics, 0, 0, 130, 130);
        int top = y - menuCount * 10 / 2;
        if ((menuItems[0] & 0xffff) != 39) {
            top += 10;
            menuSprite.paletteIndex = 0;
            menuSprite.drawText(graphics, getMenuLabel(menuItems[0] & 0xffff), x, top - 20, Graphics.TOP | Graphics.HCENTER);
            drawGradientLine(graphics, 66, top - 4, 60);
        }
        top -= 7;
        menuSprite.paletteIndex = 0;
        int row = 1;
        for (int i = 1; i <= menuItems.length - 3; i++) {
            int item;
            if (((item = menuItems[i]) & 0x20000) == 0) {
                menuSprite.drawText(graphics, getMenuLabel(item & 0xffff), x, top + row * 10, Graphics.TOP | Graphics.HCENTER);
                row++;
            }
        }
    }

    /**
     * Redraws the highlighted label over its row; the row is the cursor index minus the hidden
     * items before it.
     */
    private static void drawMenuCursor(Graphics graphics, int x, int y) {
        if (menuCount <= 0) {
            return;
        }
        int top = y - menuCount * 10 / 2 - 7;
        if ((menuItems[0] & 0xffff) != 39) {
            top += 10;
        }
        int row = menuCursor;
        for (int i = 1; i < menuCursor; i++) {
            if ((menuItems[i] & 0x20000) != 0) {
                row--;
            }
        }
        menuSprite.paletteIndex = 1;
        menuSprite.drawText(graphics, getMenuLabel(menuItems[menuCursor] & 0xffff), x, top + row * 10, Graphics.TOP | Graphics.HCENTER);
        menuDrawCount++;
    }

    // toggle items use the next string for their "off" state
    private static String getMenuLabel(int item) {
        // Items 19 and 21 read the next string when switched off; item 2 uses string 2 with no
        // progress and string 0 otherwise.
        if (item == 19) {
            return readString(0, musicEnabled ? item : item + 1);
        }
        if (item == 21) {
            return readString(0, hintsEnabled ? item : item + 1);
        }
        if (item == 2) {
            return readString(0, maxProgress == 0 ? 2 : 0);
        }
        return readString(0, item);
    }

    /**
     * Cursor keys move to the next visible item with wrapping and start a 6-frame slide; the soft
     * keys choose their labels' items and fire chooses the cursor item, each starting the 3-frame
     * blink.
     */
    private static void handleMenuInput() {
        if (menuCount > 1) {
            if ((inputPressed & 0x1414) != 0) {
                playSound(-2);
                menuPrevItem = menuItems[menuCursor] & 0xffff;
                do {
                    menuCursor--;
                    if (menuCursor <= 0) {
                        menuCursor = menuItems.length - 3;
                    }
                } while ((menuItems[menuCursor] & 0x20000) != 0);
                menuDrawCount = 0;
                drawStep = 0;
                menuSlideSteps = 6;
                menuSlideDir = 1;
            } else if ((inputPressed & 0x2940) != 0) {
                playSound(-2);
                menuPrevItem = menuItems[menuCursor] & 0xffff;
                do {
                    menuCursor++;
                    if (menuCursor > menuItems.length - 3) {
                        menuCursor = 1;
                    }
                } while ((menuItems[menuCursor] & 0x20000) != 0);
                menuDrawCount = 0;
                drawStep = 0;
                menuSlideSteps = 6;
                menuSlideDir = -1;
            }
        }
        if ((inputPressed & 0x8000) != 0) {
            if (menuItems[menuItems.length - 2] != 39) {
                menuPendingItem = menuItems[menuItems.length - 2];
                menuAnim = 3;
                menuConfirm = 1;
                // With a single item there is nothing to blink between, so the action runs at
                // once.
                if (menuCount == 1) {
                    handleMenuAction(menuPendingItem);
                }
            }
        } else if ((inputPressed & 0x10000) != 0) {
            if (menuItems[menuItems.length - 1] != 39) {
                menuPendingItem = menuItems[menuItems.length - 1];
                menuAnim = 3;
                if (menuCount == 1) {
                    handleMenuAction(menuPendingItem);
                }
            }
        } else if ((inputPressed & 0x4020) != 0 && menuCount > 1) {
            menuPendingItem = menuItems[menuCursor];
            menuAnim = 3;
        }
    }

    /**
     * Carries out a menu item by its low 16 bits. Several items call it again with another id,
     * such as continue, soft-key select and back in the pause menu.
     */
    private static void handleMenuAction(int item) {
        int action;
        switch (action = item & 0xffff) {
            case 1:
                // Continue loads savedWorld through its level item.
                handleMenuAction(8 + savedWorld);
                return;
            case 2:
                // With no progress, a new game starts level 0 directly; otherwise the level menu
                // opens.
                if (maxProgress == 0) {
                    handleMenuAction(8);
                    return;
                }
                openSubMenu(1);
                return;
            case 3:
                openSubMenu(2);
                return;
            case 4:
                pushState();
                gameState = 12;
                return;
            case 5:
                // Texts 25 to 29 and 30 to 37; the first page of text 30 shows the version.
                showText(25, 5);
                return;
            case 6:
                showText(30, 8);
                return;
            case 7:
                openSubMenu(4);
                return;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                pushState();
                // Item 8 + n loads level n. checkpointLevel -1 discards any checkpoint.
                selectedLevel = action - 8;
                checkpointLevel = -1;
                gameState = 6;
                loadStep = 0;
                drawStep = 0;
                loadingLevel = true;
                break;
            case 19:
                // Switching music on plays sound 0 in the main menu and sound 16 elsewhere.
                musicEnabled = !musicEnabled;
                if (!musicEnabled) {
                    stopMusic();
                } else if (gameState == 5) {
                    playSound(0);
                } else {
                    playSound(16);
                }
                drawStep = 0;
                return;
            case 21:
                hintsEnabled = !hintsEnabled;
                saveProgress(true);
                drawStep = 0;
                if (!hintsEnabled) {
                    clearMessage();
                    return;
                }
                break;
            case 23:
                // Resume from the pause menu: back to the stacked state with a full redraw and
                // fresh side borders.
                lockInput(2);
                popState();
                dirtyFlags = -1;
                screen.setColor(0);
                screen.fillRect(0, 0, 4, 121);
                screen.fillRect(125, 0, 125, 121);
                return;
            case 24:
                // Restart from the pause menu: clear checkpoint and actors, spawn again and start
                // play (flags 1, 2 and 8).
                popState();
                applyFlags(11);
                return;
            case 25:
                openSubMenu(6);
                return;
            case 27:
                gameState = 0;
                return;
            case 35:
                if (gameState == 9) {
                    handleMenuAction(23);
                    return;
                }
                // falls through
            case 28:
            case 31:
                menuPrevItem = menuItems[menuCursor] & 0xffff;
                popState();
                drawStep = -1;
                menuAnim = -7;
                return;
            case 33:
            case 34:
                // The startup menu 5: 33 turns music on, 34 off, and both then continue to the
                // main menu.
                musicEnabled = action == 33;
                // falls through
            case 30:
                startMenu();
                return;
            case 36:
                // The select label acts on the item under the cursor.
                if (menuCount > 0) {
                    handleMenuAction(menuItems[menuCursor]);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void startMenu() {
        // The main menu is pushed beneath a load with loadingLevel false. That load ends in the
        // intro, and drawIntro pops back to this menu once the bars have opened.
        lockInput(10);
        resetStateStack();
        gameState = 5;
        updateContinueItem();
        openMenu(0, 1);
        pushState();
        gameState = 6;
        loadStep = 0;
        drawStep = 0;
        loadingLevel = false;
    }

    // the "continue" item is only shown when there is a saved level
    private static void updateContinueItem() {
        if (savedWorld < 0) {
            menuTable[0][1] |= 0x20000;
            return;
        }
        menuTable[0][1] &= ~0x20000;
    }

    /**
     * Saves gameState, menu and cursor in the next stack slot and resets the cursor to 1 and
     * drawStep to 0.
     */
    private static void pushState() {
        stackDepth++;
        stateStack[stackDepth] = gameState;
        menuStack[stackDepth] = menuId;
        selectionStack[stackDepth] = menuCursor;
        menuCursor = 1;
        drawStep = 0;
    }

    /**
     * Restores the saved state and reopens its menu at the saved cursor.
     */
    private static void popState() {
        gameState = stateStack[stackDepth];
        openMenu(menuStack[stackDepth], selectionStack[stackDepth]);
        stackDepth--;
        drawStep = 0;
    }

    private static void resetStateStack() {
        stackDepth = -1;
        drawStep = 0;
    }

    // loading screen, one load step per frame
    private static void updateLoading() {
        if (drawStep <= 0) {
            setScreenClip(0, 0, 130, 130);
            screen.setColor(0);
            screen.fillRect(0, 0, 130, 130);
            if (introSprite != null) {
                screen.setColor(0);
                screen.fillRect(0, 0, 130, 130);
                screen.setClip(4, 0, 121, 130);
                introSprite.drawFrameParts(screen, 0, 65, 65, 0, 0, 0);
            } else if (loadingLevel) {
                menuSprite.paletteIndex = 0;
                menuSprite.drawMultiLineText(screen, readString(1, 38 + selectedLevel), 65, 46, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                drawDividers(66, 69);
            }
            screen.setColor(4337419);
            screen.drawRect(33, 122, 64, 7);
            screen.drawRect(35, 124, 60, 3);
            drawStep = 1;
        }
        menuSprite.paletteIndex = 0;
        menuSprite.drawText(screen, readString(1, 20), 65, 120, Graphics.BOTTOM | Graphics.HCENTER);
        int barWidth = 59 * loadStep / 16;
        screen.setColor(9204786);
        screen.fillRect(36, 125, barWidth, 2);
        if (loadStep != 0) {
            if (loadStep == 1) {
                stopMusic();
                if (loadingLevel) {
                    savedWorld = selectedLevel;
                    saveProgress(true);
                }
                System.gc();
            } else if (loadStep == 2) {
                resetWorld();
            } else if (loadStep >= 3 && loadStep <= 7) {
                // Steps 3 to 7 load the shared /s sheets. They are skipped once sharedSheetsLoaded has
                // been set by the first intro, because resetWorld keeps those slots.
                if (!sharedSheetsLoaded) {
                    runLoadCommand(loadStep - 3);
                }
            } else if (loadStep >= 8 && loadStep <= 14) {
                // When the same level is loaded again, loadStep jumps to 14 and the increment
                // below takes it to 15, skipping the kept level data.
                if (loadStep == 8 && currentLevel != -1 && currentLevel == selectedLevel) {
                    loadStep = 14;
                } else {
                    runLoadStep(selectedLevel, loadStep);
                }
                playSound(16);
            } else {
                if (loadStep != 15) {
                    if (loadingLevel) {
                        lockInput(5);
                        drawStep = 0;
                        gameState = 7;
                    } else {
                        applyFlags(32);
                    }
                    System.gc();
                    return;
                }
                // The particles are created before spawning in mode 2 levels.
                if (levelMode == 2) {
                    initParticles();
                }
                if (loadingLevel) {
                    applyFlags(2);
                } else {
                    applyFlags(16);
                }
            }
        }
        loadStep++;
        playSound(16);
    }

    /**
     * Level title with the level name and subtitle; any key starts play through applyFlags(8).
     */
    private static void updateLevelIntro() {
        playSound(16);
        if (drawStep == 0) {
            setScreenClip(0, 0, 130, 130);
            screen.setColor(0);
            screen.fillRect(0, 0, 130, 130);
            menuSprite.paletteIndex = 0;
            menuSprite.drawText(screen, readString(1, 7 + selectedLevel), 65, 70, Graphics.BOTTOM | Graphics.HCENTER);
            // Levels 2 and 4 have no subtitle.
            if (currentLevel != 2 && currentLevel != 4) {
                menuSprite.drawText(screen, readString(0, 8 + selectedLevel), 65, 62, Graphics.BOTTOM | Graphics.HCENTER);
            }
            menuSprite.paletteIndex = 1;
            menuSprite.drawMultiLineText(screen, readString(1, 22), 65, 128, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (inputPressed != 0) {
            screen.setColor(0);
            screen.fillRect(0, 0, 4, 121);
            screen.fillRect(125, 0, 125, 121);
            applyFlags(8);
        }
    }

    /**
     * Shows pageCount pages from string table 1, starting with firstText, on top of the current
     * state.
     */
    public static void showText(int firstText, int pageCount) {
        pushState();
        textId = firstText;
        textCount = pageCount;
        screenIndex = 0;
        gameState = 11;
    }

    private static void updateText() {
        if (drawStep <= 0) {
            setScreenClip(0, 0, 130, 130);
            screen.setColor(-16777216);
            screen.fillRect(0, 0, 130, 130);
            menuSprite.paletteIndex = 0;
            String text = readString(1, textId + screenIndex);
            // That page must contain "*", since indexOf returns -1 otherwise and substring(0, -1)
            // throws.
            if (textId == 30 && screenIndex == 0) {
                // "*" is replaced by the application version
                int star = text.indexOf("*");
                text = new StringBuffer().append(text.substring(0, star)).append(version).append(text.substring(star + 1))
                        .toString();
            }
            menuSprite.drawMultiLineText(screen, text, 65, 65, Graphics.VCENTER | Graphics.HCENTER);
            drawMenuLabels(screen, 37, 38);
            drawStep = 1;
        }
        // Keys 0x1010 go back a page and 0x12040 forward; leaving either end or pressing 0x8000
        // returns to the saved state.
        if ((inputPressed & 0x1010) != 0) {
            playSound(-2);
            drawStep = 0;
            screenIndex--;
            if (screenIndex < 0) {
                popState();
                drawStep = -1;
            }
        } else if ((inputPressed & 0x12040) != 0) {
            playSound(-2);
            screenIndex++;
            drawStep = 0;
            if (screenIndex >= textCount) {
                popState();
                drawStep = -1;
            }
        } else if ((inputPressed & 0x8000) != 0) {
            drawStep = 0;
            screenIndex = 0;
            popState();
            drawStep = -1;
        }
    }

    /**
     * Starts the looping intro script 0 with its letterbox open. The short form opens the
     * dividers, the long form first closes them and then starts the short one.
     */
    private static void startIntro(boolean shortIntro) {
        gameState = 4;
        counter = 0;
        if (shortIntro) {
            splashPhase = 1;
            drawStep = 0;
        } else {
            splashPhase = 2;
            drawStep = 1;
        }
        startCutscene(0, true);
    }

    /**
     * Two 3 px dividers with a one-pixel line on each.
     */
    private static void drawDividers(int topY, int bottomY) {
        screen.setColor(2630173);
        screen.fillRect(4, topY - 1, 121, 3);
        screen.fillRect(4, bottomY - 1, 121, 3);
        screen.setColor(3878952);
        screen.drawLine(4, topY, 124, topY);
        screen.drawLine(4, bottomY, 124, bottomY);
    }

    private static void drawIntro() {
        SpriteSheet sheet;
        boolean hasSheet = (sheet = sprites[28]) != null;
        if (drawStep <= 0) {
            screen.setColor(0);
            screen.fillRect(0, 0, 130, 130);
            if (introSprite != null) {
                screen.setClip(4, 0, 121, 130);
                introSprite.drawFrameParts(screen, 0, 65, 65, 0, 0, 0);
            }
        }
        // splashPhase 2: the bars close from 6/119 to 66/69 over 10 frames, then the short intro
        // starts. Phase 1: from frame 11 they open 6 px up and 5 px down per frame, reaching 30/99
        // at frame 16. At frame 17 the menu beneath the load is popped. updateFieldClip turns 30/99
        // into rows 32 to 97, inside the pause dividers at 32 and 98.
        switch (splashPhase) {
            // Phase 0 shows the closed dividers and both intro frames without movement.
            case 0:
                drawStep = 1;
                drawDividers(66, 69);
                if (hasSheet) {
                    sheet.drawFrameParts(screen, 0, 65, 69, 0, 0, 0);
                    sheet.drawFrameParts(screen, 1, 65, 100, 0, 0, 0);
                }
                break;
            case 1:
            case 3:
                if (counter == 0) {
                    splashTop = 66;
                    splashBottom = 69;
                } else if (counter >= 11 && counter <= 16) {
                    splashTop -= 6;
                    splashBottom += 5;
                }
                updateCutscene();
                applyCamera();
                if (drawStep <= 0) {
                    setScreenClip(0, 0, 130, 130);
                    drawDividers(splashTop, splashBottom);
                    if (hasSheet) {
                        sheet.drawFrameParts(screen, 1, 65, splashBottom + 33, 0, 0, 0);
                    }
                    drawStep = 1;
                }
                if (hasSheet) {
                    sheet.drawFrameParts(screen, 0, 65, splashTop + 2, 0, 0, 0);
                }
                break;
            case 2:
                drawStep = 1;
                if (counter == 0) {
                    splashTop = 6;
                    splashBottom = 119;
                } else if (counter >= 1 && counter <= 10) {
                    splashTop += 6;
                    splashBottom -= 5;
                }
                setScreenClip(0, 0, 130, 130);
                screen.setColor(0);
                screen.fillRect(0, 0, 130, splashTop - 1);
                screen.fillRect(0, splashBottom + 1, 130, 130 - splashBottom - 1);
                drawDividers(splashTop, splashBottom);
                if (hasSheet) {
                    sheet.drawFrameParts(screen, 1, 65, splashBottom + 33, 0, 0, 0);
                    sheet.drawFrameParts(screen, 0, 65, splashTop + 2, 0, 0, 0);
                }
                counter++;
                if (counter >= 11) {
                    introSprite = null;
                    startIntro(true);
                }
                break;
            default:
                break;
        }
        if (splashPhase == 1) {
            drawStep = 0;
            counter++;
            if (counter >= 17) {
                splashPhase = 3;
                popState();
            }
        }
    }

    /**
     * Title page 2 shows the title image and strings 2 and 3 and keeps lastInputTime fresh; the
     * other pages show one centred string.
     */
    private static void drawTitleScreen() {
        screen.setColor(-16777216);
        screen.fillRect(0, 0, 130, 130);
        menuSprite.paletteIndex = 0;
        if (screenIndex == 2) {
            lastInputTime = System.currentTimeMillis();
            if (titleSprite != null) {
                titleSprite.drawFrameParts(screen, 0, 65, 25, 0, 0, 0);
            }
            menuSprite.drawMultiLineText(screen, readString(2, screenIndex), 65, 107, Graphics.TOP | Graphics.HCENTER);
            menuSprite.drawMultiLineText(screen, readString(2, screenIndex + 1), 65, 97, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        menuSprite.drawMultiLineText(screen, readString(2, screenIndex), 65, 65, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * drawStep counts the frames of the splash.
     */
    private static void drawSplash() {
        screen.setColor(0);
        screen.fillRect(0, 0, 130, 130);
        drawStep++;
        if (splashSprite != null) {
            splashSprite.drawFrameParts(screen, 0, 65, 65, 0, 0, 0);
        }
    }

    private static void setClip(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    private static void setScreenClip(int x, int y, int w, int h) {
        screen.setClip(x, y, w, h);
    }

    private static void setBackClip(int x, int y, int w, int h) {
        backGraphics.setClip(x, y, w, h);
    }

    // ignores input for the given number of frames
    public static void lockInput(int frames) {
        inputLockFrames = frames;
        inputPrevHeld = 0;
        inputPressed = 0;
        inputHeld = 0;
    }

    /**
     * Ignored while input is locked. A press replaces the held bit, so only the most recent key
     * counts.
     */
    public final void keyPressed(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        inputHeld = mapKey(keyCode);
        // detect double taps on left and right
        if ((inputHeld & 0x1010) != 0) {
            long now = System.currentTimeMillis();
            if (tapCount == 3 && now - lastTapTime < 500L) {
                tapCount = 4;
                lastTapTime = 0L;
            } else {
                tapCount = 3;
                lastTapTime = now;
            }
        }
        if ((inputHeld & 0x2040) != 0) {
            long now = System.currentTimeMillis();
            if (tapCount == 5 && now - lastTapTime < 500L) {
                tapCount = 6;
                lastTapTime = 0L;
            } else {
                tapCount = 5;
                lastTapTime = now;
            }
        }
        lastInputTime = System.currentTimeMillis();
    }

    public final void keyRepeated(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        inputHeld = mapKey(keyCode);
    }

    /**
     * A key the last frame saw held is cleared at once; otherwise it is marked released and
     * cleared after the next frame, so a short tap still gives one pressed frame.
     */
    public final void keyReleased(int keyCode) {
        int mask = mapKey(keyCode);
        if ((inputPrevHeld & mask) != 0) {
            inputHeld &= ~mask;
            return;
        }
        inputReleased |= mask;
    }

    private static int mapKey(int keyCode) {
        // Each key maps to its own bit, and all input masks test these bits. KEY_NUM0 to KEY_NUM9
        // give bits 1 << 0 to 1 << 9. Unknown codes give 0 and register nothing.
        switch (keyCode) {
            case -62:
                return 8192;
            case -61:
                return 4096;
            case -60:
                return 2048;
            case -59:
                return 1024;
            case -26:
                return 16384;
            case -4:
                return 65536;
            case -1:
                return 32768;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    // stores a string table; without an offset table the strings are zero-terminated
    private static void setStringTable(int table, byte[] text, byte[] offsets) {
        textData[table] = text;
        if (offsets != null) {
            int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            textOffsets[table] = new short[count];
            int pos = 2;
            for (int i = 0; i < count; i++) {
                textOffsets[table][i] = (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
            }
        } else {
            int count = 0;
            for (int i = 0; i < textData[table].length; i++) {
                if (textData[table][i] == 0) {
                    count++;
                }
            }
            textOffsets[table] = new short[count];
            int n = 0;
            for (int i = 0; i < textData[table].length; i++) {
                if (textData[table][i] == 0) {
                    textOffsets[table][n++] = (short) (i + 1);
                }
            }
        }
    }

    private static void clearStrings(int table) {
        textOffsets[table] = null;
        textData[table] = null;
    }

    /**
     * String index spans the previous end offset to its own end minus the terminator. With ends
     * [4, 9], string 1 is bytes 4 to 7. An index out of range gives "", and the table must have
     * been set.
     */
    private static String readString(int table, int index) {
        if (index >= 0 && index < textOffsets[table].length) {
            int start = index == 0 ? 0 : textOffsets[table][index - 1] & 0xffff;
            int length;
            if ((length = (textOffsets[table][index] & 0xffff) - start - 1) == 0) {
                return "";
            }
            // The bytes are decoded with the platform's default encoding.
            return new String(textData[table], start, length);
        }
        return "";
    }

    /**
     * Reads or writes the three-byte save record: maxProgress, savedWorld and the hints switch.
     * Without a record, loading gives 0, -1 and hints on. Errors are ignored, and the store is
     * closed afterwards.
     */
    private static void saveProgress(boolean save) {
        RecordStore store = null;
        try {
            RecordEnumeration records = (store = RecordStore.openRecordStore("KK", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                byte[] data;
                (data = new byte[3])[0] = (byte) maxProgress;
                data[1] = (byte) savedWorld;
                data[2] = hintsEnabled ? (byte) 1 : (byte) 0;
                if (records.hasNextElement()) {
                    // There is only one record; it is overwritten when it exists.
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (records.hasNextElement()) {
                byte[] record;
                maxProgress = (record = store.getRecord(records.nextRecordId()))[0];
                savedWorld = record[1];
                hintsEnabled = record[2] != 0;
            } else {
                maxProgress = 0;
                savedWorld = -1;
                hintsEnabled = true;
            }
            records.destroy();
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Little-endian signed 16-bit value at pos.
     */
    public static short readShort(byte[] bs, int pos) {
        return (short) (bs[pos++] & 0xff | (bs[pos] & 0xff) << 8);
    }

    /**
     * Little-endian 32-bit value at pos.
     */
    public static int readInt(byte[] bs, int pos) {
        return bs[pos++] & 0xff | (bs[pos++] & 0xff) << 8 | (bs[pos++] & 0xff) << 16 | (bs[pos] & 0xff) << 24;
    }

    // opens a resource pack; with preload all entries are read into memory at once
    public static void loadResourceFile(String path, boolean preload) {
        closeResources();
        resourcePath = path;
        try {
            // Class.getResourceAsStream is used through the String class with an absolute path.
            resourceStream = new DataInputStream("a".getClass().getResourceAsStream(path));
            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }
            if (preload) {
                resourceBlobs = new byte[resourceCount][];
                // Entries are read one after another in file order, so the data must follow the
                // header in offset order.
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size;
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceBlobs[i] = new byte[size];
                        resourceStream.readFully(resourceBlobs[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                resourceCursor = 0;
            }
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Closes the stream if open and forgets the pack; a preloaded pack's blobs are dropped too.
     */
    public static void closeResources() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {}
        }
        resourcePath = null;
        resourceOffsets = null;
        resourceBlobs = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Only affects a preloaded pack; indices out of range are ignored.
     */
    private static void clearResourceBlob(int index) {
        if (index >= 0 && index < resourceCount - 1 && resourceBlobs != null) {
            resourceBlobs[index] = null;
        }
    }

    // returns an entry of the open pack; streamed packs can only be read forward
    public static byte[] readResource(int index) {
        byte[] data = null;
        if (index >= 0 && index < resourceCount - 1) {
            int size;
            // An empty entry gives null and leaves the stream where it is.
            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            }
            // Streamed: skips from the current entry to the wanted one and reads it. Reading entry
            // 3 first skips offsets[3] - offsets[0]; the cursor then moves to 4, and entries 0 to
            // 3 can no longer be read.
            if (resourceBlobs == null) {
                try {
                    if (index < resourceCursor) {
                        return null;
                    }
                    int skip;
                    if ((skip = resourceOffsets[index] - resourceOffsets[resourceCursor]) > 0) {
                        resourceStream.skipBytes(skip);
                    }
                    data = new byte[size];
                    resourceStream.readFully(data);
                    resourceCursor = index + 1;
                } catch (Exception e) {}
                System.gc();
                return data;
            }
            data = resourceBlobs[index];
            return data;
        }
        return null;
    }

    private static int soundChannel(int soundId) {
        // soundInfo has 2 bytes per sound, and the channel is the low 4 bits of the first:
        // sound 3 reads byte 6.
        return soundInfo[(soundId << 1) + 0] & 0xf;
    }

    /**
     * Creates the sound player, loads its sounds and runs it on its own thread.
     */
    private static void startMusicThread() {
        musicThread = new SoundPlayer();
        SoundPlayer.loadSounds();
        System.gc();
        new Thread(musicThread).start();
    }

    /**
     * -1 and all other negative ids return without sound; only sound 16 plays when music is off. A
     * sound whose channel is 0 is also skipped.
     */
    public static void playSound(int soundId) {
        if (soundId == -1) {
            return;
        }
        if (soundId != 16 && (!musicEnabled || soundId < 0)) {
            return;
        }
        if (soundChannel(soundId) == 0) {
            return;
        }
        if (musicThread != null) {
            musicThread.requestSound(soundId);
        }
    }

    /**
     * Does nothing before the sound thread exists.
     */
    private static void stopMusic() {
        if (musicThread != null) {
            SoundPlayer.stopSound();
        }
    }
}
