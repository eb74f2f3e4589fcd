package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game saved from the game menu's system tab, continued from the title, then a new game over
 * that save; in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest extends GameHarness
{
    @BeforeClass
    public static void toNewGame() throws Exception
    {
        playToNewGame();
    }

    @Test
    public void a_continueRestoresWhatTheSaveWrote() throws Exception
    {
        canvas.gameEngine.money = 4321;
        systemItem(1);
        Thread.sleep(300);
        press(-7);
        canvas.gameEngine.money = 0;
        systemItem(4);
        continueFromTheConfirm();
        assertEquals(14, canvas.gameScreen.mapId);
        assertEquals(4321, canvas.gameEngine.money);
    }

    @Test
    public void b_newGameOverASaveAsksThenDeletesIt() throws Exception
    {
        systemItem(4);
        press(-5);
        awaitState(3, 10000);
        select(0);
        press(-5);
        assertEquals("是否要删除旧的存档?", canvas.spriteManager.text);
        Thread.sleep(1000);
        press(-5);
        awaitState(11, 20000);
        assertEquals(-1, ((main.SaveStore) field(canvas.mainMenu, "saveStore")).record(2, null, 1)[0]);
    }
}
