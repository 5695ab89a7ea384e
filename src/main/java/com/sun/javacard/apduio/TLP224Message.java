/*
 * Wraps a buffer supplied by the caller, kept by reference, with a length that CadT0 sets after
 * reading into it. CadT0 writes from and reads into that buffer directly.
 */
package com.sun.javacard.apduio;

/**
 * One TLP224 message: 0x60, a length byte L, L bytes and the LRC.
 */
public class TLP224Message {

  private byte[] data;
  private int length;

  /**
   * Constructor.
   * @param data the buffer that holds the message.
   */
  public TLP224Message(byte[] data) {
    this.data = data;
  }

  /**
   * Returns the buffer that holds the message.
   * @return the buffer.
   */
  public byte[] getData() {
    return data;
  }

  /**
   * Returns the length of the message, LRC included.
   * @return the length.
   */
  public int getLength() {
    return length;
  }

  /**
   * Sets the length of the message, LRC included.
   * @param length the length.
   */
  public void setLength(int length) {
    this.length = length;
  }

  /**
   * Computes the LRC of the first bytes of the message.
   * @param n the number of bytes.
   * @return the XOR of the first <code>n</code> bytes.
   */
  public int computeLRC(int n) {
    // Bytes are sign-extended before the XOR, so the result can be negative; the mask brings it
    // back to 0 to 255. Over a whole message the result is 0 exactly when its LRC is right.
    int lrc = 0;
    for (int i = 0; i < n; i++)
      lrc ^= data[i];
    return lrc & 0xff;
  }
}
