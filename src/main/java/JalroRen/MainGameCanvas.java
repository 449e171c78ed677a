/*
 * Runs the game's screens on one full-screen canvas. A background thread started in the
 * constructor calls updateScreen about every frameDelay milliseconds. updateScreen advances a
 * screenState machine covering splash, main menu, stage select, play, settings and a few numbered
 * hand-off states, and paint and keyPressed branch on the same screenState. A pop-up menu overlay
 * is shared by the menu and play screens; closing it on an item returns that item's 1-based
 * number, which keyPressed turns into a state change. Key bindings, the sound flag and
 * GameScreen.maxLevel are kept in one record store, and the play state is kept in another through
 * GameScreen's saveState and restoreState.
 */
package JalroRen;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class MainGameCanvas extends FullCanvas implements Runnable, CommandListener {
   public static final int menuContinue = 1;
   public static final int menuNewGame = 2;
   public static final int menuSettings = 3;
   public static final int menuHelp = 4;
   public static final int menuExit = 5;
   private String[] menuItems;
   /**
    * Default bindings in action order: index i here is the key for actionNames[i], and keyPressed
    * passes that index to onTap. The four negative codes are the FullCanvas arrow keys left,
    * right, up and down, followed by the number keys 0 and 2.
    */
   private int[] keyCodes;
   private String[] actionNames;
   private String gameStoreName;
   private String settingsStoreName;
   private Image splashImage;
   private Image tileImage;
   static Image spriteSheet = null;
   static final int actionIdle = 0;
   static final int actionWalk = 1;
   static final int actionJump = 2;
   static final int actionClimb = 3;
   static final int actionShoot = 4;
   static final int actionDead = 5;
   // {x, y, width, height[, pivotX, pivotY]} inside the sprite sheet
   public static int[][] spriteRects = {{27, 0, 9, 9}, {27, 9, 9, 7}, {36, 0, 9, 9}, {36, 9, 9, 9}, {45, 0, 14, 13},
         {36, 26, 6, 10}, {36, 18, 5, 8}, {42, 18, 3, 8}, {150, 22, 15, 14}, {0, 0, 11, 13}, {11, 0, 9, 13},
         {59, 0, 12, 10}, {20, 0, 7, 9}, {73, 12, 17, 10}, {0, 13, 19, 3, 0, 0}, {0, 16, 8, 16}, {71, 0, 16, 12},
         {8, 16, 14, 20}, {22, 16, 14, 20}, {73, 22, 6, 3}, {79, 22, 6, 3}, {85, 22, 6, 3}, {87, 0, 9, 13, 8, 8},
         {90, 13, 6, 13, 5, 6}, {46, 13, 13, 13}, {130, 22, 19, 14}, {130, 0, 36, 22}, {59, 12, 14, 14, 0, 0},
         {96, 0, 34, 36, 17, 34}};
   public static boolean soundEnabled = true;
   private String[] profileLabels;
   private String[] buttonLabels;
   private String keyConfigTitle;
   public static final byte phaseIdle = 0;
   public static final byte phaseLoading = 1;
   public static final byte phaseReady = 2;
   public static final byte phaseRunning = 3;
   public static final byte phasePaused = 4;
   public static final byte phaseStopped = 5;
   public static int screenWidth = 176;
   public static int screenHeight = 208;
   protected CatMID midlet;
   private int cornerMargin;
   /**
    * Horizontal offsets for the arrows beside the focused menu item, stepped one per frame while
    * the menu is open. Over nine frames the arrows move apart by up to 4 pixels each and come
    * back.
    */
   private int[] bobOffsets;
   private int[] itemWidths;
   private GameScreen stageManager;
   private Font font;
   private int splashTimer;
   private Thread gameThread;
   /**
    * Only the values 0, 1 and 2 are produced here. run calls updateScreen only while the phase is
    * 1, and the constructor sets that phase through tryStart.
    */
   protected byte phase;
   /**
    * Milliseconds per loop pass in run. At 60 this gives about 16 passes a second, and a value of
    * zero or less makes run end the loop after one pass.
    */
   protected int frameDelay;
   private boolean threadPaused;
   private int menuX;
   private int menuY;
   private int menuWidth;
   private int menuHeight;
   private int lineHeight;
   private int menuSelection;
   private int bobIndex;
   private boolean menuOpen;
   private boolean needsRepaint;
   /**
    * The four named screen states are kept above 20 so they cannot clash with the numbered
    * hand-off states. State 1 continues a saved game, 2 starts a new game at selectedStage, 3 is
    * settings and 5 exits after saving. These numbers are the same as the menu choices.
    */
   private final int menuState = 21;
   private final int gameState = 22;
   private final int stageSelectState = 23;
   private final int splashState = 24;
   private int screenState;
   private int previousState;
   private int selectedStage;
   /**
    * Row in the settings list, from 0 to keyCodes.length. The last value is the extra sound row
    * below the key bindings.
    */
   private short selectedIndex;
   private short scrollOffset;
   private boolean rebindMode;
   private int spareCounter;

   /**
    * Computes the menu box from the widest label. Example: widest label 48 px and font height 12
    * give a width of 90, a line height of 18 and a height of 18*5+4=94. On 176x208 the box is
    * centred at (43,57). A menuHeight above zero also tells run that the menu exists.
    */
   private void layoutMenu() {
      int widest = 0;
      this.menuSelection = 0;

      int width;
      for(int i = 0; i < this.menuItems.length; ++i) {
         width = this.menuItems[i].length() > 0 ? this.font.stringWidth(this.menuItems[i]) : 0;
         this.itemWidths[i] = width;
         if (widest < width) {
            widest = width;
         }
      }

      this.menuWidth = widest + 42;
      this.lineHeight = this.font.getHeight() + 6;
      this.menuHeight = this.lineHeight * this.menuItems.length + 4;
      this.menuX = screenWidth - this.menuWidth >> 1;
      this.menuY = screenHeight - this.menuHeight >> 1;
   }

   /**
    * Closing the menu reports the chosen item as 1..5, matching menuContinue..menuExit. Opening it
    * reports -1, meaning the key was used by the menu.
    */
   private int toggleMenu() {
      this.needsRepaint = true;
      if (this.menuOpen) {
         this.menuOpen = false;
         return this.menuSelection + 1;
      } else {
         this.menuOpen = true;
         return -1;
      }
   }

   private void moveSelectionUp() {
      --this.menuSelection;
      if (this.menuSelection < 0) {
         this.menuSelection = this.menuItems.length - 1;
      }

   }

   private void moveSelectionDown() {
      ++this.menuSelection;
      if (this.menuSelection >= this.menuItems.length) {
         this.menuSelection = 0;
      }

   }

   private void animateBob() {
      if (this.menuOpen) {
         if (this.bobIndex + 1 < this.bobOffsets.length) {
            ++this.bobIndex;
         } else {
            this.bobIndex = 0;
         }

         this.repaintScreen();
      }
   }

   /**
    * Returns -1 when the menu used the key, 0 when the key should go to the game, or a menu choice
    * from 1 to 5. Key -6 is the left soft key: it opens the menu, or selects the item when the
    * menu is already open. Key -7, the right soft key, closes an open menu and drops the choice.
    */
   private int handleMenuKey(int key) {
      switch(key) {
      case -7:
         if (this.menuOpen) {
            this.toggleMenu();
            return -1;
         }
         break;
      case -6:
         return this.toggleMenu();
      case -2:
         if (this.menuOpen) {
            this.moveSelectionDown();
            return -1;
         }
         break;
      case -1:
         if (this.menuOpen) {
            this.moveSelectionUp();
            return -1;
         }
         break;
      case -10:
         if (this.menuOpen) {
            return this.toggleMenu();
         }
      }

      return this.menuOpen ? -1 : 0;
   }

   /**
    * The state argument only controls the extra corner icon at bottom right. The menu screen
    * passes 0 so the icon is never drawn there, while play passes the current phase.
    */
   private void drawMenu(Graphics g, int state) {
      int rightX = screenWidth - this.cornerMargin + 4;
      int bottomY = screenHeight - this.cornerMargin + 4;
      if (!this.menuOpen) {
         drawSpriteFrame(g, 6, bottomY, -1, -1, 1, false);
      } else {
         drawSpriteFrame(g, 6, bottomY, -1, -1, 0, false);
         if (state != 0) {
            drawSpriteFrame(g, rightX, bottomY, -1, -1, 2, false);
         }

         // drawSpriteFrame leaves the clip at full screen, and the box is reset to full screen
         // here as well before it is filled.
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(4144959);
         g.fillRect(this.menuX + 2, this.menuY + 2, this.menuWidth - 2, this.menuHeight - 2);
         g.setColor(0);
         g.drawRect(this.menuX, this.menuY, this.menuWidth - 3, this.menuHeight - 3);
         int x = this.menuX + 1;
         int y = this.menuY + 1;
         g.setFont(this.font);

         for(int i = 0; i < this.menuItems.length; ++i) {
            this.drawMenuItem(x, y, this.menuWidth - 4, this.lineHeight, g, i == this.menuSelection, this.menuItems[i], this.itemWidths[i]);
            y += this.lineHeight;
         }

      }
   }

   /**
    * Focused rows are drawn with red text and no bevel (alt is true). Two copies of frame 4 are
    * drawn, the right one mirrored. Example: w=86 and labelW=48 become 52, so the left arrow sits
    * at x+11 and the right one at x+73, each moved outward by the current bob offset.
    */
   private void drawMenuItem(int x, int y, int w, int h, Graphics g, boolean focused, String label, int labelW) {
      this.drawButton(x, y, w, h, g, label, focused ? 16711680 : 0, focused);
      if (focused) {
         labelW += 4;
         int labelX = x + (w - labelW >> 1);
         labelX -= 6;
         drawSpriteFrame(g, labelX + this.bobOffsets[this.bobIndex], y + (h >> 1), -1, -1, 4, false);
         drawSpriteFrame(g, labelX + 10 + labelW - this.bobOffsets[this.bobIndex], y + (h >> 1), -1, -1, 4, true);
      }

   }

   /**
    * True only when the clip origin is exactly the menu's top-left corner.
    */
   boolean isMenuClipped(Graphics g) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      return clipX == this.menuX && clipY == this.menuY;
   }

   void showScreen(Displayable screen) {
      Display.getDisplay(this.midlet).setCurrent(screen);
   }

   protected void sleepFor(int ms) {
      try {
         Thread.sleep(ms);
      } catch (Exception e) {
      }

   }

   void stopThread() {
      this.phase = phaseStopped;
      this.gameThread = null;
   }

   /**
    * The loop stops only when phase becomes phaseStopped. While the menu is open only the bob
    * animation runs and updateScreen is skipped, so play is frozen. Without a menu, or with the
    * menu closed, updateScreen runs only in phase 1; other phases just sleep.
    */
   public void run() {
      long loopStart = System.currentTimeMillis();

      while(this.phase != phaseStopped) {
         try {
            if (this.threadPaused) {
               Thread.sleep(10L);
            } else {
               if (this.menuHeight > 0) {
                  if (this.menuOpen) {
                     this.animateBob();
                  } else if (this.needsRepaint) {
                     this.repaintScreen();
                     this.needsRepaint = false;
                  }
               }

               if (this.menuHeight <= 0 || !this.menuOpen) {
                  if (this.phase != 1) {
                     if (this.frameDelay > 0) {
                        Thread.sleep(this.frameDelay);
                     } else {
                        Thread.sleep(50L);
                     }
                     continue;
                  }

                  this.updateScreen();
               }

               // Sleeps for whatever is left of the frame. Example: with frameDelay 60 and 20 ms
               // spent on the update and paint, it sleeps 40 ms.
               if (this.frameDelay <= 0) {
                  this.phase = phaseStopped;
               } else {
                  long elapsed = System.currentTimeMillis();
                  if (elapsed - loopStart < this.frameDelay) {
                     Thread.sleep(this.frameDelay - (elapsed - loopStart));
                  }

                  loopStart = System.currentTimeMillis();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      this.gameThread = null;
   }

   /**
    * Moves from idle to 1, the phase run needs before it will call updateScreen. Calling it again
    * has no effect.
    */
   private boolean tryStart() {
      if (this.phase != phaseIdle) {
         return false;
      } else {
         this.phase = 1;
         return true;
      }
   }

   private boolean canTransition(byte newPhase) {
      switch(newPhase) {
      case 0:
         if (this.phase != 1 && this.phase != 2) {
            return false;
         }
         break;
      case 1:
      default:
         break;
      case 2:
         if (this.phase != 1) {
            return false;
         }
         break;
      case 3:
         if (this.phase != 0) {
            return false;
         }
         break;
      case 4:
         if (this.phase != 2) {
            return false;
         }
      }

      return true;
   }

   /**
    * Moves from phase 2 back to 1 and does nothing in any other phase.
    */
   private boolean tryResume() {
      if (this.phase != 2) {
         return false;
      } else {
         this.phase = 1;
         return true;
      }
   }

   private boolean tryStop() {
      if (this.phase == phaseIdle) {
         return false;
      } else {
         this.phase = phaseIdle;
         return true;
      }
   }

   private boolean tryPause() {
      if (this.phase != 1) {
         return false;
      } else {
         this.phase = 2;
         return true;
      }
   }

   private void pauseThread() {
      this.threadPaused = true;
   }

   /**
    * Counts splashTimer down once per update pass. When the count reaches zero the backdrop image
    * is swapped, so the next paint shows the loading screen. On the pass after that the intro tone
    * plays and loadResources runs, which moves screenState to the menu when loading succeeds.
    */
   private void playIntro() {
      if (this.splashTimer > 0) {
         try {
            --this.splashTimer;
            if (this.splashTimer == 0) {
               this.splashImage = Image.createImage("/st.png");
            }

            this.repaint();
         } catch (Exception e) {
         }

      } else {
         // Nokia ringing-tone data for the intro jingle
         byte[] ring = new byte[]{2, 74, 58, 64, 4, 0, 49, 38, 70, 36, 98, 69, -92, 32, -125, 13, 33, 4, -107, -119, 88, -107, 105, 8, 17, 105, 8, 17, -119, 88, -104, 105, 8, 24, 105, 8, 22, -119, 88, -109, 72, 0};
         // Nokia Sound with type 1 takes the bytes as tone data. The gain of 240 is within the
         // 0..255 range, and play(1) plays it once.
         Sound sound = new Sound(ring, 1);
         sound.setGain(240);
         sound.play(1);
         this.loadResources();
      }
   }

   private void drawSplash(Graphics g) {
      int w = screenWidth;
      int h = screenHeight;
      if (this.splashImage != null) {
         // A timer at zero or below means loading has begun, so the background changes and the
         // loading text replaces the countdown. The countdown shows timer/10: for example, 59
         // shows 5.
         if (this.splashTimer <= 0) {
            g.setColor(179, 168, 202);
         } else {
            g.setColor(16777215);
         }

         g.fillRect(0, 0, w, h);
         g.drawImage(this.splashImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
         g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         if (this.splashTimer <= 0) {
            drawShadowText("载入中，请等待....", 4, h - 20, g, 0);
         } else {
            drawShadowText("按键继续(" + this.splashTimer / 10 + ")", 4, h - 20, g, 0);
         }

      }
   }

   /**
    * Settings are read before anything else so saved key bindings override the defaults. The
    * thread is started while the phase is still idle, so it only sleeps until tryStart moves the
    * phase to 1. If any step throws, the steps after it are skipped.
    */
   public MainGameCanvas(CatMID midlet) {
      this.menuItems = new String[]{"继续游戏", "新游戏", "设置", "帮助", "退出"};
      this.keyCodes = new int[]{-3, -4, -1, -2, KEY_NUM0, KEY_NUM2};
      this.actionNames = new String[]{"向左", "向右", "向上", "向下", "射击", "投弹"};
      this.gameStoreName = "ajp";
      this.settingsStoreName = "ajc";
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.screenState = this.splashState;
      this.selectedStage = 0;
      this.selectedIndex = 0;
      this.scrollOffset = 0;
      this.rebindMode = false;
      this.spareCounter = 0;
      this.profileLabels = new String[]{"昵称", "积分", "排名"};
      this.buttonLabels = new String[]{"好啦", "修改", "完成"};
      this.keyConfigTitle = "键盘配置";
      this.splashTimer = 60;
      this.gameThread = null;
      this.phase = phaseIdle;
      this.frameDelay = 0;
      this.threadPaused = false;
      this.menuHeight = 0;
      this.cornerMargin = 9;
      this.menuSelection = 0;
      this.bobOffsets = new int[]{0, -1, -2, -3, -4, -3, -2, -1, 0};
      this.bobIndex = 0;
      this.itemWidths = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.menuOpen = false;
      this.needsRepaint = false;
      this.midlet = midlet;

      try {
         // Only the settings branch runs here, and it does not touch stageManager, which is still
         // null at this point.
         this.loadFromStore(true);
         screenWidth = this.getWidth();
         screenHeight = this.getHeight();
         this.splashImage = Image.createImage("/mt.png");
         this.frameDelay = 60;
         this.gameThread = new Thread(this);
         this.gameThread.start();
         this.tryStart();
      } catch (Exception e) {
      }

   }

   /**
    * Asks for a full repaint and waits for it to finish, so drawing from the game thread stays in
    * step with each frame.
    */
   void repaintScreen() {
      this.repaint(0, 0, screenWidth, screenHeight);
      this.serviceRepaints();
   }

   static int drawSpriteFrame(Graphics g, int x, int y, int clipW, int clipH, int frame, boolean flip) {
      return drawSpriteClipped(spriteSheet, g, x, y, clipW, clipH, spriteRects[frame], flip);
   }

   /**
    * Draws one rectangle of a sheet so that its pivot lands on (x,y). The pivot defaults to the
    * rectangle's centre. Example: rect {45,0,14,13} at (50,100) has pivot (7,6), so the clip is
    * set to 43,94,14,13 and the sheet is drawn at (-2,94), which puts sheet pixel (45,0) at
    * (43,94). A clip size below zero or larger than the rectangle means full size. The return
    * value is the frame width.
    */
   static int drawSpriteClipped(Image img, Graphics g, int x, int y, int clipW, int clipH, int[] rect, boolean flip) {
      if (clipW < 0 || clipW > rect[2]) {
         clipW = rect[2];
      }

      if (clipH < 0 || clipH > rect[3]) {
         clipH = rect[3];
      }

      int pivotX;
      int pivotY;
      if (rect.length > 4) {
         pivotX = rect[4];
         pivotY = rect[5];
      } else {
         pivotX = rect[2] >> 1;
         pivotY = rect[3] >> 1;
      }

      y -= pivotY;
      if (!flip) {
         x -= pivotX;
         g.setClip(x, y, clipW, clipH);
         g.drawImage(img, x - rect[0], y - rect[1], Graphics.LEFT | Graphics.TOP);
      } else {
         // A flip mirrors both the pivot and the whole sheet. In the mirrored sheet the rectangle
         // starts at sheetWidth - rect[0] - rect[2], and the x position makes up for that.
         x -= rect[2] - pivotX;
         g.setClip(x, y, clipW, clipH);
         DirectUtils.getDirectGraphics(g).drawImage(img, x - img.getWidth() + rect[2] + rect[0], y - rect[1], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      return rect[2];
   }

   /**
    * Draws digits, x and ! from the sheet, one 6-pixel cell per character. Other characters leave
    * a blank cell. The digit glyphs sit side by side from rect 5, so '3' is taken 18 px to the
    * right of its origin. Align 1 moves the start left by half the total width, and align 8 moves
    * it left by the full width. The returned width, len*6, relies on that 6-pixel cell.
    */
   int drawScoreText(Graphics g, String text, int x, int y, int align) {
      Image img = spriteSheet;
      int len = text.length();
      int rw = spriteRects[5][2];
      x += rw >> 1;
      switch(align) {
      case 1:
         x -= len * (rw >> 1);
         break;
      case 8:
         x -= len * rw;
      }

      for(int i = 0; i < len; ++i) {
         char cc = text.charAt(i);
         int sub = 0;
         int offset = 0;
         if (cc >= '0' && cc <= '9') {
            sub = 5;
            offset = (cc - 48) * rw;
         } else if (cc != 'x' && cc != 'X') {
            if (cc == '!') {
               sub = 7;
            }
         } else {
            sub = 6;
         }

         if (sub > 0) {
            g.setClip(x, y, spriteRects[sub][2], spriteRects[sub][3]);
            g.drawImage(img, x - offset - spriteRects[sub][0], y - spriteRects[sub][1], Graphics.LEFT | Graphics.TOP);
         }

         x += rw;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      return len * 6;
   }

   /**
    * The sprite sheet is static and loaded only once, so a second canvas would reuse it. The menu
    * can be laid out only after the font exists, and stageManager is created here before the menu
    * state is used.
    */
   private void loadResources() {
      try {
         if (spriteSheet == null) {
            spriteSheet = Image.createImage("/objs.png");
         }

         this.tileImage = Image.createImage("/mbk.png");
         this.layoutMenu();
         this.stageManager = new GameScreen(this.font, this);
         this.screenState = this.menuState;
      } catch (Exception e) {
      }

   }

   /**
    * Exceptions are caught and printed here so one failed pass does not end the game thread.
    */
   protected void updateScreen() {
      try {
         switch(this.screenState) {
         // Continue: tries to restore the saved game, and when nothing could be restored starts
         // level 0.
         case 1:
            this.splashImage = null;
            if (!this.loadFromStore(false)) {
               this.stageManager.loadLevel(0, true);
            }

            this.screenState = this.gameState;
            break;
         case 2:
            this.splashImage = null;
            this.stageManager.loadLevel(this.selectedStage, true);
            this.screenState = this.gameState;
            break;
         // Exit from play: state 5 is set by keyPressed so the play state is saved here on the
         // game thread before the application closes.
         case 5:
            this.saveToStore(false);
            CatMID.exitApp();
            break;
         // In the main menu the overlay reopens itself whenever it is closed. The -6 key opens it,
         // and the -1 result is ignored.
         case menuState:
            if (!this.menuOpen) {
               this.handleMenuKey(-6);
            }
            break;
         case gameState:
            // A true result from update ends the session: the backdrop image is reloaded and the
            // main menu returns.
            if (this.stageManager.update()) {
               try {
                  this.splashImage = Image.createImage("/st.png");
               } catch (Exception e) {
               }

               this.screenState = this.menuState;
            }
            break;
         case splashState:
            this.playIntro();
            break;
         default:
            break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Key -7 toggles sound on the last row and toggles rebind mode on the other rows. Key -6
    * returns to the screen that opened settings. In rebind mode every other key, arrows included,
    * is stored as the binding for the selected row, so the selection cannot move until rebind mode
    * is left.
    */
   protected void handleSettingsKey(int key) {
      switch(key) {
      case -7:
         if (this.selectedIndex == this.actionNames.length) {
            soundEnabled = !soundEnabled;
            this.repaint();
            return;
         }

         this.rebindMode = !this.rebindMode;
         this.repaint();
         return;
      case -6:
         this.screenState = this.previousState;
         if (this.screenState == this.gameState) {
            this.stageManager.requestRedraw(true, true);
         }

         this.repaint();
         return;
      }

      if (this.rebindMode) {
         this.keyCodes[this.selectedIndex] = key;
      } else if (key == -1) {
         // The selection wraps at both ends over keyCodes.length+1 rows, the extra one being the
         // sound row.
         --this.selectedIndex;
         if (this.selectedIndex < 0) {
            this.selectedIndex = (short)this.keyCodes.length;
         }
      } else if (key == -2) {
         ++this.selectedIndex;
         if (this.selectedIndex > this.keyCodes.length) {
            this.selectedIndex = 0;
         }
      }

      if (this.scrollOffset > this.selectedIndex) {
         this.scrollOffset = this.selectedIndex;
      } else {
         // Keeps the selection inside the visible rows. Example: font height 12 gives lineHeight
         // 13 and, on a 208-pixel screen, (208-39)/13-1 = 12 rows, so seven rows never need to
         // scroll.
         int lineHeight = this.font.getHeight() + 1;
         int visibleLines = (this.getHeight() - lineHeight * 3) / lineHeight - 1;
         if (this.scrollOffset + visibleLines < this.selectedIndex) {
            this.scrollOffset = (short)(this.selectedIndex - visibleLines);
         }
      }

      this.repaint();
   }

   /**
    * Keeps only the text before the first space, so a device key name of several words fits in the
    * brackets. Text without a space is returned unchanged.
    */
   private String firstWord(String text) {
      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == ' ') {
            return text.substring(0, i);
         }
      }

      return text;
   }

   private void drawSettingsScreen(Graphics g) {
      int w = screenWidth;
      int h = screenHeight;
      int lineHeight = this.font.getHeight() + 2;
      g.setColor(0);
      g.fillRect(0, 0, w, h);
      int y = 2;
      g.setColor(16777135);
      g.drawString(this.keyConfigTitle, 4, y, Graphics.LEFT | Graphics.TOP);
      y += lineHeight;
      g.drawLine(0, y, w, y);
      ++y;

      // The loop runs up to actionNames.length inclusive; that last pass draws the sound row.
      for(int i = this.scrollOffset; i <= this.actionNames.length; ++i) {
         if (i == this.selectedIndex) {
            g.setColor(5197663);
            g.fillRect(0, y, w, lineHeight);
            drawSpriteFrame(g, 8, y + (lineHeight >> 1), -1, -1, 4, false);
            g.setColor(16760767);
         } else {
            g.setColor(16777215);
         }

         if (i < this.actionNames.length) {
            g.drawString(this.actionNames[i] + "[" + this.firstWord(this.getKeyName(this.keyCodes[i])) + "]", 18, y + 1, Graphics.LEFT | Graphics.TOP);
         } else {
            g.drawString("音效[" + (soundEnabled ? "开" : "关") + "]", 17, y + 1, Graphics.LEFT | Graphics.TOP);
         }

         y += lineHeight;
      }

      int buttonX = 4;
      int buttonY = h - lineHeight - 4;
      int width = this.font.stringWidth(this.buttonLabels[0]) + 6;
      drawButton(buttonX, buttonY, width, lineHeight + 2, g, "好啦", 0, false);
      // The right-hand button shows the label for rebind mode or the label for leaving it,
      // matching what key -7 does on a binding row.
      String label = this.rebindMode ? this.buttonLabels[2] : this.buttonLabels[1];
      int labelW = this.font.stringWidth(label);
      drawButton(screenWidth - labelW - 10, buttonY, labelW + 6, lineHeight + 2, g, label, 0, false);
   }

   /**
    * The left soft key and left arrow start the chosen stage through state 2; the right soft key
    * and right arrow go back to the menu. Moving down wraps at whichever is smaller of maxLevel
    * and the number of story entries. Moving up stops at 0.
    */
   private void handleStageSelectKey(int key) {
      switch(key) {
      case -7:
      case -4:
         this.screenState = this.menuState;
         break;
      case -6:
      case -3:
         this.screenState = 2;
         break;
      case -2:
         ++this.selectedStage;
         if (this.selectedStage >= GameScreen.maxLevel || this.selectedStage >= GameScreen.storyLines.length) {
            this.selectedStage = 0;
         }
         break;
      case -1:
         if (this.selectedStage > 0) {
            --this.selectedStage;
         }
      }

      this.repaint();
   }

   private void drawStageSelect(Graphics g) {
      int w = screenWidth - 2;
      if (w > 140) {
         w = 140;
      }

      int x = (screenWidth - w) / 2;
      int lineHeight = this.font.getHeight() + 2;
      int maxVisible = 5;
      int boxH = lineHeight * maxVisible + 2;
      int y = screenHeight - boxH - lineHeight - 8;
      g.setColor(0);
      g.fillRect(x, y, w, boxH);
      g.setColor(16711680);
      g.drawRect(x, y, w, boxH);
      x += 2;
      ++y;
      // Shows five rows, and once the selection passes row 4 it stays on the bottom row. Example:
      // selectedStage 6 shows stages 2 to 6.
      int start = this.selectedStage - 4;
      if (start < 0) {
         start = 0;
      }

      for(int i = start; i < start + maxVisible && i < GameScreen.maxLevel; ++i) {
         if (i == this.selectedStage) {
            g.setColor(7303039);
            g.fillRect(x - 1, y, w - 2, lineHeight - 2);
         }

         g.setColor(16777167);
         g.drawString(GameScreen.storyLines[i][0], x, y, Graphics.LEFT | Graphics.TOP);
         y += lineHeight;
      }

      int x1 = screenWidth / 2;
      y = screenHeight - lineHeight - 4;
      int keyW = this.font.stringWidth("选择") + 8;
      int gap = (screenWidth - keyW * 2) / 4;
      drawButton(x1 - keyW - gap, y, keyW, lineHeight + 2, g, "选择", 0, false);
      drawButton(x1 + gap, y, keyW, lineHeight + 2, g, "取消", 0, false);
   }

   protected void paint(Graphics g) {
      g.setFont(this.font);
      switch(this.screenState) {
      case 3:
         this.drawSettingsScreen(g);
         break;
      case menuState:
         g.setColor(179, 168, 202);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // The menu and stage select screens show the splash image while it is still held. Once a
         // game has loaded and cleared it, the level background is drawn instead.
         if (this.splashImage == null) {
            this.stageManager.drawBackground(g, 0, -1);
         } else {
            g.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
         }

         this.drawMenu(g, phaseIdle);
         break;
      case gameState:
         this.stageManager.paint(g, this);
         // The menu overlay is hidden while the game shows a dialog, and keyPressed also sends
         // keys to the game in that case.
         if (!this.stageManager.isInDialog()) {
            this.drawMenu(g, this.phase);
         }
         break;
      case stageSelectState:
         g.setColor(179, 168, 202);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if (this.splashImage == null) {
            this.stageManager.drawBackground(g, 0, -1);
         } else {
            g.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
         }

         this.drawStageSelect(g);
         break;
      case splashState:
         this.drawSplash(g);
      }

   }

   /**
    * The only command comes from the help form and brings the canvas back. showNotify then clears
    * the pause that showHelp set.
    */
   public void commandAction(Command c, Displayable d) {
      this.showScreen(this);
   }

   /**
    * Pauses the game thread before another screen takes over the display.
    */
   private void showHelp() {
      this.pauseThread();
      Form form = new Form("帮助");
      form.append(new StringItem("", "【描述】\n1931年日本发动了9.18事变，中国人民奋起反击，歪歪猫作为129师某团的团长，受上级的委派，深入敌后，展开了充满传奇色彩的敌后抗日活动。。。\n【规则】\n游戏共有七关，分别是初试身手、反击、保护地道、炸碉堡、新式坦克、消灭731部队和消灭杀人魔王。每一关都有若干的日寇（而且细分为两种，区别是智商的高低），还有一定数量的碉堡，而且每一关都有一些弹药和医疗的补给。深色的箱子可以推动，具体方法是用枪射击箱子。当你退出游戏后，系统会自动保存退出时的游戏状态，下次再进入的时候可以续关 。\n【操作】\n左功能键是弹出游戏菜单。按左右键移动你操纵的人物，按向上键是跳跃或者爬梯子，按向下键是蹲下或者下梯子。数字0键是用枪射击，数字键2是扔炸弹。 “设置”菜单玩家可以重新设置按键。\n【提示】\n有些箱子可不要乱推哦，推错了位置可得重新来过啦，还有就是弹药可不是无限的，所以还请各位大侠小心一点哦，如果觉得这款游戏不错的话，还请各位玩家多多推荐给身边的朋友哇。\n【客服】\n电话：000-00000000。E-MAIL：service@support.example"));
      form.setCommandListener(this);
      form.addCommand(new Command("了解", Command.CANCEL, 1));
      this.showScreen(form);
   }

   protected void keyPressed(int key) {
      switch(this.screenState) {
      case 3:
         this.handleSettingsKey(key);
         break;
      case menuState:
         // In the main menu the right soft key is ignored, so the menu cannot be closed there.
         if (key == -7) {
            return;
         }
         // falls through to the shared menu/game handling
      default:
         int handled;
         if (this.screenState == this.menuState) {
            handled = this.handleMenuKey(key);
         } else {
            handled = this.stageManager.isInDialog() ? 0 : this.handleMenuKey(key);
         }

         // The numbered states set here are carried out by updateScreen on the game thread, not
         // here in the key handler.
         switch(handled) {
         case 1:
            this.tryResume();
            this.screenState = 1;
            break;
         case 2:
            this.tryResume();
            this.selectedStage = 0;
            // Stage select is offered only when more than one level is open; otherwise the game
            // starts at stage 0.
            if (GameScreen.maxLevel > 1) {
               this.screenState = this.stageSelectState;
            } else {
               this.screenState = 2;
            }
            break;
         case 3:
            this.openSettings();
            break;
         case 4:
            this.showHelp();
            break;
         case 5:
            // Settings are saved on every exit. The play state is saved only when exiting from
            // play, through state 5.
            this.saveToStore(true);
            if (this.screenState == this.gameState) {
               this.screenState = 5;
            } else {
               CatMID.exitApp();
            }
         }

         // Any non-zero result, including -1 for a key the menu used, stops the key from reaching
         // the game.
         if (handled != 0) {
            if (this.screenState == this.gameState) {
               this.stageManager.requestRedraw(true, true);
            }

            return;
         }

         // Sends the game the index of the first action bound to this key, or -1 when the key is
         // not bound.
         for(int i = 0; i < this.keyCodes.length; ++i) {
            if (this.keyCodes[i] == key) {
               this.stageManager.onTap(i, key);
               return;
            }
         }

         this.stageManager.onTap(-1, key);
         break;
      case stageSelectState:
         this.handleStageSelectKey(key);
         break;
      case splashState:
         // Any key shortens the countdown so the next update pass starts loading.
         if (this.splashTimer > 1) {
            this.splashTimer = 1;
         }
         break;
      }

   }

   protected void keyReleased(int key) {
      if (this.screenState == this.gameState) {
         this.stageManager.onKeyReleased();
      }

   }

   /**
    * Remembers the current screen for the -6 key in handleSettingsKey. It also closes the overlay,
    * whose toggleMenu result is dropped, so nothing is selected.
    */
   private void openSettings() {
      this.previousState = this.screenState;
      this.screenState = 3;
      this.rebindMode = false;
      this.selectedIndex = 0;
      this.scrollOffset = 0;
      if (this.menuOpen) {
         this.toggleMenu();
      }

      this.repaint();
   }

   /**
    * A white copy one pixel down and right serves as the shadow, and the text in the given colour
    * is drawn on top.
    */
   static void drawShadowText(String text, int x, int y, Graphics g, int color) {
      g.setColor(16777215);
      g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
      g.setColor(color);
      g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Centres the text in the box, estimating the number of lines from the total width. Example:
    * width 100 in a box 60 wide gives 100/56+1 = 2 lines, so with font height 12 the block of 26
    * pixels is centred vertically. Each line takes characters while they fit with a 4-pixel
    * margin. At most the estimated number of lines is drawn.
    */
   void drawWrappedText(String text, Graphics g, int x, int y, int w, int h, int color) {
      if (text != null && text.length() > 0) {
         int lines = this.font.stringWidth(text) / (w - 4) + 1;
         int lineY = y + (h - (this.font.getHeight() + 1) * lines >> 1);
         if (lineY < y + 2) {
            lineY = y + 2;
         }

         for(; lines > 0 && text.length() > 0; --lines) {
            int textWidth = this.font.stringWidth(text);
            String line;
            if (textWidth + 4 > w) {
               textWidth = 0;
               line = "";

               int i;
               for(i = 0; textWidth < w && i < text.length(); ++i) {
                  char ch = text.charAt(i);
                  int adv = this.font.charWidth(ch);
                  if (textWidth + adv + 4 > w) {
                     break;
                  }

                  textWidth += adv;
                  line += ch;
               }

               text = text.substring(i);
            } else {
               line = text;
               lines = 0;
            }

            drawShadowText(line, x + (w - textWidth >> 1), lineY, g, color);
            lineY += this.font.getHeight() + 1;
         }

      }
   }

   /**
    * Fills the button with a base colour, then tiles tileImage across it with a one-pixel gap,
    * clipped to the button. A one-pixel outline is drawn just outside the button, and the caption
    * is centred by drawWrappedText. When alt is false, a light top and left edge and a dark bottom
    * and right edge give a raised look.
    */
   void drawButton(int x, int y, int w, int h, Graphics g, String caption, int color, boolean alt) {
      g.setColor(218, 172, 154);
      g.fillRect(x, y, w, h);
      g.setClip(x, y, w, h);
      int tw = this.tileImage.getWidth() + 1;
      int th = this.tileImage.getHeight() + 1;
      int endX = x + w;
      int endY = y + h;

      for(int cy = y; cy < endY; cy += th) {
         for(int cx = x; cx < endX; cx += tw) {
            g.drawImage(this.tileImage, cx, cy, Graphics.LEFT | Graphics.TOP);
         }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.drawRect(x - 1, y - 1, w + 1, h + 1);
      this.drawWrappedText(caption, g, x, y, w, h, color);
      if (!alt) {
         g.setColor(255, 230, 230);
         g.drawLine(x, y + 1, x, y + h - 2);
         g.drawLine(x + 1, y, x + w - 2, y);
         g.setColor(120, 90, 90);
         g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
         g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
      }

   }

   /**
    * Reads only the first non-empty record. Record IDs start at 1, and the loop ends at the first
    * one it can read. The settings layout has to match saveToStore field for field. A read error
    * stops reading, but fields read before it keep their new values. Only a restored game counts
    * as success, so the settings branch always returns false.
    */
   boolean loadFromStore(boolean settingsOnly) {
      RecordStore rs = null;
      boolean success = false;

      try {
         rs = RecordStore.openRecordStore(settingsOnly ? this.settingsStoreName : this.gameStoreName, true);

         for(int id = 1; id < rs.getNextRecordID(); ++id) {
            if (rs.getRecordSize(id) > 0) {
               byte[] record = rs.getRecord(id);
               if (record != null) {
                  ByteArrayInputStream bais = new ByteArrayInputStream(record, 0, record.length);
                  DataInputStream dis = new DataInputStream(bais);

                  try {
                     if (settingsOnly) {
                        for(int i = 0; i < this.keyCodes.length; ++i) {
                           this.keyCodes[i] = dis.readInt();
                        }

                        soundEnabled = dis.readBoolean();
                        GameScreen.maxLevel = dis.readInt();
                     } else {
                        success = this.stageManager.restoreState(dis);
                     }
                  } catch (Exception e) {
                  }

                  dis.close();
                  break;
               }
            }
         }

         rs.closeRecordStore();
      } catch (Exception e) {
      }

      return success;
   }

   /**
    * The data is serialized first, then the whole store is deleted and created again with a single
    * record, which loadFromStore then reads back. A failed delete, for example when the store does
    * not exist yet, is caught, and the write still goes ahead.
    */
   void saveToStore(boolean settingsOnly) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
         try {
            if (settingsOnly) {
               for(int i = 0; i < this.keyCodes.length; ++i) {
                  dos.writeInt(this.keyCodes[i]);
               }

               dos.writeBoolean(soundEnabled);
               dos.writeInt(GameScreen.maxLevel);
            } else {
               this.stageManager.saveState(dos);
            }

            RecordStore.deleteRecordStore(settingsOnly ? this.settingsStoreName : this.gameStoreName);
         } catch (Exception e) {
         }

         dos.close();
         byte[] data = baos.toByteArray();
         RecordStore rs = RecordStore.openRecordStore(settingsOnly ? this.settingsStoreName : this.gameStoreName, true);
         rs.addRecord(data, 0, data.length);
         rs.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Clears the pause set by hideNotify or showHelp, and asks the game for a full redraw because
    * the screen may have been covered.
    */
   protected void showNotify() {
      this.threadPaused = false;
      if (this.screenState == this.gameState) {
         this.stageManager.requestRedraw(true, true);
      }

   }

   protected void hideNotify() {
      this.threadPaused = true;
   }
}
