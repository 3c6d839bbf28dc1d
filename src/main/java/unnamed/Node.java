/*
 * Holds one position and facing in the party trail, with a link to the next, newer position.
 */
package unnamed;

/**
 * 队伍足迹中的一个位置
 */
public final class Node {
    public int x;
    public int y;
    public int direction;
    public Node next;
}
