/*
 * Runs a full-screen 320x240 MIDP game screen: each paint call advances the frame, draws the
 * screen selected by the byte currentState, lays a page layer on top (sliding notice, typed
 * dialog, scrolling text page or choice menu) selected by pageState, and then flushes everything
 * queued in SpriteRenderer. Key presses come in through keyPressed, which normalizes letter keys
 * onto directions, then offers the key in turn to the debug panel, the pause screen, GameMain's
 * pending key, the pay manager, the page layer and finally the handler for the current state.
 * Screens talk to each other through static fields: setScreen records previousState and zeroes the
 * shared counters (menuIndex, hintCounter, idleTicks and several GameUi fields). Timed screens
 * such as the splash, intro, fade and exit count their frames in menuIndex and switch state once a
 * threshold is reached. Item effects, the pause and resume cycle, touch regions and a key bitmask
 * share the same static state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One canvas is created; the constructor stores it in instance, and most state is static, so
 * static helpers such as setScreen and the page-layer loaders act on that single screen.
 */
public final class GameCanvas extends Canvas {
    /**
     * When debugMode is true, the constructor creates no SmsPayManager and the soft-right key on
     * the main menu starts no transition.
     */
    static boolean debugMode = false;
    /**
     * Read and cleared by handleMenuKey when a new game starts; checkCheatCode sets it when the
     * key sequence is finished while the main menu (state 2) is showing.
     */
    static boolean frameDelay;
    public static final int SCREEN_WIDTH = 320;
    public static final int SCREEN_HEIGHT = 240;
    /**
     * Arguments follow the MIDP Font constants: face 0 is the system face, style 0 is plain, and
     * size 8, 0 and 16 select small, medium and large.
     */
    protected static final Font smallFont = Font.getFont(0, 0, 8);
    protected static final Font defaultFont = Font.getFont(0, 0, 0);
    protected static final Font largeFont = Font.getFont(0, 0, 16);
    // 字体行高（小字体高度+1像素间距）
    public static int fontLineHeight = smallFont.getHeight() + 1;
    // 汉字宽度（使用"字"字测量，用于文本框居中计算）
    public static int chineseCharWidth = smallFont.charWidth('字');
    /**
     * Negative values are the raw codes the canvas receives for the direction, fire and soft keys;
     * normalizeKeyCode folds the letter keys T, F, H, B and G onto the up, left, right, down and
     * fire codes.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_MINUS_11 = -11;
    /**
     * Letter keys use their character code as the key code, so KEY_M is 109; keyCodeToFlag gives
     * each of them its own bit.
     */
    public static final byte KEY_M = 109;
    public static final byte KEY_R = 114;
    public static final byte KEY_T = 116;
    public static final byte KEY_Y = 121;
    public static final byte KEY_F = 102;
    public static final byte KEY_G = 103;
    public static final byte KEY_H = 104;
    public static final byte KEY_V = 118;
    public static final byte KEY_B = 98;
    public static final byte KEY_N = 110;
    public static final byte KEY_STAR = 117;
    public static final byte KEY_POUND = 106;
    /**
     * These numbered constants carry the same values as several screen states (for example 2, 7,
     * 59, 99, 101, 115), but the state switches in paint and keyPressed use literal numbers
     * instead.
     */
    protected static final byte KEY_NUM_1 = 1;
    protected static final byte KEY_NUM_2 = 2;
    protected static final byte KEY_NUM_3 = 3;
    protected static final byte KEY_NUM_4 = 4;
    protected static final byte KEY_NUM_5 = 5;
    protected static final byte KEY_NUM_6 = 6;
    protected static final byte KEY_NUM_7 = 7;
    protected static final byte KEY_NUM_8 = 8;
    protected static final byte KEY_NUM_9 = 9;
    protected static final byte KEY_NUM_12 = 12;
    protected static final byte KEY_NUM_13 = 13;
    protected static final byte KEY_NUM_14 = 14;
    protected static final byte KEY_NUM_15 = 15;
    protected static final byte KEY_NUM_16 = 16;
    protected static final byte KEY_NUM_17 = 17;
    protected static final byte KEY_NUM_24 = 24;
    protected static final byte KEY_NUM_27 = 27;
    protected static final byte KEY_NUM_29 = 29;
    protected static final byte KEY_NUM_30 = 30;
    protected static final byte KEY_NUM_31 = 31;
    protected static final byte KEY_NUM_32 = 32;
    protected static final byte KEY_NUM_58 = 58;
    protected static final byte KEY_NUM_59 = 59;
    protected static final byte KEY_NUM_99 = 99;
    protected static final byte KEY_NUM_100 = 100;
    protected static final byte KEY_NUM_101 = 101;
    protected static final byte KEY_NUM_102 = 102;
    protected static final byte KEY_NUM_103 = 103;
    protected static final byte KEY_NUM_115 = 115;

    /**
     * Starts at -4, so the first paint draws the first splash phase. setScreen copies the old
     * value into previousState, and handleItemAction uses it to return from the shop.
     */
    static byte currentState = -4;
    static byte previousState = -4;
    /**
     * Built in the constructor around gameEngine; when DebugPanel.menuMode is set it takes over
     * both painting and key input.
     */
    DebugPanel debugPanel;
    // 菜单选中项索引
    static int menuIndex = 0;
    // 动画帧计数
    static int animTick = 0;

    /**
     * Owned by the canvas and created in the constructor; paint calls its update and draw methods
     * according to the current state.
     */
    GameMain gameEngine;
    static GameCanvas instance;
    SmsPayManager payManager; // 支付管理器
    /**
     * backImage and backGraphics are an optional 320x240 back buffer. They are allocated only by
     * the static initializer and only when offscreen is already true at class load.
     */
    static Image backImage;
    static Graphics backGraphics;
    static boolean offscreen = false;

    /**
     * introDone and introStep are shared by showIntro and showOutro. introStep counts frames from
     * 0 to 130 for the intro, is reset to 0, and then counts up to 462 for the outro.
     */
    boolean introDone = false; // 跳过前导动画
    int introStep = 0; // 当前动画步骤
    int scrollEnd = 0;
    /**
     * Keeps the last eight key bytes, newest in the low byte, so endsWithSequence can match a
     * sequence by reading bytes from the bottom up.
     */
    static long keyHistory;
    /**
     * Three sequences are checked by pushKeyCode against the key history; only a match of index 2
     * has an effect, which is to increment cheatProgress.
     */
    static byte[][] cheatCodes = new byte[][]{
            {118, 104, 104, 102, 102, 121},
            {117, 117},
            {117, 116}
    };
    static int cheatProgress = 0;
    /**
     * checkCheatCode compares each normalized key with cheatSequence[cheatIndex]; because the
     * array holds one value, a single matching key completes it.
     */
    static byte[] cheatSequence = {50};
    static final byte KEY_D = 100;
    // 作弊码输入进度索引
    static int cheatIndex;
    // 作弊码超时计时器（超过100帧无输入自动重置）
    static int cheatTimer;

    static {
        // Runs once when the class initializes. Because offscreen is a compile-time false here, no
        // buffer is made, and paint instead points backGraphics at the Graphics it is given.
        if (offscreen) {
            backImage = Image.createImage(320, 240);
            backGraphics = backImage.getGraphics();
        }
    }

    // === 运行时状态 ===
    public static boolean actionKeyDown = false;

    /**
     * Full-screen mode comes first so the canvas covers the whole 320x240 area. instance is
     * assigned before GameMain, MidiPlayer, SmsPayManager and DebugPanel are constructed, so it is
     * already set while they are built. The MidiPlayer object is not kept; the canvas uses only
     * MidiPlayer's static methods.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        gameEngine = new GameMain();
        new MidiPlayer();
        if (!debugMode) {
            payManager = new SmsPayManager();
        }
        debugPanel = new DebugPanel(gameEngine);
    }

    /**
     * Order of one frame: tick the cheat timeout, pick the target Graphics, clip to the screen,
     * let the debug menu take over if open, advance counters and GameMain.updateFrame, draw the
     * state's screen, add the page layer unless paused, then flush the sprite queue. Most drawing
     * here only queues work in SpriteRenderer; nothing queued appears until flushQueue runs at the
     * end.
     */
    protected void paint(Graphics g) {
        tickCheatTimer();
        if (!offscreen) {
            // Without a back buffer every draw goes straight to the Graphics of the current paint
            // call.
            backGraphics = g;
        }
        backGraphics.setClip(0, 0, 320, 240);
        // While the debug menu is open the frame stops here, so GameMain.updateFrame is not called
        // and animTick and idleTicks do not advance.
        if (DebugPanel.menuMode) {
            debugPanel.paint(backGraphics, MapScene.cameraX, MapScene.cameraY, 30000);
            SpriteRenderer.flushQueue(backGraphics);
            return;
        }
        debugPanel.drawDebugOverlays(MapScene.cameraX, MapScene.cameraY, 30000);

        backGraphics.setFont(smallFont);
        // animTick only advances while GameMain.autoUpdate is true, so the blinking effects keyed
        // to it freeze when updates are off.
        if (GameMain.autoUpdate) {
            animTick++;
        }
        // Saturates at 1000 so the short never overflows; setScreen resets it to 0 on every screen
        // change.
        idleTicks = (short) Math.min(idleTicks + 1, 1000);
        GameMain.updateFrame();
        // Negative states are the boot sequence (splashes -5, -4, -3, logo -2, loading -1);
        // positive states are the game screens. Any value without a case draws nothing, but the
        // page layer and sprite flush below still run.
        switch (currentState) {
            case -5:
                drawSplashScreen(backGraphics, -5);
                break;
            case -4:
                drawSplashScreen(backGraphics, -4);
                break;
            case -3:
                drawSplashScreen(backGraphics, -3);
                break;
            case -2:
                drawLogo(backGraphics);
                break;
            case -1:
                fillScreen(backGraphics, 0);
                // State -1 draws the loading screen at the origin because no camera has been set
                // during boot; state 1 uses the current camera offset.
                drawLoadingProgress(0, 0);
                break;
            case 1:
                fillScreen(backGraphics, 0);
                drawLoadingProgress(MapScene.cameraX, MapScene.cameraY);
                break;
            case 2:
                fillScreen(backGraphics, 0);
                drawMainMenu(backGraphics);
                break;
            case 3:
                gameEngine.draw(backGraphics);
                GameUi.drawGameMenu();
                break;
            case 4:
                GameUi.drawBackdropFrame();
                break;
            case 5:
                GameUi.drawHelpPanel();
                break;
            case 6:
                GameUi.drawAboutPanel();
                break;
            case 7:
                // The battle update runs before the draw so the frame shows the new positions;
                // drawStoryText overlays the revive text only while its closing flag is set, and
                // finishFrame runs last.
                gameEngine.updateBattle();
                gameEngine.draw(backGraphics);
                drawStoryText(MapScene.cameraX, MapScene.cameraY, 12000);
                gameEngine.finishFrame();
                break;
            case 8:
                fillScreen(backGraphics, 0);
                drawGameOverScreen(MapScene.cameraX, MapScene.cameraY);
                break;
            case 9:
                drawPauseScreen(backGraphics);
                break;
            case 12:
            case 27:
                GameUi.drawMapBackground();
                break;
            case 13:
                // The world is drawn frozen under the strip wipe; when the wipe completes,
                // runWipeTransition moves on to state 15.
                gameEngine.updateFrozen();
                gameEngine.draw(backGraphics);
                runWipeTransition();
                break;
            case 14:
                drawFadeTransition(backGraphics);
                break;
            case 15:
                advanceIntro(backGraphics);
                gameEngine.draw(backGraphics);
                break;
            case 16:
                fillScreen(backGraphics, 0);
                drawCreditsText();
                break;
            case 17:
                fillScreen(backGraphics, 0);
                drawExitScreen(MapScene.cameraX, MapScene.cameraY);
                break;
            case 24:
            case 99:
                gameEngine.draw(backGraphics);
                // The pay manager's overlay is offset by both the camera and GameUi's panel offset
                // so it lands on screen wherever the world camera is.
                payManager.paint(MapScene.cameraX + GameUi.offsetX, MapScene.cameraY + GameUi.offsetY, 12000);
                break;
            case 29:
                gameEngine.draw(backGraphics);
                GameUi.drawRankingPanel();
                break;
            case 30:
                gameEngine.updateBackground();
                GameUi.drawTeacherShop();
                break;
            case 32:
                // Both run every frame, but each checks introDone first, so only one of them
                // draws: the intro until it finishes or is skipped, then the outro.
                showIntro(MapScene.cameraX, MapScene.cameraY, 10000);
                showOutro(MapScene.cameraX, MapScene.cameraY, 10000);
                break;
            case 58:
                // When GameUi.currentKind is 10 the pay prompt is drawn over the main menu; for
                // any other kind it is drawn over the game world.
                switch (GameUi.currentKind) {
                    case 10:
                        drawMainMenu(backGraphics);
                        break;
                    default:
                        gameEngine.draw(backGraphics);
                        break;
                }
                GameUi.drawPayPrompt();
                break;
            case 59:
                gameEngine.draw(backGraphics);
                GameUi.drawMallPanel();
                break;
            case 101:
                GameUi.drawQuitConfirm();
                break;
            case 115:
                drawMenuPage(backGraphics, MapScene.cameraX, MapScene.cameraY);
                break;
            default:
                break;
        }
        // While paused the page layer is neither drawn nor advanced, because drawing it is what
        // moves scroll text, dialog typing and text-page scrolling forward.
        if (currentState != 9) {
            // 绘制当前页面层（滚动文字/对话/文本页/选项菜单）
            doCurrentTransition();
        }

        SpriteRenderer.flushQueue(backGraphics);
        if (offscreen) {
            // Anchor 0 is TOP|LEFT, so the back buffer is copied to the screen's top-left corner.
            g.drawImage(backImage, 0, 0, 0);
        }
    }

