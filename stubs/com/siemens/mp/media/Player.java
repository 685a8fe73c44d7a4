package com.siemens.mp.media;

/**
 * Stand-in for a player of the phone's sound device; it prints what it plays. A loop count of -1
 * plays until stop, any other ends at once in PREFETCHED.
 */
public class Player
  {
  public static final int PREFETCHED = 300;
  public static final int STARTED = 400;

  private final String locator;
  private int loopCount = 1;
  private int state = 0;


  Player(String locator)
    {
    this.locator = locator;
    }

  public void realize()
    {}

  public void setLoopCount(int count)
    {
    loopCount = count;
    }

  public void start()
    {
    System.out.println("Player: playing " + locator + (loopCount==-1 ? " looped" : ""));
    // Finite plays skip STARTED, unlike a real player.
    state = loopCount==-1 ? STARTED : PREFETCHED;
    }

  public void stop()
    {
    state = PREFETCHED;
    }

  public int getState()
    {
    return state;
    }

  public void close()
    {}
  }
