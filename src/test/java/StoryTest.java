/*
 * Plays one game from its first cartoon to the ending and beyond. The tests run in name order and
 * share one emulator session, so each test starts where the one before stopped. The sequence runs
 * from s1's fresh game through s5's first task, then from a save on map 57 in s8 to the ending,
 * and on to new games in s8a and s9. currentMap is read as the progress counter: each cartoon that
 * plays sets it to its own number, for example cartoon 5 leaves 5. Helpers drive doors (walkTo),
 * dialogs (closeDialog) and fights (attackUntil). Other test classes' helpers supply waits, script
 * playing and the reflective getters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cartoons, the choice box, story text screens, triggers and the ending, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @Test
    public void s1_cartoonOnePlaysThroughAndHandsControlBack() throws Exception {
        // From the title, fire on entry 0 and two presses of 0 must reach state 8, with the
        // fade-in (action 13) queued first.
        Emulator.toTitle();
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.KEY_0);
        Emulator.press(Emulator.KEY_0);
        assertTrue(NewGameTest.waitState(8));
        assertEquals("the fade-in first", 13, ((int[]) Emulator.get("actionQueue"))[0]);
        assertTrue("dialog after the fade", NewGameTest.waitSub(10));
        assertEquals("柳云 speaks", 1, Emulator.getInt("speakerId"));
        // Portrait slot 0 must be loaded while speaker 1 talks.
        assertNotNull("with a portrait", ((SpriteSheet[]) Emulator.get("portraitSheets"))[0]);
        closeDialog();
        // Sprite slot 4 is the passer-by. The target x is 8*16+8-32 = 104, the centre of tile
        // column 8 less two tiles.
        final Sprite npc = ((Sprite[]) Emulator.get("sprites"))[4];
        assertTrue("the passer-by walks left", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return npc.posX == 8 * 16 + 8 - 32 && !npc.moving;
            }
        }));
        // After the walk, the next dialog only opens once the passer-by has played action 5 and is
        // visible again, with speaker 8 talking.
        assertTrue("turns, plays its walk, hides and shows", NewGameTest.waitSub(10));
        assertEquals(5, npc.actionId);
        assertTrue(npc.visible);
        assertEquals(8, Emulator.getInt("speakerId"));
        closeDialog();
        // Sub-state 14 is the message box, and its first line is checked against the script's
        // text.
        assertTrue("the message of ts.say", NewGameTest.waitSub(14));
        assertEquals("柳云决定回家看看。", ((String[]) Emulator.get("messageLines"))[0]);
        // Cartoon 1 ends by loading map 1, where cartoon 2 sets the progress to 2.
        assertTrue("cartoon 2 on map 1", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.canvas.mapId == 1 && GameCanvas.currentState == 8;
            }
        }));
        assertEquals(2, Emulator.canvas.currentMap);
        assertTrue("the chief speaks", NewGameTest.waitSub(10));
        // playScript clicks through the rest. Control must then return as free play, at progress
        // 3, with the player shown and moving on a held key.
        NewGameTest.playScript();
        assertEquals("free play", 11, Emulator.getInt("currentSubState"));
        assertEquals("progress", 3, Emulator.canvas.currentMap);
        assertTrue("the player shows", ((Sprite[]) Emulator.get("sprites"))[0].active);
        Sprite player = (Sprite) Emulator.get("player");
        int y = player.posY;
        NewGameTest.hold(Emulator.DOWN, 3);
        assertTrue("and walks", player.posY > y);
        // the big head (6) drops the effect sheet; a sprite effect after it still plays and ends
        ChestTaskTest.runScript(new int[][] {{12, 6, 0, 0}, {12, 8, 160, 120}, {10, 0, 0, 0}});
    }

    @Test
    public void s1a_doorsOpenFromWhereTheGamePutsThePlayer() throws Exception {
        // This test starts where s1 left the player. Right presses reach x 238, and each walkTo
        // holds a key until the named map has loaded.
        Sprite player = (Sprite) Emulator.get("player");
        while (player.posX < 238) {
            Emulator.press(Emulator.RIGHT);
        }
        walkTo(Emulator.DOWN, 70);
        walkTo(Emulator.LEFT, 1);
        player = (Sprite) Emulator.get("player");
        // Up presses until y is at most 262, which lines the player up with the next door.
        while (player.posY > 262) {
            Emulator.press(Emulator.UP);
        }
        walkTo(Emulator.RIGHT, 7);
        walkTo(Emulator.LEFT, 1);
        walkTo(Emulator.RIGHT, 7);
        walkTo(Emulator.RIGHT, 59);
        walkTo(Emulator.LEFT, 7);
    }

    @Test
    public void s2_choiceBoxAnswersTheKeys() throws Exception {
        ((Sprite) Emulator.get("player")).hasChoice = true;
        // The call invokes showChoiceBox(3) by reflection. In the choice box, down and up move
        // choiceIndex between 0 and 1.
        NewGameTest.call("showChoiceBox", 3);
        assertEquals("choice box", 17, Emulator.getInt("currentSubState"));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt("choiceIndex"));
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.getInt("choiceIndex"));
        // Fire on the second choice, just looking, closes the box straight into free play.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("just looking: back to play", 11, Emulator.getInt("currentSubState"));
        NewGameTest.call("showChoiceBox", 3);
        // The left soft key takes the stay. The keeper's line must be dialogTexts[4], and two
        // fires close it into play with the night's transition, action 17, queued.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("staying: the keeper speaks on", 10, Emulator.getInt("currentSubState"));
        assertEquals(GM.dialogTexts[4], ((String[]) Emulator.get("messages"))[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(11, Emulator.getInt("currentSubState"));
        assertEquals("the night passes", 17, ((int[]) Emulator.get("actionQueue"))[0]);
        // Waiting for the effect to end keeps the transition from running into the next test.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !NewGameTest.flag("effectPlaying");
            }
        }));
        ((Sprite) Emulator.get("player")).hasChoice = false;
    }

    @Test
    public void s3_triggerOnMapOneStartsItsCartoon() throws Exception {
        // enterMap puts the player on map 1 at (18,10), next to the trigger to the right.
        NewGameTest.call("enterMap", 1, 18, 10);
        assertTrue(NewGameTest.waitState(8));
        // keyPressed and keyReleased are called directly so the key stays down across ticks until
        // the trigger has loaded map 2.
        Emulator.canvas.keyPressed(Emulator.RIGHT);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.canvas.mapId == 2;
            }
        }));
        Emulator.canvas.keyReleased(Emulator.RIGHT);
        assertTrue(NewGameTest.waitState(8));
        // Cartoon 3 runs as autoPlay, and the first event row's second field must be 17.
        assertTrue("cartoon 3 runs", NewGameTest.flag("autoPlay"));
        assertEquals(17, ((int[][]) Emulator.get("eventTable"))[0][1]);
    }

    @Test
    public void s4_storyTextInTheCartoonWaitsForZeroThenTheScriptGoesOn() throws Exception {
        // This test continues cartoon 3 from s3, whose transitions and camera move lead to a
        // dialog.
        assertTrue("after the transitions and the camera", NewGameTest.waitSub(10));
        closeDialog();
        assertTrue(NewGameTest.waitSub(16));
        assertEquals(2, Emulator.getInt("storyNumber"));
        assertTrue(((String[]) Emulator.get("storyLines"))[0].startsWith("一夜之间"));
        // Five ticks must leave the story text up. Only the 0 key advances it, by exactly one
        // script step.
        Emulator.ticks(5);
        assertEquals("held until 0", 16, Emulator.getInt("currentSubState"));
        int step = Emulator.getInt("stepCount");
        Emulator.press(Emulator.KEY_0);
        assertEquals(step + 1, Emulator.getInt("stepCount"));
        // The message, the second party slot filling with hero 1 and the 200 reward come in that
        // order, each waited for.
        assertTrue("王雨荷 joins when the message closes", NewGameTest.waitSub(14));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.canvas.gameData.partyIds[1] == 1;
            }
        }));
        final int money = Emulator.canvas.gameData.money;
        assertTrue("the reward", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.canvas.gameData.money == money + 200;
            }
        }));
        assertTrue("the help tip", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return NewGameTest.flag("waitingForKey");
            }
        }));
        // The tip must outlast 35 ticks and close only on fire. A second tip follows and closes
        // the same way.
        Emulator.ticks(35);
        assertEquals("waits for fire", 14, Emulator.getInt("currentSubState"));
        Emulator.press(Emulator.FIRE);
        assertTrue("the task tip", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return NewGameTest.flag("waitingForKey");
            }
        }));
        Emulator.press(Emulator.FIRE);
        // The rest of cartoon 3 leaves progress 4 and free play.
        NewGameTest.playScript();
        assertEquals(4, Emulator.canvas.currentMap);
        assertEquals(11, Emulator.getInt("currentSubState"));
    }

    @Test
    public void s5_doorEastOfMapOneLeadsToMapEightAndTheMotherGivesTaskZero() throws Exception {
        // Map 2 at (15,17); walking down through its door must load map 1 with the progress still
        // 4.
        NewGameTest.toMap(2, 15, 17);
        walkTo(Emulator.DOWN, 1);
        assertEquals("the door north of map 1 is open", 4, Emulator.canvas.currentMap);
        // Map 1 at (27,10); walking right loads map 8, where cartoon 4 starts under autoPlay.
        NewGameTest.toMap(1, 27, 10);
        walkTo(Emulator.RIGHT, 8);
        assertTrue("cartoon 4 runs on map 8", NewGameTest.flag("autoPlay"));
        assertEquals(4, Emulator.canvas.currentMap);
        assertTrue(NewGameTest.waitSub(10));
        // speakerId counts from 1, so speaker names are indexed by speakerId - 1.
        assertEquals("路人", ((String[]) Emulator.get("speakerNames"))[Emulator.getInt("speakerId") - 1]);
        NewGameTest.playScript();
        // Cartoon 4 ends on map 2, where cartoon 5 raises the progress to 5 and marks task 0
        // taken.
        assertEquals("cartoon 5 on map 2", 2, Emulator.canvas.mapId);
        assertEquals(5, Emulator.canvas.currentMap);
        // The last check reads this same array object, so it sees values the game changes in
        // place.
        int[][] tasks = (int[][]) Emulator.get("taskProgress");
        assertEquals("task 0 taken", 1, tasks[0][0]);
        // Back out of map 2 the same way: right to x 238, then down through the door to map 1,
        // then right to map 8.
        Sprite player = (Sprite) Emulator.get("player");
        while (player.posX < 238) {
            Emulator.press(Emulator.RIGHT);
        }
        walkTo(Emulator.DOWN, 1);
        NewGameTest.toMap(1, 27, 10);
        walkTo(Emulator.RIGHT, 8);
        // On the second visit to map 8 no cartoon starts, and task 0 stays at 1.
        assertTrue("map 8 again: no cartoon", !NewGameTest.flag("autoPlay"));
        assertEquals(1, tasks[0][0]);
    }

    /** A game saved by the system menu at progress 61 on map 57, then continued from the title. */
    static void continueOnMap57(int level) throws Exception {
        // Free play with the hero at the given level and full HP and MP, with progress 61 set
        // before moving to map 57 at (10,14).
        MenuTest.freePlay();
        GameData d = MenuTest.data();
        d.heroStates[0][GameData.LEVEL] = level;
        d.setHpMpPercent(0, 100, 100);
        Emulator.set("currentMap", Integer.valueOf(61));
        NewGameTest.toMap(57, 10, 14);
        // The system menu's third entry and the left soft key are pressed, and the wait requires
        // dialogMode 0 before the keys that follow.
        MenuTest.systemMenu(2);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("dialogMode") == 0;
            }
        }));
        // The rest of the keys must land on the title menu (state 3, sub-state 4). From there,
        // right and fire take the next entry, which must restore map 57 at progress 61.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(MenuTest.until(3, 4));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertTrue(MenuTest.until(8, 11));
        assertEquals(57, Emulator.canvas.mapId);
        assertEquals(61, Emulator.canvas.currentMap);
    }

    /** Walks right into a fight: on map 57 its trigger, cartoon 61 and the flash. */
    static Battle walkRightIntoAFight() throws Exception {
        // The right key is held until state 46, the fight, begins, then released so it cannot move
        // the player after the fight.
        Emulator.canvas.keyPressed(Emulator.RIGHT);
        assertTrue(NewGameTest.waitState(46));
        Emulator.canvas.keyReleased(Emulator.RIGHT);
        return (Battle) Emulator.get("battle");
    }

    /** Attack on attack, fire on each choice, until the condition holds. */
    static void attackUntil(Battle b, Emulator.Condition c) throws Exception {
        // At most 200 rounds. In the command and target phases fire takes the entry under the
        // cursor; every other phase just gets two ticks. The final assert fails if the condition
        // never holds.
        for (int i = 0; i < 200 && !c.holds(); i++) {
            if (b.phase == Battle.COMMAND || b.phase == Battle.TARGET) {
                Emulator.press(Emulator.FIRE);
            } else {
                Emulator.ticks(2);
            }
        }
        assertTrue(c.holds());
    }

    @Test
    public void s8_fromASaveOnMap57TheLastThreeFightsLeadThroughMap58AndStoryTenToTheEndingAndTheTitle() throws Exception {
        continueOnMap57(99);
        walkRightIntoAFight();
        // Three fights in a row. Each one's stage table equals the progress, and its first enemy
        // is table - 29, so table 62 brings enemy 33.
        for (int table = 62; table <= 64; table++) {
            assertTrue(NewGameTest.waitState(46));
            final Battle b = (Battle) Emulator.get("battle");
            assertEquals("cartoon " + (table - 1) + " raised the progress before the fight", table, Emulator.canvas.currentMap);
            assertEquals("getStageTable(" + table + ")", table - 29, b.enemies[0][0]);
            attackUntil(b, new Emulator.Condition() {
                public boolean holds() {
                    return b.phase == Battle.WIN;
                }
            });
            // Fire after each win lets the next cartoon run into the next fight.
            Emulator.press(Emulator.FIRE);
        }
        // After the third fight, cartoon 64 leads to map 58, where cartoon 65 sets the progress to
        // 65.
        assertTrue("cartoon 64, then cartoon 65 on map 58", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.canvas.mapId == 58 && GameCanvas.currentState == 8;
            }
        }));
        assertEquals(65, Emulator.canvas.currentMap);
        NewGameTest.playScript();
        assertEquals("story text 10", 16, Emulator.getInt("currentSubState"));
        assertEquals(10, Emulator.getInt("storyNumber"));
        // The 0 key closes story text 10 into state 44, the ending, whose first line must be
        // endingTexts[0] over a loaded CG image.
        Emulator.press(Emulator.KEY_0);
        assertTrue("the ending screen", NewGameTest.waitState(44));
        assertNotNull("CG", ((Object[]) Emulator.get("cgImages"))[0]);
        assertEquals(GM.endingTexts[0], ((String[]) Emulator.get("storyLines"))[0]);
        // Three ticks must raise storyScroll. Then 0 skips the rest and returns to the title.
        int scroll = Emulator.getInt("storyScroll");
        Emulator.ticks(3);
        assertTrue("scrolls", Emulator.getInt("storyScroll") > scroll);
        Emulator.press(Emulator.KEY_0);
        assertTrue("0 skips to the title", NewGameTest.waitState(3));
    }

    @Test
    public void s8a_afterTheEndingANewGameStartsAgainOnMapZeroWithNoTaskTaken() throws Exception {
        // Left presses back to entry 0, then the same fire and two presses of 0 as in s1 start the
        // new game.
        while (Emulator.getInt("cursorPos") != 0) {
            Emulator.press(Emulator.LEFT);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.KEY_0);
        Emulator.press(Emulator.KEY_0);
        assertTrue(NewGameTest.waitState(8));
        assertEquals(0, Emulator.canvas.mapId);
        // The player must start at y 5*16 = 80 on map 0, with task 0 back to untaken although s5
        // took it.
        assertEquals(5 * 16, ((Sprite) Emulator.get("player")).posY);
        assertEquals(0, ((int[][]) Emulator.get("taskProgress"))[0][0]);
    }

    @Test
    public void s9_aLostStoryFightsReviveCardCancelsToTheTitleAndANewGameFightsAnOrdinaryFight() throws Exception {
        // At level 1 the story fight is lost, and the game shows the card in sub-state 19 as
        // chapter 11.
        continueOnMap57(1);
        attackUntil(walkRightIntoAFight(), new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("currentSubState") == 19;
            }
        });
        assertEquals("the revive card", 11, GameCanvas.currentChapter);
        // The right soft key must cancel to the title.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("取消: the title", NewGameTest.waitState(3));
        // A new game, then a fight on map 3 from (6,10), whose first enemy id must be 0 or 1.
        MenuTest.freePlay();
        NewGameTest.toMap(3, 6, 10);
        Battle b = walkRightIntoAFight();
        assertTrue("map 3's chaser", b.enemies[0][0] <= 1);
        // Down presses until command 4 is under the cursor. Fire on it must return to state 8.
        while (b.command != 4) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertTrue("fled", NewGameTest.waitState(8));
    }

    /** Holds the key until the door has loaded the map. */
    static void walkTo(int key, final int map) throws Exception {
        Emulator.canvas.keyPressed(key);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.canvas.mapId == map;
            }
        }));
        Emulator.canvas.keyReleased(key);
        assertTrue(NewGameTest.waitState(8));
    }

    /** Fire until the dialog on screen, and only that one, has closed. */
    static void closeDialog() throws Exception {
        // The message array on screen now is kept, and the loop stops when the sub-state leaves 10
        // or a new array replaces it. A following dialog therefore stays open, and ten presses are
        // the most it makes.
        Object lines = Emulator.get("messages");
        for (int i = 0; i < 10 && Emulator.getInt("currentSubState") == 10 && Emulator.get("messages") == lines; i++) {
            Emulator.press(Emulator.FIRE);
        }
    }
}
