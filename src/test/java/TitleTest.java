/*
 * Tests the title menu's seven entries, pause and music, each starting from the menu because of
 * onTheTitleMenu. Keys go through the Emulator helper, and results are read as sub-states,
 * reflected fields or screen pixels. Sub-state 4 is the menu; entries open help (1), about (2),
 * settings (3) and the exit prompt (5). screen() paints the current frame off screen, and bright,
 * ink and count count matching pixels in a rectangle of it. A proxy Player records the volume sent
 * to the playing music. The exit test ends the MIDlet, which is why it must run last in name
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The title menu: browse, help, about, settings, game centre, exit, music and pause (the exit last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    @Before
    public void onTheTitleMenu() throws Exception {
        Emulator.toTitle();
        // Every test begins on sub-state 4; the assert fails early if the title cannot be reached.
        assertEquals(4, sub());
    }

    static int sub() {
        return Emulator.getInt("currentSubState");
    }

    /** Moves the cursor right to the entry and chooses it with fire. */
    static void choose(int entry) throws InterruptedException {
        moveTo(entry);
        Emulator.press(Emulator.FIRE);
    }

    static void moveTo(int entry) throws InterruptedException {
        // The cursor wraps over seven entries, so seven right presses reach any entry from
        // anywhere.
        for (int i = 0; i < 7 && Emulator.getInt("cursorPos") != entry; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals(entry, Emulator.getInt("cursorPos"));
    }

    static boolean sound() {
        return ((Boolean) Emulator.get("soundEnabled")).booleanValue();
    }

    static void setMusic(boolean on) throws InterruptedException {
        choose(4);
        // In settings, the left soft key flips the music only when it differs from the wanted
        // value. The right soft key leaves, and two ticks let the loop start or stop the music.
        if (sound() != on) {
            Emulator.press(Emulator.LEFT_SOFT);
        }
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.ticks(2);
    }

    /** The screen as paint draws it now. */
    static int[] screen() {
        // The image is the screen's size, so index j * screenWidth + i in the row-major copy
        // addresses pixel (i, j).
        Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Emulator.canvas.paint(img.getGraphics());
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return rgb;
    }

    /** Pixels near white (text is smoothed, so few are exactly white). */
    static int bright(int[] rgb, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                int c = rgb[j * GameCanvas.screenWidth + i];
                // All three channels must exceed 0xd0 (208), which admits smoothed text edges that
                // are not pure white.
                if ((c >> 16 & 0xff) > 0xd0 && (c >> 8 & 0xff) > 0xd0 && (c & 0xff) > 0xd0) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Pixels of the orange page text (smoothed) over the blue page. */
    static int ink(int[] rgb, int y, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = 60; i < 260; i++) {
                int c = rgb[j * GameCanvas.screenWidth + i];
                // Red above 0xb0 (176) with blue below 0x80 (128) passes orange, while the blue
                // page fails on its blue channel. Only columns 60 to 259 are scanned.
                if ((c >> 16 & 0xff) > 0xb0 && (c & 0xff) < 0x80) {
                    n++;
                }
            }
        }
        return n;
    }

    static int count(int[] rgb, int color, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // The mask drops the alpha byte, so the colour is compared as 0xRRGGBB.
                if ((rgb[j * GameCanvas.screenWidth + i] & 0xffffff) == color) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void aboutTurnsTheCreditPagesThatPaintShowsAndWraps() throws Exception {
        // About (entry 3) opens on credits page 0, with more pages to show.
        choose(3);
        assertEquals("about", 2, sub());
        assertTrue("翻页 while there are more", ((Boolean) Emulator.get("hasMoreSubPages")).booleanValue());
        assertEquals(0, Emulator.getInt("creditsPage"));
        assertTrue("page 0 fills the screen", ink(screen(), 120, 80) > 0);
        // The left soft key turns the page. Page 1 has lines near the top but none from row 120
        // down, and a second turn wraps back to page 0, so there are two pages.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, Emulator.getInt("creditsPage"));
        int[] page1 = screen();
        assertTrue("page 1 shows its lines", ink(page1, 30, 40) > 0);
        assertEquals("page 1 holds only the rest", 0, ink(page1, 120, 80));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("wraps to the first page", 0, Emulator.getInt("creditsPage"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, sub());
    }

    @Test
    public void browseWrapsAtBothEndsAndShowsTheGameCentreAsText() throws Exception {
        // Left from entry 0 wraps to entry 6, and right from entry 6 wraps back to 0.
        moveTo(0);
        Emulator.press(Emulator.LEFT);
        assertEquals("left from the first entry", 6, Emulator.getInt("cursorPos"));
        Emulator.press(Emulator.RIGHT);
        assertEquals("right from the last entry", 0, Emulator.getInt("cursorPos"));
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        int[] strip = screen();
        // The colour is sampled at (160,200), inside the 96 by 27 box at (112,190). Entry 4 must
        // fill the whole box with it, 2592 pixels.
        int stripColor = strip[200 * GameCanvas.screenWidth + 160] & 0xffffff;
        assertEquals("the strip frame", 96 * 27, count(strip, stripColor, 112, 190, 96, 27));
        // Entry 5 draws bright text in the same box, without a single pixel of the strip colour.
        Emulator.press(Emulator.RIGHT);
        int[] text = screen();
        assertTrue("QQ游戏中心 drawn", bright(text, 112, 190, 96, 27) > 0);
        assertEquals("no strip", 0, count(text, stripColor, 112, 190, 96, 27));
    }

    @Test
    public void gameCentreRequestsTheManifestUrlAndStaysOnTheTitle() throws Exception {
        final String[] seen = new String[1];
        // The listener keeps the emulator's message that mentions a URL. The test expects it to
        // end with a local address, and the title to stay on the menu.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.indexOf("URL") >= 0) {
                    seen[0] = text;
                }
            }
        });
        choose(5);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return seen[0] != null;
            }
        }));
        assertTrue(seen[0], seen[0].endsWith("http://127.0.0.1:8080/"));
        assertEquals(3, GameCanvas.currentState);
        assertEquals(4, sub());
    }

    @Test
    public void helpPagesWithTheLeftSoftKeyAndChangesTopicsWrapping() throws Exception {
        choose(2);
        assertEquals("help", 1, sub());
        assertEquals(0, Emulator.getInt("helpTopic"));
        assertTrue("更多: topic 0 spans two pages", ((Boolean) Emulator.get("helpHasMorePages")).booleanValue());
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, Emulator.getInt("helpPage"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("wraps to the first page", 0, Emulator.getInt("helpPage"));
        Emulator.press(Emulator.LEFT);
        assertEquals("left from the first topic", GameData2.helpPages.length - 1, Emulator.getInt("helpTopic"));
        assertFalse("the last topic fits one page", ((Boolean) Emulator.get("helpHasMorePages")).booleanValue());
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.getInt("helpTopic"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, sub());
    }

    @Test
    public void musicPlaysOnTheTitleOnceWhenOnAndStopsWhenOff() throws Exception {
        // With music on, the title track 0 gets a player, and five more ticks must leave that same
        // player in place.
        setMusic(true);
        assertTrue("menu.mid", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("currentBgm") == 0;
            }
        }));
        Object player = Emulator.get("bgmPlayer");
        assertNotNull(player);
        Emulator.ticks(5);
        assertTrue("not made again each tick", player == Emulator.get("bgmPlayer"));
        // Turning music off must drop the player and set currentBgm to -1.
        setMusic(false);
        assertNull(Emulator.get("bgmPlayer"));
        assertEquals(-1, Emulator.getInt("currentBgm"));
    }

    @Test
    public void pauseShowsUntilFireOr5() throws Exception {
        setMusic(true);
        // hideNotify suspends the game, and paint then shows the pause text in white in the box at
        // (100,60).
        Emulator.canvas.hideNotify();
        assertTrue(((Boolean) Emulator.get("suspended")).booleanValue());
        assertTrue("游戏暂停 in white on black", bright(screen(), 100, 60, 120, 30) > 0);
        // The soft key leaves it paused, the 5 key resumes with music still on, and after a second
        // pause fire resumes too.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("the soft key does not resume", ((Boolean) Emulator.get("suspended")).booleanValue());
        Emulator.press(Emulator.KEY_5);
        assertFalse(((Boolean) Emulator.get("suspended")).booleanValue());
        assertTrue("music back on", sound());
        Emulator.canvas.hideNotify();
        Emulator.press(Emulator.FIRE);
        assertFalse(((Boolean) Emulator.get("suspended")).booleanValue());
        assertEquals(4, sub());
        setMusic(false);
    }

    @Test
    public void settingsToggleMusicAndChangeTheVolume() throws Exception {
        // Settings: fire toggles the music and the left soft key toggles it back.
        choose(4);
        assertEquals("settings", 3, sub());
        boolean before = sound();
        Emulator.press(Emulator.FIRE);
        assertTrue(sound() != before);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(sound() == before);
        int volume = Emulator.getInt("volume");
        // Left lowers the volume by 5 down to 0, and each right raises it by 5 up to 100, so a
        // start at 100 goes 95, then 100.
        Emulator.press(Emulator.LEFT);
        assertEquals(Math.max(0, volume - 5), Emulator.getInt("volume"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(Math.min(100, Math.max(0, volume - 5) + 10), Emulator.getInt("volume"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, sub());
        // the title music's player, swapped for one that records what its VolumeControl is set to
        setMusic(true);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("currentBgm") == 0;
            }
        }));
        ((Player) Emulator.get("bgmPlayer")).close();
        final int[] level = {-1};
        // The proxy implements both Player and VolumeControl, and getControl returns the proxy
        // itself, so a volume change reaches its setLevel. Methods returning int give 0, and all
        // others give null.
        Emulator.set("bgmPlayer", Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class, VolumeControl.class},
            new InvocationHandler() {
                public Object invoke(Object player, Method m, Object[] args) {
                    if (m.getName().equals("setLevel")) {
                        level[0] = ((Integer) args[0]).intValue();
                    }
                    return m.getName().equals("getControl") ? player : m.getReturnType() == int.class ? Integer.valueOf(0) : null;
                }
            }));
        // The volume is 100 after the steps above, so one left press must send 95 to the playing
        // music.
        choose(4);
        Emulator.press(Emulator.LEFT);
        assertEquals("from 100, one step down reaches the playing music", 95, level[0]);
        Emulator.press(Emulator.RIGHT_SOFT);
        setMusic(false);
    }

    @Test
    public void yesOnTheExitPromptEndsTheMidletAndItsLoop() throws Exception {
        setMusic(true);
        // Entry 6 opens the exit prompt. The right soft key answers no, and the cursor stays on
        // entry 6, so fire reopens the prompt.
        choose(6);
        assertEquals("是否退出？", 5, sub());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("否 returns", 4, sub());
        Emulator.press(Emulator.FIRE);
        assertEquals(5, sub());
        // The loop thread is taken before yes so its end can be awaited. Afterwards the field is
        // null and the bridge's current MIDlet is gone or a different one.
        final Thread loop = (Thread) Emulator.get("gameThread");
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("the loop ends", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !loop.isAlive();
            }
        }));
        assertNull(Emulator.get("gameThread"));
        assertTrue(MIDletBridge.getCurrentMIDlet() == null || Emulator.get("midlet") != MIDletBridge.getCurrentMIDlet());
    }
}
