/**
 * Scores timed hits on tracks and totals each player's wealth. initTrack places a track's center
 * in a column of the view. evaluate turns a note's distance from that center into points scaled by
 * the track's weight and streak, keeping count under a grade-based cap. total holds each point
 * times its multiplier, so getAverage returns the average multiplier. advance raises grade, which
 * lifts both weight and cap.
 */
public final class Scoring {
    public GameCanvas game;

    public final void initTrack(GameCanvas canvas, int index, Track track) {
        track.open = true;
        track.count = 0;
        track.total = 0;
        track.capacity = 10;
        track.grade = 0;
        track.streak = 0;
        track.misses = 0;
        track.weight = 10;
        // Centers fall at odd sixths of the view width: with viewWidth 180, index 0 gives viewX +
        // 30 and index 1 gives viewX + 90.
        track.center = canvas.viewX + canvas.viewWidth / 6 * (2 * index + 1);
        track.rightEdge = track.center + 14;
    }

    public static int getValue(Track track) {
        if (track.open) {
            return track.count;
        }
        return 0;
    }

    public final void reduce(int n, Track track) {
        // Removes n points at the current average, so the average stays about the same. total is
        // zeroed when count reaches 0 so that rounding leftovers are dropped.
        track.total -= n * getAverage(track);
        track.count -= n;
        if (track.count == 0) {
            track.total = 0;
        }
    }

    public static void advance(Track track) {
        if (!track.open) {
            return;
        }
        track.grade++;
        // Weight rises by 2 for every two grades: grade 1 and 2 give 12, and grade 3 gives 14.
        track.weight = 10 + ( (track.grade + 1) / 2) * 2;
    }

    public static int evaluate(Note note, int mult, Track track) {
        int accuracy = 0;
        // Within 2 pixels of the center scores 10. Beyond that, one point is lost for every 2
        // pixels: 7 pixels off gives 10 - 3 = 7.
        if (note.x >= track.center - 2 && note.x <= track.center + 2) {
            accuracy = 10;
        } else if (note.x < track.center - 2) {
            accuracy = 10 - (track.center - note.x) / 2;
        } else if (note.x > track.center + 2) {
            accuracy = 10 - (note.x - track.center) / 2;
        }
        if (accuracy == 10) {
            if (track.streak < 255) {
                track.streak++;
            }
        } else {
            track.streak = 0;
        }
        if (accuracy < 0) {
            accuracy = 0;
        }
        int gained = accuracy * track.weight / 10;
        // Each perfect hit after the fifth in a row adds a bonus: a streak of 8 adds 3.
        if (track.streak > 5) {
            gained += track.streak - 5;
        }
        int added = gained;
        track.count += gained;
        // The cap is 200 at grade 0 and 300 at grades 1 and 2. Only the part that fits under it is
        // added to total.
        int cap = 200 + ( (track.grade + 1) / 2) * 100;
        if (track.count > cap) {
            added -= track.count - cap;
            track.count = cap;
        }
        track.total += added * mult;
        // Returns the full gained points, even when the cap kept some of them out of count.
        return gained;
    }

    public static int getAverage(Track track) {
        if (track.count == 0) {
            return 0;
        }
        return track.total / track.count;
    }

    // what a player is worth: money, goods and properties
    public final void updateWealth(Player player) {
        // The first player's cash is read from stats[0].value, while every other player uses its
        // own cash field.
        int wealth = player == game.players[0] ? game.stats[0].value : player.cash;
        for (int i = 0; i < player.itemCount; i++) {
            wealth += game.pricing.priceOf(game.goods[player.items[i]]);
        }
        for (int i = 0; i < player.propertyCount; i++) {
            wealth += game.locations[player.places[i]].value;
        }
        player.wealth = wealth;
    }
}
