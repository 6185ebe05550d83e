/*
 * Tests the town's shop, pawnshop and inn keepers by driving the running game through the Emulator
 * helper, mostly with key presses. newGameInTown loads the town twice. The first load starts a new
 * game, and the second puts the player on a chosen tile. talkUp then walks into the keeper above
 * and clicks through his words. Each test reads sub-states as the assert labels name them: 11 free
 * play, 10 dialog, 30 shop, 31 pawnshop, 17 choice box and 19 purchase card. It then checks money
 * and item counts on the GameData the game holds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The town's service NPCs (map 7): the three shops, the pawnshop and the inn. */
public class ShopTest {
    /** A new game with the player standing at tile (col, row) of the town. */
    private static GameData newGameInTown(int col, int row) throws Exception {
        // Only outside state 8 is the game sent back to the title first; from state 8 the reload
        // below starts directly.
        if (GameCanvas.currentState != 8) {
            Emulator.toTitle();
        }
        // The first state-7 load runs as a new game, and the wait requires state 8 in sub-state 11
        // before the town is loaded over it.
        Emulator.set("newGamePending", Boolean.TRUE);
        Emulator.held("changeState", new Object[] {new Integer(7)});
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState == 8 && sub() == 11;
            }
        }));
        // The new game's opening script belongs to map 0; the town is played without it.
        Emulator.set("autoPlay", Boolean.FALSE);
        // The second load reads mapId and roleInit, which is in pixels: a tile times 16 by the
        // shift, so column 6 gives 96.
        Emulator.set("mapId", new Integer(7));
        GameData.roleInit[0] = col << 4;
        GameData.roleInit[1] = row << 4;
        Emulator.held("changeState", new Object[] {new Integer(7)});
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentState == 8 && sub() == 11;
            }
        }));
        // paint stops at the soft-key icons while nothing loads them, and only paint lets a dialog take keys.
        if (Emulator.get("softKeyIcons") == null) {
            // Two blank 1x1 images are enough to fill the slot; an already loaded pair is left as
            // it is.
            Emulator.set("softKeyIcons", new Image[] {Image.createImage(1, 1), Image.createImage(1, 1)});
        }
        // The two ticks give paint the frames it needs before any key is pressed.
        Emulator.ticks(2);
        return (GameData) Emulator.get("gameData");
    }

    private static int sub() {
        return Emulator.getInt("currentSubState");
    }

    /** Walks up into the NPC above and reads its words to the end. */
    private static void talkUp() throws Exception {
        // Up walks into the keeper, and fire must open his dialog at once, or the assert fails.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals("dialog", 10, sub());
        // At most four more presses, stopping as soon as the dialog closes into whatever the
        // keeper opens next.
        for (int i = 0; i < 4 && sub() == 10; i++) {
            Emulator.press(Emulator.FIRE);
        }
    }

    @Test
    public void eachShopKeeperOpensHisShopWhichSellsAndLetsGo() throws Exception {
        // The keepers stand at columns 6, 12 and 18 of row 5. Keeper k opens shop kind 49 + k,
        // whose list must equal StatusScreen.wares[k].
        for (int k = 0; k < 3; k++) {
            GameData data = newGameInTown(6 + 6 * k, 5);
            data.money = 1000;
            talkUp();
            assertEquals("shop of kind " + (49 + k), 30, sub());
            // Each pair is [ware id, price]; the first pair is the ware under the cursor when the
            // shop opens.
            int[][] wares = Emulator.canvas.pricePairs;
            assertArrayEquals(StatusScreen.wares[k], wares);
            int id = wares[0][0];
            // The third shop's wares count as items; the other two shops add to the equipment
            // counts.
            int[] held = k == 2 ? data.itemCounts : data.equipCounts;
            int before = held[id];
            Emulator.press(Emulator.FIRE);
            assertEquals("money falls", 1000 - wares[0][1], data.money);
            assertEquals("the party holds it", before + 1, held[id]);
            // The right soft key must leave the shop straight back to free play.
            Emulator.press(Emulator.RIGHT_SOFT);
            assertEquals("back to play", 11, sub());
        }
    }

    @Test
    public void tooDearIsRefusedWithTheMoneyCardThatReturnsToTheShopAndArrowsPickTheWare() throws Exception {
        // The first keeper's first ware, id 36, costs more than the 100 given, so fire shows the
        // purchase card (chapter 5) instead of buying.
        GameData data = newGameInTown(6, 5);
        data.money = 100;
        talkUp();
        Emulator.press(Emulator.FIRE);
        assertEquals("the purchase card", 19, sub());
        assertEquals("buy 5000 money", 5, GameCanvas.currentChapter);
        assertEquals(100, data.money);
        assertEquals(0, data.equipCounts[36]);
        // Cancelling the card returns to the shop with money and counts unchanged.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("back in the shop", 30, sub());
        data.money = 1000;
        // Up from the first ware wraps to the last, id 37. Buying it takes 1000 down to 200.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals("the last ware, by wrapping up", 1, data.equipCounts[37]);
        assertEquals(200, data.money);
        // Down from the last ware wraps to the first, and a second down reaches id 45, whose price
        // of 200 leaves exactly 0.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("the second ware", 1, data.equipCounts[45]);
        assertEquals(0, data.money);
    }

    @Test
    public void pawnshopBuysTheBagsMedicinesButNoStoryItem() throws Exception {
        // The pawnshop keeper stands above (12,16). The new game's bag already holds item 0, and
        // item 13 is added as the story item.
        GameData data = newGameInTown(12, 16);
        data.money = 0;
        data.addItem(13, 1);
        int count = data.itemCounts[0];
        assertTrue(count > 0);
        talkUp();
        assertEquals("pawnshop", 31, sub());
        // One press per unit of item 0 plus one more. After the extra press, money must still be
        // exactly count times the price, and item 13 must still be 1.
        for (int i = 0; i < count + 1; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(0, data.itemCounts[0]);
        assertEquals(count * ItemScreen.prices[0], data.money);
        assertEquals("a story item stays", 1, data.itemCounts[13]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(11, sub());
    }

    @Test
    public void innStayRestoresThePartyAndJustLookingLeavesAtOnce() throws Exception {
        // The inn keeper stands above (24,5), with the hero left at 1 HP and 0 MP.
        GameData data = newGameInTown(24, 5);
        data.heroStates[0][GameData.HP] = 1;
        data.heroStates[0][GameData.MP] = 0;
        talkUp();
        assertEquals("choice box", 17, sub());
        // Fire takes the first choice, the stay, which shows the keeper's words before the party
        // is restored.
        Emulator.press(Emulator.FIRE);
        assertEquals("the keeper's words", 10, sub());
        for (int i = 0; i < 4 && sub() == 10; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(11, sub());
        assertEquals("HP full", data.maxHp(0), data.heroStates[0][GameData.HP]);
        assertEquals("MP full", data.maxMp(0), data.heroStates[0][GameData.MP]);
        assertEquals("the transition", 17, ((int[]) Emulator.get("actionQueue"))[0]);

        // A second fresh game: down picks the second choice, which returns to play at once with HP
        // still 1.
        data = newGameInTown(24, 5);
        data.heroStates[0][GameData.HP] = 1;
        talkUp();
        assertEquals("choice box", 17, sub());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(11, sub());
        assertEquals("no rest", 1, data.heroStates[0][GameData.HP]);
    }
}
