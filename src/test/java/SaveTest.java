/*
 * Checks the save written on leaving the upgrade shop, 继续游戏, a new game started over a save, and a
 * simulated restart over the same record store. save() takes a few steps, leaves shop screen 30
 * and waits out the save message. continueGame() loads the save from the menu. restart() resets
 * the statics a new process would have and replays the splash loads. The test that asserts the
 * stage and the hero's x reads record 1 of "sg_lljx" directly.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Saving on leaving the upgrade shop, 继续游戏, a new game over a save, a restart. */
public class SaveTest {
    /**
     * A copy of the SMS counts as first seen in this JVM, taken once, so restart() can put back
     * the values a new process would start with.
     */
    static byte[] freshSms;

    @Before
    public void startGame() throws Exception {
        GameHarness.toMenu();
        if (freshSms == null) {
            // The array is cloned, so later changes to smsCount do not reach the copy.
            freshSms = (byte[]) SmsPayManager.smsCount.clone();
        }
    }

    static String message() {
        // The first row of the first scroll page holds the message; trim drops the padding around
        // it.
        return new String(GameCanvas.scrollPages[0][0]).trim();
    }

    // the message slides in and waits for a key
    static void dismiss() {
        // Three frames let the message slide in, fire dismisses it, and five more frames let it
        // slide away; pageState 0 shows it is gone.
        GameHarness.frames(3);
        GameHarness.press(-5);
        GameHarness.frames(5);
        assertEquals(0, GameCanvas.pageState);
    }

    // a few steps, then out of the upgrade shop (opened the way script op 56 opens it) and the
    // frames the save takes; a key clears the message
    static Role save() throws Exception {
        Role hero = GameMain.npcs[0];
        BattleTest.hold(-4, 6);
        GameCanvas.setScreen((byte) 30);
        GameHarness.press(-7);
        assertEquals(7, GameCanvas.currentState);
        // Eleven frames are how long the save takes before its message appears.
        GameHarness.frames(11);
        assertEquals("游戏已存储", message());
        dismiss();
        return hero;
    }

    static void continueGame() throws Exception {
        GameHarness.toMenu();
        GameCanvas.menuIndex = 0;
        GameHarness.press(-5);
        GameHarness.until(7);
    }

    // a fresh start of the MIDlet over the same record store: the game's statics as a new process has
    // them, then the splash screens run the global load (13) and the menu load (1) up to the first
    // menu frame
    static void restart() throws Exception {
        // The save-slot times and the SMS counts are reset because a new process reads them again
        // from the record store during the global load.
        SaveData.slotTimes = new byte[SaveData.SLOT_COUNT][4];
        SmsPayManager.smsCount = (byte[]) freshSms.clone();
        GameMain.resetGame();
        GameMain.npcs = null;
        MapScene.mapWidth = MapScene.mapHeight = 0;
        GameMain.introPending = true;
        GameHarness.canvas.introDone = false;
        GameHarness.canvas.introStep = 0;
        // Screen -4 starts the splash sequence, which runs the loads up to the main menu.
        GameCanvas.setScreen((byte) -4);
        GameHarness.until(2);
        GameHarness.frame();
    }

    @Test
    public void leavingTheShopSavesTheStageAndPlaceIntoSlotZero() throws Exception {
        BattleTest.stage(2);
        Role hero = save();
        RecordStore rs = RecordStore.openRecordStore("sg_lljx", false);
        byte[] rec = rs.getRecord(1);
        rs.closeRecordStore();
        // The stage is stored at byte 404 and the hero's x as a big-endian 16-bit value at 410 and
        // 411; for bytes 1 and 44 that gives 256 + 44 = 300. The &255 stops a low byte of 128 or
        // more from turning negative.
        assertEquals("stage", 2, rec[404]);
        assertEquals("hero x", hero.posX, (rec[410] << 8) | (rec[411] & 255));
    }

