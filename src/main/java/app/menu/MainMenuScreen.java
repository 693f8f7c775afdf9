/*
 * Runs the title menu. It draws a background, three sprites walking across the screen, a cursor
 * over eight menu entries, and overlays for help, about, exit confirmation, the more-games screen
 * and a two-slot load menu. handleInput and render are called each frame and share the overlay
 * flags. Exit, more-games and load are closed in handleInput, while help and about close inside
 * render when drawTextPanel reports the back key. Call the constructor and then resetEnemies
 * before the first render. Likewise initHelp must run before drawTextPanel, loadSaveSlots before
 * drawSaveMenu, and initShare before drawShareScreen. The static share-screen methods draw a
 * progress screen with a random tip and do not depend on any menu instance.
 */
package app.menu;

import app.core.GameEngine;
import app.core.KeyState;
import app.graphics.Canvas2;
import app.render.ScrollWindow;
import app.render.SpriteRenderer;
import app.render.TileMap;
import app.render.TileRenderer;
import app.util.TrigUtil;

import game.GameCanvas;
import game.GameData;
import game.SoundPlayer;

import app.splash.SplashScreen;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

/**
 * Uses the inherited frames and rect fields: render points frames at this screen's sprite table
 * and sets rect to its first entry.
 */
public final class MainMenuScreen extends SpriteRenderer {
   private static final int titleSprite;
   private static final int itemSpriteBase;
   private static final int toggleOnIcon;
   private static final int toggleOffIcon;
   private static final int modeOnIcon;
   private static final int modeOffIcon;
   private static final int animFrameBase;
   private static final int enemySpriteBase;
   private static final int saveTitleSprite;
   /**
    * Rows for the title sprite; row 0 is the rectangle where the selected item's icon and the
    * cursor animation are drawn.
    */
   private int[][] spriteTable;
   private boolean helpVisible;
   private boolean aboutVisible;
   private boolean exitConfirmVisible;
   private boolean saveMenuVisible;
   /**
    * Set once exit is confirmed; while set, the more-games screen is drawn and any confirm or back
    * key stops the engine.
    */
   private boolean capturePending;
   // Frame offset from itemSpriteBase for each menu action
   private static final byte[] menuIconOffsets = new byte[]{0, 1, 2, 3, -1, -1, 8, 9};
   // Menu action for each cursor position
   private static byte[] menuActions = new byte[]{0, 1, 7, 2, 3, 4, 5, 6};
   // Each entry: x, y, horizontal speed
   private int[][] enemies;
   /**
    * Cursor animation frame; render reduces it modulo the frame count before each use, so it never
    * indexes past the last frame.
    */
   private short animTick;
   /**
    * Position in menuActions, kept between 0 and 7 by wrapping in handleInput.
    */
   private byte menuCursor;
   private Image backgroundImage;
   private static final int helpPanelSprite;
   private static final int scrollUpSprite;
   private static final int scrollDownSprite;
   /**
    * Rows used by drawTextPanel: 0 is the panel box, 1 the title label, 2 the text area, 3 and 4
    * the up and down arrows. Entries 1 to 4 of a row are x, y, width and height.
    */
   private static int[][] helpSprites;
   /**
    * Vertical text offset, never positive; 0 shows the top of the text.
    */
   private static int helpScroll;
   /**
    * Rows 2 and 3 are the boxes for slots 0 and 1. Rows 4 to 7 and 8 to 11 hold the four detail
    * lines of each slot.
    */
   private static int[][] saveSprites;
   public static String saveSummary;
   /**
    * Selected load slot, clamped to 0 or 1.
    */
   public static byte saveSlotIndex;
   /**
    * Refer to the engine's own arrays, assigned by loadSaveSlots.
    */
   private static byte[] realmIndices;
   private static String[] saveLocations;
   private static String[] saveTimes;
   private static boolean[] slotHasSave;
   private static Calendar calendar;
   private static final int shareSpriteBase;
   private static final int shareAnimBase;
   private static int[][] shareSprites;
   /**
    * Index into tips, chosen at random by initShare.
    */
   private static int tipIndex;
   private static short shareAnimTick;
   private static String[] tips;

