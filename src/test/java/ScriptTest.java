/*
 * Checks level scripts by running them through the game's frame loop. Each test builds
 * ScriptRunner events from rows of opcode shorts and installs them with only() as the controller's
 * whole event list. It then steps frames or presses keys through GameHarness and reads visible
 * state: green energy, eventStates flags, script variables, page state and NPC positions. s()
 * grows Controller.mainStrings so that operands can point at the test's own text. Before every
 * test the game is reset to the menu and stage 2 is entered.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Level scripts — triggers, dialogs and pages, waiting for a key, NPC moves, flags and values. */
public class ScriptTest {
    /**
     * Static, so it keeps its strings across tests and an index, once handed out, stays valid for
     * the rest of the run.
     */
    static Vector pool = new Vector();
    static Role hero;

    @Before
    public void startStage() throws Exception {
        GameHarness.toMenu();
        // The hero is the first role stage(2) returns, and it is fetched again for each test.
        hero = BattleTest.stage(2)[0];
    }

    // a pool string as a script operand (added after the shipped strings, which the stages' own events use)
    static short s(String text) {
        // The pool is seeded from the shipped strings only while it is empty, so its first entries
        // keep the same indices as the array they came from.
        if (pool.isEmpty()) {
            for (int i = 0; i < Controller.mainStrings.length; i++) {
                pool.addElement(Controller.mainStrings[i]);
            }
        }
        // A text already in the pool is not added again, and indexOf then returns its first slot.
        if (!pool.contains(text)) {
            pool.addElement(text);
        }
        // The array is rebuilt and copied on every call because a Java array cannot grow in place.
        Controller.mainStrings = new String[pool.size()];
        pool.copyInto(Controller.mainStrings);
        // The high bit marks the operand as a string reference, with the index in the low 15 bits.
        // For example, index 5 gives 0x8005, which is -32763 as a short.
        return (short) (0x8000 | pool.indexOf(text));
    }

    /**
     * Narrows each int to a short. Values above 32767, such as 0xC000, keep their 16-bit pattern
     * and become negative.
     */
    static short[] row(int... v) {
        short[] r = new short[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (short) v[i];
        }
        return r;
    }

    /**
     * args holds {0, flag, trigger string, talk}. The flag is the eventStates slot the tests later
     * read, and talk is 1 only for the event that needs a key press. initSteps must run before
     * loadCommand so that there is a first step to load.
     */
    static ScriptRunner event(String trigger, int flag, int talk, short[]... rows) {
        ScriptRunner r = new ScriptRunner();
        r.args = new short[]{0, (short) flag, s(trigger), (short) talk};
        r.initSteps(rows);
        r.loadCommand();
        return r;
    }

    /**
     * Replaces the whole list, so the stage's own events are not checked during the test.
     */
    static void only(ScriptRunner... events) {
        Controller.descList = events;
    }

    /**
     * Holds the key for exactly one frame, so the game sees it as held during that frame and
     * released afterwards.
     */
    static void talk(int key) {
        GameHarness.canvas.keyPressed(key);
        GameHarness.frame();
        GameHarness.canvas.keyReleased(key);
    }

    static void idleFrames(int n) {
        for (int i = 0; i < n; i++) {
            // Forcing pageState back to 0 before every frame means no page opened by a script
            // stays up waiting for a key.
            GameCanvas.pageState = 0;
            GameHarness.frame();
        }
    }

    @Test
    public void shippedTutorialTalksWaitsForFireThenGivesControlBack() throws Exception {
        // Clearing flag 10 lets the shipped tutorial event run again. The test expects it to be 1
        // once the event finishes.
        ValueDecoder.eventStates[10] = 0;
        PakLoader.loadDb();
        GameMain.loadLevel(0);
        GameHarness.until(7);
        GameHarness.frames(2);
        assertEquals(GameCanvas.SCREEN_DIALOG, GameCanvas.pageState);
        assertEquals("绿领巾侠", GameCanvas.speakerName);
        assertFalse("the event takes control", Controller.inputReady);
        // The typewriter shows one more character on each frame.
        int shown = GameCanvas.charIndex;
        GameHarness.frame();
        assertEquals("typewriter", shown + 1, GameCanvas.charIndex);
        // -99 means no key is awaited. Fire is pressed at most 60 times, so the loop ends even if
        // the script never starts waiting.
        for (int i = 0; i < 60 && GameMain.pendingKey == -99; i++) {
            GameHarness.press(-5);
        }
        assertEquals(103, GameMain.pendingKey);
        GameHarness.press(-4);
        assertEquals("other keys wait", 103, GameMain.pendingKey);
        GameHarness.press(-5);
        GameHarness.frames(3);
        assertEquals(-99, GameMain.pendingKey);
        // Each reward is a different power of ten (1, 10, 100, 1000), so the money total shows
        // which events fired: 22 means area and next area each fired twice.
        assertEquals(1, ValueDecoder.eventStates[10]);
        assertTrue(Controller.inputReady);
    }

