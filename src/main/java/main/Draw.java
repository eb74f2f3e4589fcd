package main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.Painter;

/**
 * The engine that GameCanvas holds as gameEngine: the state a game starts from and that a save
 * keeps, the cursors the screens share, and the loaders of shared images and sprites. It extends
 * Painter, so GameCore, DialogBox and Actor reach the static helpers as Draw.x.
 */
public class Draw extends Painter
{
    private GameCanvas canvas;
    private int mode;

    // ------------------------------------------------------------ the game state that a save keeps
    /**
     * [0] consumables, [1] materials, [2] equipment bag, [3] unused, [4] equipment filtered for a
     * screen, [5] branch missions {id, progress}, [6] the party {member id, 0 fights / 1 rests};
     * rows are int[]. The array is never replaced, so the screens' names for it are the same array.
     */
    public final Vector[] lists = new Vector[7];
    public final Vector[] itemLists = lists, branchLists = lists, containers = lists;
    /** The battle roster {unit id, 1, 2, level, 4}: the party first, then the enemies. */
    public final Vector enemies = new Vector();
    public int money;
    /** The main mission's stage. */
    public byte storyIndex;
    /** [id] member level, [4 + id] its copy, [8 + id] treasure level, [12 + id] its copy. */
    public byte[] counters = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    /** [id] experience, [4 + id] HP (-1 full), [8 + id] crit bonus for one battle, [12 + id] range. */
    public short[] points = { 0, 0, 0, 0, -1, -1, -1, -1, 0, 0, 0, 0, 1, 1, 1, 1 };
    /** Talent levels, member * 15 + slot. */
    public byte[] learnedLevels = new byte[60];
    /** Stat modifiers from the talents, member * 28 + stat. */
    public short[] baseStats = new short[112];
    /** 4 per member: treasure, clothes, shoes, ornament; the last byte keeps GameCore.formLevel. */
    public byte[] equipSlots = new byte[17];
    /** [id] free talent points, [4 + id] points gained in all. */
    public byte[] remainingPoints = new byte[8];
    /** The member level that the next point of each talent needs, member * 15 + slot. */
    public byte[] skillTotals = new byte[60];

    // ------------------------------------------------------------ cursors of the screens
    public byte cursor;
    public short memberIndex;
    public byte menuState;
    public byte savedState;
    public short savedMember;
    public byte savedCursor;
    public int subState;
    public short listScroll;
    public short selectedIndex;
    public byte selection;
    public int tileYBase;
    public int frameCounter;
    public int loadPhase;
    /** The number of load phases the progress bar counts to. */
    public int loadPhaseCount;

    // ------------------------------------------------------------ loaded images and sprites
    /** The current screen's images; [0] is the menu sheet on the menu screens. */
    public Image[] images;
    /** Cells and frames of the menu sheet /img/ui/menu.kng. */
    public short[][] frameWidth;
    public short[][][] frameHeight;
    /** The dialog sheet, loaded once by init. */
    public Image sheet;
    public short[][] sprites;
    public short[][][] frames;
    public short[][][] animSet;
    /** The popup animation's state. */
    public short[] offsets = new short[3];
    /** The soft-key labels: [0] confirm, [1] back. */
    public Image[] sysButton;
    public Image hintImage;
    public Image[] cgImages;
    public Image[] geniusImages;
    public Image[] mapRows;
    public Image[] missionImages;
    /** The monster that walks the map. */
    public Image spriteSheet;
    public short[][] spriteFrames;
    public short[][][] spriteAttrs;
    /** Sprites by character kind, filled by loadCharacter. */
    public Image[] charImages = new Image[65];
    public short[][][] charFrames = new short[65][][];
    public short[][][][] charParts = new short[65][][][], charAnims = new short[65][][][];
    /** Animation state of each party member. */
    public short[][] memberAnims;
    private short[][] actorStates;

    public Draw(GameCanvas canvas)
    {
        this.canvas = canvas;
        for (int i = 0; i < lists.length; i++)
        {
            lists[i] = new Vector();
        }
        for (int m = 0; m < 4; m++)
        {
            learnedLevels[m * 15] = 1;
            equipSlots[m << 2] = (byte) (m + 1);
        }
        for (int i = 0; i < skillTotals.length; i++)
        {
            skillTotals[i] = (byte) (Assets.skillBase[i] + learnedLevels[i] * GameConfig.skillCosts[i % 15]);
        }
    }

