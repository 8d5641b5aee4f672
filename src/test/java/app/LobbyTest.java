/*
 * Walks one logged-in player through the lobby and a room, test by test in name order, each
 * starting from the screen the previous one left. Auto-start is switched off first, so sitting
 * down waits for a start instead of dealing. A Peer on the same server takes seats, chats,
 * challenges and befriends. Its send both acts and returns what was queued for it, and several
 * tests search that reply. ServerConfig.timeout is raised to 60000 around steps that no poll may
 * overtake, then put back to 200.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** One player's way through the lobby, with a second player (a Peer) in the same room. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    /**
     * Created after the phone has logged in, so the two players share the server in every test.
     */
    static Peer peer;

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.startWithServer(home.getRoot());
        Phone.choose("设置");
        Phone.type();
        Phone.pick(2, 1); // 3.人齐后自动开始: 不自动
        Phone.press("确认");
        Phone.waitForTitle("菜单");
        Phone.registerAndLogIn("玩家甲");
        peer = new Peer("peer", "pw");
    }

    /**
     * The star key opens the canvas menu, so a canvas must be showing when this is called.
     */
    static void menu(String row) throws Exception {
        Phone.key('*');
        Phone.waitForTitle("菜单");
        Phone.choose(row);
    }

    @Test
    public void a_roomListPagesAndGameList() throws Exception {
        // 更多房间 pages forward to 房间5. The game list offers 中国象棋, which cannot be entered, and back
        // on the room list 更多房间 returns to 房间1.
        Phone.choose("更多房间");
        Phone.waitForText("房间5");
        Phone.choose("游戏列表");
        Phone.waitForText("中国象棋");
        Phone.choose("中国象棋");
        Phone.waitForTitle("不能进入");
        Phone.press("确定");
        Phone.waitForTitle("游戏列表");
        Phone.choose("房间列表");
        // Lets the room list request come back before its rows are checked.
        Phone.idle();
        Phone.waitForText("房间5(");
        Phone.choose("更多房间");
        Phone.waitForText("房间1(");
    }

    @Test
    public void b_enterRoomMoveTheCursorAndOpenAnOccupiedSeat() throws Exception {
        MessageHandler.onReceive("3"); // the room is entered; its tables have not come yet
        // While no table is known, moving down leaves the cursor at -1.
        Phone.key(RoomCanvas.instance.getKeyCode(Canvas.DOWN));
        assertEquals(-1, RoomCanvas.cursor);
        menu("切换房间");
        // Two messages are joined by '|': the peer enters room 0 and sits at table 0, seat 1. This
        // happens before the phone enters, so the occupied seat comes with the room.
        peer.send("3&room=0|5&tbid=0&pos=1");
        Phone.enterFirstRoom();
        assertEquals(0, RoomCanvas.cursor);
        // 6 moves the cursor from 0 to 1, 8 moves it from 1 to 5, and 2 brings it back to 1, as
        // the assertions trace.
        Phone.key(Canvas.KEY_NUM6);
        assertEquals(1, RoomCanvas.cursor);
        Phone.key(Canvas.KEY_NUM8); // down a row of tables
        assertEquals(5, RoomCanvas.cursor);
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(1, RoomCanvas.cursor);
        assertEquals("peer", RoomCanvas.userNames[1]);
        // Pressing 5 on the peer's seat opens that player's menu instead of sitting.
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitForTitle("当前玩家");
        assertEquals(peer.uid, RoomCanvas.opponentUid);
        Phone.choose("继续游戏");
        Phone.waitForState(-6);
    }

    @Test
    public void c_aSeatTakenMeanwhileFailsToSit() throws Exception {
        ServerConfig.timeout = 60000; // no poll brings the news before the key
        Phone.idle();
        // The peer moves to seat 0 while the phone still shows it free, so the phone's sit is
        // turned down by the server's answer.
        peer.send("5&tbid=0&pos=0");
        Phone.key(Canvas.KEY_NUM4);
        assertEquals(0, RoomCanvas.cursor);
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitForText("坐下失败");
        ServerConfig.timeout = 200;
        Phone.press("确定");
        // The peer returns to seat 1, which frees seat 0 for the tests that follow.
        peer.send("5&tbid=0&pos=1");
        Phone.waitFor("seat 0 free again", new Phone.Check() {
            public boolean ok() {
                return !RoomCanvas.instance.hasPlayer(0) && RoomCanvas.state == -6;
            }
        });
    }

    @Test
    public void d_sitGiveTheSeatUpAndSitAgain() throws Exception {
        // 5 sits (state -5), 6 stands up (-6) and leaves seat 0 empty, and 5 sits again. The
        // peer's reply then carries the sit announcement.
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitForState(-5);
        Phone.key(Canvas.KEY_NUM6);
        Phone.waitForState(-6);
        Phone.idle();
        assertFalse(RoomCanvas.instance.hasPlayer(0));
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitForState(-5);
        assertTrue(peer.send("8").indexOf("11&msg=玩家甲坐下了") >= 0);
    }

    @Test
    public void e_chatToTheTableAndWithOnePlayer() throws Exception {
        menu("聊天");
        Phone.type("大家好");
        Phone.press("发送");
        Phone.idle();
        assertTrue(peer.send("8").indexOf("6&uname=玩家甲&text=大家好&fromuid=10001") >= 0);
        ServerConfig.timeout = 60000; // no poll is out when the first line goes
        menu("聊天");
        Phone.type("A&B|C");
        // This line goes out directly through the session. The typed line pressed next must queue
        // behind it, yet both must reach the peer.
        GameCanvas.getSession().send("6&text=first");
        // Gives the first line time to be in flight before 发送 is pressed.
        Thread.sleep(10);
        Phone.press("发送"); // queued while the line above is out
        ServerConfig.timeout = 200;
        String heard = peer.send("8");
        assertTrue(heard, heard.indexOf("text=first") >= 0);
        // The typed & and | reach the peer as full-width ＆ and ｜, which keeps the wire format's
        // separators out of the text.
        assertTrue(heard, heard.indexOf("6&uname=玩家甲&text=A＆B｜C&fromuid=10001") >= 0);
        // A private line to the phone shows as an alert headed with the sender's name. Dismissing
        // it opens that player's menu.
        peer.send("6&text=hello&touid=10001&touname=玩家甲");
        Phone.waitForText("peer：hello");
        Phone.press("确定");
        Phone.waitForTitle("当前玩家");
        Phone.choose("与其聊天");
        Phone.type("hi peer");
        Phone.press("发送");
        Phone.idle();
        assertTrue(peer.send("8").indexOf("6&uname=玩家甲&text=hi peer") >= 0);
    }

    @Test
    public void f_playerListsPagesAndThePlayerMenu() throws Exception {
        // Five more players make the online list longer than one page: other3 is still on the
        // first page and other4 only after 更多....
        for (int i = 0; i < 5; i++) new Peer("other" + i, "pw");
        menu("在线玩家");
        Phone.waitForText("other3");
        Phone.choose("更多...");
        Phone.waitForText("other4");
        Phone.choose("继续游戏");
        menu("在线玩家");
        Phone.waitForText("peer(");
        Phone.choose("peer(");
        Phone.waitForTitle("当前玩家");
        Phone.choose("玩家信息");
        Phone.waitForText("用户名:peer");
        Phone.press("确定");
        Phone.waitForTitle("当前玩家");
        Phone.choose("加为好友");
        Phone.idle();
        // Adding a friend reaches the peer as type 2 with the phone's number, and the challenge
        // below arrives as type 1.
        assertTrue(peer.send("8").indexOf("24&type=2&fromuid=10001") >= 0);
        menu("我的好友");
        Phone.waitForText("peer(");
        Phone.choose("peer(");
        Phone.waitForTitle("当前玩家");
        Phone.choose("发起挑战");
        Phone.idle();
        assertTrue(peer.send("8").indexOf("24&type=1&fromuid=10001") >= 0);
        menu("我的好友");
        Phone.choose("peer(");
        Phone.choose("删除好友");
        Phone.idle();
        // Deleting a friend is only seen as a line in the message log.
        assertTrue(RoomCanvas.messageLog.lastElement().toString().indexOf("已删除好友peer") >= 0);
        // The peer's challenge and friend request each raise an alert on the phone. 返回 on the
        // second one goes back to the room at state -5.
        peer.send("24&type=1&touid=10001");
        Phone.waitForTitle("收到挑战");
        Phone.press("查看");
        Phone.waitForTitle("当前玩家");
        Phone.choose("继续游戏");
        peer.send("24&type=2&touid=10001");
        Phone.waitForTitle("收到好友");
        Phone.press("返回");
        Phone.waitForState(-5);
    }

    @Test
    public void g_messageLogNewestFirstAndInfo() throws Exception {
        menu("消息聊天记录");
        String log = Phone.waitForText("消息记录");
        // The log lists the newest first, so the friend request, sent last, comes before the
        // challenge.
        assertTrue(log, log.indexOf("peer把你加为好友") < log.indexOf("peer向你发起挑战"));
        Phone.press("确定");
        menu("信息");
        String info = Phone.waitForText("XO号：10001");
        assertTrue(info, info.indexOf("用户名：玩家甲\n分数：1000") >= 0);
        Phone.dismiss();
    }

    @Test
    public void h_startWaitThenAnotherLeavesThenDeal() throws Exception {
        Phone.waitForState(-5);
        // Since auto-start is off, 5 while seated leaves the room waiting at state -2.
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitForState(-2);
        // The peer re-sends its room message, and the waiting phone reports it as 其他玩家退出.
        peer.send("3&room=0");
        Phone.waitForText("其他玩家退出");
        Phone.press("确定");
        peer.send("5&tbid=0&pos=1");
        Phone.waitForText("peer坐下了");
        Phone.press("确定");
        menu("同桌玩家");
        Phone.waitForText("peer(");
        Phone.choose("继续游戏");
        // The peer's 20 starts the round. The phone sits in seat 0 and holds 13 tiles, one more
        // when it is the dealer.
        peer.send("20");
        Phone.waitForState(102);
        assertEquals(0, RoomCanvas.seatIndex);
        assertEquals(13 + (((game.mahjong.MahjongTable) RoomCanvas.instance).dealerSeat == 0 ? 1 : 0),
                ((game.mahjong.MahjongTable) RoomCanvas.instance).hand.size());
    }

    @Test
    public void i_anotherLeavingTheRoundEndsIt() throws Exception {
        // The same message during play ends the round for the phone.
        peer.send("3&room=0");
        Phone.waitForText("本局结束");
        Phone.press("确定");
        Phone.waitForState(-4);
        Phone.key(Canvas.KEY_NUM5); // alone at the table now: the next round is dealt with robots
        Phone.waitForState(102);
    }

    @Test
    public void j_backToTheRoomSwitchRoomAndContinue() throws Exception {
        menu("继续游戏");
        Phone.waitForState(102);
        // Leaving mid-round asks first, because it costs points. 确定 then goes back to the room at
        // -6.
        menu("退回大厅");
        Phone.waitForText("此时返回大厅将被罚分");
        Phone.press("确定");
        Phone.waitForState(-6);
        menu("切换房间");
        Phone.waitForText("房间2(");
        Phone.choose("房间2");
        Phone.waitForState(-6);
        // 房间2 is the second row, so the room index is 1.
        assertEquals(1, RoomCanvas.roomIndex);
    }

    @Test
    public void k_loggedOutElsewhereIsKickedToTheMainMenu() throws Exception {
        // A message 10 posted directly with the phone's uid sends the phone back to the main menu,
        // with the room state set to -600.
        Peer.post("10&uid=10001&vtime=1&vlen=1");
        Phone.waitForText("开始游戏");
        assertEquals(-600, RoomCanvas.state);
    }
}
