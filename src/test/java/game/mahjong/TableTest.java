/*
 * Drives one MahjongTable with no network: messages go in through MessageHandler.onReceive, keys
 * through Phone.key, and everything the table sends lands in Sent, which GameCanvas.session is
 * pointed at. Before each test, waitingAtSeatZero returns the table to its waiting state with four
 * started seats and this player at seat 0, and clears what was sent. Each test then deals with
 * deal, presses keys and reads sent.last(), feeding back the server's reply where the table needs
 * one to move on. The win and draw tests follow the round's end through its screens to the score
 * page and back to waiting.
 */
package game.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.GameCanvas;
import app.MessageHandler;
import app.Phone;
import app.RoomCanvas;
import app.ServerConfig;
import app.Task;

/**
 * Rounds fed through MessageHandler as the session feeds them, keys pressed on the table as a
 * player presses them, and what the table sends read back from the session.
 */
public class TableTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    static MahjongTable table;
    static final Sent sent = new Sent();

    /** The session, as the table sees it: what it is given to send is kept. */
    static final class Sent implements Task {
        /**
         * Every message the table sends during a test, oldest first; emptied before each test.
         */
        final Vector messages = new Vector();

        public void send(String m) {
            messages.addElement(m);
        }

        String last() {
            // Gives an empty string when nothing was sent, so the startsWith and equals checks
            // fail instead of throwing.
            return messages.isEmpty() ? "" : (String) messages.lastElement();
        }

        /**
         * Apart from send, every Task method is empty or returns a fixed value, so the table's
         * other calls on the session change nothing.
         */
        public void reset() {
        }

        public void pause() {
        }

        public String getSessionTime() {
            return "";
        }

        public long getSentBytes() {
            return 0;
        }

        public boolean isFinished() {
            return false;
        }

        public long getTotalBytes() {
            return 0;
        }

        public void setFreshLogin(boolean freshLogin) {
        }

        public void start() {
        }

        public void stop() {
        }

        public void run() {
        }
    }

    @BeforeClass
    public static void createTable() throws Exception {
        Phone.start(home.getRoot());
        Phone.key('5');
        RoomCanvas.instance = ServerConfig.createCanvas();
        RoomCanvas.instance.update();
        table = (MahjongTable) RoomCanvas.instance;
        // The session is replaced only after the table exists, and from here on everything the
        // table sends is captured.
        GameCanvas.session = sent;
    }

    @Before
    public void waitingAtSeatZero() {
        // -2 is the state the score page's select leads to in the win test, so every test starts
        // from the same waiting state however the one before it ended.
        RoomCanvas.state = -2;
        // Four seats, this player at idx 0, all started, each seat with its own image index.
        MessageHandler.onReceive("7&icount=4&idx=0&ts0=0&ts1=0&ts2=0&ts3=0&img0=0&img1=1&img2=2&img3=3"
                + "&start0=1&start1=1&start2=1&start3=1");
        // Clearing here means messages.size() counts only this test's sends, as the pass test
        // relies on.
        sent.messages.removeAllElements();
    }

    static void deal(int dealer, String keys) {
        // Keys are separated by ';', with one after the last; the dealer seat goes in zhuang.
        MessageHandler.onReceive("12&zhuang=" + dealer + "&curstageno=0&card=" + keys);
        assertEquals(102, RoomCanvas.state);
    }

    static void key(int code) throws Exception {
        Phone.key(code);
    }

    static String hand() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < table.hand.size(); i++) b.append(((Tile) table.hand.elementAt(i)).getKey()).append(' ');
        return b.toString().trim();
    }

    /**
     * Thirteen tiles for a non-dealer: a pair of 05 to pong, three 07 to kong, and 10 11 13 14
     * around a missing 12 for the chow of any kind.
     */
    static final String WAITING = "05;05;07;07;07;10;11;13;14;22;26;33;41;";

    @Test
    public void aSelfDrawnWinSendsItsFansThenShowsTheWinAndTheScores() throws Exception {
        // The dealer's fourteen tiles already win: runs 00-02, 10-12 and 20-22, triple 30, pair
        // 40, and select sends the win at once.
        deal(0, "00;01;02;10;11;12;20;21;22;30;30;30;40;40;");
        key('5');
        String win = sent.last();
        assertTrue(win, win.startsWith("519&cardcount=14&hucards=00;01;02;10;11;12;20;21;22;30;30;30;40;40;&fanidcount="));
        // paosite -1 marks a self-drawn win with no discarder; the win on seat 3's discard sends
        // paosite=3.
        assertTrue(win, win.endsWith("&paosite=-1"));
        // The reply gives the fan names in fanstr, separated by ';', and each seat's change
        // (addsub) and total (ts).
        MessageHandler.onReceive("519&idx=0&cardcount=14&hucards=00;01;02;10;11;12;20;21;22;30;30;30;40;40;&totalfan=2"
                + "&okfancount=2&fanstr=番型7;番型23;&addsub0=6&addsub1=-2&addsub2=-2&addsub3=-2&ts0=6&ts1=-2&ts2=-2&ts3=-2");
        assertEquals(-103, RoomCanvas.state);
        // fanLines[1] holds the second name in fanstr.
        assertEquals("番型23", table.fanLines[1]);
        assertEquals(14, table.huCards.size());
        // Key '1' leaves the win screen (-103) for the score page (-4).
        key('1');
        assertEquals(-4, RoomCanvas.state);
        // Each score line is the seat's name, then addsub, then ts: seat 0 gets 6 and 6.
        assertEquals("本家　6　6", RoomCanvas.scoreLines[0]);
        assertEquals("下家　-2　-2", RoomCanvas.scoreLines[1]);
        key('5');
        // Select on the score page sends "14" and returns to waiting (-2).
        assertEquals("14", sent.last());
        assertEquals(-2, RoomCanvas.state);
    }

    @Test
    public void aDrawnRoundShowsItsScreenThenTheScorePage() throws Exception {
        // Seat 1 deals, so this player waits with 13 tiles.
        deal(1, WAITING);
        MessageHandler.onReceive("514&idx=1");
        assertEquals(82, table.wallCount);
        assertEquals(1, RoomCanvas.turnSeat);
        // 521 ends a round with no winner; its screen is -104.
        MessageHandler.onReceive("521&addsub0=0&addsub1=0&addsub2=0&addsub3=0&ts0=5&ts1=0&ts2=0&ts3=-5");
        assertEquals(-104, RoomCanvas.state);
        key('1');
        assertEquals(-4, RoomCanvas.state);
        // Seat 3 is 上家, and its line shows addsub 0 and ts -5.
        assertEquals("上家　0　-5", RoomCanvas.scoreLines[3]);
    }

    @Test
    public void aPongThenAKongOntoIt() throws Exception {
        deal(3, WAITING);
        // Seat 3 discards 05, which this player holds twice, so pong is the action offered first.
        MessageHandler.onReceive("513&idx=3&card=05");
        assertEquals(2, MahjongTable.selectedAction); // pong
        key('5');
        assertEquals("515&card=05", sent.last());
        MessageHandler.onReceive("515&idx=0&card=05");
        // 13 tiles less the two 05 moved into the pong.
        assertEquals(11, table.hand.size());
        // The claimed 05 is no longer on the discard pile.
        assertEquals(0, table.discardPile.size());
        key('5'); // the cursor stands on the last tile, which the claim made the one to discard
        assertEquals("513&card=41", sent.last());
        // Drawing the fourth 05 onto an exposed pong sets kongSource to 1, and select then sends a
        // kong of type 1.
        MessageHandler.onReceive("514&idx=0&new=05");
        assertEquals(1, table.kongSource);
        key('5');
        assertEquals("517&typeid=1&card=05", sent.last());
        MessageHandler.onReceive("517&idx=0&typeid=1&card=05&new=33");
        Meld meld = (Meld) table.melds[0].elementAt(0);
        assertEquals(4, meld.size());
        assertEquals(1, meld.kind);
        // From 11 tiles after the pong: 41 discarded makes 10, the drawn 05 makes 11, the kong
        // takes it back to 10, and the replacement 33 brings it to 11.
        assertEquals("07 07 07 10 11 13 14 22 26 33 33", hand());
    }

    @Test
    public void anotherSeatsKongOntoItsPongLeavesTheDiscards() throws Exception {
        deal(3, WAITING);
        MessageHandler.onReceive("513&idx=3&card=32");
        // Seat 1 pongs seat 3's 32, discards 40, draws, then adds the fourth 32 to its pong.
        MessageHandler.onReceive("515&idx=1&card=32");
        MessageHandler.onReceive("513&idx=1&card=40");
        MessageHandler.onReceive("514&idx=1");
        MessageHandler.onReceive("517&idx=1&typeid=1&card=32");
        assertEquals(4, ((Meld) table.melds[1].elementAt(0)).size());
        // The kong leaves the discards alone: only the 40 stays, since the 32 went to the pong.
        assertEquals(1, table.discardPile.size());
        assertEquals("40", ((Tile) table.discardPile.lastElement()).getKey());
    }

    @Test
    public void aKongOnADiscardTakesTheReplacementTile() throws Exception {
        deal(3, WAITING);
        MessageHandler.onReceive("513&idx=3&card=07");
        // Three 07 in hand allow both a kong and a pong, and kong is chosen first.
        assertEquals(1, MahjongTable.selectedAction); // kong, over the pong also offered
        key('5');
        assertEquals("518&card=07", sent.last());
        MessageHandler.onReceive("518&idx=0&card=07&new=33");
        assertTrue(((Meld) table.melds[0].elementAt(0)).isQuad());
        // 13 tiles less three 07, plus the replacement 33, sorted in.
        assertEquals("05 05 10 11 13 14 22 26 33 33 41", hand());
        // pendingCard is the replacement: the 33 at index 8, the first of the two 33.
        assertEquals(table.pendingCard, table.hand.elementAt(8));
    }

    @Test
    public void aChowOfEachKindFromTheChowMenu() throws Exception {
        for (int kind = 0; kind < 3; kind++) {
            // Called by hand so each pass starts from waiting with nothing sent.
            waitingAtSeatZero();
            deal(3, WAITING);
            MessageHandler.onReceive("513&idx=3&card=12");
            assertEquals(3, MahjongTable.selectedAction); // chow
            key('5');
            // The chow menu opens on kind 2, and each '4' moves one kind back: two presses for
            // kind 0, one for kind 1, none for kind 2.
            for (int k = 2; k > kind; k--) key('4');
            key('5');
            assertEquals("516&card=12&typeidx=" + kind, sent.last());
            MessageHandler.onReceive("516&idx=0&card=12&typeidx=" + kind);
            Meld run = (Meld) table.melds[0].elementAt(0);
            assertTrue(run.isSequence());
            // The kind is the claimed 12's place in the run: 12-13-14 for 0, 11-12-13 for 1,
            // 10-11-12 for 2.
            assertEquals("12", run.getTile(kind).getKey());
            assertEquals(11, table.hand.size());
        }
    }

    @Test
    public void passingWithoutAClaimAndWithThePassButton() throws Exception {
        deal(3, WAITING);
        // The hand holds only one 33 and no 32, so nothing can be claimed and the table passes
        // without a key.
        MessageHandler.onReceive("513&idx=3&card=32");
        assertEquals("514", sent.last());
        MessageHandler.onReceive("513&idx=2&card=05");
        // 05 offers a pong; '6' moves to the pass button, and select sends the pass.
        key('6');
        key('5');
        // Both passes, the automatic one and the button's.
        assertEquals(2, sent.messages.size());
        assertEquals("514", sent.last());
    }

    @Test
    public void aKongOfFourInTheHand() throws Exception {
        deal(0, "22;22;22;22;00;01;02;10;11;12;30;31;32;40;");
        // The dealer holds four 22, and select declares the concealed kong (typeid 0) first.
        key('5');
        assertEquals("517&typeid=0&card=22", sent.last());
        // The four 22 leave the hand as soon as the kong is sent, before the reply: 14 less 4 is
        // 10.
        assertEquals(10, table.hand.size());
        MessageHandler.onReceive("517&idx=0&typeid=0&card=22&new=05");
        assertEquals(11, table.hand.size());
        assertEquals(0, ((Meld) table.melds[0].elementAt(0)).kind);
    }

    @Test
    public void aWinOnADiscardAndOnAnOfferedKongTile() throws Exception {
        deal(3, "00;01;02;10;11;12;20;21;22;30;30;30;40;");
        // Thirteen tiles waiting on a second 40; seat 3 discards it.
        MessageHandler.onReceive("513&idx=3&card=40");
        key('5');
        // paosite names the discarding seat, here 3.
        assertTrue(sent.last(), sent.last().startsWith("519&cardcount=14&") && sent.last().endsWith("&paosite=3"));
        waitingAtSeatZero();
        deal(2, "00;01;02;10;11;12;20;21;22;30;30;30;40;");
        MessageHandler.onReceive("520&card=33");
        // A 33 offered from another seat's kong completes nothing, so the table passes by itself.
        assertEquals("514", sent.last());
        // The offered 40 completes the same hand, so select wins on it.
        MessageHandler.onReceive("520&card=40");
        key('5');
        assertTrue(sent.last(), sent.last().startsWith("519&cardcount=14&"));
    }

    @Test
    public void theTurnTimerDiscardsPassesAndWarns() throws Exception {
        deal(0, "00;01;02;10;11;12;20;21;22;30;31;32;33;41;");
        // A countdown of 1 lets the turn timer run out almost at once; on seat 0's turn it
        // discards the last tile, 41.
        RoomCanvas.countdown = 1;
        Phone.waitFor("the timer's discard", new Phone.Check() {
            public boolean ok() {
                return sent.last().equals("513&card=41");
            }
        });
        MessageHandler.onReceive("513&idx=3&card=30");
        RoomCanvas.countdown = 1;
        Phone.waitFor("the timer's pass", new Phone.Check() {
            public boolean ok() {
                return sent.last().equals("514");
            }
        });
        RoomCanvas.turnSeat = 2;
        // A negative countdown on another seat's turn leaves the timer long past its end, which
        // brings up the warning that a player may have timed out through a lost connection.
        RoomCanvas.countdown = -58;
        Phone.waitForText("对手或你可能因断线而超时");
    }
}
