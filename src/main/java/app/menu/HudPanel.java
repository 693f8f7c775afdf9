/*
 * Draws the in-game heads-up display and the modal text boxes laid over it. paint reads the hero's
 * stats through getExtra, item slots from GameData.slots and an optional target actor from
 * GameCanvas, then draws bars, slot icons, two fading message queues and a target health bar into
 * rects taken from TileRenderer. Dialogue, skill, centered, option-menu and banner text each have
 * a set method that stores text and picks a style key and its rects, a draw method that renders
 * them, and an input method that pages or selects; the set call must come before its draw and
 * input calls. All of them share currentText, textOffset, layoutRects and styleIndex, so only one
 * text box can be active at a time.
 */
package app.menu;

import app.core.GameEngine;
import app.core.KeyState;
import app.actor.Actor;
import app.graphics.Canvas2;
import app.font.BitmapFont;
import app.render.ScrollWindow;
import app.render.SpriteRenderer;
import app.render.TileMap;
import app.render.TileRenderer;
import game.sprite.SpriteSet;
import app.util.ObjectPool;
import game.GameCanvas;
import game.GameData;
import app.actor2.Hero;
import app.actor2.Unit;

import java.util.Enumeration;

/**
 * Every rect used here is an int array whose elements 1 to 4 are x, y, width and height, as the
 * setClip calls show; this.frames and this.rect are inherited fields that paint and the draw
 * methods overwrite step by step.
 */
public final class HudPanel extends SpriteRenderer {
   private Hero player;
   /**
    * Animated frames are drawn as one of these keys plus a phase kept below
    * TileRenderer.cellLength(key), and paired frames as key plus 1 or 2.
    */
   private static final int bgFrame = TileRenderer.packKey(1, 1, 0);
   private static final int avatarFrame = TileRenderer.packKey(1, 2, 0);
   private static final int hpBarFrame = TileRenderer.packKey(1, 3, 0);
   private static final int buffFrame = TileRenderer.packKey(1, 4, 0);
   private static final int statusFrame = TileRenderer.packKey(1, 5, 0);
   private static final int skillFrame = TileRenderer.packKey(1, 6, 0);
   private static final int petFrame = TileRenderer.packKey(1, 7, 0);
   private static final int petBuffFrame = TileRenderer.packKey(1, 8, 0);
   private static final int petBarFrame = TileRenderer.packKey(1, 9, 0);
   private static int leftPortraitStyle = TileRenderer.packKey(3, 1, 0);
   private static int leftPlainStyle = TileRenderer.packKey(3, 1, 1);
   private static int rightPortraitStyle = TileRenderer.packKey(3, 2, 0);
   private static int rightPlainStyle = TileRenderer.packKey(3, 2, 1);
   private static int titleStyle = TileRenderer.packKey(3, 3, 0);
   private static int defaultStyle = TileRenderer.packKey(3, 4, 0);
   private static int menuStyle = TileRenderer.packKey(3, 5, 0);
   private static int iconNormal = TileRenderer.packKey(1, 14, 0);
   private static int iconActive = TileRenderer.packKey(1, 15, 0);
   private static int portraitFrame = TileRenderer.packKey(1, 16, 0);
   private int[][] hpRects;
   private int[][] panelRects;
   private int[][] petRects;
   private int[][] buffRects;
   /**
    * Animation counters, advanced once per paint and wrapped with the cell length before each use.
    */
   private byte buffPhase;
   /**
    * -1 means no position yet, so the first paint jumps the marker straight to its target.
    */
   private int markerOffset = -1;
   private byte petPhase;
   /**
    * Each template is picked by index in showMessage, and its arg1 and arg2 placeholders are
    * replaced by text; the color tags are passed on unchanged to ItemText.
    */
   private static final String[] messageTemplates = new String[]{
      "/#c=0xffffff#/arg1",
      "/#c=0x00ff00#/获得/#c=0xffff00#/arg1xarg2",
      "/#c=0x00ff00#/获得/#c=0xffff00#/arg1金钱/#clr#/",
      "/#c=0xffff00#/arg1/#c=0x00ff00#/提升/#c=0xffff00#/arg2",
      "/#c=0xffff00#/护体罩开启",
      "/#c=0xffffff#/护体罩关闭",
      "/#c=0xff0000#/护体罩被击破",
      "/#c=0x00ff00#/习得技能/#c=0xffff00#/arg1",
      "/#c=0xff0000#/技能冷却中",
      "/#c=0xff0000#/内力不足",
      "/#c=0x0000ff#/任务接受/#c=0xffffff#/arg1",
      "/#c=0x0000ff#/任务更新/#c=0xffffff#/arg1",
      "/#c=0xffff00#/任务完成/#c=0xffffff#/arg1",
      "/#c=0xff0000#/任务失败/#c=0xffffff#/arg1",
      "/#c=0xffff00#/成就解锁/#c=0xffffff#/arg1",
      "/#c=0xff0000#/此场景无法攻击"
   };
   /**
    * Messages for the two text areas of the HUD; each entry is an Object pair of an ItemText and a
    * short array holding its remaining life.
    */
   private ObjectPool messageQueueA;
   private ObjectPool messageQueueB;
   private int[][] layoutRects;
   private String currentText;
   private String titleText;
   private String[] optionTexts;
   private short[] charWidths;
   private short[][] optionWidths;
   private short textSpacing;
   private byte portraitIndex;
   private int styleIndex;
   private SpriteSet portraitSource;
   /**
    * textOffset is the index of the first character shown on the current page; textLength is the
    * full text length.
    */
   private int textOffset;
   /**
    * Holds the value returned by the last GameEngine.drawText call; the input methods read it to
    * decide whether there is another page.
    */
   private int textLength;
   private int lastCharCount;
   private byte selectedOption;
   private boolean scrollMode;
   /**
    * Grows by one on each scrolled draw and is passed to drawText as the character count, so the
    * text appears one character per frame.
    */
   private int scrollCounter;
   private static final int bannerFrame = TileRenderer.packKey(1, 17, 0);
   /**
    * Pixels of the banner strip still hidden by the clip; zero or less means the animation is
    * over.
    */
   private int bannerHiddenWidth;
   private int[][] bannerRects;
   private String bannerText;

