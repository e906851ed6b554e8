/**
 * An element of NodeRing's two doubly linked lists.
 */
public class ListNode
{
  private ListNode next;
  private ListNode prev;

  public final ListNode getNext()
  {
    return this.next;
  }

  public final void setNext(ListNode node)
  {
    this.next = node;
  }

  public final ListNode getPrev()
  {
    return this.prev;
  }

  public final void setPrev(ListNode node)
  {
    this.prev = node;
  }
}
