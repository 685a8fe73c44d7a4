package galronor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Base of the tests: each one works on its own copy of the sample phone folder, stubs/phone.
 */
public abstract class PhoneFolderTest
  {
  static final String MAIN = "0/System/apo/calrec/main";
  static final String LOG = "0/Text Module/squeezer_log.txt";
  /**
   * Record numbers whose files the sample folder holds; assertKept checks each of them.
   */
  static final int[] SAMPLE = {0, 1, 2, 3, 4, 5, 24};

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  @Rule
  public Timeout timeout = Timeout.seconds(120);

  protected Path phone;


  /**
   * Runs before each test and is also called mid-test to reset; each call makes a new folder and
   * repoints phone.dir.
   */
  @Before
  public void fresh() throws IOException
    {
    phone = temp.newFolder().toPath();
    Path sample = Paths.get("stubs/phone");
    for(Path p : (Iterable<Path>)Files.walk(sample)::iterator)
      if(Files.isRegularFile(p))
        {
        Path to = phone.resolve(sample.relativize(p).toString());
        Files.createDirectories(to.getParent());
        Files.copy(p, to);
        }
    System.setProperty("phone.dir", phone.toString());
    }

  protected Path rec(int n)
    {
    // The folder is n/23 and the file n%23, both as two hex digits; record 24 maps to 01/01.
    return phone.resolve(String.format("0/System/apo/calrec/%02x/%02x", n/23, n%23));
    }

  /** Every file in the phone folder with a hash of its bytes. */
  protected String tree() throws IOException
    {
    String s = "";
    // Sorted so that two snapshots of the same files give equal strings.
    for(Path p : (Iterable<Path>)Files.walk(phone).sorted()::iterator)
      if(Files.isRegularFile(p))
        s += phone.relativize(p) + " " + Arrays.hashCode(Files.readAllBytes(p)) + "\n";
    return s;
    }
  }
