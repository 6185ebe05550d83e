/*
 * Drives the running game through the Emulator helpers to check the world map, map 70. enter puts
 * the player on a map by calling changeState(7) and waiting for free play (state 8, sub-state 11).
 * walk then moves the player one key press per tick pair, and regionStatus reads which region the
 * player stands on from the first effect's sprite. The tests check the pointer sprite, entering a
 * town from region 0 or region 8, refusal on a region not yet open, and the door from map 5 back
 * to map 70.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The world map (map 70): its regions and the towns they lead to. Map 70 holds region 0 (map 4) at
 * tiles (9..10, 4..5), region 8 (map 5) at (15..16, 4..5) and region 1 (progress 25) at (9..10, 10..11).
 */
public class WorldMapTest {
    /**
     * The expected first message line when a region refuses entry, compared as it stands.
     */
    static final String TOO_EARLY = "\u73b0\u5728\u4e0d\u662f\u8fdb\u53bb\u7684\u65f6\u5019";

    /**
     * Runs a possibly private GameCanvas method on the live canvas; setAccessible lets reflection
     * reach it.
     */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(Emulator.canvas, args);
    }

    /**
     * Does what enterMap(map, tx, ty) does when map 1's south door is taken, at story progress 1;
     * the map and tile are set before the state so that the game thread loads the right map.
     */
    static void enter(final int map, int tx, int ty) throws Exception {
        // The first test to run boots to the title screen so a canvas exists.
        if (Emulator.canvas == null) {
            Emulator.toTitle();
        }
        Emulator.canvas.currentMap = 1;
        Emulator.set("curDirection", new Integer(1));
        Emulator.canvas.mapId = map;
        // Tiles are 16 pixels, so tile 5 becomes pixel 80.
        GameData.roleInit[0] = tx << 4;
        GameData.roleInit[1] = ty << 4;
        Emulator.held("changeState", new Object[] {new Integer(7)});
        assertTrue(inFreePlay(map));
    }

    /**
     * Polls the condition through Emulator.waitFor, and the result is whether it came true, so
     * callers assert on it.
     */
    static boolean inFreePlay(final int map) throws InterruptedException {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState == 8 && Emulator.canvas.mapId == map
                        && Emulator.getInt("currentSubState") == 11;
            }
        });
    }

    static Sprite player() {
        return (Sprite) Emulator.get("player");
    }

    /** Walks with the key until the player's centre reaches the pixel on that axis or a door is taken. */
    static void walk(int key, int target) throws InterruptedException {
        int map = Emulator.canvas.mapId;
        // At most 60 press-and-release steps, and the loop ends early once mapId changes, meaning
        // a door was taken.
        for (int i = 0; i < 60 && Emulator.canvas.mapId == map; i++) {
            int at = key == Emulator.LEFT || key == Emulator.RIGHT ? player().posX : player().posY;
            // RIGHT and DOWN stop once the coordinate reaches the target from below, LEFT and UP
            // from above; for example, walk(DOWN, y + 20) from y = 80 stops at 100 or more.
            if (key == Emulator.RIGHT || key == Emulator.DOWN ? at >= target : at <= target) {
                return;
            }
            Emulator.canvas.keyPressed(key);
            Emulator.ticks(1);
            Emulator.canvas.keyReleased(key);
            Emulator.ticks(1);
        }
    }

    /** The action the region effect shows: the status of the region the player stands on. */
    static int regionStatus() throws Exception {
        Field f = SpriteSheet.class.getDeclaredField("action");
        f.setAccessible(true);
        // The region effect is the first entry of effects, and its sheet's private action field
        // holds the status.
        return f.getInt(((Effect[]) Emulator.get("effects"))[0].sprite);
    }

    @Test
    public void theWorldMapLoadsWithThePointerAndNoMapName() throws Exception {
        enter(70, 5, 5);
        Sprite cursor = (Sprite) Emulator.get("worldMapPointer");
        assertNotNull("pointer sprite", cursor);
        assertEquals("pointer sheet /battle/shouzhi", 24, cursor.frameHeight);
        assertEquals(player().posX, cursor.posX);
        assertEquals(player().posY, cursor.posY);
        // Draws the map name onto a blank 320x240 image; if the left 20 columns all match their
        // first pixel, no name box was drawn.
        Image screen = Image.createImage(320, 240);
        call("drawMapName", new Class[] {javax.microedition.lcdui.Graphics.class}, new Object[] {screen.getGraphics()});
        int[] left = new int[20 * 240];
        screen.getRGB(left, 0, 20, 0, 0, 20, 240);
        for (int i = 0; i < left.length; i++) {
            assertEquals("nothing drawn at the left edge", left[0], left[i]);
        }
        int y = player().posY;
        walk(Emulator.DOWN, y + 20);
        assertTrue("walks on the world map", player().posY > y);
        // The first entry of sprites moves with the player.
        assertEquals(player().posY, ((Sprite[]) Emulator.get("sprites"))[0].posY);
        Emulator.ticks(2);
        // Two more ticks give the pointer time to catch up with the player.
        assertEquals("the pointer follows", player().posY, cursor.posY);
    }

    @Test
    public void fireOnRegionZeroLoadsMapFourAtItsTile() throws Exception {
        enter(70, 5, 5);
        walk(Emulator.RIGHT, 140);
        assertEquals("stands on region 0", 0, regionStatus());
        Emulator.press(Emulator.FIRE);
        assertTrue(inFreePlay(4));
        // Masking with ~15 rounds a pixel down to its tile's start, so tile 24 gives 384.
        assertEquals(24 * 16, player().posX & ~15);
        assertEquals(25 * 16, player().posY & ~15);
    }

    @Test
    public void fireOnARegionNotYetOpenRefuses() throws Exception {
        enter(70, 9, 7);
        walk(Emulator.DOWN, 155);
        assertEquals("stands on region 1", 1, regionStatus());
        Emulator.press(Emulator.FIRE);
        assertEquals(14, Emulator.getInt("currentSubState"));
        assertEquals(TOO_EARLY, ((String[]) Emulator.get("messageLines"))[0]);
        assertEquals(70, Emulator.canvas.mapId);
    }

    @Test
    public void regionEightAlwaysLeadsToMapFiveAndTheTownsLeadBack() throws Exception {
        enter(70, 12, 5);
        // Tile 12 lies between region 0 (tiles 9..10) and region 8 (tiles 15..16), which shows as
        // status 9.
        assertEquals("between regions", 9, regionStatus());
        Emulator.press(Emulator.FIRE);
        assertEquals("fire off a region", 70, Emulator.canvas.mapId);
        // Fire off a region keeps the map and stays in sub-state 11.
        assertEquals(11, Emulator.getInt("currentSubState"));
        walk(Emulator.RIGHT, 236);
        assertEquals("region 8 shows status 7", 7, regionStatus());
        Emulator.press(Emulator.FIRE);
        assertTrue(inFreePlay(5));
        assertEquals(4 * 16, player().posX & ~15);
        assertEquals(24 * 16, player().posY & ~15);
        // Walking south on map 5 takes its door, which ends the walk and lands on map 70 at tile
        // (16, 7).
        walk(Emulator.DOWN, 440);
        assertTrue("map 5's door leads back", inFreePlay(70));
        assertEquals(16 * 16, player().posX & ~15);
        assertEquals(7 * 16, player().posY & ~15);
    }
}