   /**
    * Loads the sprite table and background but not the walkers, so resetEnemies must run before
    * render.
    */
   public MainMenuScreen() {
      TileMap.acquire(0, -1, -1);
      this.spriteTable = TileRenderer.getEntries(titleSprite);
      this.backgroundImage = ScrollWindow.loadImage("/fengmian.png");
   }

   /**
    * Each walker starts just off the left edge at -30 or off the right edge at 270, with a random
    * row and speed. For example, x 270 with speed 4 becomes speed -4, so it walks left.
    */
   public final void resetEnemies() {
      this.menuCursor = 0;
      this.animTick = 0;
      this.enemies = new int[3][3];

      for(int i = 0; i < this.enemies.length; ++i) {
         this.enemies[i][0] = TrigUtil.rollPercent(50) ? -30 : 270;
         this.enemies[i][1] = TrigUtil.randomInRange(64, 256);
         this.enemies[i][2] = TrigUtil.randomInRange(2, 6);
         // Enemies starting on the right side walk to the left
         if(this.enemies[i][0] > 240) {
            this.enemies[i][2] = -this.enemies[i][2];
         }
      }

   }

   /**
    * Releases tile group 0, which the constructor acquired. The sprite table is now null, so
    * render cannot run on this instance again.
    */
   public final void releaseResources() {
      this.spriteTable = null;
      TileMap.release(0, -1, -1);
      this.backgroundImage = null;
      this.enemies = null;
   }

   /**
    * Returns 1 to start a new game, 2 to load the selected slot, and 0 otherwise. Overlays are
    * checked in priority order and swallow all input while open. Help and about do nothing here
    * because render closes them.
    */
   public final byte handleInput() {
      if(saveMenuVisible) {
         // Result 1 means the selected slot has a record. Result 3 is back and falls through to
         // return 0. Result 2, an empty slot, leaves the load menu open.
         switch(handleSaveMenuInput()) {
         case 1:
            saveMenuVisible = false;
            return 2;
         case 3:
            saveMenuVisible = false;
         default:
            return 0;
         }
      } else if(this.helpVisible) {
         return 0;
      } else if(this.aboutVisible) {
         return 0;
      } else if(capturePending) {
         if(KeyState.isKeyDown(KeyState.combinedMask)) {
            KeyState.clearState();
            GameEngine.getInstance().stop();
            SplashScreen.launchMoreGame();
         }

         if(KeyState.isKeyDown(KeyState.secondaryMask)) {
            KeyState.clearState();
            GameEngine.getInstance().stop();
         }

         return 0;
      } else if(exitConfirmVisible) {
         // Confirming does not stop at once; it switches to the more-games screen, which stops the
         // engine on its next key.
         if(KeyState.isKeyDown(KeyState.combinedMask)) {
            KeyState.clearState();
            exitConfirmVisible = false;
            capturePending = true;
         }

         if(KeyState.isKeyDown(KeyState.secondaryMask)) {
            KeyState.clearState();
            exitConfirmVisible = false;
         }

         return 0;
      } else {
         // Mask 4 moves the cursor back and mask 8 moves it forward, both wrapping; from position
         // 0, back gives 7.
         if(KeyState.isKeyDown(4)) {
            KeyState.clearState();
            --this.menuCursor;
            if(this.menuCursor < 0) {
               this.menuCursor = (byte)(menuActions.length - 1);
            }
         }

         if(KeyState.isKeyDown(8)) {
            KeyState.clearState();
            ++this.menuCursor;
            if(this.menuCursor >= menuActions.length) {
               this.menuCursor = 0;
            }
         }

         if(KeyState.isKeyDown(KeyState.combinedMask)) {
            KeyState.clearState();
            // Cursor positions map to actions through menuActions; position 2, for example, runs
            // action 7, which stops the engine and opens more games directly.
            switch(menuActions[this.menuCursor]) {
            case 0:
               return 1;
            case 1:
               loadSaveSlots();
               saveSummary = "读取存档 gamesite.example 分享";
               saveMenuVisible = true;
               break;
            case 2:
               this.helpVisible = true;
               initHelp();
               break;
            case 3:
               this.aboutVisible = true;
               initHelp();
               break;
            case 4:
               // Actions 4 and 5 flip the music and effects states; render reads the same states
               // to choose the toggle icon.
               if(SoundPlayer.isEnabled()) {
                  SoundPlayer.stopAll();
               } else {
                  SoundPlayer.startAll();
               }
               break;
            case 5:
               if(SoundPlayer.isSfxOn()) {
                  SoundPlayer.turnSfxOff();
               } else {
                  SoundPlayer.turnSfxOn();
               }
               break;
            case 6:
               this.exitConfirmVisible = true;
               break;
            case 7:
               GameEngine.getInstance().stop();
               SplashScreen.launchMoreGame();
            }
         }

         return 0;
      }
   }

