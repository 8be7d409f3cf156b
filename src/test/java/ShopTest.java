/*
 * Checks the teacher's upgrade shop, the mall, the pay prompts and the pay page by pressing keys
 * and reading GameCanvas, GameUi, PakLoader and SmsPayManager state. Before each test, every pay
 * point's smsCount is reset to totalPrice / unitPrice, the number of messages still needed. For
 * example, a total of 4 at 2 each gives 2. A count of 0 is what the tests use to mark a point as
 * paid or activated. buy() and scrollText() clear pageState so a message page does not take the
 * next key press.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The good teacher's upgrade shop, the SMS mall, the pay prompts and the SMS pay page (the gateway stand-in refuses). */
public class ShopTest {

    @Before
    public void startGame() throws Exception {
        GameHarness.toMenu();
        // Integer division; the result is narrowed to a byte.
        for (int i = 0; i < SmsPayManager.smsCount.length; i++) {
            SmsPayManager.smsCount[i] = (byte) (SmsPayManager.totalPrice[i] / SmsPayManager.unitPrice[i]);
        }
        SmsPayManager.sendState = 0;
        GameUi.saving = false;
    }

    static int idx(int payType) {
        return SmsPayManager.findIndexByType(payType);
    }

    static String scrollText() {
        GameCanvas.pageState = 0;
        // Only the first line of the first page is read, which holds the whole of each short
        // message checked here.
        return new String(GameCanvas.scrollPages[0][0]);
    }

    static void buy(int item) {
        GameCanvas.pageState = 0;
        // The list is shown five rows at a time, with the offset capped at 6. For example, item 7
        // gives offset 6 and row 1, and item 3 gives offset 3 and row 0.
        GameUi.pageOffset = Math.min(item, 6);
        GameCanvas.menuIndex = item - GameUi.pageOffset;
        GameHarness.press(-5);
    }

    @Test
    public void goodTeachersShopSellsUpgradesForGreenEnergyThenSaves() throws Exception {
        Role hero = BattleTest.stage(2)[0];
        Role teacher = GameMain.npcs[1];
        hero.posX = teacher.posX - 10;
        hero.posY = teacher.posY;
        hero.facing = 1;
        GameHarness.canvas.keyPressed(-6);
        GameHarness.frame();
        GameHarness.canvas.keyReleased(-6);
        // Fire is pressed at most 20 times to get through the teacher's dialog until state 30
        // opens.
        for (int i = 0; i < 20 && GameCanvas.currentState != 30; i++) {
            GameHarness.press(-5);
        }
        assertEquals("talking to the good teacher opens his shop", 30, GameCanvas.currentState);

        // Six moves down put the cursor at position 6, which is offset 2 plus row 4 at the bottom
        // of the page.
        for (int i = 0; i < 6; i++) {
            GameHarness.press(-2);
        }
        assertEquals("5 rows a page", 4, GameCanvas.menuIndex);
        assertEquals(2, GameUi.pageOffset);

        PakLoader.greenEnergy = 5000;
        // Item 1 is refused with a message until item 0 has been bought. Item 0 costs 500.
        buy(1);
        assertEquals("需购买一段变身", scrollText());
        buy(0);
        assertEquals("购买成功", scrollText());
        assertEquals(4500, PakLoader.greenEnergy);
        buy(0);
        assertEquals("one only", 4500, PakLoader.greenEnergy);
        // Item 7 costs 300 and then 500. The third level would cost 700 and, with priceDivisor at
        // 2, costs 350.
        buy(7);
        buy(7);
        assertEquals("+200 a level bought", 4500 - 300 - 500, PakLoader.greenEnergy);
        GameMain.priceDivisor = 2;
        buy(7);
        assertEquals("divided by the discount", 3700 - 350, PakLoader.greenEnergy);
        GameMain.priceDivisor = 1;
        int maxHp = hero.maxHp + PakLoader.bonusMaxHp;
        buy(6);
        assertEquals(maxHp + 1, hero.maxHp + PakLoader.bonusMaxHp);
        hero.hp = hero.maxHp + PakLoader.bonusMaxHp;
        // Item 10 is refused with a message when HP is full.
        buy(10);
        assertEquals("气血已满", scrollText());
        PakLoader.greenEnergy = 0;
        buy(8);
        assertEquals("no energy, no activation: no sale and no prompt", 30, GameCanvas.currentState);

        GameHarness.press(-7);
        assertEquals(7, GameCanvas.currentState);
        assertTrue("leaving the shop saves", GameUi.saving);
    }