    /**
     * Shows four pairs of narration lines over a black backdrop, one step per frame for 131
     * frames. Each line has a visible window and a brighter highlight inside it; for example the
     * first line is queued for steps 0 to 29 and uses the highlight colour from step 4 to 27.
     * Pairs overlap by ten steps, so the next pair starts before the previous one is gone. After
     * step 130 it resets introStep to 0 and sets introDone, which hands the timeline to showOutro.
     */
    void showIntro(int offsetX, int offsetY, int fade) {
        if (introDone) {
            return;
        }
        // The full-screen rectangle in colour 0 hides the world behind the text; the skip label
        // below is queued with a layer value one higher than the backdrop.
        SpriteRenderer.queueRect(offsetX, offsetY, 320, 240, true, (byte) 0, 0, fade);
        SpriteRenderer.queueText("跳过", offsetX + 320, offsetY + 240, (byte) 8, 16777215, fade + 1);
        if (introStep <= 40) {
            if (introStep < 30) {
                // Lines are centred at x 160 and stacked 25 px apart, from y 30 down to y 205 for
                // the eighth line.
                SpriteRenderer.queueText("我曾经也是老师眼里", offsetX + (320 >> 1), offsetY + 30, (byte) 3, introStep >= 4 && introStep <= 27 ? 16777215 : 5066061, fade);
            }
            if (introStep > 10) {
                SpriteRenderer.queueText("的乖学生……", offsetX + (320 >> 1), offsetY + 55, (byte) 3, introStep >= 14 && introStep <= 37 ? 16777215 : 5066061, fade);
            }
        }
        if (introStep > 30 && introStep <= 70) {
            if (introStep < 60) {
                SpriteRenderer.queueText("我曾经也是父母心中", offsetX + (320 >> 1), offsetY + 80, (byte) 3, introStep >= 33 && introStep <= 57 ? 16777215 : 5066061, fade);
            }
            if (introStep > 40) {
                SpriteRenderer.queueText("的好孩子……", offsetX + (320 >> 1), offsetY + 105, (byte) 3, introStep >= 43 && introStep <= 67 ? 16777215 : 5066061, fade);
            }
        }
        if (introStep > 60 && introStep <= 100) {
            if (introStep < 90) {
                SpriteRenderer.queueText("我曾经以为学校是一个", offsetX + (320 >> 1), offsetY + 130, (byte) 3, introStep >= 63 && introStep <= 87 ? 16777215 : 5066061, fade);
            }
            if (introStep > 70) {
                SpriteRenderer.queueText("神圣的地方……", offsetX + (320 >> 1), offsetY + 155, (byte) 3, introStep >= 73 && introStep <= 97 ? 16777215 : 5066061, fade);
            }
        }
        if (introStep > 90 && introStep <= 130) {
            if (introStep < 120) {
                SpriteRenderer.queueText("我曾经以为学校是一个充满", offsetX + (320 >> 1), offsetY + 180, (byte) 3, introStep >= 93 && introStep <= 117 ? 16777215 : 5066061, fade);
            }
            if (introStep > 100) {
                SpriteRenderer.queueText("欢声笑语的地方……", offsetX + (320 >> 1), offsetY + 205, (byte) 3, introStep >= 103 && introStep <= 127 ? 16777215 : 5066061, fade);
            }
        }
        // The step is incremented before the test, so the last drawing frame is step 130 and the
        // reset happens when the counter reaches 131.
        if (++introStep <= 130) {
            return;
        }
        introStep = 0;
        introDone = true;
    }

    void skipIntro(int key) {
        // Only the right soft key skips; keyPressed routes state 32 here and ignores all other
        // keys in that state.
        if (key != KEY_SOFT_RIGHT) {
            return;
        }
        introDone = true;
        // Jumping to 460 leaves two outro frames: the next showOutro raises the step to 461 and
        // still draws, and the one after reaches 462, which is past 461 and switches to the main
        // menu.
        introStep = 460;
    }

    /**
     * chosenValue holds the result of the last choice menu: 0 when a menu opens, the selected
     * entry's value on confirm, and -1 on cancel. choiceCursor is the highlighted row.
     */
    static int chosenValue;
    static int choiceCursor;