   /**
    * Drawing also moves the walkers, so their speed is per rendered frame. Overlays are drawn last
    * so they cover the menu.
    */
   public final void render(Canvas2 g) {
      this.frames = this.spriteTable;
      if(this.backgroundImage != null) {
         g.drawImage(this.backgroundImage, 120, 160, 3);
      }

      for(int i = 0; i < this.enemies.length; ++i) {
         TileRenderer.drawTiles(g, enemySpriteBase + i, this.enemies[i][0], this.enemies[i][1]);
         // The position advances after drawing, so the new value shows on the next frame.
         this.enemies[i][0] += this.enemies[i][2];
         // Wrap enemies around once they leave the screen
         if(this.enemies[i][2] > 0 && this.enemies[i][0] > 300) {
            this.enemies[i][0] = -60;
         } else if(this.enemies[i][2] < 0 && this.enemies[i][0] < -60) {
            this.enemies[i][0] = 300;
         }
      }

      TileRenderer.drawFullFrame(g, titleSprite);
      rect = this.frames[0];
      // Position 2 maps to action 7 and offset 9, giving itemSpriteBase + 9. Actions 4 and 5 have
      // offset -1, which is replaced below by an on or off icon.
      int icon = itemSpriteBase + menuIconOffsets[menuActions[this.menuCursor]];
      if(menuActions[this.menuCursor] == 4) {
         icon = SoundPlayer.isEnabled()?toggleOnIcon:toggleOffIcon;
      } else if(menuActions[this.menuCursor] == 5) {
         icon = SoundPlayer.isSfxOn()?modeOnIcon:modeOffIcon;
      }

      TileRenderer.drawFrame(g, icon, rect);
      int frameCount = TileRenderer.cellLength(animFrameBase);
      // Reducing before drawing keeps the tick valid even if the frame count differs from the last
      // frame.
      this.animTick = (short)(this.animTick % frameCount);
      TileRenderer.drawFrame(g, animFrameBase + this.animTick, rect);
      ++this.animTick;
      if(this.exitConfirmVisible) {
         g.setColor(0);
         // The confirmation covers the whole 240 by 320 screen, with confirm at bottom left and
         // cancel at bottom right.
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("确认退出游戏？", 120, 160, 3);
         g.drawString("确认", 0, 320, 36);
         g.drawString("取消", 240, 320, 40);
      }

      if(capturePending) {
         SplashScreen.drawMoreGame(g.getGraphics(), 240, 320);
      }

      // drawTextPanel returns 1 on the back key, and clearing the flag closes the panel from the
      // next frame.
      if(this.helpVisible && drawTextPanel(g, "帮助", "【战斗操作】&移动人物：虚拟键盘上、下、左、右键&攻击：&技能快捷键：数字1/3/7/9/*/#键&左软键：调出菜单&开启护体：0键&冲刺：开启轻功后，双击方向键或数字2/4/6/8键&【菜单操作】&移动光标：方向键&确定与选择：导航中键或左软键&返回与取消：右软键&【装备锻炼操作】&点击“左软键”，进入“人物属性菜单”。点击导航键或数字键6键，移动到“装备”界 面。5键点击想要锻炼的“装备”，再点击“锻炼”，便会进入到“锻炼界面”。再次点 击导航中健或者数字5键，即可进行装备锻炼。&【丹药炼制操作】&点击“左软键”，进入“人物属性菜单”。点击导航键或数字键6键，移动到“物品”界 面。5键点击要炼制的“配方”，再点击“炼制”，便会进入到“炼制界面”。再次点击导航中健或者数字5键，即可进行丹药炼制。&", 1) == 1) {
         this.helpVisible = false;
      }

      if(this.aboutVisible && drawTextPanel(g, "关于", "&游戏名称：&傲武天劫&游戏发行商：示例发行商&游戏提供商：示例开发商&客服电话：&000-00000000&EMAIL：&service@mail.example", 1) == 1) {
         this.aboutVisible = false;
      }

      if(saveMenuVisible) {
         drawSaveMenu(g);
      }

   }

