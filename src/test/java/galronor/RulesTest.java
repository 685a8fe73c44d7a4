/*
 * Tests callFile, RecordsMapper and mainFile directly on the copied phone folder, without the
 * emulator. A record is built byte by byte to check decoding, the report line and the done flag;
 * the mapper is checked at its range ends, and the check and erase are checked on a damaged
 * folder.
 */
package galronor;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The rules that the jobs rest on: decoding a record, mapping record numbers, checking the bitmap.
 */
public class RulesTest extends PhoneFolderTest
  {
  /** Record 6: an odd number of digits, a 70-character name and the done word last. */
  byte[] record(String name, int doneTag)
    {
    // Little-endian buffer large enough for the fields; it is trimmed to the written length at the
    // end.
    ByteBuffer b = ByteBuffer.allocate(400).order(ByteOrder.LITTLE_ENDIAN);
    // Absolute puts leave the position unchanged, so the tagged fields can be written by position
    // below.
    b.put(2, (byte)1).put(12, (byte)1).put(34, (byte)'A');
    b.position(13);
    // These five bytes hold the nine digits that getPhoneNumber must return.
    b.put((byte)0x21).put((byte)0x43).put((byte)0x65).put((byte)0x87).put((byte)0xF9);
    b.position(92);
    // From the date asserted below, the packed ints read as month | day<<8 and hour | minute<<8 |
    // second<<16.
    b.putInt(0x51).putInt(2026).putInt(12 | 24<<8).putInt(23 | 59<<8 | 7<<16).putInt(0);
    // The low 16 bits of 0x10000 | 75 give the 75 s shown in the log line.
    b.putInt(0x52).putInt(0x10000 | 75).putInt(0x55).putInt(1).putInt(0x59).putInt(0);
    // The name field gives its byte length, 2 plus two per character, then the character count,
    // then UTF-16 characters.
    b.putInt(0x50).putShort((short)(2 + 2*name.length())).putShort((short)name.length());
    for(int i=0; i<name.length(); i++)
      b.putChar(name.charAt(i));
    // The done word comes last, followed by 1.
    b.putInt(doneTag).putInt(1);
    return Arrays.copyOf(b.array(), b.position());
    }

  @Test
  public void analizeDecodesALongTextNameAndTheDoneWordThatEndsTheRecord() throws Exception
    {
    // 70 characters with a non-ASCII one, to check that a long name reaches the log as UTF-8.
    String name = String.join("", Collections.nCopies(35, "Aé"));
    Files.write(rec(6), record(name, 0x00540000));
    callFile file = new callFile();
    assertEquals(1, file.load(6));
    assertEquals(1, file.analize());
    assertEquals("123456789", file.getPhoneNumber());
    assertEquals("20261224235907", file.getDateTime());
    assertEquals(2, file.getCalltype());
    file.printinfo();
    assertEquals("24.12.2026 23:59:07 [In (Ignored), 75 s] 123456789 (" + name + ")\n\n",
        new String(Files.readAllBytes(phone.resolve(LOG)), "UTF-8"));
    // the done flag is read, so the record is not written again
    assertEquals(1, file.update_if_need());
    assertArrayEquals(record(name, 0x00540000), Files.readAllBytes(rec(6)));

    Files.write(rec(6), record(name, 0x00530000));
    file.load(6);
    // With tag 0x00530000 in place of 0x00540000, analize rejects the record.
    assertEquals(0, file.analize());
    }

  @Test
  public void recordsMapperMapsNumbersFrom0To1023() throws Exception
    {
    // 1023 is the last valid number: 1023/23 = 44 = 0x2c and 1023%23 = 11 = 0x0b.
    assertEquals("0:\\system\\apo\\calrec\\2c\\0b", RecordsMapper.number2path(1023));
    // Offset 4 + 13/8 = 5 and mask 1 << 13%8 = 0x20.
    assertEquals(5, RecordsMapper.number2off(13));
    assertEquals(0x20, RecordsMapper.number2bit(13));
    // Numbers outside 0 to 1023 give null or -1.
    assertNull(RecordsMapper.number2path(1024));
    assertEquals(-1, RecordsMapper.number2off(-1));
    }

  @Test
  public void checkFailsOnARecordWithoutItsBitAndIndexFilesThatCanNotBeErased() throws Exception
    {
    mainFile lists = new mainFile();
    assertEquals(1, lists.load());
    assertEquals(1, lists.check(null));
    // The highest record number in the sample is 24.
    assertEquals(24, lists.getBiggestRec());

    // Record 6 has no bit set in the bitmap, so a file there makes the check fail.
    Files.write(rec(6), new byte[0]);
    lists = new mainFile();
    lists.load();
    assertEquals(-1, lists.check(null));

    // A folder holding a subfolder under idx cannot be erased, so eraseDatabases reports 0.
    Files.createDirectories(phone.resolve("0/System/apo/idx/00011/sub"));
    assertEquals(0, lists.eraseDatabases());
    }
  }
