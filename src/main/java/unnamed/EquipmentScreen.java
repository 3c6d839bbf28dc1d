/*
 * Runs the in-game menu as one singleton canvas with six tabs held in state, each split into steps
 * by mode: the party sheet, equipment slots, the inventory, a sub-panel handed to
 * MartialTrainingScreen, the quest log and a system menu. keyPressed passes each key to the
 * current tab's handler, which moves the shared cursor fields or changes party, inventory and
 * music state. paint then redraws the same tab from those fields, so each handler and its draw
 * methods must agree on what every mode value means. enter must run before any key or paint,
 * because it fills party with the recruited members and selects tab 0 through enterState; exit and
 * closeMenu release the images and the party array again. Lists show two rows at a time through
 * slot, scrollTop and scrollOffset, and the CharacterLoader message box is painted last and
 * absorbs the next key on the equipment and inventory tabs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏内菜单界面
 * 状态: 0-队伍, 1-装备, 2-物品, 3-子面板, 4-任务, 5-系统菜单
 */
public final class EquipmentScreen extends BaseCanvas {
    /**
     * Singleton holder; getInstance creates it once together with the shared layout and sub-panel,
     * so these three statics are only non-null after the first getInstance call.
     */
    private static EquipmentScreen instance;
    private static Layout layout;
    /**
     * Panel for tab 3; it gets keys and paint calls only while state is 3, and getInstance links
     * it back to this screen through setGameState.
     */
    private static MartialTrainingScreen subPanel;
    
    // ==================== 界面状态 ====================
    private byte state; // 当前页签 0-5
    
    // ==================== 角色选择 ====================
    public PlayerUnit[] party;
    /**
     * Index into party of the member shown or targeted; the left and right handlers wrap it
     * between 0 and party.length - 1, and every reset sets it back to 0.
     */
    public byte partyIndex;
    /**
     * Above 0 each tab uses its own meanings: on the inventory tab 1 is category choice, 2 the
     * item list, 3 the action popup, 4 target or quantity choice and 5 the discard confirmation.
     */
    public byte mode = 0; // 0: 页签切换模式, 其它: 页内操作
    /**
     * Set to 2 by a left or right member switch and back to 0 by keyReleased on tabs 0 to 2, so
     * the switch arrows from drawArrows sit 2 px further out while the key is held.
     */
    public int arrowOffset = 0; // 切换角色时的箭头偏移
    
    // ==================== 列表 ====================
    private byte category = 0; // 物品分类
    /**
     * 0 when the chosen equipment slot is filled and mode 2 offers replace or remove, 1 when it
     * was empty; drawEquipCard picks the popup from this value.
     */
    private byte subMode = 0;  // 子模式
    /**
     * Focused popup button for subMode 0: 0 replace, 1 remove; up and down clamp it to 0..1 rather
     * than wrapping.
     */
    private byte subIndex = 0; // 子索引
    /**
     * Index of the selected list entry, recomputed as scrollTop + scrollOffset after every move;
     * giveSlot, useItem, takeItem and the description loaders all read the entry at this index.
     */
    private int slot;          // 当前选中项
    /**
     * Either 0 or 1, because only two rows are visible; a down press first moves it to 1 and only
     * then does scrollOffset grow.
     */
    private int scrollTop;     // 可见区域内的光标行
    /**
     * Index of the entry in the top row, capped at itemCount - 2 so the second row still shows an
     * entry once the list has scrolled.
     */
    private int scrollOffset;  // 滚动偏移量
    /**
     * Entry count of the list being browsed, fetched when the list opens; it bounds the cursor and
     * sets the scroll-bar step.
     */
    private int itemCount;     // 物品数量
    /**
     * These four hold the before and after numbers that drawEquipCompare caches between paints;
     * drawUsePreview also overwrites statCurrent and statNext on each paint for consumables.
     */
    private int statCurrent;   // 当前属性值
    private int statNext;      // 装备/使用后的属性值
    private int secondCurrent; // 第二项当前属性值
    private int secondNext;    // 第二项装备后的属性值
    /**
     * Track length in pixels, set to 150 whenever a list opens.
     */
    private int scrollTrack;   // 滚动条长度
    /**
     * Thumb length: scrollTrack divided by itemCount / 2, with at least 1 as divisor; 6 entries
     * give 150 / 3 = 50 px.
     */
    private int scrollThumb;   // 滑块长度
    /**
     * Thumb top relative to the list's y; it moves by (scrollTrack - scrollThumb) / (itemCount -
     * 1) per entry and snaps to the track end on the last entry.
     */
    private int thumbOffset;   // 滑块位置
    
    // ==================== 装备分类名称 ====================
    private final String[] categoryNames = {
        "武器", "帽子", "衣服", "鞋", "法宝", "物品"
    };
    
    // ==================== 操作面板 ====================
    private byte dialogChoice = 0; // 0: 装备, 1: 使用
    /**
     * Shared by the inventory popup and the target step: 0 means use or equip, 1 means discard,
     * and in mode 4 it decides whether the member picker or the quantity picker is shown.
     */
    private byte buttonFocus = 0;  // 按钮焦点
    /**
     * Read by position: drawConfirmDialog shows entry 1 for gear or entry 0 for consumables above
     * entry 2, drawActionPanel shows entry 3 and drawCountPanel entry 4.
     */
    private final String[] actionNames = {
        "使用", "装备", "丢弃", "确定丢弃?", "丢弃数量?"
    };
    
    // ==================== 丢弃数量 ====================
    private int quantity = 1;  // 丢弃数量
    /**
     * Upper bound for quantity, taken from the low 16 bits of the packed inventory entry when
     * discard is chosen; left and right wrap quantity between 1 and this value.
     */
    private int maxQuantity = 0; // 最大数量
    
    // ==================== 菜单 ====================
    private byte blink = 0;   // 描述区刷新计数
    /**
     * 0 sound toggle, 1 help, 2 return to main menu; wraps among these three in mode 1.
     */
    private byte systemCursor = 0; // 系统菜单选项
    
    // ==================== 音效开关和回主菜单 ====================
    private String[] menuLabels = {
        "音效开关", "回主菜单", "打开", "关闭", "是否确定", "回主菜单", "帮助"
    };
    /**
     * Either 0 or 10, set from GameCanvas.tick while the sound popup is open so the two arrows
     * move apart and back together.
     */
    private byte bounce = 0; // 箭头动画偏移
    /**
     * Pending sound choice: left and right flip it in the popup, and it is copied into
     * MusicPlayer.musicEnabled only on confirm, so backing out with the right soft key leaves
     * musicEnabled as it was; resetToggle reloads it whenever tab 5 is entered.
     */
    private boolean soundOn = MusicPlayer.musicEnabled; // 音效开关
    
    // ==================== 显示数据 ====================
    public int shownHp;
    /**
     * drawStatBox fills these four display copies on each party-tab paint, each capped at 99999
     * while the member's own values stay unchanged.
     */
    public int shownMaxHp;
    public int shownMp;
    public int shownMaxMp;
    
    // ==================== 属性对比缓存 ====================
    private short cachedKey = -1;
    /**
     * Together with cachedKey, records the member and the category/item key of the last
     * comparison; resetPreview sets the key to -1 so the next drawEquipCompare call recomputes.
     */
    private byte cachedIndex = 0;
    
    /**
     * Private so that getInstance is the only way to build the screen.
     */
    private EquipmentScreen() {}
    
    /**
     * 获取单例实例
     */
    public static EquipmentScreen getInstance() {
        // Lazy creation: layout and sub-panel are fetched in the same branch, and setGameState
        // links the sub-panel to this instance before it is returned.
        if (instance == null) {
            layout = Layout.getInstance();
            instance = new EquipmentScreen();
            subPanel = MartialTrainingScreen.getInstance();
            MartialTrainingScreen.setGameState(instance);
        }
        return instance;
    }
    
    /**
     * 前进到下一个状态
     */
    private void advanceState() {
        // Cycles tabs forward 0, 1, 2, 3, 4, 5 and back to 0; enterState then resets the fields of
        // the tab just reached.
        switch (state) {
        case 0: state = 1; break;
        case 1: state = 2; break;
        case 2: state = 3; break;
        case 3: state = 4; break;
        case 4: state = 5; break;
        case 5: state = 0; break;
        }
        enterState(state);
    }
    
    /**
     * 后退到上一个状态
     */
    private void retreatState() {
        // Mirror of advanceState in which 0 wraps to 5; the new tab is reset the same way.
        switch (state) {
        case 0: state = 5; break;
        case 1: state = 0; break;
        case 2: state = 1; break;
        case 3: state = 2; break;
        case 4: state = 3; break;
        case 5: state = 4; break;
        }
        enterState(state);
    }
    
    @Override
    public final void keyPressed(int keyCode) {
        // The right soft key in tab mode closes the whole menu through closeMenu; the same key is
        // still passed on to the tab's handler below.
        if (keyCode == Config.softRightKey && mode == 0) {
            closeMenu();
        }
        
        switch (state) {
        case 0:
            handleKeyMain(keyCode);
            return;
        case 1:
            handleKeyItems(keyCode);
            return;
        case 2:
            handleKeyOverview(keyCode);
            return;
        case 3:
            switch (mode) {
            case 0:
                // Tab 3 handles its tab mode here with the same left, right and enter keys as the
                // other tabs; once mode is non-zero every key goes to the sub-panel instead.
                if (keyCode == Config.leftKey || keyCode == 102) {
                    retreatState();
                } else if (keyCode == Config.rightKey || keyCode == 104) {
                    advanceState();
                } else if (keyCode == Config.downKey || keyCode == 98 || keyCode == 103
                        || keyCode == Config.fireKey || keyCode == Config.softLeftKey) {
                    // Down, fire, the left soft key or raw codes 98 and 103 hand control to the
                    // sub-panel.
                    mode = 1;
                }
                return;
            default:
                subPanel.handleKey(keyCode);
                return;
            }
        case 4:
            handleKeyDetail(keyCode);
            return;
        case 5:
            handleKeyMenu(keyCode);
            return;
        }
    }
    
    @Override
    public final void keyReleased(int keyCode) {
        // Releasing a key clears the arrow nudge on tabs 0 to 2; on tab 3 the sub-panel's own
        // reset runs, and tabs 4 and 5 ignore releases.
        if (state == 0) {
            resetCursor();
        } else if (state == 1) {
            releaseItemsKey();
        } else if (state == 2) {
            releaseEquipKey();
        } else if (state == 3) {
            MartialTrainingScreen.resetMode();
        }
    }
    
    @Override
    public final void pointerPressed(int x, int y) {
    }
    
    @Override
    public final void paint(Graphics g) {
        // Each paint redraws the 176 × 204 frame at the layout origin, then the tab strip, then
        // the tab body, and the message box last so it lies over everything else.
        Background.drawBox(g, layout.originX, layout.originY, 176, 204);

        // 绘制标题
        this.drawHeader(g);

        // 根据状态绘制主内容
        switch (this.state) {
        case 0:
            this.drawPortrait(g);
            break;
        case 1:
            this.drawItemsView(g);
            break;
        case 2:
            this.drawEquipView(g);
            break;
        case 3:
            subPanel.paintScreen(g);
            break;
        case 4:
            this.drawDetail(g);
            break;
        case 5:
            drawMenuButtons(g);
            break;
        }

        // 绘制提示消息
        CharacterLoader.messages.paint(g);
    }
    
    @Override
    public final void update() {
    }
    
    @Override
    public final void enter() {
        // loadResources forces state to 0, so every opening of the menu starts on the party tab
        // with its picker reset by enterState.
        this.loadResources(0);
        // 进入主状态
        this.enterState(this.state);
    }
    
    @Override
    public final void exit() {
        // 释放图片资源
        Assets.releaseImages();
        // 清空队伍引用
        this.party = null;
    }
    
