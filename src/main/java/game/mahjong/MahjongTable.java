/*
 * Runs a mahjong table screen for four seats, or two when playerCount is 2: it draws this seat's
 * hand, the other seats' face-down tiles and melds, the discards, the claim buttons and the
 * end-of-round screens. Server messages come in through display(), which switches on the leading
 * number and calls an on* handler; each handler changes hand, melds, discardPile and the claim
 * flags, then repaints. Key presses either move the hand cursor or the claim-menu selection, and
 * FIRE sends a claim, a pass or a discard as a code followed by "&name=value" pairs. update() must
 * run first, because it creates melds, ruleEngine and every image the other methods use.
 * updateRoom() counts the toast down and, when the turn countdown reaches zero, passes or discards
 * for the player.
 */
package game.mahjong;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.GameCanvas;
import app.HttpUtil;
import app.MainMidlet;
import app.MessageHandler;
import app.RoomCanvas;

/**
 * Seat and turn state (seatIndex, turnSeat, countdown, toast lines, scores) lives in static
 * RoomCanvas fields, so every handler here reads and writes those shared fields as well as its
 * own.
 */
public final class MahjongTable extends RoomCanvas {
    // ---- geometry ----
    static int bigTileWidth     = 11, bigTileHeight = 13;
    /**
     * These starting sizes are replaced in loadImages by sizes measured from the sprite sheets;
     * the column step adds a 2-pixel gap and the row step a 1-pixel gap to the small tile size.
     */
    static int smallTileWidth   = 11, smallTileHeight = 11;
    static int baseWidth        = 13, baseHeight = 17;
    static int smallColumnStep  = 13, smallRowStep = 12;
    /**
     * Set in loadImages to getSlotY(0,0), the top of the upper row of this seat's hand; the turn
     * label is drawn 3 pixels above it, and discardRows is derived from it.
     */
    static int statusY;
    /**
     * The star sheet holds four frames side by side, so starWidth is a quarter of its width;
     * highlightIndex picks the frame.
     */
    static int starWidth, starHeight;

    /**
     * Button width is one sixteenth of action.png; actionButtonX centres the five-button claim
     * menu, actionButtonXAlt centres the four-button chow menu, and both menus share
     * actionButtonY.
     */
    private static int actionButtonWidth, actionButtonHeight,
                       actionButtonX, actionButtonXAlt, actionButtonY;

    /**
     * Indexes 0..3 are win, kong, pong and chow; the pass button (index 4) has no flag and is
     * always drawn as enabled and always selectable.
     */
    private boolean[]   claimEnabled = { false, false, false, false };
    /**
     * Indexed by chow type as onChow builds the sequence: 0 when the offered tile is the lowest of
     * the run, 1 when it is in the middle, 2 when it is the highest.
     */
    private boolean[]   chowEnabled  = { false, false, false };
    /**
     * Every discard seen, in order; a pong, chow or claimed kong removes the last element, because
     * the claimed tile is always the newest discard.
     */
    public Vector discardPile = new Vector();
    /**
     * The cursor position is handPage * 6 + cursorIndex; 100, also set by resetRound, gives a
     * position far past any hand, so no tile is raised until resetCursor or a DOWN key picks a
     * real page.
     */
    public int handPage = 100;
    /**
     * Slot within the current page, kept between 0 and getCursorLimit()-1 by handleNav.
     */
    public int cursorIndex = 0;
    int playerCount = 4;
    /**
     * -1 after resetTable; showScreen reads it from the deal message.
     */
    public int dealerSeat;
    public int stageNo;
    /**
     * Set to 83 on each deal and lowered by one for every draw and every kong replacement tile.
     */
    public int wallCount;
    /**
     * Kept sorted through Meld.insertTileSorted; the pending tile stays inside this vector but is
     * flagged so it is drawn apart.
     */
    public Vector hand = new Vector();
    /**
     * One Vector of Meld per absolute seat, sized by playerCount in update; clearTable empties
     * each vector and never replaces it.
     */
    public Vector[] melds;

    /**
     * The latest discard or offered tile that this seat may claim; sendPong, sendKong and
     * sendClaim send its key, and refreshClaimFlags compares hand tiles to it.
     */
    Tile offeredCard = null;
    /**
     * While true the claim buttons are drawn, the arrow keys move the menu selection instead of
     * the hand cursor, FIRE runs the selected claim, and a countdown of zero sends a pass instead
     * of a discard.
     */
    boolean awaitingClaim = false;
    int actionMode;   // 0=normal, 1=chow menu
    // normal menu: 0=win,1=kong,2=pong,3=chow,4=pass; chow menu: 0..2=chow type, 3=back
    static int selectedAction;

    /**
     * The tile just drawn, or after a claim the last tile of the sorted hand; it is flagged inside
     * hand and drawn after the other tiles.
     */
    Tile pendingCard = null;

    /**
     * Key of the tile offerKong found; when kong is highlighted on this seat's turn,
     * refreshClaimFlags raises every hand tile with this key.
     */
    String kongKey = "";
    int kongSource = 0;   // 0=kong from the hand, 1=kong onto an exposed meld

    /**
     * Star frame shown by drawSeatInfo: sendPrompt sets 0 for a win, 1 for a kong, 2 for a pong
     * and 3 for a chow; updateRoom puts -1 back when the toast ticks run out.
     */
    int highlightIndex = -1;
    /**
     * Slots 0..33 hold tile faces; 34..37 hold base and back images, taken from base.png for the
     * big set and from the two halves of zf.png for the small set.
     */
    public Image[] tileImages = new Image[38], smallTileImages = new Image[38];

    /**
     * Filled by onRoundEnd from the round-end message and shown by drawWinScreen, along with
     * winnerSeat, huCards and fanLines.
     */
    int totalFan = 0;
    int winnerSeat = -1;

    Vector huCards = new Vector();
    private static Image starImage;
    String[] fanLines = null;

    // ---- action images (loaded in update) ----
    private static Image actionImages[][] = new Image[4][5], arrowImage;

    /**
     * Both are recomputed in loadImages from the screen size, with a floor of 2 columns and 1 row,
     * and together they bound the discard window in drawDiscards.
     */
    static int discardColumns = 5;
    static int discardRows    = 3;

    /**
     * Created in update with a reference to this table; lastClaims[1] holds the latest claim code
     * of this seat and lastClaims[0] the one before it.
     */
    HandChecker2 ruleEngine = null;
    String imageDir;

    public MahjongTable() {
        // images are looked up next to this class
        String name = getClass().getName();
        // For a runtime class game.mahjong.MahjongTable this gives "/game/mahjong/images/", so a
        // subclass in another package would look in its own package's folder.
        imageDir = "/" + name.substring(0, name.lastIndexOf('.')).replace('.', '/') + "/images/";
    }

    /**
     * Works on copies so the win test cannot change the real hand or melds; it only ever sets
     * claimEnabled[0], and every caller runs resetRound (directly or through clearTable) first, so
     * a flag left over from an earlier tile cannot linger.
     */
    final void checkClaims( boolean robbingKong, Tile offered )  {
        Vector handCopy = Meld.copyTiles( hand );
        Vector meldCopy = Meld.copyTiles( melds[seatIndex] );

        // On this seat's own turn the drawn tile is already in hand, so the offered tile is only
        // inserted when testing someone else's tile.
        if ( turnSeat != seatIndex )
            Meld.insertTileSorted( handCopy, offered );

        // When the hand wins, the win button is enabled and selected; because onOpponentDiscard
        // calls this last, a win takes the selection ahead of kong, pong and chow.
        if ( ruleEngine.isWinningHand(handCopy, meldCopy, turnSeat == seatIndex, robbingKong, offered, true) ) {
            claimEnabled[0] = true;
            selectedAction = 0;
            awaitingClaim = true;
        }

        handCopy.removeAllElements();
        meldCopy.removeAllElements();
    }

    public final void handleKey(int keyCode, int keyAsAction){

        // any key leaves the win and draw screens
        if (state == -103 || state == -104) {
            // Any key on the win screen (-103) or the draw screen (-104) moves to state -4, and
            // the early return keeps that key from also reaching handleNav.
            state = -4;
            GameCanvas.playSound(3);
            refresh();
            return;
        }

        handleNav(keyCode, keyAsAction);

    }

    /**
     * Every frame clears to green first; state -2 shows the frame and the title box, -103 and -104
     * the end screens, and 102 the full table; any other state leaves only the background.
     */
    public final void paintGame(Graphics graphics) {
        graphics.setColor(0x29750b);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (state == -2) {
            drawTableFrame(graphics);
            drawTitle(graphics);
            return;
        }
        if (state == -103) {
            drawWinScreen(graphics);
            return;
        } else if (state == -104) {
            drawDrawScreen(graphics);
            return;
        } else if (state == 102) {
            drawTableFrame(graphics);
            drawOtherHands(graphics);
            drawStatusLine(graphics);
            drawFanToast(graphics);
            return;
        }
    }

