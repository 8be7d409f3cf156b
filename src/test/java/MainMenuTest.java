/*
 * Checks the main menu's seven-entry cycle, the scrolling help and about pages, the homepage and
 * download requests, the more-games page, and pausing. Every test goes through GameHarness, which
 * stops the game's own loop so that each key press runs exactly one frame. URLs are read from the
 * requests GameHarness records from platformRequest. The pause test briefly runs GMIDlet's real
 * loop on its own thread and stops it again before going on.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Main menu, help/about, more games, pause. */
public class MainMenuTest {

    /**
     * Only start() is called here, since each test calls toMenu at the points it needs.
     */
    @Before
    public void startGame() throws Exception {
        GameHarness.start();
    }

    @Test
    public void menuCyclesItsSevenEntriesAndOpensHelpAboutAndHomepage() throws Exception {
        GameHarness.toMenu();
        GameCanvas.menuIndex = 0;
        // Seven right presses from entry 0 come back to 0, so the menu has seven entries; one left
        // from 0 then wraps to 6.
        for (int i = 0; i < 7; i++) {
            GameHarness.press(-4);
        }
        assertEquals(0, GameCanvas.menuIndex);
        GameHarness.press(-3);
        assertEquals(6, GameCanvas.menuIndex);

        // Pairs of menu index and the screen it opens: index 2 opens screen 5 and index 3 opens
        // screen 6. The loop steps by two to take one pair at a time.
        int[] pages = {2, 5, 3, 6};
        for (int p = 0; p < pages.length; p += 2) {
            GameHarness.toMenu();
            GameCanvas.menuIndex = pages[p];
            GameHarness.press(-5);
            assertEquals(pages[p + 1], GameCanvas.currentState);
            GameUi.scrollOffset = 0;
            // Down is held rather than pressed, so the page scrolls on each of the 40 frames until
            // scrollEnd marks the bottom.
            GameHarness.canvas.keyPressed(-2);
            GameHarness.frames(40);
            GameHarness.canvas.keyReleased(-2);
            assertTrue("page scrolls down", GameUi.scrollOffset > 0);
            assertTrue(GameUi.scrollEnd);
            GameHarness.press(-7);
            assertEquals(2, GameCanvas.currentState);
        }
        assertEquals("游戏帮助 shows the <help block", "方向键：上下左右移动", GameUi.helpLines[0]);
        assertEquals("游戏关于 shows the <about block", "绿领巾侠", GameUi.aboutLines[0]);

        // The last -7 left the menu on screen 2; entry 4 sends the homepage URL to
        // platformRequest.
        GameCanvas.menuIndex = 4;
        GameHarness.press(-5);
        assertEquals("http://localhost/lljx/", GameHarness.requests.lastElement());
    }

    @Test
    public void moreGamesCyclesTitlesDownloadsAndReturns() throws Exception {
        GameHarness.toMenu();
        GameCanvas.menuIndex = 5;
        GameHarness.press(-5);
        GameHarness.until(115);
        assertEquals(115, GameCanvas.currentState);
        assertNotNull(SpriteRenderer.getImage(7, 3));
        assertNull("menu images released", SpriteRenderer.getImage(8, 0));
        int titles = GameCanvas.menuTitles.length;
        assertEquals(titles, GameCanvas.menuDescriptions.length);
        GameHarness.press(-4);
        assertEquals(1, GameCanvas.menuIndex);
        // Title 1 downloads from ".../download/2", so the URL number is the index plus one.
        GameHarness.press(-6);
        assertEquals("http://localhost/lljx/download/2", GameHarness.requests.lastElement());
        GameHarness.press(-4);
        // One right from index 1 wraps to 0, so this list has two titles.
        assertEquals("wraps to the first title", 0, GameCanvas.menuIndex);
        GameHarness.press(-3);
        assertEquals(titles - 1, GameCanvas.menuIndex);
        GameHarness.press(-7);
        GameHarness.until(2);
        assertEquals(2, GameCanvas.currentState);
        assertNotNull(SpriteRenderer.getImage(8, 0));
        // the right soft key on the menu opens the same page
        GameHarness.press(-7);
        GameHarness.until(115);
        assertEquals(115, GameCanvas.currentState);
    }

    @Test
    public void pausedMidletRunsNoFramesAndHiddenThenShownPausesUntilRightSoftKey() throws Exception {
        GameHarness.toMenu();
        GMIDlet.instance.pauseApp();
        // running is set back to true because the harness cleared it; without that, the
        // hand-started loop would exit at once.
        GMIDlet.running = true;
        Thread loop = new Thread(GMIDlet.instance);
        loop.start();
        int frames = GMIDlet.frameCount;
        Thread.sleep(300);
        assertEquals("no frame while the MIDlet is paused", frames, GMIDlet.frameCount);
        GMIDlet.instance.startApp();
        Thread.sleep(300);
        // The loop is stopped and joined so the harness alone runs frames again.
        GMIDlet.running = false;
        loop.join();
        assertTrue("startApp lets the loop go on", GMIDlet.frameCount > frames);
        GameHarness.canvas.hideNotify();
        // A hide followed by a show leaves the game on pause screen 9, even though it was on the
        // menu before.
        GameHarness.canvas.showNotify();
        assertEquals(9, GameCanvas.currentState);
        GameHarness.press(-5);
        assertEquals("only the right soft key resumes", 9, GameCanvas.currentState);
        GameHarness.press(-7);
        assertEquals(2, GameCanvas.currentState);
    }
}
