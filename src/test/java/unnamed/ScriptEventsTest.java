/*
 * Plays the scripted events of maps 14 and 13 on one game started once, running the tests in name
 * order so each begins with the tile, party and money the previous test left. Setup caches the
 * GameCore in game and checks the start tile 3,7. Movement uses walk and tap, and await and
 * awaitState poll for the script's effects. Each talk with the elder, from d through k, is
 * expected to run the next step of his script, so these tests depend on their order. Test m
 * continues from what k saved and refreshes game from the reloaded canvas.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import main.SaveStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The overworld of the data set, played from a new game on map 14 (tile 3,7) in name order on one
 * game: the portal to map 13 and back, the warp tile on map 13, the villager's talk, the elder's
 * script (question and choice, money, an item, experience, the missions, a member, the crane),
 * the save, and the minimap's link between the two maps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptEventsTest extends GameHarness
{
    /**
     * Reassigned in m after the continue, because the test then reads the restored
     * canvas.gameScreen.
     */
    private static GameCore game;

    @BeforeClass
    public static void toNewGame() throws Exception
    {
        playToNewGame();
        game = canvas.gameScreen;
        assertTile(14, 3, 7);
    }

    /** Key 5 on the elder; his script answers. */
    private static void talkToTheElder() throws InterruptedException
    {
        // Waiting for the idle state first lets the fire key reach the elder rather than anything
        // still running.
        awaitIdle();
        press(-5);
    }

    @Test
    public void a_thePortalLeadsToMap13AndBack() throws Exception
    {
        // Eleven steps right from 3,7 reach 14,7. One more tap right crosses the portal, seen as
        // state 20 and then 11 again on map 13 at 1,7.
        walk(-4, 11);
        assertTile(14, 14, 7);
        tap(-4);
        awaitState(20, 2000);
        awaitState(11, 20000);
        assertTile(13, 1, 7);
        // A tap left from 1,7 on map 13 goes back through the same portal to 14,7 on map 14.
        tap(-3);
        awaitState(20, 2000);
        awaitState(11, 20000);
        assertTile(14, 14, 7);
    }

    @Test
    public void b_theWarpTileOfMap13LeadsToTheVillage() throws Exception
    {
        tap(-4);
        awaitState(11, 20000);
        assertTile(13, 1, 7);
        // Five steps right from 1,7 reach the warp tile, and states 19 then 11 end at 3,7 on map
        // 14.
        walk(-4, 5);
        awaitState(19, 3000);
        awaitState(11, 20000);
        assertTile(14, 3, 7);
    }

    @Test
    public void c_theVillagerSaysHisLineWithHisNameAndKeyFivePagesOn() throws Exception
    {
        // The tap left only turns the hero toward the villager, as the next test's 3,6 after one
        // tap up from 3,7 shows. Fire then opens his talk in mode 4.
        tap(-3);
        press(-5);
        assertEquals(4, game.mode);
        assertTrue(canvas.spriteManager.text.startsWith("欢迎来到杏花村。"));
        assertEquals("村民", field(canvas.spriteManager, "speakerName"));
        press(-5);
        assertNotNull("a line of two pages stays after one key", canvas.spriteManager.text);
        // Up to six more presses page through the rest of the line; text becoming null and mode 0
        // mark the talk as over.
        for (int i = 0; i < 6 && canvas.spriteManager.text != null; i++)
        {
            press(-5);
        }
        assertEquals(null, canvas.spriteManager.text);
        assertEquals(0, game.mode);
    }

    @Test
    public void d_theEldersQuestionOffersAChoiceAndLaterEndsTheTalk() throws Exception
    {
        int money = canvas.gameEngine.money;
        tap(-1);
        assertTile(14, 3, 6);
        talkToTheElder();
        assertEquals(1, game.mode);
        assertTrue(canvas.spriteManager.text.startsWith("年轻人，我有几样东西"));
        assertEquals("长老", field(canvas.spriteManager, "speakerName"));
        // Fire pages the question until mode 5 offers the two options, with the cursor starting at
        // 0.
        for (int i = 0; i < 6 && game.mode == 1; i++)
        {
            press(-5);
        }
        assertEquals(5, game.mode);
        assertArrayEquals(new String[] { "收下", "以后再说" }, canvas.spriteManager.options);
        assertEquals(0, canvas.gameEngine.selectedIndex);
        // Down moves the cursor to the second option, so choosing it must leave money unchanged.
        press(-2);
        assertEquals(1, canvas.gameEngine.selectedIndex);
        press(-5);
        awaitIdle();
        assertEquals(money, canvas.gameEngine.money);
    }

    @Test
    public void e_askedAgainTakingTheGiftGivesMoney() throws Exception
    {
        int money = canvas.gameEngine.money;
        talkToTheElder();
        assertTrue(canvas.spriteManager.text.startsWith("年轻人，我有几样东西"));
        for (int i = 0; i < 6 && game.mode == 1; i++)
        {
            press(-5);
        }
        assertEquals(5, game.mode);
        press(-5);
        // This time the first option is chosen, and money must rise by exactly 50 within 3 s.
        await(() -> canvas.gameEngine.money == money + 50, 3000);
    }

    @Test
    public void f_theElderGivesAnItem() throws Exception
    {
        talkToTheElder();
        // The count of item 1 in list 0 must reach 2.
        await(() -> Painter.getItemAmount(canvas.gameEngine.lists[0], 1) == 2, 3000);
    }

    @Test
    public void g_experienceRaisesALevelAndItsPanelClosesOnAKey() throws Exception
    {
        assertEquals(1, canvas.gameEngine.counters[0]);
        talkToTheElder();
        // Waits up to 15 s for levelUpTimer 1, with counters[0] and the leader's level going from
        // 1 to 2. Fire then sets the timer back to 0, which closes the level-up panel.
        await(() -> game.levelUpTimer == 1, 15000);
        assertEquals(2, canvas.gameEngine.counters[0]);
        assertEquals(2, game.party[0].level);
        press(-5);
        assertEquals(0, game.levelUpTimer);
    }

    @Test
    public void h_theMainAndABranchMissionAreUpdated() throws Exception
    {
        talkToTheElder();
        await(() -> canvas.gameEngine.storyIndex == 1, 3000);
        // storyIndex reaching 1 is the main mission, and entry 0 of list 5 reaching 1 is the
        // branch.
        await(() -> Painter.getItemAmount(canvas.gameEngine.lists[5], 0) == 1, 10000);
    }

    @Test
    public void i_aMemberJoinsTheParty() throws Exception
    {
        talkToTheElder();
        // List 6 grows to two rows and the state returns to 11. Row 1 holds id 1, which matches
        // the new member's unitType.
        await(() -> canvas.gameEngine.lists[6].size() == 2 && canvas.state == 11, 5000);
        assertEquals(1, ((int[]) canvas.gameEngine.lists[6].elementAt(1))[0]);
        assertEquals(2, game.party.length);
        assertEquals(1, game.party[1].unitType);
    }

    @Test
    public void i_nineHandsTheLeadToTheNextMemberAndBack() throws Exception
    {
        // This test follows i_aMember by name, so the party has two members. party is null-checked
        // before it is indexed, and key 9 moves unitType 1 to the lead and then back.
        awaitIdle();
        press(57);
        await(() -> canvas.state == 11 && game.party != null && game.party[0].unitType == 1, 3000);
        press(57);
        await(() -> canvas.state == 11 && game.party != null && game.party[0].unitType == 0, 3000);
    }

    @Test
    public void j_theCraneFlightIsUnlockedForKeySeven() throws Exception
    {
        assertEquals(-1, game.formLevel);
        talkToTheElder();
        await(() -> game.formLevel == 0, 3000);
        awaitIdle();
        press(55);
        // Key 7 toggles: the first press sets partyState 2 and speedMode 1, and the second resets
        // both to 0.
        assertEquals(2, GameCore.partyState);
        assertEquals(1, game.speedMode);
        press(55);
        assertEquals(0, GameCore.partyState);
        assertEquals(0, game.speedMode);
    }

    /** Byte 0 of the save header (record 2): the saved map, -1 while nothing is saved. */
    private static byte savedMap()
    {
        SaveStore store = new SaveStore(canvas);
        byte map = store.record(2, null, 1)[0];
        store.record(0, null, 4);
        return map;
    }

    @Test
    public void k_theSavePointSaves() throws Exception
    {
        // Before the elder's save step the header reads -1; once the success text shows, it holds
        // map 14.
        assertEquals(-1, savedMap());
        talkToTheElder();
        await(() -> "游戏保存成功".equals(canvas.spriteManager.text), 3000);
        awaitIdle();
        assertEquals(14, savedMap());
    }

    @Test
    public void l_theMinimapArrowsMoveBetweenMap14AndMap13() throws Exception
    {
        press(48);
        awaitState(10, 2000);
        // The test waits for the transition to begin before reading selectedArea. From 14, right
        // selects 13 and left returns to 14.
        await(() -> canvas.transitioning, 2000);
        assertEquals((byte) 14, field(canvas.shopScreen, "selectedArea"));
        press(-4);
        assertEquals((byte) 13, field(canvas.shopScreen, "selectedArea"));
        press(-3);
        assertEquals((byte) 14, field(canvas.shopScreen, "selectedArea"));
        press(-7);
        awaitState(11, 2000);
    }

    @Test
    public void m_continueRestoresTheGameAsTheSavePointWroteIt() throws Exception
    {
        // Since k saved nothing has moved, so this snapshot matches the save. The one step down
        // then makes the live position differ from the saved one.
        int x = game.followerPos[0][0], y = game.followerPos[0][1];
        int money = canvas.gameEngine.money;
        String items = listText(0) + listText(5) + listText(6);
        short[] elder = (short[]) game.script.mapProgress[14].clone();
        walk(-2, 1);
        systemItem(4);
        continueFromTheConfirm();
        game = canvas.gameScreen;
        // Dividing the saved pixels by 20 gives the tile to expect.
        assertTile(14, x / 20, y / 20);
        assertEquals(money, canvas.gameEngine.money);
        assertEquals(items, listText(0) + listText(5) + listText(6));
        assertEquals(2, canvas.gameEngine.counters[0]);
        assertEquals(1, canvas.gameEngine.storyIndex);
        assertEquals(0, game.formLevel);
        assertEquals(2, game.party.length);
        // The elder's progress entry is awaited for up to 10 s rather than asserted at once.
        await(() -> game.script.mapProgress[14][0] == elder[0], 10000);
    }

    /** The rows {id, count} of an engine list, as text. */
    private static String listText(int list)
    {
        // Each row prints as id:count followed by a space, and a '|' closes the list, so an empty
        // list gives just '|' and concatenated lists stay apart. For example, rows {1,2} and {3,1}
        // give "1:2 3:1 |".
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < canvas.gameEngine.lists[list].size(); i++)
        {
            int[] row = (int[]) canvas.gameEngine.lists[list].elementAt(i);
            text.append(row[0]).append(':').append(row[1]).append(' ');
        }
        return text.append('|').toString();
    }
}
