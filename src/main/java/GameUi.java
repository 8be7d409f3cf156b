/*
 * Builds and runs the game's menu pages: a main menu, a shop priced in green energy, payment
 * prompts and a mall routed to SmsPayManager payment points, save and load slots, scrolling help
 * and about text, and quit and volume prompts. Draw methods queue images, rectangles, text and
 * clips into SpriteRenderer at layer 10000 (12000 for the pay prompt), placed from MapScene's
 * camera. Each page's key handler changes GameCanvas.menuIndex, switches screens through
 * GameCanvas.setScreen and edits PakLoader and GameMain state. Shared static fields carry state
 * between calls: menuIndex plus pageOffset picks the shop slot every shop card draws, currentLines
 * holds text a handler wraps for a later draw, and saving with saveTimer lets tickSave spread one
 * save over several calls. loadInfo fills helpLines and aboutLines, which the help and about
 * panels need before they draw.
 */
import java.util.Vector;

public class GameUi {
 //宏定义
    static final int SCREEN_WIDTH=320;//屏幕宽
    static final int SCREEN_HEIGHT=240;//屏幕高
    static final int CELL_SIZE =40;
    static final int PANEL_COLOR = 12309122;
    static final int FLAG_NONE =0x0000;
    static final int STATE_IDLE =0x0000;
    static final int MAX_ITEMS=19;
    static final int ITEM_COUNT =5;
    static final int PAGE_SIZE =4;
    static final int PANEL_COUNT =4;
    static final byte TYPE_A =3;
    static final byte TYPE_B =6;
    static final byte TYPE_C =2;
    static final byte TYPE_D =3;
    static final byte originX =2;
    static final byte TYPE_E =1;
	static final int COLOR_LIGHT = 170;
	static final int COLOR_DARK = 170;

	static int keyCodeA = 115;
	static int keyCodeB = 83;
	static int keyCodeX = 75;
	static int keyCodeV =183;

	static {
		// Runs when the class loads, so roleImageKeys exists before drawPageCursor first draws the
		// role sprite.
		loadRoleImageKeys();
	}

    /**页面变量**/
    public static int offsetX =0;
    public static int offsetY =0;
    /**页面变量**/

    /**选项相关变量**/
	static byte[] levelRowBytes=new byte[]{0, 1, 2, 3, 4, 5,6};
	static int selectedIndex;
	private static byte stateQ = 23;
	private static byte stateZ = 7;
    /**选项相关变量**/

    static byte[] shopItemTypes = new byte[]{0, 1, 3, 4};
    /**
     * Descriptions for the 11 shop slots, indexed by menuIndex + pageOffset. handleItemKey cuts
     * the selected one into 3-character pieces for currentLines.
     */
    static String[] menuTexts = new String[]{//商店菜单列表
            "获得一段变身攻击！",
            "获得二段变身攻击（需购买一段变身）",
            "获得三段变身攻击（需购买二段变身）！",
            "使警棍攻击电击敌人（且威力加倍）！",
            "使水枪攻击冰冻敌人（且威力加倍）！",
            "使爆竹攻击燃烧敌人（且威力加倍）！",
            "血气值上限+1！",
            "拾取道具时道具数+1！",
            "变身时攻击力+1！",
            "拾取汉堡时恢复量+1！",
            "生命恢复到100%！"
    };
    static final int totalItems = 3;
    /**
     * Scroll offset of the shop list. menuIndex + pageOffset is the absolute slot into slotCounts,
     * slotLimits, slotPrices and menuTexts, and the key handler keeps it between 0 and 10
     * (pageOffset at most 6 with menuIndex at most 4).
     */
    static int pageOffset=0;
    /**
     * Number of shop rows the cursor moves through before the list scrolls by pageOffset instead.
     */
    static int visibleRows = 5;
    static byte slotCount = 11;
    /**
     * Purchase count for each shop slot. It starts at zero, and handleItemKey stops raising it
     * once it reaches slotLimits.
     */
    static byte[] slotCounts = new byte[slotCount];

    /**
     * Maximum count per slot. The 99 on the last slot turns off the per-purchase surcharge, and
     * that slot's count is set back to 0 after each purchase, so it can be bought again and again.
     */
    static byte[] slotLimits={1,1,1,1,1,1,11,5,2,7,99};

    /**
     * Base price of each slot before division by GameMain.priceDivisor, with 200 added for each
     * unit already bought. Example: slot 6 with count 2 costs (200 + 400) / divisor, which is 600
     * when the divisor is 1.
     */
    static short[] slotPrices=new short[]{500,1000,3000,1000,1000,1000,200,300,800,300,500};
    /**
     * Index of the prompt shown on the pay page. startSending sets it, and handlePayPromptKey
     * branches on it.
     */
    static byte currentKind = 0;
    /**
     * Prompt texts indexed by the SHOP_KIND_ values. startSending wraps one of them into
     * currentLines.
     */
    static String[] dialogTexts = new String[]{
            "正义旋风用完了，是否购买正义旋风？获得五次正义旋风！",
            "过关后道具将清空，是否购买神奇书包？可以保留所有的攻击道具。",
            "能量不足，是否购买3000绿色能量？",
            "攻击道具用完了，是否购买异次元袋？所有攻击道具增加99个",
            "商城物品很贵，是否购买跳楼折扣？好老师的商品一律5折。以正义的名义打折！",
            "绿色能量不够多，是否购买聚沙成塔？击败敌人获得双倍绿色能量。",
            "光吃汉堡不给力，是否购买生命之源？每10秒恢复1点生命值。正义永远不会倒下！",
            "前方有强力BOSS，是否购买双倍攻击？攻击力翻倍。来吧，战个痛快！",
            "不幸被打倒，重新开始还是原地复活？",
            "勇敢的小英雄，学校正待你拯救！多段动漫变身，丰富爆笑武器，夸张搞怪敌人，尽在《绿领巾侠》！",
            "开始新游戏将覆盖原有的游戏进度，是否开始新游戏？"
    };
    static final byte SHOP_KIND_0=0;
    static final byte SHOP_KIND_1=1;
    static final byte SHOP_KIND_2=2;
    static final byte SHOP_KIND_3=3;
    static final byte SHOP_KIND_4=4;
    static final byte SHOP_KIND_5=5;
    static final byte SHOP_KIND_6=6;
    static final byte SHOP_KIND_7=7;
    static final byte SHOP_KIND_8=8;
    static final byte SHOP_KIND_9=9;
    static final byte SHOP_KIND_10=10;
    /**
     * Frame the shop preview animation is drawing. It restarts at 0 for slots above 2 and at 2 for
     * slots 0 to 2.
     */
    static int cursorRow = 2;
    /**
     * drawPageCursor lowers this each time frameDelay runs out, and cursorRow only advances when
     * it reaches zero, so it takes two expiries to advance.
     */
    static int blinkCounter = 2;
    /**
     * Image keys passed to SpriteRenderer.queuePackedSprite together with PakLoader's role frames
     * and clips.
     */
    static short[] roleImageKeys;
    /**
     * Set by applyFrame from the current frame data: the image frame index, the sequence length
     * and the flip flag.
     */
    static byte frameIndex;
    static int frameCount;
    /**
     * Draws left on the current animation frame. applyFrame reloads it from the frame data only
     * after it reaches zero, and drawPageCursor lowers it once per draw.
     */
    static byte frameDelay = 0;
    static byte flipFlag;
    public static final byte PAGE_0 = 0;
    public static final byte PAGE_1 = 1;
    public static final byte PAGE_2 = 2;
    public static final byte PAGE_3 = 3;
    public static final byte PAGE_4 = 4;
    public static final byte PAGE_5 = 5;
    public static final byte PAGE_6 = 6;
    /**
     * applyFrame stores the negated frame anchor here, and drawPageCursor then adds the draw
     * position to make it absolute.
     */
    static int spriteX;
    static int spriteY;
    /**
     * Set when the frame data stores a negative delay.
     */
    static boolean isMirrored;
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    /**
     * Effect offsets from the last action command, after removing the bias of 250.
     */
    static int spriteDx;
    static int spriteDy;
  static int posA; 
   static int posB; 
    static int gridX; 
   static int gridY; 
    static int gridW; 
    static int gridH; 
     static final byte TEXT_LIMIT = 25;
 static String[] nameList=new String[]{"正义旋风","神器书包","绿色能力","异次元袋","跳楼折扣","聚沙成塔","生命之源","双倍攻击"};
    static String[] descList=new String[]{"获得五次大招。正义旋风，席卷罪恶！","可以保留所有的攻击道具。我的武器我做主！","立刻获得绿色能量3000。变身和武器尽在掌握！","所有攻击道具数量增加99个，机器猫的神奇口袋！","好老师的商品一律5折。以正义的名义打折！","击败敌人获得双倍绿色能量。更多能量，更多可能！","每10秒恢复1点生命值。正义永远不会倒下！","攻击力翻倍。来吧，战个痛快！"};
    /**
     * Wrapped text for the current shop slot, mall item or pay prompt. drawPayPrompt reads its
     * length, so it must be non-null before that page draws.
     */
    static String[] currentLines;
   static int pendingKey;
 /**
  * Mall grid order: position i shows strip mallItemOrder[i] of image 11/10 and the description
  * descList[mallItemOrder[i]].
  */
 static byte[] mallItemOrder=new byte[]{0,1,2,3,4,5,6,7};
    static byte[] sequenceTable=new byte[]{0,1,5,2,3,4};
   static int lastIndex;
    /**
     * Selected save slot, wrapped over SaveData.SLOT_COUNT by handleSaveKey.
     */
    static int saveIndex;/** 当前选中的存档槽位 */
    /**
     * Step number passed to SaveData.saveStep. It runs from 0 to 10, then goes back to 0 when the
     * save ends.
     */
    static int saveTimer;
   /**
    * While this is true, tickSave advances the save, and both save-key paths ignore input.
    */
   static boolean saving;
   static boolean ready=true;
   static byte pendingFlash;
    /**
     * Pixel scroll of the help or about list, kept between 0 and the content height minus the
     * window height.
     */
    static int scrollOffset;/** 滚动列表偏移量 */
    static final byte SCROLL_SPEED = 5;
    /**
     * Scroll direction, -1, 0 or 1. handleHelpKey sets it and drawScrollList applies it 5 pixels
     * per draw until resetScrollDir clears it.
     */
    static byte scrollDir=0;
    /**
     * True once the list has reached its bottom, computed before the offset is clamped.
     */
    static boolean scrollEnd;
    static byte menuMode=1;
    static byte itemLimit=7;
  static byte spriteStep=1;
 static byte menuStart=2;
	static byte[] frameOrder=new byte[]{0,1,2,1};
	static byte cursorStartCol=1;
	static byte cursorStartRow=1;
	static final byte STORY_START=20;
	static final byte STORY_END=21;
	static final byte STORY_STEP=1;
	/**
	 * Draws to wait before text starts to auto-scroll. Holding any key sets it back to 20.
	 */
	static byte hintTimer;
/**
 * Pixel scroll of the auto-scrolling text. drawMessageLines, drawCharLines and startSending all
 * share it.
 */
static int scrollPos;
  /**
   * Width and height of the scroll-bar cap and thumb pieces of image 11/24, also used to inset the
   * track.
   */
  static byte barWidth = 4;
  static byte barHeight = 9;
    static final byte CHOICE_0 = 0;

