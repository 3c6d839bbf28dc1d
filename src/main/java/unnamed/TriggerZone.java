/*
 * Plain record of one map event: its identity, script and arguments, the area and how it fires,
 * plus a private use counter that only consumeTrigger changes.
 */
package unnamed;

/**
 * 地图事件区域。triggerType：0 进入即触发，1 面向 direction 并提示后按确定，2 延时 delaySeconds 秒，
 * 3 按确定，4 面向 direction 按确定，5 提示后按确定。
 */
public final class TriggerZone {
    public String eventId;
    public String eventName;
    public String script;
    public String[] args;
    public boolean enabled = true;
    public Area area;
    public byte triggerType;
    public byte direction;
    public int delaySeconds;
    /** 剩余次数，负数为不限 */
    private int count;

    public TriggerZone(String eventId, String eventName, Area area, byte triggerType, byte direction,
            int delaySeconds, int count, String script, String[] args) {
        this.eventId = eventId;
        this.eventName = eventName;
        this.area = area;
        this.triggerType = triggerType;
        this.direction = direction;
        this.delaySeconds = delaySeconds;
        this.count = count;
        this.script = script;
        this.args = args;
    }

    /** 用掉一次，返回剩余次数；0 表示用完 */
    public int consumeTrigger() {
        // Negative counts are left alone, so an unlimited zone keeps returning the same negative
        // number; a count of 2 returns 1, then 0, then 0 again, since zero never goes lower.
        if (count > 0) {
            count--;
        }
        return count;
    }
}