    final void drawWinScreen(Graphics graphics) {
        int nh, idx;
        graphics.setColor(255,255,255);
        drawOutlinedText(graphics, seatLabel(winnerSeat) + "家胡", GameCanvas.screenWidth/2,1, Graphics.TOP|Graphics.HCENTER );

        // The lines stack downward from the title, one font height each: the total fan value
        // first, then each line of fanLines, which onRoundEnd fills before it sets state -103.
        nh = 1 + graphics.getFont().getHeight();
        graphics.drawString("总番值:" + totalFan, 1, nh, Graphics.TOP|Graphics.LEFT);

        idx = 0;
        while(idx < fanLines.length) {
            nh += graphics.getFont().getHeight();
            graphics.drawString(fanLines[idx], 1, nh, Graphics.TOP|Graphics.LEFT);
            ++idx;
        }

        int y, x;
        y= GameCanvas.screenHeight - graphics.getFont().getHeight();
        // Winning tiles are laid out eight per row, and the row count is rounded up: 14 tiles give
        // 1 full row plus 6 left over, so 2 rows.
        int yidx = huCards.size() / 8;
        if ((huCards.size() % 8) > 0)
            ++yidx;

        // The grid is lifted by the row count times baseHeight from the bottom text line, so its
        // last row ends just above the "press any key" prompt.
        y = y - yidx* baseHeight;

        for (idx = 0; idx < huCards.size(); ++idx) {
            x = 1+ (idx%8) * (baseWidth);
            // The row offset is added to y for this tile and taken off again after drawing, so y
            // stays the grid top; tile 9 lands in column 1 of row 1.
            y = y + (idx/8) * (baseHeight);
            drawTile((Tile)huCards.elementAt(idx), graphics, x, y, true, true, true);
            y = y - (idx/8) * (baseHeight);
        }

        drawOutlinedText(graphics, "任意键继续...", GameCanvas.screenWidth/2, GameCanvas.screenHeight-1, Graphics.BOTTOM|Graphics.HCENTER );

    }

    final void drawDrawScreen(Graphics graphics) {
        graphics.setColor(255,255,255);
        graphics.drawString("流 局", GameCanvas.screenWidth / 2, GameCanvas.screenHeight /2, Graphics.TOP|Graphics.HCENTER);
    }

    /**
     * Hand tiles fill slots from 0 in order, then the pending tile, then three slots per exposed
     * meld; getSlotX and getSlotY turn each slot number into a screen position.
     */
    private final void drawPlayerHands(Graphics graphics) {
        int dealt = 0;
        int idx;
        int x, y;

        // Runs first so the marked flags match the highlighted claim before any tile is drawn
        // raised.
        refreshClaimFlags();

        for (idx = 0; idx < hand.size(); ++idx)
        {
            x = getSlotX(0, dealt);
            y = getSlotY(0, dealt);

            Tile ti = ((Tile)hand.elementAt(idx));

            // The flagged tile is the pending tile; it is skipped here and drawn after the loop,
            // so the slot count only covers the other tiles.
            if (ti.flagged)
                continue;

            if ( ! awaitingClaim ) {
                // Outside a claim, the tile under the cursor is lifted 3 pixels; during a claim
                // the cursor is hidden and the tiles the claim would use are lifted instead.
                if (dealt == handPage * 6 + cursorIndex)
                    y -= 3;
            }
            else {
                if (ti.marked)
                    y -= 3;
            }

            drawTile(ti, graphics, x, y, true, true, true);

            ++dealt;
        }

        if ( pendingCard != null ) {
            x = getSlotX(0, dealt);
            y = getSlotY(0, dealt);

            // The extra 2 pixels set the drawn tile apart from the sorted hand.
            x += 2;
            if ( ! awaitingClaim ) {
                if (dealt == handPage * 6 + cursorIndex) 
                    y -= 3;
            } else {
                if ( pendingCard.marked )
                    y -= 3;
            }

            drawTile(pendingCard, graphics, x, y, true, true, true);

            ++dealt;
        }

        idx = 0;
        while(idx < melds[seatIndex].size()) {
            Meld meld = (Meld)melds[seatIndex].elementAt(idx);
            drawMeld(graphics, meld, 0, dealt);

            // Each meld takes three slots, a kong included, because drawMeld draws a kong in three
            // positions.
            dealt+=3;
            ++idx;
        }

    }

    /**
     * Triplets and kongs repeat tile 0 in all three positions, and a sequence draws its three
     * tiles in order. A kong with kind other than -1 is drawn as three backs with a face-up tile
     * on top of the middle one; any other meld is drawn face up. Melds of other kinds draw
     * nothing.
     */
    private final void drawMeld(Graphics graphics, Meld meld, int who, int dealt ) {
        if (meld == null)
            return;

        int n;
        boolean big = who == 0;
        int kind = meld.kind;
        if ( meld.isQuad() || meld.isTriplet() || meld.isSequence() ) {
            Tile ti = meld.getTile(0);

            for (n = 0; n < 3; ++n) {
                if ( n > 0  ) {
                    if ( meld.isSequence() ) {
                        ti = meld.getTile(n);
                    }
                }

                int x = getSlotX(who, dealt+n) + 1;
                int y = getSlotY(who, dealt+n) + 1;

                if (meld.isQuad() && kind != -1) {
                    drawTile(ti, graphics, x, y, false, false, big);
                    if (n == 1) {
                        drawTile(ti, graphics, x, y, false, true, big);
                    }
                } else
                    drawTile(ti, graphics, x, y, false, true, big);
            }
        }
    }

    /**
     * Rows 0 and 2 of actionImages hold the enabled and greyed images of the five claim buttons;
     * rows 1 and 3 hold the three chow images, and the pass image (row 0, index 4) also serves as
     * the chow menu's back button.
     */
    private final void drawActionButtons(Graphics graphics) {
        int idx;

        if (actionMode == 0) {
            idx = 0;
            while (idx < 4) {
                Image img = claimEnabled[idx] ? actionImages[0][idx] : actionImages[2][idx];
                graphics.drawImage(img, actionButtonX + idx * actionButtonWidth, actionButtonY, Graphics.TOP|Graphics.LEFT);
                ++idx;
            }

            graphics.drawImage(actionImages[0][4], actionButtonX + 4 * actionButtonWidth, actionButtonY, Graphics.TOP|Graphics.LEFT);

            // The arrow is centred over the selected button and sits just above the button row.
            graphics.drawImage(arrowImage, actionButtonX + selectedAction * actionButtonWidth + (actionButtonWidth - ((arrowImage).getWidth())) / 2, actionButtonY - (arrowImage).getHeight(), Graphics.TOP|Graphics.LEFT);

        } else {
            idx = 0;
            while(idx < 3) {
                // Chow button idx shows image 2 - idx, so the images run in reverse order of the
                // chow types.
                Image img = chowEnabled[idx] ? actionImages[1][2 - idx] : actionImages[3][2 - idx];

                graphics.drawImage(img, actionButtonXAlt + idx * actionButtonWidth, actionButtonY, Graphics.TOP|Graphics.LEFT);

                ++idx;
            }

            graphics.drawImage(actionImages[0][4],  actionButtonXAlt + 3 * actionButtonWidth, actionButtonY, Graphics.TOP|Graphics.LEFT);

            graphics.drawImage(arrowImage, actionButtonXAlt + selectedAction * actionButtonWidth + (actionButtonWidth - ((arrowImage).getWidth())) / 2, actionButtonY - (arrowImage).getHeight(), Graphics.TOP|Graphics.LEFT);

        }
    }

    final void drawFanToast(Graphics graphics) {
        // The toast is drawn only in positive states while a toast seat is set and updateRoom has
        // ticks left on it.
        if (state <= 0) return;
        if (RoomCanvas.toastSeat < 0) return;
        if (RoomCanvas.tickCount <= 0) return;
        drawSeatInfo(graphics, RoomCanvas.toastSeat);
    }

    /**
     * Counts only unflagged tiles, the same way drawPlayerHands fills its slots, so the returned
     * tile is the one drawn raised. When the cursor position is past every unflagged tile, it
     * returns the last flagged tile, which is the pending tile drawn after them. Example: 13 tiles
     * plus a pending one and the cursor on page 1 slot 7 give position 13; no unflagged tile
     * matches, so the pending tile is returned. An empty hand, or no match with nothing flagged,
     * returns null.
     */
    final Tile getSelectedCard() {
        int dealt;
        int count = 0;
        int spos, lastFlaggedIdx;
        spos = -1;
        lastFlaggedIdx = -1;
        for (dealt = 0; dealt < hand.size(); ++ dealt) {
            Tile handcard = (Tile)hand.elementAt(dealt);
            if( handcard.flagged ) {
                lastFlaggedIdx = dealt;
                continue;
            }

            if (count == handPage * 6 + cursorIndex) {
                spos = dealt;
                break;
            }
            ++count;
        }

        if (spos != -1) {
            return (Tile)hand.elementAt(spos);
        }
        else if (lastFlaggedIdx == -1) {
            return null;
        }

        return (Tile)hand.elementAt(lastFlaggedIdx);
    }