    static final byte CHOICE_1 = 1;

    static final byte CHOICE_2 = 2;

    static final byte CHOICE_3 = 3;

    static final byte CHOICE_4 = 4;

    static final byte CHOICE_5 = 5;

    /**
     * Filled by loadInfo from the help and about sections of /gameInfo.txt.
     */
    static String[] helpLines;
    static String[] aboutLines;
 public static void clampRegion(int[] p_table)
	{
		// Clamps a four-int table in place. Entry 0 is pulled below entry 2, and entry 1 is pulled
		// so that entry 1 + entry 3 does not pass entry 2, neither going below 0. Example:
		// {7,5,6,3} becomes {5,3,6,3}.
		if (p_table[0] >= p_table[2])
		{
			p_table[0] = Math.max(0, p_table[2] - 1);
		}
		if (p_table[1] + p_table[3] > p_table[2])
		{
			p_table[1] = Math.max(0, p_table[2] - p_table[3]);
		}
	}
	
	/**
	 * @def 绘制布局
	 */
	static void drawGameMenu() {
		// The page origin is the camera position plus the shared offsets, so the menu stays on
		// screen wherever the map has scrolled.
		int x = MapScene.cameraX + offsetX;
		int y = MapScene.cameraY + offsetY;
		//商店背景
		drawBackdrop(x, y,10000);
		SpriteRenderer.queueImageSized(11, 15, x+SCREEN_WIDTH/2, y+5, (byte)3, (byte)0, 10000);
		drawItemList(x+122,y+67,10000);
		//绘制操作按钮
		drawMenuBar(true,true);
    }
    /**
	 * @def 绘制商店菜单列表
	 */
   static void drawItemList(int x, int y,int layer) {
        // Rows are 20 pixels apart, and shopItemTypes[i] picks the source strip, so row 2 shows
        // the strip at source y 54 (18 * 3).
        for (int i = 0; i < shopItemTypes.length; i++) {
            SpriteRenderer.queueImageRegion(11, 11, x, y + i * 20, 0, 18 * shopItemTypes[i], 75, 18, (byte)0, (byte)0, layer);
        }
        // The selector starts 8 pixels left of and 3 pixels above the current row and spans the
        // 75-pixel row width.
        drawSelector(x - 8, y + GameCanvas.menuIndex * 20 - 3, 75, 18,layer);
    }

    static void handleGameMenuKey(int key) {
		// The cycle length equals the rows drawn by drawItemList, which keeps menuIndex between 0
		// and 3.
		final int menuCount = shopItemTypes.length;
		switch (key) {
			case -7:
				GameCanvas.setScreen((byte)7);
				break;
			case -6:
			case -5:
			case 103:
				switch (GameCanvas.menuIndex) {
					case 0:
						GameCanvas.setScreen((byte)7);
						break;
					case 1:
						// Row 1 opens screen 59 only when SmsPayManager.isQuotaEmpty(4) returns
						// true. Otherwise it shows a notice that the mall is not yet open.
						if (!SmsPayManager.isQuotaEmpty(4)) {
							GameCanvas.loadScrollText(new String[]{"商城尚未开启"});
						} else {
							GameCanvas.setScreen((byte)59);
						}
						break;
					case 2:
						GameCanvas.setScreen((byte)5);
						break;
					case 3:
						GameCanvas.setScreen((byte)101);
						break;
				}
				break;
			case -2:
				// Wraps modulo the row count, so from row 3 the next press goes to row 0.
				GameCanvas.menuIndex = (GameCanvas.menuIndex + 1) % menuCount;
				break;
			case -1:
				// Adding menuCount before subtracting keeps the value non-negative, so from row 0
				// the press goes to row 3.
				GameCanvas.menuIndex = (GameCanvas.menuIndex + menuCount - 1) % menuCount;
				break;
		}
	}

//好老师的商店
	static void drawTeacherShop() {
		int x = MapScene.cameraX + offsetX;
		int y = MapScene.cameraY + offsetY;
		drawBackdrop(x, y,10000);
		//背景
		GameMain.instance.drawBackdrop(x, y, 10000);

		// OFFSET_X/OFFSET_Y and dx/dy move the layout as a group. The three right-hand cards share
		// one x and stack with 2-pixel gaps: preview (height 50), price (23), then item picture
		// (50).
		final int OFFSET_X = 50, OFFSET_Y = -26;
		int dx=-12;
		int dy=-20;
		drawFlagSet(x +38 +7 + OFFSET_X, y +96 + OFFSET_Y, 10000);
		drawPreviewCard(x + 118 +7 + OFFSET_X+dx, y +106 + OFFSET_Y+dy, 70, 50, 10000);
		drawCard(x + 118 +7 + OFFSET_X+dx, y +90 +63 +5 + OFFSET_Y+dy, 70,23, 10000);
		drawItemCard(x + 118 +7 + OFFSET_X+dx, y +90 +63 +5 +23+2 + OFFSET_Y+dy, 70, 50, 10000);

		EffectSpawner.clearEffects();
		drawBlank(x,y,10000);
		drawMenuBar(true,true);
	}

