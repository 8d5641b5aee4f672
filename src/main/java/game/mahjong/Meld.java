/*
 * Holds a group of tiles and the static routines that break a hand into such groups.
 * splitIntoMelds first tries decomposeForward, which removes groups starting from the low end, and
 * if that returns null it tries decomposeBackward, which removes them from the high end. Both work
 * on a copy of the hand, take runs, doubled runs or triplets while more than four tiles remain,
 * and accept the leftover only if it is a pair, triplet or run and not four equal tiles. The other
 * statics search vectors of tiles or melds by comparing neighbouring or first and last
 * occurrences, so they expect equal tiles to lie together, as in a sorted hand.
 */
package game.mahjong;

import java.util.Vector;

public final class Meld
{
  /**
   * Starts at -1 and is not read or written by any method here.
   */
  public int kind = -1;
  public Vector tiles;

  public Meld(Vector t)
  {
    tiles = t;
  }

  /**
   * Makes a new vector holding the same tile objects, so removals during decomposition leave the
   * caller's hand untouched.
   */
  static final Vector copyTiles(Vector hand)
  {
    Vector cpy = new Vector();
    for (int i = 0; i < hand.size(); i++)
    {
      cpy.addElement(hand.elementAt(i));
    }
    return cpy;
  }

  /**
   * Returns null only if both directions fail; a null or empty hand gives an empty vector from the
   * forward pass.
   */
  static final Vector splitIntoMelds(Vector hand)
  {
    Vector melds = decomposeForward(hand);
    if (melds != null) return melds;

    melds = decomposeBackward(hand);
    return melds;
  }

  // this routine tries gradually to split the hand into melds, by going from left to right
  static final Vector decomposeForward(Vector hand)
  {
    if (hand == null ||
        hand.size() == 0)
      return new Vector();

    Vector melds = new Vector();
    Vector cpy = copyTiles(hand);

    // Each pass removes at least one tile, because the final branch always removes the first tile,
    // which is in the copy, so the loop ends once four or fewer tiles are left.
    while (cpy.size() > 4)
    {
      Meld meld = null;
      // Both ends are computed on every pass, but the run starting at t is preferred; the end tile
      // is used only when no start tile is found.
      Tile t = findSequenceStart(cpy);
      Tile t1 = findSequenceEnd(cpy);
      if (t != null)
      {
        Vector chow = new Vector();
        for (int i = 0; i < 3; i++)
        {
          // Returns null for the whole decomposition if the chain of next() tiles leaves the suit
          // or a needed tile is not in the copy.
          if (t == null) return null;
          if (!cpy.removeElement(t)) return null;

          chow.addElement(t);
          t = t.next();
        }
        meld = new Meld(chow);
        melds.addElement(meld);
        continue;
      }
      if (t1 != null)
      {
        Vector chow = new Vector();
        for (int i = 0; i < 3; i++)
        {
          if (t1 == null) return null;
          if (!cpy.removeElement(t1)) return null;

          chow.insertElementAt(t1, 0);
          t1 = t1.prev();
        }
        meld = new Meld(chow);
        melds.addElement(meld);
        continue;
      }

      // check for low straight
      if (isLowStraight(cpy))
      {
        Vector chow = new Vector();
        t = (Tile) cpy.firstElement();
        for (int i = 0; i < 3; i++)
        {
          // offsetUp(i) is taken from the first tile each time rather than chained from the
          // previous one, giving the first tile and the two tiles above it.
          t1 = t.offsetUp(i);
          if (t1 == null) return null;
          if (!cpy.removeElement(t1)) return null;

          chow.addElement(t1);
        }
        meld = new Meld(chow);
        melds.addElement(meld);
        continue;
      }

      // check for reverse run
      if (isReverseRun(cpy))
      {
        Vector chow = new Vector();
        t = (Tile) cpy.lastElement();
        for (int i = 0; i < 3; i++)
        {
          t1 = t.offsetDown(i);
          if (t1 == null) return null;
          if (!cpy.removeElement(t1)) return null;

          chow.insertElementAt(t1, 0);
        }
        meld = new Meld(chow);
        melds.addElement(meld);
        continue;
      }

      // When no run applies, up to three copies of the lowest tile are removed as a triplet; the
      // loop stops at the first copy that is not there.
      boolean ok = true;
      Vector pung = new Vector();
      t = (Tile) cpy.firstElement();
      for (int i = 0; i < 3 && ok; i++)
      {
        ok = cpy.removeElement(t);
        if (!ok) break;

        pung.addElement(t);
      }

      meld = new Meld(pung);
      melds.addElement(meld);
    }

    // the remaining tiles must form a complete group other than four equal tiles
    Meld finalpair = new Meld(cpy);
    if (!finalpair.isComplete() ||
        finalpair.isQuad())
      return null;

    melds.addElement(finalpair);
    return melds;
  }