    /**
     * Plays a 462-step timeline after the intro: steps 1 to 100 show three story lines and two
     * characters entering and colliding, steps 101 to 220 add one captioned icon every 20 steps,
     * and steps 221 to 459 slide narration lines in from set x positions before centring them.
     * Every block checks its own step window, so several blocks can draw in the same frame.
     */
    void showOutro(int offsetX, int offsetY, int fade) {
        if (!introDone) {
            return;
        }
        if (++introStep > 461) {
            // setScreen zeroes menuIndex, so the cursor is set to 1 only afterwards; the main menu
            // then opens on its second entry. The rest of this frame still draws at step 462.
            setScreen((byte) 2);
            menuIndex = 1;
        }
        SpriteRenderer.queueRect(offsetX, offsetY, 320, 240, true, (byte) 0, 0, fade);
        SpriteRenderer.queueText("跳过", offsetX + 320, offsetY + 240, (byte) 8, 16777215, fade + 1);
        if (introStep <= 100) {
            if (introStep < 50) {
                SpriteRenderer.queueText("直到新校长的到来……", offsetX + (320 >> 1), offsetY + 5, (byte) 3, introStep >= 3 && introStep <= 47 ? 16777215 : 5066061, fade);
            }
            if (introStep > 20 && introStep < 70) {
                SpriteRenderer.queueText("把这所我们热爱的学校……", offsetX + (320 >> 1), offsetY + 30, (byte) 3, introStep >= 23 && introStep <= 67 ? 16777215 : 5066061, fade);
            }
            if (introStep > 65) {
                SpriteRenderer.queueText("变成了人间地狱……", offsetX + (320 >> 1), offsetY + 55, (byte) 3, introStep >= 68 && introStep <= 97 ? 16777215 : 5066061, fade);
            }
        }

        // 角色进入
        short[] x_in = new short[]{-80, -80, 20, 20, -10, -10, -70, -70, -60, -60};
        // x_in holds ten x offsets for steps 41 to 50, read as x_in[introStep - 41]; for example
        // step 45 places the character at x -10 from the camera.
        if (introStep >= 41 && introStep <= 50) {
            SpriteRenderer.queueImageSized(8, 3, offsetX + x_in[introStep - 41], offsetY + 58 + 11, (byte) 0, (byte) 0, fade);
        }
        // 角色站立
        if (introStep >= 51 && introStep <= 77) {
            SpriteRenderer.queueImageSized(8, 3, offsetX + -60, offsetY + 58 + 11, (byte) 0, (byte) 0, fade);
        }
        // 角色碰撞
        byte[][] x_move = new byte[][]{
                {0, 0}, {10, 20}, {10, 20}, {-2, -2}, {-2, -2}, {10, 20}, {10, 20}, {10, -10}, {10, -10},
                {0, 0}, {0, 0}, {10, 20}, {10, 20}, {5, 5}, {0, 0}
        };
        // x_move holds fifteen (dx, dy) pairs for steps 78 to 92, and both sprites apply the same
        // pair; sprite 4 always sits 40 px to the right of sprite 3 (-20 against -60).
        if (introStep >= 78 && introStep <= 92) {
            SpriteRenderer.queueImageSized(8, 3, offsetX + -60 + x_move[introStep - 78][0], offsetY + 58 + 11 + x_move[introStep - 78][1], (byte) 0, (byte) 0, fade);
            SpriteRenderer.queueImageSized(8, 4, offsetX + x_move[introStep - 78][0] + -20, offsetY + 58 + 11 + x_move[introStep - 78][1], (byte) 0, (byte) 0, fade);
        }
        if (introStep >= 93 && introStep <= 100) {
            SpriteRenderer.queueImageSized(8, 3, offsetX + -60, offsetY + 58 + 11, (byte) 0, (byte) 0, fade);
            SpriteRenderer.queueImageSized(8, 4, offsetX + -20, offsetY + 58 + 11, (byte) 0, (byte) 0, fade);
        }

        // 逐个显示图标，新出现的图标先抖动几帧
        int outro_offset_x = 0;
        // Base position for the icon grid; each icon adds its own fixed offset to it, from (0, 0)
        // for the first up to (120, 160) for the sixth.
        int outro_offset_y = 20;
        // Each 20-step block redraws every earlier icon at rest and adds the newest one. o_layout
        // has eight entries, so the new icon shakes for steps 0 to 7 of its block and then stays
        // still; for example step 103 uses index 2 and shifts the first icon by (10, 10).
        if (introStep >= 101 && introStep <= 120) {
            byte[][] o_layout = new byte[][]{{0, 0}, {0, 0}, {10, 10}, {10, 10}, {0, 0}, {0, 0}, {10, 10}, {10, 10}};
            if (introStep - 101 < o_layout.length) {
                drawOutroIcon(offsetX + o_layout[(introStep - 101)][0] + outro_offset_x, offsetY + o_layout[(introStep - 101)][1] + outro_offset_y, 0, fade);
            } else {
                drawOutroIcon(offsetX + outro_offset_x, offsetY + outro_offset_y, 0, fade);
            }
        }
        if (introStep >= 121 && introStep <= 140) {
            byte[][] o_layout = new byte[][]{{0, 0}, {0, 0}, {10, 10}, {10, 10}, {0, 0}, {0, 0}, {10, 10}, {10, 10}};
            drawOutroIcon(offsetX + outro_offset_x, offsetY + outro_offset_y, 0, fade);
            if (introStep - 121 < o_layout.length) {
                drawOutroIcon(offsetX + outro_offset_x + 110 + o_layout[(introStep - 121)][0], offsetY + outro_offset_y + 20 + o_layout[(introStep - 121)][1], 1, fade);
            } else {
                drawOutroIcon(offsetX + outro_offset_x + 110, offsetY + outro_offset_y + 20, 1, fade);
            }
        }
        if (introStep >= 141 && introStep <= 160) {
            byte[][] o_layout = new byte[][]{{0, 0}, {0, 0}, {0, -10}, {0, -10}, {0, 0}, {0, 0}, {0, -10}, {0, -10}};
            drawOutroIcon(offsetX + outro_offset_x, offsetY + outro_offset_y, 0, fade);
            drawOutroIcon(offsetX + outro_offset_x + 110, offsetY + outro_offset_y + 20, 1, fade);
            if (introStep - 141 < o_layout.length) {
                drawOutroIcon(offsetX + outro_offset_x + 10 + o_layout[(introStep - 141)][0], offsetY + outro_offset_y + 70 + o_layout[(introStep - 141)][1], 2, fade);
            } else {
                drawOutroIcon(offsetX + outro_offset_x + 10, offsetY + outro_offset_y + 70, 2, fade);
            }
        }
        if (introStep >= 161 && introStep <= 180) {
            byte[][] o_layout = new byte[][]{{0, 0}, {0, 0}, {0, -10}, {0, -10}, {0, 0}, {0, 0}, {0, -10}, {0, -10}};
            drawOutroIcon(offsetX + outro_offset_x, offsetY + outro_offset_y, 0, fade);
            drawOutroIcon(offsetX + outro_offset_x + 110, offsetY + outro_offset_y + 20, 1, fade);
            drawOutroIcon(offsetX + outro_offset_x + 10, offsetY + outro_offset_y + 70, 2, fade);
            if (introStep - 161 < o_layout.length) {
                drawOutroIcon(offsetX + outro_offset_x + 115 + o_layout[(introStep - 161)][0], offsetY + outro_offset_y + 100 + o_layout[(introStep - 161)][1], 3, fade);
            } else {
                drawOutroIcon(offsetX + outro_offset_x + 115, offsetY + outro_offset_y + 100, 3, fade);
            }
        }
        if (introStep >= 181 && introStep <= 200) {
            byte[][] o_layout = new byte[][]{{0, 0}, {0, 0}, {10, -10}, {10, -10}, {0, 0}, {0, 0}, {10, -10}, {10, -10}};
            drawOutroIcon(offsetX + outro_offset_x, offsetY + outro_offset_y, 0, fade);
            drawOutroIcon(offsetX + outro_offset_x + 110, offsetY + outro_offset_y + 20, 1, fade);
            drawOutroIcon(offsetX + outro_offset_x + 10, offsetY + outro_offset_y + 70, 2, fade);
            drawOutroIcon(offsetX + outro_offset_x + 115, offsetY + outro_offset_y + 100, 3, fade);
            if (introStep - 181 < o_layout.length) {
                drawOutroIcon(offsetX + outro_offset_x + 15 + o_layout[(introStep - 181)][0], offsetY + outro_offset_y + 150 + o_layout[(introStep - 181)][1], 4, fade);
            } else {
                drawOutroIcon(offsetX + outro_offset_x + 15, offsetY + outro_offset_y + 150, 4, fade);
            }
        }
        if (introStep >= 201 && introStep <= 220) {
            byte[][] o_layout = new byte[][]{{0, 0}, {0, 0}, {-10, -10}, {-10, -10}, {0, 0}, {0, 0}, {-10, -10}, {-10, -10}};
            drawOutroIcon(offsetX + outro_offset_x, offsetY + outro_offset_y, 0, fade);
            drawOutroIcon(offsetX + outro_offset_x + 110, offsetY + outro_offset_y + 20, 1, fade);
            drawOutroIcon(offsetX + outro_offset_x + 10, offsetY + outro_offset_y + 70, 2, fade);
            drawOutroIcon(offsetX + outro_offset_x + 115, offsetY + outro_offset_y + 100, 3, fade);
            drawOutroIcon(offsetX + outro_offset_x + 15, offsetY + outro_offset_y + 150, 4, fade);
            if (introStep - 201 < o_layout.length) {
                drawOutroIcon(offsetX + outro_offset_x + 120 + o_layout[(introStep - 201)][0], offsetY + outro_offset_y + 160 + o_layout[(introStep - 201)][1], 5, fade);
            } else {
                drawOutroIcon(offsetX + outro_offset_x + 120, offsetY + outro_offset_y + 160, 5, fade);
            }
        }

        // Each narration line has a 30-step window, and a new window opens every 20 steps, so at
        // most two lines show at once. During the first ten steps of its window a line jumps
        // through the x_offset entries (for example 106, 106, 213, 213, 160 for steps 221 to 225)
        // and then stays centred. The 12-entry tables are only read at indexes 0 to 9.
        if (introStep >= 221 && introStep < 250) {
            int[] x_offset = new int[]{106, 106, 213, 213, (320 >> 1), (320 >> 1), 170, 170, (320 >> 1), (320 >> 1)};
            if (introStep < 230) {
                SpriteRenderer.queueText("从此以后，我们不再有尊严", offsetX + x_offset[introStep - 221], offsetY + 25, (byte) 3, 16777215, fade);
            } else {
                SpriteRenderer.queueText("从此以后，我们不再有尊严", offsetX + (320 >> 1), offsetY + 25, (byte) 3, 16777215, fade);
            }
        }
        if (introStep >= 240 && introStep < 270) {
            int[] x_offset = new int[]{300, 300, 170, 170, 200, 200, 190, 190, 190, 190, 170, 170};
            if (introStep < 250) {
                SpriteRenderer.queueText("老师眼里只有好学生", offsetX + x_offset[introStep - 240], offsetY + 50, (byte) 3, 16777215, fade);
            } else {
                // The "+ +10" is a unary plus, so this line settles 10 px right of centre at x
                // 170.
                SpriteRenderer.queueText("老师眼里只有好学生", offsetX + (320 >> 1) + +10, offsetY + 50, (byte) 3, 16777215, fade);
            }
        }
        if (introStep >= 260 && introStep < 290) {
            int[] x_offset = new int[]{106, 106, 213, 213, (320 >> 1), (320 >> 1), 170, 170, (320 >> 1), (320 >> 1)};
            if (introStep < 270) {
                SpriteRenderer.queueText("我们受尽歧视，受尽压迫", offsetX + x_offset[introStep - 260], offsetY + 75, (byte) 3, 16777215, fade);
            } else {
                SpriteRenderer.queueText("我们受尽歧视，受尽压迫", offsetX + (320 >> 1), offsetY + 75, (byte) 3, 16777215, fade);
            }
        }
        if (introStep >= 280 && introStep < 310) {
            int[] x_offset = new int[]{300, 300, 170, 170, 200, 200, 190, 190, 190, 190, 170, 170};
            if (introStep < 290) {
                SpriteRenderer.queueText("只想把我们变成牵线木偶", offsetX + x_offset[introStep - 280], offsetY + 100, (byte) 3, 16777215, fade);
            } else {
                SpriteRenderer.queueText("只想把我们变成牵线木偶", offsetX + (320 >> 1) + +10, offsetY + 100, (byte) 3, 16777215, fade);
            }
        }
        if (introStep >= 300 && introStep < 330) {
            int[] x_offset = new int[]{106, 106, 213, 213, (320 >> 1), (320 >> 1), 170, 170, (320 >> 1), (320 >> 1)};
            if (introStep < 310) {
                SpriteRenderer.queueText("我变的害怕去学校，", offsetX + x_offset[introStep - 300], offsetY + 125, (byte) 3, 16777215, fade);
                SpriteRenderer.queueText("成绩越来越差", offsetX + x_offset[introStep - 300], offsetY + 125 + 25, (byte) 3, 16777215, fade);
            } else {
                SpriteRenderer.queueText("我变的害怕去学校，", offsetX + (320 >> 1) + +10, offsetY + 125, (byte) 3, 16777215, fade);
                SpriteRenderer.queueText("成绩越来越差", offsetX + (320 >> 1) + +10, offsetY + 125 + 25, (byte) 3, 16777215, fade);
            }
        }
        if (introStep >= 320 && introStep < 350) {
            int[] x_offset = new int[]{300, 300, 170, 170, 200, 200, 190, 190, 190, 190, 170, 170};
            if (introStep < 330) {
                SpriteRenderer.queueText("这一切都是校长的阴谋！", offsetX + x_offset[introStep - 320], offsetY + 175, (byte) 3, 16777215, fade);
            } else {
                SpriteRenderer.queueText("这一切都是校长的阴谋！", offsetX + (320 >> 1) + +10, offsetY + 175, (byte) 3, 16777215, fade);
            }
        }
        if (introStep >= 340 && introStep < 370) {
            int[] x_offset = new int[]{106, 106, 213, 213, (320 >> 1), (320 >> 1), 170, 170, (320 >> 1), (320 >> 1)};
            if (introStep < 350) {
                SpriteRenderer.queueText("为了升学率，", offsetX + x_offset[introStep - 340], offsetY + 200, (byte) 3, 16777215, fade);
                SpriteRenderer.queueText("他们想要逼所有的差生退学", offsetX + x_offset[introStep - 340], offsetY + 225, (byte) 3, 16777215, fade);
            } else {
                SpriteRenderer.queueText("为了升学率，", offsetX + (320 >> 1), offsetY + 200, (byte) 3, 16777215, fade);
                SpriteRenderer.queueText("他们想要逼所有的差生退学", offsetX + (320 >> 1), offsetY + 225, (byte) 3, 16777215, fade);
            }
        }

        if (introStep >= 360 && introStep <= 380) {
            // 可他们错了!
            int[] x_offset = new int[]{0, 0, 0, (320 >> 1), (320 >> 1), (320 >> 1), 140, 140, (320 >> 1), (320 >> 1), (320 >> 1)};
            // The first two x entries hold the line at the camera's left edge, so it appears to
            // drop in from the left before settling at 160.
            if (introStep <= 370) {
                SpriteRenderer.queueText("可他们错了!", offsetX + x_offset[introStep - 360], offsetY + 50, (byte) 3, 16777215, fade);
            } else {
                SpriteRenderer.queueText("可他们错了!", offsetX + (320 >> 1), offsetY + 50, (byte) 3, 16777215, fade);
            }
        }
        if (introStep >= 380 && introStep < 400) {
            // 我不入地狱
            int[] x_offset = new int[]{-100, -100, -100, 80, 80, 80, 90, 90, 80, 80, 80};
            // The line from the previous block is redrawn here so it stays on screen while the
            // next line slides in; the -100 entries keep the new line off screen for its first
            // three steps.
            SpriteRenderer.queueText("可他们错了!", offsetX + (320 >> 1), offsetY + 50, (byte) 3, 16777215, fade);
            if (introStep < 390) {
                SpriteRenderer.queueText("我不入地狱,", offsetX + x_offset[introStep - 380], offsetY + 75, (byte) 3, 16777215, fade);
            } else {
                SpriteRenderer.queueText("我不入地狱,", offsetX + 80, offsetY + 75, (byte) 3, 16777215, fade);
            }
        }
        if (introStep >= 400 && introStep < 420) {
            // 谁入地狱？！
            int[] x_offset = new int[]{-100, -100, -100, 240, 240, 240, 230, 230, 240, 240};
            if (introStep < 405) {
                SpriteRenderer.queueText("可他们错了!", offsetX + 160, offsetY + 50, (byte) 3, introStep < 423 ? 16777215 : 5066061, fade);
            }
            SpriteRenderer.queueText("我不入地狱,", offsetX + 80, offsetY + 75, (byte) 3, 16777215, fade);
            if (introStep < 410) {
                SpriteRenderer.queueText("谁入地狱？！", offsetX + x_offset[introStep - 400], offsetY + 75, (byte) 3, 16777215, fade);
            } else {
                SpriteRenderer.queueText("谁入地狱？！", offsetX + 240, offsetY + 75, (byte) 3, 16777215, fade);
            }
        }
        if (introStep >= 420 && introStep < 440) {
            // 就让我来大闹一场
            if (introStep < 425) {
                SpriteRenderer.queueText("我不入地狱,", offsetX + 80, offsetY + 75, (byte) 3, introStep < 443 ? 16777215 : 5066061, fade);
                SpriteRenderer.queueText("谁入地狱？！", offsetX + 240, offsetY + 75, (byte) 3, introStep < 443 ? 16777215 : 5066061, fade);
            }
            int[] x_offset = new int[]{-100, -100, -100, 180, 180, 150, 150, 160, 160, 160};
            if (introStep < 430) {
                SpriteRenderer.queueText("就让我来大闹一场", offsetX + x_offset[introStep - 420], offsetY + 100, (byte) 3, 16777215, fade);
            } else {
                SpriteRenderer.queueText("就让我来大闹一场", offsetX + (320 >> 1), offsetY + 100, (byte) 3, 16777215, fade);
            }

        }
        if (introStep >= 440 && introStep < 460) {
            SpriteRenderer.queueText("就让我来大闹一场", offsetX + (320 >> 1), offsetY + 100, (byte) 3, 16777215, fade);
            // 就让我成为--
            int[] x_offset = new int[]{-200, -200, -200, 140, 140, 180, 180, 150, 150, 160, 160, 160, 160};
            if (introStep < 450) {
                SpriteRenderer.queueText("就让我成为--", offsetX + x_offset[introStep - 440], offsetY + 125, (byte) 3, 16777215, fade);
            } else {
                SpriteRenderer.queueText("就让我成为--", offsetX + (320 >> 1), offsetY + 125, (byte) 3, 16777215, fade);
            }
        }
    }

    void drawOutroIcon(int x, int y, int i, int fade) {
        switch (i) {
            case 0:
            case 1:
                SpriteRenderer.queueImageSized(8, 5, x, y, (byte) 0, (byte) 0, fade);
                SpriteRenderer.queueImageRegion(8, 2, x + 24, y + 38, 0, i * 15, 91, 15, (byte) 0, (byte) 0, fade);
                break;
            case 2:
                SpriteRenderer.queueImageSized(8, 5, x, y, (byte) 0, (byte) 0, fade);
                SpriteRenderer.queueImageRegion(8, 2, x + 24, y + 31, 0, 30, 91, 15, (byte) 0, (byte) 0, fade);
                SpriteRenderer.queueImageRegion(8, 2, x + 24, y + 31 + 15, 0, 45, 91, 15, (byte) 0, (byte) 0, fade);
                break;
            case 3:
            case 4:
            case 5:
                SpriteRenderer.queueImageSized(8, 5, x, y, (byte) 0, (byte) 0, fade);
                SpriteRenderer.queueImageRegion(8, 2, x + 24, y + 38, 0, (i + 1) * 15, 91, 15, (byte) 0, (byte) 0, fade);
                break;
        }
    }

    // === 输入处理 ===
    public static int normalizeKeyCode(int keyCode) {
        // Letter keys G, H, F, B and T map to fire, right, left, down and up; every other code,
        // including digits and the soft keys, is returned unchanged.
        switch (keyCode) {
            case KEY_FIRE:
            case KEY_G:
                return KEY_FIRE;
            case KEY_RIGHT:
            case KEY_H:
                return KEY_RIGHT;
            case KEY_LEFT:
            case KEY_F:
                return KEY_LEFT;
            case KEY_DOWN:
            case KEY_B:
                return KEY_DOWN;
            case KEY_UP:
            case KEY_T:
                return KEY_UP;
        }
        return keyCode;
    }

