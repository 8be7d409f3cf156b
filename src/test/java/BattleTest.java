/*
 * Tests start the game through GameHarness, press keys, run frames and then check the static game
 * state: GameCanvas.currentState, GameMain's npcs and stage, PakLoader counters and
 * ValueDecoder.eventStates. Each test uses the helpers to set up a stage and place roles, for
 * example putting an enemy next to the hero or walking the hero into a map entity. Nothing is
 * reset between tests except by the @Before return to the menu, so a test that changes a shared
 * value, such as a save slot time, sets it back itself.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** New game, fighting, map objects, stages, death, the in-game menu. */
public class BattleTest {

    /**
     * All game state lives in static fields, so each test relies on this return to the menu to
     * start clean.
     */
    @Before
    public void startGame() throws Exception {
        GameHarness.toMenu();
    }

    // the debug jump the game itself offers, then frames until the fight runs (its one-time scripts already seen)
    static Role[] stage(int n) throws Exception {
        // eventStates counts any nonzero value as done, so 1 marks events 10, 11 and 12 done
        // before the level loads.
        ValueDecoder.eventStates[10] = ValueDecoder.eventStates[11] = ValueDecoder.eventStates[12] = 1;
        GameMain.loadLevel(n);
        // A stage that never reaches state 7 fails at the next assert, not later in the test.
        GameHarness.until(7);
        assertEquals(7, GameCanvas.currentState);
        // Index 0 is the hero in every test that uses this array.
        return GameMain.npcs;
    }

    /**
     * The key is released at the end so it does not stay held into the next step of the test.
     */
    static void hold(int key, int frames) {
        GameHarness.canvas.keyPressed(key);
        GameHarness.frames(frames);
        GameHarness.canvas.keyReleased(key);
    }

    /**
     * Searches npcs in order and returns the first match, or null; later tests fall back to
     * another role when this is null.
     */
    static Role first(int roleType) {
        for (int i = 0; i < GameMain.npcs.length; i++) {
            if (GameMain.npcs[i].roleType == roleType) {
                return GameMain.npcs[i];
            }
        }
        return null;
    }

    /**
     * Puts the enemy 20 pixels to the hero's right at the same y, and sets facing to 1 to go with
     * that.
     */
    static void beside(Role hero, Role enemy) {
        enemy.posX = hero.posX + 20;
        enemy.posY = hero.posY;
        hero.facing = 1;
    }

    @Test
    public void newGameGoesThroughLoadingAndWipeIntoTutorialAndAsksOverASave() throws Exception {
        GameCanvas.menuIndex = 1;
        GameHarness.press(-5);
        Vector seen = new Vector();
        // Runs at most 400 frames and records each state the first time it is seen; state 7 ends
        // the loop, so it is never recorded.
        for (int i = 0; i < 400 && GameCanvas.currentState != 7; i++) {
            Integer s = new Integer(GameCanvas.currentState);
            if (!seen.contains(s)) {
                seen.addElement(s);
            }
            GameHarness.frame();
            Thread.sleep(5);
        }
        assertEquals("[1, 13, 15]", seen.toString());
        assertEquals(0, GameMain.stage);
        assertEquals(0, GameMain.npcs[0].roleType);

        GameHarness.toMenu();
        // A nonzero slot time makes a new game ask before overwriting, which is the state 58 /
        // kind 10 checked below. It is set back to 0 at the end because it is static.
        SaveData.slotTimes[0][1] = 1;
        GameCanvas.menuIndex = 1;
        GameHarness.press(-5);
        assertEquals(58, GameCanvas.currentState);
        assertEquals(10, GameUi.currentKind);
        // -7 answers no and returns to the menu; -5 then asks again and -6 answers yes.
        GameHarness.press(-7);
        assertEquals("no stays on the menu", 2, GameCanvas.currentState);
        GameHarness.press(-5);
        GameHarness.press(-6);
        GameHarness.until(7);
        assertEquals("yes starts fresh", 0, GameMain.stage);
        assertEquals(400, PakLoader.greenEnergy);
        SaveData.slotTimes[0][1] = 0;
    }

