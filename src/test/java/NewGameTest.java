/*
 * Plays one new game through the intro, the opening cartoons, walking, map exits and an NPC
 * dialogue, each test going on from where the one before stopped, so the name order t1 to t6
 * matters. Keys go to the canvas's own key methods, and checks read private fields through
 * Emulator. Maps are changed with toMap or call("enterMap", ...), which run changeState and
 * enterMap while the game loop is held. waitState and waitSub poll for the state the game thread
 * reaches on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, walking, exits, the message box and NPC talk, played in order in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @Test
    public void t1_messageBoxOnTheTitleOpensAndClosesByItself() throws Exception {
        // This runs first in its JVM, before any save exists, so continue shows the message box.
        Emulator.toTitle();
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("message box", 14, Emulator.getInt("currentSubState"));
        assertEquals("没有存档", ((String[]) Emulator.get("messageLines"))[0]);
        // After 10 ticks the box is still open, so it closes on a longer timer and not on the next
        // tick.
        Emulator.ticks(10);
        assertEquals("still open", 14, Emulator.getInt("currentSubState"));
        assertTrue("closes back to the menu", waitSub(4));
        // LEFT puts the title cursor back on the new-game entry for t2's FIRE.
        Emulator.press(Emulator.LEFT);
    }

    @Test
    public void t2_newGameShowsTheIntroThenLoadsMapZeroWithCartoonOne() throws Exception {
        Emulator.press(Emulator.FIRE);
        assertEquals("intro text", 16, Emulator.getInt("currentSubState"));
        assertEquals(0, Emulator.getInt("storyNumber"));
        assertTrue(((String[]) Emulator.get("storyLines"))[0].startsWith("十年前"));
        assertTrue("fades in", Emulator.getInt("fadeLevel") > 0);
        // Each KEY_0 skips one intro page: storyNumber goes from 0 to 1, and the second press ends
        // the intro and loads map 0.
        Emulator.press(Emulator.KEY_0);
        assertEquals("second page", 1, Emulator.getInt("storyNumber"));
        Emulator.press(Emulator.KEY_0);
        assertTrue(waitState(8));
        assertEquals(0, Emulator.canvas.mapId);
        assertEquals(1, Emulator.canvas.currentMap);
        String tip = ((String[]) Emulator.get("loadingTipLines"))[0];
        // Only the first line of the tip is shown, so it is matched as a prefix of any of the
        // three tips.
        assertTrue("loading tip", GM.loadingTips[0].startsWith(tip) || GM.loadingTips[1].startsWith(tip)
                || GM.loadingTips[2].startsWith(tip));
        assertTrue("cartoon 1 runs", flag("autoPlay"));
        assertEquals(12, ((int[][]) Emulator.get("eventTable"))[0][0]);
        // The cartoons end in free play on map 1. toMap then puts the player on map 0 at tile (5,
        // 5), so later tests start from a known place.
        playScript();
        assertEquals("cartoon 2 on map 1 leaves free play", 11, Emulator.getInt("currentSubState"));
        assertEquals(1, Emulator.canvas.mapId);
        toMap(0, 5, 5);
    }

    @Test
    public void t3_arrowsWalkTheWallStopsAndTheMapScrolls() throws Exception {
        Sprite player = (Sprite) Emulator.get("player");
        Sprite[] sprites = (Sprite[]) Emulator.get("sprites");
        assertNotNull("soft-key icons", ((Object[]) Emulator.get("softKeyIcons"))[1]);
        int y = player.posY;
        // After four ticks down and the release, actionId 5 means standing; while RIGHT is held it
        // is 3, walking right.
        hold(Emulator.DOWN, 4);
        assertTrue("walked down", player.posY > y);
        assertEquals("standing after", 5, sprites[0].actionId);
        Emulator.canvas.keyPressed(Emulator.RIGHT);
        Emulator.ticks(3);
        assertEquals("walking right", 3, sprites[0].actionId);
        Emulator.ticks(30);
        Emulator.canvas.keyReleased(Emulator.RIGHT);
        Emulator.ticks(2);
        // Tiles are 16 px, so the wall at column 12 starts at x 192; the player must stop with
        // posX above 176 and at most 184.
        assertTrue("the wall at column 12 stops", player.posX > 12 * 16 - 16 && player.posX <= 12 * 16 - 8);
        // This puts the player on map 0 at tile (20, 12), near the east edge for the scroll check.
        call("enterMap", 0, 20, 12);
        assertTrue(waitState(8));
        hold(Emulator.RIGHT, 40);
        int scroll = Emulator.getInt("scrollX");
        assertTrue("scrolled", scroll < 0);
        // A map 30 tiles wide is 480 px against a 320 px screen, so scrollX stops at 320 - 480 =
        // -160 however long RIGHT is held.
        assertEquals("never past the edge", 320 - 30 * 16, scroll);
    }

    @Test
    public void t4_blockedExitShowsItsMessageAndPushesBack() throws Exception {
        // Tile (27, 10) on map 1 is beside an exit that is still closed; walking into it opens the
        // message box (14).
        call("enterMap", 1, 27, 10);
        assertTrue(waitState(8));
        Sprite player = (Sprite) Emulator.get("player");
        hold(Emulator.RIGHT, 12);
        assertEquals("blocked", 14, Emulator.getInt("currentSubState"));
        assertEquals("还有任务未完成！", ((String[]) Emulator.get("messageLines"))[0]);
        int x = player.posX;
        assertTrue(waitSub(11));
        Emulator.ticks(4);
        // Once the box has closed, the player stands 5 px west of where it was blocked, still on
        // map 1.
        assertEquals("pushed back 5 px", x - 5, player.posX);
        assertEquals(1, Emulator.canvas.mapId);
    }

    @Test
    public void t5_openExitLoadsItsTargetMapAtItsTile() throws Exception {
        // RIGHT is held until mapId changes instead of for a fixed number of ticks, since the
        // walk's length in ticks is not fixed.
        call("enterMap", 0, 27, 10);
        assertTrue(waitState(8));
        Emulator.canvas.keyPressed(Emulator.RIGHT);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.canvas.mapId == 1;
            }
        }));
        Emulator.canvas.keyReleased(Emulator.RIGHT);
        assertTrue(waitState(8));
        Sprite player = (Sprite) Emulator.get("player");
        // The exit's target tile is column 2, row 10: x lies in [32, 48) and y is exactly 160.
        assertTrue("at the target tile", player.posX >= 2 * 16 && player.posX < 3 * 16);
        assertEquals(10 * 16, player.posY);
    }

    @Test
    public void t6_talkingToAnNpcTypesItsLinesAndCloses() throws Exception {
        call("enterMap", 0, 7, 5);
        assertTrue(waitState(8));
        // From tile (7, 5), three ticks to the right turn the player to face the NPC, facingType
        // 8.
        hold(Emulator.RIGHT, 3);
        assertEquals("faces the NPC", 8, ((Sprite) Emulator.get("player")).facingType);
        Emulator.press(Emulator.FIRE);
        assertEquals("dialog", 10, Emulator.getInt("currentSubState"));
        // speakerId counts from 1, so it is lowered by one to index speakerNames.
        assertEquals("路人", ((String[]) Emulator.get("speakerNames"))[Emulator.getInt("speakerId") - 1]);
        String[] lines = (String[]) Emulator.get("messages");
        assertTrue(lines[0].startsWith("今天天气不错"));
        int[] typed = (int[]) Emulator.get("revealedChars");
        // Right after the FIRE only part of the first line has been typed. The next FIRE completes
        // it, and the one after moves to the next two lines or closes the dialog.
        assertTrue("typed a char per tick", typed[0] > 0 && typed[0] < lines[0].length());
        Emulator.press(Emulator.FIRE);
        assertEquals("fire completes", lines[0].length(), typed[0]);
        Emulator.press(Emulator.FIRE);
        // Lines come two to a page, so only a conversation of more than two lines needs the extra
        // presses.
        if (lines.length > 2) {
            assertEquals("next two lines", 2, Emulator.getInt("lineIndex"));
            Emulator.press(Emulator.FIRE);
            Emulator.press(Emulator.FIRE);
        }
        assertEquals("closed", 11, Emulator.getInt("currentSubState"));
    }

    /** The map at the tile, loaded as a door loads it (enterMap from this thread races the loop). */
    static void toMap(int map, int col, int row) throws Exception {
        Emulator.canvas.mapId = map;
        // Columns and rows become pixels by << 4: tile (5, 5) gives (80, 80). State 7 then loads
        // mapId with the player placed at roleInit.
        GameData.roleInit = new int[] {col << 4, row << 4, 5};
        call("changeState", 7);
        assertTrue(waitState(8));
    }

    static boolean flag(String name) {
        return ((Boolean) Emulator.get(name)).booleanValue();
    }

    /** Presses fire until the running script has ended. */
    static void playScript() throws Exception {
        // This runs at most 60 rounds. FIRE is pressed only while a dialog (10) waits; otherwise
        // the helper waits three ticks for the script to move on.
        for (int i = 0; i < 60 && flag("autoPlay"); i++) {
            if (Emulator.getInt("currentSubState") == 10) {
                Emulator.press(Emulator.FIRE);
            } else {
                Emulator.ticks(3);
            }
        }
        assertTrue("script ended", !flag("autoPlay"));
        Emulator.ticks(2);
    }

    static void hold(int key, int ticks) throws Exception {
        Emulator.canvas.keyPressed(key);
        Emulator.ticks(ticks);
        Emulator.canvas.keyReleased(key);
        Emulator.ticks(2);
    }

    static Object call(String name, Object... args) throws Exception {
        // Only these two go through Emulator.held. Other methods run at once on this thread: the
        // first declared method with a matching name and argument count is taken, with int
        // arguments boxed as Integer.
        if (name.equals("changeState") || name.equals("enterMap")) {
            return Emulator.held(name, args);
        }
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(Emulator.canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static boolean waitState(final int state) throws Exception {
        // The two ticks come first so that a state change just asked for has begun; otherwise the
        // old state 8 could pass the poll at once.
        Emulator.ticks(2);
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState == state;
            }
        });
    }

    static boolean waitSub(final int sub) throws Exception {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("currentSubState") == sub;
            }
        });
    }
}