    private static void pushKeyCode(int keyCode) {
        // Shifts the history one byte left and ORs in the new key as a byte, so the oldest of the
        // eight stored keys falls off the top.
        keyHistory = keyHistory << 8 | (long) ((byte) keyCode);

        // Every sequence is checked on every key, and several can match at once; only index 2 has
        // an effect.
        for (int index = 0; index < cheatCodes.length; index++) {
            if (endsWithSequence(keyHistory, cheatCodes[index])) {
                switch (index) {
                    case 2:
                        cheatProgress++;
                        break;
                }
            }
        }
    }

    private static boolean endsWithSequence(long history, byte[] sequence) {
        // Walks the sequence from its last element while peeling bytes off the history from the
        // low end. For {117, 116} the lowest history byte must be 116 and the next one 117; any
        // mismatch returns false at once.
        int length = sequence.length;

        for (int i = 0; i < length; i++) {
            if (sequence[length - 1 - i] != (byte) ((int) (history & 255L))) {
                return false;
            }

            history >>= 8;
        }

        return true;
    }

    void checkCheatCode(int key) {
        // While the debug menu is open, keys never count toward the sequence.
        if (DebugPanel.menuMode) {
            return;
        }
        // cheatIndex stays below cheatSequence.length, because it returns to 0 as soon as the
        // sequence completes, so this index is always in range.
        if (key == cheatSequence[cheatIndex]) {
            // 匹配成功，进度+1，重置超时计时器
            cheatIndex++;
            cheatTimer = 0;
            if (cheatIndex >= cheatSequence.length) {
                // Completing the sequence switches the debug panel to mode 0 and then clears the
                // progress, so the next key starts matching from the beginning again.
                debugPanel.setMode((byte) 0);
                if (currentState == 2) {
                    frameDelay = true;
                }
                resetCheatCode();
            }
        } else {
            // 匹配失败，重置进度
            resetCheatCode();
        }
    }

    /**
     * Called at the top of every paint, so the timeout counts frames rather than time. The timer
     * only runs while part of the sequence has been matched, and reaching 100 frames clears the
     * progress.
     */
    void tickCheatTimer() {
        if (DebugPanel.menuMode) {
            return;
        }
        // 有输入就累加超时计时器
        if (cheatIndex > 0) {
            cheatTimer++;
        }
        // 超过100帧无新输入则重置
        if (cheatTimer >= 100) {
            resetCheatCode();
        }
    }

    private void resetCheatCode() {
        cheatIndex = 0;
        cheatTimer = 0;
    }

    /**
     * Set on each key press that reaches the state handlers and cleared on any release.
     */
    static boolean anyKeyHeld;

    public void keyPressed(int keyCode) {
        // During a special attack every key is ignored, except that the pause screen still takes
        // keys so the game can be resumed.
        if (Role.specialAttackActive && currentState != 9) {
            return;
        }
        int key = normalizeKeyCode(keyCode);
        // 调试面板打开时按键只交给面板
        if (DebugPanel.menuMode) {
            // The debug panel gets the raw key code, not the normalized one, and consumes it
            // completely.
            debugPanel.onKeyPressed(keyCode);
            return;
        }
        // onSpeedKey and the cheat check see every key except those blocked above, including keys
        // pressed on the pause screen.
        debugPanel.onSpeedKey(keyCode);
        checkCheatCode(key);
        // 暂停状态下只允许右软键（继续）
        if (currentState == 9) {
            handlePauseKey(key);
            return;
        }
        // -99 means no key is pending; any other value makes GameMain take this raw key code
        // before any screen handler runs.
        if (GameMain.pendingKey != -99) {
            gameEngine.handlePendingKey(keyCode);
            return;
        }
        if (currentState == 99) {
            payManager.keyPressed(key);
            return;
        }
        // 页面层（滚动文字/对话/文本页/选项菜单）期间吞掉按键
        if (handleTransitionKey(key)) {
            return;
        }
        // While gameEngine.textActive is true, every remaining key is dropped before actionKeyDown
        // or anyKeyHeld are set.
        if (gameEngine.textActive) return;
        // 动作键
        if (key == KEY_FIRE || key == KEY_SOFT_LEFT) {
            // Fire and the left soft key both count as the action key; the flag is cleared on any
            // key release.
            actionKeyDown = true;
        }

        anyKeyHeld = true;
        switch (currentState) {
            case -2:
                handleSpecialKey(key);
                break;
            case 2:
                handleMenuKey(key);
                break;
            case 3:
                GameUi.handleGameMenuKey(key);
                break;
            case 4:
                GameUi.handleCursorKey(key);
                break;
            case 5:
                GameUi.handleHelpKey(key);
                break;
            case 6:
                GameUi.handleAboutKey(key);
                break;
            case 7:
                gameEngine.handleBattleKey(key);
                break;
            case 8:
                // 游戏结束时按任意键返回主菜单
                GameMain.instance.startTransition((byte) 5, (byte) 2);
                break;
            case 12:
                GameUi.handleSaveKey(key, true);
                break;
            case 27:
                GameUi.handleSaveKey(key, false);
                break;
            case 30:
                GameUi.handleItemKey(key);
                break;
            case 32:
                // 跳过动画
                skipIntro(key);
                // In state 32 the only key with an effect is the right soft key, which skipIntro
                // checks.
                break;
            case 58:
                GameUi.handlePayPromptKey(key);
                break;
            case 59:
                GameUi.handleMallKey(key);
                break;
            case 101:
                GameUi.handleConfirmKey(key);
                break;
            case 115:
                handleMenuNavigation(key);
                break;
            default:
                break;
        }
    }

    public void keyReleased(int keyCode) {
        // The flag is cleared with the normalized code, so letter aliases clear the bit of their
        // mapped direction or fire key.
        clearFlag(normalizeKeyCode(keyCode));
        debugPanel.onKeyReleased(keyCode);

        // Both held flags are cleared on any release, even if another key is still down.
        anyKeyHeld = false;
        actionKeyDown = false;
        switch (currentState) {
            case 7:
                // The battle handler receives the raw key code on release, unlike the normalized
                // code it gets on press.
                gameEngine.handleBattleKeyReleased(keyCode);
                break;
        }
        GameUi.resetScrollDir();
    }

    // === 状态管理 ===

    public static void setScreen(byte state) {
        // menuIndex is zeroed on every screen change because several screens reuse it as a frame
        // counter or cursor. currentState is not used here for the new value until after
        // previousState has taken the old one.
        menuIndex = 0;
        hintCounter = 0;
        GameUi.pageOffset = 0;
        GameUi.blinkCounter = 2;
        GameUi.cursorRow = 2;
        previousState = currentState;
        currentState = state;
        actionKeyDown = false;
        GameUi.scrollOffset = 0;
        idleTicks = 0;
        // Because menuIndex and GameUi.pageOffset were just set to 0, both branches always split
        // the first entry: state 59 splits descList[mallItemOrder[0]] into 11-character lines, and
        // state 30 splits menuTexts[0] into 3-character lines.
        if (state == 59) {
            GameUi.currentLines = GameUi.splitText(GameUi.descList[GameUi.mallItemOrder[menuIndex]], 11);
        }
        if (state == 30) {
            GameUi.currentLines = GameUi.splitText(GameUi.menuTexts[menuIndex + GameUi.pageOffset], 3);
        }
    }


    /**
     * Starts at -2 and is raised once per drawMainMenu call, capped at 10; the first two frames
     * fall before phase 0. setScreen does not reset it.
     */
    static int animPhase = -2;
    static int maxAlpha = 255;
    static String[] menuTexts = new String[]{"继续游戏", "开始游戏", "游戏设置", "游戏帮助", "游戏关于", "QQ游戏中心", "更多游戏", "退出游戏"};
    int menuBounceY = 0;
    int menuStartY = 0;
    int menuOffsetY = 0;
    /**
     * Maps the seven menu positions to rows of the label strip, skipping row 2; for example
     * menuIndex 2 reads row 3 at source y 3 * 19 = 57.
     */
    byte[] frameOrder = {0, 1, 3, 4, 5, 6, 7};
    int spareX = 0;
    int spareY = 0;

    static short idleTicks = 0;
    Image spImage;

    /**
     * Boot splash. Phase -4 loads /sp.png and starts stage 13 loading on its first frame; phase -3
     * loads /cp.png and starts stage 0; phase -5 has no case and only clears to black. A phase
     * moves on only after at least 20 frames and once GameMain.loadDone is true, so a slow load
     * keeps the splash up longer. Clearing spImage before the next phase lets that phase load its
     * own picture.
     */
    private void drawSplashScreen(Graphics g, int phase) {
        fillScreen(g, 0x000000);
        switch (phase) {
            case -4:
                if (spImage == null) {
                    spImage = SpriteRenderer.loadImage("/sp.png");
                }
                if (spImage != null) {
                    g.setColor(0xFF9000);
                    g.fillRect(0, 0, 320, 240);
                    // Anchor 0x2 | 0x1 is VCENTER | HCENTER, so the picture is centred on (160,
                    // 120).
                    g.drawImage(spImage, (320 >> 1), (240 >> 1), 0x2 | 0x1);
                }
                if (menuIndex == 0) {
                    // menuIndex is 0 only on the first frame after setScreen, so the stage load is
                    // requested exactly once per phase.
                    gameEngine.loadStage((byte) 13);
                }
                if (++menuIndex >= 20 && GameMain.loadDone) {
                    setScreen((byte) -3);
                    spImage = null;
                }
                break;
            case -3:
                if (spImage == null) {
                    spImage = SpriteRenderer.loadImage("/cp.png");
                }
                if (spImage != null) {
                    g.drawImage(spImage, (320 >> 1), (240 >> 1), 0x2 | 0x1);
                }
                if (menuIndex == 0) {
                    gameEngine.loadStage((byte) 0);
                }
                if (++menuIndex >= 20 && GameMain.loadDone) {
                    setScreen((byte) -1);
                    gameEngine.loadStage((byte) 1);
                    spImage = null;
                }
                break;
        }
    }

    private void drawLogo(Graphics g) {
        fillScreen(g, 0);
        // Draws the logo and two cells from image 2 at the bottom corners; keys on this screen are
        // handled by handleSpecialKey.
        SpriteRenderer.queueImageSized(9, 0, (320 >> 1), (240 >> 1), (byte) 4, (byte) 0, 10000);
        SpriteRenderer.queueImageCell(9, 2, 5, 240 - 5 - 5, 2, 1, 0, 0, (byte) 2, (byte) 0, 10000);
        SpriteRenderer.queueImageCell(9, 2, 320 - 5, 240 - 5 - 5, 2, 1, 1, 0, (byte) 8, (byte) 0, 10000);
    }

    private void handleSpecialKey(int key) {
        // Both choices play track 3 and move to loading with stage 1; the right soft key also sets
        // the volume to 0, while fire and the left soft key leave it as it is.
        switch (key) {
            case KEY_SOFT_RIGHT:
                MidiPlayer.playTrack(3, -1);
                MidiPlayer.setVolume(0);
                setScreen((byte) -1);
                gameEngine.loadStage((byte) 1);
                break;
            case KEY_FIRE:
            case KEY_SOFT_LEFT:
                MidiPlayer.playTrack(3, -1);
                setScreen((byte) -1);
                gameEngine.loadStage((byte) 1);
                break;
        }
    }

    private void drawMainMenu(Graphics g) {
        // The menu is laid out in screen coordinates: the camera origin is reset to (0, 0) first,
        // so the offsets read below are zero.
        MapScene.setCameraOrigin(0, 0);
        int offsetX = MapScene.cameraX;
        int offsetY = MapScene.cameraY;
        fillScreen(g, 0);

        if (++animPhase > 10) {
            animPhase = 10;
        }
        SpriteRenderer.queueImageSized(8, 0, offsetX + (320 >> 1), offsetY + menuBounceY, (byte) 3, (byte) 0, 0);
        // For phases up to 5 the label and arrows are drawn still; phase 6 draws neither for one
        // frame; from phase 7 on the arrows move out by GMIDlet.frameCount % 4 / 2, so they sit 0,
        // 0, 1, 1 px out over four frames.
        if (animPhase < 6) {
            SpriteRenderer.queueImageRegion(8, 1, offsetX + (320 >> 1), offsetY + 240 + menuOffsetY, 0, frameOrder[menuIndex] * 19, 96, 19, (byte) 5, (byte) 0, 0);
            SpriteRenderer.queueImageSized(8, 8, offsetX + (320 >> 1) + 48 + 20, offsetY + 240 - 2 + menuOffsetY, (byte) 5, (byte) 1, 0);
            SpriteRenderer.queueImageSized(8, 8, offsetX + (320 >> 1) - 48 - 20, offsetY + 240 - 2 + menuOffsetY, (byte) 5, (byte) 0, 0);
        } else if (animPhase > 6) {
            SpriteRenderer.queueImageRegion(8, 1, offsetX + (320 >> 1), offsetY + 240 + menuOffsetY, 0, frameOrder[menuIndex] * 19, 96, 19, (byte) 5, (byte) 0, 0);
            SpriteRenderer.queueImageSized(8, 8, offsetX + (320 >> 1) + 48 + 20 + GMIDlet.frameCount % 4 / 2, offsetY + 240 - 2 + menuOffsetY, (byte) 5, (byte) 1, 0);
            SpriteRenderer.queueImageSized(8, 8, offsetX + (320 >> 1) - 48 - 20 - GMIDlet.frameCount % 4 / 2, offsetY + 240 - 2 + menuOffsetY, (byte) 5, (byte) 0, 0);
        }
        // Phases 0, 2 and 5 move the label row to offsets -1, -10 and -8; the value from phase 5
        // then stays.
        switch (animPhase) {
            case 0:
                menuStartY = -50;
                menuOffsetY = -1;
                break;
            case 2:
                menuOffsetY = -10;
                break;
            case 5:
                menuOffsetY = -8;
                break;
        }
    }

