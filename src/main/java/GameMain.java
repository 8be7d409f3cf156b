/*
 * Holds most game state in statics, with one instance reached through instance. loadStage clears
 * loadDone and hands a step number to an IClosure run on a shared Timer 50 ms later; the numbered
 * load methods below are those steps. buildLevel resets per-stage values, reads the deck entry,
 * map header, map and stage events, then places the hero and camera. Each battle frame,
 * updateBattle updates roles, resolves hits in fight, moves and collects drops, advances effects
 * and scripts and moves the camera, while draw queues scene, roles, drops, effects and HUD. The
 * spawn fields set by setSavedSpawn are used once by the next buildLevel and then cleared.
 */
import java.io.DataInputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏引擎：资源加载流程、关卡构建、战斗帧、按键与存读档。
 */
public class GameMain {
    static GameMain instance;
    static MapScene view;
    static Role[] npcs;
    static byte currentNpc;
    static int stage;
    static int money;
    static int spawnX = -1;
    static int spawnY = -1;
    static int spawnFacing = -1;
    static boolean spawnVisible;

    // 加载流程
    static volatile boolean loadDone;
    static boolean pendingReset;
    static byte pendingLevel = -1;
    static boolean allStagesCleared;
    byte screenAfterLoad;
    // 首次进入主菜单且没有存档时先播放开场剧情（32）
    static boolean introPending = true;

    // 脚本与按键
    static int pendingKey = -99;
    static ScriptRunner pendingRunner;
    static short pendingStep;
    boolean textActive;
    static boolean autoUpdate = true;
    static boolean effectsEnabled = true;
    static boolean soundOn = true;

    // 画面效果
    static int shakeTimer;
    static int flashMode;
    static int bgFlashTimer;
    static int flashColor;

    // 战斗数值
    static int weaponIndex;
    static int pendingWeapon;
    static int bossHp;
    static int bossIndex = -1;
    static int hpRegenInterval;
    static int damageScale = 1;
    static int attackScale = 1;
    static boolean comboEnabled = true;
    static int priceDivisor = 1;
    static int reviveTimer;
    boolean heroDefeated;
    boolean hasCounterAttack;
    static boolean hasGoodTeacher;
    static int heroStartX;
    static int heroStartY;
    static int teacherX;
    static int teacherY;

    public GameMain() {
        instance = this;
        view = new MapScene(this, 320, 240);
    }

    // ========== 加载流程 ==========

    static Timer loader = new Timer();

    void loadStage(byte type) {
        loadDone = false;
        // The task runs on the Timer's own thread, not on the frame thread; every load shares this
        // one Timer.
        loader.schedule(new IClosure(this, type), 50);
    }

    void setMode(byte type) {
        loadStage(type);
    }

    void switchStage(byte type) {
        loadStage(type);
    }

    void startTransition(byte type, byte exit) {
        // The screen to show after loading is stored first, then screen 1 is shown while the
        // scheduled load runs.
        screenAfterLoad = exit;
        GameCanvas.setScreen((byte) 1);
        loadStage(type);
    }

    void setModeWithArg(byte type, byte exit) {
        startTransition(type, exit);
    }

    // 13：全局数据
    void loadGlobalData() {
        GameUi.loadInfo();
        SaveData.ensureRecords();
        SaveData.loadPayData();
        PakLoader.loadDb();
        MapScene.cellTable = PakLoader.loadShortGrid("/data/cell.dat");
        PakLoader.loadEffect();
        PakLoader.loadRoleClips();
        PakLoader.loadHead(new String[]{"0", "1"});
        Vector effects = new Vector();
        // Only effect types that have clip data get an image name, so image set 3 keys line up
        // with PakLoader.effectClips indices; a missing table leaves the list empty.
        for (int i = 0; PakLoader.effectClips != null && i < PakLoader.effectClips.length; i++) {
            if (PakLoader.effectClips[i] != null) {
                effects.addElement(String.valueOf(i));
            }
        }
        String[] ids = new String[effects.size()];
        effects.copyInto(ids);
        SpriteRenderer.loadImagesByName(3, ids);
        // names(0, 3) gives "0", "1", "2", "3".
        SpriteRenderer.loadImagesByName(5, names(0, 3));
        SpriteRenderer.loadImagesByName(12, new String[]{"0"});
    }

