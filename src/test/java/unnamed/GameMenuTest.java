package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import main.Assets;
import main.Draw;
import main.GameConfig;
import main.SaveStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game menu, the shopkeeper's shops, the treasure upgrade and the inn, played in name order on
 * one game: a new game takes all the elder's gifts on map 14 (the member who joins, travel money,
 * items 4 and 6, experience up to level 5), then the hero stands at (3,8) facing the shopkeeper
 * at (3,9), whose menu offers the shops of consumables, clothes and shoes and materials, the
 * treasure upgrade and a rest. Each test starts and ends there, on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest extends GameHarness
{
    private static GameCore game;
    private static Draw data;

    /** The shopkeeper's menu. */
    private static final int CONSUMABLES = 0, CLOTHES = 1, MATERIALS = 2, TREASURE = 3, REST = 4;

    @BeforeClass
    public static void toTheShopkeeper() throws Exception
    {
        playToNewGame();
        game = canvas.gameScreen;
        data = canvas.gameEngine;
        awaitIdle();
        tap(-1);
        assertTile(14, 3, 6);
        // each talk to the elder takes his next gift; his question is answered with its first
        // choice, a dialog is paged on, a level-up panel closed
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end && !(data.counters[0] == 5 && idle()))
        {
            if (game.levelUpTimer == 1 || idle() || canvas.state == 11 && (game.mode == 1 || game.mode == 5))
            {
                press(-5);
            }
            else
            {
                Thread.sleep(100);
            }
        }
        assertEquals(5, data.counters[0]);
        assertEquals(0, data.points[0]);
        assertEquals(2, game.party.length);
        walk(-2, 2);
        assertTile(14, 3, 8);
    }

    private static boolean idle()
    {
        return canvas.state == 11 && game.mode == 0 && canvas.spriteManager.text == null && game.levelUpTimer == 0;
    }

    private static int tileX()
    {
        return game.followerPos[0][0] / 20;
    }

    private static int tileY()
    {
        return game.followerPos[0][1] / 20;
    }

    private static String text()
    {
        return canvas.spriteManager.text;
    }

    /** Key 5 until the message has gone. */
    private static void closeMessage() throws InterruptedException
    {
        for (int i = 0; i < 10 && text() != null; i++)
        {
            press(-5);
        }
        assertEquals(null, text());
    }

    /** Key 5 on the shopkeeper, then a line of his menu. */
    private static void askTheShopkeeper(int choice) throws InterruptedException
    {
        awaitIdle();
        press(-5);
        await(() -> game.mode == 5, 3000);
        assertArrayEquals(new String[] { "道具", "装备", "材料", "修炼", "歇息" }, canvas.spriteManager.options);
        for (int i = 0; i < choice; i++)
        {
            press(-2);
        }
        press(-5);
    }

    /** One of his shops, on its buy / sell / leave menu. */
    private static void openShop(int shop) throws InterruptedException
    {
        askTheShopkeeper(shop);
        awaitState(39, 3000);
        await(() -> canvas.transitioning, 2000);
    }

    /** Buy or sell (cursor 0 or 1 of state 39). */
    private static void shopMenu(int row, int state) throws InterruptedException
    {
        for (int i = 0; i < row; i++)
        {
            press(-2);
        }
        press(-5);
        awaitState(state, 2000);
        await(() -> canvas.transitioning, 2000);
    }

    /** In a list of the shop: the slot, then the quantity, then the confirm. */
    private static void trade(int slot, int quantity) throws InterruptedException
    {
        for (int i = 0; i < 20 && data.memberIndex != slot; i++)
        {
            press(-4);
        }
        assertEquals(slot, data.memberIndex);
        press(-5);
        for (int i = 1; i < quantity; i++)
        {
            press(-4);
        }
        assertEquals(quantity, data.tileYBase);
        press(-5);
        press(-5);
    }

    /** Buys from one of the shopkeeper's shops, then leaves to the map. */
    private static void buy(int shop, int slot, int quantity) throws InterruptedException
    {
        openShop(shop);
        shopMenu(0, 40);
        trade(slot, quantity);
        assertEquals("谢谢爷赏脸,购买成功", text());
        closeMessage();
        press(-7);
        awaitState(11, 2000);
    }

    /** The game menu on a tab. */
    private static void openMenu(int tab) throws InterruptedException
    {
        awaitIdle();
        press(-6);
        awaitState(8, 2000);
        await(() -> canvas.transitioning, 2000);
        for (int i = 0; i < 5 && data.menuState != tab; i++)
        {
            press(-4);
        }
        assertEquals(tab, data.menuState);
    }

    private static void closeMenu() throws InterruptedException
    {
        press(-7);
        awaitState(11, 2000);
    }

    /** Down to a row of the current menu screen. */
    private static void row(int row) throws InterruptedException
    {
        for (int i = 0; i < 5 && data.cursor != row; i++)
        {
            press(-2);
        }
        assertEquals(row, data.cursor);
    }

    /** The fight (0) or rest (1) flag of a roster row. */
    private static int flag(int member)
    {
        return ((int[]) data.lists[6].elementAt(member))[1];
    }

    /** Walks along x, then along y. */
    private static void walkTo(int x, int y) throws InterruptedException
    {
        for (int i = 0; i < 20 && tileX() != x; i++)
        {
            tap(tileX() < x ? -4 : -3);
        }
        for (int i = 0; i < 20 && tileY() != y; i++)
        {
            tap(tileY() < y ? -2 : -1);
        }
        assertEquals(x, tileX());
        assertEquals(y, tileY());
    }

    /**
     * The hero, fighting alone, meets the monster of map 13 and beats it in two rounds, after one
     * blow of its own; then back to the shopkeeper.
     */
    private static void getHurtOnMap13() throws InterruptedException
    {
        assertEquals(1, flag(1));
        walkTo(3, 7);
        walk(-4, 12);
        await(() -> game.mapId == 13 && canvas.state == 11, 20000);
        walk(-2, 1);
        if (canvas.state == 11)
        {
            walk(-4, 1);
        }
        for (int i = 0; i < 20 && canvas.state != 27; i++)
        {
            await(() -> canvas.state == 21 && text() == null || canvas.state == 27, 20000);
            if (canvas.state == 21)
            {
                press(-5);
                press(-5);
            }
        }
        assertEquals(27, canvas.state);
        await(() -> text() != null, 5000);
        press(-5);
        awaitState(11, 5000);
        awaitIdle();
        assertTrue(data.points[4] > 0);
        walkTo(1, 7);
        tap(-3);
        await(() -> game.mapId == 14 && canvas.state == 11, 20000);
        walkTo(3, 7);
        tap(-2);
        assertTile(14, 3, 8);
    }

    @Test
    public void a_theTabsSwitchWithLeftAndRightAndTheRightSoftKeyReturnsToTheMap() throws Exception
    {
        openMenu(0);
        for (int tab = 1; tab <= 5; tab++)
        {
            press(-4);
            assertEquals(tab % 5, data.menuState);
        }
        press(-3);
        assertEquals(4, data.menuState);
        press(-3);
        assertEquals(3, data.menuState);
        closeMenu();
        awaitIdle();
    }

    @Test
    public void b_thePartyTabShowsTheMembersTheirStatsAndLetsOneRestButNotAll() throws Exception
    {
        openMenu(0);
        assertEquals(2, data.lists[6].size());
        press(-5);
        assertEquals(5, data.menuState);
        assertEquals(0, data.memberIndex);
        // the hero at level 5 with the treasure at level 1: the stats of Actor.recalc
        Actor hero = game.party[0];
        assertEquals(5, hero.level);
        assertEquals(35 * 6 * 72 / 100 + 112, hero.atk);
        assertEquals(10 * 6 * 66 / 100, hero.def);
        assertEquals(35 * 6 * 36 / 100 + 48, hero.mag);
        assertEquals(10 * 6 * 48 / 100, hero.mdef);
        assertEquals(2, hero.rageRegen);
        press(-4);
        assertEquals(1, data.memberIndex);
        press(-4);
        assertEquals(0, data.memberIndex);
        row(2);
        // the hero rests, then the member may not: one at least fights
        press(-5);
        assertEquals(1, flag(0));
        press(-4);
        press(-5);
        assertEquals("大家都休战，谁去砍怪啊？", text());
        assertEquals(0, flag(1));
        await(() -> text() == null, 5000);
        press(-3);
        press(-5);
        assertEquals(0, flag(0));
        // the member rests, as later battles want it
        press(-4);
        press(-5);
        assertEquals(1, flag(1));
        press(-7);
        assertEquals(0, data.menuState);
        closeMenu();
    }

    @Test
    public void c_theShopBuysWithAQuantityAndAConfirmRefusesWithoutMoneySellsAtAQuarterAndLeaves() throws Exception
    {
        int money = data.money;
        openShop(CONSUMABLES);
        shopMenu(0, 40);
        // slot 5 is item 7, 2000 each
        trade(5, 2);
        assertEquals("谢谢爷赏脸,购买成功", text());
        assertEquals(money - 4000, data.money);
        assertEquals(2, Painter.getItemAmount(data.lists[0], 7));
        closeMessage();
        // slot 4 is item 6, 5000 each: three cost more than is left
        trade(4, 3);
        assertEquals("钱不够快滚,起什么哄", text());
        assertEquals(money - 4000, data.money);
        assertEquals(1, Painter.getItemAmount(data.lists[0], 6));
        closeMessage();
        press(-7);
        awaitState(11, 2000);
        // one of the elder's two item 1 (800) sells for 200
        openShop(CONSUMABLES);
        shopMenu(1, 41);
        trade(Painter.indexOfItem(data.lists[0], 1), 1);
        assertEquals(money - 4000 + 200, data.money);
        assertEquals(1, Painter.getItemAmount(data.lists[0], 1));
        closeMessage();
        press(-7);
        awaitState(11, 2000);
        // and the third line leaves
        openShop(CONSUMABLES);
        row(2);
        press(-5);
        awaitState(11, 2000);
        awaitIdle();
        assertTile(14, 3, 8);
    }

    /** In the equipment list (menu screen 7): down to the row of an item id. */
    private static void pickEquipment(int id) throws InterruptedException
    {
        int row = -1;
        for (int i = 0; i < data.lists[4].size(); i++)
        {
            if (((int[]) data.lists[4].elementAt(i))[0] == id)
            {
                row = i;
            }
        }
        assertTrue(row >= 0);
        row(row);
    }

    @Test
    public void d_aSlotTakesAnOwnedPieceUpToTheLevelAndGivesItBackAndTheStatsFollow() throws Exception
    {
        // clothes 5 (level 1) and 6 (level 8) from the clothes and shoes shop
        buy(CLOTHES, 0, 1);
        buy(CLOTHES, 1, 1);
        Actor hero = game.party[0];
        int def = hero.def;
        // an ornament of crit, which no shop here sells, worn through every rebuild below
        data.equipSlots[3] = 34;
        openMenu(0);
        press(-5);
        row(1);
        press(-5);
        assertEquals(6, data.menuState);
        // clothes: the list is the "none" row and the clothes in the bag
        press(-5);
        assertEquals(7, data.menuState);
        assertEquals(3, data.lists[4].size());
        press(-5);
        assertEquals("无装备可以卸载", text());
        closeMessage();
        pickEquipment(6);
        press(-5);
        assertEquals("级别不够!无法装备", text());
        assertEquals(0, data.equipSlots[1]);
        closeMessage();
        pickEquipment(5);
        press(-5);
        assertEquals(6, data.menuState);
        assertEquals(5, data.equipSlots[1]);
        assertEquals(-1, Painter.indexOfItem(data.lists[2], 5));
        assertEquals(def + GameConfig.bonusStats[5][2], hero.def);
        // the "none" row takes it off again
        press(-5);
        assertEquals(2, data.lists[4].size());
        press(-5);
        assertEquals(0, data.equipSlots[1]);
        assertEquals(1, Painter.getItemAmount(data.lists[2], 5));
        assertEquals(def, hero.def);
        // and it goes on once more, for the rest of the game
        press(-5);
        pickEquipment(5);
        press(-5);
        assertEquals(5, data.equipSlots[1]);
        assertEquals(GameConfig.bonusStats[34][4], hero.critChance);
        data.equipSlots[3] = 0;
        press(-7);
        press(-7);
        assertEquals(0, data.menuState);
        closeMenu();
    }

    /** The tip of the talent under the cursor of the tree. */
    private static String tip() throws Exception
    {
        return ((DialogBox) field(canvas.optionScreen, "messageBox")).text;
    }

    @Test
    public void e_theTalentTreeLearnsWithAPointWhenTheLevelAllowsAndRefusesOtherwise() throws Exception
    {
        openMenu(2);
        assertEquals(0, data.cursor);
        press(-5);
        assertEquals(10, data.menuState);
        assertEquals(0, data.memberIndex);
        // slot 0, an active skill at level 1: its effect and its rage cost
        assertTrue(tip(), tip().startsWith("<6" + GameConfig.skillNames[0][0] + ">: "));
        assertTrue(tip(), tip().contains("消耗怒气<2" + SkillTable.rageCosts[0][0][0] + ">点"));
        int points = data.remainingPoints[0];
        // level 2 needs hero level 1 + 1 * 2, level 3 needs 5: the hero has 5
        for (int level = 2; level <= 3; level++)
        {
            press(-5);
            assertTrue((Boolean) field(canvas.optionScreen, "skillConfirm"));
            press(-5);
            assertEquals(level, data.learnedLevels[0]);
            assertEquals(points - level + 1, data.remainingPoints[0]);
            assertEquals(Assets.skillBase[0] + level * GameConfig.skillCosts[0], data.skillTotals[0]);
        }
        // level 4 needs 7
        press(-5);
        assertEquals("人物级别不足,请练级", text());
        closeMessage();
        assertEquals(3, data.learnedLevels[0]);
        // slot 1 opens at treasure level 2
        press(-2);
        assertEquals(1, data.memberIndex);
        press(-5);
        assertEquals("法宝等级提升到 <62> 级,才能开启此项", text());
        closeMessage();
        assertEquals(0, data.learnedLevels[1]);
        assertEquals(points - 2, data.remainingPoints[0]);
        // leaving the tree writes the talents' values into the stats
        press(-7);
        assertEquals(2, data.menuState);
        assertEquals(GameConfig.skillValues[0][0][2], data.baseStats[GameConfig.skillIds[0]]);
        closeMenu();
    }

    /** The items tab's consumables, on the row of an item. */
    private static void toConsumable(int id) throws InterruptedException
    {
        int slot = Painter.indexOfItem(data.lists[0], id);
        assertTrue(slot >= 0);
        for (int i = 0; i < 20 && data.memberIndex != slot; i++)
        {
            press(-4);
        }
        assertEquals(slot, data.memberIndex);
    }

    /** From the consumables (state 42): an item on a member (menu screen 11). */
    private static void use(int id, int member) throws InterruptedException
    {
        toConsumable(id);
        press(-5);
        awaitState(8, 2000);
        assertEquals(11, data.menuState);
        row(member);
        press(-5);
    }

    /** From menu screen 11 back to the consumables. */
    private static void backToTheBag() throws InterruptedException
    {
        closeMessage();
        press(-7);
        awaitState(42, 2000);
        assertEquals(0, data.memberIndex);
    }

    @Test
    public void f_theItemsTabOpensTheBagUsesPillsAndPointsAndRefusesBattleItemsAndEquipment() throws Exception
    {
        // item 11, the skill point, 2500
        buy(CONSUMABLES, 9, 1);
        openMenu(3);
        // consumables, armour, ornaments, materials
        int[] types = { 0, 4, 4, 1 };
        for (int row = 0; row < 4; row++)
        {
            row(row);
            press(-5);
            awaitState(42, 2000);
            await(() -> canvas.transitioning, 2000);
            assertEquals(types[row], canvas.helpScreen.itemType);
            press(-7);
            awaitState(8, 2000);
            assertEquals(3, data.menuState);
            assertEquals(row, data.cursor);
        }
        // armour in the bag (clothes 6) is put on from the party tab
        row(1);
        press(-5);
        awaitState(42, 2000);
        assertEquals(6, ((int[]) data.lists[4].elementAt(0))[0]);
        press(-5);
        assertEquals("请在\"人物\"菜单下装备", text());
        closeMessage();
        press(-7);
        awaitState(8, 2000);
        row(0);
        press(-5);
        awaitState(42, 2000);
        // a pill of physical attack
        Actor hero = game.party[0];
        int atk = hero.atk, score = GameConfig.scoreBoard[0][0], pills = Painter.getItemAmount(data.lists[0], 7);
        use(7, 0);
        assertEquals("已使用此物品", text());
        assertEquals(score + 2, GameConfig.scoreBoard[0][0]);
        assertEquals(atk + 2, hero.atk);
        assertEquals(pills - 1, Painter.getItemAmount(data.lists[0], 7));
        backToTheBag();
        // the skill point
        int points = data.remainingPoints[0], gained = data.remainingPoints[4];
        use(11, 0);
        assertEquals(points + 1, data.remainingPoints[0]);
        assertEquals(gained + 1, data.remainingPoints[4]);
        assertEquals(-1, Painter.indexOfItem(data.lists[0], 11));
        backToTheBag();
        // rage is for battles: the bag sends it to no member
        toConsumable(4);
        press(-5);
        assertEquals("请在\"人物\"菜单下装备", text());
        assertEquals(42, canvas.state);
        closeMessage();
        // a member at full health eats nothing
        int food = Painter.getItemAmount(data.lists[0], 0);
        use(0, 1);
        assertEquals("吃不了了,别喂了!", text());
        assertEquals(food, Painter.getItemAmount(data.lists[0], 0));
        backToTheBag();
        // the last unit of the only item: fire once more says it is gone, in the empty bag
        java.util.Vector bag = (java.util.Vector) data.lists[0].clone();
        data.lists[0].removeAllElements();
        data.lists[0].addElement(new int[] { 7, 1 });
        use(7, 0);
        closeMessage();
        press(-5);
        awaitState(42, 2000);
        assertEquals("此道具已经吃光了", text());
        closeMessage();
        press(-7);
        awaitState(8, 2000);
        // one more bought and used up: the back key, too, returns to the empty bag
        data.lists[0].addElement(new int[] { 7, 1 });
        press(-5);
        awaitState(42, 2000);
        use(7, 0);
        closeMessage();
        press(-7);
        awaitState(42, 2000);
        assertEquals(0, data.lists[0].size());
        for (int i = 0; i < bag.size(); i++)
        {
            data.lists[0].addElement(bag.elementAt(i));
        }
        press(-7);
        awaitState(8, 2000);
        closeMenu();
    }

    @Test
    public void g_aHurtMemberIsHealedByAnItem() throws Exception
    {
        getHurtOnMap13();
        Actor hero = game.party[0];
        assertTrue(hero.hp < hero.maxHp);
        int food = Painter.getItemAmount(data.lists[0], 0);
        openMenu(3);
        row(0);
        press(-5);
        awaitState(42, 2000);
        use(0, 0);
        await(() -> canvas.optionScreen.phase == 0, 5000);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(-1, data.points[4]);
        assertEquals(food - 1, Painter.getItemAmount(data.lists[0], 0));
        press(-7);
        awaitState(42, 2000);
        press(-7);
        awaitState(8, 2000);
        closeMenu();
    }

    /** The saved header: map, hero tile, money. */
    private static byte[] savedHeader()
    {
        SaveStore store = new SaveStore(canvas);
        byte[] header = store.record(2, null, 1);
        store.record(0, null, 4);
        return header;
    }

    @Test
    public void h_theInnAsksHealsEveryoneThenOffersTheSave() throws Exception
    {
        getHurtOnMap13();
        askTheShopkeeper(REST);
        await(() -> canvas.state == 12 && "您是否要回复体力吗?".equals(text()) && Painter.textReady, 3000);
        press(-5);
        await(() -> "酒不足饭不饱该干正事了".equals(text()), 3000);
        for (int i = 0; i < 4; i++)
        {
            assertEquals(-1, data.points[4 + i]);
        }
        for (int i = 0; i < game.party.length; i++)
        {
            assertEquals(game.party[i].maxHp, game.party[i].hp);
        }
        await(() -> canvas.state == 13 && "要保存游戏吗?".equals(text()) && Painter.textReady, 8000);
        press(-5);
        await(() -> canvas.state == 11 && text() != null && text().startsWith("已经记录在"), 3000);
        awaitIdle();
        byte[] header = savedHeader();
        assertEquals(14, header[0]);
        assertEquals(3, header[1]);
        assertEquals(8, header[2]);
        assertEquals(data.money, (header[20] & 0xff) << 24 | (header[21] & 0xff) << 16 | (header[22] & 0xff) << 8 | header[23] & 0xff);
        // asked again, the right soft key turns down the rest, then the save
        askTheShopkeeper(REST);
        await(() -> canvas.state == 12 && "您是否要回复体力吗?".equals(text()) && Painter.textReady, 3000);
        press(-7);
        await(() -> canvas.state == 13 && "您是否要存盘吗?".equals(text()) && Painter.textReady, 3000);
        press(-7);
        awaitIdle();
        assertTile(14, 3, 8);
    }

    @Test
    public void i_theTreasureUpgradeNeedsItsMaterialsThenRaisesTheTreasureWithItsPanel() throws Exception
    {
        askTheShopkeeper(TREASURE);
        await(() -> text() != null && text().contains("本次法宝升级需要"), 3000);
        assertTrue(text(), text().endsWith(">共<2" + GameConfig.spawnTable[0][0][1] + "个"));
        await(() -> "很遗憾您材料不足".equals(text()), 5000);
        awaitIdle();
        assertEquals(1, data.counters[8]);
        // spawnTable[0][0]: ten of material 0, 300 each
        buy(MATERIALS, GameConfig.spawnTable[0][0][0], GameConfig.spawnTable[0][0][1]);
        assertEquals(10, Painter.getItemAmount(data.lists[1], 0));
        askTheShopkeeper(TREASURE);
        await(() -> game.levelUpTimer < 0, 8000);
        assertEquals(2, data.counters[8]);
        assertEquals(2, data.counters[12]);
        assertEquals(2, game.party[0].rank);
        assertEquals(-1, Painter.indexOfItem(data.lists[1], 0));
        await(() -> game.levelUpTimer == -1, 3000);
        assertTrue(field(game, "portraitImage") != null);
        press(-5);
        assertEquals(0, game.levelUpTimer);
        awaitIdle();
    }

    @Test
    public void j_theTreasureAtLevel3OpensTalentsThatStillWaitForTheirPrerequisite() throws Exception
    {
        // spawnTable[0][1]: twenty of material 0
        buy(MATERIALS, GameConfig.spawnTable[0][1][0], GameConfig.spawnTable[0][1][1]);
        askTheShopkeeper(TREASURE);
        await(() -> game.levelUpTimer < 0, 8000);
        assertEquals(3, data.counters[8]);
        await(() -> game.levelUpTimer == -1, 3000);
        press(-5);
        openMenu(2);
        press(-5);
        assertEquals(10, data.menuState);
        // down, down, right: slot 4, which opens at treasure level 3 and wants slot 0 at level 5
        press(-2);
        press(-2);
        press(-4);
        assertEquals(4, data.memberIndex);
        press(-5);
        assertEquals("<4" + GameConfig.skillNames[0][0] + ">需要<45>级,才能开启此项", text());
        closeMessage();
        assertEquals(0, data.learnedLevels[4]);
        press(-7);
        closeMenu();
    }

    @Test
    public void k_theSystemTabContinuesTogglesTheMusicShowsTheHelpAndAsksBeforeTheTitle() throws Exception
    {
        openMenu(4);
        press(-5);
        awaitState(11, 2000);
        openMenu(4);
        row(2);
        boolean sound = GameConfig.debugMode;
        press(-5);
        assertEquals(!sound, GameConfig.debugMode);
        press(-5);
        assertEquals(sound, GameConfig.debugMode);
        // the help pages of the title's viewer, then back to the tab
        row(3);
        press(-5);
        assertEquals(3, canvas.state);
        assertEquals(canvas.mainMenu, canvas.currentScreen);
        assertEquals(5822194, canvas.mainMenu.action);
        assertTrue(canvas.mainMenu.pageCount >= 1);
        press(-7);
        assertEquals(8, canvas.state);
        assertEquals(canvas.optionScreen, canvas.currentScreen);
        assertEquals(-1, canvas.mainMenu.action);
        assertEquals(4, data.menuState);
        // back to the title asks first; the right soft key keeps the game
        row(4);
        press(-5);
        assertTrue((Boolean) field(canvas.optionScreen, "exitConfirm"));
        press(-7);
        assertEquals(false, field(canvas.optionScreen, "exitConfirm"));
        assertEquals(8, canvas.state);
        closeMenu();
    }

    @Test
    public void l_theTasksTabOpensTheMissionLogAndTheMinimapAndBothReturn() throws Exception
    {
        openMenu(1);
        press(-5);
        awaitState(43, 2000);
        assertEquals(0, canvas.rankScreen.variant);
        await(() -> canvas.transitioning, 2000);
        press(-7);
        awaitState(8, 2000);
        assertEquals(1, data.menuState);
        row(1);
        press(-5);
        awaitState(10, 2000);
        assertEquals(0, canvas.shopScreen.mode);
        await(() -> canvas.transitioning, 2000);
        press(-7);
        awaitState(8, 2000);
        assertEquals(1, data.menuState);
        assertEquals(1, data.cursor);
        closeMenu();
    }

    /** The rows {id, count} of an engine list, as text. */
    private static String listText(int list)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < data.lists[list].size(); i++)
        {
            int[] row = (int[]) data.lists[list].elementAt(i);
            text.append(row[0]).append(':').append(row[1]).append(' ');
        }
        return text.toString();
    }

    @Test
    public void m_continueBringsBackTheSavedTalentsEquipmentItemsLevelsAndMoney() throws Exception
    {
        // the game saved from the system tab
        openMenu(4);
        row(1);
        press(-5);
        assertEquals("游戏保存完毕!", text());
        await(() -> text() == null, 6000);
        closeMenu();
        byte[] learned = data.learnedLevels.clone(), points = data.remainingPoints.clone();
        byte[] equipment = data.equipSlots.clone(), counters = data.counters.clone(), steps = data.skillTotals.clone();
        short[] talentStats = data.baseStats.clone();
        String items = listText(0) + '|' + listText(1) + '|' + listText(2);
        int money = data.money;
        assertEquals(3, counters[8]);
        // played on without saving: an item bought, the clothes off, a talent of the member
        buy(CONSUMABLES, 0, 1);
        openMenu(0);
        press(-5);
        row(1);
        press(-5);
        press(-5);
        press(-5);
        assertEquals(0, data.equipSlots[1]);
        press(-7);
        press(-7);
        for (int i = 0; i < 2; i++)
        {
            press(-4);
        }
        row(1);
        press(-5);
        press(-5);
        press(-5);
        assertEquals(2, data.learnedLevels[15]);
        press(-7);
        assertTrue(data.baseStats[28 + GameConfig.skillIds[15]] != talentStats[28 + GameConfig.skillIds[15]]);
        // then back to the title and continue
        for (int i = 0; i < 2; i++)
        {
            press(-4);
        }
        row(4);
        press(-5);
        continueFromTheConfirm();
        game = canvas.gameScreen;
        assertTile(14, 3, 8);
        assertArrayEquals(learned, data.learnedLevels);
        assertArrayEquals(points, data.remainingPoints);
        assertArrayEquals(steps, data.skillTotals);
        assertArrayEquals(talentStats, data.baseStats);
        assertArrayEquals(equipment, data.equipSlots);
        assertArrayEquals(counters, data.counters);
        assertEquals(items, listText(0) + '|' + listText(1) + '|' + listText(2));
        assertEquals(money, data.money);
        assertEquals(5, game.party[0].level);
        assertEquals(3, game.party[0].rank);
    }
}