    private void handleMenuKey(int key) {
        // Left and right wrap over the seven entries of frameOrder; for example from index 0, left
        // gives (0 + 7 - 1) % 7 = 6.
        int nums = frameOrder.length;
        switch (key) {
            case KEY_SOFT_RIGHT: // 右软键
                if (!debugMode) {
                    gameEngine.startTransition((byte) 2, (byte) 115);
                }
                break;
            case KEY_FIRE:
            case KEY_SOFT_LEFT:
                switch (menuIndex) {
                    case 0:
                        GameUi.saveOrLoadSlot(false);
                        break;
                    case 1:
                        // If the save slot is not empty, starting a new game goes through
                        // GameUi.startSending(10) instead of resetting at once.
                        if (!GameUi.isSlotEmpty()) {
                            GameUi.startSending(10);
                            break;
                        }
                        // frameDelay is set just before it is tested, so on this path resetGame
                        // always runs and the flag is left false. Stage 4 is then requested, the
                        // loading screen shown and pendingReset raised.
                        frameDelay = true;
                        if (frameDelay) {
                            GameMain.resetGame();
                            frameDelay = false;
                        }
                        GameMain.instance.loadStage((byte) 4);
                        setScreen((byte) 1);
                        GameMain.pendingReset = true;
                        break;
                    case 2:
                        setScreen((byte) 5);
                        break;
                    case 3:
                        setScreen((byte) 6);
                        break;
                    case 4:
                        GMIDlet.instance.openHomepage();
                        break;
                    case 5:
                        if (!debugMode) {
                            gameEngine.startTransition((byte) 2, (byte) 115);
                        }
                        break;
                    case 6:
                        setScreen((byte) 101);
                        break;
                }
                break;
            case KEY_RIGHT:
                menuIndex = (menuIndex + 1) % nums;
                break;
            case KEY_LEFT:
                menuIndex = (menuIndex + nums - 1) % nums;
                break;
        }
    }

    /**
     * 绘制底部页脚区域
     */
    private void drawFooter() {
        // Alternates between the two cells of a 1x2 strip every two animTick frames.
        SpriteRenderer.queueImageCell(8, 1, 320, 240, 1, 2, 0, (animTick / 2) % 2, (byte) 8, (byte) 0, 10);
    }

    static String[] menuTitles;
    static String[] menuDescriptions;
    byte descriptionScroll = 0;

    public void drawMenuPage(Graphics g, int offsetX, int offsetY) {
        fillScreen(g, 0);
        SpriteRenderer.queueImageSized(7, menuIndex + 3, offsetX + 72, offsetY + 1, (byte) 0, (byte) 0, 1);
        SpriteRenderer.queueText(menuTitles[menuIndex], offsetX + (320 >> 1), offsetY + 57, (byte) 3, 16777215, 1);
        String[] lines = splitText(menuDescriptions[menuIndex], 10);
        int i = 0;
        for (; i < lines.length; ++i) {
            SpriteRenderer.queueText(lines[i], offsetX + (320 >> 1), offsetY + 77 + i * 20, (byte) 3, 16777215, 1);
        }
        SpriteRenderer.queueImageSized(7, 2, offsetX + 80, offsetY + 128, (byte) 0, (byte) 0, 1);
        SpriteRenderer.queueImageSized(7, 1, offsetX + 107, offsetY + 170, (byte) 0, (byte) 0, 1);
        // descriptionScroll runs from 0 to 50, so the bar grows from 0 to 100 px before the page
        // changes.
        SpriteRenderer.queueRect(offsetX + 110, offsetY + 173, descriptionScroll * 2, 3, true, (byte) 0, 16711680, 1);
        SpriteRenderer.queueImageSized(7, 0, offsetX + 3 + (animTick % 4 < 2 ? 0 : -1), offsetY + 120, (byte) 0, (byte) 0, 1);
        SpriteRenderer.queueImageSized(7, 0, offsetX + 320 - 18 + (animTick % 4 < 2 ? 0 : 1), offsetY + 120, (byte) 0, (byte) 1, 1);
        if (++descriptionScroll > 50) {
            descriptionScroll = 0;
            menuIndex = menuIndex == menuTitles.length - 1 ? 0 : menuIndex + 1;
        }
        drawBottomLabels("免费下载", "返回菜单", 1);
    }

