package unnamed;

/**
 * unlocked: the bought "0-key kill" of the battle. transform hands every byte back unchanged:
 * maps ship in plain form.
 */
public final class UiFlags {
    public static boolean unlocked = false;

    private UiFlags() {
    }

    public static byte transform(byte key, byte b) {
        return b;
    }
}