	static void handleItemKey(int key) {
		switch (key) {
			case -7: // 返回键
				// Leaving clears the effects, spawns one effect at npcs[0], and marks a save of
				// slot 0 through saveOrLoadSlot(true) before returning to screen 7. The writing
				// itself happens later in tickSave.
				EffectSpawner.effects.removeAllElements();
				EffectSpawner.spawn(GameMain.npcs[0].posX,GameMain.npcs[0].posY,3,0,2000);
				saveOrLoadSlot(true);
				GameCanvas.setScreen((byte)7);
				break;
			case -6:
			case -5:
			case 103: // 确定键
				{
				// 计算购买费用
				int price = slotLimits[GameCanvas.menuIndex + pageOffset] != 99
						? slotCounts[GameCanvas.menuIndex + pageOffset] * 200 : 0;

				// Charge = (base price + surcharge) / GameMain.priceDivisor, in integer division.
				// The surcharge is 200 per unit already bought, or 0 for the 99-limit slot.
				// Example: slot 0 with base 500, count 0 and divisor 2 costs 250.
				int isTot = (slotPrices[GameCanvas.menuIndex + pageOffset]+price)
						/ GameMain.priceDivisor;
				// 检查余额是否足够
				if (PakLoader.greenEnergy < isTot && slotCounts[GameCanvas.menuIndex + pageOffset] < slotLimits[GameCanvas.menuIndex + pageOffset]) {
					if (SmsPayManager.isQuotaEmpty(2)) {
						startSending(2);
					}
					return;
				}

				// Slot 10 restores full health, so it is refused when hp already equals maxHp plus
				// the bought bonus.
				if (GameCanvas.menuIndex + pageOffset == 10 && GameMain.npcs[0].hp == GameMain.npcs[0].maxHp + PakLoader.bonusMaxHp) {
					GameCanvas.loadScrollText(new String[]{"气血已满"});
					return;
				}
				// 处理购买逻辑
				if (slotCounts[GameCanvas.menuIndex + pageOffset] < slotLimits[GameCanvas.menuIndex + pageOffset]) {
					// 检查前置道具
					switch (GameCanvas.menuIndex + pageOffset) {
						// Slot 1 needs slot 0 bought first, and slot 2 needs slot 1. A refusal
						// returns before any energy is charged.
						case 1:
							if (slotCounts[SHOP_KIND_0] > 0) {
								slotCounts[GameCanvas.menuIndex + pageOffset]++;
							} else {
								GameCanvas.loadScrollText(new String[]{"需购买一段变身"});
								return;
							}
							break;
						case 2:
							if (slotCounts[SHOP_KIND_1] > 0) {
								slotCounts[GameCanvas.menuIndex + pageOffset]++;
							} else {
								GameCanvas.loadScrollText(new String[]{"需购买二段变身"});
								return;
							}
							break;
						// Slot 6 sets the max-hp bonus to its count and heals one point, capped at
						// the new maximum. Example: with maxHp 5, the second purchase makes
						// bonusMaxHp 2, and hp 6 becomes 7, capped at 7.
						case 6:
							slotCounts[GameCanvas.menuIndex + pageOffset]++;
							PakLoader.bonusMaxHp=slotCounts[GameCanvas.menuIndex + pageOffset];
							GameMain.npcs[0].hp++;
							GameMain.npcs[0].hp = Math.min(GameMain.npcs[0].hp,GameMain.npcs[0].maxHp + PakLoader.bonusMaxHp);
							break;
						// Slot 10 is a refill. Its count goes back to 0 so the limit never blocks
						// it, and hp jumps to the full maximum.
						case 10:
							slotCounts[GameCanvas.menuIndex + pageOffset] = 0;
							GameMain.npcs[0].hp = GameMain.npcs[0].maxHp + PakLoader.bonusMaxHp;
							break;
						default:
							slotCounts[GameCanvas.menuIndex + pageOffset]++;
							break;
					}
					// Energy is charged only inside the below-limit branch. A maxed slot falls
					// through with no purchase and no message.
					PakLoader.greenEnergy -=isTot;
					GameCanvas.loadScrollText(new String[]{"购买成功"});
				}
				break;
				}
			// On the last visible row the list scrolls by raising pageOffset until slot 10 is on
			// that row. The next press wraps to slot 0 at the top.
			case -2: // 下移菜单
				if (GameCanvas.menuIndex >= visibleRows - 1) {
					if (pageOffset < slotCount - GameCanvas.menuIndex - 1) {
						pageOffset++;
					} else {
						GameCanvas.menuIndex = 0;
						pageOffset = 0;
					}
				} else {
					GameCanvas.menuIndex++;
				}
				// Restarts the preview animation at the same start frame that drawPageCursor loops
				// back to for this slot.
				if ((GameCanvas.menuIndex + pageOffset) > 2) {
					cursorRow = 0;
				} else {
					cursorRow = 2;
				}
				currentLines = splitText(menuTexts[GameCanvas.menuIndex + pageOffset], 3);
				break;
			case -1: // 上移菜单

				// On the top row the list scrolls up instead. At slot 0 it wraps to slot 10 (row
				// 4, pageOffset 6).
				if (GameCanvas.menuIndex > 0) {
					GameCanvas.menuIndex--;
				} else {
					if (pageOffset > 0) {
						pageOffset--;
					} else {
						GameCanvas.menuIndex = visibleRows - 1;
						pageOffset = 6;
					}
				}
				if ((GameCanvas.menuIndex + pageOffset) > 2) {
					cursorRow = 0;
				} else {
					cursorRow = 2;
				}
				currentLines = splitText(menuTexts[GameCanvas.menuIndex + pageOffset], 3);
				break;
		}
	}
	
	/**
	 * @def 绘制价格框
	 * @param x x（页面左上角）
	 * @param y y（页面左上角）
	 * @param w 宽
	 * @param h 高
	 */
    static void drawCard(int x,int y,int w,int h,int layer) {
        // A maxed slot shows image 11/33 centred instead of a price. Otherwise the card shows the
        // energy icon and the number 10 pixels from the right edge. The price formula must match
        // handleItemKey so the shown price equals the charge.
        drawFrame(x, y,w,h,layer);
		if (slotCounts[GameCanvas.menuIndex + pageOffset] == slotLimits[GameCanvas.menuIndex + pageOffset]) {
			SpriteRenderer.queueImageSized(11, 33, x + w / 2, y + (h - 13) / 2, (byte)3, (byte)0, layer);
		} else {
			//绘制[绿色能量]
			SpriteRenderer.queueImageSized(11, 21, x + 10, y + (h - 12) / 2 + 1, (byte)0, (byte)0, layer);
			int price = slotLimits[GameCanvas.menuIndex + pageOffset] != 99
					? slotCounts[GameCanvas.menuIndex + pageOffset] * 200 : 0;
			//价格
			SpriteRenderer.queueNumber((slotPrices[GameCanvas.menuIndex + pageOffset]+price) / GameMain.priceDivisor, 11, 22, x + w - 10, y + (h - 9) / 2, 10, 1, (byte)6, layer);
		}
	}

	static void drawItemCard(int x, int y, int w, int h,int layer) {
    // Item pictures in image 11/43 sit 63 pixels apart in the source, so slot 2's 70x50 picture
    // starts at source y 126. It is drawn one pixel left of the card's centre.
    drawFrame(x, y, w, h,layer);
    SpriteRenderer.queueImageRegion(11, 43, x + (w - 70) / 2 - 1, y + (h - 50) / 2, 0, 63*(GameCanvas.menuIndex+pageOffset), 70, 50, (byte)0, (byte)0, layer);
	}

	/**
	 * @def 绘制边框
	 * @param x x（ 要绘制面板的位置 ）
	 * @param y y（ 要绘制面板的位置 ）
	 * @param w 宽（ 要绘制面板的宽度 ）
	 * @param h 高（ 要绘制面板的高度 ）
	 */
	static void drawFrame(int x, int y, int w, int h,int layer) {
		// Four filled rectangles, each inset one pixel further, build a three-pixel border around
		// a dark fill. The 6x6 corner pieces from image 11/20 are queued after them at the same
		// layer.
		SpriteRenderer.queueRect(x, y, w, h,true,(byte) 0, 0xa77838,layer);
		SpriteRenderer.queueRect(x + 1, y + 1, w - 2, h - 2,true, (byte)0, 0xffdb8c,layer);
		SpriteRenderer.queueRect(x + 2, y + 2, w - 4, h - 4,true, (byte)0, 0x000000,layer);
		SpriteRenderer.queueRect(x + 3, y + 3, w - 6, h - 6,true, (byte)0, 0x4d3a31,layer);
		SpriteRenderer.queueImageRegion(11, 20, x, y, 0, 0, 6, 6, (byte)0, (byte)0, layer);
		SpriteRenderer.queueImageRegion(11, 20, x + w - 6, y, 65, 0, 6, 6, (byte)0, (byte)0, layer);
		SpriteRenderer.queueImageRegion(11, 20, x, y + h - 6, 0, 12, 6, 6, (byte)0, (byte)0, layer);
		SpriteRenderer.queueImageRegion(11, 20, x + w - 6, y + h - 6, 65, 12, 6, 6, (byte)0, (byte)0, layer);
	}
	
	/**
	 * @def 绘制提示文本框
	 */
	static void drawPayPrompt() {
		int colorFrameX=MapScene.cameraX;
		int colorFrameY=MapScene.cameraY+40;
		int colorFrameWidth=SCREEN_WIDTH;
		// The box grows 22 pixels per text line plus 60 pixels of padding, so 3 lines give a
		// 126-pixel box starting 40 pixels below the top of the camera.
		int colorFrameHeight=currentLines.length*22+20+40;

		//绘制背景
		drawFrame(colorFrameX, colorFrameY, colorFrameWidth, colorFrameHeight,12000);

		//绘制文本
		drawMessageLines(currentLines, colorFrameX + 5, colorFrameY + 10, colorFrameWidth - 10, colorFrameHeight - 20, 0xfffc9f,12000);

		//绘制三角和矩形
		SpriteRenderer.queueImageRegion(11, 8, colorFrameX+3, colorFrameY+colorFrameHeight-3, 0, 0, 52, 24, (byte)2, (byte)0, 12000);
		SpriteRenderer.queueImageRegion(11, 8, colorFrameX+colorFrameWidth-3, colorFrameY+colorFrameHeight-3, 52, 0, 52, 24, (byte)8, (byte)0, 12000);
	}
	
	/**
	 * @def 显示购买提示框
     * @param kind 提示类型
	 */
    static void startSending(int kind) {
       	// Opens screen 58. currentKind picks both the dialogTexts entry and the branch
       	// handlePayPromptKey takes, and resetting scrollPos starts the prompt's auto-scroll from
       	// the top. kind must be 0 to 10 to index dialogTexts.
       	GameCanvas.setScreen((byte)(58));
        if (kind == SHOP_KIND_10) {
	        GameCanvas.menuIndex = 1;
        }
        currentKind = (byte)(kind);
		currentLines = splitText(dialogTexts[currentKind], GameCanvas.charsPerLine);
		scrollPos = 0;
	}


