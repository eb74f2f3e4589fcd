package unnamed;

import main.GameCanvas;
import main.GameMIDlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test class in MicroEmulator's headless host, with an empty record
 * store held in memory, and drives it with keys as the emulator sends them.
 */
public abstract class GameHarness
{
    protected static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception
    {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "main.GameMIDlet" });
        canvas = GameMIDlet.getInstance().mainLogic;
    }

    /** Presses and releases one key, then lets the game loop see it. */
    protected static void press(int key) throws InterruptedException
    {
        canvas.keyPressed(key);
        Thread.sleep(200);
        canvas.keyReleased(key);
        Thread.sleep(100);
    }

    /** Waits up to the time bound for the state, and fails when it does not come. */
    protected static void awaitState(int state, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (canvas.state != state && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        assertEquals(state, canvas.state);
    }

    /** From the start on an empty store: yes to sound, the prologue, then the title's menu. */
    protected static void playPrologueToTitle() throws InterruptedException
    {
        awaitState(46, 10000);
        // while the host starts the MIDlet it may hide the canvas once more; the start screen
        // ignores that, any later screen pauses the game
        Thread.sleep(1500);
        press(-6);
        awaitState(11, 20000);
        for (int i = 0; i < 30 && canvas.state != 3; i++)
        {
            press(-5);
        }
        awaitState(3, 20000);
        for (int i = 0; i < 500 && canvas.mainMenu.loadStep < 19; i++)
        {
            Thread.sleep(20);
        }
    }

    /** On to a new game from the title: the village map 14, walking. */
    protected static void playToNewGame() throws InterruptedException
    {
        playPrologueToTitle();
        select(0);
        press(-5);
        awaitState(11, 20000);
    }

    /** The game menu's system tab: cursor row, then fire. */
    protected static void systemItem(int row) throws InterruptedException
    {
        while (canvas.state != 8)
        {
            press(-6);
        }
        while (canvas.gameEngine.menuState != 4)
        {
            press(-3);
        }
        while (canvas.gameEngine.cursor != row)
        {
            press(-2);
        }
        press(-5);
    }

    /** From the back-to-title confirm of the system tab: yes, then continue from the title. */
    protected static void continueFromTheConfirm() throws InterruptedException
    {
        press(-5);
        awaitState(3, 10000);
        select(1);
        press(-5);
        awaitState(11, 20000);
    }

    /** The hero's map and tile. */
    protected static void assertTile(int map, int x, int y)
    {
        assertEquals(map, canvas.gameScreen.mapId);
        assertEquals(x, canvas.gameScreen.followerPos[0][0] / 20);
        assertEquals(y, canvas.gameScreen.followerPos[0][1] / 20);
    }

    /** Moves the main menu's highlight to the item with this index. */
    protected static void select(int item) throws InterruptedException
    {
        for (int i = 0; i < 10 && canvas.gameEngine.selection != item; i++)
        {
            press(-4);
        }
        assertEquals(item, canvas.gameEngine.selection);
    }

    /**
     * Taps a direction key on the map: holds it until the hero turns, moves or leaves the map (at
     * most a second), then waits for the step to end, so one tap walks at most one tile.
     */
    protected static void tap(int key) throws InterruptedException
    {
        GameCore game = canvas.gameScreen;
        int x = game.followerPos[0][0], y = game.followerPos[0][1], dir = GameCore.followerDirs[0][0];
        canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 1000;
        while (canvas.state == 11 && game.followerPos[0][0] == x && game.followerPos[0][1] == y
                && GameCore.followerDirs[0][0] == dir && System.currentTimeMillis() < end)
        {
            Thread.sleep(5);
        }
        canvas.keyReleased(key);
        end = System.currentTimeMillis() + 2000;
        while (canvas.state == 11 && game.stepCounter < game.stepFrames && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }

    /** A private field of the game, read for a test's assertion. */
    protected static Object field(Object owner, String name) throws Exception
    {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    protected static void await(BooleanSupplier done, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Walking again: no dialog, no script wait, no level-up panel. */
    protected static void awaitIdle() throws InterruptedException
    {
        await(() -> canvas.state == 11 && canvas.gameScreen.mode == 0 && canvas.spriteManager.text == null
                && canvas.gameScreen.levelUpTimer == 0, 15000);
    }

    protected static void walk(int key, int tiles) throws InterruptedException
    {
        for (int i = 0; i < tiles; i++)
        {
            tap(key);
        }
    }

}
