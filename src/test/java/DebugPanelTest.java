/*
 * Drives the debug panel that key code 50 opens, using GameHarness key presses and hand-run
 * frames, and checks both the game's statics and the text one painted frame draws. Each test
 * starts on the main menu through toMenu. open selects a panel entry by its zero-based position,
 * and close backs out and checks that the panel is shut. shown() runs the game's own paint against
 * a Graphics that keeps only the strings, so assertions match drawn texts joined by newlines in
 * draw order.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Key 2 opens the debug panel over any screen; its ten entries; the overlay while the game runs. */
public class DebugPanelTest {

    /**
     * The game is started only once per JVM, so toMenu also clears the pending key and page state;
     * each test then starts on screen 2 whatever the previous test left behind.
     */
    @Before
    public void startGame() throws Exception {
        GameHarness.toMenu();
    }

    // the texts one frame draws
    static String shown() {
        // Each drawString call becomes one line, which is why the assertions search for
        // newline-separated runs such as "event[14] : \n0\n".
        final StringBuffer s = new StringBuffer();
        // Paint runs its full logic unchanged, and only the output is diverted: fills, images and
        // clipping are dropped, so nothing but text reaches the buffer.
        GameHarness.canvas.paint(new Graphics() {
            public void setClip(int x, int y, int w, int h) {}
            public void setFont(Font f) {}
            public void setColor(int c) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void fillArc(int x, int y, int w, int h, int a, int b) {}
            public void drawImage(Image i, int x, int y, int a) {}
            public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {}
            public void drawString(String t, int x, int y, int a) {
                s.append(t).append('\n');
            }
        });
        return s.toString();
    }

    // key 2, then the panel's entry `entry`
    static void open(int entry) {
        // The cursor starts on the first entry, so each -2 moves one entry down and -5 opens that
        // entry; open(3), for example, lands on the fourth entry.
        GameHarness.press(50);
        for (int i = 0; i < entry; i++) {
            GameHarness.press(-2);
        }
        GameHarness.press(-5);
    }

    static void close() {
        // The first right soft key leaves the opened entry's page and the second shuts the panel;
        // the assert catches a page that needs more presses to close.
        GameHarness.press(-7);
        GameHarness.press(-7);
        assertFalse(DebugPanel.menuMode);
    }

    // in a fight: the arrows go to the panel and the hero stands until the right soft key
    @Test
    public void keyTwoOpensPanelOverTheFightWhichStopsUntilRightSoftKey() throws Exception {
        Role hero = BattleTest.stage(1)[0];
        GameHarness.press(50);
        assertTrue(DebugPanel.menuMode);
        int x = hero.posX;
        // Six frames with -4 held move the hero right once the panel is shut, as the second hold
        // shows; while it is open, posX must not change.
        BattleTest.hold(-4, 6);
        assertEquals("the panel takes the keys, the fight stands", x, hero.posX);
        // The panel's entry labels come first in the frame, before any game text.
        assertTrue(shown().startsWith("脚本事件\n设置关卡\n地图属性\n精灵属性\n"));
        GameHarness.press(-7);
        assertFalse(DebugPanel.menuMode);
        BattleTest.hold(-4, 6);
        assertTrue(hero.posX > x);
    }

    @Test
    public void eventsPageAndToggle() throws Exception {
        // The flag is cleared first, so the toggle below must go from 0 to 1 whatever an earlier
        // test left; the last line clears it again for later tests.
        ValueDecoder.eventStates[15] = 0;
        open(0);
        GameHarness.press(-2);
        // Right turns to the second page, which lists event[14] and event[15], both 0 here; fire
        // on the selected row then flips event[15] to 1.
        GameHarness.press(-4);
        assertTrue("second page", shown().indexOf("event[14] : \n0\nevent[15] : \n0\n") >= 0);
        GameHarness.press(-5);
        assertEquals(1, ValueDecoder.eventStates[15]);
        // Left turns back to the first page, which starts at event[0].
        GameHarness.press(-3);
        assertTrue("first page", shown().indexOf("event[0] : ") >= 0);
        close();
        ValueDecoder.eventStates[15] = 0;
    }

    @Test
    public void stageNumberJumpsThroughLoadLevel() throws Exception {
        open(1);
        // Left, then up three times, sets the stage number; the left soft key confirms it, closes
        // the panel and starts the load that ends on screen 7 with stage 3.
        GameHarness.press(-3);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(-1);
        }
        GameHarness.press(-6);
        assertFalse(DebugPanel.menuMode);
        GameHarness.until(7);
        assertEquals(3, GameMain.stage);
        assertEquals(7, GameCanvas.currentState);

