import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public static int screenWidth = 320;
  public static int screenHeight = 240;
  public static boolean paused = false;
  private String[] labels = null;
  private String[] creditsText = null;
  private int lineOffset = 0;
  private int counter = 0;
  private boolean soundEnabled;
  public int mapId;
  private int cursorPos;
  private static int frameCounter2 = 0;
  private static int selectedIndex = -1;
  private iApp midlet;
  static boolean confirmPressed = false;
  static boolean autoPlay2 = false;
  static boolean actionPressed = false;
  static boolean auxPressed = false;
  static boolean dirDownHeld = false;
  static boolean upPressed = false;
  static boolean downPressed = false;
  private int spriteCount;
  private static int cartoonIndex = 0;
  /**
   * 'd' is char 100, so the cache holds at most 100 path/image pairs. cartoonIndex counts the
   * filled slots.
   */
  private static String[] sceneNames = new String['d'];
  private static Image[] cachedImages = new Image['d'];
  private Sprite player;
  private Sprite[] sprites;
  private Item[] items;
  private int moveSpeed;
  private int fadeTimer;
  private int curDirection;
  private int delay;
  private int pageSize;
  private boolean confirmPending;
  private int cameraX;
  private boolean hasMoreSubPages;
  private int cameraY;
  private int cursorX;
  private int mapCols;
  private int mapRows;
  private int tileWidth;
  private int tileHeight;
  private static Player bgmPlayer;
  private int volume;
  private boolean gameStarted;
  private int[][] mapTiles;
  public Image backgroundImage;
  private boolean inScene;
  public int currentMap;
  private int battleStep;
  private int fadeLevel;
  
  private void update()
  {
    beginUpdate(0);
    // Each selectedIndex is a separate if, not else-if, so a selectedIndex set earlier in this call is also
    // handled later in the same call. State 0 therefore shows the menu in the same frame.
    if (selectedIndex == 0)
    {
      this.moveSpeed = 1;
      paused = false;
      selectedIndex = 4;
    }
    if (selectedIndex == 4)
    {
      if (upPressed)
      {
        playClickSound();
        // The cursor wraps: up from 0 goes to the last entry, and down from the last goes to 0.
        this.cursorPos -= 1;
        if (this.cursorPos < 0) {
          this.cursorPos = (GameData2.entries.length - 1);
        }
      }
      if (downPressed)
      {
        playClickSound();
        this.cursorPos += 1;
        if (this.cursorPos > GameData2.entries.length - 1) {
          this.cursorPos = 0;
        }
      }
      if (autoPlay2) {
        playClickSound();
      }
      if ((actionPressed) || (confirmPressed)) {
        playClickSound();
        // The cursor is 0 to 6; each value selects one menu action.
        switch (this.cursorPos)
        {
        case 0: 
          this.inScene = false;
          this.battleStep = 0;
          this.fadeLevel = 0;
          changeSubState(16);
          
          break;
        case 1: 
          if (this.gameStarted)
          {
            // The chained assignment zeroes both counter and lineOffset.
            this.lineOffset = (this.counter = 0);
            clearMenu();
            initStoryPage();
            buildStageData();
            initPageLayout();
            changeState(7);
          }
          else
          {
            setMessage("没有存档");
          }
          break;
        case 6: 
          selectedIndex = 5;
          break;
        case 4: 
          selectedIndex = 3;
          break;
        case 3: 
          this.hasMoreSubPages = false;
          // Relies on pageSize already being nonzero; a zero would throw ArithmeticException.
          // (length - 1) / pageSize > 0 means more than one page. For example, pageSize 8 and 9
          // lines give 8 / 8 = 1.
          if ((this.creditsText.length - 1) / this.pageSize > 0)
          {
            this.hasMoreSubPages = true;
            this.cameraY = 0;
          }
          else
          {
            this.hasMoreSubPages = false;
            this.cameraY = 0;
          }
          selectedIndex = 2;
          
          break;
        case 2: 
          this.cameraX = 0;
          layoutStory();
          // Titles are wrapped to the screen width minus 60 pixels.
          this.labels = ImageLoader.wrapText(GameData2.titles[this.cameraX], screenWidth - 60);
          selectedIndex = 1;
          
          break;
        case 5: 
          try
          {
            ((MIDlet) this.midlet).platformRequest(Menu.getUrl());
          }
          catch (ConnectionNotFoundException ex)
          {
            ex.printStackTrace();
          }
        }
      }
    }
    if (selectedIndex == 5)
    {
      if (autoPlay2)
      {
        playClickSound();
        selectedIndex = 4;
      }
      if ((actionPressed) || (confirmPressed)) {
        playClickSound();
        try
        {
          // The player is released only when sound is on, so bgmPlayer must exist in that case.
          if (this.soundEnabled)
          {
            bgmPlayer.stop();
            bgmPlayer.deallocate();
            bgmPlayer.close();
          }
          // Any exception from stopping the player or from destroyApp is swallowed.
          this.midlet.destroyApp(false);
        }
        catch (Exception ex) {}
      }
    }
    if (selectedIndex == 1)
    {
      // 60 pixels are reserved and each line is 22 pixels high. At height 240 that gives (240 -
      // 60) / 22 = 8 lines per page.
      this.pageSize = ((screenHeight - 60) / 22);
      if ((this.confirmPending) && 
        (confirmPressed))
      {
        playClickSound();
        this.cursorX += 1;
        // Wraps to the first page after the last one. For example, 17 lines at 8 per page give
        // pages 0 to 2.
        if (this.cursorX > (this.labels.length - 1) / this.pageSize) {
          this.cursorX = 0;
        }
      }
      // Up takes priority over down, and down over leaving with autoPlay2, within one frame.
      if (upPressed)
      {
        playClickSound();
        this.cameraX -= 1;
        if (this.cameraX < 0) {
          this.cameraX = (GameData2.titles.length - 1);
        }
        this.labels = ImageLoader.wrapText(GameData2.titles[this.cameraX], screenWidth - 60);
        layoutStory();
      }
      else if (downPressed)
      {
        playClickSound();
        this.cameraX += 1;
        if (this.cameraX > GameData2.titles.length - 1) {
          this.cameraX = 0;
        }
        this.labels = ImageLoader.wrapText(GameData2.titles[this.cameraX], screenWidth - 60);
        layoutStory();
      }
      else if (autoPlay2)
      {
        playClickSound();
        selectedIndex = 4;
      }
    }
    if (selectedIndex == 2)
    {
      this.pageSize = ((screenHeight - 60) / 22);
      if ((this.hasMoreSubPages) && 
        (confirmPressed))
      {
        playClickSound();
        this.cameraY += 1;
        if (this.cameraY > (this.creditsText.length - 1) / this.pageSize) {
          this.cameraY = 0;
        }
      }
      if (autoPlay2)
      {
        playClickSound();
        selectedIndex = 4;
      }
    }
    if (selectedIndex == 3)
    {
      if (autoPlay2)
      {
        playClickSound();
        selectedIndex = 4;
      }
      if ((confirmPressed) || (actionPressed))
      {
        playClickSound();
        if (this.soundEnabled) {
          this.soundEnabled = false;
        } else {
          this.soundEnabled = true;
        }
      }
      if (downPressed)
      {
        playClickSound();
        // Down raises and up lowers the volume in steps of 5. It stays within 0 to 100 while it is
        // a multiple of 5; up from 5 gives 0.
        if (this.volume < 100) {
          this.volume += 5;
        } else {
          this.volume = 100;
        }
      }
      if (upPressed)
      {
        playClickSound();
        if (this.volume >= 10) {
          this.volume -= 5;
        } else {
          this.volume = 0;
        }
      }
    }
    if (selectedIndex == 14) {
      handleChoice();
    }
    if (selectedIndex == 16) {
      updateChoices();
    }
  }
  
  /**
   * serviceRepaints blocks until the queued paint finishes, so the returned count matches a drawn
   * frame.
   */
  private int refreshFrame()
  {
    frameCounter2 += 1;
    repaint();
    serviceRepaints();
    return frameCounter2;
  }
  
  /**
   * Starts at the first page and allows paging only when the wrapped labels span more than one
   * page. Needs labels set and pageSize nonzero.
   */
  private void layoutStory()
  {
    this.confirmPending = false;
    this.cursorX = 0;
    int pageNum = (this.labels.length - 1) / this.pageSize;
    if (pageNum > 0)
    {
      this.confirmPending = true;
      
      return;
    }
    this.confirmPending = false;
  }
  
  /**
   * Both arrays are dropped before System.gc() so the old images can be collected before the new
   * arrays are allocated.
   */
  private static void clearImageCache()
  {
    sceneNames = null;
    cachedImages = null;
    System.gc();
    sceneNames = new String['d'];
    cachedImages = new Image['d'];
    cartoonIndex = 0;
  }
  
  // Returns the cached image for the path, loading and caching it on first use
  public static Image loadCachedImage(String imagePath)
  {
    int idx = -1;
    for (int i = 0; i < cartoonIndex; i++) {
      if (imagePath.compareTo(sceneNames[i]) == 0)
      {
        idx = i;
        
        break;
      }
    }
    if (idx == -1)
    {
      // The new entry goes in slot cartoonIndex, which is then increased, so cartoonIndex - 1
      // below is that same slot.
      sceneNames[cartoonIndex] = imagePath;
      cachedImages[cartoonIndex] = ImageLoader.load(imagePath);
      cartoonIndex += 1;
      
      return cachedImages[(cartoonIndex - 1)];
    }
    return cachedImages[idx];
  }
  
  /**
   * Appends an NPC at slot spriteCount, so sprites must have room for it. Each mapTiles row is
   * {sprite index, event index}. The first row matching this sprite makes it start inactive with
   * that event index.
   */
  private void addNpc(String npcName, int npcX, int npcY, int anim, int type, int skill)
  {
    SpriteSheet sprite = null;
    sprite = new SpriteSheet("/npc/" + npcName + ".sprite", "/npc/" + npcName + ".png");
    Sprite animSeq;
    Sprite s = animSeq = new Sprite(sprite);
    animSeq.layerCount = type;
    animSeq.posX = npcX;
    animSeq.posY = npcY;
    animSeq.homeX = npcX;
    animSeq.homeY = npcY;
    animSeq.dashTimer = skill;
    animSeq.setAnimation(anim);
    // Post-increment gives the sprite the old count, which is the slot it is stored in.
    animSeq.index = (this.spriteCount++);
    this.sprites[(this.spriteCount - 1)] = s;
    s.active = true;
    s.eventIndex = 0;
    if (this.mapTiles != null) {
      for (int i = 0; i < this.mapTiles.length; i++) {
        if (this.mapTiles[i][0] == s.index)
        {
          s.active = false;
          s.eventIndex = this.mapTiles[i][1];
          break;
        }
      }
    }
  }
  
  /**
   * Scene sprites are kind 65, which canPlayerMove treats as blocking.
   */
  private void addSceneSprite(String sceneName, int posX, int posY, int frameIdx, int maxRight)
  {
    SpriteSheet sceneSprite = null;
    sceneSprite = new SpriteSheet("/scene/" + sceneName + ".sprite", "/scene/" + sceneName + ".png");
    Sprite sprite1;
    Sprite animSeq = sprite1 = new Sprite(sceneSprite);
    sprite1.layerCount = 65;
    sprite1.posX = posX;
    sprite1.posY = posY;
    sprite1.lastScrollX = maxRight;
    sprite1.setAnimation(frameIdx);
    sprite1.active = true;
    sprite1.index = (this.spriteCount++);
    this.sprites[(this.spriteCount - 1)] = sprite1;
  }
  
  private void addPlayerSprite(int idle, int charId, int startX, int startY, boolean hidden)
  {
    int added = 0;
    SpriteSheet playerSprite = null;
    playerSprite = new SpriteSheet("/npc/" + "npc01" + ".sprite", "/npc/" + "npc01" + ".png");
    Sprite sprite1;
    Sprite s = sprite1 = new Sprite(1, playerSprite);
    sprite1.active = true;
    if (hidden) {
      sprite1.active = false;
    } else {
      sprite1.active = true;
    }
    sprite1.posX = startX;
    sprite1.posY = startY;
    sprite1.homeX = startX;
    sprite1.homeY = startY;
    sprite1.setAnimation(charId);
    // Reuse the slot of an inactive sprite of the same kind if there is one
    int i = 0;
    while (i < this.spriteCount)
    {
      if ((this.sprites[i].layerCount == 1) && (!this.sprites[i].active))
      {
        this.sprites[i] = s;
        this.sprites[i].index = this.spriteCount;
        added = 1;
        
        break;
      }
      i++;
    }
    if (added == 0)
    {
      s.index = (this.spriteCount++);
      this.sprites[(this.spriteCount - 1)] = s;
    }
  }
  
  /**
   * Pans the camera once per step of the player's step size, rounding up. For example, tileWidth
   * 16, xOffset 2 and stepX 4 give 8 pans. Zero or negative offsets pan nothing. stepX and stepY
   * must be positive or the loop never ends.
   */
  private void drawAt(int xOffset, int yOffset)
  {
    for (int i = 0; i < this.tileWidth * xOffset; i += this.player.stepX) {
      panCameraByStep(3);
    }
    for (int i = 0; i < this.tileHeight * yOffset; i += this.player.stepY) {
      panCameraByStep(1);
    }
  }
  
  /**
   * Same as drawAt but walks 8 pixels further on each axis.
   */
  private void walkTilesPadded(int xOffset, int yOffset)
  {
    for (int i = 0; i < this.tileWidth * xOffset + 8; i += this.player.stepX) {
      panCameraByStep(3);
    }
    for (int i = 0; i < this.tileHeight * yOffset + 8; i += this.player.stepY) {
      panCameraByStep(1);
    }
  }
  
  /**
   * Pans one unit per count: i times along direction 3, then stat times along direction 1.
   */
  private void drawStat(int i, int stat)
  {
    for (int yy = 0; yy < i; yy++) {
      panCamera(3);
    }
    for (int yy = 0; yy < stat; yy++) {
      panCamera(1);
    }
  }
  
  /**
   * Tests whether one step in the facing direction is allowed. Facing 0 moves up, 1 down, 2 left
   * and 3 right; any other value tests the current position. posX/posY are treated as the sprite's
   * centre, so nextTileX/nextTileY are the top-left corner after the step.
   */
  private boolean canPlayerMove()
  {
    int nextTileX = this.player.posX - (this.player.width >> 1);
    int nextTileY = this.player.posY - (this.player.height >> 1);
    switch (this.player.facing)
    {
    case 0: 
      nextTileY -= this.player.stepY;
      
      break;
    case 1: 
      nextTileY += this.player.stepY;
      
      break;
    case 2: 
      nextTileX -= this.player.stepX;
      
      break;
    case 3: 
      nextTileX += this.player.stepX;
    }
    // The top 16 pixels are never walkable. Using >= blocks a step whose far edge would touch the
    // map's last pixel.
    if ((nextTileX < 0) || (nextTileY < 16) || 
      (nextTileX + this.player.width >= this.mapCols * this.tileWidth) || (nextTileY + this.player.height >= this.mapRows * this.tileHeight))
    {
      return false;
    }
    // Nine points of the box are tested against the tiles: the four corners, the four edge
    // midpoints and the centre.
    if (!isTileFree((nextTileX + (this.player.width >> 1)) / this.tileWidth, nextTileY / this.tileHeight)) {
      return false;
    }
    if (!isTileFree((nextTileX + (this.player.width >> 1)) / this.tileWidth, (nextTileY + this.player.height) / this.tileHeight)) {
      return false;
    }
    if (!isTileFree(nextTileX / this.tileWidth, (nextTileY + (this.player.height >> 1)) / this.tileHeight)) {
      return false;
    }
    if (!isTileFree((nextTileX + this.player.width) / this.tileWidth, (nextTileY + (this.player.height >> 1)) / this.tileHeight)) {
      return false;
    }
    if (!isTileFree(nextTileX / this.tileWidth, nextTileY / this.tileHeight)) {
      return false;
    }
    if (!isTileFree((nextTileX + this.player.width) / this.tileWidth, nextTileY / this.tileHeight)) {
      return false;
    }
    if (!isTileFree((nextTileX + this.player.width) / this.tileWidth, (nextTileY + this.player.height) / this.tileHeight)) {
      return false;
    }
    if (!isTileFree(nextTileX / this.tileWidth, (nextTileY + this.player.height) / this.tileHeight)) {
      return false;
    }
    if (!isTileFree((nextTileX + (this.player.width >> 1)) / this.tileWidth, (nextTileY + (this.player.height >> 1)) / this.tileHeight)) {
      return false;
    }
    boolean check = true;
    for (int i = 0; i < this.spriteCount; i++) {
      // Kinds 2, 3, 4 and 88 never block here; kind 88 is checked as a trigger below.
      if ((this.sprites[i] != null) && (this.sprites[i].active) && (isOnScreen(this.sprites[i])) && (this.sprites[i].layerCount != 3) && (this.sprites[i].layerCount != 4) && (this.sprites[i].layerCount != 2) && (this.sprites[i].layerCount != 88))
      {
        int tileDistX = Math.abs(this.sprites[i].posX - this.player.posX) / this.tileWidth;
        int tileDistY = Math.abs(this.sprites[i].posY - this.player.posY) / this.tileHeight;
        // Only sprites under 20 tiles away on both axes are hit-tested.
        if ((this.sprites[i].index != this.player.index) && (tileDistX < 20) && (tileDistY < 20)) {
          if ((this.sprites[i].hitTest(nextTileX, nextTileY, this.player, 0)) || (this.sprites[i].hitTest(nextTileX, nextTileY, this.player, 2))) {
            check = false;
          }
          if (!check) {
            // A hit blocks the move only for kinds up to 4 or kind 65; hits with other kinds are
            // ignored.
            if (this.sprites[i].layerCount <= 4)
            {
              
              return false;
            }
            else if (this.sprites[i].layerCount == 65)
            {
              
              return false;
            }
          }
        }
      }
    }
    // Touching a trigger sprite on certain maps starts the matching cartoon
    check = true;
    for (int i = 0; i < this.spriteCount; i++) {
      if ((this.sprites[i] != null) && (this.sprites[i].active) && (isOnScreen(this.sprites[i])) && (this.sprites[i].layerCount == 88))
      {
        int tileDistX = Math.abs(this.sprites[i].posX - this.player.posX) / this.tileWidth;
        int tileDistY = Math.abs(this.sprites[i].posY - this.player.posY) / this.tileHeight;
        if (this.sprites[i].index != this.player.index)
        {
          if (this.sprites[i].hitTest(nextTileX, nextTileY, this.player, 0)) {
            check = false;
          }
          if (!check) {
            // Each trigger is tied to one currentMap/mapId pair and allows the move after starting
            // the cartoon. On maps 3 and 9 drawSprite runs before loadCartoon; on 16, 33 and 54 it
            // runs after.
            if ((this.currentMap == 3) && (this.mapId == 1))
            {
              this.inScene = false;
              this.curDirection = 1;
              
              playClickSound();
              
              drawSprite(2, 5, 5);
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 7) && (this.mapId == 3))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 8) && (this.mapId == 7))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 9) && (this.mapId == 59))
            {
              this.inScene = false;
              this.curDirection = 1;
              playClickSound();
              
              drawSprite(9, 5, 5);
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 11) && (this.mapId == 16))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 16) && (this.mapId == 14))
            {
              this.inScene = false;
              this.curDirection = 1;
              playClickSound();
              
              loadCartoon(this.currentMap);
              
              drawSprite(8, 5, 5);
              
              return true;
            }
            if ((this.currentMap == 18) && (this.mapId == 15))
            {
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 19) && (this.mapId == 16))
            {
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 21) && (this.mapId == 17))
            {
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 25) && (this.mapId == 22))
            {
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 27) && (this.mapId == 58))
            {
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 30) && (this.mapId == 29))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 32) && (this.mapId == 35))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 33) && (this.mapId == 38))
            {
              this.inScene = false;
              this.curDirection = 1;
              playClickSound();
              
              loadCartoon(this.currentMap);
              
              drawSprite(39, 5, 5);
              
              return true;
            }
            if ((this.currentMap == 37) && (this.mapId == 32))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 38) && (this.mapId == 40))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 40) && (this.mapId == 39))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 42) && (this.mapId == 58))
            {
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 48) && (this.mapId == 43))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 50) && (this.mapId == 44))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 51) && (this.mapId == 45))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 52) && (this.mapId == 46))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 54) && (this.mapId == 47))
            {
              this.inScene = false;
              this.curDirection = 1;
              playClickSound();
              
              loadCartoon(this.currentMap);
              
              drawSprite(48, 5, 5);
              
              return true;
            }
            if ((this.currentMap == 55) && (this.mapId == 28))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 56) && (this.mapId == 48))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 57) && (this.mapId == 49))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 58) && (this.mapId == 50))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
            if ((this.currentMap == 61) && (this.mapId == 57))
            {
              
              loadCartoon(this.currentMap);
              
              return true;
            }
          }
        }
      }
    }
    return true;
  }
}
