import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
* The packages the server hands out, each a record "name version path":
* name and version are the first two words, the rest of the record is the path.
*/
public class ImageVersionMap
{
  private HashMap<String, String> paths = new HashMap<String, String>();

  /* Adds a record; returns false when it is not "name version path" */
  public boolean addImage(String record)
  {
    String[] field = record.trim().split("\\s+", 3);
    if(field.length < 3)
      return false;
    paths.put(field[0] + " " + field[1], field[2]);
    return true;
  }

  /**
  * Loads one record a line, blank lines skipped. Returns the number of records,
  * or -1 when a line is not a record or the file can't be read.
  */
  public int loadFromFile(String fileName)
  {
    int count = 0;
    try
    {
      BufferedReader in = new BufferedReader(new FileReader(fileName));
      try
      {
        String line;
        while((line = in.readLine()) != null)
        {
          if(line.trim().length() == 0)
            continue;
          if(!addImage(line))
            return -1;
          count++;
        }
      }
      finally
      {
        in.close();
      }
    }
    catch(IOException ioe)
    {
      return -1;
    }
    return count;
  }

  /* Path recorded for exactly this name and version, else null */
  public String getFilePath(String name, String version)
  {
    return paths.get(name + " " + version);
  }
}
