/*
 * Shared numbers for a unit in play: stats with their maximums, clamped hp and mp setters, and
 * skill arrays copied from AudioManager's tables for the unit id.
 */
package unnamed;

/**
 * 单位的基础数据：编号、等级、属性、体力与内力、武功
 */
public class UnitBase {
    public byte unitId;
    public short level;
    public int attack, maxAttack;
    public int defense, maxDefense;
    public int speed, hit, evade, crit;
    public int hp, maxHp;
    public int mp, maxMp;
    public boolean alive = true;
    /** 武功编号与重数，复制自角色表 */
    public byte[] skillIds;
    public byte[] skillLevels;

    public UnitBase(byte unitId, short level) {
        this.unitId = unitId;
        this.level = level;
        skillIds = copy(AudioManager.getSkillIds(unitId));
        skillLevels = copy(AudioManager.getSkillLevels(unitId));
    }

    /**
     * Gives the unit its own arrays, so changes to its skills never reach the arrays AudioManager
     * handed out.
     */
    private static byte[] copy(byte[] source) {
        byte[] result = new byte[source.length];
        System.arraycopy(source, 0, result, 0, source.length);
        return result;
    }

    /** 体力，不超过最大值，不低于 0；降到 0 即倒下 */
    public final void setHp(int value) {
        // Clamps into 0..maxHp, so maxHp must be set first: with maxHp 110, 150 stores 110 and -3
        // stores 0; alive follows hp, so a positive value also revives.
        hp = value > maxHp ? maxHp : (value < 0 ? 0 : value);
        alive = hp > 0;
    }

    public final void setMp(int value) {
        mp = value > maxMp ? maxMp : (value < 0 ? 0 : value);
    }

    public final void release() {
        skillIds = null;
        skillLevels = null;
    }
}
