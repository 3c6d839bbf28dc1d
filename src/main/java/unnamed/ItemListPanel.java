/*
 * Shows a modal, scrolling list of the entries in inventory group 5 obtained from Initializer,
 * inside a centred box. Each entry is a packed int: the upper 16 bits are an item id passed to
 * ItemTable, and the lower 16 bits are the count. open() resets the cursor and counts the entries,
 * onKey moves the cursor or confirms a choice, and paint draws the frame, up to five rows, a
 * notice and a soft key. A confirmed item is reported through selectedIndex and selectedSlot, an
 * item of category 0 instead raises a notice that the next key dismisses, and the caller learns
 * that the panel has closed from active becoming false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemListPanel {
   /** 当前显示状态（true=打开，false=关闭） */
   public boolean active = false;
   /** 正在显示提示，下一次按键仅关闭提示 */
   private boolean justOpened = false;

   /**
    * Index 0 is drawn for an empty list and index 1 is the notice text.
    */
   private String[] messages = { "空列表", "物品不能使用" };

   private final int panelX;
   private final int panelY;
   /**
    * The panel is 152 by 166 pixels, and the initial value of scrollOffset reuses this width so
    * the marquee starts at the right edge.
    */
   private static final int panelWitdh = 152;
   private static final int panelHeight = 166;
   /**
    * Each row is 22 pixels tall, made of two 11-pixel lineHeight bands that are painted in
    * different colours for the highlighted row.
    */
   private static final int itemHeight = 22;
   private static final int lineHeight = 11;

   /**
    * This offset centres the text in a row; for example, a 12-pixel font gives (22 - 12) / 2 = 5,
    * and a font taller than the row gives 0.
    */
   private final int textOffsetY;
   /** 提示类型：0=物品不能使用 */
   private byte warningMode = 0;

   /** 滚动偏移量 */
   private int scrollOffset = panelWitdh;
   /** 物品总数 */
   private int itemCount = 0;
   /** 当前选中行 */
   private int selectedRow = 0;
   /** 滚动起始行号 */
   private int topRow = 0;
   /** 最多可见行数 */
   private int visibleRows = 5;
   /** 已选中的物品值（packedAt返回的压缩值） */
   private int selectedEntry;
   /** 选中物品的下标 */
   public short selectedIndex = -1;
   /** 选中物品所在行号 */
   public int selectedSlot = -1;
   /** 选中物品名的像素宽，用于滚动显示计算 */
   private int detailWidth;

   // ── 构造 / 控制 ────────────────────────────────────────────

   public ItemListPanel() {
      // The panel is centred horizontally and, vertically, in the area above the bottom buffer;
      // with a 320 by 240 screen this gives x = (320 - 152) / 2 = 84 and y = (240 - 60 - 166) / 2
      // = 7.
      panelX = (Config.screenWidth - panelWitdh) / 2;
      panelY = (Config.screenHeight - Config.bufferHeight - panelHeight) / 2;
      textOffsetY = itemHeight > Fonts.lineHeight ? (itemHeight - Fonts.lineHeight) / 2 : 0;
   }

   /** 打开窗口，重置所有状态，从第一件物品开始 */
   public final void open() {
      // The cursor is kept as a row within the visible window (selectedRow) plus the window start
      // (topRow), and their sum is the index of the entry.
      topRow = selectedRow = 0;
      itemCount = Initializer.itemsOf((byte) 5).size();
      // The first entry is cached in selectedEntry, and the pixel width of its name is cached for
      // the marquee; the width is 0 when the list is empty.
      detailWidth = itemCount > 0 ? Fonts.font.stringWidth(ItemTable.getName((selectedEntry = Initializer.packedAt((byte) 5, 0)) >>> 16)) : 0;
      selectedIndex = -1;
      selectedSlot = -1;
      active = true;
   }

   // ── 按键 ────────────────────────────────────────────────────

   public final void onKey(final int key) {
      // While the notice is showing, any key only dismisses it.
      if (justOpened) { justOpened = false; return; }

      // 关闭，并返回父级
      if (key == Config.softRightKey) { active = false; return; }

      // Raw key codes 116 and 98 are accepted next to the configured up and down keys. Moving up
      // goes to the previous row first and scrolls the window only when the cursor is already on
      // the top row.
      if (Config.upKey == key || 116 == key) {
         if (selectedRow > 0) selectedRow--; else if (topRow > 0) topRow--;
      }else if (Config.downKey == key || 98 == key) {
         // For example, with 8 items the cursor stops at row 4, after which topRow rises only
         // while topRow + 4 < 7, so it stops at 3 and the window shows entries 3 to 7.
         if (selectedRow < visibleRows - 1) { if (selectedRow < itemCount - 1) selectedRow++; }else if (topRow + selectedRow < itemCount - 1) topRow++;
      }
      else if (Config.fireKey == key || 103 == key || Config.softLeftKey == key) {
         // A confirm on an empty list does nothing.
         if (itemCount < 1) return;
         AssetLoader.warningShown = false;
         ItemTable item = (ItemTable) Initializer.slotAt((byte) 5, selectedRow + topRow);
         // The category comes from the cached selectedEntry, which is refreshed after every move.
         // Category 0 raises the notice, categories 2 and 6 set AssetLoader.warningShown and fall
         // through, and every category other than 0 records the item's index and absolute slot.
         switch (ItemTable.getCategory(selectedEntry >>> 16)) {
            case 0:
               justOpened = true;
               selectedSlot = selectedIndex = -1;
               warningMode = 0;
               return;
            case 2:
            case 6:
               AssetLoader.warningShown = true;
            default:
               selectedIndex = item.index;
               selectedSlot = selectedRow + topRow;
               return;
         }
      } else return;
      // Only up and down reach this line, because every confirm path returns, and it refreshes the
      // cached entry and name width for the new position.
      if (itemCount > 0) detailWidth = Fonts.font.stringWidth(ItemTable.getName((selectedEntry = Initializer.packedAt((byte) 5, selectedRow + topRow)) >>> 16));
   }

   // ── 绘制 ────────────────────────────────────────────────────

   public final void paint(Graphics g) {
      drawFrame(g, panelX, panelY);
      drawItems(g, panelX + 6, panelY + 6);
      drawWarning(g);
      // The soft key row is drawn at the fixed y of 244.
      ImageRenderer.drawSoftKey(g, Background.normalColor, (byte) 1, panelX + 4, panelX + panelWitdh - 4, 244);
   }

   private static void drawFrame(Graphics g, int x, int y) { Background.drawBox(g, x, y, panelWitdh, panelHeight); }

   private void drawItems(Graphics g, int x, int y) {
      g.setFont(Fonts.font);
      g.setColor(Background.normalColor);
      if (itemCount > 0) {
         int color;
         for (int i = 0; i < visibleRows; ++i) {
            // Window rows beyond the last entry are left blank.
            if (i + topRow >= itemCount) continue;
            // The condition reduces to i == selectedRow, and that row gets the two-band highlight
            // and the selected text colour.
            if (i + topRow == selectedRow + topRow) {
               g.setColor(Background.selectedBackground);
               g.fillRect(x, y + itemHeight * selectedRow, panelWitdh - 12, lineHeight);
               g.setColor(Background.selectedBackgroundLower);
               g.fillRect(x, y + itemHeight * selectedRow + lineHeight, panelWitdh - 12, lineHeight);
               color = Background.selectedColor;
            } else {
               color = Background.normalColor;
            }
            g.setColor(color);
            int entry = Initializer.packedAt((byte) 5, i + topRow);
            g.drawString(ItemTable.getName(entry >>> 16), x + 3, y + itemHeight * i + textOffsetY, Graphics.TOP | Graphics.LEFT);
            // The count is the low half of the packed value, so the entry 0x00030005 shows the
            // name of id 3 followed by " x 5".
            String countText = new StringBuffer(" x ").append(entry & 0xffff).toString();
            // The count is right-aligned against the row edge.
            g.drawString(countText, x + (panelWitdh - 12) - 3, y + itemHeight * i + textOffsetY, Graphics.TOP | Graphics.RIGHT);
         }
         // The selected name moves 2 pixels left on each paint; once its offset reaches minus its
         // width, it jumps back to the panel width. For example, a 60-pixel name travels from 152
         // to -60 over 106 paints.
         scrollOffset = scrollOffset > -detailWidth ? scrollOffset - 2 : panelWitdh;
         // The clip confines the scrolling name to the list's inner width, and resetClip
         // afterwards releases it.
         g.setClip(x, y, (panelWitdh - 12), panelHeight);
         g.setColor(Background.normalColor);
         // 选中物品名在列表下方滚动显示
         g.drawString(ItemTable.getName(selectedEntry >>> 16), x + scrollOffset, y + 132,20);
      } else g.drawString(messages[0], x + 6 + 3, y + textOffsetY - 2 + itemHeight,20);
      BaseCanvas.resetClip(g);
   }

   /**
    * The notice is a dark bar with a white border across the panel at mid-screen, with its text
    * anchored at 17, which is TOP | HCENTER.
    */
   private void drawWarning(Graphics g) {
      if (justOpened) {
         g.setColor(0x444444);
         g.fillRect(panelX, Config.screenHeight / 2, panelWitdh, 22);
         g.setColor(0xFFFFFF);
         g.drawRect(panelX + 1, Config.screenHeight / 2 + 1, panelWitdh - 3, 19);
         switch (warningMode) {
            case 0:
               g.drawString(messages[1], Config.halfWidth, Config.halfHeight + textOffsetY - 2,  17);
               return;
         }
      }
   }
}