   /**
    * Must run before drawTextPanel; it loads the panel rows and scrolls back to the top.
    */
   public static void initHelp() {
      helpSprites = TileRenderer.getEntries(helpPanelSprite);
      helpScroll = 0;
   }

   /**
    * Draws the panel and handles its keys in one call, so scroll changes show on the next frame.
    * The scroll range is from area height minus text height up to 0. With an area 200 high and
    * text 300 high, helpScroll stays between -100 and 0.
    */
   public static byte drawTextPanel(Canvas2 g, String title, String text, int style) {
      g.setColor(16050123);
      g.fillRect(0, 0, 240, 320);
      TileRenderer.drawBox(g, helpSprites[0][1], helpSprites[0][2], helpSprites[0][3], helpSprites[0][4], -1, 0, 15714188, 0);
      g.setColor(0);
      TileRenderer.drawLabel(g, title, helpSprites[1], 3, 0, -1, 0);
      g.setColor(0);
      int textHeight = g.drawWrappedText(text, helpScroll, helpSprites[2][1], helpSprites[2][2], helpSprites[2][3], helpSprites[2][4], 1);
      // Holding key 1 scrolls toward the top and holding key 2 toward the end, 4 pixels per frame.
      // The back key is only checked when neither is held.
      if(KeyState.isHeld(1)) {
         helpScroll += 4;
         if(helpScroll > 0) {
            helpScroll = 0;
         }
      } else if(KeyState.isHeld(2)) {
         helpScroll -= 4;
         // Text shorter than the area never scrolls.
         if(textHeight < helpSprites[2][4]) {
            helpScroll = 0;
         } else if(helpScroll < helpSprites[2][4] - textHeight) {
            helpScroll = helpSprites[2][4] - textHeight;
         }
      } else if(KeyState.isKeyDown(KeyState.secondaryMask)) {
         KeyState.clearState();
         return 1;
      }

      // The down arrow shows while text remains below the area, and the up arrow while the top is
      // scrolled out of view.
      if(helpScroll > helpSprites[2][4] - textHeight) {
         TileRenderer.drawFrame(g, scrollDownSprite, helpSprites[4]);
      }

      if(helpScroll < 0) {
         TileRenderer.drawFrame(g, scrollUpSprite, helpSprites[3]);
      }

      g.setColor(0);
      g.drawString("返回", 240, 320, 40);
      return 0;
   }

   /**
    * Record ids 1 and 2 in the ARPG_GAME store map to slots 0 and 1. The selection resets to slot
    * 0 each time the menu opens.
    */
   public static void loadSaveSlots() {
      saveSprites = TileRenderer.getEntries(saveTitleSprite);
      saveSlotIndex = 0;
      slotHasSave[0] = GameEngine.getInstance().hasRecord("ARPG_GAME", 1);
      slotHasSave[1] = GameEngine.getInstance().hasRecord("ARPG_GAME", 2);
      // A slot's time is read only after readSaveSummary has run for that slot, and only when its
      // record exists. An empty slot keeps whatever time string it held before.
      if(slotHasSave[0]) {
         ((GameCanvas)GameEngine.getInstance()).readSaveSummary((byte)1);
         saveTimes[0] = formatTimestamp(((GameCanvas)GameEngine.getInstance()).saveTimes[0]);
      }

      if(slotHasSave[1]) {
         ((GameCanvas)GameEngine.getInstance()).readSaveSummary((byte)2);
         saveTimes[1] = formatTimestamp(((GameCanvas)GameEngine.getInstance()).saveTimes[1]);
      }

      // Assigns the engine's array references, so later changes the engine makes to them show in
      // this menu.
      realmIndices = ((GameCanvas)GameEngine.getInstance()).saveLevels;
      saveLocations = ((GameCanvas)GameEngine.getInstance()).saveNames;
   }

