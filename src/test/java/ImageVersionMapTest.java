/*
 * Checks ImageVersionMap's config rules by writing text to a temporary file and loading it: a path
 * keeps its inner spaces, lookups match name and version exactly, blank lines add no record, and a
 * short record or a missing file gives -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageVersionMapTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private int load(ImageVersionMap ivm, String text) throws Exception
  {
    File f = tmp.newFile();
    Files.writeString(f.toPath(), text);
    return ivm.loadFromFile(f.getPath());
  }

  @Test
  public void configFileRules() throws Exception
  {
    ImageVersionMap ivm = new ImageVersionMap();
    assertEquals(2, load(ivm, "SP_BASE LATEST /img/install.image\n\n  SP_APP 1.2 /pkg/my app.pkg\n"));
    assertEquals("/pkg/my app.pkg", ivm.getFilePath("SP_APP", "1.2"));
    assertEquals("/img/install.image", ivm.getFilePath("SP_BASE", "LATEST"));
    assertNull(ivm.getFilePath("SP_APP", "LATEST"));
    assertNull(ivm.getFilePath("SP_APP", "1"));

    assertEquals(0, load(new ImageVersionMap(), "\n  \n"));
    // The valid first record does not help: the two-field second line makes the whole load return
    // -1.
    assertEquals(-1, load(new ImageVersionMap(), "SP_BASE LATEST /a\nSP_APP 1.2\n"));
    assertEquals(-1, new ImageVersionMap().loadFromFile(new File(tmp.getRoot(), "missing").getPath()));
  }
}