   public HudPanel(Hero player) {
      super();
      this.player = player;
      // These acquire calls pair with the release calls in release(), which keeps the tile maps
      // loaded for as long as the panel exists.
      TileMap.acquire(1, -1, -1);
      TileMap.acquire(3, -1, -1);
      this.hpRects = TileRenderer.getEntries(bgFrame);
      this.messageQueueA = new ObjectPool(10);
      this.messageQueueB = new ObjectPool(10);
   }

   public final void release() {
      this.hpRects = null;
      this.panelRects = null;
      this.petRects = null;
      this.buffRects = null;
      this.messageQueueA = null;
      this.messageQueueB = null;
      TileMap.release(1, -1, -1);
      TileMap.release(3, -1, -1);
   }

   /**
    * Draws the HUD layers in a fixed order: background, hero bars and marker, one flag frame, both
    * message queues, the slot panel and, last, the target bar, which may end the method early.
    */
   public final void paint(Canvas2 g) {
      GameCanvas canvas = (GameCanvas)GameEngine.getInstance();
      TileRenderer.drawFullFrame(g, bgFrame);
      this.frames = this.hpRects;
      this.rect = this.frames[1];
      int[] avatarArea = this.rect;
      if (this.panelRects == null) {
         // The avatar rects are centered on the middle of background rect 1 and cached on first
         // paint; later layout changes are not picked up.
         this.panelRects = TileRenderer.getEntriesCentered(avatarFrame, avatarArea[1] + avatarArea[3] / 2, avatarArea[2] + avatarArea[4] / 2);
      }

      if (this.player != null) {
         int[][] panel = this.panelRects;
         this.rect = panel[2];
         TileRenderer.fillBlack(g, this.rect, 0);
         // The fill width is the ratio of extras 1 and 2 scaled to the bar, for example 30 of 120
         // on an 80-px bar gives a 20-px clip.
         int hpWidth = this.player.getExtra((short)1) * this.rect[3] / this.player.getExtra((short)2);
         g.setClip(this.rect[1], this.rect[2], hpWidth, this.rect[4]);
         TileRenderer.drawFrame(g, hpBarFrame, this.rect);
         g.setClip(0, 0, GameEngine.getInstance().screenWidth, GameEngine.getInstance().screenHeight);
         this.rect = panel[3];
         TileRenderer.fillBlack(g, this.rect, 0);
         int barWidth = this.player.getExtra((short)3) * this.rect[3] / this.player.getExtra((short)4);
         g.setClip(this.rect[1], this.rect[2], barWidth, this.rect[4]);
         // The phase is wrapped before use and advanced afterwards, so a 4-cell frame cycles
         // through phases 0 to 3.
         TileRenderer.drawFrame(g, buffFrame + (this.buffPhase %= TileRenderer.cellLength(buffFrame)), this.rect);
         this.buffPhase++;
         g.setClip(0, 0, GameEngine.getInstance().screenWidth, GameEngine.getInstance().screenHeight);
         // The target uses extra 16 over the same maximum as the bar above it (extra 4), so both
         // share one scale.
         int target = this.player.getExtra((short)16) * this.rect[3] / this.player.getExtra((short)4);
         // Move the marker one pixel per frame towards its target
         if (this.markerOffset == -1) {
            this.markerOffset = target;
         } else if (this.markerOffset < target) {
            this.markerOffset++;
         } else if (this.markerOffset > target) {
            this.markerOffset--;
         }

         // The clip starts at the marker and covers the rest of the bar, so the status frame shows
         // only to the right of the marker.
         g.setClip(this.rect[1] + this.markerOffset, this.rect[2], this.rect[3] - this.markerOffset, this.rect[4]);
         TileRenderer.drawFrame(g, statusFrame, this.rect);
         g.setClip(0, 0, GameEngine.getInstance().screenWidth, GameEngine.getInstance().screenHeight);
         TileRenderer.drawFrame(g, avatarFrame, panel[0]);
         // The skill tiles follow the marker, 4 px left of it and centered on the bar's height.
         TileRenderer.drawTiles(g, skillFrame, this.rect[1] + this.markerOffset - 4, this.rect[2] + this.rect[4] / 2);
         int[] iconArea = panel[1];
         int icon = iconNormal;
         // Engine variable 108 equal to 1 picks the active icon, and hero direction 4 then picks
         // the next cell of whichever icon was chosen.
         if (GameEngine.getInstance().getVar((short)108) == 1) {
            icon = iconActive;
         }

         if (Hero.instance.getDirection() == 4) {
            icon++;
         }

         TileRenderer.drawTiles(g, icon, iconArea[1] + iconArea[3] / 2, iconArea[2] + iconArea[4] / 2 - 10);
      }

      if (this.buffRects == null) {
         // System.arraycopy copies the references to rows 2 to 9 of hpRects, so each entry of
         // buffRects is the same array as the matching background row.
         this.buffRects = new int[8][5];
         System.arraycopy(this.hpRects, 2, this.buffRects, 0, this.buffRects.length);
      }

      if (Hero.instance.lightFoot) {
         TileRenderer.drawFrame(g, petBarFrame, this.buffRects[0]);
      }

      this.rect = this.frames[10];
      this.rect = this.frames[11];
      int[] area = this.rect;
      // Queue A is drawn with alignment 0 and queue B with alignment 1, each in its own background
      // rect.
      drawMessageQueue(g, this.messageQueueA, area, (byte)0);
      this.rect = this.frames[12];
      area = this.rect;
      drawMessageQueue(g, this.messageQueueB, area, (byte)1);
      this.rect = this.frames[15];
      area = this.rect;
      if (this.petRects == null) {
         // Slot rects are centered on background rect 15 and cached like panelRects.
         this.petRects = TileRenderer.getEntriesCentered(petFrame, area[1] + area[3] / 2, area[2] + area[4] / 2);
      }

      TileRenderer.drawFrame(g, petFrame, area);
      if (this.player != null) {
         int[][] petArea = this.petRects;
         // The gauge is drawn only when extra 11 is positive, which also keeps the percent
         // division below from dividing by zero.
         if (Hero.instance.getExtra((short)11) > 0) {
            int[] gauge = petArea[6];
            if (Hero.instance.isGuarding()) {
               // While the hero guards, the gauge frame animates with its own phase; otherwise it
               // shows its first cell.
               TileRenderer.drawFrame(g, petBuffFrame + (this.petPhase %= TileRenderer.cellLength(petBuffFrame)), gauge);
               this.petPhase++;
            } else {
               TileRenderer.drawFrame(g, petBuffFrame, gauge);
            }

            // Integer percent of extra 12 over extra 11; for example 45 of 60 gives 75%.
            int percent = Hero.instance.getExtra((short)12) * 100 / Hero.instance.getExtra((short)11);
            g.setColor(1636351);
            g.drawString(percent + "%", gauge[1] + gauge[3] / 2, gauge[2] + gauge[4], 33);
         }

         // Slots are matched to petRects by index, so petRects needs at least as many rows as
         // GameData.slots has entries.
         for (int slot = 0; slot < GameData.slots.length; slot++) {
            if (GameData.slots[slot] != null) {
               this.rect = petArea[slot];
               GameData.slots[slot].draw(g, this.rect[1] + this.rect[3] / 2, this.rect[2] + this.rect[4] / 2);
               if (GameData.slots[slot].getCategory() == 0) {
                  g.setColor(16777215);
                  // The stack count is drawn only for goods (getCategory 0), plain and then outlined.
                  g.drawString(GameData.slots[slot].getCount() + "", this.rect[1] + this.rect[3], this.rect[2] + this.rect[4], 40);
                  g.drawOutlinedString(GameData.slots[slot].getCount() + "", this.rect[1] + this.rect[3], this.rect[2] + this.rect[4], 40, 16777215, 0);
               }

               int max = GameData.slots[slot].getMaxCooldown();
               int value = GameData.slots[slot].getCooldown();
               g.setColor(0);
               if (max > 0) {
                  // Darken the slot from the bottom in proportion to its value
                  int shade = value * this.rect[4] / max;
                  g.fillAlphaRect(this.rect[1], this.rect[2] + this.rect[4] - shade, this.rect[3], shade, 160);
               }
            }
         }
      }

      this.rect = this.frames[16];
      if (canvas.hpBarActor >= 0) {
         Actor actor;
         // hpBarActor holds an actor id. It is cleared, and painting stops, when the actor is
         // gone, is not a Unit, or has status flag 128.
         if ((actor = canvas.getActor(canvas.hpBarActor)) == null || !(actor instanceof Unit) || ((Unit)actor).hasStatusFlags(128)) {
            canvas.hpBarActor = -1;
            return;
         }

         TileRenderer.drawFrame(g, portraitFrame, this.rect);
         // The target's bar is clipped by the same ratio as the hero's, using the actor's extras 1
         // and 2 over the rect width.
         g.setClip(this.rect[1], this.rect[2], actor.getExtra((short)1) * this.rect[3] / actor.getExtra((short)2), this.rect[4]);
         TileRenderer.drawFrame(g, portraitFrame + 1, this.rect);
         g.setClip(0, 0, 240, 320);
      }
   }