    static final String[] UI_IMAGES = {"2", "6", "7", "8", "9", "10", "11", "12", "13", "15", "16", "17", "20", "21", "22", "24",
            "25", "26", "28", "29", "33", "34", "35", "36", "37", "38", "39", "43", "49", "50", "51", "80", "81", "82"};

    // 0：界面图片
    void loadUiImages() {
        SpriteRenderer.loadImagesByName(9, new String[]{"0", "2", "3", "5", "6", "7", "8"});
        SpriteRenderer.loadImagesByName(11, UI_IMAGES);
    }

    // 1：主菜单
    void loadMainMenu() {
        loadMenuAssets();
        SaveData.loadSlot(0, false);
        SaveData.loadSlot(1, false);
    }

    // 2：更多游戏页
    void loadMoreGamesPage() {
        // An empty list removes every image of set 8, because loadImagesByName replaces the whole
        // set.
        SpriteRenderer.loadImagesByName(8, new String[0]);
        // Loads menuTitles.length + 3 images, named "0" up to "2 + length".
        SpriteRenderer.loadImagesByName(7, names(0, 2 + GameCanvas.menuTitles.length));
    }

    // 3：回到主菜单
    void returnToMainMenu() {
        SpriteRenderer.loadImagesByName(7, new String[0]);
        loadMenuAssets();
    }

    // 4：新游戏或继续游戏
    void startGame() {
        if (pendingLevel >= 0) {
            // pendingLevel is used as the save slot to read, then cleared so the load happens only
            // once.
            SaveData.loadSlot(pendingLevel, true);
            pendingLevel = -1;
        }
        SpriteRenderer.loadImagesByName(8, new String[0]);
        buildLevel();
    }

    // 5：结束战斗回主菜单
    void quitBattle() {
        // A null npcs makes updateBattle, updateFrozen and draw return early.
        npcs = null;
        allStagesCleared = false;
        pendingKey = -99;
        textActive = false;
        GameCanvas.pageState = 0;
        EffectSpawner.clearEffects();
        PakLoader.clearSpriteData();
        // Empty lists release all images of sets 1, 2 and 10.
        SpriteRenderer.loadImagesByName(1, new String[0]);
        SpriteRenderer.loadImagesByName(2, new String[0]);
        SpriteRenderer.loadImagesByName(10, new String[0]);
        MapScene.setCameraOrigin(0, 0);
        loadMenuAssets();
    }

    // 6：下一关（带着血量；没有神奇书包则清空攻击道具）
    void loadNextStage() {
        // Past the last stage, only the flag is set; updateBattle then switches to screen 14 on
        // its next frame.
        if (stage >= LevelTable.rows.length) {
            allStagesCleared = true;
            return;
        }
        // When paid(40) is false, all ammo, item slots and the chosen weapon are reset; when true
        // they carry over.
        if (!paid(40)) {
            for (int i = 0; i < PakLoader.weaponAmmo.length; i++) {
                PakLoader.weaponAmmo[i] = 0;
            }
            Role.clearItemSlots();
            weaponIndex = 0;
        }
        // Clears any saved spawn so the hero starts at the deck's start point.
        spawnX = spawnY = -1;
        buildLevel();
    }

    void loadRoomSix() {
    }

    void loadRoomSeven() {
    }

    void prepareNextStage() {
    }

    static boolean paid(int payType) {
        // True when the smsCount entry found for payType is zero.
        return SmsPayManager.smsCount[SmsPayManager.findIndexByType(payType)] == 0;
    }

