/*
 * Builds a player character's combat stats from a base value for its kind and level plus the
 * bonuses of its equipped items, with an extra set bonus when every slot holds items of one
 * equipment type. The constructor and setLevel both recompute every stat through the static
 * compute methods. gainExp drives levelling by calling setLevel, then fullRestore to refill the
 * current values. In itemIds a negative id marks an empty slot, and originalIds is a copy
 * refreshed whenever the level is set.
 */
package unnamed;

/**
 * 玩家角色单位
 */
public final class PlayerUnit extends UnitBase {

	public int exp;
	public int expToNext;
	public boolean uniformKind = false;
	/**
	 * itemIds is the caller's own array, while originalIds is a separate copy; both stay null when
	 * the unit is built without items.
	 */
	public short[] itemIds, originalIds;

	public PlayerUnit(byte playerId, short level, short[] initialItems) {
		super(playerId, level);
		// From here a level below 1 counts as 1 for the experience threshold and every stat.
		if (level < 1)
			level = 1;
		this.expToNext = AudioManager.getExpToNext(playerId, level);
		if (initialItems != null) {
			itemIds = initialItems;
			originalIds = new short[itemIds.length];
			System.arraycopy(itemIds, 0, originalIds, 0, itemIds.length);
			uniformKind = isUniformKind(itemIds);
		}
		// Attack, defense, hp and mp start at their maximums; speed, hit, evade and crit have no
		// separate maximum.
		attack = maxAttack = computeAttack(unitId, level, itemIds, uniformKind);
		defense = maxDefense = computeDefense(unitId, level, itemIds, uniformKind);
		speed = computeSpeed(unitId, level, itemIds, uniformKind);
		hit = computeHit(unitId, level, itemIds, uniformKind);
		evade = computeEvade(unitId, level, itemIds, uniformKind);
		crit = computeCrit(unitId, level, itemIds, uniformKind);
		hp = maxHp = computeMaxHp(unitId, level, itemIds, uniformKind);
		mp = maxMp = computeMaxMp(unitId, level, itemIds, uniformKind);
		Logger.println(" Eplayer created ID=" + playerId);
	}

	/**
	 * 设置角色等级
	 */
	public final void setLevel(int newLevel) {
		// Levels below 1 become 1. Current attack and defense take the new values; hp and mp are
		// only lowered to the new maximum.
		level = (short) (newLevel > 0 ? newLevel : 1);
		expToNext = AudioManager.getExpToNext(unitId, level);
		if (itemIds != null) {
			// Refreshing the copy and redoing the set check makes equipment changed since the last
			// call count in the new stats.
			System.arraycopy(itemIds, 0, originalIds, 0, itemIds.length);
			uniformKind = isUniformKind(itemIds);
		}
		attack = this.maxAttack = computeAttack(unitId, level, itemIds, uniformKind);
		defense = this.maxDefense = computeDefense(unitId, level, itemIds, uniformKind);
		this.speed = computeSpeed(unitId, level, itemIds, uniformKind);
		this.hit = computeHit(unitId, level, itemIds, uniformKind);
		this.evade = computeEvade(unitId, level, itemIds, uniformKind);
		this.crit = computeCrit(unitId, level, itemIds, uniformKind);
		this.maxHp = computeMaxHp(unitId, level, itemIds, uniformKind);
		if (hp > maxHp)
			hp = maxHp;
		this.maxMp = computeMaxMp(unitId, level, itemIds, uniformKind);
		if (mp > maxMp)
			mp = maxMp;
		System.gc();
	}

	/**
	 * 角色完全恢复
	 */
	public final void fullRestore() {
		// Only stats that have a maximum are refilled, and alive is set so a fallen unit comes
		// back.
		attack = maxAttack;
		defense = maxDefense;
		hp = maxHp;
		mp = maxMp;
		alive = true;
	}

	public static boolean isUniformKind(short[] itemSetup) {
		// weaponType takes the first slot's equipment type. An empty slot or a slot of another
		// type makes the result false, and an empty array gives true. Example: ids {12, 15} both
		// of type 2 give true; {12, -1} gives false.
		byte weaponType = -1;
		for (byte i = 0; i < itemSetup.length; ++i) {
			if (itemSetup[i] < 0)
				return false;
			if (weaponType < 0)
				weaponType = EquipmentTable.getType(itemSetup[i]);
			else if (weaponType != EquipmentTable.getType(itemSetup[i]))
				return false;
		}
		return true;
	}

	/**
	 * 获取角色攻击值
	 */
	public static int computeAttack(byte kind, short level,
			short[] items, boolean uniformKind) {
		// Each slot with an id above -1 adds the item's attack, plus its set attack under
		// uniformKind, on top of the level base. Example: a base of 30 with two items of attack 5
		// and set attack 2 gives 30 + 2 × (5 + 2) = 44, or 40 without the set.
		int bonus = 0;
		if (items != null)
			for (byte i = 0; i < items.length; ++i) {
				if (items[i] > -1) {
					if (uniformKind)
						bonus += EquipmentTable.getSetAttack(items[i]);
					bonus += EquipmentTable.getAttack(items[i]);
				}
			}
		return AudioManager.getBaseAttack(kind, level) + bonus;
	}

