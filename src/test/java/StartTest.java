/*
 * Starts the MIDlet and reads the state sequence GameHarness recorded. The sequence must begin -4,
 * -3, -1 and stop at state 32 with one of loadingTips shown. -7 then leads to menu state 2 with
 * entry 1 selected.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet starts through both splashes and the loading screen into the story intro, then the menu. */
public class StartTest {

    @Test
    public void startShowsSplashesLoadingTipThenStoryIntroBeforeMenu() throws Exception {
        GameHarness.start();
        String seen = GameHarness.states.toString();
        assertTrue(seen, seen.startsWith("[-4, -3, -1"));
        assertEquals(32, GameCanvas.currentState);
        assertNotNull(GameCanvas.loadingTips);
        boolean tip = false;
        for (int i = 0; i < GameCanvas.loadingTips.length; i++) {
            // Counts as a match if the shown hint equals any one of the tips.
            tip |= GameCanvas.loadingTips[i].equals(GameHarness.canvas.hintInfo);
        }
        assertTrue("loading screen shows a tip", tip);
        GameHarness.press(-7);
        GameHarness.until(2);
        assertEquals(2, GameCanvas.currentState);
        assertEquals("开始游戏 is selected", 1, GameCanvas.menuIndex);
    }
}
