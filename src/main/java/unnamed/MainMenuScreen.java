/*
 * Drives the title menu and its small sub-screens from one state byte that keyPressed, paint and
 * update all switch on. Left and right keys turn a carousel over menuActions, and confirming an
 * entry starts the game, switches state, or makes a platform request. The save screen (state 1)
 * receives keys, painting and ticks through the shared SaveManager. Animations come from
 * GameCanvas.tick inside paint, not from update. loadResources creates the images and the
 * SaveManager, so it must run before the carousel or the save screen is used; exit resets state
 * and cursor for the next visit.
 */
package unnamed;

import com.molyfun.engine._main.TheInnOfJustice;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and sub-screen controller. The state value picks the screen: 0 is the item carousel, 1
 * hands keys, painting and updates to saveManager, 2 is the sound toggle, 4 and 8 are scrolling
 * text pages, 16 is the exit prompt and 64 is the soft-right page.
 */
public final class MainMenuScreen extends BaseCanvas {
    /**
     * Static and assigned in loadResources, so entering state 1 before that call would dereference
     * null.
     */
    private static SaveManager saveManager;
    /**
     * Set by the constructor; returnToMenu reaches the current screen through it, so an instance
     * must exist before that static call.
     */
    private static MainMenuScreen instance;

    private static Layout layout;
    /**
     * Index into menuActions, not an action code; keyPressed wraps it at both ends.
     */
    private byte cursor = 0;
    /**
     * The constructor overwrites this default with its screenId, so the caller picks the first
     * screen.
     */
    private byte state = 2;
    /**
     * Carousel order: each entry is an action code that keyPressed switches on and that paint uses
     * to pick from Assets.menuItemImages, so code 6 sits second although it is the highest.
     */
    private byte[] menuActions;
    /**
     * Index 0 titles the sound box, 2 and 1 title pages 4 and 8, 3 is the exit prompt, and 4 and 5
     * are the on and off values.
     */
    private static String[] menuLabels = {"音效开关", "帮助", "关于", "确定退出游戏?", "打开", "关闭"};

    private boolean soundOn;
    private byte shakeOffset;
    private byte subState;

    /**
     * Result of the last platformRequest; when it is true the handler ends the application.
     */
    public static boolean requestOpened = false;
    /**
     * Vertical shift of the help or about text, zero or negative; shared by both pages and cleared
     * when either is opened from the carousel.
     */
    private static short scrollOffset = 0;
    private static byte itemGap = 4;
    /**
     * Pixels moved by each up or down press; since the offset starts at 0, it stays a multiple of
     * 22.
     */
    private static byte scrollStep = 22;
    /**
     * Height of the clipped text area, computed once when the class loads; a 320 px screen gives
     * 256.
     */
    private static short viewHeight = (short) (Config.screenHeight - 64);

    private Image recommendImage;
    private Image picImage;
    private Image infoImage;
    private String tipText;
    /**
     * Right edge of the scrolling tip on page 64, moved 2 px left per paint.
     */
    private int tipScrollX;
    /**
     * Outward shift of the carousel arrows, recomputed each paint.
     */
    private byte animOffset;

    public MainMenuScreen(int screenId) {
        menuActions = new byte[]{0, 1, 6, 2, 3, 4, 5};
        soundOn = MusicPlayer.musicEnabled;
        shakeOffset = 0;
        subState = 0;
        tipText = "\u6e29\u99a8\u63d0\u793a\uff1a\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u6e38\u620f\u8fc7\u7a0b\u4e2d\u4f1a\u6536\u53d6\u90e8\u5206\u529f\u80fd\u8d39\uff0c\u5177\u4f53\u8d44\u8d39\u6e38\u620f\u4e2d\u4f1a\u63d0\u793a\u786e\u8ba4!";
        // This first width uses defaultFont; loadResources recomputes it with menuFont, the font
        // paint draws with.
        tipScrollX = Fonts.defaultFont.stringWidth(tipText) + Config.screenWidth;
        instance = this;
        layout = Layout.getInstance();
        state = (byte) screenId;
        // Audio, game data and general setup run once per construction, before any resources load.
        AudioManager.init();
        GameData.init();
        Initializer.init();
    }