    /**
     * 加载队伍数据
     */
    public final void loadResources(int unused) {
        // 加载游戏图片
        Assets.loadImages();
        this.state = 0;
        // Sized to the maximum party size and filled in the order of GameData.allMembers; entries
        // past the number of recruited members stay null.
        this.party = new PlayerUnit[GameData.maxPartySize];
        byte partyIdx = 0;
        // 遍历所有角色，将已招募的角色添加到队伍中
        for (byte i = 0; i < GameData.allMembers.length; i++) {
            // Only members flagged in recruited are copied, so partyIndex 0 is the first recruited
            // member in allMembers order.
            if (GameData.recruited[i]) {
                this.party[partyIdx] = GameData.allMembers[i];
                partyIdx++;
            }
        }
    }
    
    /**
     * 进入状态时重置
     */
    private void enterState(byte stateId) {
        // Each tab gets its own reset: the party tab clears the picker, the equipment tab also the
        // list and comparison cache, the inventory tab everything including the discard quantity,
        // tab 3 reloads its book, the quest tab its scroll and the system menu its cursor and
        // pending sound flag.
        switch (stateId) {
        case 0: // 队伍
            resetMode();
            break;
        case 1: // 装备
            resetStats();
            break;
        case 2: // 物品
            resetAllState();
            break;
        case 3:
            subPanel.loadBook();
            break;
        case 4: // 任务
            resetScroll();
            break;
        case 5: // 系统菜单
            resetToggle();
            break;
        }
    }
    
    /**
     * 重置模式状态
     */
    private void resetMode() {
        arrowOffset = 0;
        mode = 0;
        partyIndex = 0;
    }
    
    /**
     * 绘制队伍界面
     */
    private void drawPortrait(Graphics g) {
        // Portrait, the level/HP/MP box and the six-stat panel are drawn in every mode; only soft
        // keys and arrows depend on mode.
        drawCharIcon(g);
        drawStatBox(g, layout.originX + 74, layout.originY + 30, 73);
        drawPartyStats(g, layout.originX + 13, layout.originY + 105, 150, 74);
        // Mode 0 shows both soft-key labels; in mode 1, member picking, the left label is replaced
        // by switch arrows pushed out by arrowOffset.
        switch (this.mode) {
        case 0:
            ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 0, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
            ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 1, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
            break;
        case 1:
            drawArrows(g, layout.originX + 13, layout.originY + 30, this.arrowOffset);
            ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 1, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
            break;
        }
        GameData.drawGold(g, layout.originX + 176 - 57, layout.originY + 204 - 6);
    }
    
    /**
     * 处理队伍界面按键
     */
    private void handleKeyMain(int keyCode) {
        // Mode 0 moves between tabs or enters member picking; mode 1 only cycles members, since
        // this tab has nothing else to select.
        switch (mode) {
        case 0:
            if (keyCode == Config.leftKey || keyCode == 102) {
                retreatState();
            } else if (keyCode == Config.rightKey || keyCode == 104) {
                advanceState();
            } else if (keyCode == Config.downKey || keyCode == 98 || keyCode == 103
                    || keyCode == Config.fireKey || keyCode == Config.softLeftKey) {
                mode = 1;
            }
            break;
        case 1:
            if (keyCode == Config.leftKey || keyCode == 102) {
                // The member index wraps from the first to the last array entry and back. An
                // arrowOffset of 2 pushes the switch arrows outward until the key is released.
                partyIndex = --partyIndex > -1 ? partyIndex : (byte) (party.length - 1);
                arrowOffset = 2;
            } else if (keyCode == Config.rightKey || keyCode == 104) {
                partyIndex = ++partyIndex < party.length ? partyIndex : (byte) 0;
                arrowOffset = 2;
            } else if (keyCode != Config.downKey && keyCode != 98 && keyCode != Config.upKey
                    && keyCode != 116 && keyCode != Config.softLeftKey && keyCode != Config.fireKey
                    && keyCode != 103 && keyCode == Config.softRightKey) {
                mode = 0;
            }
            break;
        }
    }

    private void resetCursor() {
        arrowOffset = 0;
    }

    private void resetStats() {
        // Full reset for the equipment tab: member, category, list cursor, popup and comparison
        // cache all start over.
        arrowOffset = 0;
        mode = 0;
        partyIndex = 0;
        slot = 0;
        scrollTop = 0;
        scrollOffset = 0;
        itemCount = 0;
        category = 0;
        subMode = 0;
        subIndex = 0;
        resetPreview();
    }

    /**
     * 绘制装备界面
     */
    private void drawItemsView(Graphics g) {
        // The card holds the whole body of the tab; only the two soft-key labels are added here.
        drawEquipCard(g);
        ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 0, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
        ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 1, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
    }

    /**
     * 处理装备界面按键
     */
    private void handleKeyItems(int keyCode) {
        // While a message is showing, a key only hides it, so one press acknowledges a notice such
        // as an empty list before navigation resumes.
        if (CharacterLoader.messages.visible) {
            CharacterLoader.messages.setVisible(false);
            return;
        }
        switch (mode) {
        case 0:
            if (keyCode == Config.leftKey || keyCode == 102) {
                retreatState();
            } else if (keyCode == Config.rightKey || keyCode == 104) {
                advanceState();
            } else if (keyCode == Config.fireKey || keyCode == 103 || keyCode == Config.downKey
                    || keyCode == 98 || keyCode == Config.softLeftKey) {
                mode = 1;
            }
            return;
        case 1:
            if (keyCode == Config.leftKey || keyCode == 102) {
                partyIndex = --partyIndex > -1 ? partyIndex : (byte) (party.length - 1);
                resetEquipCursor();
                arrowOffset = 2;
            } else if (keyCode == Config.rightKey || keyCode == 104) {
                partyIndex = ++partyIndex < party.length ? partyIndex : (byte) 0;
                resetEquipCursor();
                arrowOffset = 2;
            } else if (keyCode == Config.upKey || keyCode == 116) {
                // Category wraps over the five equipment slots 0..4; the inventory tab also
                // reaches 5, the consumable category.
                category = --category < 0 ? (byte) 4 : category;
            } else if (keyCode == Config.downKey || keyCode == 98) {
                category = ++category > 4 ? (byte) 0 : category;
            } else if (keyCode == Config.fireKey || keyCode == 103 || keyCode == Config.softLeftKey) {
                // A negative id marks an empty slot: empty slots skip the replace/remove popup and
                // open the candidate list for this category directly, filled slots open the popup
                // in mode 2.
                if (party[partyIndex].itemIds[category] < 0) {
                    // 该部位未装备：直接打开可用装备列表
                    subMode = 1;
                    // With no candidates mode stays 1 and the message appears; the next key only
                    // hides it.
                    if (Initializer.itemsOf(category).size() == 0) {
                        CharacterLoader.messages.show("  无可用装备  ");
                        CharacterLoader.messages.setVisible(true);
                        mode = 1;
                        return;
                    }
                    mode = 3;
                    itemCount = Initializer.itemsOf(category).size();
                    // Half the entry count is used as the page count, at least 1: 5 entries give 2
                    // pages and a 75 px thumb on the 150 px track.
                    int rows = itemCount / 2 > 0 ? itemCount / 2 : 1;
                    scrollTrack = 150;
                    scrollThumb = scrollTrack / rows;
                    thumbOffset = 0;
                    scrollTop = 0;
                    scrollOffset = 0;
                    slot = 0;
                    return;
                }
                mode = 2;
                subMode = 0;
            } else if (keyCode == Config.softRightKey) {
                mode = 0;
            }
            return;
        case 2:
            if (keyCode == Config.upKey || keyCode == 116) {
                // Both popup buttons exist only while subMode is 0; the index is clamped, not
                // wrapped.
                if (subMode == 0 && subIndex > 0) {
                    subIndex--;
                }
            } else if (keyCode == Config.downKey || keyCode == 98) {
                if (subMode == 0 && subIndex < 1) {
                    subIndex++;
                }
            } else if (keyCode == Config.fireKey || keyCode == 103 || keyCode == Config.softLeftKey) {
                if (subMode == 0) {
                    switch (subIndex) {
                    case 0: // 替换
                        if (Initializer.itemsOf(category).size() == 0) {
                            CharacterLoader.messages.show("  无可用装备  ");
                            CharacterLoader.messages.setVisible(true);
                            mode = 1;
                            return;
                        }
                        mode = 3;
                        itemCount = Initializer.itemsOf(category).size();
                        int rows = itemCount / 2 > 0 ? itemCount / 2 : 1;
                        scrollTrack = 150;
                        scrollThumb = scrollTrack / rows;
                        thumbOffset = 0;
                        scrollTop = 0;
                        scrollOffset = 0;
                        slot = 0;
                        return;
                    case 1: // 卸下
                        // Removing puts the item back into its category's inventory before both
                        // the current and the original id are cleared; the member is then
                        // re-levelled at the same level, as giveSlot does after equipping, and
                        // resetPreview drops the comparison that no longer matches.
                        Initializer.addItem(category, party[partyIndex].itemIds[category], 1);
                        party[partyIndex].itemIds[category] = -1;
                        party[partyIndex].originalIds[category] = -1;
                        party[partyIndex].setLevel(party[partyIndex].level);
                        resetPreview();
                        CharacterLoader.messages.show("  卸载成功  ");
                        CharacterLoader.messages.setVisible(true);
                        mode = 1;
                        subIndex = 0;
                        return;
                    }
                }
            } else if (keyCode == Config.softRightKey) {
                mode = 1;
            }
            return;
        case 3:
            if (keyCode == Config.upKey || keyCode == 116) {
                // Up first moves the cursor from the second row to the first and only then scrolls
                // the list back, so the selected row stays visible.
                if (scrollTop > 0) {
                    scrollTop--;
                } else if (scrollOffset > 0) {
                    scrollOffset--;
                }
                slot = scrollTop + scrollOffset;
                // Slot 0 pins the thumb to the top and also avoids dividing by itemCount - 1 for a
                // one-entry list. Example: 5 entries and a 75 px thumb give a step of (150 - 75) /
                // 4 = 18, so slot 2 puts the thumb at 36.
                thumbOffset = slot == 0 ? 0 : (scrollTrack - scrollThumb) / (itemCount - 1) * slot;
            } else if (keyCode == Config.downKey || keyCode == 98) {
                // Down moves to the second row only if a second entry exists, then scrolls until
                // the second row shows the last entry; with 5 entries scrollOffset stops at 3.
                if (scrollTop < 1) {
                    if (scrollTop < itemCount - 1) {
                        scrollTop++;
                    }
                } else if (scrollOffset < itemCount - 2) {
                    scrollOffset++;
                }
                slot = scrollTop + scrollOffset;
                // The last entry snaps the thumb to the track end because the integer step falls
                // short: with 5 entries 18 × 4 = 72, while the end is 75. A one-entry list also
                // takes this branch, so no division by zero happens.
                thumbOffset = slot == itemCount - 1 ? scrollTrack - scrollThumb
                        : (scrollTrack - scrollThumb) / (itemCount - 1) * slot;
            } else if (keyCode == Config.fireKey || keyCode == 103 || keyCode == Config.softLeftKey) {
                // Equips the selected candidate on the current member; giveSlot shows the outcome
                // and, on success, returns to mode 1.
                giveSlot(category, slot);
            } else if (keyCode == Config.softRightKey) {
                mode = 1;
            }
            return;
        }
    }

    private void releaseItemsKey() {
        arrowOffset = 0;
    }

    private void resetEquipCursor() {
        // Used when the member changes or an item was equipped: list cursor, popup and comparison
        // cache start over and the slot cursor returns to slot 0.
        slot = 0;
        scrollTop = 0;
        scrollOffset = 0;
        itemCount = 0;
        subIndex = 0;
        subMode = 0;
        category = 0;
        resetPreview();
    }

