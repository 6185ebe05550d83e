/*
 * Drives the shared emulator through the game's menus with key presses and checks the outcome by
 * reading the canvas's private fields through Emulator's reflection helpers. The tests run in name
 * order on one game, so each starts where the previous one stopped. freePlay either reaches free
 * play (state 8, sub-state 11) or finds it already running. d_ saves chosen values and records
 * money and place in the static fields, and e_ and f_ then check through assertSavedGame that load
 * and continue bring them back. systemMenu, until and rows wrap the repeated key sequences and
 * polls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu, the system menu, save, load and continue, played in one emulator in this
 * order: continue without a save, a new game to free play, the menus, save, load, exit and
 * continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * This is the game's own GameData object, so writes through it change the running game at
     * once.
     */
    static GameData data() {
        return (GameData) Emulator.get("gameData");
    }

    static int sub() {
        return Emulator.getInt("currentSubState");
    }

    /**
     * Both the top-level state and the sub-state must match in the same poll; this returns false
     * on timeout instead of throwing, so callers assert on the result.
     */
    static boolean until(final int state, final int sub) throws InterruptedException {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState == state && sub() == sub;
            }
        });
    }

    /** A new game with the story skipped, up to free play on its first map. */
    static void freePlay() throws InterruptedException {
        // The soft-key icons come with the first map's data; paint acts on sub-state 103 after them.
        if (Emulator.get("softKeyIcons") == null) {
            // These are set only when absent, so icons that a loaded map already provided are
            // kept.
            Emulator.set("softKeyIcons", new Image[] {Image.createImage(1, 1), Image.createImage(1, 1)});
        }
        // If the game is already in state 8, an earlier test left it running, so the title and
        // new-game steps are skipped and the loop below only waits out any script.
        if (GameCanvas.currentState != 8) {
            Emulator.toTitle();
            // The new game is the title entry at cursor 0; LEFT is pressed until cursorPos reaches
            // it, and the loop does not stop otherwise.
            while (Emulator.getInt("cursorPos") != 0) {
                Emulator.press(Emulator.LEFT);
            }
            Emulator.press(Emulator.FIRE);
        }
        // This tries at most 100 presses. FIRE moves a dialog (sub-state 10) on, and KEY_0 skips
        // story pages otherwise. The loop ends only in sub-state 11 with autoPlay off, because a
        // cartoon keeps autoPlay on even between its dialogs.
        for (int i = 0; i < 100; i++) {
            if (GameCanvas.currentState == 8 && sub() == 11 && !((Boolean) Emulator.get("autoPlay")).booleanValue()) {
                return;
            }
            Emulator.press(GameCanvas.currentState == 8 && sub() == 10 ? Emulator.FIRE : Emulator.KEY_0);
        }
        throw new AssertionError("no free play");
    }

    /** The ids the open menu page lists. */
    static int[] rows() throws Exception {
        // rows is private to MenuScreen, so it is invoked reflectively on the current menuScreen;
        // with no menu open that field is null and the invoke throws.
        java.lang.reflect.Method m = MenuScreen.class.getDeclaredMethod("rows");
        m.setAccessible(true);
        return (int[]) m.invoke(Emulator.get("menuScreen"));
    }

    static void systemMenu(int option) throws InterruptedException {
        Emulator.press(Emulator.RIGHT_SOFT);
        // The cursor starts at entry 0, so option DOWN presses reach the entry. Checking
        // menuOptionIndex before FIRE makes a miscounted press fail here rather than in a later
        // assertion.
        assertEquals(13, sub());
        for (int i = 0; i < option; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(option, Emulator.getInt("menuOptionIndex"));
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void a_continueWithoutASaveSaysSoAndGoesBackToTheMenu() throws Exception {
        // This runs first, before d_ saves, so continue (RIGHT then FIRE on the title) finds no
        // save. It shows a message box (sub-state 14) that returns to the title menu (3, 4) by
        // itself.
        Emulator.toTitle();
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(14, sub());
        assertEquals("没有存档", ((String[]) Emulator.get("messageLines"))[0]);
        assertTrue(until(3, 4));
    }

    @Test
    public void b_inGameMenuUsesAPotionEquipsAPieceAndCloses() throws Exception {
        freePlay();
        GameData d = data();
        // HP 10 leaves room for the potion to show its effect; addEquip puts a second pair of
        // shoes, id 10, in the bag. The potion count is read before use so the decrement can be
        // checked.
        d.heroStates[0][GameData.HP] = 10;
        d.addEquip(10, 0, 1);
        int potions = d.itemCounts[0];
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(12, sub());
        assertNotNull(Emulator.get("menuScreen"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // 30% of 210 is 63, and 10 + 63 gives 73.
        assertEquals("30% of 210 healed", 73, d.heroStates[0][GameData.HP]);
        assertEquals(potions - 1, d.itemCounts[0]);
        int defense = d.defense(0);
        // RIGHT_SOFT backs out of the item page, then DOWN and FIRE open the equipment page.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // The worn pieces are listed first, with the starting shoes 9 in the slot-2 position,
        // followed by the bag's shoes 10 last.
        assertArrayEquals("the worn pieces (已装备), then the bag's", new int[] {36, 0, 9, 18, 27, 10}, rows());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals("shoes on slot 2", 10, d.heroStates[0][GameData.EQUIP + 2]);
        assertArrayEquals("the shoes put on leave the bag, the starting shoes go back", new int[] {1, 0},
                new int[] {d.equipCounts[9], d.equipCounts[10]});
        // The gain is read back through defense(0), which works it out from the worn pieces.
        assertEquals(defense + 5, d.defense(0));
        // The rows show the swap: 10 is now in the worn position and 9 is back at the end as a bag
        // piece.
        assertArrayEquals(new int[] {36, 0, 10, 18, 27, 9}, rows());
        // Each RIGHT_SOFT backs out one level: the menu page to the in-game menu (12), then that
        // to free play (11), which also clears menuScreen.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(12, sub());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(11, sub());
        assertNull(Emulator.get("menuScreen"));
    }

    @Test
    public void c_systemMenuSwitchesMusicFindsNoSaveShowsHelpAndOffersAndCloses() throws Exception {
        freePlay();
        // Option 1 opens the music dialog. Each FIRE flips soundEnabled, so two presses leave the
        // setting as this test found it.
        systemMenu(1);
        assertEquals(1, Emulator.getInt("dialogMode"));
        boolean music = ((Boolean) Emulator.get("soundEnabled")).booleanValue();
        Emulator.press(Emulator.FIRE);
        assertEquals(!music, ((Boolean) Emulator.get("soundEnabled")).booleanValue());
        // Starting the music may hold the game loop a while.
        final int frame = Emulator.getInt("animFrame");
        // The result is not asserted; if animFrame never moves, the test goes on after the 15 s
        // wait.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("animFrame") > frame + 1;
            }
        });
        Emulator.press(Emulator.FIRE);
        assertEquals(music, ((Boolean) Emulator.get("soundEnabled")).booleanValue());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.getInt("dialogMode"));
        // From option 1, two DOWN presses reach load (option 3). With no save yet, dialogMode 11
        // shows and then clears to 0 by itself.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("没有存档！", 11, Emulator.getInt("dialogMode"));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("dialogMode") == 0;
            }
        }));
        // One more DOWN reaches the purchase card, which opens in sub-state 19 for product 2, read
        // back from currentChapter.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("double experience card", 19, sub());
        assertEquals(2, Emulator.getInt("currentChapter"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(13, sub());
        // Cancelling the card returns to the system menu (13). The two UP presses reach help,
        // which sits one entry above exit, as the DOWN to the exit prompt below shows.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals("help", 5, Emulator.getInt("dialogMode"));
        // RIGHT pages the help from topic 0 to topic 1.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("helpTopic"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("是否退出?", 103, sub());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(13, sub());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(11, sub());
    }

    /**
     * These are static because JUnit 4 makes a new instance for each test method; d_ stores the
     * saved values here for e_ and f_.
     */
    static int money, x, y;

    @Test
    public void d_saveWritesTheGame() throws Exception {
        freePlay();
        GameData d = data();
        // Values unlike a fresh game's are set before saving, so a load that restores nothing
        // cannot pass.
        d.money = 321;
        d.points = 4;
        d.skillLevels[0] = 3;
        d.flags[2] = 7;
        systemMenu(2);
        assertEquals("是否存档？", 2, Emulator.getInt("dialogMode"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("存档成功", 10, Emulator.getInt("dialogMode"));
        assertTrue(((Boolean) Emulator.get("saveExists")).booleanValue());
        // The place is taken from GameData.roleInit after the save; assertSavedGame compares it
        // with sprite 0's position once a load has run.
        money = d.money;
        x = GameData.roleInit[0];
        y = GameData.roleInit[1];
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("dialogMode") == 0;
            }
        }));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(11, sub());
    }

    /** The game as saved in d_: money, points, skill level, story flag, bag and the player's place. */
    static void assertSavedGame() {
        GameData d = data();
        assertEquals(money, d.money);
        assertEquals(4, d.points);
        assertEquals(3, d.skillLevels[0]);
        // The level is checked in both skillLevels and the skill object, so a load must rebuild
        // skills[0] as well as the array.
        assertEquals(3, d.skills[0].level);
        assertEquals(7, d.flags[2]);
        // These are the shoes b_ put on, still worn when d_ saved.
        assertEquals(10, d.heroStates[0][GameData.EQUIP + 2]);
        assertEquals(x, ((Sprite[]) Emulator.get("sprites"))[0].posX);
        assertEquals(y, ((Sprite[]) Emulator.get("sprites"))[0].posY);
    }

    @Test
    public void e_loadGoesBackToTheSavedGame() throws Exception {
        freePlay();
        // Money, the flag and the player's position are all changed, so the load has something to
        // undo.
        data().money = 5;
        data().flags[2] = 0;
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        // Option 3 is load; LEFT_SOFT confirms it and the game comes back in free play.
        systemMenu(3);
        assertEquals("是否读档？", 3, Emulator.getInt("dialogMode"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(until(8, 11));
        assertSavedGame();
    }

    @Test
    public void f_exitToTheTitleAndContinueTheSavedGame() throws Exception {
        freePlay();
        data().money = 5;
        // UP from the first entry reaches the exit entry, whose prompt is sub-state 103.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(103, sub());
        // Accepting the prompt leads to the title menu (3, 4). RIGHT and FIRE then choose
        // continue, which now has d_'s save.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(until(3, 4));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertTrue(until(8, 11));
        // The continued game runs no script, so the opening cartoon is not replayed.
        assertFalse(((Boolean) Emulator.get("autoPlay")).booleanValue());
        assertSavedGame();
    }
}