    // 构建第 stage 关：关卡头、地图、角色、事件、音乐
    void buildLevel() {
        bossHp = 0;
        bossIndex = -1;
        hasCounterAttack = false;
        heroDefeated = false;
        reviveTimer = 0;
        textActive = false;
        pendingKey = -99;
        shakeTimer = bgFlashTimer = 0;
        drops.removeAllElements();
        EffectSpawner.clearEffects();
        // Cleared for each stage; updateBattle sets it to 1 once areaClear holds.
        ValueDecoder.eventStates[100] = 0;
        damageScale = paid(1) ? 2 : 1;
        attackScale = paid(44) ? 2 : 1;
        // Converts 10000 ms to frames: with frameDelay 45 this is 222 frames.
        hpRegenInterval = paid(43) ? 10000 / GMIDlet.frameDelay : 0;
        priceDivisor = paid(42) ? 2 : 1;
        GMIDlet.sceneId = stage;
        // 出生点（16）和好老师（18）
        String code = stage > 9 ? "" + stage : "0" + stage;
        short[][] deck = PakLoader.loadShortTable("/data/deck.pak", code);
        hasGoodTeacher = false;
        heroStartX = 16;
        heroStartY = 200;
        // Deck rows are {kind, x, y}; the last kind-16 row wins, and without one the hero starts
        // at (16, 200).
        for (int i = 0; i < deck.length; i++) {
            if (deck[i][0] == 16) {
                heroStartX = deck[i][1];
                heroStartY = deck[i][2];
            } else if (deck[i][0] == 18) {
                hasGoodTeacher = true;
                teacherX = deck[i][1];
                teacherY = deck[i][2];
            }
        }
        view.loadMapHeader(LevelTable.rows[stage]);
        view.loadMap(stage);
        // Reads npcs after view.loadMap, so the role list must exist at this point; index 0 is the
        // hero.
        Role hero = npcs[0];
        // 存档的出生点要按本关载入后的地图判断
        if (spawnX >= 0 && view.isInsideMap(spawnX, spawnY - 1)) {
            view.drawList[0][1] = (short) spawnX;
            view.drawList[0][2] = (short) (spawnY + 8);
            hero.load(view.drawList[0], 0);
        }
        // The facing is applied even when the saved point fell outside the map.
        if (spawnX >= 0 && spawnFacing >= 0) {
            hero.setDirection(spawnFacing);
        }
        // One-shot: cleared so the next stage does not reuse the saved spawn.
        spawnX = spawnY = spawnFacing = -1;
        // A selected weapon with no ammo left makes the hero call pickItemAction.
        if (weaponIndex > 0 && PakLoader.weaponAmmo[weaponIndex] <= 0) {
            hero.pickItemAction();
        }
        loadEvents(code);
        Controller.inputReady = true;
        MidiPlayer.playTrack(MapScene.musicTrack, -1);
        // Centers on the hero's horizontal middle and foot y.
        view.centerCamera(hero.posX + hero.width / 2, hero.posY);
        view.collectGarbage();
    }

