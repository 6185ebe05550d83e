import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static int screenWidth = 320;
	public static int screenHeight = 240;
	public static boolean paused = false;

	private String[] labels = null;
	private String[] creditsText = null;
	private int counter = 0;
	private boolean soundEnabled;

	public int mapId;
	private int cursorPos;
	private static int frameCounter2 = 0;
	private int lineIndex;
	private String[] messages;
	private int cursor;
	static int currentState = -1;
	private static int selectedIndex = -1;
	private static int actionCounter = 0;
	static boolean confirmPressed = false;
	static boolean actionPressed = false;
	static boolean auxPressed = false;
	static boolean dirDownHeld = false;
	static boolean upPressed = false;
	static boolean secondaryPressed = false;

	private int spriteCount;
	private static int cameraY2;
	private Sprite player;
	private Sprite[] sprites;
	private Item[] items;
	public static Font font;
	static int difficulty = 0;// 游戏难度
	private Image backgroundImage3;
	private static Image[] menuImages = null;
	static int CGA = 0;
	private int CGSR;
	private String[] storyLines;
	private String[] commandsB;
	private int bootStage;
	private int fadeTimer2;
	private Image[] cgImages;
	private static final String difficultyNames[] = new String[]{"简单", "普通", "困难"};
	private int curDirection;// 方向
	private static boolean dialogConfirmed = false;
	private static boolean autoBattle = false;
	private boolean blocked;
	private int scrollX;
	private int scrollY;
	// 当前两行已显示的字数
	private int[] damageTable;
	GameData gameData;
	public Image[] backgroundImages;// 游戏背景图片数组
	public Image[] frameImages;// 游戏框图片数组
	public SpriteSheet[] monsters;
	public Image imgs;
	private int[][] eventTable;
	private boolean isMusicOn;
	private boolean choiceYes;// 选择是
	private boolean dialogActive2;
	private boolean autoPlay;
	private int stepCount;
	private boolean choiceMade;
	private int[] actionQueue;

	// 打开对话框
	private void showDialog(int id, int textIndex, int portraitFrame) {
		// Does nothing while selectedIndex is 10.
		if (selectedIndex != 10) {
			dialogActive2 = true;
			damageTable = new int[2];
			damageTable[0] = 0;
			damageTable[1] = 0;
			messages = null;
			cursor = id;
			// Ids 1 to 3 set the portrait frame on monsters[id - 1], and id 4 always uses action 0, so
			// monsters needs at least four entries for these ids.
			if (cursor != 1 && cursor != 2 && cursor != 3) {
				if (cursor == 4) {
					monsters[cursor - 1].setAction(0);
				}
			} else {
				monsters[cursor - 1].setAction(portraitFrame);
			}
			try {
				if (id == 49) {
					// Text is wrapped to screenWidth - 48, which is 272 pixels at the default
					// width of 320.
					messages = ImageLoader.splitLines(GM.dialogTexts[0], screenWidth - 48);
				} else if (id == 50) {
					messages = ImageLoader.splitLines(GM.dialogTexts[1], screenWidth - 48);
				} else if (id == 51) {
					messages = ImageLoader.splitLines(GM.dialogTexts[2], screenWidth - 48);
				} else if (id == 52) {
					if (player.hasChoice) {
						if (textIndex == 0) {
							choiceYes = true;
						} else {
							choiceYes = false;
						}
						// textIndex 0 marks the yes branch; the text comes from
						// dialogTexts[textIndex + 3].
						messages = ImageLoader.splitLines(GM.dialogTexts[textIndex + 3], screenWidth - 48);
					} else {
						messages = ImageLoader.splitLines(ImageLoader.readText("/say/" + id + ".say", textIndex),
								screenWidth - 48);
					}
				} else if (id == 53) {
					messages = ImageLoader.splitLines(ImageLoader.readText("/say/" + id + ".say", textIndex),
							screenWidth - 48);
				} else if (!autoPlay) {
					if (id == 8) {
						messages = ImageLoader.splitLines("今天天气不错，挺风和日丽的，今天下午有没有课，哈哈！",
								screenWidth - 48);
					} else if (id == 6) {
						messages = ImageLoader.splitLines("不要到处乱跑，记得准时回家。", screenWidth - 48);
					} else if (id == 14) {
						messages = ImageLoader.splitLines("读书难，读好书更难！学海无涯啊！", screenWidth - 48);
					} else if (id == 26) {
						messages = ImageLoader.splitLines("大哥，小弟不能跟随，一路小心啊。", screenWidth - 48);
					}
				} else {
					messages = ImageLoader.splitLines(ImageLoader.readText("/say/" + id + ".say", textIndex),
							screenWidth - 48);
				}
			} catch (Exception ex) {
				// If loading fails, one empty line is used so that advanceText still has a line to
				// index.
				messages = new String[1];
				messages[0] = "";
			}
			actionCounter = 0;
			lineIndex = 0;
			paused = true;
			changeSubState(10);
		}
	}

	// 逐字显示对话，按键翻页
	private void advanceText() {
		try {
			if (cursor > 0 && cursor < 5) {
				monsters[cursor - 1].update();
			}
			// Typewriter effect over a two-line page: the first line gains one character per call,
			// and the second only starts once the first is complete.
			if (damageTable[0] < messages[lineIndex].length()) {
				damageTable[0]++;
			} else {
				damageTable[0] = messages[lineIndex].length();
				if (messages.length > lineIndex + 1 && damageTable[0] == messages[lineIndex].length()) {
					if (damageTable[1] < messages[lineIndex + 1].length()) {
						damageTable[1]++;
					} else {
						damageTable[1] = messages[lineIndex + 1].length();
					}
				}
			}
			// Last-page test: with 3 lines the page at 0 gives 1 >= 2, false, so the next press
			// moves to 2, where 3 >= 2 is true; with 1 or 2 lines the first page is already the
			// last.
			if (lineIndex + 1 >= messages.length - 1) {
				if (!actionPressed && !confirmPressed) {
					return;
				}
				playClickSound();
				// A press on a fully shown page ends the dialog; a press while text is still
				// growing only completes both lines at once.
				if (damageTable[0] >= messages[lineIndex].length()
						&& (messages.length <= lineIndex + 1 || damageTable[1] >= messages[lineIndex + 1].length())) {
					actionCounter = 0;
					lineIndex = 0;
					damageTable[0] = 0;
					damageTable[1] = 0;
					for (int i = 0; i < spriteCount; i++) {
						if (sprites[i] != null) {
							sprites[i].talking = false;
						}
					}
					dialogActive2 = false;
					if (autoPlay) {
						stepCount++;
					}
					// Where the dialog leads: 53 goes to sub state 31, 49 to 51 go to 30, 52 with
					// a pending choice branches on choiceYes, and everything else returns to 11.
					if (cursor == 53) {
						changeSubState(31);
					} else if (cursor != 51 && cursor != 50 && cursor != 49) {
						if (cursor == 52 && player.hasChoice) {
							if (choiceYes) {
								setDialogueStage(3);
							} else {
								// Declining the choice grants every reward item and queues action
								// 17 before leaving.
								for (int i = 0; i < gameData.rewardItems.length; i++) {
									gameData.addItem(gameData.rewardItems[i]);
								}
								choiceMade = true;
								actionQueue[0] = 17;
								changeSubState(11);
							}
						} else {
							changeSubState(11);
						}
					} else {
						changeSubState(30);
					}
				} else {
					damageTable[0] = messages[lineIndex].length();
					if (messages.length <= lineIndex + 1) {
						return;
					}
					damageTable[1] = messages[lineIndex + 1].length();
				}
			} else {
				if (!actionPressed && !confirmPressed) {
					return;
				}
				playClickSound();
				if (damageTable[0] >= messages[lineIndex].length()
						&& (messages.length <= lineIndex + 1 || damageTable[1] >= messages[lineIndex + 1].length())) {
					// Pages advance two lines at a time, matching the two counters in damageTable.
					lineIndex += 2;
					damageTable[0] = 0;
					damageTable[1] = 0;
					return;
				}
				damageTable[0] = messages[lineIndex].length();
				if (messages.length <= lineIndex + 1) {
					return;
				}
				damageTable[1] = messages[lineIndex + 1].length();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The new state is stored and painted before its resources are set up; serviceRepaints waits
	 * for that paint to finish.
	 */
	private void changeState(int targetState) {
		currentState = targetState;
		repaint();
		serviceRepaints();
		actionCounter = 0;
		frameCounter2 = 0;
		switch (targetState) {
		case 0:
			backgroundImage3 = ImageLoader.loadImage("/startup.png");
			return;
		case 1:
			frameCounter2 = 0;
			backgroundImage3 = null;
			menuImages = null;
			return;
		case 2: {
			CGSR = 0;
			CGA = 0;
			selectedIndex = 4;
			labels = null;
			creditsText = null;
			// Picks a random loading tip and wraps it to screenWidth - 60.
			int j = ImageLoader.randomInt(0, GM.loadingTips.length - 1);
			commandsB = ImageLoader.splitLines(GM.loadingTips[j], screenWidth - 60);
			repaint();
			serviceRepaints();
			scrollX = 0;
			scrollY = 0;
			frameCounter2 = 0;
			spriteCount = 0;
			cameraY2 = 0;
			clearUnits();
			player = null;
			clearImages();
			clearImageCache();
			return;
		}
		case 3:
			cursorPos = 0;
			hasSaveRecord();
			selectedIndex = 4;
			return;
		case 7: {
			selectedIndex = 0;
			cgImages = null;
			labels = null;
			creditsText = null;
			storyLines = null;
			frameCounter2 = 0;
			spriteCount = 0;
			cameraY2 = 0;
			int j = ImageLoader.randomInt(0, GM.loadingTips.length - 1);
			commandsB = ImageLoader.splitLines(GM.loadingTips[j], screenWidth - 60);
			clearUnits();
			clearImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			return;
		}
		case 8:
			changeSubState(11);
			return;
		case 43: {
			cgImages = null;
			selectedIndex = 0;
			storyLines = null;
			frameCounter2 = 0;
			player = null;
			spriteCount = 0;
			cameraY2 = 0;
			int j = ImageLoader.randomInt(0, GM.loadingTips.length - 1);
			commandsB = ImageLoader.splitLines(GM.loadingTips[j], screenWidth - 60);
			clearImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			return;
		}
		case 44:
			fadeTimer2 = 0;
			selectedIndex = 0;
			return;
		case 45:
			labels = null;
			creditsText = null;
			storyLines = null;
			player = null;
			spriteCount = 0;
			cameraY2 = 0;
			releaseScene();
			clearImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			return;
		case 46:
			changeSubState(11);
			return;
		default:
			return;
		}
	}

	private void setCursor(int id, int tileCol, int tileRow, int direction) {
		this.mapId = id;
		curDirection = direction;
		// playerPosition holds the column, row and direction, in that order.
		GameData.playerPosition[0] = tileCol;
		GameData.playerPosition[1] = tileRow;
		GameData.playerPosition[2] = curDirection;
	}

	private void loadEndingScreen() {
		freeLogoCache();
		freeLogoCache();

		// =====加载结束画面=====
		if (bootStage == -1) {
			// A bootStage of -1 uses the first ending text.
			storyLines = ImageLoader.splitLines(GM.endingTexts[0], screenWidth - 32);
		} else {
			storyLines = ImageLoader.splitLines(GM.endingTexts[bootStage], screenWidth - 32);
		}

		// =====加载CG图片=====
		freeLogoCache();
		// Loads /cg/1.png to /cg/3.png; drawMenuBar reads cgImages[bootStage] only while bootStage
		// < 3.
		cgImages = new Image[3];
		for (int i = 0; i < 3; i++) {
			cgImages[i] = ImageLoader.loadImage("/cg/" + (i + 1) + ".png");
		}

		// =====切换到结局界面=====
		freeLogoCache();
		freeLogoCache();
		freeLogoCache();
		freeLogoCache();
		freeLogoCache();
		freeLogoCache();
		freeLogoCache();
		changeState(44);
	}

	private void drawMenuBar(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(-1);
		if (bootStage == -1) {
			// 难度选择界面
			drawImageMirrored(g, backgroundImages[0], 0, 0, screenWidth, screenHeight);
			drawFrame(g, frameImages, 0, 0, screenWidth, screenHeight);
			// The menu top is ((screenHeight - 100) >> 1) + 5; at a height of 240 that is 75, so
			// the title sits at 35 and the options at 75, 115 and 155.
			ImageLoader.drawOutlinedString(g, "难度选择", screenWidth >> 1, ((screenHeight - 100) >> 1) + 5
					- 40, 15303187, 0, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < difficultyNames.length; i++) {
				if (difficulty == i) {
					ImageLoader.drawOutlinedString(g, difficultyNames[i], screenWidth >> 1, ((screenHeight - 100) >> 1) + 5 + i * 40, 1525021, 7535032, Graphics.TOP
							| Graphics.HCENTER);
				} else {
					ImageLoader.drawOutlinedString(g, difficultyNames[i], screenWidth >> 1, ((screenHeight - 100) >> 1) + 5 + i * 40, 15303187, 0, Graphics.TOP
							| Graphics.HCENTER);
				}
			}
			// The bubble is centred on the selected name: x is (screenWidth - textWidth - 20) / 2
			// and the width is textWidth + 25.
			this.drawBubble(g, imgs, ((screenWidth - font.stringWidth(difficultyNames[difficulty])) - 20) >> 1,
					(((screenHeight - 100) >> 1) + 5) + 40 * difficulty, font.stringWidth(difficultyNames[difficulty]) + 25);
			return;
		}
		if (bootStage < 3) {
			g.drawImage(cgImages[bootStage], screenWidth / 2, 20, 17);
			// Story text is clipped to a band from y 145 that is screenHeight - 175 tall, which is
			// 65 pixels at 240.
			g.setClip(0, 145, screenWidth, screenHeight - 175);
			g.setColor(0xffffff);
			g.setColor(-1);
			for (int i = 0; i < storyLines.length; i++) {
				// Lines start at y 280, 22 pixels apart, and scroll up as fadeTimer2 grows.
				g.drawString(storyLines[i], screenWidth / 2, 280 + i * 22
						- fadeTimer2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		ImageLoader.resetClip(g);

		g.setColor(0xFF0000);
		g.setColor(-1);
		// The hint blinks: it shows for 4 ticks of actionCounter, then hides for 4.
		if ((actionCounter / 4) % 2 == 0) {
			g.drawString("按0键跳过", screenWidth / 2, screenHeight - 22,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	// 对话结束后处理剧情事件
	private void handleChoice() {
		if (isMusicOn) {
			if (actionPressed || confirmPressed) {
				playClickSound();
			}
		} else {
			// Waits until actionCounter passes 30 before acting.
			if (actionCounter > 30) {
				if (!blocked) {
					if (autoPlay) {
						// Column 1 of the current event row selects the party change; stepCount
						// moves on once per event.
						if (eventTable[stepCount][1] == 22) {
							gameData.joinParty(1);
							gameData.setMemberStats(1, 3, 1);
							System.out.println("添加王雨荷入队");
						} else if (eventTable[stepCount][1] == 29) {
							gameData.leaveParty(1);
							System.out.println("王雨荷离开队");
						} else if (eventTable[stepCount][1] == 34) {
							gameData.rejoinParty(1);
							System.out.println("添加王雨荷队");
						} else if (eventTable[stepCount][1] == 52) {
							gameData.joinParty(2);
							gameData.setMemberStats(2, 18, 9);
							System.out.println("添加上官清队伍");

							gameData.leaveParty(1);
							System.out.println("王雨荷离开队");
						} else if (eventTable[stepCount][1] == 53) {
							gameData.joinParty(3);
							gameData.setMemberStats(3, 18, 9);
							System.out.println("添加月莲队伍");
						} else if (eventTable[stepCount][1] == 68) {
							gameData.leaveParty(3);
							System.out.println("月莲离开队");
						} else if (eventTable[stepCount][1] == 69) {
							gameData.rejoinParty(1);
							System.out.println("添加王雨荷队");
						} else if (eventTable[stepCount][1] == 71) {
							gameData.leaveParty(2);
							System.out.println("上官清离开队");
						} else if (eventTable[stepCount][1] == 78) {
							gameData.rejoinParty(3);
							System.out.println("添加月莲队");
						} else if (eventTable[stepCount][1] == 81) {
							gameData.rejoinParty(2);
							System.out.println("添加上官清");
						} else if (eventTable[stepCount][1] == 87) {
							gameData.leaveParty(3);
							System.out.println("月莲离开队");
						} else if (eventTable[stepCount][1] == 108) {
							gameData.leaveParty(1);
							System.out.println("王雨荷离开队");
						} else if (eventTable[stepCount][1] == 109) {
							gameData.leaveParty(2);
							System.out.println("上官清开队");
						}
						stepCount++;
					}
					if (currentState == 3) {
						changeSubState(4);
					} else {
						changeSubState(11);
					}
				} else {
					// When blocked, the flag is cleared and the player takes one step opposite to
					// the current direction: 2 and 3 swap, as do 0 and 1.
					blocked = false;
					changeSubState(11);
					// 转向反方向后移动一步
					if (player.direction == 2) {
						startMove(3, 1);
					} else if (player.direction == 3) {
						startMove(2, 1);
					} else if (player.direction == 0) {
						startMove(1, 1);
					} else if (player.direction == 1) {
						startMove(0, 1);
					}
				}
			}
		}
	}

	protected final void hideNotify() {
		playClickSound();
		dialogConfirmed = true;
		if (soundEnabled) {
			// autoBattle is set only if sound was on before it is switched off here.
			autoBattle = true;
		}
		soundEnabled = false;
	}

	protected final void showNotify() {
	}
}
