/*
 * Holds one block in a fixed 40-byte buffer, with size counting the bytes up to and including the
 * EDC. set builds an outgoing block and check validates an incoming one, both through the same XOR
 * over the first size bytes. A full block of IFS information bytes takes 3 + 32 + 1 = 36 bytes.
 */
package com.sun.javacard.apduio;

/**
 * One T=1 block: the opcode or PCB, the length of the information
 * (2 bytes, big-endian), the information and the EDC, the XOR of all
 * bytes before it.
 */
public class T1Block {

  /** The most information bytes that one block carries. */
  public static final int IFS = 32;
  /** The offset of the information in the buffer. */
  static final int INF = 3;

  byte[] buffer = new byte[40];
  int size;

  /**
   * Builds the block.
   * @param pcb the opcode or PCB.
   * @param inf the buffer that holds the information.
   * @param offset the offset of the information in <code>inf</code>.
   * @param length the length of the information.
   */
  public void set(int pcb, byte[] inf, int offset, int length) {
    buffer[0] = (byte) pcb;
    buffer[1] = (byte) (length >> 8);
    buffer[2] = (byte) length;
    if (length > 0)
      System.arraycopy(inf, offset, buffer, INF, length);
    size = INF + length + 1;
    // The EDC slot is zeroed first, so a stale byte there does not enter the XOR that computes it.
    buffer[size - 1] = 0;
    buffer[size - 1] = edc();
  }

  /**
   * Returns the opcode or PCB.
   * @return the opcode or PCB.
   */
  public int getPCB() {
    return buffer[0] & 0xff;
  }

  /**
   * Returns the length of the information.
   * @return the length.
   */
  public int getLength() {
    // Big-endian 16-bit length, from 0 to 65535.
    return (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff);
  }

  /**
   * Checks a block that was received: its size and its EDC.
   * @throws T1Exception (-1) if the block is malformed.
   */
  void check() throws T1Exception {
    // The size must be 3 + length + 1, and the XOR over the whole block, received EDC included,
    // must be 0. For example, F0 00 00 F0 passes.
    if (size != INF + getLength() + 1 || edc() != 0)
      throw new T1Exception(-1);
  }

  private byte edc() {
    byte edc = 0;
    for (int i = 0; i < size; i++)
      edc ^= buffer[i];
    return edc;
  }
}