    @Test
    public void triggersFireOnAreaNextAreaTalkNoneAndExpressionOnceOrAgain() throws Exception {
        int x = hero.posX + hero.width / 2;
        int y = hero.posY - hero.height / 2;
        ScriptRunner area = event("t area," + (x + 40) + "," + (y - 4) + ",8,8", 30, 0, row(40, 9, 1));
        ScriptRunner next = event("t nextArea," + (x + 40) + "," + (y - 4) + ",40,8", 31, 0, row(40, 9, 10));
        ScriptRunner talk = event("t sprite,1", 32, 1, row(40, 9, 100), row(96, 1));
        ScriptRunner expr = event("t expression,e50==1", 33, 0, row(40, 9, 1000), row(96, 1));
        only(area, next, talk, expr);
        int money = PakLoader.greenEnergy;
        idleFrames(3);
        assertEquals("nothing yet", money, PakLoader.greenEnergy);
        hero.facing = 1;
        // The hero's right edge ends at x + 31, short of the area starting at x + 40. Facing 1,
        // only the nextArea event, which checks in front of the hero, can fire.
        hero.posX += 40 - 8 - hero.width / 2 - 1;
        idleFrames(3);
        assertEquals("next area: the tile in front", money + 10, PakLoader.greenEnergy);
        // Moving another 20 pixels puts the hero's right edge at x + 51, past the 8-pixel area's
        // start.
        hero.posX += 20;
        idleFrames(3);
        assertEquals("area", money + 11, PakLoader.greenEnergy);
        // The hero steps out and back in. Neither of these events sets its own flag, so both fire
        // again.
        hero.posX -= 60;
        idleFrames(2);
        hero.posX += 60;
        idleFrames(3);
        assertEquals("flag stays 0: again", money + 22, PakLoader.greenEnergy);

        Role teacher = GameMain.npcs[1];
        hero.posX = teacher.posX - 10;
        hero.posY = teacher.posY;
        idleFrames(2);
        assertEquals("talking needs fire", money + 22, PakLoader.greenEnergy);
        // Being next to the teacher gave nothing. The talk trigger needs the -6 press sent by
        // talk().
        talk(-6);
        idleFrames(3);
        assertEquals(money + 122, PakLoader.greenEnergy);
        // Setting slot 50 makes e50==1 true, so the expression event pays 1000. Its row(96, 1)
        // then sets flag 33, so it does not pay again.
        ValueDecoder.eventStates[50] = 1;
        idleFrames(4);
        assertEquals(money + 1122, PakLoader.greenEnergy);
        // The talk event also ends with row(96, 1). Flag 32 is now set, so a second talk pays
        // nothing.
        talk(-6);
        idleFrames(3);
        assertEquals("flag set: once", money + 1122, PakLoader.greenEnergy);
    }

    @Test
    public void dialogScrollTextTextPageAndChoicesTheScriptReads() throws Exception {
        // The "/" in the scroll text splits it into the two pages checked below. "甲,乙" is split at
        // the comma into two choices. The 255/247/254 rows branch on the choice index, which
        // counts from 0, so the second option stores "乙". The 113 rows add labelled options
        // carrying the values 7 and 8, and 114 shows them.
        only(event("t null", 34, 0,
                row(98, 2, 1, 0, s("好老师"), s("同学你好")),
                row(106, s("第一行/第二行")),
                row(112, s("很长的一页文字")),
                row(102, 1, s("选哪个"), s("甲,乙")),
                row(255, s("choice==1")), row(100, s("v"), s("乙")), row(247), row(100, s("v"), s("甲")), row(254),
                row(113, 7, s("丙")), row(113, 8, s("丁")), row(114, 0, s("再选")),
                row(96, 1)));
        GameHarness.frames(2);
        assertEquals(GameCanvas.SCREEN_DIALOG, GameCanvas.pageState);
        assertEquals(2, GameCanvas.speakerId);
        assertEquals(1, GameCanvas.speakerSide);
        GameHarness.press(-5);
        GameHarness.press(-5);
        GameHarness.frames(2);
        assertEquals(GameCanvas.SCREEN_SCROLL_TEXT, GameCanvas.pageState);
        assertEquals(2, GameCanvas.scrollPages.length);
        GameHarness.frames(4);
        GameHarness.press(-5);
        GameHarness.frames(8);
        assertEquals(GameCanvas.SCREEN_TEXT_PAGE, GameCanvas.pageState);
        // -7 is ignored this early, while the page has not yet scrolled.
        GameHarness.press(-7);
        assertEquals("skip only once it has scrolled a little", GameCanvas.SCREEN_TEXT_PAGE, GameCanvas.pageState);
        // Holding -6 for 4 frames must scroll at least 12 lines.
        GameHarness.canvas.keyPressed(-6);
        GameHarness.frames(4);
        assertTrue("fast-forward", GameCanvas.scrollLines >= 12);
        GameHarness.canvas.keyReleased(-6);
        GameHarness.press(-7);
        GameHarness.frames(2);
        assertEquals(GameCanvas.SCREEN_CHOICE, GameCanvas.pageState);
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.frames(6);
        assertEquals("the if reads the choice", "乙", ValueDecoder.variables.get("v"));
        assertEquals(GameCanvas.SCREEN_CHOICE, GameCanvas.pageState);
        assertEquals("丁", GameCanvas.choiceLabels[1]);
        GameHarness.press(-2);
        GameHarness.press(-5);
        assertEquals(8, GameCanvas.chosenValue);
    }