    private void resetAllState() {
        // Inventory tab reset; quantity starts at 1 and maxQuantity at 0 until a discard is
        // chosen.
        arrowOffset = 0;
        mode = 0;
        partyIndex = 0;
        category = 0;
        dialogChoice = 0;
        buttonFocus = 0;
        slot = 0;
        scrollTop = 0;
        scrollOffset = 0;
        itemCount = 0;
        quantity = 1;
        maxQuantity = 0;
        resetPreview();
    }

    private void resetPosition() {
        // Backing out of a list only rewinds the cursor and target member; category and itemCount
        // keep their values.
        slot = 0;
        scrollTop = 0;
        scrollOffset = 0;
        partyIndex = 0;
    }

    /**
     * 回到列表顶部并刷新物品描述
     */
    private void refreshDescription() {
        // Rewinds to the first entry and reloads its description, category 5 from ItemTable into
        // the detail box and other categories from EquipmentTable into the bottom marquee, both
        // keyed by the high 16 bits of the packed entry. itemCount is read last, because this runs
        // after uses and discards.
        buttonFocus = 0;
        slot = 0;
        scrollTop = 0;
        scrollOffset = 0;
        partyIndex = 0;
        switch (category) {
        case 5:
            TextScroller.setText(ItemTable.getDescription(Initializer.packedAt(category, slot) >>> 16), 0xFFFFFF,
                    layout.originX + 42 + 8, layout.originY + 90 + 6, 112, 82, 4);
            break;
        default:
            TextScroller.setMarquee(EquipmentTable.getDescription(Initializer.packedAt(category, slot) >>> 16), 0xFFFFFF,
                    layout.originX + 4, layout.originY + 204 - 36, 168, 32);
            break;
        }
        itemCount = Initializer.itemsOf(category).size();
    }

    private void resetChoice() {
        buttonFocus = 0;
        partyIndex = 0;
        resetPreview();
    }

    private void resetAndRefresh() {
        // The discard quantity returns to 1 before the list is rewound.
        quantity = 1;
        refreshDescription();
    }

    /**
     * 绘制物品界面
     */
    private void drawEquipView(Graphics g) {
        // Mode 0 shows placeholder rows and plain icons, mode 1 adds the focused category name,
        // and modes 2 to 5 draw the item list with the action popup, target view or discard
        // confirmation over it; mode 5 draws its own soft keys inside its box, so the frame's left
        // label is left out there.
        switch (mode) {
        case 0:
            drawEmptyRows(g, layout.originX + 42, layout.originY + 30, 120, 26, 6);
            drawDetailPanel(g, layout.originX + 42, layout.originY + 90, 120, 90);
            drawSlotIcons(g, layout.originX + 13, layout.originY + 30, 20, 3);
            ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 0, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
            break;
        case 1:
            drawEmptyRows(g, layout.originX + 42, layout.originY + 30, 120, 26, 6);
            drawDetailPanel(g, layout.originX + 42, layout.originY + 90, 120, 90);
            drawSelectableSlots(g, layout.originX + 13, layout.originY + 30, 20, 20, 3);
            ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 0, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
            break;
        case 2:
            drawUsePanel(g);
            ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 0, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
            break;
        case 3:
            drawUsePanel(g);
            drawConfirmDialog(g);
            ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 0, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
            break;
        case 4:
            drawTargetView(g);
            ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 0, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
            break;
        case 5:
            drawActionPanel(g, layout.originX + 38, layout.originY + 56, 100, 91);
            break;
        default:
            return;
        }
        ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 1, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
    }

