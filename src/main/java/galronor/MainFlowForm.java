/*
 * Options form with a multiple-choice group of tasks and Go and Cancel commands. The caller polls
 * bLaunched, then reads bAborted and the need methods. itemStateChanged inserts a "Separate lists"
 * entry at index 1 while the first task is checked and removes it otherwise. The group therefore
 * holds 3 or 4 entries, and each need method picks its index from the current size.
 */
package galronor;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Options form: lets the user choose the tasks to run.
 */

public class MainFlowForm extends Form implements CommandListener, ItemStateListener
 {
  /**
   * Set by Go, by Cancel or by a failed setup; once true, commandAction ignores further commands.
   */
  public boolean  bLaunched = false;
  /**
   * True only after Cancel.
   */
  public boolean  bAborted = false;
  
  private ChoiceGroup toDoGroup;

  protected Command cmd_go, cmd_back;

  
  /**
   * Construct a new MainFlow Screen instance.
   */
  public MainFlowForm()
    {
    super("Calls Squeezer");

    try
      { initUi(); }
    catch (Exception e)
      {
      e.printStackTrace();
      // A failed setup sets bLaunched so that a caller polling it stops waiting.
      bLaunched = true;  //force exit
      }
    }


  /**
   * User interface intialization.
   */  
  private void initUi() throws Exception
    {
    toDoGroup = new ChoiceGroup("To Do:", Choice.MULTIPLE);
    toDoGroup.append("Squeeze lists", null);
    toDoGroup.append("Generate report", null);
    toDoGroup.append("Music & Beep",null);

    append(toDoGroup);

    // register command and listener
    setCommandListener(this);
    setItemStateListener(this);

    cmd_go = new Command("Go", Command.SCREEN,0);
    cmd_back = new Command("Cancel", Command.BACK,0);

    addCommand(cmd_go);
    addCommand(cmd_back);

    // By default only the first task is checked.
    toDoGroup.setSelectedIndex(0,true);
    toDoGroup.setSelectedIndex(1, false);
    toDoGroup.setSelectedIndex(2, false);

    // Runs itemStateChanged once, so the checked first task adds its extra entry before the user
    // sees the form.
    toDoGroup.notifyStateChanged();
    }


  /**
   * Item linkage rules
   */
  public void itemStateChanged(Item i) 
    {
    // Ignores the item argument and works from the whole group's state.
    int k = toDoGroup.size();

    boolean [] flags = new boolean[k];

    toDoGroup.getSelectedFlags(flags);

    if(flags[0])
      {
      // The size checks stop a second insert when the entry already exists, and a delete that
      // would remove a real task when it is absent.
      if(k==3)
        toDoGroup.insert(1,"Separate lists",null);
      }
    else
      {  
      if(k==4)
        toDoGroup.delete(1);
      }  
    }
    

  /**
   * A command action was performed.
   * 
   * @param c the command
   * @param d the current displayable
   */
  
  public void commandAction(Command c, Displayable d)
    {
    if(bLaunched) return;

    if (c == cmd_back) 
      {
      bLaunched = true;
      bAborted = true;
      }

    if (c == cmd_go) 
      {
      bLaunched = true;
      }
    }


  public boolean needSqueezing()
    { return toDoGroup.isSelected(0); }
  public boolean needSeparatedLists()
    {
    // Index table: with 3 entries, report is 1 and beep is 2; with 4 entries, separate is 1,
    // report is 2 and beep is 3.
    if(toDoGroup.size()==3) return false; 
    return toDoGroup.isSelected(1);
    }
  public boolean needReport()
    {
    if(toDoGroup.size()==3) return toDoGroup.isSelected(1);
    return toDoGroup.isSelected(2);
    }
  public boolean needBeep()
    {
    if(toDoGroup.size()==3) return toDoGroup.isSelected(2);
    return toDoGroup.isSelected(3);
    }
 }