    @Test
    public void npcMovesWaitForTheirCallbacks() throws Exception {
        Role teacher = GameMain.npcs[1];
        // The walk heads for this single stored point, 150 pixels right of the teacher.
        Controller.mainShortArrays = new short[][]{{(short) (teacher.posX + 150), (short) (teacher.posY + 8)}};
        only(event("t null", 35, 0,
                row(64, 1, 0xC000),
                row(40, 9, 1),
                row(77, 1, 5),
                row(40, 9, 1),
                row(71, 1, 9),
                row(40, 9, 1),
                row(66, 1, 0, 60, 200, 3),
                row(69, 1, 1),
                row(72, 1, 7),
                row(78, 1, 3),
                row(1)));
        // Each row(40, 9, 1) pays only after the move before it reports done. The money count
        // therefore shows how many moves have finished: 1 after the walk and 3 after all of them.
        int money = PakLoader.greenEnergy;
        int x = teacher.posX;
        idleFrames(3);
        assertEquals("waits while walking", money, PakLoader.greenEnergy);
        idleFrames(7);
        assertTrue(teacher.posX >= x + 150 - teacher.stepSize);
        assertEquals("the path's end calls back", money + 1, PakLoader.greenEnergy);
        idleFrames(60);
        assertEquals(money + 3, PakLoader.greenEnergy);
        assertEquals(60, teacher.posX);
        assertEquals(184, teacher.posY);
        assertEquals(1, teacher.desiredDir);
        assertEquals(3, teacher.aiMode);
    }

    @Test
    public void flagsValuesControlCameraEffectsMusicShopSaveResetAndPayPoint() throws Exception {
        // Energy starts at 100 so the script can take 7 from it.
        PakLoader.greenEnergy = 100;
        ScriptRunner once = event("t expression,e60==1", 36, 0, row(40, 9, 1), row(96, 1));
        only(once, event("t null", 37, 0,
                row(100, s("n"), s("5")),
                row(105, s("r"), 3, 3),
                row(8, 60, 1),
                row(40, 0, 7),
                row(99, 0),
                row(55, 0),
                row(58, 1),
                row(85, 0),
                row(3, 0, 100, 200, 0, 1, 0, 0, 0),
                row(11, 2, 1, 0),
                row(97, 1, 120, 196, 1),
                row(96, 1)));
        int money = PakLoader.greenEnergy;
        idleFrames(16);
        assertEquals("5", ValueDecoder.variables.get("n"));
        assertEquals("3", ValueDecoder.variables.get("r"));
        assertEquals(1, ValueDecoder.eventStates[60]);
        // row(8, 60, 1) sets slot 60, which makes the "once" event fire and pay 1. Together with
        // the 7 taken by row(40, 0, 7), that gives -6.
        assertEquals("lost 7, then the expression event gained 1", money - 6, PakLoader.greenEnergy);
        assertFalse(Role.updatesEnabled);
        assertFalse(GameMain.autoUpdate);
        assertTrue(Role.minHpFloor);
        assertEquals("teleported by 97 + 96", 120, hero.posX);
        assertEquals(1, ValueDecoder.eventStates[37]);
        // These flags are static and the script cleared or set them, so they are restored before
        // the next part and the next test.
        Role.updatesEnabled = GameMain.autoUpdate = GameMain.effectsEnabled = true;
        Role.minHpFloor = false;

        // Clearing slot 60 keeps the "once" event from firing again after 111 resets its flag.
        ValueDecoder.eventStates[60] = 0;
        only(once, event("t null", 39, 0, row(111, 0), row(4, 0), row(103), row(110, 10)));
        idleFrames(1);
        GameHarness.frames(3);
        assertEquals("111 reset the first event", 0, ValueDecoder.eventStates[36]);
        assertEquals("110 opens the pay page for an unpaid point", 99, GameCanvas.currentState);
        // Goes back to the play screen (state 7) so the next event can run.
        GameCanvas.setScreen((byte) 7);

        only(event("t null", 38, 0, row(107), row(109), row(56), row(96, 1)));
        // Moving the teacher away from homeX makes the reset by 109 visible.
        GameMain.npcs[1].posX = 5;
        idleFrames(4);
        assertTrue("107 starts the save", GameUi.saving);
        assertEquals("109 resets the world", GameMain.npcs[1].homeX, GameMain.npcs[1].posX);
        assertEquals("56 opens the good teacher's shop", 30, GameCanvas.currentState);
        // The save runs over several frames, so the test waits for its message.
        GameHarness.frames(11);
        assertEquals("the save ends in the shop too", "游戏已存储", SaveTest.message());
    }
}
