/*
 * Loads the skill table from the "skills" section of /b/2 into parallel static arrays. The getters
 * find a row by id with a linear search, and getDetail can prefix the rank label that
 * SkillbookTable gives for a level.
 */
package unnamed;

import java.io.IOException;

/**
 * 武功信息表 (/b/2)
 */
public final class MapLoader {
    private static byte[] ids;
    private static String[] names;
    private static String[] descriptions;
    private static String[] details;

    private MapLoader() {
    }

    private static int row(int id) {
        // An id that is not in the table gives -1 here, so the getters throw.
        return ResourceReader.indexOf(id, ids);
    }

    public static String getName(int id) {
        return names[row(id)];
    }

    public static String getDescription(int id) {
        return descriptions[row(id)];
    }

    /**
     * The rank of the level and the skill's effect; withRank false gives the effect alone.
     */
    public static String getDetail(int id, int level, boolean withRank) {
        String detail = details[row(id)];
        // With withRank true the result is the rank label for level, then ":", then the detail
        // text.
        return withRank ? SkillbookTable.getRankLabel(level) + ":" + detail : detail;
    }

    /**
     * The columns are id, name, description and detail.
     */
    public static void load() {
        String[][] rows;
        try {
            rows = ResourceReader.splitTable(ResourceReader.getSection(ResourceReader.readText("/b/2"), "skills"), '=', '|');
        } catch (IOException e) {
            Logger.println("@<MapLoader.load> " + e);
            // On a read failure the arrays keep whatever an earlier load put there.
            return;
        }
        ids = new byte[rows.length];
        names = new String[rows.length];
        descriptions = new String[rows.length];
        details = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = Byte.parseByte(rows[i][0]);
            names[i] = rows[i][1];
            descriptions[i] = rows[i][2];
            details[i] = rows[i][3];
        }
        Logger.println("skills: " + rows.length);
    }
}
