/*
 * Holds one level's map and its entities. loadMap sets the map width from a per-level table, loads
 * the background tile image, builds the pack key, reads the entity table, loads the images those
 * entities use and hands a draw list to GameMain. Each frame, paintScene queues the tiles, border
 * strips and entity sprites. centerCamera and followTarget keep the camera inside the map, and
 * checkTriggers tests the hero against each entity's sensing box to apply pickups, hazards and the
 * level exit. loadMapHeader should run before loadMap because loadBackground reads
 * backgroundIndex, and cellTable must be filled before any entity is looked up.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene
{

	static int screenWidth;
	static int screenHeight;
	static int tileSize = 18;
	static int tileHeight = 18;
	static int mapWidth; // 地图宽度
	static int mapHeight; // 地图高度
	// 摄像机坐标
	// 当地图尺寸大于屏幕时会进行移动
	// 当地图小于屏幕时，地图居中显示，此时摄像机坐标为负值
	static int cameraX;
	static int cameraY;
	static GameMain game;

	// ===================================================
	static final short OFFSET_ZERO = 0;
	static final short OFFSET_1000 = OFFSET_ZERO + 1000;    // +1000
	static final short OFFSET_2000 = OFFSET_ZERO + 2000;    // +2000
	static final short OFFSET_3000 = OFFSET_ZERO + 3000;    // +3000
	static final short OFFSET_5000 = OFFSET_ZERO + 5000;    // +5000
	static final short OFFSET_10000 = OFFSET_ZERO + 10000;   // +10000
	static final short OFFSET_11000 = OFFSET_ZERO + 11000;  // +11000
	static final short OFFSET_12000 = OFFSET_ZERO + 12000;  // +12000
	static final short OFFSET_20000 = OFFSET_ZERO + 20000;  // +20000

	// 关卡尺寸（按关卡编号取地图宽度）
	int[] spriteWidths = {
			960, 480, 320, 368, 608, 480, 480, 480, 480, 368, 672, 480, 592, 480, 480, 480, 240, 480, 1152, 272, 480,
			400, 368, 480, 608, 352, 384, 384, 368, 480, 480, 480, 240, 480, 400, 368, 400, 480, 480, 480, 480, 480,
			480, 480, 480, 480, 240, 480, 240, 368, 480, 480, 480, 400, 368, 400, 368, 400, 368, 400, 240, 368, 240,
			480
	};

	// 关卡ID，关卡名字，关卡描述
	byte levelId;
	String title;
	String description;
	String mapCode;
	static int musicTrack;
	short[] requirements;
	String[] requirementNames;
	byte stageType;
	short backgroundIndex;
	/**
	 * Set by loadMapHeader to the first requirement plus one, or 1 when the level has no
	 * requirements.
	 */
	static int enemyHpScale = 1;

	/**
	 * Stays -1 until loadMap stores the level number, which then picks the map width, the pack key
	 * and the level-specific itemTable rows.
	 */
	int levelIndex = -1;

	// ===================================================

	static final byte TRIGGER_EXIT = 0x02;
	/**
	 * Trigger kinds are found through kindTable in checkTriggers; an entity id with no kindTable
	 * row still counts as touched but runs no action.
	 */
	static final byte TRIGGER_BATON = 0x03;
	static final byte TRIGGER_FIRECRACKER = 0x04;
	static final byte TRIGGER_WATER_GUN = 0x05;
	static final byte TRIGGER_BURGER = 0x06;
	static final byte TRIGGER_TACK = 0x07;
	static final byte TRIGGER_BANANA_PEEL = 0x08;
	static final byte TRIGGER_HERO_SPAWN = 0x0A;  // 主角出生点
	static final byte TRIGGER_TRASH_CAN = 0x0B;  // 垃圾桶


	static final byte STATE_IDLE = 0x00;
	static final byte STATE_ACTIVE = 0x01;
	static final byte STATE_DONE = 0x02;

	// 地图交互：{实体编号, 触发类型, 0}
	byte[][] kindTable = {
			{7, TRIGGER_EXIT, 0}, {8, TRIGGER_EXIT, 0}, {9, TRIGGER_BATON, 0}, {10, TRIGGER_FIRECRACKER, 0}, {11, TRIGGER_WATER_GUN, 0}, {12, TRIGGER_BURGER, 0}, {13, TRIGGER_TACK, 0}, {14, TRIGGER_BANANA_PEEL, 0}, {16, TRIGGER_HERO_SPAWN, 0},
			{17, TRIGGER_TRASH_CAN, 0}
	};
	// {实体编号, 关卡（1为所有关卡）, 绘制编号}
	byte[][] itemTable = {
			{0, 1, 1},
			{1, 1, 2},
			{2, 1, 4},
			{3, 1, 3},
			{4, 1, 5},
			{5, 1, 6},
			{6, 7, 7}, {6, 17, 8}, {6, 20, 9}, {6, 33, 10}, {6, 47, 11}, {6, 63, 12},
			{15, 1, 13},

	};

	/**
	 * Row 0 is the hero, row 1 is the teacher when GameMain.hasGoodTeacher is set, and each later
	 * row is one matching itemTable row for one entity.
	 */
	short drawList[][];

	// ===================================================

	int tileImageIndex = 0;   // 背景图片地块的图片
	/**
	 * tileWidth, tileRowHeight and columnsDrawn stay -1 until loadBackground measures the tile
	 * image.
	 */
	int tileWidth = -1;   // 瓦片尺寸：列宽
	int tileRowHeight = -1; // 瓦片尺寸：行高
	int columnsDrawn = -1;   // 要画多少列
	/**
	 * Used as the y of every background tile and subtracted from the map height in loadMap.
	 */
	int hudOffset = 0;

	//=======================================

	public static final byte MODE_IDLE = 0;
	public static final byte MODE_RUN = 1;
	public static final byte MODE_PAUSE = 2;
	public static final byte MODE_OVER = 3;

	//========================
	// 面向
	public static final byte FACING_DOWN = 0;
	public static final byte FACING_LEFT = 1;
	public static final byte FACING_RIGHT = 2;
	public static final byte FACING_UP = 3;
	public static final byte FACING_STILL = 4;
	public static final byte FACING_HURT = 5;
	public static final byte FACING_DEAD = 6;


	// 每行：[0] 编号, [1] 图片类型, [2] 前后关系, [3] 修正X, [4] 修正Y, [5] 触发宽, [6] 触发高
	static short[][] cellTable;
	// 地图实体。每行布局：
	//
	//  offset 0 : 实体编号  (short)
	//  offset 1 : X 坐标    (short)
	//  offset 2 : Y 坐标    (short)
	//  offset 3 : 面向/状态 (short)
	static short[][] entities;
	/**
	 * Parallel to entities and reallocated for each map. A value of 1 hides the entity in
	 * paintEntities, and any nonzero value makes checkTriggers skip it.
	 */
	static byte[] triggered;  // 已触发的实体

	/**
	 * This is both the dead zone and the per-call step in followTarget: a target more than 16 px
	 * off its wanted camera position moves the camera 16 px per call.
	 */
	public static int scrollMargin = 16;
	/**
	 * halfScreenWidth and halfScreenHeight are only set in loadMap, so both are 0 before the first
	 * level loads.
	 */
	int halfScreenWidth;
	int halfScreenHeight;

	/**
	 * Stores the screen size in statics shared with the rest of the map code and puts the camera
	 * at the origin.
	 */
	public MapScene(GameMain gamex, int screenWidth, int screenHeight)
	{
		MapScene.screenWidth = screenWidth;
		MapScene.screenHeight = screenHeight;
		setCameraOrigin(0, 0);
		game = gamex;
	}

	public void collectGarbage()
	{
		System.gc();
	}

	/**
	 * Each element of is indexes a LevelTable entry that ValueDecoder resolves to a number, string
	 * or short array, in the fixed order id, title, description, map code, background, music,
	 * requirements.
	 */
	public void loadMapHeader(short[] is)
	{

		// These defaults are set first; requirements is overwritten by the lookup below.
		stageType = 1;
		requirements = new short[]{3};
		requirementNames = new String[]{""};

		levelId = (byte) ValueDecoder.lookupInt(is[0], LevelTable.strings, LevelTable.ints);   // 关卡ID
		title = ValueDecoder.lookupString(is[1], LevelTable.strings);            // 关卡名字
		description = ValueDecoder.lookupString(is[2], LevelTable.strings);    // 关卡描述
		mapCode = ValueDecoder.lookupString(is[3], LevelTable.strings);        // 地图编码
		backgroundIndex = (short) ValueDecoder.lookupInt(is[4], LevelTable.strings, LevelTable.ints);  // 背景地图编号
		musicTrack = (byte) ValueDecoder.lookupInt(is[5], LevelTable.strings, LevelTable.ints);       // 背景音乐
		requirements = ValueDecoder.lookupShorts(is[6], LevelTable.shortArrays);   // 通关需求

		if(requirements == null) // 为空
		{
			enemyHpScale = 1;
		}
		else
		{
			// Example: requirements {3} gives an enemyHpScale of 4.
			enemyHpScale = requirements[0] + 1;
		}

	}

	/**
	 * The steps run in order because each depends on the one before. mapWidth must be set before
	 * loadBackground computes columnsDrawn, buildMapCode must run before loadMapData uses the key,
	 * and loadMapData must fill entities before buildDrawList reads them.
	 */
	public void loadMap(int x)
	{
		levelIndex = x;
		// When the level number is beyond the width table, mapWidth keeps the previous level's
		// value.
		if(levelIndex < spriteWidths.length)
		{
			mapWidth = spriteWidths[levelIndex];  // 地图宽度
		}
		// With hudOffset 0 this gives 296.
		mapHeight = 256 - hudOffset + 40;
		entities = null;  // 地图里的所有实体
		halfScreenWidth = screenWidth / 2;
		// The +20 makes the camera hold its target 20 px below the screen centre; for example, a
		// 320 px screen gives 180.
		halfScreenHeight = screenHeight / 2 + 20;
		loadBackground();
		buildMapCode();
		DebugPanel.logMemory("装饰物", false);
		loadMapData();
		DebugPanel.logMemory("装饰物", true);
		buildDrawList(entities);
		GameMain.setDrawList(drawList);
	}

	/**
	 * A backgroundIndex outside 0..4 is logged and replaced by 0. One extra column covers a
	 * partial last tile: a 480 px map with 200 px tiles draws 480/200+1 = 3 columns.
	 */
	void loadBackground()
	{
		switch(levelIndex)
		{
			default:
				tileImageIndex = backgroundIndex;
				if(tileImageIndex > 4 || tileImageIndex < 0)
				{
					System.out.println("MapBG error!!!!!!!!!!!" + backgroundIndex);
					tileImageIndex = 0;
				}
				SpriteRenderer.loadImagesByName(1, new String[]
						{tileImageIndex + ""});  // 要加载的图像列表
				tileWidth = SpriteRenderer.getImage(1, tileImageIndex).getWidth();
				tileRowHeight = SpriteRenderer.getImage(1, tileImageIndex).getHeight();
				columnsDrawn = mapWidth / tileWidth + 1;
				break;
		}
	}

	/**
	 * Pads the level number to two digits, so 5 gives "05" and 12 gives "12". This replaces the
	 * mapCode read by loadMapHeader.
	 */
	void buildMapCode()
	{
		switch(levelIndex)
		{
			default:
				if(levelIndex > 9)
				{
					mapCode = levelIndex + "";
				}
				else
				{
					mapCode = "0" + levelIndex;
				}
				break;
		}
	}

	/**
	 * Makes two passes over the same matching rule, one to size the array and one to fill it. An
	 * itemTable row matches when its id equals the entity id and its level column is 1 (all
	 * levels) or equals levelIndex. Example: entity id 6 in level 17 matches {6, 17, 8} and gets
	 * draw id 8; in level 5 it matches no row and is left out.
	 */
	void buildDrawList(short list[][])
	{
		drawList = null;
		byte listCount = 0;
		for(int i = 0; i < list.length; i++)
		{
			for(int j = 0; j < itemTable.length; j++)
			{
				if(list[i][0] == itemTable[j][0])
				{
					if(itemTable[j][1] == 1)
					{
						listCount++;
					}
					else if(levelIndex == itemTable[j][1])
					{
						listCount++;
					}
				}
			}
		}
		// The matches plus one reserved row for the hero, and a second reserved row for the
		// teacher.
		drawList = new short[GameMain.hasGoodTeacher ? listCount + 2 : listCount + 1][4];
		// index [0] 绘制编号
		// index [1] x 坐标
		// index [2] y 坐标
		// index [3] 方向

		drawList[0][0] = 0;
		// The hero row uses draw id 0 and the hero start position; its direction stays 0.
		drawList[0][1] = (short) GameMain.heroStartX;
		drawList[0][2] = (short) GameMain.heroStartY;
		if(GameMain.hasGoodTeacher)
		{
			// The teacher uses draw id 14.
			drawList[1][0] = 14;
			drawList[1][1] = (short) GameMain.teacherX;
			drawList[1][2] = (short) GameMain.teacherY;
		}

		// Filling starts after the reserved rows so the indexes agree with the size computed
		// above.
		byte count = GameMain.hasGoodTeacher ? (byte) 2 : (byte) 1;
		for(int i = 0; i < list.length; i++)
		{
			for(int j = 0; j < itemTable.length; j++)
			{
				if(list[i][0] == itemTable[j][0])
				{
					if(itemTable[j][1] == 1)
					{
						drawList[count][0] = itemTable[j][2];
						drawList[count][1] = list[i][1];
						drawList[count][2] = list[i][2];
						drawList[count][3] = list[i][3];
						count++;
					}
					else if(levelIndex == itemTable[j][1])
					{
						drawList[count][0] = itemTable[j][2];
						drawList[count][1] = list[i][1];
						drawList[count][2] = list[i][2];
						drawList[count][3] = list[i][3];
						count++;
					}
				}
			}
		}
	}

	/**
	 * 加入装饰物
	 */
	void loadMapData()
	{
		// Entities are read from /data/deck.pak under mapCode. The fresh triggered array starts at
		// all zeros, so every entity begins untriggered; then their images are loaded.
		entities = null;
		entities = PakLoader.loadShortTable("/data/deck.pak", mapCode);
		triggered = new byte[entities.length];
		collectEntityTypes();
	}

	public void setStatus(String s)
	{
	}

	/**
	 * The entity layer is skipped while GameMain.bgFlashTimer is above 0.
	 */
	public void paintScene(Graphics g)
	{
		paintTiles();
		paintBorders();
		if(GameMain.bgFlashTimer <= 0)
		{
			paintEntities();
		}
	}

	public void paintTiles()
	{
		// Queues a screen-sized rectangle at the camera position before the tiles.
		SpriteRenderer.queueRect(cameraX, cameraY, screenWidth, screenHeight, true, (byte) 0, 0, 0);
		// Tiles are laid side by side at x = i * tileWidth, all in a single row at y = hudOffset.
		for(int i = 0; i < columnsDrawn; i++)
		{
			SpriteRenderer.queueImageSized(
					1,
					tileImageIndex,
					(i * tileWidth),
					hudOffset,
					(byte) 0,
					(byte) 0,
					0);
		}
	}

	// 遮盖地图以外的区域
	public void paintBorders()
	{
		// k and i1 are the margins left when the map is smaller than the screen. Example: a 480 px
		// screen with a 368 px map gives k = 56; the left strip starts at cameraX (-56, from
		// centerCamera) and the right strip at cameraX + 368 + 56.
		int i = mapWidth;
		int l = mapHeight;
		int k = (screenWidth - i) / 2;
		int i1 = (screenHeight - l) / 2;
		if(k > 0)
		{
			SpriteRenderer.queueRect(cameraX, cameraY, k, screenHeight, true, (byte) 0, 0, 1111);
			SpriteRenderer.queueRect(cameraX + i + k, cameraY, k, screenHeight, true, (byte) 0, 0, 1111);
		}
		if(i1 > 0)
		{
			SpriteRenderer.queueRect(cameraX, cameraY, screenWidth, i1, true, (byte) 0, 0, 1111);
			SpriteRenderer.queueRect(cameraX, cameraY + l + i1, screenWidth, i1, true, (byte) 0, 0, 1111);
		}
	}

	/**
	 * Does a linear scan and returns the first row whose id matches, or -1.
	 */
	int findCellIndex(int code)
	{
		for(int i = 0; i < cellTable.length; i++)
		{
			if(cellTable[i][0] == code)
			{
				return i;
			}
		}
		return -1;
	}

	// 画 装饰物
	public void paintEntities()
	{
		// An entity is drawn only when its cell exists, its image type is not -1 and it is not
		// triggered.
		if(entities == null)
		{
			return;
		}
		short entityX;
		short entityY;
		for(int k = 0; k < entities.length; k++)
		{
			short cellId = entities[k][0];
			entityX = entities[k][1];
			entityY = entities[k][2];
			byte facing = (byte) entities[k][3];
			int index = findCellIndex(cellId);
			if(index != -1)
			{
				short offsetX = cellTable[index][3];	// 修正 X
				short offsetY = cellTable[index][4];	// 修正 Y

				short type = cellTable[index][1]; // 根据实体编号，从cell里取出图片类型
				if(type != -1)
				{
					if(triggered[k] != 1)
					{
						short zBand = cellTable[index][2];	// 前后关系

						// Band -1 puts the entity behind at depth 2, band 1 in front at 3000, and
						// band 0 at 1000 + y so lower entities cover higher ones (y 150 gives
						// 1150). Any other band keeps the raw y.
						short zOrder = entityY;
						switch(zBand)
						{
							case -1:
								zOrder = 2;
								break;

							case 1:
								zOrder = 3000;
								break;

							case 0:
								zOrder = (short) (1000 + entityY);
								break;
						}

						switch(type)
						{
							// Types 0 and 1 appear only while eventStates[100] is 1. frameCount %
							// 8 / 2 steps through frames 0..3, changing every 2 ticks, with a 28
							// px frame offset: horizontal in the type 0 strip and vertical in type
							// 1.
							case 0:
								if(ValueDecoder.eventStates[100] == 1)
								{
									SpriteRenderer.queueImageRegion(2,
											type,
											entityX + offsetX, entityY + offsetY,
											(GMIDlet.frameCount % 8 / 2) * 28, 0,
											28, 23,
											(byte) 2,
											facing,
											zOrder);
								}
								break;
							case 1:
								if(ValueDecoder.eventStates[100] == 1)
								{
									SpriteRenderer.queueImageRegion(2,
											type,
											entityX + offsetX, entityY + offsetY,
											0, (GMIDlet.frameCount % 8 / 2) * 28,
											23, 28,
											(byte) 2,
											facing,
											zOrder);
								}
								break;
							// Types 2 to 5 draw image 8 of set 9 beside the entity, plus a 3-frame
							// vertical strip chosen by frameCount % 9 / 3. The frames are 38, 39
							// or 37 px high depending on the type.
							case 2:
								SpriteRenderer.queueImageSized(
										9, 8,
										entityX + offsetX + 22 + 8, entityY + offsetY,
										(byte) 4,
										(byte) 0, zOrder);

								SpriteRenderer.queueImageRegion(2, type,
										entityX + offsetX, entityY + offsetY,
										0, (GMIDlet.frameCount % 9 / 3) * 38,
										60, 38,
										(byte) 2, facing, zOrder);
								break;
							case 3:
								SpriteRenderer.queueImageSized(
										9, 8,
										entityX + offsetX + 19 + 8, entityY + offsetY,
										(byte) 4,
										(byte) 0, zOrder);

								SpriteRenderer.queueImageRegion(2, type,
										entityX + offsetX, entityY + offsetY,
										0, (GMIDlet.frameCount % 9 / 3) * 39,
										60, 39,
										(byte) 2, facing, zOrder);
								break;

							case 4:
							case 5:
								SpriteRenderer.queueImageSized(
										9, 8,
										entityX + offsetX + 19 + 8, entityY + offsetY,
										(byte) 4,
										(byte) 0, zOrder);

								SpriteRenderer.queueImageRegion(2, type,
										entityX + offsetX, entityY + offsetY,
										0, (GMIDlet.frameCount % 9 / 3) * 37,
										60, 37,
										(byte) 2, facing, zOrder);
								break;

							// Type 9 images are loaded but nothing is queued for them.
							case 9:
								break;

							// Type 63 is hidden while game.hasCounterAttack is set, but its
							// shifted position is still reported to the game every frame.
							case 63:
								if(!game.hasCounterAttack)
								{
									SpriteRenderer.queueImageSized(
											2, type,
											entityX + offsetX - 8, entityY + offsetY,
											(byte) 2,
											facing, zOrder);
								}
								game.trackSpecialEntity(entityX + offsetX - 8, entityY + offsetY);

								break;
							default:
								SpriteRenderer.queueImageSized(
										2, type,
										entityX + offsetX, entityY + offsetY,
										(byte) 2,
										facing, zOrder);

								break;
						}


					}
				}
			}
		}


	}

	// 收集实体用到的图片类型，并加载对应图片
	void collectEntityTypes()
	{
		// Gathers each distinct image type other than -1 as a string and loads them into image set
		// 2, which paintEntities draws from. Vector.contains compares with equals, so an equal
		// type string is added only once.
		if(entities == null)
		{
			return;
		}
		Vector vector = new Vector();
		for(int i = 0; i < entities.length; i++)
		{
			int index = findCellIndex(entities[i][0]);
			if(index >= 0)
			{
				String s = cellTable[index][1] + "";
				if(!s.equals("-1") && !vector.contains(s))
				{
					vector.addElement(s);
				}
			}
		}

		String as[] = new String[vector.size()];
		vector.copyInto(as);
		SpriteRenderer.loadImagesByName(2, as);
	}

	//  move camera
	public static void setCameraOrigin(int x, int y)
	{
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Puts the target at the half-screen point, then clamps the camera to the map. Example: a 240
	 * px screen on a 480 px map with x = 460 gives 340, clamped to 240. A map narrower than the
	 * screen gets a fixed negative offset that centres it, such as (368 - 480) / 2 = -56.
	 */
	public void centerCamera(int x, int y)
	{
		cameraX = (short) (x - halfScreenWidth);
		cameraX = (short) Math.max(cameraX, 0);
		if(mapWidth >= screenWidth)
		{
			cameraX = (short) Math.min(cameraX, mapWidth - (screenWidth));
		}
		else
		{
			cameraX = (mapWidth - screenWidth) / 2;
		}
		cameraY = (short) (y - halfScreenHeight);
		cameraY = (short) Math.max(cameraY, 0);
		if(mapHeight >= screenHeight)
		{
			cameraY = (short) Math.min(cameraY, mapHeight - (screenHeight));
		}
		else
		{
			cameraY = (mapHeight - screenHeight) / 2;
		}
	}

	// 摄像机到达目标位置后触发回调
	static boolean pendingTap;

	public void followTarget(int x, int y)
	{
		// Example: with cameraX 0, halfScreenWidth 120 and x = 200, the gap of 80 exceeds 16, so
		// cameraX steps to 16. It only snaps exactly once it is within 16 px.
		if(Math.abs((x - cameraX) - halfScreenWidth) > scrollMargin)
		{
			if(x - cameraX >= halfScreenWidth)
			{
				cameraX += scrollMargin;
			}
			else
			{
				cameraX -= scrollMargin;
			}
		}
		else
		{
			cameraX = (short) (x - halfScreenWidth);
		}

		cameraX = (short) Math.max(cameraX, 0);
		if(mapWidth >= screenWidth)
		{
			cameraX = (short) Math.min(cameraX, mapWidth - (screenWidth));
		}
		else
		{
			cameraX = (mapWidth - screenWidth) / 2;
		}
		if(Math.abs((y - cameraY) - halfScreenHeight) > scrollMargin)
		{
			if(y - cameraY >= halfScreenHeight)
			{
				cameraY += scrollMargin;
			}
			else
			{
				cameraY -= scrollMargin;
			}
		}
		else
		{
			cameraY = (short) (y - halfScreenHeight);
		}

		cameraY = (short) Math.max(cameraY, 0);
		if(mapHeight >= screenHeight)
		{
			cameraY = (short) Math.min(cameraY, mapHeight - (screenHeight));
		}
		else
		{
			cameraY = (mapHeight - screenHeight) / 2;
		}
		// The pending callback fires once, on the first call in which the camera has reached the
		// centred position for this target.
		if(pendingTap && isCameraAt(x, y))
		{
			pendingTap = false;
			fireCallback();
		}
	}

	/**
	 * Recomputes the position centerCamera would give and compares it with the camera. The height
	 * test uses > where centerCamera uses >=, but both give 0 when the map and screen heights are
	 * equal.
	 */
	public boolean isCameraAt(int x, int y)
	{
		int i = (short) (x - halfScreenWidth);
		i = (short) Math.max(i, 0);
		if(mapWidth >= screenWidth)
		{
			i = (short) Math.min(i, mapWidth - (screenWidth));
		}
		else
		{
			i = (short) (mapWidth - screenWidth) / 2;
		}
		int j = (short) (y - halfScreenHeight);
		j = (short) Math.max(j, 0);
		if(mapHeight > screenHeight)
		{
			j = (short) Math.min(j, mapHeight - (screenHeight));
		}
		else
		{
			j = (mapHeight - screenHeight) / 2;
		}
		return cameraX == i && cameraY == j;
	}

	/**
	 * Cleared after firing, so each setCallback produces at most one advance.
	 */
	ScriptRunner callback;
	short callbackId;
	Image image;
	int imageWidth;
	int imageHeight;
	Graphics graphics;

	public void setCallback(ScriptRunner callback, short uniqueId)
	{
		this.callback = callback;
		callbackId = uniqueId;
	}

	/**
	 * Tells the stored ScriptRunner to advance to the saved id, then drops it.
	 */
	public void fireCallback()
	{
		if(callback != null)
		{
			callback.advanceTo(callbackId);
			callback = null;
		}
	}

	// ----------------------------

	public boolean isInsideMap(int x, int y)
	{
		// The walkable band runs vertically from 128 to 40 px above the map bottom; with a map
		// height of 296 that is 128..255.
		return x >= 0 && x < mapWidth && y >= 128 && y < mapHeight - 40;
	}

	public boolean canMoveTo(int x, int y, int WALK_DIR)
	{
		return true;
	}

	/**
	 * Extracts the facing direction (bits 6-7) from an entity property byte.
	 */
	public static int extractFacing(int i)
	{
		// Example: 0xC5 gives 197 >> 6 = 3.
		return i >> 6 & 3;
	}

	/**
	 * Extracts the flag bit from an entity property byte.
	 */
	public static int extractFlag(int i)
	{
		// Example: 0x40 shifted left becomes 0x80, and shifting that right by 7 gives 1.
		return (i << 1) >> 7 & 1;   // extract bit 6: flag
	}

	/**
	 * Extracts the level index from an entity property byte.
	 */
	public static int extractLevel(int i)
	{
		return i & 63;   // extract bits 0-5: level index
	}

	/**
	 * Extracts the item index from an entity property byte.
	 */
	public static int extractIndex(int i)
	{
		return i & 63;   // extract bits 0-5: item index
	}

	static int toUnsigned(byte b)
	{
		// Example: byte -1 becomes 255.
		return b >= 0 ? b : b + 256;
	}

	// 检查主角触碰到的实体；触发后返回实体下标
	public int checkTriggers(int heroX, int heroY)
	{
		// Returns the index of the first touched entity that is not yet triggered, or -1. Ids 0 to
		// 6 and 15 are skipped, and so are entities with no cell or a sensing box of zero width or
		// height.
		if(entities == null)
		{
			return -1;
		}
		for(int i1 = 0; i1 < entities.length; i1++)
		{
			short e1Id = entities[i1][0];
			short e1Y = entities[i1][2];
			if(e1Id <= 6 || e1Id == 15)
			{
				continue;
			}

			int e1CellIndex = findCellIndex(e1Id);
			if(e1CellIndex == -1)
			{
				continue;
			}

			short e1SenseW = cellTable[e1CellIndex][5];
			short e1SenseH = cellTable[e1CellIndex][6];

			if(e1SenseW == 0 || e1SenseH == 0)
			{

				continue;
			}

			// The sensing box starts at the entity's own x and y.
			if(SpriteRenderer.pointInRect(heroX, heroY, entities[i1][1], e1Y, e1SenseW, e1SenseH) && triggered[i1] == 0)
			{
				byte callbackId = -1;
				// If several kindTable rows share the id, the last one wins; with no row the kind
				// stays -1 and falls to default.
				for(int i3 = 0; i3 < kindTable.length; i3++)
				{
					if(e1Id == kindTable[i3][0])
					{
						callbackId = kindTable[i3][1];
					}
				}

				switch(callbackId)
				{
					case TRIGGER_EXIT:
						// While eventStates[100] is not 1, the exit is not marked triggered, so it
						// is tested again on later frames.
						if(ValueDecoder.eventStates[100] == 1)
						{
							System.out.println("进入出入口");

							boolean isShow = false;
							// isShow becomes true when any weapon has more than 10 ammo, or when
							// randomUpTo(100) rolls under 20.
							for(int i = 0; i < PakLoader.weaponAmmo.length; i++)
							{
								if(PakLoader.weaponAmmo[i] > 10)
								{
									isShow = true;
								}
							}
							if(SpriteRenderer.randomUpTo(100) < 20)
							{
								isShow = true;
							}
							// The exit is marked before the branches, so the early returns below
							// also consume it.
							triggered[i1] = 1;
							// While bossHp is above 0 and this count is nonzero, the exit does not
							// advance the stage.
							if(GameMain.bossHp > 0 && SmsPayManager.smsCount[SmsPayManager.findIndexByType(1)] != 0)
							{
								if(SmsPayManager.isQuotaEmpty(5))
								{
									GameUi.startSending(5);
								}
								return -1;
							}

							if(GameMain.bossHp <= 0 && SmsPayManager.smsCount[SmsPayManager.findIndexByType(40)] != 0 && isShow)
							{
								System.out.println("isShow:" + isShow);
								if(SmsPayManager.isQuotaEmpty(1))
								{
									GameUi.startSending(1);
									return -1;
								}
								// To advance, the stage number goes up, the hero's hp minus
								// bonusMaxHp is carried over, screen 1 and stage 6 are set, a
								// reset is flagged and the teleport is applied.
								GameMain.stage++;

								PakLoader.carriedHp = GameMain.npcs[0].hp - PakLoader.bonusMaxHp;
								GameCanvas.setScreen((byte) 1);


								//切换阶段
								GameMain.instance.switchStage((byte) 6);
								GameMain.pendingReset = true;

								ScriptRunner.applyTeleport();
								return -1;
							}

							GameMain.stage++;
							PakLoader.carriedHp = GameMain.npcs[0].hp - PakLoader.bonusMaxHp;
							GameCanvas.setScreen((byte) 1);
							game.switchStage((byte) 6);
							GameMain.pendingReset = true;

							ScriptRunner.applyTeleport();

							// Only this path also moves the camera back to the origin.
							GameMain.view.setCameraOrigin(0, 0);
							return -1;
						}
						else
						{
							return -1;
						}
					case TRIGGER_BATON:
						System.out.println("获得警棍");
						triggered[i1] = 1;
						game.spawnEffect(entities[i1][1], entities[i1][2], 10000, 0);
						// Grants 5 plus slotCounts[7] rounds and clamps to 0..99. Example: 97 + 5
						// + 0 = 102 becomes 99.
						PakLoader.weaponAmmo[3] += 5 + GameUi.slotCounts[7];
						PakLoader.weaponAmmo[3] = (byte) Math.min(99, PakLoader.weaponAmmo[3]);
						PakLoader.weaponAmmo[3] = (byte) Math.max(0, PakLoader.weaponAmmo[3]);
						GameMain.pendingWeapon = 3;
						break;

					case TRIGGER_FIRECRACKER:
						System.out.println("获得爆竹");
						triggered[i1] = 1;
						game.spawnEffect(entities[i1][1], entities[i1][2], 10000, 1);
						PakLoader.weaponAmmo[1] += 5 + GameUi.slotCounts[7];
						PakLoader.weaponAmmo[1] = (byte) Math.min(99, PakLoader.weaponAmmo[1]);
						PakLoader.weaponAmmo[1] = (byte) Math.max(0, PakLoader.weaponAmmo[1]);
						GameMain.pendingWeapon = 1;
						break;

					case TRIGGER_WATER_GUN:
						System.out.println("获得水枪");
						triggered[i1] = 1;
						game.spawnEffect(entities[i1][1], entities[i1][2], 10000, 2);
						PakLoader.weaponAmmo[2] += 5 + GameUi.slotCounts[7];
						PakLoader.weaponAmmo[2] = (byte) Math.min(99, PakLoader.weaponAmmo[2]);
						PakLoader.weaponAmmo[2] = (byte) Math.max(0, PakLoader.weaponAmmo[2]);
						GameMain.pendingWeapon = 2;
						break;

					case TRIGGER_BURGER:
						System.out.println("获得汉堡");
						triggered[i1] = 1;
						//加血
						game.spawnEffect(entities[i1][1], entities[i1][2], 10000, 3);
						// Heals 5 plus slotCounts[9], capped at maxHp + bonusMaxHp.
						int addHp = 5 + GameUi.slotCounts[9];
						GameMain.npcs[0].hp += addHp;
						int maxHp = GameMain.npcs[0].maxHp + PakLoader.bonusMaxHp;
						GameMain.npcs[0].hp = Math.min(GameMain.npcs[0].hp, maxHp);

						if(SmsPayManager.smsCount[SmsPayManager.findIndexByType(43)] != 0 &&
								SmsPayManager.isQuotaEmpty(6))
						{
							GameUi.startSending(6);
						}
						break;

					case TRIGGER_TACK: //遇到图钉
						System.out.println("遇到图钉");

						// Forces hero state -4, costs 1 hp and spawns a random effect from
						// randomInRange(5, 7). It also spawns effect 19 at the hero's centre,
						// using direction 0 when the hero faces 1 and 1 otherwise.
						GameMain.npcs[0].forceState(-4);
						GameMain.npcs[0].hp--;
						triggered[i1] = 1;

						game.spawnEffect(heroX, heroY - 20, 10000, SpriteRenderer.randomInRange(5, 5 + 2));
						EffectSpawner.spawn(GameMain.npcs[0].posX + GameMain.npcs[0].width / 2, GameMain.npcs[0].posY, 19, GameMain.npcs[0].facing == 1 ? 0 : 1, 2000);
						break;
					case TRIGGER_BANANA_PEEL: // 香蕉皮
						System.out.println("遇到香蕉皮");

						// Same as the tack without the hp loss or the extra effect.
						GameMain.npcs[0].forceState(-4);
						triggered[i1] = 1;

						game.spawnEffect(heroX, heroY - 20, 10000, SpriteRenderer.randomInRange(5, 5 + 2));
						break;
					case TRIGGER_HERO_SPAWN: // 主角出生点
						System.out.println("主角出生点");
						triggered[i1] = 1;
						break;
					case TRIGGER_TRASH_CAN: // 垃圾桶
						System.out.println("垃圾桶");
						triggered[i1] = 1;
						game.spawnDrop(heroX, heroY, 2000, 0);
						break;
					default:
						break;
				}

				// Reached for every touched kind except the exit, including unknown kinds.
				return i1;
			}
		}

		return -1;
	}

	public void paintOverlay(Graphics g)
	{
	}

	void resetState()
	{
	}

}
