/*
 * JUnit tests on map 2 for chests, the reward screen, the single task and its NPC, the name banner
 * and saving. newGameOnMap2 resets the game the way a new game does, clears every task's progress,
 * rebuilds the tasks and enters map 2 at a tile, waiting for free play. The other helpers read the
 * canvas's fields through Emulator, walk the player until it faces a sprite kind, or run a script
 * row until autoPlay stops. Tests that swap a shared table restore it in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Chests and their rewards, tasks and their NPC, on map 2. */
public class ChestTaskTest {
    /**
     * Parameter-type arrays for getDeclaredMethod, so call finds a method by its exact signature.
     */
    static final Class[] NONE = new Class[0];
    static final Class[] INT = {int.class};

    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(Emulator.canvas, args);
    }

    static Object call(String name) throws Exception {
        return call(name, NONE, new Object[0]);
    }

    /** A fresh game (what the new game sets up, without its opening cartoon) on map 2 at the tile. */
    static void newGameOnMap2(int col, int row) throws Exception {
        // The title is reached once and the canvas kept for all tests.
        if (Emulator.canvas == null) {
            Emulator.toTitle();
        }
        call("resetGameState");
        // Every task's progress row goes back to {0, 0, 0}, untaken, before the tasks are rebuilt.
        int[][] tasks = taskProgress();
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = new int[3];
        }
        Emulator.set("tasks", null);
        call("rebuildTasks");
        enterMap2(col, row);
    }

    static void enterMap2(int col, int row) throws Exception {
        Emulator.set("mapId", new Integer(2));
        // Tile corners in pixels: tile (10, 10) starts the player at (160, 160).
        GameData.roleInit[0] = col << 4;
        GameData.roleInit[1] = row << 4;
        Emulator.held("changeState", new Object[] {new Integer(7)});
        assertTrue("map 2 in free play", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Free play needs both state 8 and sub-state 11.
                return GameCanvas.currentState == 8 && Emulator.getInt("currentSubState") == 11;
            }
        }));
    }

    static Sprite player() {
        return (Sprite) Emulator.get("player");
    }

    static GameData data() {
        return (GameData) Emulator.get("gameData");
    }

    static int[][] taskProgress() {
        return (int[][]) Emulator.get("taskProgress");
    }

    static LevelSpec task0() {
        return ((LevelSpec[]) Emulator.get("tasks"))[0];
    }

    /** Walks towards direction key until the player faces a sprite of the kind. */
    static void face(int key, int kind) throws Exception {
        // At most eight presses; facingType holds the kind of sprite in front of the player.
        for (int i = 0; i < 8 && player().facingType != kind; i++) {
            Emulator.press(key);
        }
        assertEquals("facing", kind, player().facingType);
    }

    static Sprite chest() {
        Sprite[] sprites = (Sprite[]) Emulator.get("sprites");
        for (int i = 0; i < sprites.length; i++) {
            // Kind 65 is the chest; the first one found in the sprites array is returned.
            if (sprites[i] != null && sprites[i].type == 65) {
                return sprites[i];
            }
        }
        return null;
    }

    static String rewardLine() {
        // The text of the reward the screen shows now.
        return ((RewardList) Emulator.get("chestRewards")).texts[Emulator.getInt("rewardIndex")];
    }

    /**
     * The message box's wrapped lines joined back into one string, to compare with a task line.
     */
    static String messageShown() {
        String[] lines = (String[]) Emulator.get("messageLines");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            sb.append(lines[i]);
        }
        return sb.toString();
    }

    /**
     * The script runs under autoPlay, which is cleared when it ends.
     */
    static void runScript(int[][] rows) throws Exception {
        call("runScript", new Class[] {int[][].class}, new Object[] {rows});
        assertTrue("script ended", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !((Boolean) Emulator.get("autoPlay")).booleanValue();
            }
        }));
    }

    @Test
    public void fireOnAClosedChestShowsAndGrantsEachRewardAndTheChestStaysOpen() throws Exception {
        newGameOnMap2(10, 10);
        int money = data().money;
        int held = data().itemCounts[1];
        face(Emulator.UP, 65);
        Emulator.press(Emulator.FIRE);
        // Sub-state 15 is the reward screen, and the chest's actionId is 1 from the moment it is
        // opened.
        assertEquals("reward screen", 15, Emulator.getInt("currentSubState"));
        assertEquals(1, chest().actionId);
        assertEquals("得到200钱", rewardLine());
        // Each fire grants the reward shown and moves to the next: 200 money, then 2 of item 1.
        Emulator.press(Emulator.FIRE);
        assertEquals(money + 200, data().money);
        assertEquals("得到2个回春散", rewardLine());
        Emulator.press(Emulator.FIRE);
        assertEquals(held + 2, data().itemCounts[1]);
        assertEquals("back to play", 11, Emulator.getInt("currentSubState"));

        // Re-entering rebuilds the sprites, and the chest still comes up open.
        enterMap2(10, 10);
        assertEquals("open after re-entering", 1, chest().actionId);
        face(Emulator.UP, 65);
        Emulator.press(Emulator.FIRE);
        // Fire on an open chest leaves play as it was and gives nothing.
        assertEquals("an open chest gives nothing", 11, Emulator.getInt("currentSubState"));
        assertEquals(money + 200, data().money);
    }

    @Test
    public void theTaskNpcSaysItsLineAndTheTaskIsDoneOnceItsGoalIsMet() throws Exception {
        newGameOnMap2(20, 10);
        face(Emulator.UP, 6);
        Emulator.press(Emulator.FIRE);
        assertEquals("message box", 14, Emulator.getInt("currentSubState"));
        assertEquals(TaskScripts.lines[0][0], messageShown());
        assertEquals("talking does not take the task", 0, taskProgress()[0][0]);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("currentSubState") == 11;
            }
        });

        // Row 10 with 4 takes task 0, setting its progress state to 1.
        runScript(new int[][] {{10, 4, 0, 0}});
        assertEquals("a script step takes it", 1, taskProgress()[0][0]);
        assertEquals("已有0个", Emulator.canvas.getTaskStatus(0));
        Emulator.press(Emulator.FIRE);
        assertEquals(TaskScripts.lines[0][1], messageShown());
        assertEquals(1, taskProgress()[0][0]);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("currentSubState") == 11;
            }
        });

        // Task 0's row asks for 2 of item 1, so adding them meets the goal at the next talk.
        data().addItem(1, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals("goal met at the first talk", TaskScripts.lines[0][2], messageShown());
        // Progress state 2 is done, and the status text changes with it.
        assertEquals(2, taskProgress()[0][0]);
        assertEquals("已完成", Emulator.canvas.getTaskStatus(0));
    }

    @Test
    public void theNameBannerShowsWhileThePlayerFacesSomeone() throws Exception {
        newGameOnMap2(20, 10);
        // Pixel 0 is where the name banner goes; without a face it shows the plain map.
        int plain = paint()[0];
        face(Emulator.UP, 6);
        assertNotEquals("banner over the map", plain, paint()[0]);
        newGameOnMap2(10, 10);
        face(Emulator.UP, 65);
        int[] shot = paint();
        // Facing the chest with the kind 6 NPC on screen still changes the banner pixel, and the
        // player's pixel shows the player drawn after her.
        assertNotEquals("facing the chest, with her on screen", plain, shot[0]);
        assertNotEquals("the player, drawn after her, is drawn", plain, shot[1]);
    }

    /** Paints a frame: the pixel in the banner's place and the one at the player's middle. */
    static int[] paint() {
        // A 320 x 240 frame.
        Image img = Image.createImage(320, 240);
        Emulator.canvas.paint(img.getGraphics());
        int[] rgb = new int[2];
        img.getRGB(rgb, 0, 1, 140, 4, 1, 1);
        Sprite p = player();
        // The player's point on screen, 4 pixels above its position, moved by the map's scroll.
        img.getRGB(rgb, 1, 1, p.posX + Emulator.getInt("scrollX"), p.posY + Emulator.getInt("scrollY") - 4, 1, 1);
        return rgb;
    }

    // ---- the rules the jobs rest on

    @Test
    public void rewardKindsMoneySkillLevelsEquipmentAndPoints() throws Exception {
        newGameOnMap2(10, 10);
        // The shipped table is kept and restored in the finally block.
        int[][] shipped = GameData.rewardTable;
        try {
            // Each reward row {table row, amount} picks a {kind, value} row here: kind 0 money, 1
            // skill level, 2 equipment, 3 points.
            GameData.rewardTable = new int[][] {{0, 0}, {1, 17}, {2, 20}, {3, 0}, {0, 2}};
            RewardList list = new RewardList(0);
            list.rewards = new int[][] {{0, 3}, {1, 1}, {2, 1}, {3, 4}, {4, 9}};
            // Slots and texts are filled so the screen has one entry per reward.
            list.slots = new int[5];
            list.texts = new String[] {"a", "b", "c", "d", "e"};
            GameData d = data();
            d.skillLevels[1] = 6;
            int money = d.money;
            Emulator.set("chestRewards", list);
            Emulator.set("rewardIndex", new Integer(0));
            Emulator.set("currentSubState", new Integer(15));
            // Five fires grant the five rewards, and the last goes back to play.
            for (int i = 0; i < 5; i++) {
                Emulator.press(Emulator.FIRE);
            }
            // Row 0, value 0, pays 50 a unit, so 3 units give 150; row 4, value 2, gives none.
            assertEquals("3 units of value 0 at 50, value 2 gives nothing", money + 150, d.money);
            assertEquals("item 17 raises hero 1's skill level", 7, d.skillLevels[1]);
            assertEquals(1, d.equipCounts[20]);
            assertEquals("pendant 20 counts once", 1, Emulator.getInt("collectedCount"));
            assertEquals(4, d.points);
            assertEquals(11, Emulator.getInt("currentSubState"));

            // Running from reward 1 again: the skill stays at 7, the equipment count rises to 2
            // and the collected count stays at 1.
            Emulator.set("chestRewards", list);
            Emulator.set("rewardIndex", new Integer(1));
            Emulator.set("currentSubState", new Integer(15));
            Emulator.press(Emulator.FIRE);
            Emulator.press(Emulator.FIRE);
            assertEquals("capped at 7", 7, d.skillLevels[1]);
            assertEquals(2, d.equipCounts[20]);
            assertEquals(1, Emulator.getInt("collectedCount"));
        } finally {
            GameData.rewardTable = shipped;
        }
    }

    @Test
    public void taskStatusTextsByType() throws Exception {
        newGameOnMap2(10, 10);
        GameCanvas c = Emulator.canvas;
        LevelSpec t = task0();
        data().money = 70;
        // Type 0 shows money held, 1 the kill count in amount, 2 the bag count of targetId, 3 that
        // skill's level; 5 and 6 show fixed texts.
        t.type = 0;
        assertEquals("已有70钱", c.getTaskStatus(0));
        t.type = 1;
        t.amount = 3;
        assertEquals("已杀3个", c.getTaskStatus(0));
        t.type = 2;
        t.targetId = 1;
        data().addItem(1, 4);
        assertEquals("已有4个", c.getTaskStatus(0));
        t.type = 3;
        t.targetId = 0;
        assertEquals("skill 0 at hero 0's level", "已有1个", c.getTaskStatus(0));
        t.type = 5;
        assertEquals("未找到", c.getTaskStatus(0));
        t.type = 6;
        assertEquals("未完成", c.getTaskStatus(0));
        // A done task shows the done text whatever its type.
        t.done = true;
        assertEquals("已完成", c.getTaskStatus(0));
    }

    @Test
    public void aScriptCanFinishATaskAndTheChestAndTaskSurviveASaveAndLoad() throws Exception {
        newGameOnMap2(10, 10);
        face(Emulator.UP, 65);
        // The first fire opens the chest and the next two take its two rewards.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // Mode 2 in column 3 sets task 0's progress straight to state 2, done.
        runScript(new int[][] {{10, 4, 0, 2}});
        assertEquals("mode 2 sets the target state", 2, taskProgress()[0][0]);
        assertTrue(task0().done);
        // Once done the task no longer answers for NPC kind 6.
        assertEquals("a done task has no NPC entry", -1, ((Integer) call("findTaskIndex", INT, new Object[] {new Integer(6)})).intValue());

        // The save is taken after the chest and task changes; reset and a zeroed progress row make
        // the load the only way back.
        call("saveGame");
        call("resetGameState");
        taskProgress()[0][0] = 0;
        call("loadGame");
        // Chest 0 of map 2 is still open, and task 0 is back at state 2.
        assertTrue(((boolean[][]) Emulator.get("chestsOpened"))[2][0]);
        assertEquals(2, taskProgress()[0][0]);
        call("rebuildTasks");
        enterMap2(10, 10);
        assertEquals("open after loading", 1, chest().actionId);
        assertFalse(((Boolean) Emulator.get("autoPlay")).booleanValue());
    }
}
