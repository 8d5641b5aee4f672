/*
 * Tests a mahjong hand, already split into groups, against one numbered winning condition at a
 * time. Before meetsCondition is called, the caller fills the fields it reads: the hand, the
 * per-suit pair, sequence, triplet and suit vectors, the meld and kong counters, fanId, and the
 * self-drawn and robbing-kong flags. meetsCondition then chooses one test by fanId, using the
 * helper predicates here and table state read through winChecker. winChecker.outsideSuitCount is
 * shared state that meetsCondition clears before each test and isOutsideHand adds to. checkWin
 * looks only at the thirteen-orphans shape.
 */
package game.mahjong;

import java.util.Vector;

public final class HandChecker
{
  HandChecker2 winChecker;
  boolean selfDrawn;
  boolean robbingKong;
  /**
   * Has 27 entries, the same as the number of fanId cases (0 to 26) handled in meetsCondition.
   */
  int[] fanIds = new int[27];
  Vector hand;
  /**
   * These arrays are indexed by suit 0 to 4; the entries of pairs and triplets are cast to Meld
   * when read, so they must hold Meld objects.
   */
  Vector pairs[];
  Vector sequences[];
  Vector triplets[];
  Vector suitGroups[];
  int exposedMelds;
  int exposedKongs;
  int concealedKongs;
  int concealedTriplets;
  int exposedTriplets;
  int handMelds;
  int fanId;

  public HandChecker(HandChecker2 winChecker)
  {
    this.winChecker = winChecker;
  }

  /**
   * The exposed vector and all stored fields are ignored, so the result depends only on whether
   * hand has the 14-tile shape that isThirteenOrphans accepts.
   */
  final boolean checkWin(Vector hand, Vector exposed)
  {
    return isThirteenOrphans(hand);
  }

  final boolean isHalfFlush()
  {
    // the hand must hold tiles of suit 3 or 4
    if (suitGroups[3].size() + suitGroups[4].size() == 0)
      return false;

    // Counts how many of suits 0 to 2 have any tiles; for example, tiles only in suits 1 and 3
    // give n = 1 and pass, while suits 0, 1 and 4 give n = 2 and fail.
    int n = 0;
    for (int i = 0; i < 3; i++)
    {
      if (suitGroups[i].size() == 0) continue;
      n++;
    }

    // exactly one of the suits 0 to 2 may be present
    if (n == 1)
      return true;

    return false;
  }

  /**
   * All 4 triplets and the single pair must come from suits 0 to 2. Only the first tile of each group
   * is tested, so a run whose first tile is a terminal passes.
   */
  final boolean isAllTerminalTriplets()
  {
    if (triplets[0].size() + triplets[1].size() + triplets[2].size() != 4)
      return false;
    if (pairs[0].size() + pairs[1].size() + pairs[2].size() != 1)
      return false;

    for (int i = 0; i < 3; i++)
    {
      // the first tile of every meld and pair must be a terminal

      for (int m = 0; m < triplets[i].size(); m++)
      {
        Meld meld = (Meld) triplets[i].elementAt(m);
        Tile t = meld.getTile(0);
        if (!t.isTerminal()) return false;
      }

      for (int p = 0; p < pairs[i].size(); p++)
      {
        Meld pair = (Meld) pairs[i].elementAt(p);
        Tile t = pair.getTile(0);
        if (!t.isTerminal()) return false;
      }
    }

    return true;
  }

  /**
   * Uses winChecker.outsideSuitCount as a running count, so it depends on meetsCondition clearing it
   * first. Any triplet in suit 3 or 4 is enough on its own.
   */
  final boolean isOutsideHand()
  {
    if (triplets[3].size() + triplets[4].size() > 0)
      return true;

    // For each suit 0 to 2 that has triplets, builds a string of the first-tile ranks of those
    // triplets and looks for the digit 0 or 8; for example, triplets starting at ranks 0 and 4
    // give "04", which adds one to the count.
    for (int i = 0; i < 3; i++)
    {
      // count the suits whose triplets have a rank 0 or 8
      Vector group = triplets[i];
      if (group.size() < 1) continue;

      String ranks = Meld.tilesToString(group);
      if (ranks.indexOf("0") >= 0 ||
          ranks.indexOf("8") >= 0)
      {
        winChecker.outsideSuitCount++;
      }
    }

    if (winChecker.outsideSuitCount > 0) return true;

    return false;

  }

  /**
   * Only neighbouring tiles are compared, so equal tiles must lie next to each other, as in a
   * sorted hand; null or fewer than two tiles gives 0.
   */
  final int countPairs(Vector hand)
  {
    if (hand == null ||
        hand.size() <= 1)
      return 0;

    int n = 0;
    for (int i = 0; i < hand.size() - 1; i++)
    {
      if (((Tile) hand.elementAt(i)).equals(hand.elementAt(i + 1)))
      {
        n++;
        // Skips the matched partner so that no tile is counted twice; three equal tiles in a row
        // count as one pair and four count as two.
        i++;
      }
    }
    return n;
  }

