/*
 * JUnit tests that drive one shared GameCanvas through the Emulator helper into fights on map 3
 * and check encounters, commands, rewards, paid cards and defeat. onMap3 resets the game's fields
 * by reflection, loads map 3 through state 7 and waits for free play in state 8. meetChaser builds
 * on it by walking into a chaser until the fight state 46 opens. command and waitPhase then step
 * the Battle through its phases with key presses. Because the canvas and static flags outlive each
 * test, every test starts from onMap3 and sets back any shared flag it changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Encounters, the fight, its end and the purchases in it, played on map 3. */
public class BattleTest {
    /**
     * Built from the title by the first onMap3 and reused by every later test, so state set by one
     * test stays for the next unless onMap3 resets it.
     */
    private static GameCanvas canvas;

    /** A new game's data with the player on map 3 at tile (col, row), in free play. */
    private static void onMap3(int col, int row) throws Exception {
        if (canvas == null) {
            canvas = Emulator.toTitle();
        }
        // the map's soft-key icons are set by the menus; paint's encounter flash needs them
        if (Emulator.get("softKeyIcons") == null) {
            // Two 1x1 images are enough to keep the encounter flash from drawing with no icons.
            Emulator.set("softKeyIcons", new Image[] {Image.createImage(1, 1), Image.createImage(1, 1)});
        }
        // A fresh GameData, with the map, chest, event and chaser fields, puts each test at the
        // same start whatever the last test left.
        Emulator.set("gameData", new GameData());
        Emulator.set("currentMap", Integer.valueOf(1));
        Emulator.set("chestsOpened", new boolean[61][5]);
        Emulator.set("eventTable", new int[0][4]);
        Emulator.set("autoPlay", Boolean.FALSE);
        Emulator.set("inStoryBattle", Boolean.FALSE);
        Emulator.set("caughtChasers", null);
        Emulator.set("mapId", Integer.valueOf(3));
        GameCanvas.failed = false;
        GameCanvas.debugMode2 = false;
        // Tile centres in pixels with 16-pixel tiles: tile (6, 10) starts the player at (104,
        // 168).
        GameData.roleInit[0] = col * 16 + 8;
        GameData.roleInit[1] = row * 16 + 8;
        // Rebuilds the task list from the new game data before the map loads.
        call("rebuildTasks");
        // State 7 loads the map named by mapId; the game should then settle in state 8, free play.
        Emulator.held("changeState", new Object[] {Integer.valueOf(7)});
        assertTrue("map 3 in free play", state(8));
    }

