/*
 * Chooses the quit entry (index 6) twice: the first time it answers no on confirm screen 101, and
 * the second time yes, which leads to exit screen 17 and the MIDlet being destroyed.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出游戏 asks first; yes shows the exit screen and destroys the MIDlet. */
public class QuitTest {

    @Test
    public void quitAsksThenExits() throws Exception {
        GameHarness.toMenu();
        GameCanvas.menuIndex = 6;
        GameHarness.press(-5);
        assertEquals(101, GameCanvas.currentState);
        GameHarness.press(-7);
        assertEquals("no goes back", 2, GameCanvas.currentState);

        GameCanvas.menuIndex = 6;
        GameHarness.press(-5);
        GameHarness.press(-6);
        assertEquals(17, GameCanvas.currentState);
        assertTrue(MIDletBridge.getMIDletAccess(GMIDlet.instance) != null);
        // The MIDlet is destroyed after the exit screen has shown for some frames, so twelve
        // frames are run before the check.
        GameHarness.frames(12);
        assertTrue("MIDlet destroyed", MIDletBridge.getMIDletContext(GMIDlet.instance) == null
                || MIDletBridge.getMIDletContext(GMIDlet.instance).getMIDletAccess() == null);
    }
}
