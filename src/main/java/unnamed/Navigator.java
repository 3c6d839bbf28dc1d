/*
 * Builds the party's trail as a fixed chain of Nodes, linked from oldest to newest. positionOf
 * picks the node at which each follower stands, and placeAll stacks the whole trail on one point.
 */
package unnamed;

/**
 * 队伍的足迹：head 是最旧的位置，最后一个结点是队长。每走一步，各结点取前一个结点的位置，
 * 跟随者站在队长之后 gap 个结点处。
 */
public final class Navigator {
    public Node head;
    private final Node[] nodes;

    public Navigator(int length) {
        nodes = new Node[length];
        // Building from the end makes head equal nodes[0], with each next pointing to the
        // following index, so the last array slot is the leader.
        for (int i = length - 1; i >= 0; i--) {
            nodes[i] = new Node();
            nodes[i].next = head;
            head = nodes[i];
        }
    }

    /** 第 index 个跟随位置，0 为队长 */
    public Node positionOf(int index, int gap) {
        // Example: with length 10 and gap 3, follower 2 gets nodes[3]. index * gap must stay below
        // length.
        return nodes[nodes.length - 1 - index * gap];
    }

    /** 整条足迹放到同一点 */
    public void placeAll(int x, int y, int direction) {
        for (Node n = head; n != null; n = n.next) {
            n.x = x;
            n.y = y;
            n.direction = direction;
        }
    }
}
