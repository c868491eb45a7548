/*
 * Runs a full-screen MIDP game. A thread started from the constructor, or again from showNotify
 * after running was cleared, repeats handleInput, updateState, repaint and serviceRepaints, and
 * pads each frame to at least 20 ms. The static state and subState values choose both the
 * per-frame logic and the draw routine that paint calls. setState does the entry work for a state,
 * such as loading images, story text or tile maps. During play (state 2) the camera follows the
 * player, on-screen spawns and enemies update, and updateSpawns and updateEnemies settle combat,
 * experience and damage, while hitsSolid, canMoveLeft/Right and the other tile probes steer the
 * player's state machine in handleInput. Key presses go into a two-slot buffer that decayKeys
 * clears, and the reached stage is kept as one byte in a record store.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Set in falling state 10 once the player is more than 80 px below startY. If the player then
   * reaches state 0 in the same handleInput pass, the player dies; any state other than 0 or 10
   * clears it.
   */
  public boolean hardLanding = false;
  /**
   * Effects queued during updates and in drawGame; drawGame draws each one once and then empties
   * the vector, so an effect shows for a single frame unless it is queued again.
   */
  public Vector effects = new Vector();
  /**
   * Set in initGame before the loop thread starts and passed to the Enemy2 created in
   * loadLevelAssets.
   */
  public static GameCanvas instance;
  /**
   * Created lazily when a menu entry that needs it is chosen; its form is shown in state 19 and
   * its responseText is drawn by drawVerifyFailure, so it must be non-null there.
   */
  public VerifyScreen info;
  public Enemy2 player = null;

  public Image itemImage = null;
  public int startY = 0;

  /**
   * Read every play frame without a null check on the array itself, so it must be assigned before
   * state 2. A defeated entry's slot is set to null in updateSpawns.
   */
  public Enemy3[] spawns;
  public Enemy3 currentSpawn;
  /**
   * Each slot is set to null once its entry reaches state 9 (see updateEnemies).
   */
  public Enemy[] enemies;
  public Enemy currentEnemy;
  public int stage = 0;

  /**
   * Top-left corner of the 176x208 view in map pixels, kept within 0..maxCameraX and 0..maxCameraY
   * by setCamera.
   */
  public int cameraX; public int cameraY;
  /**
   * Point that moveCamera eases cameraX/cameraY toward, clamped by setCameraTarget.
   */
  public int targetX; public int targetY;
  public boolean cameraMoving = true;

  /**
   * Horizontal shift of the second background image, always recomputed as cameraX / 6.
   */
  public int parallaxOffset = 0;

  public int mapWidth; public int mapHeight;
  /**
   * Map size minus the 176x208 view. These are computed when a stage starts (runStoryStep case 5)
   * and when its second part loads (updateState case 5).
   */
  public int maxCameraX; public int maxCameraY;

  public SoundPlayer sound;
  public boolean soundOn;

  public boolean keyDown = false;
  public long lastKeyTime = 0L;
  /**
   * keys[0] holds the newest key code and keys[1] the one before it. Handlers write 0 into keys[0]
   * to consume a press; otherwise the same code is seen again each frame until decayKeys clears
   * it.
   */
  public int[] keys = new int[2];

  public Image bgImage1 = null;
  public Image bgImage2 = null;
  public Image menuBg = null;

  /**
   * Screen/mode selector. From the code: 153 splash, 0 loading, 1 main menu, 2 play, 3 story and
   * stage loading, 4 pause, 5 second-part transition, 6 next stage, 7 retry prompt, 8 free camera,
   * 9 and 16 info pages, 17 ending text, 18 options, 19 verification form, 20 to 22 verification
   * screens.
   */
  public static int state;
  /**
   * Meaning depends on state: menu cursor (0..4), options cursor (0..3), loading phase in state 3,
   * the left clip edge in state 5, and a scratch y cursor in several draw routines.
   */
  public static int subState;

  /**
   * y of the first scrolling text line; in state 5 it is the right clip edge instead.
   */
  public static int textScroll;

  public static String[] storyLines = { "" };

  /**
   * Loop condition for run; clearing it through the menu's last entry ends the loop and the
   * MIDlet.
   */
  public static boolean running = true;
  public static boolean inSecondPart = false;
  /**
   * Reset to false when a stage starts. While it is true and inSecondPart is false, play moves to
   * the transition state 5.
   */
  public static boolean doorReached = false;
  /**
   * Frame counter used for blinking and colour cycling.
   */
  public int tick = 0;
  /**
   * Time taken at the start of each frame, used as the clock for the splash timeout, key decay,
   * comboTime and the retry delay.
   */
  public long frameStart;
  public long frameEnd;
  public long splashEnd = 0L;

  /**
   * setFullScreenMode comes first so the canvas size is set before the loop starts drawing.
   */
  public GameCanvas()
  {
    setFullScreenMode(true);
    initGame();
    this.sound = new SoundPlayer(); this.soundOn = true;
  }

  private void initGame()
  {
    instance = this;
    // frameStart must be set before setState(153), which bases splashEnd on it.
    this.frameStart = System.currentTimeMillis();
    setState(153);
    new Thread(this).start();
  }

  /**
   * Called when the canvas becomes visible; it starts a new loop thread only when the previous
   * loop has stopped.
   */
  public final void showNotify()
  {
    System.gc();
    if (!running) {
      running = true;
      new Thread(this).start();
    }
  }

  public final void run()
  {
    while (running) {
      // Per frame, input is read before the state update and the paint is forced with
      // serviceRepaints, so drawing always follows the update of the same tick.
      this.tick += 1;
      this.frameStart = System.currentTimeMillis();
      handleInput();
      updateState();
      repaint();
      serviceRepaints();
      this.frameEnd = System.currentTimeMillis();

      // Keep a frame at 20 ms at least
      if (this.frameEnd - this.frameStart < 20) try {
          // Sleeps for the rest of 20 ms: a frame that took 7 ms sleeps 13 ms, and one that took
          // 20 ms or more does not sleep.
          Thread.sleep(20 - (this.frameEnd - this.frameStart));
        } catch (InterruptedException err) {
          System.out.println("error in run");
        }
    }
    // Reached only after running is cleared, which ends the application.
    Ninja.ninja.notifyDestroyed();
  }

  private void updateCameraTarget()
  {
    // The target keeps the player 50 px from the left edge when facing right and 115 px when
    // facing left, with the feet 160 px from the top (posY + 48 - 208). A player at (500, 400)
    // facing right gives a target of (450, 240) before clamping.
    int camOffX = -50;
    if (!this.player.facingRight) {
      camOffX = -115;
    }
    setCameraTarget(this.player.posX + camOffX, this.player.posY + 48 - 208);
    if (this.cameraMoving)
      moveCamera();
  }

  /**
   * Jumps the camera straight to a point, clamped to the map. It is used by the free camera and
   * the transition, unlike the eased movement of moveCamera.
   */
  private void setCamera(int x, int y)
  {
    this.cameraX = x;
    this.cameraY = y;

    if (this.cameraX < 0) {
      this.cameraX = 0;
    }
    if (this.cameraX > this.maxCameraX) {
      this.cameraX = this.maxCameraX;
    }
    if (this.cameraY < 0) {
      this.cameraY = 0;
    }
    if (this.cameraY > this.maxCameraY) {
      this.cameraY = this.maxCameraY;
    }

    // Recomputed here because the camera moved without going through moveCamera.
    this.parallaxOffset = (this.cameraX / 6);
  }

  private void setCameraTarget(int x, int y)
  {
    this.targetX = x;
    this.targetY = y;

    if (this.targetX < 0) {
      this.targetX = 0;
    }
    if (this.targetX > this.maxCameraX) {
      this.targetX = this.maxCameraX;
    }
    if (this.targetY < 0) {
      this.targetY = 0;
    }
    if (this.targetY > this.maxCameraY) {
      this.targetY = this.maxCameraY;
    }
    this.cameraMoving = true;
  }

  /**
   * Eases the camera 3 px a frame, or 4 px when more than 50 px away, and snaps once it is 1 px
   * off. A camera at 100 with target 102 goes to 103, then sees target == cameraX - 1 and snaps to
   * 102. A target 60 px away moves 4 px a step.
   */
  private void moveCamera()
  {
    if (!this.cameraMoving) {
      return;
    }

    // Both axes matching ends the motion until setCameraTarget is called again.
    if ((this.targetX == this.cameraX) && (this.targetY == this.cameraY)) {
      this.cameraMoving = false;
      return;
    }

    if (this.targetX > this.maxCameraX) {
      this.targetX = this.maxCameraX;
    }
    if (this.targetX < 0) {
      this.targetX = 0;
    }

    if ((this.targetX == this.cameraX - 1) || (this.targetX == this.cameraX + 1))
    {
      this.cameraX = this.targetX;
    }
    else if (this.targetX != this.cameraX)
      if ((this.targetX - this.cameraX > 50) || (this.targetX - this.cameraX < -50))
      {
        this.cameraX = (this.targetX > this.cameraX ? this.cameraX + 4 : this.cameraX - 4);
      }
      else
        this.cameraX = (this.targetX > this.cameraX ? this.cameraX + 3 : this.cameraX - 3);
    // Y uses the same rules as x; the 50-px test is written the other way round but gives the same
    // result.
    if ((this.targetY == this.cameraY - 1) || (this.targetY == this.cameraY + 1))
    {
      this.cameraY = this.targetY;
    }
    else if (this.targetY != this.cameraY)
      if ((this.cameraY - this.targetY > 50) || (this.cameraY - this.targetY < -50))
      {
        this.cameraY = (this.targetY > this.cameraY ? this.cameraY + 4 : this.cameraY - 4);
      }
      else {
        this.cameraY = (this.targetY > this.cameraY ? this.cameraY + 3 : this.cameraY - 3);
      }
    this.parallaxOffset = (this.cameraX / 6);
  }

  /**
   * Does the entry work for a state and then stores it, so the case code runs while state still
   * holds the old value.
   */
  private void setState(int newState)
  {
    switch (newState) {
    case 153:
      try {
        // If either logo fails to load, the exception is ignored and the image stays null.
        this.bgImage1 = Image.createImage("/logo.png");
        this.bgImage2 = Image.createImage("/addr.png");
        // The splash lasts 4.5 s from the frame that entered it; handleInput leaves it once
        // frameStart passes splashEnd.
        this.splashEnd = (this.frameStart + 4500L);
      }
      catch (Exception localException1) {
      }
      break;
    case 0:
      subState = 0;
      break;
    case 1:
      subState = 0;
      // Loaded only once and kept for later returns to the menu.
      if (this.menuBg == null)
        this.menuBg = GameUtil.loadImage("/Resource/me");
      break;
    case 2:
      // Needs the player created by loadLevelAssets; it lets updateState run player.update.
      this.player.started = true;
      break;
    case 7:
      this.keys[0] = 0;
      break;
    case 17:
      // Starts the ending text at y 208, just below the 208-px play area, so it scrolls in from
      // the bottom.
      textScroll = 208;
      storyLines = new String[] { "尾声", "家康倒下了，但窗外的天空依", 
        "旧是血红色，在血色的夕阳下", "，城里的暴民已经开始与剩余", 
        "敌军交战，那种眼神是何其的", "熟悉，在桶狭间，在本能寺或", 
        "是不久前的大阪城都能看见这", "样的疯狂的表情。忍者，这个", 
        "特殊的环境下造就的工具，也", "许在不久之后会慢慢的消失在", 
        "历史的漩涡里，变成人们记忆", "里的一种符号，或许这样对甚", 
        "来说已是最好的结局了，因为", "经过这次战斗他已明白，所谓", 
        "的复仇对历史的进程没有任何", "的影响，虽然家康已死，但德", 
        "川幕府时代已经来临，而伴随", "着西方传教士一同传来的火器", 
        "，会从根本上改变忍者的命运", "，这，将是一种无法抗拒的改", "变。" };

      break;
    case 18:
      subState = 0;
      break;
    case 3:
      // -99 makes runStoryStep choose the story text for the stage number raised on the next line.
      // New game sets stage to 0, so the first entry here gives stage 1.
      subState = -99;
      textScroll = 208;
      this.stage += 1;
      this.keys[0] = 0;
      break;
    case 5:
      // Both values start at 88, the middle of the 176-px width, so the clip begins empty;
      // updateState widens it 2 px each way per frame until it spans 0..176, which takes 44
      // frames.
      subState = 88;
      textScroll = 88;
      // Loads the second-part tiles and frames for the current stage and sets them up with mode 4.
      TileMap.loadTiles("/Resource/yb/gate" + this.stage + 
        "_e.yb3");
      TileMap.loadTileFrames("/Resource/yb/gate" + this.stage + 
        "_e.yb5");
      TileMap.setup(this.stage, 4);
      break;
    }
    state = newState;
  }

  /**
   * Must run before a stage starts, since play, drawing and setState(2) all use the player and the
   * HUD images.
   */
  private void loadLevelAssets()
  {
    Image temp = GameUtil.loadImage("/Resource/zh");
    GameUtil.hudImage = GameUtil.loadImage("/Resource/re");
    this.itemImage = GameUtil.loadImage("/Resource/he");
    this.player = new Enemy2(instance, temp);
  }

  /**
   * Advances stage loading one phase per call. -99 picks the stage text and moves to 99, where
   * drawIntroScroll scrolls it. Input then goes to -1 and -2, and drawIntroScroll turns -2, -3 and
   * -4 into 2, 3 and 4. Each positive phase runs one TileMap.setup step and returns to a negative
   * one, so each loading message is painted before its work is done.
   */
  private void runStoryStep(int step)
  {
    switch (subState) {
    case -99:
      // A stage outside 1..6 leaves storyLines unchanged, while subState still becomes 99.
      switch (step) {
      case 1:
        storyLines = new String[] { "第一幕", "", "公元1598年，", 
          "日本战国时代最具传奇色彩的", 
          "大名丰臣秀吉猝死，德川家康", 
          "成为五大老之首。1600年，在", 
          "手下最为杰出的忍者服部半藏", 
          "的辅佐下，进攻上杉景胜。", 
          "于当年9月的关原之战打败石田", 
          "三成，掌握了全国政权。之后，", 
          "德川家康命令服部半藏及其麾下", 
          "忍者在全国大肆搜捕与与之对抗", 
          "的大名残余势力。", "", 
          "1603年，由于有人告密，风魔流", 
          "首领小太郎被捕，后以火刑处死，", 
          "风魔流灭亡。在这个家康最为担", 
          "心的人死后，日本似乎暂时平静", 
          "了几年，然而好景不长。不久，", 
          "在德川的首府江户城的上空出现了", 
          "一片血红色的云层，城内传出了有", 
          "怪物袭击人的事件。同时，如日中", 
          "天的家康在此时把将军的职位交", 
          "给了儿子秀忠而后不知所终，", 
          "这一切究竟是怎么回事?", "", "", 
          "就在这一天，", 
          "一个神秘的身影出现在了江户城...", 
          "" };
        break;
      case 2:
        storyLines = new String[] { "第二幕", "", 
          "在一场惨烈的战斗后，复仇", 
          "的忍者庄司甚内终于来到了", 
          "山之手城内，此时的他还不", 
          "知道等待着他的是更为残酷", 
          "的战斗！", 
          "德川家康迟迟不愿意露面，", 
          "难道他真像传说中的那样与", 
          "恶魔定下了契约，用这些受", 
          "到诅咒的军队来消灭所有", 
          "敢于反抗他的人！" };
        break;
      case 3:
        storyLines = new String[] { "第三幕", "", 
          "在走向城堡的深处的道路上", 
          "还有无数的危机在等待着这", 
          "个危险的男人，每一步踏上", 
          "去也许就是迈向了死亡的陷", 
          "阱，但是离那个制造了这一", 
          "切混乱的人也更近了一步...", 
          "一路上到处都是鲜血与丑陋", 
          "的怪物，连呼吸的空气也充", 
          "满了腥臭的味道，但越是这", 
          "样，甚内心中的仇恨越是强", "烈..." };
        break;
      case 4:
        storyLines = new String[] { "第四幕", "", 
          "杀戮也许不是结束一切战乱", 
          "的最好办法，但对结束内心", 
          "的恐惧是最有效的办法！这", 
          "是师父风魔小次郎原来教给", 
          "他的，原来没有经历过残酷", 
          "的战斗，所以甚内还不能完", 
          "全的明白这句话的含义，但", 
          "这次完全不同，死亡就像潜", 
          "伏在古堡角落里的阴影，随", 
          "时可能冲出来夺走忍者年轻", 
          "的生命，想起师父被家康处", 
          "死的场景，忍者将刀从背后", 
          "拔出握紧，再次走进了战斗", "..." };
        break;
      case 5:
        storyLines = new String[] { "第五幕", "", 
          "家康就是这一切的幕后指使", 
          "者吗？答案似乎很明确但也", 
          "用这种手段结束这一切后我", 
          "还会是原来的样子吗？长年", 
          "的战争让每一个人都在寻找", 
          "自己的内心，也许答案就在", 
          "这最后一层里，忍者手中的", 
          "剑与内心发出共鸣，缓慢而", 
          "而又坚定的走向台阶。    ", "", 
          "师父，我来替你报仇了！" };
        break;
      case 6:
        storyLines = new String[] { "第六幕", "", 
          "德川家康拖着受伤的身体逐", 
          "渐消失在远方的房间里，消", 
          "灭他，现在所有的一切战乱", 
          "就会结束，而小次郎的仇也", 
          "可以在这个时候报了，甚内", 
          "擦去剑上的鲜血，支持住疲", 
          "惫的身体向着家康的背影追", 
          "去！！                  " };
        break;
      }
      subState = 99;
      break;
    // These phases wait for drawIntroScroll to show their message and move on.
    case -4:
    case -3:
    case -2:
    case -1:
      break;
    case 2:
      TileMap.setup(step, 2);
      subState = -3;
      break;
    case 3:
      TileMap.setup(step, 3);
      subState = -4;
      break;
    case 4:
      TileMap.setup(step, 4);
      subState = 5;
      break;
    case 5:
      // Map size in pixels, from the tile counts and sizes set up by the steps before.
      this.mapWidth = (TileMap.mapWidth * TileMap.tileWidth);
      this.mapHeight = (TileMap.mapHeight * TileMap.tileHeight);
      // Keeps the 176x208 view inside the map; for example a 60x30 map of 24-px tiles gives 1264
      // and 512.
      this.maxCameraX = (this.mapWidth - 176);
      this.maxCameraY = (this.mapHeight - 208);
      this.player.start();
      // Fixed start positions and camera for each stage. The camera is not clamped here;
      // updateCameraTarget moves it toward the player from the first play frame.
      switch (this.stage) {
      case 1:
        this.cameraX = 1115; this.cameraY = 515;
        this.player.posX = 0; this.player.posY = 120;
        break;
      case 2:
        this.cameraX = 20; this.cameraY = 512;
        this.player.posX = 15; this.player.posY = 360;
        break;
      case 3:
        this.cameraX = 1120; this.cameraY = 500;
        this.player.posX = 500; this.player.posY = 400;
        this.player.facingRight = false;
        break;
      case 4:
        this.cameraX = 1139; this.cameraY = 550;
        this.player.posX = 1190; this.player.posY = 377;
        break;
      case 5:
        this.cameraX = 1104; this.cameraY = 0;
        this.player.posX = 8; this.player.posY = 547;
        break;
      case 6:
        this.cameraX = 0; this.cameraY = 0;
        this.player.posX = 15; this.player.posY = 986;
        break;
      }
      this.player.setState(0);
      // Both flags are cleared so the state-2 checks start from the first part of the stage.
      doorReached = false; inSecondPart = false;
      // The stage reached is saved on every stage start, so continuing resumes here.
      saveProgress(this.stage);
      setState(2);
      break;
    }
  }

  private void updateState()
  {
    switch (state) {
    case 0:
      switch (subState) {
      // Phase 0 only moves to phase 1, so one frame of the loading message is painted before
      // TileMap.setup blocks.
      case 0:
        subState = 1;
        break;
      case 1:
        TileMap.setup(this.stage, 1);
        // setState(3) raises stage by one, so the setup above uses the stage number from before
        // that increase.
        setState(3);
      }
      break;
    case 2:
      updateCameraTarget();
      // Only spawns that overlap the view update. Their y is the bottom edge, hence the box top of
      // y - height.
      for (int i = 0; i < this.spawns.length; i++) {
        this.currentSpawn = this.spawns[i];
        if ((this.currentSpawn != null) && 
          (GameUtil.overlaps(
          this.cameraX, this.cameraY, 176, 208, this.currentSpawn.x, 
          this.currentSpawn.y - this.currentSpawn.height, 
          this.currentSpawn.width, this.currentSpawn.height))) {
          Enemy3.update(this.currentSpawn);
          // Keeps a moved spawn inside the map horizontally, from 0 to mapWidth - width.
          if (this.currentSpawn.x < 0) {
            this.currentSpawn.x = 0;
          }
          if (this.currentSpawn.x + this.currentSpawn.width > 
            this.mapWidth) {
            this.currentSpawn.x = (this.mapWidth - 
              this.currentSpawn.width);
          }
        }
      }

      // Player updates stop once started is cleared, which type-1 contact does in
      // updateEnemies.
      if (this.player.started) {
        this.player.update();
      }
      // Enemies update only when on screen; unlike spawns, their y is the top edge.
      for (int i = 0; i < this.enemies.length; i++) {
        this.currentEnemy = this.enemies[i];
        if ((this.enemies[i] != null) && 
          (GameUtil.overlaps(
          this.cameraX, this.cameraY, 176, 208, this.currentEnemy.x, 
          this.currentEnemy.y, 
          this.currentEnemy.width, this.currentEnemy.height)))
        {
          this.enemies[i].update();
        }
      }

      // The combat passes run only while health is above 0. The last check below then waits 2000 ms
      // after the player's frameTime before opening the retry menu (state 7).
      if ((this.player.started == true) && (this.player.health > 0)) {
        updateSpawns();
      }

      if (this.player.health > 0) {
        updateEnemies();
      }

      // The order of these checks sets priority: clearing stage 6 ends the game, the door leads to
      // the second part, clearing the second part leads to the next stage, and death leads to the
      // retry prompt.
      if ((this.stage == 6) && (TileMap.spawnCount <= 0)) {
        setState(17);
      }
      else if ((doorReached) && (!inSecondPart))
        setState(5);
      else if ((TileMap.spawnCount <= 0) && (inSecondPart))
        setState(6);
      else if ((this.player.health <= 0) && (this.frameStart - this.player.frameTime > 2000L))
        setState(7);

      break;
    case 3:
      runStoryStep(this.stage);
      break;
    case 5:
      // subState and textScroll close in from 88 toward 0 and 176 by 2 px a frame, widening the
      // clip drawn by drawTransition.
      if (subState > 0) {
        subState -= 2;
        if (subState < 0) {
          subState = 0;
        }
      }
      if (textScroll < 176) {
        textScroll += 2;
        if (textScroll > 176) {
          textScroll = 176;
        }
      }
      // Runs once the clip covers the full width, then places the player for the second part of
      // the stage and resumes play.
      if ((subState == 0) && (textScroll == 176)) {
        this.mapWidth = (TileMap.mapWidth * TileMap.tileWidth);
        this.mapHeight = (TileMap.mapHeight * TileMap.tileHeight);
        this.maxCameraX = (this.mapWidth - 176);
        this.maxCameraY = (this.mapHeight - 208);
        // inSecondPart being true stops the state-2 check (doorReached && !inSecondPart) from
        // sending play straight back into this transition.
        inSecondPart = true;

        switch (this.stage) {
        case 1:
          this.player.posX = 0; this.player.posY = 150;
          this.cameraX = 0; this.cameraY = 300;
          break;
        case 2:
          this.player.posX = 10; this.player.posY = 80;
          this.cameraX = 300; this.cameraY = 0;
          break;
        case 3:
          this.player.posX = 131; this.player.posY = 90;
          this.cameraX = 0; this.cameraY = 300;
          break;
        case 4:
          this.player.posX = 0; this.player.posY = 150;
          this.cameraX = 300; this.cameraY = 0;
          break;
        case 5:
          this.player.posX = 148; this.player.posY = 142;
          this.cameraX = 0; this.cameraY = 300;
          this.player.facingRight = false;
          break;
        case 6:
          this.player.posX = 148; this.player.posY = 142;
          this.cameraX = 0; this.cameraY = 300;
          break;
        }
        setState(2);
      }
      break;
    // State 6 only forwards to state 3, which raises the stage number and loads the next stage.
    case 6:
      setState(3);
      break;
    }
  }

  private void updateSpawns()
  {
    // Only returns when the array has no slots at all; null slots are skipped in the loop.
    if (this.spawns.length == 0) {
      return;
    }
    // The player's attack box, read as x, y, width and height in the order GameUtil.overlaps takes
    // them.
    int[] box = this.player.getHitBox();
    for (int i = 0; i < this.spawns.length; i++) {
      this.currentSpawn = this.spawns[i];
      if ((this.currentSpawn != null) && 
        (GameUtil.overlaps(
        this.cameraX, this.cameraY, 176, 208, this.currentSpawn.x, 
        this.currentSpawn.y - this.currentSpawn.height, 
        this.currentSpawn.width, this.currentSpawn.height)))
      {
        // An entry in a finished knocked-down state with health exactly 0 is removed here. It is
        // credited by kind, its slot is nulled and TileMap.spawnCount drops by one. spawnCount
        // reaching 0 is what the stage checks in updateState wait for.
        if ((Enemy3.isKnockedDown(
          this.currentSpawn)) && 
          (this.currentSpawn.stateFinished) && 
          (this.currentSpawn.health == 0))
        {
          if (this.currentSpawn.kind == 2) {
            this.player.shurikens += 2;
          }
          switch (this.currentSpawn.kind) {
          case 0:
            this.player.experience += 300;
            break;
          case 1:
            this.player.experience += 40;
            break;
          case 2:
            this.player.experience += 60;
            break;
          case 3:
            this.player.experience += 400;
          }

          // Overflow is dropped, not carried. At 900 points, a kind-3 reward (+400) reaches 1300
          // and resets to 0, not 300. Each rollover raises level by one, capped at 10, and
          // refills health to 100.
          if (this.player.experience >= 1000) {
            this.player.experience = 0;
            this.player.level += 1;
            this.player.health = 100;
            if (this.player.level > 10)
            {
              this.player.level = 10;
            }
          }
          this.spawns[i] = null;
          TileMap.spawnCount -= 1;
        } else if (((!Enemy3.isKnockedDown(this.currentSpawn)) && 
            (!Enemy3.isHurt(this.currentSpawn))) || 
            (!this.currentSpawn.stateFinished) || 
            (this.currentSpawn.health <= 0)) {
          // Reached while an entry is neither hurt nor knocked down, while its current state has
          // not finished, or once its health is at most 0. A finished hurt or knocked-down entry
          // with health left falls to the final else and returns to state 0.
          if ((Enemy3.isHurt(this.currentSpawn)) && 
            (this.currentSpawn.health == 0))
          {
            // A hurt entry with no health left moves to its knockdown state; once that finishes
            // with health 0, the branch above removes it.
            this.currentSpawn.setState(Enemy3.getKnockdownState(
              this.currentSpawn));
          }
          else if ((Enemy3.isHurt(this.currentSpawn)) && 
            (this.currentSpawn.pendingKnockdown)) {
            this.currentSpawn.setState(Enemy3.getKnockdownState(
              this.currentSpawn));
            this.currentSpawn.pendingKnockdown = false;
          }
          else if ((!Enemy3.isHurt(
            this.currentSpawn)) && 
            (!Enemy3.isKnockedDown(
            this.currentSpawn)))
          {
            // Whether this entry can hurt the player is read before any damage is applied this
            // tick.
            boolean canHit = Enemy3.hasActiveHitbox(
              this.currentSpawn);
            // 99 means no state change; any hit below replaces it, and it is applied at the end of
            // the pass.
            int stateAfterHit = 99;
            if ((this.player.isAttacking()) && 
              (GameUtil.overlaps(
              box[0], box[1], box[2], box[3], this.currentSpawn.x, 
              this.currentSpawn.y - 
              this.currentSpawn.height, 
              this.currentSpawn.width, this.currentSpawn.height)))
            {
              // Stores the player's animation step at which this hit landed.
              this.player.lastHitStep = this.player.step;
              if (this.soundOn)
                this.sound.play(0);
              this.effects.addElement(new Effect(
                3, 
                box[0], 
                box[1]));
              // Damage is level plus a base that depends on kind and player state 8, 2 or 3:
              // kind 0 adds 4/3/2, kind 1 15/15/10, kind 2 10/10/5, kind 3 3/2/1. At level 2 in
              // state 3, a kind-1 entry takes 12. Only state-3 hits record comboTime, and on
              // step 12 they set pendingKnockdown.
              switch (this.currentSpawn.kind) {
              case 0:
                if (this.player.state == 8) {
                  stateAfterHit = 5;
                  this.currentSpawn.health -= 
                    (this.player.level + 4);
                } else if (this.player.state == 2) {
                  stateAfterHit = 5;
                  this.currentSpawn.health -= 
                    (this.player.level + 3);
                } else if (this.player.state == 3) {
                  this.player.comboTime = this.frameStart;
                  this.currentSpawn.health -= 
                    (this.player.level + 2);
                  stateAfterHit = 4;
                  if (this.player.step == 12)
                    this.currentSpawn.pendingKnockdown = true;
                }
                break;
              case 1:
                if (this.player.state == 8) {
                  stateAfterHit = 5;
                  this.currentSpawn.health -= 
                    (this.player.level + 15);
                } else if (this.player.state == 2) {
                  stateAfterHit = 5;
                  this.currentSpawn.health -= 
                    (this.player.level + 15);
                } else if (this.player.state == 3) {
                  this.player.comboTime = this.frameStart;
                  this.currentSpawn.health -= 
                    (this.player.level + 10);
                  stateAfterHit = 4;
                  if (this.player.step == 12)
                    this.currentSpawn.pendingKnockdown = true;
                }
                break;
              case 2:
                if (this.player.state == 8) {
                  stateAfterHit = 6;
                  this.currentSpawn.health -= 
                    (this.player.level + 10);
                } else if (this.player.state == 2) {
                  stateAfterHit = 6;
                  this.currentSpawn.health -= 
                    (this.player.level + 10);
                } else if (this.player.state == 3) {
                  this.player.comboTime = this.frameStart;
                  this.currentSpawn.health -= 
                    (this.player.level + 5);
                  stateAfterHit = 5;
                  if (this.player.step == 12)
                    this.currentSpawn.pendingKnockdown = true;
                }
                break;
              case 3:
                if (this.currentSpawn.state != 4) {
                  // When GameUtil.chance(15) is true, the hit becomes state 4 with no damage. An
                  // entry already in state 4 takes no damage from this branch.
                  if (GameUtil.chance(15)) {
                    stateAfterHit = 4;
                  } else if (this.player.state == 8) {
                    stateAfterHit = 7;
                    this.currentSpawn.health -= 
                      (this.player.level + 3);
                  } else if (this.player.state == 2) {
                    stateAfterHit = 7;
                    this.currentSpawn.health -= 
                      (this.player.level + 2);
                  } else if (this.player.state == 3) {
                    this.player.comboTime = this.frameStart;
                    this.currentSpawn.health -= 
                      (this.player.level + 1);
                    stateAfterHit = 5;
                    if (this.player.step == 12)
                      this.currentSpawn.pendingKnockdown = true;
                  }
                }
                break;
              }
            }
            // The player's thrown shuriken is tested as a 3x3 box offset by 2 px. On contact it
            // deals a fixed 20 and is moved to (-100, -100), off the map.
            if ((this.player.projectileActive) && 
              (GameUtil.overlaps(
              this.player.projectileX + 2, this.player.projectileY + 2, 
              3, 3, 
              this.currentSpawn.x, 
              this.currentSpawn.y - 
              this.currentSpawn.height, 
              this.currentSpawn.width, 
              this.currentSpawn.height)))
            {
              this.effects.addElement(new Effect(3, 
                this.player.projectileX - 10, 
                this.player.projectileY - 5));
              if (this.soundOn)
                this.sound.play(0);
              this.player.projectileX = -100;
              this.player.projectileY = -100;
              this.currentSpawn.health -= 20;
              switch (this.currentSpawn.kind) {
              case 0:
                stateAfterHit = 4;
                break;
              case 1:
                stateAfterHit = 4;
                break;
              case 2:
                stateAfterHit = 5;
                break;
              case 3:
                stateAfterHit = 5;
              }

            }

            // Clamped so the removal test above, which needs health exactly 0, can match after a
            // large hit.
            if (this.currentSpawn.health < 0) {
              this.currentSpawn.health = 0;
            }
            if (canHit)
            {
              // Once health has run out, the whole pass returns here. Later entries get no checks
              // this tick, and stateAfterHit is not applied to this one.
              if (this.player.health <= 0) {
                this.player.health = 0;
                return;
              }

              // The spawn's attack box is tested against the player's full frame, whose bottom
              // edge is posY.
              int[] hitbox = Enemy3.getHitbox(
                this.currentSpawn);
              boolean hitBoxHit = GameUtil.overlaps(
                hitbox[0], 
                hitbox[1], 
                hitbox[2], 
                hitbox[3], 
                this.player.posX, 
                this.player.posY - 
                this.player.frameHeight, 
                this.player.frameWidth, 
                this.player.frameHeight);

              // The spawn's projectile is tested as a 3x3 box at (projX, projY).
              boolean projectileHit = GameUtil.overlaps(
                this.currentSpawn.projX, 
                this.currentSpawn.projY, 
                3, 3, 
                this.player.posX, 
                this.player.posY - 
                this.player.frameHeight, 
                this.player.frameWidth, 
                this.player.frameHeight);

              if ((hitBoxHit) || (projectileHit)) {
                if (hitBoxHit) {
                  // frameHold is set only for melee contact, not for projectile hits.
                  this.currentSpawn.frameHold = true;
                }
                // Player state 5, entered with key 51, combined with
                // Enemy3.isFacingAwayFromPlayer, costs no health. The player is pushed 13 px
                // against the facing direction unless hitsSolid reports something there.
                if ((this.player.state == 5) && 
                  (Enemy3.isFacingAwayFromPlayer(
                  this.currentSpawn)))
                {
                  if (this.soundOn)
                    this.sound.play(1);
                  if (this.player.facingRight) {
                    this.effects.addElement(new Effect(2, 
                      this.player.posX + 15, 
                      this.player.posY - 
                      this.player.frameWidth - 16));
                    if (!hitsSolid(
                      this.player.posX - 13, 
                      this.player.posY, 20, 40))
                      this.player.posX -= 13;
                  }
                  else {
                    this.effects.addElement(new Effect(2, 
                      this.player.posX - 3, 
                      this.player.posY - 
                      this.player.frameWidth - 16));
                    if (!hitsSolid(this.player.posX + 13, 
                      this.player.posY, 20, 40))
                      this.player.posX += 13;
                  }
                }
                else if (this.player.state != 7) {
                  // A player already in state 7 takes no further damage until leaving it. Entering
                  // it clears comboTime, costs 5 health and pushes the player 5 px back unless
                  // hitsSolid blocks the spot.
                  this.player.setState(7);
                  this.player.comboTime = 0L;
                  this.player.health -= 5;
                  if (this.player.facingRight) {
                    if (!hitsSolid(
                      this.player.posX - 5, 
                      this.player.posY, 20, 40))
                      this.player.posX -= 5;
                  } else if (!hitsSolid(
                    this.player.posX + 5, 
                    this.player.posY, 20, 40)) {
                    this.player.posX += 5;
                  }

                  if (hitBoxHit)
                    this.effects.addElement(new Effect(
                      3, 
                      hitbox[0], 
                      hitbox[1]));
                  if (projectileHit) {
                    this.effects.addElement(new Effect(3, 
                      this.currentSpawn.projX - 10, 
                      this.currentSpawn.projY - 5));
                  }
                }
                // A projectile that reached the player is spent whether or not it caused damage:
                // throwing is cleared and projX moved off the map.
                if (projectileHit) {
                  this.currentSpawn.throwing = false;
                  this.currentSpawn.projX = -100;
                }
              }
            }
            // The reaction picked by the player's melee or shuriken hit is applied last, so it
            // replaces any state set earlier in this pass.
            if (stateAfterHit != 99)
              this.currentSpawn.setState(stateAfterHit);
          }
        }
        else {
          // A hurt or knocked-down entry whose state has finished with health left returns to
          // state 0.
          this.currentSpawn.setState(0);
        }
      }
    }
  }

  /**
   * State 9 removes an entry from the array for good. Otherwise behaviour depends on type, and
   * only state 0 of type 1 and state 3 of types 4 and 6 act on the player.
   */
  private void updateEnemies() {
    for (int i = 0; i < this.enemies.length; i++)
      if (this.enemies[i] != null)
      {
        // A state-9 entry is dropped here and is neither drawn nor updated again.
        if (this.enemies[i].state == 9) {
          this.enemies[i] = null;
        }
        else switch (this.enemies[i].type) {
          case 1:
            switch (this.enemies[i].state) {
            // Touching a type-1 entry in state 0 while the player is in state 3 moves it to state
            // 1 and stops player updates and drawing.
            case 0:
              if ((this.player.state == 3) && 
                (GameUtil.overlaps(
                this.player.posX, 
                this.player.posY - this.player.frameHeight, 
                this.player.frameWidth, this.player.frameHeight, 
                this.enemies[i].x, this.enemies[i].y, 
                this.enemies[i].width, this.enemies[i].height)))
              {
                this.enemies[i].setState(1);

                this.player.started = false;
              }
            }
            break;
          case 4:
            // The area for type 4 runs from baseY down to y + height. The player box loses
            // its top 10 px, so contact only at head height does not count.
            if (this.enemies[i].state == 3) if ((this.player.state != 7) && 
                (GameUtil.overlaps(
                this.player.posX, 
                this.player.posY - this.player.frameHeight + 10, 
                this.player.frameWidth, this.player.frameHeight - 
                10, this.enemies[i].x, 
                this.enemies[i].baseY, this.enemies[i].width, 
                this.enemies[i].height - this.enemies[i].baseY + 
                this.enemies[i].y)))
              {
                this.player.setState(7);
                this.player.health -= 5;
                if (this.player.facingRight) {
                  if (!hitsSolid(
                    this.player.posX - 5, 
                    this.player.posY, 20, 40))
                    this.player.posX -= 5;
                } else if (!hitsSolid(
                    this.player.posX + 5, 
                    this.player.posY, 20, 40)) {
                  this.player.posX += 5;
                }
              }
            break;
          case 6:
            // The area for type 6 runs from y down to baseY. The player box is trimmed 10
            // px at the top and 10 at the bottom. A hit costs 20 health and gives no knockback.
            if ((this.enemies[i].state == 3) && 
              (this.player.state != 7) && 
              (GameUtil.overlaps(
              this.player.posX, 
              this.player.posY - this.player.frameHeight + 10, 
              this.player.frameWidth, this.player.frameHeight - 20, 
              this.enemies[i].x, this.enemies[i].y, 
              this.enemies[i].width, 
              this.enemies[i].baseY - this.enemies[i].y)))
            {
              this.player.setState(7);
              this.player.health -= 20;
            }

            break;
          }
      }
  }

  /**
   * Returns true when the w x h box whose bottom edge is y meets a tile of kind 31 or an entry of
   * type 2, 3 or 4. Tiles are sampled every 5 px, inset 5 px at the sides and 15 px at the
   * bottom. For the 20x40 knockback boxes, that is columns x+5 and x+10 and rows y-40 to y-20.
   * Sample points off the map never count, and tile indices assume 24-px tiles.
   */
  public final boolean hitsSolid(int x, int y, int w, int h)
  {
    boolean solidHit = false;
    for (int px = x + 5; px < x + w - 5; px += 5) {
      for (int py = y - h; py < y - 15; py += 5) {
        // Points off the map are skipped, so a box partly outside the map is tested only on its
        // inside points.
        if ((px < 0) || (px >= this.mapWidth) || 
          (py < 0) || (py >= this.mapHeight) || 
          (TileMap.getTileKind(px / 24, py / 24) != 31))
          continue;
        solidHit = true;
        break;
      }

      if (solidHit) {
        break;
      }
    }
    for (int i = 0; i < this.enemies.length; i++) {
      if ((this.enemies[i] == null) || 
        ((this.enemies[i].type != 2) && 
        (this.enemies[i].type != 3) && 
        (this.enemies[i].type != 4))) continue;
      // Types 2 and 3 block with their box minus its top 5 px. Type 4 blocks from baseY
      // down, and there the box being tested loses its top 10 px.
      if ((this.enemies[i].type == 2) || 
        (this.enemies[i].type == 3)) {
        if (GameUtil.overlaps(x, y - h, w, h, this.enemies[i].x, 
          this.enemies[i].y + 5, this.enemies[i].width, 
          this.enemies[i].height - 5)) solidHit = true; 
      }
      else if (this.enemies[i].type == 4) {
        if (GameUtil.overlaps(
          x, 
          y - h + 10, 
          w, h - 10, 
          this.enemies[i].x, 
          this.enemies[i].baseY, 
          this.enemies[i].width, 
          this.enemies[i].y + this.enemies[i].height - 
          this.enemies[i].baseY)) solidHit = true;

      }
      if (solidHit) break;
    }

    return solidHit;
  }

  /**
   * Picks a font from the system face with style 2 (italic): 1 small, 2 medium, 3 large, and any
   * other value the default font.
   */
  private static Font fontFor(int size)
  {
    Font result = Font.getDefaultFont();
    switch (size) {
    case 1:
      result = Font.getFont(0, 2, 8);
      break;
    case 2:
      result = Font.getFont(0, 2, 0);
      break;
    case 3:
      result = Font.getFont(0, 2, 16);
    }

    return result;
  }

  /**
   * Draws the screen for the current state. Anchor 20 is TOP|LEFT, 17 TOP|HCENTER and 24
   * TOP|RIGHT.
   */
  public final void paint(Graphics g) {
    switch (state) {
    case 153:
      g.setColor(255, 255, 255);
      // The splash fills 220 px, the full height, while other states draw in the top 208 px.
      g.fillRect(0, 0, 176, 220);
      g.drawImage(this.bgImage1, 28, 53, 20);
      g.drawImage(this.bgImage2, 44, 101, 20);
      break;
    case 0:
      drawLoadingMessage(g);
      break;
    case 1:
      drawMenu(g);
      break;
    case 3:
      drawIntroScroll(g);
      break;
    case 2:
    case 8:
      drawGame(g);
      break;
    case 4:
      drawGame(g);
      drawPauseMenu(g);
      break;
    case 5:
      drawTransition(g);
      break;
    case 9:
      drawControlsHelp(g);
      break;
    case 16:
      drawAbout(g);
      break;
    case 17:
      drawStoryScroll(g);
      break;
    case 18:
      drawOptionsMenu(g);
      break;
    case 7:
      drawRetryMenu(g);
      break;
    case 20:
      VerifyScreen.drawProgress(g);
      break;
    case 21:
      drawVerifySuccess(g);
      break;
    case 22:
      drawVerifyFailure(g);
      break;
    default:
      break;
    }
    // After the splash, the 12-px strip below the 208-px area is painted black each frame.
    if (state != 153) {
      g.setClip(0, 208, 176, 12);
      g.setColor(0, 0, 0);
      g.fillRect(0, 208, 176, 12);
    }
  }

  private void drawRetryMenu(Graphics g)
  {
    g.setColor(0, 0, 0);
    // Black bars at top and bottom, with the two labels at the sides of the bottom bar;
    // handleInput uses -6 and -7 here.
    g.fillRect(0, 178, 176, 30);
    g.fillRect(0, 0, 176, 30);
    g.setColor(255, 255, 255);

    g.setFont(fontFor(1));
    g.drawString("重来", 0, 190, 20);
    g.drawString("返回", 176, 190, 24);
  }

  private void drawMenu(Graphics g) {
    if (this.menuBg != null)
      g.drawImage(this.menuBg, 0, 0, 20);
    // Cycles the highlight colour over 10 frames: 3 yellow, 2 orange, 2 darker orange, 3 black, so
    // it flashes.
    switch (this.tick % 10) {
    case 0:
    case 1:
    case 2:
      g.setColor(255, 255, 0);
      break;
    case 3:
    case 4:
      g.setColor(255, 180, 0);
      break;
    case 5:
    case 6:
      g.setColor(245, 130, 31);
      break;
    default:
      g.setColor(0, 0, 0);
    }

    // Frames the menu entry under cursor subState 0..4 at fixed positions over the background
    // image.
    switch (subState) {
    case 0:
      g.drawRect(105, 163, 26, 17);
      break;
    case 1:
      g.drawRect(66, 181, 26, 17);
      break;
    case 2:
      g.drawRect(94, 180, 26, 17);
      break;
    case 3:
      g.drawRect(120, 181, 26, 17);
      break;
    case 4:
      g.drawRect(146, 180, 26, 17);
    }
  }

  private void drawPauseMenu(Graphics g)
  {
    g.setColor(125, 125, 125);
    g.setFont(fontFor(1));
    g.fillRect(63, 54, 50, 40);
    g.setColor(200, 205, 200);
    g.fillRect(65, 56, 46, 36);
    g.setColor(30, 50, 43);

    g.drawString("暂停", 88, 59, 17);
    g.drawString("左键返回", 88, 76, 17);
  }

  private void drawOptionsMenu(Graphics g)
  {
    g.setColor(125, 125, 125);
    g.setFont(fontFor(1));
    g.fillRect(63, 54, 50, 65);
    g.setColor(200, 205, 200);
    g.fillRect(65, 56, 46, 61);
    g.setColor(30, 50, 43);

    g.drawString("返回游戏", 88, 59, 17);
    g.drawString("暂停游戏", 88, 74, 17);
    if (this.soundOn)
      g.drawString("关闭音效", 88, 89, 17);
    else {
      g.drawString("打开音效", 88, 89, 17);
    }
    g.drawString("回主菜单", 88, 104, 17);

    // Cycles the highlight over 18 frames through three shades, 6 frames each.
    if (this.tick % 18 < 6) {
      g.setColor(255, 255, 25);
    }
    else if (this.tick % 18 < 12) {
      g.setColor(255, 255, 125);
    }
    else
      g.setColor(255, 255, 255);
    // The box top is 56 + 15 * subState: row 0 at 56 and row 3 at 101, 3 px above each text line
    // at 59, 74, 89 and 104.
    g.drawRect(65, 104 - (45 - subState * 15) - 3, 46, 15);
  }

  private void drawIntroScroll(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 208);
    g.setColor(255, 255, 25);
    g.setFont(fontFor(1));

    // Each loading message advances the sub state so the next frame loads the next part
    switch (subState) {
    // These cases change subState while painting, which moves loading on to the next runStoryStep
    // phase.
    case -4:
      g.drawString("分析地图...", 80, 100, 17);
      subState = 4;
      break;
    case -3:
      g.drawString("装入背景文件...", 80, 100, 17);
      subState = 3;
      break;
    case -2:
      g.drawString("装入地图文件...", 80, 100, 17);
      subState = 2;
      break;
    case -1:
      g.setFont(fontFor(2));
      // Shown while waiting for any key; handleInput then moves to -2 to start loading.
      g.drawString("第" + this.stage + "关", 80, 80, 17);

      g.setFont(fontFor(1));
      g.drawString("任意键开始", 80, 115, 17);
      break;
    default:
      break;
    case 99:
      // Lines are 18 px apart and move up 1 px every other frame. Once the block is above -length
      // * 20 it restarts at y 210; with 28 lines that happens below -560.
      for (int i = 0; i < storyLines.length; i++)
        g.drawString(storyLines[i], 87, textScroll + i * 18, 17);
      if (this.tick % 2 == 0)
        textScroll -= 1;
      if (textScroll < -storyLines.length * 20)
        textScroll = 210;
    }
  }

  private void drawLoadingMessage(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 208);
    g.setColor(255, 255, 25);
    g.setFont(fontFor(1));
    g.drawString("正在装载图片，请稍侯...", 88, 100, 17);
  }

  private void drawControlsHelp(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 208);
    g.setColor(255, 255, 25);
    g.setFont(fontFor(1));
    // subState serves as the y cursor here, so the first line lands at 12 and each next one 17 px
    // lower. Returning to the menu through setState(1) resets it to 0.
    subState = -5;
    g.drawString("左键/4键控制人物向左移动", 88, subState += 17, 17);
    g.drawString("右键/6键控制人物向右移动", 88, subState += 17, 17);
    g.drawString("上键/2键控制人物跳跃", 88, subState += 17, 17);
    g.drawString("下键/8键控制人物下蹲", 88, subState += 17, 17);
    g.drawString("跑动中：5键击发流星追月", 88, subState += 17, 17);
    g.drawString("跳跃中：5键击发空中劈刀", 88, subState += 17, 17);
    g.drawString("下蹲：左右方向滚动，上键站立", 88, subState += 17, 
      17);
    g.drawString("下蹲：某些地方下键可向下跳", 88, subState += 17, 
      17);
    g.drawString("7键游戏模式/地图观看模式转换", 88, subState += 17, 
      17);
    g.drawString("3键防御，9键发忍者标", 88, subState += 17, 17);
    g.drawString("左软键暂停，右软键返加", 88, subState += 17, 17);
  }

  private void drawAbout(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 208);
    g.setColor(255, 255, 25);
    g.setFont(fontFor(1));
    // subState again serves as a y cursor, stepping by the font height (plus 2 px once).
    subState = 2;
    int fontHeight = fontFor(1).getHeight();
    g.drawString("开发商:示例工作室", 88, subState += fontHeight, 17);
    g.drawString("运营商:示例发行", 88, subState += fontHeight + 2, 
      17);
    g.drawString("官方网址:", 88, subState += fontHeight, 17);
    g.drawString("http://www.game.example", 88, subState += fontHeight, 
      17);
    g.drawString("手机官网", 88, subState += fontHeight, 17);
    g.drawString("http://wap.game.example", 88, subState += fontHeight, 
      17);
    g.drawString("客服电话", 88, subState += fontHeight, 17);
    g.drawString("000-00000000", 88, subState += fontHeight, 17);
    g.drawString("客服传真", 88, subState += fontHeight, 17);
    g.drawString("000-00000001", 88, subState += fontHeight, 17);
    g.drawString("客服信箱", 88, subState += fontHeight, 17);
    g.drawString("service@game.example", 88, subState += fontHeight, 17);
  }

  private void drawStoryScroll(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 208);
    g.setColor(255, 255, 25);
    g.setFont(fontFor(1));

    for (int i = 0; i < storyLines.length; i++)
      g.drawString(storyLines[i], 87, textScroll + i * 18, 17);
    if (this.tick % 2 == 0)
      textScroll -= 1;
    if (textScroll < -storyLines.length * 20)
      textScroll = 210;
  }

  private void drawVerifySuccess(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 208);
    g.setColor(255, 255, 25);
    g.setFont(fontFor(1));
    subState = 20;
    g.drawString("验证成功", 88, subState += 17, 17);
    g.drawString("右软键返回", 88, subState += 17, 17);
  }

  private void drawVerifyFailure(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 208);
    g.setColor(255, 255, 25);
    g.setFont(fontFor(1));
    // y cursor: the three lines are drawn at 37, 54 and 71.
    subState = 20;
    g.drawString("验证失败", 88, subState += 17, 17);
    g.drawString(this.info.responseText, 88, subState += 17, 17);
    g.drawString("右软键返回", 88, subState += 17, 17);
  }

  private void drawHud(Graphics g)
  {
    // Only the top-left 24x24 of itemImage is shown.
    g.setClip(0, 0, 24, 24);
    g.drawImage(this.itemImage, 0, 0, 20);
    g.setClip(0, 0, 176, 208);
    g.setColor(0, 255, 0);
    g.drawRoundRect(25, 8, 52, 4, 3, 3);
    g.setColor(255, 0, 0);
    // health is drawn at half scale, so 100 fills 50 px of the 52-px frame. experience is drawn at
    // one twentieth, so 1000 fills the same width.
    g.fillRoundRect(26, 9, this.player.health / 2, 3, 3, 3);
    g.setColor(60, 255, 60);
    g.drawRoundRect(25, 18, 52, 4, 3, 3);
    g.setColor(255, 255, 21);
    g.fillRoundRect(26, 19, this.player.experience / 20, 3, 3, 3);
    g.setColor(255, 255, 150);
    g.setFont(fontFor(1));
    // The level shown is level + 1.
    g.drawString("级别:" + (this.player.level + 1), 0, 25, 20);
    GameUtil.drawProjectile(g, 0, 134 + this.cameraX, this.cameraY + 2);

    g.setFont(fontFor(2));
    // The shuriken count is right-aligned at x 174.
    g.drawString("" + this.player.shurikens, 174, 5, 24);
  }

  private void drawGame(Graphics g) {
    // Drawing order is back to front: background for stages 1 and 6, animated tiles, tiles,
    // enemies, visible spawns, player, effects, then the HUD on top.
    if ((this.stage == 1) || (this.stage == 6))
      drawBackground(g, true);
    TileMap.drawAnimatedTiles(g, this.cameraX, this.cameraY);
    TileMap.drawTiles(g, this.cameraX, this.cameraY);
    // Every enemy is drawn, while only spawns that overlap the view are.
    for (int i = 0; i < this.enemies.length; i++) {
      this.currentEnemy = this.enemies[i];
      if (this.currentEnemy != null) {
        this.currentEnemy.render(g, this.cameraX, this.cameraY);
      }
    }
    for (int i = 0; i < this.spawns.length; i++) {
      this.currentSpawn = this.spawns[i];
      if ((this.currentSpawn != null) && 
        (GameUtil.overlaps(
        this.cameraX, this.cameraY, 176, 208, this.currentSpawn.x, 
        this.currentSpawn.y - this.currentSpawn.height, 
        this.currentSpawn.width, this.currentSpawn.height)))
      {
        if (this.currentSpawn.health > 0) {
          Enemy3.draw(
            g, 
            this.cameraX, 
            this.cameraY, 
            this.currentSpawn);
        } else {
          // Defeated ones blink
          if ((this.tick % 5 != 0) && (this.tick % 5 != 1)) continue;
          Enemy3.draw(
            g, 
            this.cameraX, 
            this.cameraY, 
            this.currentSpawn);
        }
      }
    }
    if (this.player.started) {
      this.player.render(g, this.cameraX, this.cameraY);

      // While the player is in state 0 and the frame counter is in the first half of each 20-frame
      // cycle, an effect of the tile kind under the feet is queued for kinds 4 to 7.
      if ((this.player.state == 0) && (this.tick % 20 < 10)) {
        int tileType = TileMap.getTileKind(
          (this.player.posX + 10) / 24, 
          (this.player.posY + 5) / 24);
        switch (tileType) {
        case 4:
        case 5:
        case 6:
        case 7:
          this.effects.addElement(new Effect(
            tileType, 
            this.player.posX + 5, 
            this.player.posY - 80));
        }
      }
    }
    if (this.effects.size() > 0) {
      for (int i = 0; i < this.effects.size(); i++) {
        Effect effect = (Effect)this.effects.elementAt(i);
        GameUtil.drawProjectile(g, effect.type, effect.x, effect.y);
      }

      // Emptied after drawing, so effects queued during updates or this paint appear only in this
      // frame.
      this.effects.removeAllElements();
    }
    drawHud(g);
  }

  private void drawTransition(Graphics g) {
    // The clip runs from subState to textScroll, so the second-part map shows in a strip that
    // widens from the centre.
    g.setClip(subState, 0, textScroll - subState, 208);
    // The second-part map is drawn from the origin each frame with the camera reset to (0, 0).
    setCamera(0, 0);
    if ((this.stage == 1) || (this.stage == 6))
      drawBackground(g, true);
    TileMap.drawAnimatedTiles(g, 0, 0);
    TileMap.drawTiles(g, 0, 0);
  }

  private void drawBackground(Graphics g, boolean parallax) {
    // Loads the stage backgrounds only when the fields are null; handleInput sets them to null
    // when the splash ends.
    if (this.bgImage1 == null)
      this.bgImage1 = GameUtil.loadImage("/Resource/bg1");
    if (this.bgImage2 == null)
      this.bgImage2 = GameUtil.loadImage("/Resource/bg2");
    g.drawImage(this.bgImage1, 0, 0, 20);
    // The second image sits at y 139 and scrolls at one sixth of the camera's speed.
    if (parallax)
      g.drawImage(this.bgImage2, -this.parallaxOffset, 139, 20);
    else
      g.drawImage(this.bgImage2, 0, 139, 20);
  }

  private void handleInput()
  {
    // Decay runs first, so a key released over 300 ms ago is cleared before it is read.
    decayKeys();
    // The newest key is read once per frame; handlers that set keys[0] to 0 stop a single press
    // from acting again on the next frame.
    int key = this.keys[0];

    switch (state) {
    case 1:
      // Key codes 54 and 52 move the cursor right and left, wrapping around 0..4.
      if (key == 54) {
        subState += 1;
        if (subState > 4)
          subState = 0;
      }
      else if (key == 52) {
        subState -= 1;
        if (subState < 0)
          subState = 4;
      }
      else if (key == 53) {
        switch (subState) {
        case 0:
          if (this.info == null) {
            this.info = new VerifyScreen();
          }
          // A loadFlag of 0 starts play; any other value shows the verification form in state 19.
          if (VerifyScreen.loadFlag() == 0) {
            // stage 0 becomes 1 when state 3 is entered through updateState.
            this.stage = 0;
            loadLevelAssets();
            setState(0);
          } else {
            state = 19;
            Display.getDisplay(Ninja.ninja).setCurrent(this.info.form);
          }break;
        case 1:
          if (this.info == null) {
            this.info = new VerifyScreen();
          }
          if (VerifyScreen.loadFlag() == 0) {
            // One less than the saved stage, because entering state 3 raises it again: a saved 4
            // starts stage 4.
            this.stage = (loadProgress() - 1);
            loadLevelAssets();
            setState(0);
          } else {
            state = 19;
            Display.getDisplay(Ninja.ninja).setCurrent(this.info.form);
          }break;
        case 2:
          setState(9);
          this.keys[0] = 0;
          break;
        case 3:
          setState(16);
          this.keys[0] = 0;
          break;
        case 4:
          // Clearing running ends the loop, and run then destroys the MIDlet.
          running = false;
        }
      }
      // In the menu, every key is used for one frame only.
      this.keys[0] = 0;
      break;
    case 8:
      // Free camera: while a direction key stays in the buffer, the view pans 5 px a frame; 55
      // returns to play.
      switch (key) {
      case 50:
        setCamera(this.cameraX, this.cameraY - 5);
        break;
      case 52:
        setCamera(this.cameraX - 5, this.cameraY);
        break;
      case 54:
        setCamera(this.cameraX + 5, this.cameraY);
        break;
      case 56:
        setCamera(this.cameraX, this.cameraY + 5);
        break;
      case 55:
        setState(2);
        this.keys[0] = 0;
        break;
      default:
        break;
      }
      break;
    case 9:
    case 16:
    case 17:
      switch (key) {
      case -7:
        setState(1);
      }
      break;
    case 4:
      if (key == -6) {
        setState(2);
        this.keys[0] = 0;
      }
      break;
    case 7:
      // Retry: with the door already reached, the second part restarts through state 5. Otherwise
      // the stage drops by one, so entering state 3 replays the same stage.
      if (key == -6) {
        if (doorReached) {
          this.player.start();
          setState(5);
        } else {
          this.stage -= 1;
          setState(3);
        }
        this.keys[0] = 0;
      } else if (key == -7) {
        setState(1);
      }
      break;
    case 18:
      // Options: 50 and 56 move the cursor within 0..3, and 53 resumes, pauses, toggles sound or
      // returns to the menu.
      switch (key) {
      case 50:
        subState -= 1;
        if (subState < 0) {
          subState = 0;
        }
        break;
      case 56:
        subState += 1;
        if (subState > 3)
          subState = 3;
        break;
      case 53:
        switch (subState) {
        case 0:
          setState(2);
          break;
        case 1:
          setState(4);
          break;
        case 2:
          this.soundOn = (!this.soundOn);
          break;
        case 3:
          setState(1);
        }
        break;
      }
      this.keys[0] = 0;
      break;
    case 3:
      // Story phase: 53 while the text scrolls shows the stage title, and any key on the title
      // starts loading.
      switch (subState) {
      case -1:
        if (key != 0)
          subState = -2; break;
      default:
        break;
      case 99:
        if (key == 53)
          subState = -1; break;
      }this.keys[0] = 0;
      break;
    case 153:
      if (this.frameStart > this.splashEnd) {
        // The logo images are dropped so drawBackground later loads the stage backgrounds into the
        // same fields.
        this.bgImage1 = (this.bgImage2 = null);

        setState(1);
      }
      break;
    case 21:
    case 22:
      if (key == -7)
        setState(1);
      break;
    case 2:
      int playerState = this.player.state;

      // Keeps the player in the map: x within 0..mapWidth - frameWidth and y, the bottom edge,
      // within frameHeight..mapHeight - 1.
      if (this.player.posX < 0)
        this.player.posX = 0;
      if (this.player.posX + this.player.frameWidth >= this.mapWidth) {
        this.player.posX = (this.mapWidth - this.player.frameWidth);
      }

      if (this.player.posY >= this.mapHeight)
        this.player.posY = (this.mapHeight - 1);
      if (this.player.posY - this.player.frameHeight < 0)
        this.player.posY = this.player.frameHeight;
      // hardLanding survives only in states 0 and 10. It is set in state 10 and acted on when the
      // player lands and becomes state 0 in the same pass.
      if ((playerState != 0) && 
        (playerState != 10)) {
        this.hardLanding = false;
      }
      switch (playerState) {
      case 0:
        // When either foot is supported, y snaps to the ground. Stages 1 and 6 use the tile row
        // top + 13. Other stages search down with findGroundY, and on tile image 82 y follows x
        // within the tile. With x + 10 = 58 (offset 10) in the row starting at 240: animated gives
        // 252, otherwise 240 + 14 + 2 = 256.
        if ((!canMoveLeft(this.player)) || (!canMoveRight(this.player)))
        {
          if ((this.stage == 1) || (this.stage == 6)) {
            this.player.posY = (this.player.posY / TileMap.tileHeight * 
              TileMap.tileHeight + 13);
          }
          else {
            int groundY = findGroundY(this.player.posX + 
              10, this.player.posY - 20);
            int ground = TileMap.getTileImage((this.player.posX + 
              10) / 24, groundY / 24);

            if (ground == 82) {
              boolean animated = TileMap.isAnimated(
                (this.player.posX + 10) / 24, 
                groundY / 24);

              int xPos = (this.player.posX + 10) % 24;

              if (animated)
                this.player.posY = (groundY / 
                  TileMap.tileHeight * 
                  TileMap.tileHeight + xPos + 2);
              else if (!animated)
                this.player.posY = (groundY / 
                  TileMap.tileHeight * 
                  TileMap.tileHeight + (24 - xPos) + 2);
            }
            else {
              this.player.posY = (groundY / TileMap.tileHeight * 
                TileMap.tileHeight + 2);
            }
          }

        }

        // Both feet unsupported means the player is in the air, so falling state 10 starts.
        if ((canMoveLeft(this.player)) && 
          (canMoveRight(this.player)))
        {
          this.player.setState(10);
        } else if ((canMoveLeft(this.player)) && 
          (!this.player.facingRight) && 
          (isSpecialStage()) && 
          (key == 52))
        {
          // On stages 1 and 6, pressing 52 while facing left over an open left edge turns the
          // player round and hangs (state 11) on the solid tile found scanning right from posX.
          int ledge = (
            scanRightForSolid(this.player.posX, this.player.posY) / 
            TileMap.tileWidth) * TileMap.tileWidth;

          int pt = this.player.posY / TileMap.tileHeight * 
            TileMap.tileHeight;
          this.player.facingRight = true;
          this.player.setState(11);
          placePlayer(ledge / TileMap.tileWidth, pt / 
            TileMap.tileHeight, true, 11);
        }
        else if ((canMoveRight(this.player)) && 
          (this.player.facingRight) && 
          (isSpecialStage()) && 
          (key == 54))
        {
          // The mirror case: facing right and pressing 54 over an open right edge scans left from
          // the right side of the frame to find the tile to hang from.
          int column = 
            scanLeftForSolid(
            this.player.posX + this.player.frameWidth, 
            this.player.posY) / 
            TileMap.tileHeight;

          int pt = this.player.posY / TileMap.tileHeight * 
            TileMap.tileHeight;
          this.player.facingRight = false;
          this.player.setState(11);

          placePlayer(column, pt / 
            TileMap.tileHeight, false, 11);
        }
        else if (key == 50) {
          this.player.setState(1);

          // baseY keeps the take-off height of the jump.
          this.player.baseY = this.player.posY;
        } else {
          // 53 attacks (state 3), 56 crouches (state 4, consumed), 51 enters state 5, and 52/54
          // first turn toward that side and, if already facing it, enter state 18.
          if (key == 53) {
            this.player.setState(3);
          }
          else if (key == 56) {
            this.keys[0] = 0;
            this.player.setState(4);
          } else if (key == 51) {
            this.player.setState(5);
          }
          else if (key == 52) {
            if (this.player.facingRight) {
              this.player.facingRight = false;
            } else {
              this.player.setState(18);
            }
          }
          else if (key == 54) {
            if (this.player.facingRight == true)
              this.player.setState(18);
            else if (this.player.facingRight == false) {
              this.player.facingRight = true;
            }
          }
          else if ((key == 57) && 
            (this.player.shurikens > 0) && 
            (!this.player.projectileActive)) {
            // A throw needs at least one shuriken and no projectile already in flight, and uses
            // one up.
            this.player.setState(19);
            this.player.shurikens -= 1;
          }
        }break;
      case 1:
        int posY;
        // Jump state: a finished animation on ground goes to 10. A ledge on stages 1 and 6 starts
        // a hang. While descending, a rope tile starts state 15 and ground ends the jump.
        // Otherwise 53 is an air attack and 52/54 set facing.
        if ((!this.player.active) && 
          (
          (!canMoveLeft(this.player)) || (!canMoveRight(this.player))))
        {
          this.player.setState(10);
        }
        else if ((isAtLedge(this.player)) && (isSpecialStage()))
        {
          int ledge = this.player.posX / TileMap.tileWidth;
          if (this.player.facingRight) {
            ledge = (this.player.posX + this.player.frameWidth) / 
              TileMap.tileWidth;
          }
          posY = (this.player.posY - this.player.frameHeight) / 
            TileMap.tileHeight;
          this.player.setState(11);

          placePlayer(ledge, posY, this.player.facingRight, 11);
        }
        else {
          if ((this.player.dy > 0) && (isOnRope(this.player)))
          {
            int rope = this.player.posX / TileMap.tileWidth;
            if (this.player.facingRight) {
              rope = (this.player.posX + this.player.frameWidth) / 
                TileMap.tileWidth;
            }
            posY = (this.player.posY - this.player.frameHeight) / 
              TileMap.tileHeight;
            this.player.setState(15);

            placePlayer(rope, posY, this.player.facingRight, 15);
          }
          else if ((this.player.dy > 0) && 
            ((!canMoveLeft(this.player)) || (!canMoveRight(this.player))))
            this.player.setState(0);
          else if (!this.player.active)
            this.player.setState(10);
          else if (key == 53)
            this.player.setState(2);
          else if (key == 52)
            this.player.facingRight = false;
          else if (key == 54)
            this.player.facingRight = true;
        }
        break;
      case 2:
        // Air attack: landing returns to 0, the end of the animation falls (10), and a ledge on
        // stages 1 and 6 starts a hang.
        if ((!canMoveLeft(this.player)) || (!canMoveRight(this.player)))
        {
          this.player.setState(0);
        }
        else if (!this.player.active)
          this.player.setState(10);
        else if ((isAtLedge(this.player)) && (isSpecialStage()))
        {
          int pos = this.player.posX / TileMap.tileWidth;
          if (this.player.facingRight) {
            pos = (this.player.posX + this.player.frameWidth) / 
              TileMap.tileWidth;
          }
          posY = (this.player.posY - this.player.frameHeight) / 
            TileMap.tileHeight;
          this.player.setState(11);

          placePlayer(pos, posY, this.player.facingRight, 11);
        }
        break;
      case 3:
        // Attack: losing ground falls. At the end of the animation, a held 53 repeats the attack;
        // any other key returns to 0 and clears comboTime.
        if ((canMoveLeft(this.player)) && 
          (canMoveRight(this.player))) {
          this.player.setState(10);
        } else if (!this.player.active) {
          if (key != 53)
          {
            this.player.setState(0);
            this.player.comboTime = 0L;
          } else {
            this.player.setState(3);
          }
        }
        break;
      case 5:
        // State 5 lasts while a key is held; key 0, meaning the buffer decayed, returns to 0, and
        // other keys switch straight to the matching action.
        if ((canMoveLeft(this.player)) && (canMoveRight(this.player))) {
          this.player.setState(10);
        } else if (key == 0)
          this.player.setState(0);
        else if (key == 50)
          this.player.setState(1);
        else if (key == 53)
          this.player.setState(3);
        else if (key == 56)
          this.player.setState(4);
        else if ((key == 52) && (!this.player.facingRight))
          this.player.setState(18);
        else if ((key == 54) && (this.player.facingRight))
          this.player.setState(18);
        break;
      case 4:
        // Crouch: 50 stands, 52/54 turn or, toward the facing side, enter state 9, and 56 on a
        // drop floor moves the player down 24 px and starts a fall.
        if ((canMoveLeft(this.player)) && (canMoveRight(this.player)))
        {
          this.keys[0] = 0;
          this.player.setState(10);
        } else if (key == 50) {
          this.keys[0] = 0;
          this.player.setState(0);
        } else if ((key == 52) || (key == 54)) {
          this.keys[0] = 0;
          if ((this.player.facingRight) && (key == 52)) {
            this.player.facingRight = false;
          } else if ((this.player.facingRight) && (key == 54)) {
            this.player.setState(9);
          } else if ((!this.player.facingRight) && (key == 54)) {
            this.player.facingRight = true;
          } else if ((!this.player.facingRight) && (key == 52)) {
            this.player.setState(9);
          }
        } else if ((key == 56) && (isOnDropFloor(this.player))) {
          this.player.posY += 24;
          this.player.setState(10);
        }
        break;
      case 6:
        // Snaps y to the ground for the death state: row top + 13 on stages 1 and 6, + 2 on stages
        // 2 to 4.
        switch (this.stage) {
        case 1:
        case 6:
          this.player.posY = (this.player.posY / TileMap.tileHeight * 
            TileMap.tileHeight + 13); break;
        case 2:
        case 3:
        case 4:
          this.player.posY = (this.player.posY / TileMap.tileHeight * 
            TileMap.tileHeight + 2); break;
        }
        break;
      case 7:
        // While hurt, in the air and still animating, the player sinks 4 px a frame. At health 0
        // state 6 follows.
        if ((this.player.active) && 
          (canMoveLeft(this.player)) && 
          (canMoveRight(this.player))) { this.player.posY += 4;
        } else if ((!this.player.active) && 
          (canMoveLeft(this.player)) && 
          (canMoveRight(this.player))) {
          this.player.setState(10);
        } else if (this.player.health <= 0) {
          this.player.health = 0;
          this.player.setState(6);
        } else if (!this.player.active)
        {
          if ((!canMoveLeft(this.player)) || (!canMoveRight(this.player)))
            this.player.setState(0); } break;
      case 8:
        // State 8 ends in 0; in the air it falls, and on stages 1 and 6 an open edge on the facing
        // side starts a hang found by scanning 10 px inside the frame.
        if (!this.player.active)
          this.player.setState(0);
        else if ((canMoveLeft(this.player)) && 
          (canMoveRight(this.player)))
          this.player.setState(10);
        else if ((canMoveLeft(this.player)) && 
          (isSpecialStage()) && 
          (!this.player.facingRight))
        {
          int ledge = (scanRightForSolid(this.player.posX + 10, 
            this.player.posY) / TileMap.tileWidth) * TileMap.tileWidth;

          int point = this.player.posY / TileMap.tileHeight * 
            TileMap.tileHeight;
          this.player.facingRight = true;
          this.player.setState(11);

          placePlayer(ledge / TileMap.tileWidth, point / 
            TileMap.tileHeight, true, 11);
        }
        else if ((canMoveRight(this.player)) && 
          (isSpecialStage()) && 
          (this.player.facingRight))
        {
          int ledge = (
            scanLeftForSolid(this.player.posX + 
            this.player.frameWidth - 10, 
            this.player.posY) / TileMap.tileWidth) * 
            TileMap.tileWidth;

          int point = this.player.posY / TileMap.tileHeight * 
            TileMap.tileHeight;
          this.player.facingRight = false;
          this.player.setState(11);

          placePlayer(ledge / TileMap.tileWidth, point / 
            TileMap.tileHeight, false, 11); } break;
      case 9:
        // State 9 returns to crouch at its end. In the air it drops 10 px and falls, or on stages
        // 1 and 6 hangs from the edge behind it.
        if (!this.player.active) {
          this.player.setState(4);
        } else if ((canMoveLeft(this.player)) && 
          (canMoveRight(this.player))) {
          this.player.posY += 10;
          this.player.setState(10);
        } else if ((canMoveLeft(this.player)) && 
          (!this.player.facingRight) && 
          (isSpecialStage()))
        {
          int column = scanRightForSolid(this.player.posX, 
            this.player.posY) / TileMap.tileWidth;
          int row = this.player.posY / TileMap.tileHeight;
          this.player.facingRight = true;
          this.player.setState(11);
          placePlayer(column, row, true, 11);
        }
        else if ((canMoveRight(this.player)) && 
          (this.player.facingRight) && 
          (isSpecialStage()))
        {
          int column = scanLeftForSolid(this.player.posX + 
            this.player.frameWidth, this.player.posY) / TileMap.tileWidth;
          int row = this.player.posY / TileMap.tileHeight;
          this.player.facingRight = false;
          this.player.setState(11);
          placePlayer(column, row, false, 11);
        }
        break;
      case 10:
        // While falling, a ledge or rope tile is grabbed; otherwise a drop of over 80 px from
        // startY marks a hard landing. Landing returns to 0.
        if ((canMoveLeft(this.player)) && 
          (canMoveRight(this.player))) {
          if ((isAtLedge(this.player)) && (isSpecialStage()))
          {
            int ledge = this.player.posX / TileMap.tileWidth;
            if (this.player.facingRight) {
              ledge = (this.player.posX + this.player.frameWidth) / 
                TileMap.tileWidth;
            }
            int row = (this.player.posY - this.player.frameHeight) / 
              TileMap.tileHeight;
            this.player.setState(11);
            placePlayer(ledge, row, this.player.facingRight, 11);
          }
          else if (isOnRope(this.player))
          {
            int rope = this.player.posX / TileMap.tileWidth;
            if (this.player.facingRight) {
              rope = (this.player.posX + this.player.frameWidth) / 
                TileMap.tileWidth;
            }
            int row = (this.player.posY - this.player.frameHeight) / 
              TileMap.tileHeight;
            this.player.setState(15);
            placePlayer(rope, row, this.player.facingRight, 15);
          }
          else if (this.player.posY - this.startY > 80) {
            this.hardLanding = true;
          }
        } else {
          this.player.setState(0);
        }
        break;
      case 11:
        // Hanging: 50 climbs (state 14), and 56 lets go 10 px lower into a fall.
        if (key == 50) {
          this.player.setState(14);
        } else if (key == 56) {
          this.keys[0] = 0;
          this.player.posY += 10;
          this.player.setState(10);
        }
        break;
      case 14:
        // Climbing ends on ground when descending with both feet supported, or falls when the
        // animation ends.
        if ((this.player.dy > 0) && (!canMoveLeft(this.player)) && 
          (!canMoveRight(this.player)))
          this.player.setState(0);
        else if (!this.player.active)
          this.player.setState(10);
        break;
      case 15:
        // On a rope, 52/54 first turn toward that side and then move along it (state 16) while
        // rope tiles continue; 56 lets go.
        if (key == 52) {
          if (this.player.facingRight)
            this.player.facingRight = false;
          else if (isOnRope(this.player))
            this.player.setState(16);
        } else if (key == 54) {
          if (!this.player.facingRight)
            this.player.facingRight = true;
          else if (isOnRope(this.player))
            this.player.setState(16);
        } else if (key == 56) {
          this.player.setState(10);
        }
        break;
      case 16:
        // Rope movement stops once the key decays or the rope ends; at the end the key is consumed
        // so the movement does not restart.
        if (key == 0) {
          this.player.setState(15);
        } else if (!isOnRope(this.player)) {
          this.player.setState(15);
          this.keys[0] = 0;
        }
        break;
      case 19:
        // Throw: the player returns to 0 when the animation ends.
        if (!this.player.active)
          this.player.setState(0);
        break;
      case 18:
        // State 18 snaps to the ground the same way as state 0. Both feet unsupported sets state
        // 10, and on stages 1 and 6 the edge checks below can replace that in the same frame with
        // a hang. Key 0 stops, and 53 enters state 8.
        if ((!canMoveLeft(this.player)) || 
          (!canMoveRight(this.player))) {
          if ((this.stage == 1) || (this.stage == 6)) {
            this.player.posY = (this.player.posY / TileMap.tileHeight * 
              TileMap.tileHeight + 13);
          }
          else {
            int groundY = findGroundY(this.player.posX + 
              10, this.player.posY - 20);
            int ground = TileMap.getTileImage((this.player.posX + 
              10) / 24, groundY / 24);

            if (ground == 82) {
              boolean animated = TileMap.isAnimated(
                (this.player.posX + 10) / 24, 
                groundY / 24);

              int xPos = (this.player.posX + 10) % 24;

              if (animated)
                this.player.posY = (groundY / 
                  TileMap.tileHeight * 
                  TileMap.tileHeight + xPos + 2);
              else if (!animated)
                this.player.posY = (groundY / 
                  TileMap.tileHeight * 
                  TileMap.tileHeight + (24 - xPos) + 2);
            }
            else {
              this.player.posY = (groundY / TileMap.tileHeight * 
                TileMap.tileHeight + 2);
            }
          }
        }
        if ((canMoveLeft(this.player)) && 
          (canMoveRight(this.player)))
        {
          this.player.setState(10);
        }
        if ((canMoveLeft(this.player)) && 
          (!this.player.facingRight) && 
          (isSpecialStage()))
        {
          int ledge = (
            scanRightForSolid(this.player.posX, this.player.posY) / 
            TileMap.tileWidth) * TileMap.tileWidth;

          int point = this.player.posY / TileMap.tileHeight * 
            TileMap.tileHeight;
          this.player.facingRight = true;
          this.player.setState(11);
          placePlayer(ledge / TileMap.tileWidth, point / 
            TileMap.tileHeight, true, 11);
        }
        else if ((canMoveRight(this.player)) && 
          (this.player.facingRight) && 
          (isSpecialStage()))
        {
          int ledge = (
            scanLeftForSolid(this.player.posX + 
            this.player.frameWidth, this.player.posY) / 
            TileMap.tileWidth) * TileMap.tileWidth;

          int point = this.player.posY / TileMap.tileHeight * 
            TileMap.tileHeight;
          this.player.facingRight = false;
          this.player.setState(11);

          placePlayer(ledge / TileMap.tileWidth, point / 
            TileMap.tileHeight, false, 11);
        } else if (key == 0) {
          this.player.setState(0);
        } else if (key == 53) {
          this.player.setState(8);
        }
        break;
      }if ((this.hardLanding) && (this.player.state == 0)) {
        this.player.setState(6);
        this.hardLanding = false;
        this.player.health = 0;
      }

      // Menu keys are checked after the player logic: -7 opens options, -6 pauses and 55 enters
      // the free camera, each consumed.
      if (key == -7) {
        setState(18);
        this.keys[0] = 0;
      } else if (key == -6) {
        setState(4);
        this.keys[0] = 0;
      } else if (key == 55) {
        setState(8);
        this.keys[0] = 0;
      }
      break;
    }
  }

  // Directional game actions are mapped onto the numeric key codes 2, 8, 4, 6 and 5
  public final void keyPressed(int keyCode)
  {
    int action = getGameAction(keyCode);
    if (action == 1) {
      keyCode = 50;
    } else if (action == 6) {
      keyCode = 56;
    } else if (action == 2) {
      keyCode = 52;
    } else if (action == 5) {
      keyCode = 54;
    } else {
      if (action == 8) {
        keyCode = 53;
      }
    }

    // The mapped code goes into the buffer, and lastKeyTime starts the 300-ms decay window.
    pushKey(keyCode);
    this.keyDown = true;
    this.lastKeyTime = this.frameStart;
  }

  /**
   * Only clears keyDown; the buffered key stays until decayKeys clears it, so a short tap acts on
   * the frames in between unless a handler consumes it.
   */
  public final void keyReleased(int keyCode)
  {
    this.keyDown = false;
  }

  /**
   * Synchronized with decayKeys because key callbacks come from the UI thread while the game loop
   * reads the buffer on its own thread.
   */
  private synchronized void pushKey(int key) {
    this.keys[1] = this.keys[0];
    this.keys[0] = key;
    this.lastKeyTime = this.frameStart;
    this.keyDown = true;
  }

  // Forgets buffered keys once no key has been held for more than 300 ms
  private synchronized void decayKeys() {
    if ((!this.keyDown) && (this.frameStart - this.lastKeyTime > 300L)) {
      this.keys[1] = 0;
      this.keys[0] = 0;
    }
  }

  private boolean isSpecialStage()
  {
    return (this.stage == 1) || (this.stage == 6);
  }

  /**
   * True when the left foot point (posX + 5, posY) is not supported. That covers points off the
   * map, non-solid tiles, tile images 0 and 21, and the open part of ledge images 1 and 5: x
   * within the tile below 5 when not animated, or above 20 (image 1) or 23 (image 5) when
   * animated. Callers treat both sides true as being in the air.
   */
  public final boolean canMoveLeft(Enemy2 p)
  {
    boolean result = false;
    int px = p.posX + 5; int py = p.posY;

    if ((px >= this.mapWidth) || (px < 0) || 
      (py >= this.mapHeight) || (py < 0))
      return true;
    boolean solid = TileMap.isSolid(px / TileMap.tileWidth, 
      py / TileMap.tileHeight);
    if (!solid)
      return true;
    byte kind = TileMap.getTileImage(px / TileMap.tileWidth, py / TileMap.tileHeight);
    boolean animated = TileMap.isAnimated(px / TileMap.tileWidth, py / 
      TileMap.tileHeight);

    if ((kind == 0) || (kind == 21)) {
      result = true;
    }
    else if (kind == 1) {
      if ((!animated) && (px % TileMap.tileWidth < 5)) {
        result = true;
      } else if ((animated) && (px % TileMap.tileWidth > 20))
        result = true;
    }
    else if (kind == 5) {
      if ((!animated) && (px % TileMap.tileWidth < 5)) {
        result = true;
      } else if ((animated) && (px % TileMap.tileWidth > 23)) {
        result = true;
      }
    }
    else {
      result = false;
    }
    return result;
  }

  public final boolean canMoveRight(Enemy2 p)
  {
    boolean result = false;
    // The right foot point is posX + 15, which places it 5 px inside a 20-px-wide frame; the tile
    // rules match canMoveLeft.
    int px = p.posX + 20 - 5; int py = p.posY;

    if ((px >= this.mapWidth) || (px < 0) || 
      (py >= this.mapHeight) || (py < 0))
      return true;
    boolean solid = TileMap.isSolid(px / TileMap.tileWidth, 
      py / TileMap.tileHeight);
    if (!solid)
      return true;
    byte kind = TileMap.getTileImage(px / TileMap.tileWidth, py / TileMap.tileHeight);
    boolean animated = TileMap.isAnimated(px / TileMap.tileWidth, py / 
      TileMap.tileHeight);

    if ((kind == 0) || (kind == 21)) {
      result = true;
    }
    else if (kind == 1) {
      if ((!animated) && (px % TileMap.tileWidth < 5)) {
        result = true;
      } else if ((animated) && (px % TileMap.tileWidth > 20))
        result = true;
    }
    else if (kind == 5) {
      if ((!animated) && (px % TileMap.tileWidth < 5)) {
        result = true;
      } else if ((animated) && (px % TileMap.tileWidth > 23)) {
        result = true;
      }
    }
    else {
      result = false;
    }
    return result;
  }

  /**
   * Only stages 1 and 6 have ledges. The tile at the top corner ahead must be solid with image 1
   * or 5, not animated when facing right and animated when facing left.
   */
  private boolean isAtLedge(Enemy2 p)
  {
    int left = p.posX;
    int right = p.posX + p.frameWidth;
    int top = p.posY - p.frameHeight;
    int tileType = 0;
    boolean atLedge = false;
    boolean solid;
    boolean animated;
    if (p.facingRight) {
      if ((right < 0) || (right >= this.mapWidth) || 
        (top < 0) || (top >= this.mapHeight))
        return false;
      tileType = TileMap.getTileImage(right / TileMap.tileWidth, top / 
        TileMap.tileHeight);
      solid = TileMap.isSolid(right / TileMap.tileWidth, top / 
        TileMap.tileHeight);
      animated = TileMap.isAnimated(right / TileMap.tileWidth, top / 
        TileMap.tileHeight);

      switch (this.stage) {
      case 1:
      case 6:
        if ((solid) && ((tileType == 1) || (tileType == 5)) && 
          (!animated))
        {
          atLedge = true;
        }
        break;
      }

    }
    else
    {
      if ((left < 0) || (left >= this.mapWidth) || 
        (top < 0) || (top >= this.mapHeight))
        return false;
      tileType = TileMap.getTileImage(left / TileMap.tileWidth, top / 
        TileMap.tileHeight);
      solid = TileMap.isSolid(left / TileMap.tileWidth, top / 
        TileMap.tileHeight);
      animated = TileMap.isAnimated(left / TileMap.tileWidth, top / 
        TileMap.tileHeight);

      switch (this.stage) {
      case 1:
      case 6:
        if ((solid) && ((tileType == 1) || (tileType == 5)) && 
          (animated))
        {
          atLedge = true;
        }
        break;
      }

    }

    return atLedge;
  }

  /**
   * True when the tile at the top corner on the facing side is solid with image 21, on any stage;
   * points off the map give false.
   */
  private boolean isOnRope(Enemy2 p)
  {
    int left = p.posX;
    int right = p.posX + p.frameWidth;
    int top = p.posY - p.frameHeight;
    int tileType = 0;
    boolean onStructure = false;
    boolean solid;
    if (p.facingRight) {
      if ((right < 0) || (right >= this.mapWidth) || 
        (top < 0) || (top >= this.mapHeight))
        return false;
      tileType = TileMap.getTileImage(right / TileMap.tileWidth, top / 
        TileMap.tileHeight);
      solid = TileMap.isSolid(right / TileMap.tileWidth, top / 
        TileMap.tileHeight);

      if ((solid) && 
        (tileType == 21))
      {
        onStructure = true;
      }

    }
    else
    {
      if ((left < 0) || (left >= this.mapWidth) || 
        (top < 0) || (top >= this.mapHeight))
        return false;
      tileType = TileMap.getTileImage(left / TileMap.tileWidth, top / 
        TileMap.tileHeight);
      solid = TileMap.isSolid(left / TileMap.tileWidth, top / 
        TileMap.tileHeight);

      if ((solid) && 
        (tileType == 21))
      {
        onStructure = true;
      }

    }

    return onStructure;
  }

  /**
   * Only on stages 1 and 6: true when the tile at the feet under either side of the frame has
   * image 5 or 6. If either side is off the map, the result is false.
   */
  private boolean isOnDropFloor(Enemy2 p)
  {
    int left = p.posX;
    int right = p.posX + p.frameWidth;
    int top = p.posY;
    int bottom = p.posY;
    boolean onStructure = false;
    if ((right < 0) || (right >= this.mapWidth) || 
      (bottom < 0) || (bottom >= this.mapHeight) || 
      (left < 0) || (left >= this.mapWidth))
      return false;
    int leftColumn = left / TileMap.tileWidth;
    int rightColumn = right / TileMap.tileWidth;
    int pointRow = top / TileMap.tileHeight;

    byte kindLeft = TileMap.getTileImage(leftColumn, pointRow);
    byte kindRight = TileMap.getTileImage(rightColumn, pointRow);
    switch (this.stage) {
    case 1:
    case 6:
      if ((kindLeft == 5) || (kindRight == 5) || 
        (kindLeft == 6) || (kindRight == 6)) {
        onStructure = true;
      }
      break;
    }

    return onStructure;
  }

  /**
   * Aligns the player to the grabbed tile. For state 11 the offset depends on tile image 1, 5 or
   * 21 and on facing; other images leave the position unchanged. In column 10 with 24-px tiles,
   * image 1 facing right gives posX 224. For state 15 x is the column's left edge.
   */
  private void placePlayer(int tileColumn, int tileRow, boolean facingRight, int targetState)
  {
    byte tileType = TileMap.getTileImage(tileColumn, tileRow);
    switch (targetState) {
    case 11:
      if (tileType == 1) {
        if (facingRight) {
          this.player.posX = (tileColumn * TileMap.tileWidth - 
            16);
          this.player.posY = (tileRow * TileMap.tileHeight + 
            this.player.frameHeight + 10);
        } else {
          this.player.posX = (tileColumn * TileMap.tileWidth + 12);
          this.player.posY = (tileRow * TileMap.tileHeight + 
            this.player.frameHeight + 10);
        }
      }
      else if (tileType == 5) {
        if (facingRight) {
          this.player.posX = (tileColumn * TileMap.tileWidth - 
            16);
          this.player.posY = (tileRow * TileMap.tileHeight + 
            this.player.frameHeight + 9);
        } else {
          this.player.posX = (tileColumn * TileMap.tileWidth + 12);
          this.player.posY = (tileRow * TileMap.tileHeight + 
            this.player.frameHeight + 8);
        }
      }
      else if (tileType == 21) {
        if (facingRight) {
          this.player.posX = (tileColumn * TileMap.tileWidth - 
            28);
          this.player.posY = (tileRow * TileMap.tileHeight + 
            this.player.frameHeight + 4);
        }
        else {
          this.player.posX = (tileColumn * TileMap.tileWidth + 12);
          this.player.posY = (tileRow * TileMap.tileHeight + 
            this.player.frameHeight + 8);
        }
      }
      break;
    case 15:
      this.player.posX = (tileColumn * TileMap.tileWidth);
      this.player.posY = (tileRow * TileMap.tileHeight + 
        this.player.frameHeight + 10);
      break;
    }
  }

  /**
   * Steps right 10 px at a time for up to 100 px and returns the first x in a solid tile, or start
   * + 100 if none is found. From 100 it tests 100 to 190 and returns 200 on a miss.
   */
  private static int scanRightForSolid(int startPixelX, int pixelY)
  {
    int px = startPixelX;
    while ((px < startPixelX + 100) && 
      (!TileMap.isSolid(px / TileMap.tileWidth, pixelY / TileMap.tileHeight))) {
      px += 10;
    }
    return px;
  }

  /**
   * Mirror of scanRightForSolid: steps left 10 px at a time, returning start - 100 if no solid
   * tile is found.
   */
  private static int scanLeftForSolid(int startPixelX, int pixelY)
  {
    int px = startPixelX;
    while ((px > startPixelX - 100) && 
      (!TileMap.isSolid(px / TileMap.tileWidth, pixelY / TileMap.tileHeight))) px -= 10;

    return px;
  }

  /**
   * Searches down in 10-px steps for up to 50 px. Callers pass posY - 20, so from 380 it tests 380
   * to 420 and returns 430 on a miss; past the map bottom it returns mapHeight - 1.
   */
  public final int findGroundY(int pixelX, int pixelY)
  {
    int py = pixelY;
    while (py < pixelY + 50) {
      if (py >= this.mapHeight)
        return this.mapHeight - 1;
      if (TileMap.isSolid(pixelX / TileMap.tileWidth, py / 
        TileMap.tileHeight)) {
        return py;
      }
      py += 10;
    }
    return py;
  }

  /**
   * Keeps the stage as a single byte in the first record of the store "ninja", adding the record
   * if the store is empty. Exceptions are ignored, so a failed write leaves the earlier value.
   */
  private static void saveProgress(int level)
  {
    byte data = (byte)level;

    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("ninja", true);
    }
    catch (Exception localException1)
    {
    }

    if (store != null) {
      int count = 0;
      try {
        count = store.getNumRecords();
      }
      catch (Exception localException2)
      {
      }

      if (count == 0) {
        try {
          store.addRecord(new byte[] { data }, 0, 1);
        }
        catch (Exception localException3)
        {
        }
      }
      else {
        RecordEnumeration enumerator = null;
        try {
          enumerator = store.enumerateRecords(
            null, null, false);
          if (enumerator.hasNextElement())
          {
            int recordId = enumerator.nextRecordId();
            store.setRecord(recordId, new byte[] { data }, 0, 1);
          }
        }
        catch (Exception localException4) {
        }
        if (enumerator != null) {
          enumerator.destroy();
        }
      }
      if (store != null)
        try {
          store.closeRecordStore();
        }
        catch (Exception localException5)
        {
        }
    }
  }

  /**
   * Returns the byte saved by saveProgress, or 1 when there is no record or reading fails; the
   * menu subtracts 1 because entering state 3 adds it back.
   */
  private static int loadProgress()
  {
    byte level = 1;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("ninja", true);
    }
    catch (Exception localException1)
    {
    }

    if (store != null) {
      RecordEnumeration enumerator = null;
      try {
        enumerator = store.enumerateRecords(null, 
          null, 
          false);
        if (enumerator.hasNextElement()) {
          byte[] data = store.getRecord(enumerator.nextRecordId());
          level = data[0];
        }
      }
      catch (Exception localException2)
      {
      }

      if (enumerator != null) {
        enumerator.destroy();
      }
      try {
        store.closeRecordStore();
      }
      catch (Exception localException3)
      {
      }
    }
    return level;
  }
}
