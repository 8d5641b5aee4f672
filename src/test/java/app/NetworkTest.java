/*
 * Runs in name order for one logged-in player who is already in a room. The first test stops the
 * server so that a poll fails, then restarts it on the same port so that 重连 can reach it, and
 * plays on into a dealt round. The second test leaves from that round and checks, through a fresh
 * Peer, that the server no longer counts the phone's player.
 */
package app;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** Network trouble during play, and leaving a round with the penalty confirmation. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.startWithServer(home.getRoot());
        Phone.registerAndLogIn("玩家甲");
        Phone.enterFirstRoom();
    }

    @Test
    public void a_aFailedPollShowsTheErrorAndReconnectReturns() throws Exception {
        // With the server down, the next poll fails and the error screen appears.
        Phone.server.stop();
        Phone.waitForTitle("网络错误");
        // The same port is reused, because the phone keeps sending to the suffix it already has.
        Phone.server.start(Phone.port);
        Phone.press("重连");
        Phone.waitForState(-6);
        Phone.key('5'); // sits, and the auto-start setting deals at once
        Phone.waitForState(102);
    }

    @Test
    public void b_exitDuringARoundAsksThenTellsTheServer() throws Exception {
        // Uses LobbyTest's star-key menu helper, which needs the room canvas to be showing.
        LobbyTest.menu("退出");
        Phone.waitForText("此时退出将被罚分");
        Phone.press("确定");
        Phone.waitFor("the MIDlet to end", new Phone.Check() {
            public boolean ok() {
                return MainMidlet.instance == null;
            }
        });
        Peer other = new Peer("other", "pw");
        // ucount=0 in the reply shows that the phone's player is gone from the server.
        assertTrue(other.send("23&type=2").indexOf("ucount=0") >= 0);
    }
}
