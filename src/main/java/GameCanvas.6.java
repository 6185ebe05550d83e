import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public static int screenWidth = 320;
  public static int screenHeight = 240;
  public static boolean paused = false;
  private String[] labels = null;
  private String[] creditsText = null;
  private boolean soundEnabled;
  private int frameCounter;
  public int mapId;
  private static int frameCounter2 = 0;
  private String[] messages;
  private int cursor;
  private static int selectedIndex = -1;
  private static int actionCounter = 0;
  static boolean confirmPressed = false;
  static boolean autoPlay2 = false;
  static boolean actionPressed = false;
  static boolean auxPressed = false;
  /**
   * Input flags map to direction codes as dirDownHeld = 1 (down), upPressed = 2 (left),
   * downPressed = 3 (right) and auxPressed = 0 (up), not by their names. The script cursor walk
   * sets these same flags, so it moves the player exactly as held keys would.
   */
  static boolean dirDownHeld = false;
  static boolean upPressed = false;
  static boolean downPressed = false;
  static boolean dialogOpen = false;
  static boolean debugMode = false;
  private static boolean autoMove = false;
  private int spriteCount;
  private static int cameraY2;
  private static int cartoonIndex = 0;
  private static String[] dialogLines = new String[100];
  private Sprite player;
  private Sprite[] sprites;
  private Effect[] effects;
  private Item[] items;
  public static Font font;
  private Sprite battleCursor;
  private boolean dimScreen;
  private static int fadeTimer;
  private int dialogMode;
  private int comboCount;
  static int fadeAlpha = 0;
  private int moveSpeed;
  private String[] storyLines;
  private String[] commandsB;
  int credits;
  private int bootStage;
  private int fadeTimer2;
  private int curDirection;
  private boolean chasing;
  /**
   * This is the starting X of the current chase step, compared against chaseRange * 5.
   */
  private int chaseLimitX;
  /**
   * This is the starting Y of the current chase step, compared against chaseRange * 5.
   */
  private int bagIndex;
  private int chaseRange;
  private boolean inBattle;
  private int battleTurn;
  private boolean canSave;
  private int pageSize;
  private int cursorX;
  private int cursorY;
  private int focusIndex;
  private boolean isBoss;
  private int playerTile;
  private int layerCount;
  private int mapCols;
  private int mapRows;
  private int tileWidth;
  private int tileHeight;
  private int tileSize;
  private int chosenSlot;
  private int dashTimer;
  GameData gameData;
  private boolean canMove;
  // entries of {sprite id, hide timer} for chasers that caught the player
  private int[][] mapTiles;
  static boolean bossFight = false;
  public static int subState = 0;
  
  public Image arrowImage2;
  
  /**
   * Script rows are {opcode, a, b, c}, indexed by stepCount.
   */
  private int[][] eventTable;
  private int animFrame;
  private boolean isMusicOn;
  private boolean inScene;
  private boolean dialogActive;
  private int bulletTimer;
  private int recoverAmount;
  private boolean isInvincible;
  private int rageLevel;
  private boolean hasShield;
  private int activeType;
  private boolean autoPlay;
  private int stepCount;
  private boolean cursorActive;
  private int cursorCellX;
  private int cursorCellY;
  private boolean choiceMade;
  private final String[] hintTexts;
  private boolean bubbleVisible;
  public int currentMap;
  /**
   * This holds the three values passed on by script opcodes 12 and 15.
   */
  private int[] actionQueue;
  private int battleStep;
  LevelSpec[] gameMaps;
  private int[][] actorState;
  private static int[] chapterStars;
  private static final int[] chapterStarCost;
  
    /**
     * One game tick runs in this order: effects, sprite moves and chasers, then script playback or
     * free-play input, then the scripted cursor walk, then the timed-wait check.
     */
    private void updateGame() {
        try {
            // Only the first cameraY2 effect slots are played. Null and inactive slots are
            // skipped.
            for (int i = 0; i < cameraY2; i++)
                if (effects[i] != null && effects[i].active)
                    effects[i].animation.play();

            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null) {
                    if (sprites[i].active) {
                        if (!sprites[i].waiting)
                            sprites[i].update();

                        // A scripted move steps 4 pixels per tick along moveDir. The distance is
                        // checked before each step, so it overshoots to the next multiple of 4.
                        // For example, moveDistance 30 from startY 100 moving up ends at posY 68,
                        // after 8 steps, and the stop is detected on the 9th tick.
                        if (sprites[i].moving) {
                            if (!sprites[i].silentMove) {
                                // The animStop fields are static, so these indices apply to every
                                // sprite that stops after this point in the loop, type 1 sprites
                                // included.
                                if (sprites[i].type != 1) {
                                    Sprite.animStopUp = 4;
                                    Sprite.animStopDown = 5;
                                    Sprite.animStopLeft = 6;
                                    Sprite.animStopRight = 7;
                                }

                                // Direction codes are 0 = up, 1 = down, 2 = left, 3 = right. The
                                // same codes are used by setFacing, panCameraByStep and the patrol
                                // logic below.
                                if (sprites[i].moveDir == 0) {
                                    if (Math.abs(sprites[i].posY - sprites[i].startY) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        // Finishing any move clears the global paused flag, even
                                        // if another sprite's move is still running. startX,
                                        // startY and moveDistance are zeroed so the next move
                                        // starts from fresh values.
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animStopUp);
                                        else
                                            sprites[i].setAnimation(Sprite.animAltUp);
                                    } else {
                                        sprites[i].posY -= 4;
                                        if (!inBattle)
                                            sprites[i].setAnimation(0);
                                        else
                                            sprites[i].setAnimation(Sprite.animAltUp);
                                        // It is the player's facing that is updated here, not this
                                        // sprite's, so a followCamera sprite turns the player
                                        // along with its own move.
                                        if (sprites[i].followCamera)
                                            updateSpriteFacing(player, 0);
                                    }
                                }

                                if (sprites[i].moveDir == 1) {
                                    if (Math.abs(sprites[i].posY - sprites[i].startY) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animStopDown);
                                        else
                                            sprites[i].setAnimation(Sprite.animAltDown);
                                    } else {
                                        sprites[i].posY += 4;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animWalkDown);
                                        else
                                            sprites[i].setAnimation(Sprite.animAltDown);
                                        if (sprites[i].followCamera)
                                            updateSpriteFacing(player, 1);
                                    }
                                }

                                if (sprites[i].moveDir == 2) {
                                    if (Math.abs(sprites[i].posX - sprites[i].startX) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animStopLeft);
                                        else
                                            sprites[i].setAnimation(Sprite.animAltLeft);
                                    } else {
                                        sprites[i].posX -= 4;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animWalkLeft);
                                        else
                                            sprites[i].setAnimation(Sprite.animAltLeft);
                                        if (sprites[i].followCamera)
                                            updateSpriteFacing(player, 2);
                                    }
                                }

                                if (sprites[i].moveDir == 3) {
                                    if (Math.abs(sprites[i].posX - sprites[i].startX) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animStopRight);
                                        else
                                            sprites[i].setAnimation(Sprite.animAltRight);
                                    } else {
                                        sprites[i].posX += 4;
                                        if (!inBattle)
                                            sprites[i].setAnimation(Sprite.animWalkRight);
                                        else
                                            sprites[i].setAnimation(Sprite.animAltRight);
                                        if (sprites[i].followCamera)
                                            updateSpriteFacing(player, 3);
                                    }
                                }
                            } else {
                                // move without changing the animation
                                if (sprites[i].moveDir == 0) {
                                    if (Math.abs(sprites[i].posY - sprites[i].startY) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                    } else {
                                        sprites[i].posY -= 4;
                                        if (sprites[i].followCamera)
                                            updateSpriteFacing(player, 0);
                                    }
                                }

                                if (sprites[i].moveDir == 1) {
                                    if (Math.abs(sprites[i].posY - sprites[i].startY) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                    } else {
                                        sprites[i].posY += 4;
                                        if (sprites[i].followCamera) {
                                            updateSpriteFacing(player, 1);
                                        }
                                    }
                                }

                                if (sprites[i].moveDir == 2) {
                                    if (Math.abs(sprites[i].posX - sprites[i].startX) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                    } else {
                                        sprites[i].posX -= 4;
                                        if (sprites[i].followCamera) {
                                            updateSpriteFacing(player, 2);
                                        }
                                    }
                                }

                                if (sprites[i].moveDir == 3) {
                                    if (Math.abs(sprites[i].posX - sprites[i].startX) >= sprites[i].moveDistance) {
                                        sprites[i].moving = false;
                                        paused = false;
                                        sprites[i].startX = 0;
                                        sprites[i].startY = 0;
                                        sprites[i].moveDistance = 0;
                                    } else {
                                        sprites[i].posX += 4;
                                        if (sprites[i].followCamera)
                                            updateSpriteFacing(player, 3);
                                    }
                                }
                            }
                        }
                    }

                    // chasing enemies
                    if (sprites[i].type == 63 && !canMove && !autoPlay) {
                        // This is a squared pixel distance, so the 900 test below means within 30
                        // pixels. For example, a dx of 18 and a dy of 24 gives 324 + 576 = 900,
                        // which is not chasing range.
                        int distSq = (sprites[i].posX - this.player.posX) * (sprites[i].posX - player.posX) + (sprites[i].posY - this.player.posY) * (sprites[i].posY - player.posY);

                        if (sprites[i].type == 63) {
                            if (sprites[i].active) {
                                // The hit test is given the player's top-left corner, that is the
                                // centre minus half the size. No catch happens while canSave is
                                // set.
                                if (sprites[i].hits(player.posX - (player.width >> 1), player.posY - (player.height >> 1), player, 0) && !canSave) {
                                    int id = sprites[i].id;
                                    int timer = sprites[i].hideTimer;
                                    // The catch list is grown by one entry by copying into a new
                                    // array. Each catch appends {id, hideTimer}, so catching the
                                    // same sprite twice gives two entries with the same id.
                                    if (mapTiles == null) {
                                        mapTiles = new int[1][2];
                                        mapTiles[0][0] = id;
                                        mapTiles[0][1] = timer;
                                    } else {
                                        int[][] copy = new int[mapTiles.length][2];
                                        for (int j = 0; j < copy.length; j++) {
                                            System.arraycopy(mapTiles[j], 0, copy[j], 0, 2);
                                        }
                                        mapTiles = null;
                                        mapTiles = new int[copy.length + 1][2];
                                        for (int j = 0; j < copy.length; j++) {
                                            System.arraycopy(copy[j], 0, mapTiles[j], 0, 2);
                                        }
                                        mapTiles[copy.length][0] = id;
                                        mapTiles[copy.length][1] = timer;
                                    }
                                    sprites[i].active = false;
                                    // Setting canMove stops chaser processing and player input
                                    // from the next tick on, because both require canMove to be
                                    // false.
                                    canMove = true;
                                    savePlayerPos();
                                }

                                // The chase check still runs on the tick of a catch, because
                                // active was tested before the hit deactivated the sprite.
                                if (distSq < 900 && !canSave) {
                                    // Chasing runs at speed 5 and patrolling at speed 2, so a
                                    // chaser outruns a walking player (speed 5 as well) only when
                                    // that player is blocked.
                                    sprites[i].speedX = 5;
                                    sprites[i].speedY = 5;
                                    sprites[i].faceTo(player);

                                    if (this.canSpriteMove(sprites[i]))
                                        sprites[i].step();
                                } else {
                                    sprites[i].speedX = 2;
                                    sprites[i].speedY = 2;
                                    // patrolAxis 1 patrols left and right, and 2 patrols up and
                                    // down. A blocked step reverses the direction instead of
                                    // moving. When actionCounter is 1, the patrol restarts heading
                                    // left or up.
                                    if (sprites[i].patrolAxis == 1) {
                                        if (actionCounter == 1)
                                            sprites[i].direction = 2;
                                        if (this.canSpriteMove(sprites[i]))
                                            sprites[i].step();
                                        else if (sprites[i].direction == 2)
                                            sprites[i].direction = 3;
                                        else if (sprites[i].direction == 3)
                                            sprites[i].direction = 2;
                                    } else if (sprites[i].patrolAxis == 2) {
                                        if (actionCounter == 1)
                                            sprites[i].direction = 0;
                                        if (this.canSpriteMove(sprites[i]))
                                            sprites[i].step();
                                        else if (sprites[i].direction == 0)
                                            sprites[i].direction = 1;
                                        else if (sprites[i].direction == 1)
                                            sprites[i].direction = 0;
                                    }

                                    // keep the patrol within 30 pixels of home
                                    if (sprites[i].posX > sprites[i].homeX + 30)
                                        sprites[i].direction = 2;
                                    if (sprites[i].posX < sprites[i].homeX - 30)
                                        sprites[i].direction = 3;

                                    if (sprites[i].posY > sprites[i].homeY + 30)
                                        sprites[i].direction = 0;
                                    if (sprites[i].posY < sprites[i].homeY - 30)
                                        sprites[i].direction = 1;
                                }
                            } else {
                                // While caught, the timer counts one per tick and is mirrored into
                                // the first catch entry with this id. On the 301st tick the sprite
                                // respawns at home and that entry is removed.
                                sprites[i].hideTimer += 1;
                                int id = sprites[i].id;
                                int timer = sprites[i].hideTimer;
                                if (mapTiles != null) {
                                    for (int j = 0; j < mapTiles.length; j++) {
                                        if (mapTiles[j][0] == id) {
                                            mapTiles[j][1] = timer;
                                            break;
                                        }
                                    }
                                }
                                if (sprites[i].hideTimer > 300) {
                                    sprites[i].hideTimer = 0;
                                    sprites[i].active = true;
                                    sprites[i].posX = sprites[i].homeX;
                                    sprites[i].posY = sprites[i].homeY;
                                    int removeId = sprites[i].id;
                                    if (mapTiles != null) {
                                        int index = 0;
                                        boolean found = false;
                                        for (int j = 0; j < mapTiles.length; j++) {
                                            if (mapTiles[j][0] == removeId) {
                                                found = true;
                                                index = j;
                                                break;
                                            }
                                        }
                                        if (found) {
                                            // Removing the only entry leaves mapTiles null rather
                                            // than an empty array. The continue just moves on to
                                            // the next sprite.
                                            if (mapTiles.length == 1) {
                                                mapTiles = null;
                                                continue;
                                            }
                                            // Entries before the index are copied as is, and
                                            // entries after it shift down by one. For example,
                                            // removing index 1 from [A,B,C] gives [A,C].
                                            int[][] copy = new int[mapTiles.length - 1][2];
                                            for (int j = 0; j < copy.length; j++) {
                                                if (j < index) {
                                                    System.arraycopy(mapTiles[j], 0, copy[j], 0, 2);
                                                } else if (j >= index) {
                                                    System.arraycopy(mapTiles[j + 1], 0, copy[j], 0, 2);
                                                }
                                            }
                                            mapTiles = null;
                                            mapTiles = new int[copy.length][2];
                                            for (int j = 0; j < mapTiles.length; j++) {
                                                System.arraycopy(copy[j], 0, mapTiles[j], 0, 2);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (isBoss && !chasing) {
                int x = 0;
                int y = 0;
                String s = null;
                String command = s.substring(0, 2);
                int value = Integer.parseInt(s.substring(2));
                if (command.equals("go")) {
                    y = value / 100;
                    x = value % 100;
                    scrollCameraTo(y, x);
                    isBoss = false;
                }
                if (command.equals("to")) {
                    x = value % 10000 % 100;
                    y = value % 10000 / 100;
                    drawSprite(value / 10000, y, x);
                    isBoss = false;
                }
                command.equals("mm");
            }

            if (autoPlay) {
                if (GameCanvas.auxPressed) {
                    this.player.setFacing((byte) 0);
                    this.panCameraByStep(0);
                } else if (GameCanvas.dirDownHeld) {
                    this.player.setFacing((byte) 1);
                    this.panCameraByStep(1);
                } else if (GameCanvas.upPressed) {
                    this.player.setFacing((byte) 2);
                    this.panCameraByStep(2);
                } else if (GameCanvas.downPressed) {
                    this.player.setFacing((byte) 3);
                    this.panCameraByStep(3);
                }

                // serviceRepaints blocks until the pending paint is done, so the frame is drawn
                // before the script step runs.
                this.repaint();
                this.serviceRepaints();

                // run the current script step
                if (!this.choiceMade) {
                    // This finds the row whose index equals stepCount. If stepCount has passed the
                    // last row, no step runs. Rows are {opcode, a, b, c}. Nothing is dispatched
                    // while choiceMade is set.
                    for (int i = 0; i < eventTable.length; ++i) {
                        if (this.stepCount == i) {
                            switch (this.eventTable[i][0]) {
                            case 0:
                                int typ = this.eventTable[i][1];
                                for (int l = 0; l < this.spriteCount; l++) {
                                    if (this.sprites[l] == null || this.sprites[l].type != typ)
                                        continue;
                                    this.sprites[l].scripted = true;
                                    this.sprites[l].setMode(3);
                                }
                                this.startDialog(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3]);
                                break;
                            case 1:
                                this.activateActors(this.eventTable[i][1], this.eventTable[i][2], true);
                                break;
                            // The target cell is the pixel argument divided by 16. For example, a
                            // = 40 and b = 72 give cell (2, 4). The guard keeps a repeated tick
                            // from restarting a walk already in progress.
                            case 2:
                                int iv1 = this.eventTable[i][1];
                                int iv2 = this.eventTable[i][2];
                                int iv3 = iv1;
                                if (!this.cursorActive) {
                                    this.cursorActive = true;
                                    this.cursorCellX = iv3 / 16;
                                    this.cursorCellY = iv2 / 16;

                                    this.player.speedX = 4;
                                    this.player.speedY = 4;

                                    paused = true;
                                }
                                break;
                            // This is a timed wait. rageLevel holds the length and animFrame
                            // restarts at 0. The wait ends in the check at the bottom of this
                            // method once animFrame exceeds rageLevel.
                            case 3:
                                int v1 = this.eventTable[i][1];
                                if (!isInvincible) {
                                    isInvincible = true;
                                    rageLevel = v1;
                                    animFrame = 0;
                                }
                                break;
                            case 4:
                                this.scrollCameraTo(this.eventTable[i][1], this.eventTable[i][2]);
                                break;
                            case 5:
                                v1 = this.eventTable[i][1];
                                int v2 = this.eventTable[i][2];
                                iv3 = v1;
                                for (int l = 0; l < this.spriteCount; l++) {
                                    if (this.sprites[l] == null || this.sprites[l].type != iv3)
                                        continue;
                                    this.sprites[l].setAnimation(v2);
                                }
                                // autoPlay is always true inside this block. Opcodes 5, 16, 23 and
                                // 32 advance the script themselves. The other opcodes wait for
                                // something else to advance stepCount, such as cursor arrival, the
                                // timed wait, a finished waitTarget or the called method.
                                if (this.autoPlay) this.stepCount++;
                                break;
                            case 6:
                                this.isMusicOn = false;
                                // When a is -2, the step grants gameMaps[b].rewards[c], laid out
                                // as {kind, id, amount}. Kind 0 adds money, 2 adds an item, 3 adds
                                // equipment, 1 shows the amount, 4 shows nothing, and 5 shows
                                // hintTexts[amount - 1]. Any other a is a line number into ts.say,
                                // and 78 has a fixed message.
                                if (this.eventTable[i][1] == -2) {
                                    if (this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][0] == 0) {
                                        this.gameData.money += this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][2];
                                        this.setMessage("得到" + this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][2] + "钱");
                                    } else if (this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][0] == 1) {
                                        this.setMessage("得到" + this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][2] + "经验");
                                    } else if (this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][0] == 2) {
                                        CountReward countReward = new CountReward(this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][1], this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][2]);
                                        this.gameData.bag.addItem(countReward.itemId, countReward.count);
                                        this.setMessage("得到" + countReward.count + "个" + countReward.name);
                                    } else if (this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][0] == 3) {
                                        EquipReward equipReward = new EquipReward(this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][1], this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][2]);
                                        this.gameData.bag.addEquip(equipReward.equipId, 0, equipReward.count);
                                        this.setMessage("得到" + equipReward.count + "个" + equipReward.name);
                                    } else if (this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][0] != 4) {
                                        if (this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][0] == 5) {
                                            // Hint numbers in reward data start at 1, so amount 1
                                            // shows hintTexts[0].
                                            this.setMessage("找到" + this.hintTexts[this.gameMaps[this.eventTable[i][2]].rewards[this.eventTable[i][3]][2] - 1]);
                                        }
                                    }
                                } else {
                                    if (eventTable[i][1] == 78)
                                        this.setMessage("月怜加入队伍");
                                    else
                                        this.setMessage(ImageLoader.loadText("/say/ts.say", this.eventTable[i][1]));
                                }
                                break;
                            case 7:
                                this.moveGroup(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3], true);
                                break;
                            case 8:
                                this.setGroupVisible(this.eventTable[i][1], this.eventTable[i][2]);
                                break;
                            case 9:
                                this.selectActor(this.eventTable[i][1]);
                                break;
                            case 10:
                                this.handleResult(this.eventTable[i][1]);
                                break;
                            case 11:
                                this.setActorPosition(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3]);
                                break;
                            // This stores a, b and c in actionQueue and sets choiceMade, which
                            // halts script dispatch until something clears it. An a of 10 or 16
                            // starts fully faded (255), and 13 starts clear (0).
                            case 12:
                                iv1 = this.eventTable[i][1];
                                iv2 = this.eventTable[i][2];
                                iv3 = this.eventTable[i][3];
                                if (!this.bubbleVisible) {
                                    this.bubbleVisible = true;
                                }

                                if (iv1 == 10 || iv1 == 16) {
                                    fadeAlpha = 255;
                                }
                                if (iv1 == 13) {
                                    fadeAlpha = 0;
                                }
                                this.choiceMade = true;
                                this.actionQueue[0] = iv1;
                                this.actionQueue[1] = iv2;
                                this.actionQueue[2] = iv3;
                                this.dimScreen = false;
                                break;
                            case 13:
                                this.triggerEffect(this.eventTable[i][1]);
                                break;
                            // actionQueue becomes {b, 0, 0} and battleStep becomes a before
                            // switching to sub-state 16. choiceMade holds the script while that
                            // sub-state runs.
                            case 15:
                                iv1 = this.eventTable[i][1];
                                iv2 = this.eventTable[i][2];
                                this.inScene = false;
                                this.dimScreen = false;
                                this.battleStep = iv1;
                                this.fadeTimer2 = 0;
                                this.choiceMade = true;
                                this.actionQueue[0] = iv2;
                                this.actionQueue[1] = 0;
                                this.actionQueue[2] = 0;
                                this.changeSubState(16);
                                break;
                            case 16:
                                this.inScene = true;
                                if (this.autoPlay) {
                                    this.stepCount++;
                                    actionCounter = 0;
                                }
                                break;
                            case 17:
                                this.cancelSelection();
                                break;
                            case 18:
                                this.centerOnEntityType(1);
                                this.isMusicOn = true;
                                this.setMessage(ImageLoader.loadText("/say/help.say", this.eventTable[i][1]));
                                break;
                            case 19:
                                this.centerOnEntityType(this.eventTable[i][1]);
                                this.resetToEntityType(this.eventTable[i][1]);
                                break;
                            case 20:
                                this.drawTextAt(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3]);
                                break;
                            case 21:
                                this.drawTextAligned(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3], false);
                                break;
                            // fadeTimer2 restarts only on maps 1, 4 and 17. Every map gets
                            // dimScreen off and dialogActive on.
                            case 22:
                                if (this.currentMap == 1) {
                                    this.fadeTimer2 = 0;
                                } else if (this.currentMap == 4) {
                                    this.fadeTimer2 = 0;
                                } else if (this.currentMap == 17) {
                                    this.fadeTimer2 = 0;
                                }
                                this.dimScreen = false;
                                this.dialogActive = true;
                                break;
                            case 23:
                                this.dialogActive = false;
                                if (this.autoPlay) {
                                    this.dimScreen = true;
                                    this.stepCount++;
                                    actionCounter = 0;
                                }
                                break;
                            case 24:
                                this.startDialog(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3]);
                                break;
                            case 25:
                                this.checkIdle();
                                break;
                            case 32:
                                iv1 = this.eventTable[i][1];
                                iv2 = this.eventTable[i][2];
                                this.inScene = true;
                                this.bulletTimer = iv1;
                                this.recoverAmount = iv2;
                                if (this.autoPlay) {
                                    this.stepCount++;
                                    actionCounter = 0;
                                }
                                break;
                            case 33:
                                this.cancelSelection();
                                break;
                            case 30:
                                this.moveGroup(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3], false);
                                break;
                            case 31:
                                this.activateActors(this.eventTable[i][1], this.eventTable[i][2], false);
                                break;
                            case 34:
                                this.isMusicOn = true;
                                this.setMessage(ImageLoader.loadText("/say/rw.say", this.eventTable[i][1]));
                                break;
                            }
                        }
                    }
                }

                // When a sprite's waitTarget finishes, it is released. Only sprites flagged
                // advancesScript move the script on. Active sprites get update() here as well as
                // in the first loop when not waiting, so during playback a non-waiting sprite is
                // updated twice per tick.
                for (int i = 0; i < this.spriteCount; i++) {
                    if (this.sprites[i] != null && this.sprites[i].active) {
                        if (this.sprites[i].waiting && this.sprites[i].waitTarget != null) {
                            if (this.sprites[i].waitTarget.finished) {
                                this.sprites[i].waiting = false;
                                this.hasShield = false;
                                this.activeType = 0;
                                if (this.sprites[i].advancesScript && this.autoPlay)
                                    this.stepCount++;
                                this.sprites[i].waitTarget = null;
                            }
                        }
                        this.sprites[i].update();
                    }
                }
            } else {
                this.updateTriggers();

                // Free play handles input only while the player exists and canMove is false. When
                // selectedIndex is 10, the contact and interaction checks still run but input is
                // skipped.
                if (this.player != null && !this.canMove) {
                    if (selectedIndex != 10) {
                        // sprites[0] is kept at the player's position before and after input, so
                        // it is drawn where the player is.
                        this.sprites[0].posX = this.player.posX;
                        this.sprites[0].posY = this.player.posY;

                        if (this.chasing) {
                            if (this.player.direction == 0) {
                                // A chase step ends once the player is chaseRange * 5 pixels from
                                // where it began. bagIndex holds the starting Y and chaseLimitX
                                // the starting X. For example, chaseRange 6 gives 30 pixels.
                                if (Math.abs(this.player.posY - this.bagIndex) >= this.chaseRange * 5) {
                                    this.chasing = false;
                                    GameCanvas.paused = false;
                                    this.chaseLimitX = 0;
                                    this.bagIndex = 0;
                                    this.chaseRange = 0;
                                    playClickSound();
                                }
                            }

                            if (this.player.direction == 1) {
                                if (Math.abs(this.player.posY - this.bagIndex) >= this.chaseRange * 5) {
                                    this.chasing = false;
                                    GameCanvas.paused = false;
                                    this.chaseLimitX = 0;
                                    this.bagIndex = 0;
                                    this.chaseRange = 0;
                                    playClickSound();
                                }
                            }

                            if (this.player.direction == 2) {
                                if (Math.abs(this.player.posX - this.chaseLimitX) >= this.chaseRange * 5) {
                                    this.chasing = false;
                                    GameCanvas.paused = false;
                                    this.chaseLimitX = 0;
                                    this.bagIndex = 0;
                                    this.chaseRange = 0;
                                    playClickSound();
                                }
                            }

                            if (this.player.direction == 3) {
                                if (Math.abs(this.player.posX - this.chaseLimitX) >= this.chaseRange * 5) {
                                    this.chasing = false;
                                    GameCanvas.paused = false;
                                    this.chaseLimitX = 0;
                                    this.bagIndex = 0;
                                    this.chaseRange = 0;
                                    playClickSound();
                                }
                            }
                        }

                        this.isBoss = false;
                        this.focusIndex = -1;
                        // This is the row-major tile index. For example, 16-pixel tiles, 20
                        // columns and position (40, 72) give row 4 and column 2, so the index is 4
                        // * 20 + 2 = 82.
                        this.playerTile = this.player.posY / this.tileHeight * this.mapCols + this.player.posX / this.tileWidth;
                        this.cursorY = 0;
                        this.curDirection = this.player.direction;

                        // Only one input is handled per tick, in the priority order confirm,
                        // autoPlay2, autoMove, the four directions, action, then idle.
                        if (GameCanvas.confirmPressed) {
                            GameCanvas.playClickSound();
                            this.changeSubState(12);
                            this.sprites[0].posX = this.player.posX;
                            this.sprites[0].posY = this.player.posY;
                        } else if (GameCanvas.autoPlay2) {
                            GameCanvas.playClickSound();
                            this.changeSubState(13);
                            this.sprites[0].posX = this.player.posX;
                            this.sprites[0].posY = this.player.posY;
                        } else if (GameCanvas.autoMove) {
                            GameCanvas.playClickSound();
                            // autoMove toggles canSave. It can be left only where canPlayerMove
                            // allows. It can be entered only when chapterStars[0] has reached
                            // chapterStarCost[0].
                            if (this.canSave && this.canPlayerMove()) {
                                this.sprites[0].setAnimation(this.player.direction + 4);
                                this.canSave = false;
                            } else if (GameCanvas.chapterStars[0] >= GameCanvas.chapterStarCost[0] && !this.canSave) {
                                this.sprites[0].setAnimation(this.player.direction + 8);
                                this.canSave = true;
                            } else {
                                this.sprites[0].posX = this.player.posX;
                                this.sprites[0].posY = this.player.posY;
                            }
                        } else {
                            if (GameCanvas.auxPressed) {
                                this.player.setFacing((byte) 0);
                                if (!this.canSave) {
                                    this.sprites[0].setAnimation(0);
                                    if (this.canPlayerMove()) {
                                        // Normal walking uses speed 5 and counts battleTurn. In
                                        // canSave mode, movement uses speed 8, is gated by
                                        // canDashMove and does not count turns.
                                        this.player.speedX = 5;
                                        this.player.speedY = 5;
                                        this.panCameraByStep(0);
                                        ++this.battleTurn;
                                    }
                                } else {
                                    this.sprites[0].setAnimation(Sprite.animAltUp);
                                    if (this.canDashMove()) {
                                        this.player.speedX = 8;
                                        this.player.speedY = 8;
                                        this.panCameraByStep(0);
                                    }
                                }
                            } else if (GameCanvas.dirDownHeld) {
                                this.player.setFacing((byte) 1);
                                if (!this.canSave) {
                                    this.sprites[0].setAnimation(Sprite.animWalkDown);
                                    if (this.canPlayerMove()) {
                                        this.player.speedX = 5;
                                        this.player.speedY = 5;
                                        this.panCameraByStep(1);
                                        ++this.battleTurn;
                                    }
                                } else {
                                    this.sprites[0].setAnimation(Sprite.animAltDown);
                                    if (this.canDashMove()) {
                                        this.player.speedX = 8;
                                        this.player.speedY = 8;
                                        this.panCameraByStep(1);
                                    }
                                }
                            } else if (GameCanvas.upPressed) {
                                this.player.setFacing((byte) 2);
                                if (!this.canSave) {
                                    this.sprites[0].setAnimation(Sprite.animWalkLeft);
                                    if (this.canPlayerMove()) {
                                        this.player.speedX = 5;
                                        this.player.speedY = 5;
                                        this.panCameraByStep(2);
                                        ++this.battleTurn;
                                    }
                                } else {
                                    this.sprites[0].setAnimation(Sprite.animAltLeft);
                                    if (this.canDashMove()) {
                                        this.player.speedX = 8;
                                        this.player.speedY = 8;
                                        this.panCameraByStep(2);
                                    }
                                }
                            } else if (GameCanvas.downPressed) {
                                this.player.setFacing((byte) 3);
                                if (!this.canSave) {
                                    this.sprites[0].setAnimation(Sprite.animWalkRight);
                                    if (this.canPlayerMove()) {
                                        this.player.speedX = 5;
                                        this.player.speedY = 5;
                                        this.panCameraByStep(3);
                                        ++this.battleTurn;
                                    }
                                } else {
                                    this.sprites[0].setAnimation(Sprite.animAltRight);
                                    if (this.canDashMove()) {
                                        this.player.speedX = 8;
                                        this.player.speedY = 8;
                                        this.panCameraByStep(3);
                                    }
                                }
                            } else if (GameCanvas.actionPressed) {
                                GameCanvas.playClickSound();
                                if (this.player.hasFacingTarget) {
                                    if (this.player.facingType == 65) {
                                        // Type 65 triggers only once. Its state must not already
                                        // be 1, and the location is marked before switching to
                                        // sub-state 15.
                                        if (this.sprites[this.player.facingIndex].state != 1) {
                                            this.sprites[this.player.facingIndex].setAnimation(1);
                                            this.markLocationState(this.mapId, this.player.facingIndex);
                                            this.changeSubState(15);
                                        }
                                    } else if (this.player.facingType != 63 && this.player.facingType != 64 && this.player.facingType != 56 && this.player.facingType != 1 && this.player.facingType != 3 && this.player.facingType != 4 && this.player.facingType != 2 && this.player.facingType >= 1 && this.player.facingType <= 56) {
                                        int npcIndex;
                                        // A facing type without a task gets plain dialog. A task
                                        // that is already completed shows nothing.
                                        if ((npcIndex = this.findTaskIndex(this.player.facingType)) != -1) {
                                            this.initPageLayout();
                                            if (!this.gameMaps[npcIndex].completed) {
                                                // Only tasks 0 and 2 are re-evaluated here, and only
                                                // once actorState is non-zero. Task 0 checks
                                                // progress against goal. Task 2 checks that this map
                                                // and this facing type match the goal. A match sets
                                                // 2, otherwise 1.
                                                if (this.actorState[npcIndex][0] != 0) {
                                                    switch (npcIndex) {
                                                        case 0: {
                                                            if (this.gameMaps[npcIndex].progress >= this.gameMaps[npcIndex].goal) {
                                                                this.actorState[npcIndex][0] = 2;
                                                                break;
                                                            }
                                                            this.actorState[npcIndex][0] = 1;
                                                            break;
                                                        }
                                                        case 2: {
                                                            if (this.gameMaps[npcIndex].goalMap == this.mapId && this.gameMaps[npcIndex].goal == this.player.facingType) {
                                                                this.actorState[npcIndex][0] = 2;
                                                                break;
                                                            }
                                                            this.actorState[npcIndex][0] = 1;
                                                            break;
                                                        }
                                                    }
                                                }
                                                this.initPageLayout();
                                                this.setMessage(this.gameMaps[npcIndex].text);
                                            }
                                        } else {
                                            this.startDialog(this.player.facingType, 0, 0);
                                        }
                                    }
                                }
                            } else {
                                // On map 3, directions 4 to 7 are folded back to 0 to 3 before
                                // picking the idle animation.
                                if (this.currentMap == 3 && this.player.direction >= 4 && this.player.direction <= 7) {
                                    this.player.direction -= 4;
                                }
                                // Idle animations are direction + 4 normally and direction + 12 in
                                // canSave mode, with directions 4 to 7 folded first. For example,
                                // direction 2 and direction 6 both give 14 in canSave mode.
                                if (!this.canSave) {
                                    this.sprites[0].setAnimation(this.player.direction + 4);
                                } else if (this.player.direction >= 4) {
                                    this.sprites[0].setAnimation(this.player.direction - 4 + 8 + 4);
                                } else {
                                    this.sprites[0].setAnimation(this.player.direction + 8 + 4);
                                }
                            }
                            this.sprites[0].posX = this.player.posX;
                            this.sprites[0].posY = this.player.posY;
                        }
                    }
                    this.handleEntityContact();
                    this.checkInteractions();
                }
            }

            // walk the player towards the scripted target cell
            if (this.cursorActive) {
                final int targetCellX = this.cursorCellX;
                final int targetCellY = this.cursorCellY;
                // The walk lines up the X cell first, then the Y cell. The horizontal flags are
                // cleared once X matches. On arrival, the cursor is reset and the script advances.
                if (targetCellX > this.player.posX / this.tileWidth) {
                    GameCanvas.downPressed = true;
                } else if (targetCellX < this.player.posX / this.tileWidth) {
                    GameCanvas.upPressed = true;
                } else {
                    GameCanvas.downPressed = false;
                    GameCanvas.upPressed = false;
                    if (targetCellY > this.player.posY / this.tileWidth) {
                        GameCanvas.dirDownHeld = true;
                    } else if (targetCellY < this.player.posY / this.tileWidth) {
                        GameCanvas.auxPressed = true;
                    } else {
                        GameCanvas.playClickSound();
                        this.resetCursor();
                        if (this.autoPlay) {
                            ++this.stepCount;
                        }
                    }
                }
            }

            // This ends the timed wait started by opcode 3 and advances the script when playing
            // back.
            if (this.isInvincible && this.animFrame > this.rageLevel) {
                if (this.autoPlay) {
                    ++this.stepCount;
                }
                this.animFrame = 0;
                this.isInvincible = false;
                this.rageLevel = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
