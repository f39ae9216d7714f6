/*
 * These tests drive the game canvas through the `Emulator` harness and check the farm's world
 * data, ticks, milking, business keys, save slots and the end of a period. Each test starts a game
 * with `Emulator.newGame()`, then sends key codes or ticks and reads the canvas fields. The tests
 * hold the canvas's monitor throughout, so no other code that synchronizes on it runs between a
 * step and its assertions. A later `Emulator.newGame()` call reinitializes the same canvas object,
 * as the save test relies on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FarmTest {
    @Test
    public void newGameStartsFromTheWorldData() {
        // Holding the lock on `game` keeps any other code that synchronizes on the canvas from
        // changing these fields while they are read.
        GameCanvas game = Emulator.newGame();
        synchronized (game) {
            assertEquals(4, game.state);
            assertEquals(5000, game.stats[0].value);
            assertEquals("Anna", new String(game.playerNames[1]));
            assertEquals(61, game.goodsNames.length);
            assertEquals(93, game.locationNames.length);
            assertNotNull(game.goods[60]);
            assertNotNull(game.locations[91]);
            assertEquals(5, game.keys[5].type);
            assertEquals(500, game.keys[5].cost);
            assertEquals(5, game.level);
            for (int i = 0; i < 6; i++) {
                assertFalse(UnitManager.isActive(game.units[i]));
            }
            for (int i = 0; i < 3; i++) {
                assertFalse(game.businesses[i].open);
            }
            assertEquals(1800, game.timeMeter.duration);
            assertEquals(180, game.comboMeter.duration);
            assertEquals(1, game.calendar.period);
            assertEquals(10, game.taxOffice.rate);
            // Player 0 starts with a single item, which the message names as the farm deed.
            assertEquals("the farm deed", 1, game.players[0].itemCount);
        }
    }

    @Test
    public void farmTicksMoveUnitsNotesAndDays() {
        GameCanvas game = Emulator.newGame();
        synchronized (game) {
            // Applying `keys[5]` once costs 500 and makes unit 0 active, which the next assertion
            // checks.
            game.market.apply(1, game.keys[5]);
            Unit unit = game.units[0];
            assertTrue(UnitManager.isActive(unit));
            int progress = unit.progress;
            // Opens business 0's track so that its note moves on each tick; the note is then put
            // at x 0 to measure one tick's step.
            game.scorer.initTrack(game, 0, game.businesses[0]);
            game.notes[0].x = 0;
            Emulator.ticks(1);
            assertTrue(unit.progress > progress);
            // One tick moves the note from 0 to 3 and raises the unit's progress.
            assertEquals(3, game.notes[0].x);
            // Together with the first tick this makes 30 ticks, which is one day: the day count
            // reaches 1 and the money falls by the 500 cow plus 5 upkeep.
            Emulator.ticks(29);
            assertEquals(1, game.players[0].days);
            assertEquals("the cow and a day's upkeep", 5000 - 500 - 5, game.stats[0].value);
        }
    }

    @Test
    public void fireMilksTheSelectedStallIntoTheTank() {
        GameCanvas game = Emulator.newGame();
        synchronized (game) {
            // Buying `keys[5]` puts a unit in stall 0, and the test selects that stall before
            // pressing key code -5.
            game.market.apply(1, game.keys[5]);
            game.stall = 0;
            Emulator.keys(-5);
            // One press on the occupied stall puts 45 into the time meter with a bonus of 55, and
            // moves the unit to frame 7.
            assertEquals(45, game.timeMeter.progress);
            assertEquals(55, game.timeMeter.getBonus());
            assertEquals(7, game.units[0].frame);
            // Filling the time meter to its duration means the next 45 from key code 53 goes into
            // the combo meter instead.
            game.timeMeter.progress = game.timeMeter.duration;
            Emulator.keys(53);
            assertEquals("the full tank spills into the small one", 45, game.comboMeter.progress);
            // Moving to stall 1, which holds no unit, and pressing -5 leaves the combo meter at
            // 45.
            Emulator.keys(-4, -5);
            assertEquals(1, game.stall);
            assertEquals("an empty stall gives nothing", 45, game.comboMeter.progress);
        }
    }

    @Test
    public void aBusinessKeyTurnsTankMilkIntoProducts() {
        GameCanvas game = Emulator.newGame();
        synchronized (game) {
            // Business 1 gets a track, the tank gets 900 at quality 60, and the note is put on the
            // business centre, so key code 50 scores a centred hit.
            game.scorer.initTrack(game, 1, game.businesses[1]);
            game.timeMeter.addProgress(60, 900);
            game.notes[1].x = game.businesses[1].center;
            Emulator.keys(50);
            // The hit makes 10 products and takes 10 from the tank (900 to 890), and the products
            // carry the tank's quality of 60 as their average.
            assertEquals(10, game.businesses[1].count);
            assertEquals(890, game.timeMeter.progress);
            assertEquals(60, Scoring.getAverage(game.businesses[1]));
            Emulator.keys(51);
            // Business 2 was never opened, so key code 51 leaves the tank unchanged.
            assertEquals("a closed business takes nothing", 890, game.timeMeter.progress);
        }
    }

    @Test
    public void saveInASlotThenContinueRestoresTheFarm() {
        // Deleting the "slots" store first means only the save made below can be found when the
        // game is continued later.
        Emulator.deleteStore("slots");
        GameCanvas game = Emulator.newGame();
        synchronized (game) {
            game.market.apply(1, game.keys[6]);
            game.stall = 0;
            Emulator.keys(-5);
            // Setting a non-starting day and moving good 5 gives the load step values it can only
            // have if the save restored them.
            game.players[0].days = 4;
            game.goods[5].location = 1;
            int money = game.stats[0].value;
            Emulator.keys(-6);
            assertEquals(9, game.state);
            // The assertion on slot 2's `right` field is made before the slot is chosen and
            // written.
            Emulator.keys(-2, -6);
            assertEquals(56, game.state);
            assertEquals(100, game.saveSlots[2].right);
            Emulator.keys(-2, -2, -6);
            // Saving leads to state 54 without a popup; key code -6 then returns to state 9.
            assertEquals(54, game.state);
            assertFalse(game.popupVisible);
            Emulator.keys(-6);
            assertEquals(9, game.state);

            // Reinitializes the same canvas, so the day count returns to 0 before the save is
            // loaded.
            Emulator.newGame();
            assertEquals(0, game.players[0].days);
            game.inGame = false;
            game.state = 6;
            game.selection = 0;
            Emulator.keys(-6);
            // With a save in the store, key code -6 on the main menu moves the selection from 0 to
            // 1.
            assertEquals("Continue is chosen when there is a save", 1, game.selection);
            Emulator.keys(-6);
            assertEquals(57, game.state);
            // Slot 0 shows 100 in its `right` field and slot 2 shows 1 and 4, and choosing slot 0
            // keeps the menu in state 57.
            assertEquals(100, game.saveSlots[0].right);
            assertEquals(1, game.saveSlots[2].top);
            assertEquals(4, game.saveSlots[2].left);
            Emulator.keys(-6);
            assertEquals("an empty slot loads nothing", 57, game.state);
            // Loading slot 2 brings back the day, good 5's location, the money, the one active
            // unit of kind 2, and the 45 in the time meter.
            Emulator.keys(-2, -2, -6);
            assertEquals(4, game.state);
            assertEquals(4, game.players[0].days);
            assertEquals("a good keeps its place", 1, game.goods[5].location);
            assertEquals(money, game.stats[0].value);
            assertTrue(UnitManager.isActive(game.units[0]));
            assertEquals(2, game.units[0].kind);
            assertEquals(1, game.stats[0].count);
            assertEquals(45, game.timeMeter.progress);
        }
    }

    @Test
    public void theEndOfAPeriodOpensTheSettlement() {
        GameCanvas game = Emulator.newGame();
        synchronized (game) {
            // At day 9, 29 ticks stay on the farm (state 4), and the 30th tick ends day 10's
            // period and opens state 53 on info page 0.
            game.players[0].days = 9;
            Emulator.ticks(29);
            assertEquals(4, game.state);
            Emulator.ticks(1);
            assertEquals(53, game.state);
            assertEquals(0, game.infoPage);
        }
    }
}