    // 读入本关事件（db.pak 的 "e"+关卡码）
    static void loadEvents(String code) {
        // Emptied first, so a missing entry or a read error leaves no events instead of the
        // previous stage's.
        Controller.descList = new ScriptRunner[0];
        DataInputStream in = SpriteRenderer.openResource("/data/db.pak");
        try {
            if (PakLoader.seekEntry(in, "e" + code) == -1) {
                return;
            }
            // Entry layout: a short count, then per event a tableSet byte, four short args and
            // rows read by PakLoader.readRows.
            ScriptRunner[] list = new ScriptRunner[in.readShort()];
            for (int i = 0; i < list.length; i++) {
                ScriptRunner r = new ScriptRunner();
                r.tableSet = in.readByte();
                r.args = new short[4];
                for (int j = 0; j < 4; j++) {
                    r.args[j] = in.readShort();
                }
                r.initSteps(PakLoader.readRows(in));
                r.loadCommand();
                list[i] = r;
            }
            // Assigned only after every event is read, so a failure part way through never
            // publishes a partial list.
            Controller.descList = list;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    private void loadMenuAssets() {
        SpriteRenderer.loadImagesByName(8, new String[]{"0", "1", "2", "3", "4", "5", "8"});
        MidiPlayer.playTrack(3, -1);
    }

    // "0".."last" 的名字表
    static String[] names(int first, int last) {
        // Inclusive range: names(0, 3) has four entries.
        String[] s = new String[last - first + 1];
        for (int i = 0; i < s.length; i++) {
            s[i] = String.valueOf(first + i);
        }
        return s;
    }

    // ========== 每帧 ==========

    static void updateFrame() {
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        if (bgFlashTimer > 0) {
            bgFlashTimer--;
        }
        // The intro check runs once, the first time state 2 is seen, and switches to screen 32
        // only when GameUi reports an empty slot.
        if (introPending && GameCanvas.currentState == 2) {
            introPending = false;
            if (GameUi.isSlotEmpty()) {
                GameCanvas.setScreen((byte) 32);
            }
        }
        GameUi.tickSave();
    }

    void draw(Graphics g) {
        if (npcs == null) {
            return;
        }
        // Commands are drawn by layer in flushQueue, so this call order matters only between
        // commands on the same layer.
        view.paintScene(g);
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].draw();
        }
        for (int i = 0; i < drops.size(); i++) {
            int[] d = (int[]) drops.elementAt(i);
            SpriteRenderer.queueImageSized(11, 21, d[0], d[1], (byte) 5, (byte) 0, d[2]);
        }
        if (effectsEnabled) {
            EffectSpawner.draw();
        }
        view.paintOverlay(g);
        int x = MapScene.cameraX;
        int y = MapScene.cameraY;
        if (bgFlashTimer > 0) {
            // queueRect subtracts the camera, so queuing at the camera origin covers the whole
            // 320x240 screen.
            SpriteRenderer.queueRect(x, y, 320, 240, true, (byte) 0, flashColor, 9000);
        }
        if (!Role.hudVisible) {
            return;
        }
        Role hero = npcs[currentNpc];
        // The shown maximum includes the bonus from PakLoader.bonusMaxHp.
        int maxHp = hero.maxHp + PakLoader.bonusMaxHp;
        drawBar(x + 4, y + 4, Math.max(0, hero.hp), maxHp, 0xFF3030);
        SpriteRenderer.queueText("血气 " + Math.max(0, hero.hp) + "/" + maxHp, x + 88, y + 2, (byte) 0, 0xFFFFFF, 10000);
        SpriteRenderer.queueText("绿色能量 " + PakLoader.greenEnergy, x + 4, y + 14, (byte) 0, 0x76FF03, 10000);
        // The ammo count follows the name only for weapons after index 0.
        SpriteRenderer.queueText(WEAPONS[weaponIndex] + (weaponIndex > 0 ? " " + PakLoader.weaponAmmo[weaponIndex] : ""), x + 4, y + 28, (byte) 0, 0xFFFFFF, 10000);
        SpriteRenderer.queueText("正义旋风 " + PakLoader.whirlwindCount, x + 316, y + 14, (byte) 6, 0xFFF263, 10000);
        if (bossIndex >= 0) {
            drawBar(x + 216, y + 4, bossHp, npcs[bossIndex].maxHp, 0xFF9000);
        }
        GameCanvas.drawBottomLabels(null, "菜单", 10000);
    }

    static final String[] WEAPONS = {"拳头", "爆竹", "水枪", "警棍"};

    static void drawBar(int x, int y, int value, int max, int color) {
        SpriteRenderer.queueRect(x, y, 80, 6, true, (byte) 0, 0x202020, 10000);
        // The fill width is 80 * value / max: 30 of 120 hp gives 20 px; max is at least 1 to avoid
        // dividing by zero, and a zero width is skipped by queueRect.
        SpriteRenderer.queueRect(x, y, 80 * value / Math.max(1, max), 6, true, (byte) 0, color, 10000);
    }

    void updateBattle() {
        if (allStagesCleared) {
            GameCanvas.setScreen((byte) 14);
            return;
        }
        if (npcs == null) {
            return;
        }
        // Set by loadLevel, so held key flags are cleared once on the first battle frame after the
        // jump.
        if (pendingReset) {
            pendingReset = false;
            GameCanvas.activeFlags = 0;
        }
        // Stops updating roles as soon as one update leaves state 7, and the rest of the frame is
        // skipped.
        for (int i = 0; i < npcs.length && GameCanvas.currentState == 7; i++) {
            npcs[i].update();
        }
        if (GameCanvas.currentState != 7) {
            return;
        }
        fight();
        Role hero = npcs[currentNpc];
        collectDrops(hero);
        if (effectsEnabled) {
            EffectSpawner.update();
        }
        // Scripts run only while pageState is 0.
        if (GameCanvas.pageState == 0) {
            for (int i = 0; i < Controller.descList.length; i++) {
                Controller.descList[i].runStep();
            }
        }
        view.followTarget(hero.posX + hero.width / 2, hero.posY);
        if (shakeTimer > 0) {
            // The camera moves by +2 or -2 depending on the parity of the remaining shake frames.
            MapScene.cameraY += shakeTimer % 2 == 0 ? 2 : -2;
        }
        if (bossIndex >= 0) {
            bossHp = Math.max(0, npcs[bossIndex].hp);
        }
        if (areaClear()) {
            ValueDecoder.eventStates[100] = 1;
        }
        // A weapon picked up mid-action is applied only once the hero is in state -1 or -2.
        if (pendingWeapon != 0 && (hero.state == -1 || hero.state == -2)) {
            weaponIndex = pendingWeapon;
            pendingWeapon = 0;
        }
    }

