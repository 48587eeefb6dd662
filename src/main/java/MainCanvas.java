/*
 * Runs the game's screens as a state machine on a full-screen MIDP Canvas: the static byte state
 * picks what paint draws each frame and how keyPressed reacts. setScreen is the one place that
 * changes state; it records prevState so help, about and prompt screens can go back, and it resets
 * count, which every screen reuses as its cursor, page or frame timer. Drawing goes through
 * SpriteDraw, which queues sprites with a depth; paint ends with flushSprites, which sorts that
 * queue and renders it. Rounds (state 7) are handed to GameScreen, and the loading states 0x14 and
 * 0x15 start a round or apply its result to the progress tables before saving.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas
{
   /**
    * 帮助界面索引。
    */
   private static final byte HELP_PAGE = 0x05;
   /**
    * 关于界面。
    */
   private static final byte ABOUT_PAGE = 0x0F;
   /**
    * 新增人物提示界面。
    */
   private static final byte UNLOCK_DISPLAY = 0x08;
   /**
    * Scene size, 240x320.
    */
   private static final int SCENE_WIDTH = 0x000000F0;
   private static final int SCENE_HEIGHT = 0x00000140;

   /**
    * Colours are 0xRRGGBB ints, the form Graphics.setColor and the SpriteDraw text calls take.
    */
   private static final int MY_RED = 0x00FF0000;
   private static final int MY_WHITE = 0x00FFFFFF;
   private static final int MY_BLACK = 0x00000000;

   /**
    * paint sets this font on the Graphics every frame; charWidth below measures one CJK glyph with
    * it.
    */
   protected static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Width of one full-width glyph, used to get characters per line for displayWrappedText as
    * SCENE_WIDTH / charWidth - 2; with a 12 px glyph that is 240 / 12 - 2 = 18 characters.
    */
   private static int charWidth = MainCanvas.font.stringWidth("我");
   /**
    * Starts at -1 so the first paint shows the splash screen and the first key press moves to the
    * title (state 2).
    */
   static byte state = -0x1;
   /**
    * Overwritten by every setScreen call, so it always holds the screen shown just before the
    * current one.
    */
   private static byte prevState = 0x2;
   /**
    * Shared per-screen value, set to 0 by setScreen: menu cursor on states 10, 11, 16 and 26, role
    * index on 12, help page on 5, item slot 0..5 on 17, and frame timer on 1, 2, 0x14, 0x15 and
    * 29.
    */
   private static int count = 0x0;
   static byte spareState;
   /**
    * Both counters step 0, 1, 2, 0 each time drawLoadingScreen starts a round; they are not read
    * anywhere else in this class.
    */
   private static byte loadCycleA;
   private static byte loadCycleB;
   /**
    * Set from the cursor on screens 10 and 26 and passed to GameScreen.setupPlayers at frame 5 of
    * loading state 1.
    */
   static boolean characterMode;
   private GameScreen game;
   static MainCanvas instance;
   /**
    * The title image starts at the right screen edge and slides left from there.
    */
   private static int titleStartX = SCENE_WIDTH;
   /**
    * Splits the height left over after images 50 and 54 into three equal gaps, so the title, the
    * menu strip and the bottom margin are evenly spaced; with heights 100 and 60 the gap is (320 -
    * 100 - 60) / 3 = 53.
    */
   private static int titleGapY = (SCENE_HEIGHT
            - SpriteDraw.getImage(50).getHeight()
            - SpriteDraw.getImage(54).getHeight()) / 0x3;
   /**
    * Only ever incremented in this class, so once the title has slid to the centre it stays there
    * on later visits to the title screen.
    */
   private static int titleFrame;
   /**
    * Title menu cursor 0..4; it wraps at both ends and picks both the label clip in
    * menuOptionRectangles and the action taken on confirm.
    */
   private static int titleMenuIndex;
   /**
    * Source rectangles {x, y, width, height} inside image 53, one per title menu entry, indexed by
    * titleMenuIndex.
    */
   private int[][] menuOptionRectangles;
   private int titleX;
   /**
    * Number of 128 px background tiles per axis; 3 tiles give 384 px, which still covers the 320
    * px screen when the tiles are shifted by up to 31 px.
    */
   private static int tileCount = 3;
   private String[] menuItems;
   private int itemColor;
   /**
    * Row height used with SCENE_HEIGHT to space the pause menu rows, and the arrows there sit
    * arrowOffset px either side of the centre x 120.
    */
   private static int menuItemHeight = 30;
   private static byte arrowOffset = 40;
   /**
    * Set to 1 or -1 by the right and left keys on screen 10; while it is non-zero screens 10, 11
    * and 12 ignore keys, and in this class only setScreen sets it back to 0.
    */
   private static byte shiftDirection;
   private int bounceIndex;
   /**
    * Eight-frame vertical bob, in pixels, for the selected option of the two-option menu;
    * bounceIndex steps through it once per frame and wraps.
    */
   private byte[] bounceOffsets = new byte[] { 1, 2, 1, 0, -1, -2, -1, 0 };
   private static int spareCounter = 0;
   /**
    * One row per role on the profile screen (state 12), indexed by count 0..3; each row's five
    * lines are drawn under the portraits.
    */
   private static String[][] profileStats = new String[][] { { "身高: 179cm", "体重: 45kg", "胸围: 83", "腰围: 61", "臀围: 90", }, { "身高: 178cm", "体重: 44kg", "胸围: 86", "腰围: 60", "臀围: 89", }, { "身高: 180cm", "体重: 50kg", "胸围: 84", "腰围: 62", "臀围: 90", }, { "身高: 176cm", "体重: 42kg", "胸围: 87", "腰围: 63", "臀围: 92", } };
   private int profileTop;
   private int profileOverlap;
   private int portraitOffsetX;
   private int portraitOffsetY;
   private int cursorOffsetX;
   private int statsX;
   private int profileLeft;
   /**
    * Role index used for round setup, for the progress table rows and for the winner's name on the
    * unlock screen; set when screen 11 is confirmed.
    */
   private static int selectedRole;
   private int spareWidth;
   private static boolean defaultFlag = false;
   private static boolean staticFlag;
   private String[] exitPrompt;
   /**
    * Filled in the static block with 22 lines, shown 7 per page by showTutorial.
    */
   private static String[] helpLines;
   private int helpPageCount;
   private int helpLineStart;
   private static final String[] aboutLines;
   private static int scrollStart;
   private static int scrollEnd;
   /**
    * Set by drawLoadingResult only when a final-stage win unlocks a role that was still locked, so
    * the unlock screen announces the new role once; cleared when that screen is left.
    */
   private boolean newRoleUnlocked;
   /**
    * Source clips {x, y, width, height} in image 14 for the moving piece of the loading bar on
    * state 1.
    */
   private int[][] loadingClips;
   private int loadingFrame;
   private static int loadingBaseX;
   private int modeMenuY;
   /**
    * Incremented once per paint and never reset; the blinking arrows and bobbing labels use
    * frameCounter % 4.
    */
   private static int frameCounter;
   /**
    * Role picked on the profile screen; -1 until then. In game mode 2 it becomes selectedRole.
    */
   static int chosenRole;
   int coinTier;
   private int spareValue;
   /**
    * 1 or 2 as chosen on the mode screen (26); set back to 0 when the player confirms a return to
    * the title from screen 30.
    */
   int gameMode;
   int morale;
   int experience;
   int level;
   /**
    * Set by hideNotify during a round; paint then overlays a banner, and the next key press only
    * clears this flag and does nothing else.
    */
   public static boolean resumePending;

   static
   {
      String[][] activationTexts = new String[][] { { "凤舞三国MM斗地主", "激活成功，本游戏", "激活扣费5元。" }, { "激活成功，本次", "激活不扣费。" }, { "激活失败，请重试。" } };
      MainCanvas.staticFlag = false;
      // The help text is read by showTutorial in pages of 7 lines.
      MainCanvas.helpLines = new String[] { "操作说明", "左软键:确认", "右软键:返回/查分", "数字键4:", "左移", "数字键6:", "右移", "数字键2:", "选中", "数字键8:", "取消", "数字键5:出牌/过牌", "方向键左:", "左移", "方向键右:", "右移", "方向键上:", "选中", "方向键下:", "取消", "中心键:出牌/过牌", "0键闪烁:换牌技能", };
      aboutLines = new String[] { "示例游戏工作室", "客服电话:", "400-000-0000", "邮箱:", "support@studio.example", };
      // Left edge of the moving loading-bar piece; the other x positions in paint's case 1 are
      // offsets from it.
      MainCanvas.loadingBaseX = 0x2B;
      MainCanvas.frameCounter = 0;
      MainCanvas.chosenRole = -1;
      MainCanvas.resumePending = false;
   }

   /**
    * Every key release, on any screen, calls confirmSelection on the game.
    */
   public final void keyReleased(int key_pressed)
   {
      this.game.confirmSelection();
   }

   /**
    * 构造函数，初始化界面数据并载入文本资源。
    */
   public MainCanvas()
   {
      // One rectangle per title menu entry, in title menu order, each 61 x 15 px.
      int[][] rects = new int[][] {
               { 0x0, 0x0, 61, 15 },
               { 0x0, 45, 61, 15 },
               { 0x0, 60, 61, 15 },
               { 0x0, 75, 61, 15 },
               { 0x0, 90, 61, 15 },
      };
      this.menuOptionRectangles = rects;
      this.bounceIndex = 0x0;
      // Four pause menu rows; count 0..3 on state 16 selects one, and keyPressed case 16 maps 0 to
      // resume, 1 to help, 2 to about and 3 to the return-to-menu prompt.
      this.menuItems = new String[] { "回到游戏", "游戏帮助", "游戏关于", "回主菜单", };

      this.profileTop = 20;
      this.profileOverlap = 20;
      this.portraitOffsetX = 13;
      this.portraitOffsetY = 13;
      this.cursorOffsetX = 3;
      this.statsX = 20;
      // Centres four cards of image 0x3A, each overlapping the one before by profileOverlap, so
      // the row is 4w - 3 * 20 wide; with w = 60 that is 180 px and the left edge is (240 - 180) /
      // 2 = 30.
      this.profileLeft = (SCENE_WIDTH - (SpriteDraw.getImage(0x3A).getWidth() << 2) + this.profileOverlap * 3) / 2;
      this.spareWidth = 40;
      this.exitPrompt = new String[] { "确定要访问更多", "游戏并退出游戏" };
      this.newRoleUnlocked = false;
      // Six clips; paint's case 1 chooses one per frame through its clipOrder table.
      this.loadingClips = new int[][] {
               { 0x24, 0x0B, 0x0D, 0x03 },
               { 0x16, 0x0B, 0x1B, 0x03 },
               { 0x0B, 0x0B, 0x26, 0x03 },
               { 0x00, 0x0B, 0x31, 0x03 },
               { 0x00, 0x0B, 0x23, 0x03 },
               { 0x00, 0x0B, 0x10, 0x03 },
      };
      this.loadingFrame = 0;
      // Centre y of the first of two image 0x36 strips stacked with three equal gaps; the second
      // centre is modeMenuY * 2 + h / 2. With h = 60: (320 - 120) / 3 + 30 = 96, and 192 + 30 =
      // 222.
      this.modeMenuY = (SCENE_HEIGHT - (SpriteDraw.getImage(0x36).getHeight() << 0x1)) / 0x3 + SpriteDraw.getImage(0x36).getHeight() / 0x2;
      this.coinTier = 0;
      this.spareValue = 0;
      this.gameMode = 0;
      this.morale = 50;
      this.experience = 0;
      this.level = 0;

      // game.loadStats() runs last, after full-screen mode is set, the instance is published and
      // Player.messageTable is loaded.
      setFullScreenMode(true);
      MainCanvas.instance = this;
      this.game = new GameScreen();
      MainCanvas.loadStrings("out.bin");

      Player.messageTable = MainCanvas.loadStrings("rd.bin");
      MainCanvas.loadStrings("sd.bin");
      this.game.loadStats();
   }

   /**
    * 切换界面。
    * 
    * @param screen
    *           要切换到的界面索引。
    */
   public static void setScreen(final byte screen)
   {
      // Each screen starts with its cursor or timer at 0.
      MainCanvas.count = 0x0;
      MainCanvas.prevState = MainCanvas.state;
      MainCanvas.state = screen;

      // Clearing the shift flag lets the new screen accept keys at once.
      MainCanvas.shiftDirection = 0x0;
      // The value is discarded; the shared generator advances once per screen change, so the later
      // random role pick on screen 11 depends on how many changes came before it.
      GameScreen.random.nextInt();
      switch (MainCanvas.state)
      {
      case 0x0C: // 人物选择界面：保证第一个人物已解锁
         // Column 0 of a progress row is the role's unlocked flag; drawLoadingResult tests that
         // same column when it unlocks the next role.
         GameScreen.modeAStats[0][0] = 0x1;
         GameScreen.modeBStats[0][0] = 0x1;
         break;
      }

   }

   /**
    * 显示游戏起始界面。
    */
   private void showTitleScreen()
   {
      // Draws a 3 x 3 grid of 128 px tiles shifted left and down by count % 32, so the background
      // scrolls diagonally and repeats every 32 frames. The do-while tests stay true, and the
      // loops leave through the breaks.
      int col = 0x0;
      do
      {
         if (col >= MainCanvas.tileCount)
         {
            break;
         }
         int tileX = col << 7;
         int row = 0x0;
         do
         {
            if (row >= MainCanvas.tileCount)
            {
               break;
            }
            int tileY = row << 7;
            SpriteDraw.drawSprite(0x33, 0x0 + tileX - MainCanvas.count % 0x20, 0x0 + tileY + MainCanvas.count % 0x20, 0x6, (byte) 0x0, 0x0);
         }
         while (2 * ++row > 0);
      }
      while (2 * ++col > 0);
      // Slides 12 px left per frame from x 240 and stops at the centred position; for a 200 px
      // wide title the centre x is 20, reached after frame 19, since 240 - 12 * 19 = 12 is clamped
      // to 20.
      this.titleX = MainCanvas.titleStartX - MainCanvas.titleFrame * 12;
      if (this.titleX < (SCENE_WIDTH - SpriteDraw.getImage(50).getWidth()) / 2)
      {
         this.titleX = (SCENE_WIDTH - SpriteDraw.getImage(50).getWidth()) / 2;
      }
      SpriteDraw.drawSprite(50, this.titleX, MainCanvas.titleGapY, 20, (byte) 0x0, 2);
      MainCanvas.titleFrame++;
      SpriteDraw.drawSprite(54, (SCENE_WIDTH - SpriteDraw.getImage(54).getWidth()) / 2, (MainCanvas.titleGapY << 1) + SpriteDraw.getImage(50).getHeight(), 20,
               (byte) 0x0, 2);
      // Draws the label of the current title entry from image 53, centred on the screen's middle
      // column and on the vertical middle of the image 54 strip, 2 px higher.
      SpriteDraw.drawSpriteClip(53, SCENE_WIDTH >>> 1, (MainCanvas.titleGapY << 1) + SpriteDraw.getImage(50).getHeight() - 2 + SpriteDraw.getImage(54).getHeight() / 2,
               this.menuOptionRectangles[MainCanvas.titleMenuIndex][0x0], this.menuOptionRectangles[MainCanvas.titleMenuIndex][0x1],
               this.menuOptionRectangles[MainCanvas.titleMenuIndex][0x2], this.menuOptionRectangles[MainCanvas.titleMenuIndex][0x3], 3, (byte) 0x0, 2);
      // The pointer to the left of the strip moves 5 px further left on odd frames, so it jitters
      // every frame.
      switch (MainCanvas.count % 2)
      {
      case 0:
         SpriteDraw.drawSprite(52, (SCENE_WIDTH - SpriteDraw.getImage(54).getWidth()) / 2 - SpriteDraw.getImage(52).getWidth(), (MainCanvas.titleGapY << 1) + SpriteDraw.getImage(50).getHeight() + 20, 20, (byte) 0x0, 2);
         break;
      case 1:
         SpriteDraw.drawSprite(52, (SCENE_WIDTH - SpriteDraw.getImage(54).getWidth()) / 2 - SpriteDraw.getImage(52).getWidth() - 0x5, (MainCanvas.titleGapY << 1) + SpriteDraw.getImage(50).getHeight() + 20, 20, (byte) 0x0, 2);
         break;
      }
      // On the title count is only a frame counter; the cursor is titleMenuIndex.
      MainCanvas.count++;
   }

   /**
    * 游戏中的暂停菜单。
    */
   private void showPauseMenu()
   {
      SpriteDraw.drawSprite(55, 0x0, 0x0, 20, (byte) 0x0, 0);
      // The rows use gap = (320 - 30 * 5) / 6 = 28 px, so row i has y = 28 + 10 + i * 58, which
      // gives 38, 96, 154 and 212; the row equal to count is red and the others are black.
      for (int index = 0x0; index < this.menuItems.length; index++)
      {
         if (index == MainCanvas.count)
         {
            this.itemColor = MY_RED;
         }
         else
         {
            this.itemColor = MY_BLACK;
         }
         SpriteDraw.drawText((byte) 0x4, this.menuItems[index], 0x78, (SCENE_HEIGHT - MainCanvas.menuItemHeight * 5) / 6 + 10 + index * (MainCanvas.menuItemHeight + (SCENE_HEIGHT - MainCanvas.menuItemHeight * 5) / 6), 0x11, this.itemColor, 10);
      }
      // Two arrows from image 68 sit arrowOffset px left and right of centre on the selected row;
      // the clip x switches between 0 and 11 depending on frameCounter % 4.
      SpriteDraw.drawSpriteClip(68, 0x78 - MainCanvas.arrowOffset, (SCENE_HEIGHT - MainCanvas.menuItemHeight * 5) / 6 + 10 + MainCanvas.count * (MainCanvas.menuItemHeight + (SCENE_HEIGHT - MainCanvas.menuItemHeight * 5) / 6), MainCanvas.frameCounter % 4 == 0 ? 0 : 11, 0, 11, 16, 24,
               (byte) 0x1, 1);
      SpriteDraw.drawSpriteClip(68, 0x78 + MainCanvas.arrowOffset, (SCENE_HEIGHT - MainCanvas.menuItemHeight * 5) / 6 + 10 + MainCanvas.count * (MainCanvas.menuItemHeight + (SCENE_HEIGHT - MainCanvas.menuItemHeight * 5) / 6), MainCanvas.frameCounter % 4 == 0 ? 0 : 11, 0, 11, 16, 20,
               (byte) 0x0, 1);
   }

   private void showSinglePlayerMenu()
   {
      SpriteDraw.drawSprite(0x37, 0x0, 0x0, 0x14, (byte) 0x0, 0);
      // Two 180 x 55 strips of image 0x1E, taken from source y 0 and 55, drawn at y 30 and 140;
      // the selected one is moved 10 px left and bobbed by bounceOffsets.
      for (int option = 0x0; option < 0x2; option++)
      {
         SpriteDraw.drawSpriteClip(0x1E, 0x1E + (option == MainCanvas.count ? -0xA : 0x0), 0x1E + option * 0x6E + (option == MainCanvas.count ? this.bounceOffsets[this.bounceIndex] : (byte) 0x0), 0x0, 0x0 + option * 0x37, 0xB4, 0x37, 0x14, (byte) 0x0, 0x14);
      }
      this.bounceIndex++;
      if (this.bounceIndex >= this.bounceOffsets.length)
      {
         this.bounceIndex = 0x0;
      }
   }

   /**
    * The argument is ignored; a full 240 x 320 fill is queued through SpriteDraw.
    */
   public static void clearScreen(final int arg1)
   {
      SpriteDraw.fillRegion((byte) 0x01, 0x00, 0x00, SCENE_WIDTH, SCENE_HEIGHT, true, 0x14, 0x00, 0x00);
   }

   /**
    * the pop-up window for showing the profile of the role.
    */
   private void showProfile()
   {
      // Four cards in a zig-zag: cards 0 and 2 sit at profileTop, cards 1 and 3 are lowered by the
      // card height minus profileOverlap, and each card moves right by its width minus
      // profileOverlap. Each card gets a 40 x 39 portrait from image 59 at source x 0, 40, 80 and
      // 120.
      SpriteDraw.fillRegion((byte) 0x1, 0x0, 0x0, SCENE_WIDTH, SCENE_HEIGHT, true, 20, 0x0, 0x0);
      SpriteDraw.drawSprite(55, 0x0, 0x0, 20, (byte) 0x0, 0);

      SpriteDraw.drawSprite(58, this.profileLeft, this.profileTop, 20, (byte) 0x0, 5);
      SpriteDraw.drawSpriteClip(59, this.profileLeft + this.portraitOffsetX, this.profileTop + this.portraitOffsetY, 0x0, 0x0, 40, 39, 20, (byte) 0x0, 5);
      SpriteDraw.drawSprite(58, (this.profileLeft + SpriteDraw.getImage(58).getWidth()) - this.profileOverlap, this.profileTop + SpriteDraw.getImage(58).getHeight() - this.profileOverlap, 20, (byte) 0x0, 5);
      SpriteDraw.drawSpriteClip(59, this.profileLeft + SpriteDraw.getImage(58).getWidth() - this.profileOverlap + this.portraitOffsetX, this.profileTop + SpriteDraw.getImage(58).getHeight() - this.profileOverlap + this.portraitOffsetY, 40, 0, 40, 39, 20, (byte) 0x0, 5);
      SpriteDraw.drawSprite(58, (this.profileLeft + (SpriteDraw.getImage(58).getWidth() << 0x1)) - (this.profileOverlap << 0x1), this.profileTop, 20, (byte) 0x0, 5);
      SpriteDraw.drawSpriteClip(59, (this.profileLeft + (SpriteDraw.getImage(58).getWidth() << 0x1)) - (this.profileOverlap << 0x1) + this.portraitOffsetX, this.profileTop + this.portraitOffsetY, 80, 0, 40, 39, 20, (byte) 0x0, 5);
      SpriteDraw.drawSprite(58, (this.profileLeft + SpriteDraw.getImage(58).getWidth() * 3) - (this.profileOverlap * 3), (this.profileTop + SpriteDraw.getImage(58).getHeight()) - this.profileOverlap, 20, (byte) 0x0, 5);
      SpriteDraw.drawSpriteClip(59, this.profileLeft + SpriteDraw.getImage(58).getWidth() * 3 - this.profileOverlap * 3 + this.portraitOffsetX, this.profileTop + SpriteDraw.getImage(58).getHeight() - this.profileOverlap + this.portraitOffsetY, 0x78, 0x0, 40, 39, 20, (byte) 0x0, 5);
      // count picks where the pointer goes, which pair of images is drawn near the bottom right
      // (60 + count and 64 + count) and which stats row is listed.
      switch (MainCanvas.count)
      {
      case 0:
         SpriteDraw.drawSprite(52, this.profileLeft + this.cursorOffsetX, this.profileTop + SpriteDraw.getImage(58).getHeight() / 2, 24, (byte) 0x0, 5);
         SpriteDraw.drawSprite(60, SCENE_WIDTH - SpriteDraw.getImage(60).getWidth(), 290, 36, (byte) 0x0, 5);
         SpriteDraw.drawSprite(64, SCENE_WIDTH - SpriteDraw.getImage(64).getWidth(), 300, 36, (byte) 0x0, 5);
         for (int line = 0x0; line < MainCanvas.profileStats[0].length; line++)
         {
            // Stats lines start at profileTop + 2h - profileOverlap - 2 and are 20 px apart; with
            // h = 100 the first line is at 20 + 200 - 20 - 2 = 198.
            SpriteDraw.drawText((byte) 0x4, MainCanvas.profileStats[0][line], this.statsX, this.profileTop + (SpriteDraw.getImage(58).getHeight() << 0x1) - this.profileOverlap + 5 + line * 20 - 7, 20, 0, 5);
         }
         break;
      case 1:
         SpriteDraw.drawSprite(52, (this.profileLeft + SpriteDraw.getImage(58).getWidth()) - this.profileOverlap + this.cursorOffsetX, this.profileTop + SpriteDraw.getImage(58).getHeight() / 2 + SpriteDraw.getImage(58).getHeight() - this.profileOverlap, 24, (byte) 0x0, 5);
         SpriteDraw.drawSprite(0x3D, SCENE_WIDTH - SpriteDraw.getImage(0x3D).getWidth(), 290, 36, (byte) 0x0, 5);
         SpriteDraw.drawSprite(0x41, SCENE_WIDTH - SpriteDraw.getImage(0x41).getWidth(), 300, 36, (byte) 0x0, 5);
         for (int line = 0x0; line < MainCanvas.profileStats[0x1].length; line++)
         {
            SpriteDraw.drawText((byte) 0x4, MainCanvas.profileStats[0x1][line], this.statsX, this.profileTop + (SpriteDraw.getImage(58).getHeight() << 0x1) - this.profileOverlap + 5 + line * 20 - 7, 20, 0, 5);
         }
         break;
      case 2:
         SpriteDraw.drawSprite(52, (this.profileLeft + (SpriteDraw.getImage(58).getWidth() << 0x1)) - (this.profileOverlap << 0x1) + this.cursorOffsetX, this.profileTop + SpriteDraw.getImage(58).getHeight() / 2, 24, (byte) 0x0, 5);
         SpriteDraw.drawSprite(0x3E, SCENE_WIDTH - SpriteDraw.getImage(0x3E).getWidth(), 290, 36, (byte) 0x0, 5);
         SpriteDraw.drawSprite(0x42, SCENE_WIDTH - SpriteDraw.getImage(0x42).getWidth(), 300, 36, (byte) 0x0, 5);
         for (int line = 0x0; line < MainCanvas.profileStats[0x2].length; line++)
         {
            SpriteDraw.drawText((byte) 0x4, MainCanvas.profileStats[0x2][line], this.statsX, this.profileTop + (SpriteDraw.getImage(58).getHeight() << 0x1) - this.profileOverlap + 5 + line * 20 - 7, 20, 0, 5);
         }
         break;
      case 3:
         SpriteDraw.drawSprite(52, (this.profileLeft + SpriteDraw.getImage(58).getWidth() * 3) - this.profileOverlap * 3 + this.cursorOffsetX, (this.profileTop + SpriteDraw.getImage(58).getHeight() / 2) + SpriteDraw.getImage(58).getHeight() - this.profileOverlap, 24, (byte) 0x0, 5);
         SpriteDraw.drawSprite(0x3F, SCENE_WIDTH - SpriteDraw.getImage(0x3F).getWidth(), 290, 36, (byte) 0x0, 5);
         SpriteDraw.drawSprite(0x43, SCENE_WIDTH - SpriteDraw.getImage(0x43).getWidth(), 300, 36, (byte) 0x0, 5);
         for (int line = 0x0; line < MainCanvas.profileStats[0x3].length; line++)
         {
            SpriteDraw.drawText((byte) 0x4, MainCanvas.profileStats[0x3][line], this.statsX, this.profileTop + (SpriteDraw.getImage(58).getHeight() << 0x1) - this.profileOverlap + 5 + line * 20 - 7, 20, 0, 5);
         }
         break;
      }
   }

   /**
    * 按每行字数分行显示文本，位置与颜色固定。
    */
   private static void displayWrappedText(final String text, final int x, final int y, final int color, final int priority, final int lineChars, final int anchor)
   {
      // Splits the text into chunks of lineChars characters and draws each chunk centred at x 120,
      // 20 px apart from y 80, in white. The x, y, color, priority and anchor arguments are not
      // used. An 18-character text with lineChars 16 gives two lines, at y 80 and 100; because the
      // loop is a do-while, an empty text still draws one empty line.
      int start = 0x0;
      int line = 0x0;
      int length = text.length();
      int end;
      do
      {
         end = Math.min(start + lineChars, length);
         SpriteDraw.drawText(
                  (byte) 4,
                  text.substring(start, end),
                  SCENE_WIDTH >> 1,
                  80 + line * 20,
                  0x11,
                  MY_WHITE,
                  0x1E);
         start = end;
         line++;
      }
      while (end < length);
   }

   protected final void paint(final Graphics gfx)
   {
      MainCanvas canvas = this;
      // Counted before any drawing, so the blink tests in this frame see the new value.
      MainCanvas.frameCounter++;
      gfx.setFont(font);
      gfx.setColor(MY_BLACK);
      // Clears the real screen to black; everything queued later through SpriteDraw is drawn over
      // this in flushSprites.
      gfx.fillRect(0, 0, SCENE_WIDTH, SCENE_HEIGHT);
      // The two 16 x 17 corner clips of image 0x28 are added on every state except the ones listed
      // here.
      if (MainCanvas.state != -1 && MainCanvas.state != 1 && MainCanvas.state != 0x29 && MainCanvas.state != 0x2C && MainCanvas.state != 0x2A && MainCanvas.state != 0x2B && MainCanvas.state != 0x2D && MainCanvas.state != 0x1A
               && MainCanvas.state != 5 && MainCanvas.state != 15 && MainCanvas.state != 12 && MainCanvas.state != 0x14 && MainCanvas.state != 0x15 && MainCanvas.state != 16 && MainCanvas.state != 11 && MainCanvas.state != 8)
      {
         SpriteDraw.drawSpriteClip(0x28, SCENE_WIDTH, SCENE_HEIGHT, 0x0, 0x0, 16, 17, 40, (byte) 0x0, 500);
         SpriteDraw.drawSpriteClip(0x28, 0x0, SCENE_HEIGHT, 16, 0, 16, 17, 36, (byte) 0x0, 500);
      }
      // Labelled so that case 1 can leave the switch right after its setScreen call and skip the
      // count increment.
      screens: switch (MainCanvas.state)
      {
      case -1:// INIT STATE
         // A new SplashScreen is made on every frame while the state stays at -1; a key press
         // moves on to the title.
         new SplashScreen(GameMIDlet.instance, canvas);
         break;
      case 1: // GAME START & INIT STATE
      {
         // Loading state: a bar from image 14 with a moving piece whose x comes from frameX and
         // whose clip comes from loadingClips by way of clipOrder. loadingFrame wraps at
         // frameX.length, so it runs 0..6.
         MainCanvas.clearScreen(0);
         /**
          * clip index per frame.
          */
         byte[] clipOrder = new byte[] { 0x00, 0x01, 0x02, 0x03, 0x03, 0x03, 0x04, 0x05 };
         /**
          * x coordinate setting.
          */
         int[] frameX = new int[] {
                  MainCanvas.loadingBaseX,
                  MainCanvas.loadingBaseX,
                  MainCanvas.loadingBaseX,
                  MainCanvas.loadingBaseX + 20,
                  MainCanvas.loadingBaseX + 50,
                  MainCanvas.loadingBaseX + 100,
                  MainCanvas.loadingBaseX + 0x9A };
         SpriteDraw.drawSpriteClip(14, 0x00000078, 0xA0, 0x0, 0x0, 0xA6, 0xB, 3, (byte) 0x0, 0x1E);
         SpriteDraw.drawSpriteRect(14, frameX[canvas.loadingFrame], 0xA0, canvas.loadingClips[clipOrder[canvas.loadingFrame]], canvas.loadingFrame != 0x6 && canvas.loadingFrame != 0x7 ? 0x14 : 0x18, (byte) 0, 0x20);
         if (++canvas.loadingFrame >= frameX.length)
         {
            canvas.loadingFrame = 0x0;
         }
         // Timed steps: at frame 2 the sprite cache is cleared, at frame 5 the players are set up,
         // and at frame 26 the state becomes 0x14. setScreen has already reset count, and the
         // labelled break skips the increment, so 0x14 begins at count 0, where drawLoadingScreen
         // starts the game.
         switch (MainCanvas.count)
         {
         case 2:
            SpriteDraw.clearSprites();
            break;
         case 5:
            canvas.game.setupPlayers(MainCanvas.characterMode, GameScreen.playerCount, MainCanvas.selectedRole);
            break;
         case 0x1A:
            MainCanvas.setScreen((byte) 0x14);
            break screens;
         }
         MainCanvas.count++;
         break;
      }
      case 2: // TITLE STATE
         canvas.showTitleScreen();
         break;
      case HELP_PAGE: // HELP
         canvas.showTutorial();
         break;
      case 6:
         // State 6 shows nothing and sends straight on to the loading state 1.
         MainCanvas.setScreen((byte) 1);
         break;
      case 7: // Game main rounds.
         canvas.game.update();
         canvas.game.render();
         // The banner is drawn after the update, and the round is finished only once eventPending is
         // set.
         if (canvas.game.messageVisible)
         {
            canvas.game.drawAnnouncement(0, 160);
         }
         if (canvas.game.eventPending)
         {
            canvas.game.drawPieces();
         }
         break;
      case UNLOCK_DISPLAY:
         MainCanvas.clearScreen(0);

         SpriteDraw.drawText((byte) 4, "恭喜过关", 0x79, 10, 17, MY_RED, 0x6F);
         SpriteDraw.fillRegion((byte) 1, -1, 40, 0x000000F2, 0x000000F0, false, 20, MY_WHITE, 1);
         SpriteDraw.drawText((byte) 0x4, "经过一番激烈厮杀", 0x78, 0x2D, 0x11, MY_WHITE, 1);
         SpriteDraw.drawText((byte) 0x4, "最后的胜利者是：", 0x78, 0x4B, 0x11, MY_WHITE, 1);
         SpriteDraw.drawText((byte) 0x4, Player.labels[MainCanvas.selectedRole], 0x78, 0x69, 0x11, MY_RED, 1);
         // The new-role line needs a role index below 9, a fresh unlock and gameIndex % 4 / 2
         // equal to 0; for example gameIndex 5 gives 1 / 2 = 0 and shows it, and 6 gives 2 / 2 = 1
         // and hides it. The line uses colour 0x00FF00.
         if (MainCanvas.selectedRole < 9 && canvas.newRoleUnlocked && GameMIDlet.gameIndex % 4 / 2 == 0)
         {
            SpriteDraw.drawText((byte) 4, "新人物：" + Player.labels[MainCanvas.selectedRole + 1], 0x78, 0xC3, 0x11, 65280, 1);
         }
         SpriteDraw.drawText((byte) 0x4, "退出", 0x2, 0x13E, 0x24, MY_WHITE, 1);
         break;
      // States 10 and 11 share one two-option drawing and differ only in how keyPressed treats
      // them.
      case 10:
         canvas.showSinglePlayerMenu();
         break;
      case 11:
         canvas.showSinglePlayerMenu();
         break;
      case 12: // CHOOSE PEOPLE
         canvas.showProfile();
         break;
      case 14:
         canvas.drawScrollText(0, SCENE_HEIGHT);
         break;
      case ABOUT_PAGE:
         drawAboutPage(gfx);
         break;
      case 16: // GAME MAIN MENU
         canvas.showPauseMenu();
         break;
      case 17:
         canvas.game.render();
         break;
      // The round stays drawn under the loading effect, and drawLoadingScreen starts the round on
      // its first frame.
      case 0x14: // 20
         canvas.game.render();
         canvas.drawLoadingScreen();
         break;
      case 0x15: // 21
         canvas.drawLoadingResult();
         break;
      // Two image 54 strips carry labels 56 and 57; the label of the selected option and the
      // pointer shift by frameCounter % 4 px.
      case 0x1A: // 26 CHOOSE A MODE
         SpriteDraw.drawSprite(55, 0x0, 0x0, 20, (byte) 0x0, 0);
         switch (MainCanvas.count)
         {
         case 0:
            SpriteDraw.drawSprite(54, 0x78, canvas.modeMenuY, 3, (byte) 0x0, 2);
            SpriteDraw.drawSprite(56, 0x78, canvas.modeMenuY - MainCanvas.frameCounter % 4, 3, (byte) 0x0, 3);
            SpriteDraw.drawSprite(54, 0x78, (canvas.modeMenuY << 1) + SpriteDraw.getImage(54).getHeight() / 2, 3, (byte) 0x0, 2);
            SpriteDraw.drawSprite(57, 0x78, (canvas.modeMenuY << 1) + SpriteDraw.getImage(54).getHeight() / 2, 3, (byte) 0x0, 3);
            SpriteDraw.drawSprite(52, (SCENE_WIDTH - SpriteDraw.getImage(54).getWidth()) / 2 - SpriteDraw.getImage(52).getWidth() - MainCanvas.frameCounter % 4, canvas.modeMenuY, 3, (byte) 0x0, 2);
            break;
         case 1:
            SpriteDraw.drawSprite(54, 0x78, canvas.modeMenuY, 3, (byte) 0x0, 2);
            SpriteDraw.drawSprite(56, 0x78, canvas.modeMenuY, 3, (byte) 0x0, 3);
            SpriteDraw.drawSprite(54, 0x78, (canvas.modeMenuY << 1) + SpriteDraw.getImage(54).getHeight() / 2, 3, (byte) 0x0, 2);
            SpriteDraw.drawSprite(57, 0x78, (canvas.modeMenuY << 1) + SpriteDraw.getImage(54).getHeight() / 2 - MainCanvas.frameCounter % 4, 3, (byte) 0x0, 3);
            SpriteDraw.drawSprite(52, (SCENE_WIDTH - SpriteDraw.getImage(54).getWidth()) / 2 - SpriteDraw.getImage(52).getWidth() - MainCanvas.frameCounter % 4,
                     (canvas.modeMenuY << 1) + SpriteDraw.getImage(54).getHeight() / 2, 3, (byte) 0x0, 2);
            break;
         }
         break;
      case 29:
      {
         // notice is fixed at 0, so only the first message is shown.
         int notice = 0;
         switch (notice)
         {
         case 0:
            displayWrappedText("乱斗模式未激活,需故事模式通关后激活", 0x78, 80, MY_WHITE, 0x1E, SCENE_WIDTH / charWidth - 2, 0x11);
            break;
         case 1:
            displayWrappedText("正常模式未激活,需乱斗模式通关后激活", 0x78, 80, MY_WHITE, 0x1E, SCENE_WIDTH / charWidth - 2, 0x11);
            break;
         }
         // The first paint runs with count 0, so on the 26th paint ++count reaches 26 and the
         // state returns to the mode screen.
         if (++MainCanvas.count > 25)
         {
            MainCanvas.setScreen((byte) 0x1A);
         }
         break;
      }
      case 30:
         displayWrappedText("是否返回主菜单?", 0x78, 80, MY_WHITE, 0x1E, SCENE_WIDTH / charWidth - 2, 0x11);
         break;
      case 38:
         SpriteDraw.drawSprite(0x31, 0x00000078, 0xA0, 3, (byte) 0x0, 0);
         SpriteDraw.drawText((byte) 0x4, "确认退出", 0x00000078, 0xA0, 0x11, MY_WHITE, 0x0);
         break;
      case 39:
         SpriteDraw.drawSprite(0x31, 0x00000078, 0xA0, 3, (byte) 0x0, 0);
         SpriteDraw.drawText((byte) 0x4, "更多精彩游戏", 0x00000078, 0x82, 0x11, MY_WHITE, 0x0);
         SpriteDraw.drawText((byte) 0x4, "尽在游戏频道", 0x00000078, 0xA0, 0x11, MY_WHITE, 0x0);
         SpriteDraw.drawText((byte) 0x4, "WAP.GAMES.EXAMPLE", 0x00000078, 0xBE, 0x11, MY_WHITE, 0x0);
         break;
      case 40: // 返回主菜单？
         // Drawn straight onto the Graphics rather than queued, so it appears under anything else
         // queued this frame.
         gfx.setColor(MY_BLACK);
         gfx.fillRect(0, 0, SCENE_WIDTH, SCENE_HEIGHT);
         gfx.setColor(MY_WHITE);
         String prompt = "返回主菜单？";
         gfx.drawString(prompt, (SCENE_WIDTH - gfx.getFont().stringWidth(prompt)) / 0x2, (SCENE_HEIGHT - gfx.getFont().getHeight()) / 0x2, 0x14);
         break;
      // Only the two labels are drawn; keyPressed ignores every key in state 41.
      case 41:
         SpriteDraw.drawText((byte) 0x4, "确认", 0x0, SCENE_HEIGHT, 0x24, MY_WHITE, 0x2);
         SpriteDraw.drawText((byte) 0x4, "返回", SCENE_WIDTH, SCENE_HEIGHT, 0x28, MY_WHITE, 0x2);
         break;
      case 43:
         SpriteDraw.drawText((byte) 0x4, "网络连接失败！", 0x00000078, 0xA, 0x11, MY_WHITE, 0x2);
         SpriteDraw.drawText((byte) 0x4, "返回", SCENE_WIDTH, SCENE_HEIGHT, 0x28, MY_WHITE, 0x2);
         break;
      case 44:
         SpriteDraw.drawText((byte) 0x4, "连接中...", 0x00000078, 0x000000A0, 0x11, MY_WHITE, 0x3);
         break;
      case 45:
         SpriteDraw.fillRegion((byte) 1, 0, 0, SCENE_WIDTH, SCENE_HEIGHT, true, 0x14, 0, 0);
         SpriteDraw.drawSprite(0x31, 0x00000078, 0xA0, 3, (byte) 0x0, 1);
         for (int line = 0; line < canvas.exitPrompt.length; line++)
         {
            SpriteDraw.drawText((byte) 0x4, canvas.exitPrompt[line], 0x00000078, 0x87 + line * 0x19, 0x11, MY_WHITE, 0x2);
         }
         SpriteDraw.drawText((byte) 0x4, "确定", 0x2, 0x136, 0x24, MY_WHITE, 0x2);
         SpriteDraw.drawText((byte) 0x4, "返回", 0xEE, 0x136, 0x28, MY_WHITE, 0x2);
         break;
      }// end of SWITCH
      // Flushing after the switch sorts and draws everything queued this frame, over the direct
      // drawing done above.
      canvas.flushSprites(gfx);
      // Drawn after the flush so the resume banner stays above every sprite.
      if (MainCanvas.resumePending)
      {
         gfx.setColor(MY_BLACK);
         gfx.fillRect(0, 0x000000A0, SCENE_WIDTH, 20);
         gfx.setColor(MY_WHITE);
         gfx.drawString("按任意键返回", SCENE_WIDTH / 0x2, 0x000000A0, 0x11);
      }
   }// end of paint()

   private void drawScrollText(final int x, final int y)
   {
      int start = MainCanvas.scrollStart;
      int line = 0;
      int end;
      do
      {
         end = Math.min(start + 8, MainCanvas.scrollEnd);
         SpriteDraw.drawText((byte) 0x4, ((String) null).substring(start, end), 0x28, 0x122 + line * 0x1E - 0x1, 0x24, MY_WHITE, 0x64);
         start = end;
         line++;
      }
      while (end < MainCanvas.scrollEnd);
      if (MainCanvas.scrollEnd < Math.min(MainCanvas.scrollStart + 16, ((String) null).length()))
      {
         MainCanvas.scrollEnd++;
      }
   }

   /**
    * 载入动画，结束后进入游戏。
    */
   private void drawLoadingScreen()
   {
      SpriteDraw.drawText((byte) 0x4, "载入中", 0x00000078, 0x000000A0, 0x11, MY_WHITE, 0x7D1);
      // Only on the first frame: start the round and step both cycle counters, each wrapping at 3.
      if (MainCanvas.count == 0)
      {
         this.game.startGame();
         MainCanvas.loadCycleA = (byte) (MainCanvas.loadCycleA + 1);
         if (MainCanvas.loadCycleA >= 3)
         {
            MainCanvas.loadCycleA = 0;
         }
         MainCanvas.loadCycleB = (byte) (MainCanvas.loadCycleB + 1);
         if (MainCanvas.loadCycleB >= 3)
         {
            MainCanvas.loadCycleB = 0;
         }
      }
      if (MainCanvas.count < 17)
      {
         // A shape centred at (120, 160) whose size is 30 * (10 - count); at count 0 it is 300 px
         // wide with its corner at (-30, 10), and at count 9 it is 30 px wide at (105, 145).
         SpriteDraw.drawShape((byte) 2, 0x00000078 - 15 * (10 - MainCanvas.count), 0x000000A0 - 15 * (10 - MainCanvas.count), 30 * (10 - MainCanvas.count), 30 * (10 - MainCanvas.count), 0, 360, true, 0x14, 0x0, 0x7D0);
      }
      else
      {
         // setScreen sets count to 0; setting it to -1 here lets the increment below leave 0 for
         // the round screen.
         MainCanvas.setScreen((byte) 7);
         MainCanvas.count = -0x1;
      }
      MainCanvas.count++;
   }

   /**
    * 载入动画，结束后根据对局结果切换界面。
    */
   private void drawLoadingResult()
   {
      SpriteDraw.drawText((byte) 4, "载入中", 0x78, 0xA0, 0x11, MY_WHITE, 0x7D1);
      if (MainCanvas.count < 0x11)
      {
         // The reverse of the loading effect: the size 30 * count grows from 0, centred at (120,
         // 160), until count reaches 0x11.
         SpriteDraw.drawShape((byte) 2, 0x00000078 - 15 * MainCanvas.count, 0xA0 - 15 * MainCanvas.count, 30 * MainCanvas.count, 30 * MainCanvas.count, 0, 360, true, 0x14, 0x0, 0x7D0);
      }
      else
      {
         SpriteDraw.clearSprites();
         // A negative total for player 0 reloads the round through state 0x14. Players 1 and 2
         // both at or below zero means the stage is won. Any other result also goes back to state
         // 0x14.
         if (GameScreen.players[0x0].coins < 0x0)
         {
            switch (this.gameMode)
            {
            case 1:
               MainCanvas.setScreen((byte) 0x14);
               break;
            case 2:
               MainCanvas.setScreen((byte) 0x14);
               break;
            }
         }
         else if (GameScreen.players[0x2].coins <= 0x0 && GameScreen.players[0x1].coins <= 0x0)
         {
            // Advances the stage and writes the role's progress row. The 3-player table keeps
            // stage, stageState and two values in columns 1, 11, 9 and 10; the 4-player table uses
            // 1, 12, 9, 11 and 10. Column 10 gets stage * 10 + 10, so a stage that becomes 2
            // stores 30.
            if (GameScreen.stage < 0x3)
            {
               GameScreen.stage++;
               GameScreen.stageState = 1;
               if (GameScreen.playerCount == 3)
               {
                  GameScreen.modeAStats[MainCanvas.selectedRole][0x1] = (short) GameScreen.stage;
                  GameScreen.modeAStats[MainCanvas.selectedRole][0xB] = (short) GameScreen.stageState;
                  GameScreen.modeAStats[MainCanvas.selectedRole][0x9] = 0;
                  GameScreen.modeAStats[MainCanvas.selectedRole][0xA] = (short) (GameScreen.stage * 10 + 10);
               }
               else
               {
                  GameScreen.modeBStats[MainCanvas.selectedRole][0x1] = (short) GameScreen.stage;
                  GameScreen.modeBStats[MainCanvas.selectedRole][0xC] = (short) GameScreen.stageState;
                  GameScreen.modeBStats[MainCanvas.selectedRole][0x9] = 0;
                  GameScreen.modeBStats[MainCanvas.selectedRole][0xB] = 0;
                  GameScreen.modeBStats[MainCanvas.selectedRole][0xA] = (short) (GameScreen.stage * 10 + 10);
               }
               // When gameMode is neither 1 nor 2 no screen change is made here, and the reset of
               // count below replays this animation from its first frame.
               if (this.game.returnToMenu)
               {
                  switch (this.gameMode)
                  {
                  case 1:
                     MainCanvas.setScreen((byte) 0x14);
                     break;
                  case 2:
                     MainCanvas.setScreen((byte) 0x14);
                     break;
                  }
               }
               else
               {
                  MainCanvas.setScreen(UNLOCK_DISPLAY);
               }
            }
            else
            {
               // The last stage is won: the next role is unlocked in the table for the current
               // player count. Only roles 0..2 have a next role; newRoleUnlocked is set only if
               // that role was still locked, so a replayed win does not announce it again.
               if (MainCanvas.selectedRole < 3)
               {
                  if (GameScreen.playerCount == 3)
                  {
                     if (GameScreen.modeAStats[MainCanvas.selectedRole + 1][0x0] == 0)
                     {
                        GameScreen.modeAStats[MainCanvas.selectedRole + 1][0x0] = 0x1;
                        this.newRoleUnlocked = true;
                     }
                  }
                  else if (GameScreen.modeBStats[MainCanvas.selectedRole + 1][0x0] == 0)
                  {
                     GameScreen.modeBStats[MainCanvas.selectedRole + 1][0x0] = 0x1;
                     this.newRoleUnlocked = true;
                  }
               }
               MainCanvas.setScreen(UNLOCK_DISPLAY);
            }
         }
         else if (this.game.returnToMenu)
         {
            switch (this.gameMode)
            {
            case 1:
               MainCanvas.setScreen((byte) 0x14);
               break;
            case 2:
               MainCanvas.setScreen((byte) 0x14);
               break;
            }
         }
         else
         {
            MainCanvas.setScreen((byte) 0x14);
         }
         // Progress is saved after every outcome, including the ones that only reload the round.
         this.game.saveStats();
         // Same -1 trick as drawLoadingScreen: after the increment the next screen starts at count
         // 0.
         MainCanvas.count = -0x1;
      }
      MainCanvas.count++;
   }

   public final void hideNotify()
   {
      // Only a hide during a round (7) or state 0x29 arms the resume banner.
      if (MainCanvas.state == 7 || MainCanvas.state == 0x29)
      {
         MainCanvas.resumePending = true;
      }
   }

   public final void showNotify()
   {

   }

   /**
    * 按层级排序后绘制本帧登记的所有精灵。
    * 
    * @param:graphics 要绘制到的图层。
    */
   private void flushSprites(final Graphics graphics)
   {
      // 插入排序：层级小的先绘制
      int idx = 1;
      // Stable insertion sort of the first spriteCount entries of SpriteDraw.spriteOrder, keyed
      // by SpriteDraw.spriteDepth of each entry. The strict < keeps entries with equal keys in the
      // order they were registered. With zero or one entry nothing moves. The while test below
      // stays true; the real exit is the break.
      do
      {
         if (idx >= SpriteDraw.spriteCount)
         {
            break;
         }
         if (SpriteDraw.spriteDepth[SpriteDraw.spriteOrder[idx]] < SpriteDraw.spriteDepth[SpriteDraw.spriteOrder[(idx - 1)]])
         {
            int moved = SpriteDraw.spriteOrder[idx];
            int pos = idx - 1;
            do
            {
               SpriteDraw.spriteOrder[(pos + 1)] = SpriteDraw.spriteOrder[pos];
               pos--;
            }
            while (pos >= 0 && SpriteDraw.spriteDepth[moved] < SpriteDraw.spriteDepth[SpriteDraw.spriteOrder[pos]]);
            SpriteDraw.spriteOrder[(pos + 1)] = moved;
         }
         idx++;
      }
      while (idx > 0);
      idx = 0;
      // Drawing in sorted order puts entries with a lower depth underneath and those with a higher
      // depth on top.
      while (idx < SpriteDraw.spriteCount)
      {
         SpriteDraw.renderSprite(graphics, SpriteDraw.spriteOrder[idx]);
         idx++;
      }
      // Emptying the queue makes each frame register its sprites again from scratch.
      SpriteDraw.spriteCount = 0;
   }

   /**
    * 帮助界面。
    */
   private void showTutorial()
   {
      SpriteDraw.drawSprite(0x37, 0x0, 0x0, 0x14, (byte) 0x0, 0x0);
      // With 22 help lines this gives (22 - 1) / 7 + 1 = 4 pages.
      this.helpPageCount = (MainCanvas.helpLines.length - 0x1) / 0x7 + 0x1;
      if (MainCanvas.count >= this.helpPageCount || MainCanvas.count < 0)
      {
         // Wraps count into 0..pages-1 by modulo, so with 4 pages -1 becomes 3 and 4 becomes 0.
         MainCanvas.count = (MainCanvas.count + this.helpPageCount) % this.helpPageCount;
      }
      this.helpLineStart = MainCanvas.count * 7;
      SpriteDraw.drawText((byte) 0x4, "帮助", 0x79, 0x1E, 0x11, MY_BLACK, 0x6F);
      // 每页显示7行
      for (int line = 0x0; line < 0x7 && line + this.helpLineStart < MainCanvas.helpLines.length; line++)
      {
         SpriteDraw.drawText((byte) 0x4, MainCanvas.helpLines[(line + this.helpLineStart)], 0x78, 0x3C + line * 0x14, 0x11, MY_BLACK, 0x6F);
      }
      // "<<" appears on every page but the first and ">>" on every page but the last.
      if (0x0 != MainCanvas.count)
      {
         SpriteDraw.drawText((byte) 0x4, "<<", 0x77, 0x122, 0x18, MY_BLACK, 0x6F);
      }
      if (MainCanvas.count != this.helpPageCount - 0x1)
      {
         SpriteDraw.drawText((byte) 0x4, ">>", 0x79, 0x122, 0x14, MY_BLACK, 0x6F);
      }
   }

   /**
    * 关于界面。
    */
   private static void drawAboutPage(final Graphics graphics)
   {
      SpriteDraw.drawSprite(0x37, 0x0, 0x0, 0x14, (byte) 0x0, 0x0);
      SpriteDraw.drawText((byte) 0x4, "关      于", 0x78, 0x14, 0x11, MY_BLACK, 0x1);
      // About lines are drawn centred at x 120, from y 50 and 30 px apart; the Graphics argument
      // is not used.
      for (int line = 0x0; line < MainCanvas.aboutLines.length; line++)
      {
         SpriteDraw.drawText((byte) 0x4, MainCanvas.aboutLines[line], 0x78, 0x32 + line * 0x1E, 0x11, MY_BLACK, 0x1);
      }

   }

   public final void keyPressed(int key_pressed)
   {
      // The first key after a resume only removes the banner and is not passed on to the screen.
      if (MainCanvas.resumePending)
      {
         MainCanvas.resumePending = false;
         return;
      }
      switch (MainCanvas.state)
      {
      case -1: // INIT STATE
         MainCanvas.setScreen((byte) 0x2);
         return;
      case 2: // TITLE STATE
         // Keys -6, -5 and KEY_NUM5 run the entry at titleMenuIndex; -4 or KEY_NUM6 and -3 or
         // KEY_NUM4 move the cursor with wrapping over 0..4.
         switch (key_pressed)
         {
         case -6:
         case -5:
         case KEY_NUM5:
            SpriteDraw.clearSprites();
            switch (MainCanvas.titleMenuIndex)
            {
            case 0:
               MainCanvas.setScreen((byte) 0x1A);
               break;
            case 1:
               MainCanvas.setScreen(HELP_PAGE);
               break;
            case 2:
               MainCanvas.setScreen(ABOUT_PAGE);
               break;
            // Entry 3 opens the exit-and-visit prompt 0x2D and entry 4 opens the quit confirmation
            // 0x26.
            case 3:
               MainCanvas.setScreen((byte) 0x2D);
               break;
            case 4:
               MainCanvas.setScreen((byte) 0x26);
               break;
            }
            break;
         case -4:
         case KEY_NUM6:
            MainCanvas.titleMenuIndex++;
            if (MainCanvas.titleMenuIndex > 4)
            {
               MainCanvas.titleMenuIndex = 0x0;
            }
            break;
         case -3:
         case KEY_NUM4:
            MainCanvas.titleMenuIndex--;
            if (MainCanvas.titleMenuIndex < 0x0)
            {
               MainCanvas.titleMenuIndex = 4;
            }
            break;
         }
         return;
      case 4:
         switch (key_pressed)
         {
         case -7:
            MainCanvas.setScreen(MainCanvas.prevState);
            break;
         }
         return;
      case HELP_PAGE:
         switch (key_pressed)
         {
         case -7:
         case -6:
         case -5:
         case KEY_NUM5:
            // Goes back to whichever screen opened help, the title or the pause menu; this works
            // because setScreen recorded it in prevState.
            MainCanvas.setScreen(MainCanvas.prevState);
            break;
         case -4:
         case KEY_NUM6:
            // Page keys stop at the first and last page here, so showTutorial's wrap only acts if
            // count already lies outside that range.
            if (MainCanvas.count < this.helpPageCount - 0x1)
            {
               MainCanvas.count++;
            }
            break;
         case -3:
         case KEY_NUM4:
            if (MainCanvas.count > 0x0)
            {
               MainCanvas.count--;
            }
            break;
         }
         return;
      case 6:
         switch (key_pressed)
         {
         case -7:
            MainCanvas.setScreen((byte) 0x1);
            break;
         }
         return;
      case 7: // GAME MAIN ROUNDS
         this.game.onKeyPressed(key_pressed);
         return;
      case UNLOCK_DISPLAY:
         switch (key_pressed)
         {
         case -6:
            MainCanvas.setScreen((byte) 2);
            this.newRoleUnlocked = false;
            break;
         }
         return;
      case 0x0A:
         if (MainCanvas.shiftDirection != 0)
         {
            return;
         }
         switch (key_pressed)
         {
         case -7:
            MainCanvas.setScreen((byte) 0x0B);
            break;
         case -6:
         case -5:
         case KEY_NUM5:
            // Cursor 0 gives characterMode false and 1 gives true.
            MainCanvas.characterMode = MainCanvas.count != 0;
            MainCanvas.setScreen((byte) 0x0C);
            break;
         case -4:
         case KEY_NUM6:
            // Once a direction is set, this screen and screens 11 and 12 ignore keys until
            // setScreen clears it.
            MainCanvas.shiftDirection = 0x1;
            break;
         case -3:
         case KEY_NUM4:
            MainCanvas.shiftDirection = -0x1;
            break;
         }
         return;
      case 11:
         if (MainCanvas.shiftDirection != 0)
         {
            return;
         }
         switch (key_pressed)
         {
         case -7:
            SpriteDraw.clearSprites();
            switch (this.gameMode)
            {
            case 1:
               MainCanvas.setScreen((byte) 0x2);
               return;
            case 2:
               MainCanvas.setScreen((byte) 0x2);
               return;
            }
            return;
         case -6:
         case -5:
         case KEY_NUM5:
            SpriteDraw.clearSprites();
            // Cursor 0 gives a 3-player game and 1 a 4-player game; the player count also picks
            // modeAStats or modeBStats when results are saved.
            GameScreen.playerCount = (byte) (MainCanvas.count == 0 ? 0x3 : 0x4);
            boolean dealNew = true;
            switch (this.gameMode)
            {
            case 1:
               // Mode 1 picks a random role 0..4; >>> 1 clears the sign bit so the modulo is never
               // negative, and -7 >>> 1 = 2147483644 gives role 4.
               MainCanvas.selectedRole = (GameScreen.random.nextInt() >>> 1) % 5;
               dealNew = true;
               break;
            case 2:
               // Mode 2 uses the role picked on the profile screen and passes dealNew = false to
               // setupStats.
               MainCanvas.selectedRole = MainCanvas.chosenRole;
               dealNew = false;
               break;
            }
            this.game.setupStats(dealNew, GameScreen.playerCount, MainCanvas.selectedRole);
            // State 1 runs the timed loading steps that set up the players and then move on to
            // 0x14.
            MainCanvas.setScreen((byte) 0x1);
            return;
         case -2:
         case KEY_NUM8:
            MainCanvas.count++;
            if (MainCanvas.count > 1)
            {
               MainCanvas.count = 0x0;
            }
            break;
         case -1:
         case KEY_NUM2:
            MainCanvas.count--;
            if (MainCanvas.count < 0x0)
            {
               MainCanvas.count = 1;
            }
            break;
         }
         return;
      case 12: // CHOOSE PEOPLE
         if (MainCanvas.shiftDirection != 0)
         {
            return;
         }
         switch (key_pressed)
         {
         case -7:
            SpriteDraw.clearSprites();
            MainCanvas.setScreen((byte) 0x2);
            break;
         case -6:
         case -5:
         case KEY_NUM5:
            SpriteDraw.clearSprites();
            // Remembers the role for mode 2 and moves on to the player-count choice on screen 11.
            MainCanvas.chosenRole = MainCanvas.count;
            this.coinTier = 0x2;
            MainCanvas.setScreen((byte) 0x0B);
            return;
         case -4:
         case KEY_NUM6:
            // The role cursor is clamped to 0..3, one value per profileStats row, and does not
            // wrap.
            if (MainCanvas.count < 0x3)
            {
               MainCanvas.count++;
            }
            break;
         case -3:
         case KEY_NUM4:
            if (MainCanvas.count > 0x0)
            {
               MainCanvas.count--;
            }
            break;
         }
         return;
      case 14:
         switch (key_pressed)
         {
         case -5:
         case KEY_NUM5:
            int length = ((String) null).length();
            if (MainCanvas.scrollEnd >= length)
            {
               MainCanvas.setScreen((byte) 7);// GAME
            }
            else if (MainCanvas.scrollEnd < MainCanvas.scrollStart + 16)
            {
               MainCanvas.scrollEnd = Math.min(MainCanvas.scrollStart + 16, length);
            }
            else
            {
               MainCanvas.scrollStart = MainCanvas.scrollEnd;
            }
            break;
         }
         return;
      case ABOUT_PAGE:
         switch (key_pressed)
         {
         case -7:
         case -6:
            MainCanvas.setScreen(MainCanvas.prevState);
            break;
         }
         return;
      case 16: // GAME MAIN MENU
         switch (key_pressed)
         {
         // Keys -7 and "resume" both go back to the round; SpriteDraw.clearSprites runs first in
         // each case.
         case -7:
            SpriteDraw.clearSprites();
            MainCanvas.setScreen((byte) 0x7);
            break;
         case -6:
         case -5:
         case KEY_NUM5:
            SpriteDraw.clearSprites();
            switch (MainCanvas.count)
            {
            case 0:
               MainCanvas.setScreen((byte) 0x7);
               return;
            case 1:
               MainCanvas.setScreen(HELP_PAGE);
               return;
            case 2:
               MainCanvas.setScreen(ABOUT_PAGE);
               return;
            case 3:
               SpriteDraw.clearSprites();
               // The return-to-menu confirmation (0x28) leads to the title on confirm and back to
               // this menu on -7.
               MainCanvas.setScreen((byte) 0x28);
               return;
            default:
               return;
            }
         case -2:
         case KEY_NUM8:
            // The pause cursor wraps over 0..3, one value for each entry of menuItems.
            MainCanvas.count = MainCanvas.count + 1 > 3 ? 0 : MainCanvas.count + 1;
            break;
         case -1:
         case KEY_NUM2:
            MainCanvas.count = MainCanvas.count - 1 < 0 ? 3 : MainCanvas.count - 1;
            break;
         }
         return;
      case 17:
         switch (key_pressed)
         {
         case -7:
         // Key code 35 is KEY_POUND in MIDP; with -7 it closes the item screen and goes back to
         // the round.
         case 35:
            MainCanvas.setScreen((byte) 0x7);// GAME
            return;
         case -6:
         case -5:
         case KEY_NUM5:
            // Item slots form two rows of three, 0..2 over 3..5: left and right stop at each row's
            // ends, and down or up moves by 3 between rows.
            this.game.useItem(MainCanvas.count);
            return;
         case -4:
         case KEY_NUM6:
            if (MainCanvas.count != 2 && MainCanvas.count != 5)
            {
               MainCanvas.count++;
            }
            return;
         case -3:
         case KEY_NUM4:
            if (MainCanvas.count != 0 && MainCanvas.count != 3)
            {
               MainCanvas.count--;
            }
            return;
         case -2:
         case KEY_NUM8:
            if (MainCanvas.count < 3)
            {
               MainCanvas.count += 3;
            }
            return;
         case -1:
         case KEY_NUM2:
            if (MainCanvas.count > 2)
            {
               MainCanvas.count -= 3;
            }
            return;
         }
         return;
      case 26: // 选择界面 CHOOSE A MODE
         switch (key_pressed)
         {
         case -7:
            SpriteDraw.clearSprites();
            MainCanvas.setScreen((byte) 0x2);// 2
            break;
         case -6:
         case -5:
         case KEY_NUM5:
            switch (MainCanvas.count)
            {
            // Option 0 is game mode 1 and goes straight to the player-count screen; option 1 is
            // mode 2 and goes first to the profile screen, which then leads to screen 11.
            case 0:
               SpriteDraw.clearSprites();
               this.gameMode = 0x1;
               this.coinTier = 0x2;
               MainCanvas.setScreen((byte) 0x0B);// 11
               return;
            case 1:
               this.gameMode = 0x2;
               // Here count is 1, so characterMode becomes true.
               MainCanvas.characterMode = MainCanvas.count != 0;
               MainCanvas.setScreen((byte) 0x0C);// 12
               break;
            }
            return;
         case -2:
         case KEY_NUM8:
            MainCanvas.count++;
            if (MainCanvas.count > 1)
            {
               MainCanvas.count = 0x0;
            }
            break;
         case -1:
         case KEY_NUM2:
            MainCanvas.count--;
            if (MainCanvas.count < 0x0)
            {
               MainCanvas.count = 1;
            }
            break;
         }
         return;
      case 30:
         switch (key_pressed)
         {
         case -7:
            SpriteDraw.clearSprites();
            MainCanvas.setScreen(MainCanvas.prevState);
            break;
         case -6:
            // Confirming the prompt clears the mode, so a new mode must be chosen on the next
            // visit to the mode screen.
            this.gameMode = 0;
            SpriteDraw.clearSprites();
            MainCanvas.setScreen((byte) 0x2);
            break;
         }
         return;
      case 38:
         switch (key_pressed)
         {
         case -7:
            MainCanvas.setScreen((byte) 0x2);
            break;
         case -6:
         case -5:
         case KEY_NUM5:
            // The quit confirmation leads to the more-games screen 39, where either key quits the
            // application.
            MainCanvas.setScreen((byte) 0x27);
            break;
         }
         return;
      case 39:
         switch (key_pressed)
         {
         case -7:
            GameMIDlet.quitApp();
            break;
         case -6:
         case -5:
         case KEY_NUM5:
            try
            {
               // Any failure of the platform request is printed and the app quits anyway.
               GameMIDlet.instance.platformRequest("http://games.example/more");
            }
            catch (final Exception localException)
            {
               localException.printStackTrace();
            }
            GameMIDlet.quitApp();
            break;
         }
         return;
      case 0x28: // 返回主菜单？
         switch (key_pressed)
         {
         case -7:
            SpriteDraw.clearSprites();
            MainCanvas.setScreen((byte) 0x10);
            break;
         case -6:
         case KEY_NUM5:
            MainCanvas.setScreen((byte) 0x2);
            break;
         }
         return;
      case 0x29: // 41
         // State 41 takes no keys at all.
         return;
      case 0x2A:
         switch (key_pressed)
         {
         case -7:
            MainCanvas.setScreen((byte) 0x02);
            break;
         }
         return;
      case 0x2B: // 43
         if (key_pressed == -7)
         {
            MainCanvas.setScreen((byte) 0x02);
         }
         return;
      case 0x2D: // 45
         switch (key_pressed)
         {
         case -7:
            MainCanvas.setScreen((byte) 0x2);
            break;
         case -6:
            try
            {
               // A request that throws ConnectionNotFoundException skips the sleep and the quit,
               // so the prompt stays on screen; otherwise the app waits 200 ms and quits.
               GameMIDlet.instance.platformRequest("http://games.example/more");
               try
               {
                  Thread.sleep(200L);
               }
               catch (final InterruptedException localInterruptedException)
               {
                  localInterruptedException.printStackTrace();
               }
               GameMIDlet.quitApp();
            }
            catch (final ConnectionNotFoundException localConnectionNotFoundException)
            {
               localConnectionNotFoundException.printStackTrace();
            }
            break;
         }
         return;
      }// end of SWITCH
   }// end of keyPressed()

   /**
    * 载入文本。
    * 
    * @param path
    *           文本存放位置。
    */
   private static String[][] loadStrings(final String path)
   {
      // Reads a big-endian table: a short group count, then for each group a short string count,
      // then for each string a short byte length and that many UTF-8 bytes. For example 00 01 00
      // 02 00 03 followed by three bytes opens one group of two strings, the first 3 bytes long.
      String[][] result = null;
      // The leading "/" makes the name resolve from the root of the application's resources.
      final InputStream is = "".getClass().getResourceAsStream(new StringBuffer(
               "/")
               .append(path)
               .toString());

      final DataInputStream s = new DataInputStream(is);
      try
      {
         result = new String[s.readShort()][];
         int idx = 0;
         while (idx < result.length)
         {
            final int length = s.readShort();
            result[idx] = new String[length];
            for (int idx2 = 0; idx2 < length; ++idx2)
            {
               final int len = s.readShort();
               final byte[] ch = new byte[len];
               s.readFully(ch);
               result[idx][idx2] = new String(ch, "UTF-8");
            }
            ++idx;
         }
         s.close();
         return result;
      }
      catch (final Exception e)
      {
         // Any read or decode error is printed, and the table built so far is returned: null if
         // the header was not read, otherwise an array whose unread rows stay null.
         e.printStackTrace();
         return result;
      }
   }
}
