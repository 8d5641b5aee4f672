/*
 * Drives the register and login forms of the emulated phone against a local GameServer, in name
 * order, because each test relies on the screen and the accounts the one before it leaves. The
 * first test points the phone at port 1 so the login fails. Test c creates account 10001, which d
 * and e then log into, and e ends on the room list. register and logIn both start at the main
 * menu, go through a form, and wait for the reply text.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** Registering and logging in, with the forms' own checks and the server's answers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startWithServer(home.getRoot());
    }

    /**
     * Expects the main menu to be showing, and leaves the reply screen up for the caller to
     * dismiss.
     */
    static void register(String name, String pwd, String answer) throws Exception {
        Phone.choose("用户注册");
        Phone.type(name, pwd);
        Phone.press("注册");
        Phone.waitForText(answer);
    }

    static void logIn(String id, String pwd, String answer) throws Exception {
        Phone.choose("开始游戏");
        Phone.type(id, pwd);
        Phone.press("登录");
        Phone.waitForText(answer);
    }

    @Test
    public void a_noServerFailsTheLoginAfterTheTimeout() throws Exception {
        // With the suffix set to :1 no server answers, so the phone shows 登录失败. The suffix goes
        // back to the running server's port before the next request.
        ServerConfig.portSuffix = ":1";
        logIn("someone", "pw", "登录失败");
        ServerConfig.portSuffix = ":" + Phone.port;
        Phone.dismiss();
        Phone.waitForTitle("菜单");
    }

    /** The form's own check refuses what was typed, in a platform alert. */
    static void refused(String button, String first, String second, String alert) throws Exception {
        Phone.type(first, second);
        Phone.press(button);
        Phone.waitForText(alert);
        Phone.dismiss();
    }

    @Test
    public void b_registerFormChecks() throws Exception {
        Phone.choose("用户注册");
        refused("注册", "", "pw", "请输入用户名!");
        refused("注册", "ab", "pw", "用户名要求至少三个字!");
        refused("注册", "12345", "pw", "用户名不能全是数字!");
        refused("注册", "玩家甲", "", "请输入用户密码!");
        Phone.press("返回");
        Phone.waitForTitle("菜单");
    }

    @Test
    public void c_registerShowsTheNewNumberAndATakenNameFails() throws Exception {
        register("玩家甲", "secret", "注册成功");
        // The success screen carries the new account's number, and the login form then opens
        // filled with that number and the password, as the next assertion compares.
        assertTrue(Phone.describe(Phone.current()).indexOf("XO号:10001") >= 0);
        Phone.press("确定");
        Phone.choose("开始游戏");
        Phone.waitForTitle("登录");
        assertEquals("登录: XO号:10001 密码:secret ", Phone.describe(Phone.current()));
        Phone.press("返回");
        // Registering the same name a second time must fail, because the name is already taken.
        register("玩家甲", "other", "注册失败");
        Phone.press("确定");
        Phone.waitForTitle("菜单");
    }

    @Test
    public void d_loginFormChecksAndAWrongPassword() throws Exception {
        Phone.choose("开始游戏");
        refused("登录", "", "pw", "请输入XO号或用户名！");
        refused("登录", "10001", "", "请输入密码!");
        // The name is typed in place of the number, so the wrong password is the only thing that
        // can make this login fail.
        Phone.type("玩家甲", "wrong");
        Phone.press("登录");
        Phone.waitForText("登录失败");
        Phone.press("确定");
        Phone.waitForTitle("菜单");
    }

    @Test
    public void e_aRightPasswordLogsInToTheRoomList() throws Exception {
        // Once logged in, the room list's first row starts with 房间1(.
        logIn("10001", "secret", "房间1(");
    }
}