    void handleMenuNavigation(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:
                // The right soft key leaves through a transition to the main menu (state 2); the
                // left soft key asks the MIDlet to open the download for the entry shown.
                gameEngine.startTransition((byte) 3, (byte) 2);
                break;
            case KEY_SOFT_LEFT:
                GMIDlet.instance.openDownload(menuIndex);
                break;
            case KEY_RIGHT:
                // Manual paging restarts the progress bar so the new entry gets its full 51
                // frames.
                descriptionScroll = 0;
                menuIndex = menuIndex == menuTitles.length - 1 ? 0 : menuIndex + 1;
                break;
            case KEY_LEFT:
                descriptionScroll = 0;
                menuIndex = menuIndex == 0 ? menuTitles.length - 1 : menuIndex - 1;
                break;
        }
    }

    /**
     * waitCounter, hintCounter and the loading fields below drive the loading screen; hintCounter
     * is zeroed by setScreen, which restarts the progress bar on each loading screen.
     */
    static int waitCounter;
    String hintInfo;
    public static final int BUTTON_ROWS = 11;
    static int pageIndex;
    static int hintCounter;
    static String[] loadingTips;
    public static String[] extraTexts;
    byte spareFlag = 0;
    static byte savedPage = -1;

    private void drawLoadingProgress(int offsetX, int offsetY) {
        GameUi.drawBackdrop(offsetX, offsetY, 10000);

        SpriteRenderer.queueImageSized(11, 16, offsetX + (320 >> 1), offsetY + 5, (byte) 3, (byte) 0, 10000);

        if (hintCounter != 0) {
            String[] lines = splitText(hintInfo, 6);
            for (int i = 0; i < lines.length; i++) {
                SpriteRenderer.queueText(lines[i], offsetX + (320 >> 1), offsetY + 80 + i * 20, (byte) 4, 16775337, 12000);
            }
        } else {
            hintInfo = loadingTips[SpriteRenderer.randomUpTo(loadingTips.length - 1)];
        }
        SpriteRenderer.queueImageSized(11, 36, offsetX + (320 >> 1) - 60, offsetY + 240 - 60, (byte) 2, (byte) 0, 12000);
        SpriteRenderer.queueImageRegion(11, 37, offsetX + (320 >> 1) - 60 + 10, offsetY + 240 - 60 - 5, 0, 0, 96 * Math.min(hintCounter, 4) / 4, 6, (byte) 2, (byte) 0, 12000);
        hintCounter++;
    }

    private void advanceIntro(Graphics g) {
        // Counts menuIndex from 0 after setScreen: the first two calls return, and the third
        // reaches 3 and switches to the battle state 7.
        if (++menuIndex < 3) {
            return;
        }
        setScreen((byte) 7);
    }

    private void drawCreditsText() {
        // Shows three centred lines for 30 frames and then starts the transition back to the main
        // menu; after a fade from state 14, menuIndex starts at 1, so the wait is one frame
        // shorter.
        MapScene.setCameraOrigin(0, 0);
        doNothing();
        String[] lines = new String[]{"辛苦了", "敬请期待下一部", "感谢使用！"};
        for (int i = 0; i < lines.length; i++) {
            SpriteRenderer.queueText(lines[i], (320 >> 1), 25 + 65 + i * 20, (byte) 4, 16777215, 20);
        }
        if (++menuIndex < 30) {
            return;
        }
        GameMain.instance.startTransition((byte) 5, (byte) 2);
    }

    private void drawGameOverScreen(int offsetX, int offsetY) {
        doNothing();
        // The 100x24 box is centred horizontally at 160 - 50 and placed at y 108, with the label
        // at the box centre 12 px down; the prompt uses its first colour on one frame in every
        // three of animTick.
        int boxX = offsetX + (320 >> 1) - 50;
        int boxY = 108;
        SpriteRenderer.queuePanel(11, 50, boxX, boxY + offsetY, 100, 24, true, 2);
        SpriteRenderer.queueText("游戏失败", offsetX + (320 >> 1), offsetY + boxY + 12, (byte) 4, 0x000000, 2);
        SpriteRenderer.queueText("按任意键回主菜单", offsetX + (320 >> 1), offsetY + 240 - 30, (byte) 4, animTick % 3 == 0 ? 0xFFFFFF : 0xBBB4B5, 2);
    }

    private void drawExitScreen(int offsetX, int offsetY) {
        doNothing();
        // A box 140 px wide starting at x 90 is centred at 160. The MIDlet exits when menuIndex
        // passes 10, which is the eleventh frame after setScreen.
        int centerX = 90;
        int boxY = 108;
        SpriteRenderer.queuePanel(11, 50, offsetX + centerX, boxY + offsetY, 140, 24, true, 20000);
        SpriteRenderer.queueText("正在退出游戏", offsetX + centerX + 70, offsetY + boxY + 12, (byte) 4, 0x000000, 20000);
        if (++menuIndex <= 10) {
            return;
        }
        GMIDlet.exit();
    }

    private void drawStartScreen() {
        // On the first five calls the counter only rises; from the sixth call the loading screen
        // draws, and on the seventh call, when menuIndex equals 6, stage 7 is requested.
        if (menuIndex == 6) {
            gameEngine.loadStage((byte) 7);
        }
        if (++menuIndex < 6) {
            return;
        }

        drawLoadingProgress(0, 0);
    }

    /**
     * stripWidth sets the strip size for the wipe and the cell size (twice as large) for the fade;
     * pageOffset here is the wipe's own step counter, separate from GameUi.pageOffset.
     */
    static byte stripWidth = 15;
    static byte pageOffset = 0;

    static boolean drawWipeTransition() {
        // 320 / 15 + 1 gives 22 strips. The wipe draws while pageOffset is at most 22 + 15 / 3 =
        // 27, which is 28 drawing frames, and the 29th call resets the counter and returns true.
        byte stripCount = (byte) (320 / stripWidth + 1);
        int speed = 3;
        if (pageOffset <= stripCount + stripWidth / speed) {
            for (int i = 0; i < stripCount; ++i) {
                // A strip is full width until the step reaches its index; then it narrows to 12 -
                // 3 * (steps since) px while sliding 3 px right per step, and is gone after four
                // steps. For example strip 5 at step 7 sits at x 3 * 2 + 75 = 81 with width 6.
                if (pageOffset >= i) {
                    SpriteRenderer.queueRect(MapScene.cameraX + speed * (pageOffset - i) + i * stripWidth, MapScene.cameraY, Math.max(0, 12 - (pageOffset - i) * speed), 240, true, (byte) 0, 0, 20000);
                } else {
                    SpriteRenderer.queueRect(MapScene.cameraX + i * stripWidth, MapScene.cameraY, stripWidth, 240, true, (byte) 0, 0, 20000);
                }
            }

            ++pageOffset;
            return false;
        } else {
            pageOffset = 0;
            return true;
        }
    }

    private void runWipeTransition() {
        // When the wipe reports that it is done, the screen moves from the frozen world (state 13)
        // to state 15, which waits three frames before the battle state.
        if (drawWipeTransition()) {
            setScreen((byte) 15);
        }
    }

    public static void drawBottomLabels(String left, String right, int layer) {
        // Either label may be null to leave that side empty. Both sit 2 px from the bottom corners
        // of the current camera view, in the same colour.
        if (left != null) {
            SpriteRenderer.queueText(left, MapScene.cameraX + 2, MapScene.cameraY + 240 - 2, (byte) 2, 16775337, layer);
        }
        if (right != null) {
            SpriteRenderer.queueText(right, MapScene.cameraX + 320 - 2, MapScene.cameraY + 240 - 2, (byte) 8, 16775337, layer);
        }

    }

    public void drawThreeLabels(String top, String left, String right, int layer) {
        // Like drawBottomLabels, plus an optional label 2 px from the top-left corner.
        if (top != null) {
            SpriteRenderer.queueText(top, MapScene.cameraX + 2, MapScene.cameraY + 2, (byte) 0, 16775337, layer);
        }
        if (left != null) {
            SpriteRenderer.queueText(left, MapScene.cameraX + 2, MapScene.cameraY + 240 - 2, (byte) 2, 16775337, layer);
        }
        if (right != null) {
            SpriteRenderer.queueText(right, MapScene.cameraX + 320 - 2, MapScene.cameraY + 240 - 2, (byte) 8, 16775337, layer);
        }

    }

    private void drawFadeTransition(Graphics g) {
        // Grows a black square in the middle of each 30 px cell on a 9 x 11 grid (240/30 + 1 rows
        // and 320/30 + 1 columns). The side is menuIndex * 4, so at menuIndex 8 it is 32 px and
        // covers its cell. On the next frame the whole screen is covered and the state changes: to
        // the credits (16) if GameMain.allStagesCleared, otherwise to loading with stage 6
        // requested.
        if (menuIndex <= 8) {
            int cell = stripWidth * 2;
            for (int row = 0; row < 240 / cell + 1; ++row) {
                for (int col = 0; col < 320 / cell + 1; ++col) {
                    SpriteRenderer.queueRect(MapScene.cameraX + col * cell + cell / 2 - menuIndex * 2, MapScene.cameraY + row * cell + cell / 2 - menuIndex * 2, menuIndex * 4, menuIndex * 4, true, (byte) 0, 0, 20000);
                }
            }
        } else {
            SpriteRenderer.queueRect(MapScene.cameraX, MapScene.cameraY, 320, 240, true, (byte) 0, 0, 20000);

            if (GameMain.allStagesCleared) {
                setScreen((byte) 16);
            } else {
                setScreen((byte) 1);
                gameEngine.loadStage((byte) 6);
            }
        }
        // Runs after any setScreen above, so the next screen starts with menuIndex at 1 instead of
        // 0.
        menuIndex++;
    }

    /**
     * closing turns on the revive overlay in the battle state, and closeTimer counts its frames.
     */
    int closeTimer = 0;
    boolean closing = false;

    void drawStoryText(int offsetX, int offsetY, int fade) {
        // Nothing is drawn until closing is set. The overlay covers the screen for 21 frames; on
        // the 21st, npcs[0] is restored to full health plus PakLoader.bonusMaxHp, made visible and
        // moved through states -1 and -3 with action type 9. The revive timer is then cleared and
        // the battle state re-entered through setScreen so its counters reset, and the overlay is
        // still drawn on that frame.
        if (!closing) {
            return;
        }
        if (++closeTimer > 20) {
            GameMain.npcs[0].hp = GameMain.npcs[0].maxHp + PakLoader.bonusMaxHp;
            GameMain.npcs[0].visible = true;
            GameMain.npcs[0].finished = false;
            GameMain.npcs[0].setState(-1);
            GameMain.npcs[0].actionType = 9;
            GameMain.npcs[0].setState(-3);

            GameMain.reviveTimer = 0;
            setScreen((byte) 7);
            closing = false;
            closeTimer = 0;
        }
        SpriteRenderer.queueRect(offsetX, offsetY, 320, 240, true, (byte) 0, 0, fade);
        int centerY = offsetY + 240 / 2;
        SpriteRenderer.queueText("背负着同学们希望的我，", offsetX + (320 >> 1), centerY - 13, (byte) 3, 0xffffff, fade);
        SpriteRenderer.queueText("决不能倒下。", offsetX + (320 >> 1), centerY + 13, (byte) 3, 0xffffff, fade);
    }

    public void fillScreen(Graphics g, int color) {
        // Draws at once on the given Graphics instead of queueing, so anything queued this frame
        // still appears on top when the queue is flushed.
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
    }


    public void doNothing() {
    }

    public static String[] splitText(String input, int charsPerLine) {
        // Splits by a fixed character count with no regard for words; the line count is the
        // rounded-up quotient, so 13 characters at 6 per line give 3 lines of 6, 6 and 1. An empty
        // string gives an empty array, and a null input throws on input.length(). The count is
        // held in a byte, so more than 127 lines would overflow it.
        byte nums = (byte) ((input.length() + charsPerLine - 1) / charsPerLine);
        String[] res = new String[nums];
        for (int i = 0; i < nums; i++) {
            res[i] = input.substring(i * charsPerLine, Math.min(i * charsPerLine + charsPerLine, input.length()));
        }
        return res;
    }

    // === 页面状态机 ===
    static final byte SCREEN_IDLE = 0;
    /**
     * Only states 1 to 4 are drawn by doCurrentTransition; any other non-idle value still makes
     * handleTransitionKey consume every key. loadScrollText does not replace SCREEN_LOCKED, so a
     * locked layer stays locked.
     */
    static final byte SCREEN_SCROLL_TEXT = 1;
    static final byte SCREEN_DIALOG = 2;
    static final byte SCREEN_TEXT_PAGE = 3;
    static final byte SCREEN_CHOICE = 4;
    static final byte SCREEN_DAMAGE_EFFECT = 5;
    static final byte SCREEN_OVERLAY = 6;
    static final byte SCREEN_NOTICE = 7;
    static final byte SCREEN_LOCKED = 8;
    static final byte SCREEN_WAIT = 9;
    static final byte SCREEN_FULL_COLOR = 10;

    /**
     * pageState is independent of currentState, so a page layer can appear over any screen except
     * the pause screen.
     */
    static byte pageState;

    // 滚动文字的推进步数（wipeOffsets 的下标）
    public static byte pageStep;

    private void doCurrentTransition() {
        // States 5 to 10 have no case here and draw nothing in this layer.
        switch (pageState) {
            case SCREEN_SCROLL_TEXT:
                drawScrollText(MapScene.cameraX, MapScene.cameraY, 12000);
                break;
            case SCREEN_DIALOG:
                drawDialog(MapScene.cameraX, MapScene.cameraY, 11000);
                break;
            case SCREEN_TEXT_PAGE:
                drawTextPage(MapScene.cameraX, MapScene.cameraY, 11000);
                break;
            case SCREEN_CHOICE:
                drawChoiceMenu(MapScene.cameraX, MapScene.cameraY, 11000);
                break;
        }
    }

    /**
     * 页面层期间处理按键
     *
     * @return true = 已消费按键，不再向下传播
     */
    private boolean handleTransitionKey(int key) {
        switch (pageState) {
            case SCREEN_IDLE:
                return false;
            case SCREEN_SCROLL_TEXT:
                // 滚动文本期间任意键加速结束
                if (pageStep == 3) {
                    // Any key releases the hold at step 3; keys pressed while the notice is still
                    // sliding in or out are consumed without effect.
                    pageStep = 4;
                }
                break;
            case SCREEN_DIALOG:
                handleDialogKey(key);
                break;
            case SCREEN_TEXT_PAGE:
                handleTextPageKey(key);
                break;
            case SCREEN_CHOICE:
                // 菜单期间上下选择/确认/取消
                handleChoiceKey(key);
                break;
            case SCREEN_FULL_COLOR:
                // Either soft key moves step 3 on to step 4 in this state.
                if (key == KEY_SOFT_LEFT && pageStep == 3) {
                    pageStep = 4;
                }
                if (key == KEY_SOFT_RIGHT && pageStep == 3) {
                    pageStep = 4;
                }
                break;
        }
        return true;
    }

    // === 滚动文本 ===

    /**
     * 滚动文字各步的横向偏移，第3步为停留位置
     */
    private int[] wipeOffsets = new int[]{160, 80, 40, 0, 0xffffffd8, 0xffffffb0, 0xffffff60, 0xfffffec0};

    /**
     * Each entry holds the two char arrays that GameUi.parseMarkup fills for one line;
     * drawScrollText uses [i][0] for the line's length and passes the pair to queueCharGrid.
     */
    static char[][][] scrollPages;

    public static void loadScrollText(String[] lines) {
        // pageStep restarts at 0 so the new notice slides in from the start. The pages are
        // replaced even when the layer is locked; only pageState is left unchanged.
        pageStep = 0;
        int n = lines.length;
        scrollPages = new char[n][2][];
        for (int i = 0; i < n; i++) {
            GameUi.parseMarkup(lines[i], scrollPages[i]);
        }
        if (pageState != SCREEN_LOCKED) pageState = SCREEN_SCROLL_TEXT;
    }

    public void drawScrollText(int canvasX, int canvasY, int transparency) {
        if (scrollPages == null) return;
        int lineCount = scrollPages.length;
        // 单行时按每行11字折行计算行数
        if (lineCount == 1) lineCount = (scrollPages[0][0].length + 11 - 1) / 11;

        // 背景矩形：宽=屏宽，高=6+20*行数
        int lineHeight = 6 + 20 * lineCount;
        int bgX = canvasX;
        int bgY = canvasY + 120;
        // wipeOffsets holds 160, 80, 40, 0, -40, -80, -160 and -320 (the hex literals are negative
        // ints), so the panel slides in from the right, holds at offset 0, and leaves to the left.
        SpriteRenderer.queuePanel(11, 50, bgX + wipeOffsets[pageStep], bgY - lineHeight / 2, 320, lineHeight, true, transparency);

        // 文字
        int textX = canvasX + (320 >> 1) + wipeOffsets[pageStep];
        // The first text row is centred 13 px below the panel's top edge; later rows follow at
        // fontLineHeight spacing. A single line wraps at 11 characters, and several lines use 99,
        // so they do not wrap.
        int textY = bgY - lineHeight / 2 + 13 - (fontLineHeight >> 1);
        for (int i = 0; i < scrollPages.length; i++)
            SpriteRenderer.queueCharGrid(scrollPages[i], textX, textY + fontLineHeight * i, chineseCharWidth, fontLineHeight, scrollPages.length == 1 ? 11 : 99, (byte) 3, transparency);

        // 停在第3步，按键后继续推进直到移出
        if (pageStep != 3) {
            // The step holds at 3 until a key moves it to 4; after that it advances one per frame,
            // and at 8 (the table length) the layer goes idle. Three frames slide in and four
            // slide out.
            pageStep++;
        }
        if (pageStep == wipeOffsets.length) {
            pageState = SCREEN_IDLE;
        }
    }

    // === 长文本页 ===

    static final byte ROWS_PER_PAGE = 11;
    /**
     * TEXT_LINE_HEIGHT matches the 24 px row height used by loadTextPage and drawTextPage.
     */
    static final byte TEXT_LINE_HEIGHT = 24;
    static final byte SCROLL_STEP = 1;

    static int scrollLines;
    static int maxScroll;
    static int skipColor;
    static boolean canSkip;
    static boolean canFastForward;
    public static char[][] textLines;
    static byte textMargin = 50;

    public static void loadTextPage(String text) {
        // The literal text "null" clears textLines without changing pageState.
        if (text.equals("null")) {
            textLines = null;
            return;
        }
        scrollLines = 0;
        textLines = new char[2][];
        GameUi.parseMarkup(text, textLines);
        // 跳过按键禁用
        canSkip = false;
        // 快进按键默认开启
        canFastForward = true;
        textMargin = 50;
        // maxScroll is the visible window (240 - 50 - 50 = 140) plus the text's height in 24 px
        // rows of 11 characters plus 10; for example 30 characters give 3 rows and 140 + 72 + 10 =
        // 222.
        maxScroll = 240 - textMargin - textMargin + (textLines[0].length + 11 - 1) / 11 * 24 + 10;
        skipColor = 16777215;
        pageState = SCREEN_TEXT_PAGE;
    }

    private void drawTextPage(int offsetX, int offsetY, int transparency) {
        // A full-screen black rectangle hides the world behind the page; the clip keeps the text
        // between y 50 and y 190.
        SpriteRenderer.queueRect(MapScene.cameraX, MapScene.cameraY, 320, 240, true, (byte) 0, 0, transparency);
        if (textLines != null) {
            int lineCount = textLines.length;
            SpriteRenderer.queueClip(offsetX, offsetY + textMargin, 320, 240 - textMargin - textMargin, transparency);
            // The text starts at y 200, below the clip window, and rises by scrollLines, so it
            // enters from the bottom.
            SpriteRenderer.queueCharGridClipped(textLines, offsetX + (320 >> 1), offsetY + 240 - textMargin + 10 - scrollLines, chineseCharWidth, 24, 0, textLines[0].length, 11, (byte) 4, transparency);
            // 文本滚动，快进时加速
            scrollLines += 1 * (GameUi.scrollDir == 0 ? 1 : 3);
            // The clip is set back to the whole screen so items queued after the text are not cut
            // to the text window.
            SpriteRenderer.queueClip(offsetX, offsetY, 320, 240, transparency);
            // Text rises 1 px per frame, or 3 px while GameUi.scrollDir is nonzero; the left soft
            // key sets it to 1. Skip is offered once scrollLines reaches min(maxScroll, 10),
            // normally after 10 frames, and the page closes when scrollLines passes maxScroll.
            if (scrollLines >= Math.min(maxScroll, 10)) {
                canSkip = true;
            }
            if (scrollLines > maxScroll) {
                pageState = SCREEN_IDLE;
            }
        }
        if (canSkip) {
            SpriteRenderer.queueText("跳过", offsetX + 320 - 10, offsetY + 240 - 2, (byte) 8, skipColor, transparency);
        }
        if (canFastForward) {
            SpriteRenderer.queueText("快进", offsetX + 10, offsetY + 240 - 2, (byte) 2, skipColor, transparency);
        }
    }

    void handleTextPageKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:
                // Skipping only works after canSkip has been set by drawTextPage; until then the
                // key is consumed without effect.
                if (canSkip) {
                    pageState = SCREEN_IDLE;
                }
                break;
            case KEY_SOFT_LEFT:
                if (canFastForward) {
                    GameUi.scrollDir = 1;
                }
                break;
        }
    }

    // === 对话框 ===

    static int speakerId;
    /**
     * speakerSide 0 places the portrait on the left and unmirrored; any other value places it on
     * the right and mirrored. A speakerId of 0 or less draws no portrait.
     */
    static int speakerSide;
    static int speakerMood;
    static String speakerName;

    /**
     * Shared by dialogs and by the choice menu's prompt, so opening a choice menu replaces the
     * current dialog text.
     */
    static char[][] dialogText = new char[2][];

    public static final int DIALOG_MARGIN = 7;

    /**
     * Set by the fire key and consumed on the next drawDialog call, so a press acts at most once
     * per frame.
     */
    static boolean advanceRequested;
    /**
     * charIndex is how many characters are revealed; charStart is where the current page begins. A
     * page holds charsPerLine * linesPerPage = 38 characters.
     */
    static int charIndex;
    // 当前段起始字下标
    static int charStart;
    static byte charsPerLine = 19;
    static byte linesPerPage = 2;

    public static void startDialog(int role, int side, int mood, String name, String text, boolean killTeam, boolean killOthers) {
        // Starts at the first character. The name is kept as given; the literal "null" later
        // suppresses the name tag.
        speakerId = role;
        speakerSide = side;
        speakerMood = mood;
        charStart = 0;
        charIndex = 0;
        // name=="null" 表无名字标签
        speakerName = name;
        GameUi.parseMarkup(text, dialogText);
        pageState = SCREEN_DIALOG;
    }

    public static void drawDialog(int canvasX, int canvasY, int transparency) {
        // A fire press does one of three things: closes the dialog if all text is revealed,
        // reveals the rest of the current page if it is still typing, or starts a new page at
        // charIndex. For a 50-character text, page one types to 38, a press starts page two at 38
        // and it types to 50, and a further press closes the dialog.
        int totalLen = dialogText[0].length;
        if (advanceRequested) {
            advanceRequested = false;
            if (charIndex >= totalLen) {
                pageState = SCREEN_IDLE;
                return;
            }
            if (charIndex < charStart + charsPerLine * linesPerPage) {
                // 一次性显示本段剩余字
                charIndex = Math.min(charStart + charsPerLine * linesPerPage, totalLen);
            } else {
                charStart = charIndex;
            }
        }
        // The portrait is queued first, then the frame and name, then the text, all with the same
        // layer value.
        drawDialogPortrait(canvasX - 10, canvasY + 4, transparency);
        drawDialogFrame(canvasX, canvasY + 240, transparency);
        int bodyX = canvasX + 10 + 10;
        int bodyY = canvasY + 240;
        drawDialogName(canvasX, bodyY - 54, transparency);
        // 正文绘制
        SpriteRenderer.queueCharGridClipped(dialogText, bodyX, bodyY - 41 - (fontLineHeight >> 1), chineseCharWidth, 23, charStart, charIndex, charsPerLine, (byte) 0, transparency);

        // 本段逐字推进
        if (charIndex < Math.min(charStart + charsPerLine * linesPerPage, totalLen)) {
            charIndex++;
        }
    }

    void handleDialogKey(int key) {
        // Only the fire key advances a dialog; other keys are consumed by the page layer without
        // effect.
        switch (key) {
            case KEY_FIRE:
                advanceRequested = true;
                break;
        }
    }

    /**
     * 说话者立绘
     */
    private static void drawDialogPortrait(int sx, int sy, int transparency) {
        // No portrait is drawn when the speaker id is 0 or less or image group 5 has no picture
        // for it.
        if (speakerId <= 0) return;
        if (SpriteRenderer.getImage(5, speakerId) == null) return;
        int trans = (speakerSide == 0) ? 0 : 1;
        // Only speaker 1 can use the packed head animation, because ids below 1 have already
        // returned. bobFrames[(frameCount % 8) / 2] holds each of frames 0, 1, 2, 1 for two
        // frames; for example frameCount 5 gives index 2, frame 2 and an offset of (3, 3).
        if (PakLoader.headClips != null && speakerId < 2) {
            byte[] bobFrames = {0, 1, 2, 1};
            byte[][] bobOffsets = {{0, 0}, {2, -1}, {3, 3}};
            byte bobFrame = bobFrames[(GMIDlet.frameCount % 8) / 2];
            SpriteRenderer.queuePackedFrame(5,
                    speakerId, PakLoader.headPackedFrames[speakerId], PakLoader.headClips[speakerId],
                    sx + (speakerSide == 0 ? 0 : 320) + bobOffsets[bobFrame][0], sy + 240 - 58 + bobOffsets[bobFrame][1], bobFrame, trans, (speakerSide == 0) ? (byte) (2) : (byte) (8), transparency);
        } else {
            SpriteRenderer.queueImageSized(5, speakerId, sx + (speakerSide == 0 ? 0 : 320), sy + 240 - 58, (speakerSide == 0) ? (byte) (2) : (byte) (8), (byte) trans, transparency);
        }
    }

    private static void drawDialogName(int sx, int sy, int transparency) {
        // The name tag goes on the side opposite a portrait: a left-side speaker with an id gets
        // the right-hand plate at sx + 141, while id 0 or a right-side speaker gets the left-hand
        // plate. The name is centred 60 px from the left edge or 70 px from the right edge.
        if (speakerName.equals("null")) return;
        int id = (speakerId == 0) ? (0) : (((speakerSide == 0) ? (1) : (0)));
        SpriteRenderer.queueImageSized(11, 80, (id == 0) ? (sx) : (sx + 320 - 179), sy, (byte) (2), (id == 0) ? (byte) (0) : (byte) (1), transparency);
        SpriteRenderer.queueTextEx(speakerName, (id == 0) ? (sx + 60) : (sx + 320 - 70), sy - 17, (byte) 4, 3091200, 16773731, transparency + 1);
    }

    /**
     * 底部对话框背景图
     */
    static void drawDialogFrame(int bx, int by, int transparency) {
        // The same image is queued twice, mirrored at bx and unmirrored 160 px further right, to
        // build the bottom frame across the screen.
        SpriteRenderer.queueImageSized(11, 49, bx, by, (byte) (2), (byte) 1, transparency);
        SpriteRenderer.queueImageSized(11, 49, bx + 320 - 160, by, (byte) (2), (byte) 0, transparency);
    }

    // === 选项菜单 ===
    static Vector choiceList = new Vector();

    /**
     * DIALOG_NONE sits with the choice-menu fields; choiceCancelable decides whether the right
     * soft key can close the menu with -1.
     */
    static final byte DIALOG_NONE = 0;

    static boolean choiceCancelable;

    static String choicePrompt;
    static String[] choiceLabels;
    static byte[] choiceValues;

    /**
     * 添加一个选项，等待 showMenu 收尾
     */
    static void addMenuEntry(int value, String label) {
        // Entries are queued in choiceList as {value as text, label} pairs; showMenu parses the
        // value back and casts it to a byte, so values outside -128 to 127 wrap around.
        choiceList.addElement(new String[]{"" + value, label});
    }

    /**
     * 把 choiceList 转成选项菜单并进入选择态
     */
    static void showMenu(String prompt, boolean allowCancel) {
        // Turns the queued entries into parallel label and value arrays in insertion order, then
        // empties the list so the next menu starts fresh. The prompt is parsed into dialogText,
        // and the cursor and result start at 0.
        int n = choiceList.size();
        choiceLabels = new String[n];
        choiceValues = new byte[n];
        for (int i = 0; i < n; i++) {
            String[] pair = (String[]) choiceList.elementAt(i);
            choiceValues[i] = (byte) Integer.parseInt(pair[0]);
            choiceLabels[i] = pair[1];
        }
        choiceList.removeAllElements();
        choicePrompt = prompt;
        GameUi.parseMarkup(choicePrompt, dialogText);
        chosenValue = 0;
        choiceCursor = 0;
        choiceCancelable = allowCancel;
        pageState = SCREEN_CHOICE;
    }

    /**
     * 显示选项菜单
     *
     * @param prompt       底部文本，"null" 表不显示
     * @param labels       选项文字
     * @param resultValues 各选项的结果值
     * @param allowCancel  是否允许右软键取消
     */
    static void showChoiceMenu(String prompt, String[] labels, byte[] resultValues, boolean allowCancel) {
        // The given arrays are stored as references, not copied, so the caller must not change
        // them while the menu is open. resultValues must be at least as long as labels, because
        // the confirm key indexes it with a cursor bounded by labels.length.
        choicePrompt = prompt;
        GameUi.parseMarkup(choicePrompt, dialogText);
        choiceLabels = labels;
        choiceValues = resultValues;
        chosenValue = 0;
        choiceCursor = 0;
        choiceCancelable = allowCancel;
        pageState = SCREEN_CHOICE;
    }

    public void drawChoiceMenu(int canvasX, int canvasY, int transparency) {
        // The box is 7 character widths plus 4 px wide and one font line per label plus 4 px high,
        // centred on the screen and raised 10 px. The highlight bar is drawn before the labels so
        // the selected label shows on top of it.
        int optionWidth = 7 * chineseCharWidth + 4;
        int optionHeight = choiceLabels.length * fontLineHeight + 4;
        int optionBoxX = canvasX + (320 - optionWidth) / 2;
        int optionsY = canvasY + (240 - optionHeight) / 2 - 10;
        SpriteRenderer.queuePanel(11, 50, optionBoxX, optionsY, optionWidth, optionHeight, true, transparency);
        // 选中行高亮
        SpriteRenderer.queueRect(optionBoxX + 2, optionsY + 2 + choiceCursor * fontLineHeight, optionWidth - 4, fontLineHeight, true, (byte) 0, 10766395, transparency);
        for (int i = 0; i < choiceLabels.length; i++) {
            SpriteRenderer.queueText(choiceLabels[i], optionBoxX + optionWidth / 2, optionsY + 2 + fontLineHeight / 2 + i * fontLineHeight, (byte) 4, (i == choiceCursor ? 16777215 : 16244905), transparency);
        }
        // Unless the prompt is the literal "null", it is drawn in full (no typing) inside the
        // dialog frame, wrapped at charsPerLine.
        if (!choicePrompt.equals("null")) {
            drawDialogFrame(canvasX, canvasY + 240, transparency);
            SpriteRenderer.queueCharGridClipped(dialogText, canvasX + 20, canvasY + 240 - 41 - fontLineHeight / 2, chineseCharWidth, 23, 0, dialogText[0].length, charsPerLine, (byte) 0, transparency);
        }
    }

    private void handleChoiceKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:
                if (choiceCancelable) {
                    // 取消：结果=-1
                    pageState = SCREEN_IDLE;
                    // Cancelling is ignored unless the menu allows it; when allowed it closes the
                    // menu with result -1.
                    chosenValue = -1;
                }
                break;
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
                pageState = SCREEN_IDLE;
                // Confirm closes the layer and stores the value of the highlighted row. Up and
                // down clamp at the first and last rows instead of wrapping.
                chosenValue = choiceValues[choiceCursor];
                break;
            case KEY_DOWN:
                // 下
                choiceCursor = Math.min(choiceCursor + 1, choiceLabels.length - 1);
                break;
            case KEY_UP:
                // 上
                choiceCursor = Math.max(choiceCursor - 1, 0);
                break;
        }
    }

    // === 消息框 ===
    static String popupTitle;

    /**
     * Puts the layer into SCREEN_DAMAGE_EFFECT, which doCurrentTransition does not draw but which
     * still makes handleTransitionKey consume keys. Index 0 sets the title and requests stage 12;
     * any other index leaves the title empty.
     */
    static void showTeamChange(int index) {
        pageState = SCREEN_DAMAGE_EFFECT;
        popupTitle = "";
        switch (index) {
            case 0:
                popupTitle = "队伍变更中";
                GameMain.instance.loadStage((byte) 12);
                break;
        }
    }

    public void drawMessageBox(int canvasX, int canvasY, int transparency) {
        // 绘制消息框
        int boxX = canvasX + (320 >> 1);
        int boxY = canvasY + (240 >> 1);
        int boxWidth = 100;
        int boxHeight = 30;
        SpriteRenderer.queuePanel(11, 50, boxX - (boxWidth >> 1), boxY - (boxHeight >> 1), boxWidth, boxHeight, true, transparency);
        SpriteRenderer.queueText(popupTitle, boxX, boxY, (byte) 4, 0, transparency);
    }

    // === 道具 ===

    static boolean[] itemUsed = new boolean[10];

    static boolean autoRepeat = true;

    /**
     * itemUsed holds one flag per pay slot, looked up with SmsPayManager.findIndexByType(itemId).
     * Each case applies an item's effect and picks the next screen: usually the battle (7), the
     * shop (30) or the stage path when the flag is set, and the mall (59) when it is not. The flag
     * is then cleared and SmsPayManager.chargeIfFree is called; case 2 does both itself and
     * returns early.
     */
    static void handleItemAction(int itemId) {
        switch (itemId) {
            case 1: {
                if (itemUsed[SmsPayManager.findIndexByType(1)]) {
                    // Types 1 and 40 run the same stage skip: the stage number rises, the player's
                    // health without the bonus is carried over, and the loading screen requests
                    // stage 6 with pendingReset raised before the teleport is applied.
                    GameMain.stage++;
                    PakLoader.carriedHp = GameMain.npcs[0].hp - PakLoader.bonusMaxHp;
                    setScreen((byte) 1);
                    GameMain.instance.loadStage((byte) 6);
                    GameMain.pendingReset = true;
                    ScriptRunner.applyTeleport();
                    break;
                }
                setScreen((byte) 59);
                break;
            }
            case 2: {
                // Revives the player exactly as drawStoryText does. Every other visible, living
                // enemy not of role type 8 keeps hp - hp / 2, which rounds the remainder up: 7
                // becomes 4.
                GameMain.npcs[0].hp = GameMain.npcs[0].maxHp + PakLoader.bonusMaxHp;
                GameMain.npcs[0].visible = true;
                GameMain.npcs[0].finished = false;
                GameMain.npcs[0].setState(-1);
                GameMain.npcs[0].actionType = 9;
                GameMain.npcs[0].setState(-3);
                GameMain.reviveTimer = 0;
                for (int i = 1; i < GameMain.npcs.length; i++) {
                    if (GameMain.npcs[i].hp > 0 && GameMain.npcs[i].roleType != 8 && GameMain.npcs[i].visible)
                        GameMain.npcs[i].hp = GameMain.npcs[i].hp - GameMain.npcs[i].hp / 2;
                }
                String[] rewrite = {"当前敌人血量减半"};
                GameCanvas.loadScrollText(rewrite);
                setScreen((byte) 7);
                itemUsed[SmsPayManager.findIndexByType(itemId)] = false;
                SmsPayManager.chargeIfFree();
                return;
            }
            case 6: {
                GameMain.addMoney(3000);
                // setScreen(previousState) returns to the screen before the shop, and the second
                // setScreen then moves on to the shop or the mall; after both calls previousState
                // again holds the screen before the shop.
                setScreen(previousState);
                if (itemUsed[SmsPayManager.findIndexByType(6)]) {
                    setScreen((byte) 30);
                    break;
                }
                setScreen((byte) 59);
                break;
            }
            case 8: {
                PakLoader.whirlwindCount += 5;
                if (itemUsed[SmsPayManager.findIndexByType(8)]) {
                    setScreen((byte) 7);
                    break;
                }
                setScreen((byte) 59);
                break;
            }
            case 10: {
                setScreen((byte) 7);
                break;
            }
            case 40: {
                if (itemUsed[SmsPayManager.findIndexByType(40)]) {
                    GameMain.stage++;
                    PakLoader.carriedHp = GameMain.npcs[0].hp - PakLoader.bonusMaxHp;
                    setScreen((byte) 1);
                    GameMain.instance.loadStage((byte) 6);
                    GameMain.pendingReset = true;
                    ScriptRunner.applyTeleport();
                    break;
                }
                setScreen((byte) 59);
                break;
            }
            case 41: {
                // Every weapon's ammo is set to 99. The notice is loaded after setScreen because
                // setScreen does not touch pageState, so the notice survives the switch.
                for (int i = 0; i < PakLoader.weaponAmmo.length; i++) PakLoader.weaponAmmo[i] = 99;
                if (itemUsed[SmsPayManager.findIndexByType(itemId)]) {
                    setScreen((byte) 7);
                } else {
                    setScreen((byte) 59);
                }
                String[] rewrite = {"道具数量最多99个，请不要重复购买"};
                GameCanvas.loadScrollText(rewrite);
                break;
            }
            case 42: {
                if (itemUsed[SmsPayManager.findIndexByType(42)]) {
                    // The price divisor is set to 2 whether or not the flag is set; only the next
                    // screen differs.
                    GameMain.priceDivisor = 2;
                    setScreen((byte) 30);
                    break;
                }
                GameMain.priceDivisor = 2;
                setScreen((byte) 59);
                break;
            }
            default: {
                if (itemUsed[SmsPayManager.findIndexByType(itemId)]) {
                    setScreen((byte) 7);
                    break;
                }
                setScreen((byte) 59);
                break;
            }
        }
        itemUsed[SmsPayManager.findIndexByType(itemId)] = false;
        SmsPayManager.chargeIfFree();
    }

    /**
     * 道具效果处理（不调用 chargeIfFree）
     */
    static void handleItemActionNoConfirm(int itemId) {
        // Same routing as handleItemAction but with no charge step. Type 2 goes to game over (8)
        // instead of reviving, type 41 calls pickItemAction on the current character, and the
        // stage-skip and default cases clear the flag early; every path clears it again at the
        // end.
        switch (itemId) {
            case 1: {
                if (itemUsed[SmsPayManager.findIndexByType(1)]) {
                    GameMain.stage++;
                    PakLoader.carriedHp = GameMain.npcs[0].hp - PakLoader.bonusMaxHp;
                    setScreen((byte) 1);
                    GameMain.instance.loadStage((byte) 6);
                    GameMain.pendingReset = true;
                    ScriptRunner.applyTeleport();
                    itemUsed[SmsPayManager.findIndexByType(1)] = false;
                    break;
                }
                setScreen((byte) 59);
                break;
            }
            case 2: {
                setScreen((byte) 8);
                break;
            }
            case 6: {
                if (itemUsed[SmsPayManager.findIndexByType(6)]) {
                    setScreen((byte) 30);
                    break;
                }
                setScreen((byte) 59);
                break;
            }
            case 10: {
                setScreen((byte) 7);
                break;
            }
            case 40: {
                if (itemUsed[SmsPayManager.findIndexByType(40)]) {
                    GameMain.stage++;
                    PakLoader.carriedHp = GameMain.npcs[0].hp - PakLoader.bonusMaxHp;
                    setScreen((byte) 1);
                    GameMain.instance.loadStage((byte) 6);
                    GameMain.pendingReset = true;
                    ScriptRunner.applyTeleport();
                    itemUsed[SmsPayManager.findIndexByType(40)] = false;
                    break;
                }
                setScreen((byte) 59);
                break;
            }
            case 41: {
                GameMain.npcs[GameMain.currentNpc].pickItemAction();
                if (itemUsed[SmsPayManager.findIndexByType(41)]) {
                    setScreen((byte) 7);
                    break;
                }
                setScreen((byte) 59);
                break;
            }
            case 42: {
                if (itemUsed[SmsPayManager.findIndexByType(42)]) {
                    setScreen((byte) 30);
                    break;
                }
                setScreen((byte) 59);
                break;
            }
            default: {
                if (itemUsed[SmsPayManager.findIndexByType(itemId)]) {
                    setScreen((byte) 7);
                    itemUsed[SmsPayManager.findIndexByType(itemId)] = false;
                    break;
                }
                setScreen((byte) 59);
                break;
            }
        }
        itemUsed[SmsPayManager.findIndexByType(itemId)] = false;
    }

    /**
     * Bitmask of held keys built by setFlag and cleared by clearFlag; showNotify and hideNotify
     * clear it completely.
     */
    static int activeFlags;

    /**
     * 回到前台：游戏中则切到暂停页
     */
    public void showNotify() {
        // Called by MIDP when the canvas becomes visible again. Any positive state other than
        // pause (9) and payment (99) is saved and replaced by the pause screen; boot states are
        // negative and are not paused. Music resumes at once only for the payment state; otherwise
        // it waits for handlePauseKey.
        activeFlags = 0;
        if (currentState > 0 && currentState != 9 && currentState != 99) {
            savedState = currentState;
            currentState = 9;
        }
        if (currentState == 99) MidiPlayer.resume();
        repaint();
    }

    /**
     * 切到后台 → 停掉音乐
     */
    public void hideNotify() {
        // Called by MIDP when the canvas is hidden; music is paused in every state.
        activeFlags = 0;
        MidiPlayer.pause();
        repaint();
    }

    /**
     * Holds the state that showNotify replaced with the pause screen; handlePauseKey puts it back.
     */
    byte savedState;

    /**
     * 暂停页绘制：黑底 + 红白闪烁文字
     */
    void drawPauseScreen(Graphics g) {
        // Draws straight onto the Graphics with no queue. The text uses TOP | HCENTER at x 160 and
        // is red on one frame in every three of animTick, white otherwise.
        g.setColor(0x000000);
        g.fillRect(0, 0, 320, 240);
        g.setColor((animTick % 3 == 0) ? 0xff0000 : 0xffffff);
        g.drawString("暂 停", 160, 120, Graphics.TOP | Graphics.HCENTER);
        g.drawString("按右软键返回", 160, 140, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * 暂停页按键：仅右软键恢复
     */
    void handlePauseKey(int key) {
        // The state is restored directly rather than through setScreen, so menuIndex and the other
        // counters keep their values and the screen resumes where it stopped.
        if (key != KEY_SOFT_RIGHT) return;
        currentState = savedState;
        MidiPlayer.resume();
        actionKeyDown = false;
    }

    /**
     * 触屏区域 {x, y, 宽, 高}，点击后映射为对应按键
     */
    int[][] touchRegions = {
            {123, 7, 42, 15},
            {19, 8, 50, 14},
            {0, 200, 40, 40},
            {280, 200, 40, 40},
            {140, 200, 40, 40},
    };

    public void pointerPressed(int x, int y) {
        // Each region is {x, y, width, height} with inclusive edges, so the 42 px wide first
        // region accepts x 123 to 165. The tap becomes a synthetic keyPressed call that goes
        // through all the usual routing. The loop does not stop at the first hit, so a tap inside
        // two overlapping regions would send both keys; the regions listed do not overlap.
        for (int i = 0; i < touchRegions.length; i++) {
            if (x >= touchRegions[i][0] && x <= touchRegions[i][0] + touchRegions[i][2] && y >= touchRegions[i][1] && y <= touchRegions[i][1] + touchRegions[i][3]) {
                switch (i) {
                    case 0:
                        keyPressed(KEY_Y);
                        break;
                    case 1:
                        keyPressed(KEY_M);
                        break;
                    case 2:
                        keyPressed(KEY_SOFT_LEFT);
                        break;
                    case 3:
                        keyPressed(KEY_SOFT_RIGHT);
                        break;
                    case 4:
                        keyPressed(KEY_POUND);
                        break;
                }
            }
        }
    }

    public static int keyCodeToFlag(int keyCode) {
        // Each listed key maps to its own bit from bit 0 (up) to bit 16 (N); any other code maps
        // to 0, so setFlag and clearFlag ignore it and isFlagSet returns false.
        switch (keyCode) {
            case KEY_UP:
                return 1 << 0;
            case KEY_DOWN:
                return 1 << 1;
            case KEY_LEFT:
                return 1 << 2;
            case KEY_RIGHT:
                return 1 << 3;
            case KEY_SOFT_LEFT:
                return 1 << 4;
            case KEY_SOFT_RIGHT:
                return 1 << 5;
            case KEY_FIRE:
                return 1 << 6;
            case KEY_M:
                return 1 << 7;
            case KEY_R:
                return 1 << 8;
            case KEY_T:
                return 1 << 9;
            case KEY_Y:
                return 1 << 10;
            case KEY_F:
                return 1 << 11;
            case KEY_G:
                return 1 << 12;
            case KEY_H:
                return 1 << 13;
            case KEY_V:
                return 1 << 14;
            case KEY_B:
                return 1 << 15;
            case KEY_N:
                return 1 << 16;
            default:
                return 0;
        }
    }

    public static boolean isFlagSet(int keyCode) {
        // True only if the key's bit is set in activeFlags; an unmapped key always reads as not
        // held.
        return (activeFlags & keyCodeToFlag(keyCode)) != 0;
    }

    public static void setFlag(int keyCode) {
        activeFlags |= keyCodeToFlag(keyCode);
    }

    public static void clearFlag(int keyCode) {
        activeFlags &= ~keyCodeToFlag(keyCode);
    }
}
