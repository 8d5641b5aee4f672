/*
 * Starts the phone with the description ending in .N and checks that the MIDlet chose body mode.
 * It then plays into a room and stops the server so that the next exchange fails. Pressing 返回 on
 * the error screen must then end the MIDlet, which shows as MainMidlet.instance turning null.
 */
package app;

import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Data in the request body (".N" in MIDlet-Description), and 返回 on a network error. */
public class ConnectionTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startWithServer(home.getRoot(), "MIDlet-Description", "Mahjong.N");
    }

    @Test
    public void bodyModePlaysAndReturnOnANetworkErrorQuits() throws Exception {
        assertFalse(MainMidlet.dataInHeader);
        Phone.registerAndLogIn("玩家甲");
        Phone.enterFirstRoom();
        // From here on every request fails, so the next poll brings up the error screen.
        Phone.server.stop();
        Phone.waitForTitle("网络错误");
        Phone.press("返回");
        Phone.waitFor("the MIDlet to end", new Phone.Check() {
            public boolean ok() {
                return MainMidlet.instance == null;
            }
        });
    }
}
