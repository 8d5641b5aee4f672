/*
 * Models one mahjong tile as a suit 0–4 and a rank. Suits 0–2 are numbered with ranks 0–8, suit 3
 * holds the four winds and suit 4 the three dragons. A key string, whose first digit is the suit
 * and the rest the rank, builds a tile, and getKey returns that form. equals, hashCode and
 * compareTo use only suit and rank, so marked and flagged never affect matching or order. offsetUp
 * and offsetDown step within a numbered suit and give null for honors or outside 0–8.
 */
package game.mahjong;

// 麻将牌 
public final class Tile { 
	
	public int suit;		// 花色
	public int rank;		// 点数 		
	public boolean marked;	// 是否已标记
	
	private String key;		// 花色与点数组成的键值
	
	private final static String []CHINESE_NUMERALS = // 数字名称
		{"一", "二", "三", "四", "五", "六", "七", "八", "九"}; 
	
	private Tile(int suit, int rank) { 
		marked = false;
		this.suit = suit; 
		this.rank = rank;
		key = String.valueOf(this.suit) + String.valueOf(this.rank);  
	}
	
	//---------------------------------------------
	// 由键值构造麻将（首位为花色，其余为点数）
	//---------------------------------------------
	public Tile(String tileKey) { 
		marked = false;
		// Only the first character is the suit, so suits must be single digits; a non-numeric key
		// throws NumberFormatException.
		suit = Integer.parseInt(tileKey.substring(0, 1)); 
		rank = Integer.parseInt(tileKey.substring(1));
		// The key is rebuilt rather than copied: "007" gives suit 0, rank 7 and key "07".
		key = String.valueOf(suit) + String.valueOf(rank); 
	} 

	//---------------------------------------------
	// 比较花色，花色相同时比较点数
	//---------------------------------------------
	public final int compareTo(Tile t) { 
		// Suit decides first, then rank: suit 0 rank 8 sorts before suit 1 rank 0.
		return (suit == t.suit) ? rank - t.rank : suit - t.suit;
	} 

	//---------------------------------------------
	// 标记牌
	//---------------------------------------------
	public boolean flagged = false; 

	//---------------------------------------------
	// 比较麻将 
	//---------------------------------------------
	public final boolean equals(Object o) { 
		if (o == null) return false; 
		Tile t = (Tile)o;
		return (suit == t.suit && rank == t.rank);
	}

	//---------------------------------------------
	// 与 equals 一致的哈希值
	//---------------------------------------------
	public final int hashCode() {
		// Ranks stay below 16, so distinct tiles get distinct hashes, e.g. suit 2 rank 5 gives 37.
		return suit * 16 + rank;
	}

	//---------------------------------------------
	// 获取麻将名字，例：一万
	//---------------------------------------------
	public final String getName() { 

		//万、饼、条牌 
		if (suit < 3) 	// 9种数牌
			if (suit == 0) 
				return CHINESE_NUMERALS[rank] + "万"; 
			else if (suit == 1) 
				return CHINESE_NUMERALS[rank] + "饼"; 
			else if (suit == 2) 
				return CHINESE_NUMERALS[rank] + "条"; 
		//字牌 (风牌)
		if (suit == 3) 	// 4种风牌
			if (rank == 0) 
				return "东风"; 
			else if (rank == 1) 
				return "南风"; 
			else if (rank == 2) 
				return "西风"; 
			else if (rank == 3) 
				return "北风";
		//字牌 (龙牌)
		if (suit == 4) 	// 3种龙牌
			if (rank == 0) 
				return "红中"; 
			else if (rank == 1) 
				return "发财"; 
			else if (rank == 2) 
				return "白板";
		// Reached for honor ranks with no name or a suit above 4; a numbered rank outside 0–8
		// throws on the array index instead.
		return "";
	} 

	//---------------------------------------------
	// 同花色，向下偏移
	//---------------------------------------------
	public final Tile offsetDown(int i) { 
		// Honors have no neighbors; e.g. suit 0 rank 3 with offset 2 gives rank 1, while rank 1
		// with offset 2 gives null.
		if (suit > 2) {
			return null;
		}
		// 越界
		if ((rank - i) < 0) {
			return null;
		}
		// Always a new, unmarked tile built through the private constructor.
		return new Tile(suit, rank - i);
	}
	
	//---------------------------------------------
	// 同花色，向下相邻
	//---------------------------------------------
	public final Tile prev() {
		return offsetDown(1); 
	}

	//---------------------------------------------
	// 同花色，向上偏移
	//---------------------------------------------
	public final Tile offsetUp(int i) { 
		// Mirrors offsetDown with 8 as the upper bound: rank 7 with offset 1 gives rank 8, and
		// offset 2 gives null.
		if (suit > 2) {
			return null;
		}
		// 越界
		if ((rank + i) > 8) {
			return null;
		}

		return new Tile(suit, rank + i);
	} 
	
	//---------------------------------------------
	// 同花色，向上相邻
	//---------------------------------------------
	public final Tile next() { 
		return offsetUp(1); 
	}

	//---------------------------------------------
	// 幺九牌（字牌或一、九）
	//---------------------------------------------
	public final boolean isTerminal() { 
		if (isHonor()) {
			return true;
		}
		// Ranks 0 and 8 are the one and nine of a numbered suit; every honor also counts as
		// terminal.
		if ((rank == 0) || (rank == 8)) {
			return true;
		}
		return false;
	} 
	//---------------------------------------------
	// 风牌
	//---------------------------------------------
	public final boolean isWind() { 
		if (suit == 3) {
			return true;
		}
		return false;
	} 
	//---------------------------------------------
	// 龙牌
	//---------------------------------------------
	public final boolean isDragon() { 
		if (suit == 4) {
			return true;
		}
		return false;
	} 

	//---------------------------------------------
	// 字牌
	//---------------------------------------------
	public final boolean isHonor() { 
		
		if (isWind() || isDragon()) { 
			return true;
		}
		return false;
	}
	
	//---------------------------------------------
	// 键值
	//---------------------------------------------
	public final String getKey() { 
		return key; 
	} 
}
