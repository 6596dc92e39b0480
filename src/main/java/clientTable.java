import java.net.SocketAddress;
import java.util.Hashtable;

/**
* Table keyed by a client's address, shared by the main loop and the
* handler threads; Hashtable keeps each call safe across threads.
*/
public class clientTable
{
  private Hashtable<SocketAddress, Object> table = new Hashtable<SocketAddress, Object>();

  public void add(SocketAddress clientAddr, Object value)
  {
    table.put(clientAddr, value);
  }

  /* Returns the value for the client, or null */
  public Object get(SocketAddress clientAddr)
  {
    return table.get(clientAddr);
  }

  public void remove(SocketAddress clientAddr)
  {
    table.remove(clientAddr);
  }

  public int size()
  {
    return table.size();
  }
}
