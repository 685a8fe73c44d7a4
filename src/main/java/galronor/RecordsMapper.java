/*
 * Maps a record index from 0 to 1023 to a byte offset and bit mask in a bitmap that starts at byte
 * 4, and to a file path. Out-of-range indices give -1 or null.
 */
package galronor;

public class RecordsMapper {
  public static int number2off(int ind)
    {
    int offset = -1;
    if(ind>=0 && ind<=1023)
      offset = 4+(ind>>3);
    return offset;
    }
  
  public static byte number2bit(int ind)
    {
    int b = -1;
    if(ind>=0 && ind<=1023)
      b = 1 << (ind&7);
    return (byte)b;
    }
  
  public static String number2path(int ind)
    {
    String path = null;
    
    if(ind>=0 && ind<=1023)
      path = "0:\\system\\apo\\calrec\\" + toHex2(ind/23) + "\\"  + toHex2(ind%23);
    
    return path;
    }

  private static String toHex2(int n)
    {
    String s0 = Integer.toHexString(n);
    if(s0.length()==1) s0 = '0' + s0;
    return s0;
    }
  
  }
