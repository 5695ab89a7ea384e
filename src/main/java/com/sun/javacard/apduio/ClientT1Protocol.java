/*
 * Runs one APDU exchange over a CadT1Client as chains of I-blocks. The encoded APDU is cut into
 * pieces of at most IFS bytes; every piece but the last has the more bit set and waits for an
 * R-block. The response chain is then read, each chained piece is acknowledged with an R-block,
 * and the last two bytes become the status word. The send and receive sequence bits live in this
 * object and carry over between exchanges; nothing here resets them.
 */
package com.sun.javacard.apduio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A concrete implementation of the <code>ClientProtocol</code>
 * class for T=1.
 */
public class ClientT1Protocol extends ClientProtocol {

  private int sendSequence;
  private int receiveSequence;

  /**
   * The constructor.
   * @param cad the CadT1Client.
   */
  public ClientT1Protocol(CadT1Client cad) {
    // Installs fresh inBlock and outBlock objects in the client, replacing any it held.
    this.cad = cad;
    cad.inBlock = new T1Block();
    cad.outBlock = new T1Block();
  }

  /**
   * Sends the specified APDU to the smart card in I-blocks, and returns the
   * complete data from the card.
   *
   * @param apdu the Apdu that is sent to a card.
   * @throws IOException if an I/O error occurs.
   * @throws T1Exception if a block is malformed (-1) or unexpected (-2).
   */
  public void exchangeApdu(Apdu apdu) throws IOException, T1Exception {
    CadT1Client cadt1 = (CadT1Client) cad;
    byte[] command = encode(apdu);

    // A command always has at least its 4 header bytes, so at least one block goes out. Example: a
    // 600-byte write encodes to 607 bytes and goes as 18 blocks of 32 and a last one of 31.
    for (int offset = 0; ; offset += T1Block.IFS) {
      int length = Math.min(T1Block.IFS, command.length - offset);
      boolean more = offset + length < command.length;
      // The N(S) bit goes in bit 0x40 and the more bit in 0x20.
      cadt1.outBlock.set(sendSequence << 6 | (more ? 0x20 : 0), command, offset, length);
      cadt1.sendBlock(cadt1.outBlock);
      // Toggling before the wait means the R-block must carry the next N(S) in bit 0x10; after
      // sending with sequence 0, 0x90 is expected.
      sendSequence ^= 1;
      if (!more)
        break;
      // the card acknowledges each chained block with an R-block
      cadt1.receiveBlock(cadt1.inBlock);
      if (cadt1.inBlock.getPCB() != (0x80 | sendSequence << 4))
        throw new T1Exception(-2);
    }

    ByteArrayOutputStream response = new ByteArrayOutputStream();
    while (true) {
      cadt1.receiveBlock(cadt1.inBlock);
      int pcb = cadt1.inBlock.getPCB();
      // Masking with 0x9F requires bit 0x80 and the low five bits to be clear, leaving only N(S)
      // and the more bit free; pcb >> 6 must then equal the expected N(S). For example, 0x60
      // passes when receiveSequence is 1.
      if ((pcb & 0x9F) != 0 || pcb >> 6 != receiveSequence)
        throw new T1Exception(-2);
      response.write(cadt1.inBlock.buffer, T1Block.INF, cadt1.inBlock.getLength());
      // Once toggled, this is the N(S) expected next, which the R-block below sends in bit 0x10.
      receiveSequence ^= 1;
      if ((pcb & 0x20) == 0)
        break;
      // ask for the next block of the chain
      cadt1.outBlock.set(0x80 | receiveSequence << 4, null, 0, 0);
      cadt1.sendBlock(cadt1.outBlock);
    }

    byte[] data = response.toByteArray();
    // The response must hold at least the two status bytes; a shorter one makes Le negative and
    // Arrays.copyOf throws.
    apdu.Le = data.length - 2;
    apdu.dataOut = Arrays.copyOf(data, apdu.Le);
    apdu.sw1sw2[0] = data[apdu.Le];
    apdu.sw1sw2[1] = data[apdu.Le + 1];
  }

  /**
   * Encodes an APDU in its short or extended form.
   */
  private static byte[] encode(Apdu apdu) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(apdu.command, 0, 4);
    // In extended form Lc is written as 0 followed by two bytes, and Le as two bytes with a
    // leading 0 only when there is no data. out.write keeps the low byte, so a short Le of 256
    // goes out as 00. Example: Lc 0 and Le 600 give the header then 00 02 58.
    boolean extended = apdu.Lc > 255 || apdu.Le > 256;
    if (apdu.Lc > 0) {
      if (extended) {
        out.write(0);
        out.write(apdu.Lc >> 8);
      }
      out.write(apdu.Lc);
      out.write(apdu.dataIn, 0, apdu.Lc);
    }
    if (apdu.Le > 0) {
      if (extended) {
        if (apdu.Lc == 0)
          out.write(0);
        out.write(apdu.Le >> 8);
      }
      out.write(apdu.Le);
    }
    return out.toByteArray();
  }
}
