package app;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The cmwap option: every request goes to the proxy address that the JAD points at this machine. */
public class CmwapTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startWithServer(home.getRoot(), "Server-Host", "gameserver.invalid", "Cmwap-Proxy", "127.0.0.1:PORT");
    }

    @Test
    public void withTheOptionOnTheGameServerIsReachedThroughTheProxy() throws Exception {
        Phone.choose("设置");
        // With no texts, type only waits for the settings form to show.
        Phone.type();
        Phone.pick(1, 0); // 2.是否使用cmwap代理服务器: 是
        Phone.press("确认");
        Phone.registerAndLogIn("玩家甲");
        Phone.enterFirstRoom();
    }
}