   /**
    * Returns 0 for no action, 1 for confirm on a saved slot, 2 for confirm on an empty slot and 3
    * for back. Unlike the main menu, movement clamps instead of wrapping.
    */
   public static byte handleSaveMenuInput() {
      if(KeyState.isKeyDown(1)) {
         KeyState.clearState();
         --saveSlotIndex;
         if(saveSlotIndex < 0) {
            saveSlotIndex = 0;
         }
      }

      if(KeyState.isKeyDown(2)) {
         KeyState.clearState();
         ++saveSlotIndex;
         if(saveSlotIndex >= 2) {
            saveSlotIndex = 1;
         }
      }

      if(KeyState.isKeyDown(KeyState.combinedMask)) {
         KeyState.clearState();
         return (byte)(slotHasSave[saveSlotIndex]?1:2);
      } else if(KeyState.isKeyDown(KeyState.secondaryMask)) {
         KeyState.clearState();
         return 3;
      } else {
         return 0;
      }
   }

   /**
    * The selected slot gets a different fill and white text. Empty slots show only the slot name,
    * and saved slots show location, realm and time on rows (slot << 2) + 4 onward; for slot 1,
    * these are rows 8 to 11.
    */
   public static void drawSaveMenu(Canvas2 g) {
      g.setColor(10533010);
      g.fillRect(0, 0, 240, 320);
      g.setColor(0);
      g.drawString("选择", 0, 320, 36);
      g.drawString("返回", 240, 320, 40);
      TileRenderer.drawBox(g, saveSprites[0][1], saveSprites[0][2], saveSprites[0][3], saveSprites[0][4], 12624995, 4998696, 13609818, 12224329);
      TileRenderer.drawFullFrame(g, saveTitleSprite);
      TileRenderer.drawLabel(g, saveSummary, saveSprites[1], 3, 16777215, 0, 0);

      for(int slot = 0; slot < 2; ++slot) {
         if(slot == saveSlotIndex) {
            TileRenderer.drawBox(g, saveSprites[slot + 2][1], saveSprites[slot + 2][2], saveSprites[slot + 2][3], saveSprites[slot + 2][4], 16514895, 0, 16777215, -1);
            if(!slotHasSave[slot]) {
               TileRenderer.drawLabel(g, slot == 0?"存档一":"存档二", saveSprites[slot + 2], 3, 16777215, 0, 0);
            } else {
               TileRenderer.drawLabel(g, "地点:" + saveLocations[slot], saveSprites[(slot << 2) + 4], 6, 16777215, 0, 0);
               // The stored realm index selects the realm name from GameData.jjNames.
               TileRenderer.drawLabel(g, "境界：" + GameData.jjNames[realmIndices[slot]], saveSprites[(slot << 2) + 4 + 1], 6, 16777215, 0, 0);
               TileRenderer.drawLabel(g, "存档时间：", saveSprites[(slot << 2) + 4 + 2], 6, 16777215, 0, 0);
               TileRenderer.drawLabel(g, saveTimes[slot], saveSprites[(slot << 2) + 4 + 3], 6, 16777215, 0, 0);
            }
         } else {
            TileRenderer.drawBox(g, saveSprites[slot + 2][1], saveSprites[slot + 2][2], saveSprites[slot + 2][3], saveSprites[slot + 2][4], 9869165, 0, 16777215, -1);
            if(!slotHasSave[slot]) {
               TileRenderer.drawLabel(g, slot == 0?"存档一":"存档二", saveSprites[slot + 2], 3, 0, -1, 0);
            } else {
               TileRenderer.drawLabel(g, "地点:" + saveLocations[slot], saveSprites[(slot << 2) + 4], 6, 0, -1, 0);
               TileRenderer.drawLabel(g, "境界：" + GameData.jjNames[realmIndices[slot]], saveSprites[(slot << 2) + 4 + 1], 6, 0, -1, 0);
               TileRenderer.drawLabel(g, "存档时间：", saveSprites[(slot << 2) + 4 + 2], 6, 0, -1, 0);
               TileRenderer.drawLabel(g, saveTimes[slot], saveSprites[(slot << 2) + 4 + 3], 6, 0, -1, 0);
            }
         }
      }

   }

   /**
    * Reads year, month (zero-based, hence +1), day of month, 24-hour hour and minute in the
    * calendar's default time zone. Numbers are not zero-padded, so 9:05 gives 9 and 5.
    */
   private static String formatTimestamp(long millis) {
      calendar.setTime(new Date(millis));
      int year = calendar.get(1);
      int month = calendar.get(2) + 1;
      int day = calendar.get(5);
      int hour = calendar.get(11);
      int minute = calendar.get(12);
      return "" + year + "年" + month + "月" + day + "日" + hour + "时" + minute + "分";
   }

