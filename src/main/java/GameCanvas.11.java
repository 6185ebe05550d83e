import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static int screenHeight = 240;

	public static boolean paused = false;
	private String[] creditsText = null;
	public int mapId;
	private static int frameCounter2 = 0;

	// Game message system
	private String[] messages;            // Message lines
	private int messageIdx;// Current display line
	private static int selectedIndex = -1;                 // 选中的槽位

	private Thread gameThread;       // 主线程
	static boolean confirmPressed = false;       // 确定键
	static boolean auxPressed = false;
	static boolean dirDownHeld = false;    // 下箭头键（方向键下）
	static boolean upPressed = false;       // 上箭头键（方向键上）
	static boolean downPressed = false;
	static boolean debugMode = false;
	private Sprite player;
	private Sprite[] sprites;
	// 全局效果数组
	private Effect[] effects;

	// 全局物品数组
	private Item[] items;
	public static Font font;
	static int difficulty = 0;
	int credits;
	private int curDirection;
	private boolean canSave;
	private boolean isAttacking;
	private boolean isDead2;
	private boolean gameStarted;
	GameData gameData;
	boolean[] visited;
	private boolean[][] collisionMap; // 碰撞图
	int coins;
	public int currentMap; // Current map id
	private int battleStep; // Current battle step
	private int[][] actorState;

	/**
	 * Load saved game data from RecordStore
	 */
	private void loadGame() {
		try {
			RecordStore store;
			// The record layout read here must match initPlayer field for field and in the same
			// order, since there are no tags. A length, count or type change on one side shifts
			// every later value. The save is always record 1.
			if ((store = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
				// Read serialized data
				ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream dataStream = new DataInputStream(byteStream);

				this.gameData.stageFlags = new int[dataStream.readInt()];
				for (int i = 0; i < this.gameData.stageFlags.length; i++) {
					this.gameData.stageFlags[i] = dataStream.readInt();
				}

				this.gameData.itemFlags = new int[dataStream.readInt()];
				for (int i = 0; i < this.gameData.itemFlags.length; i++) {
					this.gameData.itemFlags[i] = dataStream.readInt();
				}

				// partyStats is read as exactly three ints with no length prefix, because
				// initPlayer writes the values without their count. The array saved must therefore
				// always hold three entries.
				gameData.partyStats = new int[3];
				for (int i = 0; i < gameData.partyStats.length; i++) {
					gameData.partyStats[i] = dataStream.readInt();
				}
				// 任务状态
				this.gameData.taskStates = new int[dataStream.readInt()][];
				for (int i = 0; i < this.gameData.taskStates.length; i++) {
					this.gameData.taskStates[i] = new int[dataStream.readInt()];
					for (int j = 0; j < this.gameData.taskStates[i].length; j++) {
						this.gameData.taskStates[i][j] = dataStream.readInt();
					}
				}
				// 事件状态
				this.gameData.eventStates = new int[dataStream.readInt()][];
				for (int i = 0; i < this.gameData.eventStates.length; i++) {
					this.gameData.eventStates[i] = new int[dataStream.readInt()];
					for (int j = 0; j < this.gameData.eventStates[i].length; j++) {
						this.gameData.eventStates[i][j] = dataStream.readInt();
					}
				}
				isAttacking = dataStream.readBoolean();
				isDead2 = dataStream.readBoolean();
				// 路线调度状态
				if (!isAttacking) {
					this.gameData.progress.taskRoutes = new int[dataStream.readInt()][];
					for (int i = 0; i < this.gameData.progress.taskRoutes.length; i++) {
						this.gameData.progress.taskRoutes[i] = new int[dataStream.readInt()];
						for (int j = 0; j < this.gameData.progress.taskRoutes[i].length; j++) {
							this.gameData.progress.taskRoutes[i][j] = dataStream.readInt();
						}
					}
				}
				if (!isDead2){
					this.gameData.progress.eventRoutes = new int[dataStream.readInt()][];
					for (int i = 0; i < this.gameData.progress.eventRoutes.length; i++) {
						this.gameData.progress.eventRoutes[i] = new int[dataStream.readInt()];
						for (int j = 0; j < this.gameData.progress.eventRoutes[i].length; j++) {
							this.gameData.progress.eventRoutes[i][j] = dataStream.readInt();
						}
					}
				}
				// Restore state
				this.collisionMap = new boolean[61][5];
				for (int i = 0; i < this.collisionMap.length; i++) {
					for (int j = 0; j < this.collisionMap[i].length; j++) {
						this.collisionMap[i][j] = dataStream.readBoolean();
					}
				}
				mapId = dataStream.readInt(); // 当前位置地图id
				gameData.level = dataStream.readInt(); // 级别
				gameData.exp = dataStream.readInt(); // 经验值
				gameData.hp = dataStream.readInt();
				gameData.mp = dataStream.readInt();
				gameData.weaponId = dataStream.readInt();
				gameData.armorId = dataStream.readInt();
				currentMap = dataStream.readInt();
				canSave = dataStream.readBoolean();
				// The loop runs over the existing actorState array, so its shape must be the same
				// when loading as it was when saving.
				for (int i = 0; i < actorState.length; i++) {
					for (int j = 0; j < actorState[i].length; j++) {
						actorState[i][j] = dataStream.readInt();
					}
				}
				gameData.sceneId = dataStream.readInt();
				difficulty = dataStream.readInt();
				// Player progress
				for (int i = 0; i < 4; i++) {
					gameData.progress.routeIndex[i] = dataStream.readInt();
					visited[i] = dataStream.readBoolean();
				}
				gameData.progress.routeStep = dataStream.readInt();
				gameData.progress.routeDone = dataStream.readBoolean();
				this.credits = dataStream.readInt();
				this.coins = dataStream.readInt();
				dataStream.close();
				byteStream.close();
			}
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reset game state to defaults
	 */
	private void clearMenu() {
		this.curDirection = 1;
		this.currentMap = 0; // 当前地图
		this.battleStep = 0;
		this.mapId = 0; // 当前位置地图id
		// 碰撞地图
		this.collisionMap = new boolean[61][5];
		for (int i = 0; i < collisionMap.length; i++) {
			for (int j = 0; j < collisionMap[i].length; j++) {
				collisionMap[i][j] = false;
			}
		}
		// This replaces gameData with a new instance. Anything still holding the previous instance
		// keeps its old values.
		this.gameData = new GameData();
		System.gc(); // 提醒垃圾回收
	}

	/**
	 * 更新存档数据
	 */
	private void initPlayer() {
		try {
			// savePlayerPos runs before any field is written, so its effects are included in this
			// snapshot.
			this.savePlayerPos();
			// These flags are written before the route data so the loader knows whether each route
			// block is present.
			if (gameData.progress.taskRoutes == null) {
				isAttacking = true;
			} else {
				isAttacking = false;
			}
			if (gameData.progress.eventRoutes == null) {
				isDead2 = true;
			} else {
				isDead2 = false;
			}
			// Update save record
			RecordStore store = RecordStore.openRecordStore("wwtw", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);

			dataStream.writeInt(this.gameData.stageFlags.length);
			for (int i = 0; i < this.gameData.stageFlags.length; i++) {
				dataStream.writeInt(this.gameData.stageFlags[i]);
			}

			dataStream.writeInt(this.gameData.itemFlags.length);
			for (int i = 0; i < this.gameData.itemFlags.length; i++) {
				dataStream.writeInt(this.gameData.itemFlags[i]);
			}

			for (int i = 0; i < gameData.partyStats.length; i++) {
				dataStream.writeInt(gameData.partyStats[i]);
			}
			// 任务状态
			dataStream.writeInt(this.gameData.taskStates.length);
			for(int i = 0;i<this.gameData.taskStates.length;i++){
				dataStream.writeInt(this.gameData.taskStates[i].length);
				for(int j = 0;j<this.gameData.taskStates[i].length;j++){
					dataStream.writeInt(this.gameData.taskStates[i][j]);
				}
			}
			// 事件状态
			dataStream.writeInt(this.gameData.eventStates.length);
			for(int i = 0;i<this.gameData.eventStates.length;i++){
				dataStream.writeInt(this.gameData.eventStates[i].length);
				for(int j = 0;j<this.gameData.eventStates[i].length;j++){
					dataStream.writeInt(this.gameData.eventStates[i][j]);
				}
			}
			dataStream.writeBoolean(isAttacking);
			dataStream.writeBoolean(isDead2);
			// 路线调度状态
			if (!isAttacking){
				dataStream.writeInt(this.gameData.progress.taskRoutes.length);
				for(int i = 0;i<this.gameData.progress.taskRoutes.length;i++){
					dataStream.writeInt(this.gameData.progress.taskRoutes[i].length);
					for(int j = 0;j<this.gameData.progress.taskRoutes[i].length;j++){
						dataStream.writeInt(this.gameData.progress.taskRoutes[i][j]);
					}
				}
			}

			if (!isDead2){
				dataStream.writeInt(this.gameData.progress.eventRoutes.length);
				for(int i = 0;i<this.gameData.progress.eventRoutes.length;i++){
					dataStream.writeInt(this.gameData.progress.eventRoutes[i].length);
					for(int j = 0;j<this.gameData.progress.eventRoutes[i].length;j++){
						dataStream.writeInt(this.gameData.progress.eventRoutes[i][j]);
					}
				}
			}

			// Write serialized state
			for (int i = 0; i < this.collisionMap.length; i++) {
				for (int j = 0; j < this.collisionMap[i].length; j++) {
					dataStream.writeBoolean(this.collisionMap[i][j]);
				}
			}
			dataStream.writeInt(mapId);
			dataStream.writeInt(this.gameData.level);
			dataStream.writeInt(this.gameData.exp);
			dataStream.writeInt(this.gameData.hp);
			dataStream.writeInt(this.gameData.mp);
			dataStream.writeInt(this.gameData.weaponId);
			dataStream.writeInt(this.gameData.armorId);
			dataStream.writeInt(currentMap);
			dataStream.writeBoolean(canSave);
			for (int i = 0; i < this.actorState.length; i++) {
				for (int j = 0; j < this.actorState[i].length; j++) {
					dataStream.writeInt(this.actorState[i][j]);
				}
			}
			dataStream.writeInt(gameData.sceneId);
			dataStream.writeInt(difficulty);
			// Player progress
			for (int i = 0; i < 4; i++) {
				dataStream.writeInt(gameData.progress.routeIndex[i]);
				dataStream.writeBoolean(visited[i]);
			}
			dataStream.writeInt(gameData.progress.routeStep);
			dataStream.writeBoolean(gameData.progress.routeDone);
			dataStream.writeInt(this.credits);
			dataStream.writeInt(this.coins);

			byte[] bytes = byteStream.toByteArray();
			// RMS record ids start at 1, so the first addRecord in a new store creates record 1.
			// That is the id loadGame reads and setRecord overwrites.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}

			dataStream.close();
			byteStream.close();
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * 判断是否存在存档记录
	 */
	private void hasSaveRecord() {
		try {
			RecordStore store;
			// The store is opened with create set to true, so this check also creates an empty
			// store. If opening fails, gameStarted keeps its previous value.
			if ((store = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
				this.gameStarted = true;
			} else {
				this.gameStarted = false;
			}
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Draws the first `index` characters in white; a character preceded by '@' is overdrawn in `color`.
	private static void drawMarkedText(Graphics g, String text, int x, int y, int anchor, int color, int index) {
		if (index < 0) {
			index = 0;
		}
		if (index > text.length()) {
			index = text.length();
		}

		g.setFont(font);
		int oldColor = g.getColor();
		g.setColor(0xFFFFFF);

		String pre = "";
		boolean markNext = false;

		for (int i = 0; i < index; i++) {
			String current = text.substring(i, i + 1);

			if (current.equals("@")) {
				markNext = true;
				continue;
			}
			g.drawString(current, x + font.charWidth('\u9676') * pre.length(), y, 0);

			if (markNext) {
				g.setColor(color);
				g.drawString(current, x + font.charWidth('\u9676') * pre.length(), y, 0);
				g.setColor(0xFFFFFF);

				markNext = false;
			}

			pre = pre + current;
		}

		g.setColor(oldColor);
	}

	/**
	 * Returns a one-row {a, b} table for the listed ids and null for every other id, so callers
	 * must handle null. For example, getStageTable(4) gives {{16, 2}}. Reusing i as the loop
	 * counter is harmless because the switch has already chosen its case.
	 */
	private static int[][] getStageTable(int i) {
		int[][] table = (int[][])null;
		int rows;
		switch (i) {
			case 2:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 15;
					table[i][1] = 99;
				}

				return table;
			case 4:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 16;
					table[i][1] = 2;
				}

				return table;
			case 15:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 17;
					table[i][1] = 8;
				}

				return table;
			case 19:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 18;
					table[i][1] = 10;
				}

				return table;
			case 20:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 20;
					table[i][1] = 12;
				}

				return table;
			case 23:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 21;
					table[i][1] = 16;
				}

				return table;
			case 24:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 22;
					table[i][1] = 16;
				}

				return table;
			case 26:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 23;
					table[i][1] = 40;
				}

				return table;
			case 31:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 24;
					table[i][1] = 25;
				}

				return table;
			case 34:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 25;
					table[i][1] = 50;
				}

				return table;
			case 39:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 26;
					table[i][1] = 30;
				}

				return table;
			case 41:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 27;
					table[i][1] = 35;
				}

				return table;
			case 47:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 28;
					table[i][1] = 40;
				}

				return table;
			case 49:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 29;
					table[i][1] = 45;
				}

				return table;
			case 57:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 30;
					table[i][1] = 45;
				}

				return table;
			case 59:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 31;
					table[i][1] = 45;
				}

				return table;
			case 60:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 32;
					table[i][1] = 50;
				}

				return table;
			case 62:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 33;
					table[i][1] = 60;
				}

				return table;
			case 63:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 34;
					table[i][1] = 70;
				}

				return table;
			case 64:
				rows = 1;
				table = new int[rows][2];

				for(i = 0; i < rows; ++i) {
					table[i][0] = 35;
					table[i][1] = 95;
				}

				return table;
			default:
				return table;
		}
	}
}