    @Test
    public void mallOpensOnlyWhenActivatedAndEachItemGoesToItsPayPoint() throws Exception {
        BattleTest.stage(1);
        // KEY_M opens state 3, where the second entry is the mall. It stays shut until pay point
        // 10's count is 0.
        GameHarness.press(GameCanvas.KEY_M);
        GameHarness.press(-2);
        GameHarness.press(-5);
        assertEquals("商城尚未开启", scrollText());
        assertEquals(3, GameCanvas.currentState);

        SmsPayManager.smsCount[idx(10)] = 0;
        GameHarness.press(-5);
        assertEquals(59, GameCanvas.currentState);
        // -4 moves the mall cursor one step forward.
        GameHarness.press(-4);
        assertEquals(1, GameCanvas.menuIndex);
        // With point 40 paid, item 1 is refused as already bought. Items 2 and 3 are refused here
        // because energy and ammo are high enough.
        SmsPayManager.smsCount[idx(40)] = 0;
        GameHarness.press(-5);
        assertEquals("您已经购买过此项", scrollText());
        GameCanvas.menuIndex = 2;
        PakLoader.greenEnergy = 9000;
        GameHarness.press(-5);
        assertEquals("绿色能量充足", scrollText());
        GameCanvas.menuIndex = 3;
        PakLoader.weaponAmmo[1] = 99;
        GameHarness.press(-5);
        assertEquals("道具数量充足", scrollText());
        GameCanvas.menuIndex = 0;
        GameHarness.press(-5);
        assertEquals("正义旋风 goes to its pay point", 99, GameCanvas.currentState);
        assertEquals(idx(8), SmsPayManager.currentIndex);
        GameHarness.press(-7);
        assertEquals("back without paying", 59, GameCanvas.currentState);
    }

    @Test
    public void payPromptsOfferTheItemOrTakeTheirFallback() throws Exception {
        Role hero = BattleTest.stage(1)[0];
        SmsPayManager.smsCount[idx(10)] = 0;
        // With point 10 paid and no whirlwinds left, key 117 opens prompt state 58 with kind 0.
        PakLoader.whirlwindCount = 0;
        GameHarness.press(117);
        assertEquals("正义旋风 used up", 58, GameCanvas.currentState);
        assertEquals(0, GameUi.currentKind);
        GameHarness.press(-7);
        assertEquals(7, GameCanvas.currentState);
        GameHarness.press(117);
        GameHarness.press(-5);
        assertEquals("OK goes to the pay point", 99, GameCanvas.currentState);
        GameCanvas.setScreen((byte) 7);

        // This hit knocks the hero out, which leads to the prompt of kind 8. Declining it leads to
        // state 8.
        hero.receiveHit(1, 99, 0, 4, 0, 0, GameMain.npcs[2]);
        GameHarness.until(58);
        assertEquals("knocked out: revive offered", 8, GameUi.currentKind);
        GameHarness.press(-7);
        assertEquals("declined: game over", 8, GameCanvas.currentState);
    }

    @Test
    public void payPageSendsAfterReadingTheGatewayRefusesAndPaidPathAppliesTheItem() throws Exception {
        Role hero = BattleTest.stage(1)[0];
        SmsPayManager.selectPoint(10);
        assertEquals(99, GameCanvas.currentState);
        // One frame scrolls the pay page to its end. The page sends only after that, when -6 is
        // pressed.
        GameHarness.frame();
        assertTrue(GameUi.scrollEnd);
        GameHarness.press(-6);
        // Sending runs off this thread, so the test polls every 10 ms for up to 100 rounds,
        // waiting for state 3.
        for (int i = 0; i < 100 && SmsPayManager.sendState != 3; i++) {
            Thread.sleep(10);
        }
        assertEquals("the stand-in gateway refuses: 发送失败", 3, SmsPayManager.sendState);
        // A failed send leaves the remaining count at its starting value.
        assertEquals(2, SmsPayManager.smsCount[idx(10)]);
        GameHarness.press(-5);
        assertEquals("any key returns to the fight", 7, GameCanvas.currentState);

        // the paid branch, reached only by the test's own call
        SmsPayManager.selectPoint(8);
        PakLoader.whirlwindCount = 0;
        GameCanvas.itemUsed[idx(8)] = true;
        SmsPayManager.sendState = 2;
        GameHarness.press(-5);
        assertEquals("the item is applied", 5, PakLoader.whirlwindCount);
        assertEquals("repeatable points refill", 1, SmsPayManager.smsCount[idx(8)]);
        SmsPayManager.smsCount[idx(8)] = 0;
        // After zeroing the count in memory, loading restores the 1 that was saved.
        SaveData.loadPayData();
        assertEquals("counts saved in RMS record 3", 1, SmsPayManager.smsCount[idx(8)]);
    }

    @Test
    public void shippedStageAsksForTheActivationPayPoint() throws Exception {
        // Clearing flag 11 lets the stage's own activation event ask again.
        ValueDecoder.eventStates[11] = 0;
        GameMain.loadLevel(3);
        GameHarness.until(7);
        // Fire is pressed at most 20 times while still in play, until the event moves to another
        // state.
        for (int i = 0; i < 20 && GameCanvas.currentState == 7; i++) {
            GameHarness.press(-5);
        }
        assertEquals(99, GameCanvas.currentState);
        assertEquals(idx(10), SmsPayManager.currentIndex);
    }
}