   /**
    * Acquires tile group 4, which releaseShare frees, and picks one tip for the whole share
    * screen.
    */
   public static void initShare() {
      TileMap.acquire(4, -1, -1);
      shareSprites = TileRenderer.getEntries(shareSpriteBase);
      tipIndex = TrigUtil.randomBelow(tips.length);
   }

   public static void releaseShare() {
      TileMap.release(4, -1, -1);
      shareSprites = null;
   }

   /**
    * percent is expected to be from 0 to 100. The bar's clip width is width * percent / 100, so a
    * width of 200 at 45 percent shows 90 pixels.
    */
   public static void drawShareScreen(Canvas2 g, int percent) {
      TileRenderer.drawBox(g, 0, 0, 240, 320, 0, -1, -1, -1);
      TileRenderer.drawFullFrame(g, shareSpriteBase);
      TileRenderer.drawLabel(g, "gamesite.example 分享", shareSprites[1], 6, 11927040, 3801132, 0);
      g.setColor(11927040);
      g.drawWrappedText(tips[tipIndex], 0, shareSprites[2][1], shareSprites[2][2], shareSprites[2][3], shareSprites[2][4], 1);
      // Clip the progress bar to the completed percentage
      g.setClip(shareSprites[3][1], shareSprites[3][2], shareSprites[3][3] * percent / 100, shareSprites[3][4]);
      int frameCount = TileRenderer.cellLength(shareAnimBase);
      shareAnimTick = (short)(shareAnimTick % frameCount);
      TileRenderer.drawFrame(g, shareAnimBase + shareAnimTick, shareSprites[3]);
      ++shareAnimTick;
      // Restores the full-screen clip so the percentage label is not cut by the bar.
      g.setClip(0, 0, 240, 320);
      TileRenderer.drawLabel(g, "" + percent + "%", shareSprites[3], 3, 16776960, 0, 0);
   }

   static {
      // Sprite keys and shared arrays are built once at class load; each two-element array holds
      // one value per load slot.
      titleSprite = TileRenderer.packKey(0, 1, 0);
      itemSpriteBase = TileRenderer.packKey(0, 4, 0);
      toggleOnIcon = TileRenderer.packKey(0, 4, 4);
      toggleOffIcon = TileRenderer.packKey(0, 4, 5);
      modeOnIcon = TileRenderer.packKey(0, 4, 6);
      modeOffIcon = TileRenderer.packKey(0, 4, 7);
      animFrameBase = TileRenderer.packKey(0, 5, 0);
      enemySpriteBase = TileRenderer.packKey(0, 6, 0);
      saveTitleSprite = TileRenderer.packKey(0, 7, 0);
      helpPanelSprite = TileRenderer.packKey(0, 3, 0);
      scrollUpSprite = TileRenderer.packKey(0, 3, 1);
      scrollDownSprite = TileRenderer.packKey(0, 3, 2);
      saveTimes = new String[2];
      slotHasSave = new boolean[2];
      calendar = Calendar.getInstance();
      shareSpriteBase = TileRenderer.packKey(4, 1, 0);
      shareAnimBase = TileRenderer.packKey(4, 2, 0);
      // initShare picks tipIndex below the length of this array, so adding tips needs no other
      // change.
      tips = new String[]{"护体罩可以吸收敌人的攻击，按“0”键可以开启护体罩。", "要先把轻功设置为快捷键，才能使用。轻功有一定几率闪避敌人进攻 和双击方向键瞬移。", "游戏有五个境界，达到境界边缘时，内力强度就不会在增长，需要突 破境界才能继续增长！突破境界需要服用对应的丹药。", "想提升实力？多增加内力强度，和锻炼装备吧！", "达到真罡境后，武功就能打出剑气、剑光了。", "在每个境界都达到大圆满时，突破到下一个境界，实力会更强！", "每种武功都有一定几率产生暴击，暴击伤害跟主角的内力强度相关。 内力强度越高，暴击伤害越大！", "不要给敌人围起来，不然你会死的很难看。通过轻功闪避、瞬移和开 启护体罩会很好的解决问题。"};
   }
}