    /**
     * Gives the label shown before "家" for a seat: "本" for this seat; with four players "对" for
     * the other seat of the same parity, "下" for nextSeat(seatIndex) and "上" for the seat whose
     * nextSeat is this one; with two players "对" for the other seat.
     */
    private final String seatLabel(int seat) {
        String lab = "";
        if (seat == RoomCanvas.seatIndex)
            lab = "本";
        else if (playerCount == 4) {
            if((seat%2) == (RoomCanvas.seatIndex%2) && (seat != seatIndex)) {
                lab = "对";
            }
            // These checks run after the parity check and override its label.
            if( nextSeat(seatIndex) == seat)
                lab = "下";
            if (nextSeat(seat) == seatIndex)
                lab = "上";
        }
        else if(seat != RoomCanvas.seatIndex)
            lab = "对";

        return lab;
    }

    /**
     * Clears claim flags, the pending tile and every tile flag, hides the cursor and selects pass,
     * so a new message never inherits buttons from the last one.
     */
    private final void resetRound() {
        awaitingClaim = false;
        for (int idx = 0; idx < claimEnabled.length; ++idx)
            claimEnabled[idx] = false;
        for (int idx = 0; idx < chowEnabled.length; ++idx)
            chowEnabled[idx] = false;

        clearSelections();

        handPage = 100;
        actionMode = 0;
        selectedAction = 4;
        kongKey = "";
    }

    /**
     * melds and ruleEngine must exist before resetTable, because clearTable empties every meld
     * vector and writes ruleEngine.lastClaims.
     */
    public final void update() {
        int x;
        // Melds are indexed by absolute seat, so there is one vector per player, created before
        // resetTable empties them.
        melds = new Vector[playerCount];
        for (x=0; x<melds.length; x++)
            melds[x] = new Vector();
        loadImages();
        ruleEngine = new HandChecker2(this);
        resetTable();
    }

    private final synchronized void loadImages() {

        int idx;
        Image frame;
        // The small sheet is a grid 9 tiles wide and 4 rows high, which sets the small tile size
        // and from it the slot steps.
        Image rawImage = GameCanvas.loadImage(imageDir + "s.png");
        smallTileWidth = rawImage.getWidth() / 9;
        smallTileHeight = rawImage.getHeight() / 4;
        smallColumnStep = smallTileWidth + 2;
        smallRowStep = smallTileHeight + 1;

        idx = 0;
        while(idx < 34) {
            frame = Image.createImage(smallTileWidth, smallTileHeight);
            // Faces are read row by row: idx % 9 is the column and idx / 9 the row, so face 30
            // comes from column 3 of row 3.
            frame.getGraphics().drawImage(rawImage, -1*(idx%9) * smallTileWidth, -1 * (idx/9) * smallTileHeight, Graphics.TOP|Graphics.LEFT);

            smallTileImages[idx] = frame;

            ++idx;
        }

        rawImage = GameCanvas.loadImage(imageDir + "b.png");
        bigTileWidth  = rawImage.getWidth() / 9;
        bigTileHeight = rawImage.getHeight() / 4;

        idx = 0;
        while(idx < 34) {
            frame = Image.createImage(bigTileWidth, bigTileHeight);
            frame.getGraphics().drawImage(rawImage, -1*(idx%9) * bigTileWidth, -1 * (idx/9) * bigTileHeight, Graphics.TOP|Graphics.LEFT);

            tileImages[idx] = frame;

            ++idx;
        }

        // The left half of zf.png becomes the small upright base (34) and the right half the small
        // back (35); the flat slots 36 and 37 reuse the same two images.
        rawImage = GameCanvas.loadImage(imageDir + "zf.png");
        smallTileImages[34] = Image.createImage(rawImage.getWidth() / 2, rawImage.getHeight());
        smallTileImages[34].getGraphics().drawImage(rawImage, 0, 0, Graphics.TOP|Graphics.LEFT);
        smallTileImages[35] = Image.createImage(rawImage.getWidth() / 2, rawImage.getHeight());
        smallTileImages[35].getGraphics().drawImage(rawImage, -1 * (rawImage.getWidth() / 2), 0, Graphics.TOP|Graphics.LEFT);
        smallTileImages[36] = smallTileImages[34];
        smallTileImages[37] = smallTileImages[35];

        // base.png holds four frames side by side, which fill the big set's slots 34..37 in the
        // order drawTile expects: upright base, upright back, flat base, flat back.
        rawImage = GameCanvas.loadImage(imageDir + "base.png");
        baseWidth = rawImage.getWidth() / 4;
        baseHeight = rawImage.getHeight();

        idx = 0;
        while(idx < 4) {
            frame = Image.createImage(baseWidth, baseHeight);
            frame.getGraphics().drawImage(rawImage, -1*(idx%4) * baseWidth, -1 * (idx/4) * baseHeight, Graphics.TOP|Graphics.LEFT);

            tileImages[idx+34] = frame;

            ++idx;
        }

        rawImage = GameCanvas.loadImage(imageDir + "action.png");
        actionButtonWidth = rawImage.getWidth() / 16;
        actionButtonHeight = rawImage.getHeight();

        // With the top at half the free height after two button heights, the button row starts one
        // button height above the screen centre.
        actionButtonY = (GameCanvas.screenHeight - 2*actionButtonHeight)/2;
        actionButtonX = (GameCanvas.screenWidth - 5*actionButtonWidth)/2;
        actionButtonXAlt = (GameCanvas.screenWidth - 4*actionButtonWidth)/2;

        Image[] actionTiles = new Image[16];

        idx = 0;
        while(idx < 16) {

            actionTiles[idx] = Image.createImage(actionButtonWidth, actionButtonHeight);
            actionTiles[idx].getGraphics().drawImage(rawImage, -actionButtonWidth * idx, 0, Graphics.TOP|Graphics.LEFT);

            ++idx;
        }

        // Group boundaries split the 16 frames into groups of 5, 3, 5 and 3: enabled claims,
        // enabled chows, greyed claims and greyed chows.
        int[] cumulative = { 0, 5, 8, 13, 16 };
        int groupIdx, withinGroup;
        int flatIdx = 0;
        for (groupIdx = 0; groupIdx < 4; ++groupIdx) {
            withinGroup = 0;
            while(withinGroup < cumulative[groupIdx+1] - cumulative[groupIdx]) {
                actionImages[groupIdx][withinGroup] = actionTiles[flatIdx];
                ++withinGroup;
                ++flatIdx;
            }
        }

        arrowImage = GameCanvas.loadImage(imageDir + "arrow.png");

        starImage = GameCanvas.loadImage(imageDir + "starx.png");
        starWidth = starImage.getWidth() / 4;
        starHeight = starImage.getHeight();

        // getSlotY(0,0) depends on baseHeight, so this must come after base.png is measured.
        statusY = getSlotY(0,0);

        // The discard grid starts two columns in from the left and stops before the right seat's
        // columns; with a width of 176 and a step of 13 this gives 166 / 13 - 5 = 7 columns.
        discardColumns = (GameCanvas.screenWidth - 10)/smallColumnStep - 5;
        if (discardColumns < 2) discardColumns = 2;
        discardRows=(statusY - 10)/smallColumnStep - 3;
        if (discardRows < 1) discardRows = 1;
    }

    /**
     * tickCount 3 keeps the toast up for three updateRoom ticks in positive states; msgno is how
     * many of the three lines drawSeatInfo draws.
     */
    public final void showToast(int idx, int msgno, String msg1, String msg2, String msg3) {
        RoomCanvas.lineCount = msgno;
        RoomCanvas.line1 = msg1;
        RoomCanvas.line2 = msg2;
        RoomCanvas.line3 = msg3;
        RoomCanvas.toastSeat = idx;
        RoomCanvas.tickCount = 3;

        refresh();
    }

    /**
     * Fills out[0..n-1] with fields separated by ';'. Example: "A;B;" with n 2 finds ';' at 1
     * giving "A", moves p to 2, and finds ';' at 3 giving "B".
     */
    final void splitFields(String in, String[] out, int n) {
        int p = 0;
        int end = 0;

        int idx = 0;
        while(idx < n) {
            if( (end = in.indexOf(';', p)) == -1) {
                out[idx] = new String( in.substring(p) );
            } else {
                out[idx] = new String( in.substring(p,end) );
            }

            p = end + 1;
            ++idx;
        }
    }

    // offers a kong from the hand or onto an exposed meld
    private final void offerKong( Tile offered ) {
        // On this seat's turn the new tile is already in hand, so this tests a self-drawn win
        // before any kong is offered.
        checkClaims( false, offered );

        boolean flagged = false;

        Tile ti;
        // A concealed kong from the hand wins over adding the tile to an exposed meld; kongSource
        // tells sendKongFromHand which one to declare.
        if ((ti = Meld.findKong(hand)) != null) {
            kongKey = ti.getKey();
            kongSource = 0;
            flagged = true;
        }

        if ( ! flagged ) {
            if ((ti = Meld.findAddedKongTile(hand, melds[seatIndex], null, offered)) != null ) {
                kongKey = ti.getKey();
                kongSource = 1;
                flagged = true;
            }
        }

        if ( flagged ) {
            awaitingClaim = true;
            actionMode = 0;
            selectedAction = 1;

            // The loop starts at 1, so a win already enabled by checkClaims stays enabled, while
            // kong is selected and pong and chow are turned off.
            int idx = 1;

            while(idx < claimEnabled.length) {
                claimEnabled[idx] = idx == 1;
                ++idx;
            }
        }
    }

