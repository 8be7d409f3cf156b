/*
 * Implements an in-game debug panel that queues every screen it draws through SpriteRenderer and
 * edits live game state from key presses. The `mode` field picks both the screen that paint draws
 * and the branch of onKeyPressed that handles input, and setMode switches screens while clearing
 * the shared `selectedIndex`. Held direction keys set hold flags on press; the draw methods for
 * the event list, the memory log and the two cursor screens count down `repeatDelay` each frame
 * and start moving once it runs out, and onKeyReleased clears the flags and restores the delay.
 * Static helpers append memory readings to a shared log that the memory screen pages through.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A single instance serves every debug screen, so cursor, hold and selection state carry over from
 * one screen to the next unless setMode or resetCursor clears them.
 */
public final class DebugPanel {
    GameMain game;
    /**
     * Holds the reference GameMain.view had at construction; if that static field is later pointed
     * at another object, this field still refers to the old one.
     */
    MapScene map;
    /**
     * Advanced once per paint call and once per drawDebugOverlays call; the blinking markers use
     * its parity (tick % 2), thirds (tick % 3) or quarters (tick % 4) to choose colours or
     * one-pixel offsets.
     */
    private int tick;
    /**
     * Screen identifiers: paint and onKeyPressed switch on these values, and setMode takes them as
     * a byte.
     */
    private static final byte MODE_MENU = 0;
    private static final byte MODE_EVENTS = 1;
    private static final byte MODE_MAP_INFO = 2;
    private static final byte MODE_ENEMIES = 3;
    private static final byte MODE_TOGGLES = 4;
    private static final byte MODE_ITEM = 5;
    private static final byte MODE_SCENE = 6;
    private static final byte MODE_START = 7;
    private static final byte MODE_PLACE = 8;
    private static final byte MODE_PLACE_DETAIL = 9;
    private static final byte MODE_EVENTS_ALT = 10;
    private static final byte MODE_MEMORY = 11;
    /**
     * Read once from the small font when the panel is built; the main menu uses it for row spacing
     * and for the width of the underline under the selected label.
     */
    private int lineHeight = GameCanvas.smallFont.getHeight();
    private static final String VERSION_TEXT = "[#] 1.0";
    /**
     * Shared by every screen, and its meaning depends on the mode: menu row, event index, NPC row,
     * toggle row, digit position or log row. setMode resets it to 0.
     */
    private int selectedIndex;
    private int mode;
    /**
     * Set to true by setMode and set to false by key -7 on the main menu or by starting a level
     * from the level picker.
     */
    public static boolean menuMode;
    /**
     * The order here must match the cases of the selectedIndex switch in onKeyPressed and the
     * hints array in drawMainMenu, because all three are indexed by the same row number.
     */
    private String[] menuItems = {
        "脚本事件", "设置关卡", "地图属性", "精灵属性",
        "系统信息", "常用功能", "增加金钱", "增加经验",
        "更改移速", "内存监控"
    };
    /**
     * Holds the three decimal digits of the level to load, most significant first, each kept in
     * 0..9 by wrap-around; digitsToInt turns {0,1,2} into 12.
     */
    private int[] digits = {0, 0, 0};
    /**
     * resetCursor saves the camera origin here, and leaving a cursor screen with key -7 passes it
     * back to setCameraOrigin.
     */
    int startX;
    int startY;
    /**
     * Key 106 flips A, 109 flips B and 117 flips C on the free-cursor screen; drawOverlays reads
     * them every frame.
     */
    boolean showOverlayA = true;
    boolean showOverlayB = true;
    boolean showOverlayC = true;
    /**
     * Cursor position in map pixels. The movement code steps it by whole tiles and clamps only its
     * lower bound, at 0.
     */
    int cursorX;
    int cursorY;
    /**
     * Page size shared by the event list and the memory log; a page starts at selectedIndex / 14 *
     * 14, so index 30 shows entries 28 to 41.
     */
    private int eventsPerPage = 14;
    /**
     * True while the matching direction key is down; set in onKeyPressed and cleared in
     * onKeyReleased.
     */
    private boolean holdUp;
    private boolean holdDown;
    private boolean holdLeft;
    private boolean holdRight;
    /**
     * Index into game.npcs, copied from selectedIndex when a row of the NPC list is confirmed; the
     * detail and placement screens read and write that NPC through it.
     */
    byte selectedEnemy;
    /**
     * Positions matter: drawDebugOverlays reads states 0, 1, 2 and 3, and onSpeedKey acts only
     * while state 2 is on. toggleHints is a parallel array indexed the same way.
     */
    String[] toggleNames = {"内存监视", "精灵标记", "游戏速度", "地图网格", "触雷开关"};
    String[] toggleHints = {
        "打印内存使用情况和绘图次数",
        "在每个精灵身上标记出精灵的ID",
        "可以按1，3键改变游戏速度",
        "显示地图网格",
        "关闭/开启地图上的明雷"
    };
    /**
     * Sized from toggleNames so each name has a flag; all start false.
     */
    boolean[] toggleStates = new boolean[toggleNames.length];
    /**
     * Candidate values for GMIDlet.frameDelay, in ascending order; onSpeedKey moves speedIndex
     * through them, and starting at index 1 means the first step down reaches 30.
     */
    private short[] speedSteps = {30, 45, 60, 90, 120, 300, 500, 1000};
    private byte speedIndex = 1;
    /**
     * Countdown before a held key repeats. Each frame of a hold-aware screen, it is decremented
     * once for every held direction that the screen handles. Once it is at or below 0, the cursor
     * moves every frame. From 8 the first repeat comes on the eighth frame, and onKeyReleased sets
     * it back to 8.
     */
    int repeatDelay = 8;
    /**
     * Each element is a String[2] of label and value, appended by logMemory and logMemoryDelta and
     * read by drawMemoryMonitor.
     */
    static Vector logEntries = new Vector();
    /**
     * Slot 0 holds the free memory taken at the start of a section and slot 1 the reading taken at
     * its end.
     */
    static long[] memoryReadings = new long[2];

