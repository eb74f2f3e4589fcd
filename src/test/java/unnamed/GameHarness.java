package unnamed;

import main.GameCanvas;
import main.GameMIDlet;

import static org.junit.Assert.assertEquals;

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
}
