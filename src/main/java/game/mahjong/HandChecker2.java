/*
 * Decides whether a mahjong hand wins and, when asked, which scoring patterns it meets.
 * isWinningHand first tries patternChecker.checkWin; if that fails, each of the five suits'
 * concealed tiles must split into melds that, added to the exposed melds, make exactly five
 * groups. findFans then files exposed and concealed melds into per-suit triplet, sequence and pair
 * lists, loads these and their counts into patternChecker, and tests every pattern id. Matching
 * ids are packed at the front of patternChecker.fanIds, with fanCount as their number, and
 * winningTiles is rebuilt from the whole hand.
 */
package game.mahjong;

import java.util.Vector;

// 手牌检查器2
// 从合法胡牌中寻找所有符合条件的胡型

public final class HandChecker2 {

  HandChecker patternChecker;  	// 手牌胡型检查
  int fanCount;  			// 符合条件的胡型数量
  MahjongTable table;
  Vector winningTiles = new Vector();		// 整手牌（含副露）
  int outsideSuitCount;
  int lastClaims[] = new int[2];
  
  public HandChecker2(MahjongTable table) {
    fanCount = 0; 
    this.table = table;
    patternChecker = new HandChecker(this); 
  }
  
  //---------------------------------------------
  // 入口 检查是否可以胡牌
  // 手牌,副露,自摸,抢杠标志,胡的牌,是否统计胡型
  //---------------------------------------------
  final boolean isWinningHand(
    final Vector hand, final Vector exposed, boolean self,
    boolean robbingKong, Tile winTile,
    boolean countFans // 是否统计胡型
  ) {
    
    // Stays null when checkWin succeeds; collectWinningTiles reads it only when that result was
    // false.
    Vector suitMelds[] = null;
    // 手牌检查
    boolean flag = patternChecker.checkWin(hand, exposed);
    if (!flag) {
      // 若不能直接胡牌，检查手牌与副露能否凑成5组
      int meldCount = 
        (exposed == null) ? 0 : exposed.size();
      Vector suitTiles[] = Meld.splitBySuit(hand);
      suitMelds = new Vector[5];
      for (int k = 0; k < 5; ++k) {
        suitMelds[k] = Meld.splitIntoMelds(suitTiles[k]);
        // A suit whose tiles cannot be split rejects the hand at once.
        if (suitMelds[k] == null) return false;
        meldCount += suitMelds[k].size();
      }
      if (meldCount != 5) return false;
    }
    if (countFans) {
      // 统计所有符合条件的胡型
      findFans(hand, exposed, self, robbingKong,
        winTile, flag, suitMelds);
    }  
    return true;
  }

  //---------------------------------------------
  // 收集整手牌（含副露）
  //---------------------------------------------
  final void collectWinningTiles(
    Vector hand, Vector exposed,
    boolean over, Vector suitMelds[])
  {
    // 可直接胡牌时 复制手牌
    if (over) {
      // Exposed melds are not added on this branch.
      winningTiles = Meld.copyTiles(hand);
      return;
    }
    // The same Vector is reused: it is cleared, filled meld by meld from suitMelds, then from the
    // exposed melds, so tiles are grouped by meld rather than sorted.
    winningTiles.removeAllElements();
    for (int i = 0; i < suitMelds.length; ++i) {
      // 压入手牌分解出的所有面子中的牌
      if (suitMelds[i] != null) {
        for (int j = 0; j < suitMelds[i].size(); ++j) {
          Meld v = (Meld)suitMelds[i].elementAt(j);
          for (int k = 0; k < v.size(); ++k)
            winningTiles.addElement(v.getTile(k));
        }
      }
    }
    if (exposed != null) { 
      for (int i = 0; i < exposed.size(); i ++) { 
        Meld v = (Meld)exposed.elementAt(i); 
        for (int j = 0; j < v.size(); ++j) // 压入副露牌
          winningTiles.addElement(v.getTile(j)); 
      } 
    } 
  } 
  
