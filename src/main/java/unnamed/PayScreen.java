/*
 * Runs the in-game store as a singleton canvas: a small state machine moves between a goods menu,
 * a description page, SMS payment pages, a result page and, for the skill goods, a picker for
 * which party member gets it. keyPressed changes `state` and then calls enterState, which rebuilds
 * the buttons or the text box that paint and update read. The PayManager created in getInstance is
 * given this screen as its listener, and setPayResult, loadSmsInfo and onPayProgress update the
 * status and text from the payment's progress. Purchase flags live in static arrays. They are read
 * from record 1 of a "_pay_qq" record store when the singleton is built, and written back in exit
 * only after a payment has been started.
 */
package unnamed;

import com.molyfun.engine._main.TheInnOfJustice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Every page shares `options`, `select` and the text-box fields, so a state must be entered
 * through enterState before paint or update reads them.
 */
public final class PayScreen
        extends BaseCanvas {
    /**
     * Created once by getInstance; the constructor is private, so this is the only instance.
     */
    private static PayScreen instance;
    
    public CharacterLoader game;
    
    
    // <editor-fold defaultstate="collapsed" desc=" constant factory ">
    private final static byte Paying = 2;
    private final static byte PayConfirm = 3;
    private final static byte PayResult = 4;
    private final static byte AlreadyPaid = 5;
    private final static byte PayQQSlot = 6;
    private final static byte PayQQSkill = 7;
    /**
     * Goods codes double as indexes into menuTitles, prices, productIds, tipContents, resultTexts
     * and paidStatus, so their order must match those arrays.
     */
    public final static short Goods_SilverBonus = 0;
    public final static short Goods_UpgradeMax = 1;
    public final static short Goods_Skill = 2;
    public final static short Goods_FullOpera = 3;
    public final static short Goods_AutoKill = 4;
    /**
     * Gold added by paySuccess for Goods_SilverBonus.
     */
    private final static int SILVER_BONUS = 100000;
    private static PayManager payManager;
    // </editor-fold>
    
// <editor-fold defaultstate="collapsed" desc=" creation ">
    public static PayScreen getInstance() {
        // The payment manager is created together with the instance, so a PayManager always exists
        // once the screen does, with this screen registered as its listener.
        if (instance == null) {
            instance = new PayScreen();
            payManager = PayManager.create(TheInnOfJustice.getInstance());
            payManager.setListener(instance);
        }
        return instance;
    }
    /**
     * The record store is opened before loadRecord and closed after it, because loadRecord reads
     * through `recordStore`. A failed image load or read is only logged, so the screen is still
     * built with default purchase flags.
     */
    private PayScreen() {
        layout = Layout.getInstance();
        try {
            paystoreImage = Image.createImage("/h/paystore.png");
        } catch (IOException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        }
        openRecordStore();
        try {
            loadRecord();
        } catch (IOException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        }
        closeRecordStore();
    }
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc=" state machine ">
    private void enterState(int i) {
        // Painting and updating are switched off while the state's buttons or text are swapped,
        // then switched back on at the end, so the old page is not drawn with half-built data.
        if (paintEnabled)
            paintEnabled = false;
        if (updateEnabled)
            updateEnabled = false;

        switch (i) {
            case Menu:
                // needReset is set when the skill picker replaced the three menu buttons with two,
                // so returning to Menu rebuilds them before `options[select]` is indexed.
                if (this.needReset) {
                    loadResources(0);
                    this.needReset = false;
                }
                // Only the enabled button is shown as highlighted, which marks the current
                // selection.
                options[select].enabled = true;
                break;
            case BuyMenu:
                // A delay of -1 makes setText show the whole text at once. The box is inset 18 px
                // on each side, so on a 240-px-wide screen it is 204 px wide and is drawn
                // horizontally (direction 0).
                setText(tipContents[select], -1, 4, 2, 18, 18, Config.screenWidth - 36, Config.screenHeight - 18, 0);
                break;
            case Paying:
            case PayConfirm:
            case PayResult:
                setText(getStatusText(this.state), -1, 4, 2, 18, 18, Config.screenWidth - 36, Config.screenHeight - 18, 0);
                break;
            case AlreadyPaid:
                setText(resultMessages[4], -1, 4, 2, 18, 18, Config.screenWidth - 36, Config.screenHeight - 18, 0);
                break;
            case PayQQSlot:
                // The menu's buttons are dropped and a collection is requested before the two slot
                // buttons are allocated, so both sets are not held at once.
                options = null;
                System.gc();
                options = new Button[2];
                String payItemText = "";
                System.out.println(" ussOptions.length= " + options.length);
                for (byte p = 0; p < options.length; p = (byte) (p + 1)) {
                    options[p] = new Button(88, p * 30 + 72, 110, 30, 17, '*');
                    options[p].setMotion(4, 0, 2, 0, 500);
                    switch (p) {
                        case 0:
                            // Skill level 9 at index 6 is what paySuccess writes for a bought
                            // skill, so the slot is labelled with resultMessages[3] and marked -1,
                            // which later sends confirm to AlreadyPaid.
                            if (GameData.allMembers[0].skillLevels[6] == 9) {
                                payItemText = String.valueOf(MapLoader.getName(itemCodes[p])) + AudioManager.getName(0) + resultMessages[3];
                                slotPaid[p] = -1;
                            } else {
                                payItemText = String.valueOf(MapLoader.getName(itemCodes[p])) + "-" + AudioManager.getName(0);
                            }
                            break;
                        case 1:
                            if (GameData.allMembers[1].skillLevels[6] == 9) {
                                payItemText = String.valueOf(MapLoader.getName(itemCodes[p])) + AudioManager.getName(1) + resultMessages[3];
                                slotPaid[p] = -1;
                            } else {
                                payItemText = String.valueOf(MapLoader.getName(itemCodes[p])) + "-" + AudioManager.getName(1);
                            }
                            break;
                    }
                    // The label is centred in the 110-px button: a text 60 px wide starts at (110
                    // - 60) / 2 = 25.
                    options[p].setLabel(null, payItemText, Fonts.main, 'B', (110 - Fonts.main.stringWidth(payItemText)) / 2, 2, 0);
                }
                options[secondSelect].enabled = true;
                this.paintEnabled = true;
                this.updateEnabled = true;
                // This case re-enables painting itself and returns, skipping the shared re-enable
                // at the end.
                return;
            case PayQQSkill:
                setText(skillIntro, -1, 4, 2, 18, 18, Config.screenWidth - 36, Config.screenHeight - 18, 0);
                break;
        }
        paintEnabled = true;
        updateEnabled = true;
    }

    /**
     * Builds the three main menu buttons 30 px apart from y 80, with labels taken from the first
     * three menuTitles. paintMenu places the cursor with the same 80 + 30 * select rule.
     */
    public final void loadResources(int i) {
        options = new Button[3];
        for (byte p = 0; p < options.length; p = (byte) (p + 1)) {
            options[p] = new Button(88, p * 30 + 80, 80, 30, 17, '*');
            options[p].setMotion(4, 0, 2, 0, 500);
            options[p].setLabel(null, menuTitles[p], Fonts.main, 'B', (80 - Fonts.main.stringWidth(menuTitles[p])) / 2, 2, 0);
        }
    }

    /**
     * The starting page and goods come from setSelection, so callers set those first and then call
     * enter.
     */
    public final void enter() {
        System.out.println("in");
        enterState(this.state);
    }
    
    /**
     * Lets a caller open the store directly on any goods, including codes 3 and 4, which the
     * menu's three buttons cannot reach.
     */
    public final void setSelection(int i, int j) {
        this.state = (byte) i;
        this.select = (byte) j;
    }
// </editor-fold>


// <editor-fold defaultstate="collapsed" desc=" handling: input ">
    public final void keyReleased(int i) {
    }

    /**
     * Each state consumes only its own keys and returns. A `break` means the state may have
     * changed, and the shared enterState call at the end rebuilds the page.
     */
    public final void keyPressed(int i) {
        if (i == Config.softRightKey && this.state == Menu) {
            // 如果 当前状态是Menu界面 和 按下的键是 softRightKey , 则退出对话框
            exitMenu();
            return;
        }
        switch (this.state) {
            case Menu:
                // Key code 116 is accepted along with the configured up key. Moving up from 0
                // gives -1, which wraps to options.length - 1 (2 for the main menu).
                if (i == Config.upKey || i == 116) {
                    options[select].release();
                    options[select].enabled = false;
                    --select;
                    select = (byte) (select > -1 ? select : options.length - 1);
                    options[select].enabled = true;
                    return;
                }
                if (i == Config.downKey || i == 98) {
                    options[select].release();
                    options[select].enabled = false;
                    ++select;
                    select = (byte) (select < options.length ? select : 0);
                    options[select].enabled = true;
                    return;
                }
                // Only code 103, fire or the left soft key confirms; any other key is ignored.
                if (i != 103 && i != Config.fireKey && i != Config.softLeftKey) {
                    return;
                }
                this.state = BuyMenu;
                // the skill goods first asks which party member gets it
                switch (select) {
                    case Goods_Skill:
                        this.state = PayQQSlot;
                        // The picker overwrites `options`, so the menu must be rebuilt on the way
                        // back.
                        this.needReset = true;
                        break;
                }
                break;
            case BuyMenu:
                // The request parameters are the goods' product id, its price, its stored paid
                // status and a fixed "0", all sent as strings before start is called.
                if (i == Config.softLeftKey) {
                    String msg[] = new String[]{
                        productIds[select],
                        prices[select] + "",
                        paidStatus[select] + "",
                        "0"
                    };
                    payManager.setParams(msg);
                    payManager.start();
                    state = Paying;
                    // Once a payment has started, exit writes the purchase flags to the record
                    // store.
                    payPending = true;
                    break;
                }
                if (i == Config.softRightKey) {
                    // `select` can only be at or past options.length when the screen was opened by
                    // setSelection on goods 3 or 4, so backing out leaves the store instead of
                    // showing a menu without that button.
                    if (select >= options.length) {
                        System.out.println("  select=" + select);
                        exitMenu();
                    }
                    state = Menu;
                    break;
                }
                return;
            case Paying:
                // Left soft key confirms sending and shows the sending page. Right soft key only
                // asks the manager to cancel and leaves the page as it is.
                if (i == Config.softLeftKey) {
                    payManager.confirm();
                    state = PayConfirm;
                    break;
                }
                if (i == Config.softRightKey) {
                    payManager.cancel();
                }
                return;
            // The sending page takes no keys, so the flow can only leave it through setPayResult
            // or onPayProgress.
            case PayConfirm:
                return;
            case PayResult:
                if (i == Config.softRightKey) {
                    // The skill goods' picker has replaced the menu's buttons, so the last listed
                    // goods, not options, marks the end of the menu here.
                    if (select > Goods_Skill) {
                        exitMenu();
                    }
                    state = Menu;
                    break;
                }
                return;
            case AlreadyPaid:
                if (i == Config.softRightKey) {
                    state = Menu;
                    break;
                }
                return;
            case PayQQSlot:
                // Same wrap-around navigation as the main menu, but over the two member slots with
                // `secondSelect`.
                if (i == Config.upKey || i == 116) {
                    options[secondSelect].release();
                    options[secondSelect].enabled = false;
                    --secondSelect;
                    secondSelect = (byte) (secondSelect > -1 ? secondSelect : options.length - 1);
                    options[secondSelect].enabled = true;
                    return;
                }
                if (i == Config.downKey || i == 98) {
                    options[secondSelect].release();
                    options[secondSelect].enabled = false;
                    ++secondSelect;
                    secondSelect = (byte) (secondSelect < options.length ? secondSelect : 0);
                    options[secondSelect].enabled = true;
                    return;
                }
                if (i != 103 && i != Config.fireKey && i != Config.softLeftKey) {
                    // Backing out clears a negative marker, because enterState(PayQQSlot) derives
                    // it again from the skill level each time the picker opens.
                    if (i == Config.softRightKey) {
                        if (slotPaid[secondSelect] < 0) {
                            slotPaid[secondSelect] = 0;
                        }
                        state = Menu;
                        break;
                    }
                    return;
                }
                state = PayQQSkill;
                // a negative slot status means this slot was already bought
                if (slotPaid[secondSelect] < 0) {
                    state = AlreadyPaid;
                }
                break;
            case PayQQSkill:
                // The skill goods sends the chosen slot's status instead of paidStatus, but still
                // uses the skill goods' product id and price through `select`.
                if (i == Config.softLeftKey) {
                    String msg[] = new String[]{
                        productIds[select],
                        prices[select] + "",
                        slotPaid[secondSelect] + "",
                        "0"
                    };
                    payManager.setParams(msg);
                    payManager.start();
                    state = Paying;
                    payPending = true;
                    break;
                }
                if (i == Config.softRightKey) {
                    state = PayQQSlot;
                    break;
                }
                return;
            default:
                return;
        }
        // Reached only through a `break`, after a state change or a payment action.
        enterState(this.state);
    }
// </editor-fold>


    public final void exit() {
        // Resets the store to its menu for the next visit. The current button is released before
        // `select` goes back to 0, so no button stays highlighted.
        state = Menu;
        options[select].release();
        options[select].enabled = false;
        select = 0;
        secondSelect = 0;
        byte b = 0;
        // Negative slot markers are transient, so they are cleared before the flags are saved and
        // never reach the record store from here.
        while (b < slotPaid.length) {
            if (slotPaid[b] < 0) {
                slotPaid[b] = 0;
            }
            b = (byte) (b + 1);
        }
        // Saving happens only when a payment was started since the last save, which avoids a
        // record write on every exit.
        if (payPending) {
            openRecordStore();
            saveRecord();
            closeRecordStore();
            payPending = false;
        }
    }

// <editor-fold defaultstate="collapsed" desc=" handling: output ">
    public final void paint(Graphics g) {
        // Stays blank while enterState is rebuilding the page.
        if (!paintEnabled)
            return;
        
        // <editor-fold defaultstate="collapsed" desc=" paint the Frame ">
        byte bgX, bgY;
        short bgW, bgH;
        
        // Menu pages use a 176 x 204 frame at the layout origin, and every text page uses the full
        // screen.
        switch(state) {
            case Menu:
            case PayQQSlot:
                // Frame
                bgX = layout.originX;
                bgY = layout.originY;
                bgW = 176;
                bgH = 204;
                break;
            default:
                // full page, main content
                bgX = 0;
                bgY = 0;
                bgW = Config.screenWidth;
                bgH = Config.screenHeight;
                break;
        }
// </editor-fold>
        
        Background.drawBox(g, bgX, bgY, bgW, bgH);
        
        switch (state) {
            case Menu:
                paintMenu(g);
                return;
            case BuyMenu:
            case PayQQSkill:
                paintPay(g);
                return;
            case Paying:
                paintConfirm(g);
                return;
            case PayConfirm:
                paintSending(g);
                return;
            case PayResult:
            case AlreadyPaid:
                paintTip(g);
                return;
            case PayQQSlot:
                paintSlots(g);
                break;
        }
    }

    /**
     * Both cursors sit 30 px inside the frame's edges, at the row of the selected button.
     */
    private void paintMenu(Graphics g) {
        g.drawImage(paystoreImage, Config.halfWidth, layout.originY + 10, Graphics.TOP | Graphics.HCENTER);
        for (byte i = 0; i < options.length; i = (byte) (i + 1)) {
            options[i].paint(g, layout.originX, layout.originY);
        }
        BaseCanvas.resetClip(g);
        // For 5 of every 10 ticks this is 2, so both cursors move 2 px outward and back, giving a
        // pulse.
        int xAnim = GameCanvas.tick % 10 < 5 ? 2 : 0;
        // Anchored TOP|RIGHT, so this is the right edge of the left cursor. The drawRegion below
        // uses transform 2, Sprite.TRANS_MIRROR, with its left edge at 176 - 30 from the frame
        // origin.
        g.drawImage(Assets.cursor, 30 + layout.originX - xAnim, select * 30 + 80 + layout.originY, Graphics.TOP | Graphics.RIGHT);
        // mirrored cursor on the right side
        g.drawRegion(Assets.cursor, 0, 0, Assets.cursor.getWidth(), Assets.cursor.getHeight(), 2, layout.originX + 176 - 30 + xAnim, select * 30 + 80 + layout.originY, 0);
        
        ImageRenderer.drawSoftKey(g, Background.primaryColor, (byte) 0, layout.originX, layout.originX + 176, layout.originY + 204);
        ImageRenderer.drawSoftKey(g, Background.primaryColor, (byte) 1, layout.originX, layout.originX + 176, layout.originY + 204);
    }

    /**
     * Same layout as paintMenu for the slot buttons, which start at y 72 and sit 20 px from the
     * frame edges.
     */
    private void paintSlots(Graphics g) {
        g.drawImage(paystoreImage, Config.halfWidth, layout.originY + 10, Graphics.TOP | Graphics.HCENTER);
        for (byte i = 0; i < options.length; i = (byte) (i + 1)) {
            options[i].paint(g, layout.originX, layout.originY);
        }
        BaseCanvas.resetClip(g);
        int xAnim = GameCanvas.tick % 10 < 5 ? 2 : 0;
        g.drawImage(Assets.cursor, 20 + layout.originX - xAnim, secondSelect * 30 + 72 + layout.originY, Graphics.TOP | Graphics.RIGHT);
        // mirrored cursor on the right side
        g.drawRegion(Assets.cursor, 0, 0, Assets.cursor.getWidth(), Assets.cursor.getHeight(), 2, layout.originX + 176 - 20 + xAnim, secondSelect * 30 + 72 + layout.originY, 0);
        
        ImageRenderer.drawSoftKey(g, Background.primaryColor, (byte) 0, layout.originX, layout.originX + 176, layout.originY + 204);
        ImageRenderer.drawSoftKey(g, Background.primaryColor, (byte) 1, layout.originX, layout.originX + 176, layout.originY + 204);
    }
  
    private void paintPay(Graphics g) {
        drawText(g);
        
        ImageRenderer.drawSoftKey(g, Background.primaryColor, (byte) 0, 0, Config.screenWidth, Config.screenHeight);
        ImageRenderer.drawSoftKey(g, Background.primaryColor, (byte) 1, 0, Config.screenWidth, Config.screenHeight);
    }

    private void paintConfirm(Graphics g) {
        drawText(g);
        ImageRenderer.drawSoftKey(g, Background.primaryColor, (byte) 0, 0, Config.screenWidth, Config.screenHeight);
        ImageRenderer.drawSoftKey(g, Background.primaryColor, (byte) 1, 0, Config.screenWidth, Config.screenHeight);
    }

    /**
     * No soft keys are drawn because the sending state ignores all keys.
     */
    private void paintSending(Graphics g) {
        drawText(g);
    }

    /**
     * Only the right soft key is drawn, matching the result pages, which react only to it.
     */
    private void paintTip(Graphics g) {
        drawText(g);
        ImageRenderer.drawSoftKey(g, Background.primaryColor, (byte) 1, 0, Config.screenWidth, Config.screenHeight);
    }

    /**
     * Setting up a new text resets the reveal. With a positive delay the text appears one
     * character per delay period, otherwise it is fully visible at once.
     */
    private void setText(String s, int delay, int lineGap, int charGap, int x, int y, int width, int height, int direction) {
        displayText = s;
        charDelay = delay;
        visibleChars = charDelay > 0 ? 0 : displayText.length();
        lineSpacing = (byte) lineGap;
        charSpacing = (byte) charGap;
        textX = x;
        textY = y;
        textWidth = width;
        textHeight = height;
        switch (direction) {
            // -1 falls back to direction 1. Direction 0 is rows left to right, 1 is columns left
            // to right, 2 is rows right to left and 3 is columns right to left.
            case -1:
                direction = 1;
                break;
        }
        textDirection = (byte) direction;
    }

    /**
     * Left-starting directions begin at x 0, and right-starting ones begin at the box width. Any
     * other direction keeps the cursor where it was.
     */
    private void resetCursor() {
        switch (textDirection) {
            case 0:
            case 1:
                cursorX = 0;
                break;
            case 2:
            case 3:
                cursorX = textWidth;
                break;
            default:
                return;
        }
        cursorY = 0;
    }

    /**
     * The whole visible prefix is drawn again every frame from the cursor reset. '\n' and '$' plus
     * its colour code take characters but draw nothing.
     */
    private void drawText(Graphics g) {
        g.setClip(textX, textY, textWidth, textHeight);
        g.setFont(Fonts.main);
        g.setColor(textColor);
        resetCursor();
        int i = 0;
        int charWidth = 0;
        while (i < visibleChars) {
            char ch = displayText.charAt(i++);
            switch (ch) {
                case '\n':
                    drawChar(true, charWidth, g, ch);
                    // When the reveal stopped right after a newline, it is pushed one character
                    // further, so the new line shows its first character without an empty frame.
                    if (visibleChars <= i) {
                        visibleChars = i + 1;
                    }
                    break;
                case '$':
                    // '$' is followed by a colour code
                    applyColor(g, displayText.charAt(i++));
                    // Same push past a '$' and its colour code, so a colour change never costs a
                    // visible step.
                    if (visibleChars <= i) {
                        visibleChars = i + 1;
                    }
                    break;
                default:
                    charWidth = Fonts.main.charWidth(ch);
                    switch (textDirection) {
                        case 2:
                        case 3:
                            // 24 is Graphics.TOP | Graphics.RIGHT, needed because right-to-left
                            // text places each glyph from its right edge. This value then stays in
                            // effect for later texts.
                            anchor = 24;
                            break;
                    }
                    drawChar(false, charWidth, g, ch);
                    break;
            }
        }
        // One more character is revealed only when the delay has passed since the last step. With
        // a negative delay every frame counts, but the text is already complete.
        if (charDelay < 0 || System.currentTimeMillis() - lastTick > charDelay) {
            visibleChars = visibleChars < displayText.length() ? visibleChars + 1 : visibleChars;
            lastTick = System.currentTimeMillis();
        }
        BaseCanvas.resetClip(g);
    }

    /**
     * Draws one glyph at the cursor and advances it for the current direction. A newline, or a
     * glyph that would cross the box edge, first moves to the next row or column.
     */
    private void drawChar(boolean newline, int width, Graphics g, char c) {
        switch (textDirection) {
            case 0:
                // Wrap check: with a box 204 px wide, cursorX 196 and a 12-px glyph, 208 >= 204,
                // so the glyph goes to x 0 one line lower. A newline only moves the cursor.
                if (newline || cursorX + width >= textWidth) {
                    cursorX = 0;
                    cursorY += Fonts.lineHeight + lineSpacing;
                    if (newline) {
                        return;
                    }
                }
                g.drawChar(c, textX + cursorX, textY + cursorY, anchor);
                cursorX += width + charSpacing;
                return;
            case 1:
                // Vertical modes put one glyph per line height down a column and start a new
                // column, lineHeight + charSpacing wide, when the next glyph would reach the
                // bottom.
                if (newline || cursorY + Fonts.lineHeight >= textHeight) {
                    cursorX += Fonts.lineHeight + charSpacing;
                    cursorY = 0;
                    if (newline) {
                        return;
                    }
                }
                break;
            case 2:
                // Right-to-left rows wrap when the glyph would reach x 0, and restart at the box's
                // right edge.
                if (newline || cursorX - width <= 0) {
                    cursorX = textWidth;
                    cursorY += Fonts.lineHeight + lineSpacing;
                    if (newline) {
                        return;
                    }
                }
                g.drawChar(c, textX + cursorX, textY + cursorY, anchor);
                cursorX -= width + charSpacing;
                return;
            case 3:
                if (newline || cursorY + width >= textHeight) {
                    cursorX -= Fonts.lineHeight + charSpacing;
                    cursorY = 0;
                    if (newline) {
                        return;
                    }
                }
                break;
            default:
                return;
        }
        g.drawChar(c, textX + cursorX, textY + cursorY, anchor);
        cursorY += Fonts.lineHeight + lineSpacing;
    }

    /**
     * The character after a '$' in the text selects the colour through Background.colorFor.
     */
    public static void applyColor(Graphics g, char c) {
        g.setColor(Background.colorFor(c));
    }
// </editor-fold>


// <editor-fold defaultstate="collapsed" desc=" button / page part ">
    public final void pointerPressed(int x, int y) {
    }

    /**
     * Only the button pages animate, so text pages skip the loop.
     */
    public final void update() {
        if (!updateEnabled)
            return;
        switch (this.state) {
            case Menu:
            case PayQQSlot:
                for (int i = 0; i < options.length; ++i) {
                    options[i].update();
                }
                break;
        }
    }
    
    /**
     * Builds the text for a payment page from smsTexts pieces and the counts that loadSmsInfo last
     * stored. A result code other than the three known ones gives an empty string.
     */
    private String getStatusText(int idx) {
        String text = "";
        switch (idx) {
            case Paying:
                text = smsTexts[0] +
                        prices[select] +
                        smsTexts[1] +
                        smsTotal +
                        smsTexts[2] +
                        smsChargePerOnce +
                        smsTexts[3] +
                        smsPast +
                        smsTexts[4] +
                        smsTexts[8];
                break;
            case PayConfirm:
                text = smsTexts[5] +
                        smsCurrent +
                        smsTexts[6] +
                        smsTotal +
                        smsTexts[7];
                break;
            case PayResult:
                switch (this.payResultCode) {
                    case PAYEXIT:
                        return resultMessages[0];
                    case PAYCANCEL:
                        return resultMessages[1];
                    case PAYOK:
                        return resultMessages[2] + resultTexts[select];
                    default:
                        return text;
                }
        }
        return text;
    }
    
    /**
     * Success is applied to the game before the result page is built, so resultTexts[select] is
     * shown only after its reward has been granted.
     */
    public final void setPayResult(int idx) {
        payResultCode = (byte) idx;
        switch (this.payResultCode) {
            case PAYOK:
                paySuccess(select);
                break;
        }
        this.state = PayResult;
        enterState(this.state);
    }

    /**
     * `paras` must hold at least six values. The sixth is the goods' new paid status, and it goes
     * to the chosen slot for the skill goods or to the goods' own entry otherwise.
     */
    public final void loadSmsInfo(int[] paras) {
        smsChargePerOnce = paras[0];
        smsTotal = paras[1];
        smsPast = paras[2];
        smsCurrent = paras[3];
        smsLess = paras[4];
        if (select == Goods_Skill)
            slotPaid[secondSelect] = (byte) paras[5];
        else
            paidStatus[select] = (byte) paras[5];
        Logger.print("sms_ChargePerOnce=" + smsChargePerOnce);
        Logger.print("sms_total=" + smsTotal);
        Logger.print("sms_past=" + smsPast);
        Logger.print("sms_current=" + smsCurrent);
        Logger.print("sms_less=" + smsLess);
        Logger.print("this.selected=" + select + "    paidstatus=" + paidStatus[select]);
    }

    /**
     * Moves from the description or sending page back to the payment page. In any other state it
     * just rebuilds the current page, so counts changed by loadSmsInfo become visible.
     */
    public final void onPayProgress() {
        switch (state) {
            case BuyMenu:
            case PayConfirm:
                state = Paying;
                break;
        }
        enterState(state);
    }

    /**
     * Clears the goods' stored status, then grants its reward.
     */
    private void paySuccess(int goods) {
        paidStatus[goods] = 0;
        switch (goods) {
            case Goods_SilverBonus:
                GameData.addGold(SILVER_BONUS);
                Initializer.addItem(5, 1, 3);
                return;
            case Goods_UpgradeMax:
                for (int i = 0; i < GameData.allMembers.length; i++) {
                    GameData.raiseLevel(i, 5);
                }
                Initializer.addItem(5, 1, 3);
                return;
            case Goods_Skill:
                // The slot is marked bought at once, and skill level 9 makes the next picker entry
                // mark it bought again.
                slotPaid[secondSelect] = -1;
                switch (secondSelect) {
                    case 0:
                        GameData.allMembers[0].skillLevels[6] = 9;
                        return;
                    case 1:
                        GameData.allMembers[1].skillLevels[6] = 9;
                        break;
                }
                return;
            case Goods_FullOpera:
                bonusUnlocked[0] = true;
                Initializer.addItem(5, 5, 3);
                return;
            case Goods_AutoKill:
                UiFlags.unlocked = true;
                break;
        }
    }

    /**
     * Only code 3 is recognised, and it reports the flag set by Goods_FullOpera; any other code
     * returns false.
     */
    public static boolean isBonusUnlocked(int code) {
        switch (code) {
            case PERFORMANCE_REQUIRED_GOLDEN_HEAD:
                return bonusUnlocked[0];
        }
        return false;
    }

    /**
     * Uses `game`, so that public field must be assigned before any key or result can reach this
     * method.
     */
    private void exitMenu() {
        if (select == Goods_AutoKill) {
            select = 0;
            game.setPhase(1);
            return;
        }
        // If the game is in the middle of a transition, ImageRenderer is turned off and the
        // full-screen change is reset before switching.
        if (game.transitioning) {
            ImageRenderer.setEnabled(false);
            game.fullScreenChanged = -1;
        }
        // An out-of-range selection left by setSelection is reset so the next visit starts on a
        // valid button.
        if (select >= options.length)
            select = 0;
        game.setPhase(0);
    }
// </editor-fold>


// <editor-fold defaultstate="collapsed" desc=" record related ">
    private void openRecordStore() {
        try {
            // The store is created if missing. If opening fails, the error is only logged and
            // `recordStore` keeps its previous value.
            this.recordStore = RecordStore.openRecordStore(TheInnOfJustice.getRecordStoreName() + "_pay_qq", true);
        } catch (RecordStoreFullException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        } catch (RecordStoreNotFoundException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        } catch (RecordStoreException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        }
    }
    
    /**
     * Closes the store opened by openRecordStore. Each open is paired with a close, in the
     * constructor and in exit.
     */
    private void closeRecordStore() {
        try {
            this.recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        } catch (RecordStoreException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        }
    }
    
    /**
     * Serialises all purchase flags and overwrites record 1. If serialising fails, `record` stays
     * null and nothing is written.
     */
    private void saveRecord() {
        byte[] record = (byte[]) null;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        try {
            byte b = 0;
            // Layout for 5 goods and 2 slots: bonusUnlocked[0], paidStatus[0], paidStatus[1] to
            // [4], slotPaid[0], slotPaid[1], 8 bytes in all. loadRecord reads the same order.
            while (b < paidStatus.length) {
                if (b < bonusUnlocked.length) {
                    dos.writeByte(bonusUnlocked[b] ? 1 : 0);
                }
                dos.writeByte(paidStatus[b]);
                b = (byte) (b + 1);
            }
            
            byte b2 = 0;
            while (b2 < slotPaid.length) {
                dos.writeByte(slotPaid[b2]);
                b2 = (byte) (b2 + 1);
            }
            dos.flush();
            baos.flush();
            record = baos.toByteArray();
        } catch (IOException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (IOException ex) {
                Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
                ex.printStackTrace();
                Logger.flush();
            }
        }
        if (record == null)
            return;
        
        try {
            // Record 1 always exists after the constructor: loadRecord adds it when missing, and
            // the first record added to a new store gets ID 1.
            this.recordStore.setRecord(1, record, 0, record.length);
        } catch (RecordStoreNotOpenException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        } catch (InvalidRecordIDException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        } catch (RecordStoreFullException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        } catch (RecordStoreException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        }
    }
    
    /**
     * A read shorter than the expected 8 bytes throws EOFException out of here, which the
     * constructor logs, leaving any flags read so far.
     */
    private void loadRecord() throws IOException {
        byte[] record = (byte[]) null;
        // <editor-fold defaultstate="collapsed" desc=" before and error handle ">
        try {
            record = recordStore.getRecord(1);
        } catch (RecordStoreNotOpenException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        } catch (InvalidRecordIDException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
            // A missing record 1 is created as a 1-byte placeholder so later setRecord(1, ...)
            // calls can overwrite it. The defaults stay in memory.
            final byte[] b2 = new byte[1];
            try {
                recordStore.addRecord(b2, 0, b2.length); //加空栈
            } catch (RecordStoreNotOpenException ex2) {
                Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex2);
                ex2.printStackTrace();
                Logger.flush();
            } catch (RecordStoreFullException ex2) {
                Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex2);
                ex2.printStackTrace();
                Logger.flush();
            } catch (RecordStoreException ex2) {
                Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex2);
                ex2.printStackTrace();
                Logger.flush();
            }
            return;
        } catch (RecordStoreException ex) {
            Logger.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        }
