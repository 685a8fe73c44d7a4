package com.siemens.mp.media;

import java.io.IOException;

/**
 * Stand-in for the phone's sound device: a player is made for any resource on the class path.
 */
public class Manager
  {
  public static Player createPlayer(String locator) throws IOException
    {
    if(Manager.class.getResource(locator)==null)
      throw new IOException("No resource " + locator);
    return new Player(locator);
    }
  }