	/**
	 * @def 处理支付确认页面
	 * @param key 按键
	 */
    static void handlePayPromptKey(int key) {
		switch (key) {
			// Declining: kinds 1 and 5 advance GameMain.stage and reload through setMode 6,
			// pendingReset and applyTeleport. Kinds 2 and 4 open screen 30, kind 3 calls
			// pickItemAction on npcs[0], kind 8 opens screen 8, kind 10 opens screen 2 with row 1
			// selected, and the rest return to screen 7.
			case -7:
				switch (currentKind) {
	            	case SHOP_KIND_1:
		            	GameMain.stage++;
        		  // The purchased bonus is subtracted, so carriedHp holds hp without the max-hp
        		  // bonus.
        		  PakLoader.carriedHp = GameMain.npcs[0].hp -PakLoader.bonusMaxHp;
		        		GameCanvas.setScreen((byte)(1));
						GameMain.instance.setMode((byte) 6);
						GameMain.pendingReset = true;
		        		ScriptRunner.applyTeleport();
						break;
	            	case SHOP_KIND_2:   
          	case SHOP_KIND_4:   	
						GameCanvas.setScreen((byte)30);
                        break;
		            case SHOP_KIND_3:
		            	GameMain.npcs[0].pickItemAction();
                        GameCanvas.setScreen((byte)7);
		            	break;
	            	case SHOP_KIND_5:
		            	GameMain.stage++;
        		  PakLoader.carriedHp = GameMain.npcs[0].hp -PakLoader.bonusMaxHp;
		        		GameCanvas.setScreen((byte)(1));
						GameMain.instance.setMode((byte) 6);
						GameMain.pendingReset = true;
						ScriptRunner.applyTeleport();
						break;
	            	case SHOP_KIND_8:
	            		GameCanvas.setScreen((byte)(8));
	            		break;
	            	case SHOP_KIND_10:
	            		GameCanvas.setScreen((byte)(2));
		            	GameCanvas.menuIndex = 1;
		            	break;
                    default:
                        GameCanvas.setScreen((byte)(7));
                        break;
				}
				break;
			// Confirming selects an SmsPayManager payment point and marks GameCanvas.itemUsed at
			// that point's index. Kinds 0 and 2 (points 8 and 6) go straight through. Kinds 1 and
			// 3 to 9 (points 40, 41, 42, 1, 43, 44, 2, 10) first need a non-zero smsCount entry,
			// otherwise they show the already-bought notice.
			case -6:
			case -5:
			case 103:
				switch (currentKind) {
					case SHOP_KIND_0:
						SmsPayManager.selectPoint(8);
		            	GameCanvas.itemUsed[SmsPayManager.findIndexByType(8)] = true;
				        break;
					case SHOP_KIND_1:
						// 检查是否已经购买过
						if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(40)] != 0) {
							// 尝试选择支付点
							SmsPayManager.selectPoint(40);
							GameCanvas.itemUsed[SmsPayManager.findIndexByType(40)] = true;
						} else {
							// 如果已经购买过，加载滚动文本提示
							GameCanvas.loadScrollText(new String[]{"您已经购买过此项"});
						}
						break;
	            	case SHOP_KIND_2:
		        		SmsPayManager.selectPoint(6);
		            	GameCanvas.itemUsed[SmsPayManager.findIndexByType(6)] = true;
						break;
	            	case SHOP_KIND_3:
		            	// 检查是否已经购买过
		            	if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(41)] != 0) {
		            		// 尝试选择支付点
		            		SmsPayManager.selectPoint(41);
		            		// 标记为已购买
		            		GameCanvas.itemUsed[SmsPayManager.findIndexByType(41)] = true;
		            	} else {
		            		// 如果已经购买过，加载滚动文本提示
		            		GameCanvas.loadScrollText(new String[]{"您已经购买过此项"});
		            	}
						break;
	            	case SHOP_KIND_4:
		            	// 检查是否已经购买过
		            	if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(42)] != 0) {
		            		// 尝试选择支付点
		            		SmsPayManager.selectPoint(42);
		            		// 标记为已购买
		            		GameCanvas.itemUsed[SmsPayManager.findIndexByType(42)] = true;
		            	} else {
		            		// 如果已经购买过，加载滚动文本提示
		            		GameCanvas.loadScrollText(new String[]{"您已经购买过此项"});
		            	}
						break;
	            	case SHOP_KIND_5:
		            	// 检查是否已经购买过
		            	if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(1)] != 0) {
		            		// 尝试选择支付点
		            		SmsPayManager.selectPoint(1);
		            		// 标记为已购买
		            		GameCanvas.itemUsed[SmsPayManager.findIndexByType(1)] = true;
		            	} else {
		            		// 如果已经购买过，加载滚动文本提示
		            		GameCanvas.loadScrollText(new String[]{"您已经购买过此项"});
		            	}
						break;
	            	case SHOP_KIND_6:
		            	// 检查是否已经购买过
		            	if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(43)] != 0) {
		            		// 尝试选择支付点
		            		SmsPayManager.selectPoint(43);
		            		// 标记为已购买
		            		GameCanvas.itemUsed[SmsPayManager.findIndexByType(43)] = true;
		            	} else {
		            		// 如果已经购买过，加载滚动文本提示
		            		GameCanvas.loadScrollText(new String[]{"您已经购买过此项"});
		            	}
						break;
	            	case SHOP_KIND_7:
		            	// 检查是否已经购买过
		            	if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(44)] != 0) {
		            		// 尝试选择支付点
		            		SmsPayManager.selectPoint(44);
		            		// 标记为已购买
		            		GameCanvas.itemUsed[SmsPayManager.findIndexByType(44)] = true;
		            	} else {
		            		// 如果已经购买过，加载滚动文本提示
		            		GameCanvas.loadScrollText(new String[]{"您已经购买过此项"});
		            	}
						break;
	            	case SHOP_KIND_8:
		            	// 检查是否已经购买过
		            	if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(2)] != 0) {
		            		// 尝试选择支付点
		            		SmsPayManager.selectPoint(2);
		            		// 标记为已购买
		            		GameCanvas.itemUsed[SmsPayManager.findIndexByType(2)] = true;
		            	} else {
		            		// 如果已经购买过，加载滚动文本提示
		            		GameCanvas.loadScrollText(new String[]{"您已经购买过此项"});
		            	}
						break;
	            	case SHOP_KIND_9:
		            	// 检查是否已经购买过
		            	if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(10)] != 0) {
		            		// 尝试选择支付点
		            		SmsPayManager.selectPoint(10);
		            		// 标记为已购买
		            		GameCanvas.itemUsed[SmsPayManager.findIndexByType(10)] = true;
		            	} else {
		            		// 如果已经购买过，加载滚动文本提示
		            		GameCanvas.loadScrollText(new String[]{"您已经购买过此项"});
		            	}
						break;
					// Kind 10 starts a new game: GameMain.resetGame clears progress, then mode 4,
					// screen 1 and pendingReset begin play.
					case SHOP_KIND_10:

						GameCanvas.frameDelay = true;
						if (GameCanvas.frameDelay) {
							GameMain.resetGame();
							GameCanvas.frameDelay = false;
						}
						GameMain.instance.setMode((byte) 4);
						GameCanvas.setScreen((byte)(1));
						GameMain.pendingReset = true;
						break;
				}
				break;
		}
	}
	
	/**
	 * @def 绘制预览框
	 */
    static void drawPreviewCard(int x, int y, int w, int h,int layer) {
        drawFrame(x, y, w, h, layer);
		// Slots 0 to 5 show the animated role preview near the card's bottom centre (35 is half
		// the card width). Slots 6 to 10 show image 11/34 centred instead.
		if ((GameCanvas.menuIndex + pageOffset) < 6 && (GameCanvas.menuIndex + pageOffset) >= 0) {
			drawPageCursor(x + 35, y + h - 3,layer);
		}else{
			SpriteRenderer.queueImageSized(11, 34, x + w / 2, y + (h - 13) / 2, (byte)3, (byte)0, layer);
		}
	}
	
	/**
	 * @def 绘制切换页的光标
 	 * @param x x（光标坐标）
	 * @param y y（光标坐标）
	 */
   static void drawPageCursor(int x, int y,int layer) {
        // The animation sequence is 11 plus the slot, so slots 0 to 5 use sequences 11 to 16. It
        // is drawn at frame cursorRow.
        applyFrame(((byte)(11+(GameCanvas.menuIndex+pageOffset))), false, cursorRow, x, y);
		//生成动画
		if (--frameDelay <= 0) {
			if (--blinkCounter <= 0) {
				blinkCounter = 2;
				if (++cursorRow >= frameCount -1) {
					if ((GameCanvas.menuIndex + pageOffset) > 2) {
						cursorRow = 0;
					} else {
						cursorRow = 2;
					}
				}
			}
		}
		//绘制指针
		spriteX = x + spriteX;
		spriteY = y + spriteY;
        int offset = 0;
        // Slot 0's preview is moved 5 pixels left.
        if ((GameCanvas.menuIndex + pageOffset) == 0) {
            offset = -5;
	   }
		SpriteRenderer.queuePackedSprite(roleImageKeys, PakLoader.roleFrames, PakLoader.roleClips, spriteX+offset, spriteY, frameIndex, false, (byte)2, layer);
    }

 /**
	 * @def 绘制商品列表
	 * @param x x（页面左上角）
	 * @param y y（页面左上角）
	 */
   static void drawFlagSet(int x, int y,int layer) {
		// Maps list positions to label strips in image 11/13. pageOffset shifts the five visible
		// positions through it, so pageOffset 6 shows entries 6 to 10.
		byte[] order = {0, 1, 2, 5, 4, 3, 6, 7, 8, 9, 10,};

		for(int i=0;i<ITEM_COUNT;i++){
			SpriteRenderer.queueImageRegion(11, 13, x, y+i*22, 0, 14* order[i + pageOffset], 61,14, (byte)0, (byte)0,layer);
			SpriteRenderer.queueRect(x, y+16+i*22, 61, 1, true,(byte) 0, 0xcee7ff, layer);
			SpriteRenderer.queueRect(x, y+17+i*22, 61, 1, true,(byte) 0, 0x2e38b8, layer);
		}
      //UI切换动画
		SpriteRenderer.queueImageRegion(11, 35, x + 30 - 4, y - 9 - 3, 0, (GMIDlet.frameTick % 4 / 2) * 9, 61, 9, (byte)0, (byte)0, layer);
		SpriteRenderer.queueImageRegion(11, 35, x + 30 - 4, y + 88 + 22, 0, (GMIDlet.frameTick % 4 / 2) * 9, 61, 9, (byte)0, (byte)2, layer);
		drawSelector(x - 4, y + GameCanvas.menuIndex * 22 - 4, 55, 19,layer);
    }

    static void loadRoleImageKeys() {
		roleImageKeys = null;
		// Sized by PakLoader.ROLE_COUNT, which must be at least 5 for the five fixed keys, spaced
		// 1000 apart, that follow.
		roleImageKeys = new short[PakLoader.ROLE_COUNT];
		roleImageKeys[0]=12000;
		roleImageKeys[1]=13000;
		roleImageKeys[2]=14000;
		roleImageKeys[3]=15000;
		roleImageKeys[4]=16000;
    }

   private static int frameCountOf(byte seq) {
        // Returns 0 when no frame data is loaded, and sequence 0's length when the requested
        // sequence is missing.
        if (PakLoader.spriteFrames[0] == null) {
            return 0;
        }
        if (PakLoader.spriteFrames[0][seq] == null) {
            return PakLoader.spriteFrames[0][0].length;
        }
        return PakLoader.spriteFrames[0][seq].length;
    }

  private static byte frameValue(byte seq, byte part, int frame) {
        // Reads byte part of one frame and casts it to byte, so any value above 127 comes out
        // negative. A missing sequence falls back to sequence 0 with frame wrapped by its length;
        // an existing sequence is not wrapped, so frame must be in range.
        if (PakLoader.spriteFrames[0] == null) {
            return 0;
        }
        if (PakLoader.spriteFrames[0][seq] == null) {
            frame %= PakLoader.spriteFrames[0][0].length;
            return (byte) SpriteRenderer.unsignedByte(PakLoader.spriteFrames[0][0][frame], part);
        }
        return (byte) SpriteRenderer.unsignedByte(PakLoader.spriteFrames[0][seq][frame], part);
    }

 private static void applyFrame(byte seq, boolean flip, int frame, int x, int y) {
        // Frame layout as read here: part 0 is the image frame, 1 the flip flag (toggled when flip
        // is set), 3 or 4 the x anchor depending on flip, 5 the y anchor and 2 the delay. Both
        // anchors are negated.
        frameIndex = frameValue(seq, (byte) 0, frame);
        flipFlag = (byte) (flip ? frameValue(seq, (byte) 1, frame) ^ 1 : frameValue(seq, (byte) 1, frame));
        spriteX = frameValue(seq, (byte) (flip ? 4 : 3), frame) * -1;
        spriteY = frameValue(seq, (byte) 5, frame) * -1;
        // The delay reloads only after the previous one has run out, so drawing the same frame on
        // every tick does not restart its timer. A negative stored delay sets isMirrored and is
        // used as its absolute value.
        if (frameDelay <= 0) {
            isMirrored = false;
            switch (seq) {
                default:
                    frameDelay = frameValue(seq, (byte) 2, frame);
                    if (frameDelay < 0) {
                        isMirrored = true;
                        frameDelay = (byte) -frameDelay;
                    }
                    break;
            }
        }
        frameCount = frameCountOf(seq);
        // The frame's commands run on every call, not only when the frame changes, using a fixed
        // 60x60 box at the anchored position.
        runActionScript(seq, frame, !flip, x + spriteX, y + spriteY, 60, 60);
    }

	// 执行动作帧附带的指令（闪屏、特效）
