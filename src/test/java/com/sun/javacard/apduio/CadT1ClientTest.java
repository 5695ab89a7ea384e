/*
 * Tests CadT1Client against a StandInCard on a fresh local port for each test, and against fixed
 * byte streams holding crafted blocks, to cover chaining, refusal of malformed and unexpected
 * blocks, and reading blocks that arrive in pieces.
 */
package com.sun.javacard.apduio;

import static com.sun.javacard.apduio.Apdus.apdu;
import static org.junit.Assert.assertArrayEquals;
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

public class CadT1ClientTest {

  private Socket socket;
  private CadT1Client cad;

  @Before
  public void connect() throws Exception {
    socket = new Socket("localhost", StandInCard.listen("t1"));
    cad = new CadT1Client(socket.getInputStream(), socket.getOutputStream());
  }

  @After
  public void close() throws Exception {
    socket.close();
  }

  @Test
  public void powersUpAndDown() throws Exception {
    assertArrayEquals(StandInCard.ATR, cad.powerUp());
    cad.powerDown();
  }

  @Test
  public void exchangesInChainedBlocks() throws Exception {
    cad.powerUp();
    Apdus.writeAndReadBack(cad, 20);
    // The echo encodes to 4 + 1 + 100 + 1 = 106 bytes, sent as 4 chained blocks; the 102-byte
    // response also comes back in 4.
    Apdus.echo(cad, 100);
    // Writing 600 bytes sends 607 encoded bytes in 19 blocks, and the 602-byte response to the
    // read also comes in 19.
    Apdus.writeAndReadBack(cad, 600);
  }

  @Test
  public void refusesWhilePoweredDown() {
    Apdu apdu = apdu(0x11, 0, null, 0);
    // Exchanging before power up is expected to fail with code -127 in the message.
    assertTrue(assertThrows(T1Exception.class, () -> cad.exchangeApdu(apdu)).getMessage().contains("-127"));
  }

  @Test
  public void refusesBrokenAndUnexpectedBlocks() throws Exception {
    // The length 0 matches the size 4, but the XOR of F0 00 00 00 is F0, so check gives -1.
    byte[] badEdc = {(byte) 0xF0, 0, 0, 0};
    assertThrows(T1Exception.class, new CadT1Client(new ByteArrayInputStream(badEdc),
        new ByteArrayOutputStream())::powerUp);
    // the answer to power up, then an R-block where an I-block is due
    byte[] rBlock = {(byte) 0xF0, 0, 0, (byte) 0xF0, (byte) 0x80, 0, 0, (byte) 0x80};
    // The power-up answer F0 00 00 F0 is valid. The next block, 80 00 00 80, has a good EDC but
    // bit 0x80 set, so the I-block test gives -2.
    CadT1Client unexpected = new CadT1Client(new ByteArrayInputStream(rBlock), new ByteArrayOutputStream());
    unexpected.powerUp();
    assertThrows(T1Exception.class, () -> unexpected.exchangeApdu(apdu(0x11, 0, null, 0)));
  }

  @Test
  public void readsBlocksInPiecesUntilTheStreamEnds() throws Exception {
    // The EDC is right (F0^04^3B^80^01^81 = CF), and the information is the ATR.
    byte[] answer = {(byte) 0xF0, 0, 4, 0x3B, (byte) 0x80, 0x01, (byte) 0x81, (byte) 0xCF};
    ByteArrayInputStream byByte = new ByteArrayInputStream(answer) {
      @Override
      public synchronized int read(byte[] b, int off, int len) {
        // Each read hands over at most one byte, so the test expects the block to be assembled
        // across many reads.
        return super.read(b, off, Math.min(len, 1));
      }
    };
    CadT1Client pieces = new CadT1Client(byByte, new ByteArrayOutputStream());
    assertArrayEquals(StandInCard.ATR, pieces.powerUp());
    // The stream holds nothing after the ATR, so reading the answer ends in EOFException.
    assertThrows(EOFException.class, () -> pieces.exchangeApdu(apdu(0x11, 0, null, 0)));
  }
}
