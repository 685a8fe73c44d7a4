/*
 * Runs the whole MIDlet end to end under MicroEmulator's Headless and checks what it leaves in the
 * copied phone folder. Each test starts Headless on its own thread, polls the emulator until the
 * options form shows, ticks tasks and presses Go or Back, then joins the thread and reads the last
 * alert's text. tree() snapshots taken before and after prove that aborted or failing runs change
 * no file, and assertKept reads the bitmap and record files after a squeeze. The static instance
 * fields of CCanvasAlert and CProgressAlert are the channel to the running MIDlet, so start() must
 * clear them before each launch.
 */
package galronor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs, each run as MicroEmulator's Headless runs the MIDlet.
 */
public class JobsTest extends PhoneFolderTest
  {
  /**
   * Final alert texts that end() returns after a cancelled or a completed run; the newlines split
   * the alert's lines.
   */
  static final String ABORTED = "Aborted\nby user.";
  static final String DONE = "All done.\nExit...";


  /**
   * Clears both alert singletons first, since a loop waiting for instance!=null would otherwise
   * pass at once on the previous run's object.
   */
  Thread start()
    {
    CCanvasAlert.instance = null;
    CProgressAlert.instance = null;
    Thread run = new Thread()
      {
      public void run()
        { Headless.main(new String[] {"--appclassloader", "system", "galronor.MainFlowMidlet"}); }
      };
    run.start();
    return run;
    }

  MainFlowForm form() throws InterruptedException
    {
    // Polls up to 200 times at 50 ms, about 10 seconds; before the MIDlet starts
    // getCurrentMIDlet() is null and the current screen is treated as absent.
    for(int i=0; i<200; i++)
      {
      Displayable current = MIDletBridge.getCurrentMIDlet()==null ? null
          : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
      if(current instanceof MainFlowForm) return (MainFlowForm)current;
      Thread.sleep(50);
      }
    throw new AssertionError("the options form is not shown");
    }

  /** Waits for the options form, checks only the tasks named and presses Go. */
  void go(String... tasks) throws InterruptedException
    {
    MainFlowForm form = form();
    ChoiceGroup group = (ChoiceGroup)form.get(0);
    // Item 0 is unticked and reported first because that change relabels item 1 (Separate lists
    // becomes Generate report), so names are matched against the labels the form shows afterwards.
    group.setSelectedIndex(0, false);
    form.itemStateChanged(group);
    // Names are matched in the order given, and a name not shown is skipped silently; naming
    // Squeeze lists before Separate lists matters, because ticking item 0 brings the Separate
    // lists label back.
    for(String task : tasks)
      for(int i=0; i<group.size(); i++)
        if(group.getString(i).equals(task))
          {
          group.setSelectedIndex(i, true);
          // Each change is reported as a key press would report it, since the form relabels items
          // only when notified.
          form.itemStateChanged(group);
          }
    form.commandAction(form.cmd_go, form);
    }

  /** Waits for the run to end and returns the last message shown. */
  String end(Thread run) throws InterruptedException
    {
    // Waits at most 30 seconds, then fails if the MIDlet thread has not ended.
    run.join(30000);
    assertFalse("the MIDlet still runs", run.isAlive());
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainFlowMidlet);
    // The last canvas alert's text; a run that never showed one would fail here on null.
    return CCanvasAlert.instance.message;
    }

  void cancelProgress()
    {
    // Presses Cancel on the progress alert from the test thread, using a BACK command built here.
    CProgressAlert.instance.commandAction(new Command("Cancel", Command.BACK, 0), CProgressAlert.instance);
    }

  /**
   * kept must be sorted ascending, since Arrays.binarySearch is used; every record in SAMPLE is
   * checked, whether kept or not.
   */
  void assertKept(int... kept) throws Exception
    {
    byte[] map = Files.readAllBytes(phone.resolve(MAIN));
    for(int n : SAMPLE)
      {
      boolean keep = Arrays.binarySearch(kept, n) >= 0;
      assertEquals("record " + n, keep, Files.exists(rec(n)));
      // Bit n sits in byte 4 + n/8 at mask 1 << n%8; for record 24 that is byte 7, mask 0x01.
      assertEquals("bit " + n, keep, (map[4 + n/8] & 1 << n%8) != 0);
      if(keep)
        {
        byte[] data = Files.readAllBytes(rec(n));
        // A record the job kept must show 2 at byte 2 and 1 at the sixth byte from its end.
        assertEquals("counter of " + n, 2, data[2]);
        assertEquals("done flag of " + n, 1, data[data.length-6]);
        }
      }
    }


  @Test
  public void startShowsSplashThenEndsWithoutBitmap() throws Exception
    {
    // Without the bitmap file the run must end with a read error and leave every other file as it
    // was.
    Files.delete(phone.resolve(MAIN));
    String before = tree();
    Thread run = start();
    // Waits for the first alert that has non-empty text, which is the splash.
    while(CCanvasAlert.instance==null || CCanvasAlert.instance.message.equals(""))
      Thread.sleep(10);
    assertEquals("Calls Squeezer\nv 1.1 by \ndevuser", CCanvasAlert.instance.message);
    assertEquals("Error reading\ncall lists.\nHaves any?", end(run));
    assertEquals(before, tree());
    }

  @Test
  public void checkEndsOnDamagedEmptyOneRecordAndCancel() throws Exception
    {
    // A record listed in the bitmap but missing on disk makes the check report damage.
    Files.delete(rec(3));
    String before = tree();
    assertEquals("Calls Lists\nseems to be\ndamaged.\nTake a look.", end(start()));
    assertEquals(before, tree());

    fresh();
    // Four zero bytes form a bitmap with no bits set.
    Files.write(phone.resolve(MAIN), new byte[4]);
    assertEquals("Calls Lists\nare empty.\nNothing to do.", end(start()));

    fresh();
    for(int n : SAMPLE)
      if(n!=0) Files.delete(rec(n));
    // Only bit 0 is set, for record 0, the one file left.
    Files.write(phone.resolve(MAIN), new byte[] {0, 0, 0, 0, 1});
    before = tree();
    assertEquals("Calls Lists\ncontains only\none record.\nNothing to do.", end(start()));
    assertEquals(before, tree());

    // a whole bitmap of 1024 bits keeps the check going long enough to cancel it
    fresh();
    Files.write(phone.resolve(MAIN), Arrays.copyOf(Files.readAllBytes(phone.resolve(MAIN)), 132));
    before = tree();
    Thread run = start();
    // Spins until the check phase shows its progress alert, so that cancelProgress() has a target.
    while(CProgressAlert.instance==null)
      Thread.yield();
    cancelProgress();
    assertEquals(ABORTED, end(run));
    assertEquals(before, tree());
    }

  @Test
  public void optionsShowSeparateListsOnlyWithSqueezeAndCancelAborts() throws Exception
    {
    String before = tree();
    Thread run = start();
    MainFlowForm form = form();
    ChoiceGroup group = (ChoiceGroup)form.get(0);
    assertEquals("Separate lists", group.getString(1));
    // Set without notifying the form; the need... flags read the group's state directly.
    group.setSelectedIndex(3, true);
    assertTrue(form.needSqueezing() && form.needBeep());
    assertFalse(form.needSeparatedLists() || form.needReport());

    group.setSelectedIndex(0, false);
    form.itemStateChanged(group);
    assertEquals("Generate report", group.getString(1));
    assertTrue(form.needBeep());
    assertFalse(form.needSqueezing() || form.needSeparatedLists() || form.needReport());

    group.setSelectedIndex(0, true);
    form.itemStateChanged(group);
    assertEquals("Separate lists", group.getString(1));
    // Ticking item 0 again restores the first label and leaves four items.
    assertEquals(4, group.size());

    form.commandAction(form.cmd_back, form);
    assertEquals(ABORTED, end(run));
    assertEquals(before, tree());
    }

  @Test
  public void reportRewritesTheLogWithALinePerRecordAndCancelStopsIt() throws Exception
    {
    // An old log must be replaced, not appended to, by the report's header and lines.
    Files.createDirectories(phone.resolve(LOG).getParent());
    Files.write(phone.resolve(LOG), "old".getBytes());
    String header = "-----------------\nGalroNor Log\n-----------------\n";
    String before = tree();
    Thread run = start();
    go("Generate report");
    assertEquals(DONE, end(run));
    assertEquals(header
        + "01.11.2026 09:15:00 [Out, 65 s] 0301234567\n\n"
        + "01.11.2026 12:30:10 [In, 120 s] 0307654321 (Anna)\n\n"
        + "02.11.2026 18:05:30 [In (Ignored), 0 s] 0301234567\n\n"
        + "03.11.2026 08:00:00 [Out, 30 s] 0307654321\n\n"
        + "04.11.2026 20:45:15 [Out, 300 s] 0301234567\n\n"
        + "05.11.2026 11:11:11 [Out (Failed), 0 s] 0309999999\n\n"
        + "30.10.2026 07:20:00 [In, 45 s] 0307654321\n\n",
        new String(Files.readAllBytes(phone.resolve(LOG)), "UTF-8"));
    // The old content is put back so that the tree comparison shows the log as the only file the
    // report touched.
    Files.write(phone.resolve(LOG), "old".getBytes());
    assertEquals(before, tree());

    fresh();
    run = start();
    form();
    // The check's progress alert is cancelled before Go, so the report stops after writing only
    // its header.
    cancelProgress();
    go("Generate report");
    assertEquals(ABORTED, end(run));
    assertEquals(header, new String(Files.readAllBytes(phone.resolve(LOG)), "UTF-8"));
    }

  @Test
  public void squeezeKeepsTheNewestRecordOfEachNumber() throws Exception
    {
    // record 6, of its own number, has no done word to set, so it is kept as it is
    byte[] six = Arrays.copyOf(Files.readAllBytes(rec(5)), 0x8A);
    // Record 6 is built from record 5, cut to 0x8A bytes and given its own number.
    six[15] = 0x11;
    six[0x88] = 0x21;
    six[0x89] = 0;
    Files.write(rec(6), six);
    byte[] map = Files.readAllBytes(phone.resolve(MAIN));
    // Sets bit 6 (mask 0x40 in byte 4) so that record 6 is listed.
    map[4] |= 0x40;
    Files.write(phone.resolve(MAIN), map);
    Thread run = start();
    go("Squeeze lists");
    assertEquals(DONE, end(run));
    // Records 0, 1, 2 and 24 must be deleted, along with the index files and without any log.
    assertKept(3, 4, 5);
    assertArrayEquals(six, Files.readAllBytes(rec(6)));
    assertFalse(Files.exists(phone.resolve("0/System/apo/idx/00000")));
    assertFalse(Files.exists(phone.resolve("0/System/apo/idx/00010")));
    assertFalse(Files.exists(phone.resolve("0/System/apo/idx/00030")));
    assertFalse(Files.exists(phone.resolve(LOG)));
    }

  @Test
  public void squeezeWithSeparateListsKeepsTheNewestOfEachNumberAndCallType() throws Exception
    {
    Thread run = start();
    go("Squeeze lists", "Separate lists");
    assertEquals(DONE, end(run));
    // Keeping type apart as well saves records 1 and 2 that the plain squeeze deleted.
    assertKept(1, 2, 3, 4, 5);
    }

  @Test
  public void musicLoopsWhileTheReportRunsThenTheFinishedSoundPlays() throws Exception
    {
    PrintStream out = System.out;
    ByteArrayOutputStream played = new ByteArrayOutputStream();
    System.setOut(new PrintStream(played, true));
    try
      {
      Thread run = start();
      go("Generate report", "Music & Beep");
      assertEquals(DONE, end(run));
      }
    finally
      {
      System.setOut(out);
      }
    String log = played.toString();
    int looped = log.indexOf("Player: playing /sound/looped.mid looped");
    assertTrue(looped >= 0);
    // The finished sound must be printed after the looped music starts.
    assertTrue(log.indexOf("Player: playing /sound/finished.wav", looped) > looped);
    }

  @Test
  public void endSavesAChangedBitmapAndAStartAfterPauseEnds() throws Exception
    {
    Thread run = start();
    MainFlowForm form = form();
    Field lists = MainFlowMidlet.class.getDeclaredField("lists");
    lists.setAccessible(true);
    ((mainFile)lists.get(MIDletBridge.getCurrentMIDlet())).deleteFile(0);
    form.commandAction(form.cmd_back, form);
    assertEquals(ABORTED, end(run));
    // 0x3E leaves bits 1 to 5 set and clears bit 0, so the changed bitmap was written at the end.
    assertEquals(0x3E, Files.readAllBytes(phone.resolve(MAIN))[4]);

    fresh();
    run = start();
    form();
    MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    // Pausing and starting again must end the MIDlet with a warning rather than resume.
    access.pauseApp();
    access.startApp();
    assertEquals("Must not\nbe paused!\nStart again,\nplease.", CCanvasAlert.instance.message);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainFlowMidlet);
    run.join(30000);
    }
  }
