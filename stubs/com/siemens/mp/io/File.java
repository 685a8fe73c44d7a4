package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * Stand-in for the phone's flash file system, on the folder named by the system property
 * phone.dir: drive "0:" is its subfolder "0", and each part of a name is matched to an existing
 * entry without regard to case, as the phone does.
 */
public class File
  {
  private final Hashtable<Integer, RandomAccessFile> descriptors = new Hashtable<Integer, RandomAccessFile>();
  private int nextDescriptor = 0;


  private static java.io.File resolve(String name) throws IOException
    {
    if(name==null) throw new IOException("No name");

    java.io.File f = new java.io.File(System.getProperty("phone.dir", "."));
    String[] parts = name.replace(":", "").split("\\\\");
    for(int i=0;i<parts.length;i++)
      {
      String part = parts[i];
      String[] entries = f.list();
      for(int e=0; entries!=null && e<entries.length; e++)
        if(entries[e].equalsIgnoreCase(part)) part = entries[e];
      f = new java.io.File(f, part);
      }
    return f;
    }


  private RandomAccessFile get(int fd) throws IOException
    {
    RandomAccessFile raf = descriptors.get(fd);
    if(raf==null) throw new IOException("Bad descriptor");
    return raf;
    }


  /** Returns 0 when the file or folder is there, -1 when not. */
  public static int exists(String name) throws IOException
    {
    return resolve(name).exists() ? 0 : -1;
    }

  public static int delete(String name) throws IOException
    {
    if(!resolve(name).delete()) throw new IOException("Can not delete " + name);
    return 0;
    }

  /** Opens for reading and writing at position 0, creating the file and its folders. */
  public int open(String name) throws IOException
    {
    java.io.File f = resolve(name);
    f.getParentFile().mkdirs();
    descriptors.put(nextDescriptor, new RandomAccessFile(f, "rw"));
    return nextDescriptor++;
    }

  public int length(int fd) throws IOException
    {
    return (int)get(fd).length();
    }

  public int seek(int fd, int offset) throws IOException
    {
    get(fd).seek(offset);
    return offset;
    }

  public int read(int fd, byte[] buf, int offset, int len) throws IOException
    {
    get(fd).readFully(buf, offset, len);
    return len;
    }

  public int write(int fd, byte[] buf, int offset, int len) throws IOException
    {
    get(fd).write(buf, offset, len);
    return len;
    }

  public void close(int fd) throws IOException
    {
    get(fd).close();
    descriptors.remove(fd);
    }
  }