    public DebugPanel(GameMain game) {
        this.game = game;
        this.map = GameMain.view;
    }

    /**
     * Draws the ten menu rows lineHeight + 2 pixels apart, then the hint for the selected row and
     * an underline whose width is lineHeight times the label's character count.
     */
    private void drawMainMenu(int baseX, int baseY, int layer) {
        drawBackground(0, layer);
        String[] hints = {
            "查看、设置、脚本事件",
            "设置开始游戏的关卡，跳关",
            "查看地图属性，装饰，切片属性等",
            "查看、设置精灵属性",
            "查看常见的系统变量值",
            "常用功能合集",
            "每次点击增加一万金钱",
            "每次点击增加一万经验",
            "每次点击更改当前控制精灵nextSpeed",
            "查看游戏各部分内存使用状况"
        };
        int rowHeight = lineHeight + 2;
        for (int i = 0; i < menuItems.length; i++) {
            // The grey test comes first, so the NPC row stays grey while game.npcs is null even
            // when it is selected; onKeyPressed also refuses to open it in that state.
            int color = (i == 3 && !hasGameData()) ? 0x999999 : ((i == selectedIndex) ? 0xffff33 : 0xffffff);
            SpriteRenderer.queueText(menuItems[i], baseX + 20, baseY + 30 + i * rowHeight, (byte) 2, color, layer);
        }
        // Hints share one fixed position near the bottom (baseY + 180), so only the hint for the
        // current row is queued.
        SpriteRenderer.queueText(hints[selectedIndex], baseX + 20, baseY + 240 - 60, (byte) 2, 0xfff8a9, layer);
        SpriteRenderer.queueRect(baseX + 18, baseY + 32 + selectedIndex * rowHeight, lineHeight * menuItems[selectedIndex].length(), 1, true, (byte) 2, 0xffffff, layer);
        drawSoftKeys("确定", "退出", layer);
    }

    /**
     * The loaded NPC array stands in for "game data": the NPC list, the speed toggle and the menu
     * colouring all check it before touching game.npcs.
     */
    private boolean hasGameData() {
        return game.npcs != null;
    }

    /**
     * Lays out the three digits 20 pixels apart from screenWidth / 2 - 30 and puts an asterisk
     * above and below the selected one. The two asterisks move one pixel apart on even ticks, so
     * they bob.
     */
    private void drawStartLevel(int baseX, int baseY, int layer) {
        drawBackground(0, layer);
        String[] prompts = {"请选择初始化关卡"};
        for (int i = 0; i < prompts.length; i++) {
            SpriteRenderer.queueText(prompts[i], baseX + 160, baseY + 30 + i * 15, (byte) 4, 0xfff8a9, layer);
        }
        for (int i = 0; i < digits.length; i++) {
            String text = digits[i] + "";
            SpriteRenderer.queueText(text, baseX + map.screenWidth / 2 - 30 + i * 20, baseY + 100, (byte) 2, 0xffffff, layer);
        }
        SpriteRenderer.queueText("*", baseX + map.screenWidth / 2 - 30 + selectedIndex * 20, baseY + 80 + (tick % 2 == 0 ? -1 : 0), (byte) 2, 0xffffff, layer);
        SpriteRenderer.queueText("*", baseX + map.screenWidth / 2 - 30 + selectedIndex * 20, baseY + 105 + (tick % 2 == 0 ? 1 : 0), (byte) 0, 0xffffff, layer);
        // The left label is empty unless GameCanvas.currentState is positive; the key handler for
        // this screen does not check that state.
        drawSoftKeys(GameCanvas.currentState > 0 ? "跳至此关" : "", "更改", layer);
    }

    /**
     * Builds the value by weighting each digit with a power of ten, highest first; {1,0,5} gives
     * 1*100 + 0*10 + 5*1 = 105, so three digits cover 0..999.
     */
    private int digitsToInt(int[] digits) {
        int value = 0;
        for (int i = 0; i < digits.length; i++) {
            value += digits[i] * power(10, digits.length - 1 - i);
        }
        return value;
    }

    /**
     * Multiplies base by itself exp times; an exp of 0 or less returns 1, and large results
     * overflow int silently. Here exp is 0, 1 or 2.
     */
    static int power(int base, int exp) {
        int result = 1;
        for (int i = 0; i < exp; i++) {
            result *= base;
        }
        return result;
    }

    private void drawMapInfo(int baseX, int baseY, int layer) {
        String[] infos = new String[6];
        infos[0] = "地图序号 ： " + map.levelId;
        infos[1] = "地图名称 ： " + map.title;
        // The null test reads the description through game.view, while the displayed text comes
        // from map.
        infos[2] = "地图文件 ： " + (game.view.description == null ? "null" : map.description + "a.dat");
        infos[3] = "战斗背景 ： " + map.backgroundIndex;
        infos[4] = "敌人等级 ： " + map.stageType;
        // When map.requirements is null, joinShorts returns null and string concatenation prints
        // it as "null".
        infos[5] = "敌人类型 ： " + joinShorts(map.requirements);
        String[] infos1 = infos;
        drawBackground(0, layer);
        for (int i = 0; i < infos1.length; i++) {
            SpriteRenderer.queueText(infos1[i], baseX + 20, baseY + 30 + i * 15, (byte) 2, 0xffffff, layer);
        }
    }

    /**
     * Appends every value followed by a comma, so {3,7} becomes "3,7," and an empty array becomes
     * an empty string; a null array returns null.
     */
    private String joinShorts(short[] values) {
        String text = null;
        if (values != null) {
            text = new String("");
            for (int i = 0; i < values.length; i++) {
                text = text + values[i] + ",";
            }
            return text;
        }
        return text;
    }

    /**
     * Saves the camera origin so a cursor screen can restore it on exit, and puts the cursor at
     * the map origin.
     */
    private void resetCursor() {
        startX = MapScene.cameraX;
        startY = MapScene.cameraY;
        cursorX = 0;
        cursorY = 0;
    }