        // past the shipped stages from the main menu (no roles): the end credits, as from a fight
        GameMain.instance.startTransition((byte) 5, (byte) 2);
        GameHarness.until(2);
        assertNull(GameMain.npcs);
        open(1);
        GameHarness.press(-3);
        for (int i = 0; i < 5; i++) {
            GameHarness.press(-1);
        }
        GameHarness.press(-6);
        // Stage 8 has no level to load, so the jump ends on the credits screen 16; running to
        // screen 2 lets the credits finish before the next test.
        GameHarness.until(16);
        assertEquals(8, GameMain.stage);
        assertEquals(16, GameCanvas.currentState);
        GameHarness.until(2);
    }

    @Test
    public void mapHeaderSystemInfoAndMemoryLog() throws Exception {
        BattleTest.stage(1);
        open(2);
        String map = shown();
        assertTrue(map, map.indexOf("地图序号 ： 1\n地图名称 ： 第2关 走廊\n") >= 0);
        GameHarness.press(-7);
        // The system page must read the current script event live, so it is set to 3 just before
        // the page opens and set back to -1 afterwards.
        Controller.currentScriptEvent = 3;
        for (int i = 0; i < 4; i++) {
            GameHarness.press(-2);
        }
        GameHarness.press(-5);
        assertTrue(shown().startsWith("玩家控制权: true\n系统事件: 0\n当前脚本事件: 3\n当前全局事件: -1\n"));
        Controller.currentScriptEvent = -1;
        GameHarness.press(-7);
        GameHarness.press(-1);
        GameHarness.press(-5);
        // The memory log page lists what the stage-1 load put in memory, decorations among them.
        assertTrue("the map's load is logged", shown().indexOf("装饰物 : \n") >= 0);
        close();
    }

    @Test
    public void rolesListShowHidePlaceAndMoveSpeed() throws Exception {
        Role[] npcs = BattleTest.stage(1);
        open(3);
        // The role list draws each role as index, name and visibility; row 2 is npcs[2] and shows
        // as visible.
        assertTrue(shown().indexOf("2\n" + npcs[2].roleName + "\ntrue\n") >= 0);
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(-5);
        assertTrue(shown().startsWith("序号 ： " + npcs[2].roleIndex + "\n坐标 ： (" + npcs[2].posX + " , " + npcs[2].posY + ")"));
        GameHarness.press(-5);
        // The role's page takes a fire, key 0 and a second fire; afterwards the role is hidden and
        // its x is snapped to the cursor's tile.
        GameHarness.press(GameCanvas.KEY_M);
        GameHarness.press(-5);
        assertFalse("key 0 hides the role", npcs[2].visible);
        assertEquals("placed on the cursor's cell", 0, npcs[2].posX % MapScene.tileSize);
        GameHarness.press(-7);

        // 更改移速: the hero's speed 3 (role data) -> 4 -> 2, a step of 18 / 2 pixels
        for (int i = 0; i < 8; i++) {
            GameHarness.press(-2);
        }
        GameHarness.press(-5);
        assertEquals(4, npcs[0].speedValue);
        GameHarness.press(-5);
        GameHarness.press(-7);
        // The hero's step size is checked after one more frame has run with the panel shut.
        GameHarness.frame();
        assertEquals(9, npcs[0].stepSize);
    }

    @Test
    public void togglesSpeedKeysOverlayMoneyAndExperience() throws Exception {
        // The money baseline is read first, so the check holds for any amount an earlier test
        // left.
        int money = GameMain.money;
        GameHarness.press(50);
        for (int i = 0; i < 6; i++) {
            GameHarness.press(-2);
        }
        GameHarness.press(-5);
        assertEquals(money + 10000, GameMain.money);
        GameHarness.press(-2);
        GameHarness.press(-5);
        assertEquals("增加经验 has no code", money + 10000, GameMain.money);
        // Selecting the experience entry leaves the panel open and the money unchanged.
        assertTrue(DebugPanel.menuMode);
        GameHarness.press(-7);

        // The overlay needs a running stage, so stage 0 is loaded before the toggles page opens.
        BattleTest.stage(0);
        open(5);
        GameHarness.press(-5);
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(-6);
        // Memory monitor and game speed are now on and sprite marks stay off; the texts show each
        // toggle's label followed by its state.
        assertTrue(shown().indexOf("内存监视\n开启\n精灵标记\n关闭\n游戏速度\n开启\n") >= 0);
        close();
        GameHarness.press(GameCanvas.KEY_R);
        assertEquals("key 1 speeds up", 30, GMIDlet.frameDelay);
        GameHarness.press(GameCanvas.KEY_Y);
        GameHarness.press(GameCanvas.KEY_Y);
        // Starting from 30 after one press of key 1, two presses of key 3 raise the delay to 60.
        assertEquals("key 3 slows down", 60, GMIDlet.frameDelay);
        // The draw count is read before shown() paints, and the overlay must report that same
        // number; its thread line shows the 60 delay.
        int drawn = SpriteRenderer.queueCount;
        String overlay = shown();
        assertTrue(overlay, overlay.indexOf("总内存: ") >= 0 && overlay.indexOf("绘图次数: " + drawn + "\n") >= 0);
        assertTrue(overlay.indexOf("线程: 60\n") >= 0);
        GameHarness.press(GameCanvas.KEY_R);
    }
}
