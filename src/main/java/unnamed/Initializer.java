/*
 * Keeps the inventory as seven Vectors of ItemSlot stacks, plus a list of open quest ids, all as
 * static state. init and load both begin with clearAll and then refill through addItem, which
 * merges items with the same id into one stack. takeItem and removeItem shrink stacks and drop any
 * stack that reaches zero. save and load share one layout: every group's stacks, followed by the
 * quest ids.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 背包与任务。背包分 7 组：0-4 装备各部位 (EquipmentTable)，5 道具 (ItemTable)，6 秘籍 (SkillbookTable)。
 */
public final class Initializer {
    /**
     * The array index is the group number, so only groups 0 to 6 exist, and any other number
     * throws.
     */
    private static Vector[] groups = newGroups();
    private static Vector questList = new Vector();

    private Initializer() {
    }

    private static Vector[] newGroups() {
        Vector[] result = new Vector[7];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Vector();
        }
        return result;
    }

    /**
     * The new-game inventory of /b/5: rows "group=id|count".
     */
    public static void init() {
        clearAll();
        try {
            String[][] rows = ResourceReader.splitTable(ResourceReader.getSection(ResourceReader.readText("/b/5"), "items"), '=', '|');
            for (int i = 0; i < rows.length; i++) {
                // The columns are group, id and count.
                addItem(Integer.parseInt(rows[i][0]), Integer.parseInt(rows[i][1]), Integer.parseInt(rows[i][2]));
            }
        } catch (IOException e) {
            Logger.println("@<Initializer.init> " + e);
        }
    }

    public static void clearAll() {
        groups = newGroups();
        questList = new Vector();
    }

    public static Vector itemsOf(byte group) {
        return groups[group];
    }

    public static ItemSlot slotAt(byte group, int index) {
        return (ItemSlot) groups[group].elementAt(index);
    }

    /** 高 16 位为物品编号，低 16 位为数量 */
    public static int packedAt(byte group, int index) {
        ItemSlot slot = slotAt(group, index);
        // Example: an item with index 3 and quantity 7 packs to 0x30007. Only the low 16 bits of
        // the quantity are kept.
        return (slot.index << 16) | (slot.quantity & 0xFFFF);
    }

    /**
     * Adds to the stack of the same id, or starts a new stack at the end of the group.
     */
    public static void addItem(int group, int id, int count) {
        Vector items = groups[group];
        // This is a linear search within the one group, so an id can appear in only one stack per
        // group.
        for (int i = 0; i < items.size(); i++) {
            ItemSlot slot = (ItemSlot) items.elementAt(i);
            if (slot.index == id) {
                slot.add(count);
                return;
            }
        }
        switch (group) {
        case 5:
            items.addElement(new ItemTable(id, count));
            break;
        case 6:
            items.addElement(new SkillbookTable(id, count));
            break;
        // Groups 0 to 4 land here, and the group number is kept as the equipment slot.
        default:
            items.addElement(new EquipmentTable((byte) group, id, count));
            break;
        }
    }

    /**
     * Takes count from the stack at index; a stack that runs out leaves the list.
     */
    public static void takeItem(int group, int index, int count) {
        ItemSlot slot = slotAt((byte) group, index);
        slot.remove(count);
        if (slot.quantity <= 0) {
            // Removing the stack shifts every later stack in the group down by one index.
            groups[group].removeElementAt(index);
        }
    }

    /** 按编号移除，没有该物品时不做任何事 */
    public static void removeItem(int group, int id, int count) {
        for (int i = 0; i < groups[group].size(); i++) {
            if (slotAt((byte) group, i).index == id) {
                takeItem(group, i, count);
                return;
            }
        }
    }

    public static Vector quests() {
        return questList;
    }

    /** 第 index 个进行中的任务，没有时为 -1 */
    public static byte questAt(int index) {
        return index < questList.size() ? ((Byte) questList.elementAt(index)).byteValue() : (byte) -1;
    }

    public static void openQuest(int id) {
        // Closing the quest first means a quest that is opened again moves to the end of the list
        // instead of appearing twice; Byte.equals compares by value.
        closeQuest(id);
        questList.addElement(new Byte((byte) id));
    }

    public static void closeQuest(int id) {
        questList.removeElement(new Byte((byte) id));
    }

    public static void save(DataOutputStream out) throws IOException {
        for (int g = 0; g < groups.length; g++) {
            out.writeShort(groups[g].size());
            for (int i = 0; i < groups[g].size(); i++) {
                out.writeShort(slotAt((byte) g, i).index);
                // Only the low 8 bits of the quantity are written, and load reads them back
                // signed, so a count round-trips only within 0 to 127.
                out.writeByte(slotAt((byte) g, i).quantity);
            }
        }
        out.writeByte(questList.size());
        for (int i = 0; i < questList.size(); i++) {
            out.writeByte(questAt(i));
        }
    }

    public static void load(DataInputStream in) throws IOException {
        // Clearing first makes load replace the inventory rather than add to it.
        clearAll();
        for (int g = 0; g < groups.length; g++) {
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                addItem(g, in.readShort(), in.readByte());
            }
        }
        int quests = in.readByte();
        for (int i = 0; i < quests; i++) {
            openQuest(in.readByte());
        }
    }
}