    /**
     * Matches on name and argument count only, not on parameter types, and invokes the first such
     * declared method on the shared canvas.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Returns Emulator.waitFor's answer while it polls the static currentState for s.
     */
    private static boolean state(final int s) throws InterruptedException {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState == s;
            }
        });
    }

    /**
     * Reads the canvas's battle field, which the victory test shows is null again once the fight
     * has ended.
     */
    private static Battle battle() {
        return (Battle) Emulator.get("battle");
    }

    /** Walks right into the chaser at (9,10) and waits for the fight. */
    private static Battle meetChaser() throws Exception {
        onMap3(6, 10);
        // The key stays down until state 46 or the wait ends, and is released before the assert so
        // a failed wait leaves no held key for the next test.
        canvas.keyPressed(Emulator.RIGHT);
        boolean met = state(46);
        canvas.keyReleased(Emulator.RIGHT);
        assertTrue("the fight opens", met);
        return battle();
    }

    /** Waits for the hero's command, then picks command c from the top. */
    private static void command(Battle b, int c) throws Exception {
        // The cursor can only be moved once the hero's command phase is up.
        waitPhase(b, Battle.COMMAND);
        // Each down press moves the battle's command cursor one step, and the loop stops when it
        // rests on c.
        while (b.command != c) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    private static void waitPhase(final Battle b, final int phase) throws InterruptedException {
        // A failed wait names the phase it waited for.
        assertTrue("phase " + phase, Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return b.phase == phase;
            }
        }));
    }

    @Test
    public void aChaserCaughtFlashesLoadsOnceAndOpensTheFightToBattleMusic() throws Exception {
        onMap3(6, 10);
        // Sound is switched on only so the music choice can be checked, and it is switched off
        // again at the end.
        Emulator.set("soundEnabled", Boolean.TRUE);
        canvas.keyPressed(Emulator.RIGHT);
        assertTrue("caught", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // battleStarting is set as soon as the chaser is touched, before the flash.
                return ((Boolean) Emulator.get("battleStarting")).booleanValue();
            }
        }));
        canvas.keyReleased(Emulator.RIGHT);
        assertTrue("the flash counts", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Leaving state 8 also counts, so a flash that ends between two polls does not
                // fail the wait.
                return Emulator.getInt("battleFlashFrames") > 0 || GameCanvas.currentState != 8;
            }
        }));
        assertTrue("loading, then the fight", state(46));
        Battle b = battle();
        assertEquals("sub-state", 11, Emulator.getInt("currentSubState"));
        assertEquals("battle music", 2, Emulator.getInt("currentBgm"));
        assertTrue("1 to 3 enemies", b.enemies.length >= 1 && b.enemies.length <= 3);
        for (int i = 0; i < b.enemies.length; i++) {
            // Each enemy row is read as {group, level}: groups 0 or 1 and levels 4 or 5 on map 3.
            assertTrue("map 3's groups and levels", b.enemies[i][0] <= 1 && b.enemies[i][1] >= 4 && b.enemies[i][1] <= 5);
        }
        assertEquals("the party of the game data", 1, b.heroIds.length);
        // A new game's single hero starts with 210 HP.
        assertEquals(210, b.heroHp[0]);
        Emulator.ticks(5);
        // Five more ticks keep the same Battle object, so the encounter is not started a second
        // time.
        assertTrue("started once", b == battle());
        Emulator.set("soundEnabled", Boolean.FALSE);
    }

    @Test
    public void aScriptsBattleStepFightsItsStageTableWithTheScriptsFlagsCleared() throws Exception {
        onMap3(5, 5);
        // Cover and pause are switched on so the test can check that the script's fight clears
        // them.
        Emulator.set("dimScreen", Boolean.TRUE);
        GameCanvas.paused = true;
        Emulator.set("currentMap", Integer.valueOf(18));
        Emulator.set("replaying", Boolean.FALSE);
        // Run by autoPlay, these rows should fight stage table 19 and move currentMap from 18 to
        // 19 before the fight shows.
        Emulator.set("eventTable", new int[][] {{13, 19, 0, 0}, {10, 1, 0, 0}});
        Emulator.set("autoPlay", Boolean.TRUE);
        assertTrue(state(46));
        Emulator.ticks(2);
        Battle b = battle();
        // getStageTable(19) gives group 18 at level 10 as its first enemy.
        assertEquals("getStageTable(19)", 18, b.enemies[0][0]);
        assertEquals(10, b.enemies[0][1]);
        assertEquals("the finish row after the fight row ran in the flash", 19, canvas.currentMap);
        assertFalse("no cover", ((Boolean) Emulator.get("dimScreen")).booleanValue());
        assertFalse("the script stopped", ((Boolean) Emulator.get("autoPlay")).booleanValue());
        assertFalse(GameCanvas.paused);
        // Command 4, flight, is refused in a story fight: the battle only sets its message and
        // stays open.
        command(b, 4);
        assertEquals("a story fight cannot be fled", "\u65e0\u6cd5\u9003\u8dd1", b.message);
        assertFalse(b.over);
        // One enemy HP left, so the attack and its target choice win the fight.
        b.enemyHp[0] = 1;
        command(b, 0);
        Emulator.press(Emulator.FIRE);
        waitPhase(b, Battle.WIN);
        Emulator.press(Emulator.FIRE);
        // Stage 19 plays no cartoon after the win, so the game goes straight back to the map.
        assertTrue("progress 19 has no cartoon: back on the map", state(8));
        assertFalse(((Boolean) Emulator.get("inStoryBattle")).booleanValue());
    }

    @Test
    public void attackSkillPotionAndFlightChangeTheFightAsTheRulesSay() throws Exception {
        Battle b = meetChaser();
        // Only the first enemy stays alive, with 1000 HP so one blow cannot kill it, and no enemy
        // hits back.
        for (int i = 0; i < b.enemyHp.length; i++) {
            b.enemyHp[i] = b.enemyMaxHp[i] = i == 0 ? 1000 : 0;
            b.enemyAtk[i] = 0;
        }
        // attack: (2 x 15 - defence) x 90..110 %, doubled by a critical hit
        command(b, 0);
        Emulator.press(Emulator.FIRE);
        int dealt = 1000 - b.enemyHp[0];
        int blow = 30 - b.enemyDef[0];
        // With a defence of 6 the blow is 24, so damage lies between 21 and 52: 24 x 90 / 100 up
        // to 24 x 110 / 100 x 2.
        assertTrue("attack " + dealt, dealt >= blow * 90 / 100 && dealt <= blow * 110 / 100 * 2);
        // skill 0 of the first hero: 130 % on one enemy for 15 MP
        command(b, 1);
        waitPhase(b, Battle.SKILL);
        // 10 MP is below the skill's cost of 15, so fire is refused and the message still shows
        // three ticks later.
        b.heroMp[0] = 10;
        Emulator.press(Emulator.FIRE);
        Emulator.ticks(3);
        assertEquals("refused, readable until the next key", "\u6cd5\u529b\u4e0d\u8db3", b.message);
        b.heroMp[0] = 110;
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // 110 MP less the 15 the skill costs.
        assertEquals("MP", 95, b.heroMp[0]);
        // The skill's hit takes the enemy below what the first attack left.
        assertTrue("skill", b.enemyHp[0] < 1000 - dealt);
        // potion 0 heals 30 % of the maximum and leaves the bag
        waitPhase(b, Battle.COMMAND);
        b.heroHp[0] = 10;
        command(b, 2);
        waitPhase(b, Battle.ITEM);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // 30 % of the 210 maximum is 63, added to the 10 HP left.
        assertEquals("healed", 10 + 63, b.heroHp[0]);
        GameData data = (GameData) Emulator.get("gameData");
        // The use takes one of item 0 from the game data's bag, leaving 2.
        assertEquals("the bag", 2, data.itemCounts[0]);
        // flight ends a random fight without rewards, back on the map with the chaser hidden
        waitPhase(b, Battle.COMMAND);
        // Fleeing a random fight goes back to the map with no experience and with the fight's HP
        // written back.
        command(b, 4);
        assertTrue(state(8));
        assertEquals("no experience", 0, data.heroStates[0][GameData.EXP]);
        assertEquals("HP kept", b.heroHp[0], data.heroStates[0][GameData.HP]);
        // Column 0 of each caught-chaser row is that chaser's index in the sprites array.
        int[][] caught = (int[][]) Emulator.get("caughtChasers");
        Sprite chaser = ((Sprite[]) Emulator.get("sprites"))[caught[0][0]];
        assertFalse("the chaser stays hidden", chaser.active);
    }

    @Test
    public void victoryGrantsExperienceAndMoneyTimesTheBoughtMultipliersAndRaisesLevels() throws Exception {
        Battle b = meetChaser();
        GameData data = (GameData) Emulator.get("gameData");
        data.heroStates[0][GameData.EXP] = 90;
        // Game mode 4 multiplies the experience by 4; deathCount 0 keeps the money at x1.
        canvas.gameMode = 4;
        canvas.deathCount = 0;
        int exp = 0, money = 0;
        for (int i = 0; i < b.enemies.length; i++) {
            // Per enemy 10 + 5 x level experience and 5 + 3 x level money: a level 4 enemy gives
            // 30 and 17.
            exp += 10 + 5 * b.enemies[i][1];
            money += 5 + 3 * b.enemies[i][1];
            // Only the first enemy is left standing, with 1 HP.
            b.enemyHp[i] = i == 0 ? 1 : 0;
        }
        command(b, 0);
        Emulator.press(Emulator.FIRE);
        waitPhase(b, Battle.WIN);
        // The mode is set back before the asserts so a failure cannot leave x4 for later tests.
        canvas.gameMode = 0;
        assertEquals("experience x4", exp * 4, b.gainedExp);
        assertEquals("money x1 when none was bought", money, data.money);
        // Level L needs L x 100 experience: one level 4 enemy gives 120, so 210 in all, level 2
        // after spending 100, with 110 left.
        int level = 1, left = 90 + exp * 4;
        while (left >= level * 100) {
            left -= level * 100;
            level++;
        }
        assertEquals("levels rise", level, data.heroStates[0][GameData.LEVEL]);
        assertEquals(left, data.heroStates[0][GameData.EXP]);
        Emulator.press(Emulator.FIRE);
        assertTrue("back on the map", state(8));
        assertNull(Emulator.get("battle"));
        // Leaving the fight refills HP to the maximum of the new level.
        assertEquals("full HP of the new level", data.maxHp(0), data.heroStates[0][GameData.HP]);
    }

    @Test
    public void killsCountForARunningKillTaskAndMoneyDoublesWhenBought() throws Exception {
        Battle b = meetChaser();
        // a taken kill task whose target is the first enemy's type
        int[] shipped = TaskScripts.tasks[0];
        // The shipped row is kept and replaced by a type 1 kill task on map 2's NPC kind 6 that
        // targets the first enemy's group, with a goal of 9.
        TaskScripts.tasks[0] = new int[] {1, 2, 6, b.enemies[0][0], 9, 0};
        ((int[][]) Emulator.get("taskProgress"))[0] = new int[] {1, 0, 0};
        Emulator.set("tasks", null);
        NewGameTest.call("rebuildTasks");
        int same = 0, money = 0;
        for (int i = 0; i < b.enemies.length; i++) {
            same += b.enemies[i][0] == b.enemies[0][0] ? 1 : 0;
            money += 5 + 3 * b.enemies[i][1];
            // Every enemy is left with 1 HP so the kill-all card ends the fight.
            b.enemyHp[i] = 1;
        }
        // deathCount 2 doubles the fight's money.
        canvas.deathCount = 2;
        // the kill-all card answers paid here
        GameCanvas.debugMode2 = true;
        waitPhase(b, Battle.WIN);
        canvas.deathCount = 0;
        assertFalse("the flag is cleared", GameCanvas.debugMode2);
        // The shipped row is restored before any assert, so a failure leaves the table as shipped.
        TaskScripts.tasks[0] = shipped;
        // Each killed enemy of the target group adds one to the task's amount, and column 2 of its
        // progress row keeps the same count for saving.
        assertEquals("kills of the task's enemy", same, ((LevelSpec[]) Emulator.get("tasks"))[0].amount);
        assertEquals("saved with the tasks", same, ((int[][]) Emulator.get("taskProgress"))[0][2]);
        assertEquals("money x2", money * 2, ((GameData) Emulator.get("gameData")).money);
        Emulator.press(Emulator.FIRE);
        assertTrue(state(8));
    }

    @Test
    public void defeatOffersTheFreeReviveAndTheFightGoesOn() throws Exception {
        Battle b = meetChaser();
        // One HP, so the enemies' turn after the attack brings the hero down.
        b.heroHp[0] = 1;
        command(b, 0);
        Emulator.press(Emulator.FIRE);
        assertTrue("the revive card", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("currentSubState") == 19;
            }
        }));
        // Chapter 11 is the revive card on sub-state 19.
        assertEquals(11, GameCanvas.currentChapter);
        // The first left soft key takes the offer, free before activation, and sets chapterLocked
        // to 1; the second closes the card.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("free before activation: revived", 1, Emulator.getInt("chapterLocked"));
        Emulator.press(Emulator.LEFT_SOFT);
        waitPhase(b, Battle.COMMAND);
        assertEquals("the fight goes on", 46, GameCanvas.currentState);
        // The revive restores the full 210 HP and clears the failed flag, and the fight goes on.
        assertEquals(210, b.heroHp[0]);
        assertFalse("the flag is cleared", GameCanvas.failed);
        assertFalse(b.over);
        command(b, 4);
        assertTrue(state(8));
    }

    @Test
    public void refusingTheReviveEndsAtTheTitle() throws Exception {
        Battle b = meetChaser();
        b.heroHp[0] = 1;
        command(b, 0);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("currentSubState") == 19;
            }
        }));
        // Refusing the revive ends the game at the title, state 3 with sub-state 4.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("the title", state(3));
        assertEquals(4, Emulator.getInt("currentSubState"));
    }

    @Test
    public void theKillAllCardUnpaidLeavesTheFightAsItWas() throws Exception {
        Battle b = meetChaser();
        // Command 3 opens the kill-all card, chapter 10 on sub-state 19.
        command(b, 3);
        assertEquals(19, Emulator.getInt("currentSubState"));
        assertEquals(10, GameCanvas.currentChapter);
        Emulator.press(Emulator.LEFT_SOFT);
        // Without the paid flag the card answers unpaid with chapterLocked 2, and no enemy is
        // hurt.
        assertEquals("unpaid", 2, Emulator.getInt("chapterLocked"));
        Emulator.press(Emulator.LEFT_SOFT);
        waitPhase(b, Battle.COMMAND);
        assertTrue("the enemies stand", b.enemyHp[0] > 0);
        command(b, 4);
        assertTrue(state(8));
    }

    @Test
    public void noEnemyTableReturnsToTheMapAndPaintSurvivesNoBattle() throws Exception {
        onMap3(5, 5);
        // key 10 marks a boss fight but getStageTable has no row for it
        Emulator.set("eventTable", new int[][] {{13, 10, 0, 0}});
        Emulator.set("autoPlay", Boolean.TRUE);
        assertTrue("the flash, then loading", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState != 8;
            }
        }));
        assertTrue("not stuck in 45", state(8));
        assertFalse(((Boolean) Emulator.get("inStoryBattle")).booleanValue());
        // a paint of state 46 after finishBattle released the battle
        Emulator.set("battle", null);
        Image img = Image.createImage(320, 240);
        int s = GameCanvas.currentState;
        GameCanvas.currentState = 46;
        try {
            java.lang.reflect.Method paint = GameCanvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
            paint.setAccessible(true);
            paint.invoke(canvas, img.getGraphics());
        } finally {
            // The real state is put back even if paint throws.
            GameCanvas.currentState = s;
        }
    }
}