    @Test
    public void heroMovesAttacksCyclesWeaponsAndBeatsEnemyForEnergy() throws Exception {
        Role[] npcs = stage(0);
        Role hero = npcs[0];
        int x = hero.posX;
        hold(-4, 6);
        assertTrue("right arrow walks right", hero.posX > x);
        int y = hero.posY;
        hold(-1, 4);
        assertTrue("up arrow walks up the street", hero.posY < y);
        GameHarness.frames(3);
        assertEquals(-1, hero.state);

        Role enemy = first(1);
        // With hp 1, one hit beats the enemy, and attackCode 50 is the worth that the check below
        // ties to 100 energy.
        enemy.hp = 1;
        enemy.attackCode = 50;
        beside(hero, enemy);
        int energy = PakLoader.greenEnergy;
        GameHarness.press(-5);
        GameHarness.frames(60);
        assertEquals(0, enemy.hp);
        assertFalse(enemy.visible);
        assertFalse("the beaten enemy drops green energy", GameMain.instance.drops.isEmpty());
        int[] drop = (int[]) GameMain.instance.drops.elementAt(0);
        // Centres the hero over the drop: a drop at x 120 with hero width 30 gives posX 105.
        hero.posX = drop[0] - hero.width / 2;
        hero.posY = drop[1];
        GameHarness.frames(2);
        assertEquals("an enemy worth 50 drops one 100", energy + 100, PakLoader.greenEnergy);

        PakLoader.weaponAmmo[1] = 5;
        GameHarness.press(106);
        assertEquals("# picks the next weapon", 1, GameMain.weaponIndex);
        PakLoader.whirlwindCount = 1;
        GameHarness.press(117);
        assertEquals("* is 正义旋风", 9, hero.actionType);
        assertEquals(0, PakLoader.whirlwindCount);
        // Hiding and showing the canvas pauses the game during 正义旋风; -7 must then return to state
        // 7.
        GameHarness.canvas.hideNotify();
        GameHarness.canvas.showNotify();
        GameHarness.press(-7);
        assertEquals("a pause during 正义旋风 resumes", 7, GameCanvas.currentState);
    }

    @Test
    public void enemiesAttackWithAiButNotInTheTutorialAndObstaclesBlock() throws Exception {
        Role[] npcs = stage(0);
        Role hero = npcs[0];
        beside(hero, first(1));
        GameHarness.frames(60);
        assertEquals("no AI in the tutorial", hero.maxHp, hero.hp);

        npcs = stage(1);
        hero = npcs[0];
        Role obstacle = first(8);
        // Starts 2 pixels left of the obstacle; after 10 frames of walking right, the right edge
        // may pass obstacle.posX by at most 1 pixel.
        hero.posX = obstacle.posX - hero.width - 2;
        hero.posY = obstacle.posY;
        hold(-4, 10);
        assertTrue("the obstacle blocks", hero.posX + hero.width <= obstacle.posX + 1);

        Role enemy = first(1) != null ? first(1) : npcs[npcs.length - 1];
        // Starts at 1 to skip the hero, and hides every other non-obstacle role so only the chosen
        // enemy can cause the hp loss.
        for (int i = 1; i < npcs.length; i++) {
            if (npcs[i] != enemy && npcs[i].roleType != 8) {
                npcs[i].visible = false;
            }
        }
        hero.posX = 100;
        beside(hero, enemy);
        int hp = hero.hp;
        // Stops as soon as hp drops, or after 200 frames.
        for (int i = 0; i < 200 && hero.hp == hp; i++) {
            GameHarness.frame();
        }
        assertTrue("an enemy comes and hits", hero.hp < hp);
    }

    @Test
    public void mapObjectsGiveWeaponsHealHurtAndDrop() throws Exception {
        Role[] npcs = stage(0);
        Role hero = npcs[0];
        hero.hp = 1;
        // Entities 1 to 3 each set weapon slots 3, 1 and 2 to 5; the fourth entity (k = 3) is the
        // burger, checked through hp.
        int[] ammo = {3, 1, 2};
        for (int k = 0; k < 4; k++) {
            short[] e = MapScene.entities[k + 1];
            // e[1] and e[2] are used as x and y: the hero starts 30 to the left and 8 below, then
            // walks right into the entity.
            hero.posX = e[1] - 30;
            hero.posY = e[2] + 8;
            hold(-4, 20);
            if (k < 3) {
                assertEquals(5, PakLoader.weaponAmmo[ammo[k]]);
            }
        }
        assertTrue("the burger heals", hero.hp > 1);

        npcs = stage(1);
        hero = npcs[0];
        int hp = hero.hp;
        short[] tack = MapScene.entities[1];
        hero.posX = tack[1] - 20;
        hero.posY = tack[2] + 8;
        hold(-4, 12);
        assertEquals("the tack hurts", hp - 1, hero.hp);
        // The burger is the second-last entity; the last one is the exit used by walkToExit.
        short[] burger = MapScene.entities[MapScene.entities.length - 2];
        hero.posX = burger[1] - 30;
        hero.posY = burger[2] + 8;
        hold(-4, 20);
        assertEquals("the burger after the tack heals it", hp, hero.hp);
        short[] can = MapScene.entities[4];
        int before = PakLoader.weaponAmmo[1] + PakLoader.weaponAmmo[2] + PakLoader.weaponAmmo[3];
        hero.posX = can[1] - 20;
        hero.posY = can[2] + 8;
        hold(-4, 12);
        // Passes if the total ammo in slots 1 to 3 rose or a drop appeared.
        assertTrue("the trash can drops something", PakLoader.weaponAmmo[1] + PakLoader.weaponAmmo[2] + PakLoader.weaponAmmo[3] > before
                || !GameMain.instance.drops.isEmpty());

        npcs = stage(2);
        assertTrue(GameMain.hasGoodTeacher);
        assertEquals("the good teacher stands in his stage", 9, npcs[1].roleType);
    }

