import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
* Console and log file output. Several threads log at once, so each line is
* written whole under the object's lock.
*/
public class printServices
{
  private FileWriter logWriter = null;
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public synchronized void println(String s)
  {
    System.out.println(s);
  }

  public synchronized void setFileWriter(FileWriter logWriter)
  {
    this.logWriter = logWriter;
  }

  /* Logs "time [client] [name version] message" to the log file, and to the console when toConsole is set */
  public synchronized void printLog(boolean toConsole, InetAddress client, String pkg, String msg)
  {
    StringBuffer sb = new StringBuffer(dateFormat.format(new Date()));
    if(client != null)
      sb.append(" ").append(client.getHostAddress());
    if(pkg != null)
      sb.append(" [").append(pkg).append("]");
    sb.append(" ").append(msg);
    String line = sb.toString();
    if(logWriter != null)
    {
      try
      {
        logWriter.write(line + System.lineSeparator());
        logWriter.flush();
      }
      catch(IOException ioe)
      {
        System.out.println("Error. Unable to write to log file.");
      }
    }
    if(toConsole)
      System.out.println(line);
  }
}
