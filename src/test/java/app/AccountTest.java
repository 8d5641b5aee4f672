package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AccountTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startWithServer(home.getRoot());
    }

    @Test
    public void registerThenLogInReachesTheRoomList() throws Exception {
        Phone.choose("用户注册");
        Phone.waitForTitle("用户注册");
        Phone.type("玩家甲", "secret");
        Phone.press("注册");
        String shown = Phone.waitForText("注册成功");
        assertTrue(shown, shown.indexOf("XO号:10001") >= 0);
        Phone.press("确定");
        Phone.waitForTitle("菜单");
        Phone.choose("开始游戏");
        Phone.waitForTitle("登录");
        assertEquals("登录: XO号:10001 密码:secret ", Phone.describe(Phone.current()));
        Phone.press("登录");
        Phone.waitForTitle("房间列表");
        System.out.println(Phone.describe(Phone.current()));
    }
}