  //---------------------------------------------
  // 找出所有胡型并收集整手牌
  //---------------------------------------------
  final void findFans(
   Vector hand, Vector exposed, 
   boolean self, boolean robbingKong, 
   Tile winTile, boolean win, 
   Vector suitMelds[]) 
  {
     
    fanCount = 0; 
    
    // 按花色分组的面子
    Vector triplets[] = new Vector[5]; 
    Vector sequences[] = new Vector[5]; 
    Vector pairs[] = new Vector[5];
    
    Vector suitGroups[] = new Vector[5];
    Vector handMelds[] = new Vector[5];
    
    Vector allTiles = new Vector(); // 全部牌（已排序）
    Vector allMelds = new Vector(); // 全部面子
    
    // 副露中与手牌中的刻子数
    int exposedTripletCount = 0; 
    int concealedTripletCount = 0; 
    
    // 副露中的杠数（按副露类别）
    int concealedKongCount = 0; 
    int exposedKongCount = 0;
    
    // 副露面子数
    int exposedMeldCount = 0; 
    
    // 手牌面子数
    int handMeldCount = 0; 
    
    // 初始化分组集合
    for (int i = 0; i < 5; ++i) {
      triplets[i] = new Vector();
      sequences[i] = new Vector();
      pairs[i] = new Vector(); 
      suitGroups[i] = new Vector(); 
    }

    // 遍历所有副露面子
    for (int i = 0; exposed != null && i < exposed.size(); ++i) { 

      // A null entry ends the scan, so later exposed melds are ignored.
      final Meld v = (Meld)exposed.elementAt(i); 
      if (v == null) break; 

      // The whole meld is filed under the suit of its first tile.
      Tile t = v.getTile(0); 
      final int suit = t.suit; 
      ++exposedMeldCount; 

      // 压入面子集合，统计各类数量
      allMelds.addElement(v); 
      // Only the first three tiles enter allTiles and suitGroups, so a kong adds three tiles there
      // while still being counted as a quad below.
      for (int j = 0; j < 3; ++j) {
        final Tile tile = v.getTile(j); 
        Meld.insertTileSorted(allTiles, tile); 
        Meld.insertTileSorted(suitGroups[suit], tile);
      }
      if (v.isQuad()) {
        // Kind 0 counts as a concealed kong and any other kind as an exposed one.
        if (v.kind == 0) ++concealedKongCount; 
        else ++exposedKongCount;
      }
      // Exposed melds are filed only as triplets or sequences; they never enter pairs.
      if (v.isTriplet()) { 
        ++exposedTripletCount; 
        Meld.insertMeldSorted(triplets[suit], v); 
      } else { 
        Meld.insertMeldSorted(sequences[suit], v); 
      }
    }
    
    // 压入其余手牌
    for (int i = 0; i < hand.size(); ++i) {
      final Tile tile = (Tile)hand.elementAt(i); 
      Meld.insertTileSorted(allTiles, tile); 
      Meld.insertTileSorted(suitGroups[tile.suit], tile);
    }

    // 若不能直接胡牌 分解手牌
    if (!win) { 
      final Vector[] suitTiles = Meld.splitBySuit(hand); 
      
      for (int i = 0; i < 5; ++i) {
        // 压入各花色分解出的面子
        handMelds[i] = Meld.splitIntoMelds(suitTiles[i]);
        for (int j = 0; j < handMelds[i].size(); ++j) { 
          Meld v2 = (Meld)handMelds[i].elementAt(j); 
          final int suit = i;
          
          allMelds.addElement(v2);
          ++handMeldCount;
          if (v2.isTriplet()) { 
            ++concealedTripletCount; 
            Meld.insertMeldSorted(triplets[suit], v2);
          } else if (v2.isPair()) { 
            Meld.insertMeldSorted(pairs[suit], v2);
          } else { 
            Meld.insertMeldSorted(sequences[suit], v2);
          }
        }
      }
    }
   
    // 逐一检查每种胡型
    for (int i = 0; i < patternChecker.fanIds.length; ++i) { 
      patternChecker.triplets = triplets; 
      patternChecker.sequences = sequences; 
      patternChecker.pairs = pairs; 
      patternChecker.suitGroups = suitGroups;
      patternChecker.hand = allTiles; 

      patternChecker.exposedTriplets = exposedTripletCount;
      patternChecker.concealedTriplets = concealedTripletCount;
      patternChecker.exposedKongs = exposedKongCount;
      patternChecker.concealedKongs = concealedKongCount;
      patternChecker.exposedMelds = exposedMeldCount;
      patternChecker.handMelds = handMeldCount;

      patternChecker.fanId = i; 
      patternChecker.selfDrawn = self;
      patternChecker.robbingKong = robbingKong;

      boolean flag = false; 
      // A check that throws counts as not met, so the remaining patterns are still tested.
      try { 
        // 检查当前胡型是否成立
        flag = patternChecker.meetsCondition(); 
      } catch (Exception e) {    
      }
      if (flag) { 
        // 累计符合条件的胡型
        patternChecker.fanIds[fanCount] = i; 
        ++fanCount; 
      }
    }
    // 收集整手牌
    collectWinningTiles(hand, exposed, win, suitMelds); 
  } 

}