// </editor-fold>
        if (record != null) {
            // A 1-byte record is the placeholder, so no flags have been saved yet.
            if (record.length == 1) { //空栈
                return;
            }
            final ByteArrayInputStream bais = new ByteArrayInputStream(record);
            final DataInputStream dis = new DataInputStream(bais);
            byte b = 0;
            // Read back in the order saveRecord writes: the bonus flag is interleaved only before
            // goods 0's status.
            while (b < paidStatus.length) {
                if (b < bonusUnlocked.length) {
                    bonusUnlocked[b] = dis.readByte() != 0;
                }
                paidStatus[b] = dis.readByte();
                b = (byte) (b + 1);
            }
            
            byte b2 = 0;
            while (b2 < slotPaid.length) {
                slotPaid[b2] = dis.readByte();
                b2 = (byte) (b2 + 1);
            }
        }
    }
// </editor-fold>


    //<editor-fold defaultstate="collapsed" desc=" declare: fields ">
    
    private byte state = 0;
    /**
     * Current goods index, and also the highlighted menu row while in Menu.
     */
    private byte select = 0;
    private Button[] options;
    private String menuTitles[] = {
        "\u91d1\u94b1\u5151\u6362",
        "\u8fde\u53475\u7ea7",
        "\u7edd\u4e16\u795e\u529f",
        "\u5168\u5267\u60c5$D\u5f00\u542f",
        "0\u952e\u79d2\u6740"
    };

    private boolean needReset = false;
    private byte secondSelect = 0;
    
    /**
     * Item codes passed to MapLoader.getName for slot 0 and slot 1 labels.
     */
    private byte[] itemCodes = new byte[]{12, 32};
    
    private Layout layout;

    private String skillIntro =
    "$R\u5f97\u795e\u529f\u76f8\u52a9\uff0c\u7a81\u7834\u6b66\u529f\u6781\u9650\uff0c\u5bf9\u654c\u5168\u4f53\u9020\u6210\u56db\u500d\u4f24\u5bb3\uff01\u5373\u523b\u62e5\u6709$b\u4ec5\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002";

    /**
     * Prices per goods code, sent to the payment manager and shown on the payment page.
     */
    private byte[] prices = new byte[]{2, 2, 2, 4, 2};
    private String[] productIds = new String[]{"01", "02", "03", "04", "03"};

    /** 物品描述 */
    private String[] tipContents = new String[]{
        "$R\u611f\u53d7\u6325\u91d1\u5982\u571f\u7684\u5feb\u611f\uff0c\u7acb\u5373\u83b7\u5f97\u5341\u4e07\u4e24\uff01\u9644\u9001\u5927\u8fd8\u4e39\u4e09\u9897\uff01$b\u53ea\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
        "$R\u5feb\u901f\u63d0\u5347\u4eba\u7269\u7b49\u7ea7\uff0c\u5e76\u56de\u590d\u4eba\u7269\u751f\u547d\u548c\u5185\u529b\uff01\u9644\u9001\u5927\u8fd8\u4e39\u4e09\u9897\uff01$b\u53ea\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
        "",
        "$R\u5cb3\u695a\u5929\u80fd\u5426\u987a\u5229\u94f2\u9664\u9752\u9f99\u5e2e\uff1f\u90a3\u4f4d\u795e\u79d8\u5973\u5b50\u80fd\u5426\u518d\u6b21\u51fa\u73b0\uff1f\u5cb3\u695a\u5929\u7684\u795e\u79d8\u8eab\u4e16\u53c8\u548c\u5b8c\u989c\u70c8\u7684\u90aa\u6076\u9634\u8c0b\u6709\u7740\u600e\u6837\u7684\u8054\u7cfb\uff1f\u5f00\u542f\u6240\u6709\u5267\u60c5\uff0c\u5373\u9001\u6b66\u6797\u5723\u836f\u6b66\u795e\u4e39\u4e09\u9897\uff0c\u8fc5\u901f\u63d0\u5347\u73a9\u5bb6\u529f\u529b\uff01$b\u53ea\u9700\u4fe1\u606f\u8d394\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
        "$R\u77ac\u95f4\u79d2\u6740\u654c\u4eba\uff0c\u5feb\u901f\u83b7\u5f97\u7ecf\u9a8c\uff01$b\u53ea\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002"
    };

    /** 支付成功后显示的文字 */
    private String[] resultTexts = new String[]{
        "$b\u4f60\u5df2\u7ecf\u6210\u529f\u5151\u6362\u7eb9\u94f6\u5341\u4e07\u4e24\uff0c\u5e76\u83b7\u5f97\u8865\u54c1\u5927\u793c\u5305\uff01",
        "$b\u4f60\u5df2\u7ecf\u6210\u529f\u63d0\u5347\u5168\u5458\u7b49\u7ea7\u4e94\u7ea7\uff0c\u5916\u5e26\u6ee1\u72b6\u6001\u56de\u590d\uff0c\u5e76\u83b7\u5f97\u8865\u54c1\u5927\u793c\u5305\uff01",
        "$b\u5df2\u4e60\u5f97\u4e00\u4e2a\u7edd\u4e16\u795e\u529f\uff0c\u73b0\u5728\u5df2\u975e\u6cdb\u6cdb\u4e4b\u8f88\uff0c\u5feb\u53bb\u611f\u53d7\u795e\u529f\u7684\u5a01\u529b\u5427\uff01",
        "$b\u4f60\u5df2\u7ecf\u6210\u529f\u8d2d\u4e70\u4e86\u5168\u5267\u60c5\uff01\u6b66\u6797\u5723\u836f\u6b66\u795e\u4e39\u4e5f\u5df2\u88ab\u60a8\u6536\u5165\u56ca\u4e2d\uff01\u7cbe\u5f69\u5267\u60c5\u5373\u5c06\u65e0\u963b\u788d\u5448\u73b0\uff01",
        "$b\u4f60\u5df2\u7ecf\u6210\u529f\u79d2\u6740\u4e86\u6240\u6709\u654c\u4eba\uff01"
    };

    /**
     * Per-goods paid status, set from the payment manager's sixth value and cleared to 0 on
     * success. It is static, so it is shared with the record store through the single instance.
     */
    private static byte[] paidStatus = new byte[5];
    /**
     * Per-slot status for the skill goods. A negative value marks the slot as bought and sends
     * confirm to AlreadyPaid.
     */
    public static byte[] slotPaid = new byte[2];
    public static boolean[] bonusUnlocked = new boolean[1];

    private String[] smsTexts = {
        "\u4fe1\u606f\u8d39", "\u5143,\u5171\u9700\u53d1\u9001", "\u6761\u77ed\u4fe1,",
        "\u5143/\u6761,\u4e0d\u542b\u901a\u4fe1\u8d39.\u5df2\u53d1\u9001", "\u6761",
        "\u6b63\u5728\u53d1\u9001\u7b2c", "\u6761,\u5171", "\u6761,\u8bf7\u7a0d\u5019!",
        ",\u662f\u5426\u5f00\u59cb\u53d1\u9001?"
    };

    /**
     * Payment counts filled in by loadSmsInfo and shown by getStatusText.
     */
    private int smsTotal;
    private int smsPast;
    private int smsCurrent;
    private int smsLess;
    private int smsChargePerOnce;

    private String[] resultMessages = new String[]{
        "\u652f\u4ed8\u5931\u8d25(\u672a\u6210\u529f\u8ba1\u8d39),\u8bf7\u68c0\u67e5\u624b\u673a\u8bbe\u7f6e\u6216\u8054\u7cfb\u5ba2\u670d.",
        "\u652f\u4ed8\u88ab\u53d6\u6d88(\u672a\u6210\u529f\u8ba1\u8d39),\u8bf7\u6ce8\u610f\u4fdd\u5b58!",
        "\u652f\u4ed8\u6210\u529f!\u8bf7\u6ce8\u610f\u4fdd\u5b58\u652f\u4ed8\u7ed3\u679c\u548c\u6e38\u620f\u8fdb\u5ea6!",
        "(\u5df2\u8d2d\u4e70)",
        "\u5df2\u6210\u529f\u8d2d\u4e70,\u65e0\u9700\u91cd\u590d\u652f\u4ed8!"
    };

    /**
     * Last result passed to setPayResult: PAYEXIT, PAYCANCEL or PAYOK.
     */
    private byte payResultCode = -1;
    /**
     * Set when a payment starts and cleared after exit saves the flags.
     */
    private static boolean payPending = false;
    private Image paystoreImage;
    
    private final static byte Menu = 0;
    private final static byte BuyMenu = 1;

    /**
     * Both flags are cleared and set again by enterState around each page rebuild.
     */
    public boolean updateEnabled = true;
    public boolean paintEnabled = true;

    /**
     * Open only between openRecordStore and closeRecordStore.
     */
    public RecordStore recordStore;

    private final static byte PAYEXIT = -1;
    private final static byte PAYCANCEL = 0;
    private final static byte PAYOK = 1;

    // text box
    private String displayText;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    private byte lineSpacing = 0;
    private byte charSpacing = 0;
    /**
     * Number of characters of displayText drawn so far. drawText grows it by one per reveal step
     * and skips past control characters.
     */
    private int visibleChars = 0;
    /**
     * Stays -1 until setText runs, and resetCursor leaves the cursor untouched for that value.
     */
    private byte textDirection = -1;
    private int cursorY = 0;
    private int cursorX = 0;
    /**
     * Anchor 0 is treated as TOP|LEFT by Graphics.drawChar, and drawText changes it to 24 only for
     * right-to-left directions.
     */
    private int anchor = 0;
    private int textColor = Background.primaryColor;
    /**
     * Time of the last reveal step, compared with charDelay in drawText.
     */
    private long lastTick = -1L;
    private int charDelay = -1;

    /**
     * The only code isBonusUnlocked answers for.
     */
    private final static byte PERFORMANCE_REQUIRED_GOLDEN_HEAD = 3;
//</editor-fold>
}
