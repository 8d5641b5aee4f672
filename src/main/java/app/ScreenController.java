/*
 * Drives the client's text screens: login, registration, chat, settings, progress, confirmations
 * and network errors. Each is built as a Form whose commands all come back to the single
 * commandAction handler. Each show method sets the shared static state before displaying its form.
 * commandAction uses that state, not the form, to decide what OK or BACK means, so a form must be
 * shown through these methods for its reply to be handled. Settings and the stored login share one
 * record store, which saveSettings rebuilds in full and loadSettings reads once at construction.
 */
package app;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class ScreenController implements CommandListener{
    /**
     * Dialog states stored in state. Alert and userMessage are checked first in commandAction, and
     * Progress and networkError share one branch there.
     */
    public static final int Alert=12;
    public static final int Login=0;
	
	public static final int Progress=1;
	public static final int Chat=2;
	public static final int exitGame=3;
	public static final int networkError=4;
    public static final int settings=9;
    public static final int register=10;
    public static final int backToLobby=11;
    public static final int userMessage=13;
	

	/**
	 * Set by the constructor, so it holds the most recently created controller.
	 */
	public static ScreenController instance=null;
    
	/**
	 * Screen that an acknowledged Alert-state dialog or returnToPrevious goes back to.
	 */
	public static Displayable returnScreen;
	public static Display display=null;
    /**
     * Current dialog state, starting at Login; each show method that builds a form overwrites it
     * first.
     */
    public static int state=0;
    
    /**
     * Open only while loadSettings or saveSettings runs, and null after both of them finish
     * normally.
     */
    private RecordStore store;
    /**
     * Static, so settings are read from the record store at most once per run even if more
     * controllers are created.
     */
    private static boolean loaded=false;
    /**
     * Player id passed to showPlayer when a userMessage dialog is confirmed with OK.
     */
    public static String dialogUid = "";
    
	/**
	 * Takes its display from MainMidlet, so MainMidlet.display must be set before construction.
	 */
	public ScreenController() {
		display=MainMidlet.display;
		instance=this;
		loadSettings();
	}
	
	/**
	 * Uses a system Alert that returns to returnTo by itself and leaves state untouched, so the
	 * form underneath keeps its dialog state and its commands still work after dismissal.
	 */
	public final static void showAlert(String title,String message,Displayable returnTo){
		Alert al=new Alert(title,message,null,AlertType.INFO);
		display.setCurrent(al,returnTo);
	}
	
	/**
	 * Only a BACK command is offered. In commandAction that takes the same branch as a network
	 * error, so it flags a fresh login and quits.
	 */
	public final void showProgress(String message){
		state=Progress;
        Form form=new Form("正在");
        form.append(new StringItem(null,message));
        form.addCommand(new Command("返回",Command.BACK,1));
        form.setCommandListener(this);
        display.setCurrent(form);
	}
	
    /**
     * Shows a one-button dialog in the Alert state, whose OK goes back to returnTo. With addToLog
     * the text is also appended to the room messages as title:message.
     */
    public final void showAlertMessage(String title,String message,Displayable returnTo,boolean addToLog){
    	if(title==null)
    		title="服务消息";
    	returnScreen=returnTo;
        if(addToLog){
        	RoomCanvas.addMessage(title+":"+message);
        }
    	showDialog(title,"确定",null,message,Alert);
    }
    
    public final void showMessage(String title,String message,Displayable returnTo){
    	showAlertMessage(title,message,returnTo,true);
    }
		
    /**
     * The caller's newState, such as exitGame or backToLobby, decides what OK does; BACK in those
     * states just redisplays the room canvas.
     */
    public final void showConfirm(String message,int newState){
		showDialog("确认？","确定","取消",message,newState);
	}
    
	/**
	 * Either label may be null to leave that button out. commandAction tells the buttons apart by
	 * the OK and BACK command types, not by their labels.
	 */
	public final void showDialog(String title, String button1, String button2, String message, final int newState) {
		state=newState;
		Form form=new Form(title);
	    form.append(new StringItem(null,message));
	    if(button1!=null)
	        form.addCommand(new Command(button1,Command.OK,1));
	    if(button2!=null)
	        form.addCommand(new Command(button2,Command.BACK,1));
	    form.setCommandListener(this);
	    display.setCurrent(form);
		
	}

    public final void showNetworkError(String message){
        state=networkError;
        Form form=new Form("网络错误");
        // Keeps the screen shown before this one as returnScreen.
        if(!MainMidlet.display.getCurrent().equals(form)){
            returnScreen=MainMidlet.display.getCurrent();
        }
        form.append(new StringItem(null,message));
        // OK reconnects through connect(true); BACK flags a fresh login and quits the app.
        form.addCommand(new Command("重连",Command.OK,1));
        form.addCommand(new Command("返回",Command.BACK,1));
        form.setCommandListener(this);
        display.setCurrent(form);
    }
	
	/**
	 * Builds one exclusive group per setting, and commandAction reads them back by position.
	 * Groups 4 and 5 appear only when the device supports backlight or sound.
	 */
	public final void showSettings(){
		state = settings;
		Form form=new Form("设置");
		form.addCommand(new Command("确认",Command.OK,1));
		form.addCommand(new Command("返回",Command.BACK,1));
		
		ChoiceGroup g;
		String[] connect = {"普通","高速(不能使用cmwap)"};
		form.append(g=new ChoiceGroup("1.连接方式",Choice.EXCLUSIVE,connect,null));
		// The first option means no socket, so the flags are the negation of useSocket and then
		// its value.
		g.setSelectedFlags(new boolean[]{!MainMidlet.useSocket,MainMidlet.useSocket});
		
		String[] yesno = {"是","否"};
		form.append(g=new ChoiceGroup("2.是否使用cmwap代理服务器",Choice.EXCLUSIVE,yesno,null));
		g.setSelectedFlags(new boolean[]{MainMidlet.useWap,
				!MainMidlet.useWap});

		String[] auto = {"自动","不自动"};
		// The third group is stored in MainMidlet.autoStart.
		form.append(g=new ChoiceGroup("3.人齐后自动开始",Choice.EXCLUSIVE,auto,null));
		g.setSelectedFlags(new boolean[]{MainMidlet.autoStart,!MainMidlet.autoStart});

        if(GameCanvas.isLightCapable()){
		    String[] onoffstr = {"常开","系统自动"};
		    form.append(g=new ChoiceGroup("4.背光",Choice.EXCLUSIVE,onoffstr,null));
		    g.setSelectedFlags(new boolean[]{GameCanvas.lightOn,!GameCanvas.lightOn});
    	}
        
		if(GameCanvas.isSoundCapable()){
			String[] soundstr = {"开","关"};
			form.append(g=new ChoiceGroup("5.声音",Choice.EXCLUSIVE,soundstr,null));
			g.setSelectedFlags(new boolean[]{GameCanvas.soundEnabled,!GameCanvas.soundEnabled});
		}
		
		form.setCommandListener(this);
        display.setCurrent(form);
	}
    /**
     * Appends a new record, so record ids follow the order of calls; any failure is ignored.
     */
    private final void saveRecord(String para) {
		try {
			String paras = para;
			byte[] buf = HttpUtil.toBytes(paras);
			store.addRecord(buf, 0, buf.length);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Alert and userMessage return at once, and Progress and networkError share the
	 * reconnect-or-quit branch at the end. Settings, register, login and chat always return.
	 * exitGame and backToLobby can fall through to redisplay the room canvas.
	 */
	public final void commandAction(Command c, Displayable displayable) {
		int type = c.getCommandType();
        if(state==Alert){
            if(type==Command.OK)
                MainMidlet.display.setCurrent(returnScreen);
            return;
        }else if(state==userMessage){
            if(type==Command.OK){
                RoomCanvas.instance.showPlayer(dialogUid,"");
            }else{
			    RoomCanvas.instance.onShow(true);
            }
            return;
        }
	    if(state!=Progress&&state!=networkError){
	    	if(state==settings){
    			if(type==Command.OK){
    				// Every item on the settings form is a ChoiceGroup, so the cast holds. Indices
    				// 0 to 2 are always the connection, cmwap proxy and auto-start groups.
    				Form form = (Form)displayable;
    		        for(int i = 0;i<form.size();i++){
    		        	ChoiceGroup g;
    		        	g = (ChoiceGroup)form.get(i);
    		        	if(g==null)
    		        		continue;
    		        	if(i==1){
    		        		MainMidlet.useWap = g.isSelected(0);
    		        	}else if(i==0){
    		        		// Option 1 is the high-speed socket mode.
    		        		MainMidlet.useSocket = g.isSelected(1);
    		        		if(MainMidlet.useSocket)
    		        			MainMidlet.useWap = false;
    		        		// The current session is dropped each time the connection group is
    		        		// read, which happens on every confirmed save.
    		        		GameCanvas.session=null;
    		        	}else if(i==2){
    		        		MainMidlet.autoStart= g.isSelected(0);
    		        	}
    		        	// Without backlight control the sound group stands at position 3.
    		        	if(i==3&&GameCanvas.isLightCapable())
    		        		GameCanvas.setLights(g.isSelected(0));
    		        	else if(i>=3)
    		        		GameCanvas.setSoundEnabled(g.isSelected(0));
    		        }
    		        // Writes all eight records again so the next start picks up the new values.
    		        saveSettings();
    			}
    			// Both OK and BACK end on the main menu.
    			MainMidlet.display.setCurrent(MainMenu.getInstance());
    			return;
		    }else if(state == register) {
				if(type==Command.OK){
					Form form = (Form)displayable;
					// Indices count text fields only, so 0 is the user name and 1 the password.
					String name = getFieldValue(form,0);
					String password = getFieldValue(form,1);
					ChoiceGroup g;
		        	g = (ChoiceGroup)form.get(2);
		        	if(g!=null)
		        		RoomCanvas.avatarIndex = g.getSelectedIndex();
					if(name==null||name.equals("")){
						showAlert("错误","请输入用户名!",form);
						return;
					}else if(name.trim().length()<3){
						showAlert("错误","用户名要求至少三个字!",form);
						return;
					}
					try{
						// An all-digit name such as "12345" parses back to the same text and is
						// rejected. "00123" parses to 123, which differs, so it passes. A name
						// with letters throws and is let through by the empty catch.
						if(String.valueOf(Integer.parseInt(name)).equals(name)){
							showAlert("错误","用户名不能全是数字!",form);
							return;
						}
					}catch(Exception e){
						
					}
					// The password is not trimmed, so a password of only spaces is accepted.
					if(password==null||password.equals("")){
						showAlert("错误","请输入用户密码!",form);
						return;
					}
					register(name,password);
				}else{
					// BACK on the registration form restarts the midlet, as it does on login.
					MainMidlet.restart();
				}
				return;
			}else if(state == Login) {
			    if(type==Command.OK){
				    Form form = (Form)displayable;
					submitLogin(form);
                }else{
    				MainMidlet.restart();
                }
				return;
		    }else if(state == Chat) {
				// Read before the command type is checked; the chat form has a single text field.
				String text=getFieldValue((Form)displayable,0);
				if(type==Command.OK){
                    // Blank or whitespace-only text sends nothing but still returns to the room.
                    if(text!=null&&text.trim().length()>0){
					    // The outgoing text is prefixed with "6&text=". touid and touname are
					    // added only when a chat partner is set.
					    // '&' and '|' would split the message, so they travel as their full-width forms.
					    GameCanvas.getSession().send("6&text="+text.replace('&','＆').replace('|','｜')+(RoomCanvas.opponentUid==null?"":("&touid="+RoomCanvas.opponentUid+"&touname="+RoomCanvas.opponentName)));
                        // Logs the message locally. Without a chat partner, the target label
                        // depends on whether RoomCanvas.state is below -5.
                        RoomCanvas.addMessage("我"+"->"+(RoomCanvas.opponentUid==null?(RoomCanvas.state<-5?"同室":"同桌"):RoomCanvas.opponentName)+"："+text);
                    }
				}
				// Reached for both send and back.
				RoomCanvas.instance.onShow(true);
				return;
            }else if(state == exitGame){
                if(type==Command.OK){
                    // Returns here so the room canvas is not shown again after quitting.
                    RoomCanvas.quitGame();
                    return;
                }
		    }else if(state==backToLobby){
                if(type==Command.OK){
                    // After asking to re-enter the room, control still falls through to redisplay
                    // the room canvas.
                    RoomCanvas.instance.sendRoomEnter();
                }
            }
            RoomCanvas.instance.onShow(true);
	    }else{
	        if(type==Command.OK){
	            // Progress and network error forms: OK retries the connection, and any other
	            // command flags a fresh login and quits.
	            connect(true);
	        }else{
	        	GameCanvas.getSession().setFreshLogin(true);
	        	MainMidlet.instance.quit();
	        }
	    }
	}
	
	/**
	 * A retry leaves the session's login flag as it is, while a first connect flags a fresh login.
	 * In both cases the progress form is shown before the session starts.
	 */
	public final void connect(boolean retry){
        if(retry){
            showProgress("正在恢复网络连接...");
        }else{
        	GameCanvas.getSession().setFreshLogin(true);
            showProgress("正在登录网络服务器...");
        }
		GameCanvas.getSession().start();
	}
	
	private final void submitLogin(Form displayable) {
        Form form=displayable;
        // Fields are copied into MainMidlet before validation, so rejected input still replaces
        // the stored ID and password.
        saveLoginFields(form);
        // A user id of only spaces counts as empty, but the password check below does not trim.
        if(MainMidlet.userId==null||MainMidlet.userId.trim().equals("")){
			showAlert("错误", "请输入XO号或用户名！如没有请注册！",form);
            return;
		}
		if(MainMidlet.password==null||MainMidlet.password.equals("")){
			showAlert("错误", "请输入密码!",form);
			return;
		}
        connect(false);
	}

	/**
	 * Scans items in order and counts only those whose class name contains "TextField". On the
	 * register form, index 1 returns the password and the avatar group is skipped. Returns an
	 * empty string when there are fewer text fields than index + 1.
	 */
	private final String getFieldValue(Form displayable,int index) {
		int ti=0;
		for(int i=0;i<displayable.size();i++){
			if(displayable.get(i).getClass().getName().indexOf("TextField")>-1){
				if(ti==index){
					TextField t=(TextField)displayable.get(i);
					return t.getString();
				}
				ti++;
			}
		}
		return "";
	}

	/**
	 * Relies on the login form's field order: id first, password second.
	 */
	private final void saveLoginFields(Form displayable) {
		MainMidlet.userId = getFieldValue(displayable,0);
		MainMidlet.password = getFieldValue(displayable,1);
	}
	/**
	 * Record ids start at 1; a missing record or any failure yields an empty string.
	 */
	private final String loadRecord(int index){
		try{
			byte[] data=store.getRecord(index);
			String value=HttpUtil.fromBytes(data);
			return value;
		}catch(Exception e){
			return "";
		}
	}

	/**
	 * Does nothing when no return screen has been recorded.
	 */
	public final void returnToPrevious(){
	    if(returnScreen!=null)
	        MainMidlet.display.setCurrent(returnScreen);
	}
    
    public final void loadSettings(){
		// The flag is set before the store is opened, so a failed load is not retried.
		if(loaded)
			return;
		try {
            loaded=true;
			store = RecordStore.openRecordStore("s", true);
			// With five or six records the options are restored, and a missing sixth reads as
			// empty and so false. With seven or more the login is restored too, and an absent
			// eighth record gives an empty password.
			int length = store.getNumRecords();
			// Record layout written by saveSettings: 1 avatarIndex, 2 useWap, 3 useSocket, 4
			// autoStart, 5 sound, 6 lights, 7 userId, 8 password.
			if(length>=5){
			    RoomCanvas.avatarIndex=HttpUtil.parseIntOrZero(loadRecord(1));
			    MainMidlet.useWap = "1".equals(loadRecord(2));
			    MainMidlet.useSocket = "1".equals(loadRecord(3));
			    MainMidlet.autoStart = "1".equals(loadRecord(4));
			    GameCanvas.setSoundEnabled("1".equals(loadRecord(5)));
			    GameCanvas.setLights("1".equals(loadRecord(6)));
			}
            if(length>=7){
	            MainMidlet.userId = loadRecord(7);
    			MainMidlet.password = loadRecord(8);
            }
			// Closed here after loading; saveSettings opens it again when it writes.
			store.closeRecordStore();
            store = null;
		} catch (Exception e) {
        }
	}
	
	/**
	 * The progress form is shown first, and registration then runs through LoginThread.
	 */
	public final void register(String user,String password){
        showProgress("正在向网络服务器注册...");
		LoginThread.startRegister(user,password);
	}
	
    public final void saveSettings(){
		try{
			// Deleting the whole store means the new one starts its record ids at 1 again,
			// matching the fixed layout loadSettings reads.
			RecordStore.deleteRecordStore("s");
		}catch(Exception e){
		}
		try {
			store = RecordStore.openRecordStore("s", true);
			saveRecord(String.valueOf(RoomCanvas.avatarIndex));
			saveRecord(MainMidlet.useWap?"1":"0");
			saveRecord(MainMidlet.useSocket?"1":"0");
			saveRecord(MainMidlet.autoStart?"1":"0");
			saveRecord(GameCanvas.soundEnabled?"1":"0");
			saveRecord(GameCanvas.lightOn?"1":"0");
            // A null userId, or a userId longer than one character that starts with '-', is written
            // as two empty records. This keeps the record count at eight.
            if(MainMidlet.userId==null||(MainMidlet.userId.length()>1&&MainMidlet.userId.charAt(0)=='-')){
                saveRecord("");
                saveRecord("");
            }else{
                saveRecord(MainMidlet.userId);
                saveRecord(MainMidlet.password);
            }
			store.closeRecordStore();
		} catch (Exception e) {
		}
		store = null;
	}
	
	/**
	 * commandAction reads the single text field at index 0 in the Chat state. Input is limited to
	 * 100 characters.
	 */
	public final void showChat(){
		state=Chat;
        Form form=new Form("聊天");
        TextField t=new TextField("输入内容",null,100,TextField.ANY);
        form.append(t);
        form.addCommand(new Command("返回",Command.BACK,1));
        form.addCommand(new Command("发送",Command.OK,1));
        form.setCommandListener(this);
        display.setCurrent(form);
	}
	
	/**
	 * Prefills both fields with the stored id and password. The append order fixes the indices
	 * that submitLogin reads.
	 */
	public final void showLogin(){
		state=Login;
        Form form=new Form("登录");
        TextField t1=new TextField("XO号:",null,20,TextField.ANY);
        TextField t2=new TextField("密码:",null,20,TextField.PASSWORD);
        Command cancel=new Command("返回",Command.BACK,1);
        Command login=new Command("登录",Command.OK,1);
        t1.setString(MainMidlet.userId);
        t2.setString(MainMidlet.password);
        form.append(t1);
        form.append(t2);
        form.addCommand(login);
        form.addCommand(cancel);
        form.setCommandListener(this);
        display.setCurrent(form);
	}
	
    /**
     * Two text fields come first and the avatar group sits at item 2, the index commandAction
     * casts to ChoiceGroup.
     */
    public final void showRegister(){
		state=register;
        Form form=new Form("用户注册");
        TextField t1=new TextField("用户名:",null,20,TextField.ANY);
        TextField t2=new TextField("密码:",null,20,TextField.PASSWORD);
        String[] userLogo = {"小奥MM","小奥GG","小奥姐姐","小奥弟弟"};
        form.append(t1);
        form.append(t2);
        ChoiceGroup c = new ChoiceGroup("请选择形象",Choice.EXCLUSIVE,userLogo,null);
        // avatarIndex must be 0 to 3 here, because there are four avatar entries.
        c.setSelectedIndex(RoomCanvas.avatarIndex,true);
        form.append(c);
        Command cancel=new Command("返回",Command.BACK,1);
        Command login=new Command("注册",Command.OK,1);
        form.addCommand(login);
        form.addCommand(cancel);
        form.setCommandListener(this);
        display.setCurrent(form);
	}
}
