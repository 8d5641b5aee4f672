/*
 * Turns one raw response string into an HttpUtil query and dispatches on its leading integer
 * through onReceive, the single entry point. Each branch reads parameters whose key names are
 * built at run time, such as ts0 or tb2_uid1. It writes them into RoomCanvas static fields and
 * then asks RoomCanvas, MainMenu or ScreenController to redraw, list or show a message. The
 * handlers need RoomCanvas.instance, ScreenController.instance and the fixed arrays such as
 * totalScores to exist before a message arrives. RoomCanvas.state is the shared switch:
 * handleRoundOver sets -4, and handleTableState checks for it.
 */
package app;

// Parses inbound service messages and updates the screen state.
public final class MessageHandler {
    private MessageHandler() {
    }

    /**
     * Reads keys ts0, ts1 and so on, one per element, so the length of totalScores decides how
     * many keys are read; the entry at seatIndex also becomes myScore, and with seatIndex -1
     * myScore is left unchanged.
     */
    private static final void loadTotalScores(HttpUtil message) {
        for (int i = 0; i < RoomCanvas.totalScores.length; i++) {
            RoomCanvas.totalScores[i] = message.getParam(new StringBuffer().append("ts").append(String.valueOf(i)).toString());
            if (RoomCanvas.seatIndex == i) {
                RoomCanvas.myScore = RoomCanvas.totalScores[i];
            }
        }
    }

    /**
     * Fills scoreChanges from addsub0, addsub1 and so on, then the totals, and resets the room
     * canvas only after both arrays are filled.
     */
    public static final void loadScoreChanges(HttpUtil message) {
        for (int i = 0; i < RoomCanvas.scoreChanges.length; i++) {
            RoomCanvas.scoreChanges[i] = message.getParam(new StringBuffer().append("addsub").append(String.valueOf(i)).toString());
        }
        loadTotalScores(message);
        RoomCanvas.instance.reset();
    }

    private static final void handleLoginResult(HttpUtil message) {
        String tip = message.getParam("bbs");
        // A present notice gets a leading space so it can be appended straight after other text; a
        // missing one becomes empty.
        tip = tip == null ? "" : new StringBuffer().append(" ").append(tip).toString();
        // Any value other than "1", including a missing ok, counts as failure: the session is
        // stopped and state is set to -600 before anything is shown.
        if (!"1".equals(message.getParam("ok"))) {
            GameCanvas.getSession().stop();
            RoomCanvas.state = -600;
            String error = message.getParam("errinfo");
            // errinfo "1" starts a new connect(false) instead of a message box; any other value,
            // including null, is shown with the notice, and the box returns to the main menu.
            if ("1".equals(error)) {
                ScreenController.instance.connect(false);
            } else {
                ScreenController.instance.showMessage("\u767b\u5f55\u5931\u8d25", new StringBuffer().append(error).append(tip).toString(), MainMenu.getInstance());
            }
        } else {
            // On success the fresh-login flag is cleared and the settings are saved before the
            // reply is read further.
            GameCanvas.getSession().setFreshLogin(false);
            ScreenController.instance.saveSettings();
            String timeout = message.getParam("hst");
            // hst replaces ServerConfig.timeout only when it is non-empty; text that is not a
            // number becomes 0 through parseIntOrZero.
            if (timeout != null && timeout.length() > 0) {
                ServerConfig.timeout = HttpUtil.parseIntOrZero(timeout);
            }
            // prior=1 returns to the previous screen and skips loading score and name.
            if ("1".equals(message.getParam("prior"))) {
                ScreenController.instance.returnToPrevious();
            } else {
                RoomCanvas.myScore = message.getParam("score");
                RoomCanvas.myName = message.getParam("uname");
                RoomCanvas.tableId = -1;
                // tip cannot be null here, so this only checks for a notice that is not blank.
                if (tip != null && tip.trim().length() > 0) {
                    RoomCanvas.addMessage(new StringBuffer().append("\u670d\u52a1\u6d88\u606f:").append(tip).toString());
                }
                GameCanvas.playSound(3);
            }
        }
    }

