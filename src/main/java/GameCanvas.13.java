import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static int screenWidth = 320;
   public static int screenHeight = 240;
   private static int stage = 0;
   static boolean dirDownHeld = false;
   static boolean upPressed = false;
   private int auxCounter;
   private Sprite[] sprites;
   private Effect[] effects;
   /**
    * Pixel width per character, used for all scroll math. While it is 0, text never counts as
    * wider than its clip, so nothing scrolls.
    */
   public static int charWidth = 0;
   private int chaseLimitX;
   GameData gameData;
   private Battle battle;
   private boolean isAttacking2;
   private int attackRange;
   public Image sameImage;
   public Image[] charImages;
   public Image cursorImage;
   public Image[] backgroundImages;
   public Image[] attackImages;
   public Image[] frameImages;
   public SpriteSheet[] monsters;
   public Image[] bossImages;
   public Image[] buttonImages;
   public Image buttonNormal;
   public Image buttonPressed;
   public Image levelImage;
   public Image coinImage;
   public Image badgeImage;
   public Image blueTagImage;
   public Image heartIcon;
   public Image arrowImage2;
   public Image arrowSmallImage;
   public Image backgroundImage2;
   public Image[] npcImages;
   public Image[] armorImages;
   public Image doorImage;
   public Image chestImage;
   public Image[] skillCardImages;
   public Image[] bridgeImages;
   public Image[] questBannerImages;
   public Image[] monsterImages;
   public Image[] bossImages2;
   public Image[] equipIcons;
   public Image[] dialogImages;
   public Image formulaIcon;
   public Image[] cloudImages;
   public Image logoSmall;
   public Image menuBg;
   private Image dialogImage;
   public Image cursorPointer;
   /**
    * One scroll offset shared by drawNameLabel and drawDualLabel, so two selected labels drawn in
    * one frame both advance it.
    */
   private int combo;
   private int hintIndex;
   /**
    * A one-shot request to restart the caption scroll, consumed by drawScrollingCaption.
    */
   boolean loadingDone;
   private boolean[][] collisionMap;
   public int currentMap;
   LevelSpec[] gameMaps;
   private int[][] actorState;

   /**
    * Returns {spritePath, imagePath}, and both always share the same base name. Several indices
    * reuse one asset pair (0 and 7, 17 through 20, and others). An index outside 0..35 yields two
    * empty strings, not null.
    */
   public static String[] getSpritePaths(int index) {
      String[] paths = new String[2];
      String spritePath = "";
      String imagePath = "";
      switch(index) {
      case 0:
         spritePath = "/battle/act/cailang.sprite";
         imagePath = "/battle/act/cailang.png";
         break;
      case 1:
         spritePath = "/battle/act/dushe.sprite";
         imagePath = "/battle/act/dushe.png";
         break;
      case 2:
         spritePath = "/npc/qiangdao.sprite";
         imagePath = "/npc/qiangdao.png";
         break;
      case 3:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 4:
         spritePath = "/battle/act/gongjianbing.sprite";
         imagePath = "/battle/act/gongjianbing.png";
         break;
      case 5:
         spritePath = "/battle/act/laohu.sprite";
         imagePath = "/battle/act/laohu.png";
         break;
      case 6:
         spritePath = "/battle/act/muo.sprite";
         imagePath = "/battle/act/muo.png";
         break;
      case 7:
         spritePath = "/battle/act/cailang.sprite";
         imagePath = "/battle/act/cailang.png";
         break;
      case 8:
         spritePath = "/battle/act/dushe.sprite";
         imagePath = "/battle/act/dushe.png";
         break;
      case 9:
         spritePath = "/npc/qiangdao.sprite";
         imagePath = "/npc/qiangdao.png";
         break;
      case 10:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 11:
         spritePath = "/battle/act/gongjianbing.sprite";
         imagePath = "/battle/act/gongjianbing.png";
         break;
      case 12:
         spritePath = "/battle/act/laohu.sprite";
         imagePath = "/battle/act/laohu.png";
         break;
      case 13:
         spritePath = "/battle/act/muo.sprite";
         imagePath = "/battle/act/muo.png";
         break;
      case 14:
         spritePath = "/battle/act/xiedao.sprite";
         imagePath = "/battle/act/xiedao.png";
         break;
      case 15:
         spritePath = "/battle/act/xiejianxian.sprite";
         imagePath = "/battle/act/xiejianxian.png";
         break;
      case 16:
         spritePath = "/battle/act/yesha.sprite";
         imagePath = "/battle/act/yesha.png";
         break;
      case 17:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 18:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 19:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 20:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 21:
         spritePath = "/spr/26.sprite";
         imagePath = "/spr/26.png";
         break;
      case 22:
         spritePath = "/spr/25.sprite";
         imagePath = "/spr/25.png";
         break;
      case 23:
         spritePath = "/battle/act/shangguanzhen.sprite";
         imagePath = "/battle/act/shangguanzhen.png";
         break;
      case 24:
         spritePath = "/npc/qiangdao.sprite";
         imagePath = "/npc/qiangdao.png";
         break;
      case 25:
         spritePath = "/battle/act/hanqianhe.sprite";
         imagePath = "/battle/act/hanqianhe.png";
         break;
      case 26:
         spritePath = "/battle/act/xiedao.sprite";
         imagePath = "/battle/act/xiedao.png";
         break;
      case 27:
         spritePath = "/battle/act/yesha.sprite";
         imagePath = "/battle/act/yesha.png";
         break;
      case 28:
         spritePath = "/battle/act/hanhuanyu.sprite";
         imagePath = "/battle/act/hanhuanyu.png";
         break;
      case 29:
         spritePath = "/spr/25.sprite";
         imagePath = "/spr/25.png";
         break;
      case 30:
         spritePath = "/battle/act/yesha.sprite";
         imagePath = "/battle/act/yesha.png";
         break;
      case 31:
         spritePath = "/battle/act/qiangbing.sprite";
         imagePath = "/battle/act/qiangbing.png";
         break;
      case 32:
         spritePath = "/battle/act/hanqianhe.sprite";
         imagePath = "/battle/act/hanqianhe.png";
         break;
      case 33:
         spritePath = "/battle/act/hanqianhe.sprite";
         imagePath = "/battle/act/hanqianhe.png";
         break;
      case 34:
         spritePath = "/battle/act/hanhuanyu.sprite";
         imagePath = "/battle/act/hanhuanyu.png";
         break;
      case 35:
         spritePath = "/battle/act/hanhuanyu.sprite";
         imagePath = "/battle/act/hanhuanyu.png";
      }

      paths[0] = spritePath;
      paths[1] = imagePath;
      return paths;
   }

   // Releases the finished battle and picks the state that follows it.
   private void resolveAction() {
      // The outcome is copied before reset() and release(), so it survives once the battle field
      // is nulled.
      boolean battleWon = battle.won;
      battle.reset();
      battle.release();
      battle = null;
      // Every path below ends in changeState(2) or changeState(7). Only a won battle with
      // isAttacking2 clear, or a won attack with a range other than 0 or 1 outside maps 26 and 34,
      // returns to state 2.
      if(battleWon) {
         if(!isAttacking2) {
            changeState(2);
            return;
         }

         // The flag is cleared before branching, so a later battle starts as a normal one unless
         // it is set again.
         isAttacking2 = false;
         if(attackRange == 0) {
            actorState[1][0] = 2;
            initPageLayout();
            setEventTable(gameMaps[1].eventTable);
            changeState(7);
            return;
         }

         // Range 1 skips this block and falls through to the shared changeState(7) at the end.
         if(attackRange != 1) {
            if(currentMap == 26) {
               loadCartoon(currentMap);

               // Every event index up to flags.length is reset after the cartoon is queued. The
               // same loop is repeated for map 34 below.
               for(int index = 0; index < gameData.flags.length; ++index) {
                  gameData.resetEvent(index);
               }

               changeState(7);
               return;
            }

            if(currentMap == 34) {
               loadCartoon(currentMap);

               for(int index = 0; index < gameData.flags.length; ++index) {
                  gameData.resetEvent(index);
               }

               changeState(7);
               return;
            }

            changeState(2);
            return;
         }

         actorState[2][0] = 2;
         initPageLayout();
         setEventTable(gameMaps[2].eventTable);
      } else if(isAttacking2) {
         isAttacking2 = false;
         if(currentMap == 2) {
            // On map 2 the state changes to 7 before the event and story flags are written, and
            // then the method returns.
            moveGroup(1, 8, 9, Sprite.FLAG_B);
            loadCartoon(currentMap);
            changeState(7);
            gameData.setEvent(0, 1, 1);
            gameData.setEventActive(0, false);
            gameData.storyState.flags[0] = 1;
            return;
         }

         if(currentMap == 4) {
            // On map 4 the event and story flags are written before the cartoon is loaded, and the
            // shared changeState(7) follows.
            gameData.setEvent(0, 1, 1);
            gameData.setEventActive(0, false);
            gameData.storyState.flags[0] = 1;
            loadCartoon(currentMap);
         } else if(currentMap == 15) {
            loadCartoon(currentMap);
         } else if(currentMap == 20) {
            loadCartoon(currentMap);
         } else if(currentMap == 23) {
            loadCartoon(currentMap);
         } else if(currentMap == 24) {
            loadCartoon(currentMap);
         } else if(currentMap == 26) {
            loadCartoon(currentMap);
         } else if(currentMap == 31) {
            loadCartoon(currentMap);
         } else if(currentMap == 34) {
            loadCartoon(currentMap);
         } else if(currentMap == 39) {
            loadCartoon(currentMap);
         } else if(currentMap == 41) {
            loadCartoon(currentMap);
         } else if(currentMap == 47) {
            loadCartoon(currentMap);
         } else if(currentMap == 49) {
            loadCartoon(currentMap);
         } else if(currentMap == 50) {
            loadCartoon(currentMap);
         } else if(currentMap == 59) {
            loadCartoon(currentMap);
         } else if(currentMap == 60) {
            loadCartoon(currentMap);
         } else if(currentMap == 62) {
            loadCartoon(currentMap);
         } else if(currentMap == 63) {
            loadCartoon(currentMap);
         } else {
            // Any map not listed gets no cartoon but still ends in state 7. Map 64 loads its
            // cartoon first.
            if(currentMap != 64) {
               changeState(7);
               return;
            }

            loadCartoon(currentMap);
         }
      }

      changeState(7);
   }

   /**
    * Each group loads only while its field is null, so calling this again reloads nothing that is
    * already set. Looped names append the index, for example "/ui/bj0.png" to "/ui/bj2.png".
    */
   private void loadImages() {
      int i;
      if(this.cursorPointer == null) {
         this.cursorPointer = ImageLoader.loadImage("/ui/biao.png");
      }

      if(this.backgroundImages == null) {
         this.backgroundImages = new Image[3];

         for(i = 0; i < this.backgroundImages.length; ++i) {
            this.backgroundImages[i] = ImageLoader.loadImage(new StringBuffer().append("/ui/bj").append(i).append(".png").toString());
         }
      }

      if(this.attackImages == null) {
         this.attackImages = new Image[3];

         for(i = 0; i < this.attackImages.length; ++i) {
            this.attackImages[i] = ImageLoader.loadImage(new StringBuffer().append("/ui/ts").append(i).append(".png").toString());
         }
      }

      if(this.frameImages == null) {
         this.frameImages = new Image[3];

         for(i = 0; i < this.frameImages.length; ++i) {
            this.frameImages[i] = ImageLoader.loadImage(new StringBuffer().append("/ui/dk").append(i).append(".png").toString());
         }
      }

      if(this.cursorImage == null) {
         this.cursorImage = ImageLoader.loadImage("/ui/mess_zi.png");
      }

      if(this.monsters == null) {
         this.monsters = new SpriteSheet[4];

         // Each sheet pairs a .sprite and a .png with the same index, "/ui/tou0" to "/ui/tou3".
         for(i = 0; i < this.monsters.length; ++i) {
            this.monsters[i] = new SpriteSheet(new StringBuffer().append("/ui/tou").append(i).append(".sprite").toString(), new StringBuffer().append("/ui/tou").append(i).append(".png").toString());
         }
      }

      if(this.bossImages == null) {
         this.bossImages = new Image[9];
         this.bossImages[0] = ImageLoader.loadImage("/ui/shm.png");
         this.bossImages[1] = ImageLoader.loadImage("/ui/fshu.png");
         this.bossImages[2] = ImageLoader.loadImage("/ui/jyan.png");
         this.bossImages[3] = ImageLoader.loadImage("/ui/gji.png");
         this.bossImages[4] = ImageLoader.loadImage("/ui/fy.png");
         this.bossImages[5] = ImageLoader.loadImage("/ui/baoj.png");
         this.bossImages[6] = ImageLoader.loadImage("/ui/shbin.png");
      }

      if(this.buttonImages == null) {
         this.buttonImages = new Image[4];
         this.buttonImages[0] = ImageLoader.loadImage("/ui/mxl.png");
         this.buttonImages[1] = ImageLoader.loadImage("/ui/ltq.png");
         this.buttonImages[2] = ImageLoader.loadImage("/ui/hyy.png");
         this.buttonImages[3] = ImageLoader.loadImage("/ui/zhangl.png");
      }

      if(this.buttonNormal == null) {
         this.buttonNormal = ImageLoader.loadImage("/ui/qdin.png");
      }

      if(this.buttonPressed == null) {
         this.buttonPressed = ImageLoader.loadImage("/ui/fh.png");
      }

      if(this.levelImage == null) {
         this.levelImage = ImageLoader.loadImage("/ui/lv.png");
      }

      if(this.coinImage == null) {
         this.coinImage = ImageLoader.loadImage("/ui/xz.png");
      }

      if(this.badgeImage == null) {
         this.badgeImage = ImageLoader.loadImage("/ui/hz.png");
      }

      if(this.blueTagImage == null) {
         this.blueTagImage = ImageLoader.loadImage("/ui/lanz.png");
      }

      if(this.heartIcon == null) {
         this.heartIcon = ImageLoader.loadImage("/ui/weiz.png");
      }

      if(this.arrowImage2 == null) {
         this.arrowImage2 = ImageLoader.loadImage("/ui/jt2.png");
      }

      if(this.backgroundImage2 == null) {
         this.backgroundImage2 = ImageLoader.loadImage("/ui/qian.png");
      }

      if(this.npcImages == null) {
         this.npcImages = new Image[2];
         this.npcImages[0] = ImageLoader.loadImage("/ui/yezhbei2.png");
         this.npcImages[1] = ImageLoader.loadImage("/ui/yezhbei.png");
      }

      if(this.armorImages == null) {
         this.armorImages = new Image[2];
         this.armorImages[0] = ImageLoader.loadImage("/ui/wzhuanb2.png");
         this.armorImages[1] = ImageLoader.loadImage("/ui/wzhuanb.png");
      }

      if(this.doorImage == null) {
         this.doorImage = ImageLoader.loadImage("/ui/sjgb.png");
      }

      if(this.chestImage == null) {
         this.chestImage = ImageLoader.loadImage("/ui/qinld.png");
      }

      if(this.skillCardImages == null) {
         this.skillCardImages = new Image[5];
         this.skillCardImages[0] = ImageLoader.loadImage("/ui/zhuanbei.png");
         this.skillCardImages[1] = ImageLoader.loadImage("/ui/yiaop.png");
      }

      if(this.bridgeImages == null) {
         this.bridgeImages = new Image[5];
         this.bridgeImages[0] = ImageLoader.loadImage("/ui/zhuanb.png");
         this.bridgeImages[1] = ImageLoader.loadImage("/ui/wuop.png");
      }

      if(this.questBannerImages == null) {
         this.questBannerImages = new Image[2];
         this.questBannerImages[0] = ImageLoader.loadImage("/ui/zhxianrw.png");
         this.questBannerImages[1] = ImageLoader.loadImage("/ui/zhxianrw2.png");
      }

      if(this.monsterImages == null) {
         this.monsterImages = new Image[2];
         this.monsterImages[0] = ImageLoader.loadImage("/ui/zhxrw2.png");
         this.monsterImages[1] = ImageLoader.loadImage("/ui/zhxrw.png");
      }

      if(this.arrowSmallImage == null) {
         this.arrowSmallImage = ImageLoader.loadImage("/ui/jt1.png");
      }

      if(this.bossImages2 == null) {
         this.bossImages2 = new Image[2];
         this.bossImages2[0] = ImageLoader.loadImage("/ui/chuzh.png");
         this.bossImages2[1] = ImageLoader.loadImage("/ui/xiux.png");
      }

      if(equipIcons == null) {
         equipIcons = new Image[24];

         // Loads "/icon/equip/0.png" through "/icon/equip/23.png". The bound is the literal 24,
         // matching the array size.
         for(i = 0; i < 24; ++i) {
            equipIcons[i] = ImageLoader.loadImage(new StringBuffer().append("/icon/equip/").append(i).append(".png").toString());
         }
      }

      if(dialogImages == null) {
         dialogImages = new Image[7];

         for(i = 0; i < 7; ++i) {
            dialogImages[i] = ImageLoader.loadImage(new StringBuffer().append("/icon/drug/").append(i).append(".png").toString());
         }
      }

      if(this.formulaIcon == null) {
         this.formulaIcon = ImageLoader.loadImage("/icon/formula/0.png");
      }

      if(this.cloudImages == null) {
         this.cloudImages = new Image[11];

         for(i = 0; i < this.cloudImages.length; ++i) {
            this.cloudImages[i] = ImageLoader.loadImage(new StringBuffer().append("/icon/skill/").append(i).append(".png").toString());
         }
      }

      if(this.logoSmall == null) {
         this.logoSmall = ImageLoader.loadImage("/icon/ns.png");
      }

      if(this.menuBg == null) {
         this.menuBg = ImageLoader.loadImage("/icon/nsbj.png");
      }

      if(this.dialogImage == null) {
         this.dialogImage = ImageLoader.loadImage("/icon/jings.png");
      }

      if(this.sameImage == null) {
         this.sameImage = ImageLoader.loadImage("/ui/same.png");
      }

      if(this.charImages == null) {
         this.charImages = new Image[2];

         for(i = 0; i < this.charImages.length; ++i) {
            this.charImages[i] = ImageLoader.loadImage(new StringBuffer().append("/ui/x").append(i).append(".png").toString());
         }
      }

   }

   /**
    * A selected label shifts its icon 2 px right and scrolls its text inside an 80 px clip. An
    * unselected one draws statically in a 100 px clip.
    */
   public final void drawNameLabel(Graphics graphics, Image icon, String text, int x, int y, int width, boolean selected) {
      if(selected) {
         if(icon != null) {
            graphics.drawImage(icon, x + 2, y, 0);
         }

         graphics.setColor(17151);
         graphics.setClip(x + 20 + 2, y - 2, 80, 30);
         ++this.combo;
         // The offset wraps to 0 once it passes the text width minus 60. For example, 10
         // characters at charWidth 12 give 120 - 60 = 60, so the offset cycles 0..60.
         if(this.combo > text.length() * charWidth - 60) {
            this.combo = 0;
         }

         // Anchor 20 is TOP|LEFT (16 + 4). Anchor 0 is treated by MIDP as the same.
         graphics.drawString(text, x + 20 + 2 - this.combo, y - 2, 20);
         // The clip is reset after each label so later drawing is not cut to this box.
         ImageLoader.resetClip(graphics);
      } else {
         graphics.setColor(0);
         if(icon != null) {
            graphics.drawImage(icon, x, y, 0);
         }

         graphics.setClip(x + 20, y - 2, 100, 30);
         graphics.drawString(text, x + 20, y - 2, 0);
         ImageLoader.resetClip(graphics);
      }

   }

   public final void drawDualLabel(Graphics graphics, Image icon, String label, String value, int x, int y, int width, boolean selected) {
      graphics.setColor(0);
      if(selected) {
         if(icon != null) {
            graphics.drawImage(icon, x + 2, y + 2, 0);
         }

         graphics.setClip(x + 17 + 2, y, width, 30);
         graphics.setColor(17151);
         // Scroll the label when it is wider than the clip
         if(label.length() * charWidth > width) {
            ++this.combo;
            if(this.combo > label.length() * charWidth - width) {
               this.combo = 0;
            }

            graphics.drawString(label, x + 17 + 2 - this.combo, y, 20);
         } else {
            graphics.drawString(label, x + 17 + 2, y, 0);
         }

         ImageLoader.resetClip(graphics);
         // The value is right-aligned (anchor 24 = TOP|RIGHT) at x + 126, drawn after the clip
         // reset so it is not cut off.
         graphics.drawString(value, x + 17 + 2 + 5 + 70 + 32, y, 24);
      } else {
         graphics.drawImage(icon, x, y + 2, 0);
         graphics.setClip(x + 17, y, width, 30);
         graphics.drawString(label, x + 17, y, 0);
         ImageLoader.resetClip(graphics);
         graphics.drawString(value, x + 17 + 2 + 5 + 70 + 32, y, 24);
      }

   }

   public final void drawScrollingCaption(Graphics graphics, int style, String caption, int x, int y, int width, int height) {
      graphics.setClip(81, 172, 156, 30);
      // Scrolls 2 px per call while the caption overflows the 156 px clip.
      if(caption.length() * charWidth > 156) {
         this.hintIndex += 2;
         // The offset restarts at -50 once it is 20 px past the overflow. For example, a 160 px
         // caption overflows by 4, so it restarts above 24.
         if(this.hintIndex > caption.length() * charWidth - 156 + 20) {
            this.hintIndex = -50;
         }

         graphics.setColor(0);
         // At -50 the text starts at x = 80, just left of the clip edge at 81, so each pass begins
         // almost fully in view.
         graphics.drawString(caption, 30 - this.hintIndex, 177, 20);
      } else {
         graphics.setColor(0);
         // A short caption is centred (anchor 17 = TOP|HCENTER) on the screen's midline.
         graphics.drawString(caption, screenWidth >> 1, 177, 17);
      }

      // This runs after drawing, so the restart takes effect on the next call. The flag clears
      // itself.
      if(this.loadingDone) {
         this.hintIndex = -50;
         this.loadingDone = false;
      }

      ImageLoader.resetClip(graphics);
   }

   private void markSlot(int row, int lastIndex) {
      int count = 0;

      // Count sprites of type 65 up to and including lastIndex
      for(int i = 0; i < lastIndex + 1; ++i) {
         if(this.sprites[i] != null && this.sprites[i].type == 65) {
            ++count;
         }
      }

      if(this.collisionMap[row] != null) {
         // The column is the zero-based rank of this slot among type-65 sprites, counting up to
         // lastIndex. For example, if type-65 sprites sit at indices 0, 2 and 3 and lastIndex is
         // 3, count is 3 and column 2 is set. A null row is skipped.
         this.collisionMap[row][count - 1] = true;
      }

   }

}
