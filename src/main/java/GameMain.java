import java.util.Timer;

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
    static int tickCounter;
    static int spawnX = -1;
    static int spawnY = -1;
    static int spawnZ = -1;
    static boolean spawnFlag;

    // 加载流程
    static volatile boolean gameWon;
    static boolean pendingReset;
    static byte pendingLevel = -1;
    static boolean running;
    byte exitCode;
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
    static int flashTimer;
    static int flashMode;
    static int bgFlashTimer;
    static int flashFrames;
    static int pendingFlash;

    // 战斗数值
    static int playerForm;
    static int selectedItem;
    static int bossShowTimer;
    static int bossIndex = -1;
    static int hudOffset;
    static int damageScale = 1;
    static int globalMultiplierSet = 1;
    static boolean comboEnabled = true;
    static int ratio = 1;
    static int shopMode = 1;
    static int reviveTimer;
    boolean finished;
    boolean hasCounterAttack;
    static boolean hasSecondPlayer;
    static int timerA;
    static int targetX;
    static int targetY;
    static int targetZ;

    public GameMain() {
        instance = this;
        view = new MapScene(this, 320, 240);
    }

    // ========== 加载流程 ==========

    static Timer loader = new Timer();

    void loadStage(byte type) {
        gameWon = false;
        loader.schedule(new IClosure(this, type), 50);
    }

    void setMode(byte type) {
        loadStage(type);
    }

    void switchStage(byte type) {
        loadStage(type);
    }

    void startTransition(byte type, byte exit) {
        exitCode = exit;
        GameCanvas.setScreen((byte) 1);
        loadStage(type);
    }

    void setModeWithArg(byte type, byte exit) {
        startTransition(type, exit);
    }

    // 13：全局数据
    void finishStage() {
        GameUi.loadInfo();
        SaveData.ensureRecords();
        SaveData.loadPayData();
    }

    static final String[] UI_IMAGES = {"2", "6", "7", "8", "9", "10", "11", "12", "13", "15", "16", "17", "20", "21", "22", "24",
            "25", "26", "28", "29", "33", "34", "35", "36", "37", "38", "39", "43", "49", "50", "51", "80", "81", "82"};

    // 0：界面图片
    void showTitle() {
        SpriteRenderer.loadImagesByName(9, new String[]{"0", "2", "3", "5", "6", "7", "8"});
        SpriteRenderer.loadImagesByName(11, UI_IMAGES);
    }

    // 1：主菜单
    void startLevelIntro() {
        loadMenu();
        SaveData.loadSlot(0, false);
        SaveData.loadSlot(1, false);
    }

    // 2：更多游戏页
    void loadRoomOne() {
        SpriteRenderer.loadImagesByName(8, new String[0]);
        SpriteRenderer.loadImagesByName(7, names(0, 2 + GameCanvas.menuTitles.length));
    }

    // 3：回到主菜单
    void loadRoomTwo() {
        SpriteRenderer.loadImagesByName(7, new String[0]);
        loadMenu();
    }

    // 4：新游戏或继续游戏
    void loadRoomThree() {
    }

    // 5：结束战斗回主菜单
    void loadRoomFour() {
        npcs = null;
        pendingKey = -99;
        textActive = false;
        GameCanvas.pageState = 0;
        EffectSpawner.clearEffects();
        MapScene.setCameraOrigin(0, 0);
        loadMenu();
    }

    // 6：下一关
    void loadRoomFive() {
    }

    void loadRoomSix() {
    }

    void loadRoomSeven() {
    }

    void prepareNextStage() {
    }

    private void loadMenu() {
        SpriteRenderer.loadImagesByName(8, new String[]{"0", "1", "2", "3", "4", "5", "8"});
        MidiPlayer.onLoopChanged(3, -1);
    }

    // "0".."last" 的名字表
    static String[] names(int first, int last) {
        String[] s = new String[last - first + 1];
        for (int i = 0; i < s.length; i++) {
            s[i] = String.valueOf(first + i);
        }
        return s;
    }

    // ========== 每帧 ==========

    static void updateFrame() {
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (bgFlashTimer > 0) {
            bgFlashTimer--;
        }
        if (introPending && GameCanvas.currentState == 2) {
            introPending = false;
            if (GameUi.isSlotEmpty()) {
                GameCanvas.setScreen((byte) 32);
            }
        }
    }

    void draw(Graphics g) {
    }

    void updateBattle() {
    }

    void finishFrame() {
    }

    void updateFrozen() {
    }

    void updateBackground() {
    }

    // ========== 按键 ==========

    void handleBattleKey(int key) {
    }

    void handleBattleKeyReleased(int keyCode) {
    }

    void handlePendingKey(int keyCode) {
        if (keyCode != pendingKey) {
            return;
        }
        pendingKey = -99;
        pendingRunner.advanceTo(pendingStep);
    }

    static void runScript(ScriptRunner runner, short id) {
        pendingRunner = runner;
        pendingStep = id;
    }

    // ========== 关卡 ==========

    static void loadLevel(int level) {
    }

    static void setDrawList(short[][] list) {
    }

    int getTileFlag(int roleIndex, int x, int y) {
        return -1;
    }

    void spawnEffect(int x, int y, int depth, int type, int value, int dx, int dy) {
    }

    void spawnEffect(int x, int y, int depth, int kind) {
    }

    void spawnDrop(int x, int y, int depth, int kind) {
    }

    void trackSpecialEntity(int x, int y) {
    }

    void drawBackdrop(int x, int y, int layer) {
        GameUi.drawBackdrop(x, y, layer);
    }

    void resetWorld() {
    }

    // ========== 脚本调用 ==========

    static void startEvent(int id, int value) {
        ValueDecoder.eventStates[id] = (byte) value;
    }

    static void refreshView() {
        GameCanvas.activeFlags = 0;
        GameCanvas.actionKeyDown = false;
    }

    static void updateScene() {
    }

    static void teleport(int x, int y, int dir, boolean flag) {
        spawnX = x;
        spawnY = y;
        spawnZ = dir;
        spawnFlag = flag;
    }

    static void setFacing(int dir) {
        if (npcs != null) {
            npcs[currentNpc].setDirection(dir);
        }
    }

    static void addGold(int amount) {
        addMoney(amount);
    }

    static void addMoney(int amount) {
        PakLoader.timer = Math.max(0, PakLoader.timer + amount);
    }

    // ========== 存读档 ==========

    static void resetGame() {
        pendingLevel = -1;
        stage = 0;
        tickCounter = 0;
        currentNpc = 0;
        playerForm = 0;
        selectedItem = 0;
        spawnX = spawnY = spawnZ = -1;
        spawnFlag = false;
        running = false;
        PakLoader.resetState();
        PakLoader.pendingCount = 0;
        for (int i = 0; i < GameUi.slotCounts.length; i++) {
            GameUi.slotCounts[i] = 0;
        }
        ValueDecoder.eventStates = new byte[400];
        MapScene.timeLimit = 0;
    }

    static void saveGame() {
        resetGame();
    }

    static void updateNpcView(int x, int y, int facing, boolean visible) {
        spawnX = x;
        spawnY = y;
        spawnZ = facing;
        spawnFlag = visible;
    }
}