   public final byte tick() {
      // Only advances the slot timers in GameData; the constant 0 return carries no state.
      GameData.tickSlots();
      return 0;
   }

   /**
    * layout 0 uses the left styles and 1 the right styles; a portrait style is chosen only when
    * portraits is non-null and portrait is 0 or more. Any other layout value keeps the previous
    * styleIndex. text must be non-null because its length is read.
    */
   public final void setTextSource(byte layout, String title, String text, SpriteSet portraits, byte portrait, short[] widths, short spacing, boolean scroll) {
      this.currentText = text;
      this.titleText = title;
      this.portraitIndex = portrait;
      this.portraitSource = portraits;
      this.textSpacing = spacing;
      switch (layout) {
         case 0:
            if (portraits != null && portrait >= 0) {
               this.styleIndex = leftPortraitStyle;
            } else {
               this.styleIndex = leftPlainStyle;
            }
            break;
         case 1:
            if (portraits != null && portrait >= 0) {
               this.styleIndex = rightPortraitStyle;
            } else {
               this.styleIndex = rightPlainStyle;
            }
      }

      this.layoutRects = TileRenderer.getEntries(this.styleIndex);
      this.textOffset = 0;
      this.textLength = text.length();
      this.charWidths = widths;
      this.scrollMode = scroll;
      this.scrollCounter = 0;
   }

