import javax.microedition.lcdui.Canvas;

// One part of the class that draws and drives the game screen. Here it holds the startBattle routine,
// which builds the hero list and the enemy table for the current stage and then sets up the battle.
// refreshFrame, changeState and getStageTable are declared in the other parts.
public final class GameCanvas extends Canvas implements Runnable {
	public static int screenHeight = 240;

	public int mapId;

	private static int frameCounter2 = 0;

	private Sprite[] sprites;

	GameData gameData;

	private Battle battle;

	private boolean canMove;
	private boolean canAttack;
	private boolean canSkip;
	private boolean canUseItem;
	private int criticalChance;
	private boolean isAttacking2;
	static boolean bossFight = false;
	private int attackRange;
	public int currentMap;

	/**
	 * Builds the hero list and the enemy table, sets the battle flags, creates the Battle and runs
	 * its first turn, then switches to state 46. Any exception is printed and the method returns
	 * early, so the state change happens only when every step succeeds.
	 */
	private void startBattle() {
		try {
			refreshFrame();
			int[] heroData = null;
			int[][] enemyData;

			// Both counters start at 0. The first pass sizes heroData and the second fills it in
			// the same order, so both passes must use the same ">= 0" test or the fill runs past
			// the end or leaves trailing zeros.
			int heroCount = 0;
			int heroIndex = 0;

			refreshFrame();
			if (this.isAttacking2) {
				// Negative party ids mark empty slots and are not counted. An all-empty party
				// gives a zero-length hero array.
				for (int i = 0; i < this.gameData.partyIds.length; i++) {
					if (this.gameData.partyIds[i] >= 0) {
						heroCount++;
					}
				}
			} else {
				for (int i = 0; i < this.gameData.partyIds.length; i++) {
					if (this.gameData.partyIds[i] >= 0) {
						heroCount++;
					}
				}
			}

			heroData = new int[heroCount];

			if (this.isAttacking2) {
				// Copies the occupied slots in slot order and closes the gaps. For example,
				// partyIds {3, -1, 0} gives heroData {3, 0}.
				for (int i = 0; i < this.gameData.partyIds.length; i++) {
					if (this.gameData.partyIds[i] >= 0) {
						heroData[heroIndex++] = this.gameData.partyIds[i];
					}
				}
			} else {
				for (int i = 0; i < this.gameData.partyIds.length; i++) {
					if (this.gameData.partyIds[i] >= 0) {
						heroData[heroIndex++] = this.gameData.partyIds[i];
					}
				}
			}
			int[][] stageEnemies;
			refreshFrame();
			// Stays null for any mapId that has no case below.
			stageEnemies = null;
			if (!this.isAttacking2) {
				// Each row is {enemy group, enemy level} rolled at random for the current map
				switch (this.mapId) {
					case 2:
						int enemyCount22 = Math.abs(ImageLoader.randomInRange(1, 3));
						stageEnemies = new int[enemyCount22][2];

						for (int i = 0; i < enemyCount22; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(4, 6));
							// A level is written only when the rolled group is one of the listed
							// values. Any other group leaves that row's level at 0, the value Java
							// gives a new int array.
							if (stageEnemies[i][0] != 4 && stageEnemies[i][0] != 5 && stageEnemies[i][0] != 6)
								continue;
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(12, 14));
						}

						break;

					case 3:
						int enemyCount = Math.abs(ImageLoader.randomInRange(1, 3));
						stageEnemies = new int[enemyCount][2];

						for (int i = 0; i < enemyCount; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] != 0 && stageEnemies[i][0] != 1)
								continue;
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(4, 5));
						}

						break;

					case 4:
						int enemyCount1 = Math.abs(ImageLoader.randomInRange(1, 3));
						stageEnemies = new int[enemyCount1][2];

						for (int i = 0; i < enemyCount1; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(5, 6));
							}
						}

						break;

					case 5:
						int enemyCount9 = Math.abs(ImageLoader.randomInRange(1, 3));
						stageEnemies = new int[enemyCount9][2];

						for (int i = 0; i < enemyCount9; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] != 1 && stageEnemies[i][0] != 0)
								continue;
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(6, 7));
						}

						break;

					case 6:
						int enemyCount3 = Math.abs(ImageLoader.randomInRange(1, 3));
						stageEnemies = new int[enemyCount3][2];

						for (int i = 0; i < enemyCount3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(6, 7));
							} else if (stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(6, 7));
							}
						}

						break;

					case 12:
						int enemyCount8 = Math.abs(ImageLoader.randomInRange(3, 3));
						stageEnemies = new int[enemyCount8][2];

						for (int i = 0; i < enemyCount8; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(10, 11));
							if (stageEnemies[i][0] == 10) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							} else if (stageEnemies[i][0] == 11) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							}
						}

						break;

					case 13:
						int enemyCount10 = Math.abs(ImageLoader.randomInRange(3, 3));
						stageEnemies = new int[enemyCount10][2];

						for (int i = 0; i < enemyCount10; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(10, 11));
							if (stageEnemies[i][0] == 10) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							} else if (stageEnemies[i][0] == 11) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							}
						}

						break;

					case 14:
						int enemyCount11 = Math.abs(ImageLoader.randomInRange(3, 3));
						stageEnemies = new int[enemyCount11][2];

						for (int i = 0; i < enemyCount11; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(10, 11));
							if (stageEnemies[i][0] == 10) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							} else if (stageEnemies[i][0] == 11) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							}
						}

						break;

					case 15:
						int enemyCount7 = Math.abs(ImageLoader.randomInRange(3, 3));
						stageEnemies = new int[enemyCount7][2];

						for (int i = 0; i < enemyCount7; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							} else if (stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(11, 13));
							}
						}

						break;

					case 16:
						// From this map on, each case always builds exactly three rows.
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(13, 14));
								continue;
							}
							if (stageEnemies[i][0] != 3)
								continue;
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(13, 14));
						}
						break;

					case 17:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 4 || stageEnemies[i][0] == 3) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(15, 16));
								continue;
							}
							if (stageEnemies[i][0] != 3) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(15, 16));
						}

						break;
					case 18:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(5, 6));
							if (stageEnemies[i][0] == 5 || stageEnemies[i][0] == 6) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(17, 18));
								continue;
							}
							if (stageEnemies[i][0] != 5) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(17, 18));
						}

						break;
					case 19:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(5, 6));
							if (stageEnemies[i][0] == 5 || stageEnemies[i][0] == 6) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(18, 19));
								continue;
							}
							if (stageEnemies[i][0] != 5) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(18, 19));
						}

						break;
					case 20:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(5, 6));
							// Group 5 takes the first branch and group 6 the second. Both draw the
							// level with bounds 19..20.
							if (stageEnemies[i][0] == 5 || stageEnemies[i][0] == 5) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(19, 20));
								continue;
							}
							if (stageEnemies[i][0] != 6) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(19, 20));
						}

						break;
					case 21:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(5, 6));
							if (stageEnemies[i][0] == 5 || stageEnemies[i][0] == 6) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(20, 22));
								continue;
							}
							if (stageEnemies[i][0] != 6) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(20, 22));
						}

						break;

					case 22:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(5, 6));
							// Group 6 takes the first branch and group 5 the second. Both use
							// level bounds 22..24.
							if (stageEnemies[i][0] == 6 || stageEnemies[i][0] == 6) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(22, 24));
								continue;
							}
							if (stageEnemies[i][0] != 5) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(22, 24));
						}

						break;
					case 23:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(5, 6));
							if (stageEnemies[i][0] == 6 || stageEnemies[i][0] == 6) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(22, 24));
								continue;
							}
							if (stageEnemies[i][0] != 5) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(22, 24));
						}

						break;
					case 25:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// For groups 0 and 1 the first branch always applies. The 26..27
							// bounds below are reached only by a group outside those two.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(25, 26));
								continue;
							}
							if (stageEnemies[i][0] != 0) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(26, 27));
						}

						break;

					case 26:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// As in map 25, groups 0 and 1 always take the 25..26 bounds. The
							// 26..27 bounds apply only to any other group.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(25, 26));
								continue;
							}
							if (stageEnemies[i][0] != 0) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(26, 27));
						}

						break;
					case 27:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(26, 28));
								continue;
							}
							if (stageEnemies[i][0] != 0) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(26, 28));
						}
						break;

					case 29:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(30, 31));
								continue;
							}
							if (stageEnemies[i][0] != 3) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(30, 31));
						}

						break;
					case 30:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// Groups 2 and 4 take the first branch and group 3 the second. All
							// three share level bounds 30..33.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(2, 4));
							if (stageEnemies[i][0] == 2 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(30, 33));
								continue;
							}
							if (stageEnemies[i][0] != 3) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(30, 33));
						}

						break;
					case 31:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// Groups 7 and 9 take the first branch and group 8 the second. All
							// three share level bounds 33..36.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(7, 9));
							if (stageEnemies[i][0] == 7 || stageEnemies[i][0] == 9) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(33, 36));
								continue;
							}
							if (stageEnemies[i][0] != 8) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(33, 36));
						}

						break;
					case 36:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(2, 4));
							if (stageEnemies[i][0] == 2 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(32, 33));
								continue;
							}
							if (stageEnemies[i][0] != 3) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(32, 33));
						}

						break;
					case 37:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(2, 4));
							if (stageEnemies[i][0] == 2 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(33, 35));
								continue;
							}
							if (stageEnemies[i][0] != 3) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(33, 35));
						}

						break;
					case 38:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(2, 4));
							if (stageEnemies[i][0] == 2 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(36, 37));
								continue;
							}
							if (stageEnemies[i][0] != 3) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(36, 37));
						}
						break;

					case 41:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(40, 41));
								continue;
							}
							if (stageEnemies[i][0] != 0) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(40, 41));
						}

						break;
					case 42:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(41, 42));
								continue;
							}
							if (stageEnemies[i][0] != 0) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(41, 42));
						}

						break;
					case 43:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(16, 18));
							if (stageEnemies[i][0] == 16 || stageEnemies[i][0] == 18) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(61, 63));
								continue;
							}
							if (stageEnemies[i][0] != 17) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(61, 63));
						}

						break;
					case 44:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(43, 44));
								continue;
							}
							if (stageEnemies[i][0] != 4) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(43, 44));
						}

						break;
					case 45:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(44, 45));
								continue;
							}
							if (stageEnemies[i][0] != 4) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(44, 45));
						}

						break;
					case 46:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(44, 45));
								continue;
							}
							if (stageEnemies[i][0] != 4) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(44, 45));
						}

						break;
					case 47:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(46, 47));
								continue;
							}
							if (stageEnemies[i][0] != 4) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(46, 47));
						}

						break;
					case 48:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(3, 4));
							if (stageEnemies[i][0] == 3 || stageEnemies[i][0] == 4) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(47, 48));
								continue;
							}
							if (stageEnemies[i][0] != 4) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(47, 48));
						}

						break;
					case 53:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// Groups 0 and 2 draw the level with bounds 55..57, while group 1 uses
							// the narrower 56..57.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 2));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 2) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(55, 57));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(56, 57));
						}

						break;
					case 54:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// Groups 0 and 2 draw the level with bounds 61..62, while group 1 uses
							// the wider 61..64.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 2));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 2) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(61, 62));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(61, 64));
						}

						break;
					case 55:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							// Groups 0 and 2 draw the level with bounds 67..68, while group 1 uses
							// the wider 67..69.
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 2));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 2) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(67, 68));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(67, 69));
						}

						break;
					case 56:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 2));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 2) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(74, 75));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(74, 75));
						}

						break;
					case 57:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 2));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 2) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(74, 75));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(74, 75));
						}

						break;

					case 59:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(3, 4));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(3, 4));
						}

						break;
					case 60:
						stageEnemies = new int[3][2];
						for (int i = 0; i < 3; i++) {
							stageEnemies[i][0] = Math.abs(ImageLoader.randomInRange(0, 1));
							if (stageEnemies[i][0] == 0 || stageEnemies[i][0] == 1) {
								stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(3, 4));
								continue;
							}
							if (stageEnemies[i][0] != 1) {
								continue;
							}
							stageEnemies[i][1] = Math.abs(ImageLoader.randomInRange(3, 4));
						}

						break;

					default:
						break;
				}
				// A map without a case hands on null here. The enemyData.length read before
				// initParties then throws, the catch prints it, and changeState(46) is never
				// reached.
				enemyData = stageEnemies;
				// Randomly rolled encounters always allow items.
				this.canUseItem = true;
			}

			else {
				// In this path the table comes from getStageTable keyed by attackRange instead of
				// a random roll.
				System.out.println(attackRange + "=  bossId");
				enemyData = getStageTable(attackRange);
				// Items are barred in this path only while currentMap is 4.
				if (currentMap == 4) {
					canUseItem = false;
				} else {
					canUseItem = true;
				}
			}
			refreshFrame();
			// canAttack is false exactly when the enemy table came from getStageTable.
			if (this.isAttacking2) {
				this.canAttack = false;
			} else {
				this.canAttack = true;
			}
			// attackRange is tested in both paths, and only the values 10 and 36 mark a boss
			// fight. bossFight is static, so it is shared by every GameCanvas and keeps its value
			// until the next battle start overwrites it.
			if (attackRange == 10 || attackRange == 36) {
				bossFight = true;
			} else {
				bossFight = false;
			}
			// Skipping is refused whenever bossFight was just set.
			if (bossFight) {
				this.canSkip = false;
			} else {
				this.canSkip = true;
			}

			// canAttack, canSkip and canUseItem must all be set before this call, which receives
			// their current values.
			this.battle = new Battle(this, heroData, enemyData, this.canAttack, this.canSkip, this.canUseItem);

			// Movement and the critical chance are cleared only after the Battle has been created.
			this.canMove = false;
			this.criticalChance = 0;

			refreshFrame();
			System.out.println("初始化战斗主角队伍   " + heroData.length + "    enmeyData.length   " + enemyData.length);
			// initParties takes its counts from the two arrays, so heroData and enemyData must be
			// final before this point.
			this.battle.initParties(this.gameData, heroData.length, enemyData.length);
			System.out.println("初始化战斗完毕");
			refreshFrame();
			refreshFrame();
			// The battle runs these steps in order: prepareTurn, startTurn, updateUnits and then
			// checkEnd. Only after all of them does the screen move to state 46.
			this.battle.prepareTurn();
			refreshFrame();
			this.battle.startTurn();
			refreshFrame();
			this.battle.updateUnits();
			this.battle.checkEnd();
			refreshFrame();
			changeState(46);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
