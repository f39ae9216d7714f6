/*
 * These tests check the status and ranking pages and the period settlement, which takes tax, takes
 * investment, opens a business and ends the game after period 7. The helpers `menuSettlement` and
 * `endWith` open the settlement directly on a new game's canvas. The tests paint after key presses
 * so the page can update before its values are checked, and read the drawn words through
 * `Emulator.text()`.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettlementTest {
    @Test
    public void statusShowsTheDayMoneyItemsTankAndBusinesses() {
        GameCanvas game = Emulator.newGame();
        synchronized (game) {
            // 900 in the tank at quality 70 is what the second status page shows as ten cans of
            // Fine quality.
            game.timeMeter.addProgress(70, 900);
            Emulator.keys(42);
            assertEquals(23, game.state);
            Emulator.paint();
            String summary = Emulator.text();
            // On the new game the first page reports day 0, wealth 6000, 10% tax and one item.
            assertTrue(summary, summary.indexOf("Day: 0") >= 0);
            assertTrue(summary, summary.indexOf("Wealth: 6000") >= 0);
            assertTrue(summary, summary.indexOf("Tax: 10%") >= 0);
            assertTrue(summary, summary.indexOf("Items: 1") >= 0);
            Emulator.keys(-5);
            Emulator.paint();
            assertTrue(Emulator.text().indexOf("Stock:10 cans") >= 0);
            assertTrue(Emulator.text().indexOf("Quality: Fine (70%)") >= 0);
            game.scorer.initTrack(game, 0, game.businesses[0]);
            // 40 products at an average of 90 are shown as Top quality on the business page.
            game.businesses[0].count = 40;
            game.businesses[0].total = 40 * 90;
            Emulator.keys(-4);
            Emulator.paint();
            assertTrue(Emulator.text().indexOf("Stock: 40 products") >= 0);
            assertTrue(Emulator.text().indexOf("Quality: Top") >= 0);
            // Two more -5 presses reach info page 20, which shows the farm deed on the home farm,
            // and four -7 presses return to state 4.
            Emulator.keys(-5, -5);
            assertEquals(20, game.infoPage);
            Emulator.paint();
            assertTrue(Emulator.text().indexOf("Item: Farm deed") >= 0);
            assertTrue(Emulator.text().indexOf("Place: Home farm") >= 0);
            Emulator.keys(-7, -7, -7, -7);
            assertEquals(4, game.state);
        }
    }

    @Test
    public void rankingShowsEachActivePlayersWealth() {
        GameCanvas game = Emulator.newGame();
        synchronized (game) {
            Emulator.keys(35);
            assertEquals(42, game.state);
            Emulator.paint();
            Player anna = game.players[1];
            // Adds the rival's cash, the prices of their items and the values of their places,
            // then compares the sum with the wealth the ranking computed.
            int wealth = anna.cash;
            for (int i = 0; i < anna.itemCount; i++) {
                wealth += game.goods[anna.items[i]].price;
            }
            for (int i = 0; i < anna.propertyCount; i++) {
                wealth += game.locations[anna.places[i]].value;
            }
            assertEquals(wealth, anna.wealth);
            assertEquals(6000, game.players[0].wealth);
            Emulator.keys(-2, -5);
            assertEquals(1, game.infoPage);
            Emulator.paint();
            // The second entry of the ranking shows that same wealth.
            assertTrue(Emulator.text().indexOf("Wealth: " + wealth) >= 0);
            Emulator.keys(-7, -7);
            assertEquals(4, game.state);
        }
    }

    @Test
    public void settlementTakesTaxAndInvestmentAndOpensTheBusiness() {
        GameCanvas game = Emulator.newGame();
        synchronized (game) {
            // An income of 3000 against 1000 in expenses is a profit of 2000, and the first
            // settlement page takes 1800 from it.
            game.income = 3000;
            game.expenses = 1000;
            game.players[0].days = 9;
            Emulator.ticks(30);
            assertEquals(53, game.state);
            Emulator.paint();
            Emulator.keys(-5);
            Emulator.paint();
            assertEquals("90% of the profit is paid", 5000 - 1800, game.stats[0].value);
            // Turning to the next page and back doesn't charge the tax a second time.
            Emulator.keys(-4);
            Emulator.paint();
            assertEquals("paid once", 3200, game.stats[0].value);
            Emulator.keys(-5, -4);
            assertEquals(2, game.infoPage);
            // One -4 puts 100 into business 0's investment, and seven more stop at 225, with the
            // shown result dropping from 6 to 1.
            assertEquals(100, game.investments[0]);
            Emulator.paint();
            assertEquals(6, game.investResults[0]);
            Emulator.keys(-4, -4, -4, -4, -4, -4, -4);
            Emulator.paint();
            assertEquals("five quarters over the threshold at most", 225, game.investments[0]);
            assertEquals(1, game.investResults[0]);
            // All the money is already taken by business 0, so business 1's investment can't rise
            // above 0.
            Emulator.keys(-2, -4);
            assertEquals("no more than the money", 0, game.investments[1]);
            Emulator.keys(-5);
            Emulator.paint();
            Emulator.keys(-5);
            assertEquals(4, game.state);
            // Closing the settlement opens only business 0, takes 225 × 10 from the 3200, starts
            // period 2, and resets income to 0.
            assertTrue(game.businesses[0].open);
            assertFalse(game.businesses[1].open);
            assertEquals(3200 - 2250, game.stats[0].value);
            assertEquals(2, game.calendar.period);
            assertEquals(0, game.income);

            game.stats[0].value = 10000;
            game.investments[0] = 0;
            // With fresh money and no investment carried over, investing in the open business
            // again raises its grade to 1 for 1500.
            menuSettlement(game);
            Emulator.keys(-5, -5, -4);
            Emulator.paint();
            Emulator.keys(-5, -5);
            assertEquals("invested again, it rises", 1, game.businesses[0].grade);
            assertEquals(10000 - 1500 * 10 / 10, game.stats[0].value);

            // With business 1 set to grade 7, its investment page reports the top grade.
            game.businesses[1].grade = 7;
            menuSettlement(game);
            Emulator.keys(-5);
            Emulator.paint();
            Emulator.keys(-5);
            Emulator.paint();
            Emulator.keys(-2);
            Emulator.paint();
            assertTrue(Emulator.text(), Emulator.text().indexOf("top grade") >= 0);
        }
    }

    /**
     * Opens the settlement directly and paints its first page, skipping the 30 ticks a day needs.
     */
    private static void menuSettlement(GameCanvas game) {
        game.menu.openSettlement();
        game.paintPending = true;
        Emulator.paint();
    }

    /**
     * With expenses and no income the profit is negative, so the first page leaves the 5000
     * untouched.
     */
    @Test
    public void aLossPaysNoTax() {
        GameCanvas game = Emulator.newGame();
        synchronized (game) {
            game.expenses = 1000;
            menuSettlement(game);
            Emulator.keys(-5);
            Emulator.paint();
            assertEquals(5000, game.stats[0].value);
        }
    }

    // the seventh period's settlement, gone through with the given money
    private static GameCanvas endWith(int money) {
        // Reinitializes the canvas, so callers still see the ending on their own `game` reference.
        GameCanvas game = Emulator.newGame();
        game.calendar.period = 7;
        game.stats[0].value = money;
        menuSettlement(game);
        // Four -5 presses go through period 7's settlement to the ending in state 61.
        Emulator.keys(-5, -5, -5, -5);
        assertEquals(61, game.state);
        return game;
    }

    @Test
    public void theLastSettlementEndsTheGameByWealth() {
        GameCanvas game = Emulator.start();
        synchronized (game) {
            // A million money gives the good ending, clears `inGame`, frees the players, and fills
            // the ending pages; -6 then returns to the menu.
            endWith(1000000);
            assertTrue(game.goodEnding);
            assertFalse(game.inGame);
            assertNull("the game is freed", game.players[0]);
            assertTrue(game.pageCount > 0);
            Emulator.keys(-6);
            assertEquals(6, game.state);
            endWith(0);
            assertFalse(game.goodEnding);
        }
    }
}