    private static final void handleRegisterResult(HttpUtil message) {
        // state becomes -600 whether registration succeeds or fails, and both branches stop the
        // session.
        RoomCanvas.state = -600;
        String tip = message.getParam("bbs");
        if (!"1".equals(message.getParam("ok"))) {
            String error = message.getParam("errinfo");
            ScreenController.instance.showMessage("\u6ce8\u518c\u5931\u8d25", new StringBuffer().append(error).append(tip).toString(), MainMenu.getInstance());
            GameCanvas.getSession().stop();
        } else {
            // The returned uid and password are stored and saved before the success message quotes
            // them together with uname and the notice.
            MainMidlet.userId = message.getParam("uid");
            MainMidlet.password = message.getParam("pwd");
            ScreenController.instance.saveSettings();
            GameCanvas.playSound(3);
            GameCanvas.getSession().stop();
            ScreenController.instance.showMessage("\u6ce8\u518c\u6210\u529f", new StringBuffer().append("\u65b0\u7528\u6237[\u7528\u6237\u540d:").append(message.getParam("uname")).append(",XO\u53f7:").append(MainMidlet.userId).append(",\u5bc6\u7801:").append(MainMidlet.password).append("]\u6ce8\u518c\u6210\u529f\uff01\u53ef\u4ee5\u76f4\u63a5\u201c\u5f00\u59cb\u6e38\u620f\u201d\u4e86\u3002").append(tip).toString(), MainMenu.getInstance());
        }
    }

    public static final void handleRoundOver(HttpUtil message) {
        String result = message.getParam("result");
        String msg = message.getParam("msg");
        // State -4 is set before the scores load, and handleTableState ignores table updates for
        // as long as it stays -4.
        RoomCanvas.state = -4;
        if (msg == null) {
            msg = "";
        }
        loadScoreChanges(message);
        // result "0" puts fixed text in front of msg; any other result, including a missing one,
        // shows msg alone, which is empty when absent.
        if ("0".equals(result)) {
            ScreenController.instance.showMessage("\u672c\u5c40\u7ed3\u675f", new StringBuffer().append("\u672c\u5c40\u548c\u4e86\uff01").append(msg).toString(), RoomCanvas.instance);
        } else {
            ScreenController.instance.showMessage("\u672c\u5c40\u7ed3\u675f", msg, RoomCanvas.instance);
        }
    }

    private static final void handleTableState(HttpUtil message) {
        // Skipped during state -4 so that a table update cannot replace the round-over screen.
        if (RoomCanvas.state == -4) {
            return;
        }
        // The session and the seat fields are reset before parsing; seatIndex is -1 until idx
        // overwrites it.
        GameCanvas.getSession().reset();
        RoomCanvas.turnSeat = 0;
        RoomCanvas.seatIndex = -1;
        RoomCanvas.seatedCount = 0;
        RoomCanvas.state = -2;
        RoomCanvas.pendingSelect = 0;
        RoomCanvas.seatedCount = HttpUtil.parseIntOrZero(message.getParam("icount"));
        RoomCanvas.seatIndex = HttpUtil.parseIntOrZero(message.getParam("idx"));
        loadTotalScores(message);
        // Four seats: an empty img value gives tag -1, otherwise its integer; a start value other
        // than "0" marks the seat locked; every seat is marked selected.
        for (int i = 0; i < 4; i++) {
            String temp = message.getParam(new StringBuffer().append("img").append(i).toString());
            if (temp.equals("")) {
                RoomCanvas.seatTags[i] = -1;
            } else {
                RoomCanvas.seatTags[i] = HttpUtil.parseIntOrZero(temp);
            }
            RoomCanvas.locked[i] = !"0".equals(message.getParam(new StringBuffer().append("start").append(i).toString()));
            RoomCanvas.selected[i] = true;
        }
        // Example: icount=3 gives the text 请稍等[3/4], with the table size fixed at 4.
        RoomCanvas.instance.message = new StringBuffer().append("请稍等[").append(String.valueOf(RoomCanvas.seatedCount)).append("/").append(String.valueOf(4)).append("]").toString();
        RoomCanvas.instance.onShow(false);
        RoomCanvas.instance.refresh();
        String show = "其他玩家退出,请等待其他玩家加入";
        // opqfg 1 shows the notice over the room screen and 2 over whatever screen is current; any
        // other value just shows the room again.
        if (message.getParam("opqfg").equals("1")) {
            ScreenController.instance.showMessage(null, show, RoomCanvas.instance);
        } else if (message.getParam("opqfg").equals("2")) {
            ScreenController.instance.showMessage(null, show, MainMidlet.display.getCurrent());
        } else {
            RoomCanvas.instance.onShow(false);
        }
    }

