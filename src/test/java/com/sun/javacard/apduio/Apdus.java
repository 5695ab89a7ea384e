/*
 * Builds test APDUs and runs the two exchanges the client tests share, a write followed by a
 * read-back and an echo, against any CadClientInterface. Each one checks status 9000 and the
 * returned bytes.
 */
package com.sun.javacard.apduio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import card.StandInCard;
import java.util.Arrays;

/** The APDUs that the tests send to the stand-in memory card, and their checks. */
final class Apdus {

  static Apdu apdu(int ins, int offset, byte[] data, int le) {
    Apdu apdu = new Apdu();
    // The offset is split into P1 and P2, and P3 is left 0 for the client to derive.
    apdu.command = new byte[] {0x00, (byte) ins, (byte) (offset >> 8), (byte) offset, 0};
    apdu.dataIn = data;
    apdu.Lc = data == null ? 0 : data.length;
    apdu.Le = le;
    return apdu;
  }

  static byte[] bytes(int n) {
    byte[] bytes = new byte[n];
    for (int i = 0; i < n; i++)
      bytes[i] = (byte) (i * 31 + n);
    return bytes;
  }

  /** Writes n bytes at the end of the card's memory and reads them back. */
  static void writeAndReadBack(CadClientInterface cad, int n) throws Exception {
    // Writing at MEMORY - n makes the data end on the last byte of the card's memory; with n 600
    // the offset is 424.
    Apdu write = apdu(0xD6, StandInCard.MEMORY - n, bytes(n), 0);
    cad.exchangeApdu(write);
    assertEquals(0x9000, sw(write));
    Apdu read = apdu(0xB0, StandInCard.MEMORY - n, null, n);
    cad.exchangeApdu(read);
    assertResponse(bytes(n), read);
  }

  static void echo(CadClientInterface cad, int n) throws Exception {
    Apdu echo = apdu(0x11, 0, bytes(n), n);
    cad.exchangeApdu(echo);
    assertResponse(bytes(n), echo);
  }

  static void assertResponse(byte[] expected, Apdu apdu) {
    assertEquals(0x9000, sw(apdu));
    assertEquals(expected.length, apdu.Le);
    // Only the first Le bytes count, since Le holds the received length after the exchange.
    assertArrayEquals(expected, Arrays.copyOf(apdu.dataOut, apdu.Le));
  }

  static int sw(Apdu apdu) {
    return (apdu.sw1sw2[0] & 0xff) << 8 | (apdu.sw1sw2[1] & 0xff);
  }
}
