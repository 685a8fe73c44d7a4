/*
 * Loads one call record file into memory, decodes it into name, number, text, date, time, duration
 * and call type, and can append a formatted line to a log file or write a flag back into the
 * record. load must run first: it fills data, fileLength and path, which analize, update_if_need
 * and the log helpers then use. analize walks the record as tagged fields from offset 92. Its
 * values go into fields that reset clears before every load and every parse, so getters return
 * defaults until analize succeeds.
 */
package galronor;

import com.siemens.mp.io.File;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class callFile
 {
  
  private final String logPath = "0:\\Text Module\\squeezer_log.txt";
  private final int 	mode = 1;
  
  private File             file;
  private int              fileLength;
  private byte[]           data;
  private int              nameLength;
  private String           name;
  private int 			   textLength;
  private String		   text;
  private int 			   A;
  private int 			   year;
  private int 			   datePacked;
  private int 			   timePacked;
  private int 			   B;
  private int 			   durationWord;
  private int 			   durationSeconds;  
  private int 			   direction;
  private int 			   call85;
  private int 			   call86;
  private int 			   call87;
  private int 			   call88;
  private int 			   result;
  private int 			   call89;
  private int 			   done;
  private int 			   doneTag;
  private int 			   unknown;  
  private String		   callType;
  private String		   phoneNumber;
  private String		   reserved;
  private String		   dateTime;  
  private String   		   path;
  /**
   * Offset of the 32-bit value that follows a tag whose byte at offset+2 is 0x54; it stays -1 when
   * no such tag was parsed, and then update_if_need refuses to write.
   */
  private int			   donePos;
  
  public callFile()
   {
    file = new File();
    fileLength = 0;
    data = null;
    reset();
   }
  
  /**
   * Returns 1, or -1 when the number has no path or any file step fails. The handler closes the
   * descriptor only if open succeeded, because fd stays -1 until then.
   */
  public int load(int fileno)
   {
    String  path = RecordsMapper.number2path( fileno );
    int     fd = -1;
    
    // Reset runs before the path check so that a failed load does not leave the previous record's
    // parsed values behind.
    reset();
    
    if( path == null ) return -1;
    
    try {
         if( File.exists(path) < 0 ) throw new IOException("Not Exists");
     
         fd = file.open(path);
         if( fd < 0) throw new IOException("Open Error");
  
         fileLength = file.length(fd);
         if( fileLength < 0) throw new IOException("Measuring Error");
  
         data = new byte[fileLength];
         if( data == null ) throw new IOException("Malloc Error");
  
         if( file.read(fd, data, 0, fileLength) < 0) throw new IOException("Read Error");
  
         file.close( fd );
         fd = -1;
        }
    catch  ( Exception err )
     {
      err.printStackTrace();
      try {
           if( fd != -1 ) file.close( fd );
          }
      catch (IOException err2 ) {}
      return -1;
     }
    
    this.path = path;
   
    return 1;
   }
  
  /**
   * Returns -1 when nothing is loaded, 0 when it meets a tag it does not recognise, and 1 after
   * the field loop ends; only the last case derives callType and dateTime.
   */
  public int analize()
   {
    reset();
    if( data == null ) return -1;
    
    // The header keeps the name length at byte 12 and the name bytes from offset 34, decoded with
    // the platform default charset.
    nameLength = data[12];
    if( nameLength == 0 )
      name = "";
    else
      name = new String( data, 34, nameLength );
   
    phoneNumber = "";
    // Bytes 13 to 33 hold the number as decimal digits, two per byte, low nibble first; a nibble
    // of 0xF ends it, so bytes 0x21 then 0xF3 give "123".
    for( int i=13; i<34; i++ )
     {     
      byte sign = (byte)(data[i] & 0xF);
      if( sign == 0xF )
       break;
      
      phoneNumber = phoneNumber + (char)(0x30 + sign);
      
      sign = (byte)((data[i] >> 4) & 0xF);
      if( sign == 0xF )
       break;
      
      phoneNumber = phoneNumber + (char)(0x30 + sign);
     }
    
    // Each branch must move i past its own field, since only the 0x21 0x00 pair or the end of the
    // data stops the loop.
    for( int i = 92; i<fileLength; )
     {
     	byte b = data[i];
     	
     	if(b==(byte)0x21 && data[i+1]==(byte)0x00)
     		break;
     	
     	else if(b==(byte)0x1E)
     	{
     		// Skips the two tag bytes, keeps the next 32-bit value in A, then steps two bytes at a
     		// time until a 32-bit value equal to 0x51 begins, which the next pass parses as the
     		// time field.
     		i = i + 2;
     		A = readInt(i);
     		while(readInt(i)!=0x51)
     			i = i + 2;
     	}
     	
     	else if(b==(byte)0x50) // TEXT
     	{
     		// After the four tag bytes come two 16-bit lengths: dLength, used only to jump past
     		// the field, and textLength in characters.
     		i = i + 4;
     		// Little-endian 16-bit lengths.
     		int dLength = (data[i]&0xFF)+((data[i+1]&0xFF)<<8);
     		i = i + 2;
     		textLength = (data[i]&0xFF)+((data[i+1]&0xFF)<<8);
     		i = i + 2;
     		text="";
     		for(int a=0;a<textLength;a++)
     		{
     			// Each character is two bytes, low byte first, so 0x41 0x00 gives 'A'.
     			text = text + (char)((data[i+a*2]&0xFF)+((data[i+a*2+1]&0xFF)<<8));
     		}
     		// Stepping back two bytes puts i at the textLength word, so dLength is counted from
     		// there.
     		i = i - 2 + dLength;
     	}
     	
     	else if(b==(byte)0x51)  // TIME
     	{
     		// Four 32-bit words follow the tag word; dateTime and printinfo later split the low
     		// two bytes of datePacked and the low three bytes of timePacked into two-digit parts.
     		i = i + 4;
     		year = readInt(i);
     		i = i+4;
     		datePacked = readInt(i);
     		i = i+4;
     		timePacked = readInt(i);
     		i = i+4;
     		B = readInt(i);
     		i = i+4;
     	}
     	
     	else if(b==(byte)0x52)  // DURATION
     	{
     		i = i + 4;
     		durationWord = readInt(i);
     		i = i+4;
     		
     		// Only the low 16 bits of the word are kept as the duration.
     		durationSeconds = durationWord & 0xFFFF;	
     		
     	}
     	
     	else if(b==(byte)0x53)  // skipped, no value read
     	{
     		// Only the 4-byte tag is skipped, so the next field starts right after it.
     		i = i + 4;
     	}
     	
     	else if(b==(byte)0x55)  // DIRECTION
     	{
     		i = i + 4;
     		call85 = readInt(i);
     		i = i+4;
     		direction = call85;
     	}
     	
     	else if(b==(byte)0x56)
     	{
     		i = i + 4;
     		call86 = readInt(i);
     		i = i+4;
     	}
     	
     	else if(b==(byte)0x57)
     	{
     		i = i + 4;
     		call87 = readInt(i);
     		i = i+4;
     	}
     	
     	else if(b==(byte)0x58)
     	{
     		i = i + 4;
     		call88 = readInt(i);
     		i = i+4;
     	}
     	
     	else if(b==(byte)0x59)
     	{
     		i = i + 4;
     		call89 = readInt(i);
     		i = i+4;
     		result = call89;
     	}
     	
     	else if(b==(byte)0x5A)
     	{
     		i = i + 4;
     		unknown = readInt(i);
     		i = i+4;
     	}
     	
     	else
     	{
     		// Any other word is accepted only when its byte at offset+2 is 0x54; the word after it
     		// becomes done and its offset is kept for update_if_need. Otherwise parsing stops with
     		// 0 and callType and dateTime stay empty.
     		int unidentified = readInt(i);
     		
     		if((unidentified & 0x00ff0000)!=0x00540000) 
     		{
     			return 0;
     		}
     		else
     		{
     			doneTag = unidentified;
     			done = readInt(i+4);
     			donePos = i+4;
     			i = i+4;
     			i = i+4;
     		}
     	}	
     }
    
    
    // Direction 0 counts as outgoing and anything else as incoming; result 1 picks the plain
    // label, and any other value, including the reset value -1, picks Failed or Ignored.
    if(direction==0)
    {
    	if(result==1)
    		callType = "Out";
    	else
    		callType = "Out (Failed)";
    }
    else
    {
    	if(result==1)
    		callType = "In";
    	else
    		callType = "In (Ignored)";
    }
    
    // Year and five two-digit parts are joined without separators: year 7, datePacked 0x0C03 and
    // timePacked 0x1E0F09 give "07", "03", "12", "09", "15", "30", which is "070312091530".
    dateTime = tooZeroes(year);
    dateTime = dateTime + tooZeroes(datePacked & 0xFF);
    dateTime = dateTime + tooZeroes((datePacked & 0xFF00)>>8);
    dateTime = dateTime + tooZeroes(timePacked & 0xFF);
    dateTime = dateTime + tooZeroes((timePacked & 0xFF00)>>8);    
    dateTime = dateTime + tooZeroes((timePacked & 0xFF0000)>>16);
       
    return 1;
   }
  
  /**
   * Adds one leading zero only to one-character results: 7 gives "07", while 12 and 123 stay as
   * they are and -1 stays "-1".
   */
  public static String tooZeroes(int number)
  {
  	String ret = String.valueOf(number);
  	if(ret.length()==1)
  		ret = "0" + ret;
  	return ret;  	
  }
  
  /**
   * A failed delete is ignored, and the header is then appended to whatever file remains.
   */
  public void printseparator()
  {
	  if(file==null) return;
	  
	  try
	  {
	   if(File.exists(logPath)>=0)
		   File.delete(logPath);
	  }
	  catch(IOException e)
	  {}
	  
	  appendLog(logPath,"-----------------\n"+
			  		    "GalroNor Log\n"+
			  		    "-----------------\n");
  }
  
  /**
   * Uses the same packed parts as analize in another order: second date byte, first date byte,
   * year, then the three time bytes, followed by call type, seconds and number. It expects analize
   * to have run, otherwise callType is empty.
   */
  public void printinfo() 
  {
	  if(file==null) return;
	  
	  
	  String output = "";
	  output = output + tooZeroes((datePacked & 0xFF00)>>8);
	  output = output + ".";
	  output = output + tooZeroes(datePacked & 0xFF);
	  output = output + ".";
	  output = output + tooZeroes(year);
	  output = output + " ";
	  output = output + tooZeroes(timePacked & 0xFF);
	  output = output + ":";
	  output = output + tooZeroes((timePacked & 0xFF00)>>8);
	  output = output + ":";
	  output = output + tooZeroes((timePacked & 0xFF0000)>>16);
	  
	  output = output + " [";
	  output = output + callType;
	  output = output + ", ";
	  output = output + durationSeconds;
	  output = output + " s] ";
	  
	  if(phoneNumber.compareTo("")!=0)
		  output = output + phoneNumber;
	  if(name.compareTo("")!=0)
		  output = output + " ("+text+")";
	  
	  output = output + "\n\n";
	  
	  appendLog(logPath,output);
  }
  
  /**
   * Little-endian 32-bit read. It returns -1 when fewer than four bytes remain.
   */
  private int readInt(int offset)
   {
	// The last mask keeps the top byte with its sign, so bytes FF FF FF FF also read as -1.
	if( offset <= data.length - 4 )
		return (data[offset+0] << 0) &   0xFF
			 | (data[offset+1] << 8) &   0xFF00
			 | (data[offset+2] << 16) &  0xFF0000
			 | (data[offset+3] << 24) & ~0xFFFFFF;
	else
		return -1;
	  
   }
  
  /**
   * Sets -1 on direction, result, the lengths and donePos to mark them unset, and empty strings so
   * getters and printinfo never meet null; data, fileLength and path are kept so a loaded file can
   * be parsed again.
   */
  private void reset()
   {
     nameLength = -1;
     name = "";
     textLength = -1;
     text="";
     A = 0;
     year = 0;
     datePacked = 0;
     timePacked = 0;
     B = 0;
     durationWord = 0;
     done = 0;
     doneTag = 0;
     call85 = 0;
     call86 = 0;
     call87 = 0;
     call88 = 0;
     call89 = 0;
     unknown = 0;
     direction = -1;
     result = -1;
     callType = "";
	 phoneNumber = "";
	 reserved = "";
	 dateTime = "";	  
     durationSeconds = 0;
     donePos = -1;

	 return;
   }

  public String getPhoneNumber()
   {
	  return phoneNumber;
   }
  
  public String getDateTime()
   {
	  return dateTime;
   }

  /**
   * Reads the raw fields rather than callType, so before analize (direction -1, result -1) it
   * returns 2.
   */
  public int getCalltype() 
   {
    if(direction==0)
        return 0;	//OUTGOING
    
    if(result==1)
    	return 1;	//INCOMING
    else
    	return 2;	//INCOMING IGNORED
	  
   }

  /**
   * Returns 1 without writing when done is already 1, and -1 when no file is loaded or analize
   * found no flag offset. Otherwise it sets the flag byte, adds one to the 16-bit little-endian
   * counter in bytes 2 and 3 with carry (0xFF 0x00 becomes 0x00 0x01) and writes the whole buffer
   * back to the loaded path.
   */
  public int update_if_need() 
   {
   	if(done==1) return 1;
   	if(path==null) return -1;
   	if(donePos<0) return -1;
   	
   	data[donePos] = (byte)1;
   	data[2]++;
   	if(data[2]==0)
   		data[3]++;
    
    int     fd = -1;
    try
     {
      fd = file.open(path);
      if( fd < 0) throw new IOException("W+ Open Error");

      if( file.write(fd, data, 0, fileLength) < 0) throw new IOException("Write Error");

      file.close( fd );
      fd = -1;
     }
    catch ( Exception err )
     {
      try {
           if( fd != -1 ) file.close( fd );
          }
      catch (IOException err2 ) {}
      return -1;
     }
    
    return 1;
   }

  /**
   * Seeks to the current end of the file and writes there; returns 0 on success and -1 on any
   * failure, closing the descriptor if it was opened.
   */
  private int appendLog(String fileName, String text)
  {
  	if(this.file==null) return -1;
  	
	int fd = -1;
	
    try
    {
      fd = this.file.open(fileName);
      if( fd < 0) throw new IOException("Log File W+ Open Error");

      int offset = this.file.length(fd);
      if( offset < 0) throw new IOException("Log File Measuring Error");

      if(this.file.seek(fd, offset) < 0) throw new IOException("Log File Rewind Error");

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream daos = new DataOutputStream(baos);
        
      // writeUTF throws when the encoded text exceeds 65535 bytes, and that ends in -1.
      daos.writeUTF(text);
      byte[] tdata = baos.toByteArray();
	 
      // skip the 2-byte length prefix written by writeUTF
      if(this.file.write(fd, tdata, 2, tdata.length-2) < 0) throw new IOException("Log File Write Error");
      
      this.file.close( fd );
      fd = -1;
      return 0;
        
     }
    catch ( Exception err )
     {
      try {
           if( fd != -1 ) this.file.close( fd );
          }
      catch (IOException err2 ) {}
      return -1;
     }
  }
 }