static void runActionScript(int seq, int frame, boolean unflipped, int x, int y, int w, int h) {
        // Returns early when PakLoader has no box data, no script for this sequence, or no
        // commands for this frame.
        if (PakLoader.spriteBoxes[0] == null) {
            return;
        }
        if (PakLoader.actionScripts[0][seq] == null) {
            return;
        }
        short[][] commands = PakLoader.actionScripts[0][seq][frame];
        if (commands == null) {
            return;
        }
        // Each command is a short array with its opcode first: 6 sets GameMain.shakeTimer, 7
        // spawns an effect, and 8 sets the background flash timer and colour.
        for (int i = 0; i < commands.length; i++) {
            switch (commands[i][0]) {
                case 6:
                    GameMain.shakeTimer = commands[i][1];
                    break;
                case 7:
                    // Effect positions are stored with a bias of 250, so a stored 260 becomes 10.
                    // The effect's x is then the box origin plus half the box width plus that
                    // offset.
                    spriteDx = commands[i][1] - 250;
                    spriteDy = commands[i][2] - 250;
                    short effectType = commands[i][5];
                    int offsetY;
                    int offsetX;
                    switch (effectType) {
                        // Effect type 7 is placed 10 pixels lower; every other type gets no extra
                        // offset.
                        case 7:
                            offsetY = 10;
                            offsetX = 0;
                            break;
                        default:
                            offsetY = 0;
                            offsetX = 0;
                            break;
                    }
                    EffectSpawner.spawn(x + spriteDx + w / 2 + offsetX, y + spriteDy + offsetY, effectType, unflipped ? 0 : 1, 10000);
                    break;
                case 8:
                    GameMain.bgFlashTimer = commands[i][1];
                    GameMain.flashColor = commands[i][2];
                    break;
            }
        }
    }
    /**
	 * @def 绘制商城画面
	 */
	static void drawMallPanel() {
		int x = MapScene.cameraX + offsetX ;
		int y = MapScene.cameraY + offsetY;
		drawBackdrop(x, y, 10000);
		SpriteRenderer.queueImageSized(11, 17, x + SCREEN_WIDTH / 2, y + 5, (byte)3, (byte)0,10000);
		drawMallItems(x + 97, y + 55, 10000);
		SpriteRenderer.queueImageSized(11, 26, x + 60, y + 140, (byte)0, (byte)0, 10000);
		SpriteRenderer.queueImageSized(11, 26, x + 60+100, y + 140, (byte)0, (byte)1, 10000);
        // The description area is 160 pixels wide and centred, so with a 320-pixel screen it
        // starts 80 pixels in, 150 below the page top.
        int strArea2W = 160;
        int strArea2Y = 40;
        int tx2 = x + SCREEN_WIDTH / 2 - strArea2W / 2;
        drawMessageLines(currentLines, tx2, y + 150, strArea2W, strArea2Y, 0xfffc9f, 10000);
		drawBlank(x,y,10000);
		drawMenuBar(true, true);
    }
		static void handleMallKey(int key) {
		// Eight items in a two-column grid. -4 and -3 move one item, while -2 and -1 move two
		// items, one row. Every move wraps modulo 8 and cuts the new item's description into
		// 11-character lines.
		final int menuCount = mallItemOrder.length;
		switch (key) {
		case -7:
			GameCanvas.setScreen((byte)7);
			break;
		case -6:
		case -5:
		case 103:
			// Positions map to payment points. Position 0 is always offered; 1 and 4 to 7 need a
			// non-zero smsCount entry; 2 is offered only below 9000 energy; and 3 only when no
			// weapon has more than 90 ammo. This page does not set itemUsed.
			switch (GameCanvas.menuIndex) {
			case 0:
				SmsPayManager.selectPoint(8);
				break;
			case 1:
				if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(40)] != 0) {
					// 尝试选择支付点
					SmsPayManager.selectPoint(40);
				} else {
					GameCanvas.loadScrollText(new String[]{"您已经购买过此项"});
				}
				break;
			case 2:
				if (PakLoader.greenEnergy < 9000) {
					SmsPayManager.selectPoint(6);
				} else {
					GameCanvas.loadScrollText(new String[]{"绿色能量充足"});
				}
				break;
			case 3:
				boolean isTot = false;
				for (int i = 0; i < PakLoader.weaponAmmo.length; i++) {
					if (PakLoader.weaponAmmo[i] > 90) {
						isTot = true;
					}
				}
				if (isTot)
				{
					GameCanvas.loadScrollText(new String[]{"道具数量充足"});
				} else {
					SmsPayManager.selectPoint(41);
				}
				break;
			case 4:
				if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(42)] != 0) {
					// 尝试选择支付点
					SmsPayManager.selectPoint(42);
				} else {
					GameCanvas.loadScrollText(new String[]{"您已经购买过此项"});
				}
				break;
			case 5:
				if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(1)] != 0) {
					SmsPayManager.selectPoint(1);
				} else {
					GameCanvas.loadScrollText(new String[]{"您已经购买过此项"});

				}
				break;
			case 6:
				if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(43)] != 0) {
					// 尝试选择支付点
					SmsPayManager.selectPoint(43);
				} else {
					GameCanvas.loadScrollText(new String[]{"您已经购买过此项"});

				}
				break;
			case 7:
				if (SmsPayManager.smsCount[SmsPayManager.findIndexByType(44)] != 0) {
					// 尝试选择支付点
					SmsPayManager.selectPoint(44);
				} else {
					GameCanvas.loadScrollText(new String[]{"您已经购买过此项"});

				}
				break;
			}
			break;
		case -4:
			GameCanvas.menuIndex = (GameCanvas.menuIndex + 1) % menuCount;
			currentLines = splitText(descList[mallItemOrder[GameCanvas.menuIndex]], 11);
			break;
		case -3:
			GameCanvas.menuIndex = (GameCanvas.menuIndex + menuCount - 1) % menuCount;
			currentLines = splitText(descList[mallItemOrder[GameCanvas.menuIndex]], 11);
			break;
		case -2:
			GameCanvas.menuIndex = (GameCanvas.menuIndex + 2) % menuCount;
			currentLines = splitText(descList[mallItemOrder[GameCanvas.menuIndex]], 11);
			break;
		case -1:
			GameCanvas.menuIndex = (GameCanvas.menuIndex + menuCount - 2) % menuCount;
			currentLines = splitText(descList[mallItemOrder[GameCanvas.menuIndex]], 11);
			break;
		}
	}
    
    	//**@def 商城物品绘制*/
	static void drawMallItems(int x, int y, int layer) {
        // 上面背景块
        for (int i = 0; i < mallItemOrder.length; i++) {
            // Even items go in the left column and odd items in the right, 68 pixels apart, with
            // rows 20 apart, so item 5 sits at (68, 40). Each label gets a white and a blue
            // one-pixel underline.
            SpriteRenderer.queueImageRegion(11, 10, x + (i % 2 == 0 ? 0 : 68), y + ((i % 8 / 2) * 20), 0, 14 * mallItemOrder[i], 58, 14, (byte)0, (byte)0,layer);
            SpriteRenderer.queueRect(x + (i % 2 == 0 ? 0 : 68), y + ((i % 8 / 2) * 20) + 15, 58, 1, true, (byte)0, 0xffffff,layer);
            SpriteRenderer.queueRect(x + (i % 2 == 0 ? 0 : 68), y + ((i % 8 / 2) * 20) + 16, 58, 1, true, (byte)0, 0x2e38b8,layer);
        }
        // The selector follows the same column and row arithmetic as the items, shifted 6 pixels
        // left and 4 up.
        drawSelector(x + (GameCanvas.menuIndex % 2 == 0 ? 0 : 68) - 6, y + (GameCanvas.menuIndex % 8 / 2) * 20 - 4, 56,18,layer);
        // 上面两边装饰
        SpriteRenderer.queueImageRegion(11, 38, x + 50 - 5, y + 5, 0, (GMIDlet.frameTick % 4 / 2) * 18, 20, 18, (byte)2, (byte)0,layer);
        SpriteRenderer.queueImageRegion(11, 39, x + 50 - 5 + 68, y + 5, 0, (GMIDlet.frameTick % 4 / 2) * 18, 20, 18, (byte)2, (byte)0,layer);
	}

	/**
	 * @def 绘制选择框
	 * @param x x（ 要绘制选择框的位置 ）
	 * @param y y（ 要绘制选择框的位置 ）
	 * @param w 宽（ 要绘制选择框的宽度 ）
	 * @param h 高（ 要绘制选择框的高度 ）
	 */
	static void drawSelector(int x, int y, int w, int h,int layer) {
    // Draws one arrow piece at x and a second at x + w with flag 1. Both switch frames every two
    // ticks of GMIDlet.frameTick, which alternates 0, 0, 1, 1.
    SpriteRenderer.queueImageRegion(11, 12, x, y, 0, 23 * (GMIDlet.frameTick % 4 / 2), 15, 23, (byte)0, (byte)0, layer);
    SpriteRenderer.queueImageRegion(11, 12, x + w, y, 0, 23 * (GMIDlet.frameTick % 4 / 2), 15, 23, (byte)0, (byte)1,layer);
	}
		/**
   * @def 绘制背景页面
   */
