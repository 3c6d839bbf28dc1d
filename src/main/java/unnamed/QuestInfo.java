/*
 * Loads the quest table from the "quests" section of /b/4. Each split row is kept whole with its
 * id column parsed alongside, and the getters return one column of the row found by id.
 */
package unnamed;

import java.io.IOException;

/**
 * 任务信息表 (/b/4)
 */
public final class QuestInfo {
    private static byte[] ids;
    /**
     * Each row holds the id at index 0, followed by title, description, related items and reward
     * at indices 1 to 4.
     */
    private static String[][] rows;

    private QuestInfo() {
    }

    private static String[] row(int id) {
        // An id that is not in the table gives -1, which throws here.
        return rows[ResourceReader.indexOf(id, ids)];
    }

    public static String title(int id) {
        return row(id)[1];
    }

    public static String description(int id) {
        return row(id)[2];
    }

    public static String relatedItems(int id) {
        return row(id)[3];
    }

    public static String reward(int id) {
        return row(id)[4];
    }

    /**
     * The columns are id, title, description, related items and reward.
     */
    public static void init() {
        try {
            rows = ResourceReader.splitTable(ResourceReader.getSection(ResourceReader.readText("/b/4"), "quests"), '=', '|');
        } catch (IOException e) {
            Logger.println("@<QuestInfo.init> " + e);
            // On a read failure the previously loaded rows and ids stay as they were.
            return;
        }
        ids = new byte[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Quest ids must fit in a byte, matching the byte ids that Initializer stores for open
            // quests.
            ids[i] = Byte.parseByte(rows[i][0]);
        }
        Logger.println("quests: " + rows.length);
    }
}
