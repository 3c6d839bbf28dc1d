package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
    }

    @Test
    public void startOpensTheSoundPrompt() {
        assertEquals(Byte.valueOf((byte) 2), Emulator.get(Emulator.screen(), "state"));
    }
}