    /**
     * 处理物品界面按键
     */
    private void handleKeyOverview(int keyCode) {
        // Same message handling as the equipment tab: a visible message consumes the key.
        if (CharacterLoader.messages.visible) {
            CharacterLoader.messages.setVisible(false);
            return;
        }
        switch (mode) {
        case 0:
            if (keyCode == Config.leftKey || keyCode == 102) {
                retreatState();
            } else if (keyCode == Config.rightKey || keyCode == 104) {
                advanceState();
            } else if (keyCode == Config.downKey || keyCode == 98 || keyCode == 103
                    || keyCode == Config.fireKey || keyCode == Config.softLeftKey) {
                mode = 1;
            }
            break;
        case 1:
            if (keyCode == Config.upKey || keyCode == 116) {
                // Six categories here: 0..4 equipment plus 5 for consumables, wrapping at both
                // ends.
                category = --category < 0 ? (byte) 5 : category;
            } else if (keyCode == Config.downKey || keyCode == 98) {
                category = ++category > 5 ? (byte) 0 : category;
            } else if (keyCode == 103 || keyCode == Config.fireKey || keyCode == Config.softLeftKey) {
                // Empty categories are refused with a message and mode stays 1.
                if (Initializer.itemsOf(category).size() == 0) {
                    CharacterLoader.messages.show(" 无当前种类物品 ");
                    CharacterLoader.messages.setVisible(true);
                    return;
                }
                // Opening a list sets up the scroll bar as on the equipment tab and resets blink
                // to 0, so the marquee waits again before it appears.
                itemCount = Initializer.itemsOf(category).size();
                int count = itemCount / 2 > 0 ? itemCount / 2 : 1;
                scrollTrack = 150;
                scrollThumb = scrollTrack / count;
                thumbOffset = 0;
                scrollTop = 0;
                scrollOffset = 0;
                slot = 0;
                blink = 0;
                mode = 2;
                // The description source follows the category: consumables use a paged text box in
                // the detail panel, equipment a marquee that drawItemList draws into the bottom
                // strip.
                switch (category) {
                case 5:
                    TextScroller.setText(ItemTable.getDescription(Initializer.packedAt(category, slot) >>> 16), 0xFFFFFF,
                            layout.originX + 42 + 8, layout.originY + 90 + 6, 112, 80, 4);
                    return;
                default:
                    TextScroller.setMarquee(EquipmentTable.getDescription(Initializer.packedAt(category, slot) >>> 16), 0xFFFFFF,
                            layout.originX + 4, layout.originY + 204 - 36, 168, 32);
                    return;
                }
            } else if (keyCode == Config.softRightKey) {
                mode = 0;
            }
            break;
        case 2:
            // Up and down follow the equipment list's cursor rules but also reload the new entry's
            // description and restart the marquee delay.
            if (keyCode == Config.upKey || keyCode == 116) {
                if (scrollTop > 0) {
                    scrollTop--;
                } else if (scrollOffset > 0) {
                    scrollOffset--;
                }
                slot = scrollTop + scrollOffset;
                // 滚动条
                thumbOffset = slot == 0 ? 0 : (scrollTrack - scrollThumb) / (itemCount - 1) * slot;
                blink = 0;
                switch (category) {
                case 5:
                    TextScroller.setText(ItemTable.getDescription(Initializer.packedAt(category, slot) >>> 16), 0xFFFFFF,
                            layout.originX + 42 + 8, layout.originY + 90 + 6, 112, 82, 4);
                    return;
                default:
                    TextScroller.setMarquee(EquipmentTable.getDescription(Initializer.packedAt(category, slot) >>> 16), 0xFFFFFF,
                            layout.originX + 4, layout.originY + 204 - 36, 168, 32);
                    return;
                }
            } else if (keyCode == Config.downKey || keyCode == 98) {
                // 光标先移到第二行，之后滚动列表
                if (scrollTop < 1) {
                    if (scrollTop < itemCount - 1) {
                        scrollTop++;
                    }
                } else if (scrollOffset < itemCount - 2) {
                    scrollOffset++;
                }
                slot = scrollTop + scrollOffset;
                // 滚动条
                thumbOffset = slot == (itemCount - 1) ? (scrollTrack - scrollThumb)
                        : (scrollTrack - scrollThumb) / (itemCount - 1) * slot;
                blink = 0;
                switch (category) {
                case 5:
                    TextScroller.setText(ItemTable.getDescription(Initializer.packedAt(category, slot) >>> 16), 0xFFFFFF,
                            layout.originX + 42 + 8, layout.originY + 90 + 6, 112, 82, 4);
                    return;
                default:
                    TextScroller.setMarquee(EquipmentTable.getDescription(Initializer.packedAt(category, slot) >>> 16), 0xFFFFFF,
                            layout.originX + 4, layout.originY + 204 - 36, 168, 32);
                    return;
                }
            } else if (keyCode == 103 || keyCode == Config.fireKey || keyCode == Config.softLeftKey) {
                // dialogChoice only changes the first button's caption: 0 shows the equip label
                // for gear, 1 the use label for consumables.
                mode = 3;
                switch (category) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    dialogChoice = 0;
                    return;
                case 5:
                    dialogChoice = 1;
                    break;
                }
            } else if (keyCode == Config.softRightKey) {
                mode = 1;
                resetPosition();
            }
            break;
        case 3:
            if (keyCode == Config.upKey || keyCode == 116) {
                if (buttonFocus > 0) {
                    buttonFocus--;
                }
            } else if (keyCode == Config.downKey || keyCode == 98) {
                if (buttonFocus < 1) {
                    buttonFocus++;
                }
            } else if (keyCode == Config.fireKey || keyCode == 103 || keyCode == Config.softLeftKey) {
                switch (buttonFocus) {
                case 0:
                    // Consumables whose ItemTable category is below 1 can be neither used nor
                    // discarded; the message is shown and mode returns to the list.
                    if (category == 5 && ItemTable.getCategory(Initializer.packedAt(category, slot) >>> 16) < 1) {
                        CharacterLoader.messages.show(" 特殊物品不能使用 ");
                        CharacterLoader.messages.setVisible(true);
                        mode = 2;
                        return;
                    }
                    mode = 4;
                    return;
                case 1:
                    if (category == 5 && ItemTable.getCategory(Initializer.packedAt(category, slot) >>> 16) < 1) {
                        CharacterLoader.messages.show(" 特殊物品不能丢弃 ");
                        CharacterLoader.messages.setVisible(true);
                        mode = 2;
                        return;
                    }
                    mode = 4;
                    quantity = 1;
                    // The low 16 bits of the packed entry hold the stack size, so a stack of 3
                    // allows quantities 1 to 3.
                    maxQuantity = Initializer.packedAt(category, slot) & 0xFFFF;
                    break;
                }
            } else if (keyCode == Config.softRightKey) {
                mode = 2;
                refreshDescription();
            }
            break;
        case 4:
            // The buttonFocus chosen in mode 3 still picks the step: 0 chooses the member to use
            // or equip on, 1 chooses the discard quantity.
            switch (buttonFocus) {
            case 0:
                if (keyCode == Config.leftKey || keyCode == 102) {
                    partyIndex = --partyIndex > -1 ? partyIndex : (byte) (party.length - 1);
                    arrowOffset = 2;
                } else if (keyCode == Config.rightKey || keyCode == 104) {
                    partyIndex = ++partyIndex < party.length ? partyIndex : (byte) 0;
                    arrowOffset = 2;
                } else if (keyCode == Config.fireKey || keyCode == 103 || keyCode == Config.softLeftKey) {
                    // Consumables go through useItem; gear goes through giveSlot, which on success
                    // sets mode 1, on this tab the category column.
                    switch (category) {
                    case 5:
                        useItem(slot);
                        return;
                    default:
                        giveSlot(category, slot);
                        return;
                    }
                } else if (keyCode == Config.softRightKey) {
                    mode = 2;
                    resetChoice();
                }
                break;
            case 1:
                if (keyCode == Config.leftKey || keyCode == 102) {
                    // Quantity wraps: with maxQuantity 3, left from 1 gives 3 and right from 3
                    // gives 1.
                    quantity = (quantity > 1) ? (quantity - 1) : maxQuantity;
                } else if (keyCode == Config.rightKey || keyCode == 104) {
                    quantity = (quantity < maxQuantity) ? (quantity + 1) : 1;
                } else if (keyCode == Config.fireKey || keyCode == 103 || keyCode == Config.softLeftKey) {
                    mode = 5;
                } else if (keyCode == Config.softRightKey) {
                    mode = 2;
                    resetChoice();
                }
                break;
            }
            break;
        case 5:
            if (keyCode == Config.fireKey || keyCode == 103 || keyCode == Config.softLeftKey) {
                // Removes quantity pieces from the entry at slot; confirm and the right soft key
                // both fall through to return to mode 2 with the list rewound, while other keys
                // are ignored.
                Initializer.takeItem(category, slot, quantity);
                CharacterLoader.messages.show("丢弃成功");
                CharacterLoader.messages.setVisible(true);
            } else if (keyCode != Config.softRightKey) {
                break;
            }
            mode = 2;
            resetAndRefresh();
            break;
        }
    }
    
    private void releaseEquipKey() {
        arrowOffset = 0;
    }

    /**
     * 重置滚动状态
     */
    private void resetScroll() {
        // Quest tab reset; itemCount is read again from Initializer.quests() when the list is
        // entered.
        mode = 0;
        scrollTop = 0;
        scrollOffset = 0;
        slot = 0;
        itemCount = 0;
    }
    
    /**
     * 绘制任务界面
     */
    private void drawDetail(Graphics g) {
        // 描述区域背景
        Background.drawBox(g, layout.originX + 13, layout.originY + 94, 150, 90);
        // The description box is drawn in both modes but only filled in mode 1 through
        // TextScroller; the right soft-key label is drawn for both.
        switch (mode) {
        case 0:
            drawListRows(g, layout.originX + 13, layout.originY + 30, 150, 26, 6, false);
            ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 0, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
            break;
        case 1:
            drawListRows(g, layout.originX + 13, layout.originY + 30, 150, 26, 6, true);
            TextScroller.paintText(g);
            break;
        default:
            return;
        }
        ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 1, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);
    }
    
    /**
     * 处理任务界面按键
     */
    private void handleKeyDetail(int keyCode) {
        switch (mode) {
        case 0:
            if (keyCode == Config.leftKey || keyCode == 102) {
                retreatState();
            } else if (keyCode == Config.rightKey || keyCode == 104) {
                advanceState();
            } else if (keyCode == Config.downKey || keyCode == 98 || keyCode == Config.fireKey
                    || keyCode == 103 || keyCode == Config.softLeftKey) {
                // The list is entered only when at least one quest exists; otherwise mode stays 0.
                itemCount = Initializer.quests().size();
                int rows = (itemCount / 2 > 0) ? (itemCount / 2) : 1;
                scrollTrack = 150;
                scrollThumb = scrollTrack / rows;
                thumbOffset = 0;
                scrollTop = 0;
                scrollOffset = 0;
                slot = 0;
                if (itemCount > 0) {
                    mode = 1;
                    // Text holds the quest title, description, related items and reward, laid out
                    // 3 px inside the 150 × 90 description box.
                    TextScroller.setText(
                        new StringBuffer().append(QuestInfo.title(Initializer.questAt(slot))).append(":\n")
                            .append(QuestInfo.description(Initializer.questAt(slot)))
                            .append("\n相关道具:")
                            .append(QuestInfo.relatedItems(Initializer.questAt(slot)))
                            .append("\n任务奖励:")
                            .append(QuestInfo.reward(Initializer.questAt(slot))).toString(),
                        Background.textColor,
                        layout.originX + 13 + 3, layout.originY + 94 + 3, 150 - 6, 90 - 6, 2);
                }
            }
            break;
        case 1:
            // Same two-row cursor and thumb rules as the item lists; each move rebuilds the
            // description for the new slot.
            if (keyCode == Config.upKey || keyCode == 116) {
                if (scrollTop > 0) {
                    scrollTop--;
                } else if (scrollOffset > 0) {
                    scrollOffset--;
                }
                slot = scrollTop + scrollOffset;
                // 更新滚动条
                thumbOffset = slot == 0 ? 0 : (scrollTrack - scrollThumb) / (itemCount - 1) * slot;
                // 更新描述文本
                TextScroller.setText(
                    new StringBuffer().append(QuestInfo.title(Initializer.questAt(slot))).append(":\n")
                        .append(QuestInfo.description(Initializer.questAt(slot)))
                        .append("\n相关道具:")
                        .append(QuestInfo.relatedItems(Initializer.questAt(slot)))
                        .append("\n任务奖励:")
                        .append(QuestInfo.reward(Initializer.questAt(slot))).toString(),
                    Background.textColor,
                    layout.originX + 13 + 3, layout.originY + 94 + 3, 150 - 6, 90 - 6, 2);
            } else if (keyCode == Config.downKey || keyCode == 98) {
                if (scrollTop < 1) {
                    if (scrollTop < itemCount - 1) {
                        scrollTop++;
                    }
                } else if (scrollOffset < itemCount - 2) {
                    scrollOffset++;
                }
                slot = scrollTop + scrollOffset;
                // 更新滚动条
                thumbOffset = (slot == (itemCount - 1)) ? (scrollTrack - scrollThumb)
                    : (scrollTrack - scrollThumb) / (itemCount - 1) * slot;
                // 更新描述文本
                TextScroller.setText(
                    new StringBuffer().append(QuestInfo.title(Initializer.questAt(slot))).append(":\n")
                        .append(QuestInfo.description(Initializer.questAt(slot)))
                        .append("\n相关道具:")
                        .append(QuestInfo.relatedItems(Initializer.questAt(slot)))
                        .append("\n任务奖励:")
                        .append(QuestInfo.reward(Initializer.questAt(slot))).toString(),
                    Background.textColor,
                    layout.originX + 13 + 3, layout.originY + 94 + 3, 150 - 6, 90 - 6, 2);
            } else if (keyCode != Config.fireKey && keyCode != 103 && keyCode != Config.softLeftKey
                    && keyCode == Config.softRightKey) {
                // As in handleKeyMain, only the right soft key gets past this chain and returns to
                // tab mode.
                mode = 0;
            }
            break;
        }
    }
    
    /**
     * 重置系统菜单状态
     */
    private void resetToggle() {
        // soundOn is read again from MusicPlayer, so a toggle left unconfirmed on an earlier visit
        // is dropped.
        mode = 0;
        systemCursor = 0;
        bounce = 0;
        soundOn = MusicPlayer.musicEnabled;
    }
    
    /**
     * 绘制系统菜单
     */
    private void drawMenuButtons(Graphics g) {
        ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 1, layout.originX + 4, layout.originX + 176 - 4, layout.originY + 204 - 4);

        // 确定文本颜色
        boolean box1Selected = false;
        boolean box2Selected = false;
        boolean box3Selected = false;
        int color1 = Background.textColor;
        int color2 = Background.textColor;
        int color3 = Background.textColor;

        // Highlighting applies in modes 1 and 2; in tab mode all three buttons are drawn plain.
        if (mode > 0) {
            switch (systemCursor) {
            case 0:
                color1 = Background.highlightColor;
                box1Selected = true;
                break;
            case 1:
                color2 = Background.highlightColor;
                box2Selected = true;
                break;
            case 2:
                color3 = Background.highlightColor;
                box3Selected = true;
                break;
            }
        }

        // 音效开关
        if (box1Selected) {
            Background.drawFocusBox(false, g, layout.originX + 28, layout.originY + 30, 120, 40);
        } else {
            Background.drawBox(g, layout.originX + 28, layout.originY + 30, 120, 40);
        }

        // 帮助
        if (box2Selected) {
            Background.drawFocusBox(false, g, layout.originX + 28, layout.originY + 30 + 40 + 10, 120, 40);
        } else {
            Background.drawBox(g, layout.originX + 28, layout.originY + 30 + 40 + 10, 120, 40);
        }

        // 回主菜单
        if (box3Selected) {
            Background.drawFocusBox(false, g, layout.originX + 28, layout.originY + 30 + 100, 120, 40);
        } else {
            Background.drawBox(g, layout.originX + 28, layout.originY + 30 + 100, 120, 40);
        }

        // 绘制文本
        Background.drawLabel(g, menuLabels[0], color1, layout.originX + 28, layout.originY + 30, 120, 40);
        Background.drawLabel(g, menuLabels[6], color2, layout.originX + 28, layout.originY + 30 + 40 + 10, 120, 40);
        Background.drawLabel(g, menuLabels[1], color3, layout.originX + 28, layout.originY + 30 + 100, 120, 40);

        // 根据模式绘制弹窗
        switch (mode) {
        // Mode 1 needs only the buttons; mode 2 adds the popup for the chosen button, and help is
        // drawn by MainMenuScreen and returns before the popup soft keys are added.
        case 1:
            return;
        case 2:
            switch (systemCursor) {
            case 0: {
                // 音效开关弹窗
                Background.drawBox(g, layout.originX + 28, layout.originY + 42, 120, 120);
                Background.drawLabel(g, menuLabels[0], Background.frameId, layout.originX + 28, layout.originY + 42, 120, 40);

                // The arrows sit 10 px further apart for tick values 5 to 9 of each 10 and close
                // again for 0 to 4.
                if (GameCanvas.tick % 10 > 4) {
                    bounce = 10;
                } else {
                    bounce = 0;
                }
                // 左右箭头动画
                g.drawImage(Assets.arrowImage, layout.originX + 28 + 40 - bounce, layout.originY + 42 + 53, Graphics.TOP | Graphics.RIGHT);
                // The right arrow is the same image mirrored, so one asset serves both sides.
                g.drawRegion(Assets.arrowImage, 0, 0, Assets.arrowImage.getWidth(), Assets.arrowImage.getHeight(), Sprite.TRANS_MIRROR, layout.originX + 28 + 120 - 40 + bounce, layout.originY + 42 + 53, 0);

                // 音效状态文字
                g.drawString(soundOn ? menuLabels[2] : menuLabels[3], layout.originX + 28 + 60, layout.originY + 42 + 50, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 1:
                MainMenuScreen.drawHelp(g, (byte) 8);
                return;
            case 2: {
                // 回主菜单确认弹窗
                Background.drawBox(g, layout.originX + 28, layout.originY + 42, 120, 120);
                Background.drawLabel(g, menuLabels[4], Background.frameId, layout.originX + 28, layout.originY + 42, 120, 40);
                g.drawString(menuLabels[5], layout.originX + 28 + 60, layout.originY + 42 + 50, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            default:
                return;
            }
            // Confirm and back labels are placed along the popup's bottom edge rather than the
            // frame's.
            ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 0, layout.originX + 28 + 2, layout.originX + 28 + 120 - 2, layout.originY + 42 + 120 - 2);
            ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 1, layout.originX + 28 + 2, layout.originX + 28 + 120 - 2, layout.originY + 42 + 120 - 2);
            break;
        }
    }
    
    /**
     * 处理系统菜单按键
     */
    private void handleKeyMenu(int keyCode) {
        switch (mode) {
        case 0:
            if (keyCode == Config.leftKey || keyCode == 102) {
                retreatState();
            } else if (keyCode == Config.rightKey || keyCode == 104) {
                advanceState();
            } else if (keyCode == Config.downKey || keyCode == 98 || keyCode == Config.fireKey
                    || keyCode == 103 || keyCode == Config.softLeftKey) {
                mode = 1;
            }
            break;
        case 1:
            // The cursor wraps among the three buttons.
            if (keyCode == 116 || keyCode == Config.upKey) {
                systemCursor = --systemCursor > -1 ? systemCursor : (byte) 2;
            } else if (keyCode == 98 || keyCode == Config.downKey) {
                systemCursor = ++systemCursor < 3 ? systemCursor : (byte) 0;
            } else if (keyCode == 103 || keyCode == Config.fireKey || keyCode == Config.softLeftKey) {
                mode = 2;
                // Opening help resets MainMenuScreen's help scroll before the popup is drawn.
                if (systemCursor == 1) {
                    MainMenuScreen.resetScroll();
                }
            } else if (keyCode == Config.softRightKey) {
                mode = 0;
            }
            break;
        case 2:
            switch (systemCursor) {
            case 0:
                // Left or right only flips the pending flag shown in the popup; nothing reaches
                // MusicPlayer until a confirm key.
                if (keyCode == Config.leftKey || keyCode == Config.rightKey || keyCode == 102
                        || keyCode == 104) {
                    soundOn = !soundOn;
                    break;
                }
                if (keyCode == Config.softRightKey) {
                    mode = 1;
                    break;
                }
                if (keyCode == Config.softLeftKey || keyCode == 103 || keyCode == Config.fireKey) {
                    // musicEnabled receives soundOn; as in MusicPlayer and the main menu, a clear
                    // flag means the music is off, so it stops, and a set one plays.
                    MusicPlayer.musicEnabled = soundOn;
                    if (!MusicPlayer.musicEnabled) {
                        MusicPlayer.stopMusic();
                    } else {
                        MusicPlayer.playMusic();
                    }
                    mode = 1;
                }
                break;
            case 1:
                if (keyCode == Config.softRightKey) {
                    mode = 1;
                }
                // Every key, the right soft key included, is also passed to the help list with the
                // same argument 8 that drawHelp receives.
                MainMenuScreen.handleListKey(keyCode, (byte) 8);
                break;
            case 2:
                if (keyCode == Config.softRightKey) {
                    mode = 1;
                    break;
                }
                if (keyCode == Config.softLeftKey || keyCode == 103 || keyCode == Config.fireKey) {
                    // Returning to the main menu resets GameData and clears Initializer before the
                    // screen switch.
                    GameData.reset();
                    Initializer.clearAll();
                    GameCanvas.getInstance().switchScreen((byte) 0, 0, -1);
                }
                break;
            }
            break;
        }
    }
    
    //==============绘制界面元素================//
    
    /**
     * 绘制页签标题
     */
    private void drawHeader(Graphics g) {
        // The strip image holds six equal tab captions side by side; clipping to one sixth of its
        // width, shifted by state, shows only the current one, so a 168 px strip with state 2
        // shows its pixels 56 to 83. resetClip afterwards restores the full clip.
        g.drawImage(Assets.panelImage, layout.originX + 4, layout.originY + 8, Graphics.TOP | Graphics.LEFT);
        // 只显示当前页签对应的一段
        g.setClip(layout.originX + 4 + Assets.barImage.getWidth() / 6 * state, layout.originY + 8, Assets.barImage.getWidth() / 6, Assets.barImage.getHeight());
        g.drawImage(Assets.barImage, layout.originX + 4, layout.originY + 8, Graphics.TOP | Graphics.LEFT);
        BaseCanvas.resetClip(g);
    }
    
    /**
     * 绘制当前角色头像
     */
    public final void drawCharIcon(Graphics g) {
        // The portrait is looked up in itemIcons by the member's unitId.
        g.drawImage(Assets.itemIcons[party[partyIndex].unitId], layout.originX + 13, layout.originY + 30, 0);
    }
    
    /**
     * 绘制等级、体力、内力
     */
    private void drawStatBox(Graphics g, int x, int y, int boxHeight) {
        // The three rows split boxHeight into thirds and bottom-align each icon centred in its
        // third: with boxHeight 73 a third is 24, so a 16 px icon in row 1 ends at y + 24 - 4 = y
        // + 20.
        Background.drawBox(g, x, y, 90, 70);
        
        // 等级
        int icon0_y = y + (boxHeight / 3) * 1 - ((boxHeight / 3) - Assets.statIcons[0].getHeight()) / 2;
        g.drawImage(Assets.statIcons[0], x + 4, icon0_y, Graphics.BOTTOM | Graphics.LEFT);
        int num0_x = x + 4 + 4 + Assets.statIcons[0].getWidth();
        int num0_y = y + (boxHeight / 3) - ((boxHeight / 3) - Assets.statIcons[0].getHeight()) / 2;
        Background.drawValue(g, Assets.digitImages, party[partyIndex].level, num0_x, num0_y);
        
        // 当前/最大体力
        int icon1_y = y + (boxHeight / 3) * 2 - ((boxHeight / 3) - Assets.statIcons[1].getHeight()) / 2;
        g.drawImage(Assets.statIcons[1], x + 4, icon1_y, Graphics.BOTTOM | Graphics.LEFT);
        // Values above 99999 are shown as 99999.
        shownHp = (party[partyIndex].hp > 99999) ? 99999 : party[partyIndex].hp;
        shownMaxHp = (party[partyIndex].maxHp > 99999) ? 99999 : party[partyIndex].maxHp;
        int num1_x = x + 4 + 4 + Assets.statIcons[1].getWidth();
        int num1_y = y + (boxHeight / 3) * 2 - ((boxHeight / 3) - Assets.statIcons[1].getHeight()) / 2;
        Background.drawValue(g, Assets.digitImages, shownHp, shownMaxHp, num1_x, num1_y);
        
        // 当前/最大内力
        int icon2_y = y + (boxHeight / 3) * 3 - ((boxHeight / 3) - Assets.statIcons[2].getHeight()) / 2;
        g.drawImage(Assets.statIcons[2], x + 4, icon2_y, Graphics.BOTTOM | Graphics.LEFT);
        shownMp = (party[partyIndex].mp > 99999) ? 99999 : party[partyIndex].mp;
        shownMaxMp = (party[partyIndex].maxMp > 99999) ? 99999 : party[partyIndex].maxMp;
        int num2_x = x + 4 + 4 + Assets.statIcons[2].getWidth();
        int num2_y = y + (boxHeight / 3) * 3 - ((boxHeight / 3) - Assets.statIcons[2].getHeight()) / 2;
        Background.drawValue(g, Assets.digitImages, shownMp, shownMaxMp, num2_x, num2_y);
    }
    
    /**
     * 绘制经验及其它属性
     */
    private void drawPartyStats(Graphics g, int x, int y, int width, int panelHeight) {
        // Same thirds layout as drawStatBox with a second column at half the width: row 1
        // experience against the next-level value, row 2 attack and defense, row 3 speed and crit.
        Background.drawBox(g, x, y, width, panelHeight);
        
        // 第一行：经验、升级所需经验
        int icon3_y = y + (panelHeight / 3) * 1 - ((panelHeight / 3) - Assets.statIcons[3].getHeight()) / 2;
        g.drawImage(Assets.statIcons[3], x + 4, icon3_y, Graphics.BOTTOM | Graphics.LEFT);
        int num3_x = x + 4 + 4 + Assets.statIcons[3].getWidth();
        int num3_y = y + (panelHeight / 3) * 1 - ((panelHeight / 3) - Assets.statIcons[3].getHeight()) / 2;
        Background.drawValue(g, Assets.digitImages, party[partyIndex].exp, party[partyIndex].expToNext, num3_x, num3_y);
        
        // 第二行：攻击、防御
        int icon4_y = y + (panelHeight / 3) * 2 - ((panelHeight / 3) - Assets.statIcons[4].getHeight()) / 2;
        g.drawImage(Assets.statIcons[4], x + 4, icon4_y, Graphics.BOTTOM | Graphics.LEFT);
        int num4_x = x + 4 + 4 + Assets.statIcons[4].getWidth();
        int num4_y = y + (panelHeight / 3) * 2 - ((panelHeight / 3) - Assets.statIcons[4].getHeight()) / 2;
        Background.drawValue(g, Assets.digitImages, party[partyIndex].attack, num4_x, num4_y);
        
        int icon6_y = y + (panelHeight / 3) * 2 - ((panelHeight / 3) - Assets.statIcons[6].getHeight()) / 2;
        g.drawImage(Assets.statIcons[6], x + 4 + (width / 2), icon6_y, Graphics.BOTTOM | Graphics.LEFT);
        int num6_x = x + 4 + 4 + (width / 2) + Assets.statIcons[6].getWidth();
        int num6_y = y + (panelHeight / 3) * 2 - ((panelHeight / 3) - Assets.statIcons[6].getHeight()) / 2;
        Background.drawValue(g, Assets.digitImages, party[partyIndex].defense, num6_x, num6_y);
        
        // 第三行
        int icon5_y = y + (panelHeight / 3) * 3 - ((panelHeight / 3) - Assets.statIcons[5].getHeight()) / 2;
        g.drawImage(Assets.statIcons[5], x + 4, icon5_y, Graphics.BOTTOM | Graphics.LEFT);
        int num5_x = x + 4 + 4 + Assets.statIcons[5].getWidth();
        int num5_y = y + (panelHeight / 3) * 3 - ((panelHeight / 3) - Assets.statIcons[5].getHeight()) / 2;
        Background.drawValue(g, Assets.digitImages, party[partyIndex].speed, num5_x, num5_y);
        
        int icon7_y = y + (panelHeight / 3) * 3 - ((panelHeight / 3) - Assets.statIcons[7].getHeight()) / 2;
        g.drawImage(Assets.statIcons[7], x + 4 + (width / 2), icon7_y, Graphics.BOTTOM | Graphics.LEFT);
        int num7_x = x + 4 + 4 + (width / 2) + Assets.statIcons[7].getWidth();
        int num7_y = y + (panelHeight / 3) * 3 - ((panelHeight / 3) - Assets.statIcons[7].getHeight()) / 2;
        Background.drawValue(g, Assets.digitImages, party[partyIndex].crit, num7_x, num7_y);
    }
    
    /**
     * 绘制头像两侧的切换箭头
     */
    public static void drawArrows(Graphics g, int x, int y, int col) {
        // 左箭头
        ImageRenderer.drawImage(Assets.arrowImage, g, x - col, y + 30, 10, 0);
        // 右箭头
        ImageRenderer.drawImage(Assets.arrowImage, g, x + Assets.itemIcons[0].getWidth() + col, y + 30, 6, 2);
    }

    /**
     * 绘制装备界面内容
     */
    private void drawEquipCard(Graphics g) {
        // The first switch draws the member summary in modes 0 to 2; mode 3, the candidate list,
        // draws the category icon, list and comparison in its place.
        switch (mode) {
        case 0:
        case 1:
        case 2:
            drawCharIcon(g);
            Background.drawItemSlot(g, Assets.statIcons[0], party[partyIndex].level, layout.originX + 13, layout.originY + 106, 52, 22);
            Background.drawBox(g, layout.originX + 13, layout.originY + 131, 52, 41);
            break;
        }
        // Mode 1 adds the equipped item's bonuses under the portrait and mode 2 draws the popup
        // over the slots; switch arrows appear only in mode 1, where left and right change
        // members.
        switch (mode) {
        case 0:
            drawItemSlot(g, layout.originX + 68, layout.originY + 30, 95, 26, 3);
            break;
        case 1:
            drawItemSlot(g, layout.originX + 68, layout.originY + 30, 95, 26, 3);
            drawItemInfo(g, layout.originX + 13, layout.originY + 131, 52, 41);
            break;
        case 2:
            drawItemInfo(g, layout.originX + 13, layout.originY + 131, 52, 41);
            drawItemSlot(g, layout.originX + 68, layout.originY + 30, 95, 26, 3);
            boolean focusIcon = false;
            boolean focusText = false;
            int color4 = Background.textColor;
            int color5 = Background.textColor;
            // subMode 0 draws the two-button popup with the focused button highlighted; subMode 1
            // draws a single, always focused equip button.
            switch (subMode) {
            case 0: // 替换 / 卸下
                Background.drawBox(g, layout.originX + 38, layout.originY + 56, 100, 91);
                switch (subIndex) {
                case 0:
                    focusIcon = true;
                    color4 = Background.highlightColor;
                    break;
                case 1:
                    focusText = true;
                    color5 = Background.highlightColor;
                    break;
                }
                
                if (focusIcon) {
                    Background.drawFocusBox(false, g, layout.originX + 38 + 17, layout.originY + 56 + 10, 66, 30);
                } else {
                    Background.drawBox(g, layout.originX + 38 + 17, layout.originY + 56 + 10, 66, 30);
                }
                
                if (focusText) {
                    Background.drawFocusBox(false, g, layout.originX + 38 + 17, layout.originY + 56 + 20 + 30, 66, 30);
                } else {
                    Background.drawBox(g, layout.originX + 38 + 17, layout.originY + 56 + 20 + 30, 66, 30);
                }
                
                Background.drawLabel(g, "替换", color4, layout.originX + 38 + 17, layout.originY + 56 + 10, 66, 30);
                Background.drawLabel(g, "卸下", color5, layout.originX + 38 + 17, layout.originY + 56 + 20 + 30, 66, 30);
                break;
            case 1: // 装备
                Background.drawBox(g, layout.originX + 38, layout.originY + 77, 100, 50);
                Background.drawFocusBox(false, g, layout.originX + 38 + 17, layout.originY + 77 + 10, 66, 30);
                Background.drawLabel(g, "装备", Background.highlightColor, layout.originX + 38 + 17, layout.originY + 77 + 10, 66, 30);
                break;
            }
            break;
        case 3:
            ImageRenderer.drawImage(Assets.categoryIcons[category], g, layout.originX + 13, layout.originY + 30, 20, 2);
            drawCategoryPanel(g);
            break;
        }
        if (mode == 1) {
            drawArrows(g, layout.originX + 13, layout.originY + 30, arrowOffset);
        }
    }

    /**
     * 绘制五个装备部位
     */
    private void drawItemSlot(Graphics g, int itemX, int startY, int itemWidth, int itemHeight, int spacing) {
        // Rows are itemHeight + spacing apart, 29 px for the 26 + 3 call; focus follows category
        // only outside tab mode.
        for (byte slotIndex = 0; slotIndex < 5; slotIndex++) {
            boolean focused = mode > 0 && category == slotIndex;
            short itemId = party[partyIndex].itemIds[slotIndex];
            String itemName;
            // Negative ids are empty slots and show the placeholder name instead of a table
            // lookup.
            if (itemId > -1) {
                itemName = EquipmentTable.getName(itemId);
            } else {
                itemName = "无";
            }
            Background.drawSlot(g, Assets.categoryIcons[slotIndex], itemName, focused, itemX, startY + (itemHeight + spacing) * slotIndex, itemWidth, itemHeight);
        }
    }

    private void drawItemInfo(Graphics g, int x, int y, int width, int height) {
        drawEquippedBonus(g, x, y, width, height);
    }
    
    /**
     * 绘制可用装备列表及属性对比
     */
    private void drawCategoryPanel(Graphics g) {
        // The candidate list sits at the top and the before/after comparison for the selected
        // candidate below it.
        drawPanelRows(g, layout.originX + 42, layout.originY + 30, 120, 26, 3);
        drawEquipInfo(g, layout.originX + 42, layout.originY + 90, 120, 90);
    }
    
    /**
     * 绘制两行可用装备及滚动条
     */
    private void drawPanelRows(Graphics g, int x, int y, int itemWidth, int itemHeight, int spacing) {
        // Draws at most two entries starting at scrollOffset, so a one-entry list leaves the
        // second row empty.
        for (int row = 0; row < 2; row++) {
            if (row + scrollOffset < itemCount) {
                boolean selected = row + scrollOffset == slot;
                int color = selected ? Background.highlightColor : Background.textColor;
                if (selected) {
                    Background.drawFocusBox(false, g, x, y + (itemHeight + spacing) * row, itemWidth, itemHeight);
                } else {
                    Background.drawBox(g, x, y + (itemHeight + spacing) * row, itemWidth, itemHeight);
                }
                // 高16位为物品编号，低16位为数量
                Background.drawValueLabel(g, EquipmentTable.getName(Initializer.packedAt(category, row + scrollOffset) >>> 16), color,
                        Assets.digitImages, Initializer.packedAt(category, row + scrollOffset) & 0xFFFF,
                        x, y + (itemHeight + spacing) * row, itemWidth, itemHeight);
            }
        }
        // The track line runs from the list top down to 180 px below the origin; the 5 px wide
        // thumb at thumbOffset is scrollThumb + 1 tall.
        g.setColor(Background.lineColor);
        g.drawLine(x + itemWidth + 4, y, x + itemWidth + 4, layout.originY + 90 + 90);
        g.setColor(Background.scrollColor);
        g.fillRect(x + itemWidth + 4 - 2, y + thumbOffset, 5, scrollThumb + 1);
    }

    private void drawEquipInfo(Graphics g, int x, int y, int width, int height) {
        // The comparison gets the ItemSlot index of the selected candidate as its packed argument.
        drawEquipCompare(g, category, Initializer.slotAt(category, slot).index, x, y, width, height);
    }
    
    /**
     * 绘制两个空行框
     */
    private static void drawEmptyRows(Graphics g, int x, int y, int itemWidth, int itemHeight, int spacing) {
        // Placeholder boxes at the list positions for the category chooser, where no entries are
        // read.
        for (int row = 0; row < 2; row++) {
            Background.drawBox(g, x, y + (itemHeight + spacing) * row, itemWidth, itemHeight);
        }
    }
    
    private static void drawDetailPanel(Graphics g, int x, int y, int width, int height) {
        Background.drawBox(g, x, y, width, height);
    }
    
    /**
     * 绘制六个分类图标
     */
    private static void drawSlotIcons(Graphics g, int x, int y, int itemHeight, int spacing) {
        // Icons are stacked at itemHeight + spacing, 23 px for the 20 + 3 call.
        for (int i = 0; i < 6; i++) {
            g.drawImage(Assets.categoryIcons[i], x, y + (spacing + itemHeight) * i, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * 绘制六个分类图标，选中的分类带名称
     */
    private void drawSelectableSlots(Graphics g, int x, int startY, int labelOffset, int itemHeight, int spacing) {
        // The selected category's icon moves 10 px right and gets a 72 × 26 focus box with its
        // name, raised by spacing; the others are drawn at their plain positions.
        for (int i = 0; i < 6; i++) {
            if (category == i) {
                ImageRenderer.drawImage(Assets.categoryIcons[i], g, x + 10, startY + (spacing + itemHeight) * i, 20, 2);
                Background.drawFocusBox(false, g, x + 10 + labelOffset, startY + (spacing + itemHeight) * i - spacing, 72, 26);
                Background.drawLabel(g, categoryNames[i], Background.highlightColor, x + 10 + labelOffset, startY + (spacing + itemHeight) * i - spacing, 72, 26);
            } else {
                g.drawImage(Assets.categoryIcons[i], x, startY + (spacing + itemHeight) * i, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * 绘制物品列表页
     */
    private void drawUsePanel(Graphics g) {
        // Common backdrop for inventory modes 2 to 5: current category icon, the two-row list and
        // the detail panel.
        drawIcons(g, layout.originX + 13, layout.originY + 30);
        drawRowsScroll(g, layout.originX + 42, layout.originY + 30, 120, 26, 6);
        drawItemsPanel(g, layout.originX + 42, layout.originY + 90, 120, 90);
    }
    
    private void drawIcons(Graphics g, int x, int y) {
        g.drawImage(Assets.categoryIcons[category], x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * 绘制两行物品及滚动条
     */
    private void drawRowsScroll(Graphics g, int x, int y, int width, int height, int spacing) {
        // Like drawPanelRows, but names come from ItemTable for category 5 and EquipmentTable
        // otherwise, and counts from the ItemSlot quantity.
        for (int row = 0; row < 2; row++) {
            if (row + scrollOffset < itemCount) {
                boolean selected = (row + scrollOffset == slot);
                int color = selected ? Background.highlightColor : Background.textColor;
                if (selected) {
                    Background.drawFocusBox(false, g, x, y + (height + spacing) * row, width, height);
                } else {
                    Background.drawBox(g, x, y + (height + spacing) * row, width, height);
                }
                // 根据分类获取物品名称
                String itemName;
                switch (category) {
                case 5:
                    itemName = ItemTable.getName(Initializer.slotAt(category, row + scrollOffset).index);
                    break;
                default:
                    itemName = EquipmentTable.getName(Initializer.slotAt(category, row + scrollOffset).index);
                    break;
                }
                Background.drawValueLabel(g, itemName, color, Assets.digitImages, Initializer.slotAt(category, row + scrollOffset).quantity, x, y + (height + spacing) * row, width, height);
            }
        }
        int scrollbarX = x + width + 4;
        g.setColor(Background.lineColor);
        g.drawLine(scrollbarX, y, scrollbarX, layout.originY + 90 + 90);
        g.setColor(Background.scrollColor);
        g.fillRect(scrollbarX - 2, y + thumbOffset, 5, scrollThumb + 1);
    }
    
    private void drawItemsPanel(Graphics g, int x, int y, int width, int height) {
        // Skipped when itemCount is 0, so slotAt is not called on an empty category.
        if (itemCount > 0) {
            drawItemList(g, category, Initializer.slotAt(category, slot).index, x, y, width, height);
        }
    }
    
    /**
     * 绘制使用/装备与丢弃选项
     */
    private void drawConfirmDialog(Graphics g) {
        // Two stacked 50 × 26 buttons inside the 100 × 91 popup; the first caption follows
        // dialogChoice, the second is always the discard label.
        Background.drawBox(g, layout.originX + 38, layout.originY + 56, 100, 91);
        
        boolean box2Selected = false;
        int choiceColor = Background.textColor;
        boolean box3Selected = false;
        int cancelColor = Background.textColor;
        String confirmText = null;
        switch (dialogChoice) {
        case 0: confirmText = actionNames[1]; break;
        case 1: confirmText = actionNames[0]; break;
        }
        switch (buttonFocus) {
        case 0:
            box2Selected = true;
            choiceColor = Background.highlightColor;
            break;
        case 1:
            box3Selected = true;
            cancelColor = Background.highlightColor;
            break;
        }
        
        if (box2Selected) {
            Background.drawFocusBox(false, g, layout.originX + 38 + 25, layout.originY + 56 + 13, 50, 26);
        } else {
            Background.drawBox(g, layout.originX + 38 + 25, layout.originY + 56 + 13, 50, 26);
        }
        
        if (box3Selected) {
            Background.drawFocusBox(false, g, layout.originX + 38 + 25, layout.originY + 56 + 26 + 26, 50, 26);
        } else {
            Background.drawBox(g, layout.originX + 38 + 25, layout.originY + 56 + 26 + 26, 50, 26);
        }
        
        Background.drawLabel(g, confirmText, choiceColor, layout.originX + 38 + 25, layout.originY + 56 + 13, 50, 26);
        Background.drawLabel(g, actionNames[2], cancelColor, layout.originX + 38 + 25, layout.originY + 56 + 26 + 26, 50, 26);
    }
    
    private void drawTargetView(Graphics g) {
        drawTargetPanel(g, layout.originX + 31, layout.originY + 104, 120, 90);
    }
    
    /**
     * 绘制选择目标角色或丢弃数量
     */
    private void drawTargetPanel(Graphics g, int x, int y, int width, int height) {
        // buttonFocus 0 shows the target member with switch arrows and the effect preview below; 1
        // shows the list again with the quantity box over it.
        switch (buttonFocus) {
        case 0:
            drawDetailRowValue(g, layout.originX + 62, layout.originY + 30);
            drawUsePreview(g, category, Initializer.slotAt(category, slot).index, x, y, width, height);
            return;
        case 1:
            drawUsePanel(g);
            drawCountPanel(g, layout.originX + 42, layout.originY + 72, 92, 60);
            break;
        }
    }
    
    /**
     * 绘制确定丢弃面板
     */
    private void drawActionPanel(Graphics g, int x, int y, int width, int height) {
        // The confirmation box lies over the list with its caption in the top third and its own
        // soft keys along its bottom edge.
        drawUsePanel(g);
        Background.drawBox(g, x, y, width, height);
        Background.drawLabel(g, actionNames[3], Background.frameId, x, y, width, height / 3);
        ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 0, x + 4, x + width - 4, y + height - 4);
        ImageRenderer.drawSoftKey(g, Background.frameId, (byte) 1, x + 4, x + width - 4, y + height - 4);
    }
    
    /**
     * 绘制丢弃数量面板
     */
    private void drawCountPanel(Graphics g, int x, int y, int width, int height) {
        // The quantity is shown between angle brackets in the lower half, for example >2<.
        Background.drawBox(g, x, y, width, height);
        Background.drawLabel(g, actionNames[4], Background.frameId, x, y, width, height / 2);
        Background.drawLabel(g, new StringBuffer(">").append(quantity).append("<").toString(), Background.frameId, x, y + height / 2, width, height / 2);
    }
    
    /**
     * 绘制角色头像及切换箭头
     */
    private void drawDetailRowValue(Graphics g, int x, int y) {
        // Same portrait lookup as drawCharIcon, placed for the target view.
        g.drawImage(Assets.itemIcons[party[partyIndex].unitId], x, y, Graphics.TOP | Graphics.LEFT);
        drawArrows(g, x, y, arrowOffset);
    }
    
    /**
     * 绘制使用物品前后的属性对比
     */
    private void drawUsePreview(Graphics g, byte type, short itemId, int x, int y, int width, int height) {
        // Gear reuses the equip comparison; consumables preview either a level gain or HP and MP
        // after restoring, and ItemTable categories other than 1, 2, 5 and 6 leave just the empty
        // box.
        switch (type) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            drawEquipCompare(g, type, itemId, x, y, width, height);
            return;
        case 5: {
            Background.drawBox(g, x, y, width, height);
            short index = Initializer.slotAt(type, slot).index;
            switch (ItemTable.getCategory(index)) {
            case 0:
                return;
            case 1:
            case 2:
            case 5:
            case 6: {
                // A level bonus shows only the level row; otherwise the HP and MP rows are shown.
                byte levelBonus = ItemTable.getLevelBonus(index);
                if (levelBonus > 0) {
                    statCurrent = party[partyIndex].level;
                    statNext = statCurrent + levelBonus;
                    Background.drawIconCompare(g, Assets.statIcons[0], Assets.digitImages, statCurrent, statNext, x + 8, y + 26 + (height - 12) / 3);
                } else {
                    statCurrent = party[partyIndex].hp;
                    int maxHp = party[partyIndex].maxHp;
                    // The gain is the flat restore plus a percentage of the maximum: HP 250 of 300
                    // with restore 50 and 10 percent gives 250 + 50 + 30 = 330.
                    statNext = statCurrent + ItemTable.getHpRestore(index) + maxHp * ItemTable.getHpPercent(index) / 100;
                    // Results above the maximum become the maximum, or 9999 once the sum reaches
                    // 9999, so the 330 from the example is shown as 300.
                    if (statNext > maxHp) {
                        statNext = statNext < 9999 ? maxHp : 9999;
                    }
                    Background.drawIconCompare(g, Assets.statIcons[1], Assets.digitImages, statCurrent, statNext, x + 8, y + 26 + (height - 12) / 3);
                    statCurrent = party[partyIndex].mp;
                    int maxMp = party[partyIndex].maxMp;
                    statNext = statCurrent + ItemTable.getMpRestore(index) + maxMp * ItemTable.getMpPercent(index) / 100;
                    if (statNext > maxMp) {
                        statNext = statNext < 9999 ? maxMp : 9999;
                    }
                    Background.drawIconCompare(g, Assets.statIcons[2], Assets.digitImages, statCurrent, statNext, x + 8, y + 26 + (height - 12) / 3 * 2);
                }
                return;
            }
            default:
                return;
            }
        }
        default:
            break;
        }
    }
    
    /**
     * 绘制物品属性说明
     */
    private void drawItemList(Graphics g, byte type, short packed, int x, int y, int width, int height) {
        // Only the low 8 bits of the index argument serve as the table id.
        short itemId = (short) (packed & 0xff);
        Background.drawBox(g, x, y, width, height);
        g.setColor(Background.textColor);
        g.setFont(Fonts.small);
        // Equipment shows an owner tag when tied to one member, plus the required level;
        // consumables skip both.
        if (type != 5) {
            byte owner = EquipmentTable.getOwner(itemId);
            byte level = EquipmentTable.getRequiredLevel(itemId);
            if (owner > -1) {
                g.drawString(new StringBuffer(String.valueOf(AudioManager.getName(owner))).append("专").toString(), x + 8,
                        y + 6, Graphics.TOP | Graphics.LEFT);
            }
            Background.drawIconValue(g, Assets.statIcons[0], level, x + 8, y + 26 + (height - 12) / 4);
        }
        // Stat rows step by a quarter of height - 12: with height 90 the step is 19, so level sits
        // at y + 45 and the two stats at y + 64 and y + 83.
        switch (type) {
        case 0:
            Background.drawIconValue(g, Assets.statIcons[4], EquipmentTable.getAttack(itemId), x + 8, y + 26 + (height - 12) / 4 * 2);
            Background.drawIconValue(g, Assets.statIcons[5], EquipmentTable.getSpeed(itemId), x + 8, y + 26 + (height - 12) / 4 * 3);
            break;
        case 1:
            Background.drawIconValue(g, Assets.statIcons[6], EquipmentTable.getDefense(itemId), x + 8, y + 26 + (height - 12) / 4 * 2);
            Background.drawIconValue(g, Assets.statIcons[5], EquipmentTable.getSpeed(itemId), x + 8, y + 26 + (height - 12) / 4 * 3);
            break;
        case 2:
            Background.drawIconValue(g, Assets.statIcons[6], EquipmentTable.getDefense(itemId), x + 8, y + 26 + (height - 12) / 4 * 2);
            Background.drawIconValue(g, Assets.statIcons[1], EquipmentTable.getHp(itemId), x + 8, y + 26 + (height - 12) / 4 * 3);
            break;
        case 3:
            Background.drawIconValue(g, Assets.statIcons[6], EquipmentTable.getDefense(itemId), x + 8, y + 26 + (height - 12) / 4 * 2);
            Background.drawIconValue(g, Assets.statIcons[2], EquipmentTable.getMp(itemId), x + 8, y + 26 + (height - 12) / 4 * 3);
            break;
        case 4:
            Background.drawIconValue(g, Assets.statIcons[1], EquipmentTable.getHp(itemId), x + 8, y + 26 + (height - 12) / 4 * 2);
            Background.drawIconValue(g, Assets.statIcons[2], EquipmentTable.getMp(itemId), x + 8, y + 26 + (height - 12) / 4 * 3);
            break;
        case 5:
            TextScroller.paintText(g);
            break;
        }
        // 停留一段时间后在底部滚动显示装备描述
        if (++blink >= 15 && type < 5) {
            // blink counts paints since the last selection change; from 15 on the bottom strip is
            // filled black and the marquee drawn into it, and folding values above 100 back to 15
            // keeps the byte from overflowing.
            if (blink > 100) {
                blink = 15;
            }
            g.setColor(0);
            g.setClip(layout.originX + 4, layout.originY + 204 - 36, 168, 32);
            g.fillRect(layout.originX + 4, layout.originY + 204 - 36, 168, 32);
            TextScroller.paintMarquee(g);
        }
    }
    
    /**
     * 绘制两行任务列表
     */
    private void drawListRows(Graphics g, int x, int y, int width, int height, int spacing, boolean showCursor) {
        // Rows are drawn 32 px apart; an index with no quest gives a negative id and is labelled
        // as empty, so both rows always appear.
        g.setFont(Fonts.small);
        for (int row = 0; row < 2; row++) {
            int color;
            boolean selected;
            if (showCursor && row + scrollOffset == slot) {
                color = Background.highlightColor;
                selected = true;
            } else {
                selected = false;
                color = Background.textColor;
            }
            if (selected) {
                Background.drawFocusBox(false, g, layout.originX + 13, layout.originY + 30 + row * 32, 150, 26);
            } else {
                Background.drawBox(g, layout.originX + 13, layout.originY + 30 + row * 32, 150, 26);
            }
            byte quest = Initializer.questAt(row + scrollOffset);
            String title;
            if (quest < 0) {
                title = "空";
            } else {
                title = QuestInfo.title(quest);
            }
            Background.drawLabel(g, title, color, x, y + row * (height + spacing), width, height);
        }
        // The scroll bar appears only in mode 1, together with the cursor.
        if (showCursor) {
            g.setColor(Background.lineColor);
            g.drawLine(x + width + 4, y, x + width + 4, layout.originY + 90 + 90);
            g.setColor(Background.scrollColor);
            g.fillRect(x + width + 4 - 2, y + thumbOffset, 5, scrollThumb + 1);
        }
    }
    
    /**
     * Clears the comparison numbers and invalidates the cache, so the next comparison recomputes
     * even for the same member and item.
     */
    private void resetPreview() {
        statCurrent = 0;
        statNext = 0;
        secondCurrent = 0;
        secondNext = 0;
        cachedKey = -1;
        cachedIndex = 0;
    }
    
    /**
     * 绘制装备前后的属性对比
     */
    private void drawEquipCompare(Graphics g, byte type, short packed, int x, int y, int width, int height) {
        // A negative packed value means there is nothing to compare.
        if (packed < 0) {
            return;
        }
        byte itemId = (byte) (packed & 0xff);
        byte owner = EquipmentTable.getOwner(itemId);
        byte level = EquipmentTable.getRequiredLevel(itemId);
        // The cache key puts the category in the high byte and the item in the low byte: category
        // 2 with item 7 gives 0x0207.
        short key = (short) ((short) (type << 8) | itemId);
        // 部位、物品或角色变化时才重新计算
        if (key != cachedKey || cachedIndex != partyIndex) {
            // Recomputes only when the key or the member changes, so the PlayerUnit calculations
            // run once per selection rather than on every paint.
            switch (type) {
            case 0:
                statCurrent = party[partyIndex].attack;
                // The candidate is written into originalIds only for the computation, so the
                // compute methods and isUniformKind see the slot as if it held the candidate; the
                // entry is then restored from itemIds.
                party[partyIndex].originalIds[0] = itemId;
                statNext = PlayerUnit.computeAttack(party[partyIndex].unitId, party[partyIndex].level, party[partyIndex].originalIds,
                        PlayerUnit.isUniformKind(party[partyIndex].originalIds));
                secondCurrent = party[partyIndex].speed;
                secondNext = PlayerUnit.computeSpeed(party[partyIndex].unitId, party[partyIndex].level, party[partyIndex].originalIds,
                        PlayerUnit.isUniformKind(party[partyIndex].originalIds));
                party[partyIndex].originalIds[0] = party[partyIndex].itemIds[0];
                break;
            case 1:
                statCurrent = party[partyIndex].defense;
                party[partyIndex].originalIds[1] = itemId;
                statNext = PlayerUnit.computeDefense(party[partyIndex].unitId, party[partyIndex].level, party[partyIndex].originalIds,
                        PlayerUnit.isUniformKind(party[partyIndex].originalIds));
                secondCurrent = party[partyIndex].speed;
                secondNext = PlayerUnit.computeSpeed(party[partyIndex].unitId, party[partyIndex].level, party[partyIndex].originalIds,
                        PlayerUnit.isUniformKind(party[partyIndex].originalIds));
                party[partyIndex].originalIds[1] = party[partyIndex].itemIds[1];
                break;
            case 2:
                statCurrent = party[partyIndex].defense;
                party[partyIndex].originalIds[2] = itemId;
                statNext = PlayerUnit.computeDefense(party[partyIndex].unitId, party[partyIndex].level, party[partyIndex].originalIds,
                        PlayerUnit.isUniformKind(party[partyIndex].originalIds));
                secondCurrent = party[partyIndex].maxHp;
                secondNext = PlayerUnit.computeMaxHp(party[partyIndex].unitId, party[partyIndex].level, party[partyIndex].originalIds,
                        PlayerUnit.isUniformKind(party[partyIndex].originalIds));
                party[partyIndex].originalIds[2] = party[partyIndex].itemIds[2];
                break;
            case 3:
                statCurrent = party[partyIndex].defense;
                party[partyIndex].originalIds[3] = itemId;
                statNext = PlayerUnit.computeDefense(party[partyIndex].unitId, party[partyIndex].level, party[partyIndex].originalIds,
                        PlayerUnit.isUniformKind(party[partyIndex].originalIds));
                secondCurrent = party[partyIndex].maxMp;
                secondNext = PlayerUnit.computeMaxMp(party[partyIndex].unitId, party[partyIndex].level, party[partyIndex].originalIds,
                        PlayerUnit.isUniformKind(party[partyIndex].originalIds));
                party[partyIndex].originalIds[3] = party[partyIndex].itemIds[3];
                break;
            case 4:
                statCurrent = party[partyIndex].maxHp;
                party[partyIndex].originalIds[4] = itemId;
                statNext = PlayerUnit.computeMaxHp(party[partyIndex].unitId, party[partyIndex].level, party[partyIndex].originalIds,
                        PlayerUnit.isUniformKind(party[partyIndex].originalIds));
                secondCurrent = party[partyIndex].maxMp;
                secondNext = PlayerUnit.computeMaxMp(party[partyIndex].unitId, party[partyIndex].level, party[partyIndex].originalIds,
                        PlayerUnit.isUniformKind(party[partyIndex].originalIds));
                party[partyIndex].originalIds[4] = party[partyIndex].itemIds[4];
                break;
            }
            cachedKey = key;
            cachedIndex = partyIndex;
        }
        // The panel shows the owner tag, required level and two before/after rows; the stats shown
        // depend on the category, attack and speed for category 0.
        Background.drawBox(g, x, y, width, height);
        g.setColor(Background.textColor);
        g.setFont(Fonts.small);
        if (owner > -1) {
            g.drawString(new StringBuffer(String.valueOf(AudioManager.getName(owner))).append("专").toString(), x + 8, y + 6, Graphics.TOP | Graphics.LEFT);
        }
        Background.drawIconValue(g, Assets.statIcons[0], level, x + 8, y + 26 + (height - 12) / 4);
        switch (type) {
        case 0:
            Background.drawIconCompare(g, Assets.statIcons[4], Assets.digitImages, statCurrent, statNext, x + 8, y + 26 + (height - 12) / 4 * 2);
            Background.drawIconCompare(g, Assets.statIcons[5], Assets.digitImages, secondCurrent, secondNext, x + 8, y + 26 + (height - 12) / 4 * 3);
            break;
        case 1:
            Background.drawIconCompare(g, Assets.statIcons[6], Assets.digitImages, statCurrent, statNext, x + 8, y + 26 + (height - 12) / 4 * 2);
            Background.drawIconCompare(g, Assets.statIcons[5], Assets.digitImages, secondCurrent, secondNext, x + 8, y + 26 + (height - 12) / 4 * 3);
            break;
        case 2:
            Background.drawIconCompare(g, Assets.statIcons[6], Assets.digitImages, statCurrent, statNext, x + 8, y + 26 + (height - 12) / 4 * 2);
            Background.drawIconCompare(g, Assets.statIcons[1], Assets.digitImages, secondCurrent, secondNext, x + 8, y + 26 + (height - 12) / 4 * 3);
            break;
        case 3:
            Background.drawIconCompare(g, Assets.statIcons[6], Assets.digitImages, statCurrent, statNext, x + 8, y + 26 + (height - 12) / 4 * 2);
            Background.drawIconCompare(g, Assets.statIcons[2], Assets.digitImages, secondCurrent, secondNext, x + 8, y + 26 + (height - 12) / 4 * 3);
            break;
        case 4:
            Background.drawIconCompare(g, Assets.statIcons[1], Assets.digitImages, statCurrent, statNext, x + 8, y + 26 + (height - 12) / 4 * 2);
            Background.drawIconCompare(g, Assets.statIcons[2], Assets.digitImages, secondCurrent, secondNext, x + 8, y + 26 + (height - 12) / 4 * 3);
            break;
        default:
            return;
        }
    }
    
    /**
     * 绘制当前部位已装备物品的加成
     */
    private void drawEquippedBonus(Graphics g, int x, int y, int width, int height) {
        // Shows the item in the focused slot with its base stats, plus its set bonus when the
        // member's uniformKind flag is set.
        short equipped = party[partyIndex].itemIds[category];
        if (equipped < 0) {
            return;
        }
        short itemId = (short) (equipped & 0xff);
        int firstBonus = 0;
        int secondBonus = 0;
        switch (category) {
        case 0:
            if (itemId > -1) {
                if (party[partyIndex].uniformKind) {
                    firstBonus = EquipmentTable.getSetAttack(itemId);
                }
                int first = firstBonus + EquipmentTable.getAttack(itemId);
                if (party[partyIndex].uniformKind) {
                    secondBonus = EquipmentTable.getSetSpeed(itemId);
                }
                int second = secondBonus + EquipmentTable.getSpeed(itemId);
                Background.drawIconPair(g, Assets.statIcons[4], first, Assets.statIcons[5], second, x, y, height);
            }
            return;
        case 1:
            if (itemId > -1) {
                if (party[partyIndex].uniformKind) {
                    firstBonus = EquipmentTable.getSetDefense(itemId);
                }
                int first = firstBonus + EquipmentTable.getDefense(itemId);
                if (party[partyIndex].uniformKind) {
                    secondBonus = EquipmentTable.getSetSpeed(itemId);
                }
                int second = secondBonus + EquipmentTable.getSpeed(itemId);
                Background.drawIconPair(g, Assets.statIcons[6], first, Assets.statIcons[5], second, x, y, height);
            }
            return;
        case 2:
            if (itemId > -1) {
                if (party[partyIndex].uniformKind) {
                    firstBonus = EquipmentTable.getSetDefense(itemId);
                }
                int first = firstBonus + EquipmentTable.getDefense(itemId);
                if (party[partyIndex].uniformKind) {
                    secondBonus = EquipmentTable.getSetHp(itemId);
                }
                int second = secondBonus + EquipmentTable.getHp(itemId);
                Background.drawIconPair(g, Assets.statIcons[6], first, Assets.statIcons[1], second, x, y, height);
            }
            return;
        case 3:
            if (itemId > -1) {
                if (party[partyIndex].uniformKind) {
                    firstBonus = EquipmentTable.getSetDefense(itemId);
                }
                int first = firstBonus + EquipmentTable.getDefense(itemId);
                if (party[partyIndex].uniformKind) {
                    secondBonus = EquipmentTable.getSetMp(itemId);
                }
                int second = secondBonus + EquipmentTable.getMp(itemId);
                Background.drawIconPair(g, Assets.statIcons[6], first, Assets.statIcons[2], second, x, y, height);
            }
            return;
        case 4:
            if (itemId > -1) {
                if (party[partyIndex].uniformKind) {
                    firstBonus = EquipmentTable.getSetHp(itemId);
                }
                int first = firstBonus + EquipmentTable.getHp(itemId);
                if (party[partyIndex].uniformKind) {
                    secondBonus = EquipmentTable.getSetMp(itemId);
                }
                int second = secondBonus + EquipmentTable.getMp(itemId);
                Background.drawIconPair(g, Assets.statIcons[1], first, Assets.statIcons[2], second, x, y, height);
            }
            return;
        default:
            return;
        }
    }
    
    /**
     * 为当前角色装备列表中的物品
     */
    private void giveSlot(byte type, int index) {
        // Both branches apply the same checks: an item tied to another unitId, or needing a higher
        // level than the member has, is refused with a message and nothing is changed.
        ItemSlot item = Initializer.slotAt(type, index);
        byte owner = EquipmentTable.getOwner(item.index);
        if (party[partyIndex].itemIds[type] < 0) {
            if (owner > -1 && owner != party[partyIndex].unitId) {
                CharacterLoader.messages.show(" 专用人物限制 ");
                CharacterLoader.messages.setVisible(true);
                return;
            }
            if (EquipmentTable.getRequiredLevel(item.index) > party[partyIndex].level) {
                CharacterLoader.messages.show(" 等级限制 ");
                CharacterLoader.messages.setVisible(true);
                return;
            }
            // For an empty slot one piece is taken from the inventory and the id is stored as a
            // byte.
            party[partyIndex].itemIds[type] = (byte) item.index;
            Initializer.takeItem(type, slot, 1);
        } else {
            if (owner > -1 && owner != party[partyIndex].unitId) {
                CharacterLoader.messages.show(" 专用人物限制 ");
                CharacterLoader.messages.setVisible(true);
                return;
            }
            if (EquipmentTable.getRequiredLevel(item.index) > party[partyIndex].level) {
                CharacterLoader.messages.show(" 等级限制 ");
                CharacterLoader.messages.setVisible(true);
                return;
            }
            // 替换：原装备放回背包
            short previous = party[partyIndex].itemIds[type];
            // Replacing swaps: the new piece leaves the inventory and the previous id, saved
            // before the overwrite, goes back in.
            party[partyIndex].itemIds[type] = (byte) item.index;
            Initializer.takeItem(type, index, 1);
            Initializer.addItem(type, previous, 1);
        }
        // After either branch the member is re-levelled at the same level, as after removing, and
        // the cursor state is reset so the next view starts at slot 0 with a fresh comparison.
        party[partyIndex].setLevel(party[partyIndex].level);
        CharacterLoader.messages.show(" 装备成功 ");
        CharacterLoader.messages.setVisible(true);
        mode = 1;
        resetEquipCursor();
    }
    
    /**
     * 使用物品
     */
    private void useItem(int index) {
        // Consumables live in category 5; ItemTable's category for the item picks the effect, and
        // category 0 or any unlisted value returns without using it up.
        short itemId = Initializer.slotAt((byte) 5, index).index;
        String message;
        switch (ItemTable.getCategory(itemId)) {
        case 0:
            return;
        case 1:
        case 5: { // 单体
            byte levelBonus = ItemTable.getLevelBonus(itemId);
            if (levelBonus > 0) {
                party[partyIndex].setLevel(party[partyIndex].level + levelBonus);
            }
            // Example: maxHp 300, restore 50 and 10 percent give a gain of 50 + 30 = 80, so setHp
            // receives hp + 80.
            int hpGain = ItemTable.getHpRestore(itemId) + party[partyIndex].maxHp * ItemTable.getHpPercent(itemId) / 100;
            int mpGain = ItemTable.getMpRestore(itemId) + party[partyIndex].maxMp * ItemTable.getMpPercent(itemId) / 100;
            party[partyIndex].setHp(party[partyIndex].hp + hpGain);
            party[partyIndex].setMp(party[partyIndex].mp + mpGain);
            message = " 单体使用成功 ";
            break;
        }
        case 2:
        case 6: { // 全队
            byte levelBonus = ItemTable.getLevelBonus(itemId);
            if (levelBonus > 0) {
                // Party-wide items first raise every member's level, then restore each member by
                // their own maximum, so the percentage part differs per member.
                for (byte member = 0; member < party.length; member++) {
                    party[member].setLevel(party[member].level + levelBonus);
                }
            }
            for (byte member = 0; member < party.length; member++) {
                int hpGain = ItemTable.getHpRestore(itemId) + ItemTable.getHpPercent(itemId) * party[member].maxHp / 100;
                int mpGain = ItemTable.getMpRestore(itemId) + ItemTable.getMpPercent(itemId) * party[member].maxMp / 100;
                party[member].setHp(party[member].hp + hpGain);
                party[member].setMp(party[member].mp + mpGain);
            }
            message = " 队伍使用成功 ";
            break;
        }
        default:
            return;
        }
        // Reached only after an effect was applied, so one piece is taken and the list is rewound
        // with its description reloaded.
        CharacterLoader.messages.show(message);
        CharacterLoader.messages.setVisible(true);
        Initializer.takeItem((byte) 5, index, 1);
        mode = 2;
        refreshDescription();
    }
    
    /**
     * 关闭菜单并释放资源
     */
    private void closeMenu() {
        // exit releases the images and clears party before the map is told the dialog is closed.
        exit();
        GameMap.setDialogOpen(false);
    }
}
