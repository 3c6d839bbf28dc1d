/*
 * Keeps two fixed sets of 256 flags, one for story events and one for opened boxes, indexed
 * directly by id, so an id must be 0 to 255. clear starts both sets afresh. save writes the two
 * flags for each index side by side, and load must read them back in that same interleaved order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 剧情事件记录与已打开的宝箱，随存档保存
 */
public final class ExtraSaveData {
    private static boolean[] events = new boolean[256];
    private static boolean[] boxes = new boolean[256];

    private ExtraSaveData() {
    }

    public static void clear() {
        events = new boolean[256];
        boxes = new boolean[256];
    }

    public static void recordEvent(int id) {
        events[id] = true;
    }

    public static boolean hasEvent(int id) {
        return events[id];
    }

    public static void recordBox(int id) {
        boxes[id] = true;
    }

    public static boolean isBoxOpened(int id) {
        return boxes[id];
    }

    public static void save(DataOutputStream out) throws IOException {
        // Each index writes its event flag and then its box flag, 512 booleans in all, and load
        // pairs them up the same way.
        for (int i = 0; i < events.length; i++) {
            out.writeBoolean(events[i]);
            out.writeBoolean(boxes[i]);
        }
    }

    public static void load(DataInputStream in) throws IOException {
        for (int i = 0; i < events.length; i++) {
            events[i] = in.readBoolean();
            boxes[i] = in.readBoolean();
        }
    }
}