  final int countTriplets(Vector hand)
  {
    if (hand == null ||
        hand.size() <= 2)
      return 0;

    int n = 0;
    // Stops two places before the end so that i + 2 is always a valid index.
    for (int i = 0; i < hand.size() - 2; i++)
    {
      Tile t1 = (Tile) hand.elementAt(i);
      Tile t2 = (Tile) hand.elementAt(i + 1);
      Tile t3 = (Tile) hand.elementAt(i + 2);
      if (t1.equals(t2) &&
          t2.equals(t3))
      {
        n++;
        // Jumps past the matched tiles, so four equal tiles in a row count as one triplet, not
        // two.
        i += 2;
      }
    }
    return n;
  }

  /**
   * The neighbour-based pair and triplet counts mean equal tiles must sit together; the hand
   * passes only with 14 tiles, no three equal neighbours, exactly one neighbouring pair and every
   * tile a terminal.
   */
  final boolean isThirteenOrphans(Vector hand)
  {
    if (hand == null ||
        hand.size() != 14)
      return false;

    // no three equal tiles in a row
    if (countTriplets(hand) > 0) return false;

    // must contain exactly one pair
    if (countPairs(hand) != 1) return false;

    // all tiles must be terminals
    for (int i = 0; i < hand.size(); i++)
    {
      Tile t = (Tile) hand.elementAt(i);
      if (!t.isTerminal()) return false;
    }

    return true;
  }

  final boolean meetsCondition()
  {
    Tile t = null;

    // Cleared here because isOutsideHand only increments this counter, so a value left over from
    // an earlier call would make case 21 pass wrongly.
    winChecker.outsideSuitCount = 0;

    // Cases that test a count and fail fall through to the shared false at the end; a fanId
    // outside 0 to 26 matches no case and also returns false.
    switch (fanId)
    {
      case 0:
        // Case 0 adds the condition that no melds are exposed on top of the shape test.
        if (exposedMelds == 0 &&
            isThirteenOrphans(hand))
          return true;
        break;
      case 1:
        if (triplets[3].size() == 4)
          return true;
        break;
      case 2:
        if (exposedKongs + concealedKongs == 4)
          return true;
        break;
      case 3:
        return isAllTerminalTriplets();
      case 4:
        // Case 4 fails at the first tile that is not an honor; an empty hand passes.
        for (int i = 0; i < hand.size(); i++)
        {
          t = (Tile) hand.elementAt(i);
          if (!t.isHonor()) return false;
        }
        return true;
      case 5:
        // one suit
        return Meld.allSameKind(hand);
      case 6:
        if (triplets[4].size() == 3)
          return true;
        break;
      case 7:
        // half flush
        return isHalfFlush();
      case 8:
        if (triplets[3].size() == 3 &&
            pairs[3].size() == 1)
          return true;
        break;
      case 9:
        if (triplets[4].size() == 2 &&
            pairs[4].size() == 1)
          return true;
        break;
      case 10:
        if (exposedTriplets + concealedTriplets == 4)
          return true;
        break;
      case 11:
        // Cases 11 and 12 both need an empty wall and differ only in whether the winning tile was
        // self-drawn.
        if (winChecker.table.wallCount == 0 &&
            !selfDrawn)
          return true;
        break;
      case 12:
        if (winChecker.table.wallCount == 0 &&
            selfDrawn)
          return true;
        break;
      case 13:
        if (winChecker.lastClaims[1] == 0 &&
            selfDrawn)
          return true;
        break;
      case 14:
        if (robbingKong &&
            !selfDrawn)
          return true;
        break;
      case 15:
        // The direction is derived from the stage number; for example stageNo 9 gives 9 / 4 = 2,
        // then 2 % 4 = 2, so a suit-3 triplet whose first-tile rank string contains "2" passes.
        int direction = winChecker.table.stageNo / 4 % 4;
        if (triplets[3].size() < 1) return false;
        String fr = Meld.tilesToString(triplets[3]);
        if (fr.indexOf(String.valueOf(direction)) >= 0)
          return true;
        break;
      case 16:
        int seat = winChecker.table.getRelativeSeat();
        if (triplets[3].size() < 1) return false;
        String fr2 = Meld.tilesToString(triplets[3]);
        if (fr2.indexOf(String.valueOf(seat)) >= 0)
          return true;
        break;
      case 17:
        // Returns false when no hand melds are recorded, before the concealed and self-drawn test.
        if (handMelds == 0)
        {
          return false;
        }

        if (exposedMelds == 0 &&
            selfDrawn == true)
          return true;
        break;
      case 18:
        // Needs exactly four sequences across suits 0 to 2 plus exactly one pair from the same
        // suits; sequences in suits 3 and 4 are not counted.
        if (sequences[0].size() + sequences[1].size() + sequences[2].size() != 4)
          return false;
        if (pairs[0].size() + pairs[1].size() + pairs[2].size() == 1)
          return true;
        break;
      case 19:
        if (concealedKongs + exposedKongs == 3)
          return true;
        break;
      case 20:
        if (concealedKongs == 1)
          return true;
        break;
      case 21:
        // outside hand
        return isOutsideHand();
      case 22:
        if (exposedKongs == 1)
          return true;
        break;
      case 23:
        // completed by self-draw
        return selfDrawn;
      case 24:
        if (triplets[4].size() >= 1)
        {
          return true;
        }
        break;
      case 25:
        if (exposedKongs == 2)
          return true;
        break;
      case 26:
        if (concealedKongs == 2)
          return true;
        break;
    }

    return false;
  }
}