static void drawBackdropFrame() {
		int x = MapScene.cameraX + offsetX;
		int y = MapScene.cameraY + offsetY;
		drawBackdrop(x, y,10000);
		drawBlankSprite(6, x + 160 - 35, y);
		drawBlank(x,y,10000);
	}

      static void handleCursorKey(int key) {
        int menuCount = sequenceTable.length;
        switch (key) {
			case -7:
				// Only -7 has an effect here: it opens screen 3.
				GameCanvas.setScreen((byte)3);
				break;
		}
	}

    /** @def 文本分割*/
    public static String[] splitText(String text, int maxLen) {
        // The number of pieces is the ceiling of length / maxLen: 10 characters at maxLen 3 give
        // pieces of 3, 3, 3 and 1. The count passes through a byte cast, so it must stay at or
        // below 127. maxLen must be positive, and empty text gives an empty array.
        String[] result = new String[(byte) ((text.length() + maxLen - 1) / maxLen)];
        for (int i = 0; i < result.length; i++) {
            result[i] = text.substring(i * maxLen, Math.min(i * maxLen + maxLen, text.length()));
        }
        return result;
    }

    /** @def 颜色判断*/
    public static void parseMarkup(String text, char[][] out) {
        // A '#' followed by one character sets the colour for the characters after it, and the
        // pair is left out of the output. The first pass takes 2 off the length for each '#'.
        // Example: "ab#Rcd" gives out[0] "abcd" and out[1] "AARR". A '#' must not be the last
        // character.
        int textLength = text.length();
        int charLength = textLength;
		// 计算实际字符数
        for (int i = 0; i < textLength; i++) {
            if (text.charAt(i) == '#') {
				charLength -= 2;
            }
		}

		out[0] = new char[charLength];
		out[1] = new char[charLength];
        int charIndex = 0;
        char color = 'A';
        for (int i = 0; i < textLength; i++) {
            char c = text.charAt(i);
            if (c == '#') {
				i++;
				color = text.charAt(i);
            } else {
				out[0][charIndex] = c;
				out[1][charIndex] = color;
				charIndex++;
            }
		}
    }

 
	
