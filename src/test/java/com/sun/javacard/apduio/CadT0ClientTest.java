/*
 * Tests CadT0Client against a StandInCard served on a fresh local port for each test, with a
 * socket opened before each test and closed after it. A separate client reads fixed byte streams
 * to check how broken answers are refused.
 */
package com.sun.javacard.apduio;

import static com.sun.javacard.apduio.Apdus.apdu;
import static com.sun.javacard.apduio.Apdus.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import card.StandInCard;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CadT0ClientTest {

  private Socket socket;
  private CadT0Client cad;

  @Before
  public void connect() throws Exception {
    socket = new Socket("localhost", StandInCard.listen("t0"));
    cad = new CadT0Client(socket.getInputStream(), socket.getOutputStream());
  }

  @After
  public void close() throws Exception {
    socket.close();
  }

  @Test
  public void powersUpAndDown() throws Exception {
    assertArrayEquals(StandInCard.ATR, cad.powerUp());
    // Two power downs in a row, with and without prepareToShutDown, are both expected to succeed.
    cad.powerDown(false);
    cad.powerDown();
  }

  @Test
  public void exchangesShortCases() throws Exception {
    cad.powerUp();
    Apdu none = apdu(0x11, 0, null, 0);
    cad.exchangeApdu(none);
    assertEquals(0x9000, Apdus.sw(none));
    Apdus.writeAndReadBack(cad, 200);
    Apdus.echo(cad, 200);
    ((ClientT0Protocol) cad.protocol).setAuto61xx(false);
    // With automatic 61xx handling off, the card's 61 64 (100 bytes waiting) is expected to reach
    // the caller as the status instead of being fetched.
    Apdu echo = apdu(0x11, 0, bytes(100), 100);
    cad.exchangeApdu(echo);
    assertEquals(0x6164, Apdus.sw(echo));
  }

  @Test
  public void envelopesExtendedCases() throws Exception {
    cad.powerUp();
    // 600 bytes exceed the short form, so this goes through the extended path.
    Apdus.writeAndReadBack(cad, 600);
    // 430 bytes and Le: the two bytes of Le go in two ENVELOPE commands
    Apdus.echo(cad, 430);
  }

  @Test
  public void refusesWhatItCannotSend() throws Exception {
    Apdu apdu = apdu(0x11, 0, null, 0);
    // Before powerUp, the exchange is expected to fail with a TLP224 status whose code, 21,
    // appears in the message.
    assertTrue(assertThrows(TLP224Exception.class, () -> cad.exchangeApdu(apdu)).getMessage().contains("21"));
    cad.powerUp();
    Apdu tooLong = apdu(0x11, 0, bytes(250), 0);
    // 250 bytes of data are expected to be refused with status 18, and an Le of 32768 with
    // IllegalArgumentException.
    assertTrue(assertThrows(TLP224Exception.class, () -> cad.exchangeApdu(tooLong)).getMessage().contains("18"));
    assertThrows(IllegalArgumentException.class, () -> cad.exchangeApdu(apdu(0xB0, 0, null, 32768)));
  }

  @Test
  public void refusesBrokenAnswers() throws Exception {
    // a power down answer with a wrong LRC, then the end of the stream
    CadT0Client broken = new CadT0Client(new ByteArrayInputStream(new byte[] {0x60, 1, 0, 0x60}),
        new ByteArrayOutputStream());
    // The XOR of 60 01 00 60 is 01, not 0, so the first call fails on the LRC; the second finds
    // the stream empty.
    assertThrows(TLP224Exception.class, broken::powerDown);
    assertThrows(EOFException.class, broken::powerDown);
  }
}
