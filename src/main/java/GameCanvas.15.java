import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static int screenWidth = 320;
	public static int screenHeight = 240;
	public int mapId;
	private static int frameCounter2 = 0;
	private static int selectedIndex = -1;
	private static int actionCounter = 0;
	static boolean auxPressed = false;
	static boolean dirDownHeld = false;
	static boolean upPressed = false;
	private static boolean inBossFight = false;
	static boolean debugMode = false;
	private static int cartoonIndex = 0;
	private Sprite player;
	private Item[] items;
	public static Font font;
	public static int charWidth = 0;
	private Menu commandBuilder;
	private String[] storyLines;
	private int bootStage;
	private int fadeTimer2;
	private int curDirection;
	private int chaseLimitX;
	private boolean helpShown;
	GameData gameData;
	public Image[] backgroundImages;
	public Image[] frameImages;
	private int stepCount;
	private int animStep;
	private boolean choiceMade;
	private int battleStep;
	private int fadeLevel;
	private int deathCount2;
	private int animTimer;
	private String[] choiceLabels;
	private String choiceText;
	LevelSpec[] gameMaps;
	private int[][] actorState;
	public int[][] pricePairs;
	private String[] eventLog;
	private int chapterLocked;
	static int currentChapter = 0;

	/**
	 * Stages 0 to 3 each set two choice labels. Any other stage leaves choiceLabels null. Every
	 * stage ends in sub-state 17.
	 */
	private void setDialogueStage(int stage)
	{
		this.deathCount2 = stage;
		animTimer = 0;
		choiceLabels = null;
		choiceText = null;

		switch (stage)
		{
			case 0:
				choiceText = null;
				choiceLabels = new String[2];
				choiceLabels[0] = "你们做什么？快住手！";
				choiceLabels[1] = "等等，我马上找先生来。";
				break;
			case 1:
				choiceText = null;
				choiceLabels = new String[2];
				choiceLabels[0] = "大爷饶命";
				choiceLabels[1] = "纳命来";
				break;
			case 2:
				choiceText = null;
				choiceLabels = new String[2];
				choiceLabels[0] = "别呀";
				choiceLabels[1] = "谁怕谁";
				break;
			case 3:
				choiceText = null;
				choiceLabels = new String[2];
				choiceLabels[0] = "我要住店";
				choiceLabels[1] = "没事，我就看看";
				break;
			default:
		}

		changeSubState(17);
	}

	private void resetChoice()
	{
		animStep = 0;
		choiceMade = false;
	}

	private void drawMenuOverlay(Graphics graphics)
	{
		// Stops with a readable message instead of failing inside the loop below.
		if (storyLines == null)
		{
			throw new NullPointerException("字幕没有加载进来");
		}

		ImageLoader.resetClip(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setClip(0, 20, screenWidth, 260);
		graphics.setColor(fadeLevel, fadeLevel, fadeLevel);

		for (int line = 0; line < storyLines.length; line++)
		{
			// Each line sits 22 px below the previous one, starting 60 px below centre, and
			// fadeTimer2 moves the whole block upward.
			graphics.drawString(storyLines[line], screenWidth / 2, screenHeight / 2 + 60 + line * 22 - fadeTimer2, 17);
		}

		ImageLoader.resetClip(graphics);
		graphics.setColor(16711680);
		graphics.setColor(-1);

		// Toggles every 4 counts, so the hint blinks.
		if (actionCounter / 4 % 2 == 0)
			graphics.drawString("按0键跳过", screenWidth / 2, screenHeight - 22, 17);
	}

	/**
	 * Called once per frame. During steps 0, 1, 2 and 10 the text is held still at offset 100;
	 * other steps scroll up one pixel per call.
	 */
	private void updateChoices()
	{
		if (battleStep == 10 || battleStep == 1 || battleStep == 0 || battleStep == 2)
		{
			fadeTimer2 = 100;
		}
		else
		{
			++fadeTimer2;
		}

		// Advances once the last line has scrolled past. With 5 lines the limit is 5 * 22 + 280 =
		// 390.
		if (fadeTimer2 > storyLines.length * 22 + 280)
		{
			fadeTimer2 = 0;
			advanceStory();
		}

		// Fades the text in by 6 per call, so from 0 it takes 42 calls to pass 250. Only then do
		// steps 0 and 1 move on.
		if (fadeLevel < 250)
		{
			fadeLevel += 6;
		}
		else
		{
			if (battleStep == 0)
			{
				battleStep = 1;
				storyLines = null;
				storyLines = ImageLoader.wrapText(ImageLoader.readTextResource(new StringBuffer().append("/say/story").append(battleStep).append(".say").toString(), 0), screenWidth - 20);
				fadeLevel = 0;
			}
			else if (battleStep == 1)
			{
				helpShown = true;
				changeState(7);
				fadeLevel = 0;
			}
		}

		// While this flag is set, every call plays the click sound and advances the story, so the
		// scrolling is skipped.
		if (inBossFight)
		{
			playClickSound();
			advanceStory();
		}
	}

	private void advanceStory()
	{
		switch (battleStep)
		{
			case 0:
				battleStep = 1;
				storyLines = null;
				// Loads the next story file, for example "/say/story1.say" after step 0. It is
				// wrapped to the screen width less 20 px.
				storyLines = ImageLoader.wrapText(ImageLoader.readTextResource(new StringBuffer().append("/say/story").append(battleStep).append(".say").toString(), 0), screenWidth - 20);
				fadeLevel = 0;
				break;
			case 1:
				helpShown = true;
				changeState(7);
				fadeLevel = 0;
				break;
			case 2:
				resetChoice();
				++stepCount;
				selectedIndex = 11;
				break;
			case 3:
				changeState(2);
				break;
			case 10:
				changeState(2);
		}
	}

	/**
	 * Expects options to hold at least two entries and selected to be below optionCount. Only the
	 * first two options set the box width.
	 */
	public final void drawMessageBox(Graphics graphics, Image image, int optionCount, int selected, String title, String[] options)
	{
		int length = options[0].length();

		for (int k = 0; k < 2; k++)
		{
			if (length < options[k].length())
			{
				length = options[k].length();
			}
		}

		// Two characters of padding. With 6 characters and charWidth 12 this gives a width of 96.
		// Two options give a height of 80, or 105 with a title.
		int boxWidth = (length + 2) * charWidth;
		int boxHeight = optionCount * 25 + 30;
		int textTop = screenHeight / 2 - boxHeight / 2 + 5;
		int titleOffset = 10;
		if (title != null)
		{
			titleOffset = 25;
		}
		int totalHeight = boxHeight + titleOffset;

		drawImageScaled(graphics, image, screenWidth / 2 - boxWidth / 2, screenHeight / 2 - totalHeight / 2, boxWidth, totalHeight);
		graphics.setColor(-1);
		graphics.drawRect(screenWidth / 2 - boxWidth / 2, screenHeight / 2 - totalHeight / 2, boxWidth, totalHeight);
		ImageLoader.drawHighlightText(graphics, options[selected], screenWidth / 2, textTop + selected * 25 + titleOffset, 15626775, 16769628, 17);
		if (title != null)
		{
			graphics.setColor(-1);
			graphics.drawString(title, screenWidth / 2, textTop, 17);
		}

		for (int i = 0; i < optionCount; i++)
		{
			// The selected option was already drawn highlighted above, so it is skipped here to
			// avoid drawing over it.
			if (selected != i)
			{
				graphics.setColor(-1);
				graphics.drawString(options[i], screenWidth / 2, textTop + i * 25 + titleOffset, 17);
			}
		}
	}

	/**
	 * Tiles the image across the rectangle. The extra row and column cover the partial tile at the
	 * edge, and the clip trims the overflow. For example, a 100 px width with 30 px tiles draws 4
	 * columns (120 px), which are clipped to 100.
	 */
	public static void drawImageScaled(Graphics graphics, Image image, int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);

		for (int row = 0; row < height / image.getHeight() + 1; row++)
		{
			for (int col = 0; col < width / image.getWidth() + 1; col++)
			{
				graphics.drawImage(image, x + col * image.getWidth(), y + row * image.getHeight(), 0);
			}
		}

		ImageLoader.resetClip(graphics);
	}

	public final void drawTitleBar(Graphics graphics, Image image, Image[] images, String text)
	{
		// Box is 40 px tall and centred, with width set by the text length plus two characters.
		int boxWidth = (text.length() + 2) * charWidth;
		int textY = screenHeight / 2 - 20 + 5;
		if (image != null)
		{
			drawImageMirrored(graphics, image, screenWidth / 2 - boxWidth / 2, screenHeight / 2 - 20, boxWidth, 40);
		}

		drawFrame(graphics, images, screenWidth / 2 - boxWidth / 2, screenHeight / 2 - 20, boxWidth, 40);
		ImageLoader.drawHighlightText(graphics, text, screenWidth / 2, textY + 5, 738435, 2749401, 17);
	}

	/**
	 * Draws the map name vertically at the left edge, one character every 20 px. Map 70 shows no
	 * name.
	 */
	private void drawItemList(Graphics graphics)
	{
		ImageLoader.resetClip(graphics);
		if (mapId != 70)
		{
			for (int i = 0; i < mapNameTable[mapId].length(); i++)
			{
				ImageLoader.drawOutlinedText(graphics, new StringBuffer().append("").append(mapNameTable[mapId].charAt(i)).toString(), 1, 1 + i * 20, 0, 16777215, 0);
			}
		}
	}

	/**
	 * Returns the first unfinished entry for the current map and the given level, or -1 when there
	 * is none or gameMaps is null.
	 */
	private int findTaskIndex(int type)
	{
		if (gameMaps == null)
		{
			return -1;
		}
		for (int i = 0; i < gameMaps.length; i++)
		{
			if (!gameMaps[i].done)
			{
				if (!gameMaps[i].locked && gameMaps[i].type == 5)
				{
					// Unlocked type-5 entries match on targetId/targetLevel; every other entry
					// matches on refId/refLevel. An entry stops matching once count reaches the
					// number of lines in its script.
					if (gameMaps[i].targetId == mapId && gameMaps[i].targetLevel == type && gameMaps[i].count < TaskScripts.lines[gameMaps[i].scriptId].length)
					{
						return i;
					}
				}
				else if (gameMaps[i].refId == mapId && gameMaps[i].refLevel == type && gameMaps[i].count < TaskScripts.lines[gameMaps[i].scriptId].length)
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Copies each entry's amount back into actorState column 2 before gameMaps is rebuilt, so
	 * progress survives the rebuild. When gameMaps is non-null it must be at least as long as
	 * actorState.
	 */
	private void initPageLayout()
	{
		for (int i = 0; i < actorState.length; i++)
		{
			if (gameMaps != null && gameMaps[i] != null)
			{
				actorState[i][2] = gameMaps[i].amount;
			}
		}

		gameMaps = new LevelSpec[actorState.length];

		for (int i = 0; i < actorState.length; i++)
		{
			gameMaps[i] = new LevelSpec(i, actorState[i][0], actorState[i][2]);
			// Called for its side effect: for types 2 and 3 it refreshes amount from the inventory
			// or skills. The returned text is discarded.
			getTaskStatus(i);
		}
	}

	// Updates the value stored for key, or appends a new key/value pair.
	private void setMenuPos(int key, int value)
	{
		if (pricePairs == null)
		{
			pricePairs = new int[1][2];
			pricePairs[0][0] = key;
			pricePairs[0][1] = value;
			return;
		}

		// A matching key has its value overwritten, so each key appears at most once.
		boolean found = false;

		for (int i = 0; i < pricePairs.length; i++)
		{
			if (pricePairs[i][0] == key)
			{
				pricePairs[i][1] = value;
				found = true;
				break;
			}
		}

		if (!found)
		{
			// Grows the table by one row, keeping existing pairs in their order, and appends the
			// new pair last.
			int[][] copy = new int[pricePairs.length][2];

			for (int i = 0; i < copy.length; i++)
			{
				System.arraycopy(pricePairs[i], 0, copy[i], 0, 2);
			}

			pricePairs = new int[copy.length + 1][2];

			for (int i = 0; i < copy.length; i++)
			{
				System.arraycopy(copy[i], 0, pricePairs[i], 0, 2);
			}

			pricePairs[copy.length][0] = key;
			pricePairs[copy.length][1] = value;
		}
	}

	/**
	 * Returns null for types not handled below. Types 2 and 3 also overwrite amount with the
	 * current count or level, or with 0 when none is found.
	 */
	public final String getTaskStatus(int index)
	{
		String status = null;

		if (!gameMaps[index].done)
		{
			switch (gameMaps[index].type)
			{
				case 0:
					status = new StringBuffer().append("已有").append(gameData.gold).append("钱").toString();
					break;
				case 1:
					status = new StringBuffer().append("已杀").append(gameMaps[index].amount).append("个").toString();
					break;
				case 2:
					if (gameData.effects.labels != null)
					{
						if (gameData.effects.findIndex(gameMaps[index].targetId) >= 0)
						{
							gameMaps[index].amount = gameData.effects.labels[gameData.effects.findIndex(gameMaps[index].targetId)].amount;
						}
						else
						{
							gameMaps[index].amount = 0;
						}
					}
					else
					{
						gameMaps[index].amount = 0;
					}
					status = new StringBuffer().append("已有").append(gameMaps[index].amount).append("个").toString();
					break;
				case 3:
					if (gameData.effects.skills != null)
					{
						if (gameData.effects.findSkill(gameMaps[index].targetId, 0) >= 0)
						{
							gameMaps[index].amount = gameData.effects.skills[gameData.effects.findSkill(gameMaps[index].targetId, 0)].level;
						}
						else
						{
							gameMaps[index].amount = 0;
						}
					}
					else
					{
						gameMaps[index].amount = 0;
					}
					status = new StringBuffer().append("已有").append(gameMaps[index].amount).append("个").toString();
					break;
				case 5:
					status = "未找到";
					break;
				case 6:
					status = "未完成";
			}
		}
		else
		{
			status = "已完成";
		}

		return status;
	}

	private void drawCard(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		drawImageRegion(graphics, backgroundImages[0], 0, 0, screenWidth, screenHeight);
		drawFrame(graphics, frameImages, 0, 0, screenWidth, screenHeight);
		// chapterLocked 0 shows the event log with confirm and cancel. 1 shows the success text
		// for currentChapter, and 2 shows the failure text. Anchor 36 is bottom-left and 40 is
		// bottom-right.
		if (chapterLocked == 0)
		{
			for (int i = 0; i < eventLog.length; i++)
				ImageLoader.drawOutlinedText(graphics, eventLog[i], screenWidth / 2, 20 + i * 22, 0, -1, 17);
			ImageLoader.drawOutlinedText(graphics, "确定", 15, screenHeight - 10, 1525021, 7535032, 36);
			ImageLoader.drawOutlinedText(graphics, "取消", screenWidth - 15, screenHeight - 10, 1525021, 7535032, 40);
		}
		if (chapterLocked == 1)
		{
			if (currentChapter == 0)
			{
				ImageLoader.drawOutlinedText(graphics, "已成功开启飞行", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
				ImageLoader.drawOutlinedText(graphics, "（按9键启用或关闭）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, 17);
			}
			if (currentChapter == 1)
			{
				ImageLoader.drawOutlinedText(graphics, "开启妙手空空成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
				ImageLoader.drawOutlinedText(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, 17);
			}
			if (currentChapter == 2)
			{
				ImageLoader.drawOutlinedText(graphics, "已开启双倍经验成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
				ImageLoader.drawOutlinedText(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, 17);
			}
			if (currentChapter == 3)
			{
				ImageLoader.drawOutlinedText(graphics, "开启双倍金钱成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
				ImageLoader.drawOutlinedText(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, 17);
			}
			if (currentChapter == 4)
			{
				ImageLoader.drawOutlinedText(graphics, "开启四倍经验成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
				ImageLoader.drawOutlinedText(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, 17);
			}
			if (currentChapter == 5)
			{
				ImageLoader.drawOutlinedText(graphics, "购买金钱成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
				ImageLoader.drawOutlinedText(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, 17);
			}
			if (currentChapter == 6)
			{
				ImageLoader.drawOutlinedText(graphics, "购买技能点成功", screenWidth / 2, screenHeight / 2 - 20, 15303187, 0, 17);
				ImageLoader.drawOutlinedText(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 15303187, 0, 17);
			}
			if (currentChapter == 7)
			{
				ImageLoader.drawOutlinedText(graphics, "游戏激活成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
				ImageLoader.drawOutlinedText(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, 17);
			}
			if (currentChapter == 8)
			{
				ImageLoader.drawOutlinedText(graphics, "成功得到残剑消息", screenWidth / 2, screenHeight / 2 - 20, 15303187, 0, 17);
				ImageLoader.drawOutlinedText(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 15303187, 0, 17);
			}
			if (currentChapter == 9)
			{
				ImageLoader.drawOutlinedText(graphics, "游戏激活成功", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
				ImageLoader.drawOutlinedText(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, 17);
			}
			if (currentChapter == 10)
			{
				ImageLoader.drawOutlinedText(graphics, "成功使用破", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
				ImageLoader.drawOutlinedText(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, 17);
			}
			if (currentChapter == 11)
			{
				ImageLoader.drawOutlinedText(graphics, "成功复活所有人", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
				ImageLoader.drawOutlinedText(graphics, "（注意保存游戏）", screenWidth / 2, screenHeight / 2 - 20 + 22, 0, -1, 17);
			}
			ImageLoader.drawOutlinedText(graphics, "确定", 15, screenHeight - 10, 1525021, 7535032, 36);
		}
		if (chapterLocked == 2)
		{
			if (currentChapter == 0)
			{
				ImageLoader.drawOutlinedText(graphics, "开启失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
			}
			if (currentChapter == 1)
			{
				ImageLoader.drawOutlinedText(graphics, "开启失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
			}
			if (currentChapter == 2)
			{
				ImageLoader.drawOutlinedText(graphics, "开启失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
			}
			if (currentChapter == 3)
			{
				ImageLoader.drawOutlinedText(graphics, "开启失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
			}
			if (currentChapter == 4)
			{
				ImageLoader.drawOutlinedText(graphics, "开启失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
			}
			if (currentChapter == 5)
			{
				ImageLoader.drawOutlinedText(graphics, "购买失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
			}
			if (currentChapter == 6)
			{
				ImageLoader.drawOutlinedText(graphics, "开启失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
			}
			if (currentChapter == 7)
			{
				ImageLoader.drawOutlinedText(graphics, "游戏激活失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
			}
			if (currentChapter == 8)
			{
				ImageLoader.drawOutlinedText(graphics, "没有得到残剑消息", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
			}
			if (currentChapter == 9)
			{
				ImageLoader.drawOutlinedText(graphics, "游戏激活失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
			}
			if (currentChapter == 10)
			{
				ImageLoader.drawOutlinedText(graphics, "使用破失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
			}
			if (currentChapter == 11)
			{
				ImageLoader.drawOutlinedText(graphics, "复活队友失败", screenWidth / 2, screenHeight / 2 - 20, 0, -1, 17);
			}
			ImageLoader.drawOutlinedText(graphics, "确定", 15, screenHeight - 10, 1525021, 7535032, 36);
		}
	}
}