    /**
     * Relative seat who is 0 for this seat (bottom, big tiles), 1 for the next seat (right column,
     * or the top when there are two players), 2 for the top and 3 for the left column. The
     * bottom's first six slots centre on a six-tile row, and later slots start one width in on a
     * nine-wide row: slot 6 lands at baseWidth + (screenWidth - 9 * baseWidth) / 2 - 3.
     */
    private final int getSlotX(int who, int pos) {
        if ((who == 1) && (playerCount == 4)) {
            // Side columns hold five slots in the inner column and put the rest in the outer one.
            if (pos < 5) return GameCanvas.screenWidth - 2 * smallColumnStep - 1;
            else return GameCanvas.screenWidth - smallColumnStep - 1;
        }
        else if ((who == 2) || ((who==1) && (playerCount == 2))) {
            if(pos < 6)
                return smallColumnStep * pos + (GameCanvas.screenWidth - 6 * smallColumnStep)/2;
            else {
                return smallColumnStep * (pos - 6 + 1) + (GameCanvas.screenWidth - 9 * smallColumnStep)/2;
            }

        } else if (who == 3) {
            if(pos < 5)
                return smallColumnStep + 1;

            return 1;
        } else {      
            if (pos < 6)
                return baseWidth*pos + (GameCanvas.screenWidth - 6 * baseWidth)/2 - 3;
            else {
                return baseWidth*(pos-6 + 1) + (GameCanvas.screenWidth - 9 * baseWidth)/2 - 3;
            }
        }
    }

    /**
     * Slot y follows the same split as getSlotX: the bottom's first six slots make the upper row
     * and the rest the lower row, the top seat's first six make its lower row, and side columns
     * step down one small step per slot from row 2, restarting at row 1 for slot 5.
     */
    private final int getSlotY(int who, int pos) {
        if ((who == 2) || ((who==1) && (playerCount == 2))) {
            if (pos < 6) {
                return smallRowStep+1;
            } else {
                return 1;
            }
        } else if (who == 0) {
            if (pos < 6)
                return GameCanvas.screenHeight - 2*baseHeight - 3;
            else
                return GameCanvas.screenHeight - baseHeight - 1;
        } else {
            if (pos < 5) {
                return (2+pos) * smallColumnStep + 1;
            } else {
                return (1+pos-5)*smallColumnStep + 3;
            }
        }
    }

    /**
     * Maps the seat's wind, from getRelativeSeat, to its character: east for 0, south for 1, west
     * for 2 and north for 3, with east as the fallback.
     */
    public final String getWindName() {
        int rel = getRelativeSeat();

        if (rel == 0)
            return "东";
        else if (rel == 1)
            return "南";
        else if (rel == 2)
            return "西";
        else if (rel == 3)
            return "北";

        return "东";
    }

    /**
     * The dealer is 0 and the seat after the dealer is 1, or 2 with two players; with four players
     * the seat opposite the dealer is 2 and the seat before the dealer is 3; anything else falls
     * back to 0.
     */
    public final int getRelativeSeat() {
        if (RoomCanvas.seatIndex == dealerSeat)
            return 0;
        else if (RoomCanvas.seatIndex == nextSeat(dealerSeat))
            return (playerCount == 4)?1:2;
        else if ((RoomCanvas.seatIndex != dealerSeat) && ((seatIndex%2) == (dealerSeat%2)))
            return 2;
        else if (dealerSeat == nextSeat(seatIndex))
            return 3;

        return 0;
    }

    /**
     * Builds one score line per seat: label, "家", score change, then total, separated by
     * full-width spaces.
     */
    public final void reset() {
        int idx = 0;
        while(idx < RoomCanvas.scoreLines.length) {
            RoomCanvas.scoreLines[idx] = seatLabel(idx) + "家　" + RoomCanvas.scoreChanges[idx] + "　" + RoomCanvas.totalScores[idx];
            ++idx;
        }
    }

    // declares the kong chosen in offerKong
    private final void sendKongFromHand( Tile offered ) {
        Vector meldTiles;
        // The timer restarts at 60 and turnSeat goes to -1, so the status line reads "waiting"
        // until the server's 517 reply names the seat.
        RoomCanvas.countdown = 60;	  
        turnSeat = -1;

        resetRound();
        StringBuffer buf = new StringBuffer();
        buf.append(517);

        // For a concealed kong the meld is built here at once, the four matching tiles are removed
        // from hand, and the kong star is shown. onKongFromHand therefore skips building the meld
        // again for this seat.
        if (kongSource == 0) {
            Tile ti = Meld.findKong(hand);
            meldTiles = new Vector();
            int idx = 0;
            while(idx < 4) {
                meldTiles.addElement(ti);
                ++idx;
            }
            Meld meld = new Meld(meldTiles);
            melds[RoomCanvas.seatIndex].addElement(meld);
            meld.kind = 0;

            idx = 0;
            while(idx < 4) {
                hand.removeElement(ti);
                ++idx;
            }

            buf.append("&typeid=0");
            buf.append("&card=");
            buf.append(ti.getKey());
            
            GameCanvas.getSession().send(buf.toString());
            sendPrompt(1, RoomCanvas.seatIndex);
        } else {
            // For an added kong only the request goes out; the meld is grown when the 517 reply
            // reaches onKongFromHand.
            Tile ti = Meld.findAddedKongTile(hand, melds[RoomCanvas.seatIndex], null, offered);
            
            buf.append("&typeid=1");
            buf.append("&card=");
            buf.append(ti.getKey());

            GameCanvas.getSession().send(buf.toString());
        }
    }

    /**
     * Button 1 means declaring the kong chosen in offerKong on this seat's turn, and
     * sendKong otherwise. Button 3 opens the chow menu. moveSelection(-1) from 3 then lands on the
     * highest enabled chow, or wraps back to 3 (back) if none is enabled.
     */
    private final void runSelectedAction(int actionIdx) {
        switch(actionIdx) {
            case 0:
                sendWin();
                break;
            case 1:
                // On this seat's turn kong declares the kong found in the pending tile; on anyone
                // else's turn it claims offeredCard from the discards.
                if (RoomCanvas.turnSeat == RoomCanvas.seatIndex)
                    sendKongFromHand(pendingCard);
                else
                    sendKong();
                break;
            case 2:
                sendPong();
                break;
            case 3:
                actionMode = 1;
                selectedAction = 3;
                moveSelection(-1);

                refresh();
                break;
            case 4:
                sendPass();
                break;
            default:
                break;
        }
    }

