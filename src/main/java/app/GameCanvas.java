/*
 * Holds the screen size, font, sound switch, light state and network session as static fields that
 * every full-screen canvas subclass shares. The constructor overwrites the size and font each time
 * a canvas is built. getSession creates one HttpSession on first use and returns it afterwards.
 * playSound and setLights wrap device calls and swallow every exception, so a failing device never
 * reaches the caller. setSoundEnabled sets the switch first and then plays clip 0 when sound is
 * turned on.
 */
package app;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import comm.http.HttpSession;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 全屏画布。
 */
public abstract class GameCanvas extends FullCanvas {
    // 当前字体。
    public static Font font;
    // 屏幕高度。
    public static int screenHeight;
    // 屏幕宽度。
    public static int screenWidth;
    // 灯光是否开启。
    public static boolean lightOn;
    // 网络线程。
    public static Task session;
    /**
     * Both flags change only in setSoundEnabled; lightInitialized becomes true when sound is
     * turned on and false when it is turned off.
     */
    static boolean soundInitialized;
    static boolean lightInitialized;
    // 音效开关。
    public static boolean soundEnabled;

    static {
        soundInitialized = false;
        lightInitialized = false;
        soundEnabled = true;
        lightOn = false;
    }

    /**
     * Every new subclass instance replaces the shared screen width, height and font with its own
     * values.
     */
    GameCanvas() {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    // 获得 session 线程。
    public final static Task getSession() {
        // The first call creates the session; later calls, including all the handlers in
        // MessageHandler, get that same instance.
        if (null == session) {
            session = new HttpSession();
        }
        return session;
    }

    // 灯光支持。
    public final static boolean isLightCapable() {
        return true;
    }

    // 声音支持。
    public final static boolean isSoundCapable() {
        return true;
    }

    // 加载图片资源。
    public final static Image loadImage(String name) {
        // Any failure, such as a missing resource, yields null, so callers must check the result
        // before drawing it.
        try {
            return Image.createImage(name);
        }
        catch (Exception e) {
            return null;
        }
    }

    // 播放音效。
    public final static void playSound(int idx) {
        // When sound is off, the clip table is not even built.
        if (!soundEnabled) {
            return;
        }
        // Each row is one clip, passed as raw bytes with type 1 to the Sound constructor; idx
        // picks the row, so the usable indices are 0 to 4.
        byte[][] music = {
                { 2, 74, 58, 64, 4, 0, 17, 32, -54, -88, 55, 68, -110, -95,
                        120, 0, 0 },
                { 2, 74, 58, 64, 4, 0, 9, 36, -85, -28, 80, 0 },
                { 2, 74, 58, 64, 4, 0, 15, 34, -62, 112, -111, 47, 2, -80, 57,
                        0, 0 },
                { 2, 74, 58, 64, 4, 0, 65, 30, -62, -20, 53, 3, -112, -84,
                        105, -107, -53, -80, -84, 43, 23, -127, 88, 19, -127,
                        86, 32, -29, 43, -100, -123, 100, -109, -127, 88, 23,
                        -123, 82, -16, 43, 10, -59, -31, 92, -44, 14, 32, 0 },
                { 2, 74, 58, 64, 4, 0, 13, 30, -85, -58, 32, -78, 48, 0, 0 } };
        // An out-of-range idx throws inside this try and is swallowed like a device error, so the
        // call does nothing.
        try {
            new Sound(music[idx], 1).play(1);
        }
        catch (Exception e) {
        }
    }

    // 设置灯光。
    public final static void setLights(boolean on) {
        try {
            // The flag is stored before the device call, so lightOn reflects the request even when
            // the call fails.
            lightOn = on;
            if (isLightCapable()) {
                DeviceControl.setLights(0, on ? 1 : 0);
            }
        }
        catch (Exception e) {
        }
    }

    // 开关音效。
    public final static void setSoundEnabled(boolean on) {
        try {
            soundEnabled = on;
            if (isSoundCapable()) {
                if (!soundInitialized) {
                    soundInitialized = true;
                }
                if (on) {
                    // soundEnabled is already true at this point, so playSound does not return
                    // early.
                    playSound(0);
                    if (!lightInitialized) {
                        lightInitialized = true;
                    }
                }
                else {
                    if (lightInitialized) {
                        lightInitialized = false;
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }
}
