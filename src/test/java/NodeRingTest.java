import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NodeRingTest {
    static ListNode[] nodes(int n) {
        ListNode[] a = new ListNode[n];
        for (int i = 0; i < n; i++) {
            a[i] = new ListNode();
        }
        return a;
    }

    // Taking heads in order fills the taken list; a node moved to the tail leaves the front
    // and is taken again after the rest; an empty pending list gives null.
    @Test
    public void takesInOrderAndRecyclesToTheTail() {
        ListNode[] n = nodes(3);
        NodeRing ring = new NodeRing(n);
        assertSame(n[0], ring.takeHead());
        assertSame(n[1], ring.takeHead());
        assertSame(n[0], ring.getFront());
        ring.moveToTail(n[0]);
        assertSame(n[1], ring.getFront());
        assertSame(n[2], ring.takeHead());
        assertSame(n[0], ring.takeHead());
        assertNull(ring.takeHead());
        assertSame(n[2], n[1].getNext());
        assertSame(n[0], n[2].getNext());
        assertNull(n[0].getNext());
    }

    // Recycling into an emptied pending list: the node becomes the head and leaves the middle
    // of the taken list linked around it.
    @Test
    public void recyclesIntoAnEmptyPendingList() {
        ListNode[] n = nodes(3);
        NodeRing ring = new NodeRing(n);
        ring.takeHead();
        ring.takeHead();
        ring.takeHead();
        ring.moveToTail(n[1]);
        assertSame(n[2], n[0].getNext());
        assertSame(n[0], n[2].getPrev());
        assertSame(n[1], ring.takeHead());
        assertNull(ring.takeHead());
        assertSame(n[1], n[2].getNext());
    }

    // A pending node moved to the tail: the head passes to the next node, and moving the tail
    // again keeps the list open-ended.
    @Test
    public void movesPendingNodesToTheTail() {
        ListNode[] n = nodes(3);
        NodeRing ring = new NodeRing(n);
        ring.moveToTail(n[0]);
        ring.moveToTail(n[0]);
        assertNull(n[0].getNext());
        assertSame(n[1], ring.takeHead());
        assertSame(n[2], ring.takeHead());
        assertSame(n[0], ring.takeHead());
        assertNull(ring.takeHead());
    }

    // Fewer than two nodes make no lists.
    @Test
    public void oneNodeMakesNoRing() {
        NodeRing ring = new NodeRing(nodes(1));
        assertNull(ring.takeHead());
        assertNull(ring.getFront());
    }
}