    /**
     * Chow buttons 0..2 send that chow type; 3 is back, which returns to the claim menu with pass
     * selected.
     */
    private final void runChowAction(int actionIdx) {
        switch(actionIdx) {
            case 0:
                sendClaim(0);
                break;
            case 1:
                sendClaim(1);
                break;
            case 2:
                sendClaim(2);
                break;
            case 3:
                actionMode = 0;
                selectedAction = 4;
            
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Handles a chow by any seat (message 516): that seat takes the turn and the claimed tile
     * leaves the discard pile. The sequence depends on the chow type; for an offered 5, type 0
     * gives 5-6-7, type 1 gives 4-5-6 and type 2 gives 3-4-5.
     */
    private final void onChow(HttpUtil reply) {
        int idx = Integer.parseInt(reply.getParam("idx"));
        RoomCanvas.turnSeat = idx;

        int chowType = Integer.parseInt(reply.getParam("typeidx"));
        String chowtile = reply.getParam("card");

        GameCanvas.playSound(2);
        Tile ti = new Tile(chowtile);
        discardPile.removeElementAt(discardPile.size()-1);

        resetRound();
        Vector meldTiles = new Vector();
        Tile t2 = null;
        Tile t3 = null;
        switch(chowType) {

            case 0:
                meldTiles.addElement(ti);
                t2 = ti.next();
                t3 = ti.offsetUp(2);
                meldTiles.addElement(t2);
                meldTiles.addElement(t3);
                break;
            case 1:
                t2 = ti.prev();
                t3 = ti.next();
                meldTiles.addElement(t2);
                meldTiles.addElement(ti);
                meldTiles.addElement(t3);
                break;
            case 2:
                t2 = ti.offsetDown(2);
                meldTiles.addElement(t2);
                t3 = ti.prev();
                meldTiles.addElement(t3);
                meldTiles.addElement(ti);
                break;
        }

        Meld meld = new Meld(meldTiles);
        melds[idx].addElement(meld);

        if( idx ==  RoomCanvas.seatIndex ) {
            // t2 and t3 are the two run tiles that came from this seat's hand, so only these two
            // leave it.
            hand.removeElement(t2);
            hand.removeElement(t3);

	        // The older claim code shifts down and -2 records a chow.
	        ruleEngine.lastClaims[0] = ruleEngine.lastClaims[1]; 
            ruleEngine.lastClaims[1] = -2; 

            // After a claim this seat must discard; the last sorted tile becomes the pending tile,
            // so the cursor starts on it.
            setPendingCard((Tile)hand.elementAt(hand.size()-1));

        }

        sendPrompt(3, idx);
	    RoomCanvas.countdown = 60;

        refresh();
    }

    /**
     * Handles another seat's discard (513): the tile joins the pile, a toast names it at the
     * discarder, and each claim this hand can make turns on its button.
     */
    private final void onOpponentDiscard(HttpUtil reply) {
        int who = Integer.parseInt( reply.getParam("idx") );
        String tk = reply.getParam("card");
        GameCanvas.playSound(0);

        offeredCard = new Tile(tk);
        discardPile.addElement(offeredCard);
        resetRound();

        showToast(who, 1, offeredCard.getName(), null, null);

        int idx;
        idx = 0;
        // A chow is only possible from the seat just before this one, and each of the three run
        // shapes is tested on its own.
        while(idx < 3) {
            if( (nextSeat(who) == seatIndex) &&
               Meld.hasChowAt(hand, offeredCard, idx) )  {
                claimEnabled[3] = true;
                chowEnabled[idx] = true;
                selectedAction = 3;
                awaitingClaim = true;
            }
            ++idx;
        }

        // Checked in rising priority, pong then kong then win, so the last match decides which
        // button starts selected.
        if ( Meld.hasPairOf(hand, who, offeredCard) ) {
            claimEnabled[2] = true;
            selectedAction = 2;
            awaitingClaim = true;
        }

        if ( Meld.isTripleInVector(hand, who, offeredCard) ) {
            claimEnabled[1] = true;
            selectedAction = 1;
            awaitingClaim = true;
        }

        checkClaims( false, offeredCard );

        // When no claim is possible the pass goes out at once, so the player is never asked.
        if(!awaitingClaim) 
            sendPass();

        RoomCanvas.countdown = 60;
        refresh();
    }

    /**
     * Handles a draw (514) by any seat: the drawer takes the turn, and only this seat's draw
     * carries the tile in "new", which becomes the pending tile.
     */
    private final void onDrawnCard(HttpUtil reply) {
        wallCount--;

        int idx = Integer.parseInt( reply.getParam("idx") );
        RoomCanvas.turnSeat = idx;

        resetRound();
        if (RoomCanvas.turnSeat == RoomCanvas.seatIndex) {
            String tk = reply.getParam("new");
            Tile ti = new Tile(tk);
            Meld.insertTileSorted(hand, ti);

            setPendingCard(ti);
        }

        RoomCanvas.countdown = 60;
        refresh();
    }

    /**
     * Handles a pong (515): the last discard leaves the pile and a three-tile meld goes to the
     * claimer; for this seat, two copies come out of hand, the claim is recorded as 1, and the
     * last tile becomes the pending tile to discard.
     */
    private final void onPong(HttpUtil reply) {
        int idx = Integer.parseInt( reply.getParam("idx") );
        RoomCanvas.turnSeat = idx;

        String cv = reply.getParam("card");
        GameCanvas.playSound(2);
        Tile ti = new Tile(cv);

        discardPile.removeElementAt(discardPile.size()-1);

        resetRound();
        Vector meldTiles = new Vector();

        int n = 0;
        while(n < 3) {
            meldTiles.addElement(ti);
            ++n;
        }

        Meld meld = new Meld(meldTiles);
        melds[idx].addElement(meld);

        if (idx == seatIndex) {
            n = 0;
            while(n < 2) {
                hand.removeElement(ti);
                ++n;
            }

	        ruleEngine.lastClaims[0] = ruleEngine.lastClaims[1]; 
            ruleEngine.lastClaims[1] = 1; 

            setPendingCard((Tile)hand.elementAt(hand.size()-1));
        }

        sendPrompt(2, idx);
	    RoomCanvas.countdown = 60;

        refresh();
    }

    /**
     * Handles message 520, an offered tile this seat may only win on; checkClaims runs with
     * robbingKong true, and a pass goes out when no win is possible.
     */
    private final void onCardOffered(HttpUtil reply) {
        String tk = reply.getParam("card");
        offeredCard = new Tile(tk);
        discardPile.addElement( offeredCard );

        resetRound();

        checkClaims(true, offeredCard);

        if (!awaitingClaim)
            sendPass();
        refresh();
    }

    /**
     * Red text at the bottom left shows this seat's wind; the turn label uses red on this seat's
     * turn and white otherwise.
     */
    private final void drawStatusLine(Graphics graphics) {
        graphics.setColor(255,0,0);
        graphics.drawString(getWindName(), 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM|Graphics.LEFT);

        drawWindMark(graphics);
        drawPlayerHands(graphics);
        drawDiscards(graphics);
        if(awaitingClaim)
            drawActionButtons(graphics);

        String seat = seatLabel(RoomCanvas.turnSeat);
        String label;
        if (RoomCanvas.turnSeat == seatIndex) {
            graphics.setColor(255,0,0);
            label = "请出牌!";
        } else {

            graphics.setColor(255,255,255);
            // An empty label or a turnSeat of -1, for example after sendKongFromHand or sendWin,
            // shows the "please wait" text.
            if ((RoomCanvas.turnSeat > -1) && (seat != null && seat.length() > 0))
                label = seat + "家出牌....";
            else
                label = "请等待....";
        }

        // A countdown of -1, set after a claim is sent, hides the seconds.
        if (RoomCanvas.countdown > 0)
            label += "(" + String.valueOf(RoomCanvas.countdown) + ")";

        graphics.drawString(label, GameCanvas.screenWidth/2, statusY-3, Graphics.BOTTOM|Graphics.HCENTER);
    }

    /**
     * Walks the other seats in order starting from the seat after this one, with who counting 1,
     * 2, 3 as their screen positions.
     */
    private final void drawOtherHands(Graphics graphics) {
        int who = 1;
        int own = (seatIndex + 1) % playerCount;

        int qty;
        int dealt, idx;

        try {
            while (own != seatIndex) {
                // Hidden tiles are three per missing meld plus one, and one more for the seat
                // whose turn it is; a seat with one meld waiting for its turn shows 9 + 1 = 10
                // backs, then its meld in slots 10 to 12.
                qty = (4 - melds[own].size()) * 3;
                dealt = qty + ((turnSeat == own) ? 2 : 1);

                idx = 0;
                while (idx < dealt) {
                    // Any non-null tile will do here, since show=false draws only the back image;
                    // with an empty hand, elementAt throws and the catch below ends the drawing of
                    // every remaining seat.
                    drawTile((Tile)hand.elementAt(0), graphics, getSlotX(who, idx), getSlotY(who, idx), true, false, false);
                    ++idx;
                }

                idx = 0;
                while(idx < melds[own].size()) {
                    Meld meld = (Meld)melds[own].elementAt(idx);

                    drawMeld(graphics, meld, who, dealt);
                    dealt += 3;

                    ++idx;
                }

                own = (own + 1) % playerCount;
                ++who;
            }
        } catch ( Exception e ) {}
    }

    /**
     * Places the avatar, message box and star for a seat by its position: this seat at bottom
     * centre, the next seat at the right (four players), the opposite seat, or the only other seat
     * with two players, at the top, and the previous seat at the left. Seats whose seatTags entry
     * is negative draw nothing.
     */
    public final void drawSeatInfo(Graphics graphics, int seat) {
        if(seat < 0) return;
        if(seatTags[seat] < 0) return;

        int x = 0, y = 0, msgx = 0, wd =0, msgy = 0, ht = 0, mx = 0, my = 0;

        if (RoomCanvas.lineCount > 0) {
            int maxWidth;
            maxWidth = graphics.getFont().stringWidth(RoomCanvas.line1);
            if( RoomCanvas.line2 != null )
                maxWidth = Math.max(graphics.getFont().stringWidth(RoomCanvas.line2), maxWidth);
            if( RoomCanvas.line3 != null )
                maxWidth = Math.max(graphics.getFont().stringWidth(RoomCanvas.line3), maxWidth);

            // The box is 2 pixels of padding around the widest line on each side and as tall as
            // lineCount lines; with lineCount 0 both stay 0 and the method returns before drawing
            // a box.
            wd = maxWidth + 4;
            ht = graphics.getFont().getHeight() * RoomCanvas.lineCount + 4; 
        }

        if(seat == RoomCanvas.seatIndex) {
            x = (GameCanvas.screenWidth - RoomCanvas.headWidth/4)/2;
            y = GameCanvas.screenHeight - RoomCanvas.headHeight - 2;

            msgx = (GameCanvas.screenWidth - wd)/2;
            msgy = y - ht;

            mx = (GameCanvas.screenWidth - starWidth)/2;
            my = y - starHeight - 2;

        } else if ((playerCount == 4) && (seat == ((seatIndex + 1)%4))) {
            x = GameCanvas.screenWidth - RoomCanvas.headWidth/4;
            y = (GameCanvas.screenHeight - RoomCanvas.headHeight)/2;

            msgx = x - wd - 2;
            msgy = y;
            
            mx = x - RoomCanvas.headWidth/4 - 2;
            my = (GameCanvas.screenHeight - starHeight)/2;

        } else if ((playerCount == 2)||(seat == ((seatIndex + 2)%4))) {
            x = (GameCanvas.screenWidth - RoomCanvas.headWidth/4)/2;
            y = 0;

            msgx = (GameCanvas.screenWidth - wd)/2;
            msgy = y + RoomCanvas.headHeight + 2;

            mx = (GameCanvas.screenWidth - starWidth)/2;
            my = msgy;

        } else if (seat == ((seatIndex -1 + 4)%4)) {
            x = 0;
            y = (GameCanvas.screenHeight - RoomCanvas.headHeight)/2;

            msgx = x + RoomCanvas.headWidth/4 + 2;
            msgy = y ;

            mx = RoomCanvas.headWidth/4 + 2;
            my = (GameCanvas.screenHeight - starHeight)/2;
        }

        drawHighlight(graphics, seat, x, y);

        // The star is only drawn in positive states and while highlightIndex holds a frame; it
        // goes to -1 when the toast expires.
        if( (state > 0) &&( highlightIndex >= 0) ) {
            drawSprite(graphics, starImage, mx, my, 4, 1, highlightIndex, 0);
        }

        if( lineCount <= 0 ) return;

        drawBox(graphics, msgx, msgy, wd, ht);
        graphics.setColor(0);

        int tx = msgx + 2;
        int ty = msgy + 2;

        if( (lineCount > 0) && ( line1 !=null ) ) {

            graphics.drawString(line1, tx, ty, Graphics.TOP|Graphics.LEFT);
            ty += graphics.getFont().getHeight();
        }

        if( (lineCount > 1) && ( line2 !=null ) ){

            graphics.drawString(line2, tx, ty, Graphics.TOP|Graphics.LEFT);
            ty += graphics.getFont().getHeight();
        }

        if( (lineCount > 2) && ( line3 !=null ) ){
            graphics.drawString(line3, tx, ty, Graphics.TOP|Graphics.LEFT);
        }

    }

    private final void sendClaim(int choice) {
        // A countdown of -1 stops updateRoom from passing or discarding until the server's reply
        // sets the timer again.
        RoomCanvas.countdown = -1;
        resetRound();
        refresh();

        StringBuffer buf = new StringBuffer();
        buf.append(516);
        buf.append("&card=");
        buf.append(offeredCard.getKey());
        buf.append("&typeidx=");
        buf.append(choice);
        GameCanvas.getSession().send(buf.toString());
    }

    /**
     * Message 519 carries the winning tiles, each key followed by ';', and each fan id in its own
     * numbered field. Two fans give "&fanidlist0=...&fanidlist1=...".
     */
    private final void sendWin() {
        RoomCanvas.countdown = -1;
        resetRound();

        StringBuffer buf = new StringBuffer();
        buf.append(519);

        buf.append("&cardcount=");
        buf.append(ruleEngine.winningTiles.size());

        int n = 0;
        buf.append("&hucards=");
        while(n < ruleEngine.winningTiles.size()) {
            buf.append(((Tile)ruleEngine.winningTiles.elementAt(n)).getKey());
            buf.append(";");
            ++n;
        }

        buf.append("&fanidcount=");
        buf.append(ruleEngine.fanCount);

        n = 0;
        while(n < ruleEngine.fanCount) {
            buf.append("&fanidlist");
            buf.append(n);
            buf.append("=");
            buf.append(ruleEngine.patternChecker.fanIds[n]);
            ++n;
        }

        // paosite is the seat that discarded the winning tile; -1 marks a self-drawn win on this
        // seat's own turn.
        buf.append("&paosite=");
        if (RoomCanvas.turnSeat == RoomCanvas.seatIndex)
            buf.append("-1");
        else
            buf.append(RoomCanvas.turnSeat);

        GameCanvas.getSession().send(buf.toString());
        RoomCanvas.turnSeat = -1;
        refresh();
    }

    public final void handleNav(int keyCode, int keyAsAction) {

        switch(keyAsAction) {
            case UP:
                if( !awaitingClaim ) {
                    // UP and DOWN switch hand pages only outside a claim; UP wraps from page 0 to
                    // the last page, and both clamp the cursor to the new page's length. With 14
                    // tiles, page 0 and cursor 5, DOWN goes to page 1, whose limit is 8, so the
                    // cursor stays at 5.
                    --handPage;
                    if (handPage < 0) 
                        handPage = getHandPages()-1;
                    if (handPage < 0)
                        handPage = 0;

                    if (cursorIndex > getCursorLimit()-1) 
                        cursorIndex = getCursorLimit()-1;
                    refresh();
                }

                break;
            case LEFT:
                if (awaitingClaim) {
                    moveSelection(-1);
                } else {
                    // LEFT and RIGHT wrap around within the current page.
                    --cursorIndex;
                    if(cursorIndex < 0) 
                        cursorIndex = getCursorLimit()-1;
                }

                refresh();
                break;
            case RIGHT:
                if( awaitingClaim )
                    moveSelection(1);
                else { 
                    ++cursorIndex;
                    if(cursorIndex >= getCursorLimit()) cursorIndex=0;
                }

                refresh();
                break;
            case DOWN:
                if(!awaitingClaim) {
                    ++handPage;
                    if (handPage >= getHandPages())
                        handPage = 0;
                    if (cursorIndex > getCursorLimit()-1) 
                        cursorIndex = getCursorLimit()-1;
                    refresh();
                }

                break;
            case FIRE:
                confirmAction();
                break;
        }
    }


    /**
     * Message 521 loads the score changes and shows the drawn-game screen.
     */
    final void onGameOver(HttpUtil reply) {
        turnSeat = -1;

        MessageHandler.loadScoreChanges(reply);
        GameCanvas.playSound(2);

        state = -104;
        refresh();
    }

    /**
     * Steps the selection in the given direction and wraps, repeating until it lands on an enabled
     * button. Pass (4) or back (3) always stops the loop, so it ends even when nothing else is
     * enabled. Example: only pong enabled, starting on pass with delta 1, gives 0, then 1, then
     * stops at 2.
     */
    private final void moveSelection(int delta) {
        if (actionMode == 0) {
            do {
                selectedAction+=delta;
                if (selectedAction >= 5) selectedAction = 0;
                if (selectedAction < 0) selectedAction = 4;

                if (selectedAction == 4) break;
            } while( ! claimEnabled[selectedAction] ) ;

        } else {
            do {
                selectedAction+=delta;
                if (selectedAction >= 4) selectedAction = 0;
                if (selectedAction < 0) selectedAction = 3;

                if (selectedAction == 3) break;
            } while( ! chowEnabled[selectedAction] ) ;
        }

    }

    /**
     * Sets the star frame and shows an empty toast at the seat, so only the avatar highlight and
     * the star appear.
     */
    private final void sendPrompt(int idx, int current) {
        highlightIndex = idx;
        showToast(current, 0, null,null,null);
        refresh();
    }

    /**
     * Handles a win (519): it loads the winning tiles, fan lines and scores, shows the win star
     * for 1.5 seconds by sleeping on the calling thread, then clears the toast and switches to the
     * win screen.
     */
    private final void onRoundEnd(HttpUtil rp) {
        turnSeat = -1;

        winnerSeat       = Integer.parseInt( rp.getParam("idx") );
        int cardcount    = Integer.parseInt( rp.getParam("cardcount") );
        String huc       = rp.getParam("hucards");
        totalFan         = Integer.parseInt( rp.getParam("totalfan") );
        int fanCount     = Integer.parseInt( rp.getParam("okfancount") );
        String fanstr    = rp.getParam("fanstr");

        MessageHandler.loadScoreChanges(rp);
        GameCanvas.playSound(2);

        String[] tmp = new String[cardcount];
        splitFields(huc, tmp, cardcount);

        huCards.removeAllElements();

        int idx = 0;
        while(idx < cardcount) {
            Tile t = new Tile(tmp[idx]);
            huCards.addElement(t);
            ++idx;
        }

        fanLines = new String[fanCount];
        splitFields(fanstr, fanLines, fanCount);

        sendPrompt(0, winnerSeat);
        try {
            Thread.sleep(1500L);
        } catch(InterruptedException e) {}

        RoomCanvas.toastSeat = -1;
        RoomCanvas.tickCount = 0;
        RoomCanvas.lineCount = 0;
        state = -103;

        refresh();
    }

    /**
     * Handles a kong claimed from a discard (518): the four-tile meld gets kind 1, and for this
     * seat three copies leave the hand, the claim is recorded as 0, and the replacement tile in
     * "new" becomes the pending tile.
     */
    private final void onKong(HttpUtil rp) {
        wallCount--;

        int idx = Integer.parseInt(rp.getParam("idx"));
        RoomCanvas.turnSeat = idx;

        String cv = rp.getParam("card");
        GameCanvas.playSound(2);

        Tile ti = new Tile(cv);
        discardPile.removeElementAt(discardPile.size()-1);

        resetRound();
        Vector meldTiles = new Vector();
        for(int n = 0; n < 4; ++n)
            meldTiles.addElement(ti);

        Meld meld = new Meld(meldTiles);
        melds[idx].addElement(meld);
        meld.kind = 1;

        if (RoomCanvas.seatIndex == idx) {
            for(int n = 0; n < 3; ++n)
                hand.removeElement(ti);

            ruleEngine.lastClaims[0] = ruleEngine.lastClaims[1]; 
            ruleEngine.lastClaims[1] = 0; 

            String tk = rp.getParam("new");
            Tile ti2 = new Tile(tk);
            Meld.insertTileSorted(hand, ti2);
            setPendingCard(ti2);
        }

        sendPrompt(1, idx);
	    RoomCanvas.countdown = 60;

        refresh();
    }

    /**
     * Typeid 0 adds a four-tile kind 0 meld only for other seats. For this seat, sendKongFromHand
     * already built it, which is also why the prompt below is skipped for an own typeid 0. Typeid
     * 1 grows an existing meld to four and sets kind 1. findMeldStartingWith must find that meld,
     * or addTile has nothing to act on.
     */
    private final void onKongFromHand(HttpUtil rp) {
        wallCount--;

        int idx = Integer.parseInt( rp.getParam("idx") );
        RoomCanvas.turnSeat = idx;

        String tk = rp.getParam("card");
        Tile ti = new Tile(tk);
        int typeId = Integer.parseInt( rp.getParam("typeid") );

        GameCanvas.playSound(2);
        resetRound();

        if (typeId == 0) {
            if (RoomCanvas.seatIndex != idx) {
                Vector meldTiles = new Vector();
                for(int n= 0; n < 4; ++n)
                    meldTiles.addElement(ti);

                Meld meld = new Meld(meldTiles);
                melds[idx].addElement(meld);
                meld.kind = 0;
            }
        } else {
            Meld meld = null;

            meld = Meld.findMeldStartingWith(melds[idx], ti);
            meld.addTile(ti);
            meld.kind = 1;

            // the fourth tile comes from the seat's own hand, never from the discards
            if (RoomCanvas.seatIndex == idx) {
                hand.removeElement(ti);
            }
        }

        // Both kong types give this seat a replacement tile, which becomes the pending tile so the
        // seat must discard next.
        if(RoomCanvas.seatIndex ==idx) {

            ruleEngine.lastClaims[0] = ruleEngine.lastClaims[1]; 
            ruleEngine.lastClaims[1] = 0; 

            String tk2 = rp.getParam("new");
            Tile ti2 = new Tile(tk2);
            Meld.insertTileSorted(hand, ti2);
            setPendingCard(ti2);
        }

        if (RoomCanvas.seatIndex != idx || (typeId == 1))
            sendPrompt(1, idx);

	    RoomCanvas.countdown = 60;
        refresh();
    }

    /**
     * When the pile exceeds the grid, only the newest tiles are shown, starting at a whole row.
     * With 7 columns, 3 rows and 25 discards, ofs is 4 and nz is 3, so tiles 7..24 are drawn in
     * three rows.
     */
    private final void drawDiscards(Graphics graphics) {
        int startIdx = 0;

        if ( discardPile.size() > discardRows*discardColumns ) {
            int ofs = discardPile.size() - discardRows*discardColumns;
            int nz = discardColumns - (ofs%discardColumns);

            startIdx = ofs + nz;
        }

        int p = startIdx;
        int x, y;

        while(p < discardPile.size()) {
            // The grid starts two small steps in from the frame's top-left corner, plus 8 pixels.
            x = 8 + (2 + ((p - startIdx)%discardColumns)) * smallColumnStep;
            y = 8 + (2 + ((p-startIdx)/discardColumns)) * smallRowStep;

            Tile ti = (Tile)discardPile.elementAt(p);

            drawTile(ti, graphics, x, y, false, true, false);
            ++p;
        }
    }


    private final void sendPong() {
        RoomCanvas.countdown = -1;
        resetRound();
        refresh();

        StringBuffer buf = new StringBuffer();
        buf.append(515);
        buf.append("&card=");
        buf.append(offeredCard.getKey());
        GameCanvas.getSession().send(buf.toString());
    }

    /**
     * A new deal: the dealer from "zhuang" takes the turn and gets 14 tiles, every other seat gets
     * 13, and all are inserted sorted.
     */
    protected final void showScreen(HttpUtil rp ) {
        clearTable();

        wallCount = 83;

        dealerSeat  = Integer.parseInt( rp.getParam("zhuang") );
        RoomCanvas.turnSeat = dealerSeat;

        stageNo = Integer.parseInt( rp.getParam("curstageno")  );
        String cards = rp.getParam("card");

        int qty        = (RoomCanvas.seatIndex == dealerSeat ) ? 14 : 13;
        String[] tmp   = new String[qty];
        splitFields(cards, tmp, qty);

        hand.removeAllElements();

        for(int p = 0; p < qty; ++p) {
            Tile ti = new Tile(tmp[p]);
            Meld.insertTileSorted(hand, ti);
        }

        // The dealer's last sorted tile becomes the pending tile, so the dealer is also checked
        // for a kong and a win before the first discard.
        if (RoomCanvas.turnSeat == RoomCanvas.seatIndex)
            setPendingCard((Tile)hand.elementAt(hand.size()-1));

        state = 102;
        RoomCanvas.countdown = 60;
        refresh();
    }

    private final void sendKong() {
        RoomCanvas.countdown = -1;
        resetRound();
        refresh();

        StringBuffer buf = new StringBuffer();
        buf.append(518);
        buf.append("&card=");
        buf.append(offeredCard.getKey());
        GameCanvas.getSession().send(buf.toString());
    }

    /**
     * The frame sits inside the side columns, below the top seat's two rows and above this seat's
     * two rows.
     */
    final void drawTableFrame(Graphics graphics) {
        int x, y, wd, ht;
        x = smallColumnStep*2 + 4;
        y = smallRowStep * 2 + 4;

        wd = GameCanvas.screenWidth - 2 * smallColumnStep - 3 - x;
        ht = GameCanvas.screenHeight - 2 * baseHeight - 3 - 5 - y;

        graphics.setColor(255,255,0);
        graphics.drawRoundRect(x, y, wd, ht, 3, 3);
    }

    final void drawTitle(Graphics graphics) {
        int tw = graphics.getFont().stringWidth( super.message ) + 4;
        int th = graphics.getFont().getHeight()+4;
        
        int x = (GameCanvas.screenWidth - tw)/2;
        // The box's bottom edge lines up with the bottom of the action-button row.
        int y = actionButtonY + actionButtonHeight - th;

        drawBox(graphics, x,y,tw,th);

        graphics.setColor(0);
        graphics.drawString(super.message, x + 2, y + 2, Graphics.TOP|Graphics.LEFT);

        // All four seat slots are tried; drawSeatInfo returns early for seats with a negative
        // seatTags entry.
        for (int i=0; i<4; i++)
            drawSeatInfo(graphics, i);
    }

    /**
     * Draws "东" at the screen position of the dealer's seat: top-left when the dealer is opposite,
     * or with two players; right when the dealer is next; left when the dealer is before this
     * seat. Nothing is drawn when this seat is dealer.
     */
    final void drawWindMark(Graphics graphics) {
        int x = 0, y = 0;
        if (dealerSeat == RoomCanvas.seatIndex)
            return;

        if(playerCount == 2 || ((dealerSeat%2) == (seatIndex%2) && dealerSeat != seatIndex)){
            x = 1;
            y = 1;

        } else if (dealerSeat == nextSeat(seatIndex)) {
            x = GameCanvas.screenWidth - 12;
            y = GameCanvas.screenHeight / 2;
        } else if (RoomCanvas.seatIndex == nextSeat(dealerSeat)) {
            x = 12;
            y = GameCanvas.screenHeight/2;
        }

        graphics.setColor(0,0,0);
        graphics.drawString("东", x, y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Suits 0..2 have nine ranks each, at slots 0..26; suit 3 starts at 27 and suit 4 at 31. Suit
     * 1 rank 4 gives 13, and suit 4 rank 2 gives 33. Any other suit returns null.
     */
    public final Image tileImage(Tile ti, boolean big) {
        Image img = null;

        if (ti == null) return null;

        Image[] source = big ? tileImages : smallTileImages;
        if (ti.suit < 3) {
            img = source[ti.suit * 9 + ti.rank];
        } else if (ti.suit == 3) {
            img = source[27 + ti.rank];
        } else if (ti.suit == 4) {
            img = source[31 + ti.rank];
        }

        return img;
    }

    /**
     * Six tiles fit on page 0, and any more go on page 1.
     */
    public final int getHandPages() {
        if ( hand.size() <= 6 )
            return 1;
        else 
            return 2;
    }

    /**
     * Page 1 of two holds the tiles after the first six: with 14 tiles its limit is 8.
     */
    public final int getCursorLimit() {
        int pages = getHandPages();
        if ((pages == 2) && (handPage == 1))
            return hand.size() - 6;
        else if (hand.size() > 6)
            return 6;

        return hand.size();
    }

    public final void resetTable() {
        dealerSeat = -1;
        RoomCanvas.turnSeat = -1;
        clearTable();
    }

    /**
     * Uses melds and ruleEngine, so it can only run after update has created them; lastClaims goes
     * back to -1 to mean no claim yet.
     */
    private final void clearTable() {
        for(int m=0; m<melds.length; m++)
            melds[m].removeAllElements();
        hand.removeAllElements();
        discardPile.removeAllElements();

        for (int i = 0; i < 2; ++i)
            ruleEngine.lastClaims[i] = -1;

	    cursorIndex = 0;
        offeredCard = null;

        resetRound();

        kongSource = 0;
        highlightIndex = -1;
    }

    /**
     * Discards the tile under the cursor, or the pending tile as the fallback from
     * getSelectedCard. The turn moves to the next seat and the pile is updated before sending 513,
     * so the screen shows the discard at once.
     */
    private final void autoDiscard() {

        if(state != 102) return;

        if(RoomCanvas.turnSeat != RoomCanvas.seatIndex) {
            GameCanvas.playSound(1);
            showToast(RoomCanvas.seatIndex, 1, "还没轮到我出牌！", null, null);
            return;
        }

        Tile t = getSelectedCard();

        // With the cursor hidden at page 100, getSelectedCard still returns the pending tile, so a
        // timeout right after a draw discards that tile.
        if ( t == null) {
            GameCanvas.playSound(1);
            showToast(RoomCanvas.seatIndex, 1, "还没有选牌！", null, null);
            return;
        }

        RoomCanvas.countdown = 60;
        RoomCanvas.turnSeat = nextSeat(seatIndex);
        resetRound();

        hand.removeElement(t);

        discardPile.addElement(t);
        refresh();

        StringBuffer buf = new StringBuffer();
        buf.append(513);
        buf.append("&card=");
        buf.append(t.getKey());
        GameCanvas.getSession().send(buf.toString());
        GameCanvas.playSound(0);

    }

    private final void clearSelections() {

        for(int idx = 0; idx < hand.size(); ++idx)
            ((Tile)hand.elementAt(idx)).flagged = false;

        pendingCard = null;
    }

    /**
     * FIRE runs the highlighted menu button while a claim is open, and otherwise discards.
     */
    private final void confirmAction() {
        if( awaitingClaim ){
            if (actionMode == 0)
                runSelectedAction(selectedAction);
            else 
                runChowAction(selectedAction);
        } else 
            autoDiscard();
    }

    /**
     * Messages 513..521 each go to one handler; any other code is ignored.
     */
    public final void display(HttpUtil rp) {
        switch(rp.getLeadingInt()) {
            case 513:
                onOpponentDiscard(rp);
                break;
            case 514:
                onDrawnCard(rp);
                break;
            case 515:
                onPong(rp);
                break;
            case 516:
                onChow(rp);
                break;
            case 517:
                onKongFromHand(rp);
                break;
            case 518:
                onKong(rp);
                break;
            case 519:
                onRoundEnd(rp);
                break;
            case 520:
                onCardOffered(rp);
                break;
            case 521:
                onGameOver(rp);
                break;
        }
    }

    public final void updateRoom() {

        // Toast ticks count down in positive states on every call; when they run out, the star
        // frame is cleared along with the toast.
        if( (state > 0) && (RoomCanvas.toastSeat >= 0) && (RoomCanvas.tickCount > 0) ) {
            RoomCanvas.tickCount--;
            if( RoomCanvas.tickCount <= 0 ) 
                highlightIndex = -1;

        }

        if( ! MainMidlet.display.getCurrent().equals(this) )
            return;

        // nothing to update unless in round
        if(state != 102) return;
        if(RoomCanvas.countdown < 0) return;

        // At zero an open claim is passed and the timer restarts at 10; otherwise autoDiscard
        // plays for this seat.
        if(RoomCanvas.countdown == 0) {
            if ( awaitingClaim ) {
                sendPass();
                RoomCanvas.countdown = 10;
            } else {
                autoDiscard();
            }
        }

        refresh();
    }

    /**
     * Moves the cursor to the last slot of the last page; because the pending tile is drawn last,
     * that slot is the pending tile. With 14 tiles this gives page 1, slot 7.
     */
    private final void resetCursor() {
        handPage = getHandPages()-1;
        if (handPage < 0) handPage = 0;

        cursorIndex = getCursorLimit()-1;
    }

    // raises the hand tiles used by the highlighted claim
    private final void refreshClaimFlags() {

        // Raises the hand tiles the highlighted button would use; on the kong button, the tiles
        // with kongKey on this seat's turn, or every tile equal to the offered one otherwise.
        if (! awaitingClaim)
            return;

        int pairCount = 0;

        for(int idx = 0; idx < hand.size(); ++idx) {
            Tile handcard = (Tile)hand.elementAt(idx);

            handcard.marked = false;
            if (actionMode == 0) {
                if (selectedAction == 1) {

                    if (RoomCanvas.turnSeat == RoomCanvas.seatIndex) {
                        if( handcard.getKey().equals(kongKey) )
                            handcard.marked = true;

                    } else {
                        if( handcard.equals(offeredCard) )
                            handcard.marked = true;
                    }

                } else if (selectedAction == 2) {
                    // A pong uses only two tiles, so only the first two copies of the offered tile
                    // are marked.
                    if (handcard.equals(offeredCard) && (pairCount < 2)) {
                        handcard.marked = true;
                        ++pairCount;
                    }
                }
            } else {

                if (selectedAction == 0) {
                    Tile t2 = offeredCard.next();
                    Tile t3 = offeredCard.offsetUp(2);

                    // indexOf and lastIndexOf mark exactly one copy of each needed rank, even when
                    // the hand holds duplicates.
                    if (idx == hand.indexOf(t2))
                        handcard.marked = true;
                    if (idx == hand.indexOf(t3))
                        handcard.marked = true;

                } else if (selectedAction == 1) {
                    Tile t1 = offeredCard.prev();
                    Tile t2 = offeredCard.next();

                    if(idx == hand.lastIndexOf(t1))
                        handcard.marked = true;

                    if(idx == hand.indexOf(t2))
                        handcard.marked = true;

                } else if (selectedAction == 2) {
                    Tile t1 = offeredCard.prev();
                    Tile t3 = offeredCard.offsetDown(2);

                    if(idx == hand.lastIndexOf(t1))
                        handcard.marked = true;

                    if(idx == hand.lastIndexOf(t3))
                        handcard.marked = true;
                }
            }
        }

    }

    /**
     * Order matters here. clearSelections drops the old pending card and unflags every hand tile
     * before the new one is flagged. The flag makes drawPlayerHands skip the tile and draw it
     * last, two pixels apart, and makes getSelectedCard count it only as a fallback. resetCursor
     * then puts the cursor on the last slot, and offerKong checks whether the new tile
     * allows a kong.
     */
    final void setPendingCard( Tile t ) {
        clearSelections();
        t.flagged = true;
        pendingCard = t;
        resetCursor();

        offerKong(t);
    }

    private final void sendPass() {
        // A pass records claim code 3; on this seat's own turn it only declines a kong or a win
        // and keeps the turn, so message 514 is sent only for someone else's tile.
        resetRound();
        resetCursor();
        refresh();

        ruleEngine.lastClaims[0] = ruleEngine.lastClaims[1]; 
        ruleEngine.lastClaims[1] = 3; 

        if(RoomCanvas.turnSeat == RoomCanvas.seatIndex) return;

        StringBuffer buf = new StringBuffer();
        buf.append(514);
        GameCanvas.getSession().send(buf.toString());
    }

    /**
     * via picks the upright images (34 and 35) over the flat ones (36 and 37); show draws the
     * tile's face over the base, and without it only the back is drawn.
     */
    public final void drawTile(Tile tile, Graphics g, int x, int y, boolean via, boolean show, boolean big) { 
        if(tile == null) return;

        Image[] source = big ? tileImages : smallTileImages;

        if (via) {
            if (show) {
                g.drawImage(source[34], x, y, Graphics.TOP|Graphics.LEFT);
                // The face is placed so its bottom sits one pixel above the base's bottom edge,
                // using face slot 0 for the face height.
                g.drawImage(tileImage(tile, big), x + 1, (y - source[0].getHeight() + source[34].getHeight() - 1) , Graphics.TOP|Graphics.LEFT);
            } else
                g.drawImage(source[35], x, y, Graphics.TOP|Graphics.LEFT);
        } else {
            if(show) {
                g.drawImage(source[36], x, y, Graphics.TOP|Graphics.LEFT);
                g.drawImage(tileImage(tile,big), x + 1, y, Graphics.TOP|Graphics.LEFT);
            } else
                g.drawImage(source[37], x, y, Graphics.TOP|Graphics.LEFT);
        }

    }
}