    /**
     * Shows the cursor in pixels and in tiles by integer division, e.g. cursorX 48 with a tileSize
     * of 16 gives column 3, and stacks the three key labels upward from the bottom edge, 15 pixels
     * apart.
     */
    private void drawCoordinates(int layer) {
        SpriteRenderer.queueTextEx("\u5750\u6807 (" + cursorX + "," + cursorY + ")", MapScene.cameraX + 2, MapScene.cameraY + 2, (byte) 0, 0, 15062383, layer);
        SpriteRenderer.queueTextEx("\u683c\u5b50 (" + (cursorX / MapScene.tileSize) + "," + (cursorY / MapScene.tileHeight) + ")", MapScene.cameraX + MapScene.screenWidth - 2, MapScene.cameraY + 2, (byte) 6, 0, 15062383, layer);
        String[] labels = {"[#] 装饰", "[0] 阻挡", "[*] 网格"};
        for (int i = 0; i < labels.length; i++) {
            SpriteRenderer.queueTextEx(labels[i], MapScene.cameraX + 2, MapScene.cameraY + MapScene.screenHeight - 2 - 15 * i, (byte) 2, 0, 15062383, layer);
        }
    }

    private void drawHintA(int layer) {
    }

    private void drawHintB() {
    }

    /**
     * Runs once per frame on the free-cursor screen. It draws the labels and the cursor and makes
     * the camera follow the cursor, then it applies held-key movement, so a step is first seen on
     * the next frame.
     */
    private void drawOverlays(Graphics graphics) {
        drawCoordinates(9999);
        if (showOverlayC) {
            drawHintC(30);
        }
        if (showOverlayB) {
            drawHintA(30);
        }
        if (showOverlayA) {
            drawHintB();
        }
        drawCursor(9999);
        // Follows the position from before this frame's movement is applied.
        this.map.followTarget(this.cursorX, this.cursorY);
        if (holdUp) {
            // The decrement sits inside the hold test, so the countdown only runs while a
            // direction is held.
            if (--repeatDelay <= 0) {
                this.cursorY -= this.map.tileHeight;
            }
            // The clamp runs on every held frame, not only when a step is taken, so the cursor
            // cannot stay above row 0.
            this.cursorY = Math.max(0, this.cursorY);
        }
        // With && the countdown is skipped entirely while down is not held; here, as with right,
        // there is no upper clamp.
        if (holdDown && --repeatDelay <= 0) {
            this.cursorY += this.map.tileHeight;
        }
        if (holdLeft) {
            if (--repeatDelay <= 0) {
                this.cursorX -= this.map.tileSize;
            }
            this.cursorX = Math.max(0, this.cursorX);
        }
        if (holdRight && --repeatDelay <= 0) {
            this.cursorX += this.map.tileSize;
        }
        drawSoftKeys("", "\u8fd4\u56de", 9999);
    }

    /**
     * Queues a filled full circle (0 to 360 degrees) 8 pixels across at cursor + 4. Its colour
     * switches between red and pale yellow every two ticks.
     */
    private void drawCursor(int layer) {
        SpriteRenderer.queueArc(cursorX + 4, cursorY + 4, 8, 8, 0, 360, true, (byte) 0, tick % 4 < 2 ? 0xff0000 : 0xffff99, layer);
    }

    /**
     * Shows one 14-row page of ValueDecoder.eventStates, chosen by the page that holds
     * selectedIndex; the two column headers sit 160 pixels apart (320 / 2).
     */
    private void drawEventList(int baseX, int baseY, int layer) {
        drawBackground(0, layer);
        String[] headers = {"事件ID", "事件值"};
        int rowHeight = 15;
        for (int i = 0; i < headers.length; i++) {
            SpriteRenderer.queueText(headers[i], baseX + 80 + i * 320 / 2, baseY + 30, (byte) 4, 15062383, layer);
        }
        // The upper bound stops at the array length, so the last page may be short; with 30 events
        // and selectedIndex 29, rows 28 and 29 are drawn.
        for (int i = selectedIndex / eventsPerPage * eventsPerPage; i < Math.min(selectedIndex / eventsPerPage * eventsPerPage + eventsPerPage, ValueDecoder.eventStates.length); i++) {
            SpriteRenderer.queueText("event[" + i + "] : ", baseX + 80, baseY + 50 + i % eventsPerPage * rowHeight, (byte) 4, 0xffffff, layer);
            // Nonzero event values are coloured green so set flags stand out.
            SpriteRenderer.queueText(ValueDecoder.eventStates[i] + "", baseX + 240, baseY + 50 + i % eventsPerPage * rowHeight, (byte) 4, ValueDecoder.eventStates[i] == 0 ? 0xffffff : 0x33ff33, layer);
        }
        // The underline uses the row within the page (selectedIndex % 14), matching the row
        // offsets used in the loop.
        SpriteRenderer.queueRect(baseX + 10, baseY + 58 + selectedIndex % eventsPerPage * rowHeight, 200, 1, true, (byte) 2, 0xffffff, layer);
        SpriteRenderer.queueText(selectedIndex + " / " + ValueDecoder.eventStates.length, baseX + 160, baseY + 240 - 10, (byte) 4, 0xffffff, layer);
        // "<<" appears from the second page on; ">>" appears while selectedIndex is below the
        // start of the last full page, e.g. indices 0..27 when there are 30 events.
        if (selectedIndex >= eventsPerPage) {
            SpriteRenderer.queueText("<<", baseX + 80, baseY + 240 - 10, (byte) 4, tick % 3 == 0 ? 0xffffff : 0xff0000, layer);
        }
        if (selectedIndex < ValueDecoder.eventStates.length / eventsPerPage * eventsPerPage) {
            SpriteRenderer.queueText(">>", baseX + 240, baseY + 240 - 10, (byte) 4, tick % 3 == 0 ? 0xffffff : 0xff0000, layer);
        }
        // Auto-repeat for the list: after the countdown each held frame moves one row, and the
        // clamps keep the index in 0..length-1.
        if (holdUp) {
            if (--repeatDelay <= 0) {
                selectedIndex--;
            }
            selectedIndex = Math.max(0, selectedIndex);
        }
        if (holdDown) {
            if (--repeatDelay <= 0) {
                selectedIndex++;
            }
            selectedIndex = Math.min(selectedIndex, ValueDecoder.eventStates.length - 1);
        }
        drawSoftKeys("\u4fee\u6539", "\u8fd4\u56de", layer);
    }

