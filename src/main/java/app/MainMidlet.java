/*
 * Entry MIDlet that copies deployment settings from the JAD into static flags and addresses before
 * the splash screen appears, and so before any request is made. Substrings of MIDlet-Description
 * set the flags: "cmwap" turns on WAP mode, "socket" turns on socket mode, and ".N" sends request
 * data in the body. Server-Host and Cmwap-Proxy, when present, override ServerConfig.host and
 * HttpUtil.wapProxy. destroyApp stops a session that is finished and pauses one that is still
 * running.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 游戏入口
public class MainMidlet extends MIDlet {
  public static MainMidlet instance;	// 单例
  public static Display display = null; // 显示器
  public static String userId = "";
  public static String password = "";
  public static int version = 150;
  public static boolean useWap = true; 	// 是否使用WAP（无线应用协议）模式
  public static boolean autoStart = true;
  public static boolean useSocket = false; // 是否使用socket连接 
  public static boolean dataInHeader = true;	// 为 false 时以请求体发送数据

  public MainMidlet() {
	//单例模式 
    instance = this; 
    //获取当前游戏手机的显示器
    display = Display.getDisplay(this); 
    
    //MIDlet-Description 的属性名可以让开发人员标识 MIDlet 中的功能
    String s = getAppProperty("MIDlet-Description"); 

    //检测 MIDlet-Description 属性是否为 WAP （包含次要属性 cmwap）。
    if (s != null && s.indexOf("cmwap") >= 0) { 
      useWap = true; 
    } else { 
      useWap = false; 
    }

    //检测 MIDlet-Description 属性是否使用 Socket
    if (s != null && s.indexOf("socket") >= 0) { 
      useSocket = true; 
    } else { 
      useSocket = false; 
    }

    //检测 MIDlet-Description 属性是否包含 .N（决定请求数据的发送方式）
    if (s != null && s.indexOf(".N") >= 0) { 
      // Each flag is set both ways, so a missing description means no WAP, no socket and data in a
      // header; "game cmwap.N" turns on WAP and body data.
      dataInHeader = false; 
    } else { 
      dataInHeader = true; 
    }

    //JAD 中的游戏服务器与 cmwap 代理地址；缺省时保留代码中的地址
    s = getAppProperty("Server-Host");
    if (s != null) {
      ServerConfig.host = s;
    }
    s = getAppProperty("Cmwap-Proxy");
    if (s != null) {
      HttpUtil.wapProxy = s;
    }
    
    //进入游戏
    display.setCurrent(new SplashCanvas()); 
  } 

  // 关闭应用 
  public final void destroyApp(boolean unconditional) { 
    try { 
      // A state below -6 also counts as over, and restart and a failed login both set -600, so
      // those lead to stop rather than pause; any exception here is swallowed.
      if (GameCanvas.getSession().isFinished() || RoomCanvas.state < -6) { 
        if (GameCanvas.session != null) { 
          GameCanvas.getSession().stop(); 
        } 
        return; 
      } 
      GameCanvas.getSession().pause(); 
    } catch (Exception e) { 
    } 
  } 

  // 重新开始 
  public static final void restart() { 
    RoomCanvas.state = -600; 
    MainMenu.showMenu(); 
  } 
  
  // 暂停 
  public final void pauseApp() {
  }
  
  // 启动  
  public final void startApp() { 
  }
  
  // 结束 
  public final void quit() { 
    try { 
      // 销毁应用 
      destroyApp(true); 
      // 手工指定退出方式 
      notifyDestroyed(); 
      instance = null; 
    } catch (Exception e) { 
    } 
  } 
}