  // this method tries to split the hand into melds by traversing from right to left
  static final Vector decomposeBackward(Vector hand)
  {
    if (hand == null ||
        hand.size() == 0)
      return new Vector();

    Vector melds = new Vector();
    Vector cpy = copyTiles(hand);

    // Mirrors decomposeForward but prefers runs ending at the high end and takes the triplet from
    // the last tile; melds are inserted at index 0 so that the result still reads from low to
    // high.
    while (cpy.size() > 4)
    {
      Meld meld = null;
      Tile t = findSequenceStart(cpy);
      Tile t1 = findSequenceEnd(cpy);
      if (t1 != null)
      {
        Vector chow = new Vector();
        for (int i = 0; i < 3; i++)
        {
          if (t1 == null) return null;
          if (!cpy.removeElement(t1)) return null;

          chow.insertElementAt(t1, 0);
          t1 = t1.prev();
        }
        meld = new Meld(chow);
        melds.insertElementAt(meld, 0);
        continue;
      }
      else if (t != null)
      {
        Vector chow = new Vector();
        for (int i = 0; i < 3; i++)
        {
          if (t == null) return null;
          if (!cpy.removeElement(t)) return null;

          chow.addElement(t);
          t = t.next();
        }
        meld = new Meld(chow);
        melds.insertElementAt(meld, 0);
        continue;
      }

      // check for low straight
      if (isLowStraight(cpy))
      {
        Vector chow = new Vector();
        t = (Tile) cpy.firstElement();
        for (int i = 0; i < 3; i++)
        {
          t1 = t.offsetUp(i);
          if (t1 == null) return null;
          if (!cpy.removeElement(t1)) return null;

          chow.addElement(t1);
        }
        meld = new Meld(chow);
        melds.insertElementAt(meld, 0);
        continue;
      }

      // check for reverse run
      if (isReverseRun(cpy))
      {
        Vector chow = new Vector();
        t = (Tile) cpy.lastElement();
        for (int i = 0; i < 3; i++)
        {
          t1 = t.offsetDown(i);
          if (t1 == null) return null;
          if (!cpy.removeElement(t1)) return null;

          chow.insertElementAt(t1, 0);
        }
        meld = new Meld(chow);
        melds.insertElementAt(meld, 0);
        continue;
      }

      boolean ok = true;
      Vector pung = new Vector();
      t = (Tile) cpy.lastElement();
      for (int i = 0; i < 3 && ok; i++)
      {
        ok = cpy.removeElement(t);
        if (!ok) break;

        pung.addElement(t);
      }

      meld = new Meld(pung);
      melds.insertElementAt(meld, 0);
    }

    // the remaining tiles must form a complete group other than four equal tiles
    Meld finalpair = new Meld(cpy);
    if (!finalpair.isComplete() ||
        finalpair.isQuad())
      return null;

    // Put first so the leftover group keeps its low-to-high position among the melds.
    melds.insertElementAt(finalpair, 0);
    return melds;
  }

