import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	public static int screenWidth = 320; // 屏幕宽度 记录

	public static int screenHeight = 240; // 屏幕高度 记录

	public static boolean paused = false;

	private boolean soundEnabled; // 游戏是否需要播放音乐

	private static int soundTick = 0;

	private static int selectedIndex = -1;

	private iApp midlet;

	private Thread gameThread;

	static boolean confirmPressed = false;

	static boolean autoPlay2 = false;

	static boolean actionPressed = false;

	static boolean auxPressed = false;

	static boolean dirDownHeld = false;

	static boolean upPressed = false;

	static boolean downPressed = false;

	private static boolean anyKeyPressed = false;

	private static boolean inBossFight = false;

	static boolean dialogOpen = false;

	static boolean debugMode = false;

	private static boolean autoMove = false;

	private int spriteCount;

	private Sprite player; // 玩家对象

	private Sprite[] sprites; // 所有实体

	private static boolean autoBattle = false;

	private static boolean dialogConfirmed = false;

	private int cameraX;

	private int cameraY;

	private int cursorX;

	private int cursorY;

	private int scrollX; // 地图坐标X

	private int scrollY; // 地图坐标Y

	private Image itemImage;

	private int layerCount;

	private Image arrowImage;

	private Image backBuffer;

	private Graphics mainGraphics;

	private Graphics bufferGraphics;

	private int mapCols; // 地图列数

	private int mapRows; // 地图行数

	private int tileWidth; // 地图格子宽度

	private int tileHeight; // 地图格子高度

	private int mp;

	private byte[][][] layerTiles;

	private byte[][][] collisionLayers;

	private int[][] collisionGrid;

	private boolean bossAlive;

	private int chosenSlot;

	private int dashTimer;

	private static Player bgmPlayer;

	/* 上次播放的音乐编号 */
	private static int currentBgm = -1;

	private int levelIndex;

	private boolean dialogActive2;

	private boolean hasAmulet;

	private boolean autoPlay;

	private int stepCount;

	public int currentMap;

	private boolean handleEntityContact() {
		// The player's box is shifted one step in its facing direction: 0 up, 1 down, 2 left, 3
		// right. Any other value tests the current box.
		int touchX = player.posX - (player.width >> 1);
		int touchY = player.posY - (player.height >> 1);
		switch (player.direction) {
		case 0:
			touchY -= player.speedY;
			break;

		case 1:
			touchY += player.speedY;
			break;

		case 2:
			touchX -= player.speedX;
			break;

		case 3:
			touchX += player.speedX;
			break;
		}
		boolean touchFree = true;
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] == null || !sprites[i].active
					|| !isOnScreen(sprites[i]) || sprites[i].type == 88
					|| sprites[i].type == 1 || sprites[i].type == 3
					|| sprites[i].type == 4 || sprites[i].type == 2) {
				continue;
			}
			// Sprites 20 or more tiles away on either axis, and the player itself, are skipped.
			int dx = Math.abs(sprites[i].posX - player.posX) / tileWidth;
			int dy = Math.abs(sprites[i].posY - player.posY) / tileHeight;
			if (sprites[i].id == player.id || dx >= 20 || dy >= 20) {
				continue;
			}
			if (sprites[i].intersects(touchX, touchY, player)) {
				touchFree = false;
			}
			// The first overlapping sprite ends the scan with false. Its contact fields are set
			// only for the listed types; other types just block. Non-overlapping sprites checked
			// before it clear the player's contact fields.
			if (!touchFree) {
				if (sprites[i].type == 65) {
					player.touching = true;
					player.contactType = sprites[i].type;
					// For type 65 the value is the sprite's array index, and its levelIndex is
					// copied.
					player.contactValue = i;
					levelIndex = sprites[i].levelIndex;
					sprites[i].touching = true;
					sprites[i].setState(3);
				} else if (sprites[i].type == 51 || sprites[i].type == 50
						|| sprites[i].type == 49) {
					player.touching = true;
					player.contactType = sprites[i].type;
					// Types 49, 50 and 51 give 0, 1 and 2.
					player.contactValue = sprites[i].type - 49;
					sprites[i].touching = true;
					sprites[i].setState(3);
				} else if (sprites[i].type == 53) {
					player.touching = true;
					player.contactType = sprites[i].type;
					player.contactValue = 0;
					sprites[i].touching = true;
					sprites[i].setState(3);
				} else if (sprites[i].type != 63 && sprites[i].type != 64
						&& sprites[i].type != 56 && sprites[i].type != 1
						&& sprites[i].type != 3 && sprites[i].type != 4
						&& sprites[i].type != 2 && sprites[i].type >= 1
						&& sprites[i].type <= 54) {
					player.touching = true;
					player.contactType = sprites[i].type;
					sprites[i].touching = true;
					sprites[i].setState(3);
				}
				return false;
			} else {
				player.touching = false;
				sprites[i].touching = false;
				player.contactValue = 0;
				player.contactType = 0;
			}
		}

		return true;
	}

	private boolean canSpriteMove(Sprite sprite) {
		int x = sprite.posX - (sprite.width >> 1);
		int y = sprite.posY - (sprite.height >> 1);
		int w = sprite.width;
		int h = sprite.height;
		switch (sprite.direction) {
		case 0:
			y -= sprite.speedY;
			break;

		case 1:
			y += sprite.speedY;
			break;

		case 2:
			x -= sprite.speedX;
			break;

		case 3:
			x += sprite.speedX;
			break;

		default:
			break;
		}
		// A box that reaches the right or bottom map edge exactly is rejected, since its far side
		// would index one tile past the map.
		if (x < 0 || y < 0 || x + w >= mapCols * tileWidth
				|| y + h >= mapRows * tileHeight) {
			return false;
		}
		// Nine probes: the four corners, the four edge midpoints and the centre of the moved box.
		// Any blocked or off-map tile stops the move.
		if (!isTileFree((x + (w >> 1)) / tileWidth, y / tileHeight)) {
			return false;
		}
		if (!isTileFree((x + (w >> 1)) / tileWidth, (y + h) / tileHeight)) {
			return false;
		}
		if (!isTileFree(x / tileWidth, (y + (h >> 1)) / tileHeight)) {
			return false;
		}
		if (!isTileFree((x + w) / tileWidth, (y + (h >> 1)) / tileHeight)) {
			return false;
		}
		if (!isTileFree(x / tileWidth, y / tileHeight)) {
			return false;
		}
		if (!isTileFree((x + w) / tileWidth, y / tileHeight)) {
			return false;
		}
		if (!isTileFree((x + w) / tileWidth, (y + h) / tileHeight)) {
			return false;
		}
		if (!isTileFree(x / tileWidth, (y + h) / tileHeight)) {
			return false;
		}
		if (!isTileFree((x + (w >> 1)) / tileWidth, (y + (h >> 1)) / tileHeight)) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isOnScreen(Sprite sprite) {
		if (sprite == null) {
			return false;
		}
		// Scroll offsets are 0 or negative, so -scrollX is the map x at the left screen edge. A
		// one-frame margin keeps sprites just outside the view counted as visible.
		if (sprite.posX + sprite.frameWidth / 2 <= -scrollX - sprite.frameWidth
				|| sprite.posY + sprite.height / 2 <= -scrollY
				|| sprite.posX - sprite.frameWidth / 2 >= (-scrollX + screenWidth)
						+ sprite.frameWidth
				|| sprite.posY - sprite.height / 2 >= (-scrollY + screenHeight)
						+ sprite.frameHeight) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isTileFree(int col, int row) {
		// Cells outside the map and cells holding 0 both count as blocked.
		if (col < 0 || col >= mapCols || row < 0 || row >= mapRows) {
			return false;
		}
		if (collisionGrid[col][row] == 0 || collisionGrid[col][row] == 0) {
			return false;
		} else {
			return true;
		}
	}

	private void scrollCameraTo(int toX, int toY) {
		scrollY = 0;
		scrollX = 0;
		player.posX = 0;
		player.posY = 0;
		player.screenX = 0;
		player.screenY = 0;
		bossAlive = true;
		// Rebuilds the view from the map origin by replaying walk steps right, then down. This
		// takes ceil(toX / speedX) steps, e.g. 100 / 8 gives 13, and it ends only for positive
		// speeds.
		for (int currentX = 0; currentX < toX; currentX += player.speedX) {
			panCameraByStep(3);
		}

		for (int currentY = 0; currentY < toY; currentY += player.speedY) {
			panCameraByStep(1);
		}

		paused = false;
		player.direction = 1;
		if (autoPlay) {
			stepCount++;
		}
	}

	/**
	 * Restarts the view from the origin and centres it on the first sprite of this type, or on (0,
	 * 0) if there is none.
	 */
	private void centerOnEntityType(int entityType) {
		int targetX = 0;
		int targetY = 0;
		scrollY = 0;
		scrollX = 0;
		player.posX = 0;
		player.posY = 0;
		player.screenX = 0;
		player.screenY = 0;
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].type == entityType) {
				targetX = sprites[i].posX;
				targetY = sprites[i].posY;
				break;
			}
		}

		centerCameraOn(targetX, targetY);
		paused = false;
		player.direction = 1;
	}

	/**
	 * Like centerOnEntityType, but also sets bossAlive and counts a step during autoPlay.
	 */
	private void resetToEntityType(int entityType) {
		int targetX = 0;
		int targetY = 0;
		scrollY = 0;
		scrollX = 0;
		player.posX = 0;
		player.posY = 0;
		player.screenX = 0;
		player.screenY = 0;
		bossAlive = true;
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].type == entityType) {
				targetX = sprites[i].posX;
				targetY = sprites[i].posY;
				break;
			}
		}

		centerCameraOn(targetX, targetY);
		paused = false;
		player.direction = 1;
		if (autoPlay) {
			stepCount++;
		}
	}

	private void panCamera(int direction) {
		if (isCameraEdgeReached(direction)) {
			// Scrolls one pixel per call; panCameraByStep scrolls by the player's speed.
			if (clampScroll(direction, 1, 1)) {
				player.stepInPlace(direction);
			} else {
				player.stepWithin(direction, 0, 0, screenWidth, screenHeight);
			}
		} else {
			player.stepWithin(direction, 0, 0, screenWidth, screenHeight);
		}
	}

	private void panCameraByStep(int direction) {
		if (isCameraEdgeReached(direction)) {
			if (clampScroll(direction, player.speedX, player.speedY)) {
				player.walkInPlace(direction);
			} else {
				player.walkWithin(direction, 0, 0, screenWidth, screenHeight);
			}
		} else {
			player.walkWithin(direction, 0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * True when the player has reached the screen centre in the travel direction, so the map
	 * should scroll instead of the player. Unknown directions give true.
	 */
	private boolean isCameraEdgeReached(int direction) {
		int playerX = player.screenX;
		// The vertical centre test uses a point 30 pixels above the player's screen y.
		int playerY = player.screenY - 30;
		int halfW = screenWidth / 2;
		int halfH = screenHeight / 2;
		if (direction == 3) {
			if (playerX < halfW) {
				return false;
			} else {
				return true;
			}
		}
		if (direction == 2) {
			if (playerX > halfW) {
				return false;
			} else {
				return true;
			}
		}
		if (direction == 1) {
			if (playerY < halfH) {
				return false;
			} else {
				return true;
			}
		}
		if (direction == 0) {
			if (playerY > halfH) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * scrollX stays in [screenWidth - mapCols * tileWidth, 0]; 40 columns of 16 on a 320 screen
	 * give [-320, 0]. Returns true when the map scrolled, and false at the map edge so the caller
	 * moves the player on screen instead.
	 */
	private boolean clampScroll(int direction, int stepX, int stepY) {
		switch (direction) {
		case 0:
			if (scrollY < 0) {
				scrollY += stepY;
				if (scrollY > 0) {
					scrollY = 0;
				}
				return true;
			} else {
				return false;
			}

		case 1:
			if (scrollY > screenHeight - mapRows * tileHeight) {
				scrollY -= stepY;
				if (scrollY < screenHeight - mapRows * tileHeight) {
					scrollY = screenHeight - mapRows * tileHeight;
				}
				return true;
			} else {
				return false;
			}

		case 2:
			if (scrollX < 0) {
				scrollX += stepX;
				if (scrollX > 0) {
					scrollX = 0;
				}
				return true;
			} else {
				return false;
			}

		case 3:
			if (scrollX > screenWidth - mapCols * tileWidth) {
				scrollX -= stepX;
				if (scrollX < screenWidth - mapCols * tileWidth) {
					scrollX = screenWidth - mapCols * tileWidth;
				}
				return true;
			} else {
				return false;
			}
		}
		// Unknown directions report a scroll without changing anything.
		return true;
	}

	private void loadMap(String path1) { // 这个函数是地图加载函数

		bossAlive = true;
		mp = 0;
		try {
			StringBuffer mapData = new StringBuffer();
			byte data[] = new byte[1]; // 用于暂时存储读到的数据
			String layerNames[] = new String[6]; // 地图层的名称数组
			boolean isLayerNameSection = false; // 判断当前是不是在读层的名称
			InputStream is = getClass().getResourceAsStream(path1); // 获取InputStream对象
			int availableSize = is.available(); // 获取地图的大小
			// In the header, '$' starts a layer name, '#' ends and stores it, and '^' ends the
			// header. Scanning stops after half the available bytes even without '^'. At most six
			// names fit.
			for (int i = 0; i < availableSize / 2; i++) { // 读入地图层的名称
				is.read(data); // 读地图文件
				if (new String(data).equals("^")) { // 判断层名称部分是否读完
					break;
				} else if (new String(data).equals("#")) { // 判断当前层名称是否结束
					isLayerNameSection = false; // 停止读层名称
					layerNames[mp++] = mapData.toString(); // 当前读的数据添加到层名集合
					mapData = new StringBuffer(); // 清空数据
				}
				if (isLayerNameSection) { // 如果为true,则读层的名称
					mapData.append(new String(data));
				}
				if (new String(data).equals("$")) { // 判断层名称是否开始
					isLayerNameSection = true; // 开始读层名称数据
					mapData = new StringBuffer(); // 清空数据
				}
			}

			// At least two layer names must be read; with fewer, mp - 1 is negative, the exception
			// lands in the catch below and the earlier map arrays stay in place.
			String layerNames_Resize[] = new String[mp - 1];
			for (int i = 0; i < layerNames_Resize.length; i++) {
				layerNames_Resize[i] = layerNames[i];
			}

			// Each of these is a single unsigned byte, so columns, rows and tile sizes fall in
			// 0..255.
			mapCols = is.read(); // 读地图格子的列数
			mapRows = is.read(); // 读地图格子的行数
			tileWidth = is.read(); // 每个格子的宽度
			tileHeight = is.read(); // 每个格子的高度
			// After the header come mp layers of mapCols * mapRows bytes, then mp - 1 more; the
			// last layer of the first group becomes collisionGrid.
			byte[][] dataLayers = new byte[mp][mapCols * mapRows]; // 定义地图层数数组
			for (int i = 0; i < dataLayers.length; i++) // 将数据读进去
			{
				is.read(dataLayers[i]);
			}
			byte[][] dataLayers_2 = new byte[mp - 1][mapCols * mapRows]; // 定义地图层数数组
			for (int i = 0; i < dataLayers_2.length; i++) // 将数据读进去
			{
				is.read(dataLayers_2[i]);
			}
			is.close(); // 把InputStream关闭
			layerTiles = new byte[mp - 1][mapCols][mapRows]; // 设置每层的格子个数
			collisionLayers = new byte[mp - 1][mapCols][mapRows]; // 设置每层的格子个数
			collisionGrid = new int[mapCols][mapRows]; // 设置每层的格子个数
			for (int a = 0; a < layerTiles.length; a++) {
				int count = 0; // 初始化计算器
				for (int j = 0; j < mapRows; j++) {
					for (int i = 0; i < mapCols; i++) {
						// Bytes are stored row by row, so cell (col, row) comes from index row *
						// mapCols + col; with 20 columns, cell (3, 2) reads index 43.
						layerTiles[a][i][j] = dataLayers[a][count++];
					}
				}
			}

			for (int a = 0; a < collisionLayers.length; a++) {
				int count = 0; // 初始化计算器
				for (int j = 0; j < mapRows; j++) {
					for (int i = 0; i < mapCols; i++) {
						collisionLayers[a][i][j] = dataLayers_2[a][count++];
					}
				}
			}

			int count0 = 0; // 初始化计算器
			for (int j = 0; j < mapRows; j++) {
				for (int i = 0; i < mapCols; i++) {
					collisionGrid[i][j] = dataLayers[mp - 1][count0++];
				}
			}
			scrollX = 0; // 设置X坐标
			scrollY = 0; // 设置Y坐标

			// Visible tiles across, plus one for a partly shown tile: 320 / 16 = 20 gives 21. When
			// a tile is wider than the screen it stays 0.
			if (screenWidth / tileWidth == 0) { // 求显示格子的数目（宽）
				chosenSlot = screenWidth / tileWidth;
			} else {
				chosenSlot = screenWidth / tileWidth + 1;
			}
			if (screenHeight / tileHeight == 0) { // 求显示格子的数目（高）
				dashTimer = screenHeight / tileHeight;
			} else {
				dashTimer = screenHeight / tileHeight + 1;
			}
			// Created only on the first load and sized in 16-pixel cells, so later maps reuse this
			// size whatever their tile size.
			if (arrowImage == null) { // 如果为空
				arrowImage = Image.createImage((chosenSlot + 1) << 4,
						(dashTimer + 1) << 4);
			}

			if (backBuffer == null) { // 如果为空
				backBuffer = Image.createImage((chosenSlot + 1) << 4,
						tileHeight);
			}
			mainGraphics = arrowImage.getGraphics(); // 从图片中获取graphics对象
			bufferGraphics = backBuffer.getGraphics(); // 从图片中获取graphics对象
			layerNames = layerNames_Resize;
			GameCanvas thiz = this;
			thiz.unloadMap();
			thiz.layerCount = layerNames.length;
			// Only the first layer name is loaded as an image.
			thiz.itemImage = ImageLoader.loadImage("/map/" + layerNames[0] + ".png");
			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unloadMap() {
		itemImage = null;
		layerCount = 0;
		System.gc();
	}

	public final void keyPressed(int keyCode) {
		// While autoBattle is set, only the action keys are handled. They clear it and turn music
		// on only if dialogConfirmed was set.
		if (autoBattle) {
			if (keyCode == 103 || keyCode == -5) {
				autoBattle = false;
				if (dialogConfirmed) {
					soundEnabled = true;
					dialogConfirmed = false;
				} else {
					soundEnabled = false;
				}
			}
		} else if (!paused) {
			// Keys are ignored while paused. Each flag stays set until the matching release.
			anyKeyPressed = true;
			switch (keyCode) {
			default:
				break;

			case -21:
			case -6:
			case 21:
				confirmPressed = true;
				break;

			case -5:
			case 103:
				actionPressed = true;
				break;

			case -2:
			case 98:
				// Direction keys are ignored during autoPlay, hasAmulet or dialogActive2 unless
				// selectedIndex is 17.
				if (autoPlay || hasAmulet || dialogActive2) {
					if (selectedIndex != 17) {
						break;
					}
				}
				dirDownHeld = true;
				break;

			case -4:
			case 104:
				if (autoPlay || hasAmulet || dialogActive2) {
					if (selectedIndex != 17) {
						break;
					}
				}
				downPressed = true;
				break;

			case -3:
			case 102:
				if (autoPlay || hasAmulet || dialogActive2) {
					if (selectedIndex != 17) {
						break;
					}
				}
				upPressed = true;
				break;

			case -1:
			case 116:
				if (autoPlay || hasAmulet || dialogActive2) {
					if (selectedIndex != 17) {
						break;
					}
				}
				auxPressed = true;
				break;

			case 110:
				autoMove = true;
				break;

			case 117:
				break;

			case 114:
				dialogOpen = true;
				break;

			case 118:
				break;

			case 109:
				inBossFight = true;
				break;

			case 106:
				break;

			case -22:
			case -11:
			case -7:
			case 22:
				autoPlay2 = true;
				break;

			case 121:
				debugMode = true;
				break;
			}
		}
	}

	public final void keyReleased(int keyCode) {
		// Releases are handled even while paused or in autoBattle, so held flags always clear.
		anyKeyPressed = false;
		switch (keyCode) {
		default:
			break;

		case -21:
		case -6:
		case 21:
			confirmPressed = false;
			break;

		case -5:
		case 103:
			actionPressed = false;
			break;

		case -4:
		case 104:
			downPressed = false;
			break;

		case -1:
		case 116:
			auxPressed = false;
			break;

		case 114:
			dialogOpen = false;
			break;

		case 117:
			break;

		case 110:
			// Falls through to 118, which only breaks.
			autoMove = false;

		case 118:
			break;

		case 102:
		case -3:
			upPressed = false;
			break;

		case -22:
		case -11:
		case -7:
		case 22:
			autoPlay2 = false;
			break;

		case 121:
			debugMode = false;
			break;

		case 109:
			inBossFight = false;
			break;

		case 106:
			break;

		case -2:
		case 98:
			dirDownHeld = false;
			break;
		}
	}

	public static void playClickSound() {
		// Clears every key flag, so a key that is still held must be pressed again to register.
		confirmPressed = false;
		autoPlay2 = false;
		actionPressed = false;
		auxPressed = false;
		dirDownHeld = false;
		upPressed = false;
		downPressed = false;
		anyKeyPressed = false;
		inBossFight = false;
		dialogOpen = false;
		debugMode = false;
		autoMove = false;
	}

	private void playMusic(int musicId) {
		if (soundEnabled) {
			try {
				// Id 111 stops the current music and forgets its id.
				if (musicId == 111 && GameCanvas.bgmPlayer != null) {
					// 400 and 300 are the MMAPI Player STARTED and PREFETCHED states.
					if (GameCanvas.bgmPlayer.getState() == 400) {
						GameCanvas.bgmPlayer.stop();
						GameCanvas.bgmPlayer.close();
					}
					if (GameCanvas.bgmPlayer.getState() == 300) {
						GameCanvas.bgmPlayer.deallocate();
					}// 终止播放音乐并且不保留播放资源
					GameCanvas.currentBgm = -1;
					return;
				}
			} catch (Exception ex) {
				System.out.println("e");
				ex.printStackTrace();
			}
			// Asking again for the id that is playing keeps it running without restarting.
			if (GameCanvas.currentBgm == musicId) {
				return;
			}
			try {
				if (GameCanvas.bgmPlayer != null
						&& GameCanvas.currentBgm != -1) {
					if (GameCanvas.bgmPlayer.getState() == 400) {
						GameCanvas.bgmPlayer.stop();
						GameCanvas.bgmPlayer.close();
					}
					if (GameCanvas.bgmPlayer.getState() == 300) {
						GameCanvas.bgmPlayer.deallocate();
						GameCanvas.bgmPlayer.close();
					}
				}
				switch (musicId) {

				default:
					break;

				case 0:
					GameCanvas.bgmPlayer = Manager.createPlayer(getClass()
							.getResourceAsStream("/music/menu.mid"),
							"audio/midi");
					break;

				case 2:
					GameCanvas.bgmPlayer = Manager.createPlayer(getClass()
							.getResourceAsStream("/music/battle.mid"),
							"audio/midi");
					break;

				case 1:
					// Id 1 picks one of three tracks based on currentMap.
					if (currentMap == 1 || currentMap == 5 || currentMap == 34
							|| currentMap == 59 || currentMap == 61
							|| currentMap == 62 || currentMap == 63) {
						GameCanvas.bgmPlayer = Manager.createPlayer(getClass()
								.getResourceAsStream("/music/beizhuang.mid"),
								"audio/midi");
					} else if (currentMap == 6 || currentMap == 7
							|| currentMap == 24 || currentMap == 44
							|| currentMap == 45 || currentMap == 60) {
						GameCanvas.bgmPlayer = Manager.createPlayer(getClass()
								.getResourceAsStream("/music/beishang.mid"),
								"audio/midi");
					} else {
						GameCanvas.bgmPlayer = Manager.createPlayer(getClass()
								.getResourceAsStream("/music/game.mid"),
								"audio/midi");
					}
					break;
				}
				if (GameCanvas.bgmPlayer != null) {
					GameCanvas.bgmPlayer.realize();
					GameCanvas.bgmPlayer.prefetch();
					// -1 loops until stopped.
					GameCanvas.bgmPlayer.setLoopCount(-1);
					GameCanvas.bgmPlayer.start();
				}
				GameCanvas.currentBgm = musicId;
			} catch (Exception ex) {
				System.out.println("playSound  方法异常      " + ex);
				ex.printStackTrace();
				// After a failure the id is forgotten, so the next request tries again.
				GameCanvas.currentBgm = -1;
			}
		} else {
			try {
				if (GameCanvas.bgmPlayer != null) {
					if (GameCanvas.bgmPlayer.getState() == 400) {
						GameCanvas.bgmPlayer.stop();
						GameCanvas.bgmPlayer.close();
					}
					if (GameCanvas.bgmPlayer.getState() == 300) {
						GameCanvas.bgmPlayer.deallocate();
					}// 终止播放音乐并且不保留播放资源
					// With sound off, the player is released and dropped.
					GameCanvas.currentBgm = -1;
					GameCanvas.bgmPlayer = null;
				}
			} catch (Exception ex) {
				System.out.println("@@eee2@@");
				ex.printStackTrace();
			}
		}
	}
}