    /**
     * Input here acts only on key presses; releases and pointer presses do nothing.
     */
    public final void keyReleased(int keyCode) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void keyPressed(int keyCode) {
        switch (state) {
            case 0:
                // Left and 102 step back; from 0 the cursor wraps to the last entry, 6 with seven
                // entries.
                if (keyCode == Config.leftKey || keyCode == 102) {
                    if (--cursor <= -1) {
                        cursor = (byte) (menuActions.length - 1);
                    }
                    break;
                }
                // Right and 104 step forward; past 6 the cursor returns to 0.
                if (keyCode == Config.rightKey || keyCode == 104) {
                    if (++cursor >= menuActions.length) {
                        cursor = 0;
                    }
                    break;
                }
                if (keyCode == Config.softRightKey) {
                    state = 64;
                    break;
                }
                // Confirm acts on the highlighted action code, not on the cursor index.
                if (keyCode == Config.fireKey || keyCode == Config.softLeftKey || keyCode == 103) {
                    switch (menuActions[cursor]) {
                        case 0:
                            startGame();
                            break;
                        case 1:
                            state = 1;
                            break;
                        case 2:
                            state = 2;
                            // Copies the live setting into the toggle so the screen opens on the
                            // current value.
                            soundOn = MusicPlayer.musicEnabled;
                            break;
                        case 3:
                            state = 8;
                            // Each page starts at the top when entered from the carousel.
                            scrollOffset = 0;
                            break;
                        case 4:
                            state = 4;
                            scrollOffset = 0;
                            break;
                        case 5:
                            state = 16;
                            break;
                        case 6:
                            try {
                                // In MIDP platformRequest returns true when the application must
                                // exit before the device can handle the request, so exit is called
                                // then; false leaves the menu running.
                                String url = TheInnOfJustice.getInstance().getAppProperty("GameCenterUrl");
                                requestOpened = TheInnOfJustice.getInstance().platformRequest(url);
                                if (requestOpened) {
                                    TheInnOfJustice.exit();
                                    return;
                                }
                            } catch (ConnectionNotFoundException e) {
                                // If the device cannot handle the request, the error is logged and
                                // the carousel stays.
                                Logger.log(new StringBuffer("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<").append(e).toString());
                                Logger.log("@<com.molyfun.engine.focus.impl.SysMenu.keypressed>");
                                e.printStackTrace();
                                Logger.flush();
                            }
                    }
                }
                break;
            case 1:
                saveManager.onKeyPressed(keyCode);
                break;
            case 2:
                // Any horizontal key flips only the local copy; nothing takes effect until
                // confirm.
                if (keyCode == Config.leftKey || keyCode == Config.rightKey || keyCode == 102 || keyCode == 104) {
                    soundOn = !soundOn;
                    break;
                }
                if (keyCode == Config.softRightKey) {
                    state = 0;
                    break;
                }
                if (keyCode == Config.softLeftKey || keyCode == 103 || keyCode == Config.fireKey) {
                    // musicEnabled only changes here, on confirm. Soft-right leaves settings with
                    // MusicPlayer.musicEnabled unchanged.
                    MusicPlayer.musicEnabled = soundOn;
                    if (!MusicPlayer.musicEnabled) {
                        MusicPlayer.stopMusic();
                    } else {
                        MusicPlayer.playMusic();
                    }
                    state = 0;
                }
                break;
            case 4:
            case 8:
                // Up and down scroll first; soft-right then leaves, and scrollOffset keeps its
                // value until a page is reopened from the carousel.
                handleListKey(keyCode, state);
                if (keyCode == Config.softRightKey) {
                    state = 0;
                }
                break;
            case 16:
                // Only subState 0 has a prompt, and enter resets it to 0; soft-right returns to
                // the carousel and soft-left ends the application.
                switch (subState) {
                    case 0:
                        if (keyCode == Config.softRightKey) {
                            state = 0;
                        } else if (keyCode == Config.softLeftKey) {
                            TheInnOfJustice.exit();
                        }
                    default:
                        break;
                }
                break;
            case 64:
                if (keyCode == Config.softRightKey) {
                    state = 0;
                } else if (keyCode == Config.softLeftKey) {
                    // The request string ends with the Term application property, and trim removes
                    // whitespace that property leaves at the end.
                    String url = "http://g.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&resId=YOUR_RES_ID&chargeMethod=S&feeType=F&series=" + TheInnOfJustice.getInstance().getAppProperty("Term");
                    url = url.trim();
                    try {
                        requestOpened = TheInnOfJustice.getInstance().platformRequest(url);
                        Logger.log(url);
                        if (requestOpened) {
                            TheInnOfJustice.exit();
                        }
                    } catch (ConnectionNotFoundException e) {
                        Logger.log(new StringBuffer("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<").append(e).toString());
                        Logger.log("@<com.molyfun.engine.focus.impl.SysMenu.keypressed>");
                        e.printStackTrace();
                        Logger.flush();
                    }
                }
        }
    }