    public static final void onReceive(String source) {
        // A null response is dropped without changing any state.
        if (source == null) {
            return;
        }
        HttpUtil msg;
        (msg = new HttpUtil()).setQuery(source);
        switch (msg.getLeadingInt()) {
            default:
                RoomCanvas.instance.display(msg);
                return;
            case 1:
                handleRegisterResult(msg);
                return;
            case 2:
                handleLoginResult(msg);
                return;
            case 3:
                // Code 3 clears the table id, sets state -6 and shows the room.
                RoomCanvas.tableId = -1;
                RoomCanvas.state = -6;
                RoomCanvas.instance.onShow(false);
                return;
            case 4:
                // The session is stopped before the MIDlet restarts.
                GameCanvas.getSession().stop();
                MainMidlet.restart();
                return;
            case 5:
                // Only ok "0" is failure and sets state -6; any other value, including a missing
                // one, counts as seated and sets state -5.
                if ("0".equals(msg.getParam("ok"))) {
                    RoomCanvas.tableId = -1;
                    RoomCanvas.state = -6;
                    RoomCanvas.instance.refresh();
                    String errinfo = msg.getParam("errinfo");
                    ScreenController.instance.showMessage("坐下失败", errinfo, RoomCanvas.instance);
                } else {
                    RoomCanvas.state = -5;
                    RoomCanvas.instance.onShow(false);
                }
                return;
            case 6:
                String uname = msg.getParam("uname");
                // source is reused to hold the line "name：text", which is both shown in the dialog
                // and added to the message log; the sender's uid goes to dialogUid.
                source = new StringBuffer().append(uname).append("：").append(msg.getParam("text")).toString();
                ScreenController.dialogUid = msg.getParam("fromuid");
                ScreenController.instance.showDialog("聊天", "确定", "返回", source, ScreenController.userMessage);
                RoomCanvas.addMessage(source);
                GameCanvas.playSound(2);
                return;
            case 7:
                handleTableState(msg);
                return;
            case 9:
                return;
            case 11:
                // Shown over the current screen only when msg is non-empty.
                if ((source = msg.getParam("msg")) != null && source.length() > 0) {
                    ScreenController.instance.showMessage(null, source, MainMidlet.display.getCurrent());
                    return;
                }
                return;
            case 12:
                RoomCanvas.instance.enterScreen(msg);
                return;
            case 13:
                handleRoundOver(msg);
                return;
            case 19:
                // State is raised to -6 only when it is below that; higher states are kept.
                if (RoomCanvas.state < -6) {
                    RoomCanvas.state = -6;
                }
                RoomCanvas.roomIndex = HttpUtil.parseIntOrZero(msg.getParam("room"));
                // A negative tbcount becomes 0, so the arrays below never get a negative length.
                RoomCanvas.tableCount = Math.max(0, HttpUtil.parseIntOrZero(msg.getParam("tbcount")));
                RoomCanvas.tableBase = HttpUtil.parseIntOrZero(msg.getParam("tbstart"));
                // Five parallel arrays with four slots per table, where slot = table*4 + pos; for
                // example table 2, pos 1 gives slot 9.
                RoomCanvas.seatUids = new String[RoomCanvas.tableCount * 4];
                RoomCanvas.userNames = new String[RoomCanvas.seatUids.length];
                RoomCanvas.seatStates = new String[RoomCanvas.seatUids.length];
                RoomCanvas.seatPositions = new String[RoomCanvas.seatUids.length];
                RoomCanvas.levels = new String[RoomCanvas.seatUids.length];
                for (int i = 0; i < RoomCanvas.tableCount; i++) {
                    // tb<i>_mcount is the number of player entries for table i; each entry's upos
                    // picks the slot, and positions outside 0 to 3 are skipped so they cannot land
                    // in another table's slots.
                    int rows = HttpUtil.parseIntOrZero(msg.getParam(new StringBuffer().append("tb").append(i).append("_mcount").toString()));
                    int idx = 0;
                    for (int cols = rows; idx < cols; idx++) {
                        int pos = HttpUtil.parseIntOrZero(msg.getParam(new StringBuffer().append("tb").append(i).append("_upos").append(idx).toString()));
                        if (pos < 0 || pos >= 4) {
                            continue;
                        }
                        int seatIdx = i * 4 + pos;
                        RoomCanvas.seatUids[seatIdx] = msg.getParam(new StringBuffer().append("tb").append(i).append("_uid").append(idx).toString());
                        RoomCanvas.userNames[seatIdx] = msg.getParam(new StringBuffer().append("tb").append(i).append("_uname").append(idx).toString());
                        RoomCanvas.levels[seatIdx] = msg.getParam(new StringBuffer().append("tb").append(i).append("_ulevel").append(idx).toString());
                        RoomCanvas.seatStates[seatIdx] = msg.getParam(new StringBuffer().append("tb").append(i).append("_uscore").append(idx).toString());
                        // seatPositions keeps the raw upos text, not the parsed number.
                        RoomCanvas.seatPositions[seatIdx] = msg.getParam(new StringBuffer().append("tb").append(i).append("_upos").append(idx).toString());
                    }
                }
                // Only a negative cursor moves to the first empty slot; with no empty slot, or no
                // tables, it stays negative and is then set to 0 with roomFull true.
                if (RoomCanvas.cursor < 0) {
                    for (int i = 0; i < RoomCanvas.seatUids.length; i++) {
                        if (RoomCanvas.seatUids[i] == null) {
                            RoomCanvas.cursor = i;
                            break;
                        }
                    }
                }
                if (RoomCanvas.cursor < 0) {
                    RoomCanvas.cursor = 0;
                    RoomCanvas.roomFull = true;
                } else {
                    RoomCanvas.roomFull = false;
                }
                RoomCanvas.instance.onShow(false);
                return;
            case 20:
                // ok "0" clears the table and sets state -6; any other value sets state -2; both
                // refresh the room.
                if ("0".equals(msg.getParam("ok"))) {
                    RoomCanvas.tableId = -1;
                    RoomCanvas.state = -6;
                    RoomCanvas.instance.refresh();
                } else {
                    RoomCanvas.state = -2;
                    RoomCanvas.instance.refresh();
                }
                return;
            case 21:
                // c is the room count, made non-negative; nameTexts holds the c rooms plus three
                // fixed entries.
                int c = Math.max(0, HttpUtil.parseIntOrZero(msg.getParam("roomcount")));
                RoomCanvas.gameTypeId = HttpUtil.parseIntOrZero(msg.getParam("gametypeid"));
                RoomCanvas.nameTexts = new String[c + 3];
                RoomCanvas.startRoomId = HttpUtil.parseIntOrZero(msg.getParam("startroomid"));
                for (int i = 0; i < c; i++) {
                    // Room keys are numbered from startroomid+1: with startroomid 10 and c 2,
                    // room11 and room12 are read, each shown as name(count).
                    RoomCanvas.nameTexts[i] = new StringBuffer().append(msg.getParam(new StringBuffer().append("room").append(RoomCanvas.startRoomId + i + 1).append("_name").toString())).append("(").append(msg.getParam(new StringBuffer().append("room").append(RoomCanvas.startRoomId + i + 1).append("_count").toString())).append(")").toString();
                }
                RoomCanvas.nameTexts[c ] = "游戏列表";
                RoomCanvas.nameTexts[c+1 ] = "更多房间";
                // The last entry's text depends on whether state is below -6.
                if (RoomCanvas.state < -6) {
                    RoomCanvas.nameTexts[c+2 ] = "退出";
                } else {
                    RoomCanvas.nameTexts[c+2 ] = "退回大厅";
                }
                MainMenu.getInstance().showList(0);
                return;
            case 22:
                // A gcount below 1 leaves the list unchanged; otherwise labels has gcount+1
                // entries, starting with a fixed entry and then game 6.
                if ((c = HttpUtil.parseIntOrZero(msg.getParam("gcount")) ) < 1) {
                    return;
                }
                RoomCanvas.labels = new String[c + 1];
                int from = HttpUtil.parseIntOrZero(msg.getParam("idstart")) ;
                int t = HttpUtil.parseIntOrZero(msg.getParam("idend")) ;
                int index = 0;

                RoomCanvas.labels[index++]="房间列表";
                RoomCanvas.labels[index++]=new StringBuffer().append(msg.getParam("g6_name")).append("(").append(msg.getParam("g6_count")).append(")").toString();
                // Games idstart to idend follow, skipping 6, until labels is full; for example
                // gcount 3, idstart 5, idend 8 gives fixed, g6, g5, g7, and g8 does not fit.
                for (; from < t + 1 && index < RoomCanvas.labels.length; ++from) {

                    if (6 != from ) {
                        RoomCanvas.labels[index++]= new StringBuffer().append(msg.getParam(new StringBuffer().append("g").append(from).append("_name").toString())).append("(").append(msg.getParam(new StringBuffer().append("g").append(from).append("_count").toString())).append(")").toString();
                    }
                }
                MainMenu.getInstance().showList(1);
                return;
            case 23:
                // Size is ucount plus slot 0 for the fixed entry, plus a final more entry unless
                // type is 4; for example ucount 2 and type 1 give 4 slots.
                c = Math.max(0, HttpUtil.parseIntOrZero(msg.getParam("ucount")));
                int type = HttpUtil.parseIntOrZero(msg.getParam("type"));
                // start becomes the menu's page offset for this list.
                MainMenu.getInstance().pageOffset = HttpUtil.parseIntOrZero(msg.getParam("start")) ;
                ++c;
                if (type != 4) {
                    ++c;
                }

                RoomCanvas.playerUids = new String[c];
                RoomCanvas.hintTexts = new String[c];
                RoomCanvas.hintTexts[0] = "继续游戏";
                // The loop fills every index from 1, so when type is not 4 the last index is first
                // read from u<c-1> and then replaced by the more entry.
                for (int i = 1; i < RoomCanvas.hintTexts.length; ++i) {
                    RoomCanvas.hintTexts[i] = new StringBuffer().append(msg.getParam(new StringBuffer().append("u").append(i).append("_name").toString())).append("(").append(msg.getParam(new StringBuffer().append("u").append(i).append("_state").toString())).append(")").toString();
                    RoomCanvas.playerUids[i] = msg.getParam(new StringBuffer().append("u").append(i).append("_id").toString());
                }
                if (type != 4) {
                    RoomCanvas.hintTexts[c -1] = "更多...";
                }

                MainMenu.getInstance().showList(type);
                return;
            case 24:
                type = HttpUtil.parseIntOrZero(msg.getParam("type")) ;
                source = msg.getParam("msg");
                // Type 0 shows the player-info dialog keyed by touid and returns without logging.
                if (type == 0) {
                    ScreenController.dialogUid = msg.getParam("touid");
                    ScreenController.instance.showDialog("玩家信息", "确定", "返回", source, ScreenController.userMessage);
                    return;
                }

                // Other types log msg first; types 1 and 2 then open a dialog keyed by fromuid,
                // and any other type is only logged.
                RoomCanvas.addMessage(source);
                if (type == 1) {
                    ScreenController.dialogUid = msg.getParam("fromuid");
                    ScreenController.instance.showDialog("收到挑战", "查看", "返回", source, ScreenController.userMessage);
                } else if (type == 2) {
                    ScreenController.dialogUid = msg.getParam("fromuid");
                    ScreenController.instance.showDialog("收到好友", "查看", "返回", source, ScreenController.userMessage);
                }

                return;
        }
    }
}