  /**
   * Compares each tile's index with its last occurrence, so four equal tiles count as a kong only
   * if they lie next to each other; the first such tile found from the left is returned, or null
   * if there is none.
   */
  static final Tile findKong(Vector hand)
  {
    // returns the first tile whose last occurrence lies three places after it
    for (int i = 0; i < hand.size(); i++)
    {
      Tile t = (Tile) hand.elementAt(i);
      int first = i;
      int last = hand.lastIndexOf(t);
      if (last - first == 3)
        return t;
    }
    return null;
  }

  // returns a hand tile equal to the offered tile and to the first tile of a three-tile triplet
  static final Tile findAddedKongTile(Vector hand, Vector melds, Meld triplet, Tile offered)
  {
    // Returns the first hand tile that equals both offered and the first tile of a three-tile
    // triplet in melds; quads are skipped because their size is 4, and null means no match.
    for (int i = 0; i < hand.size(); i++)
    {
      Tile t = (Tile) hand.elementAt(i);
      for (int j = 0; j < melds.size(); j++)
      {
        Meld m = (Meld) melds.elementAt(j);
        if (!m.isTriplet() ||
            m.size() != 3) continue;
        Tile check = m.getTile(0);
        if (!check.equals(offered) ||
            !check.equals(t))
          continue;
        return t;
      }
    }

    return null;
  }

  /**
   * Gives the text form of each meld's first-tile rank, in meld order, so the string has one entry
   * per meld; null or empty input gives "".
   */
  static final String tilesToString(Vector meld)
  {
    if (meld == null ||
        meld.size() == 0)
    {
      return "";
    }

    StringBuffer sb = new StringBuffer(meld.size());
    for (int i = 0; i < meld.size(); i++)
    {
      Meld m = (Meld) meld.elementAt(i);
      Tile t = m.getTile(0);
      sb.append(t.rank);
    }

    return sb.toString();
  }

  final void addTile(Tile t)
  {
    tiles.addElement(t);
  }

  /**
   * pos gives where tile sits in the run: 0 needs the two tiles above it, 1 needs the tiles on
   * both sides, and 2 needs the two below; any other pos or a missing neighbour at a suit edge
   * returns false.
   */
  static final boolean hasChowAt(Vector hand, Tile tile, int pos)
  {
    Tile h1 = null;
    Tile h2 = null;

    if (pos == 0)
    {
      h1 = tile.next();
      h2 = tile.offsetUp(2);
    }
    if (pos == 1)
    {
      h1 = tile.next();
      h2 = tile.prev();
    }
    if (pos == 2)
    {
      h1 = tile.prev();
      h2 = tile.offsetDown(2);
    }

    if (h1 == null || h2 == null)
    {
      return false;
    }

    if (hand.contains(h1) &&
        hand.contains(h2))
    {
      return true;
    }

    return false;
  }

  /**
   * Counts three copies only when they lie next to each other; an absent tile gives -1 for both
   * indexes, a difference of 0, and therefore false.
   */
  static final boolean isTripleInVector(Vector tiles, int suit, Tile tile)
  {
    int first = tiles.indexOf(tile);
    int last = tiles.lastIndexOf(tile);
    int counter = last - first;
    if (counter == 2)
    {
      return true;
    }

    return false;
  }


  /**
   * Looks for a second copy anywhere after the first, so the copies need not be next to each
   * other.
   */
  static final boolean hasPairOf(Vector tiles, int suit, Tile tile)
  {
    int first = tiles.indexOf(tile);
    if (first < 0) return false;

    int second = tiles.indexOf(tile,first + 1);
    if (second >= 0)
    {
      return true;
    }

    return false;
  }

  final Tile getTile(int i)
  {
    return (Tile) tiles.elementAt(i);
  }