    // 没有活着的敌人（老师和障碍物不算）
    static boolean areaClear() {
        // Starts at 1 to skip the hero.
        for (int i = 1; i < npcs.length; i++) {
            Role r = npcs[i];
            if (r.visible && r.hp > 0 && r.roleType != 8 && r.roleType != 9) {
                return false;
            }
        }
        return true;
    }

    // 攻击框碰到对方受击框：主角打敌人和障碍物，敌人打主角
    void fight() {
        for (int i = 0; i < npcs.length; i++) {
            Role a = npcs[i];
            // Attackers must be visible, alive, have a hit width and a type below 8.
            if (!a.visible || a.hp <= 0 || a.hitWidth <= 0 || a.roleType >= 8) {
                continue;
            }
            int ax = a.posX + a.width / 2 + a.offsetX + a.hitOffsetX;
            int ay = a.posY + a.offsetY + a.hitOffsetY;
            for (int j = 0; j < npcs.length; j++) {
                Role t = npcs[j];
                // Type 0 and non-0 roles must be on opposite sides, so the hero hits others and
                // others hit the hero only; type 9 is never a target, and the y gap must be at
                // most 12.
                if (!t.visible || t.hp <= 0 || t.roleType == 9 || (a.roleType == 0) == (t.roleType == 0)
                        || Math.abs(t.posY - a.posY) > 12) {
                    continue;
                }
                // Both boxes start from the role's horizontal center; each box top is its bottom y
                // minus its height.
                if (SpriteRenderer.rectsIntersect(ax, ay - a.hitHeight, a.hitWidth, a.hitHeight,
                        t.posX + t.width / 2 + t.hurtX, t.posY + t.hurtY - t.hurtH, t.hurtW, t.hurtH)) {
                    // The knockback is -4 when the attacker faces 3, otherwise +4.
                    t.receiveHit(a.attackMode, a.attackPower, 10, a.facing == 3 ? -4 : 4, 0, a.effectParam, a);
                }
            }
        }
    }

    // 绿色能量飞出后落地，主角碰到就拾取
    void collectDrops(Role hero) {
        // Backward walk so removals do not skip drops.
        for (int i = drops.size() - 1; i >= 0; i--) {
            int[] d = (int[]) drops.elementAt(i);
            if (d[5] > 0) {
                d[5]--;
                // Each flight frame moves a quarter of dx and dy: dx = 20, dy = 20 over 4 frames
                // moves 20 px right and 20 px up in total.
                d[0] += d[3] / 4;
                d[1] -= d[4] / 4;
            } else if (Math.abs(hero.posX + hero.width / 2 - d[0]) < 16 && Math.abs(hero.posY - d[1]) < 16) {
                PakLoader.greenEnergy += d[6];
                drops.removeElementAt(i);
            }
        }
    }

    void finishFrame() {
        Role.updateDamageNumbers();
        GameCanvas.actionKeyDown = false;
        // The hero is defeated for 21 frames before screen 8 is shown.
        if (heroDefeated && ++reviveTimer > 20) {
            heroDefeated = false;
            reviveTimer = 0;
            GameCanvas.setScreen((byte) 8);
        }
    }

