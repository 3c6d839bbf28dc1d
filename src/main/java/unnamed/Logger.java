/*
 * Sends debug text straight to System.out with no buffering or filtering of its own.
 */
package unnamed;

/**
 * 调试输出，写到 System.out
 */
public final class Logger {

    private Logger() {
    }

    public static void print(Object text) {
        System.out.print(text);
    }

    public static void println() {
        System.out.println();
    }

    public static void println(Object text) {
        System.out.println(text);
    }

    /**
     * Does the same as println(Object).
     */
    public static void log(Object text) {
        System.out.println(text);
    }

    public static void flush() {
        System.out.flush();
    }
}
