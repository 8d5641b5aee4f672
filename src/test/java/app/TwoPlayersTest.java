/*
 * Plays one round between the phone's player at seat 0 and a second client, Peer, at seat 1 of the
 * same table. The test loop answers for the peer through play and presses the phone's select key
 * whenever the table waits on seat 0. play reads each reply the peer gets, keeps the peer's hand
 * in a Vector and appends to a shared log what each side discarded and claimed. The assertions
 * then check that log and the phone's table for both directions.
 */
package app;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import game.mahjong.MahjongTable;

/** Two players at one table, with two robots: each sees the other's discards and claims. */
public class TwoPlayersTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    /**
     * The second client for the whole class; every message it sends is chosen by play.
     */
    static Peer peer;

    @BeforeClass
    public static void seatBoth() throws Exception {
        Phone.startWithServer(home.getRoot());
        Phone.registerAndLogIn("玩家甲");
        peer = new Peer("peer", "pw");
        // Two messages joined by '|' go in one request: the peer enters room 0, then takes seat 1
        // of table 0, all before the phone enters the room.
        peer.send("3&room=0|5&tbid=0&pos=1");
        Phone.enterFirstRoom();
        Phone.key('5'); // seat 0; the auto-start setting starts this player at once
        // The peer starts after the phone, so this is the step that lets the round begin with both
        // players started.
        peer.send("20");
    }

    /**
     * Pulls one named value out of a single message, such as card from "513&idx=0&card=05",
     * through HttpUtil's query parsing.
     */
    static String param(String msg, String name) {
        HttpUtil u = new HttpUtil();
        u.setQuery(msg);
        return u.getParam(name);
    }

    /** The peer's play: discards what it drew, pongs what it can, passes the rest. */
    static String play(String reply, Vector hand, StringBuffer log) throws Exception {
        // A reply can hold several messages, so one answer may replace another; only the last
        // non-null answer is returned, and null means nothing is due, in which case the caller
        // polls with "8".
        String answer = null;
        String[] msgs = reply.split("\\|");
        for (int i = 0; i < msgs.length; i++) {
            String m = msgs[i], card = param(m, "card");
            if (m.startsWith("12&")) {
                String[] keys = card.split(";");
                for (int k = 0; k < keys.length; k++) hand.addElement(keys[k]);
                // zhuang names the dealing seat; when it is 1 the peer deals and must open by
                // discarding its first tile.
                if ("1".equals(param(m, "zhuang"))) answer = "513&card=" + hand.elementAt(0);
            } else if (m.startsWith("514&idx=1&new=")) {
                hand.addElement(param(m, "new"));
                // The peer always discards the tile it just drew, so its hand keeps its dealt
                // shape.
                answer = "513&card=" + param(m, "new");
            } else if (m.startsWith("513&idx=0")) {
                log.append("phone discarded " + card + ";");
                int n = 0;
                for (int k = 0; k < hand.size(); k++) if (card.equals(hand.elementAt(k))) n++;
                // The peer pongs the phone's discard when it holds at least two of that tile (n >=
                // 2), and otherwise passes with 514.
                answer = n >= 2 ? "515&card=" + card : "514";
            } else if (m.startsWith("513&") || m.startsWith("520&")) {
                // Any other seat's discard, and a 520 offer of a kong tile, is passed.
                answer = "514";
            } else if (m.startsWith("515&idx=1")) {
                // The peer's own pong: two copies leave the tracked hand, and the peer must then
                // discard, which here is its first tile.
                hand.removeElement(card);
                hand.removeElement(card);
                answer = "513&card=" + hand.elementAt(0);
            } else if (m.matches("51[5-8]&idx=0.*")) {
                log.append("phone claimed " + m + ";");
            } else if (m.startsWith("519&") || m.startsWith("521")) {
                log.append("round over;");
            }
            // Removes the tile the peer is about to discard, so the tracked hand matches what the
            // peer holds after the send.
            if (answer != null && answer.startsWith("513&card=")) hand.removeElement(answer.substring(9));
            // card belongs to the message read in this pass, which for a 515 answer is the phone's
            // discard.
            if (answer != null && answer.startsWith("515&")) log.append("peer pongs " + card + ";");
        }
        return answer;
    }

    @Test
    public void eachSeesTheOthersDiscardsAndClaims() throws Exception {
        // 102 is the state the table enters once a deal arrives.
        Phone.waitForState(102);
        MahjongTable table = (MahjongTable) RoomCanvas.instance;
        Field awaiting = MahjongTable.class.getDeclaredField("awaitingClaim");
        awaiting.setAccessible(true);
        Vector hand = new Vector();
        StringBuffer log = new StringBuffer();
        // Starts from what the peer has received so far, which already holds the deal and, if the
        // peer deals, its first discard.
        String answer = play(peer.seen.toString(), hand, log);
        boolean phoneSawPeerPong = false, phoneSawPeerDiscard = false;
        // The loop ends at the round's end, or after 90 seconds if the round stalls.
        long end = System.currentTimeMillis() + 90000;
        while (log.indexOf("round over") < 0 && System.currentTimeMillis() < end) {
            // With no answer due, "8" is sent only to fetch what the peer has waiting.
            String reply = peer.send(answer == null ? "8" : answer);
            answer = play(reply, hand, log);
            // melds[1] is the phone's view of seat 1's exposed melds, so any entry there means the
            // peer's pong reached the phone.
            phoneSawPeerPong |= table.melds[1].size() > 0;
            phoneSawPeerDiscard |= RoomCanvas.toastSeat == 1 && RoomCanvas.lineCount == 1; // its toast
            // Select is pressed on the phone's turn or while it is offered a claim; awaitingClaim
            // is private, hence the reflection above.
            if (RoomCanvas.state == 102 && (RoomCanvas.turnSeat == 0 || awaiting.getBoolean(table)))
                Phone.key('5');
            Thread.sleep(50);
        }
        System.out.println(log);
        // Each assertion carries the log as its message, so a failure shows the whole exchange.
        assertTrue(log.toString(), log.indexOf("phone discarded") >= 0 && log.indexOf("phone claimed") >= 0);
        assertTrue(log.toString(), log.indexOf("peer pongs") >= 0 && phoneSawPeerPong && phoneSawPeerDiscard);
        assertTrue(log.toString(), log.indexOf("round over") >= 0);
    }
}
