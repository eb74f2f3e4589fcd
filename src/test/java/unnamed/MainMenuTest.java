/*
 * Drives the title menu after the prologue, which setup plays once to leave the canvas in state 3.
 * The five tests then run in name order on that one shared game, so each starts with the menu as
 * the previous test left it. The last test starts a new game and must stay last, because no menu
 * test can follow it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import main.GameConfig;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's items after the first run, while no save exists; they run in name order on one
 * game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameHarness
{
    @BeforeClass
    public static void toTitle() throws Exception
    {
        playPrologueToTitle();
    }

    @Test
    public void a_continueWithoutASaveIsRefused() throws Exception
    {
        select(1);
        // Fire on item 1 with no save must not start anything: the sleep gives a wrongly started
        // load time to move the canvas off state 3 before the check.
        press(-5);
        Thread.sleep(300);
        assertEquals(3, canvas.state);
    }

    @Test
    public void b_soundIsFlippedByLeftAndAppliedByFire() throws Exception
    {
        // The sound setting is read from GameConfig.debugMode. Left flips it at once while the
        // option is being edited, and fire must keep the flipped value and end editing.
        boolean sound = GameConfig.debugMode;
        select(3);
        press(-5);
        press(-3);
        assertEquals(!sound, GameConfig.debugMode);
        press(-5);
        assertEquals(!sound, GameConfig.debugMode);
        assertEquals(Boolean.FALSE, field(canvas.mainMenu, "editingOption"));
    }

    @Test
    public void c_helpShowsItsTextAndTheRightSoftKeyGoesBack() throws Exception
    {
        select(4);
        press(-5);
        assertEquals(5822193, canvas.mainMenu.action);
        assertTrue(canvas.mainMenu.helpLines.length > 1);
        press(-7);
        assertEquals(-1, canvas.mainMenu.action);
    }

    @Test
    public void d_exitShowsTheLogoAndTheRightSoftKeyGoesBack() throws Exception
    {
        select(6);
        press(-5);
        assertEquals(Boolean.TRUE, field(canvas.mainMenu, "showingLogo"));
        press(-7);
        assertEquals(Boolean.FALSE, field(canvas.mainMenu, "showingLogo"));
    }

    @Test
    public void e_newGameWarpsToMap14() throws Exception
    {
        // Item 0 starts the game, and the test waits up to 20 s for state 11 on map 14.
        select(0);
        press(-5);
        awaitState(11, 20000);
        assertEquals(14, canvas.gameScreen.mapId);
    }
}
