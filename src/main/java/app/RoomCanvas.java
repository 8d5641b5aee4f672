/*
 * Runs the shared room screen for a table game. It draws a grid of tables with their seats, moves
 * a seat cursor by keypad or pointer, sends room, seat, start and continue requests through the
 * GameCanvas session, and shows a score page between games. Most of its state is static, so all
 * instances and the game subclass share one room view. The integer state chooses what paint,
 * keyPressed and pointerPressed do: -6 is choosing a seat, -5 is seated, -4 is the score page, -2
 * is waiting for a reply, -600 is the initial value, and values above 0 are in a game. Subclasses
 * supply the game's own drawing, key handling and room updates.
 */
package app;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class RoomCanvas extends GameCanvas {
    public static int tableId;
    public static int roomIndex;
    /**
     * Selected seat as a flat index, table * seatCount + seat, across all tables drawn; -1 means
     * none. With 4 seats, index 9 is table 2, seat 1.
     */
    public static int cursor;
    protected static int menuX;
    protected static int menuY;
    protected static int menuWidth;
    protected static int menuHeight;

    public static String statusText;
    public static boolean roomFull;
    public static String myScore;
    public static boolean[] locked;
    public static String[] totalScores;
    public static String[] userNames;
    public static String[] levels;
    public static int startRoomId;
    public static int toastSeat;
    public static String lastStatus;
    public static String lastMessage;
    public static String myName;
    public static String[] seatUids;
    public String message = "";
    public static int seatCount;
    public static boolean[] selected;
    public static int avatarIndex;
    /**
     * Recent messages, oldest first, capped by addMessage.
     */
    public static Vector messageLog;
    public static int[] seatTags;
    /**
     * Decremented on each tick and reset to -1 when a canvas is built. It is sent on room
     * re-entry, tick raises a timeout dialog when it reaches -60, and confirmExit warns of a
     * penalty while it is above -5.
     */
    public static int countdown;
    public static int tickCount;

    public static int turnSeat;
    /**
     * -1 until set. drawHighlight ignores negative values, and tick compares it with turnSeat.
     */
    public static int seatIndex = -1;
    /**
     * Screen mode that paint, keyPressed, pointerPressed and tick switch on; see the values listed
     * in the file overview.
     */
    public static int state;
    public static int tableCount;
    public static Timer timer;
    public static String[] scoreLines;
    public static RefreshTask refreshTask;

    public static boolean ready;
    public static String[] scoreChanges;
    public static int seatedCount;
    public static boolean pointerSupported;
    public static boolean repeatSupported;
    public static Image headsImage;
    public static int pendingSelect;
    public static int headWidth;
    public static int headHeight;
    public static String pendingText;
    public static int gameTypeId;
    public static Image menuImage;
    public static Image tableImage;
    public static Image[] seatImages;
    public static RoomCanvas instance;
    /**
     * Server table number of the first table drawn. sendSeatRequest adds the table's grid position
     * to it.
     */
    public static int tableBase;

    public static String opponentUid;
    public static String opponentName;
    static boolean cursorVisible;
    public static String[] nameTexts;

    public static String[] labels;
    public static String[] hintTexts;
    public static String[] playerUids;
    public static String[] infoTexts;
    public static String[] detailTexts;
    public static String[] seatStates;
    public static String[] seatPositions;
    // the seat toast's lines: how many are shown, and their texts
    public static int lineCount;
    public static String line1;
    public static String line2;
    public static String line3;

    /**
     * Share ServerConfig's arrays of per-seat pixel offsets from a table's top-left corner.
     * Drawing and hit-testing both use them, so the two stay aligned.
     */
    int[] offsetX = ServerConfig.offsetX;
    int[] offsetY = ServerConfig.offsetY;

    static {
        turnSeat = -1;
        tickCount = 0;
        timer = null;
        refreshTask = null;
        countdown = -1;
        seatCount = 4;
        // The arrays here are sized from seatCount once, at class load; later changes to seatCount
        // do not resize them.
        seatTags = new int[seatCount];
        scoreChanges = new String[seatCount];
        totalScores = new String[seatCount];
        scoreLines = new String[seatCount];
        locked = new boolean[seatCount];
        selected = new boolean[seatCount];
        toastSeat = -1;
        avatarIndex = 0;
        pendingSelect = 0;
        headsImage = null;
        ready = false;
        // -600 is the starting mode. keyPressed only lets the menu keys through in this mode, and
        // confirmExit quits directly.
        state = -600;
        seatedCount = 0;
        menuImage = null;
        tableImage = null;
        seatImages = new Image[4];
        tableId = -1;
        cursor = -1;
        tableCount = 0;
        tableBase = 0;
        roomIndex = 0;
        roomFull = false;
        messageLog = new Vector();
        nameTexts = new String[] { "请稍等" };
        labels = new String[] { "请稍等" };
        hintTexts = new String[] { "请稍等" };
        playerUids = new String[] { "请稍等" };
        startRoomId = 0;
        gameTypeId = 6;
        myName = "";
        pendingText = "";
    }

    /**
     * Each construction starts a new Timer with a fresh RefreshTask. Images are loaded only when
     * the static slots are still empty, so later canvases reuse them.
     */
    public RoomCanvas() {
        pointerSupported = hasPointerEvents();
        repeatSupported = hasRepeatEvents();
        for (int i = 0; i < seatTags.length; i++) {
            seatTags[i] = -1;
        }
        countdown = -1;
        timer = new Timer();
        refreshTask = new RefreshTask();
        // Fires every 1000 ms, starting after a 1000 ms delay.
        timer.scheduleAtFixedRate(refreshTask, 1000L, 1000L);
        if (tableImage == null)
            tableImage = GameCanvas.loadImage("/u/images/table.png");
        // Slot 1 gets b.png with more than 2 seats, otherwise r.png. Slot 3 is filled only with
        // more than 3 seats, so drawing seat 3 needs seatCount of 4.
        if (seatImages[0] == null) {
            seatImages[0] = GameCanvas.loadImage("/u/images/l.png");
            if (seatCount > 2)
                seatImages[1] = GameCanvas.loadImage("/u/images/b.png");
            else
                seatImages[1] = GameCanvas.loadImage("/u/images/r.png");
            seatImages[2] = GameCanvas.loadImage("/u/images/r.png");
            if (seatCount > 3)
                seatImages[3] = GameCanvas.loadImage("/u/images/t.png");
        }
        if (headsImage == null) {
            headsImage = GameCanvas.loadImage("/u/images/heads.png");
        }
        // The head size is read from the whole sheet, not from a single frame.
        headWidth = headsImage.getWidth();
        headHeight = headsImage.getHeight();
        loadMenuImage();
    }

    public abstract void handleKey(int keyCode, int action);

    public abstract void paintGame(Graphics g);

    /**
     * Draws one frame of a sprite sheet cut into a grid of equal frames. It clips to a frame-sized
     * box at (x, y) and shifts the whole image left and up by the frame offset. For example, a 64
     * px wide sheet with 4 columns gives 16 px frames, and frame 2 is drawn at x - 32. The clip is
     * then restored to the full screen.
     */
    public static final void drawSprite(Graphics g, Image img, int x, int y, int frameCountX, int frameCountY,
            int frameX, int frameY) {
        int imageWidth = img.getWidth();
        int imageHeight = img.getHeight();
        int frameWidth = imageWidth / frameCountX;
        int frameHeight = imageHeight / frameCountY;
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(img, x - frameX * frameWidth, y - frameY * frameHeight, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws the text four times in yellow, offset diagonally by one pixel, then once in black on
     * top. This gives a yellow outline around black text.
     */
    public final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(255, 255, 0);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(0);
        g.drawString(text, x, y, anchor);
    }

    final void fillBackground(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Always decrements countdown. In modes -6 and -5 it blinks the seat cursor. In mode -2 it
     * toggles every unlocked entry of selected and returns before updateRoom. Otherwise it calls
     * updateRoom and shows a timeout dialog once countdown hits -60, but only in a game, when it
     * is someone else's turn.
     */
    final void tick() {
        countdown--;
        if (state == -6 || state == -5) {
            cursorVisible = !cursorVisible;
            refresh();
        } else {
            if(state == -2) {
                for (int i = 0; i < selected.length; i++) {
                    if(locked[i]) continue;
                    selected[i] = !selected[i];
                }
                refresh();
                return;
            }
            updateRoom();
            if (countdown == -60 && state > 1 && turnSeat != -1 && turnSeat != seatIndex) {
                ScreenController.instance.showDialog("超时", "确认", null, "对手或你可能因断线而超时，请退出再进或返回大厅再选对手！", ScreenController.backToLobby);
            }
        }
    }

    public abstract void update();

    /**
     * Switches to in-game mode 1 and plays sound 4 before the subclass shows the screen.
     */
    public final void enterScreen(HttpUtil screen) {
        state = 1;
        GameCanvas.playSound(4);
        showScreen(screen);
    }

    /**
     * Drops the oldest entry only when the size is already above 10, so the log holds at most 11
     * messages.
     */
    public static final void addMessage(String msg) {
        if (messageLog.size() > 10)
            messageLog.removeElementAt(0);
        messageLog.addElement(msg);
    }

    public abstract void reset();

    protected abstract void showScreen(HttpUtil screen);

    /**
     * White box with a black border and a red border offset one pixel up and to the left.
     */
    public static final void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(255, 255, 255);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w, h);
        g.setColor(255, 0, 0);
        g.drawRect(x - 1, y - 1, w, h);
    }

    /**
     * Until tableCount is positive, it shows only a wait message. Otherwise it draws the mode
     * header, the keypad hints when there is no pointer, the tables with occupied seats, and a
     * name and level popup for an occupied cursor seat in mode -6.
     */
    private final void drawRoomStatus(Graphics g) {
        g.setColor(0);
        if (tableCount < 1) {
            drawOutlinedText(g, "登录成功!请稍等...", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                    Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        int tableWidth = tableImage.getWidth();
        int tableHeight = tableImage.getHeight();
        if (state == -6) {
            if (roomFull) {
                g.drawString("此房间已满员！请换房间！", GameCanvas.screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawOutlinedText(g, "请选位 房号:" + String.valueOf(roomIndex + 1), GameCanvas.screenWidth / 2,
                        2, Graphics.HCENTER | Graphics.TOP);
                if (!pointerSupported)
                    drawOutlinedText(g, "方向键选位5键座", GameCanvas.screenWidth / 2,
                            GameCanvas.screenHeight - 6 - g.getFont().getHeight(),
                            Graphics.HCENTER | Graphics.BOTTOM);
            }
        } else {
            drawOutlinedText(g, "已选位 请等人", GameCanvas.screenWidth / 2, 2,
                    Graphics.HCENTER | Graphics.TOP);
            if (!pointerSupported)
                drawOutlinedText(g, "按5键直接开始", GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight - 6 - g.getFont().getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
            else
                g.drawString("开始", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3,
                        Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (!pointerSupported)
            drawOutlinedText(g, "按*键弹出菜单", GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 2,
                    Graphics.HCENTER | Graphics.BOTTOM);
        // The grid starts below one line of header text.
        int startY = 2 + g.getFont().getHeight() + 5;
        for (int i = 0; i < tableCount; i++) {
            // Three tables per row, 5 px apart. Table 4 sits in column 1, row 1, at x = 2 +
            // tableWidth + 5.
            int j = 2 + i % 3 * (tableWidth + 5);
            int k = startY + i / 3 * (tableHeight + 5);
            drawSprite(g, tableImage, j, k, 1, 1, 0, 0);
            for (int s = 0; s < seatCount; s++) {
                int index = i * seatCount + s;
                // An empty seat appears only under the cursor while cursorVisible is on, which
                // makes the cursor blink.
                if (hasPlayer(index) || (cursorVisible && cursor == index)) {
                    drawSprite(g, seatImages[s], j + offsetX[s], k + offsetY[s], 1, 1, 0, 0);
                }
            }
        }
        if (state == -6 && cursor > -1 && hasPlayer(cursor)) {
            g.setColor(255, 0, 0);
            // Despite its name, row is the table index. Its column and row in the grid are worked
            // out the same way as in the loop above.
            int row = cursor / seatCount;
            int x1 = 2 + row % 3 * (tableWidth + 5) + offsetX[cursor % seatCount] + 2;
            int y1 = startY + row / 3 * (tableHeight + 5) + offsetY[cursor % seatCount] + tableHeight / 2;
            // For seat 3, the popup is raised by a full table height and moved half a table width
            // to the right.
            if (cursor % seatCount == 3) {
                y1 -= tableHeight;
                x1 += tableWidth / 2;
            }
            String text = "用户名:" + userNames[cursor];
            drawBox(g, x1, y1, g.getFont().stringWidth(text) + 4, g.getFont().getHeight() * 2 + 3);
            g.setColor(0);
            g.drawString(text, x1 + 2, y1 + 2, Graphics.LEFT | Graphics.TOP);
            g.drawString("级别:" + levels[cursor], x1 + 2, y1 + g.getFont().getHeight() + 2,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Shows the head frame chosen by seatTags for the seat, only while that seat is selected.
     * selected is toggled in mode -2, so the head blinks.
     */
    public final void drawHighlight(Graphics graphics, int seatIndex, int x, int y) {
        if (seatIndex >= 0 && seatTags[seatIndex] >= 0 && selected[seatIndex]) {
            drawSprite(graphics, headsImage, x, y, 4, 1, seatTags[seatIndex], 0);
        }
    }

    /**
     * Clears the table and cursor choice and enters the waiting mode -2 before sending the room
     * request.
     */
    public final void joinRoom(int room) {
        tableId = -1;
        cursor = -1;
        resetSeats();
        GameCanvas.getSession().send(String.valueOf(new StringBuffer().append("3&room=").append(room).toString()));
    }

    /**
     * Splits the flat cursor into a table and a position. With seatCount 4, cursor 9 and tableBase
     * 10, it sends tbid=12&pos=1. It then waits in mode -2.
     */
    public final void sendSeatRequest() {
        tableId = tableBase + cursor / seatCount;
        GameCanvas.getSession()
                .send(String.valueOf(new StringBuffer().append("5&tbid=").append(tableId).append("&pos=").append(cursor % seatCount).toString()));
        resetSeats();
    }

    /**
     * Wraps round the table. With 4 seats, seat 3 is followed by 0.
     */
    public static final int nextSeat(int seat) {
        return seat == seatCount - 1 ? 0 : seat + 1;
    }

    public final void onShow(boolean repaintOnly) {
        refresh();
        MainMidlet.display.setCurrent(this);
    }

    /**
     * A seat is taken when its uid is non-null and non-empty. Negative or out-of-range indexes
     * count as empty.
     */
    final boolean hasPlayer(int cursor) {
        if (seatUids == null || cursor <= -1 || seatUids.length <= cursor || seatUids[cursor] == null
                || "".equals(seatUids[cursor])) {
            return false;
        }
        return true;
    }

    /**
     * Loads the menu button only on pointer devices and pins it 2 px from the bottom-left corner.
     */
    public final void loadMenuImage() {
        if (pointerSupported && menuImage == null) {
            menuImage = GameCanvas.loadImage("/u/images/menu.png");
            menuWidth = menuImage.getWidth();
            menuHeight = menuImage.getHeight();
            menuX = 2;
            menuY = GameCanvas.screenHeight - menuHeight - 2;
        }
    }

    /**
     * Clears every seat tag and the pending selection, shows a waiting message and enters mode -2.
     * keyPressed ignores most keys in that mode.
     */
    public final void resetSeats() {
        this.message = "等待回应";
        for (int i = 0; i < seatTags.length; i++) {
            seatTags[i] = -1;
        }
        pendingSelect = 0;
        state = -2;
    }

    /**
     * Always false without pointer support, so touch targets cannot fire on keypad devices.
     */
    public static final boolean hitTest(int x, int y, int targetX, int targetY, int w, int h) {
        return pointerSupported && (x >= targetX && y >= targetY && x < targetX + w && y < targetY + h);
    }

    /**
     * Tests the bottom strip one text line plus 10 px tall. Despite the names, tableX holds a
     * vertical threshold and tableY a horizontal one. The left button, as wide as two characters
     * plus 10 px, gives 7, the matching right corner gives 4, and anything else gives 1.
     */
    public final int cornerRegion(int x, int y) {
        int fontHeight = GameCanvas.font.getHeight();
        int tableX = GameCanvas.screenHeight - fontHeight - 10;
        int tableY = GameCanvas.screenWidth - (GameCanvas.font.stringWidth("两字") + 10);
        int buttonWidth = GameCanvas.font.stringWidth("两字") + 10;
        if (x < buttonWidth && y > tableX) {
            return 7;
        }
        if (x > tableY && y > tableX) {
            return 4;
        }
        return 1;
    }

    protected final void keyPressed(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        // The keypad keys replace the mapped action: 5 and 0 confirm, 2, 4, 8 and 6 move.
        if ((keyCode == KEY_NUM5) || (keyCode == KEY_NUM0))
            action = FIRE;
        else if (keyCode == '2')
            action = UP;
        else if (keyCode == '4')
            action = LEFT;
        else if (keyCode == '8')
            action = DOWN;
        else if (keyCode == '6')
            action = RIGHT;
        // Cursor handling runs only once tables exist. It has no return at the end, so control
        // falls through to the menu-key checks below.
        if (tableCount > 0 && (state == -6 || state == -5)) { // 大厅
            cursorVisible = true;
            // Occupied seats open the player menu, and empty ones request the seat. A FIRE with no
            // cursor falls into the movement switch, which ignores it.
            if (action == FIRE && cursor >= 0) { // 确认
                if (state == -6) {
                    if (hasPlayer(cursor)) {
                        showPlayer(seatUids[cursor], userNames[cursor]);
                        return;
                    } else {
                        sendSeatRequest();
                        refresh();
                        return;
                    }
                }
                // Confirming while seated (-5) starts the game.
                sendStart();
                return;
            }
            // maxCursor is one past the last seat index over all tables.
            int maxCursor = seatCount * tableCount;
            if (state == -5) {
                switch (action) {
                case UP:
                case LEFT:
                case RIGHT:
                case DOWN:
                    // Any direction while seated sends a new room request and returns to seat
                    // choosing.
                    sendRoomEnter();
                    break;
                }
            } else {
                switch (action) {
                case LEFT:
                    // Left and right step one seat and wrap at both ends, so 0 goes to maxCursor -
                    // 1.
                    if (cursor <= 0) {
                        cursor = maxCursor - 1;
                    } else {
                        cursor = cursor - 1;
                    }
                    break;
                case RIGHT:
                    if (cursor >= maxCursor - 1) {
                        cursor = 0;
                    } else {
                        cursor = cursor + 1;
                    }
                    break;
                // Up and down step by one table's worth of seats, not by a grid row. With 3 tables
                // of 4 seats, up from 1 gives 9, and down from 9 gives (9 + 4) % 12 = 1.
                case UP:
                    if (cursor >= seatCount) {
                        cursor = cursor - seatCount;
                    } else {
                        cursor = maxCursor - seatCount + cursor;
                    }
                    break;
                case DOWN:
                    cursor = (cursor + seatCount) % maxCursor;
                    break;
                }
            }
            refresh();
        }
        // On the score page, FIRE asks to continue and any other key returns to the main menu.
        if (state == -4) {
            if (action == FIRE)
                sendContinue();
            else {
                MainMenu.getInstance().resetMenu();
                MainMidlet.display.setCurrent(MainMenu.getInstance());
            }
            return;
        }
        // Negative game modes other than the room modes get every key.
        if ((state != -600) && (state != -6) && (state != -5) && (state != -2) && (state <= 0)) {
            handleKey(keyCode, action);
            return;
        }
        // In the lobby and waiting states '*' and the soft keys -6 and -7 open the
        // menu. Other keys are swallowed.
        if ((keyCode == KEY_STAR) || (keyCode == -6) || (keyCode == -7)) {
            MainMenu.showMenu();
            return;
        }
        // Room and waiting modes swallow keys that are not menu keys. Positive in-game modes go on
        // to handleKey.
        if ((state == -2) || (state == -600) || (state == -6) || (state == -5)) {
            return;
        }
        handleKey(keyCode, action);
    }

    /**
     * Passes repeats straight to the game, with no keypad remapping, and only when the device
     * reports repeat events.
     */
    protected final void keyRepeated(int keyCode) {
        if (repeatSupported)
            handleKey(keyCode, getGameAction(keyCode));
    }

    /**
     * Leaves the chosen seat by sending the room request again with the current countdown, and
     * returns to choosing mode -6.
     */
    public final void sendRoomEnter() {
        tableId = -1;
        state = -6;
        GameCanvas.getSession()
                .send(String.valueOf(new StringBuffer().append("3&room=").append(roomIndex).append("&lefttime=")
                        .append(countdown).toString()));
    }

    /**
     * Clears the screen, then draws the room grid in modes -6 and -5, the score page in -4, or the
     * subclass's game view otherwise.
     */
    public final void paint(Graphics g) {
        g.setFont(GameCanvas.font);
        fillBackground(g);
        if ((state == -6) || (state == -5)) {// 大厅
            if (pointerSupported) {
                g.drawImage(menuImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
            }
            drawRoomStatus(g);
        } else {
            if (state == -4) {// 得分页
                drawScore(g);
                return;
            }
            paintGame(g);
        }
    }

    public final void drawScore(Graphics g) {
        int startY = 3;
        drawOutlinedText(g, "玩家　得分　总分", 3, startY, Graphics.LEFT | Graphics.TOP);
        g.setColor(0);
        // Each row is one line plus 2 px below the previous one. Empty score slots still take
        // their row.
        for (int i = 0; i < scoreLines.length; i++) {
            startY += g.getFont().getHeight() + 2;
            if (scoreLines[i] != null)
                g.drawString(scoreLines[i], 3, startY, Graphics.LEFT | Graphics.TOP);
        }
        if (pointerSupported) {
            if (pointerSupported)
                g.drawImage(menuImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
            g.drawString("继续", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3,
                    Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            drawOutlinedText(g, "数字5继续", GameCanvas.screenWidth / 2,
                    GameCanvas.screenHeight - 6 - g.getFont().getHeight(),
                    Graphics.HCENTER | Graphics.BOTTOM);
            drawOutlinedText(g, "按*键弹出菜单", GameCanvas.screenWidth / 2,
                    GameCanvas.screenHeight - 3,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * On the score page, the bottom-right corner continues and the menu button opens the menu. In
     * room modes, the menu button comes first, then the start corner when seated, then the seat
     * images.
     */
    protected final void pointerPressed(int x, int y) {
        if (!pointerSupported) {
            return;
        }
        if (state == -4) {
            if (cornerRegion(x, y) == 4) {
                sendContinue();
            } else if (hitTest(x, y, menuX, menuY, menuWidth, menuHeight)) {
                MainMenu.showMenu();
            }
        } else {
            if ((state != -6) && (state != -5)) {
                return;
            }
            if (hitTest(x, y, menuX, menuY, menuWidth, menuHeight)) {
                MainMenu.showMenu();
                return;
            }
            if ((state == -5) && (cornerRegion(x, y) == 4)) {
                sendStart();
                return;
            }
            int startY = 2 + GameCanvas.font.getHeight() + 5;
            for (int i = 0; i < tableCount; i++) {
                for (int j = 0; j < seatCount; j++) {
                    // Rows are spaced by the image height, as drawRoomStatus spaces them.
                    if (hitTest(x, y, 2 + i % 3 * (tableImage.getWidth() + 5) + offsetX[j],
                            startY + i / 3 * (tableImage.getHeight() + 5) + offsetY[j], seatImages[j].getWidth(),
                            seatImages[j].getHeight())) {
                        int selectedIndex = i * seatCount + j;
                        // Tapping an empty seat takes it at once. Tapping the cursor's own seat
                        // does nothing. Tapping any other occupied seat opens that player's menu.
                        if (!hasPlayer(selectedIndex)) {
                            cursor = selectedIndex;
                            sendSeatRequest();
                            refresh();
                            return;
                        }
                        if (cursor == selectedIndex) {
                            return;
                        }
                        showPlayer(seatUids[selectedIndex], userNames[selectedIndex]);
                        return;
                    }
                }
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (!pointerSupported) {
            return;
        }
    }

    public abstract void display(HttpUtil screen);

    /**
     * serviceRepaints makes the paint finish before this returns, so state changes show before a
     * blocking send.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    public abstract void updateRoom();

    /**
     * Shows a 1-of-seatCount wait message and repaints, then sends code 14.
     */
    private final void sendContinue() {
        this.message = "请稍等[1/" + String.valueOf(seatCount) + "]";
        state = -2;
        refresh();
        GameCanvas.getSession().send(String.valueOf(14));
    }

    public static final void quitGame() {
        MainMidlet.instance.quit();
    }

    /**
     * Enters the waiting mode and repaints before sending code 20.
     */
    public final void sendStart() {
        resetSeats();
        refresh();
        GameCanvas.getSession().send(String.valueOf(20));
    }

    /**
     * Lists the log newest first, one message per line, or "(无)" when it is empty.
     */
    public final void showMessageLog() {
        String msg = "";
        for (int i = messageLog.size() - 1; i >= 0; i--)
            msg = String.valueOf(msg) + (String) messageLog.elementAt(i) + "\n";
        if ("".equals(msg))
            msg = "(无)";
        ScreenController.instance.showAlertMessage("消息记录", msg, this, false);
    }

    /**
     * Keeps the chosen player's uid and name in statics for the menu's actions, then shows the
     * player menu.
     */
    public final void showPlayer(String uid, String name) {
        MainMenu.getInstance().currentType = -1;
        MainMenu.getInstance().setTitle("当前玩家");
        opponentUid = uid;
        opponentName = name;
        MainMenu.getInstance().setItems(MainMenu.playerMenuItems);
        MainMidlet.display.setCurrent(MainMenu.instance);
    }

    /**
     * Quits at once in the initial mode or any other negative mode. In a game, it asks for
     * confirmation, with a penalty warning while countdown is above -5.
     */
    public static final void confirmExit() {
        if(state == -600) {
            MainMidlet.instance.quit();
        } else if (state < 0) {
            // quitGame also ends with MainMidlet.instance.quit().
            quitGame();
        } else {
            ScreenController.instance.showConfirm(countdown > -5 ? "此时退出将被罚分！您可以在本局结束后正常退出，" : "确认现在退出吗？", ScreenController.exitGame);
        }
    }
}
