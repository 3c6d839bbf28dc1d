/*
 * Static drawing helpers and the UI colour constants. Plain boxes fill with boxColor inside a
 * border, while the focus box splits its fill into two halves of different colours under a
 * highlight border. Text helpers centre or align strings with Fonts.font and Fonts.lineHeight.
 * Every numeric helper ends in drawNumber, which writes the number as small-font text anchored
 * bottom-left at the point given.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 面板、选中框、文字与数值的绘制及界面颜色
 */
public final class Background {
    /** 面板底色与边框 */
    public static final int boxColor = 0x1A1410;
    public static final int borderColor = 0x8C6A3C;
    /** 文字颜色 */
    public static final int textColor = 0xFFCC66;
    public static final int mainColor = textColor;
    public static final int frameColor = textColor;
    public static final int frameId = textColor;
    public static final int panelColor = textColor;
    public static final int normalColor = textColor;
    public static final int primaryColor = textColor;
    /** 选中项的文字与底色 */
    public static final int highlightColor = 0xFFFFFF;
    public static final int selectedColor = highlightColor;
    public static final int selectedTextColor = highlightColor;
    public static final int selectBarTop = 0x8C5A1E;
    public static final int selectBarBottom = 0x6E4416;
    public static final int selectedBackground = selectBarTop;
    public static final int selectedBackgroundLower = selectBarBottom;
    /** 滚动条 */
    public static final int lineColor = borderColor;
    public static final int scrollColor = textColor;

    private Background() {
    }

    public static void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(boxColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        // drawRect covers width + 1 by height + 1 pixels, so the minus one keeps the border on the
        // filled area.
        g.drawRect(x, y, width - 1, height - 1);
    }

    /** 选中的框：两段底色，加亮边。the flag draws the box without its fill. */
    public static void drawFocusBox(boolean frameOnly, Graphics g, int x, int y, int width, int height) {
        if (!frameOnly) {
            g.setColor(selectBarTop);
            g.fillRect(x, y, width, height / 2);
            g.setColor(selectBarBottom);
            // The lower half gets height - height / 2 so odd heights are fully covered, e.g. 25
            // splits into 12 and 13.
            g.fillRect(x, y + height / 2, width, height - height / 2);
        }
        g.setColor(highlightColor);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /** 文字在矩形中居中 */
    public static void drawLabel(Graphics g, String text, int color, int x, int y, int width, int height) {
        g.setFont(Fonts.font);
        g.setColor(color);
        // Vertical centring: with height 24 and line height 16 the text top sits at y + 4.
        g.drawString(text, x + width / 2, y + (height - Fonts.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** 名称靠左、数量靠右 */
    public static void drawValueLabel(Graphics g, String text, int color, Image[] digits, int value,
            int x, int y, int width, int height) {
        g.setFont(Fonts.font);
        g.setColor(color);
        int textY = y + (height - Fonts.lineHeight) / 2;
        g.drawString(text, x + 4, textY, Graphics.TOP | Graphics.LEFT);
        // The count "x" plus the value is right-aligned 4 pixels inside the box, measured with the
        // small font drawNumber uses, and its bottom sits one line below the name's top.
        drawNumber(g, "x" + value, x + width - 4 - Fonts.small.stringWidth("x" + value), textY + Fonts.lineHeight);
    }

    /** 数值，左下角对齐 (x, y) */
    public static void drawValue(Graphics g, Image[] digits, int value, int x, int y) {
        drawNumber(g, String.valueOf(value), x, y);
    }

    /** 当前值/最大值 */
    public static void drawValue(Graphics g, Image[] digits, int value, int max, int x, int y) {
        drawNumber(g, value + "/" + max, x, y);
    }

    /** 图标加数值，图标左下角对齐 (x, y) */
    public static void drawIconValue(Graphics g, Image icon, int value, int x, int y) {
        g.drawImage(icon, x, y, Graphics.BOTTOM | Graphics.LEFT);
        // The value starts 4 pixels right of the icon, on the same bottom line.
        drawNumber(g, String.valueOf(value), x + icon.getWidth() + 4, y);
    }

    /** 图标加 “之前>之后” */
    public static void drawIconCompare(Graphics g, Image icon, Image[] digits, int before, int after, int x, int y) {
        g.drawImage(icon, x, y, Graphics.BOTTOM | Graphics.LEFT);
        drawNumber(g, before + ">" + after, x + icon.getWidth() + 4, y);
    }

    /** 一个框中的两行 图标+数值 */
    public static void drawIconPair(Graphics g, Image icon1, int value1, Image icon2, int value2, int x, int y, int height) {
        // The first row's bottom is 2 pixels above the box's middle, the second's 4 pixels above
        // the box's bottom.
        drawIconValue(g, icon1, value1, x + 4, y + height / 2 - 2);
        drawIconValue(g, icon2, value2, x + 4, y + height - 4);
    }

    /** 装备部位：图标与装备名，选中时加亮 */
    public static void drawSlot(Graphics g, Image icon, String name, boolean focused, int x, int y, int width, int height) {
        if (focused) {
            drawFocusBox(false, g, x, y, width, height);
        } else {
            drawBox(g, x, y, width, height);
        }
        // The icon is centred vertically 3 pixels in, and the name starts 3 pixels after the
        // icon's right edge.
        g.drawImage(icon, x + 3, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
        g.setFont(Fonts.font);
        g.setColor(focused ? highlightColor : textColor);
        g.drawString(name, x + icon.getWidth() + 6, y + (height - Fonts.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /** 框中的图标加数值 */
    public static void drawItemSlot(Graphics g, Image icon, int value, int x, int y, int width, int height) {
        drawBox(g, x, y, width, height);
        // Sets the icon's bottom so it sits centred, e.g. height 24 with a 16-pixel icon puts the
        // bottom at y + 20.
        drawIconValue(g, icon, value, x + 3, y + height - (height - icon.getHeight()) / 2);
    }

    /** “$” 后的颜色代码 */
    public static int colorFor(char code) {
        // Any code not listed falls back to the text colour.
        switch (code) {
        case 'R':
            return 0xFF3333;
        case 'D':
            return 0x66CCFF;
        case 'B':
            return highlightColor;
        default:
            return textColor;
        }
    }

    /**
     * Numbers are drawn in the small font at the digit art's place: the digit images are
     * placeholders of one flat colour.
     */
    private static void drawNumber(Graphics g, String text, int x, int y) {
        g.setFont(Fonts.small);
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }
}
