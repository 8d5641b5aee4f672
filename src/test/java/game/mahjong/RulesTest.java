/*
 * Builds one MahjongTable through ServerConfig.createCanvas and checks its ruleEngine and the
 * static Meld helpers directly, with no messages or server. Tiles are written as two-digit keys,
 * kind then rank, with ranks 0 to 8 for the kinds that form runs. tiles turns a spaced list of
 * keys into a sorted Vector, and fans reads back the fan ids left by the last isWinningHand call,
 * so each fan check must come right after its own call.
 */
package game.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.Phone;
import app.RoomCanvas;
import app.ServerConfig;

/** The win and claim rules, through HandChecker2 and its HandChecker as MahjongTable joins them. */
public class RulesTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    static MahjongTable table;

    @BeforeClass
    public static void createTable() throws Exception {
        Phone.start(home.getRoot());
        RoomCanvas.instance = ServerConfig.createCanvas();
        RoomCanvas.instance.update();
        // The tests reach the rule engine through this one table, which is shared by every test in
        // the class.
        table = (MahjongTable) RoomCanvas.instance;
    }

    /** Sorted tiles from keys such as "00 01 02". */
    static Vector tiles(String keys) {
        Vector v = new Vector();
        String[] k = keys.split(" ");
        // insertTileSorted places each tile in order, so the keys may be written in any order.
        for (int i = 0; i < k.length; i++) Meld.insertTileSorted(v, new Tile(k[i]));
        return v;
    }

    /**
     * Reads only the first fanCount entries of fanIds, the ones the last isWinningHand call
     * filled; each id is followed by a space.
     */
    static String fans() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < table.ruleEngine.fanCount; i++)
            b.append(table.ruleEngine.patternChecker.fanIds[i]).append(' ');
        return b.toString();
    }

    static boolean wins(String keys, boolean self) {
        // A hand with no exposed melds, so every group must come from the tiles given.
        return table.ruleEngine.isWinningHand(tiles(keys), new Vector(), self, false, null, true);
    }

    @Test
    public void fourGroupsAndAPairWinAndOtherHandsDoNot() {
        // Groups 00-01-02, 13-14-15, 26-27-28 and 30-30-30, and the pair 41 41.
        assertTrue(wins("00 01 02 13 14 15 26 27 28 30 30 30 41 41", false));
        // Swapping one 30 for a 31 leaves 30 30 31, which forms no group, so the hand fails.
        assertFalse(wins("00 01 02 13 14 15 26 27 28 30 30 31 41 41", false));
        // Read after the failing call, so winningTiles is expected to hold all 14 tiles given even
        // when the hand does not win.
        assertEquals(14, table.ruleEngine.winningTiles.size());
        // with no exposed melds the list may be left out
        assertTrue(table.ruleEngine.isWinningHand(tiles("00 01 02 13 14 15 26 27 28 30 30 30 41 41"), null, false, false, null, true));
    }

    @Test
    public void allTerminalsWinsWithoutGroupsAsStageZero() {
        // The 0 and 8 of each of kinds 0 to 2, then 30 to 33 and 40 to 42 with 42 paired: thirteen
        // different tiles and one pair, no groups at all, yet a win.
        assertTrue(wins("00 08 10 18 20 28 30 31 32 33 40 41 42 42", false));
        // Padding with a space lets " 0 " match even when 0 is the first id, since fans ends every
        // id with a space.
        assertTrue(fans(), (" " + fans()).indexOf(" 0 ") >= 0);
    }

    @Test
    public void aSelfDrawnHalfFlushReportsBothPatterns() {
        // A full run 00 to 08 in kind 0 with a triple of 30 and a pair of 40.
        assertTrue(wins("00 01 02 03 04 05 06 07 08 30 30 30 40 40", true));
        String fans = " " + fans();
        assertTrue(fans, fans.indexOf(" 7 ") >= 0 && fans.indexOf(" 23 ") >= 0);
        assertTrue(wins("00 01 02 03 04 05 06 07 08 30 30 30 40 40", false));
        // The same tiles won on a discard report no fan 23, so fan 23 comes only with the
        // self-drawn flag while fan 7 does not depend on it.
        assertFalse(" " + fans(), (" " + fans()).indexOf(" 23 ") >= 0);
    }

    @Test
    public void exposedMeldsCountTowardTheFiveGroups() {
        // The exposed triple of 30 is one of the four groups, so the hand needs only three groups
        // and a pair.
        Vector exposed = new Vector();
        exposed.addElement(new Meld(tiles("30 30 30")));
        assertTrue(table.ruleEngine.isWinningHand(tiles("00 01 02 13 14 15 26 27 28 41 41"), exposed, false, false, null, true));
        // Without 28 the tiles 26 27 make no run, so three groups cannot be found and the hand
        // fails.
        assertFalse(table.ruleEngine.isWinningHand(tiles("00 01 02 13 14 15 26 27 41 41 41"), exposed, false, false, null, true));
    }

    @Test
    public void theBackwardPassSplitsWhatTheForwardPassCannot() {
        // Eight tiles: three 00, one 01, four 02.
        Vector hand = tiles("00 00 00 01 02 02 02 02");
        // Taking 00 00 00 as a triple first leaves 01 02 02 02 02, which cannot be split, so the
        // forward pass gives null.
        assertNull(Meld.decomposeForward(hand));
        // splitIntoMelds finds the pair 00 00, the run 00 01 02 and the triple 02 02 02, which use
        // all eight tiles.
        Vector melds = Meld.splitIntoMelds(hand);
        assertEquals(3, melds.size());
        assertTrue(((Meld) melds.elementAt(0)).isPair());
        assertTrue(((Meld) melds.elementAt(1)).isSequence());
        assertTrue(((Meld) melds.elementAt(2)).isTriplet());
        // The split leaves the Vector it was given unchanged.
        assertEquals(8, hand.size());
    }

    @Test
    public void chowNeedsBothNeighboursOfItsKindInTheSameSuit() {
        // With 10 11 13 14 in the hand, a 12 fits at every position of a run.
        Vector hand = tiles("10 11 13 14 28 30 31");
        // The last argument is the claimed tile's place in the run: 0 needs 13 and 14, 1 needs 11
        // and 13, 2 needs 10 and 11.
        assertTrue(Meld.hasChowAt(hand, new Tile("12"), 0));
        assertTrue(Meld.hasChowAt(hand, new Tile("12"), 1));
        assertTrue(Meld.hasChowAt(hand, new Tile("12"), 2));
        // 15 in the middle needs 14 and 16, and there is no 16.
        assertFalse(Meld.hasChowAt(hand, new Tile("15"), 1));
        // 30 and 31 are both held, so only the kind stops this run.
        assertFalse(Meld.hasChowAt(hand, new Tile("32"), 2)); // winds make no runs
        assertFalse(Meld.hasChowAt(hand, new Tile("08"), 0)); // no rank above 8
    }

    @Test
    public void pongKongAndTheirFinders() {
        // Held: two 05, three 07, four 22 and one 33.
        Vector hand = tiles("05 05 07 07 07 22 22 22 22 33");
        assertTrue(Meld.hasPairOf(hand, 0, new Tile("05")));
        assertFalse(Meld.hasPairOf(hand, 0, new Tile("33")));
        assertTrue(Meld.isTripleInVector(hand, 0, new Tile("07")));
        assertFalse(Meld.isTripleInVector(hand, 0, new Tile("05")));
        // Four 22 do not count as a triple here, so isTripleInVector is expected to mean exactly
        // three.
        assertFalse(Meld.isTripleInVector(hand, 0, new Tile("22")));
        assertEquals("22", Meld.findKong(hand).getKey());
        assertNull(Meld.findKong(tiles("05 05 05 07")));
        Vector melds = new Vector();
        melds.addElement(new Meld(tiles("33 33 33")));
        melds.addElement(new Meld(tiles("11 12 13")));
        // An exposed pong of 33 with a 33 offered gives the tile for an added kong.
        assertEquals("33", Meld.findAddedKongTile(hand, melds, null, new Tile("33")).getKey());
        assertNull(Meld.findAddedKongTile(hand, melds, null, new Tile("05")));
        melds.setElementAt(new Meld(tiles("33 33 33 33")), 0);
        // Once that meld already holds four 33, no added kong is possible.
        assertNull(Meld.findAddedKongTile(hand, melds, null, new Tile("33")));
    }
}
