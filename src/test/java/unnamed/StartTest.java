package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import main.GameConfig;

import org.junit.Test;

/**
 * The start: the sound prompt, the loading bar, the first-run prologue on map 10 and the title.
 */
public class StartTest extends GameHarness
{
    @Test
    public void firstRunPlaysThePrologueThenShowsTheTitle() throws Exception
    {
        awaitState(46, 10000);
        Thread.sleep(1500);
        press(-6);
        awaitState(11, 20000);
        assertEquals(10, canvas.gameScreen.mapId);
        assertTrue(GameConfig.debugMode);
        for (int i = 0; i < 30 && canvas.state == 11; i++)
        {
            press(-5);
        }
        awaitState(3, 20000);
    }
}
