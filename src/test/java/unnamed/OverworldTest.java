/*
 * Checks overworld keys on a fresh game at map 14, one game shared by all tests in name order, so
 * each test starts where the last one left the hero. Positions are pixels in followerPos[0], 20
 * pixels to a tile, and settle() waits for a walk to land on a tile boundary before a test reads
 * them. The two tests prefixed a_ run in full-name order, so the step right comes before the
 * blocked step down.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The overworld keys on a new game at map 14, in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OverworldTest extends GameHarness
{
    @BeforeClass
    public static void toNewGame() throws Exception
    {
        playToNewGame();
        // The extra pause lets the new game finish appearing before the first key arrives.
        Thread.sleep(500);
    }

    /** Waits until the hero stands on a whole tile again. */
    private static void settle() throws InterruptedException
    {
        // Polls every 20 ms, at most 100 times (about 2 s), while either coordinate is off a
        // multiple of 20; for example x 47 keeps waiting and x 60 stops. Hitting the cap does not
        // fail the test.
        for (int i = 0; i < 100 && (canvas.gameScreen.followerPos[0][0] % 20 != 0 || canvas.gameScreen.followerPos[0][1] % 20 != 0); i++)
        {
            Thread.sleep(20);
        }
        // After the loop a further 300 ms always passes, whether or not the hero landed.
        Thread.sleep(300);
    }

    @Test
    public void a_theHeroWalksATileAtATime() throws Exception
    {
        settle();
        int x = canvas.gameScreen.followerPos[0][0];
        press(-4);
        settle();
        assertEquals(x + 20, canvas.gameScreen.followerPos[0][0]);
        // The facing is checked as well: 4 after moving right here, and 2 after pressing down in
        // the next test, whether or not that step happened.
        assertEquals(4, GameCore.followerDirs[0][0]);
    }

    @Test
    public void a_walkingIntoTheBlockedCellBelowStopsAndTheCameraFollowsRight() throws Exception
    {
        int y = canvas.gameScreen.followerPos[0][1];
        press(-2);
        settle();
        // The cell below is blocked, so y is unchanged while the facing still turns down.
        assertEquals(y, canvas.gameScreen.followerPos[0][1]);
        assertEquals(2, GameCore.followerDirs[0][0]);
        int camera = canvas.gameScreen.cameraX;
        walk(-4, 4);
        // Four more steps right must lower cameraX, which shifts the view as the hero moves right.
        assertTrue(canvas.gameScreen.cameraX < camera);
    }

    @Test
    public void b_aLoneHeroCannotChangeLeader() throws Exception
    {
        // Key 9 (code 57) with a one-member party must keep state 11 and a party of one.
        press(57);
        Thread.sleep(300);
        assertEquals(11, canvas.state);
        assertEquals(1, canvas.gameScreen.party.length);
    }

    @Test
    public void c_craneFlightNeedsItsUnlock() throws Exception
    {
        // A negative formLevel is the locked case, and key 7 (code 55) must then leave speedMode
        // at 0.
        assertTrue(canvas.gameScreen.formLevel < 0);
        press(55);
        assertEquals(0, canvas.gameScreen.speedMode);
    }

    @Test
    public void d_zeroOpensTheMinimapAndTheRightSoftKeyReturns() throws Exception
    {
        press(48);
        awaitState(10, 5000);
        assertEquals(14, canvas.shopScreen.startArea);
        press(-7);
        awaitState(11, 5000);
    }

    @Test
    public void e_oneAndThreeOpenTheMissionLog() throws Exception
    {
        press(49);
        awaitState(43, 5000);
        press(-4);
        awaitState(44, 5000);
        press(-7);
        awaitState(11, 5000);
        press(51);
        awaitState(44, 5000);
        press(-7);
        awaitState(11, 5000);
    }

    @Test
    public void f_hidingPausesAndZeroResumes() throws Exception
    {
        // a direction held while the canvas is hidden walks no further
        canvas.keyPressed(-3);
        // The left key is left held, and x is sampled 100 ms after hiding and again 800 ms later;
        // the two samples must match.
        canvas.hideNotify();
        Thread.sleep(100);
        int x = canvas.gameScreen.followerPos[0][0];
        Thread.sleep(800);
        assertEquals(x, canvas.gameScreen.followerPos[0][0]);
        canvas.keyReleased(-3);
        // After the release, a right key press while hidden must leave paused set, and key 0 (code
        // 48) clears it with the state still 11.
        press(-4);
        assertTrue((Boolean) field(canvas, "paused"));
        press(48);
        assertEquals(Boolean.FALSE, field(canvas, "paused"));
        assertEquals(11, canvas.state);
    }
}
