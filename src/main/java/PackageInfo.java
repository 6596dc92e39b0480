/**
* A package chosen for one client: its name, version, file path and size,
* and whether the client named it in a "::name:version" ping (a library client).
*/
public class PackageInfo
{
  private String name;
  private String version;
  private String path;
  private long size;
  private boolean libClient;

  public PackageInfo(String name, String version, String path, long size, boolean libClient)
  {
    this.name = name;
    this.version = version;
    this.path = path;
    this.size = size;
    this.libClient = libClient;
  }

  public String getName()
  {
    return name;
  }

  public String getVersion()
  {
    return version;
  }

  public String getPath()
  {
    return path;
  }

  public long getSize()
  {
    return size;
  }

  public boolean isLibClient()
  {
    return libClient;
  }
}