    @Test
    public void continueLoadsTheSavedStageWhereItWasSavedOrSaysNoSave() throws Exception {
        // With the store deleted, the restart finds no save, so it shows the story intro and then
        // selects 开始游戏.
        RecordStore.deleteRecordStore("sg_lljx");
        restart();
        assertEquals("no save: the story intro first", 32, GameCanvas.currentState);
        GameHarness.press(-7);
        GameHarness.until(2);
        assertEquals("开始游戏 selected", 1, GameCanvas.menuIndex);
        GameCanvas.menuIndex = 0;
        GameHarness.press(-5);
        assertEquals("没有存档", message());
        assertEquals(2, GameCanvas.currentState);
        dismiss();

        BattleTest.stage(0);
        // Sixty frames to the right carry the hero past x 320, so restoring him at that place on
        // stage 0 cannot be confused with stage 2.
        BattleTest.hold(-4, 60);
        PakLoader.greenEnergy = 1234;
        PakLoader.weaponAmmo[2] = 7;
        PakLoader.whirlwindCount = 3;
        GameUi.slotCounts[6] = 2;
        ValueDecoder.eventStates[20] = 1;
        Role hero = save();
        int x = hero.posX, y = hero.posY;
        assertTrue("saved beyond the width of stage 2", x > 320);
        // Loading stage 2 and clearing each saved value means the asserts below pass only if the
        // values come back from the save.
        BattleTest.stage(2);
        PakLoader.greenEnergy = 0;
        PakLoader.weaponAmmo[2] = 0;
        PakLoader.whirlwindCount = 0;
        GameUi.slotCounts[6] = 0;
        ValueDecoder.eventStates[20] = 0;
        continueGame();
        assertEquals(7, GameCanvas.currentState);
        assertEquals(0, GameMain.stage);
        hero = GameMain.npcs[0];
        assertEquals("where it was saved", x, hero.posX);
        assertEquals(y, hero.posY);
        assertEquals(1234, PakLoader.greenEnergy);
        assertEquals(7, PakLoader.weaponAmmo[2]);
        assertEquals(3, PakLoader.whirlwindCount);
        assertEquals(2, GameUi.slotCounts[6]);
        assertEquals(1, ValueDecoder.eventStates[20]);
    }

    @Test
    public void theSaveEndsWhenThePlayerGoesStraightBackToTheMainMenu() throws Exception {
        BattleTest.stage(1);
        BattleTest.hold(-4, 6);
        int x = GameMain.npcs[0].posX;
        GameCanvas.setScreen((byte) 30);
        GameHarness.press(-7);
        // The first -7 leaves the shop into the game and the second opens the pause menu, where
        // three downs reach the return-to-menu entry.
        GameHarness.press(-7);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(-2);
        }
        GameHarness.press(-5);
        assertEquals("是否返回主菜单？", 101, GameCanvas.currentState);
        // Yes on the confirm screen goes back to the menu and saves on the way, so the save
        // message appears on the menu.
        GameHarness.press(-5);
        GameHarness.until(2);
        GameHarness.frames(11);
        assertEquals("游戏已存储", message());
        continueGame();
        assertEquals(1, GameMain.stage);
        assertEquals(x, GameMain.npcs[0].posX);
    }

    @Test
    public void newGameOverASaveAsksThenContinueTakesTheNewGamesSave() throws Exception {
        BattleTest.stage(3);
        save();
        GameHarness.toMenu();
        GameCanvas.menuIndex = 1;
        GameHarness.press(-5);
        // Because a save exists, new game asks first on screen 58 (kind 10); the left soft key
        // says yes.
        assertEquals(58, GameCanvas.currentState);
        assertEquals(10, GameUi.currentKind);
        GameHarness.press(-6);
        GameHarness.until(7);
        assertEquals(0, GameMain.stage);
        // the new game's tutorial talks first: fire through it
        GameHarness.frames(2);
        // Fire is pressed up to 60 times until the tutorial hands control back, so the save below
        // starts from a playable hero.
        for (int i = 0; i < 60 && !Controller.inputReady; i++) {
            GameHarness.press(-5);
        }
        int x = save().posX;
        continueGame();
        assertEquals(0, GameMain.stage);
        assertEquals(x, GameMain.npcs[0].posX);
    }

    @Test
    public void saveAndSmsCountsSurviveARestart() throws Exception {
        BattleTest.stage(4);
        // One SMS is marked as used before saving; after the restart it must still read 1 and not
        // the fresh value.
        SmsPayManager.smsCount[0] = 1;
        int x = save().posX;
        restart();
        assertEquals("a save: no story intro", 2, GameCanvas.currentState);
        assertEquals("继续游戏 selected", 0, GameCanvas.menuIndex);
        assertEquals("one of the two activation SMS left", 1, SmsPayManager.smsCount[0]);
        GameHarness.press(-5);
        GameHarness.until(7);
        assertEquals(4, GameMain.stage);
        assertEquals(x, GameMain.npcs[0].posX);
    }
}