    static void clearStage() {
        // Starts at 1 to spare the hero, and skips roleType 9, the good teacher of stage 2.
        for (int i = 1; i < GameMain.npcs.length; i++) {
            if (GameMain.npcs[i].roleType != 9) {
                GameMain.npcs[i].hp = 0;
                GameMain.npcs[i].visible = false;
            }
        }
    }

    static void walkToExit(Role hero) {
        // The last entity is the exit; y is fixed at 200 and the hero walks in from 20 pixels to
        // its left.
        short[] exit = MapScene.entities[MapScene.entities.length - 1];
        hero.posX = exit[1] - 20;
        hero.posY = 200;
        hold(-4, 20);
    }

    @Test
    public void clearedStageOpensExitToNextStageAndBossStageLeadsToCredits() throws Exception {
        Role hero = stage(1)[0];
        walkToExit(hero);
        assertEquals("exit shut while enemies stand", 1, GameMain.stage);
        clearStage();
        GameHarness.frame();
        // One frame after the enemies are cleared, event 100 is done, and the exit opens.
        assertEquals(1, ValueDecoder.eventStates[100]);
        hero.hp = 3;
        walkToExit(hero);
        GameHarness.until(7);
        assertEquals(2, GameMain.stage);
        assertEquals("HP carried over", 3, GameMain.npcs[0].hp);

        Role[] npcs = stage(7);
        hero = npcs[0];
        assertTrue(GameMain.bossIndex > 0);
        // Clears every role except the boss, so the boss alone must keep event 100 at 0.
        for (int i = 1; i < npcs.length; i++) {
            if (i != GameMain.bossIndex) {
                npcs[i].hp = 0;
                npcs[i].visible = false;
            }
        }
        GameHarness.frame();
        assertEquals("the boss keeps the exit shut", 0, ValueDecoder.eventStates[100]);
        // Clears the boss as well, since it is not roleType 9; bossHp must then read 0.
        clearStage();
        GameHarness.frame();
        assertEquals(0, GameMain.bossHp);
        walkToExit(hero);
        // After the last stage the game goes to credits (16) and then to the main menu (2).
        GameHarness.until(16);
        assertEquals("after the last stage: credits", 16, GameCanvas.currentState);
        GameHarness.until(2);
        assertEquals(2, GameCanvas.currentState);
    }

    @Test
    public void heroAtZeroHpFallsThenGameOverThenMenu() throws Exception {
        Role hero = stage(1)[0];
        hero.hp = 1;
        Role enemy = first(1) != null ? first(1) : GameMain.npcs[2];
        // Hits the hero directly instead of through a fight, taking hp from 1 to 0.
        hero.receiveHit(1, 5, 0, 4, 0, 0, enemy);
        assertEquals(0, hero.hp);
        GameHarness.until(8);
        assertEquals(8, GameCanvas.currentState);
        GameHarness.press(-5);
        GameHarness.until(2);
        assertEquals(2, GameCanvas.currentState);
        // Going back to the menu leaves npcs null.
        assertNull(GameMain.npcs);
    }

    @Test
    public void inGameMenuResumesShowsHelpAndReturnsToMainMenu() throws Exception {
        stage(0);
        GameHarness.press(GameCanvas.KEY_M);
        assertEquals(3, GameCanvas.currentState);
        GameHarness.press(-5);
        assertEquals("继续", 7, GameCanvas.currentState);
        GameHarness.press(-7);
        assertEquals(3, GameCanvas.currentState);
        // Two -2 presses move the selection down to 帮助.
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(-5);
        assertEquals("帮助", 5, GameCanvas.currentState);
        GameHarness.press(-7);
        assertEquals(3, GameCanvas.currentState);
        GameHarness.press(-2);
        GameHarness.press(-5);
        // With no activation, the shop stays on menu state 3 and only switches to scroll text;
        // pageState is set back to 0 by hand.
        assertEquals("商城 without activation", 3, GameCanvas.currentState);
        assertEquals(GameCanvas.SCREEN_SCROLL_TEXT, GameCanvas.pageState);
        GameCanvas.pageState = 0;
        // menuIndex is set directly to 3, which opens confirm state 101: -7 goes back, and -6 ends
        // at the main menu.
        GameCanvas.menuIndex = 3;
        GameHarness.press(-5);
        assertEquals(101, GameCanvas.currentState);
        GameHarness.press(-7);
        assertEquals("no goes back", 3, GameCanvas.currentState);
        GameCanvas.menuIndex = 3;
        GameHarness.press(-5);
        GameHarness.press(-6);
        GameHarness.until(2);
        assertEquals(2, GameCanvas.currentState);
    }
}
