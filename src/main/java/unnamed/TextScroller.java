/*
 * Provides static text-drawing helpers whose state lives in static fields, so only one scrolling
 * text and one marquee can be active at a time. setText stores a block of text that paintText then
 * scrolls upward through a clipped box, laid out in fixed-width character cells. drawWrapped draws
 * a string once, wrapping by each character's own width. setMarquee stores a line that
 * paintMarquee slides leftward across its box. Each animated helper advances 2 pixels per paint
 * and wraps around, and every helper clears its clip with resetClip when it finishes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 文字滚动显示
 */
public final class TextScroller {
   private static int boxX = 0;
   private static int boxY = 0;
   private static String text = "";
   private static int boxWidth = 0;
   private static int boxHeight = 0;
   private static int scrollOffset = 0;
   private static int lineCount = 0;
   private static int charsPerLine = 0;
   private static int charPos = 0;
   private static int lineSpacing = 0;
   private static int color;

   private static int marqueeX = 0;
   private static int marqueeDrawX = 0;
   private static int marqueeDrawY = 0;
   private static int marqueeWidth = 0;
   private static int marqueeHeight = 0;
   private static String marqueeText = "";
   private static int marqueeColor = 0;
   private static int textWidth = 0;
   private static int savedColor = 0;

   public static void setText(String text, int color, int x, int y, int w, int h, int lineSpacing) {
      TextScroller.text = text;
      TextScroller.color = color;
      TextScroller.boxX = x;
      TextScroller.boxY = y;
      TextScroller.boxWidth = w;
      TextScroller.boxHeight = h;
      TextScroller.lineSpacing = lineSpacing;
      // The layout uses fixed cells: for example, a width of 120 with 12-pixel characters gives 10
      // per line, and 25 characters give a lineCount of 3. A box narrower than one character makes
      // charsPerLine 0, and the division then throws ArithmeticException.
      charsPerLine = TextScroller.boxWidth / Fonts.charWidth;
      lineCount = text.length() / charsPerLine + 1;
      scrollOffset = 0;
   }
   public static void paintText(Graphics g) { drawScrolling(g, text, color, boxX, boxY, boxWidth, boxHeight); }

   private static void drawScrolling(Graphics g, String text, int color, int x, int y, int w, int h) {
      // paintText passes the stored text, so this matches; a different string restarts the layout
      // with a line spacing of 2.
      if (!text.equals(TextScroller.text)) setText(text, color, x, y, w, h, 2);

      g.setClip(x, y, w, h);
      // The text moves up 2 pixels per paint and restarts once it has passed all its lines plus
      // the box height; for example, 3 lines with 12-pixel height, spacing 2 and a box height of
      // 60 reset after 102.
      scrollOffset += 2;
      if (scrollOffset > lineCount * (Fonts.lineHeight + lineSpacing) + h) scrollOffset = 0;
      g.setColor(color);
      g.setFont(Fonts.font);
      charPos = -1;
      // lines is a local copy because a newline that ends a partly filled row adds an extra row,
      // and a newline at the start of a row is skipped without using a cell (j--).
      int lines = lineCount;
      for (int i = 0; i < lines; i++) {
         for (int j = 0; j < charsPerLine; j++) {
            if (++charPos < text.length()) {
               if (text.charAt(charPos) == '\n') {
                  if (j > 0) {
                     lines++;
                     j = charsPerLine;
                  } else j--;
               } else {
                  // Rows start at the bottom edge of the box (y + h) and rise by scrollOffset,
                  // each row lineHeight + lineSpacing below the previous one.
                  g.drawChar(text.charAt(charPos), x + j * Fonts.charWidth, y + h - scrollOffset + i * (Fonts.lineHeight + lineSpacing), Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }
      BaseCanvas.resetClip(g);
   }

   /**
    * Characters advance by their own width (at least 4) plus 1, and a line wraps when the next
    * character would reach w. For example, with w = 50 and 9-pixel advances, characters sit at 0,
    * 9, 18, 27 and 36, and the sixth starts a new line because 45 + 9 >= 50.
    */
   public static void drawWrapped(Graphics g, String text, int color, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
      g.setColor(color);
      g.setFont(Fonts.font);
      int lineX = 0;
      int lineY = 4;
      for (int pos = 0; pos < text.length(); pos++) {
         char ch = text.charAt(pos);
         if (ch == '\n') {
            // 行首的换行符被忽略
            if (lineX <= 0) continue;
            lineY += Fonts.lineHeight + 2;
            lineX = 0;
         } else {
            // 每个字符至少占 4 像素宽，外加 1 像素间隔
            int advance = (Fonts.font.charWidth(ch) > 4 ? Fonts.font.charWidth(ch) : 4) + 1;
            if (lineX + advance >= w) {
               lineY += Fonts.lineHeight + 2;
               lineX = 0;
            }
            g.drawChar(ch, x + lineX, y + lineY, Graphics.TOP | Graphics.LEFT);
            lineX += advance;
         }
      }
      BaseCanvas.resetClip(g);
   }

   public static void setMarquee(String text, int color, int x, int y, int w, int h) {
      marqueeText = text;
      marqueeColor = color;
      // The draw origin is the right edge of the box, and marqueeX starts at -w/2, so the text
      // first appears halfway across.
      marqueeDrawX = x + w;
      marqueeDrawY = y + (h - Fonts.lineHeight) / 2;
      marqueeWidth = w;
      marqueeHeight = h;
      marqueeX = -(w / 2);
      textWidth = Fonts.font.stringWidth(marqueeText);
   }
   public static void paintMarquee(Graphics g) { drawMarquee(g, marqueeText, marqueeColor, marqueeDrawX, marqueeDrawY, marqueeWidth, marqueeHeight); }

   private static void drawMarquee(Graphics g, String text, int color, int x, int y, int width, int height) {
      // paintMarquee passes the stored text, so the marquee is set up again only when a caller
      // passes a different string.
      if (!text.equals(marqueeText)) {
         setMarquee(text, color, x, y, width, height);
      }

      marqueeX -= 2;
      // After the whole text has moved past the left edge, it restarts from the right edge.
      if (marqueeX < -textWidth - width) {
         marqueeX = 0;
      }

      // The text is clipped to the box that setMarquee was given. The caller's colour is restored
      // after drawing.
      g.setClip(x - width, y - (height - Fonts.lineHeight) / 2, width, height);
      savedColor = g.getColor();
      g.setColor(marqueeColor);
      g.drawString(marqueeText, marqueeDrawX + marqueeX, marqueeDrawY, Graphics.TOP | Graphics.LEFT);
      g.setColor(savedColor);
      BaseCanvas.resetClip(g);
   }
}
