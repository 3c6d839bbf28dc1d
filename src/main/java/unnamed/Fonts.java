/*
 * Creates the game's fonts once, at class load. Most names are aliases for one plain medium system
 * font, and the two small names share one small font. The line height and character width are
 * measured from the medium font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 游戏使用的字体
 */
public final class Fonts {
    /**
     * main, menuFont, listFont and defaultFont below are this same Font object, so a change to
     * this line changes all of them.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font main = font;
    public static final Font menuFont = font;
    public static final Font listFont = font;
    public static final Font defaultFont = font;
    public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font smallFont = small;
    public static final Font debugFont = small;
    public static final int lineHeight = font.getHeight();
    /** 一个汉字的宽度 */
    public static final int charWidth = font.charWidth('\u4e2d');

    private Fonts() {
    }
}
