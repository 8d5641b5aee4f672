package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(home.getRoot());
    }

    @Test
    public void anyKeyOnTheSplashOpensTheMainMenu() throws Exception {
        Phone.key(Canvas.KEY_NUM1);
        Phone.waitForTitle("菜单");
        assertEquals("菜单: 开始游戏 用户注册 设置 帮助 关于 退出 ", Phone.describe(Phone.current()));
        assertTrue(ScreenController.instance != null);
    }
}
