/*
 * Adds an event script with its arguments, and a flag for whether it can be talked to, to a Sprite
 * placed on the map.
 */
package unnamed;

/**
 * 可以对话的地图人物
 */
public final class Npc extends Sprite {
    public String eventScript;
    public String[] eventArgs;
    public boolean interactive;

    public Npc(byte id, int x, int y, byte facing, String eventScript, String[] eventArgs, boolean interactive) {
        super(id, x, y, facing);
        this.eventScript = eventScript;
        this.eventArgs = eventArgs;
        this.interactive = interactive;
    }

    /** 转向与队长相对 */
    public void faceTo(byte leaderFacing) {
        // Flipping the lowest bit pairs facings 0 with 1 and 2 with 3, so a leader facing 2 makes
        // the NPC face 3.
        facing = (byte) (leaderFacing ^ 1);
    }
}
