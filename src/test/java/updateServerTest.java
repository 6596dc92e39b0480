import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
* Runs the real server, and the stand-in client from stubs/, each in its own
* process on 127.0.0.1.
*/
public class updateServerTest
{
  private static final String JAVA = System.getProperty("java.home") + "/bin/java";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private List<Process> started = new ArrayList<Process>();

  @After
  public void stopAll()
  {
    for(Process p : started)
      p.destroyForcibly();
  }

  /* Starts "java -cp target/classes" with the arguments; output goes to out */
  private Process start(File out, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-cp", "target/classes"));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
    started.add(p);
    return p;
  }

  /* Waits for the process to exit and returns its output */
  private String finish(Process p, File out, int expectedExit) throws Exception
  {
    assertTrue("process did not exit", p.waitFor(60, TimeUnit.SECONDS));
    String text = Files.readString(out.toPath());
    assertEquals(text, expectedExit, p.exitValue());
    return text;
  }

  private String runServer(int expectedExit, String... args) throws Exception
  {
    File out = tmp.newFile();
    String[] cmd = new String[args.length + 1];
    cmd[0] = "updateServer";
    System.arraycopy(args, 0, cmd, 1, args.length);
    return finish(start(out, cmd), out, expectedExit);
  }

  private File write(String name, String text) throws Exception
  {
    File f = new File(tmp.getRoot(), name);
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
    return f;
  }

  private static int freePort() throws Exception
  {
    while(true)
    {
      int port = 49152 + (int)(Math.random() * 16384);
      try(DatagramSocket s = new DatagramSocket(port, InetAddress.getByName("127.0.0.1")))
      {
        return port;
      }
      catch(Exception e)
      {
      }
    }
  }

  @Test
  public void optionsPrintTheirMessageAndExit1() throws Exception
  {
    String image = write("img/install.image", "image").getPath();
    String other = write("other.image", "image").getPath();
    String empty = write("empty.cfg", "\n").getPath();
    String bad = write("bad.cfg", "SP_BASE LATEST\n").getPath();
    // Where parse_args returns false, main prints the usage line after the error.
    String[][] cases = {
      { "Update Server V2.2.0.6", "-V" },
      { "-single      : Optional flag", "-h" },
      { "options -c and -f are mutually exclusive.\nUsage:", "-f", image, "-c", empty },
      { "options -c and -f are mutually exclusive.\nUsage:", "-c", write("ok.cfg", "A 1 " + image).getPath(), "-f", image },
      { "Please enter a valid update file name.\nUsage:", "-f" },
      { "Please enter a valid configuration file name.\nUsage:", "-c", "-p" },
      { "Please enter a valid log file name.\nUsage:", "-f", image, "-l" },
      { "Incorrect update file type.install.image\nUsage:", "-f", other },
      { "Please enter a valid port number for the update server.", "-f", image, "-p", "abc" },
      { "Port out of range", "-f", image, "-p", "49151" },
      { "Port out of range", "-f", image, "-p", "65536" },
      { "Invalid parameter = -x\nUsage:", "-x" },
      { "configuration file was not found or access error.\nUsage:", "-c", new File(tmp.getRoot(), "missing.cfg").getPath() },
      { "must have at least one software package record defined.\nUsage:", "-c", empty },
      { "formatted incorrectly.\nUsage:", "-c", bad },
      { "Unable to create or write to log file.\nUsage:", "-l", tmp.getRoot().getPath() },
      { "Usage:", "-p", "50000" }
    };
    for(String[] c : cases)
    {
      String out = runServer(1, Arrays.copyOfRange(c, 1, c.length));
      assertTrue(out, out.contains(c[0]));
    }

    int port = freePort();
    try(DatagramSocket busy = new DatagramSocket(port, InetAddress.getByName("127.0.0.1")))
    {
      String out = runServer(1, "-f", image, "-p", Integer.toString(port));
      assertTrue(out, out.contains("Error. Unable to start the update server..."));
    }
  }
}
