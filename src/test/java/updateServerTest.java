import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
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
  /**
   * Children run on the same Java installation as the tests.
   */
  private static final String JAVA = System.getProperty("java.home") + "/bin/java";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Every child process, so none outlives its test.
   */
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
    // Standard error goes into the same file, so the checks on error and usage messages see both
    // streams.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
    started.add(p);
    return p;
  }

  /* Waits for the process to exit and returns its output */
  private String finish(Process p, File out, int expectedExit) throws Exception
  {
    // The bounded wait returns false rather than blocking, so a hung process fails the test after
    // 60 seconds.
    assertTrue("process did not exit", p.waitFor(60, TimeUnit.SECONDS));
    String text = Files.readString(out.toPath());
    // The process output is the failure message, so a wrong exit code shows what the process
    // printed.
    assertEquals(text, expectedExit, p.exitValue());
    return text;
  }

  private String runServer(int expectedExit, String... args) throws Exception
  {
    File out = tmp.newFile();
    List<String> cmd = new ArrayList<String>(Arrays.asList("updateServer"));
    cmd.addAll(Arrays.asList(args));
    return finish(start(out, cmd.toArray(new String[0])), out, expectedExit);
  }

  private File write(String name, byte[] bytes) throws Exception
  {
    File f = new File(tmp.getRoot(), name);
    // A name may include a directory, such as img/install.image, which is created first.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), bytes);
    return f;
  }

  private File write(String name, String text) throws Exception
  {
    return write(name, text.getBytes());
  }

  private static int freePort() throws Exception
  {
    while(true)
    {
      // Picks from 49152 to 65535: Math.random() is below 1, so the highest pick is 49152 + 16383
      // = 65535.
      int port = 49152 + (int)(Math.random() * 16384);
      // Binding succeeds only on a free port; try-with-resources closes the probe socket before
      // the port is returned, leaving it for the server.
      try(DatagramSocket s = new DatagramSocket(port, InetAddress.getByName("127.0.0.1")))
      {
        return port;
      }
      catch(Exception e)
      {
      }
    }
  }

  private File image(String name, int size) throws Exception
  {
    byte[] b = new byte[size];
    // Seeding with the size gives the same content for the same size and different content for
    // different sizes.
    new java.util.Random(size).nextBytes(b);
    return write(name, b);
  }

  /* Waits until the file holds the text, then returns the file's text */
  private String waitFor(File f, String text) throws Exception
  {
    String s = "";
    // Polls every 100 ms for at most 200 rounds, about 20 seconds, since the server writes its
    // output as it runs.
    for(int i = 0; i < 200 && !s.contains(text); i++)
    {
      Thread.sleep(100);
      s = Files.readString(f.toPath());
    }
    // If the text never appeared, the last text read becomes the failure message.
    assertTrue(s, s.contains(text));
    return s;
  }

  /* Starts the server on a free port and waits until it is ready */
  private int startServer(File out, String... args) throws Exception
  {
    int port = freePort();
    List<String> cmd = new ArrayList<String>(Arrays.asList("updateServer", "-p", Integer.toString(port)));
    cmd.addAll(Arrays.asList(args));
    start(out, cmd.toArray(new String[0]));
    // No client is started until this line appears, so the first ping is not sent before the
    // server reports it is ready.
    waitFor(out, "Update server is ready; port " + port);
    return port;
  }

  private Process client(File out, int port, File file, String... args) throws Exception
  {
    // Runs the client from its source file with host, server port and output file, followed by the
    // optional name, version and -fail.
    List<String> cmd = new ArrayList<String>(Arrays.asList("stubs/updateClient.java", "127.0.0.1", Integer.toString(port), file.getPath()));
    cmd.addAll(Arrays.asList(args));
    return start(out, cmd.toArray(new String[0]));
  }

  /* Runs the stand-in client to its end and returns its output */
  private String runClient(int expectedExit, int port, File file, String... args) throws Exception
  {
    File out = tmp.newFile();
    return finish(client(out, port, file, args), out, expectedExit);
  }

  private void assertSameBytes(File expected, File actual) throws Exception
  {
    // Whole contents are compared, with the received file's path as the failure message.
    assertTrue(actual.getPath(), Arrays.equals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath())));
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
      { "Usage:", "-p", "50000" },
      { "Usage:", "-l", new File(tmp.getRoot(), "l.log").getPath() }
    };
    for(String[] c : cases)
    {
      // Every element after the first is passed as server arguments; the server must exit with 1
      // and print the first element.
      String out = runServer(1, Arrays.copyOfRange(c, 1, c.length));
      assertTrue(out, out.contains(c[0]));
    }

    // This socket holds the port, so the server cannot bind it and must report that it could not
    // start.
    int port = freePort();
    try(DatagramSocket busy = new DatagramSocket(port, InetAddress.getByName("127.0.0.1")))
    {
      String out = runServer(1, "-f", image, "-p", Integer.toString(port));
      assertTrue(out, out.contains("Error. Unable to start the update server..."));
    }
  }

  @Test
  public void singleModeServesTheImageLogsAndExits() throws Exception
  {
    // 1300 bytes fill two 512-byte blocks and leave 276 bytes for a short third block.
    File image = image("img/install.image", 1300);
    File log = new File(tmp.getRoot(), "server.log");
    File out = tmp.newFile();
    int port = startServer(out, "-f", image.getPath(), "-single", "-l", log.getPath());
    // The server is the only process started so far in this test, so it is the first entry.
    Process server = started.get(0);
    File got = new File(tmp.getRoot(), "got");
    String c = runClient(0, port, got);
    assertTrue(c, c.contains("size 1300") && c.contains("write request: install.image octet"));
    assertSameBytes(image, got);
    // With -single the server exits by itself after one client, so finish can wait for exit code
    // 0.
    String s = finish(server, out, 0);
    assertTrue(s, s.contains("127.0.0.1 [SP_BASE LATEST] Update passed: " + image.getPath()));
    assertTrue(s, s.contains("Client served and server terminated"));
    String l = Files.readString(log.toPath());
    // The per-state messages, with client address and package, must reach the file given by -l.
    assertTrue(l, l.contains("127.0.0.1 [SP_BASE LATEST] Check-sum passed.") && l.contains("127.0.0.1 [SP_BASE LATEST] Boot passed."));
    assertTrue(l, l.contains("Update passed: " + image.getPath()));
  }

  @Test
  public void configServesThePackageThePingNames() throws Exception
  {
    File base = image("install.image", 1300);
    File app = image("app.pkg", 3000);
    File cfg = write("packages.cfg", "SP_BASE LATEST " + base.getPath() + "\nSP_APP 1.2 " + app.getPath() + "\n");
    File out = tmp.newFile();
    int port = startServer(out, "-c", cfg.getPath());
    File got = new File(tmp.getRoot(), "got");
    // The ping names SP_APP 1.2, so that record is served rather than SP_BASE LATEST.
    runClient(0, port, got, "SP_APP", "1.2");
    assertSameBytes(app, got);
    // LIST LATEST is not a record in the file, yet the configuration file itself must come back.
    runClient(0, port, got, "LIST", "LATEST");
    assertSameBytes(cfg, got);
    // With no name in the ping, the client must get the SP_BASE LATEST image.
    runClient(0, port, got);
    assertSameBytes(base, got);
    File none = new File(tmp.getRoot(), "none");
    // An unknown version gets status 8 at the ping, so the client exits with 1 before it creates
    // its output file.
    String c = runClient(1, port, none, "SP_APP", "9.9");
    assertTrue(c, c.contains("status 8") && c.contains("package not available"));
    assertTrue(!none.exists());
    // This server has no -single and keeps running, so its output is polled rather than waited on.
    String s = waitFor(out, "[SP_BASE LATEST] Update passed: " + base.getPath());
    assertTrue(s, s.contains("[SP_APP 1.2] Update passed: " + app.getPath()));
    assertTrue(s, s.contains("[LIST LATEST] Update passed: " + cfg.getPath()));
  }

  @Test
  public void singleModeAnswersOnlyListWhileAPingIsPending() throws Exception
  {
    File app = image("app.pkg", 700);
    File cfg = write("packages.cfg", "SP_APP 1.2 " + app.getPath() + "\n");
    File out = tmp.newFile();
    int port = startServer(out, "-c", cfg.getPath(), "-single");
    // A bare socket acts as a second client that sends single packets and never starts a transfer.
    try(DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
    {
      tftpPacket tPack = new tftpPacket();
      DatagramPacket reply = new DatagramPacket(new byte[512], 512);
      other.setSoTimeout(5000);
      java.net.InetSocketAddress server = new java.net.InetSocketAddress("127.0.0.1", port);
      // A read request without a ping finds no SP_BASE LATEST in this config.
      DatagramPacket request = tPack.setStatusPacket((short)0);
      request.setSocketAddress(server);
      other.send(request);
      other.receive(reply);
      // Status 8 is the text "Package not available" in tftpCodes.
      assertEquals(8, tPack.getStatusCode(reply));
      DatagramPacket ping = tPack.setStatusPacket((short)6, "::SP_APP:1.2");
      ping.setSocketAddress(server);
      other.send(ping);
      other.receive(reply);
      // Status 6 answers the ping; this address now has a ping that never goes on to a transfer.
      assertEquals(6, tPack.getStatusCode(reply));
    }
    File got = new File(tmp.getRoot(), "got");
    // While that ping is pending, a full client asking for the same package gets no reply within
    // its 5-second timeout and exits with 1.
    String c = runClient(1, port, got, "SP_APP", "1.2");
    assertTrue(c, c.contains("no answer"));
    // A LIST LATEST request is still answered, and serving it ends the single-mode server.
    runClient(0, port, got, "LIST", "LATEST");
    assertSameBytes(cfg, got);
    String s = finish(started.get(0), out, 0);
    assertTrue(s, s.contains("Client served and server terminated"));
  }

  @Test
  public void failedBootOrInstallIsLoggedAndEndsTheHandler() throws Exception
  {
    File base = image("install.image", 600);
    File cfg = write("packages.cfg", "SP_BASE LATEST " + base.getPath() + "\n");
    File got = new File(tmp.getRoot(), "got");
    // A client that names its package in the ping is a library client: install, not boot.
    String[][] cases = { { "Boot failed.", "-fail" }, { "Install failed.", "SP_BASE", "LATEST", "-fail" } };
    for(String[] c : cases)
    {
      File out = tmp.newFile();
      // A fresh server for each case, so its output holds only this case's lines.
      int port = startServer(out, "-c", cfg.getPath());
      // -fail makes the client report status 10 last; the client still exits 0 because the size
      // matched.
      runClient(0, port, got, Arrays.copyOfRange(c, 1, c.length));
      String s = waitFor(out, "127.0.0.1 [SP_BASE LATEST] Update failed.");
      assertTrue(s, s.contains("127.0.0.1 [SP_BASE LATEST] " + c[0]) && !s.contains("Update passed"));
    }
  }

  @Test
  public void twoClientsAtOnceGetTheirFilesWhole() throws Exception
  {
    // Both files span many 512-byte blocks, so the two transfers run long enough to overlap.
    File base = image("install.image", 40000);
    File app = image("app.pkg", 50000);
    File cfg = write("packages.cfg", "SP_BASE LATEST " + base.getPath() + "\nSP_APP 1.2 " + app.getPath() + "\n");
    int port = startServer(tmp.newFile(), "-c", cfg.getPath());
    File got1 = new File(tmp.getRoot(), "got1");
    File got2 = new File(tmp.getRoot(), "got2");
    File out1 = tmp.newFile();
    File out2 = tmp.newFile();
    // Both clients start before either is waited on, so the server handles them at the same time.
    Process c1 = client(out1, port, got1, "SP_APP", "1.2");
    Process c2 = client(out2, port, got2);
    finish(c1, out1, 0);
    finish(c2, out2, 0);
    assertSameBytes(app, got1);
    assertSameBytes(base, got2);
  }

  @Test
  public void imagesOfWholeBlocksAndOver32767BlocksArrive() throws Exception
  {
    // 1024 bytes ends with an empty block 3; 17,000,000 bytes runs past block 32767.
    int[] sizes = { 1024, 17000000 };
    for(int size : sizes)
    {
      // Each size gets its own directory because the file passed with -f must be named
      // install.image.
      File image = image(size + "/install.image", size);
      File out = tmp.newFile();
      int port = startServer(out, "-f", image.getPath());
      File got = new File(tmp.getRoot(), "got" + size);
      runClient(0, port, got);
      assertSameBytes(image, got);
      waitFor(out, "[SP_BASE LATEST] Update passed: " + image.getPath());
    }
  }
}