    public final void paint(Graphics g) {
        // Resetting first keeps the clip set in drawHelp from limiting other screens.
        BaseCanvas.resetClip(g);
        switch (state) {
            case 0:
                ImageRenderer.drawImage(Assets.titleImage, g, Config.halfWidth, Config.halfHeight, Graphics.HCENTER | Graphics.VCENTER, 0);
                // Shows the image for the highlighted action code on the same row as the arrows,
                // three quarters down plus 20 px.
                ImageRenderer.drawImage(Assets.menuItemImages[menuActions[cursor]], g, Config.halfWidth, Config.screenHeight * 3 / 4 + 20, Graphics.HCENTER | Graphics.VCENTER, 0);
                // Ticks 0 to 9 of each 20 give 10 px and ticks 10 to 19 give 20 px, so both arrows
                // step outward and back.
                animOffset = (GameCanvas.tick % 20 > 9) ? (byte) 20 : (byte) 10;
                ImageRenderer.drawImage(Assets.arrowImage, g, Config.screenWidth / 4 - animOffset, Config.screenHeight * 3 / 4 + 20, Graphics.VCENTER | Graphics.RIGHT, 0);
                // Anchor 6 is VCENTER|LEFT, so the right arrow starts at its left edge while the
                // left arrow ends at its right edge.
                ImageRenderer.drawImage(Assets.arrowImage, g, Config.screenWidth * 3 / 4 + animOffset, Config.screenHeight * 3 / 4 + 20, 6, 2);
                // Drawn only when tick%10 is 5 to 9, so the badge blinks in five-tick halves.
                if (GameCanvas.tick % 10 > 4) {
                    ImageRenderer.drawImage(recommendImage, g, Config.screenWidth - 4, Config.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT, 0);
                }
                break;
            case 1:
                saveManager.paint(g);
                break;
            case 2:
                drawSettings(g);
                break;
            case 4:
            case 8:
                drawHelp(g, state);
                break;
            case 16:
                switch (subState) {
                    case 0:
                        // setColor takes 0xRRGGBB; 16764006 is 0xFFCC66, the same colour drawHelp
                        // uses.
                        g.setColor(16764006);
                        g.setFont(Fonts.menuFont);
                        g.drawString(menuLabels[3], Config.halfWidth, Config.screenHeight / 3, Graphics.HCENTER | Graphics.TOP);
                        ImageRenderer.drawSoftKey(g, 16764006, (byte) 0, 4, Config.screenWidth - 4, Config.screenHeight - 4);
                        ImageRenderer.drawSoftKey(g, 16764006, (byte) 1, 4, Config.screenWidth - 4, Config.screenHeight - 4);
                    default:
                        break;
                }
                break;
            case 64:
                ImageRenderer.drawImage(picImage, g, Config.halfWidth, Config.halfHeight, Graphics.HCENTER | Graphics.BOTTOM, 0);
                ImageRenderer.drawImage(infoImage, g, Config.halfWidth, Config.halfHeight, Graphics.HCENTER | Graphics.TOP, 0);
                g.setColor(16711680);
                g.setFont(Fonts.menuFont);
                g.drawString("\u514d\u8d39\u4e0b\u8f7d", 4, Config.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                // The anchor is TOP|RIGHT, so tipScrollX is the text's right edge. It starts at
                // textWidth + screenWidth, with the left edge just past the right side of the
                // screen. It wraps once the right edge passes x=0. With a 300 px text on a 240 px
                // screen, that is (300+240)/2 = 270 paints per pass.
                g.drawString(tipText, tipScrollX, 4, Graphics.TOP | Graphics.RIGHT);
                // the tip text scrolls left and wraps around once it leaves the screen
                if ((tipScrollX -= 2) < 0) {
                    tipScrollX = Fonts.menuFont.stringWidth(tipText) + Config.screenWidth;
                }
                // -1 sets every colour bit, giving white for the back label.
                g.setColor(-1);
                g.drawString("\u8fd4\u56de", Config.screenWidth - 4, Config.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void update() {
        switch (state) {
            case 0:
                break;
            // Only the save screen needs per-tick work; the other screens animate from
            // GameCanvas.tick in paint.
            case 1:
                saveManager.update();
        }
    }

    private static void startGame() {
        // Menu assets are released before the game data is reset and the loading stage set, and
        // the screen switch comes last.
        Assets.releaseMenuResources();
        GameData.reset();
        LoadingScene.setStage((byte) 0, false);
        GameCanvas.getInstance().switchScreen((byte) 2, 0, GameData.current);
    }

    public final void enter() {
        // Each entry restarts the exit prompt at subState 0, the only sub-state handled.
        subState = 0;
    }

    public final void exit() {
        // Resetting state and cursor makes the next visit open on the carousel at its first item.
        Assets.resetMenuResources();
        state = 0;
        cursor = 0;
    }

    public final void loadResources(int sceneIndex) {
        Assets.loadMenuResources();
        // At the start-up sound prompt (state 2) the music waits for the answer.
        if (state != 2) {
            MusicPlayer.playMusic();
        }
        // The manager is put in menu mode 0 and simple mode before init is called.
        saveManager = SaveManager.getInstance();
        SaveManager.setMenuMode((byte) 0);
        SaveManager.setSimpleMode(true);
        saveManager.init();
        // Recomputed with menuFont, so the tip restarts off the right edge on every load.
        tipScrollX = Fonts.menuFont.stringWidth(tipText) + Config.screenWidth;
        try {
            // The three images load in order inside one try, so an IOException leaves the later
            // ones unloaded.
            recommendImage = Assets.loadImage("/h/tuijian.png");
            picImage = Assets.loadImage("/h/pic.png");
            infoImage = Assets.loadImage("/h/info.png");
        } catch (IOException e) {
            Logger.log(new StringBuffer("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<").append(e).toString());
            Logger.log("@<com.molyfun.engine.focus.impl.SysMenu.Inits>  ");
            e.printStackTrace();
            Logger.flush();
            // The alert is skipped only when screenMode and consoleMode are both true.
            if (!Config.screenMode || !Config.consoleMode) {
                String msg = e.toString();
                // Keeps the text after the last dot, so a message-less java.io.IOException becomes
                // IOException.
                msg = msg.substring(msg.lastIndexOf('.') + 1);
                Alert alert = new Alert(msg, "@<com.molyfun.engine.focus.impl.SysMenu.Inits>  \u51fa\u73b0\u5f02\u5e38!", null, AlertType.ERROR);
                // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
                alert.setTimeout(-2);
                TheInnOfJustice.getDisplay().setCurrent(alert);
            }
        }
    }

    public static void returnToMenu() {
        // Sets state directly without calling exit, so the cursor keeps its position.
        instance.state = 0;
    }

    public static void enterGame() {
        startGame();
    }

    private void drawSettings(Graphics g) {
        // The box sits 28 px right and 42 px down from the layout origin, and every later
        // coordinate in this method repeats that offset.
        Background.drawBox(g, layout.originX + 28, layout.originY + 42, layout.width, layout.height);
        Background.drawLabel(g, menuLabels[0], Background.frameColor, layout.originX + 28, layout.originY + 42, layout.width, 40);
        // the arrows beside the on/off label sway with the frame counter
        shakeOffset = (GameCanvas.tick % 10 > 4) ? (byte) 10 : 0;
        ImageRenderer.drawImage(Assets.settingArrowImage, g, layout.originX + 28 + 40 - shakeOffset, layout.originY + 42 + 53, Graphics.TOP | Graphics.RIGHT, 0);
        ImageRenderer.drawImage(Assets.settingArrowImage, g, layout.originX + 28 + layout.width - 40 + shakeOffset, layout.originY + 42 + 53, 0, 2);
        // Shows label 4 when soundOn is true and 5 when it is false; this is the pending choice,
        // not MusicPlayer's current setting.
        g.drawString(!soundOn ? menuLabels[5] : menuLabels[4], layout.originX + 28 + 60, layout.originY + 42 + 50, Graphics.HCENTER | Graphics.TOP);
        ImageRenderer.drawSoftKey(g, Background.frameColor, (byte) 0, layout.originX + 28 + 4, layout.originX + 28 + layout.width - 4, layout.originY + 42 + layout.height - 4);
        ImageRenderer.drawSoftKey(g, Background.frameColor, (byte) 1, layout.originX + 28 + 4, layout.originX + 28 + layout.width - 4, layout.originY + 42 + layout.height - 4);
    }

    public static void drawHelp(Graphics g, byte screenType) {
        // Only screen types 4 and 8 set a title and content; drawString needs a non-null title, so
        // callers pass one of those two.
        String title = null;
        g.setColor(0);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        String[] content = null;
        switch (screenType) {
            case 4:
                title = menuLabels[2];
                content = Assets.aboutText;
                break;
            case 8:
                title = menuLabels[1];
                content = Assets.helpText;
        }
        g.setColor(16764006);
        g.setFont(Fonts.menuFont);
        g.drawString(title, Config.halfWidth, 30, Graphics.HCENTER | Graphics.BOTTOM);
        // The clip starts at y=34, just under the title whose bottom is at y=30, and spans
        // viewHeight, so scrolled lines above 34 are hidden.
        g.setClip(0, 34, Config.screenWidth, viewHeight);
        if (content != null) {
            // The text starts at 34 + scrollOffset, so a negative offset lifts it under the clip.
            ImageRenderer.drawTextLines(g, false, 16764006, 4, 34 + scrollOffset, 0, 4, content, 0);
        }
        // The soft key lies below the clip's bottom (screenHeight - 30), so the clip is reset
        // first or the soft key would be cut off.
        BaseCanvas.resetClip(g);
        ImageRenderer.drawSoftKey(g, 16764006, (byte) 1, 4, Config.screenWidth - 4, Config.screenHeight - 4);
    }

    /**
     * Lets other screens send both text pages back to the top.
     */
    public static void resetScroll() {
        scrollOffset = 0;
    }

    public static void handleListKey(int keyCode, byte screenType) {
        String[] content = null;
        switch (screenType) {
            case 4:
                content = Assets.aboutText;
                break;
            case 8:
                content = Assets.helpText;
        }
        // For any other screen type the keys do nothing.
        if (content == null) {
            return;
        }
        // Up and 116 move the text down by scrollStep while the offset is negative; as a multiple
        // of 22 it lands exactly on 0.
        if (keyCode != Config.downKey && keyCode != 98) {
            if ((keyCode == Config.upKey || keyCode == 116) && scrollOffset < 0) {
                scrollOffset = (short) (scrollOffset + scrollStep);
            }
        } else if (content.length * (itemGap + Fonts.lineHeight) + scrollOffset > viewHeight) {
            scrollOffset = (short) (scrollOffset - scrollStep);
        }
    }
}
