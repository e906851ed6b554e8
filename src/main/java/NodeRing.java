/**
 * Moves ListNode objects between two doubly linked lists: a pending list from head to tail, linked
 * in array order by the constructor, and a taken list from front to back. takeHead moves the
 * pending head to the back of the taken list. moveToTail unlinks a node from whichever list holds
 * it, fixes that list's ends, and appends the node to the pending tail. Given null or fewer than
 * two nodes, the constructor links nothing and every end stays null.
 */
public class NodeRing
{
  private static final int MIN_SIZE = 2;
  private ListNode head;
  private ListNode tail;
  private ListNode front;
  private ListNode back;

  public NodeRing(ListNode[] nodes)
  {
    if ((nodes == null) || (nodes.length < 2)) {
      return;
    }

    this.head = nodes[0];
    this.tail = nodes[(nodes.length - 1)];

    for (int i = 0; i < nodes.length; i++) {
      if (i < nodes.length - 1)
        nodes[i].setNext(nodes[(i + 1)]);
      else
        nodes[i].setNext(null);
      if (i > 0)
        nodes[i].setPrev(nodes[(i - 1)]);
      else
        nodes[i].setPrev(null);
    }
  }

  // Detaches the head node and appends it to the list of taken nodes.
  public final ListNode takeHead() {
    if (this.head == null)
      return null;

    if (this.head.getNext() != null) {
      this.head.getNext().setPrev(null);
    }
    ListNode next = this.head.getNext();

    this.head.setNext(null);

    if (this.back != null) {
      this.head.setPrev(this.back);
      this.back.setNext(this.head);
    }
    this.back = this.head;

    if (this.front == null) {
      this.front = this.head;
    }

    if (this.tail == this.head) {
      this.tail = null;
    }

    ListNode result = this.head;
    this.head = next;
    return result;
  }

  /**
   * Example: with pending A, B, C, takeHead returns A and the taken list becomes A; moveToTail(A)
   * then leaves pending B, C, A and the taken list empty.
   */
  public final void moveToTail(ListNode node)
  {
    if (node.getPrev() != null)
    {
      node.getPrev().setNext(node.getNext());
    }
    if (node.getNext() != null) {
      node.getNext().setPrev(node.getPrev());
    }

    if (this.front == node) {
      this.front = node.getNext();
    }
    if (this.back == node) {
      this.back = node.getPrev();
    }
    // The same holds for the ends of the pending list.
    if (this.head == node) {
      this.head = node.getNext();
    }
    if (this.tail == node) {
      this.tail = node.getPrev();
    }

    node.setNext(null);

    if (this.head == null) {
      this.head = node;
      node.setPrev(null);
    }

    if (this.tail != null) {
      node.setPrev(this.tail);
      this.tail.setNext(node);
    } else {
      node.setPrev(null);
    }

    this.tail = node;
  }

  public final ListNode getFront()
  {
    return this.front;
  }
}