   /**
    * An index outside the template table is ignored; queue 0 goes to queue A and any other value
    * to queue B.
    */
   public final void showMessage(byte template, byte queue, String arg1, String arg2) {
      if (template >= 0 && template < messageTemplates.length) {
         String message = messageTemplates[template];
         // For example, template 2 with arg1 "50" gives the money message with 50 in place of
         // arg1; templates without a placeholder pass that argument through unused.
         message = ScrollWindow.replaceAll(message, "arg1", arg1);
         message = ScrollWindow.replaceAll(message, "arg2", arg2);
         ItemText text = new ItemText(message);
         // Remaining display ticks
         short[] life = new short[2];
         life[0] = 30;
         Object[] entry = new Object[2];
         entry[0] = text;
         entry[1] = life;
         if (queue == 0) {
            this.messageQueueA.add(entry);
         } else {
            this.messageQueueB.add(entry);
         }
      }
   }

   /**
    * Stacks entries upward from the bottom of the area in enumeration order, so the first entry
    * sits lowest and later ones above it.
    */
   private static void drawMessageQueue(Canvas2 g, ObjectPool queue, int[] area, byte align) {
      if (queue != null) {
         g.setClip(area[1], area[2], area[3], area[4]);
         int used = 0;
         Enumeration entries = queue.elements();

         while (entries.hasMoreElements()) {
            Object[] entry;
            if ((entry = (Object[])entries.nextElement()) != null) {
               short[] life = (short[])entry[1];
               ItemText text = (ItemText)entry[0];
               // Line count is text width over area width plus one, times the line height; a
               // 250-px text in a 100-px area takes 3 lines.
               int height = (text.getWidth() / area[3] + 1) * text.getHeight();
               // An entry that does not fit is not drawn, but it still ages below and can expire
               // unseen.
               if (used + height < area[4]) {
                  // Fade out during the last ticks
                  if (life[0] < 8 && life[0] > 0) {
                     // Over the last ticks the alpha is twice the remaining life, 14 at life 7
                     // down to 2 at life 1, and it is reset to 0 after each draw so other text is
                     // unaffected.
                     BitmapFont.setAlpha(life[0] << 1);
                  }

                  text.drawText(g, area[1], area[2] + area[4] - used - height, area[3], align);
                  BitmapFont.setAlpha(0);
                  used += height;
               }

               // Every entry loses one tick per paint, and all start at 30, so the oldest entry
               // reaches zero first and the head is the one removed.
               life[0]--;
               if (life[0] <= 0) {
                  queue.removeHead();
               }
            }
         }

         g.setClip(0, 0, GameEngine.getInstance().screenWidth, GameEngine.getInstance().screenHeight);
      }
   }

