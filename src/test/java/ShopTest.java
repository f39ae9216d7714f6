/*
 * These tests go through the shop's dialogs to buy and sell units, milk, products, goods and
 * places, and check money, ownership and messages. The `shop` helper reaches the shop's main menu
 * from a new game, and `row` picks a list row by setting the cursor and pressing -6. `dialogType`
 * tells which menu is open, from the main menu (1) through lists such as 100, 101 and 1210.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {
    // a new game, the shop's first visit, its greeting, and then its main menu
    private static GameCanvas shop() {
        GameCanvas game = Emulator.newGame();
        // Setting the visit count to 0 makes -7 go through the greeting (state 59) before the shop
        // menu opens in state 24.
        game.visitCount = 0;
        Emulator.keys(-7);
        assertEquals(59, game.state);
        Emulator.keys(-6);
        assertEquals(24, game.state);
        assertEquals(0, game.dialogType);
        Emulator.keys(-6);
        assertEquals(1, game.dialogType);
        return game;
    }

    /**
     * Uses `Emulator.game`, the same canvas the tests lock, and sets its cursor directly instead
     * of pressing keys to reach the row.
     */
    private static void row(int row) {
        Emulator.game.cursor = row;
        Emulator.keys(-6);
    }

    @Test
    public void buyingUnitsPutsThemInStalls() {
        GameCanvas game = Emulator.start();
        synchronized (game) {
            shop();
            row(0);
            row(0);
            assertEquals(100, game.dialogType);
            // Row 5 of the buy list asks "One at a time"; -6 buys one, and -7 returns to the list
            // with the cursor still on row 5.
            row(5);
            assertTrue(Emulator.text().startsWith("One at a time"));
            Emulator.keys(-6);
            Emulator.keys(-7);
            assertEquals(100, game.dialogType);
            assertEquals(5, game.cursor);
            // Buying again gives two units, with the second in stall 1, at 500 each: 5000 becomes
            // 4000 and expenses reach 1000.
            Emulator.keys(-6, -6);
            assertEquals(2, game.stats[0].count);
            assertTrue(UnitManager.isActive(game.units[1]));
            assertEquals(4000, game.stats[0].value);
            assertEquals(1000, game.expenses);
            assertTrue(Emulator.text().startsWith("Done!"));
            // Leaving with four -7 presses returns to the farm and counts one visit.
            Emulator.keys(-7, -7, -7, -7);
            assertEquals(4, game.state);
            assertEquals(1, game.visitCount);
        }
    }

    @Test
    public void aRefusedPurchaseChangesNothing() {
        GameCanvas game = Emulator.start();
        synchronized (game) {
            shop();
            row(0);
            row(0);
            // At 100 money the purchase is refused, `purchaseOk` stays false, and -6 resets the
            // dialog step with the money unchanged.
            game.stats[0].value = 100;
            row(5);
            assertTrue(Emulator.text().startsWith("You do not have enough"));
            assertFalse(game.purchaseOk);
            Emulator.keys(-6);
            assertEquals(0, game.dialogStep);
            assertEquals(100, game.stats[0].value);
            game.stats[0].value = 10000;
            // Six of `keys[4]` cost 1800 and leave 8200, so the next purchase hits the unit limit
            // and changes neither the count nor the money.
            game.market.apply(6, game.keys[4]);
            row(5);
            assertTrue(Emulator.text().startsWith("You cannot keep more"));
            Emulator.keys(-6);
            assertEquals(6, game.stats[0].count);
            assertEquals(8200, game.stats[0].value);
        }
    }

    @Test
    public void sellingBackRefundsEightTenths() {
        GameCanvas game = Emulator.start();
        synchronized (game) {
            shop();
            game.market.apply(1, game.keys[5]);
            game.market.apply(1, game.keys[13]);
            row(0);
            row(1);
            assertEquals(101, game.dialogType);
            // The sell list holds the owned ids 5 and 13 in order, ending with -1.
            assertEquals(5, game.ownedIds[0]);
            assertEquals(13, game.ownedIds[1]);
            assertEquals(-1, game.ownedIds[2]);
            row(0);
            assertTrue(Emulator.text().startsWith("One at a time"));
            Emulator.keys(-6);
            assertEquals(0, game.stats[0].count);
            // Selling the 500 cow refunds 400, so the money is 5000 − 500 − 700 + 400.
            assertEquals(5000 - 500 - 700 + 400, game.stats[0].value);
            Emulator.keys(-7);
            // Once the cow is sold the list shifts up, so the cursor and row 0 now point to id 13.
            assertEquals("the list has lost the cow", 0, game.cursor);
            assertEquals(13, game.ownedIds[0]);
            row(0);
            assertTrue(Emulator.text().startsWith("Sell it back"));
            Emulator.keys(-6);
            assertEquals(0, game.keys[13].lives);
            // Selling `keys[13]` back refunds 560, which is 8/10 of its 700, and leaves it with no
            // lives.
            assertEquals(5000 - 500 - 700 + 400 + 560, game.stats[0].value);
        }
    }

    @Test
    public void tankMilkAndProductsSellForMoney() {
        GameCanvas game = Emulator.start();
        synchronized (game) {
            shop();
            // 1000 offered at quality 60 fills the 1800 tank only as far as 1000, and selling it
            // all brings 600.
            game.timeMeter.addProgress(60, 1000);
            Track cheese = game.businesses[0];
            game.scorer.initTrack(game, 0, cheese);
            cheese.count = 100;
            cheese.total = 100 * 50;
            row(1);
            assertEquals(110, game.dialogType);
            row(0);
            assertEquals(130, game.dialogType);
            row(0);
            assertEquals(5600, game.stats[0].value);
            assertEquals(0, game.timeMeter.progress);
            Emulator.keys(-7, -7);
            row(2);
            assertEquals(131, game.dialogType);
            row(1);
            // Selling with row 1 takes 50 of the 100 products for 100 money, and income totals 600
            // + 100 = 700.
            assertEquals(50, cheese.count);
            assertEquals(5700, game.stats[0].value);
            assertEquals(700, game.income);
        }
    }

    @Test
    public void aGoodIsBoughtShownAmongTheItemsAndSold() {
        GameCanvas game = Emulator.start();
        synchronized (game) {
            shop();
            row(2);
            row(1);
            row(0);
            // List 1210 shows goods held by others; trying to buy one is refused and leaves its
            // owner, the item count and the money unchanged.
            assertEquals(1210, game.dialogType);
            row(0);
            int rival = game.cursor;
            int owner = game.goods[rival].owner;
            assertTrue(Emulator.text().startsWith("You do not have"));
            Emulator.keys(-6);
            assertEquals(owner, game.goods[rival].owner);
            assertEquals(1, game.players[0].itemCount);
            assertEquals(5000, game.stats[0].value);
            assertEquals(121, game.dialogType);
            Emulator.keys(-7);
            row(0);
            assertEquals(120, game.dialogType);
            row(0);
            assertEquals(1200, game.dialogType);
            // Buying an unowned good from list 1200 makes player 0 its owner, adds a second item,
            // and takes its price.
            row(0);
            assertEquals(50, game.state);
            int id = game.cursor;
            int price = game.goods[id].price;
            assertTrue(Emulator.text().startsWith("Buy this good"));
            Emulator.keys(-6);
            assertEquals(0, game.goods[id].owner);
            assertEquals(2, game.players[0].itemCount);
            assertEquals(5000 - price, game.stats[0].value);
            Emulator.keys(-6);
            assertEquals(24, game.state);
            assertEquals(120, game.dialogType);
            Emulator.keys(-7);
            row(2);
            assertEquals(122, game.dialogType);
            row(1);
            row(0);
            assertTrue(Emulator.text().startsWith("Sell it"));
            // Selling the good back clears its owner to -1 and returns its full price, so the
            // money is 5000 again.
            Emulator.keys(-6);
            assertEquals(-1, game.goods[id].owner);
            assertEquals(1, game.players[0].itemCount);
            assertEquals(5000, game.stats[0].value);
            Emulator.keys(-7, -7);
            // The farm deed's row shows its own message, and -6 there leaves the item count at 1.
            row(0);
            row(0);
            assertTrue("the deed stays", Emulator.text().startsWith("The farm deed"));
            Emulator.keys(-6);
            assertEquals(1, game.players[0].itemCount);
        }
    }

    @Test
    public void aPlaceIsBoughtAndRaised() {
        GameCanvas game = Emulator.start();
        synchronized (game) {
            shop();
            row(3);
            row(1);
            assertEquals(112, game.dialogType);
            // Row 0 of list 112 is a rival's place, so choosing it keeps the list open.
            row(0);
            assertEquals("a rival's place is not for sale", 112, game.dialogType);
            int value = game.locations[1].value;
            // Buying place 1 makes player 0 its owner and costs its value.
            row(1);
            assertEquals(1120, game.dialogType);
            Emulator.keys(-6);
            assertEquals(0, game.locations[1].owner);
            assertEquals(1, game.players[0].propertyCount);
            assertEquals(5000 - value, game.stats[0].value);
            Emulator.keys(-6, -7);
            row(0);
            assertEquals(111, game.dialogType);
            row(0);
            assertEquals(113, game.dialogType);
            // Raising the place costs half its value, adds that half to the value and sets level
            // 1.
            row(0);
            assertTrue(Emulator.text().startsWith("Raise this place"));
            Emulator.keys(-6);
            assertEquals(1, game.locations[1].level);
            assertEquals(value + value / 2, game.locations[1].value);
            assertEquals(5000 - value - value / 2, game.stats[0].value);
            Emulator.keys(-6);
            // With no money the raise is refused and the level stays at 1.
            game.stats[0].value = 0;
            row(0);
            row(0);
            Emulator.keys(-6);
            assertTrue(Emulator.text().startsWith("You do not have"));
            assertEquals(1, game.locations[1].level);
        }
    }
}