    /**
     * Draws nothing at all when no NPCs are loaded. Otherwise it lists every NPC in one unpaged
     * column 15 pixels apart and marks the controlled NPC with a blinking asterisk.
     */
    private void drawEnemyList(int baseX, int baseY, int layer) {
        if (game.npcs == null) {
            return;
        }
        drawBackground(0, layer);
        int rowHeight = 15;
        String[] titles = {"精灵ID", "名称", "可见", "整格"};
        for (int col = 0; col < titles.length; col++) {
            SpriteRenderer.queueText(titles[col], baseX + 50 + col * 50, baseY + 30, (byte) 4, 15062383, layer);
        }
        for (int i = 0; i < game.npcs.length; i++) {
            SpriteRenderer.queueText(i + "", baseX + 50, baseY + 50 + i * rowHeight, (byte) 4, 0xffffff, layer);
            SpriteRenderer.queueText(game.npcs[i].roleName, baseX + 100, baseY + 50 + i * rowHeight, (byte) 4, 0xffffff, layer);
            SpriteRenderer.queueText(game.npcs[i].visible + "", baseX + 150, baseY + 50 + i * rowHeight, (byte) 4, 0xffffff, layer);
            // Grid alignment is computed twice per row, once for the text and once for the colour;
            // misaligned NPCs show in red.
            SpriteRenderer.queueText(isAligned(game.npcs[i]) + "", baseX + 200, baseY + 50 + i * rowHeight, (byte) 4, isAligned(game.npcs[i]) ? 0xffffff : 0xff0000, layer);
        }
        SpriteRenderer.queueText("[0]\u8bbe\u7f6e\u5f53\u524d\u63a7\u5236\u7cbe\u7075", baseX + 160, baseY + 240 - lineHeight / 2 - 2, (byte) 4, 0xffffff, layer);
        SpriteRenderer.queueText("*", baseX + 30, baseY + 50 + game.currentNpc * rowHeight, (byte) 4, tick % 2 == 0 ? 0xffffff : 0xff0000, layer);
        SpriteRenderer.queueRect(baseX + 10, baseY + 58 + selectedIndex * rowHeight, 220, 1, true, (byte) 2, 0xffffff, layer);
        drawSoftKeys("\u67e5\u770b", "\u8fd4\u56de", layer);
    }

    /**
     * Both coordinates must be exact multiples of the tile dimensions; with a tileSize of 16, posX
     * 32 passes and posX 40 fails.
     */
    boolean isAligned(Role role) {
        return role.posX % MapScene.tileSize == 0 && role.posY % MapScene.tileHeight == 0;
    }

    /**
     * Shows eight fields of one NPC. facing must be in 0..3 to index the directions array, and a
     * step size at or above one tile width gets an extra warning suffix.
     */
    private void drawEnemyInfo(Role role, int baseX, int baseY, int layer) {
        String[] directions = {"\u4e0a", "\u53f3", "\u4e0b", "\u5de6"};
        String[] infos = new String[8];
        infos[0] = "序号 ： " + role.roleIndex;
        // Pairs the pixel position with its tile position from integer division, as in
        // drawCoordinates.
        infos[1] = "坐标 ： (" + role.posX + " , " + role.posY + ")" + "(" + (role.posX / MapScene.tileSize) + " , " + (role.posY / MapScene.tileHeight) + ")";
        infos[2] = "面向 ： " + directions[role.facing];
        infos[3] = "状态 ： " + role.state;
        infos[4] = "步长 ： " + role.stepSize + " 像素" + (role.stepSize >= map.tileSize ? "（值过大）" : "");
        infos[5] = "行动 ： " + role.actionType;
        infos[6] = "图片 ： s" + role.roleType + ".png";
        infos[7] = "索引 ： " + role.frameTick;
        String[] lines = infos;
        drawBackground(0, layer);
        for (int i = 0; i < lines.length; i++) {
            SpriteRenderer.queueText(lines[i], baseX + 20, baseY + 30 + i * 15, (byte) 2, 0xffffff, layer);
        }
        drawSoftKeys("设置", "返回", layer);
    }

    /**
     * Placement counterpart of drawOverlays: it adds the visibility of the chosen NPC and always
     * draws the overlays, and it moves the cursor with the same countdown rules.
     */
    private void drawPlacement(Graphics graphics) {
        SpriteRenderer.queueTextEx("\u5750\u6807 (" + this.cursorX + "," + this.cursorY + ")", MapScene.cameraX + 2, MapScene.cameraY + 2, (byte) 0, 0, 15062383, 9999);
        SpriteRenderer.queueTextEx("\u683c\u5b50 (" + (cursorX / MapScene.tileSize) + "," + (cursorY / MapScene.tileHeight) + ")", MapScene.cameraX + MapScene.screenWidth - 2, MapScene.cameraY + 2, (byte) 6, 0, 15062383, 9999);
        SpriteRenderer.queueTextEx("[0] " + (game.npcs[selectedEnemy].visible ? "可见" : "隐藏"), MapScene.cameraX + MapScene.screenWidth / 2, MapScene.cameraY + MapScene.screenHeight - lineHeight / 2 - 2, (byte) 4, 0, 15062383, 9999);
        drawHintC(30);
        drawHintA(30);
        drawHintB();
        drawCursor(9999);
        // The camera follows the cursor before this frame's movement, so a step is seen on the
        // next frame.
        map.followTarget(cursorX, cursorY);
        if (holdUp) {
            if (--repeatDelay <= 0) {
                cursorY -= map.tileHeight;
            }
            cursorY = Math.max(0, cursorY);
        }
        if (holdDown && --repeatDelay <= 0) {
            cursorY += map.tileHeight;
        }
        if (holdLeft) {
            if (--repeatDelay <= 0) {
                cursorX -= map.tileSize;
            }
            cursorX = Math.max(0, cursorX);
        }
        if (holdRight && --repeatDelay <= 0) {
            cursorX += map.tileSize;
        }
        drawSoftKeys("\u786e\u5b9a\u653e\u7f6e", "\u8fd4\u56de", 9999);
    }