   /**
    * Draws the frame of the style picked by setTextSource, then the title in rect 0, the portrait
    * in rect 1 if there is one, and the body in rect 2.
    */
   public final void drawText(Canvas2 g) {
      TileRenderer.drawFullFrame(g, this.styleIndex);
      this.rect = this.layoutRects[0];
      TileRenderer.drawLabel(g, this.titleText, this.rect, 6, 7864224, 0, 0);
      if (this.portraitIndex >= 0 && this.portraitSource != null) {
         this.rect = this.layoutRects[1];
         // leftPortraitStyle anchors the portrait at the left edge of its box, every other style at the
         // right edge, both on the bottom.
         if (this.styleIndex == leftPortraitStyle) {
            this.portraitSource.drawAction(g, this.portraitIndex, 0, this.rect[1], this.rect[2] + this.rect[4], false);
         } else {
            this.portraitSource.drawAction(g, this.portraitIndex, 0, this.rect[1] + this.rect[3], this.rect[2] + this.rect[4], false);
         }
      }

      this.rect = this.layoutRects[2];
      // Without scrolling, the whole rest of the text from textOffset is passed; with scrolling,
      // the count passed grows by one each frame.
      if (!this.scrollMode) {
         this.lastCharCount = GameEngine.getInstance()
            .drawText(
               g,
               this.currentText,
               this.charWidths,
               this.textSpacing,
               this.textOffset,
               this.textLength - this.textOffset,
               this.rect[1],
               this.rect[2],
               this.rect[3],
               this.rect[4],
               0
            );
      } else {
         this.lastCharCount = GameEngine.getInstance()
            .drawText(
               g,
               this.currentText,
               this.charWidths,
               this.textSpacing,
               this.textOffset,
               this.scrollCounter++,
               this.rect[1],
               this.rect[2],
               this.rect[3],
               this.rect[4],
               0
            );
      }
   }

