/*
 * Checks Apdu's pure helpers: getCase on both sides of the short and extended limits of Lc and Le,
 * and the round trip from a CLA byte to a channel and back.
 */
package com.sun.javacard.apduio;

import static com.sun.javacard.apduio.Apdus.apdu;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApduTest {

  @Test
  public void casesFollowLcAndLe() {
    int[][] lcLeCase = {{0, 0, 1}, {0, 256, 2}, {255, 0, 3}, {255, 256, 4},
                        {0, 257, 5}, {256, 0, 6}, {256, 1, 7}, {1, 257, 7}};
    for (int[] c : lcLeCase)
      assertEquals(c[2], apdu(0x11, 0, new byte[c[0]], c[1]).getCase());
  }

  @Test
  public void channelsMapToInterIndustryCLA() {
    Apdu apdu = new Apdu();
    int[][] claChannel = {{0x03, 3}, {0x83, 3}, {0x40, 4}, {0x4F, 19}};
    for (int[] c : claChannel) {
      apdu.command[0] = (byte) c[0];
      assertEquals(c[1], apdu.getChannelInfo());
      // makeISOInterIndustryCLA never sets bit 0x80, so 0x83 comes back as 0x03; the & 0x7F allows
      // for that.
      assertEquals(c[0] & 0x7F, apdu.makeISOInterIndustryCLA(apdu.getChannelInfo()));
    }
  }
}