    /**
     * Shows a snapshot of static controller and script fields as read at the moment this frame is
     * queued.
     */
    private void drawScriptInfo(int baseX, int baseY, int layer) {
        drawBackground(0, layer);
        String[] lines = {
            "\u73a9\u5bb6\u63a7\u5236\u6743: " + Controller.inputReady,
            "\u7cfb\u7edf\u4e8b\u4ef6: " + GameCanvas.pageState,
            "\u5f53\u524d\u811a\u672c\u4e8b\u4ef6: " + Controller.currentScriptEvent,
            "\u5f53\u524d\u5168\u5c40\u4e8b\u4ef6: " + Controller.currentGlobalEvent,
            "temp : " + ValueDecoder.scriptTemp,
            "\u7126\u70b9\u7cbe\u7075ID: " + game.currentNpc,
            "\u5176\u4ed61: "
        };
        for (int i = 0; i < lines.length; i++) {
            SpriteRenderer.queueText(lines[i], baseX + 20, baseY + 30 + i * 15, (byte) 2, 0xffffff, layer);
        }
        drawSoftKeys("", "\u8fd4\u56de", layer);
    }

    /**
     * Each toggle row shows its name and its current on/off word, and only the hint for the
     * selected toggle is drawn below the list.
     */
    private void drawToggles(int baseX, int baseY, int layer) {
        drawBackground(0, layer);
        int rowHeight = 15;
        for (int i = 0; i < toggleNames.length; i++) {
            SpriteRenderer.queueText(toggleNames[i], baseX + 80, baseY + 50 + i * rowHeight, (byte) 4, 0xffffff, layer);
            SpriteRenderer.queueText(toggleStates[i] ? "\u5f00\u542f" : "\u5173\u95ed", baseX + 160, baseY + 50 + i * rowHeight, (byte) 4, 0xffffff, layer);
        }
        SpriteRenderer.queueRect(baseX + 10, baseY + 58 + selectedIndex * rowHeight, 220, 1, true, (byte) 2, 0xffffff, layer);
        SpriteRenderer.queueText(toggleHints[selectedIndex], baseX + 20, baseY + 240, (byte) 2, 0xfff8a9, layer);
        drawSoftKeys("\u786e\u5b9a", "\u8fd4\u56de", layer);
    }

    /**
     * Separate public entry point that also advances tick; it queues the HUD readouts chosen by
     * toggleStates instead of a full debug screen.
     */
    public void drawDebugOverlays(int baseX, int baseY, int layer) {
        tick++;
        if (GameCanvas.animTick % 100 >= 90 && GameCanvas.animTick % 100 <= 100) {
        }
        if (toggleStates[0]) {
            // Runtime reports memory in bytes; the third line shows how many draw calls
            // SpriteRenderer has queued.
            SpriteRenderer.queueText("\u603b\u5185\u5b58: " + Runtime.getRuntime().totalMemory(), baseX + 5, baseY + 10, (byte) 0, 0xff0000, layer);
            SpriteRenderer.queueText("\u5269\u4f59\u5185\u5b58: " + Runtime.getRuntime().freeMemory(), baseX + 5, baseY + 30, (byte) 0, 0xff0000, layer);
            SpriteRenderer.queueText("\u7ed8\u56fe\u6b21\u6570: " + SpriteRenderer.queueCount, baseX + 5, baseY + 50, (byte) 0, 0xff0000, layer);
        }
        if (toggleStates[1] && game.npcs != null && GameCanvas.currentState == 7) {
        }
        if (toggleStates[2]) {
            // Shows the current GMIDlet.frameDelay in the top-right corner while the speed toggle
            // is on.
            SpriteRenderer.queueText("\u7ebf\u7a0b: " + GMIDlet.frameDelay, baseX + 320 - 3, baseY + 10, (byte) 6, 0xff0000, layer);
        }
        if (toggleStates[3] && GameCanvas.currentState == 7) {
            drawHintC(30);
        }
    }

    private void drawHintC(int layer) {
    }

    /**
     * Only acts while toggle 2 is on. Key 114 moves one step down the table and key 121 one step
     * up, clamped at both ends, and the chosen value is written to GMIDlet.frameDelay; from index
     * 1, key 114 gives index 0 and a delay of 30.
     */
    public void onSpeedKey(int key) {
        if (toggleStates[2]) {
            if (key == 114) {
                speedIndex = (byte) (speedIndex == 0 ? 0 : speedIndex - 1);
                GMIDlet.frameDelay = speedSteps[speedIndex];
            } else if (key == 121) {
                speedIndex = (byte) (speedIndex == speedSteps.length - 1 ? speedSteps.length - 1 : speedIndex + 1);
                GMIDlet.frameDelay = speedSteps[speedIndex];
            }
        }
    }

