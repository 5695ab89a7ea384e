/*
 * Exchanges T1Block frames over a pair of streams and adds the power commands, whose opcodes 0xF0
 * and 0xF1 take the PCB position with no information. One T1Block is reused for every power
 * exchange. Power up is split into sendPowerUp followed by retrieveATR, while power down sends and
 * waits for the echoed opcode in one call. The package-private sendBlock and receiveBlock are also
 * driven by ClientT1Protocol with its own blocks.
 */
package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A card device that speaks T=1 blocks on a stream.
 */
public class CadT1 extends CadDevice {

  private static final int POWER_UP = 0xF0;
  private static final int POWER_DOWN = 0xF1;

  private T1BlockReader reader;
  private OutputStream out;
  private T1Block block = new T1Block();

  /**
   * Constructor.
   * @param inputStream input stream to receive blocks from a card device.
   * @param outputStream output stream to send blocks to a card device.
   */
  public CadT1(InputStream inputStream, OutputStream outputStream) {
    super((byte) 1);
    reader = new T1BlockReader(inputStream);
    out = outputStream;
  }

  /**
   * Asks the card device to power up the card.
   * @throws IOException if an I/O error occurs.
   */
  public void sendPowerUp() throws IOException {
    block.set(POWER_UP, null, 0, 0);
    sendBlock(block);
  }

  /**
   * Reads the answer to power up.
   * @return the card ATR (Answer To Reset).
   * @throws IOException if an I/O error occurs.
   * @throws T1Exception if the block is malformed or not the answer.
   */
  public byte[] retrieveATR() throws IOException, T1Exception {
    receiveBlock(block);
    // The answer must echo the power-up opcode; any other block gives -2, the code this package
    // uses for an unexpected block.
    if (block.getPCB() != POWER_UP)
      throw new T1Exception(-2);
    // The ATR is the information bytes, copied out so that later reuse of block cannot change the
    // returned array.
    return Arrays.copyOfRange(block.buffer, T1Block.INF, T1Block.INF + block.getLength());
  }

  /**
   * Powers down the card and reads the answer.
   * @throws IOException if an I/O error occurs.
   * @throws T1Exception if the answer is malformed or not the answer.
   */
  public void sendPowerDown() throws IOException, T1Exception {
    block.set(POWER_DOWN, null, 0, 0);
    sendBlock(block);
    // The answer overwrites the block just sent, since both use the same T1Block.
    receiveBlock(block);
    if (block.getPCB() != POWER_DOWN)
      throw new T1Exception(-2);
  }

  /**
   * Sends one block.
   * @param b the block.
   * @throws IOException if an I/O error occurs.
   */
  void sendBlock(T1Block b) throws IOException {
    out.write(b.buffer, 0, b.size);
    out.flush();
  }

  /**
   * Reads one block.
   * @param b the block that receives it.
   * @throws IOException if an I/O error occurs.
   * @throws T1Exception (-1) if the block is malformed.
   */
  void receiveBlock(T1Block b) throws IOException, T1Exception {
    // The reader fills the buffer and returns the byte count; check then tests that count against
    // the length field and verifies the EDC.
    b.size = reader.readT1Block(b.buffer, false);
    b.check();
  }
}
