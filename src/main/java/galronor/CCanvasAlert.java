/*
 * Full-screen black canvas that shows a green, possibly multi-line message with an optional info
 * or error icon to its left. The constructor publishes the instance in a static field and loads
 * both icons, and setText stores the text, counts its lines and repaints.
 */
package galronor;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CCanvasAlert extends Canvas
  {
  /**
   * Set by the constructor, so it refers to the most recently created alert.
   */
  public static CCanvasAlert instance = null;

  
  protected String message="";
  private int lineCount = 0;
  /**
   * 0 selects the info icon and 1 the error icon; setText turns any other value into 0.
   */
  private int iconType = 0;

  Image info_icon = null;
  Image error_icon = null;


  public CCanvasAlert()
    {
    instance = this;

    setTitle("Calls Squeezer");
    setCommandListener(null);

    // If an image fails to load, its field stays null and paint draws the text without that icon.
    try {
      info_icon = Image.createImage("/icons/devuser.png");
      error_icon = Image.createImage("/icons/erroricon.png");
      }
    catch(IOException ex) {}
    }

  
  public void setText(int iconType,String message) 
    {
    if(message==null)
      { this.message = ""; lineCount = 0; }
    else   
      {
      this.message = message;
      // lineCount counts newline characters, one less than the text lines; "A\nB\nC" gives 2.
      lineCount = 0;
      int i;
      for(i=0;i<this.message.length();i++)
        if(this.message.charAt(i)=='\n') lineCount++;
      }   

    if(iconType!=0 && iconType!=1)
      iconType = 0;
    this.iconType = iconType;
      
    repaint();
    }    


  public void paint(Graphics g) 
    {
    // fill background 
    g.setColor(0);
    g.fillRect(0,0,getWidth(),getHeight());

      
    int cy = getHeight(); 
    cy /=2;
      
    int cx = getWidth();
    cx /=2; 

    int w;

    if(iconType==0)
      {
      if(info_icon!=null)
        {
        // With width 176 and a 100-pixel message: cx is 88 and the icon's left edge is
        // 88-50-16=22; cx then moves to 104 so the text clears the icon.
        w = cx-g.getFont().stringWidth(message)/2-16;
        g.drawImage(info_icon,w,cy,Graphics.LEFT|Graphics.VCENTER);
        cx += 16;
        }
      }
    else if(iconType==1)  
      {
      if(error_icon!=null)
        {
        w = cx-g.getFont().stringWidth(message)/2-16;
        g.drawImage(error_icon,w,cy,Graphics.LEFT|Graphics.VCENTER);
        cx += 16;
        }
    
      }


    // Moves the text bottom half the block height below centre; with two newlines and a 12-pixel
    // font, w = cy + 3*12/2 = cy+18.
    w = cy + (lineCount+1)*g.getFont().getHeight() / 2;
      
    g.setColor(0x0000ff00);
    g.drawString(message,cx,w,Graphics.HCENTER|Graphics.BOTTOM);
    }
  }
