/*
 * Plays three battles in a row on one game started by toMap13, and the NAME_ASCENDING order
 * matters because each test starts where the previous one left the hero. awaitCommand refreshes
 * the shared battle field from the canvas's stageScreen whenever a hero's command is awaited, and
 * the tests read the units and rage from it. attackToTheEnd repeats awaitCommandOrEnd and two fire
 * presses until state 27 (won) or 28 (lost), then waits for the closing message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles on map 13, in name order on one game: the monster that catches the hero, the master's
 * scripted battle (a rage skill, an item), and the bully's battle, which is lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness
{
    /**
     * Reassigned by every awaitCommand, so it always refers to the battle in progress.
     */
    private static SkillTable battle;

    @BeforeClass
    public static void toMap13() throws Exception
    {
        playToNewGame();
        awaitIdle();
        walk(-4, 12);
        await(() -> canvas.gameScreen.mapId == 13 && canvas.state == 11, 20000);
    }

    /** Waits for the command of a hero. */
    private static void awaitCommand() throws InterruptedException
    {
        await(() -> canvas.state == 21 && canvas.spriteManager.text == null, 20000);
        battle = canvas.stageScreen;
    }

    /** Attacks the first enemy until the battle ends in its message. */
    private static void attackToTheEnd() throws InterruptedException
    {
        // The 20-round bound stops a battle that never ends from looping forever; the await after
        // the loop then fails.
        for (int i = 0; i < 20 && canvas.state != 27 && canvas.state != 28; i++)
        {
            awaitCommandOrEnd();
            if (canvas.state == 21)
            {
                press(-5);
                press(-5);
            }
        }
        await(() -> canvas.spriteManager.text != null, 5000);
    }

    private static void awaitCommandOrEnd() throws InterruptedException
    {
        // The second clause accepts the end states even while their message is already on screen.
        await(() -> (canvas.state == 21 || canvas.state == 27 || canvas.state == 28) && canvas.spriteManager.text == null
                || canvas.state == 27 || canvas.state == 28, 20000);
    }

    @Test
    public void a_theMonsterCatchesTheHeroAndIsBeatenByAttacks() throws Exception
    {
        walk(-2, 1);
        walk(-4, 1);
        awaitCommand();
        assertEquals(2, battle.units.length);
        attackToTheEnd();
        assertEquals(27, canvas.state);
        press(-5);
        awaitState(11, 5000);
        assertEquals(2, canvas.gameScreen.party[0].level);
        // Read by reflection from the private array; its first entry must be -1 after the win.
        assertEquals(-1, ((short[]) field(canvas.gameScreen, "monsterData"))[0]);
        await(() -> canvas.gameScreen.levelUpTimer == 1, 5000);
        press(-5);
        awaitIdle();
    }

    @Test
    public void b_theMastersBattleTakesASkillWithRageAndAnItemAndGoesOnWithTheScript() throws Exception
    {
        walk(-4, 7);
        walk(-1, 5);
        press(-5);
        awaitCommand();
        Actor hero = battle.units[0];
        press(-2);
        press(-5);
        press(-5);
        // With too little rage the skill is refused and this message appears.
        assertEquals("怒气不足", canvas.spriteManager.text);
        press(-5);
        press(-7);
        press(-2);
        press(-2);
        press(-5);
        press(-2);
        // Rage before the item: at 40 it would become min(100, 110) = 100, and item 4 must be gone
        // from the bag.
        int rage = hero.mp;
        press(-5);
        assertEquals(-1, Painter.indexOfItem(canvas.gameEngine.lists[0], 4));
        assertEquals(Math.min(100, rage + 70), hero.mp);
        awaitCommand();
        int before = hero.mp;
        press(-2);
        press(-5);
        press(-5);
        // The skill costs 30 rage.
        await(() -> hero.mp == before - 30, 3000);
        attackToTheEnd();
        press(-5);
        awaitState(11, 5000);
        await(() -> "好身手！".equals(canvas.spriteManager.text), 5000);
        press(-5);
    }

    @Test
    public void c_theBullysBattleIsLostAndLeadsToTheTitle() throws Exception
    {
        awaitIdle();
        walk(-2, 7);
        press(-5);
        awaitCommand();
        attackToTheEnd();
        // A lost battle ends in 28 and returns to the title, state 3.
        assertEquals(28, canvas.state);
        press(-5);
        awaitState(3, 10000);
    }
}
