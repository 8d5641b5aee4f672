package game.mahjong;

import java.util.Vector;

// 手牌检查器2
// 从合法胡牌中寻找所有符合条件的胡型

public final class HandChecker2 {

  HandChecker patternChecker;  	// 手牌胡型检查
  int solutionCount;  			// 符合条件的胡型数量
  MahjongTable decomposer;
  Vector waitingTiles = new Vector();		// 整手牌（含副露）
  int handSize;
  int tileCounts[] = new int[2];
  
  public HandChecker2(MahjongTable decomposer) {
    solutionCount = 0; 
    this.decomposer = decomposer;
    patternChecker = new HandChecker(this); 
  }
  
  //---------------------------------------------
  // 入口 检查是否可以胡牌
  // 手牌,副露,自摸,draw 标志,胡的牌,是否统计胡型
  //---------------------------------------------
  final boolean isWinningHand(
    final Vector hand, final Vector exposed, boolean self,
    boolean draw, Tile winTile,
    boolean retry // 是否统计胡型
  ) {
    
    Vector space[] = null;
    // 手牌检查
    boolean flag = patternChecker.checkWin(hand, exposed);
    if (!flag) {
      // 若不能直接胡牌，检查手牌与副露能否凑成5组
      int eleCount = 
        (exposed == null) ? 0 : exposed.size();
      Vector handGroups[] = Meld.splitBySuit(hand);
      space = new Vector[5];
      for (int k = 0; k < 5; ++k) {
        space[k] = Meld.splitIntoMelds(handGroups[k]);
        if (space[k] == null) return false;
        eleCount += space[k].size();
      }
      if (eleCount != 5) return false;
    }
    if (retry) {
      // 统计所有符合条件的胡型
      findWaitingTiles(hand, exposed, self, draw,
        winTile, flag, space);
    }  
    return true;
  }

  //---------------------------------------------
  // 收集整手牌（含副露）
  //---------------------------------------------
  final void buildWaitingTiles(
    Vector hand, Vector exposed,
    boolean over, Vector handGroups[])
  {
    // 可直接胡牌时 复制手牌
    if (over) {
      waitingTiles = Meld.copyTiles(hand);
      return;
    }
    waitingTiles.removeAllElements();
    for (int i = 0; i < handGroups.length; ++i) {
      // 压入手牌分解出的所有面子中的牌
      if (handGroups[i] != null) {
        for (int j = 0; j < handGroups[i].size(); ++j) {
          Meld v = (Meld)handGroups[i].elementAt(j);
          for (int k = 0; k < v.size(); ++k)
            waitingTiles.addElement(v.getTile(k));
        }
      }
    }
    if (exposed != null) { 
      for (int i = 0; i < exposed.size(); i ++) { 
        Meld v = (Meld)exposed.elementAt(i); 
        for (int j = 0; j < v.size(); ++j) // 压入副露牌
          waitingTiles.addElement(v.getTile(j)); 
      } 
    } 
  } 
  
  //---------------------------------------------
  // 找出所有胡型并收集整手牌
  //---------------------------------------------
  final void findWaitingTiles(
   Vector hand, Vector exposed, 
   boolean self, boolean draw, 
   Tile winTile, boolean win, 
   Vector handGroups[]) 
  {
     
    solutionCount = 0; 
    
    // 按花色分组的面子
    Vector openTriplets[] = new Vector[5]; 
    Vector closedTriplets[] = new Vector[5]; 
    Vector pairs[] = new Vector[5];
    
    Vector suitGroups[] = new Vector[5];
    Vector closedGroups[] = new Vector[5];
    
    Vector openTiles = new Vector(); // 全部牌（已排序）
    Vector closedTiles = new Vector(); // 全部面子
    
    // 副露中与手牌中的刻子数
    int openTripletCount = 0; 
    int closedTripletCount = 0; 
    
    // 副露中的杠数（按副露类别）
    int openQuadCount = 0; 
    int closedQuadCount = 0;
    
    // 副露面子数
    int waitingTileCount = 0; 
    
    // 手牌面子数
    int flowerCount = 0; 
    
    // 初始化分组集合
    for (int i = 0; i < 5; ++i) {
      openTriplets[i] = new Vector();
      closedTriplets[i] = new Vector();
      pairs[i] = new Vector(); 
      suitGroups[i] = new Vector(); 
    }

    // 遍历所有副露面子
    for (int i = 0; exposed != null && i < exposed.size(); ++i) { 

      final Meld v = (Meld)exposed.elementAt(i); 
      if (v == null) break; 

      Tile t = v.getTile(0); 
      final int suit = t.suit; 
      ++waitingTileCount; 

      // 压入面子集合，统计各类数量
      closedTiles.addElement(v); 
      for (int j = 0; j < 3; ++j) {
        final Tile tile = v.getTile(j); 
        Meld.insertTileSorted(openTiles, tile); 
        Meld.insertTileSorted(suitGroups[suit], tile);
      }
      if (v.isQuad()) {
        if (v.kind == 0) ++openQuadCount; 
        else ++closedQuadCount;
      }
      if (v.isTriplet()) { 
        ++openTripletCount; 
        Meld.insertMeldSorted(openTriplets[suit], v); 
      } else { 
        Meld.insertMeldSorted(closedTriplets[suit], v); 
      }
    }
    
    // 压入其余手牌
    for (int i = 0; i < hand.size(); ++i) {
      final Tile tile = (Tile)hand.elementAt(i); 
      Meld.insertTileSorted(openTiles, tile); 
      Meld.insertTileSorted(suitGroups[tile.suit], tile);
    }

    // 若不能直接胡牌 分解手牌
    if (!win) { 
      final Vector[] melds = Meld.splitBySuit(hand); 
      
      for (int i = 0; i < 5; ++i) {
        // 压入各花色分解出的面子
        closedGroups[i] = Meld.splitIntoMelds(melds[i]);
        for (int j = 0; j < closedGroups[i].size(); ++j) { 
          Meld v2 = (Meld)closedGroups[i].elementAt(j); 
          final int suit = i;
          
          closedTiles.addElement(v2);
          ++flowerCount;
          if (v2.isTriplet()) { 
            ++closedTripletCount; 
            Meld.insertMeldSorted(openTriplets[suit], v2);
          } else if (v2.isPair()) { 
            Meld.insertMeldSorted(pairs[suit], v2);
          } else { 
            Meld.insertMeldSorted(closedTriplets[suit], v2);
          }
        }
      }
    }
   
    // 逐一检查每种胡型
    for (int i = 0; i < patternChecker.partials.length; ++i) { 
      patternChecker.melds = openTriplets; 
      patternChecker.partialMelds = closedTriplets; 
      patternChecker.pairs = pairs; 
      patternChecker.suitGroups = suitGroups;
      patternChecker.hand = openTiles; 

      patternChecker.exposedKongs = openTripletCount;
      patternChecker.concealedKongs = closedTripletCount;
      patternChecker.exposedMelds = closedQuadCount;
      patternChecker.triplets = openQuadCount;
      patternChecker.drawCount = waitingTileCount;
      patternChecker.flowers = flowerCount;

      patternChecker.stage = i; 
      patternChecker.selfDrawn = self;
      patternChecker.ready = draw;

      boolean flag = false; 
      try { 
        // 检查当前胡型是否成立
        flag = patternChecker.meetsCondition(); 
      } catch (Exception e) {    
      }
      if (flag) { 
        // 累计符合条件的胡型
        patternChecker.partials[solutionCount] = i; 
        ++solutionCount; 
      }
    }
    // 收集整手牌
    buildWaitingTiles(hand, exposed, win, handGroups); 
  } 

}