    /**
     * Advances tick and delegates to the drawer for the current mode; mode values with no case
     * draw nothing.
     */
    public void paint(Graphics graphics, int baseX, int baseY, int layer) {
        tick++;
        switch (mode) {
            case MODE_MENU:
                drawMainMenu(baseX, baseY, layer);
                break;
            case MODE_EVENTS:
                drawEventList(baseX, baseY, layer);
                break;
            case MODE_MAP_INFO:
                drawMapInfo(baseX, baseY, layer);
                break;
            case MODE_ENEMIES:
                drawEnemyList(baseX, baseY, layer);
                break;
            case MODE_TOGGLES:
                drawToggles(baseX, baseY, layer);
                break;
            case MODE_ITEM:
                // Indexes game.npcs with selectedEnemy, so this mode is only entered from the NPC
                // list after an NPC has been chosen.
                drawEnemyInfo(game.npcs[selectedEnemy], baseX, baseY, layer);
                break;
            case MODE_SCENE:
                drawScriptInfo(baseX, baseY, layer);
                break;
            case MODE_START:
                drawStartLevel(baseX, baseY, layer);
                break;
            case MODE_PLACE:
                drawOverlays(graphics);
                break;
            case MODE_PLACE_DETAIL:
                drawPlacement(graphics);
                break;
            case MODE_MEMORY:
                drawMemoryMonitor(baseX, baseY, layer);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the hold flag for the released direction and sets repeatDelay back to 8, so the next
     * hold waits again. The delay is shared, so releasing one key also restarts the countdown for
     * any other key still held.
     */
    public void onKeyReleased(int key) {
        switch (mode) {
            default:
                break;
            case MODE_PLACE:
            case MODE_PLACE_DETAIL:
                switch (key) {
                    default:
                        break;
                    case -4:
                    case 104:
                        holdRight = false;
                        repeatDelay = 8;
                        break;
                    case -3:
                    case 102:
                        holdLeft = false;
                        repeatDelay = 8;
                        break;
                    case -2:
                    case 98:
                        holdDown = false;
                        repeatDelay = 8;
                        break;
                    case -1:
                    case 116:
                        holdUp = false;
                        repeatDelay = 8;
                        break;
                }
                break;
            case MODE_EVENTS:
            case MODE_EVENTS_ALT:
                switch (key) {
                    default:
                        break;
                    case -2:
                    case 98:
                        holdDown = false;
                        repeatDelay = 8;
                        break;
                    case -1:
                    case 116:
                        holdUp = false;
                        repeatDelay = 8;
                        break;
                }
                break;
        }
    }

    /**
     * Routes each key to the branch of the current mode. Key -7 goes back one level in every mode;
     * list screens wrap their selection, and hold-aware screens set hold flags for the draw
     * methods to act on.
     */
    public void onKeyPressed(int key) {
        switch (mode) {
            case MODE_MENU:
                switch (key) {
                    case -7:
                        menuMode = false;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Row numbers here follow the order of menuItems; row 3 is ignored while
                        // no NPCs are loaded.
                        switch (selectedIndex) {
                            case 0:
                                setMode(MODE_EVENTS);
                                break;
                            case 1:
                                setMode(MODE_START);
                                break;
                            case 2:
                                setMode(MODE_MAP_INFO);
                                break;
                            case 3:
                                if (hasGameData()) {
                                    setMode(MODE_ENEMIES);
                                }
                                break;
                            case 4:
                                setMode(MODE_SCENE);
                                break;
                            case 5:
                                setMode(MODE_TOGGLES);
                                break;
                            case 6:
                                // Queues a full-screen white rectangle on layer 10000 for this
                                // frame, then adds 10000 to the money total.
                                drawBackground(0xffffff, 10000);
                                GameMain.money += 10000;
                                break;
                            case 8:
                                toggleHeroSpeed();
                                break;
                            case 9:
                                setMode(MODE_MEMORY);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 98:
                        // Moving past either end wraps, so down from the last row gives row 0 and
                        // up from row 0 gives the last row.
                        selectedIndex = selectedIndex == menuItems.length - 1 ? 0 : selectedIndex + 1;
                        break;
                    case -1:
                    case 116:
                        selectedIndex = selectedIndex == 0 ? menuItems.length - 1 : selectedIndex - 1;
                        break;
                    default:
                        break;
                }
                break;
            case MODE_EVENTS:
                switch (key) {
                    case -7:
                        setMode(MODE_MENU);
                        break;
                    case -5:
                    case 103:
                        // Flips the selected event between 0 and 1; any nonzero value becomes 0.
                        ValueDecoder.eventStates[selectedIndex] = (byte) (ValueDecoder.eventStates[selectedIndex] == 0 ? 1 : 0);
                        break;
                    case -4:
                    case 104:
                        // Jumps a whole page of 14, clamped to the last event, e.g. from 20 with
                        // 30 events to 29.
                        selectedIndex += eventsPerPage;
                        selectedIndex = Math.min(ValueDecoder.eventStates.length - 1, selectedIndex);
                        break;
                    case -3:
                    case 102:
                        selectedIndex -= eventsPerPage;
                        selectedIndex = Math.max(0, selectedIndex);
                        break;
                    case -2:
                    case 98:
                        holdDown = true;
                        // Steps once at the moment of the press when repeatDelay is nonzero, and
                        // the draw method takes over repeating after that.
                        if (repeatDelay != 0) {
                            selectedIndex = selectedIndex == ValueDecoder.eventStates.length - 1 ? ValueDecoder.eventStates.length - 1 : selectedIndex + 1;
                        }
                        break;
                    case -1:
                    case 116:
                        holdUp = true;
                        if (repeatDelay != 0) {
                            selectedIndex = selectedIndex == 0 ? 0 : selectedIndex - 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case MODE_MAP_INFO:
                switch (key) {
                    case -7:
                        setMode(MODE_MENU);
                        break;
                    default:
                        break;
                }
                break;
            case MODE_ENEMIES:
                switch (key) {
                    case -7:
                        setMode(MODE_MENU);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Stores the chosen row before setMode resets selectedIndex to 0.
                        selectedEnemy = (byte) selectedIndex;
                        setMode(MODE_ITEM);
                        break;
                    case -2:
                    case 98:
                        // Wraps over the NPC array length, so game.npcs must be loaded while this
                        // screen is open.
                        selectedIndex = selectedIndex == game.npcs.length - 1 ? 0 : selectedIndex + 1;
                        break;
                    case -1:
                    case 116:
                        selectedIndex = selectedIndex == 0 ? game.npcs.length - 1 : selectedIndex - 1;
                        break;
                    case 109:
                        // Key 109 makes the highlighted NPC the controlled one, which moves the
                        // asterisk marker in drawEnemyList.
                        game.currentNpc = (byte) selectedIndex;
                        break;
                    default:
                        break;
                }
                break;
            case MODE_TOGGLES:
                switch (key) {
                    case -7:
                        setMode(MODE_MENU);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Flips the selected toggle; the HUD and speed keys read the new value on
                        // their next call.
                        toggleStates[selectedIndex] = !toggleStates[selectedIndex];
                        break;
                    case -2:
                    case 98:
                        selectedIndex = selectedIndex == toggleNames.length - 1 ? 0 : selectedIndex + 1;
                        break;
                    case -1:
                    case 116:
                        selectedIndex = selectedIndex == 0 ? toggleNames.length - 1 : selectedIndex - 1;
                        break;
                    default:
                        break;
                }
                break;
            case MODE_ITEM:
                switch (key) {
                    case -7:
                        setMode(MODE_ENEMIES);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Saves the camera first; the zeroed cursor is then replaced by the NPC's
                        // position snapped down to the tile grid.
                        resetCursor();
                        cursorX = (game.npcs[selectedEnemy].posX / map.tileSize) * map.tileSize;
                        // Puts the cursor one tile above the NPC, e.g. posY 50 with a tileHeight
                        // of 16 gives 48 - 16 = 32; confirming later adds that tile back.
                        cursorY = (game.npcs[selectedEnemy].posY / map.tileHeight) * map.tileHeight - map.tileHeight;
                        setMode(MODE_PLACE_DETAIL);
                        break;
                    default:
                        break;
                }
                break;
            case MODE_SCENE:
                switch (key) {
                    case -7:
                        setMode(MODE_MENU);
                        break;
                    default:
                        break;
                }
                break;
            case MODE_START:
                switch (key) {
                    case -7:
                        setMode(MODE_MENU);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // The spawn position and facing are set to -1 before the level loads, then
                        // the panel closes.
                        GameMain.spawnX = -1;
                        GameMain.spawnY = -1;
                        GameMain.spawnFacing = -1;
                        GameMain.loadLevel(digitsToInt(digits));
                        menuMode = false;
                        break;
                    default:
                        break;
                    case -4:
                    case 104:
                        // Left and right move the digit cursor over the three digits with
                        // wrap-around.
                        selectedIndex = selectedIndex == digits.length - 1 ? 0 : selectedIndex + 1;
                        break;
                    case -3:
                    case 102:
                        selectedIndex = selectedIndex == 0 ? digits.length - 1 : selectedIndex - 1;
                        break;
                    case -2:
                    case 98:
                        // Down lowers the digit with 0 wrapping to 9, and up raises it with 9
                        // wrapping to 0.
                        digits[selectedIndex] = digits[selectedIndex] == 0 ? 9 : digits[selectedIndex] - 1;
                        break;
                    case -1:
                    case 116:
                        digits[selectedIndex] = digits[selectedIndex] == 9 ? 0 : digits[selectedIndex] + 1;
                        break;
                }
                break;
            case MODE_PLACE:
                switch (key) {
                    case -7:
                        // Leaves the free cursor for the map info screen and puts the camera back
                        // at the origin saved by resetCursor.
                        setMode(MODE_MAP_INFO);
                        map.setCameraOrigin(startX, startY);
                        break;
                    case -4:
                    case 104:
                        holdRight = true;
                        break;
                    case -3:
                    case 102:
                        holdLeft = true;
                        // Left and up step once on press (stopping at 0); right and down only set
                        // their flag and wait for the countdown in the draw method.
                        if (repeatDelay != 0) {
                            cursorX = cursorX == 0 ? 0 : cursorX - map.tileSize;
                        }
                        break;
                    case -2:
                    case 98:
                        holdDown = true;
                        break;
                    case -1:
                    case 116:
                        holdUp = true;
                        if (repeatDelay != 0) {
                            cursorY = cursorY == 0 ? 0 : cursorY - map.tileHeight;
                        }
                        break;
                    // These keys flip the overlay flags that drawOverlays reads every frame.
                    case 106:
                        showOverlayA = !showOverlayA;
                        break;
                    case 109:
                        showOverlayB = !showOverlayB;
                        break;
                    case 117:
                        showOverlayC = !showOverlayC;
                        break;
                    default:
                        break;
                }
                break;
            case MODE_PLACE_DETAIL:
                switch (key) {
                    case -7:
                        setMode(MODE_ENEMIES);
                        map.setCameraOrigin(startX, startY);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Writes the cursor back to the NPC, adding one tile height to undo the
                        // offset applied on entry. The camera is then centred on the new position
                        // instead of returning to startX and startY.
                        game.npcs[selectedEnemy].posX = cursorX;
                        game.npcs[selectedEnemy].posY = cursorY + map.tileHeight;
                        setMode(MODE_ENEMIES);
                        map.centerCamera(cursorX, cursorY + map.tileHeight);
                        break;
                    case -4:
                    case 104:
                        holdRight = true;
                        break;
                    case -3:
                    case 102:
                        holdLeft = true;
                        if (repeatDelay != 0) {
                            cursorX = cursorX == 0 ? 0 : cursorX - map.tileSize;
                        }
                        break;
                    case -2:
                    case 98:
                        holdDown = true;
                        break;
                    case -1:
                    case 116:
                        holdUp = true;
                        if (repeatDelay != 0) {
                            cursorY = cursorY == 0 ? 0 : cursorY - map.tileHeight;
                        }
                        break;
                    case 109:
                        // Key 109 flips the visibility of the chosen NPC, which the bottom label
                        // of drawPlacement shows.
                        game.npcs[selectedEnemy].visible = !game.npcs[selectedEnemy].visible;
                        break;
                    default:
                        break;
                }
                break;
            case MODE_MEMORY:
                // The log size is read once so both page jumps clamp against the same value.
                int size = logEntries.size();
                switch (key) {
                    case -7:
                        setMode(MODE_MENU);
                        break;
                    case -4:
                    case 104:
                        // Right jumps one page forward clamped to the last entry, and left jumps
                        // one page back clamped to 0.
                        selectedIndex = Math.min(size - 1, selectedIndex + eventsPerPage);
                        break;
                    case -3:
                    case 102:
                        selectedIndex = Math.max(0, selectedIndex - eventsPerPage);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Every screen change goes through here, so it also reopens the panel and always starts the
     * new screen at row 0.
     */
    public void setMode(byte mode) {
        menuMode = true;
        this.mode = mode;
        selectedIndex = 0;
    }

    /**
     * Covers the whole screen plus 20 pixels above and below the camera view, so it hides the
     * scene behind the panel.
     */
    private void drawBackground(int color, int layer) {
        SpriteRenderer.queueRect(MapScene.cameraX, MapScene.cameraY - 20, map.screenWidth, map.screenHeight + 40, true, (byte) 0, color, layer);
    }

    /**
     * A null label is skipped; an empty string is still queued.
     */
    private void drawSoftKeys(String left, String right, int layer) {
        if (left != null) {
            SpriteRenderer.queueText(left, MapScene.cameraX + 2, MapScene.cameraY + 240 - 2, (byte) 2, 0xfff8a9, layer);
        }
        if (right != null) {
            SpriteRenderer.queueText(right, MapScene.cameraX + 320 - 2, MapScene.cameraY + 240 - 2, (byte) 8, 0xfff8a9, layer);
        }
    }

    /**
     * Swaps the controlled NPC's speedValue between 4 and 2, and any other value becomes 4;
     * nothing happens while no NPCs are loaded.
     */
    private void toggleHeroSpeed() {
        if (game.npcs == null) {
            return;
        }
        drawBackground(0xffffff, 10000);
        if (game.npcs[game.currentNpc].speedValue == 4) {
            game.npcs[game.currentNpc].speedValue = 2;
        } else {
            game.npcs[game.currentNpc].speedValue = 4;
        }
    }

    // Stores free memory at the start (end == false) or end (end == true) of a section; at the end the difference is logged.
    static void logMemory(String label, boolean end) {
        // Requests a collection and yields before sampling, so garbage left over from earlier work
        // affects the reading less.
        System.gc();
        Thread.yield();
        long freeMemory = GMIDlet.runtime.freeMemory();
        // An end call without a matching start call compares against whatever slot 0 last held.
        memoryReadings[end ? 1 : 0] = freeMemory;
        if (end) {
            // Logs start minus end free memory, so a positive value is memory taken by the
            // section; 500000 free at the start and 480000 at the end logs "20000".
            logEntries.addElement(new String[]{label, memoryReadings[0] - memoryReadings[1] + ""});
        }
    }

    /**
     * Logs how much free memory one collection request recovered: free after minus free before.
     * The "*" prefix marks these entries as separate from the section pairs written by logMemory.
     */
    static void logMemoryDelta(String label) {
        long before = Runtime.getRuntime().freeMemory();
        System.gc();
        long delta = Runtime.getRuntime().freeMemory() - before;
        logEntries.addElement(new String[]{"*" + label, delta + ""});
    }

    /**
     * Shows used / total heap at the bottom and pages through logEntries with the same page
     * arithmetic as the event list, using 17-pixel rows.
     */
    private void drawMemoryMonitor(int x, int y, int layer) {
        drawBackground(0, layer);
        long total = Runtime.getRuntime().totalMemory();
        long used = total - Runtime.getRuntime().freeMemory();
        SpriteRenderer.queueText(used + " / " + total, x, y + 240, (byte) 2, 0xff0000, layer);
        String[] titles = {"监控项", "内存使用"};
        int rowHeight = 17;
        for (int i = 0; i < titles.length; i++) {
            SpriteRenderer.queueText(titles[i], x + 80 + i * 320 / 2, y + 30, (byte) 4, 15062383, layer);
        }
        for (int i = selectedIndex / eventsPerPage * eventsPerPage; i < Math.min(selectedIndex / eventsPerPage * eventsPerPage + eventsPerPage, logEntries.size()); i++) {
            // Each element is cast back to the String[2] of label and value that the logging
            // methods stored.
            String[] entry = (String[]) logEntries.elementAt(i);
            SpriteRenderer.queueText(entry[0] + " : ", x + 80, y + 50 + i % eventsPerPage * rowHeight, (byte) 4, 0xffffff, layer);
            SpriteRenderer.queueText(entry[1], x + 240, y + 50 + i % eventsPerPage * rowHeight, (byte) 4, 0xffffff, layer);
        }
        if (selectedIndex >= eventsPerPage) {
            SpriteRenderer.queueText("<<", x + 80, y + 240 - 25, (byte) 4, tick % 3 == 0 ? 0xffffff : 0xff0000, layer);
        }
        if (selectedIndex < logEntries.size() / eventsPerPage * eventsPerPage) {
            SpriteRenderer.queueText(">>", x + 240, y + 240 - 25, (byte) 4, tick % 3 == 0 ? 0xffffff : 0xff0000, layer);
        }
        // Same countdown and clamps as the event list, bounded by the log size instead of the
        // event array.
        if (holdUp) {
            if (--repeatDelay <= 0) {
                selectedIndex--;
            }
            selectedIndex = Math.max(0, selectedIndex);
        }
        if (holdDown) {
            if (--repeatDelay <= 0) {
                selectedIndex++;
            }
            selectedIndex = Math.min(selectedIndex, logEntries.size() - 1);
        }
        drawSoftKeys("", "\u8fd4\u56de", layer);
    }

    /**
     * Brackets each of four sections with a start and end logMemory call under the same label, so
     * each call adds four entries to the log.
     */
    static void runMemoryTest() {
        logMemory("Tools", false);
        short queued = SpriteRenderer.queueCount;
        logMemory("Tools", true);
        logMemory("UI", false);
        logMemory("UI", true);
        logMemory("Variable", false);
        int slotPrice = ValueDecoder.scriptTemp;
        logMemory("Variable", true);
        logMemory("Event", false);
        int savedR = ScriptRunner.lastValue;
        logMemory("Event", true);
    }
}