static void drawMapBackground() {
		drawBackdrop(MapScene.cameraX + offsetX, MapScene.cameraY + offsetY,10000);
	}
	
	
	static void handleSaveKey(int key, boolean saveMode) {
    	//存档中禁止操作
    	if (saving) return;
    	switch (key) {
    	case -7:
    		GameCanvas.setScreen(GameCanvas.previousState);
    		break;
    	case -6:
    	case -5:
    		// In save mode the confirm key only raises saving, and tickSave writes over later
    		// calls. In load mode a slot whose slotTimes entry 1 is 0 counts as empty. Otherwise
    		// the slot becomes GameMain.pendingLevel and play restarts in mode 4.
    		if (saveMode) {
    			saving = true;
    		} else {
	    		//空存档
	    		if (SaveData.slotTimes[saveIndex][1] == 0) {
	    			GameCanvas.loadScrollText(new String[]{"没有存档"});
	    			return;
	    		}
		        GameMain.pendingLevel = (byte)saveIndex;
		        GameMain.instance.setMode((byte) 4);
		        GameCanvas.setScreen((byte)(1));
				GameMain.pendingReset = true;
    		}
    		break;
    	case -2:
    		// Wraps both ways over SaveData.SLOT_COUNT; the up key adds the count first so the
    		// result stays non-negative.
    		saveIndex = (saveIndex + 1) % SaveData.SLOT_COUNT;
    		break;
    	case -1:
    		saveIndex = (saveIndex + SaveData.SLOT_COUNT - 1) % SaveData.SLOT_COUNT;
    		break;
    	}
    }

    static void tickSave() {
    	// Meant to be called once per tick. It passes steps 0 to 10 to SaveData.saveStep, so a
    	// save takes 11 calls, then clears saving and reports that the game was stored.
    	if (saving) {
	        SaveData.saveStep(saveIndex, saveTimer);
	        if(++saveTimer > 10) {
	        	saveTimer = 0;
	        	saving = false;
	        	GameCanvas.loadScrollText(new String[]{"游戏已存储"});
	        }        
        }
	}

    static boolean isSlotEmpty() {
        // Uses the same emptiness test as the load paths.
        return SaveData.slotTimes[saveIndex][1] == 0;
    }
    
    static void saveOrLoadSlot(boolean saveMode) {
    	if (saving) return;
    	// Always works on slot 0, overwriting the slot chosen in handleSaveKey.
    	saveIndex = 0;
    	if (saveMode) {
			saving = true;
		} else {
    		//空存档
    		if (SaveData.slotTimes[saveIndex][1] == 0) {
    			GameCanvas.loadScrollText(new String[]{"没有存档"});
    			return;
    		}
	        GameMain.pendingLevel = (byte)saveIndex;
	        GameMain.instance.setMode((byte) 4);
	        GameCanvas.setScreen((byte)(1));
			GameMain.pendingReset = true;
		}
    }
    
    /**
	 * @def 绘制存档数据
	 * @param times 需要绘制的数据
	 * @param x 绘制位置（坐标）
	 * @param y 绘制位置（坐标）
	 */
    static void drawScoreBoard(byte[] times, int x, int y, int layer, boolean isSubSlot) {
		// Splits four values into digits with /10 and %10, inserting code 10 and code 11 as
		// separators and -1 as a blank 9-pixel gap. Code 11 draws image 11/82, and the others draw
		// cells of image 11/28. Example: {12, 5, ...} starts 1, 2, 10, 0, 5. Values 0 to 99 give
		// two digits each.
		int[] time = new int[]{
			times[0] / 10, times[0] % 10, 10,
			times[1] / 10, times[1] % 10, -1,
			times[2] / 10, times[2] % 10, 11,
			times[3] / 10, times[3] % 10
		};
        for (int i = 0; i < time.length; i++) {
            if (time[i] >= 0) {
                // 时间的数字部分
                if (time[i] == 11) {
					SpriteRenderer.queueImageSized(11, 82, x + 9 * i + 18, y + 58, (byte)0, (byte)0, layer);
                } else {
					SpriteRenderer.queueImageRegion(11, 28, x + 9 * i + 16, y + 58, time[i] * 9, 0, 9, 8, (byte)0, (byte)0, layer);
                }
			}
		}
	}
	
	static void drawRankingPanel() {
		int x = MapScene.cameraX + offsetX ;
		int y = MapScene.cameraY + offsetY;
		drawBackdrop(x, y, 10000);
		//绘制logo
		SpriteRenderer.queueImageSized(11, 25, x+SCREEN_WIDTH/2, y+5, (byte)3, (byte)0, 10000);
		SpriteRenderer.queueImageSized(11, 9, x+SCREEN_WIDTH/2, y+SCREEN_HEIGHT/2, (byte)4, (byte)0, 10000);
        drawBlank(x,y,10000);
		drawDialogBar(true,true);
	}
	
	static void handleFlagKey(int key) {
    	switch (key) {
    	case -7:
    		// -7 sets the volume to 0, and -6 or -5 sets it to 60. Both return to the previous
    		// screen.
    		MidiPlayer.setVolume(0);
    		GameCanvas.setScreen(GameCanvas.previousState);
    		break;
    	case -6:
    	case -5:
    		MidiPlayer.setVolume(60);
    		GameCanvas.setScreen(GameCanvas.previousState);
    		break;
    	}
    }
	
	static void drawHelpPanel() {
		int x = MapScene.cameraX + offsetX ;
		int y = MapScene.cameraY + offsetY;
		drawBackdrop(x, y, 10000);
		SpriteRenderer.queueImageSized(11, 28, x + SCREEN_WIDTH / 2, y + 5, (byte)3, (byte)0, 10000);
        // A 240x110 text window centred 40 pixels in, with 19 pixels per line.
        int strArea2W = 240;
        int strArea2Y = 110;
        int tx2 = x + SCREEN_WIDTH / 2 - strArea2W / 2;
        drawScrollList(helpLines, tx2, y + 55, strArea2W, strArea2Y, 19, 10000);
        drawBlank(x,y,10000);
        drawMenuBar(false,true);
	}
			
	static void handleHelpKey(int key) {
		switch (key) {
		case -7:
			GameCanvas.setScreen(GameCanvas.previousState);
			break;
		case -2:
			// The keys only set a direction. drawScrollList applies it on every draw, so scrolling
			// continues until resetScrollDir sets it back to 0.
			scrollDir = 1;
			break;
		case -1:
			scrollDir = -1;
			break;
		}
	}

	static void resetScrollDir() {
		scrollDir = 0;
	}
		
	/**
	 * @def 绘制滚动列表
 	 * @param text 文本
	 * @param x x（列表绘制位置）
	 * @param y y（列表绘制位置）
	 * @param w 宽（列表的宽度）
	 * @param h 高（列表的高度）
	 * @param itemHeight 列表值的高度
	 */
    public static void drawScrollList(String[] text, int x, int y, int w, int h, int itemHeight,int layer) {
        // Characters per line are the width less 4, divided by the width of one Chinese character
        // in GameCanvas.
        int lines = (w - 4) / (GameCanvas.chineseCharWidth);
		SpriteRenderer.queueClip(x, y, w, h, layer);
        int lineCount = 0;
        for (int i = 0; i < text.length; i++) {
			// wrapText returns how many lines each entry used, so lineCount places the next entry
			// below the previous one. Every entry is shifted up by scrollOffset.
			lineCount += GameUi.wrapText(text[i], x, y - scrollOffset + lineCount * itemHeight, itemHeight, 0x00ffffff,layer, lines, (byte)0);
		}
		SpriteRenderer.queueClip(MapScene.cameraX, MapScene.cameraY,  SCREEN_WIDTH, SCREEN_HEIGHT,layer);
		//绘制滚动条
        int totalHeight = lineCount * itemHeight;
		// The range passed is the content height minus the window height plus 1, so the bar is
		// skipped when the content fits (range at most 1).
		GameUi.drawScrollBar(x + w, y, h, 1, totalHeight - h + 1, scrollOffset,layer);
		//更新滚动条参数
		scrollOffset += scrollDir *5;
		scrollEnd = scrollOffset >= totalHeight - h;
        scrollOffset = Math.min(totalHeight - h, scrollOffset);
        scrollOffset = Math.max(0, scrollOffset);
	}
	
	static void drawQuitConfirm() {
		int x = MapScene.cameraX + offsetX ;
		int y = MapScene.cameraY + offsetY;
		drawBackdrop(x, y, 10000);
        //绘制内容
        if (GameCanvas.previousState == 2) {
			int y2 = y +SCREEN_HEIGHT/2;
			SpriteRenderer.queueText("是否退出游戏？",x + SCREEN_WIDTH / 2,y2,(byte)4,0xffffff,10000);
		} else {
			int y2 = y + SCREEN_HEIGHT / 2;
			SpriteRenderer.queueText("是否返回主菜单？",x +SCREEN_WIDTH/2,y2-10,(byte)4,0xffffff,10000);
			SpriteRenderer.queueText("未保存进度将丢失",x +SCREEN_WIDTH/2,y2+10,(byte)4,0xffffff,10000);
		}
		drawBlank(x,y,10000);
		drawDialogBar(true,true);
    }
	
	static void handleConfirmKey(int key) {
		switch (key) {
		case -7:
        	GameCanvas.setScreen(GameCanvas.previousState);
        	break;
     case -6:
     case -5:
     // From state 2 the confirm key opens screen 17; otherwise it calls GameMain.setModeWithArg
     // with 5 and 2.
     if (GameCanvas.previousState == 2) {
     GameCanvas.setScreen((byte)(17));
     }else GameMain.instance.setModeWithArg((byte) 5, (byte)2);
          break;
		}
	}
	
	static void drawAboutPanel() {
		int x = MapScene.cameraX + offsetX;
		int y = MapScene.cameraY + offsetY;
		drawBackdrop(x, y, 10000);
    SpriteRenderer.queueImageSized(11, 29, x + 160, y + 5, (byte)3, (byte)0, 10000);
        int w1 = 240;
        int h1 = 110;
        int tx1 = x + SCREEN_WIDTH / 2 - w1 / 2;
        drawScrollList(aboutLines, tx1, y + 55, w1, h1, 19, 10000);
		drawBlank(x,y,10000);
		drawMenuBar(false,true);
	}
	
	static void handleAboutKey(int key){
		// Shares handleHelpKey and its scroll state, since both panels draw through
		// drawScrollList.
		handleHelpKey(key);
	}
		
	/* 简单绘图 */
    public static void drawBackdrop(int x, int y, int layer) {
        // Draws the page background, image 11/6, at the page origin.
        SpriteRenderer.queueImageSized(11, 6, x, y, (byte)0, (byte)0, layer);
	}

   public static void drawBlank(int x, int y,int layer) {
	}

   private static void drawBlankSprite(int arg1, int arg2, int arg3) {
	}

	/**
	 * @def 绘制二级菜单的底部命令栏
	 * @param sidel 左侧三角箭头（ 是否显示 ）
	 * @param sider 右侧三角箭头（ 是否显示 ）
	 */
    public static void drawMenuBar(boolean sidel, boolean sider, int iContainer) {
        // The bar sits at camera y + 240, at the bottom edge of the screen. Both buttons are 52x24
        // cells of image 11/7, the left from source x 0 and the right from x 52, placed at the
        // last pixel column. iContainer picks the 24-pixel row, 1 by default.
        int barX = MapScene.cameraX;
        int barY = MapScene.cameraY + SCREEN_HEIGHT;
        if (sidel) {
            SpriteRenderer.queueImageRegion(11, 7, barX, barY, 0, 24 * iContainer, 52, 24, (byte)2, (byte)0, 10000);
		}
        if (sider) {
            SpriteRenderer.queueImageRegion(11, 7, barX + SCREEN_WIDTH - 1, barY, 52, 24 * iContainer, 52, 24, (byte)8, (byte)0, 10000);
        }
	}

   public static void drawMenuBar(boolean sidel, boolean sider) {
        drawMenuBar(sidel, sider, 1);
	}

   public static void drawDialogBar(boolean sidel, boolean sider) {
        drawDialogBar(sidel, sider, 1);
	}

    /**
     * Same layout as drawMenuBar, but taken from image 11/8.
     */
    public static void drawDialogBar(boolean sidel, boolean sider, int iContainer) {
        int barX = MapScene.cameraX;
        int barY = MapScene.cameraY + SCREEN_HEIGHT;
        if (sidel) {
            SpriteRenderer.queueImageRegion(11, 8, barX, barY, 0, 24 * iContainer, 52, 24, (byte)2, (byte)0, 10000);
		}
        if (sider) {
            SpriteRenderer.queueImageRegion(11, 8, barX + SCREEN_WIDTH - 1, barY, 52, 24 * iContainer, 52, 24, (byte)8, (byte)0, 10000);
        }
	}

	private static void computeOrigin() {
		int centerX = MapScene.cameraX + offsetX + SCREEN_WIDTH / 2;
		int bottomY = MapScene.cameraY + offsetY + SCREEN_HEIGHT - 6;
	}


	static void drawEmpty(int type1, int sprite, int palette, int x, int y, int w, int h) {
	}

    private static void drawCharacter(int leftValue, int rightValue, int imageSet, int imageId, int x0, int y0, int gap, int frames, int uiLayer) {
        // The image holds frames glyphs of equal width, so the cell width is the image width
        // divided by frames. Glyph 10 is drawn at x0 as a separator, with leftValue and rightValue
        // placed gap pixels to its left and right.
        int textBoxW = SpriteRenderer.getImage(imageSet, imageId).getWidth() / frames;
        int textBoxH = SpriteRenderer.getImage(imageSet, imageId).getHeight();
        SpriteRenderer.queueImageRegion(imageSet, imageId, x0 - textBoxW / 2, y0, 10 * textBoxW, 0, textBoxW, textBoxH, (byte)2, (byte)0, uiLayer);
        SpriteRenderer.queueNumber(leftValue, imageSet, imageId, x0 - textBoxW / 2 - gap, y0, frames, gap, (byte)8, uiLayer);
        SpriteRenderer.queueNumber(rightValue, imageSet, imageId, x0 - textBoxW / 2 + textBoxW + gap, y0, frames, gap, (byte)2, uiLayer);
	}

    public static void drawMessageLines(String[] text, int x, int y, int width, int height, int color,int layer) {
        SpriteRenderer.queueClip(x, y, width, height, layer);
        // Lines are 21 pixels apart, and text only auto-scrolls when it has more lines than fit.
        // Example: a 40-pixel box fits 1 line, so 2 or more lines scroll.
        int maxLines = height / 21;
        int totalHeight = text.length;
        // Holding any key pauses the scroll for 20 draws and jumps back to the top.
        if (GameCanvas.anyKeyHeld) {
			hintTimer = 20;
			scrollPos = 0;
		}
        if (totalHeight > maxLines) {
            if (hintTimer > 0) {
				hintTimer--;
            }
            if (hintTimer == 0) {
				scrollPos++;
                // After the text has scrolled past all its lines, scrollPos becomes -height - 5 so
                // the text comes in again from below the box.
                if (scrollPos >= 21 * totalHeight) {
                    scrollPos = -height - 5;
                }
            }
		}
        for (int i = 0; i < totalHeight; i++) {
            // A line starting with '#' takes the next character as a colour code through
            // SpriteRenderer.colorCode and drops both characters. Every line must be non-empty.
            if (text[i].charAt(0) == '#') {
                SpriteRenderer.queueText(text[i].substring(2), x, y + 21 * i - scrollPos, (byte)0, SpriteRenderer.colorCode(text[i].charAt(1)),layer);
            } else {
                SpriteRenderer.queueText(text[i], x, y + 21 * i - scrollPos, (byte)0, color,layer);
            }
		}
		// Resets the clip to the full screen so later queued items are not cut to the text box.
		SpriteRenderer.queueClip( MapScene.cameraX, MapScene.cameraY , SCREEN_WIDTH, 240,layer);
	}

    public static void drawCharLines(char[][] charText, int x, int y, int width, int height, int maxLen,int layer) {
        SpriteRenderer.queueClip(x, y, width, height, layer);
        int maxLines = height / 21;
        // Rows are the ceiling of the character count divided by maxLen. The scroll timing matches
        // drawMessageLines and shares scrollPos and hintTimer with it.
        int totalHeight = (charText[0].length + maxLen - 1) / maxLen;
        if (GameCanvas.anyKeyHeld) {
			hintTimer = 20;
			scrollPos = 0;
		}
        if (totalHeight > maxLines) {
            if (hintTimer > 0) {
				hintTimer--;
            }
            if (hintTimer == 0) {
				scrollPos++;
                if (scrollPos >= 21 * totalHeight) {
                    scrollPos = -height - 5;
				}
			}
		}

		SpriteRenderer.queueCharGrid(charText, x, y - scrollPos, GameCanvas.chineseCharWidth, 21, maxLen, (byte)0, layer);
		SpriteRenderer.queueClip(MapScene.cameraX, MapScene.cameraY, SCREEN_WIDTH, 240,layer);
	}

	public static void drawScrollBar(int x, int y, int scrollHeight, int lo, int range, int position,int layer) {
        // lo is the lowest position. Nothing is drawn when range is not above it.
        if (lo >= range) {
            return;
        }
		// Draws the top cap, then the bottom cap with flag 2, then the brown track between them.
		SpriteRenderer.queueImageRegion(11, 24, x - barWidth, y, 0, 0, 4, 9, (byte)0, (byte)0, layer);
		SpriteRenderer.queueImageRegion(11, 24, x - barWidth, y + scrollHeight - barHeight, 0, 0, 4, 9, (byte)0, (byte)2, layer);
		SpriteRenderer.queueRect(x - barWidth, y + barHeight, barWidth, scrollHeight - barHeight * 2, true, (byte)0, 0x684629, layer);
		// The thumb moves down from y + 5 across scrollHeight - barHeight - 10 pixels in
		// proportion to position / (range - 1). Example: height 110, range 119 and position 59
		// give 5 + 91 * 59 / 118 = 50.
		SpriteRenderer.queueImageRegion(11, 24, x - barWidth, y + 5 + (scrollHeight - barHeight - 10) * position / (range - 1), 4, 0, 4, 9, (byte)0, (byte)0, layer);
	}

 public static int wrapText(String str, int x, int y, int lineHeight, int color, int layer, int maxChars, byte alignment) {
        // Cuts str into maxChars-wide pieces drawn lineHeight apart and returns the number of
        // lines drawn. An empty string still draws one empty line and returns 1, which keeps blank
        // entries as spacing in drawScrollList. maxChars must be positive or the loop never ends.
        int start = 0;
        int linesDrawn = 0;
        int len = str.length();
        while (true) {
            int end = Math.min(start + maxChars, len);
            SpriteRenderer.queueText(str.substring(start, end), x, y + linesDrawn * lineHeight, alignment, color, layer);
			start = end;
			linesDrawn++;
            if (start >= len) {
                break;
            }
        }
		return linesDrawn;
	}

	static void drawFillGrid(int x, int y, int count) {
        for (int i = 0; i < count; i++) {
            // Repeats image 11/11 every 9 pixels to the right; drawLineGrid repeats image 11/12
            // every 9 pixels downward.
            SpriteRenderer.queueImageSized(11, 11, x + i * 9, y, (byte)0, (byte)0, 10000);
		}
	}

	static void drawLineGrid(int x, int y, int count) {
        for (int i = 0; i < count; i++) {
            SpriteRenderer.queueImageSized(11, 12, x, y + i * 9, (byte)0, (byte)0, 10000);
        }
	}
	
	static void loadInfo() {
		// A line containing <help, <about, <game, <dis or <load opens a section, and the lines
		// after it are collected until one contains "/>". That line closes the section and copies
		// the lines into helpLines, aboutLines, GameCanvas.menuTitles, menuDescriptions or
		// loadingTips.
		int tag = 0;
		Vector lines = new Vector();
		String raw = ResourceLoader.readText("/gameInfo.txt");
		String[] rows = ValueDecoder.split(raw, "\n");
		for (int r=0;r< rows.length;r++) {
			if (tag == 0) {
				if (rows[r].indexOf("<help") != -1) {
					tag = 1;
				} else if (rows[r].indexOf("<about") != -1) {
					tag = 2;
				} else if (rows[r].indexOf("<game") != -1) {
					tag = 3;
				} else if (rows[r].indexOf("<dis") != -1) {
					tag = 4;
				} else if (rows[r].indexOf("<load") != -1) {
					tag = 5;
				}
			} else {
				// The tag lines themselves are never stored, and lines outside a section are
				// skipped. A section left open at the end of the file is never copied.
				if (rows[r].indexOf("/>") != -1) {
		            switch (tag) {
		            case 1:
	                    helpLines = new String[lines.size()];
		                lines.copyInto(helpLines);
		            	break;
		            case 2:
	                    aboutLines = new String[lines.size()];
		                lines.copyInto(aboutLines);
		            	break;
		            case 3:
	                    GameCanvas.menuTitles = new String[lines.size()];
	                    lines.copyInto(GameCanvas.menuTitles);
		            	break;
		            case 4:
	                    GameCanvas.menuDescriptions = new String[lines.size()];
	                    lines.copyInto(GameCanvas.menuDescriptions);
		            	break;
		            case 5:
		            	GameCanvas.loadingTips = new String[lines.size()];
		                lines.copyInto(GameCanvas.loadingTips);
		            	break;
                    default:
                        break;
		            }
					// Emptying the vector lets the next section start fresh.
					lines.removeAllElements();
					tag = 0;
				} else {
					lines.addElement(rows[r]);
				}
			}
		}
		raw = null;
	}

}
