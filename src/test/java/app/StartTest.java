/*
 * Boots the phone without a server and works, in name order on one record store, the screens that
 * need none. Test c stores settings and checks their effect through the static lightLevels and
 * playCount that the test reads from DeviceControl and Sound. Test d exits, resets the statics
 * those settings wrote, starts again on the same home, and checks that the settings form shows
 * what was stored.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

/** The jobs that need no server: splash, main menu, settings, help, about and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(home.getRoot());
    }

    /**
     * The selected index of the choice group at this place in the form that is showing.
     */
    static int selected(int item) {
        return ((ChoiceGroup) ((Form) Phone.current()).get(item)).getSelectedIndex();
    }

    @Test
    public void a_anyKeyOnTheSplashOpensTheMainMenu() throws Exception {
        // Paints into an off-screen image so its pixels can be read. Because the image starts
        // black, a white corner can only come from paint.
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        Image frame = Image.createImage(w, h);
        Graphics g = frame.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h); // an earlier frame
        ((SplashCanvas) Phone.current()).paint(g);
        int[] corner = new int[1];
        frame.getRGB(corner, 0, 1, w - 1, h - 1, 1, 1);
        // The mask drops the alpha byte that getRGB returns.
        assertEquals(0xFFFFFF, corner[0] & 0xFFFFFF); // the whole screen is cleared, below the square too
        // Key 1 is used to show that any key, not just 5, leaves the splash.
        Phone.key(Canvas.KEY_NUM1);
        Phone.waitForTitle("菜单");
        assertEquals("菜单: 开始游戏 用户注册 设置 帮助 关于 退出 ", Phone.describe(Phone.current()));
    }

    @Test
    public void b_helpAndAbout() throws Exception {
        Phone.choose("帮助");
        Phone.waitForText("按数字5确认");
        Phone.dismiss();
        Phone.choose("关于");
        Phone.waitForText("系列V150");
        Phone.dismiss();
        Phone.waitForTitle("菜单");
    }

    @Test
    public void c_settingsDriveTheBacklightAndSound() throws Exception {
        // Counted before the change, because earlier steps may already have played sounds.
        int plays = Sound.playCount;
        Phone.choose("设置");
        Phone.type();
        Phone.pick(2, 1); // 不自动
        Phone.pick(3, 0); // 背光常开
        Phone.pick(4, 0); // 声音开
        Phone.press("确认");
        Phone.waitForTitle("菜单");
        // The backlight choice reaches DeviceControl as soon as 确认 is pressed, and turning sound
        // on plays something.
        assertEquals(1, DeviceControl.lightLevels[0]);
        assertTrue(Sound.playCount > plays);
        Phone.choose("设置");
        Phone.type();
        // Sound is turned back off, so the next start is checked with it off.
        Phone.pick(4, 1); // 声音关
        Phone.press("确认");
        Phone.waitForTitle("菜单");
    }

    @Test
    public void d_exitThenTheNextStartReadsTheSettingsBack() throws Exception {
        Phone.choose("退出");
        Phone.waitFor("the MIDlet to end", new Phone.Check() {
            public boolean ok() {
                return MainMidlet.instance == null;
            }
        });
        assertTrue(GameCanvas.session == null || GameCanvas.session.isFinished());
        // a new start on a phone begins with fresh statics; this JVM keeps them, so reset the ones
        // that the stored settings set
        Field loaded = ScreenController.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, Boolean.FALSE);
        // Each static is set opposite to the stored choice: autoStart true against 不自动, light off
        // against 背光常开, sound on against 声音关, level 0 against 1. The asserts below can only pass
        // if the stored values were read back.
        MainMidlet.autoStart = true;
        GameCanvas.lightOn = false;
        GameCanvas.soundEnabled = true;
        DeviceControl.lightLevels[0] = 0;
        Phone.start(home.getRoot());
        Phone.key(Canvas.KEY_NUM5);
        Phone.choose("设置");
        Phone.type();
        // Items 0 and 1 were never changed here. Item 2 is 不自动, item 3 is backlight on, and item 4
        // is sound off.
        assertEquals(0, selected(0));
        assertEquals(1, selected(1));
        assertEquals(1, selected(2));
        assertEquals(0, selected(3));
        assertEquals(1, selected(4));
        assertEquals(1, DeviceControl.lightLevels[0]);
    }
}
