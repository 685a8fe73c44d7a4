/*
 * Wait screen that draws a centred green message above a 100-pixel progress bar and offers a
 * Cancel command. The caller pushes a percentage with updateProgress and text with setWaitText,
 * then polls getWannaToStop, which turns true once Cancel is pressed. The painting flag keeps
 * repaint requests from piling up while paint runs.
 */
package galronor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class CProgressAlert extends Canvas implements CommandListener
  {
  final static String STOP_COMMAND_LABEL = "Cancel";

  /**
   * Set only by commandAction and never cleared, so one cancel lasts for this instance's lifetime.
   */
  private boolean wannaToStop = false;
  private Command stopCommand = null;

  public static CProgressAlert instance = null;
  
  protected int progress = 0;
  protected String message="";
  private int lineCount = 0;
  
  /**
   * True while paint runs; updateProgress then skips its repaint request, and a nested paint
   * returns at once.
   */
  private boolean painting = false;


  public CProgressAlert()
    {
    instance = this;

    setTitle("Wait, please");

    stopCommand = new Command(STOP_COMMAND_LABEL, Command.BACK, 0);
       
    addCommand(stopCommand);
    this.setCommandListener(this);
    }

  
  public void updateProgress(int progr) 
    {
    progress = progr;
    // The value is always stored, but a repaint is asked for only when the screen is visible; a
    // hidden screen shows the latest value on its next paint.
    if (isShown() && !painting) 
      {
      Thread.yield();
      repaint();
      }
    }


  public void setWaitText(String message) 
    {
    if(message==null)
      { this.message = ""; lineCount = 0; }
    else   
      {
      this.message = message;
      lineCount = 0;
      int i;
      for(i=0;i<this.message.length();i++)
        if(this.message.charAt(i)=='\n') lineCount++;
      }   

    // Reuses updateProgress to repaint with the new text and the unchanged progress.
    updateProgress(progress);
    }    


  public void paint(Graphics g) 
    {
    if (painting)
      return;

    painting = true;
    g.setColor(0x00000000);
    g.fillRect(0,0,getWidth(),getHeight());

    // draw the message and a progress bar
    g.setColor(0x0000ff00);

    int h;
      
    // h is the bottom of the text block: half of its (lineCount+1) lines below the vertical
    // centre.
    h = getHeight()/2 + (lineCount+1)*g.getFont().getHeight() / 2;
    int cx = getWidth() / 2;
    
    g.drawString(message,cx,h,Graphics.HCENTER|Graphics.BOTTOM);

    g.setColor(0x00007f00);
    // Outline 100 wide and 8 high, 4 pixels below the text.
    g.drawRect(cx-50,h+4,100,8);
    
    g.setColor(0x0000ff00);
    int p = progress;
    // Values above 100 are capped so the fill, one pixel per percent, stays inside the outline.
    if(p>100) p = 100;
    g.fillRect(cx-50+1, h+5, p, 7);

    painting = false;
    }

  
  /* we need to return if stop is wanted */
  public boolean getWannaToStop()
    { return wannaToStop; }


  /* catch user's stop */
  public void commandAction(Command command, Displayable displayable) 
    {
    if (command.getCommandType() == Command.BACK) 
      {
      wannaToStop = true;
      // Removes Cancel after the first press, so the stop request is made only once.
      removeCommand(stopCommand);
      }
    }

  }
