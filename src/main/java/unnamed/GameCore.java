/*
 * Runs the overworld scene. It loads a map over several ticks, walks the hero and up to three
 * followers one tile at a time, moves wandering and chasing monsters that can start a battle, and
 * paints tiles, actors, face bubbles and screen overlays. Each tick calls handleInput, then
 * postUpdate, then the work for canvas.state, and paint reads the same state. The map-loading states
 * (16, 18, 19, 20) each run one canvas.gameEngine.loadPhase per tick. They read the map's chunk
 * from the resource packs and overlay any state saved for that map. saveGame, the new-game state
 * and the continue state write and read the same storage records, so the byte layouts on both
 * sides must change together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Assets;
import main.Draw;
import main.GameCanvas;
import main.GameConfig;
import main.GameScene;
import main.SaveStore;

/**
 * Overworld scene. canvas and heldKey are used here without being declared, so they come from
 * GameScene. Most fields are shared between paint, tick and the loaders, which expect them to be
 * filled in the order the load phases run.
 */
public final class GameCore extends GameScene {
    /**
     * Two effect animations, set 0 drawn on the left and set 1 on the right, both cut from
     * effectImages[0]. effectStates[0][n] holds frame index, ticks left on that frame, and the
     * value passed as drawFrame's last argument.
     */
    private static Image[] effectImages = new Image[1];
    private static short[][][] effectFrames = new short[2][][];
    private static short[][][][] effectParts = new short[2][][][];
    private static short[][][][] effectAnims = new short[2][][][];
    private static short[][][] effectStates = new short[3][][];
    private SaveStore storage;
    ScriptRunner script;
    /**
     * The canvas again, under the name ScriptRunner uses (game.screen); it is bound to the same
     * object as canvas in the constructor and never replaced.
     */
    public GameCanvas screen;
    /**
     * Party actors in the same order as canvas.gameEngine.lists[6]; index 0 is the leader, whose
     * position is followerPos[0].
     */
    Actor[] party;
    /**
     * Keeps the actors while party is rebuilt during a party change; paint draws from it instead
     * of party while partyState is negative.
     */
    private Actor[] partyBackup;
    /**
     * Actor arrays parallel to trapInfo, itemInfo and npcInfo rows; they are rebuilt by
     * createSprites in every load sequence.
     */
    public Actor[] trapSprites;
    public Actor[] itemSprites;
    public Actor[] npcSprites;
    /**
     * Off-screen ground buffer. It is repainted in full only when redrawState is 0, and otherwise
     * shifted with copyArea as the camera crosses tile boundaries.
     */
    private Graphics bufferGraphics;
    private Image bufferImage;
    /**
     * Map size in tiles, read from the .mid header by loadMapLayers.
     */
    short mapCols;
    short mapRows;
    /**
     * Tile column and row at the buffer's left and top edge. paint compares the new values with
     * the previous frame's to decide how far to shift the buffer.
     */
    private short tileOffsetX;
    private short tileOffsetY;
    /**
     * One byte per map; 1 means mapStates holds a version newer than the stored record. saveGame
     * writes each such map to record id+9 and clears the byte.
     */
    private byte[] mapDirty;
    /**
     * Two shorts per map. The entry at mapId<<1 is positive once the map has saved state, which
     * makes the table readers take rows from mapStates instead of the map chunk. Its length halved
     * is the map count that saveGame loops over.
     */
    short[] mapFlags;
    /**
     * Serialized per-map object state, in the byte order written by serializeMapState, indexed by
     * map id. clearMapStates empties every slot after a save, so later loads fetch from storage
     * again.
     */
    public byte[][] mapStates = new byte[90][];
    /**
     * Sub-tile scroll left over after the whole-tile offset, in the range -19..0, used as the
     * position of the buffer on screen.
     */
    private int pixelOffsetX = 0;
    private int pixelOffsetY = 0;
    /**
     * Screen position of the map's top-left pixel. It is zero or negative when the map is larger
     * than the view. For example, cameraX -47 puts map pixel 47 at the left screen edge.
     */
    int cameraX;
    int cameraY;
    /**
     * Paint order. Entries below 0 are party members stored as -(id)-1, entries 100 and up are
     * monster slots plus 100, and the rest are npcInfo indices.
     */
    private byte[] drawOrder;
    /**
     * Top-left map pixel of each of the four party slots; slot 0 is the hero. Followers trail one
     * tile behind the slot ahead.
     */
    int[][] followerPos = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * ScriptRunner's name for followerPos, the same array.
     */
    int[][] positions = followerPos;
    /**
     * Per-frame pixel delta of each follower, set by tryMove or stepFollowers and applied by
     * updateMovement while followersMoving is 1.
     */
    private byte[][] followerSteps = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Per party slot: [0] is the facing, where 1 up, 2 down, 3 left and 4 right follow the step
     * vectors; [1] is the animation set picked by setWalkAnim.
     */
    public static byte[][] followerDirs = {{1, 1}, {1, 1}, {1, 1}, {1, 1}};
    /**
     * 0 is normal. A negative value means a party change is in progress and paint uses
     * partyBackup. 2 is the alternate leader form toggled by key 55. Any positive value makes
     * paint draw the leader again above the upper layer.
     */
    public static byte partyState = 0;
    /**
     * Inputs to the party change carried out in tick state 9. For mode 1 the member is a list
     * position (a rotation count); for mode 2 it is a member id, and the action picks add or
     * remove.
     */
    private static byte pendingMember = 0;
    private static byte pendingAction = 0;
    /**
     * Tile examined by findAtProbe. tryMove, probeBlock and the action key overwrite it before
     * each lookup.
     */
    private byte probeX;
    private byte probeY;
    private byte extraState;
    /**
     * Controls which keys handleInput accepts. The code here uses 0 for free walking, 1 and 4 for
     * dialogs advanced by the action key, 3 for a dialog closed with key 48, 5 for an option list,
     * and 6 after saving.
     * 2 means an event script is running, and handleInput ignores every key.
     */
    public byte mode;
    /**
     * Map and portal the hero last came from. A portal whose target is -1 returns through these,
     * and saveGame keeps them in header bytes 5 and 6.
     */
    private byte previousMap;
    private byte previousPortal;
    private byte questStage;
    private byte questStep;
    /**
     * NPC chosen by the action key, or portal chosen by tryMove. loadPortalStep reads it as a row
     * of portals.
     */
    byte targetIndex;
    /**
     * Hero pixel delta per frame. It is applied for stepFrames frames, so one move covers a whole
     * tile.
     */
    byte stepX;
    byte stepY;
    /**
     * Frames one move lasts. stepCounter counts them up; 100 marks idle, and handleInput only
     * starts a new step when stepCounter has reached stepFrames.
     */
    byte stepFrames;
    private byte stepLength = 2;
    byte stepCounter = 100;
    /**
     * Only the row lengths are used: 4 frames per tile at speedMode 0 and 2 at speedMode 1. Times
     * the step sizes of 5 and 10 pixels, both give 20, one tile.
     */
    private byte[][] stepPatterns = {{1, 0, 2, 0}, {1, 2}};
    /**
     * Index into stepVectors and stepPatterns. Monsters neither chase nor start battles unless it
     * is 0.
     */
    byte speedMode;
    /**
     * Portal rows: [0],[1] tile, [2] the direction key (1..4) that triggers it, [3] entry portal
     * on the destination map or -1 to go back, [4] destination map, [5] trigger kind. Kind 2 fires
     * on stepping in; kind 0 fires only when walking off the map edge while standing on the
     * portal.
     */
    private byte[][] portals;
    private byte[][] warps;
    /**
     * NPC rows: [0],[1] tile, [2] character kind, [4] presence, [5] dialog line plus one (0 for
     * none), [7] animation, [9] 1 if the row is saved with the map. Presence 1 or 2 is drawn and
     * presence 1 or 3 blocks walking, so 1 is visible and solid, 2 visible and passable, and 3
     * hidden and solid.
     */
    public byte[][] npcInfo;
    /**
     * Per NPC: [0] is the face animation index drawn above it; [1] starts at 1 for a map without
     * saved state.
     */
    public byte[][] npcDirs;
    private byte[][] itemInfo;
    /**
     * Trap rows share the NPC layout for position, kind and presence ([4]), with the same draw and
     * block rules.
     */
    public byte[][] trapInfo;
    /**
     * Per-map slot table that event scripts index with a 1-based operand: the low six bits give
     * the row and the high two bits the table (0 npcInfo, 2 trapInfo).
     */
    public byte[] slotMap;
    /**
     * Dialog lines and NPC names for the current map, decoded from script packs 2 and 1 by
     * loadTexts.
     */
    private String[] dialogTexts;
    public String[] npcNames;
    public byte selection;
    public byte battleSize;
    /**
     * Enemy rows appended after the party for a battle, by updateMonsters or script opcode 7.
     */
    public byte enemyCount;
    /**
     * Set to 1 by script opcode 7 when it starts a scripted battle.
     */
    public byte scriptedBattle;
    /**
     * Ticks left in a script wait (opcode 68).
     */
    public byte waitFrames;
    /**
     * Timer set by script opcode 34 (5000, or 0 to clear it).
     */
    public short timeLeft;
    /**
     * Face-bubble animation resources from loadFaces. faceStates has one entry per NPC plus a
     * final entry used for the hero.
     */
    public static Image faceImage;
    public static short[][] faceFrames;
    public static short[][][] faceParts;
    private static short[][][] faceAnims;
    private short[][] faceStates;
    /**
     * Five shorts per monster: [0] state (-1 removed, 0 wandering, above 0 chasing, with the value
     * feeding its chase speed), [1],[2] map pixel position, [3],[4] wander target, where a
     * negative x means none.
     */
    private short[] monsterData;
    /**
     * Tile coordinate pairs, one pair per monster, taken from this map's row of mapmon.data.
     */
    private byte[] monsterSpawns;
    /**
     * This map's encounter row. The last entry is a level cap (0 for none), indices 2 through
     * length-2 are the enemy ids to draw from, and when there is no cap the first two entries
     * supply the enemy level.
     */
    private byte[] monsterTypes;
    /**
     * Rows of wander range, chase range, aggro range and the chase state given to a monster;
     * mobLevel picks the row.
     */
    private byte[][] mobTable;
    /**
     * Counts paints and wraps to 0 after 10000. Monster frames use it modulo 4 and wander
     * decisions fire when it is a multiple of 24.
     */
    private short frameCounter;
    /**
     * Indexed by map id.
     */
    public static String[] mapNames = {"\u84ec\u83b1\u5165\u53e3", "\u84ec\u83b1\u8def\u4e00", "\u84ec\u83b1\u8def\u4e8c",
            "\u84ec\u83b1\u8def\u4e09", "\u5357 \u5929 \u95e8", "\u5c71\u6d1e\u4e00\u5c42", "\u5c71\u6d1e\u4e8c\u5c42",
            "\u5c71\u6d1e\u4e09\u5c42", "\u5c71\u6d1e\u56db\u5c42", "\u540e\u5c71\u5165\u53e3",
            "\u540e\u5c71\u8def\u4e00", "\u540e\u5c71\u8def\u4e8c", "\u540e\u5c71\u6df1\u5904",
            "\u674f\u82b1\u6751\u4e1c", "\u674f\u82b1\u6751\u897f", "\u53bf\u57ce\u8def\u4e00",
            "\u53bf\u57ce\u8def\u4e8c", "\u53bf\u57ce\u8def\u4e09", "\u53bf\u57ce\u8def\u56db",
            "\u674f\u82b1\u53bf\u5317", "\u674f\u82b1\u53bf\u4e2d", "\u674f\u82b1\u53bf\u5357",
            "\u53bf\u897f\u5317\u4e00", "\u53bf\u897f\u5317\u4e8c", "\u53bf\u897f\u5317\u4e09",
            "\u53bf\u897f\u5357\u4e00", "\u53bf\u897f\u5357\u4e8c", "\u53bf\u897f\u5357\u4e09",
            "\u53bf\u897f\u5357\u56db", "\u5c0f\u74dc\u6751\u4e1c", "\u5c0f\u74dc\u6751\u897f",
            "\u77ff\u5c71\u8def\u4e00", "\u77ff\u5c71\u8def\u4e8c", "\u77ff\u5c71\u8def\u4e09",
            "\u77ff\u5c71\u8def\u56db", "\u77ff\u5c71\u5165\u53e3", "\u5de5 \u4f5c \u533a", "\u5de5 \u68da \u533a",
            "\u76d1 \u7981 \u533a", "\u53e4\u5893\u8def\u4e00", "\u53e4\u5893\u8def\u4e8c", "\u53e4\u5893\u8def\u4e09",
            "\u53e4\u5893\u4e00\u5c42", "\u53e4\u5893\u4e8c\u5c42", "\u53e4\u5893\u4e09\u5c42",
            "\u53e4\u5893\u56db\u5c42", "\u521d\u8bd5\u70bc\u4e00", "\u521d\u8bd5\u70bc\u4e8c",
            "\u521d\u8bd5\u70bc\u4e09", "\u9ad8\u8bd5\u70bc\u4e00", "\u9ad8\u8bd5\u70bc\u4e8c",
            "\u9ad8\u8bd5\u70bc\u4e09", "\u9ad8\u8bd5\u70bc\u56db", "\u9ad8\u8bd5\u70bc\u4e94",
            "\u521d\u8bd5\u70bc\u4e00", "\u521d\u8bd5\u70bc\u4e8c", "\u521d\u8bd5\u70bc\u4e09",
            "\u9ad8\u8bd5\u70bc\u4e00", "\u9ad8\u8bd5\u70bc\u4e8c", "\u9ad8\u8bd5\u70bc\u4e09",
            "\u9ad8\u8bd5\u70bc\u56db", "\u9ad8\u8bd5\u70bc\u4e94", "\u9ad8\u8bd5\u70bc\u4e00",
            "\u9ad8\u8bd5\u70bc\u4e8c", "\u9ad8\u8bd5\u70bc\u4e09", "\u9ad8\u8bd5\u70bc\u56db",
            "\u9ad8\u8bd5\u70bc\u4e94", "\u9ad8\u8bd5\u70bc\u4e00", "\u9ad8\u8bd5\u70bc\u4e8c",
            "\u9ad8\u8bd5\u70bc\u4e09", "\u9ad8\u8bd5\u70bc\u56db", "\u9ad8\u8bd5\u70bc\u4e94", "\u5982 \u82b1 \u697c",
            "\u5ba2 \u623f \u7532", "\u5ba2 \u623f \u4e59", "\u5415\u6d1e\u5bbe\u5bb6", "\u83ca \u82b1 \u697c",
            "\u88c5 \u5907 \u5e97", "\u9053 \u5177 \u5e97", "\u5ba4 \u5185 \u4e00", "\u5ba4 \u5185 \u4e8c",
            "\u5ba4 \u5185 \u4e09", "\u5ba4 \u5185 \u56db"};
    /**
     * True until the first load has gone through. While set, the first enterDelay ticks of walking
     * ignore input, and state 18 ends its first tick early.
     */
    private boolean firstEnter;
    public boolean showMonsters;
    public boolean showCg;
    public boolean showParty;
    public byte followMode;
    public byte formLevel;
    private byte endingStep;
    public boolean saveDeclined;
    /**
     * Fill colour used by drawLayer before tiles are blitted; loadMapGraphics picks one of two
     * values from the map id.
     */
    private int backgroundColor;
    /**
     * Track index per map id, passed to canvas.sound.play when a load sequence finishes.
     */
    public static final byte[] mapMusic = {2, 2, 2, 2, 2, 1, 1, 1, 1, 0, 2, 0, 0, 3, 3, 0, 0, 0, 0, 3, 3, 3, 0, 0, 0, 0, 0,
            0, 0, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 1,
            1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * Flips every paint while effect 1 (one-pixel shake) or effect 2 (white flash on alternate
     * frames) is active.
     */
    private boolean shakeToggle;
    public boolean effectActive;
    public byte effectType;
    /**
     * Decremented every tick in state 11; when it reaches exactly 0, effectActive is cleared.
     */
    public byte effectTimer;
    /**
     * Picks the tick state 9 action: 0 installs the prepared partyBackup, 1 rotates until
     * pendingMember leads, 2 adds or removes a member.
     */
    private byte partyChangeMode;
    /**
     * Up to four queued level-up ids, -1 for empty. levelUpStats[i] holds the member's five stats
     * before the gain in [0..4] and the old level in [5].
     */
    public int[] levelUpIds;
    public int[][] levelUpStats;
    /**
     * Positive shows a member's stats and negative shows a pet's. paint moves it toward 1 or -1,
     * where it holds until nextLevelUp. While nonzero, tick state 11 does nothing.
     */
    public int levelUpTimer;
    private int levelUpIndex;
    private Image menuImage;
    private Image portraitImage;
    private short[][] menuFrames;
    private short[][][] menuParts;
    public short[][] reservedFrames;
    public short[][][] reservedParts;
    public short[][][] reservedAnims;
    private byte reservedState;
    /**
     * -2 sends a portal load through the portal table. Any other value loads map 0, and -3 also
     * places the hero at portal 0. Phase 9 resets it to -2.
     */
    private byte transitionMode;
    private byte entryPortal;
    /**
     * Destination for loadWarpStep; warpDir is zero-based and becomes facing warpDir+1.
     */
    public byte warpMap;
    public byte warpX;
    public byte warpY;
    public byte warpDir;
    private byte lastMap;
    short mapWidth;
    short mapHeight;
    /**
     * Tile definitions: [0] image index, [1],[2] source x and y, [3],[4] width and height.
     */
    public short[][] tileDefs;
    /**
     * Flat triples of (column, row, value) for the ground and upper layers. A value's high bits
     * select a tileDefs row and its low three bits a transform.
     */
    public short[] groundLayer;
    public short[] upperLayer;
    /**
     * Indexed [column][row]; -1 is passable and any other value is returned as the block result.
     */
    public short[][] blockMap;
    public Image[] tileImages;
    /**
     * areaMaps groups map ids by area; areaTiles lists each area's tile image ids, in the order
     * tileDefs[i][0] refers to them.
     */
    private byte[][] areaMaps;
    private byte[][] areaTiles;
    byte mapId;
    /**
     * Map whose tiles loadPendingMap will load, or -1 for none.
     */
    private int pendingMap;
    /**
     * 0 forces the next paint to redraw the whole ground buffer; every load sequence clears it.
     */
    private byte redrawState;
    /**
     * The camera scrolls only while the hero's pixel position is inside this band, so near map
     * edges the hero walks while the view stays still.
     */
    private short scrollMinX;
    private short scrollMaxX;
    private short scrollMinY;
    private short scrollMaxY;
    /**
     * 1 while followers are taking the steps in followerSteps.
     */
    private byte followersMoving;
    /**
     * Indexed [speedMode][direction], giving {dx, dy}; index 0 is empty so directions 1..4 map
     * straight onto heldKey -1..-4.
     */
    final byte[][][] stepVectors;
    /**
     * Result of the last tryMove probe: -1 passable, otherwise the blocking value.
     */
    byte blockResult;
    /**
     * Counts blocked attempts; the hero only slides around a corner on the third in a row.
     */
    private byte slideDelay;
    /**
     * Per direction key 1..4: offset pairs [4,5] with [0,1] test side A, [6,7] with [2,3] test
     * side B, and [8], [9] are the slide directions for A and B.
     */
    private byte[][] slideChecks;
    /**
     * Pixel offsets that ease a moved NPC from its old tile to its new one; moveUnit moves them
     * toward 0 and paint adds them to the NPC's screen position.
     */
    private byte[] npcOffsetX;
    private byte[] npcOffsetY;
    /**
     * Set as a side effect of isOnScreen.
     */
    private int viewX;
    private int viewY;
    /**
     * Curtain bar positions; curtainType picks which bars paint draws.
     * shaking turns the bars on, and shakeOffset moves toward 0 from shakeAmp, the bar size the
     * event script starts from (48 letterbox, 160, 240 or 120).
     */
    int curtainY;
    int curtainX;
    int shakeOffset;
    boolean shaking;
    byte curtainType;
    short shakeAmp;
    /**
     * Face animation index drawn above the hero, using the last faceStates entry.
     */
    byte heroFace;
    /**
     * Indexed by NPC kind; the pixel height above the sprite anchor at which that kind's face
     * bubble is drawn.
     */
    private byte[] npcHeights;
    /**
     * Monster distances in pixels, reloaded from mobTable on every monster update.
     */
    private byte wanderRange;
    private byte chaseRange;
    private byte aggroRange;
    /**
     * While above 0, updateMonsters only decrements it.
     */
    byte monsterDelay;
    /**
     * Ticks of ignored input after the first entry to state 11.
     */
    byte enterDelay;
    /**
     * Monster slot that last came within aggro range; removeEncounterMonster removes that slot.
     */
    private byte encounterSlot;
    private byte mobLevel;
    /**
     * One-element arrays holding the animation index of each effect.
     */
    byte[] leftEffectAnim;
    byte[] rightEffectAnim;
    boolean rightEffectVisible;
    boolean leftEffectVisible;

    /**
     * Builds the scene for a canvas. Besides setting the defaults it creates the scroll buffer,
     * the storage wrapper and the script runner that the other methods use.
     */
    public GameCore(GameCanvas canvas) {
        speedMode = 0;
        selection = 0;
        waitFrames = 0;
        timeLeft = 0;
        monsterData = new short[]{0, 100, 100, 1, 1};
        monsterSpawns = new byte[]{10, 10, 15, 15, 5, 5};
        monsterTypes = new byte[]{1, 1, 1, 1, 1, 1};
        mobTable = new byte[][]{{24, 33, 70, 1}, {24, 33, 70, 2}, {24, 33, 70, 3}};
        frameCounter = 0;
        firstEnter = true;
        showMonsters = true;
        showCg = false;
        showParty = true;
        followMode = 0;
        formLevel = -1;
        endingStep = 0;
        saveDeclined = false;
        backgroundColor = 0;
        shakeToggle = false;
        effectActive = false;
        effectType = 0;
        effectTimer = 0;
        partyChangeMode = 0;
        levelUpIds = new int[]{-1, -1, -1, -1};
        levelUpStats = new int[4][6];
        reservedState = 0;
        transitionMode = -2;
        entryPortal = 0;
        tileDefs = null;
        groundLayer = null;
        upperLayer = null;
        blockMap = null;
        tileImages = null;
        mapId = 0;
        redrawState = 0;
        followersMoving = 0;
        // 5 pixels over 4 frames and 10 pixels over 2 frames both come to one 20-pixel tile per
        // move.
        stepVectors = new byte[][][]{{new byte[0], {0, -5}, {0, 5}, {-5, 0}, {5, 0}},
                {new byte[0], {0, -10}, {0, 10}, {-10, 0}, {10, 0}}};
        blockResult = 0;
        slideDelay = 0;
        slideChecks = new byte[][]{new byte[0], {-20, -20, 20, -20, -20, 0, 20, 0, 3, 4},
                {-20, 20, 20, 20, -20, 0, 20, 0, 3, 4}, {-20, 20, -20, -20, 0, 20, 0, -20, 2, 1},
                {20, 20, 20, -20, 0, 20, 0, -20, 2, 1}};
        npcOffsetX = null;
        npcOffsetY = null;
        curtainY = 0;
        curtainX = 0;
        shakeOffset = 0;
        shaking = false;
        curtainType = 0;
        shakeAmp = 48;
        heroFace = 0;
        npcHeights = new byte[]{46, 42, 48, 46, 0, 0, 44, 43, 52, 56, 52, 60, 48, 40, 0, 48, 48, 0, 88, 0, 68, 40, 0, 48,
                40, 0, 48, 68, 42, 54, 52, 52, 0, 45, 40, 0, 40, 45, 0, 0, 0, 48, 0, 60, 0, 0, 32, 44, 0, 0, 48, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 36, 0, 0, 0, 40};
        wanderRange = 100;
        chaseRange = 100;
        aggroRange = 100;
        enterDelay = 38;
        encounterSlot = -1;
        mobLevel = 1;
        leftEffectAnim = new byte[]{0};
        rightEffectAnim = new byte[]{8};
        rightEffectVisible = false;
        leftEffectVisible = false;
        this.canvas = canvas;
        screen = canvas;
        // One tile larger than the screen each way, so a sub-tile offset of up to -19 never shows
        // uncovered edges.
        bufferImage = Image.createImage(GameConfig.screenWidth + 20, GameConfig.screenHeight + 20);
        bufferGraphics = bufferImage.getGraphics();
        storage = new SaveStore(canvas);
        script = new ScriptRunner(this);
    }

    /**
     * Applies the same defaults but leaves canvas, the buffer, storage and script unassigned, so
     * paint and tick can only run on an instance built with the other constructor.
     */
    public GameCore() {
        speedMode = 0;
        selection = 0;
        waitFrames = 0;
        timeLeft = 0;
        monsterData = new short[]{0, 100, 100, 1, 1};
        monsterSpawns = new byte[]{10, 10, 15, 15, 5, 5};
        monsterTypes = new byte[]{1, 1, 1, 1, 1, 1};
        mobTable = new byte[][]{{24, 33, 70, 1}, {24, 33, 70, 2}, {24, 33, 70, 3}};
        frameCounter = 0;
        firstEnter = true;
        showMonsters = true;
        showCg = false;
        showParty = true;
        followMode = 0;
        formLevel = -1;
        endingStep = 0;
        saveDeclined = false;
        backgroundColor = 0;
        shakeToggle = false;
        effectActive = false;
        effectType = 0;
        effectTimer = 0;
        partyChangeMode = 0;
        levelUpIds = new int[]{-1, -1, -1, -1};
        levelUpStats = new int[4][6];
        reservedState = 0;
        transitionMode = -2;
        entryPortal = 0;
        tileDefs = null;
        groundLayer = null;
        upperLayer = null;
        blockMap = null;
        tileImages = null;
        mapId = 0;
        redrawState = 0;
        followersMoving = 0;
        stepVectors = new byte[][][]{{new byte[0], {0, -5}, {0, 5}, {-5, 0}, {5, 0}},
                {new byte[0], {0, -10}, {0, 10}, {-10, 0}, {10, 0}}};
        blockResult = 0;
        slideDelay = 0;
        slideChecks = new byte[][]{new byte[0], {-20, -20, 20, -20, -20, 0, 20, 0, 3, 4},
                {-20, 20, 20, 20, -20, 0, 20, 0, 3, 4}, {-20, 20, -20, -20, 0, 20, 0, -20, 2, 1},
                {20, 20, 20, -20, 0, 20, 0, -20, 2, 1}};
        npcOffsetX = null;
        npcOffsetY = null;
        curtainY = 0;
        curtainX = 0;
        shakeOffset = 0;
        shaking = false;
        curtainType = 0;
        shakeAmp = 48;
        heroFace = 0;
        npcHeights = new byte[]{46, 42, 48, 46, 0, 0, 44, 43, 52, 56, 52, 60, 48, 40, 0, 48, 48, 0, 88, 0, 68, 40, 0, 48,
                40, 0, 48, 68, 42, 54, 52, 52, 0, 45, 40, 0, 40, 45, 0, 0, 0, 48, 0, 60, 0, 0, 32, 44, 0, 0, 48, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 36, 0, 0, 0, 40};
        wanderRange = 100;
        chaseRange = 100;
        aggroRange = 100;
        enterDelay = 38;
        encounterSlot = -1;
        mobLevel = 1;
        leftEffectAnim = new byte[]{0};
        rightEffectAnim = new byte[]{8};
        rightEffectVisible = false;
        leftEffectVisible = false;
    }

    /**
     * Draws the scene for the current canvas.state: the map view in states 9 and 11–13, and a
     * black loading screen in states 14–20. The map view is layered as ground buffer, traps,
     * depth-sorted actors with NPC face bubbles, items, the upper tile layer, the hero's face, a
     * redrawn leader, NPC faces again, then prompt or hint, effects, curtains and CG.
     */
    public final void paint(Graphics g) {
        switch (canvas.state) {
            case 9:
            case 11:
            case 12:
            case 13:
                {
                    if (mapId == 10) {
                        g.setColor(8183548);
                        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    }
                    // Each paint moves the origin by one pixel on alternate frames, giving a
                    // one-pixel shake.
                    if (effectActive && effectType == 1) {
                        shakeToggle = !shakeToggle;
                        g.translate(shakeToggle ? 1 : 0, shakeToggle ? 1 : 0);
                    }
                    short oldTileX = tileOffsetX;
                    short oldTileY = tileOffsetY;
                    // Worked case: cameraX -47 gives tileOffsetX 2 and pixelOffsetX -7, so the
                    // buffer starts at map column 2 and is drawn 7 pixels left of the screen edge.
                    if (cameraX >= 0) {
                        tileOffsetX = 0;
                        pixelOffsetX = cameraX;
                    } else {
                        tileOffsetX = (short) (-cameraX / 20);
                        pixelOffsetX = cameraX % 20;
                    }
                    if (cameraY >= 0) {
                        tileOffsetY = 0;
                        pixelOffsetY = cameraY;
                    } else {
                        tileOffsetY = (short) (-cameraY / 20);
                        pixelOffsetY = cameraY % 20;
                    }
                    int originX = tileOffsetX * 20;
                    int originY = tileOffsetY * 20;
                    // The ground buffer is drawn once and afterwards only the strips uncovered by scrolling
                    if (redrawState == 0) {
                        redrawState = 1;
                        drawLayer(groundLayer, tileImages, originX, originY, tileDefs, bufferGraphics, 0, 0,
                                GameConfig.viewWidthPadded, GameConfig.viewHeightPadded, true);
                    } else if (tileOffsetX != oldTileX || tileOffsetY != oldTileY) {
                        bufferGraphics.setClip(0, 0, GameConfig.viewWidthPadded, GameConfig.viewHeightPadded);
                        bufferGraphics.copyArea(0, 0, GameConfig.viewWidthPadded, GameConfig.viewHeightPadded,
                                -(tileOffsetX - oldTileX) * 20, -(tileOffsetY - oldTileY) * 20, 20);
                        // Each axis is handled on its own, so a diagonal crossing repaints both a
                        // column strip and a row strip.
                        if (tileOffsetX < oldTileX) {
                            drawLayer(groundLayer, tileImages, originX, originY, tileDefs, bufferGraphics, 0, 0,
                                    -(tileOffsetX - oldTileX) * 20, GameConfig.viewHeightPadded, true);
                        } else if (tileOffsetX > oldTileX) {
                            drawLayer(groundLayer, tileImages, originX, originY, tileDefs, bufferGraphics,
                                    GameConfig.viewWidthPadded - (tileOffsetX - oldTileX) * 20, 0, GameConfig.viewWidthPadded,
                                    GameConfig.viewHeightPadded, true);
                        }
                        if (tileOffsetY < oldTileY) {
                            drawLayer(groundLayer, tileImages, originX, originY, tileDefs, bufferGraphics, 0, 0,
                                    GameConfig.viewWidthPadded, -(tileOffsetY - oldTileY) * 20, true);
                        } else if (tileOffsetY > oldTileY) {
                            drawLayer(groundLayer, tileImages, originX, originY, tileDefs, bufferGraphics, 0,
                                    GameConfig.viewHeightPadded - (tileOffsetY - oldTileY) * 20, GameConfig.viewWidthPadded,
                                    GameConfig.viewHeightPadded, true);
                        }
                    }
                    // Anchor 20 is TOP|LEFT.
                    Draw.drawImage(g, bufferImage, pixelOffsetX, pixelOffsetY, 20);
                    byte trapCount = (byte) trapInfo.length;
                    for (byte i = 0; i < trapCount; i++) {
                        // Only states 1 and 2 are drawn; phase 0 sprites use draw and any other
                        // phase uses drawLooped.
                        if (isOnScreen(trapInfo[i]) && (trapInfo[i][4] == 1 || trapInfo[i][4] == 2)) {
                            trapSprites[i].setPosition(tileToScreenX(trapInfo[i][0]), tileToScreenY(trapInfo[i][1]));
                            switch (trapSprites[i].phase) {
                                case 0:
                                    trapSprites[i].draw(g);
                                    break;
                                default:
                                    trapSprites[i].drawLooped(g);
                                    break;
                            }
                        }
                    }
                    // Negative entries are party members, 100 and up are monsters, the rest are NPCs
                    byte orderCount = (byte) drawOrder.length;
                    for (byte i = 0; i < orderCount; i++) {
                        byte entry;
                        if ((entry = drawOrder[i]) < 0) {
                            // partyIndexOf turns the -(id)-1 entry back into a list position;
                            // party is null during some party changes, which this check skips.
                            if (party != null && showParty && party.length > partyIndexOf(entry)) {
                                // With partyState 0 members come from party; while a change is in
                                // progress (negative) they come from partyBackup. State 2 draws no
                                // member here and only the leader later.
                                if (partyState == 0) {
                                    party[partyIndexOf(entry)]
                                            .setPosition(cameraX + followerPos[partyIndexOf(entry)][0] + 10,
                                            cameraY + followerPos[partyIndexOf(entry)][1] + 20 - 1);
                                    party[partyIndexOf(entry)].setAnimSet(followerDirs[partyIndexOf(entry)][1]);
                                    party[partyIndexOf(entry)].clampFrame();
                                    party[partyIndexOf(entry)].drawWalk(g);
                                } else if (partyState < 0) {
                                    partyBackup[partyIndexOf(entry)]
                                            .setPosition(cameraX + followerPos[partyIndexOf(entry)][0] + 10,
                                            cameraY + followerPos[partyIndexOf(entry)][1] + 20 - 1);
                                    partyBackup[partyIndexOf(entry)].setAnimSet(followerDirs[partyIndexOf(entry)][1]);
                                    partyBackup[partyIndexOf(entry)].clampFrame();
                                    partyBackup[partyIndexOf(entry)].drawWalk(g);
                                }
                            }
                        } else if (entry >= 100) {
                            if (showMonsters) {
                                // Each monster occupies five shorts, so slot 2 starts at index 10.
                                // Slots marked -1 are skipped.
                                byte monster = (byte) (entry - 100);
                                byte base = (byte) (monster * 5);
                                if (monsterData[base] >= 0) {
                                    int heroX = cameraX + followerPos[0][0] + 10;
                                    int monsterOffsetX = monsterData[base + 1] + 10;
                                    // The comparison reduces to hero x at or right of the
                                    // monster's x, which selects the value 1 for the last
                                    // drawFrame argument.
                                    if (heroX >= cameraX + monsterOffsetX) {
                                        Draw.drawFrame(g, canvas.gameEngine.spriteSheet, canvas.gameEngine.spriteFrames,
                                                canvas.gameEngine.spriteAttrs, frameCounter % 4,
                                                cameraX + monsterData[base + 1] + 10,
                                                cameraY + monsterData[base + 2] + 20, 1);
                                    } else {
                                        Draw.drawFrame(g, canvas.gameEngine.spriteSheet, canvas.gameEngine.spriteFrames,
                                                canvas.gameEngine.spriteAttrs, frameCounter % 4,
                                                cameraX + monsterData[base + 1] + 10,
                                                cameraY + monsterData[base + 2] + 20, 0);
                                    }
                                }
                            }
                        } else if (isOnScreen(npcInfo[entry]) && (npcInfo[entry][4] == 1 || npcInfo[entry][4] == 2)) {
                            npcSprites[entry].setPosition(tileToScreenX(npcInfo[entry][0]) + npcOffsetX[entry],
                                    tileToScreenY(npcInfo[entry][1]) + npcOffsetY[entry]);
                            switch (npcSprites[entry].phase) {
                                case 0:
                                    npcSprites[entry].draw(g);
                                    break;
                                default:
                                    npcSprites[entry].drawLooped(g);
                                    break;
                            }
                            Draw.drawAnimation(g, faceImage, faceFrames, faceParts, faceAnims, npcDirs[entry][0],
                                    faceStates[entry], npcSprites[entry].posX,
                                    npcSprites[entry].posY - npcHeights[npcInfo[entry][2]], npcSprites[entry].animState[2]);
                        }
                    }
                    byte itemCount = (byte) itemInfo.length;
                    for (byte i = 0; i < itemCount; i++) {
                        if (isOnScreen(itemInfo[i]) && (itemInfo[i][4] == 1 || itemInfo[i][4] == 2)) {
                            itemSprites[i].setPosition(tileToScreenX(itemInfo[i][0]), tileToScreenY(itemInfo[i][1]));
                            switch (itemSprites[i].phase) {
                                case 0:
                                    itemSprites[i].draw(g);
                                    break;
                                default:
                                    itemSprites[i].drawLooped(g);
                                    break;
                            }
                        }
                    }
                    // Drawn straight to the screen at the camera position, above actors; drawLayer
                    // does no clearing here because clear is false.
                    if (upperLayer != null) {
                        drawLayer(upperLayer, tileImages, -cameraX, -cameraY, tileDefs, g, 0, 0,
                                GameConfig.screenWidth, GameConfig.screenHeight, false);
                    }
                    // The hero's bubble uses the last faceStates entry and sits 46 pixels above
                    // the feet; the flip follows whichever actor array is being drawn.
                    if (partyState < 0) {
                        Draw.drawAnimation(g, faceImage, faceFrames, faceParts, faceAnims, heroFace,
                                faceStates[npcInfo.length], cameraX + followerPos[0][0] + 10,
                                cameraY + followerPos[0][1] + 20 - 1 - 46, partyBackup[0].animState[2]);
                    } else {
                        Draw.drawAnimation(g, faceImage, faceFrames, faceParts, faceAnims, heroFace,
                                faceStates[npcInfo.length], cameraX + followerPos[0][0] + 10,
                                cameraY + followerPos[0][1] + 20 - 1 - 46, party[0].animState[2]);
                    }
                    // In a positive partyState the leader is drawn again after the upper layer, so
                    // it stays visible above overhead tiles.
                    if (party != null && showParty && partyState > 0) {
                        party[0].setPosition(cameraX + followerPos[0][0] + 10, cameraY + followerPos[0][1] + 20 - 1);
                        party[0].setAnimSet(followerDirs[0][1]);
                        party[0].clampFrame();
                        party[0].drawWalk(g);
                    }
                    // NPC faces are drawn a second time here so the bubbles are not hidden by the
                    // upper layer.
                    byte count = (byte) drawOrder.length;
                    for (byte i = 0; i < count; i++) {
                        byte entry;
                        if ((entry = drawOrder[i]) >= 0 && entry < 100 && isOnScreen(npcInfo[entry])
                                && (npcInfo[entry][4] == 1 || npcInfo[entry][4] == 2)) {
                            Draw.drawAnimation(g, faceImage, faceFrames, faceParts, faceAnims, npcDirs[entry][0],
                                    faceStates[entry], npcSprites[entry].posX,
                                    npcSprites[entry].posY - npcHeights[npcInfo[entry][2]], npcSprites[entry].animState[2]);
                        }
                    }
                    // While dialog text contains one of three marker substrings, the engine's
                    // prompt is drawn over the scene.
                    if (canvas.spriteManager != null && canvas.spriteManager.text != null) {
                        if (canvas.spriteManager.text.indexOf("\u5417") != -1 || canvas.spriteManager.text.indexOf("\uff1f") != -1
                                || canvas.spriteManager.text.indexOf("\u662f\u5426") != -1) {
                            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            canvas.gameEngine.drawOverlay(g, 0);
                        }
                    } else {
                        // With no dialog text, clips to the left half-width of the bottom edge and
                        // draws the hint image shifted left by half its width (anchor 36,
                        // BOTTOM|LEFT), so only its right half shows.
                        g.setClip(0, GameConfig.screenHeight - canvas.gameEngine.hintImage.getHeight(),
                                canvas.gameEngine.hintImage.getWidth() / 2, canvas.gameEngine.hintImage.getHeight());
                        Draw.drawImage(g, canvas.gameEngine.hintImage, -canvas.gameEngine.hintImage.getWidth() / 2,
                                GameConfig.screenHeight, 36);
                    }
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    frameCounter++;
                    if (frameCounter > 10000) {
                        frameCounter = 0;
                    }
                    // Fills the screen white every other paint while effect 2 is active.
                    if (effectActive && effectType == 2) {
                        shakeToggle = !shakeToggle;
                        if (shakeToggle) {
                            g.setColor(16777215);
                            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        }
                    }
                    if (mapId == 3) {
                        if (leftEffectVisible) {
                            // Frame indices that ran past the end are wrapped to 0 before use.
                            // Each effect is drawn at a fixed map pixel offset by the camera, then
                            // advanced one tick.
                            if (effectStates[0][0][0] >= effectAnims[0][Math.abs(leftEffectAnim[0])].length) {
                                effectStates[0][0][0] = 0;
                            }
                            if (effectStates[0][0][1] > effectAnims[0][Math.abs(leftEffectAnim[0])][effectStates[0][0][0]][1]
                                    - 1) {
                                effectStates[0][0][1] = 0;
                            }
                            Draw.drawFrame(g, effectImages[0], effectFrames[0], effectParts[0],
                                    effectAnims[0][leftEffectAnim[0]][effectStates[0][0][0]][0], 180 + cameraX + 10,
                                    140 + cameraY + 20, effectStates[0][0][2]);
                            advanceEffect(effectStates[0][0], leftEffectAnim[0], 0);
                        }
                        if (rightEffectVisible) {
                            if (effectStates[0][1][0] >= effectAnims[1][Math.abs(rightEffectAnim[0])].length) {
                                effectStates[0][1][0] = 0;
                            }
                            if (effectStates[0][1][1] > effectAnims[1][Math.abs(rightEffectAnim[0])][effectStates[0][1][0]][1]
                                    - 1) {
                                effectStates[0][1][1] = 0;
                            }
                            Draw.drawFrame(g, effectImages[0], effectFrames[1], effectParts[1],
                                    effectAnims[1][rightEffectAnim[0]][effectStates[0][1][0]][0], 268 + cameraX + 10,
                                    140 + cameraY + 20, effectStates[0][1][2]);
                            advanceEffect(effectStates[0][1], rightEffectAnim[0], 1);
                        }
                    }
                    // Types 1, 2, 4 and 5 close 160-pixel bars from top and bottom; for example
                    // curtainY 80 with shift 0 covers the top 80 and the bottom 80 pixels. Type 3
                    // blacks the screen, 6 and 7 slide a 240-wide bar from the left or right, and
                    // 8 and 9 close 120-wide bars from both sides.
                    if (shaking) {
                        switch (curtainType) {
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                g.setColor(0);
                                g.fillRect(0, curtainY - 160 - shakeOffset, GameConfig.screenWidth, 160);
                                g.fillRect(0, GameConfig.screenHeight - curtainY + shakeOffset, GameConfig.screenWidth,
                                        160);
                                break;
                            case 3:
                                g.setColor(0);
                                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                break;
                            case 6:
                                g.setColor(0);
                                g.fillRect(curtainX - 240 - shakeOffset, 0, 240, GameConfig.screenHeight);
                                break;
                            case 7:
                                g.setColor(0);
                                g.fillRect(GameConfig.screenWidth - curtainX + shakeOffset, 0, 240,
                                        GameConfig.screenHeight);
                                break;
                            case 8:
                            case 9:
                                g.setColor(0);
                                g.fillRect(curtainX - 120 - shakeOffset, 0, 120, GameConfig.screenHeight);
                                g.fillRect(GameConfig.screenWidth - curtainX + shakeOffset, 0, 120,
                                        GameConfig.screenHeight);
                                break;
                            default:
                                break;
                        }
                    }
                    // Anchor 17 is TOP|HCENTER.
                    if (showCg) {
                        Draw.drawImage(g, canvas.gameEngine.cgImages[0], 120, GameConfig.screenHeight / 4 - 20, 17);
                    }
                    break;
                }
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    MainMenu.drawProgressBar(g, canvas.gameEngine.loadPhase, canvas.gameEngine.loadPhaseCount,
                            GameConfig.screenWidth / 9, GameConfig.screenHeight - 10);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Runs once per state change, then sets canvas.transitioning. Loading states 14 and 15 start at
     * phase 1. State 16 builds party actors from list 6 and loads this map's monsters before the
     * save-load phases run. States not listed return without marking the state ready.
     */
    public final void postUpdate() {
        if (canvas.currentScreen == this && !canvas.transitioning) {
            switch (canvas.state) {
                case 11:
                case 18:
                case 19:
                case 20:
                    break;
                case 14:
                case 15:
                    canvas.gameEngine.loadPhase = 1;
                    break;
                case 16:
                    {
                        party = new Actor[canvas.gameEngine.lists[6].size()];
                        byte count = (byte) canvas.gameEngine.lists[6].size();
                        for (byte i = 0; i < count; i++) {
                            party[i] = canvas.gameEngine.createMember(i, canvas.gameEngine.lists[6]);
                        }
                        loadMonsters();
                        break;
                    }
                default:
                    return;
            }
            canvas.transitioning = true;
        }
    }

    /**
     * Per-tick driver: input first, then one-time preparation, then the logic for canvas.state.
     * Load states do one phase per call.
     */
    public final void update() {
        handleInput();
        postUpdate();
        if (canvas.transitioning) {
            switch (canvas.state) {
                case 9:
                    // Mode 0 installs the rotated actors prepared by the key-57 handler, or
                    // restores them, and returns to walking.
                    if (partyChangeMode == 0) {
                        party = new Actor[partyBackup.length];
                        int length = party.length;
                        for (int i = 0; i < length; i++) {
                            party[i] = partyBackup[i];
                        }
                        canvas.state = 11;
                        partyBackup = null;
                        return;
                    }
                    if (partyChangeMode == 1) {
                        byte turns = pendingMember;
                        // Each turn moves the first list entry to the end, with its flag reset to
                        // 0, and rotates the actors the same way. pendingMember is a list
                        // position, so a member at position 2 takes two turns to lead.
                        for (int turn = 0; turn < turns; turn++) {
                            canvas.gameEngine.lists[6]
                                    .addElement(new int[]{((int[]) canvas.gameEngine.lists[6].elementAt(0))[0], 0});
                            canvas.gameEngine.lists[6].removeElementAt(0);
                            partyBackup = new Actor[party.length];
                            int length = party.length;
                            for (int i = 1; i < length; i++) {
                                partyBackup[i - 1] = party[i];
                            }
                            partyBackup[party.length - 1] = party[0];
                            party = new Actor[partyBackup.length];
                            int newLength = party.length;
                            for (int i = 0; i < newLength; i++) {
                                party[i] = partyBackup[i];
                            }
                        }
                        canvas.state = 11;
                        partyBackup = null;
                        partyChangeMode = 0;
                        // Tells the script runner that the command which requested the change has
                        // completed.
                        this.script.phase = 1;
                        return;
                    }
                    if (partyChangeMode == 2) {
                        // Action 0 appends the member to list 6, keeps the existing actors, loads
                        // the new character's graphics and animation state, and creates actors
                        // from the old length onward.
                        if (pendingAction == 0) {
                            canvas.gameEngine.lists[6].addElement(new int[]{pendingMember, 0});
                            party = new Actor[canvas.gameEngine.lists[6].size()];
                            int kept = canvas.gameEngine.lists[6].size() - 1;
                            for (int i = 0; i < kept; i++) {
                                party[i] = partyBackup[i];
                            }
                            canvas.gameEngine.loadCharacter(((int[]) canvas.gameEngine.lists[6]
                                    .elementAt(canvas.gameEngine.lists[6].size() - 1))[0], "npc");
                            canvas.gameEngine.memberAnims = new short[canvas.gameEngine.lists[6].size()][3];
                            Assets.initAnim(canvas.gameEngine.memberAnims[canvas.gameEngine.lists[6].size() - 1],
                                    canvas.gameEngine.charAnims[((int[]) canvas.gameEngine.lists[6]
                                            .elementAt(canvas.gameEngine.lists[6].size() - 1))[0]][0],
                                    0);
                            int index = partyBackup.length;
                            int size = canvas.gameEngine.lists[6].size();
                            for (; index < size; index++) {
                                party[index] = canvas.gameEngine.createMember((byte) index, canvas.gameEngine.lists[6]);
                            }
                            // A newcomer that makes a party of four gets flag 1, and
                            // addPartyToBattle only sends flag-0 members to battle.
                            if (party.length == 4) {
                                ((int[]) canvas.gameEngine.lists[6].elementAt(canvas.gameEngine.lists[6].size() - 1))[1] = 1;
                            }
                        } else if (pendingAction == 1) {
                            byte removed = 0;
                            int size = canvas.gameEngine.lists[6].size();
                            for (int i = 0; i < size; i++) {
                                if (((int[]) canvas.gameEngine.lists[6].elementAt(i))[0] == pendingMember) {
                                    removed = (byte) i;
                                }
                            }
                            canvas.gameEngine.lists[6].removeElementAt(removed);
                            party = new Actor[canvas.gameEngine.lists[6].size()];
                            int length = party.length;
                            for (int i = 0; i < length; i++) {
                                party[i] = partyBackup[findBackupIndex(((int[]) canvas.gameEngine.lists[6].elementAt(i))[0])];
                            }
                        }
                        canvas.state = 11;
                        this.script.phase = 1;
                        partyState = 0;
                        // The party size changed, so the draw order must be rebuilt before the
                        // next paint indexes it.
                        buildDrawOrder();
                        partyBackup = null;
                        canvas.gameEngine.rebuild();
                        return;
                    }
                    break;
                case 11:
                    // Walking is frozen while a level-up panel is showing.
                    if (levelUpTimer != 0) {
                        return;
                    }
                    this.script.runScripts();
                    // A talk begun with a non-hidden NPC ends when that NPC has no dialog line.
                    if (mode == 4 && npcInfo[targetIndex][4] != 0 && npcInfo[targetIndex][5] <= 0) {
                        mode = 0;
                    }
                    // Ends the screen effect when the timer reaches exactly 0 on this decrement.
                    if (--effectTimer == 0) {
                        effectActive = false;
                    }
                    // Order matters: the script runs first, then hero and followers move, then
                    // monsters, and the draw order is sorted last so paint sees this tick's
                    // positions.
                    updateMovement();
                    updateMonsters();
                    sortDrawOrder();
                    return;
                case 12:
                    // Ending step 1, after its dialog closes, clears skill slots 4–7, fully heals
                    // the party and shows a closing line.
                    if (endingStep == 1 && canvas.spriteManager.text == null) {
                        for (int i = 0; i < 4; i++) {
                            canvas.gameEngine.points[i + 4] = -1;
                        }
                        for (int i = 0; i < party.length; i++) {
                            party[i].hp = party[i].maxHp;
                        }
                        canvas.spriteManager = new DialogBox(canvas, "\u9152\u4e0d\u8db3\u996d\u4e0d\u9971\u8be5\u5e72\u6b63\u4e8b\u4e86", true);
                        endingStep = 2;
                        return;
                    }
                    // Step 2 waits until loadPhase, incremented here each tick, has passed 50,
                    // then asks whether to save.
                    if (endingStep == 2 && canvas.spriteManager.text != null && Draw.textReady
                            && canvas.gameEngine.loadPhase++ > 50) {
                        canvas.spriteManager.text = null;
                        canvas.state = 13;
                        canvas.spriteManager = new DialogBox(canvas, "\u8981\u4fdd\u5b58\u6e38\u620f\u5417?", true);
                        endingStep = 0;
                        canvas.gameEngine.loadPhase = 0;
                    }
                    break;
                case 14:
                    if (canvas.gameEngine.loadPhase == 1) {
                        // New-game start: byte 0 is the map id and bytes 1 and 2 the start tile,
                        // copied to all four party slots.
                        byte[] start = {10, 7, 7, 2, 6, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                        // A fresh block of 92 empty script variable arrays is saved at once, so
                        // record 3 always exists.
                        script.mapProgress = new short[92][];
                        storage.record(3, encodeVars(script.mapProgress), 2);
                        mapId = start[0];
                        byte count = (byte) followerPos.length;
                        for (byte i = 0; i < count; i++) {
                            followerDirs[i][0] = 1;
                            followerPos[i][0] = start[1] * 20;
                            followerPos[i][1] = start[2] * 20;
                        }
                        loadPartyLists();
                        loadSavedProgress();
                        storage.record(0, null, 4);
                        // Both effect animations are read from the same data file; only set 0
                        // loads the image they share.
                        effectImages = null;
                        effectImages = new Image[1];
                        byte[] leftData = canvas.gameEngine.readResource("/mon/32.data");
                        Draw.readPos = 0;
                        effectFrames[0] = Draw.readFrames(leftData);
                        effectParts[0] = Draw.readParts(leftData);
                        effectAnims[0] = Draw.readParts(leftData);
                        effectImages[0] = Painter.loader.loadImage("/mon/20.kng");
                        effectStates[0] = new short[2][3];
                        Assets.initAnim(effectStates[0][0], effectAnims[0][0], 0);
                        byte[] rightData = canvas.gameEngine.readResource("/mon/32.data");
                        Draw.readPos = 0;
                        effectFrames[1] = Draw.readFrames(rightData);
                        effectParts[1] = Draw.readParts(rightData);
                        effectAnims[1] = Draw.readParts(rightData);
                        Assets.initAnim(effectStates[0][1], effectAnims[1][0], 0);
                        Draw.addItem(canvas.gameEngine.lists[0], 0, 5);
                        leftEffectVisible = true;
                        shaking = true;
                        curtainType = 3;
                        // The new game begins with member id 0 as the only party entry, flag 0.
                        canvas.gameEngine.lists[6].addElement(new int[]{0, 0});
                        byte size = (byte) canvas.gameEngine.lists[6].size();
                        for (byte i = 0; i < size; i++) {
                            canvas.gameEngine.loadCharacter(((int[]) canvas.gameEngine.lists[6].elementAt(i))[0], "npc");
                        }
                        canvas.gameEngine.prepareParty(canvas.gameEngine.lists[6]);
                        canvas.gameEngine.loadPhase = 2;
                        return;
                    }
                    // Phase 2 moves on to state 16, whose load phases build the map.
                    if (canvas.gameEngine.loadPhase == 2) {
                        canvas.setState(16);
                        return;
                    }
                    break;
                case 15:
                    if (canvas.gameEngine.loadPhase == 1) {
                        showMonsters = true;
                        partyState = 0;
                        shaking = false;
                        curtainType = 0;
                        clearMapStates();
                        firstEnter = false;
                        // A first byte of -1 from the shared record is treated as no stored data,
                        // leaving the engine's defaults.
                        if (storage.sharedRecord(1, null, 1)[0] != -1) {
                            canvas.gameEngine.remainingPoints = storage.sharedRecord(1, null, 1);
                            canvas.gameEngine.learnedLevels = storage.sharedRecord(2, null, 1);
                            canvas.gameEngine.baseStats = Draw.toShorts(storage.sharedRecord(3, null, 1));
                            canvas.gameEngine.skillTotals = storage.record(5, null, 1);
                        }
                        storage.sharedRecord(0, null, 4);
                        // Header layout matches saveGame: [0] map, [1],[2] hero tile, [3] facing,
                        // [4] extra state, [5],[6] previous map and portal, [17],[18] quest stage
                        // and step, [19] chapter, [20..23] money.
                        byte[] header = storage.record(2, null, 1);
                        mapId = header[0];
                        previousMap = header[5];
                        previousPortal = header[6];
                        followerPos[0][0] = header[1] * 20;
                        followerPos[0][1] = header[2] * 20;
                        followerDirs[0][0] = header[3];
                        extraState = header[4];
                        byte count = (byte) followerPos.length;
                        for (byte i = 1; i < count; i++) {
                            followerDirs[i][0] = followerDirs[0][0];
                            followerPos[i][0] = followerPos[0][0];
                            followerPos[i][1] = followerPos[0][1];
                        }
                        questStage = header[17];
                        questStep = header[18];
                        canvas.gameEngine.storyIndex = header[19];
                        // Money is stored big-endian; for example bytes 0, 1, 0x11, 0x70 give
                        // 70000.
                        canvas.gameEngine.money = (header[20] & 0xff) << 24 | (header[21] & 0xff) << 16
                                | (header[22] & 0xff) << 8 | header[23] & 0xff;
                        loadPartyLists();
                        loadSavedProgress();
                        ByteArrayInputStream stream;
                        // Reverses encodeVars: a count byte, then for each entry a length byte (0
                        // leaves it null) and little-endian shorts.
                        short[][] vars = new short[(stream = new ByteArrayInputStream(storage.record(3, null, 1))).read()][];
                        for (int i = 0; i < vars.length; i++) {
                            int length;
                            if ((length = stream.read()) != 0) {
                                vars[i] = new short[length];
                                for (int k = 0; k < vars[i].length; k++) {
                                    vars[i][k] = (short) (stream.read() | stream.read() << 8);
                                }
                            }
                        }
                        script.mapProgress = vars;
                        byte size = (byte) canvas.gameEngine.lists[6].size();
                        for (byte i = 0; i < size; i++) {
                            canvas.gameEngine.loadCharacter(((int[]) canvas.gameEngine.lists[6].elementAt(i))[0], "npc");
                        }
                        canvas.gameEngine.prepareParty(canvas.gameEngine.lists[6]);
                        canvas.gameEngine.loadPhase = 2;
                        return;
                    }
                    if (canvas.gameEngine.loadPhase == 2) {
                        canvas.setState(16);
                        return;
                    }
                    break;
                case 16:
                    // Runs the save-load phases, then the engine's resource, menu and battle setup
                    // on every tick of this state.
                    loadSaveStep();
                    canvas.gameEngine.initResources();
                    canvas.gameEngine.initMenus();
                    canvas.gameEngine.initBattleData();
                    return;
                case 18:
                    loadWarpStep();
                    if (firstEnter) {
                        firstEnter = false;
                        return;
                    }
                    break;
                case 19:
                    loadWarpStep();
                    return;
                case 20:
                    loadPortalStep();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the key held in heldKey for the current state and sets it to -100 once consumed, so
     * one press acts once. Nothing happens until the state is prepared.
     */
    public final void handleInput() {
        if (!canvas.transitioning) {
            return;
        }
        switch (canvas.state) {
            case 11:
                {
                    // Right after the first load, input is ignored for enterDelay ticks.
                    if (firstEnter && mode == 0 && enterDelay > 0) {
                        enterDelay--;
                        return;
                    }
                    // Input is blocked while the right-hand effect is showing; advanceEffect
                    // clears it when animation 8 ends.
                    if (rightEffectVisible) {
                        return;
                    }
                    // The action key (-5 or 53) in mode 1 or 4 skips to the dialog advance at the
                    // end. Action in mode 0 probes for an NPC ahead. A direction key (-1..-4)
                    // while idle in mode 0 walks. Every other key goes through the shortcut chain
                    // below.
                    if ((heldKey != -5 && heldKey != 53) || (mode != 1 && mode != 4)) {
                        if ((heldKey != -5 && heldKey != 53) || mode != 0) {
                            if ((heldKey != -1 && heldKey != -2 && heldKey != -3 && heldKey != -4)
                                    || stepCounter < stepFrames || mode != 0) {
                                // Soft key -6 while walking opens state 8.
                                if (heldKey == -6 && mode == 0) {
                                    canvas.setState(8);
                                } else {
                                    if (heldKey == 48 && mode == 3) {
                                        canvas.spriteManager.advancePage();
                                        if (canvas.spriteManager.finished) {
                                            canvas.spriteManager.text = null;
                                            mode = 0;
                                        }
                                        heldKey = -100;
                                        break;
                                    }
                                    // Key 57 rotates the party. The prepared order waits in
                                    // partyBackup with party null, and tick state 9 installs it on
                                    // the next tick. Rotation is refused in form state 2 or with a
                                    // single member.
                                    if (heldKey == 57 && mode == 0) {
                                        // Rotate the party so the next member leads
                                        if (canvas.gameEngine.lists[6].size() > 1 && partyState != 2) {
                                            // The leader's flag moves to the end of the list with
                                            // it.
                                            int flag = ((int[]) canvas.gameEngine.lists[6].elementAt(0))[1];
                                            canvas.gameEngine.lists[6]
                                                    .addElement(new int[]{((int[]) canvas.gameEngine.lists[6].elementAt(0))[0],
                                                    flag});
                                            canvas.gameEngine.lists[6].removeElementAt(0);
                                            partyBackup = new Actor[party.length];
                                            int length = party.length;
                                            for (int i = 1; i < length; i++) {
                                                partyBackup[i - 1] = party[i];
                                            }
                                            partyBackup[party.length - 1] = party[0];
                                            canvas.state = 9;
                                            party = null;
                                            partyChangeMode = 0;
                                        }
                                        heldKey = -100;
                                        break;
                                    }
                                    // Key 48 opens the menu on tab 1, told which map is current.
                                    if (heldKey == 48 && mode == 0) {
                                        canvas.setState(10);
                                        canvas.shopScreen.mode = 1;
                                        canvas.shopScreen.startArea = mapId;
                                    } else {
                                        // Up and down wrap the option cursor: moving up from 0
                                        // goes to the last option, moving down from the last goes
                                        // to 0.
                                        if (heldKey == -1 && mode == 5) {
                                            if (canvas.gameEngine.selectedIndex-- == 0) {
                                                canvas.gameEngine.selectedIndex = (byte) (canvas.spriteManager.options.length - 1);
                                            }
                                            heldKey = -100;
                                            break;
                                        }
                                        if (heldKey == -2 && mode == 5) {
                                            if (canvas.gameEngine.selectedIndex++ == canvas.spriteManager.options.length - 1) {
                                                canvas.gameEngine.selectedIndex = 0;
                                            }
                                            heldKey = -100;
                                            break;
                                        }
                                        if (mode == 5 && GameCanvas.isOkKey(heldKey)) {
                                            canvas.spriteManager.text = null;
                                            mode = 0;
                                        } else if (heldKey == 49 && mode == 0) {
                                            canvas.setState(43);
                                            canvas.rankScreen.variant = 1;
                                        } else if (heldKey == 51 && mode == 0) {
                                            canvas.setState(44);
                                            canvas.rankScreen.variant = 1;
                                        } else {
                                            // Key 55 toggles the alternate form. It needs
                                            // formLevel of at least 0 and member 0 leading; it
                                            // swaps the leader graphics between characters 0 and 5
                                            // and switches the speed mode.
                                            if (heldKey != 55 || mode != 0) {
                                                return;
                                            }
                                            if (formLevel >= 0 && ((int[]) canvas.gameEngine.lists[6].elementAt(0))[0] == 0) {
                                                if (partyState == 0) {
                                                    partyState = 2;
                                                    canvas.gameEngine.loadCharacter(5, "npc");
                                                    setHeroSprite(0, 5);
                                                    speedMode = 1;
                                                } else if (partyState == 2) {
                                                    partyState = 0;
                                                    canvas.gameEngine.loadCharacter(0, "npc");
                                                    setHeroSprite(0, 0);
                                                    speedMode = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                heldKey = -100;
                                return;
                            }
                            // heldKey -1..-4 becomes direction 1..4. Turning only happens when the
                            // facing changes, which also stops the follower steps.
                            if (followerDirs[0][0] != -1 * heldKey) {
                                setHeroDir(-1 * heldKey);
                            }
                            // Passes one frame's delta; updateMovement repeats it for stepFrames
                            // frames.
                            tryMove(stepVectors[speedMode][-1 * heldKey][0], stepVectors[speedMode][-1 * heldKey][1]);
                            break;
                        }
                        // Action key: look for an NPC in front of the hero
                        int aheadX = stepVectors[speedMode][followerDirs[0][0]][0] * stepPatterns[speedMode].length;
                        int aheadY = stepVectors[speedMode][followerDirs[0][0]][1] * stepPatterns[speedMode].length;
                        probeX = (byte) ((followerPos[0][0] + aheadX) / 20);
                        probeY = (byte) ((followerPos[0][1] + aheadY) / 20);
                        // Only tiles inside the map are searched; findAtProbe returns the
                        // highest-indexed NPC on the tile.
                        if (probeX >= 0 && probeX < mapCols && probeY >= 0 && probeY < mapRows) {
                            byte npc = findAtProbe(npcInfo);
                            if (mode == 0 && npc != -1) {
                                heldKey = -100;
                                targetIndex = npc;
                                if (npcInfo[npc][4] != 0) {
                                    mode = 4;
                                }
                                // Talking ends the alternate form, restoring character 0 and
                                // normal speed.
                                if (partyState == 2) {
                                    partyState = 0;
                                    setHeroSprite(0, 0);
                                    canvas.gameEngine.loadCharacter(0, "npc");
                                    setHeroSprite(0, 0);
                                    speedMode = 0;
                                }
                                // Dialog line numbers are stored plus one; for example [5] = 3
                                // shows dialogTexts[2].
                                if (npcInfo[targetIndex][4] != 0 && npcInfo[targetIndex][5] > 0) {
                                    canvas.spriteManager = new DialogBox(canvas, dialogTexts[npcInfo[targetIndex][5] - 1], false, 0,
                                            271, 232, 1, (byte) -1, targetIndex, npcNames[targetIndex]);
                                    canvas.spriteManager.setVisibleLines(2);
                                }
                            }
                        }
                        break;
                    }
                    // Advances the open dialog; when it finishes, the text is cleared and walking
                    // resumes.
                    canvas.spriteManager.startOrAdvance();
                    if (canvas.spriteManager.finished) {
                        canvas.spriteManager.text = null;
                        mode = 0;
                    }
                    heldKey = -100;
                    break;
                }
            case 12:
                {
                    // In the ending state, confirm moves on to ending step 1 and back jumps
                    // straight to the save prompt; both wait until the dialog text has finished
                    // appearing.
                    if (GameCanvas.isOkKey(heldKey) && canvas.spriteManager.text != null && Draw.textReady
                            && endingStep == 0) {
                        endingStep = 1;
                        canvas.spriteManager.text = null;
                    } else if (GameCanvas.isRightSoftKey(heldKey) && canvas.spriteManager.text != null && Draw.textReady
                            && endingStep == 0) {
                        canvas.spriteManager.text = null;
                        canvas.spriteManager = new DialogBox(canvas, "\u60a8\u662f\u5426\u8981\u5b58\u76d8\u5417?", true);
                        canvas.state = 13;
                    }
                    heldKey = -100;
                    return;
                }
            case 13:
                {
                    // Confirm saves and shows a notice dialog in mode 6; back returns to walking
                    // and records that saving was declined.
                    if (GameCanvas.isOkKey(heldKey) && canvas.spriteManager.text != null && Draw.textReady) {
                        canvas.spriteManager.text = null;
                        saveGame();
                        canvas.spriteManager = new DialogBox(canvas,
                                "\u5df2\u7ecf\u8bb0\u5f55\u5728<2\u6211\u7684\u5fae\u535a>\u4e2d,\u8bf7\u7ee7\u7eed",
                                true);
                        canvas.state = 11;
                        mode = 6;
                    } else if (GameCanvas.isRightSoftKey(heldKey) && canvas.spriteManager.text != null && Draw.textReady) {
                        canvas.state = 11;
                        canvas.spriteManager.text = null;
                        saveDeclined = true;
                    }
                    heldKey = -100;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Portal load sequence, one phase per call with loadPhase incremented at the end. Phase 10
     * jumps to 14, so the next calls see 15 (no work) and then 16, which finishes and leaves the
     * state at 11 with loadPhase 0.
     */
    private void loadPortalStep() {
        canvas.gameEngine.loadPhaseCount = 16;
        if (canvas.gameEngine.loadPhase == 0) {
            stepX = 0;
            stepY = 0;
            entryPortal = 0;
            // The current map's state is serialized before mapId changes, so its NPC, item, trap,
            // warp and portal rows survive the trip.
            commitNpcOffsets();
            mapStates[mapId] = null;
            mapStates[mapId] = serializeMapState();
            mapFlags[mapId << 1] = 1;
            mapDirty[mapId] = 1;
            lastMap = this.mapId;
            // A portal with target -1 swaps mapId and previousMap and re-enters through the portal
            // last used, which gives round trips. Otherwise the destination map and entry portal
            // come from the portal row.
            if (transitionMode == -2) {
                byte oldPortal = previousPortal;
                byte[][] exits = this.portals;
                byte target;
                // A target of -1 leads back to the map the hero came from
                if (exits[targetIndex][3] == -1) {
                    byte current = mapId;
                    mapId = previousMap;
                    previousMap = current;
                    previousPortal = targetIndex;
                    target = -1;
                } else {
                    previousMap = mapId;
                    previousPortal = targetIndex;
                    mapId = exits[targetIndex][4];
                    target = exits[targetIndex][3];
                }
                entryPortal = target;
                if (entryPortal == -1) {
                    entryPortal = oldPortal;
                }
            } else if (transitionMode != -2) {
                this.mapId = 0;
            }
            loadMonsters();
            loadMapData(this.mapId);
            // Any map with unsaved-but-dirty state that is not in memory is read back from its
            // record, id plus 9.
            for (int i = 0; i < mapDirty.length; i++) {
                if (mapDirty[i] == 1 && null == mapStates[i]) {
                    mapStates[i] = storage.record(i + 9, null, 1);
                }
            }
            // Placement must follow loadMapData, because it reads the new map's portal table.
            if (transitionMode == -2) {
                placeHero(entryPortal, this.portals);
            } else if (transitionMode == -3) {
                placeHero((byte) 0, this.portals);
            }
        } else if (canvas.gameEngine.loadPhase == 1) {
            loadMapGraphics();
        } else if (canvas.gameEngine.loadPhase == 2) {
            byte count = (byte) npcInfo.length;
            for (byte i = 0; i < count; i++) {
                canvas.gameEngine.loadCharacter(npcInfo[i][2], "npc");
            }
        } else if (canvas.gameEngine.loadPhase == 3) {
            canvas.gameEngine.prepareActors(npcInfo);
        } else if (canvas.gameEngine.loadPhase == 4) {
            npcSprites = createSprites(npcInfo);
        } else if (canvas.gameEngine.loadPhase == 5) {
            if (itemInfo != null) {
                byte count = (byte) itemInfo.length;
                for (byte i = 0; i < count; i++) {
                    canvas.gameEngine.loadCharacter(itemInfo[i][2], "npc");
                }
            }
            if (itemInfo != null) {
                canvas.gameEngine.prepareActors(itemInfo);
            }
        } else if (canvas.gameEngine.loadPhase == 6) {
            itemSprites = createSprites(itemInfo);
        } else if (canvas.gameEngine.loadPhase == 7) {
            if (trapInfo != null) {
                byte count = (byte) trapInfo.length;
                for (byte i = 0; i < count; i++) {
                    canvas.gameEngine.loadCharacter(trapInfo[i][2], "npc");
                }
            }
            if (trapInfo != null) {
                canvas.gameEngine.prepareActors(trapInfo);
            }
        } else if (canvas.gameEngine.loadPhase == 8) {
            trapSprites = createSprites(trapInfo);
        } else if (canvas.gameEngine.loadPhase == 9) {
            buildDrawOrder();
            sortDrawOrder();
            canvas.gameEngine.rebuild();
            transitionMode = -2;
            redrawState = 0;
            loadTexts();
            script.loadScripts();
            initFaceStates(npcInfo);
        } else if (canvas.gameEngine.loadPhase == 10) {
            storage.record(0, null, 4);
            storage.sharedRecord(0, null, 4);
            canvas.gameEngine.loadPhase = 14;
        } else if (canvas.gameEngine.loadPhase == 16) {
            // Phase 16: followers are stacked on the hero with the same facing, music starts, and
            // walking resumes.
            byte count = (byte) followerPos.length;
            for (int i = 1; i < count; i++) {
                followerPos[i][0] = followerPos[0][0];
                followerPos[i][1] = followerPos[0][1];
                followerDirs[i][0] = followerDirs[0][0];
            }
            mapFlags[5] |= 0x10;
            if (script.mapProgress[9] != null) {
                script.mapProgress[9][10] = 24224;
            }
            if (GameConfig.debugMode) {
                canvas.music.playMusic(mapMusic[this.mapId]);
            }
            canvas.gameEngine.loadPhase = -1;
            canvas.state = 11;
        }
        canvas.gameEngine.loadPhase++;
    }

    /**
     * Warp load sequence: same phase pattern as loadPortalStep. The destination comes from
     * warpMap, warpX, warpY and warpDir, and the dirty table is written to storage before leaving.
     */
    private void loadWarpStep() {
        if (canvas.gameEngine.loadPhase == 0) {
            commitNpcOffsets();
            // Saves the leaving map's objects and writes mapDirty at once, so storage knows this
            // map has state.
            storeMapState();
            mapDirty[mapId] = 1;
            storage.record(1, mapDirty, 2);
            lastMap = mapId;
            mapId = warpMap;
            // warpDir is zero-based; facing 1..4 is warpDir+1.
            followerDirs[0][0] = (byte) (warpDir + 1);
            // Called before and after the position change; both calls refresh the idle animation
            // from the current facing.
            setWalkAnim(false, canvas.gameEngine.lists[6].size());
            followerPos[0][0] = warpX * 20;
            followerPos[0][1] = warpY * 20;
            byte count = (byte) followerPos.length;
            for (int i = 1; i < count; i++) {
                followerPos[i][0] = followerPos[0][0];
                followerPos[i][1] = followerPos[0][1];
                followerDirs[i][0] = followerDirs[0][0];
            }
            setWalkAnim(false, canvas.gameEngine.lists[6].size());
            loadMonsters();
            loadMapData(mapId);
        } else if (canvas.gameEngine.loadPhase == 1) {
            loadMapGraphics();
        } else if (canvas.gameEngine.loadPhase == 2) {
            buildDrawOrder();
            sortDrawOrder();
        } else if (canvas.gameEngine.loadPhase == 3) {
            byte count = (byte) npcInfo.length;
            for (byte i = 0; i < count; i++) {
                canvas.gameEngine.loadCharacter(npcInfo[i][2], "npc");
            }
            canvas.gameEngine.prepareActors(npcInfo);
        } else if (canvas.gameEngine.loadPhase == 4) {
            npcSprites = createSprites(npcInfo);
        } else if (canvas.gameEngine.loadPhase == 5) {
            if (itemInfo != null) {
                byte count = (byte) itemInfo.length;
                for (byte i = 0; i < count; i++) {
                    canvas.gameEngine.loadCharacter(itemInfo[i][2], "npc");
                }
            }
            if (itemInfo != null) {
                canvas.gameEngine.prepareActors(itemInfo);
            }
        } else if (canvas.gameEngine.loadPhase == 6) {
            itemSprites = createSprites(itemInfo);
        } else if (canvas.gameEngine.loadPhase == 7) {
            if (trapInfo != null) {
                byte count = (byte) trapInfo.length;
                for (byte i = 0; i < count; i++) {
                    canvas.gameEngine.loadCharacter(trapInfo[i][2], "npc");
                }
            }
            if (trapInfo != null) {
                canvas.gameEngine.prepareActors(trapInfo);
            }
        } else if (canvas.gameEngine.loadPhase == 8) {
            trapSprites = createSprites(trapInfo);
        } else if (canvas.gameEngine.loadPhase == 9) {
            canvas.gameEngine.rebuild();
            redrawState = 0;
            loadTexts();
            script.loadScripts();
            initFaceStates(npcInfo);
        } else if (canvas.gameEngine.loadPhase == 10) {
            storage.record(0, null, 4);
            storage.sharedRecord(0, null, 4);
            canvas.gameEngine.loadPhase = 14;
        } else if (canvas.gameEngine.loadPhase == 16) {
            if (GameConfig.debugMode) {
                canvas.music.playMusic(mapMusic[mapId]);
            }
            canvas.gameEngine.loadPhase = -1;
            canvas.state = 11;
            // Clears any pending interaction and key press so nothing carried over from before the
            // warp acts on the new map.
            mode = 0;
            heldKey = -100;
        }
        canvas.gameEngine.loadPhase++;
    }

    /**
     * Save-load sequence of state 16, starting at phase 3. It restores equipment stats and map
     * bookkeeping, loads the area tables and graphics, then map data and actors, and jumps from 12
     * to 14 to reach the finishing phase 16.
     */
    private void loadSaveStep() {
        canvas.gameEngine.loadPhaseCount = 16;
        // Equipment stats are rebuilt for all four members from the stored levels.
        if (canvas.gameEngine.loadPhase == 3) {
            stepX = 0;
            stepY = 0;
            for (int i = 0; i < 4; i++) {
                applyEquipment(i);
            }
            lastMap = -1;
            // mapFlags and mapDirty come from storage here, before loadMapData reads either.
            mapFlags = Draw.toShorts(storage.record(8, null, 1));
            mapDirty = storage.record(1, null, 1);
        } else if (canvas.gameEngine.loadPhase == 4) {
            redrawState = 0;
            // Area tables must be read before loadMapGraphics can find this map's area.
            byte[] data = canvas.gameEngine.readResource("/map/area.data");
            Draw.readPos = 0;
            areaMaps = Draw.readByteTable(data);
            areaTiles = Draw.readByteTable(data);
            loadMapGraphics();
            loadTexts();
        } else if (canvas.gameEngine.loadPhase == 5) {
            loadMapData(mapId);
            int length = mapDirty.length;
            for (int i = 0; i < length; i++) {
                if (mapDirty[i] == 1 && null == mapStates[i]) {
                    mapStates[i] = storage.record(i + 9, null, 1);
                }
            }
        } else if (canvas.gameEngine.loadPhase == 6) {
            byte count = (byte) npcInfo.length;
            for (byte i = 0; i < count; i++) {
                canvas.gameEngine.loadCharacter(npcInfo[i][2], "npc");
            }
            canvas.gameEngine.prepareActors(npcInfo);
        } else if (canvas.gameEngine.loadPhase == 7) {
            npcSprites = createSprites(npcInfo);
            // The hint image is loaded here because paint draws it whenever no dialog is open.
            canvas.gameEngine.hintImage = Painter.loader.loadImage("/img/ui/zyr.kng");
        } else if (canvas.gameEngine.loadPhase == 8) {
            if (itemInfo != null) {
                byte count = (byte) itemInfo.length;
                for (byte i = 0; i < count; i++) {
                    canvas.gameEngine.loadCharacter(itemInfo[i][2], "npc");
                }
            }
            if (itemInfo != null) {
                canvas.gameEngine.prepareActors(itemInfo);
            }
        } else if (canvas.gameEngine.loadPhase == 9) {
            itemSprites = createSprites(itemInfo);
        } else if (canvas.gameEngine.loadPhase == 10) {
            if (trapInfo != null) {
                byte count = (byte) trapInfo.length;
                for (byte i = 0; i < count; i++) {
                    canvas.gameEngine.loadCharacter(trapInfo[i][2], "npc");
                }
            }
            if (trapInfo != null) {
                canvas.gameEngine.prepareActors(trapInfo);
            }
        } else if (canvas.gameEngine.loadPhase == 11) {
            trapSprites = createSprites(trapInfo);
            canvas.gameEngine.rebuild();
            script.loadScripts();
            loadFaces();
            initFaceStates(npcInfo);
            storage.record(0, null, 4);
            storage.sharedRecord(0, null, 4);
        } else if (canvas.gameEngine.loadPhase == 12) {
            buildDrawOrder();
            sortDrawOrder();
            // From 14, the increment below and one idle call bring the phase to 16.
            canvas.gameEngine.loadPhase = 14;
            Draw.resetCursors();
        } else if (canvas.gameEngine.loadPhase == 16) {
            if (GameConfig.debugMode) {
                canvas.music.playMusic(mapMusic[mapId]);
            }
            canvas.gameEngine.loadPhase = -1;
            canvas.state = 11;
        }
        canvas.gameEngine.loadPhase++;
    }

    /**
     * Returns the index of the first group containing id, or -1 if none does. For example, id 3 in
     * {{0,1},{2,3}} gives 1.
     */
    private static byte findGroup(int id, byte[][] groups) {
        byte found = -1;
        for (byte group = 0; group < groups.length && found == -1; group++) {
            for (byte k = 0; k < groups[group].length && found == -1; k++) {
                if (groups[group][k] == id) {
                    found = group;
                }
            }
        }
        return found;
    }

    /**
     * Records which map's tiles to load next and drops the current tile definitions and images;
     * loadPendingMap reloads them.
     */
    public final void setPendingMap(int pendingMap) {
        this.pendingMap = pendingMap;
        tileDefs = null;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
    }

    /**
     * Loads tile definitions and images for the area that contains pendingMap, then clears the
     * request. It needs areaMaps and areaTiles already loaded.
     */
    public final void loadPendingMap() {
        if (pendingMap != -1) {
            byte area = findGroup(pendingMap, areaMaps);
            byte[] data = canvas.gameEngine.readResource(new StringBuffer().append("/map/").append(area).append(".data").toString());
            Draw.readPos = 0;
            tileDefs = Draw.readShortTable(data, 1);
            tileImages = new Image[areaTiles[area].length];
            byte count = (byte) areaTiles[area].length;
            for (int i = 0; i < count; i++) {
                tileImages[i] = Painter.loader.loadImage(new StringBuffer().append("/map/").append(areaTiles[area][i]).append(".kng").toString());
            }
            pendingMap = -1;
        }
    }

    /**
     * Reads the map's .mid resource into the layer arrays and blockMap, and sets the tile and
     * pixel dimensions. Any read failure ends the method quietly, leaving whatever had been filled
     * so far.
     */
    private void loadMapLayers(int map) {
        byte[] cell = new byte[2];
        byte[] word = new byte[4];
        this.groundLayer = null;
        this.upperLayer = null;
        blockMap = null;
        String path = new StringBuffer().append("/map/").append(map).append(".mid").toString();
        try {
            DataInputStream stream;
            (stream = new DataInputStream(getClass().getResourceAsStream(path))).skip(6L);
            // A size byte gives the width of the integer fields; the first field read is not used
            // and the next two are the column and row counts.
            byte[] field = new byte[stream.readByte()];
            stream.read(field);
            stream.read(field);
            mapCols = (short) readLittleEndian(field);
            stream.read(field);
            mapRows = (short) readLittleEndian(field);
            mapWidth = (short) (mapCols * 20);
            mapHeight = (short) (mapRows * 20);
            blockMap = new short[mapCols][mapRows];
            clearBlockMap();
            byte layerType;
            // Up to three layers: 1 ground tiles, 2 blocking values, 3 upper tiles
            for (int layer = 0; layer < 3 && (layerType = (byte) stream.read()) != -1; layer++) {
                // Each layer begins with a little-endian 4-byte cell count; each cell is two
                // fields of the header's width plus a 2-byte value.
                stream.read(word);
                int tileCount = (int) readLittleEndian(word);
                switch (layerType) {
                    case 1:
                        this.groundLayer = new short[tileCount * 3];
                        break;
                    case 3:
                        this.upperLayer = new short[tileCount * 3];
                        break;
                    default:
                        break;
                }
                int total = tileCount * 3;
                short pos = 0;
                while (pos < total) {
                    stream.read(field);
                    short tileX = (short) readLittleEndian(field);
                    stream.read(field);
                    // Row numbers in the file count from the bottom, so they are flipped; in a
                    // 15-row map, stored row 0 becomes row 14.
                    short tileY = (short) (int) (mapRows - 1 - readLittleEndian(field));
                    stream.read(cell);
                    short tileValue = (short) readLittleEndian(cell);
                    switch (layerType) {
                        case 1:
                            this.groundLayer[pos++] = tileX;
                            this.groundLayer[pos++] = tileY;
                            this.groundLayer[pos++] = tileValue;
                            continue;
                        case 2:
                            // Block cells only advance the counter; the value's bits above the low
                            // three become the block result.
                            pos += 3;
                            blockMap[tileX][tileY] = (short) (tileValue >> 3);
                            continue;
                        case 3:
                            this.upperLayer[pos++] = tileX;
                            this.upperLayer[pos++] = tileY;
                            this.upperLayer[pos++] = tileValue;
                            continue;
                        default:
                            continue;
                    }
                }
            }
            stream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Little-endian read of 1, 2, 4 or 8 bytes. Sign extension follows the width for 1 and 2
     * bytes, so {0x34,0x12} gives 4660 and {0xFF,0xFF} gives 255 + -256 = -1. Other lengths return
     * 0.
     */
    private static long readLittleEndian(byte[] bytes) {
        int value = 0;
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            switch (length) {
                case 1:
                    value += (byte) ((bytes[i] & 0xff) << (i << 3));
                    break;
                case 2:
                    value += (short) ((bytes[i] & 0xff) << (i << 3));
                    break;
                case 4:
                    value += (bytes[i] & 0xff) << (i << 3);
                    break;
                case 8:
                    value += (bytes[i] & 0xff) << (i << 3);
                    break;
                default:
                    break;
            }
        }
        return value;
    }

    /**
     * Marks every cell passable (-1) before the block layer fills in the blocking ones.
     */
    private void clearBlockMap() {
        if (blockMap == null) {
            return;
        }
        for (int i = 0; i < blockMap.length; i++) {
            for (int k = 0; k < blockMap[i].length; k++) {
                blockMap[i][k] = -1;
            }
        }
    }

    /**
     * Starting camera offset on one axis. A map no wider than the screen is centred: 10 tiles in a
     * 240-pixel view gives (240-200)>>1 = 20. Near the start edge it gives 0, near the far edge it
     * aligns the map's end with the view, and otherwise it centres the hero's tile.
     */
    static int computeOffset(int heroTile, int mapTiles, int screenTiles, int halfScreenTiles, int viewSize, int tileSize) {
        int offset;
        if (mapTiles <= screenTiles) {
            offset = viewSize - mapTiles * 20 >> 1;
        } else if (heroTile + 1 <= halfScreenTiles) {
            offset = 0;
        } else if (heroTile >= mapTiles - halfScreenTiles) {
            offset = viewSize - mapTiles * 20;
        } else {
            offset = viewSize / 2 - heroTile * 20 - 10;
        }
        return offset;
    }

    /**
     * Integer division by the 20-pixel tile size.
     */
    private byte heroTileX() {
        return (byte) (followerPos[0][0] / 20);
    }

    private byte heroTileY() {
        return (byte) (followerPos[0][1] / 20);
    }

    /**
     * Blits a triple-encoded layer with clipping. originX and originY are the map pixel at the
     * target's top-left; with clear set, the rectangle is first filled with backgroundColor.
     */
    private void drawLayer(short[] layer, Image[] images, int originX, int originY, short[][] defs, Graphics g, int left,
            int top, int right, int bottom, boolean clear) {
        // Tiles are anchored at their bottom edge (anchor 36), so the origin moves up one tile and
        // y becomes the tile's bottom.
        originY -= 20;
        if (clear) {
            g.setClip(left, top, right - left, bottom - top);
            g.setColor(backgroundColor);
            g.fillRect(left, top, right - left, bottom - top);
        }
        for (int i = 0; i < layer.length; i += 3) {
            // Negative values mark empty cells.
            if (layer[i + 2] >= 0) {
                int def = layer[i + 2] >> 3;
                int rotation = layer[i + 2] & 3;
                int x = layer[i] * 20 - originX;
                int y = layer[i + 1] * 20 - originY;
                short width;
                short height;
                // An odd rotation swaps width and height for the cull test below.
                if (rotation % 2 == 1) {
                    width = defs[def][4];
                    height = defs[def][3];
                } else {
                    width = defs[def][3];
                    height = defs[def][4];
                }
                // Skips tiles entirely outside the redraw rectangle.
                if (x + width >= left && x <= right && y >= top && y - height <= bottom) {
                    Draw.drawRegion(images[defs[def][0]], defs[def][1], defs[def][2], defs[def][3], defs[def][4], x, y, 36,
                            layer[i + 2] & 7, g);
                }
            }
        }
    }

    /**
     * Loads the current map's tile graphics and layers, then sets the camera and scroll band from
     * the hero's position. The hero must already be placed, since the camera is computed from
     * followerPos[0].
     */
    private void loadMapGraphics() {
        // These map ids get the second background colour; all others get 0.
        if (this.mapId != 0 && mapId != 1 && mapId != 2 && mapId != 3 && mapId != 4 && mapId != 10 && mapId != 49
                && mapId != 50 && mapId != 51 && mapId != 52 && mapId != 53 && mapId != 67 && mapId != 68 && mapId != 69
                && mapId != 70 && mapId != 71) {
            backgroundColor = 0;
        } else {
            backgroundColor = 8183548;
        }
        byte area = findGroup(this.mapId, areaMaps);
        byte[] data = canvas.gameEngine.readResource(new StringBuffer().append("/map/").append(area).append(".data").toString());
        Draw.readPos = 0;
        tileDefs = Draw.readShortTable(data, 1);
        tileImages = new Image[areaTiles[area].length];
        byte count = (byte) areaTiles[area].length;
        for (int i = 0; i < count; i++) {
            tileImages[i] = Painter.loader.loadImage(new StringBuffer().append("/map/").append(areaTiles[area][i]).append(".kng").toString());
        }
        loadMapLayers(mapId);
        cameraX = computeOffset(heroTileX(), mapCols, GameConfig.cellWidth, GameConfig.centerX, GameConfig.viewWidth, 20);
        cameraY = computeOffset(heroTileY(), mapRows, GameConfig.cellHeight, GameConfig.centerY, GameConfig.viewHeight, 20);
        mapWidth = (short) (mapCols * 20);
        mapHeight = (short) (mapRows * 20);
        // The band keeps the hero about a screen margin away from each map edge; inside it the
        // camera follows, outside it the hero walks on a still view.
        scrollMinX = (short) (GameConfig.viewHalfWidth - 10);
        scrollMaxX = (short) (mapWidth - GameConfig.viewHalfWidth - 10);
        scrollMinY = (short) (GameConfig.viewHalfHeight - 10);
        scrollMaxY = (short) (mapHeight - GameConfig.viewHalfHeight - 10);
    }

    /**
     * Frame count per move depends on speed: 4 at speedMode 0 and 2 otherwise.
     */
    private void startWalkAnim() {
        if (speedMode == 0) {
            stepFrames = 4;
        } else {
            stepFrames = 2;
        }
        stepCounter = 0;
        setWalkAnim(true, canvas.gameEngine.lists[6].size());
    }

    /**
     * Sets each of the first count slots' animation set from its facing: up gives 0 or 3, down 1
     * or 4, left and right 2 or 5, the higher value while walking. Facing right also sets the
     * actor's state[2] to 1. Nothing happens while party is null.
     */
    public final void setWalkAnim(boolean walking, int count) {
        if (party == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (followerDirs[i][0] == 2) {
                followerDirs[i][1] = walking ? (byte) 4 : (byte) 1;
            } else if (followerDirs[i][0] == 1) {
                followerDirs[i][1] = walking ? (byte) 3 : (byte) 0;
            } else {
                followerDirs[i][1] = walking ? (byte) 5 : (byte) 2;
            }
            party[i].animState[2] = (byte) (followerDirs[i][0] == 4 ? 1 : 0);
        }
    }

    /**
     * Starts a follower-only move: the hero stands still while each follower steps one axis toward
     * the slot ahead. Returns true when every follower already stands on the hero, and does
     * nothing while a move is running.
     */
    public final boolean stepFollowers() {
        if (stepCounter < stepFrames) {
            return false;
        }
        boolean gathered = true;
        // Facings move back one slot, so each follower takes the facing of the one ahead.
        for (byte i = 3; i > 0; i--) {
            if (followerPos[i][0] != followerPos[0][0] || followerPos[i][1] != followerPos[0][1]) {
                followerDirs[i][0] = followerDirs[i - 1][0];
                gathered = false;
            }
        }
        startWalkAnim();
        stepX = 0;
        stepY = 0;
        followersMoving = 1;
        followerSteps[0][0] = stepX;
        followerSteps[0][1] = stepY;
        // The step sign comes from whether the follower is left or right, above or below, of the
        // slot it follows; an axis that already matches gets 0.
        if (followerPos[1][0] != followerPos[0][0]) {
            followerSteps[1][0] = followerPos[1][0] < followerPos[0][0] ? stepVectors[speedMode][4][0] : stepVectors[speedMode][3][0];
        } else {
            followerSteps[1][0] = 0;
        }
        if (followerPos[1][1] != followerPos[0][1]) {
            followerSteps[1][1] = followerPos[1][1] < followerPos[0][1] ? stepVectors[speedMode][2][1] : stepVectors[speedMode][1][1];
        } else {
            followerSteps[1][1] = 0;
        }
        if (followerPos[2][0] != followerPos[1][0]) {
            followerSteps[2][0] = followerPos[2][0] < followerPos[1][0] ? stepVectors[speedMode][4][0] : stepVectors[speedMode][3][0];
        } else {
            followerSteps[2][0] = 0;
        }
        if (followerPos[2][1] != followerPos[1][1]) {
            followerSteps[2][1] = followerPos[2][1] < followerPos[1][1] ? stepVectors[speedMode][2][1] : stepVectors[speedMode][1][1];
        } else {
            followerSteps[2][1] = 0;
        }
        if (followerPos[3][0] != followerPos[2][0]) {
            followerSteps[3][0] = followerPos[3][0] < followerPos[2][0] ? stepVectors[speedMode][4][0] : stepVectors[speedMode][3][0];
        } else {
            followerSteps[3][0] = 0;
        }
        if (followerPos[3][1] != followerPos[2][1]) {
            followerSteps[3][1] = followerPos[3][1] < followerPos[2][1] ? stepVectors[speedMode][2][1] : stepVectors[speedMode][1][1];
        } else {
            followerSteps[3][1] = 0;
        }
        return gathered;
    }

    /**
     * Turning in place also stops the followers.
     */
    final void setHeroDir(int dir) {
        followerDirs[0][0] = (byte) dir;
        followersMoving = 0;
    }

    /**
     * Moves the hero by one frame's delta when the tile ahead is free. A portal may trigger a map
     * change. A blocked move may slide around a corner. Walking off the map may trigger an edge
     * portal.
     */
    final void tryMove(int dx, int dy) {
        this.stepX = (byte) dx;
        this.stepY = (byte) dy;
        // The hero occupies a 20-pixel box, so the far edge is position plus 19.
        if (followerPos[0][0] + this.stepX >= 0 && followerPos[0][0] + this.stepX + 19 < mapWidth
                && followerPos[0][1] + this.stepY >= 0 && followerPos[0][1] + this.stepY + 19 < mapHeight) {
            byte moveX = this.stepX;
            byte moveY = this.stepY;
            // Probes the leading edge: moving right by 5 from x 40 tests column (40+19+5)/20 = 3,
            // and moving left tests column (40-5)/20 = 1.
            probeX = (byte) (moveX >= 0 ? (followerPos[0][0] + 19 + moveX) / 20 : (followerPos[0][0] + moveX) / 20);
            probeY = (byte) (moveY >= 0 ? (followerPos[0][1] + 19 + moveY) / 20 : (followerPos[0][1] + moveY) / 20);
            byte result;
            // A probe outside the map counts as blocked (1).
            if (probeX >= 0 && probeX < mapCols && probeY >= 0 && probeY < mapRows) {
                byte portal;
                // A portal fires either when its kind is 2 or when the pressed direction equals
                // its direction code; the move then goes ahead as passable while state 20 loads
                // the new map.
                if ((portal = findAtProbe(portals)) != -1 && (portals[portal][5] == 2 || -1 * heldKey == portals[portal][2])) {
                    canvas.setState(20);
                    targetIndex = portal;
                    result = -1;
                } else {
                    byte npc;
                    // An NPC in presence 1 or 3 blocks; others let the hero pass.
                    if ((npc = findAtProbe(npcInfo)) != -1 && (byte) npcInfo[npc].length > 0) {
                        result = npcInfo[npc][4] != 1 && npcInfo[npc][4] != 3 ? (byte) -1 : (byte) 1;
                    } else {
                        byte trap;
                        if ((trap = findAtProbe(trapInfo)) != -1 && (trapInfo[trap][4] == 1 || trapInfo[trap][4] == 3)) {
                            result = 1;
                        } else if (blockMap[probeX][probeY] != -1) {
                            result = (byte) blockMap[probeX][probeY];
                        } else {
                            result = -1;
                        }
                    }
                }
            } else {
                result = 1;
            }
            blockResult = result;
            // On a free tile the follower chain shifts its facings by one slot and every follower
            // gets a step toward the one ahead, so the party walks in file.
            if (-1 == blockResult) {
                followerDirs[3][0] = followerDirs[2][0];
                followerDirs[2][0] = followerDirs[1][0];
                followerDirs[1][0] = followerDirs[0][0];
                startWalkAnim();
                followersMoving = 1;
                followerSteps[0][0] = this.stepX;
                followerSteps[0][1] = this.stepY;
                if (followerPos[1][0] != followerPos[0][0]) {
                    followerSteps[1][0] = followerPos[1][0] < followerPos[0][0] ? stepVectors[speedMode][4][0] : stepVectors[speedMode][3][0];
                } else {
                    followerSteps[1][0] = 0;
                }
                if (followerPos[1][1] != followerPos[0][1]) {
                    followerSteps[1][1] = followerPos[1][1] < followerPos[0][1] ? stepVectors[speedMode][2][1] : stepVectors[speedMode][1][1];
                } else {
                    followerSteps[1][1] = 0;
                }
                if (followerPos[2][0] != followerPos[1][0]) {
                    followerSteps[2][0] = followerPos[2][0] < followerPos[1][0] ? stepVectors[speedMode][4][0] : stepVectors[speedMode][3][0];
                } else {
                    followerSteps[2][0] = 0;
                }
                if (followerPos[2][1] != followerPos[1][1]) {
                    followerSteps[2][1] = followerPos[2][1] < followerPos[1][1] ? stepVectors[speedMode][2][1] : stepVectors[speedMode][1][1];
                } else {
                    followerSteps[2][1] = 0;
                }
                if (followerPos[3][0] != followerPos[2][0]) {
                    followerSteps[3][0] = followerPos[3][0] < followerPos[2][0] ? stepVectors[speedMode][4][0] : stepVectors[speedMode][3][0];
                } else {
                    followerSteps[3][0] = 0;
                }
                if (followerPos[3][1] != followerPos[2][1]) {
                    followerSteps[3][1] = followerPos[3][1] < followerPos[2][1] ? stepVectors[speedMode][2][1] : stepVectors[speedMode][1][1];
                    return;
                }
                followerSteps[3][1] = 0;
                return;
            }
            // Blocked: try to slide around the obstacle corner
            int key;
            int sideAFree;
            int sideBFree;
            // Only keyCodes whose absolute value is 1..4 have slide data; other keys leave both
            // sides blocked.
            if ((key = Math.abs(heldKey)) > slideChecks.length - 1) {
                sideAFree = 0;
                sideBFree = 0;
            } else {
                // A side counts as open only when both the tile beside the hero and the diagonal
                // tile in the move direction are passable.
                sideAFree = probeBlock(slideChecks[key][4], slideChecks[key][5]) == -1
                        && probeBlock(slideChecks[key][0], slideChecks[key][1]) == -1 ? 1 : 0;
                if (probeBlock(slideChecks[key][6], slideChecks[key][7]) == -1
                        && probeBlock(slideChecks[key][2], slideChecks[key][3]) == -1) {
                    sideBFree = 1;
                } else {
                    sideBFree = 0;
                }
            }
            // Both sides open, or both closed, gives no slide. stepCounter 99 is at least
            // stepFrames, so updateMovement resets the walk animation to idle.
            if (sideAFree == sideBFree) {
                this.stepX = 0;
                this.stepY = 0;
                stepCounter = 99;
                return;
            }
            // The first two blocked tries only count; the slide starts on the third.
            if (slideDelay < 2) {
                slideDelay++;
                return;
            }
            slideDelay = 0;
            stepCounter = 0;
            byte slideDir;
            if (sideAFree != 0) {
                slideDir = slideChecks[key][8];
            } else {
                slideDir = slideChecks[key][9];
            }
            this.stepX = stepVectors[speedMode][slideDir][0];
            this.stepY = stepVectors[speedMode][slideDir][1];
            // A slide is an ordinary one-tile move sideways, with the hero turned to face it.
            stepLength = (byte) stepPatterns[speedMode].length;
            stepFrames = stepLength;
            followerDirs[0][0] = slideDir;
            setWalkAnim(true, canvas.gameEngine.lists[6].size());
        } else {
            this.stepX = 0;
            this.stepY = 0;
            probeX = heroTileX();
            probeY = heroTileY();
            byte portal;
            if ((portal = findAtProbe(portals)) != -1 && portals[portal][5] == 0 && Math.abs(heldKey) == portals[portal][2]) {
                canvas.setState(20);
                targetIndex = portal;
            }
        }
    }

    /**
     * Probes the tile at a pixel offset from the hero with the same leading-edge rule and block
     * rules as tryMove: -1 passable, 1 for a solid NPC or trap or off-map, otherwise the block
     * value.
     */
    private byte probeBlock(int dx, int dy) {
        probeX = (byte) (dx >= 0 ? (followerPos[0][0] + 19 + dx) / 20 : (followerPos[0][0] + dx) / 20);
        probeY = (byte) (dy >= 0 ? (followerPos[0][1] + 19 + dy) / 20 : (followerPos[0][1] + dy) / 20);
        if (probeX >= 0 && probeX < mapCols && probeY >= 0 && probeY < mapRows) {
            byte npc;
            if ((npc = findAtProbe(npcInfo)) != -1) {
                if (npcInfo[npc][4] != 1 && npcInfo[npc][4] != 3) {
                    return -1;
                }
                return 1;
            }
            byte trap;
            if ((trap = findAtProbe(trapInfo)) != -1 && (trapInfo[trap][4] == 1 || trapInfo[trap][4] == 3)) {
                return 1;
            }
            if (blockMap[probeX][probeY] != -1) {
                return (byte) blockMap[probeX][probeY];
            }
            return -1;
        }
        return 1;
    }

    /**
     * Applies one frame of the current move to the camera, hero and followers while stepCounter is
     * below stepFrames. After the last frame it sets stepCounter to 100 once and switches to idle
     * animations.
     */
    private void updateMovement() {
        if (stepCounter < stepFrames) {
            // The camera follows only while the hero is inside the scroll band. It stays between 0
            // and screen size minus map size, so for a 400-pixel map on a 240-pixel screen cameraX
            // stays in -160..0.
            if (stepX > 0 && followerPos[0][0] >= scrollMinX && followerPos[0][0] < scrollMaxX
                    || stepX < 0 && followerPos[0][0] > scrollMinX && followerPos[0][0] <= scrollMaxX) {
                cameraX -= stepX;
                if (cameraX > 0) {
                    cameraX = 0;
                } else if (cameraX < -mapWidth + GameConfig.screenWidth) {
                    cameraX = -mapWidth + GameConfig.screenWidth;
                }
            }
            if (stepY > 0 && followerPos[0][1] >= scrollMinY && followerPos[0][1] < scrollMaxY
                    || stepY < 0 && followerPos[0][1] > scrollMinY && followerPos[0][1] <= scrollMaxY) {
                cameraY -= stepY;
                if (cameraY > 0) {
                    cameraY = 0;
                } else if (cameraY < -mapHeight + GameConfig.screenHeight) {
                    cameraY = -mapHeight + GameConfig.screenHeight;
                }
            }
            // Followers move by their own steps. In follow mode 1 they also get the hero's delta,
            // which moves the whole group rigidly.
            if (followersMoving == 1) {
                followerPos[1][0] += followerSteps[1][0];
                followerPos[1][1] += followerSteps[1][1];
                followerPos[2][0] += followerSteps[2][0];
                followerPos[2][1] += followerSteps[2][1];
                followerPos[3][0] += followerSteps[3][0];
                followerPos[3][1] += followerSteps[3][1];
            }
            followerPos[0][0] += stepX;
            followerPos[0][1] += stepY;
            if (followMode == 1) {
                for (int i = 1; i < followerPos.length; i++) {
                    followerPos[i][0] += stepX;
                    followerPos[i][1] += stepY;
                }
            }
            // Keeps the hero inside the map even if a step overshoots.
            if (followerPos[0][0] < 0) {
                followerPos[0][0] = 0;
            }
            if (followerPos[0][1] < 0) {
                followerPos[0][1] = 0;
            }
            if (followerPos[0][0] + 10 >= mapCols * 20) {
                followerPos[0][0] = mapCols * 20 - 20;
            }
            if (followerPos[0][1] + 10 > mapRows * 20) {
                followerPos[0][1] = mapRows * 20 - 20;
            }
            stepCounter++;
            return;
        }
        if (stepCounter != 100) {
            stepCounter = 100;
            setWalkAnim(false, canvas.gameEngine.lists[6].size());
        }
    }

    /**
     * Loads this map's extra bytes and object tables from its chunk in script pack 0. Rows come
     * from the chunk or the saved state, and the read order must match serializeMapState. The
     * readers use mapId, so it must already equal map.
     */
    private void loadMapData(int map) {
        Draw.readPos = 0;
        Draw.statePos = 0;
        // The first chunk byte is the length of slotMap, which precedes the tables.
        byte[] chunk = extractChunk(loadScriptPack(0), map);
        byte[] extra = new byte[chunk[Draw.readPos++]];
        for (int i = 0; i < extra.length; i++) {
            extra[i] = chunk[Draw.readPos++];
        }
        slotMap = extra;
        // Saved state is fetched from record map+9 if nothing for this map is in memory.
        if (null == mapStates[map]) {
            mapStates[map] = storage.record(map + 9, null, 1);
        }
        npcInfo = readObjectTable(chunk);
        // A map without saved state starts with fresh NPC directions; one with state reads them
        // from the saved bytes.
        if (mapFlags[map << 1] <= 0) {
            npcDirs = new byte[npcInfo.length][2];
            for (int i = npcDirs.length - 1; i >= 0; i--) {
                npcDirs[i][1] = 1;
            }
        } else {
            npcDirs = readSavedTable(chunk);
        }
        itemInfo = readObjectTable(chunk);
        trapInfo = readObjectTable(chunk);
        // Warps and portals come last in the chunk; for a map with saved state they come from the
        // state bytes instead.
        warps = readSavedTable(chunk);
        portals = readSavedTable(chunk);
        npcOffsetX = new byte[npcInfo.length];
        npcOffsetY = new byte[npcInfo.length];
    }

    /**
     * Reads a count byte, then each row as a length byte followed by that many bytes; {2, 3,a,b,c,
     * 2,d,e} gives rows of 3 and 2.
     */
    private byte[][] readObjectTable(byte[] data) {
        byte[][] table = new byte[data[Draw.readPos++]][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new byte[data[Draw.readPos++]];
            for (int k = 0; k < table[i].length; k++) {
                table[i][k] = data[Draw.readPos++];
            }
        }
        // Rows flagged in column 9 are replaced by their saved state
        if (mapFlags[mapId << 1] > 0) {
            for (int i = 0; i < table.length; i++) {
                if (table[i][9] == 1) {
                    for (int k = 0; k < table[i].length; k++) {
                        table[i][k] = mapStates[mapId][Draw.statePos++];
                    }
                }
            }
        }
        return table;
    }

    /**
     * Same row format as readObjectTable, but the whole table comes either from the saved state or
     * from the chunk, never a mix.
     */
    private byte[][] readSavedTable(byte[] data) {
        byte[][] table;
        if (mapFlags[mapId << 1] > 0) {
            byte[] saved;
            table = new byte[(saved = mapStates[mapId])[Draw.statePos++]][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new byte[saved[Draw.statePos++]];
                for (int k = 0; k < table[i].length; k++) {
                    table[i][k] = saved[Draw.statePos++];
                }
            }
        } else {
            table = new byte[data[Draw.readPos++]][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new byte[data[Draw.readPos++]];
                for (int k = 0; k < table[i].length; k++) {
                    table[i][k] = data[Draw.readPos++];
                }
            }
        }
        return table;
    }

    /**
     * Pack layout: one leading byte, then chunks each prefixed by a big-endian 16-bit length.
     * Chunk 2 is found by skipping the first two chunks.
     */
    private static byte[] extractChunk(byte[] pack, int index) {
        int pos = 1;
        for (int i = 0; i < index; i++) {
            int skip = (pack[pos++] & 0xff) << 8 | pack[pos++] & 0xff;
            pos += skip;
        }
        byte[] chunk = new byte[(pack[pos++] & 0xff) << 8 | pack[pos++] & 0xff];
        System.arraycopy(pack, pos, chunk, 0, chunk.length);
        return chunk;
    }

    /**
     * Packs 0, 1 and 2 hold map objects, NPC names and dialog lines.
     */
    private byte[] loadScriptPack(int index) {
        return canvas.gameEngine.readPack("2", index);
    }

    /**
     * Scans from the last row down, so the highest-indexed row at probeX, probeY wins; returns -1
     * if none.
     */
    private byte findAtProbe(byte[][] table) {
        for (byte i = (byte) (table.length - 1); i >= 0; i--) {
            if (table[i][0] == probeX && table[i][1] == probeY) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Accepts tiles within 60 pixels of the view on every side, so sprites partly off screen are
     * still drawn.
     */
    private boolean isOnScreen(byte[] entry) {
        viewX = cameraX + entry[0] * 20;
        viewY = cameraY + entry[1] * 20;
        if (viewX >= -60 && viewX < GameConfig.viewWidth + 60 && viewY >= -60 && viewY < GameConfig.viewHeight + 60) {
            return true;
        }
        return false;
    }

    /**
     * Screen x of a tile's centre; the y variant below gives its bottom edge, which is where actor
     * sprites are anchored.
     */
    private int tileToScreenX(int tileX) {
        return cameraX + tileX * 20 + 10;
    }

    private int tileToScreenY(int tileY) {
        return cameraY + tileY * 20 + 20;
    }

    /**
     * Sized for party, NPCs and monsters, filled in that order; sortDrawOrder then reorders it.
     */
    private void buildDrawOrder() {
        drawOrder = new byte[canvas.gameEngine.lists[6].size() + npcInfo.length + monsterData.length / 5];
        byte memberCount = (byte) canvas.gameEngine.lists[6].size();
        for (byte i = 0; i < memberCount; i++) {
            // Member id 0 becomes -1 and id 3 becomes -4, so 0 stays free for the first NPC.
            drawOrder[i] = (byte) (-((int[]) canvas.gameEngine.lists[6].elementAt(i))[0] - 1);
        }
        byte npc = 0;
        byte slot = (byte) canvas.gameEngine.lists[6].size();
        byte end = (byte) drawOrder.length;
        for (; slot < end; slot++) {
            drawOrder[slot] = npc;
            npc++;
        }
        byte monster = 0;
        byte monsterSlot = (byte) (canvas.gameEngine.lists[6].size() + npcInfo.length);
        byte monsterEnd = (byte) drawOrder.length;
        for (; monsterSlot < monsterEnd; monsterSlot++) {
            drawOrder[monsterSlot] = (byte) (monster + 100);
            monster++;
        }
    }

    /**
     * Sorts the draw order by each entry's bottom y on screen so lower actors paint later and
     * overlap higher ones. A second pass then moves the listed NPC kinds toward index 0 so they
     * paint first.
     */
    private void sortDrawOrder() {
        if (npcInfo == null) {
            return;
        }
        // Insertion sort by screen y
        for (byte i = 1; i < drawOrder.length; i++) {
            for (byte k = i; k > 0; k--) {
                short y;
                // Party members use their feet position, monsters their y plus 20, and NPCs their
                // tile's bottom edge.
                if (drawOrder[k] < 0) {
                    y = (short) (cameraY + followerPos[partyIndexOf(drawOrder[k])][1] + 20 - 1);
                } else if (drawOrder[k] >= 100) {
                    int offset = monsterData[(drawOrder[k] - 100) * 5 + 2] + 20;
                    y = (short) (cameraY + offset);
                } else {
                    y = (short) tileToScreenY(npcInfo[drawOrder[k]][1]);
                }
                short previousY;
                if (drawOrder[k - 1] < 0) {
                    previousY = (short) (cameraY + followerPos[partyIndexOf(drawOrder[k - 1])][1] + 20 - 1);
                } else if (drawOrder[k - 1] >= 100) {
                    int offset = monsterData[(drawOrder[k - 1] - 100) * 5 + 2] + 20;
                    previousY = (short) (cameraY + offset);
                } else {
                    previousY = (short) tileToScreenY(npcInfo[drawOrder[k - 1]][1]);
                }
                if (y < previousY) {
                    byte swap = drawOrder[k];
                    drawOrder[k] = drawOrder[k - 1];
                    drawOrder[k - 1] = swap;
                }
            }
        }
        // Some NPC kinds always go to the bottom of the list
        for (byte i = 1; i < drawOrder.length; i++) {
            for (byte k = i; k > 0; k--) {
                // Each pass swaps a matching NPC one place toward the front, so by the end those
                // kinds sit ahead of everything else.
                if (drawOrder[k] >= 0 && npcInfo.length > drawOrder[k] && (npcInfo[drawOrder[k]][2] == 48
                        || npcInfo[drawOrder[k]][2] == 53 || npcInfo[drawOrder[k]][2] == 55
                        || npcInfo[drawOrder[k]][2] == 25)) {
                    byte swap = drawOrder[k];
                    drawOrder[k] = drawOrder[k - 1];
                    drawOrder[k - 1] = swap;
                }
            }
        }
    }

    /**
     * Places the hero beside the entry portal, one tile away, facing opposite the portal's
     * direction code. With no portals, the hero goes to the tile of an NPC of kind 32 found in the
     * draw order.
     */
    private void placeHero(byte portal, byte[][] exits) {
        if (exits.length > 0) {
            if (exits[portal][2] != 0) {
                // Swaps 1 with 2 and 3 with 4: code 1 gives facing 2, and code 3 gives
                // ((2/2)<<1)+1+1 = 4.
                followerDirs[0][0] = (byte) (((exits[portal][2] - 1) / 2 << 1) + 1 + exits[portal][2] % 2);
            }
            followerPos[0][0] = exits[portal][0] * 20;
            followerPos[0][1] = exits[portal][1] * 20;
            // The hero steps one tile in the new facing; facing 1 puts them a tile above the
            // portal.
            if (followerDirs[0][0] == 1) {
                followerPos[0][1] = followerPos[0][1] - 20;
                return;
            }
            if (followerDirs[0][0] == 2) {
                followerPos[0][1] = followerPos[0][1] + 20;
                return;
            }
            if (followerDirs[0][0] == 3) {
                followerPos[0][0] = followerPos[0][0] - 20;
                return;
            }
            if (followerDirs[0][0] == 4) {
                followerPos[0][0] = followerPos[0][0] + 20;
                return;
            }
        } else {
            for (int i = 1; i < drawOrder.length; i++) {
                for (int k = i; k > 0; k--) {
                    if (drawOrder[k] >= 0 && npcInfo.length > drawOrder[k] && npcInfo[drawOrder[k]][2] == 32) {
                        followerPos[0][0] = npcInfo[drawOrder[k]][0] * 20;
                        followerPos[0][1] = npcInfo[drawOrder[k]][1] * 20;
                    }
                }
            }
        }
    }

    /**
     * Creates one actor per table row through the engine; the row index is passed so the actor can
     * read its row.
     */
    private Actor[] createSprites(byte[][] table) {
        Actor[] sprites = new Actor[table.length];
        byte count = (byte) table.length;
        for (byte i = 0; i < count; i++) {
            sprites[i] = canvas.gameEngine.createActor(i, table);
        }
        return sprites;
    }

    /**
     * Needs mapId set; both tables are picked by map id.
     */
    private void loadTexts() {
        dialogTexts = decodeLines(extractChunk(loadScriptPack(2), mapId));
        npcNames = decodeLines(extractChunk(loadScriptPack(1), mapId));
    }

    /**
     * Decodes a chunk of 16-bit little-endian characters after a two-byte prefix into lines split
     * at '\n'; bytes 0x41,0x00 give 'A'. Returns null if decoding throws.
     */
    private static String[] decodeLines(byte[] data) {
        try {
            StringBuffer buffer = new StringBuffer("");
            int pos = 2;
            while (pos < data.length) {
                int low;
                if ((low = data[pos++]) < 0) {
                    low += 256;
                }
                int high;
                if ((high = data[pos++]) < 0) {
                    high += 256;
                }
                buffer.append((char) (low + (high << 8)));
            }
            String text = buffer.toString();
            Vector lines = new Vector();
            int start = 0;
            int end = 0;
            for (int i = 0; i < text.length(); i++) {
                // Each '\n' ends a line; the text from start up to the newline is added.
                if (text.charAt(i) == '\n' || i == text.length()) {
                    lines.addElement(text.substring(start, end));
                    start = end + 1;
                }
                end++;
            }
            String[] result = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                result[i] = (String) lines.elementAt(i);
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Writes a count byte, then for each entry a length byte (0 for null) and its shorts low byte
     * first. An empty array reads back as null.
     */
    private static byte[] encodeVars(short[][] vars) {
        ByteArrayOutputStream stream;
        (stream = new ByteArrayOutputStream()).write(vars.length);
        for (int i = 0; i < vars.length; i++) {
            if (vars[i] == null) {
                stream.write(0);
            } else {
                stream.write(vars[i].length);
                for (int k = 0; k < vars[i].length; k++) {
                    stream.write(vars[i][k] & 0xff);
                    stream.write(vars[i][k] >> 8 & 0xff);
                }
            }
        }
        return stream.toByteArray();
    }

    /**
     * Order matches the readers in loadMapData: changed NPC rows, NPC directions, changed item and
     * trap rows, warps, portals.
     */
    private byte[] serializeMapState() {
        ByteArrayOutputStream stream;
        writeChangedRows(stream = new ByteArrayOutputStream(), npcInfo);
        writeTable(stream, npcDirs);
        writeChangedRows(stream, itemInfo);
        writeChangedRows(stream, trapInfo);
        writeTable(stream, warps);
        writeTable(stream, portals);
        return stream.toByteArray();
    }

    /**
     * Writes only rows with column 9 set to 1, with no lengths; the reader gets them back from the
     * chunk's row lengths and flags.
     */
    private static void writeChangedRows(ByteArrayOutputStream stream, byte[][] table) {
        try {
            for (int i = 0; i < table.length; i++) {
                if (table[i][9] == 1) {
                    stream.write(table[i]);
                }
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Count byte, then each row as length byte plus bytes; ByteArrayOutputStream.write(int) keeps
     * only the low byte, so counts above 255 wrap.
     */
    private static void writeTable(ByteArrayOutputStream stream, byte[][] table) {
        try {
            stream.write(table.length);
            for (int i = 0; i < table.length; i++) {
                stream.write(table[i].length);
                stream.write(table[i]);
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Moves value 12 toward zero, or to zero once within 12: 30 gives 18, 10 gives 0, -5 gives 0.
     * The other parameters do not affect the result.
     */
    public static short approach(int value, int ignoredX, int ignoredY, boolean ignoredFlag) {
        if (value > 0 && value - 12 > 0) {
            value -= 12;
        } else if (value < 0 && value + 12 < 0) {
            value += 12;
        } else {
            value = 0;
        }
        return (short) value;
    }

    /**
     * Adds each NPC's pending offset to its stored coordinates, so the saved rows hold the final
     * values.
     */
    private void commitNpcOffsets() {
        for (int i = 0; i < npcInfo.length; i++) {
            npcInfo[i][0] += npcOffsetX[i];
            npcInfo[i][1] += npcOffsetY[i];
        }
    }

    /**
     * Serializes the current map, marks it as having saved state and as dirty, so saveGame writes
     * it and loadMapData overlays it next time.
     */
    private void storeMapState() {
        mapStates[mapId] = null;
        mapStates[mapId] = serializeMapState();
        mapFlags[mapId << 1] = 1;
        mapDirty[mapId] = 1;
    }

    /**
     * Loads the shared face-bubble resources; initFaceStates then needs them.
     */
    public final void loadFaces() {
        byte[] data = canvas.gameEngine.readResource("/img/ui/face.data");
        Draw.readPos = 0;
        faceFrames = Draw.readFrames(data);
        faceParts = Draw.readParts(data);
        faceAnims = Draw.readParts(data);
        faceImage = Painter.loader.loadImage("/img/ui/face.kng");
    }

    /**
     * One animation state per NPC plus one for the hero, all started at animation 0.
     */
    public final void initFaceStates(byte[][] npcs) {
        faceStates = new short[npcs.length + 1][3];
        for (int i = npcs.length; i >= 0; i--) {
            Assets.initAnim(faceStates[i], faceAnims[0], 0);
        }
    }

    public final void releaseFaces() {
        faceImage = null;
        faceFrames = null;
        faceParts = null;
        faceAnims = null;
        faceStates = null;
    }

    public final void restartFace(byte index) {
        faceStates[index][0] = 0;
    }

    /**
     * Appends up to three flag-0 party members to the enemy list as combatants with their levels.
     * battleSize becomes the list size, counting any entries already in it.
     */
    public final void addPartyToBattle() {
        int added = 0;
        byte count = (byte) canvas.gameEngine.lists[6].size();
        for (int i = 0; i < count; i++) {
            if (((int[]) canvas.gameEngine.lists[6].elementAt(i))[1] == 0) {
                canvas.gameEngine.enemies.addElement(new int[]{((int[]) canvas.gameEngine.lists[6].elementAt(i))[0], 1, 2,
                        canvas.gameEngine.counters[((int[]) canvas.gameEngine.lists[6].elementAt(i))[0]], 4});
                added++;
            }
            if (added == 3) {
                break;
            }
        }
        battleSize = (byte) canvas.gameEngine.enemies.size();
    }

    /**
     * Switches to the battle state with controls off; loadPhase -1 lets the battle start its
     * phases from the beginning.
     */
    public final void startBattle() {
        canvas.setState(29);
        canvas.gameEngine.loadPhase = -1;
        canvas.stageScreen.enabled = false;
        canvas.gameEngine.rebuild();
    }

    /**
     * Returns the position in partyBackup of the last actor with this id, or 0 when none matches.
     */
    private byte findBackupIndex(int id) {
        byte index = 0;
        int length = partyBackup.length;
        for (int i = 0; i < length; i++) {
            if (id == partyBackup[i].unitType) {
                index = (byte) i;
            }
        }
        return index;
    }

    /**
     * Converts a -(id)-1 draw entry to the member's list position; if no member matches, the entry
     * comes back unchanged.
     */
    private byte partyIndexOf(byte entry) {
        byte count = (byte) canvas.gameEngine.lists[6].size();
        for (byte i = 0; i < count; i++) {
            if (((int[]) canvas.gameEngine.lists[6].elementAt(i))[0] == -(entry + 1)) {
                entry = i;
            }
        }
        return entry;
    }

    /**
     * Reads mapmon.data: the mob table, then this map's spawn row and type row. It places one
     * monster per spawn pair at its tile in pixels. Spawns {10,10,15,15,5,5} give three monsters
     * at (200,200), (300,300) and (100,100).
     */
    private void loadMonsters() {
        byte[] data = canvas.gameEngine.readResource("/map/mapmon.data");
        Draw.readPos = 0;
        mobTable = Draw.readByteTable(data);
        monsterSpawns = Draw.readByteTable(data)[mapId];
        monsterTypes = Draw.readByteTable(data)[mapId];
        monsterData = new short[monsterSpawns.length / 2 * 5];
        int base = 0;
        int spawn = 0;
        while (base < monsterData.length) {
            monsterData[base + 1] = (short) (monsterSpawns[spawn] * 20);
            monsterData[base + 2] = (short) (monsterSpawns[spawn + 1] * 20);
            base += 5;
            spawn += 2;
        }
        mobLevel = 1;
    }

    /**
     * Square test, not a circle: each axis must be within range separately.
     */
    private static boolean isNear(int x1, int y1, int x2, int y2, int range) {
        if (Math.abs(x1 - x2) <= range && Math.abs(y1 - y2) <= range) {
            return true;
        }
        return false;
    }

    /**
     * Moves each axis toward the target by speed, one less on a diagonal. Speed 3 from (100,50)
     * toward (90,40) moves 2 on each axis to (98,48). An axis closer than speed is left alone.
     */
    private void moveMonsterToward(int base, int targetX, int targetY, int speed) {
        if (speed > 1 && monsterData[base + 1] != targetX && monsterData[base + 2] != targetY) {
            speed--;
        }
        if (monsterData[base + 1] - targetX >= speed) {
            monsterData[base + 1] -= speed;
        } else if (monsterData[base + 1] - targetX <= -speed) {
            monsterData[base + 1] += speed;
        }
        if (monsterData[base + 2] - targetY >= speed) {
            monsterData[base + 2] -= speed;
            return;
        }
        if (monsterData[base + 2] - targetY <= -speed) {
            monsterData[base + 2] += speed;
        }
    }

    /**
     * Picks a target within wanderRange of the spawn tile shifted left four bits; with spawn x 10
     * and range 24, x lands around 160 ± 24.
     */
    private void pickWanderTarget(int base, int spawn) {
        int targetX = (monsterSpawns[spawn] << 4) + Draw.random(0, wanderRange << 1) - wanderRange;
        int targetY = (monsterSpawns[spawn + 1] << 4) + Draw.random(0, wanderRange << 1) - wanderRange;
        monsterData[base + 3] = (short) targetX;
        monsterData[base + 4] = (short) targetY;
    }

    /**
     * State -1 makes paint and updateMonsters skip the slot.
     */
    public final void removeEncounterMonster() {
        if (encounterSlot >= 0) {
            monsterData[encounterSlot * 5] = -1;
        }
    }

    /**
     * Moves every monster one tick. Wanderers turn to chase when a walking hero comes near.
     * Chasers head for the hero while they stay in aggro range of their spawn, and one that
     * reaches the hero fills the enemy list and starts a battle.
     */
    private void updateMonsters() {
        if (monsterDelay > 0) {
            monsterDelay--;
            return;
        }
        // Ranges are reloaded every tick so a change to mobLevel takes effect at once.
        wanderRange = mobTable[mobLevel][0];
        chaseRange = mobTable[mobLevel][1];
        aggroRange = mobTable[mobLevel][2];
        byte base = 0;
        byte spawn = 0;
        while (base < monsterData.length) {
            if (monsterData[base] == 0) {
                if (speedMode == 0 && isNear(monsterData[base + 1], monsterData[base + 2], followerPos[0][0],
                        followerPos[0][1], chaseRange)) {
                    monsterData[base] = mobTable[mobLevel][3];
                    moveMonsterToward(base, monsterData[base + 3], monsterData[base + 4], 1);
                } else {
                    if (monsterData[base + 3] >= 0) {
                        moveMonsterToward(base, monsterData[base + 3], monsterData[base + 4], 1);
                    }
                    // Every 24 frames a wanderer has a 70 in 100 chance of a new target; otherwise
                    // its target is cleared and it stops.
                    if (frameCounter % 24 == 0) {
                        int wanderChance = 70;
                        if (Draw.random(0, 100) < wanderChance) {
                            pickWanderTarget(base, spawn);
                        } else {
                            monsterData[base + 3] = -1;
                        }
                    }
                }
            } else if (monsterData[base] > 0 && mode == 0 && speedMode == 0 && canvas.spriteManager != null
                    && canvas.spriteManager.text == null) {
                if (isNear(monsterSpawns[spawn] << 4, monsterSpawns[spawn + 1] << 4, followerPos[0][0], followerPos[0][1],
                        aggroRange)) {
                    if (speedMode > 0) {
                        return;
                    }
                    encounterSlot = (byte) (spawn / 2);
                    // Within 10 pixels on both axes counts as caught.
                    if (isNear(monsterData[base + 1], monsterData[base + 2], followerPos[0][0], followerPos[0][1], 10)) {
                        // Caught: fill the battle list with the party and random enemies near the party's level
                        addPartyToBattle();
                        short levelSum = 0;
                        byte fighters = (byte) canvas.gameEngine.enemies.size();
                        for (byte i = 0; i < fighters; i++) {
                            levelSum += ((int[]) canvas.gameEngine.enemies.elementAt(i))[3];
                        }
                        short averageLevel = (short) (levelSum / battleSize);
                        // The average level includes every combatant already listed. A solo party
                        // always faces one extra enemy; a larger party faces a random count from 1
                        // to 3.
                        if (battleSize == 1) {
                            enemyCount = 1;
                        } else {
                            enemyCount = (byte) Draw.random(1, 3);
                        }
                        byte slot = battleSize;
                        byte end = (byte) (battleSize + enemyCount);
                        for (; slot < end; slot++) {
                            // Enemy level comes from the first two type entries when there is no
                            // cap, equals the party average below the cap, and is the cap or one
                            // less at or above it.
                            if (monsterTypes[monsterTypes.length - 1] == 0) {
                                canvas.gameEngine.enemies.addElement(new int[]{monsterTypes[Draw.random(2, monsterTypes.length - 2)],
                                        1, 2, monsterTypes[Draw.random(0, 1)], 4});
                            } else if (monsterTypes[monsterTypes.length - 1] != 0
                                    && averageLevel < monsterTypes[monsterTypes.length - 1]) {
                                canvas.gameEngine.enemies.addElement(new int[]{monsterTypes[Draw.random(2, monsterTypes.length - 2)],
                                        1, 2, averageLevel, 4});
                            } else if (monsterTypes[monsterTypes.length - 1] != 0
                                    && averageLevel >= monsterTypes[monsterTypes.length - 1]) {
                                canvas.gameEngine.enemies.addElement(new int[]{monsterTypes[Draw.random(2, monsterTypes.length - 2)],
                                        1, 2, monsterTypes[monsterTypes.length - 1] - Draw.random(0, 1), 4});
                            }
                        }
                        canvas.stageScreen.round = 0;
                        startBattle();
                        heldKey = -100;
                        mode = 0;
                        return;
                    }
                    // Chase speed is the monster's state plus 2, one less on diagonals.
                    moveMonsterToward(base, followerPos[0][0], followerPos[0][1], monsterData[base] + 2);
                } else {
                    // Once the hero is outside aggro range of the spawn, the monster goes back to
                    // wandering with a new target.
                    monsterData[base] = 0;
                    pickWanderTarget(base, spawn);
                }
            }
            base += 5;
            spawn += 2;
        }
    }

    /**
     * Refills every engine list from record 4 in order; a first byte of -1 means no record, and
     * the lists are left as they are.
     */
    private void loadPartyLists() {
        byte list = 0;
        byte[] data = storage.record(4, null, 1);
        try {
            if (data[0] == -1) {
                return;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            for (; list < canvas.gameEngine.lists.length; list++) {
                canvas.gameEngine.lists[list].removeAllElements();
                readIntList(stream, canvas.gameEngine.lists[list]);
            }
            stream.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Count byte, width byte, then width little-endian ints per row. The count is read as a signed
     * byte, so a stored count of 0 or above 127 adds nothing.
     */
    private static void readIntList(ByteArrayInputStream stream, Vector list) throws IOException {
        byte index = 0;
        byte count;
        if ((count = (byte) stream.read()) <= 0) {
            return;
        }
        byte width = (byte) stream.read();
        byte[] word = new byte[4];
        for (; index < count; index++) {
            int[] row = new int[width];
            for (byte k = 0; k < width; k++) {
                stream.read(word);
                row[k] = (int) readLittleEndian(word);
            }
            list.addElement(row);
        }
    }

    /**
     * Replaces the CG array with a single image that paint draws while showCg is set.
     */
    public final void loadCg(int index) {
        canvas.gameEngine.cgImages = new Image[1];
        canvas.gameEngine.cgImages[0] = Painter.loader.loadImage(new StringBuffer().append("/cg/").append(index).append(".kng").toString());
    }

    /**
     * Hands character slot graphics to the leader actor and drops the engine's references, so that
     * character must be loaded again before its graphics can be handed over a second time.
     */
    public final void setHeroSprite(int member, int character) {
        party[0].setGraphics(canvas.gameEngine.charImages[character], canvas.gameEngine.charFrames[character],
                canvas.gameEngine.charParts[character], canvas.gameEngine.charAnims[character]);
        canvas.gameEngine.charImages[character] = null;
        canvas.gameEngine.charFrames[character] = null;
        canvas.gameEngine.charParts[character] = null;
        canvas.gameEngine.charAnims[character] = null;
    }

    /**
     * Script-driven NPC move, called once per tick. It returns true when the NPC stands on the
     * target tile with no offset left (and, with withHero, the hero is on that tile too).
     * Otherwise it moves one tile and eases the drawing toward it.
     */
    public final boolean moveUnit(int npc, int targetX, int targetY, int anim, int speed, boolean withHero, int turn) {
        int flipFlag = 0;
        if (withHero) {
            if (npcInfo[npc][0] == targetX && npcInfo[npc][1] == targetY && npcOffsetX[npc] == 0 && npcOffsetY[npc] == 0
                    && followerPos[0][0] / 20 == targetX && followerPos[0][1] / 20 == targetY) {
                stepCounter = 100;
                return true;
            }
        } else if (npcInfo[npc][0] == targetX && npcInfo[npc][1] == targetY && npcOffsetX[npc] == 0 && npcOffsetY[npc] == 0) {
            return true;
        }
        // Only the first call of a script step sets the animation; a negative anim means the same
        // animation flipped.
        if (script.phase == 0) {
            if (turn != 0) {
                if (anim < 0) {
                    flipFlag = 4;
                    anim = -anim;
                }
                npcSprites[npc].refresh();
                npcSprites[npc].setAnimSet(anim);
                npcInfo[npc][7] = (byte) anim;
                npcSprites[npc].setFlip((byte) (flipFlag == 4 ? 1 : 0));
            }
            script.phase = 1;
        }
        byte distanceX = (byte) (npcInfo[npc][0] - targetX);
        byte distanceY = (byte) (npcInfo[npc][1] - targetY);
        // The stored tile changes at once, and the offset starts at the old position: moving left
        // gives offset -(-5)<<2 = 20, drawn 20 pixels right of the new tile.
        if (npcOffsetX[npc] == 0 && distanceX != 0) {
            npcInfo[npc][0] += distanceX > 0 ? -1 : 1;
            npcOffsetX[npc] = (byte) (-stepVectors[0][distanceX > 0 ? 3 : 4][0] << 2);
            // With withHero the hero starts a step in the same direction using the stepVectors row
            // for speed.
            if (withHero) {
                stepX = stepVectors[speed][distanceX > 0 ? 3 : 4][0];
                stepY = 0;
                stepCounter = 0;
            }
        }
        if (npcOffsetY[npc] == 0 && distanceY != 0) {
            npcInfo[npc][1] += distanceY > 0 ? -1 : 1;
            npcOffsetY[npc] = (byte) (-stepVectors[0][distanceY > 0 ? 1 : 2][1] << 2);
            if (withHero) {
                stepY = stepVectors[speed][distanceY > 0 ? 1 : 2][1];
                stepX = 0;
                stepCounter = 0;
            }
        }
        // All NPC offsets ease toward 0 by 5 times the speed factor: speed 1 moves 10 pixels a
        // call, so a 20-pixel offset clears in two calls.
        byte[] speeds = {1, 2, 4};
        for (byte i = 0; i < npcInfo.length; i++) {
            if (npcOffsetX[i] != 0) {
                byte delta = (byte) (npcOffsetX[i] > 0 ? -(speeds[speed] * 5) : 5 * speeds[speed]);
                npcOffsetX[i] += delta;
            }
            if (npcOffsetY[i] != 0) {
                byte delta = (byte) (npcOffsetY[i] > 0 ? -(speeds[speed] * 5) : 5 * speeds[speed]);
                npcOffsetY[i] += delta;
            }
        }
        // Resets the party's animation sets to idle from their facings.
        if (withHero) {
            setWalkAnim(false, party.length);
        }
        return false;
    }

    private void clearMapStates() {
        mapStates = null;
        mapStates = new byte[90][];
    }

    /**
     * Mirror of readIntList: count byte, width byte (written only when rows are non-empty), then
     * each value as four bytes, low first.
     */
    private static void writeIntList(ByteArrayOutputStream stream, Vector list) throws IOException {
        stream.write(list.size());
        if (list.size() <= 0) {
            return;
        }
        byte index = 0;
        byte[] word = new byte[4];
        byte width;
        if ((width = (byte) ((int[]) list.elementAt(0)).length) > 0) {
            stream.write(width);
        }
        for (; index < list.size(); index++) {
            for (byte k = 0; k < width; k++) {
                int value = ((int[]) list.elementAt(index))[k];
                word[3] = (byte) (value >>> 24);
                word[2] = (byte) (value >> 16);
                word[1] = (byte) (value >> 8);
                word[0] = (byte) value;
                stream.write(word);
            }
        }
    }

    /**
     * Writes the whole game in a fixed order, incrementing SaveStore.progress and forcing a
     * repaint between groups so progress can be drawn. Dirty map states are written and mapStates
     * is emptied, so later map loads read them back from storage.
     */
    public final void saveGame() {
        canvas.hasSaved = true;
        SaveStore.progress++;
        byte[] header;
        (header = new byte[24])[0] = mapId;
        header[5] = previousMap;
        header[6] = previousPortal;
        // Hero tile is stored rather than pixels, so a restore lands on a tile boundary.
        header[1] = (byte) (followerPos[0][0] / 20);
        header[2] = (byte) (followerPos[0][1] / 20);
        header[3] = followerDirs[0][0];
        header[4] = extraState;
        header[17] = questStage;
        header[18] = questStep;
        header[19] = canvas.gameEngine.storyIndex;
        // Money goes big-endian into bytes 20..23, matching the decode in state 15.
        header[20] = (byte) (canvas.gameEngine.money >>> 24);
        header[21] = (byte) (canvas.gameEngine.money >> 16);
        header[22] = (byte) (canvas.gameEngine.money >> 8);
        header[23] = (byte) canvas.gameEngine.money;
        storage.record(2, header, 2);
        SaveStore.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte list = 0;
        try {
            for (; list < canvas.gameEngine.lists.length; list++) {
                writeIntList(stream, canvas.gameEngine.lists[list]);
            }
            storage.record(4, stream.toByteArray(), 2);
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        SaveStore.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        storage.record(5, canvas.gameEngine.counters, 2);
        // formLevel rides in the last progress-flag byte; loadSavedProgress reads it back from
        // there.
        canvas.gameEngine.equipSlots[canvas.gameEngine.equipSlots.length - 1] = formLevel;
        storage.record(6, canvas.gameEngine.equipSlots, 2);
        storage.record(7, Draw.toBytes(canvas.gameEngine.points), 2);
        SaveStore.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        // The current map is serialized now so it is included in the dirty-map loop below.
        storeMapState();
        SaveStore.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        // Map count is half the length of mapFlags; each dirty map is written to record id+9 and
        // its dirty byte cleared.
        for (int i = 0; i < mapFlags.length / 2; i++) {
            if (mapDirty[i] == 1) {
                mapDirty[i] = 0;
                storage.record(i + 9, mapStates[i], 2);
            }
        }
        SaveStore.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        clearMapStates();
        storage.record(8, Draw.toBytes(mapFlags), 2);
        SaveStore.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        storage.record(3, encodeVars(script.mapProgress), 2);
        SaveStore.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        storage.record(1, mapDirty, 2);
        SaveStore.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        storage.record(0, null, 4);
        SaveStore.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        storage.sharedRecord(1, canvas.gameEngine.remainingPoints, 2);
        storage.sharedRecord(2, canvas.gameEngine.learnedLevels, 2);
        storage.sharedRecord(3, Draw.toBytes(canvas.gameEngine.baseStats), 2);
        storage.record(5, canvas.gameEngine.skillTotals, 2);
        SaveStore.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        storage.sharedRecord(0, null, 4);
        SaveStore.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        // Resets the progress counter after the last group.
        SaveStore.progress = 0;
        if (canvas.mainMenu != null) {
            canvas.mainMenu.hasSave = false;
        }
        canvas.saveHasSaved();
    }

    /**
     * A first byte of -1 in record 5 means nothing is stored, and the engine's defaults are kept.
     */
    private void loadSavedProgress() {
        if (storage.record(5, null, 1)[0] == -1) {
            return;
        }
        canvas.gameEngine.counters = storage.record(5, null, 1);
        canvas.gameEngine.equipSlots = storage.record(6, null, 1);
        formLevel = canvas.gameEngine.equipSlots[canvas.gameEngine.equipSlots.length - 1];
        canvas.gameEngine.points = Draw.toShorts(storage.record(7, null, 1));
    }

    /**
     * For each equipment slot with a stat index of at least 0 and a level of at least 1, clamps
     * the level to the table size and writes that level's value into the member's stat block.
     * Member 1, slot 2 at level 3 writes skillValues[1][2][2] to equipStats[28 + skillIds[17]].
     */
    public final void applyEquipment(int member) {
        int slots = GameConfig.skillIds.length / 4;
        for (int i = 0; i < slots; i++) {
            if (GameConfig.skillIds[member * 15 + i] >= 0 && canvas.gameEngine.learnedLevels[member * 15 + i] - 1 >= 0) {
                if (canvas.gameEngine.learnedLevels[member * 15 + i] - 1 >= GameConfig.skillValues[member][i].length) {
                    canvas.gameEngine.learnedLevels[member * 15 + i] = (byte) GameConfig.skillValues[member][i].length;
                }
                canvas.gameEngine.baseStats[member * 28 + GameConfig.skillIds[member * 15 + i]] =
                        GameConfig.skillValues[member][i][canvas.gameEngine.learnedLevels[member * 15 + i] - 1];
            }
        }
    }

    /**
     * Queues a party change for tick state 9. Mode 1 finds the member's list position and rotates
     * it to the lead. Mode 0 copies party into partyBackup and queues the add or remove given by
     * action.
     */
    public final void changeParty(int mode, int member, int action) {
        if (mode == 1) {
            int size = canvas.gameEngine.lists[6].size();
            for (int i = 0; i < size; i++) {
                if (((int[]) canvas.gameEngine.lists[6].elementAt(i))[0] == member) {
                    pendingMember = (byte) i;
                }
            }
            canvas.state = 9;
            partyChangeMode = 1;
            return;
        }
        if (mode == 0) {
            partyBackup = new Actor[party.length];
            int length = party.length;
            for (int i = 0; i < length; i++) {
                partyBackup[i] = party[i];
            }
            partyState = -1;
            canvas.state = 9;
            party = null;
            pendingMember = (byte) member;
            pendingAction = (byte) action;
            partyChangeMode = 2;
        }
    }

    /**
     * Counts down the current frame's duration. When it runs out it moves to the next frame,
     * skipping one frame of each control id 4, 5, 6, 7, 3, 2, 1 in that order, and wraps at the
     * end. Ending animation 8 hides the right effect. A frame with duration 3 stays for three
     * calls.
     */
    private void advanceEffect(short[] state, int anim, int set) {
        if (state[1] <= 0) {
            state[0]++;
            if (state[0] < effectAnims[set][anim].length && effectAnims[set][anim][state[0]][0] == 4) {
                state[0]++;
            }
            if (state[0] < effectAnims[set][anim].length && effectAnims[set][anim][state[0]][0] == 5) {
                state[0]++;
            }
            if (state[0] < effectAnims[set][anim].length && effectAnims[set][anim][state[0]][0] == 6) {
                state[0]++;
            }
            if (state[0] < effectAnims[set][anim].length && effectAnims[set][anim][state[0]][0] == 7) {
                state[0]++;
            }
            if (state[0] < effectAnims[set][anim].length && effectAnims[set][anim][state[0]][0] == 3) {
                state[0]++;
            }
            if (state[0] < effectAnims[set][anim].length && effectAnims[set][anim][state[0]][0] == 2) {
                state[0]++;
            }
            if (state[0] < effectAnims[set][anim].length && effectAnims[set][anim][state[0]][0] == 1) {
                state[0]++;
            }
            if (state[0] >= effectAnims[set][anim].length) {
                switch (anim) {
                    case 4:
                        anim = 0;
                        break;
                    case 8:
                        rightEffectVisible = false;
                        break;
                    default:
                        break;
                }
                state[0] = 0;
                state[1] = effectAnims[set][anim][state[0]][1];
                state[1]--;
                return;
            }
            state[1] = effectAnims[set][anim][state[0]][1];
        }
        state[1]--;
    }

    /**
     * Draws the current level-up panel. Menu graphics are loaded on first use and a portrait is
     * loaded for each entry. A positive timer shows a member's five stats with gains; a negative
     * one shows a pet's four values from GameConfig.levelStats. The timer moves toward 1 or -1 each
     * call.
     */
    public final void paintLevelUp(Graphics g) {
        if (party != null) {
            if (levelUpTimer != 0 && menuImage == null) {
                byte[] data = canvas.gameEngine.readResource("/img/ui/menu.data");
                Draw.readPos = 0;
                menuFrames = Draw.readFrames(data);
                menuParts = Draw.readParts(data);
                menuImage = Painter.loader.loadImage("/img/ui/menu.kng");
            }
            // Members use the portrait named by their id; pets use id minus 8 with a leading
            // underscore.
            if (levelUpIds[levelUpIndex] != -1 && portraitImage == null) {
                if (levelUpTimer > 0) {
                    portraitImage = Painter.loader.loadImage(new StringBuffer().append("/img/gamemenu/").append(levelUpIds[levelUpIndex]).append(".kng")
                            .toString());
                } else if (levelUpTimer < 0) {
                    portraitImage = Painter.loader.loadImage(new StringBuffer().append("/img/gamemenu/_").append(levelUpIds[levelUpIndex] - 8).append(".kng")
                            .toString());
                }
            }
            if (levelUpTimer > 0) {
                String[] labels = {"\u89d2\u8272\u8840\u91cf", "\u7269\u7406\u653b\u51fb", "\u7269\u7406\u9632\u5fa1",
                        "\u6cd5\u672f\u653b\u51fb", "\u6cd5\u672f\u9632\u5fa1"};
                Actor member = null;
                for (int i = 0; i < party.length; i++) {
                    if (party[i].unitType == levelUpIds[levelUpIndex]) {
                        member = party[i];
                        break;
                    }
                }
                if (member == null) {
                    return;
                }
                int[] values;
                (values = new int[labels.length])[0] = member.maxHp;
                values[1] = member.atk;
                values[2] = member.def;
                values[3] = member.mag;
                values[4] = member.mdef;
                Draw.drawFrame(g, menuImage, menuFrames, menuParts, 48, 120, 160, 0);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                Draw.drawImage(g, portraitImage, 93, 97, 40);
                Draw.drawText(g,
                        new StringBuffer().append(levelUpStats[levelUpIndex][5]).append("\u7ea7 -> ").append(member.level).append("\u7ea7")
                        .toString(), 164, 81, 8256626, 3481714, 1);
                for (int i = 0; i < labels.length; i++) {
                    Draw.drawText(g, labels[i], 40, 117 + i * DialogBox.lineBase, 8256626, 3481714, 3);
                    Draw.drawNumber(g, Assets.fonts[2], 2, Integer.toString(values[i]),
                            45 + labels[i].length() * GameConfig.glyphWidth, 120 + i * DialogBox.lineBase, 0);
                    Draw.drawText(g, "+", 50 + labels[i].length() * GameConfig.glyphWidth + Assets.fonts[2].getWidth() / 2,
                            117 + i * DialogBox.lineBase, 8256626, 3481714, 3);
                    // Gain is the current stat minus the value stored before the level-up.
                    Draw.drawNumber(g, Assets.fonts[0], 0, Integer.toString(values[i] - levelUpStats[levelUpIndex][i]),
                            55 + labels[i].length() * GameConfig.glyphWidth + Assets.fonts[2].getWidth() / 2 + 10,
                            120 + i * DialogBox.lineBase, 0);
                }
            } else if (levelUpTimer < 0) {
                String[] labels = {"\u7269\u7406\u653b\u51fb", "\u6cd5\u672f\u653b\u51fb", "\u521d\u59cb\u6012\u6c14",
                        "\u56de\u5408\u56de\u6012"};
                Draw.drawFrame(g, menuImage, menuFrames, menuParts, 49, 120, 160, 0);
                byte level = canvas.gameEngine.counters[levelUpIds[levelUpIndex]];
                Draw.drawFrame(g, menuImage, menuFrames, menuParts, 49, 120, 160, 0);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                Draw.drawImage(g, portraitImage, 93, 112, 40);
                Draw.drawText(g,
                        new StringBuffer().append(level - 1).append("\u7ea7 -> ").append(level).append("\u7ea7").toString(),
                        164, 81, 8256626, 3481714, 1);
                for (int i = 0; i < labels.length; i++) {
                    Draw.drawText(g, labels[i], 40, 117 + i * DialogBox.lineBase, 8256626, 3481714, 3);
                    Draw.drawNumber(g, Assets.fonts[2], 2,
                            Integer.toString(GameConfig.levelStats[levelUpIds[levelUpIndex] - 8][Math.max(0, level - 1)][i]),
                            45 + labels[i].length() * GameConfig.glyphWidth, 120 + i * DialogBox.lineBase, 0);
                    Draw.drawText(g, "+", 50 + labels[i].length() * GameConfig.glyphWidth + Assets.fonts[0].getWidth() / 2,
                            117 + i * DialogBox.lineBase, 8256626, 3481714, 3);
                    // Pet gains compare this level's row with the previous one; Math.max keeps
                    // level 1 on row 0.
                    Draw.drawNumber(g, Assets.fonts[0], 0,
                            Integer.toString(GameConfig.levelStats[levelUpIds[levelUpIndex] - 8][Math.max(0, level - 1)][i]
                            - GameConfig.levelStats[levelUpIds[levelUpIndex] - 8][Math.max(0, level - 2)][i]),
                            55 + labels[i].length() * GameConfig.glyphWidth + Assets.fonts[0].getWidth() / 2 + 10,
                            120 + i * DialogBox.lineBase, 0);
                }
            }
            // The timer holds at 1 or -1 until nextLevelUp moves on.
            if (levelUpTimer > 1) {
                levelUpTimer--;
                return;
            }
            if (levelUpTimer < -1) {
                levelUpTimer++;
            }
        }
    }

    /**
     * Once the timer holds at 1 or -1, moves to the next queued id and restarts the timer at 10 or
     * -10. After the last id it clears the queue and timer and releases the menu graphics. The
     * portrait is dropped either way so the next one loads.
     */
    public final void nextLevelUp() {
        if (levelUpTimer == 1 || levelUpTimer == -1) {
            if (levelUpIndex < levelUpIds.length - 1 && levelUpIds[Math.min(levelUpIds.length - 1, levelUpIndex + 1)] != -1) {
                levelUpIndex++;
                if (levelUpTimer == 1) {
                    levelUpTimer = 10;
                } else if (levelUpTimer == -1) {
                    levelUpTimer = -10;
                }
            } else {
                levelUpTimer = 0;
                levelUpIndex = 0;
                for (int i = 0; i < levelUpIds.length; i++) {
                    levelUpIds[i] = -1;
                }
                menuFrames = null;
                menuParts = null;
                menuImage = null;
            }
            portraitImage = null;
        }
    }
}
