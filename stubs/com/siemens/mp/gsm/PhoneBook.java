package com.siemens.mp.gsm;

/**
 * Stand-in for the SIM's phone book: this emulated phone has no SIM, so its own number is empty.
 */
public class PhoneBook
  {
  public static String getMDN()
    {
    return "";
    }
  }
