/*
 * Runs a three-slot save and load menu as a singleton and keeps the slots in one MIDP RecordStore.
 * Key presses move a cursor and change a small state value. paint draws the slots, plus a prompt
 * or status box chosen from that state. update then does the queued record work once dirty is set.
 * In simple mode, choosing a filled slot loads it and then leaves through confirmAction; otherwise
 * choosing a slot writes the current game into it, asking first when the slot is filled, and init
 * must run first so the store is open and record 1 is read.
 */
package unnamed;

import com.molyfun.engine._main.TheInnOfJustice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveManager {
    /**
     * Chooses where confirmAction leaves to: values 2 and 0 are handled, and any other value makes
     * leaving do nothing.
     */
    private static byte menuMode  = (byte)0;
    private Layout layout;
    /**
     * True for the load flow, false for the save flow; it picks both the key handler and the
     * overlay painter.
     */
    private static boolean simpleMode  = true;
    private static SaveManager instance;
    /**
     * Shared by the static helpers; storeOpen is true after openStore succeeds and until
     * closeStore succeeds, and update uses it to reopen the store.
     */
    private static RecordStore store;
    private static boolean storeOpen = false;
    /**
     * 0 browsing slots, 1 prompt (the overwrite question in full mode, load status in simple
     * mode), 2 saving, 3 saved.
     */
    private byte state = (byte)0;
    /**
     * Simple mode only: true when the chosen slot holds data, so state 1 shows the loading text
     * and ignores keys.
     */
    private boolean busy = false;
    /**
     * Marks record work queued for update; in menuMode 0 it also decides whether leaving enters
     * the game or returns to the main menu.
     */
    private boolean dirty = false;
    /**
     * Set by saveSlot when it ends and read by update to show the saved notice.
     */
    private boolean saveDone = false;
    /**
     * Slot index 0 to 2; the slot's data lives in record cursor + 2.
     */
    private byte cursor = (byte)0;
    private int textColor = 0;
    /**
     * Decremented by update while dirty; resetState sets it to 0, and the first decrement gives
     * -1, which already passes the <= 10 test, so the work runs on the first update.
     */
    private byte timer = (byte)0;
    public Calendar calendar;
    private String[] labels;
    /**
     * One text per slot, where the empty marker means no data; these are kept in record 1 and
     * checked by the key handlers before loading or overwriting.
     */
    private String[] slotSummaries;
    
    private SaveManager() {
        // Labels are used by index in the painters; the summaries start as the empty marker until
        // loadSlotList reads record 1.
        labels = new String[] {"上下选择条目", "存储中...", "存储成功", "确定覆盖?", "无可用存档", "空", "读取中..."};
        slotSummaries = new String[] {"空", "空", "空"};
        layout = Layout.getInstance();
        this.calendar = Calendar.getInstance();
        this.calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        new Date();
    }
    
    public static SaveManager getInstance() {
        if (instance == null) {
            instance = new SaveManager();
        }
        return instance;
    }
    
    /**
     * Returns to browsing slot 0 with no pending work; called from a key press after the saved
     * notice and before entering the game.
     */
    private void resetState() {
        timer = (byte)0;
        state = (byte)0;
        cursor = (byte)0;
        busy = false;
        dirty = false;
        saveDone = false;
    }
    
    /**
     * Leaves the store open, so the first save needs no reopen; on a new store loadSlotList also
     * creates the four records.
     */
    public final void init() {
        openStore();
        loadSlotList();
    }
    
    public static void setSimpleMode(boolean simple) {
        simpleMode = simple;
    }
    
    public static void setMenuMode(byte mode) {
        menuMode = mode;
    }
    
    public final void onKeyPressed(int n) {
        if (simpleMode) {
            handleKeySimple(n);
            return;
        }
        handleKeyFull(n);
    }
    
    private void handleKeySimple(int n) {
        switch (state) {
            case 0:
                // Config keys or the fixed codes 116, 98 and 103 move and select; the cursor
                // wraps, e.g. up from 0 gives -1, which becomes 2, and down from 2 gives 3, which
                // becomes 0.
                if (n == Config.upKey || n == 116) {
                    --cursor;
                    cursor = cursor > -1 ? cursor : (byte)2;
                    return;
                }
                if (n == Config.downKey || n == 98) {
                    ++cursor;
                    cursor = cursor < 3 ? cursor : (byte)0;
                    return;
                }
                // A filled slot queues a load (busy and dirty); an empty one only shows the
                // no-save notice in state 1, which the next key dismisses.
                if (n == Config.softLeftKey || n == Config.fireKey || n == 103) {
                    if (!slotSummaries[cursor].equals("空")) {
                        busy = true;
                        dirty = true;
                    } else {
                        busy = false;
                    }
                    state = 1;
                    break;
                }
                if (n == Config.softRightKey) {
                    confirmAction();
                    return;
                }
                break;
            // While busy, keys are ignored until update loads the slot and leaves.
            case 1:
                if (!busy) {
                    state = 0;
                    break;
                }
                break;
        }
    }
    
    private void handleKeyFull(int n) {
        switch (state) {
            case 0:
                if (n == Config.upKey || n == 116) {
                    --cursor;
                    cursor = cursor > -1 ? cursor : (byte)2;
                    return;
                }
                if (n == Config.downKey || n == 98) {
                    ++cursor;
                    cursor = cursor < 3 ? cursor : (byte)0;
                    return;
                }
                // A filled slot goes to the overwrite prompt first; an empty one starts saving at
                // once.
                if (n == Config.softLeftKey || n == Config.fireKey || n == 103) {
                    if (!slotSummaries[cursor].equals("空")) {
                        state = 1;
                        break;
                    }
                    state = 2;
                    dirty = true;
                    break;
                }
                else if (n == Config.softRightKey) {
                    confirmAction();
                    return;
                }
                break;
            // Confirm starts the save; soft right cancels back to browsing.
            case 1:
                if (n == Config.softLeftKey || n == Config.fireKey || n == 103) {
                    state = 2;
                    dirty = true;
                    break;
                }
                if (n == Config.softRightKey) {
                    state = 0;
                    break;
                }
                break;
            // After the saved notice, any key resets the menu to browsing slot 0.
            case 3:
                resetState();
                break;
            // Keys are ignored while the save is pending.
            case 2:
                break;
        }
    }
    
    /**
     * Leaves the menu: mode 2 hands back to CharacterLoader, and mode 0 enters the game when dirty
     * is set, as it is when update calls here after a load, and otherwise returns to the main
     * menu. It reads the singleton, so getInstance must have run.
     */
    private static void confirmAction() {
        switch (menuMode) {
            case 2:
                CharacterLoader.returnFromSaveMenu();
                break;
            case 0:
                if (instance.dirty) {
                    instance.resetState();
                    MainMenuScreen.enterGame();
                    return;
                }
                MainMenuScreen.returnToMenu();
                break;
        }
    }
    
    public final void paint(Graphics graphics) {
        // Draws a 176 by 204 panel at the layout origin with the title, the slots and both soft
        // keys, then the overlay for the current mode and state.
        Background.drawBox(graphics, layout.originX, layout.originY, 176, 204);
        graphics.setFont(Fonts.main);
        graphics.setColor(Background.mainColor);
        graphics.drawString(labels[0], Config.halfWidth, layout.originY + 4, Graphics.HCENTER | Graphics.TOP);
        paintSlots(graphics);
        ImageRenderer.drawSoftKey(graphics, Background.mainColor, (byte)0, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
        ImageRenderer.drawSoftKey(graphics, Background.mainColor, (byte)1, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
        if (simpleMode) {
            paintStatus(graphics);
            return;
        }
        paintPrompt(graphics);
    }
    
    /**
     * Only state 1 draws anything: a red box (0xFF0000) with labels[6] while a load is pending, or
     * labels[4] when the chosen slot was empty.
     */
    private void paintStatus(Graphics graphics) {
        switch (state) {
            case 1:
                if (!busy) {
                    Background.drawBox(graphics, layout.originX + 28, layout.originY + 90, 120, 32);
                    Background.drawLabel(graphics, labels[4], 16711680, layout.originX + 28, layout.originY + 90, 120, 32);
                    return;
                }
                Background.drawBox(graphics, layout.originX + 28, layout.originY + 90, 120, 32);
                Background.drawLabel(graphics, labels[6], 16711680, layout.originX + 28, layout.originY + 90, 120, 32);
                return;
        }
    }
    
    /**
     * State 1 shows labels[3] in a tall box with its own soft keys; states 2 and 3 show labels[1]
     * and labels[2] in the same small box that paintStatus uses.
     */
    private void paintPrompt(Graphics graphics) {
        switch (state) {
            case 1:
                Background.drawBox(graphics, layout.originX + 28, layout.originY + 42, 120, 120);
                Background.drawLabel(graphics, labels[3], Background.mainColor, layout.originX + 28, layout.originY + 42, 120, 98);
                ImageRenderer.drawSoftKey(graphics, Background.mainColor, (byte)0, layout.originX + 28 + 4, layout.originX + 28 + 120 - 4, layout.originY + 42 + 120 - 4);
                ImageRenderer.drawSoftKey(graphics, Background.mainColor, (byte)1, layout.originX + 28 + 4, layout.originX + 28 + 120 - 4, layout.originY + 42 + 120 - 4);
                return;
            case 2:
                Background.drawBox(graphics, layout.originX + 28, layout.originY + 90, 120, 32);
                Background.drawLabel(graphics, labels[1], Background.mainColor, layout.originX + 28, layout.originY + 90, 120, 32);
                return;
            case 3:
                Background.drawBox(graphics, layout.originX + 28, layout.originY + 90, 120, 32);
                Background.drawLabel(graphics, labels[2], Background.mainColor, layout.originX + 28, layout.originY + 90, 120, 32);
            case 0:
                return;
        }
    }
    
    private void paintSlots(Graphics graphics) {
        graphics.setFont(Fonts.main);
        // Slot b sits at originY + 24 + b * 52 and is 48 high, leaving 4 pixels between slots;
        // slot 2 starts at originY + 128.
        for (byte b = 0; b < 3; ++b) {
            if (cursor == b) {
                textColor = Background.selectedColor;
            } else {
                textColor = Background.normalColor;
            }
            if (cursor == b) {
                Background.drawFocusBox(false, graphics, layout.originX + 17, layout.originY + 24 + b * 52, 142, 48);
            } else {
                Background.drawBox(graphics, layout.originX + 17, layout.originY + 24 + b * 52, 142, 48);
            }
            // An empty slot shows labels[5]; a filled one shows its summary wrapped inside the
            // box, inset 4 pixels from the left.
            if (slotSummaries[b].equals("空")) {
                Background.drawLabel(graphics, labels[5], textColor, layout.originX + 17, layout.originY + 24 + b * 52, 142, 48);
            } else {
                TextScroller.drawWrapped(graphics, slotSummaries[b], textColor, layout.originX + 17 + 4, layout.originY + 24 + b * 52, 142, 46);
            }
        }
    }
    
    /**
     * Does nothing until a key handler sets dirty.
     */
    public final void update() {
        if (simpleMode) {
            if (dirty && --timer <= 10) {
                if (!storeOpen) {
                    openStore();
                }
                // Loads record cursor + 2, e.g. slot 1 reads record 3, then closes the store and
                // leaves; dirty is still set, so confirmAction in mode 0 takes the enter-game
                // branch.
                loadSlot(cursor + 2);
                closeStore();
                confirmAction();
                return;
            }
        }
        else {
            if (dirty && --timer <= 10) {
                if (!storeOpen) {
                    openStore();
                }
                // Writes the slot before record 1, because saveSlot updates the summary that
                // saveSlotList stores; clearing dirty stops a second save on the next update.
                saveSlot(cursor + 2);
                saveSlotList();
                closeStore();
                dirty = false;
            }
            if (saveDone) {
                state = 3;
            }
        }
    }
    
    /**
     * Opens the store named by TheInnOfJustice, creating it if needed; on failure it only logs, so
     * store keeps its previous value and storeOpen does not become true.
     */
    private static void openStore() {
        try {
            store = RecordStore.openRecordStore(TheInnOfJustice.getRecordStoreName(), true);
            storeOpen = true;
        }
        catch (RecordStoreFullException ex) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        }
        catch (RecordStoreNotFoundException ex2) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex2);
            ex2.printStackTrace();
            Logger.flush();
        }
        catch (RecordStoreException ex3) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex3);
            ex3.printStackTrace();
            Logger.flush();
        }
    }

    /**
     * On success storeOpen is cleared, so update reopens the store next time; on failure storeOpen
     * is left unchanged.
     */
    private static void closeStore() {
        try {
            store.closeRecordStore();
            storeOpen = false;
        }
        catch (RecordStoreNotOpenException ex) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        }
        catch (RecordStoreException ex2) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex2);
            ex2.printStackTrace();
            Logger.flush();
        }
    }
    
    // Record 1 holds the slot summaries; records 2 to 4 hold the slot data.
    private void loadSlotList() {
        byte[] record = null;
        try {
            record = store.getRecord(1);
        }
        catch (RecordStoreNotOpenException ex) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        }
        catch (InvalidRecordIDException ex2) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex2);
            ex2.printStackTrace();
            Logger.flush();
            // A missing record 1 means a new store: four one-byte records are added, which get IDs
            // 1 to 4 in a new store. Then record 1 is written with the summaries already in
            // memory, and the method returns without reading.
            final byte[] placeholder = new byte[1];
            try {
                Logger.log(store.addRecord(placeholder, 0, placeholder.length));
                Logger.log(store.addRecord(placeholder, 0, placeholder.length));
                Logger.log(store.addRecord(placeholder, 0, placeholder.length));
                Logger.log(store.addRecord(placeholder, 0, placeholder.length));
                saveSlotList();
            }
            catch (RecordStoreNotOpenException ex3) {
                Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex3);
                ex3.printStackTrace();
                Logger.flush();
            }
            catch (RecordStoreFullException ex4) {
                Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex4);
                ex4.printStackTrace();
                Logger.flush();
            }
            catch (RecordStoreException ex5) {
                Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex5);
                ex5.printStackTrace();
                Logger.flush();
            }
            return;
        }
        catch (RecordStoreException ex6) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex6);
            ex6.printStackTrace();
            Logger.flush();
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            // A record shorter than 2 bytes, such as the one-byte placeholder, is skipped and the
            // summaries keep their values; otherwise three UTF strings are read in slot order.
            if (record.length >= 2) {
                for (byte b = 0; b < slotSummaries.length; ++b) {
                    slotSummaries[b] = dataInputStream.readUTF();
                }
            }
        }
        catch (IOException ex7) {
            Logger.log("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex7);
            ex7.printStackTrace();
            Logger.flush();
        }
        finally {
            try {
                byteArrayInputStream.close();
                dataInputStream.close();
            }
            catch (IOException ex8) {
                ex8.printStackTrace();
                Logger.log("IOException    ^^^^    " + ex8);
            }
        }
    }
    
    /**
     * Reads a slot record back through the same four loaders, in the order saveSlot writes them;
     * the order must match because each loader reads on from where the previous one stopped.
     */
    private static void loadSlot(final int recordId) {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            final byte[] record = store.getRecord(recordId);
            byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            CharacterLoader.load(dataInputStream);
            GameData.load(dataInputStream);
            Initializer.load(dataInputStream);
            ExtraSaveData.load(dataInputStream);
        }
        catch (RecordStoreNotOpenException ex) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        }
        catch (InvalidRecordIDException ex2) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex2);
            ex2.printStackTrace();
            Logger.flush();
        }
        catch (RecordStoreException ex3) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex3);
            ex3.printStackTrace();
            Logger.flush();
        }
        catch (IOException ex4) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex4);
            ex4.printStackTrace();
            Logger.flush();
        }
        finally {
            try {
                byteArrayInputStream.close();
                dataInputStream.close();
            }
            catch (IOException ex5) {
                ex5.printStackTrace();
                System.out.println("IOException ^^^^ " + ex5);
            }
        }
    }
    
    /**
     * Writes the three summaries as writeUTF strings into record 1, the format loadSlotList reads;
     * record 1 must already exist, because setRecord does not create records.
     */
    private void saveSlotList() {
        byte[] byteArray = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (byte b = 0; b < slotSummaries.length; ++b) {
                dataOutputStream.writeUTF(slotSummaries[b]);
            }
            dataOutputStream.flush();
            byteArrayOutputStream.flush();
            byteArray = byteArrayOutputStream.toByteArray();
        }
        catch (IOException ex) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        }
        finally {
            try {
                dataOutputStream.close();
                byteArrayOutputStream.close();
            }
            catch (IOException ex2) {
                Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex2);
                ex2.printStackTrace();
                Logger.flush();
            }
        }
        try {
            store.setRecord(1, byteArray, 0, byteArray.length);
        }
        catch (RecordStoreNotOpenException ex4) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex4);
            ex4.printStackTrace();
            Logger.flush();
        }
        catch (RecordStoreFullException ex5) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex5);
            ex5.printStackTrace();
            Logger.flush();
        }
        catch (RecordStoreException ex6) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex6);
            ex6.printStackTrace();
            Logger.flush();
        }
    }

    /**
     * Serialises the game into one byte array, writes it to the given record and records the
     * slot's summary text.
     */
    private void saveSlot(final int recordId) {
        saveDone = false;
        byte[] byteArray = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        String summary = null;
        try {
            // Java evaluates the + operands left to right, so CharacterLoader writes before
            // GameData; their two returned strings joined form the summary shown in the slot list.
            final String text = CharacterLoader.save(dataOutputStream) + GameData.save(dataOutputStream);
            Initializer.save(dataOutputStream);
            ExtraSaveData.save(dataOutputStream);
            dataOutputStream.flush();
            byteArrayOutputStream.flush();
            byteArray = byteArrayOutputStream.toByteArray();
            summary = text;
        }
        catch (IOException ex) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex);
            ex.printStackTrace();
            Logger.flush();
        }
        finally {
            try {
                dataOutputStream.close();
                byteArrayOutputStream.close();
            }
            catch (IOException ex2) {
                Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex2);
                ex2.printStackTrace();
                Logger.flush();
            }
        }
        try {
            store.setRecord(recordId, byteArray, 0, byteArray.length);
            Logger.log(" iam here 9");
            // recordId runs from 2 to 4, so recordId - 2 is the slot index. The summary is set
            // only once the record is written.
            slotSummaries[recordId - 2] = summary;
            Logger.log(" summ=" + slotSummaries[recordId - 2]);
        }
        catch (RecordStoreNotOpenException ex4) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex4);
            ex4.printStackTrace();
            Logger.flush();
        }
        catch (RecordStoreFullException ex5) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex5);
            ex5.printStackTrace();
            Logger.flush();
        }
        catch (RecordStoreException ex6) {
            Logger.log( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + ex6);
            ex6.printStackTrace();
            Logger.flush();
        }
        // Set after the write attempt, whatever its outcome; update turns it into state 3.
        saveDone = true;
    }
}
