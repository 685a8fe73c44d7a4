package com.siemens.mp.game;

/**
 * Stand-in for the phone's tone generator: prints the tone it would sound.
 */
public class Sound
  {
  public static void playTone(int freq, int time)
    {
    System.out.println("Sound: tone " + freq + " Hz, " + time + " ms");
    }
  }