    void updateFrozen() {
        if (npcs == null) {
            return;
        }
        pendingReset = false;
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].updateState();
        }
        // Frozen frames only refresh role states and snap the camera; no hits, drops or scripts
        // run.
        view.centerCamera(npcs[currentNpc].posX + npcs[currentNpc].width / 2, npcs[currentNpc].posY);
    }

    void updateBackground() {
    }

    // ========== 按键 ==========

    void handleBattleKey(int key) {
        GameCanvas.setFlag(key);
        // Menu keys clear held flags and open screen 3 before the hero ever sees the key.
        if (key == GameCanvas.KEY_M || key == GameCanvas.KEY_SOFT_RIGHT) {
            GameCanvas.activeFlags = 0;
            GameCanvas.setScreen((byte) 3);
            return;
        }
        if (Controller.inputReady) {
            npcs[currentNpc].handleKey(key);
        }
    }

    // 松开方向键后不再按着其他方向：停下
    void handleBattleKeyReleased(int keyCode) {
        int key = GameCanvas.normalizeKeyCode(keyCode);
        Role hero = npcs[currentNpc];
        // Stops the hero only when a direction key (-1..-4) is released while in state -2 and no
        // direction flag is still set.
        if (key >= -4 && key <= -1 && hero.state == -2 && !GameCanvas.isFlagSet(-1) && !GameCanvas.isFlagSet(-2)
                && !GameCanvas.isFlagSet(-3) && !GameCanvas.isFlagSet(-4)) {
            hero.setState(-1);
        }
    }

    // 脚本等待的键（数字键按全键盘字母键算，如 5 即 G 即确定键）
    void handlePendingKey(int keyCode) {
        // Both codes are normalized before comparing.
        if (GameCanvas.normalizeKeyCode(keyCode) != GameCanvas.normalizeKeyCode(pendingKey)) {
            return;
        }
        // Reset to -99 so the wait fires only once.
        pendingKey = -99;
        // Uses the runner and step stored by resumeOnKey.
        pendingRunner.advanceTo(pendingStep);
    }

    static void resumeOnKey(ScriptRunner runner, short id) {
        pendingRunner = runner;
        pendingStep = id;
    }

    // ========== 关卡 ==========

    // 调试：跳到第 level 关
    static void loadLevel(int level) {
        stage = level;
        // Carried hp leaves out the bonus; with no roles loaded it is the first role's base stat.
        PakLoader.carriedHp = npcs == null ? PakLoader.roleStats[0][2] : npcs[0].hp - PakLoader.bonusMaxHp;
        GameCanvas.setScreen((byte) 1);
        // Step 6 is loadNextStage, which uses the stage set above.
        instance.loadStage((byte) 6);
        pendingReset = true;
    }

    // 按绘制表创建角色（下标 0 为主角），并载入用到的角色数据和图片
    static void setDrawList(short[][] list) {
        bossHp = 0;
        bossIndex = -1;
        Vector types = new Vector();
        for (int i = 0; i < list.length; i++) {
            // Collects each distinct value of roleStats column 1 for the listed role ids; these
            // names drive both the sprite data and image set 10.
            String t = String.valueOf(PakLoader.roleStats[list[i][0]][1]);
            if (!types.contains(t)) {
                types.addElement(t);
            }
        }
        String[] sel = new String[types.size()];
        types.copyInto(sel);
        PakLoader.loadSprite(sel);
        SpriteRenderer.loadImagesByName(10, sel);
        Role[] roles = new Role[list.length];
        for (int i = 0; i < list.length; i++) {
            // Each role's index is its list position, so row 0 becomes the hero.
            roles[i] = new Role(instance, i);
            roles[i].load(list[i], i);
            roles[i].loadHitBoxes();
        }
        currentNpc = 0;
        // npcs is replaced only after every role is loaded.
        npcs = roles;
    }

    // 挡路的障碍物下标，-1 表示可以走
    int findObstacle(int roleIndex, int x, int y) {
        for (int i = 0; npcs != null && i < npcs.length; i++) {
            Role r = npcs[i];
            // Only type-8 roles block, and never the moving role itself; x is half-open [posX,
            // posX+width) and y is (posY-height, posY].
            if (r.roleType == 8 && r.visible && r.hp > 0 && r.roleIndex != roleIndex && x >= r.posX
                    && x < r.posX + r.width && y > r.posY - r.height && y <= r.posY) {
                return i;
            }
        }
        return -1;
    }

    // 被打败的敌人掉落绿色能量：{x, y, 层, dx, dy, 飞行帧, 数值}
    Vector drops = new Vector();

    void spawnEnergyDrop(int x, int y, int depth, int type, int value, int dx, int dy) {
        // With zero velocity the drop gets 0 flight frames and can be collected at once; otherwise
        // it flies for 4 frames.
        drops.addElement(new int[]{x, y, depth, dx, dy, dx == 0 && dy == 0 ? 0 : 4, value});
    }

    // 拾取、踩到图钉香蕉皮时的效果
    void spawnEffect(int x, int y, int depth, int kind) {
        EffectSpawner.spawn(x, y, kind, 0, depth);
    }

    // 垃圾桶：随机掉出一种攻击道具或绿色能量
    void spawnDrop(int x, int y, int depth, int kind) {
        // randomUpTo(3) gives 0..3: 0 drops 100 energy with dx in -20..20, and 1..3 adds 5 ammo to
        // that weapon (capped at 99) and queues it.
        int r = SpriteRenderer.randomUpTo(3);
        if (r == 0) {
            spawnEnergyDrop(x, y, depth, 4, 100, 20 - SpriteRenderer.randomUpTo(40), 20);
        } else {
            PakLoader.weaponAmmo[r] = (byte) Math.min(99, PakLoader.weaponAmmo[r] + 5);
            pendingWeapon = r;
            // The pickup effect uses type r, except weapon 3, which uses type 0.
            spawnEffect(x, y - 20, 10000, r == 3 ? 0 : r);
        }
    }

    void trackSpecialEntity(int x, int y) {
        if (npcs != null && Math.abs(npcs[0].posX - x) < 16 && Math.abs(npcs[0].posY - y) < 16) {
            hasCounterAttack = true;
        }
    }

    void drawBackdrop(int x, int y, int layer) {
        GameUi.drawBackdrop(x, y, layer);
    }

    // 重置本关：每个角色回到载入时的状态
    void resetWorld() {
        drops.removeAllElements();
        EffectSpawner.clearEffects();
        for (int i = 0; i < npcs.length; i++) {
            // Reloads from the draw list, which buildLevel may have changed with a saved spawn.
            npcs[i].load(view.drawList[i], i);
        }
    }

    // ========== 脚本调用 ==========

    static void setEventState(int id, int value) {
        // Cast to byte, so values outside -128..127 wrap.
        ValueDecoder.eventStates[id] = (byte) value;
    }

    // 对话、选项等打开时让主角停下
    static void stopHero() {
        GameCanvas.activeFlags = 0;
        GameCanvas.actionKeyDown = false;
        // Only state -2 is changed to -1.
        if (npcs != null && npcs[currentNpc].state == -2) {
            npcs[currentNpc].setState(-1);
        }
    }

    static void centerCameraOnHero() {
        Role hero = npcs[currentNpc];
        view.centerCamera(hero.posX + hero.width / 2, hero.posY);
    }

    // 脚本传送（97 设定、96 执行）：战斗中把主角放到目标点；换关时的调用没有待办的传送
    static void teleport(int x, int y, int dir, boolean flag) {
        // The pending flag is cleared even when the move is not applied.
        if (!ScriptRunner.teleportPending) {
            return;
        }
        ScriptRunner.teleportPending = false;
        if (npcs != null && flag && GameCanvas.currentState == 7) {
            npcs[currentNpc].placeAt(x, y, dir);
            centerCameraOnHero();
        }
    }

    static void setFacing(int dir) {
        if (npcs != null && GameCanvas.currentState == 7) {
            npcs[currentNpc].setDirection(dir);
        }
    }

    static void addGold(int amount) {
        addMoney(amount);
    }

    static void addMoney(int amount) {
        // Energy never drops below zero.
        PakLoader.greenEnergy = Math.max(0, PakLoader.greenEnergy + amount);
    }

    // ========== 存读档 ==========

    static void resetGame() {
        pendingLevel = -1;
        stage = 0;
        money = 0;
        currentNpc = 0;
        weaponIndex = 0;
        pendingWeapon = 0;
        spawnX = spawnY = spawnFacing = -1;
        spawnVisible = false;
        allStagesCleared = false;
        PakLoader.resetState();
        PakLoader.carriedHp = 0;
        for (int i = 0; i < GameUi.slotCounts.length; i++) {
            GameUi.slotCounts[i] = 0;
        }
        // A fresh array drops every event state, index 100 included.
        ValueDecoder.eventStates = new byte[400];
        MapScene.musicTrack = 0;
    }

    static void setSavedSpawn(int x, int y, int facing, boolean visible) {
        // Used once by the next buildLevel and then cleared there.
        spawnX = x;
        spawnY = y;
        spawnFacing = facing;
        spawnVisible = visible;
    }
}
