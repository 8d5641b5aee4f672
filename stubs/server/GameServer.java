// Stand-in for the game server, which is not part of this project and is not rebuilt: a plain
// in-memory server that answers the client's wire protocol (shared/protocol.md, read off the
// client's own code) so that every job of the MIDlet runs against it on this machine.
// Start: java -cp <classes> server.GameServer [--port 82] [--seed N] [--hst 1000]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameServer {
    static final int ROOMS = 6, ROOM_PAGE = 4, TABLES = 6, USER_PAGE = 5, LATENCY_MS = 50;

    /** A registered user, with the session state of its last login. */
    static final class User {
        String uid, name, pwd;
        int img, score = 1000, room = -1;
        boolean online, autoStart, dealt;
        Table table;
        final List<String> queue = new ArrayList<String>();
        final Set<String> friends = new LinkedHashSet<String>();
    }

    /** A table of four seats; a seat without a person is played by a robot during a round. */
    final class Table {
        final int room, id;
        final User[] seats = new User[4];
        final boolean[] started = new boolean[4];
        final int[] ts = new int[4];
        boolean inRound;
        int roundNo, dealer, turn = -1, discarder = -1;
        List<String> wall;
        final List<List<String>> hands = new ArrayList<List<String>>();
        String discard, kongCard;
        int kongSeat = -1;
        final Set<Integer> waiting = new LinkedHashSet<Integer>();

        Table(int room, int id) {
            this.room = room;
            this.id = id;
        }

        int persons() {
            int n = 0;
            for (User u : seats) if (u != null) n++;
            return n;
        }

        void toPersons(String msg, int except) {
            for (int i = 0; i < 4; i++)
                if (seats[i] != null && i != except) seats[i].queue.add(msg);
        }

        String scores(int[] addsub) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 4; i++) b.append("&addsub").append(i).append('=').append(addsub[i]);
            for (int i = 0; i < 4; i++) b.append("&ts").append(i).append('=').append(ts[i]);
            return b.toString();
        }

        void addScores(int[] addsub) {
            for (int i = 0; i < 4; i++) {
                ts[i] += addsub[i];
                if (seats[i] != null) seats[i].score += addsub[i];
            }
        }

        /** Table state while waiting (7) to every person at the table, robots counted when dealing. */
        void sendState(boolean dealing, int opqfg) {
            for (int i = 0; i < 4; i++) {
                if (seats[i] == null || (!dealing && !started[i])) continue;
                StringBuilder b = new StringBuilder("7&icount=").append(dealing ? 4 : persons()).append("&idx=").append(i);
                for (int k = 0; k < 4; k++) {
                    b.append("&ts").append(k).append('=').append(ts[k]);
                    b.append("&img").append(k).append('=').append(seats[k] != null ? String.valueOf(seats[k].img) : dealing ? String.valueOf(k) : "");
                    b.append("&start").append(k).append('=').append(started[k] || (dealing && seats[k] == null) ? 1 : 0);
                }
                if (opqfg > 0) b.append("&opqfg=").append(opqfg);
                seats[i].queue.add(b.toString());
            }
        }

        /** Starts a round once every person at the table has started. */
        void startIfReady() {
            if (inRound || persons() == 0) return;
            for (int i = 0; i < 4; i++) if (seats[i] != null && !started[i]) return;
            sendState(true, 0);
            wall = new ArrayList<String>();
            for (int s = 0; s < 5; s++)
                for (int r = 0; r < (s < 3 ? 9 : s == 3 ? 4 : 3); r++)
                    for (int c = 0; c < 4; c++) wall.add("" + s + r);
            Collections.shuffle(wall, random);
            dealer = roundNo % 4;
            hands.clear();
            for (int i = 0; i < 4; i++) {
                List<String> hand = new ArrayList<String>();
                for (int k = 0; k < (i == dealer ? 14 : 13); k++) hand.add(wall.remove(wall.size() - 1));
                hands.add(hand);
                if (seats[i] != null) {
                    seats[i].dealt = true;
                    StringBuilder keys = new StringBuilder();
                    for (String t : hand) keys.append(t).append(';');
                    seats[i].queue.add("12&zhuang=" + dealer + "&curstageno=" + roundNo + "&card=" + keys);
                }
            }
            inRound = true;
            roundNo++;
            waiting.clear();
            turn = dealer;
            if (seats[dealer] == null) discard(dealer, hands.get(dealer).get(13));
        }

        void discard(int seat, String card) {
            hands.get(seat).remove(card);
            discard = card;
            discarder = seat;
            turn = -1;
            toPersons("513&idx=" + seat + "&card=" + card, seat);
            waiting.clear();
            for (int i = 0; i < 4; i++) if (seats[i] != null && i != seat) waiting.add(i);
            if (waiting.isEmpty()) drawNext();
        }

        /** The seat after the discarder draws; a robot discards the tile it drew. */
        void drawNext() {
            if (wall.isEmpty()) {
                endRound("521" + scores(new int[4]));
                return;
            }
            int seat = (discarder + 1) % 4;
            String tile = wall.remove(wall.size() - 1);
            hands.get(seat).add(tile);
            turn = seat;
            discard = null;
            toPersons("514&idx=" + seat, seat);
            if (seats[seat] != null) seats[seat].queue.add("514&idx=" + seat + "&new=" + tile);
            else discard(seat, tile);
        }

        void endRound(String msg) {
            inRound = false;
            turn = -1;
            kongSeat = -1;
            waiting.clear();
            for (int i = 0; i < 4; i++) started[i] = false;
            toPersons(msg, -1);
        }

        /** A person leaves: the others' round ends (13), or those waiting hear of it (7, opqfg 1). */
        void leave(User u, int penalty) {
            int seat = seatOf(u);
            seats[seat] = null;
            started[seat] = false;
            u.table = null;
            u.dealt = false;
            if (inRound) {
                int[] addsub = new int[4];
                addsub[seat] = -penalty;
                ts[seat] -= penalty;
                u.score -= penalty;
                endRound("13&result=0&msg=" + u.name + "退出,本局结束" + scores(addsub));
                ts[seat] = 0;
            } else {
                ts[seat] = 0;
                sendState(false, 1);
            }
            if (persons() == 0) roundNo = 0;
        }

        int seatOf(User u) {
            for (int i = 0; i < 4; i++) if (seats[i] == u) return i;
            return -1;
        }

        /** Draws the replacement tile for a kong; the claimer discards next. */
        String replacement(int seat) {
            String tile = wall.isEmpty() ? null : wall.remove(wall.size() - 1);
            if (tile != null) hands.get(seat).add(tile);
            turn = seat;
            discard = null;
            waiting.clear();
            return tile;
        }

        void takeFromHand(int seat, String card, int n) {
            for (int i = 0; i < n; i++) hands.get(seat).remove(card);
        }
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Table[][] tables = new Table[ROOMS][TABLES];
    final Random random;
    final int hst;
    int nextXo = 10001;
    HttpServer http;
    ExecutorService pool;

    public GameServer(long seed, int hst) {
        random = seed == 0 ? new Random() : new Random(seed);
        this.hst = hst;
        for (int r = 0; r < ROOMS; r++)
            for (int t = 0; t < TABLES; t++) tables[r][t] = new Table(r, t);
    }

    public static void main(String[] args) throws IOException {
        int port = 82, hst = 1000;
        long seed = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) port = Integer.parseInt(args[i + 1]);
            else if ("--seed".equals(args[i])) seed = Long.parseLong(args[i + 1]);
            else if ("--hst".equals(args[i])) hst = Integer.parseInt(args[i + 1]);
        }
        int bound = new GameServer(seed, hst).start(port);
        System.out.println("stand-in game server on port " + bound);
    }

    /** Listens on the port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 50);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdown();
    }

    void exchange(HttpExchange ex) throws IOException {
        try {
            Thread.sleep(LATENCY_MS); // as a network would: the client's lists are shown before a reply refills them
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String data = ex.getRequestHeaders().getFirst("autodata");
        if (data == null) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            data = new String(buf.toByteArray(), "ISO-8859-1");
        }
        byte[] reply = encode(handle(decode(data))).getBytes("ISO-8859-1");
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, reply.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** `&#N;` to char N, as the client writes every char above 255. */
    static String decode(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int end = s.indexOf(';', i);
            if (s.startsWith("&#", i) && end > i + 2) {
                try {
                    b.append((char) Integer.parseInt(s.substring(i + 2, end)));
                    i = end + 1;
                    continue;
                } catch (NumberFormatException e) {
                    // not an entity: kept as it is
                }
            }
            b.append(s.charAt(i++));
        }
        return b.toString();
    }

    /** What the client's decodeHtml turns back: `&amp;` `&lt;` `&gt;`, and `&#N;` past ASCII. */
    static String encode(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '&') b.append("&amp;");
            else if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c > 127) b.append("&#").append((int) c).append(';');
            else b.append(c);
        }
        return b.toString();
    }

    static String param(String msg, String name) {
        int i = msg.indexOf("&" + name + "=");
        if (i < 0) return "";
        int start = i + name.length() + 2, end = msg.indexOf('&', start);
        return msg.substring(start, end < 0 ? msg.length() : end);
    }

    static int intParam(String msg, String name, int fallback) {
        try {
            return Integer.parseInt(param(msg, name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static int code(String msg) {
        int i = msg.indexOf('&');
        try {
            return Integer.parseInt(i < 0 ? msg : msg.substring(0, i));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    User find(String id) {
        User u = users.get(id);
        if (u != null) return u;
        for (User v : users.values()) if (v.name.equals(id)) return v;
        return null;
    }

    synchronized String handle(String data) {
        String[] msgs = data.split("\\|");
        if (code(msgs[0]) == 1) return register(msgs[0]);
        String last = msgs[msgs.length - 1];
        String check = "&vtime=" + param(last, "vtime") + "&vlen=" + param(last, "vlen");
        User user = find(param(last, "uid"));
        List<String> direct = new ArrayList<String>();
        for (String msg : msgs) {
            int code = code(msg);
            if (code == 2) {
                user = login(msg, user, direct);
            } else if (user == null || !user.online) {
                return "4" + check;
            } else {
                dispatch(user, code, msg);
            }
        }
        List<String> out = new ArrayList<String>(direct);
        if (user != null && user.online) {
            out.addAll(user.queue);
            user.queue.clear();
        }
        if (out.isEmpty()) out.add("9");
        StringBuilder b = new StringBuilder();
        for (String m : out) b.append(b.length() > 0 ? "|" : "").append(m);
        return b.append(check).toString();
    }

    String register(String msg) {
        String name = param(msg, "uname");
        if (name.length() == 0 || find(name) != null) return "1&ok=0&errinfo=用户名已被使用";
        User u = new User();
        u.uid = String.valueOf(nextXo++);
        u.name = name;
        u.pwd = param(msg, "pwd");
        u.img = intParam(msg, "imgidx", 0);
        users.put(u.uid, u);
        return "1&ok=1&uid=" + u.uid + "&pwd=" + u.pwd + "&uname=" + u.name + "&bbs=欢迎";
    }

    User login(String msg, User u, List<String> direct) {
        if (u == null) {
            direct.add("2&ok=0&errinfo=用户不存在");
            return null;
        }
        if (!u.pwd.equals(param(msg, "pwd"))) {
            direct.add("2&ok=0&errinfo=密码错误");
            return null;
        }
        String prior = param(msg, "prior");
        u.autoStart = "1".equals(param(msg, "isAutoStart"));
        if (!"1".equals(prior)) {
            logout(u);
            u.img = intParam(msg, "imgidx", u.img);
        }
        u.online = true;
        direct.add("2&ok=1&uname=" + u.name + "&score=" + u.score + "&hst=" + hst + "&prior=" + prior + "&bbs=祝您游戏愉快");
        if (!"1".equals(prior)) direct.add(roomPage(0));
        return u;
    }

    void logout(User u) {
        leaveRoom(u, 10);
        u.online = false;
        u.queue.clear();
    }

    void leaveRoom(User u, int penalty) {
        int room = u.room;
        if (u.table != null) u.table.leave(u, penalty);
        u.room = -1;
        if (room >= 0) roomView(room);
    }

    void dispatch(User u, int code, String msg) {
        Table t = u.table;
        int seat = t == null ? -1 : t.seatOf(u);
        switch (code) {
            case 3: {
                int room = intParam(msg, "room", 0);
                if (room < 0 || room >= ROOMS) room = 0;
                leaveRoom(u, 10);
                u.room = room;
                u.queue.add("3");
                roomView(room);
                return;
            }
            case 5:
                sit(u, intParam(msg, "tbid", -1), intParam(msg, "pos", -1));
                return;
            case 6:
                chat(u, msg);
                return;
            case 10:
                logout(u);
                return;
            case 14:
            case 20:
                if (t == null || t.inRound) {
                    u.queue.add("20&ok=0");
                    return;
                }
                if (code == 20) u.queue.add("20&ok=1");
                t.started[seat] = true;
                t.sendState(false, 0);
                t.startIfReady();
                return;
            case 21: {
                u.queue.add(roomPage(intParam(msg, "startroomid", 0)));
                return;
            }
            case 22:
                u.queue.add("22&gcount=3&idstart=5&idend=7&g6_name=麻将&g6_count=" + online() + "&g5_name=中国象棋&g5_count=0&g7_name=斗地主&g7_count=0");
                return;
            case 23:
                userList(u, intParam(msg, "type", 2), intParam(msg, "start", 0));
                return;
            case 24:
                playerAction(u, intParam(msg, "type", 0), find(param(msg, "touid")));
                return;
        }
        if (t == null || !t.inRound) return;
        round(t, seat, code, msg);
    }

    int online() {
        int n = 0;
        for (User v : users.values()) if (v.online) n++;
        return n;
    }

    String roomPage(int start) {
        if (start < 0 || start >= ROOMS) start = 0;
        int count = Math.min(ROOM_PAGE, ROOMS - start);
        StringBuilder b = new StringBuilder("21&roomcount=").append(count).append("&gametypeid=6&startroomid=").append(start);
        for (int i = 0; i < count; i++) {
            int n = 0;
            for (User v : users.values()) if (v.online && v.room == start + i) n++;
            b.append("&room").append(start + i + 1).append("_name=房间").append(start + i + 1);
            b.append("&room").append(start + i + 1).append("_count=").append(n);
        }
        return b.toString();
    }

    /** The room view (19) to everyone in the room who is choosing a seat or seated but not started. */
    void roomView(int room) {
        StringBuilder b = new StringBuilder("19&room=").append(room).append("&tbcount=").append(TABLES).append("&tbstart=0");
        for (int i = 0; i < TABLES; i++) {
            Table t = tables[room][i];
            int k = 0;
            for (int s = 0; s < 4; s++) {
                User v = t.seats[s];
                if (v == null && !t.inRound) continue;
                String p = "&tb" + i + "_";
                b.append(p).append("upos").append(k).append('=').append(s);
                b.append(p).append("uid").append(k).append('=').append(v == null ? "robot" : v.uid);
                b.append(p).append("uname").append(k).append('=').append(v == null ? "机器人" + (s + 1) : v.name);
                b.append(p).append("ulevel").append(k).append('=').append(v == null ? 1 : level(v));
                b.append(p).append("uscore").append(k).append('=').append(v == null ? 0 : v.score);
                k++;
            }
            b.append("&tb").append(i).append("_mcount=").append(k);
        }
        for (User v : users.values())
            if (v.online && v.room == room && (v.table == null || !v.dealt && !v.table.started[v.table.seatOf(v)]))
                v.queue.add(b.toString());
    }

    static int level(User u) {
        return Math.max(1, u.score / 500);
    }

    void sit(User u, int tbid, int pos) {
        if (u.room < 0 || tbid < 0 || tbid >= TABLES || pos < 0 || pos > 3) {
            u.queue.add("5&ok=0&errinfo=没有这个座位");
            return;
        }
        Table t = tables[u.room][tbid];
        if (t.seats[pos] != null || t.inRound) {
            u.queue.add("5&ok=0&errinfo=这个座位已经有人了");
            return;
        }
        if (u.table != null) u.table.leave(u, 10);
        t.seats[pos] = u;
        t.started[pos] = u.autoStart;
        t.ts[pos] = 0;
        u.table = t;
        u.queue.add("5&ok=1");
        t.toPersons("11&msg=" + u.name + "坐下了", pos);
        roomView(u.room);
        if (u.autoStart) {
            t.sendState(false, 0);
            t.startIfReady();
        }
    }

    void chat(User u, String msg) {
        String text = "6&uname=" + u.name + "&text=" + param(msg, "text") + "&fromuid=" + u.uid;
        User to = find(param(msg, "touid"));
        if (to != null) {
            if (to.online) to.queue.add(text);
        } else if (u.table != null) {
            u.table.toPersons(text, u.table.seatOf(u));
        } else {
            for (User v : users.values())
                if (v != u && v.online && v.room == u.room && u.room >= 0) v.queue.add(text);
        }
    }

    void userList(User u, int type, int start) {
        List<User> list = new ArrayList<User>();
        for (User v : users.values()) {
            if (v == u) continue;
            if (type == 2 && v.online) list.add(v);
            if (type == 3 && u.friends.contains(v.uid)) list.add(v);
            if (type == 4 && u.table != null && v.table == u.table) list.add(v);
        }
        if (type == 4 || start < 0 || start >= list.size()) start = 0;
        int n = type == 4 ? list.size() : Math.min(USER_PAGE, list.size() - start);
        StringBuilder b = new StringBuilder("23&type=").append(type).append("&start=").append(start).append("&ucount=").append(n);
        for (int i = 1; i <= n; i++) {
            User v = list.get(start + i - 1);
            b.append("&u").append(i).append("_name=").append(v.name);
            b.append("&u").append(i).append("_state=").append(state(v));
            b.append("&u").append(i).append("_id=").append(v.uid);
        }
        u.queue.add(b.toString());
    }

    static String state(User v) {
        if (!v.online) return "离线";
        if (v.table != null) return v.table.inRound ? "游戏中" : "等待中";
        return v.room >= 0 ? "房间" + (v.room + 1) : "在线";
    }

    void playerAction(User u, int type, User to) {
        if (to == null) {
            u.queue.add("24&type=3&msg=没有这个玩家");
            return;
        }
        if (type == 0) {
            u.queue.add("24&type=0&touid=" + to.uid + "&msg=用户名:" + to.name + ",XO号:" + to.uid + ",分数:" + to.score
                    + ",级别:" + level(to) + ",状态:" + state(to));
        } else if (type == 1 || type == 2) {
            if (type == 2) u.friends.add(to.uid);
            if (to.online)
                to.queue.add("24&type=" + type + "&fromuid=" + u.uid + "&msg=" + u.name + (type == 1 ? "向你发起挑战" : "把你加为好友"));
        } else if (type == 3) {
            u.friends.remove(to.uid);
            u.queue.add("24&type=3&msg=已删除好友" + to.name);
        }
    }

    /** The round's messages: discard, pass, pong, chow, the kongs and the win. */
    void round(Table t, int seat, int code, String msg) {
        String card = param(msg, "card");
        boolean answering = t.waiting.contains(seat);
        switch (code) {
            case 513:
                if (t.turn == seat && t.hands.get(seat).contains(card)) t.discard(seat, card);
                return;
            case 514:
                if (!t.waiting.remove(seat) || !t.waiting.isEmpty()) return;
                if (t.kongSeat >= 0) kongOntoPong(t);
                else t.drawNext();
                return;
            case 515:
            case 516:
                if (!answering || t.discard == null) return;
                if (code == 515) {
                    t.takeFromHand(seat, t.discard, 2);
                    t.toPersons("515&idx=" + seat + "&card=" + t.discard, -1);
                } else {
                    int type = intParam(msg, "typeidx", 0), suit = t.discard.charAt(0) - '0', rank = t.discard.charAt(1) - '0';
                    for (int k = -type; k <= 2 - type; k++)
                        if (k != 0) t.hands.get(seat).remove("" + suit + (rank + k));
                    t.toPersons("516&idx=" + seat + "&card=" + t.discard + "&typeidx=" + type, -1);
                }
                t.turn = seat;
                t.discard = null;
                t.waiting.clear();
                return;
            case 518: {
                if (!answering || t.discard == null) return;
                String claimed = t.discard;
                t.takeFromHand(seat, claimed, 3);
                String tile = t.replacement(seat);
                t.toPersons("518&idx=" + seat + "&card=" + claimed, seat);
                t.seats[seat].queue.add("518&idx=" + seat + "&card=" + claimed + "&new=" + tile);
                return;
            }
            case 517: {
                if (t.turn != seat) return;
                if (intParam(msg, "typeid", 0) == 0) {
                    t.takeFromHand(seat, card, 4);
                    kongDone(t, seat, 0, card);
                    return;
                }
                t.kongSeat = seat;
                t.kongCard = card;
                t.turn = -1;
                t.waiting.clear();
                for (int i = 0; i < 4; i++) if (t.seats[i] != null && i != seat) t.waiting.add(i);
                t.toPersons("520&card=" + card, seat);
                if (t.waiting.isEmpty()) kongOntoPong(t);
                return;
            }
            case 519:
                win(t, seat, msg);
        }
    }

    void kongOntoPong(Table t) {
        int seat = t.kongSeat;
        t.kongSeat = -1;
        t.takeFromHand(seat, t.kongCard, 1);
        kongDone(t, seat, 1, t.kongCard);
    }

    void kongDone(Table t, int seat, int typeid, String card) {
        String tile = t.replacement(seat);
        String msg = "517&idx=" + seat + "&typeid=" + typeid + "&card=" + card;
        t.toPersons(msg, seat);
        t.seats[seat].queue.add(msg + "&new=" + tile);
    }

    /** Trusts the client's win: the fan count is the total, paid by the discarder or by all. */
    void win(Table t, int seat, String msg) {
        int pao = intParam(msg, "paosite", -1), fans = intParam(msg, "fanidcount", 0);
        int total = Math.max(1, fans);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < fans; i++) names.append("番型").append(param(msg, "fanidlist" + i)).append(';');
        int[] addsub = new int[4];
        for (int i = 0; i < 4; i++) {
            if (i == seat) continue;
            if (pao < 0 || pao == i) {
                addsub[i] -= total;
                addsub[seat] += total;
            }
        }
        t.addScores(addsub);
        t.endRound("519&idx=" + seat + "&cardcount=" + param(msg, "cardcount") + "&hucards=" + param(msg, "hucards")
                + "&totalfan=" + total + "&okfancount=" + fans + "&fanstr=" + names + t.scores(addsub));
    }
}
