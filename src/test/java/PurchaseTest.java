/*
 * Drives the game's SMS purchase card (sub-state 19) for several product numbers, the story gate
 * at map 7's exit, flying on key 9 and a free revive. The @Before method starts a new game once
 * per class. Before every test it then resets the Connection fields and the purchase-related
 * canvas fields and reloads map 7, so each test starts in free play beside the gate whatever the
 * test before it did. openCard opens a product's card directly; LEFT_SOFT confirms and RIGHT_SOFT
 * cancels. chapterLocked shows which card is up: 0 the offer, 1 success, 2 failure.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Purchases by SMS: the sender, the card, the activation gate on map 7, flight, the
 * offers. The emulator has no SMS, so every purchase answers unpaid; the paid branches are reached
 * through the test-only sms connection (Connection.paid).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    static GameCanvas canvas;

    @Before
    public void inTownAtTheGate() throws Exception {
        // paid decides how a send is answered, and address and text record the last message sent,
        // so null afterwards means nothing went out.
        Connection.paid = false;
        Connection.address = null;
        Connection.text = null;
        if (canvas == null) {
            canvas = Emulator.toTitle();
            Emulator.press(Emulator.FIRE);
            assertTrue("story screen of a new game", Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return Emulator.getInt("currentSubState") == 16;
                }
            }));
            // mapId is set before the intro is skipped, so the load that ends the intro takes map
            // 7.
            Emulator.set("mapId", Integer.valueOf(7));
            Emulator.press(Emulator.KEY_0);
        }
        int[] stars = (int[]) Emulator.get("chapterStars");
        // chapterStars marks bought products (b2 reads 1 for product 2 after a load), so clearing
        // it keeps earlier purchases out of this test.
        for (int i = 0; i < stars.length; i++) {
            stars[i] = 0;
        }
        // These are the fields the purchases change: isTouchEnabled after activation (c4),
        // gameMode 2 after double experience, canSave while flying, and GameCanvas.failed after
        // the revive.
        Emulator.set("isTouchEnabled", Boolean.FALSE);
        Emulator.set("gameMode", Integer.valueOf(0));
        Emulator.set("deathCount", Integer.valueOf(0));
        Emulator.set("canSave", Boolean.FALSE);
        GameCanvas.failed = false;
        // map 7, tile (26,10): three tiles west of the exit to map 59, story progress 9
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // State 3 is accepted too, because b3's refusal of product 8 ends on the title.
                return GameCanvas.currentState == 8 || GameCanvas.currentState == 3;
            }
        }));
        // Columns and rows become pixels by << 4: tile (26, 10) gives (416, 160).
        GameData.roleInit[0] = 26 << 4;
        GameData.roleInit[1] = 10 << 4;
        Emulator.set("mapId", Integer.valueOf(7));
        Emulator.set("autoPlay", Boolean.FALSE);
        // Writing state 7 straight to the field reloads mapId with the player placed at roleInit,
        // as changeState(7) does in the other tests.
        GameCanvas.currentState = 7;
        assertTrue("map 7 loaded", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState == 8;
            }
        }));
        // autoPlay is cleared again in case entering the map started a script.
        Emulator.set("autoPlay", Boolean.FALSE);
        Emulator.set("currentMap", Integer.valueOf(9));
        Emulator.ticks(2);
    }

    // Job 1: no SMS connection, so the send fails and the card tells so; nothing is bought.
    @Test
    public void a1_sendWithoutSmsAnswersUnpaid() throws Exception {
        openCard(2);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("failure card", 2, Emulator.getInt("chapterLocked"));
        // A failed send leaves Clock.sent false, and gameMode and the product's star are
        // unchanged.
        assertFalse(Clock.sent);
        assertEquals("double EXP not bought", 0, Emulator.getInt("gameMode"));
        assertEquals(0, stars()[2]);
    }

    @Test
    public void a2_paidSendCarriesTheBuiltAddressAndText() throws Exception {
        Connection.paid = true;
        openCard(2);
        Emulator.press(Emulator.LEFT_SOFT);
        // The address and text must match exactly what is built for product 2.
        assertEquals("sms://15", Connection.address);
        assertEquals("155", Connection.text);
        assertEquals("success card", 1, Emulator.getInt("chapterLocked"));
        assertEquals(2, Emulator.getInt("gameMode"));
        assertFalse("finish() readies the next purchase", Clock.sent);
    }

    @Test
    public void a3_productsReusingTheLastMessageSendNoneBeforeOneWasBuilt() throws Exception {
        Connection.paid = true;
        // With smsText and lastLoadPath cleared, product 3 has no earlier message to reuse, so
        // nothing is sent and the failure card shows. deathCount staying 0 shows the product was
        // not applied.
        Emulator.set("smsText", null);
        Emulator.set("lastLoadPath", null);
        openCard(3);
        Emulator.press(Emulator.LEFT_SOFT);
        assertNull("nothing sent", Connection.address);
        assertEquals(2, Emulator.getInt("chapterLocked"));
        assertEquals(0, Emulator.getInt("deathCount"));
    }

    // Job 2: the offer wrapped with 确定/取消; 取消 leaves where updateDialog says.
    @Test
    public void b1_cardOffersTheProductAndCancelLeaves() throws Exception {
        openCard(4);
        assertEquals(0, Emulator.getInt("chapterLocked"));
        // The offer's text is the product's chapterTitles entry split over eventLog lines, so
        // joining the lines must give it back whole.
        String[] lines = (String[]) Emulator.get("eventLog");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        assertEquals(((String[]) Emulator.get("chapterTitles"))[4], text.toString());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("back to the system menu", 13, Emulator.getInt("currentSubState"));
        assertEquals(0, stars()[4]);
    }

    @Test
    public void b2_aPurchaseIsSavedAndLoadedBack() throws Exception {
        Connection.paid = true;
        openCard(2);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, Emulator.getInt("chapterLocked"));
        // openRecordStore with false throws when the store is missing, so this also proves the
        // paid purchase created "sms" and wrote one record.
        RecordStore rs = RecordStore.openRecordStore("sms", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        // Undoing the purchase in memory before loadState shows that gameMode and the star come
        // back from the store.
        Emulator.set("gameMode", Integer.valueOf(0));
        stars()[2] = 0;
        call("loadState");
        assertEquals(2, Emulator.getInt("gameMode"));
        assertEquals(1, stars()[2]);
    }

    @Test
    public void b3_eachFailedAnswerLeadsWhereTheProductSays() throws Exception {
        Emulator.set("defaultLevel", Integer.valueOf(12));
        // Each pair is a product, then the sub-state after its failure card is dismissed. The
        // cards open one after another without the @Before reset between them.
        int[][] leads = {{0, 11}, {1, 11}, {2, 13}, {3, 13}, {4, 13}, {5, 12}, {6, 13}, {10, 11}};
        for (int i = 0; i < leads.length; i++) {
            openCard(leads[i][0]);
            Emulator.press(Emulator.LEFT_SOFT);
            assertEquals("failure of " + leads[i][0], 2, Emulator.getInt("chapterLocked"));
            Emulator.press(Emulator.LEFT_SOFT);
            assertEquals("after product " + leads[i][0], leads[i][1], Emulator.getInt("currentSubState"));
        }
        // Product 8 is refused with RIGHT_SOFT and leads to the title (state 3); the next @Before
        // accepts that state.
        openCard(8);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("refused news of the sword: the title", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState == 3;
            }
        }));
    }

    // Job 3: the activation gate.
    @Test
    public void c1_gateOpensTheCardAndFailureStepsBackOnMap7() throws Exception {
        walkIntoTheGate();
        // Walking into the gate opens the card for product number 7.
        assertEquals(7, GameCanvas.currentChapter);
        String[] lines = (String[]) Emulator.get("eventLog");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        assertTrue(text.toString().indexOf("\u8bf7\u5f00\u542f\u5168\u90e8\u7ae0\u8282") >= 0);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("游戏激活失败", 2, Emulator.getInt("chapterLocked"));
        // The second LEFT_SOFT leaves the failure card, and the player steps 10 px west, back from
        // the exit to the east.
        int x = playerX();
        Emulator.press(Emulator.LEFT_SOFT);
        assertSteppedTo(x - 10);
        assertFalse(((Boolean) Emulator.get("isTouchEnabled")).booleanValue());
    }

    @Test
    public void c2_cancelAtTheGateStepsBackToo() throws Exception {
        walkIntoTheGate();
        int x = playerX();
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSteppedTo(x - 10);
    }

    @Test
    public void c3_aPlayerFacingLeftIsReleasedFromTheFailedGate() throws Exception {
        walkIntoTheGate();
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(2, Emulator.getInt("chapterLocked"));
        // as if it had come at the exit from the east: it steps back east, clear of the exit
        Sprite player = (Sprite) Emulator.get("player");
        // Moving 32 px west and setting direction 2 makes the release step go east instead, to x +
        // 10.
        player.posX -= 32;
        player.direction = 2;
        int x = playerX();
        Emulator.press(Emulator.LEFT_SOFT);
        assertSteppedTo(x + 10);
    }

    @Test
    public void c3b_aPlayerFacingLeftIsReleasedFromTheCancelledGate() throws Exception {
        walkIntoTheGate();
        Sprite player = (Sprite) Emulator.get("player");
        player.posX -= 32;
        player.direction = 2;
        int x = playerX();
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSteppedTo(x + 10);
    }

    @Test
    public void c4_paidActivationOpensTheGate() throws Exception {
        Connection.paid = true;
        walkIntoTheGate();
        Emulator.press(Emulator.LEFT_SOFT);
        // Activation sends to a different address from product 2's.
        assertEquals("sms://01", Connection.address);
        assertEquals("游戏激活成功", 1, Emulator.getInt("chapterLocked"));
        assertTrue(((Boolean) Emulator.get("isTouchEnabled")).booleanValue());
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(11, Emulator.getInt("currentSubState"));
        // With isTouchEnabled now true, walking right reaches map 59 instead of opening the card
        // again.
        canvas.keyPressed(Emulator.RIGHT);
        boolean entered = Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("mapId") == 59;
            }
        });
        canvas.keyReleased(Emulator.RIGHT);
        assertTrue("through the exit to map 59", entered);
    }

    // Job 4: flight.
    @Test
    public void d1_nineDoesNotTakeOffUnpaid() throws Exception {
        // Nothing has been bought in this test, so KEY_9 leaves canSave false and the game stays
        // in free play.
        Emulator.press(Emulator.KEY_9);
        Emulator.ticks(2);
        assertFalse(((Boolean) Emulator.get("canSave")).booleanValue());
        assertEquals(11, Emulator.getInt("currentSubState"));
    }

    @Test
    public void d2_boughtFlightTakesOffAndLandsWithNine() throws Exception {
        Connection.paid = true;
        // Product 0 is flight. Leaving its success card sets canSave, meaning flying, and each
        // KEY_9 then toggles it.
        openCard(0);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("已成功开启飞行", 1, Emulator.getInt("chapterLocked"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("flying on leaving the card", ((Boolean) Emulator.get("canSave")).booleanValue());
        Emulator.press(Emulator.KEY_9);
        assertFalse("landed", ((Boolean) Emulator.get("canSave")).booleanValue());
        Emulator.press(Emulator.KEY_9);
        assertTrue("took off", ((Boolean) Emulator.get("canSave")).booleanValue());
    }

    // Job 5: the free revive before activation needs no clock made earlier.
    @Test
    public void e1_freeReviveBeforeActivationWorksWithoutAClock() throws Exception {
        // Both the Clock singleton and the canvas's clock are cleared, so product 11 must work
        // with neither made beforehand.
        java.lang.reflect.Field f = Clock.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        Emulator.set("clock", null);
        openCard(11);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("成功复活所有人", 1, Emulator.getInt("chapterLocked"));
        assertTrue(GameCanvas.failed);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("the game goes on", 11, Emulator.getInt("currentSubState"));
    }

    private static void openCard(int product) throws Exception {
        // currentChapter picks the product, and changeSubState(19) opens its card without going
        // through the menus; one tick lets the card appear.
        GameCanvas.currentChapter = product;
        Method m = GameCanvas.class.getDeclaredMethod("changeSubState", int.class);
        m.setAccessible(true);
        m.invoke(canvas, Integer.valueOf(19));
        Emulator.ticks(1);
    }

    private static void call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(canvas);
    }

    private static int[] stars() {
        return (int[]) Emulator.get("chapterStars");
    }

    private static int playerX() {
        return ((Sprite) Emulator.get("player")).posX;
    }

    private static void walkIntoTheGate() throws Exception {
        // RIGHT is held until the card appears; mapId staying 7 shows the exit did not move the
        // player to map 59.
        canvas.keyPressed(Emulator.RIGHT);
        boolean card = Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.getInt("currentSubState") == 19;
            }
        });
        canvas.keyReleased(Emulator.RIGHT);
        Emulator.ticks(1);
        assertTrue("the card instead of map 59", card);
        assertEquals(7, Emulator.getInt("mapId"));
    }

    private static void assertSteppedTo(final int x) throws Exception {
        assertEquals(11, Emulator.getInt("currentSubState"));
        // The step back is an automatic walk, so the poll waits until the player stands at x with
        // autoWalking off.
        assertTrue("stepped to " + x, Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return playerX() == x && !((Boolean) Emulator.get("autoWalking")).booleanValue();
            }
        }));
        assertEquals("still on map 7", 7, Emulator.getInt("mapId"));
        assertEquals(8, GameCanvas.currentState);
        assertFalse("the script stopped", ((Boolean) Emulator.get("autoPlay")).booleanValue());
    }
}
