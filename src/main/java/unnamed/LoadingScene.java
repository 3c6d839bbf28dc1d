/*
 * Singleton loading canvas that plays an animated scene, a bouncing progress block and rotating
 * tips until the background load reports through ResourceLoaderThread.isBusy(). setStage picks the
 * scene and the exit target before enter() loads the scene's images. update() then advances a
 * phase, where -1 is the intro animation, 0 waits for isBusy() to return true and 1 is the outro,
 * and it calls goNext when done is set. The tip timer in update() also sets done for scenes 0 and
 * 1, which gives each of them a minimum display time. exit() drops every image reference and calls
 * Assets.release(), balancing the Assets.prepare() in loadResources.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScene extends BaseCanvas {

   /**
    * 加载场景类型
    * <br>
    * <br>-1 随机
    * <br>0 空场景
    * <br>1 狼嚎场景
    * <br>2 河流场景
    */
   private static byte stage = 0;

   /** 战斗或地图进入时 */
   private static boolean fromGame = false;

   /**
    * The single instance is created lazily by getInstance and kept for reuse.
    */
   private static LoadingScene instance = null;

   /** 游戏小提示索引 */
   private byte tipIndex = 1;
   /** 切换游戏小提示时间 */
   private long tipTime = -1;
   /** 游戏小提示切换间隔时间，单位：秒 */
   private byte tipInterval = 3;

   /** 场景动画图片资源 */
   public static Image backImage;
   public static Image grassImage;
   public static Image tombsImage;
   public static Image tombbImage;
   public static Image treeImage;
   public static Image[] wolfRunFrames;
   public static Image[] wolfHowlFrames;
   public static Image riverImage;
   public static Image bodyImage;
   public static Image[] stoneFrames;

   private LoadingScene() {}
   public static LoadingScene getInstance() {
      if (instance == null) instance = new LoadingScene();
      return instance;
   }

   /** 当前动画阶段 */
   private byte phase;

   /** 模拟加载标志 */
   private boolean done;

   /** 地面滚动坐标 */
   private short scrollX;

   private short wolfRunX;
   private short wolfRunY;
   private byte runFrame;

   private short hunterX;
   private short hunterY;
   private byte stoneFrame;

   /**
    * The progress block moves by this many pixels per paint, and the sign flips at each end of the
    * bar.
    */
   private byte barStep = 6;
   private short barOffset;
   
   /**
    * The static stage is read here, and a value of -1 is replaced by randomInt(2) + 1 and kept
    * until the next setStage. Stage 0 returns before phase is reset, which its update path does
    * not need.
    */
   public final void loadResources(int stage) {
      if (LoadingScene.stage == -1) LoadingScene.stage = (byte) (ResourceReader.randomInt(2) + 1);

      Assets.prepare();
      done = false;
      try {
         switch (LoadingScene.stage) {
            case 0: return;
            case 1:
               wolfRunX = 0;
               wolfRunY = 143;
               scrollX = 0;
               backImage = Assets.loadImage("/c/c/load1/back");
               grassImage = Assets.loadImage("/c/c/load1/grass");
               tombsImage = Assets.loadImage("/c/c/load1/tombs");
               tombbImage = Assets.loadImage("/c/c/load1/tombb");
               treeImage = Assets.loadImage("/c/c/load1/tree");
               // The wolf run sheet is split by Assets.splitFrames, and update cycles through
               // however many frames it returns.
               wolfRunFrames = Assets.splitFrames(Assets.loadImage("/c/c/load1/wolfrun"), 4, 1, 0);
               wolfHowlFrames = new Image[2];
               wolfHowlFrames[0] = Assets.loadImage("/c/c/load1/wolfhowl1");
               wolfHowlFrames[1] = Assets.loadImage("/c/c/load1/wolfhowl2");
               break;
            case 2:
               hunterX = 0;
               hunterY = 76;
               riverImage = Assets.loadImage("/c/c/load2/river");
               bodyImage = Assets.loadImage("/c/c/load2/body");
               stoneFrames = Assets.splitFrames(Assets.loadImage("/c/c/load2/stone"), 3, 1, 0);
               break;
         }
      } catch (Exception e) {
         Logger.log("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + e);
         Logger.log("@<com.molyfun.engine.focus.impl.Loading.Inits>  ");
         e.printStackTrace();
         Logger.flush();
      }
      phase = -1;
   }

   /**
    * 配置加载场景类型
    * @param type 场景类型
    * @param in 战斗或地图进入时
    */
   public static final void setStage(byte type, boolean in) {
      stage = type;
      fromGame = in;
   }

   /**
    * This chooses where to go after loading: restoring the game screen when fromGame is false, or
    * entering CharacterLoader when it is true.
    */
   private static void goNext() {
      if (!fromGame) {
         GameCanvas.getInstance().restoreScreen();
      } else {
         CharacterLoader.getInstance().enter();
      }
   }

   public final void enter() {
      loadResources(stage);
      Logger.log("--------------------      Loading.in()");
   }

   public final void keyPressed(final int key) {}

   public final void keyReleased(int key) {}

   /**
    * Nulling the static image fields lets the images be collected, and Assets.release() is then
    * called.
    */
   public final void exit() {
      backImage = null;
      grassImage = null;
      tombsImage = null;
      tombbImage = null;
      treeImage = null;
      wolfRunFrames = null;
      wolfHowlFrames = null;
      riverImage = null;
      bodyImage = null;
      stoneFrames = null;
      Assets.release();
      Logger.log("--------------------      Loading.out()");
   }

   public final void paint(Graphics g) {
      // The first paint starts the tip timer.
      if (tipTime < 0) tipTime = System.currentTimeMillis();
      // The scene is drawn shifted 40 pixels to the right, and the shift is undone before the bar
      // and tips are drawn in screen coordinates.
      g.translate(40, 0);
      switch (stage) {
         case 0: break;
         case 1: paintRunScene(g); break;
         case 2: paintHowlScene(g); break;
      }
      g.translate(-40, 0);
      resetClip(g);
      drawProgressBar(g, 4, Config.screenHeight - 20, Config.screenWidth - 8, 10, 0x00FF00);
      paintTip(g);
   }

   private void paintRunScene(Graphics g) {
      int w = Config.screenWidth;
      // The scene clip is a fixed 240 by 320 regardless of the configured screen size.
      g.setClip(0, 0, 240, 320);
      ImageRenderer.drawImage(backImage, g, 0, 0, 0, 0);
      // The scenery is placed at the screen width plus its own offset plus scrollX, so it starts
      // off-screen to the right and slides in. With a width of 240 and scrollX at its limit of
      // -240, this first tomb lands at x 0. Anchor 0x24 is BOTTOM | LEFT.
      ImageRenderer.drawImage(tombsImage, g, w + scrollX, 145, 0x24, 0);
      ImageRenderer.drawImage(treeImage, g, w + 10 + scrollX, 145, 0x24, 0);
      ImageRenderer.drawImage(treeImage, g, w + 50 + scrollX, 145, 0x24, 0);
      ImageRenderer.drawImage(tombsImage, g, w + 50 + scrollX, 147, 0x24, 0);
      ImageRenderer.drawImage(tombsImage, g, w + 70 + scrollX, 145, 0x24, 0);
      ImageRenderer.drawImage(tombsImage, g, w + 120 + scrollX, 145, 0x24, 0);
      ImageRenderer.drawImage(treeImage, g, w + 120 + scrollX, 145, 0x24, 2);
      ImageRenderer.drawImage(tombbImage, g, w + 158 + scrollX, 145, 0x24, 0);
      ImageRenderer.drawImage(tombsImage, g, w + 204 + scrollX, 145, 0x24, 0);
      switch (phase) {
         case -1:
         case 0:
            // Anchor 0x28 is BOTTOM | RIGHT, so wolfRunX marks the wolf's leading edge.
            ImageRenderer.drawImage(wolfRunFrames[runFrame], g, wolfRunX, wolfRunY, 0x28, 0);
            // The grass moves at twice the speed of the scenery, and four copies 240 pixels apart
            // cover the scroll range.
            ImageRenderer.drawImage(grassImage, g, scrollX * 2, 160, 0x24, 0);
            ImageRenderer.drawImage(grassImage, g, scrollX * 2 + 240, 160, 0x24, 0);
            ImageRenderer.drawImage(grassImage, g, scrollX * 2 + 480, 160, 0x24, 0);
            ImageRenderer.drawImage(grassImage, g, scrollX * 2 + 720, 160, 0x24, 0);
            break;
         case 1:
            // In the outro, update keeps runFrame at 0 or 1, matching the two howl images.
            ImageRenderer.drawImage(wolfHowlFrames[runFrame], g, wolfRunX, wolfRunY, 0x28, 0);
            ImageRenderer.drawImage(grassImage, g, 0, 160, 0x24, 0);
            break;
      }
   }

   private void paintHowlScene(Graphics g) {
      ImageRenderer.drawImage(riverImage, g, 0, 0, 0, 0);
      ImageRenderer.drawImage(stoneFrames[stoneFrame], g, 68, 76, 0x24, 0);
      // Anchor 0xA is RIGHT | VCENTER, and hunterX and hunterY are moved by update.
      ImageRenderer.drawImage(bodyImage, g, hunterX, hunterY, 0xA, 0);
      ImageRenderer.drawImage(stoneFrames[stoneFrame], g, 170, 90, 0, 0);
   }

   private void paintTip(Graphics g) {
      g.translate(0, 40);
      // The tip text is drawn 40 pixels lower than the half-screen point, with anchor 0x11 (TOP |
      // HCENTER).
      ImageRenderer.drawTextLines(g, false, 0xFFCC66, Config.halfWidth, Config.halfHeight + 20, 0x11, 4, Assets.texts[tipIndex], 1);
      g.translate(0, -40);
      // The hint blinks, showing on 10 of every 21 ticks (remainders 11 to 20).
      if (GameCanvas.tick % 21 > 10) { g.drawString(Assets.texts[0][1], 4, Config.screenHeight - 24, 0x24); }
   }

   /**
    * A 4-pixel block bounces inside the outline. barOffset persists across paints, and for a
    * 312-pixel bar the step reverses once the offset reaches 308 or more, or falls to 0 or below.
    */
   private void drawProgressBar(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.drawRect(x, y, width, height);
      barOffset += barStep;
      g.fillRect(x + barOffset, y, 4, height);
      if (barStep > 0 && barOffset >= width - 4) barStep = (byte) -barStep;
      else if (barOffset <= 0) barStep = (byte) -barStep;
   }

   public final void pointerPressed(int x, int y) {}

   public final void update() {
      // Every tipInterval seconds a new tip is picked from index 1 upward, because entry 0
      // supplies the blinking hint. Scene 0 is marked done on this timer, and scene 1 only once it
      // has reached phase 1.
      if (System.currentTimeMillis() - tipTime >= tipInterval * 1000) {
         tipTime = System.currentTimeMillis();
         tipIndex = (byte) (ResourceReader.randomInt(Assets.texts.length - 1) + 1);
         switch (stage) {
            case 0: done = true; break;
            case 1:
               if (phase == 1) done = true;
               break;
         }
      }

      switch (stage) {
         case 0:
            // Scene 0 has no animation and leaves once the timer has set done and isBusy() returns
            // true.
            if (done && ResourceLoaderThread.isBusy()) {
               goNext();
               return;
            }
            return;
         case 1:
            switch (phase) {
               case -1:
                  // Intro: the wolf's frame advances every second tick and it runs 4 pixels per
                  // tick until x 158, which takes about 40 ticks, then phase 0 begins. Meanwhile
                  // the scenery scrolls 4 pixels per tick toward minus the screen width.
                  if (GameCanvas.tick % 2 == 0) {
                     runFrame = (byte) (runFrame + 1 < wolfRunFrames.length ? runFrame + 1 : 0);
                  }
                  if (wolfRunX < 158) wolfRunX += 4;
                  else phase = 0;
                  if (scrollX > -Config.screenWidth) scrollX -= 4;
                  return;
               case 0:
                  if (GameCanvas.tick % 2 == 0) runFrame = (byte) (runFrame + 1 < wolfRunFrames.length ? runFrame + 1 : 0);
                  // When the scroll is complete and isBusy() returns true, the wolf is placed for
                  // the howl. Restarting tipTime means done is set only a full tip interval later,
                  // so the howl is shown for at least that long.
                  if (scrollX > -Config.screenWidth) scrollX -= 4;
                  else if (ResourceLoaderThread.isBusy()) {
                     wolfRunX = 200;
                     wolfRunY = 114;
                     runFrame = 0;
                     phase = 1;
                     tipTime = System.currentTimeMillis();
                     return;
                  }
                  return;
               case 1:
                  // The wolf alternates between the two howl frames every 15 ticks, shifting 2
                  // pixels to the left on the second frame.
                  if (GameCanvas.tick % 30 > 15) {
                     wolfRunX = 198;
                     runFrame = 1;
                  } else {
                     wolfRunX = 200;
                     runFrame = 0;
                  }
                  if (done) goNext();
                  return;
            }
            return;
         case 2:
            // The stone frame cycles every second tick in all phases.
            if (GameCanvas.tick % 2 == 0) stoneFrame = (byte) (stoneFrame + 1 < stoneFrames.length ? stoneFrame + 1 : 0);
            switch (phase) {
               case -1:
                  // Starting from (0, 76), the hunter moves right 2 pixels per tick to x 80, then
                  // diagonally one pixel per tick until y reaches 90 (near x 94), then right 2
                  // pixels per tick to x 180, where the wait phase starts.
                  if (hunterX < 80) {
                     hunterX += 2;
                  } else if (hunterY < 90) {
                     hunterY++;
                     hunterX++;
                  }
                  if (hunterY >= 90) {
                     if (hunterX < 180) hunterX += 2;
                     else phase = 0;
                  }
                  return;
               case 0:
                  // The outro starts as soon as isBusy() returns true.
                  if (ResourceLoaderThread.isBusy()) phase = 1;
                  return;
               case 1:
                  // The hunter climbs diagonally back to y 80, then runs right 4 pixels per tick
                  // until it is 55 pixels past the screen width, which sets done and leaves the
                  // scene.
                  if (hunterY > 80) {
                     hunterX++;
                     hunterY--;
                  } else {
                     hunterX += 4;
                     if (hunterX >= Config.screenWidth + 55) done = true;
                  }
                  if (done) goNext();
                  return;
            }
            return;
      }
   }
}
