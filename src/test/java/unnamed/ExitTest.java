/*
 * From the title, menu item 6 and fire show the exit logo and its confirm, and the left soft key
 * then makes the emulator's current MIDlet no longer the game's instance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import main.GameMIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit: the logo screen with its confirm; the left soft key ends the MIDlet.
 */
public class ExitTest extends GameHarness
{
    @Test
    public void theLeftSoftKeyOnTheExitLogoEndsTheMidlet() throws Exception
    {
        playPrologueToTitle();
        select(6);
        press(-5);
        assertEquals(Boolean.TRUE, field(canvas.mainMenu, "showingLogo"));
        assertSame(GameMIDlet.getInstance(), MIDletBridge.getCurrentMIDlet());
        press(-6);
        // Gives the host time to end the MIDlet before the check.
        Thread.sleep(500);
        assertNotSame(GameMIDlet.getInstance(), MIDletBridge.getCurrentMIDlet());
    }
}