	/**
	 * 获取角色防御值
	 */
	public static int computeDefense(byte kind, short level,
			short[] items, boolean uniformKind) {
		// Same scheme as computeAttack, using the defense columns.
		int bonus = 0;
		if (items != null)
			for (byte i = 0; i < items.length; ++i) {
				if (items[i] > -1) {
					if (uniformKind)
						bonus += EquipmentTable.getSetDefense(items[i]);
					bonus += EquipmentTable.getDefense(items[i]);
				}
			}
		return AudioManager.getBaseDefense(kind, level) + bonus;
	}

	/**
	 * 获取角色行动力
	 */
	public static int computeSpeed(byte kind, short level,
			short[] items, boolean uniformKind) {
		int bonus = 0;
		if (items != null)
			for (byte i = 0; i < items.length; ++i) {
				if (items[i] > -1) {
					if (uniformKind)
						bonus += EquipmentTable.getSetSpeed(items[i]);
					bonus += EquipmentTable.getSpeed(items[i]);
				}
			}
		return AudioManager.getBaseSpeed(kind, level) + bonus;
	}

	/**
	 * 获取角色命中率
	 */
	public static int computeHit(byte kind, short level,
			short[] items, boolean uniformKind) {
		int bonus = 0;
		if (items != null)
			for (byte i = 0; i < items.length; ++i) {
				if (items[i] > -1) {
					if (uniformKind)
						bonus += EquipmentTable.getSetHit(items[i]);
					bonus += EquipmentTable.getHit(items[i]);
				}
			}
		return AudioManager.getBaseHit(kind, level) + bonus;
	}
	
	/**
	 * 获取角色回避率
	 */
	public static int computeEvade(byte kind, short level,
			short[] items, boolean uniformKind) {
		int bonus = 0;
		if (items != null)
			for (byte i = 0; i < items.length; ++i) {
				if (items[i] > -1) {
					if (uniformKind)
						bonus += EquipmentTable.getSetEvade(items[i]);
					bonus += EquipmentTable.getEvade(items[i]);
				}
			}
		return AudioManager.getBaseEvade(kind, level) + bonus;
	}

	/**
	 * 获取角色暴击率
	 */
	private static int computeCrit(byte kind, short level,
			short[] items, boolean uniformKind) {
		// Unlike the other stat methods this one is private, so only the constructor and setLevel
		// call it.
		int bonus = 0;
		if (items != null)
			for (byte i = 0; i < items.length; ++i) {
				if (items[i] > -1) {
					if (uniformKind)
						bonus += EquipmentTable.getSetCrit(items[i]);
					bonus += EquipmentTable.getCrit(items[i]);
				}
			}
		return AudioManager.getBaseCrit(kind, level) + bonus;
	}

	/**
	 * 获取角色最大体力
	 */
	public static int computeMaxHp(byte kind, short level,
			short[] items, boolean uniformKind) {
		int bonus = 0;
		if (items != null)
			for (byte i = 0; i < items.length; ++i) {
				if (items[i] > -1) {
					if (uniformKind)
						bonus += EquipmentTable.getSetHp(items[i]);
					bonus += EquipmentTable.getHp(items[i]);
				}
			}
		return AudioManager.getBaseHp(kind, level) + bonus;
	}

	/**
	 * 获取角色最大内力
	 */
	public static int computeMaxMp(byte kind, short level,
			short[] items, boolean uniformKind) {
		int bonus = 0;
		if (items != null)
			for (byte i = 0; i < items.length; ++i) {
				if (items[i] > -1) {
					if (uniformKind)
						bonus += EquipmentTable.getSetMp(items[i]);
					bonus += EquipmentTable.getMp(items[i]);
				}
			}
		return AudioManager.getBaseMp(kind, level) + bonus;
	}

	/**
	 * 获得经验，并判定升级
	 */
	public final void gainExp(int gain) {
		// Reaching the threshold exactly also levels up. Any surplus carries into the next level
		// through recursion, so one large gain can raise several levels. Example: exp 80 of 100
		// plus a gain of 250 leaves a surplus of 230; with a new threshold of 150 the recursive
		// call levels again and passes on 80.
		if (this.exp + gain < this.expToNext)
			this.exp += gain;
		else {
			int surplus = (this.exp + gain) - this.expToNext;
			this.exp = 0;
			setLevel(this.level + 1);
			// Only units with an id below 3 are written back through GameData.syncPlayer.
			if(unitId < 3)
				GameData.syncPlayer(unitId, this);
			fullRestore();
			gainExp(surplus);
		}
	}

	/**
	 * 制作该单位的拷贝
	 */
	public final PlayerUnit duplicate(byte level) {
		// The copy shares this unit's itemIds array.
		PlayerUnit result = new PlayerUnit(this.unitId, level, this.itemIds);
		// The copy is built at the given level and filled to its maximums, whatever this unit's
		// current values are.
		result.fullRestore();
		return result;
	}
}
