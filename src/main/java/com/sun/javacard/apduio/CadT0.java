/*
 * Moves TLP224 messages over a pair of streams. Sending writes the message buffer up to its length
 * and flushes. Receiving reads the two header bytes, then the rest into the same buffer, records
 * the length and checks the start byte and the LRC.
 */
package com.sun.javacard.apduio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A card device that speaks TLP224 messages on a stream (T=0).
 */
public class CadT0 extends CadDevice {

  private DataInputStream in;
  private OutputStream out;

  /**
   * Constructor.
   * @param inputStream input stream to receive messages from a card device.
   * @param outputStream output stream to send messages to a card device.
   */
  public CadT0(InputStream inputStream, OutputStream outputStream) {
    super((byte) 0);
    in = new DataInputStream(inputStream);
    out = outputStream;
  }

  /**
   * Sends a message to the card device.
   * @param msg the message.
   * @throws IOException if an I/O error occurs.
   */
  public void sendTLP224Message(TLP224Message msg) throws IOException {
    // The flush pushes the whole message out at once, so the device can answer before the next
    // receive.
    out.write(msg.getData(), 0, msg.getLength());
    out.flush();
  }

  /**
   * Reads one message from the card device.
   * @param msg the message that receives it.
   * @throws IOException if an I/O error occurs or the stream ends.
   * @throws TLP224Exception if the message does not start with 0x60 or its LRC is wrong.
   */
  public void receiveTLP224Message(TLP224Message msg) throws IOException, TLP224Exception {
    byte[] data = msg.getData();
    // Byte 1 counts the bytes after the header minus the LRC, so a message has L+3 bytes; L=1
    // means 4. The buffer must hold up to 258 bytes, and an early end of the stream gives
    // EOFException.
    in.readFully(data, 0, 2);
    int length = (data[1] & 0xff) + 3;
    in.readFully(data, 2, length - 2);
    // The length is set before the check, so even a rejected message records what was read. XORing
    // all L+3 bytes, LRC included, gives 0 only when the LRC matches.
    msg.setLength(length);
    // -1: not a status of the reader, the message itself is broken
    if (data[0] != 0x60 || msg.computeLRC(length) != 0)
      throw new TLP224Exception(-1);
  }
}