  /**
   * The argument must be null or a Meld, since it is cast without a check; tiles are compared
   * position by position, so the same tiles in another order are not equal.
   */
  public final boolean equals(Object that)
  {
    if (that == null) return false;

    Meld thatMeld = (Meld) that;
    if (thatMeld.size() != this.size()) return false;
    for (int i = 0; i < size(); i++)
    {
      Tile t = (Tile) this.tiles.elementAt(i);
      if (!t.equals(thatMeld.getTile(i)))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Places each tile into one of five groups by its suit value, keeping the hand order within each
   * group; a suit outside 0 to 4 makes the array access throw.
   */
  static final Vector[] splitBySuit(Vector hand)
  {
    Vector[] suitGroups = new Vector[5];
    for (int i = 0; i < 5; i++)
      suitGroups[i] = new Vector();
    for (int i = 0; i < hand.size(); i++)
    {
      Tile t = (Tile) hand.elementAt(i);
      suitGroups[t.suit].addElement(t);
    }

    return suitGroups;
  }

  /**
   * Only triplets or quads are matched; runs and pairs are skipped even if they start with test.
   */
  static final Meld findMeldStartingWith(Vector melds, Tile test)
  {
    for (int i = 0; i < melds.size(); i++)
    {
      Meld m = (Meld) melds.elementAt(i);
      if (!m.isTriplet()) continue;

      Tile check = m.getTile(0);

      if (check.equals(test))
      {
        return m;
      }
    }

    return null;
  }

  /**
   * Looks for the first tile, reading left to right, that is at its first occurrence, has no lower
   * neighbour in the hand and differs from the tile after it; the last tile is never examined
   * because each check needs a following tile.
   */
  static final Tile findSequenceStart(Vector hand)
  {
    if (hand == null) return null;

    for (int i = 0; i < hand.size() - 1; i++)
    {
      Tile t = (Tile) hand.elementAt(i);
      Tile next = (Tile) hand.elementAt(i + 1);
      Tile prev = t.prev();
      if ((prev == null || hand.indexOf(prev) < 0) &&
          !t.equals(next) &&
          hand.indexOf(t) == i)
        return t;
    }

    return null;
  }

  /**
   * Mirror of findSequenceStart: reading right to left, returns a tile at its last occurrence
   * whose higher neighbour is absent and which differs from the tile before it; index 0 is never
   * examined.
   */
  static final Tile findSequenceEnd(Vector hand)
  {
    if (hand == null) return null;

    for (int i = hand.size() - 1; i > 0; i--)
    {
      Tile t = (Tile) hand.elementAt(i);
      Tile prev = (Tile) hand.elementAt(i - 1);
      Tile next = t.next();
      if ((next == null || hand.indexOf(next) < 0) &&
          !t.equals(prev) &&
          hand.lastIndexOf(t) == i)
        return t;
    }

    return null;
  }

  /**
   * Inserts before the first tile that is greater than or equal under compareTo, so ties go ahead
   * of existing equal tiles and a sorted vector stays sorted.
   */
  static final void insertTileSorted(Vector tiles, Tile tile)
  {
    for (int i = 0; i < tiles.size(); i++)
    {
      Tile t = (Tile) tiles.elementAt(i);
      if (tile.compareTo(t) <= 0)
      {
        tiles.insertElementAt(tile, i);
        return;
      }
    }

    tiles.addElement(tile);

  }

  /**
   * Orders melds by their first tile only, with the same tie rule as insertTileSorted.
   */
  static final void insertMeldSorted(Vector melds, Meld meld)
  {
    for (int i = 0; i < melds.size(); i++)
    {
      Meld m = (Meld) melds.elementAt(i);
      Tile t = meld.getTile(0);
      if (t.compareTo(m.getTile(0)) <= 0)
      {
        melds.insertElementAt(meld, i);
        return;
      }
    }

    melds.addElement(meld);
  }

  final boolean isQuad()
  {
    if (size() != 4) return false;
    Tile t1 = (Tile) tiles.elementAt(0);
    Tile t2 = (Tile) tiles.elementAt(1);
    Tile t3 = (Tile) tiles.elementAt(2);
    Tile t4 = (Tile) tiles.elementAt(3);

    if (t1.equals(t2) &&
        t2.equals(t3) &&
        t3.equals(t4))
    {
      return true;
    }
    return false;
  }

  final boolean isTriplet()
  {
    // A quad also counts as a triplet, so callers that need exactly three tiles must check size as
    // well.
    if (isQuad()) return true;
    if (size() != 3) return false;

    // test whether the triple is a pung
    Tile t1 = (Tile) tiles.elementAt(0);
    Tile t2 = (Tile) tiles.elementAt(1);
    Tile t3 = (Tile) tiles.elementAt(2);

    if (t1.equals(t2) &&
        t2.equals(t3))
    {
      return true;
    }

    return false;
  }

  /**
   * True when the hand has more than four tiles and starts with exactly two copies of one tile
   * followed by exactly two copies of the tile above it; for example 2,2,3,3,4,... passes, while
   * 2,2,2,3,3 fails because the last 2 is at index 2.
   */
  static final boolean isLowStraight(Vector hand)
  {
    if (hand == null ||
        hand.size() <= 4)
      return false;

    Tile t = (Tile) hand.firstElement();
    Tile next = t.next();
    if (next == null) return false;

    int first = 0;
    int last = hand.lastIndexOf(t);
    int midFrom = hand.indexOf(next);
    int midTo = hand.lastIndexOf(next);

    if (midFrom < 0) return false;

    if (last - first == 1 &&
        midFrom == 2 &&
        midTo == 3)
    {
      return true;
    }

    return false;
  }

  /**
   * Needs three tiles of one suit with a first tile that is not an honor, each tile being next()
   * of the one before.
   */
  final boolean isSequence()
  {
    if (size() != 3) return false;

    if (!hasSameKind()) return false;

    Tile t = (Tile) tiles.elementAt(0);
    if (t.isHonor()) return false;

    Tile u1 = (Tile) tiles.elementAt(1);
    Tile u2 = (Tile) tiles.elementAt(2);

    if (u1.equals(t.next()) &&
        u2.equals(u1.next()))
    {
      return true;
    }

    return false;
  }

  final boolean isComplete()
  {
    if (!isPair() &&
        !isTriplet() &&
        !isSequence())
    {
      return false;
    }
    return true;
  }

  final boolean isPair()
  {
    if (size() != 2) return false;
    Tile t1 = (Tile) tiles.elementAt(0);
    Tile t2 = (Tile) tiles.elementAt(1);

    return t1.equals(t2);
  }

  /**
   * Mirror of isLowStraight at the top end: the last tile must fill exactly the last two places
   * and the tile below it the two places before, as in ...,5,6,6,7,7.
   */
  static final boolean isReverseRun(Vector hand)
  {
    if (hand == null ||
        hand.size() <= 4)
      return false;

    Tile t = (Tile) hand.lastElement();
    Tile prev = t.prev();
    if (prev == null) return false;

    int last = hand.size() - 1;
    int first = hand.indexOf(t);
    int midFrom = hand.lastIndexOf(prev);
    int midTo = hand.indexOf(prev);

    if (midFrom < 0) return false;

    if (
        last - first == 1 &&
        last - midFrom == 2 &&
        last - midTo == 3
      )
    {
      return true;
    }

    return false;
  }

  /**
   * A null, empty or one-tile vector counts as a single suit.
   */
  static final boolean allSameKind(Vector hand)
  {
    if (hand == null ||
        hand.size() <= 1)
      return true;

    Tile t0 = (Tile) hand.elementAt(0);
    int keepSuit = t0.suit;
    for (int i = 1; i < hand.size(); i++)
    {
      Tile t1 = ((Tile) hand.elementAt(i));
      if (t1.suit != keepSuit) return false;
    }

    return true;
  }

  final boolean hasSameKind()
  {
    return allSameKind(tiles);
  }

  final int size()
  {
    return tiles.size();
  }
}
