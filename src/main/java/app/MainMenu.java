/*
 * Provides a single shared implicit LCDUI List that serves both as the menu for each game state
 * and as the display for the room, game and player lists. commandAction reads the text of the
 * chosen entry and branches on it: it switches screens, sends numbered requests ("21" rooms, "22"
 * games, "23" players, "24" player actions) through the GameCanvas session, and redraws the list
 * with showList. The list contents come from RoomCanvas arrays. currentType records which list is
 * on screen, so the same text or index can mean different things. getMenuItems picks the menu set
 * from RoomCanvas.state.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu
   extends List
   implements CommandListener
{
   /**
    * Four menu sets, and getMenuItems returns exactly one of them. Every text here must match a
    * branch in commandAction, or selecting it does nothing.
    */
   private static final String[] mainMenuItems = {
         "开始游戏", "用户注册", "设置", "帮助", "关于", "退出"
      },
      gameMenuItems = {
         "继续游戏", "退回大厅", "同桌玩家", "我的好友", "在线玩家", "消息聊天记录", "聊天", "帮助", "关于", "信息", "退出"
      },
      lobbyMenuItems = {
         "继续游戏", "退回大厅", "同桌玩家", "我的好友", "在线玩家", "消息聊天记录", "聊天", "信息", "帮助"
      },
      roomMenuItems = {
         "退回大厅", "切换房间", "我的好友", "在线玩家", "消息聊天记录", "聊天", "帮助", "关于", "信息", "退出"
      };
   /**
    * currentType is -1 for a menu, 0 for rooms, 1 for games and 2 to 4 for the player lists.
    * pageOffset is added to the paging start for player lists.
    */
   int currentType = -1, pageOffset = 0;

   /**
    * Cleared after login starts, so the next getInstance builds a fresh menu.
    */
   public static MainMenu instance = null;
   /**
    * Branches are tried in order and the first match wins. Text tests come before the index-based
    * tests, so a list entry whose text matches a menu label runs that label's action. The Command
    * argument is ignored, so the implicit select and the OK command both act the same way.
    */
   public final void commandAction(Command c, Displayable d) {
      final int index;
      // An empty list has no selection and gives -1.
      if ((index = getSelectedIndex()) < 0)
         return;
      
      final String s = getString(index);
      if ("开始游戏".equals(s)) {
         ScreenController.instance.showLogin();
         instance = null;
         // The ready flag makes sure the room canvas is created and updated only once, even across
         // repeated logins.
         if (!RoomCanvas.ready) {
            RoomCanvas.instance = ServerConfig.createCanvas();
            RoomCanvas.instance.update();
            RoomCanvas.ready = true;
         }
      } else if ("用户注册".equals(s)) {
         ScreenController.instance.showRegister();
      } else if ("设置".equals(s)) {
         ScreenController.instance.showSettings();
      } else if ("帮助".equals(s)) {
         ScreenController.showAlert(
          "帮助信息", getHelpText(), this);
      } else if ("关于".equals(s)) {
         ScreenController.showAlert(
          "关于",
          "“小奥”联网棋牌游戏系列V" + MainMidlet.version +
          (MainMidlet.useWap ? "cmwap" : "") +
          " 示例软件工作室(www.studio.example)版权所有", this);
      }
      else if ("退出".equals(s)) {
         RoomCanvas.confirmExit();
      }
      else if ("继续游戏".equals(s)) {
         RoomCanvas.instance.onShow(true);
      }
      else if ("聊天".equals(s) || "与其聊天".equals(s)) {
         ScreenController.instance.showChat();
      }
      else if ("请稍等".equals(s)) {
         // Selecting this entry just rebuilds the menu for the current state.
         showMenu();
      }
      else if ("更多房间".equals(s)) {
         // The start id skips past the rooms already listed: startRoomId 10 with 8 name texts
         // gives startroomid 15.
         GameCanvas.getSession().send("21&gametypeid=" + RoomCanvas.gameTypeId +
                                      "&startroomid=" + (RoomCanvas.startRoomId + RoomCanvas.nameTexts.length - 3));
         showList(0);
      }
      else if ("游戏列表".equals(s)) {
         GameCanvas.getSession().send("22");
         showList(1);
      }
      else if ("在线玩家".equals(s)) {
         GameCanvas.getSession().send("23&type=2");
         showList(2);
      }
      else if ("我的好友".equals(s)) {
         GameCanvas.getSession().send("23&type=3");
         showList(3);
      }
      else if ("同桌玩家".equals(s)) {
         GameCanvas.getSession().send("23&type=4");
         showList(4);
      }
      else if ("切换房间".equals(s) || "房间列表".equals(s) ||
               (currentType == 1 && "房间列表".equals(getString(0)) &&
                index < 2)
         )
      {
         GameCanvas.getSession().send("21&startroomid=" + RoomCanvas.startRoomId +
                                      "&gametypeid=" + 6);
         showList(0);
      }
      else if (currentType == 0 && index < RoomCanvas.nameTexts.length - 3) {
         RoomCanvas.instance.joinRoom(index + RoomCanvas.startRoomId);
      }
      else if (currentType == 1 && index > 1) {
         ScreenController.instance.showAlertMessage("不能进入",
                           "你需要从对应的游戏客户端才能进入此游戏房间！",
                           this, false);
      }
      else if ("退回大厅".equals(s)) {
         // Returning is free when no round is running (state at most 0) or the countdown has
         // reached -5. State 3 with countdown 0 asks for confirmation instead. The enter request
         // is sent only while state is above -5.
         if (RoomCanvas.state <= 0 || RoomCanvas.countdown <= -5) {
            if (RoomCanvas.state > -5) {
               RoomCanvas.instance.sendRoomEnter();
            }
            RoomCanvas.instance.onShow(true);
         }
         else {
            ScreenController.instance.showConfirm(
               "此时返回大厅将被罚分！您可以在本局结束后正常返回，确认现在回大厅吗？",
               ScreenController.backToLobby);
         }
      }
      else if ("信息".equals(s)) {
         // The total counts both directions, so the received amount is the total minus the sent
         // amount.
         final long recv = GameCanvas.getSession().getTotalBytes(),
            send = GameCanvas.getSession().getSentBytes();
         // Above 10000 bytes the figures are in K, each rounded down separately. For a total of
         // 25600 and 4200 sent, this shows 25K, sent 4K, received 21K.
         final String bytes = recv > 10000 ?
            (recv / 1000) + "K字节," + "其中：发出" + (send / 1000) + "K/收到" +
            (recv / 1000 - send / 1000) + "K" :
            recv + "字节,其中：发出" + send + "/收到" + (recv - send);
         ScreenController.showAlert("信息", "XO号：" + MainMidlet.userId + "\n用户名：" +
                                    RoomCanvas.myName + "\n分数：" +
                                    RoomCanvas.myScore + "\n本次时间：" +
                                    GameCanvas.getSession().getSessionTime() +
                                    ",内部总流量：" + bytes,
                                    RoomCanvas.instance);
         // a player list entry with this text is still opened as a player
         if (currentType >= 2 && index > 0) {
            RoomCanvas.instance.showPlayer(RoomCanvas.playerUids[index], RoomCanvas.hintTexts[index]);
         }
      }
      else if ("玩家信息".equals(s)) {
         sendInvite(0);
      }
      else if ("发起挑战".equals(s)) {
         sendInvite(1);
      }
      else if ("加为好友".equals(s)) {
         sendInvite(2);
      }
      else if ("删除好友".equals(s)) {
         sendInvite(3);
      }
      else if ("消息聊天记录".equals(s)) {
         RoomCanvas.instance.showMessageLog();
      }
      else if (currentType >= 2 && index > 0) {
         if ("更多...".equals(s)) {
            // The next page starts two short of the current entry count. With pageOffset 0 and 12
            // hint texts, start is 10.
            GameCanvas.getSession().send("23&start=" + (pageOffset + RoomCanvas.hintTexts.length - 2) + "&type=" + currentType);
            showList(currentType);
         } else
            RoomCanvas.instance.showPlayer(RoomCanvas.playerUids[index], RoomCanvas.hintTexts[index]);
      }
   }

   /**
    * If initCommands throws, construction ends quietly with only the steps done before the
    * failure.
    */
   private MainMenu() {
      super("菜单", List.IMPLICIT);
      try {
         initCommands();
      }
      catch (Exception e) {
         return;
      }
   }

   /**
    * Types 0 to 3 are player info, challenge, add friend and remove friend. Each targets
    * RoomCanvas.opponentUid and then returns to the room canvas.
    */
   final void sendInvite(final int type) {
      GameCanvas.getSession().send("24&type=" + type + "&touid=" +
                                   RoomCanvas.opponentUid + "&fromuid=" + MainMidlet.userId);
      RoomCanvas.instance.onShow(true);
   }

   /**
    * Setting currentType to -1 keeps the index-based branches of commandAction from matching menu
    * entries.
    */
   public final void resetMenu() {
      RoomCanvas.opponentUid = null;
      currentType = -1;
      setItems(getMenuItems());
   }

   // Synchronized: the session thread fills lists from replies while a command fills them too.
   public final synchronized void setItems(final String[] items) {
      clearItems();
      for (int i = 0; i < items.length; i++) {
         append(items[i], null);
      }
      // With an empty array, index 0 is out of range and LCDUI throws IndexOutOfBoundsException.
      setSelectedIndex(0, true);
   }

   private final void clearItems() {
      // Deleting from the end keeps the remaining indices valid during the loop.
      for (int i = size() - 1; i > -1; i--) { // clear menu
         delete(i);
      }
   }

   final String[] getMenuItems() {
      // State -600 gives the main menu, -2/-4 and a round in play the in-game menu, -5/-6 the room
      // menu, and any other state the lobby menu.
      return
          RoomCanvas.state == -600 ?
          mainMenuItems :
          RoomCanvas.state == -2 || RoomCanvas.state == -4 || RoomCanvas.state > 0 ?
          gameMenuItems :
          RoomCanvas.state == -5 || RoomCanvas.state == -6 ?
          roomMenuItems :
          lobbyMenuItems;
   }

   /**
    * The help text is built fresh on each request, with room for 500 characters reserved up front.
    */
   private final String getHelpText() {
      final StringBuffer buf = new StringBuffer(500);
            buf.append("[简介]：\n“小奥”联网棋牌系列游戏\n");

      buf.append("[使用方法]:\n");
      buf.append("1.第一次使用，进入游戏菜单，选中“新用户注册”选项，注册后即可开始游戏了。\n");
      buf.append("2.以后使用，进入游戏菜单，选中“开始游戏”选项，即可开始游戏。\n");
      buf.append("3.进入游戏桌后，可自由选择对手开局。\n");
      buf.append("4.菜单：按*键弹出主菜单；\n");
      buf.append("5.聊天记录：查看我收到的消息或聊天记录\n");
      buf.append("6.聊天：与棋牌友聊天；\n");
      buf.append("7.设置：设置连接方式等\n");

      buf.append("[操作方法/按键控制]:\n");
      buf.append("1.用点触笔操作\n");
      buf.append("2.按方向键或数字键(2/4/6/8)选择，按数字5确认\n\n");

      buf.append("[详情查询]:portal.example");
      return buf.toString();
   }

   /**
    * Type 0 lists nameTexts and type 1 lists labels. Types 2 to 4 list hintTexts with their own
    * titles. A type above 4 also uses hintTexts but keeps the room title.
    */
   public final void showList(final int i) {
      currentType = i;
      String s = "房间列表";
      String[] arr = RoomCanvas.nameTexts;
      if (i == 1) {
         s = "游戏列表";
         arr = RoomCanvas.labels;
      } else if (i > 1) {
         arr = RoomCanvas.hintTexts;
         s = i == 2 ? "在线玩家" :
             i == 3 ? "我的好友" :
             i == 4 ? "同桌玩家" : s;
      }
      // Goes through getInstance rather than this, so the call also works after the singleton was
      // cleared.
      getInstance().setTitle(s);
      getInstance().setItems(arr);
      MainMidlet.display.setCurrent(getInstance());
   }

   public static final void showMenu() {
         getInstance().setTitle("菜单");
         getInstance().resetMenu();
         MainMidlet.display.setCurrent(getInstance());
   }

   /**
    * Created lazily on first use, and created again after instance is set to null.
    */
   public static final MainMenu getInstance() {
      if (instance == null) {
         instance = new MainMenu();
      }
      return instance;
   }

   /**
    * Both the listener and the initial main menu items are set before the single OK command is
    * added.
    */
   private final void initCommands() throws Exception {
      setCommandListener(this);
      setItems(mainMenuItems);
      addCommand(new Command("选择", Command.OK, 1));
   }

   /**
    * These texts reach sendInvite, the resume-game branch or the chat branch in commandAction.
    */
   public static String[] playerMenuItems = {
         "玩家信息", "继续游戏", "与其聊天", "发起挑战", "加为好友", "删除好友"
      };
}
