/*
 * Keeps an in-memory copy of a bitmap file in which each bit marks whether a numbered call record
 * exists, and checks it against the record files on disk. load reads the whole bitmap and sets
 * bitCount from its size. check, exists and deleteFile use RecordsMapper to turn a record number
 * into a byte offset, a bit mask and a file path. deleteFile clears a bit and removes the file,
 * marking the copy modified until save writes it back.
 */
package galronor;

import com.siemens.mp.io.File;

import java.io.IOException;

public class mainFile
 {
  private final String     mainPath = "0:\\System\\apo\\calrec\\main";
  
  private byte[]           data;
  private File             file;
  private int              fileLength;
  /**
   * Number of bits after the first four bytes; a 20-byte file gives (20-4)*8 = 128 record numbers
   * for check to scan.
   */
  private int              bitCount;
  /**
   * Stays -1 until check finds a present record, then holds the highest such number.
   */
  private int 			   biggestRec;
  private boolean          modified;  
  
  public mainFile()
   {
	data = null;
    file = new File();
    fileLength = 0;
    bitCount = 0;
    biggestRec = -1;
    modified = false;
   }
  
  public int load()
   {
    int fd = -1;

    try
     {
      if( File.exists(mainPath) < 0 ) throw new IOException("Not Exists");

      fd = file.open(mainPath);
      if( fd < 0) throw new IOException("Open Error");

      fileLength = file.length(fd);
      if( fileLength < 0) throw new IOException("Measuring Error");

      data = new byte[fileLength];
      if( data == null ) throw new IOException("Malloc Error");

      bitCount = (fileLength - 4) << 3;

      if( file.read(fd, data, 0, fileLength) < 0) throw new IOException("Read Error");

      file.close( fd );
      fd = -1;
     }
    catch ( Exception err )
     {
      err.printStackTrace();
      try {
           if( fd != -1 ) file.close( fd );
          }
      catch (IOException err2 ) {}
      return -1;
     }
    
    return 1;
   }

  /**
   * Writes the whole buffer back over the file; only a successful write clears modified, so a
   * failed save leaves it set.
   */
  public int save()
   {
    int fd = -1;
    
    try 
    {
	    fd = file.open(mainPath);
	    if( fd < 0) throw new IOException("W+ Open Error");
	
	    if( file.write(fd, data, 0, fileLength) < 0) throw new IOException("Write Error");

	    file.close( fd );
	    fd = -1;
    }
    catch(Exception err)
    {
    	try {
	           if( fd != -1 ) file.close( fd );
	          }
	      catch (IOException err2 ) {}
	      return -1;
    }
    
	// Успешное сохранение
    modified = false;
    return 1;
   }


  /**
   * Returns 1 when file and bit both exist, 0 when neither does, and -1 on a mismatch or when a
   * lookup throws, as when an offset of -1 indexes data.
   */
  private int checkRecord(int number)
  {
    boolean fileExists = 	true;
    boolean bitExists = 	true; 
   
    try
     {
      fileExists = File.exists(RecordsMapper.number2path(number)) >= 0;
      
      int off = RecordsMapper.number2off(number);
      byte bit = RecordsMapper.number2bit(number);
      bitExists = (data[off] & bit) != 0;
     }
    catch (Exception err)
     {
      err.printStackTrace();
      return -1;
     }
    
    if( fileExists == true && bitExists == true ) return  1; // запись есть
    if( fileExists == false && bitExists == false ) return 0; // записи нет
    
    return -1; // файл и битовая карта не совпадают
  }

  /**
   * Scans each record number below bitCount in order and reports progress as a percentage, so i=64
   * of 128 shows 50. Returns 0 when the alert asks to stop, -1 at the first mismatch and 1 at the
   * end; after an early stop biggestRec holds the highest record seen so far.
   */
  public int check(CProgressAlert alert)
  {
    for (int i=0; i<bitCount; i++)
      {
       if(alert != null)
        {
         alert.updateProgress(i*100/bitCount);
         if(alert.getWannaToStop()) return 0;
        }

       int result = checkRecord(i);
      
       if(0 == result) continue; // записи нет
      
       if(-1 == result) return -1; // фатальная ошибка
      
       if( 1 == result ) biggestRec = i;
      }
    
    return 1;
  }


  public  int getBiggestRec()
   {
	  return biggestRec;
   }

  
  public boolean isModified()
   {
    return modified;
   }

  
  /**
   * Reads only the in-memory bitmap, so it reflects deletions made since load even before save.
   */
  public boolean exists(int number)
   {
    if( data == null )		// если main не загружался
        return false;
     else if( RecordsMapper.number2off(number) == -1 )
        return false;
     else
    	return (data[RecordsMapper.number2off(number)] & RecordsMapper.number2bit(number)) != 0;
   }
  
  
  /**
   * Sets modified even when nothing changes, clears the bit when the bitmap is loaded, then
   * deletes the file if present. Returns 0 for a number with no offset or when deleting throws,
   * and 1 otherwise.
   */
  public int deleteFile(int number)
   {
    modified = true;
    
    if( data != null )
     {
      int off = RecordsMapper.number2off(number);
      if(off == -1)
    	  return 0;
      byte bit = RecordsMapper.number2bit(number);

      // Masking with 0xFF keeps the complement within a byte: bit 0x04 gives mask 0xFB, so only
      // that bit is cleared.
      data[off] &= (~bit) & 0xFF;
     }
    
    try
     {
      String path = RecordsMapper.number2path(number);
      if( path != null )
       if( File.exists(path) >= 0 )
        {
    	  File.delete(path);
        }
     }
    catch (IOException err) { return 0; }
    
    return 1;
   }

  /**
   * Deletes up to ten fixed index files and skips the ones that do not exist; returns 1, or 0 as
   * soon as a check or delete throws, which leaves the later files in place.
   */
  public int eraseDatabases() 
  { 
	String basePath = "0:\\System\\apo\\idx\\000";
	
    if(file==null) return 0;
  	
    try
    {
      if(File.exists(basePath+"00")>=0)
  	    File.delete(basePath+"00");
    
      if(File.exists(basePath+"10")>=0)
      	File.delete(basePath+"10");
        if(File.exists(basePath+"11")>=0)
      	File.delete(basePath+"11");
        if(File.exists(basePath+"30")>=0)
      	File.delete(basePath+"30");
        if(File.exists(basePath+"31")>=0)
      	File.delete(basePath+"31");
        if(File.exists(basePath+"32")>=0)
      	File.delete(basePath+"32");
        if(File.exists(basePath+"33")>=0)
      	File.delete(basePath+"33");
        if(File.exists(basePath+"34")>=0)
      	File.delete(basePath+"34");
        if(File.exists(basePath+"35")>=0)
      	File.delete(basePath+"35");
        if(File.exists(basePath+"36")>=0)
      	File.delete(basePath+"36");
    
      return 1;
    }
    catch(IOException e)
    {
    	return 0;
    }
    
  }
 }
