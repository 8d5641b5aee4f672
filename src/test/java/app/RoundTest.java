/*
 * Seats one player and plays rounds driven only by keys. For up to 120 s, a loop presses 5
 * whenever it is the player's turn or the table awaits a claim. After each round end it presses 1
 * and then 5 to start the next round. The test passes once three ends have been seen, noting W for
 * state -103 and D for -104.
 */
package app;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import game.mahjong.MahjongTable;

/** One player and three robot seats play whole rounds against the stand-in, key 5 doing it all. */
public class RoundTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.startWithServer(home.getRoot());
        Phone.registerAndLogIn("玩家甲");
        Phone.enterFirstRoom();
    }

    @Test
    public void roundsRunToTheirEndAndTheNextIsDealt() throws Exception {
        // awaitingClaim is private, so it is read by reflection on every pass.
        Field awaiting = MahjongTable.class.getDeclaredField("awaitingClaim");
        awaiting.setAccessible(true);
        Phone.key('5');
        StringBuffer ends = new StringBuffer();
        long end = System.currentTimeMillis() + 120000;
        while (ends.length() < 3 && System.currentTimeMillis() < end) {
            int state = RoomCanvas.state;
            // Presses only while the room canvas is in front, so a menu or alert over it is left
            // alone.
            if (state == 102 && Phone.current() instanceof RoomCanvas
                    && (RoomCanvas.turnSeat == RoomCanvas.seatIndex || awaiting.getBoolean(RoomCanvas.instance))) {
                Phone.key('5');
            } else if (state == -103 || state == -104) {
                ends.append(state == -103 ? 'W' : 'D');
                System.out.println("round over: " + Phone.describe(Phone.current()) + " " + state);
                // 1 leaves the result screen for state -4, and 5 there deals the next round.
                Phone.key('1');
                Phone.waitForState(-4);
                Phone.key('5');
            } else {
                // Nothing to do yet, so the loop checks again after 50 ms.
                Thread.sleep(50);
            }
        }
        System.out.println("rounds: " + ends);
        assertTrue(ends.toString(), ends.length() == 3);
    }
}
