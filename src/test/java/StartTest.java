/*
 * Boots the game in the emulator and follows it from the music prompt to the title menu. It then
 * checks that a freshly constructed GameCanvas already holds its splash image. The loop is held
 * first, so that canvas stays in its static state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void bootReachesTheTitleMenuAfterTheMusicPrompt() throws Exception {
        GameCanvas canvas = Emulator.start();
        assertEquals("music prompt", 1, GameCanvas.currentState);
        // The left soft key answers the music prompt, and the wait requires state 3.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState == 3;
            }
        }));
        // Two ticks let the title settle into its menu sub-state 4.
        Emulator.ticks(2);
        assertEquals("title menu", 4, Emulator.getInt("currentSubState"));
        // a canvas as startApp makes it, before it is shown, with the game's loop held: state 0 is static
        Emulator.set("suspended", Boolean.TRUE);
        // The field is private, so it is read by reflection from a new canvas built on the running
        // MIDlet.
        java.lang.reflect.Field splash = GameCanvas.class.getDeclaredField("splashImage");
        splash.setAccessible(true);
        assertNotNull("the splash image is there for the first paint", splash.get(new GameCanvas((iApp) MIDletBridge.getCurrentMIDlet())));
    }
}
