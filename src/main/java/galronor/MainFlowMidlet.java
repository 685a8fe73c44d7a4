package galronor;

import com.siemens.mp.game.Sound;
import com.siemens.mp.gsm.PhoneBook;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainFlowMidlet extends MIDlet
 {
  private static MainFlowMidlet instance;
  
  private MainFlowForm mainForm;
  private CCanvasAlert alertCanvas;

  private mainFile lists;
  
  private boolean paused = false;

  private final String abortedMessage = "Aborted\nby user.";

  
  /**
   * Creates a new MainFlow MIDlet instance.
   */
  public MainFlowMidlet() 
    {
    instance = this;
    }


  /**
   * Start the MainFlow application.
   */
  public void startApp()
    {
    alertCanvas = new CCanvasAlert();

    if (paused)
      {
      errorExit("Must not\nbe paused!\nStart again,\nplease.");
      return;
      }

    alertCanvas.setText(0,"Calls Squeezer\nv 1.1 by \ndevuser");
    Display.getDisplay(this).setCurrent(alertCanvas);
    System.gc();
    // Keeps the splash visible for 2 s before loading the lists.
    sleep(2000);

    lists = new mainFile();
    if(lists.load() == -1)
      {
      errorExit("Error reading\ncall lists.\nHaves any?");
      return;
      }
      
    // show progress screen
    CProgressAlert  progress = new CProgressAlert();
    progress.updateProgress(0);
    progress.setWaitText("Checking\nfile system...");
    
    Display.getDisplay(this).setCurrent(progress);

    int r = lists.check(progress);

    if(r==0) { stopExit(abortedMessage); return; }

    if(r==-1)
      {
      errorExit("Calls Lists\nseems to be\ndamaged.\nTake a look.");
      return;
      }
    
    // The later checks guarantee getBiggestRec() is at least 1, so the percentage divisions below
    // never divide by zero.
    if(lists.getBiggestRec()==-1)
      {
      errorExit("Calls Lists\nare empty.\nNothing to do.");
      return;
      }

    if(lists.getBiggestRec()==0)
      {
      errorExit("Calls Lists\ncontains only\none record.\nNothing to do.");
      return;
      }

      
    // create main screen
    try
      {
      mainForm = new MainFlowForm();
      Display.getDisplay(this).setCurrent(mainForm);
      }
    catch (Exception e)
      {}


    // wait user's input  
    while(mainForm.bLaunched==false)
      {
      sleep(500);
      }

    // exit if aborted
    if(mainForm.bAborted==true)
      {
      stopExit(abortedMessage);
      return;
      }

    Player melody = null;
    
    // start looped melody if both Beep and Report or Squeezing selected
    if(mainForm.needBeep() && (mainForm.needReport() || mainForm.needSqueezing()))
      {
      try {
        melody = Manager.createPlayer("/sound/looped.mid");
        melody.realize();
        // A loop count of -1 plays the melody repeatedly until it is stopped before the final
        // sound.
        melody.setLoopCount(-1);
        melody.start();
        }
      catch(Exception ex) {}   
      }

    
    // --------------------------
    // generate report if asked
    // --------------------------
    
    callFile file = new callFile();
    
    if(mainForm.needReport()==true)
      {
      progress.updateProgress(0);
      progress.setWaitText("Generating\nreport...");
      Display.getDisplay(this).setCurrent(progress);

      file.printseparator();
      
      for(int ind=0; ind<=lists.getBiggestRec(); ind++)
        {
        // For example, with the biggest record at 40 and ind at 10, the bar shows 25%.
        progress.updateProgress(100*ind/lists.getBiggestRec());
        
        if(progress.getWannaToStop())
          {
          stopExit(abortedMessage);
          return;
          }

        if(lists.exists(ind)==false) continue;

        if(file.load(ind)!=1)
          continue;

        if(file.analize()!=1)
          continue;

        file.printinfo();
        }

      progress.updateProgress(100);
      sleep(1000);
      }

    
    // --------------------------
    // squeezing go
    // --------------------------
    
    if(mainForm.needSqueezing()==true)
      {
      progress.updateProgress(0);
      progress.setWaitText("Clearing\nindex\ndatabase...");
      Display.getDisplay(this).setCurrent(progress);

      // The index files are cleared before squeezing; a result of 0 means that failed.
      if(lists.eraseDatabases()==0)
        {
        errorExit("Can not\nerase index\nfiles.");
        return;
        }

      progress.updateProgress(100);
      sleep(1000);


      // Go squeeze the lists
      callFile file1 = new callFile();

      progress.updateProgress(0);
      progress.setWaitText("Squeezing\ncall lists...");
      Display.getDisplay(this).setCurrent(progress);

      String number = "";
      String otherNumber = "";

      boolean  useCallType = mainForm.needSeparatedLists();
      
      // Go back from last file
      
      for(int ind1=lists.getBiggestRec(); ind1>=0; ind1--)
        {
        progress.updateProgress(100-(100*ind1/lists.getBiggestRec()));
        
        if(progress.getWannaToStop())
          break;

        if(lists.exists(ind1)==false) continue;

        if(file.load(ind1)!=1)
          continue;

        if(file.analize()!=1)
          continue;

        number = file.getPhoneNumber();

        // A record that analyses with an empty number is deleted outright.
        if(number.compareTo("")==0)
          { // source file can't contain empty number for erroneous records
          lists.deleteFile(ind1);
          continue;
          }  

        // this is the latest record with this number now
        
        file.update_if_need();
        
        for(int ind0=ind1-1; ind0>=0; ind0--)
          {
          if(lists.exists(ind0)==false) continue;

          if(file1.load(ind0)!=1)
            continue;

          if(file1.analize()!=1)
            continue;

          otherNumber = file1.getPhoneNumber();
          if(otherNumber.compareTo("")==0)
            { // source file can't contain empty number for erroneous records
            lists.deleteFile(ind0);
            continue;
            }  
            
          // Only entries with the same number are compared, and with separate lists also the same
          // call type.
          if(otherNumber.compareTo(number)!=0)
            continue;
          
          if(useCallType)
            if(file.getCalltype()!=file1.getCalltype())
              continue;
              
          // The date-time strings are compared lexicographically; the lower-index record is
          // deleted when it is not newer.
          if(file.getDateTime().compareTo(file1.getDateTime())>=0)
            lists.deleteFile(ind0);
          else
            {
            // if it is the older then it is needed to 
            // delete current record 
            lists.deleteFile(ind1);
            // and then start next one
            file1.update_if_need();
            // The outer record is gone, so the scan of lower indices ends here for it.
            break;
            }  
          }
        }

      progress.updateProgress(100);
      sleep(1000);

      // save the list
      progress.updateProgress(0);
      progress.setWaitText("Saving datas...");

      // Writes only when records were deleted.
      if(lists.isModified()) lists.save();
       
      progress.updateProgress(100);
      sleep(1000);


      // query the own phone number; the result is not used
      try {
        PhoneBook.getMDN();
        number = null;
        }
      catch(Exception ex) {}   

      if(progress.getWannaToStop())
        {
        stopExit(abortedMessage);
        return;
        }
      }  


    // --------------------------
    // end
    // --------------------------
    
    // Beep it
    if(mainForm.needBeep()==true)
      {
      Player p2 = null;
      try {
        // if I already play the melody - stop it first
        if(melody!=null && melody.getState()==Player.STARTED)
          melody.stop();
        
        // then play finished melody
        int flag = 0;
        try {
          // A WAV finish sound is tried first, with MIDI as the fallback.
          p2 = Manager.createPlayer("/sound/finished.wav");
          flag = 1;
          }
        catch(Exception ex) {}   
        if(flag==0)
          { // if no wav - try to find mid
          try {
            p2 = Manager.createPlayer("/sound/finished.mid");
            flag = 1;
            }
          catch(Exception ex) {}   
          }  
          
        if(flag!=0)
          {
          p2.realize();
          p2.setLoopCount(1);
          p2.start();
          // wait here until played
          while(p2.getState()!=Player.PREFETCHED)
            sleep(500);
          // and free resource here
          p2.close();
          p2 = null;
          }
        }
      catch(Exception ex)
        {
        // if no file has found or error create player -
        // just sound a beep
        Sound.playTone(500,500);   
        }   
      }

  
    stopExit("All done.\nExit...");
    }


  /**
   * Pause the MainFlow application.
   */
  public void pauseApp()
    {
    paused = true;
    }

  /**
   * Destroy the MainFlow application instance.
   * 
   * @param unconditional if true the Midlet must be cleaned up
   */
  public void destroyApp(boolean unconditional)
    {
    mainForm = null;
    alertCanvas = null;
    if(lists!=null)
      {
      // Unsaved list changes are written even on an abrupt destroy.
      if(lists.isModified()) lists.save();
      lists = null;
      }
    }

  /**
   * Exits the MainFlow Application.
   */
  public static void quitApp()
    {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
    }

  public void sleep(long millis)
    {
    try
      {
      Thread.sleep(millis);  
      }
    catch(InterruptedException ex)
      {}
    }  


  /**
   * Shows an info message for 2 s and then quits; errorExit does the same with the error icon.
   */
  public void stopExit(String message)
    {
    alertCanvas.setText(0,message);
    Display.getDisplay(this).setCurrent(alertCanvas);
    sleep(2000);
    quitApp();
    }  


  public void errorExit(String message)
    {
    alertCanvas.setText(1,message);
    Display.getDisplay(this).setCurrent(alertCanvas);
    sleep(2000);
    quitApp();
    }  


  }
