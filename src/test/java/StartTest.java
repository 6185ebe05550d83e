import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void bootReachesTheTitleMenuAfterTheMusicPrompt() throws Exception {
        GameCanvas canvas = Emulator.start();
        assertEquals("music prompt", 1, GameCanvas.currentState);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState == 3;
            }
        }));
        Emulator.ticks(2);
        assertEquals("title menu", 4, Emulator.getInt("selectedIndex"));
    }
}