    /** Resets the shared cursors of the static helpers. */
    public static void resetCursors()
    {
        readPos = statePos = 0;
        textReady = false;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /** Loads the dialog sheet, the title pieces and the speakers' portraits. */
    public void init()
    {
        byte[] data = readResource("/img/ui/dialog.data");
        readPos = 0;
        sprites = readFrames(data);
        frames = readParts(data);
        animSet = readParts(data);
        sheet = loader.loadImage("/img/ui/dialog.kng");
        Assets.titleImages = loader.loadImages("/img/title/", 4);
        Assets.portraits = loader.loadImages("/img/gamemenu/", 4);
    }

    /** The soft-key labels: m 0 both, 1 confirm only, 2 back only. */
    public void drawOverlay(Graphics g, int m)
    {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (sysButton == null)
        {
            return;
        }
        if (m != 2)
        {
            drawImage(g, sysButton[0], 5, GameConfig.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (m != 1)
        {
            drawImage(g, sysButton[1], GameConfig.screenWidth - 5, GameConfig.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** Reads the cells and frames of the menu sheet, which the caller has loaded into images[0]. */
    public void loadMenuFrames()
    {
        byte[] data = readResource("/img/ui/menu.data");
        readPos = 0;
        frameWidth = readFrames(data);
        frameHeight = readParts(data);
    }

    /** Frees what a menu screen loaded, on the way back to the map or the title. */
    public void resetMenu()
    {
        images = null;
        frameWidth = null;
        frameHeight = null;
        geniusImages = null;
        System.gc();
    }

    /**
     * The data file /date/name_index: a map's event scripts, or one of the packs cut by map (0 map
     * objects, 1 NPC names, 2 dialog lines).
     */
    public byte[] readPack(String name, int index)
    {
        return readResource("/date/" + name + "_" + index);
    }

    /** Loads the sprite of a character kind from /folder/kind.data and .kng, unless it is loaded. */
    public void loadCharacter(int kind, String folder)
    {
        if (charImages[kind] == null)
        {
            byte[] data = readResource("/" + folder + "/" + kind + ".data");
            readPos = 0;
            charFrames[kind] = readFrames(data);
            charParts[kind] = readParts(data);
            charAnims[kind] = readParts(data);
            charImages[kind] = loader.loadImage("/" + folder + "/" + kind + ".kng");
        }
    }

    public void prepareParty(Vector roster)
    {
        memberAnims = new short[roster.size()][3];
        for (int i = 0; i < memberAnims.length; i++)
        {
            Assets.initAnim(memberAnims[i], charAnims[((int[]) roster.elementAt(i))[0]][0], 0);
        }
    }

    /** The party member in row i of the roster, with its level, treasure level, experience and stats. */
    public Actor createMember(int i, Vector roster)
    {
        int id = ((int[]) roster.elementAt(i))[0];
        Actor member = new Actor();
        member.setGraphics(charImages[id], charFrames[id], charParts[id], charAnims[id]);
        member.animState = memberAnims[i];
        member.unitType = id;
        member.level = counters[id];
        member.rank = counters[8 + id];
        member.exp = points[id];
        member.recalc(baseStats, points, equipSlots);
        return member;
    }

    /** Starts the animation of each row of a map object table: kind [2], animation [7], facing [3]. */
    public void prepareActors(byte[][] table)
    {
        actorStates = new short[table.length][3];
        for (int i = 0; i < table.length; i++)
        {
            Assets.initAnim(actorStates[i], charAnims[table[i][2]][table[i][7]], table[i][3]);
        }
    }

    /** The actor of row i, drawn still (column 6 = 0) or animated. */
    public Actor createActor(int i, byte[][] table)
    {
        byte[] row = table[i];
        Actor actor = new Actor();
        actor.setGraphics(charImages[row[2]], charFrames[row[2]], charParts[row[2]], charAnims[row[2]]);
        actor.animState = actorStates[i];
        actor.setAnimSet(row[7]);
        actor.phase = row[6];
        return actor;
    }

    /** Drops the sprite cache and the prepared states once the actors hold what they need. */
    public void rebuild()
    {
        for (int k = 0; k < charImages.length; k++)
        {
            charImages[k] = null;
            charFrames[k] = null;
            charParts[k] = null;
            charAnims[k] = null;
        }
        actorStates = null;
        System.gc();
    }

    /** The monster that walks the map, loaded once. */
    public void initResources()
    {
        if (spriteSheet == null)
        {
            byte[] data = readResource("/mon/map.data");
            readPos = 0;
            spriteFrames = readFrames(data);
            spriteAttrs = readParts(data);
            spriteSheet = loader.loadImage("/mon/map.kng");
        }
    }

    /** A loaded game opens the menu on its first page. */
    public void initMenus()
    {
        menuState = cursor = savedState = savedCursor = 0;
        memberIndex = savedMember = listScroll = 0;
        subState = 0;
    }

    /** No battle is pending while a game loads. */
    public void initBattleData()
    {
        enemies.removeAllElements();
    }
}
