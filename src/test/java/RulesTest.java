/*
 * These tests check the rules behind buying and selling (`ActionRules`), the two meters (`Meter`),
 * note scoring on a business track (`Scoring`), and unit life (`UnitManager`). The market and unit
 * tests run on a new game's canvas, and the meter and scoring tests build their objects directly
 * and set their fields. Each step's expected numbers follow from the assertions before it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
    @Test
    public void actionsAreLimitedAndRefundEightTenths() {
        GameCanvas game = Emulator.newGame();
        synchronized (game) {
            ActionRules market = game.market;
            game.stats[0].value = 100;
            // With only 100 money the 500-cost action can't be applied, and applying it anyway
            // adds no unit.
            assertFalse(market.canApply(1, game.keys[5]));
            market.apply(1, game.keys[5]);
            assertEquals(0, game.stats[0].count);

            game.stats[0].value = 100000;
            // Six of `keys[4]` cost 1800 (300 each), fill lane 0, and reach the limit, so one more
            // unit is refused.
            market.apply(6, game.keys[4]);
            assertEquals(6, game.stats[0].count);
            assertEquals(6, game.stats[0].perLane[0]);
            assertFalse("six stalls at most", market.canApply(1, game.keys[5]));
            assertFalse(market.canRevert(7, game.keys[4]));
            assertFalse(market.canRevert(1, game.keys[5]));
            // Selling back 2 of the 6 refunds 2 × 300 × 8/10 = 480, and this is booked as income
            // while the 1800 stays in expenses.
            market.revert(2, game.keys[4]);
            assertEquals(4, game.stats[0].count);
            assertEquals(100000 - 1800 + 480, game.stats[0].value);
            assertEquals(480, game.income);
            assertEquals(1800, game.expenses);

            // After 99 of `keys[11]` no more can be applied and at most 99 can be sold back;
            // selling 9 leaves 90 lives.
            market.apply(99, game.keys[11]);
            assertFalse(market.canApply(1, game.keys[11]));
            assertFalse(market.canRevert(100, game.keys[11]));
            market.revert(9, game.keys[11]);
            assertEquals(90, game.keys[11].lives);

            // Applying `keys[2]` sets the stat's mode to 1 and blocks a second `keys[2]` and also
            // `keys[3]`.
            market.apply(1, game.keys[2]);
            assertEquals(1, game.stats[0].mode);
            assertFalse("other actions once only", market.canApply(1, game.keys[2]));
            assertFalse(market.canApply(2, game.keys[3]));
            assertFalse(market.canRevert(2, game.keys[2]));
            // Selling it back sets the mode to 255, and a second sell-back finds nothing and
            // leaves the money unchanged.
            market.revert(1, game.keys[2]);
            assertEquals(255, game.stats[0].mode);
            int money = game.stats[0].value;
            market.revert(1, game.keys[2]);
            assertEquals("nothing left to sell back", money, game.stats[0].value);

            // `keys[9]` doubles the time meter's duration to 3600, and selling it back halves the
            // duration and cuts progress 3000 down to the new 1800.
            market.apply(1, game.keys[9]);
            assertEquals(3600, game.timeMeter.duration);
            game.timeMeter.progress = 3000;
            market.revert(1, game.keys[9]);
            assertEquals(1800, game.timeMeter.duration);
            assertEquals(1800, game.timeMeter.progress);
        }
    }

    @Test
    public void metersCapTheirMilkAndItsQuality() {
        Meter tank = new Meter();
        // `reset(true)` makes a 1800 meter, and `consume` fails on the empty meter.
        tank.reset(true);
        assertFalse(tank.consume(10));
        // Adding 2000 at quality 50 stops at 1800, the score becomes 1800 × 50, and a full meter
        // refuses more.
        assertTrue(tank.addProgress(50, 2000));
        assertEquals(1800, tank.progress);
        assertEquals(1800 * 50, tank.score);
        assertFalse("a full tank takes nothing", tank.addProgress(50, 10));
        assertEquals(20, tank.getStage());
        tank.score = 1800 * 100;
        // A score of 1800 × 100 gives a bonus of 85, and after `setLevel(2)` doubles the duration
        // to 3600 the same score gives 95.
        assertEquals("quality is capped at 85", 85, tank.getBonus());
        tank.setLevel(2);
        assertEquals(3600, tank.duration);
        assertEquals(95, tank.getBonus());
        // Consuming 800 leaves 1000 and lowers the bonus by 10, and consuming the rest clears the
        // score to 0.
        assertTrue(tank.consume(800));
        assertEquals(1000, tank.progress);
        assertEquals(85, tank.getBonus() - 10);
        tank.consume(1000);
        assertEquals(0, tank.score);

        Meter small = new Meter();
        // `reset(false)` makes a 180 meter, and `setLevel(-2)` doubles it to 360.
        small.reset(false);
        assertEquals(180, small.duration);
        small.setLevel(-2);
        assertEquals(360, small.duration);
        small.addProgress(40, 300);
        // With 300 in the meter, `setLevel(-1)` shrinks it back to 180 and cuts progress to the
        // 180 that fits.
        small.setLevel(-1);
        assertEquals("shrinking keeps what fits", 180, small.progress);
    }

    @Test
    public void scoringRewardsAccuracyAndStreaksUpToACap() {
        Track track = new Track();
        track.open = true;
        track.center = 100;
        track.weight = 10;
        Note note = new Note();
        note.x = 101;
        // With centre 100 and weight 10, a note at 101 scores 10, a note at 108 scores 6 and
        // resets the streak, and a note at 60 scores 0.
        assertEquals(10, Scoring.evaluate(note, 50, track));
        note.x = 108;
        assertEquals("off the mark by 8", 6, Scoring.evaluate(note, 50, track));
        assertEquals(0, track.streak);
        note.x = 60;
        assertEquals(0, Scoring.evaluate(note, 50, track));
        note.x = 100;
        int last = 0;
        // Seven centred hits score 10 for each of the first five and then 11 and 12, so the count
        // is the earlier 10 + 6 plus 50 + 11 + 12.
        for (int i = 0; i < 7; i++) {
            last = Scoring.evaluate(note, 50, track);
        }
        assertEquals("two past a streak of five", 12, last);
        assertEquals(16 + 10 * 5 + 11 + 12, track.count);
        track.count = 195;
        track.total = 195 * 50;
        // At 195 the count stops at 200 for grade 0, so only 5 units at quality 80 reach the
        // total.
        Scoring.evaluate(note, 80, track);
        assertEquals("200 at grade 0", 200, track.count);
        assertEquals(195 * 50 + 5 * 80, track.total);
        // `advance` raises the grade to 1 and the weight to 12, `reduce(100)` cuts the count from
        // 200 to 100, and a closed track is worth 0.
        Scoring.advance(track);
        assertEquals(1, track.grade);
        assertEquals(12, track.weight);
        new Scoring().reduce(100, track);
        assertEquals(100, track.count);
        track.open = false;
        assertEquals(0, Scoring.getValue(track));
    }

    @Test
    public void unitsLeaveWhenNeglectedAndRetreatWhenMilked() {
        GameCanvas game = Emulator.newGame();
        synchronized (game) {
            UnitManager manager = game.unitManager;
            Unit unit = game.units[0];
            // A unit left alone reaches state 2 at frame 13 within 200 steps and leaves the lane
            // count at 0, and 10 more steps bring it to state 0.
            manager.spawn(0, game, 0, true, unit);
            for (int i = 0; i < 200 && unit.state == 1; i++) {
                manager.advance(unit);
            }
            assertEquals(2, unit.state);
            assertEquals(13, unit.frame);
            assertEquals(0, game.stats[0].count);
            for (int i = 0; i < 10; i++) {
                manager.advance(unit);
            }
            assertEquals(0, unit.state);

            game.levelSetting = 1;
            // At level setting 1 the unit can be milked eight times and stays in state 1, and the
            // ninth milking sends it to state 2 and empties lane 3.
            manager.spawn(3, game, 1, true, unit);
            for (int i = 0; i < 8; i++) {
                assertTrue(manager.retreat(unit));
            }
            assertEquals(1, unit.state);
            manager.retreat(unit);
            assertEquals("milked out, it leaves", 2, unit.state);
            assertEquals(0, game.stats[0].perLane[3]);
            // A unit that is leaving can't be milked again.
            assertFalse(manager.retreat(unit));

            game.levelSetting = 0;
            manager.spawn(1, game, 2, true, unit);
            // At level setting 0 and progress 100, one milking moves two frames to 6, and
            // `release` frees the unit and lowers the count to 0.
            unit.progress = 100;
            manager.retreat(unit);
            assertEquals("slow mode takes a second step", 6, unit.frame);
            manager.release(unit);
            assertEquals(0, unit.state);
            assertEquals(0, game.stats[0].count);
        }
    }
}
