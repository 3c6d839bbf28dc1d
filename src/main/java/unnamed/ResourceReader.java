package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * 读取文本资源：[节] 、KEY=value 行与 id=a|b|c 表格
 */
public final class ResourceReader {
    private static final Random random = new Random();

    private ResourceReader() {
    }

    /**
     * Reads a whole resource as UTF-8 text.
     */
    public static String readText(String path) throws IOException {
        InputStream in = ResourceReader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("resource not found: " + path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * The text after the line "[name]" up to the next '[' at the start of a line, or to the end.
     */
    public static String getSection(String text, String name) {
        String head = "[" + name + "]";
        int start = text.indexOf(head);
        while (start > 0 && text.charAt(start - 1) != '\n') {
            start = text.indexOf(head, start + 1);
        }
        if (start < 0) {
            return "";
        }
        start += head.length();
        int end = text.indexOf("\n[", start);
        return end < 0 ? text.substring(start) : text.substring(start, end + 1);
    }

    /**
     * The trimmed value of the first "KEY=value" line of the section, or "" when there is none.
     */
    public static String getValue(String section, String key) {
        String[] lines = lines(section);
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0 && lines[i].substring(0, eq).trim().equals(key)) {
                return lines[i].substring(eq + 1).trim();
            }
        }
        return "";
    }

    /**
     * One row a non-empty line: "id=a|b|c" gives {id, a, b, c}.
     */
    public static String[][] splitTable(String section, char keySeparator, char columnSeparator) {
        String[] lines = lines(section);
        String[][] rows = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf(keySeparator);
            String[] columns = split(lines[i].substring(eq + 1), columnSeparator);
            rows[i] = new String[columns.length + 1];
            rows[i][0] = lines[i].substring(0, eq).trim();
            System.arraycopy(columns, 0, rows[i], 1, columns.length);
        }
        return rows;
    }

    /**
     * The non-empty, trimmed lines of a text.
     */
    public static String[] lines(String text) {
        String[] all = split(text, '\n');
        Vector kept = new Vector();
        for (int i = 0; i < all.length; i++) {
            if (all[i].trim().length() > 0) {
                kept.addElement(all[i].trim());
            }
        }
        String[] result = new String[kept.size()];
        kept.copyInto(result);
        return result;
    }

    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = text.indexOf(separator, from)) >= 0) {
            parts.addElement(text.substring(from, at));
            from = at + 1;
        }
        parts.addElement(text.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * The row of id in a table's id column, or -1.
     */
    public static int indexOf(int id, byte[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 0 to n - 1.
     */
    public static int randomInt(int n) {
        return random.nextInt(n);
    }
}