   /**
    * On the confirm keys, a negative lastCharCount ends the text and returns true; otherwise the
    * page advances and false is returned.
    */
   public final boolean advanceText() {
      if (KeyState.isKeyDown(KeyState.combinedMask)) {
         KeyState.clearState();
         if (this.lastCharCount >= 0) {
            if (!this.scrollMode) {
               this.textOffset = this.lastCharCount;
            } else if (this.lastCharCount + 1 < this.scrollCounter + this.textOffset) {
               this.textOffset = this.lastCharCount;
               this.scrollCounter = 0;
            } else {
               this.scrollCounter = this.textLength;
            }

            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Resets paging to the start and chooses a title-style cell by the text's pixel width.
    */
   public final void setSkillText(String text, short[] widths) {
      this.currentText = text;
      this.charWidths = widths;
      this.textOffset = 0;
      this.textLength = text.length();
      int textWidth = Canvas2.stringWidth(text);
      int index = 0;

      // Pick the first style whose box can hold the whole text
      while (index < TileRenderer.cellLength(titleStyle)) {
         int[][] entries = TileRenderer.getEntries(titleStyle + index);
         // Capacity is box width times whole lines; for example, a 100-px-wide, 40-px-high box
         // with a 12-px font holds 3 lines, or 300 px. If no cell is wide enough, styleIndex and
         // layoutRects keep their previous values.
         if (entries[0][3] * (entries[0][4] / Canvas2.getFontHeight()) > textWidth) {
            this.styleIndex = titleStyle + index;
            this.layoutRects = entries;
            return;
         }

         index++;
      }
   }

   public final void drawSkillText(Canvas2 g) {
      TileRenderer.drawFullFrame(g, this.styleIndex);
      this.rect = this.layoutRects[0];
      GameEngine.getInstance()
         .drawText(
            g,
            this.currentText,
            this.charWidths,
            (short)0,
            this.textOffset,
            this.textLength - this.textOffset,
            this.rect[1],
            this.rect[2],
            this.rect[3],
            this.rect[4],
            0
         );
   }

   /**
    * Reports confirm and clears the key state, so one press is consumed by only one caller.
    */
   public static boolean isConfirmPressed() {
      if (KeyState.isKeyDown(KeyState.combinedMask)) {
         KeyState.clearState();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Uses the default style's first rect for the text and starts paging at character 0.
    */
   public final void setCenterText(String text, short[] widths) {
      this.textOffset = 0;
      this.textLength = text.length();
      this.layoutRects = TileRenderer.getEntries(defaultStyle);
      this.styleIndex = defaultStyle;
      this.currentText = text;
      this.charWidths = widths;
   }

   public final void drawCenterText(Canvas2 g) {
      TileRenderer.drawFullFrame(g, this.styleIndex);
      this.rect = this.layoutRects[0];
      this.lastCharCount = GameEngine.getInstance()
         .drawText(
            g,
            this.currentText,
            this.charWidths,
            (short)0,
            this.textOffset,
            this.textLength - this.textOffset,
            this.rect[1],
            this.rect[2],
            this.rect[3],
            this.rect[4],
            0
         );
   }

   /**
    * A lastCharCount of exactly -1 means the last page has been shown; any other value becomes the
    * start of the next page. Without a key press the offset does not change.
    */
   public final boolean isTextDone() {
      if (KeyState.isKeyDown(KeyState.combinedMask)) {
         KeyState.clearState();
         if (this.lastCharCount == -1) {
            return true;
         }

         this.textOffset = this.lastCharCount;
      }

      return false;
   }

   /**
    * Resets the selection to the first option on each call.
    */
   public final void setOptions(String text, short[] widths, String[] options, short[][] optionWidths) {
      this.currentText = text;
      this.optionTexts = options;
      this.charWidths = widths;
      // optionWidths is kept and passed as each option's width table. It needs
      // one entry per option, and the menu rects need one row per option after the text row.
      this.optionWidths = optionWidths;
      this.styleIndex = menuStyle;
      this.layoutRects = TileRenderer.getEntries(menuStyle);
      this.selectedOption = 0;
   }

   public final void drawOptions(Canvas2 g) {
      TileRenderer.drawFullFrame(g, this.styleIndex);
      this.rect = this.layoutRects[0];
      GameEngine.getInstance()
         .drawText(g, this.currentText, this.charWidths, (short)0, 0, this.currentText.length(), this.rect[1] + 5, this.rect[2], this.rect[3] - 5, this.rect[4], 0);

      for (int option = 0; option < this.optionTexts.length; option++) {
         this.rect = this.layoutRects[option + 1];
         // Only the selected option's rect is filled behind its text; rect row option + 1 belongs
         // to option.
         if (option == this.selectedOption) {
            g.setColor(16711680);
            g.fillRect(this.rect[1], this.rect[2], this.rect[3], this.rect[4]);
         }

         GameEngine.getInstance()
            .drawText(g, this.optionTexts[option], this.optionWidths[option], (short)0, 0, this.optionTexts[option].length(), this.rect[1] + 5, this.rect[2], this.rect[3] - 5, this.rect[4], 0);
      }
   }

   /**
    * Key 1 moves the selection back and key 2 forward, wrapping at both ends; for 3 options, going
    * back from 0 gives 2. It returns true only on confirm, and getSelectedOption then gives the
    * choice.
    */
   public final boolean handleOptionInput() {
      if (KeyState.isKeyDown(1)) {
         KeyState.clearState();
         this.selectedOption--;
         if (this.selectedOption < 0) {
            this.selectedOption = (byte)(this.optionTexts.length - 1);
         }
      } else if (KeyState.isKeyDown(2)) {
         KeyState.clearState();
         this.selectedOption++;
         if (this.selectedOption >= this.optionTexts.length) {
            this.selectedOption = 0;
         }
      } else if (KeyState.isKeyDown(KeyState.combinedMask)) {
         KeyState.clearState();
         return true;
      }

      return false;
   }

   public final byte getSelectedOption() {
      return this.selectedOption;
   }

   /**
    * Calling this again restarts the reveal while reusing the cached rects.
    */
   public final void setBanner(String text) {
      this.bannerText = text;
      if (this.bannerRects == null) {
         this.bannerRects = TileRenderer.getEntries(bannerFrame);
      }

      // The banner is revealed left to right. bannerHiddenWidth starts at the strip width plus 16, and
      // the clip width in drawBanner is that total minus bannerHiddenWidth, so the first frame shows
      // nothing. Each call then opens 8 more pixels. For a 100-px strip that is 116, 108, ... 4:
      // 15 visible frames, after which drawBanner returns false.
      this.bannerHiddenWidth = this.bannerRects[0][3] + 16;
   }

   public final boolean drawBanner(Canvas2 g) {
      if (this.bannerHiddenWidth <= 0) {
         return false;
      } else {
         int[] area = this.bannerRects[0];
         g.setClip(area[1], area[2], area[3] + 16 - this.bannerHiddenWidth, area[4]);
         // Cell 1 is drawn until less than 16 px remain hidden, then cell 2 for the final frames.
         if (this.bannerHiddenWidth < 16) {
            TileRenderer.drawFrame(g, bannerFrame + 2, area);
         } else {
            TileRenderer.drawFrame(g, bannerFrame + 1, area);
         }

         area = this.bannerRects[1];
         // The label in rect 1 is drawn inside the same growing clip, so it is revealed with the
         // strip.
         TileRenderer.drawLabel(g, this.bannerText, area, 3, 16777215, 0, 0);
         g.setClip(0, 0, 240, 320);
         this.bannerHiddenWidth -= 8;
         // Clamping at 0 makes the check above end the animation instead of letting it run
         // past zero.
         if (this.bannerHiddenWidth < 0) {
            this.bannerHiddenWidth = 0;
         }

         return true;
      }
   }
}
