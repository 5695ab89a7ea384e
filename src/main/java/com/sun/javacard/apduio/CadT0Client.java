/*
 * Drives a card terminal over a pair of streams by building TLP224 frames in one shared command
 * buffer and reading replies into one shared response buffer. powerUp sends a power-up frame and
 * copies the ATR out of the reply. Only after that does it create the ClientT0Protocol that
 * exchangeApdu delegates to, and powerDown sends its own frame and drops that protocol. The
 * package-level isoIn and isoOut build the data-in and data-out frames that ClientT0Protocol sends
 * for each APDU step, and every frame builder locks commandMsg so a request and its reply are
 * never interleaved with another.
 */
package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *<code>CadT0Client</code> class (for the client side) provides a
 * connection to the server based CAD using TLP224 protocol (T=0)
 * via a sepcified InputStream and OutputStream.
 * Applications must use <code>CadT0Client</code> class to
 * communicate with a terminal application that doesn't have a smart card
 * reader attached.
 * The <code>CadT0Client</code> class converts the commands into ISO 7816
 * APDUs format. It also provides extra commands to support <code>envelope</code> 
 * and <code>get response</code> commands.
 */
public class CadT0Client extends CadT0
    implements CadClientInterface {
    
  /**
   * Reused for every reply, so its contents are valid only until the next frame is received under
   * the commandMsg lock.
   */
  protected TLP224Message responseMsg;
  /**
   * 258 bytes hold the largest frame isoIn can build: 9 bytes of header, length and LRC around up
   * to 249 data bytes.
   */
  protected TLP224Message commandMsg = new TLP224Message(new byte[258]);
  /**
   * Null until powerUp succeeds and again after powerDown; exchangeApdu checks it to reject use
   * while powered down.
   */
  protected ClientProtocol protocol;

  /**
   * Constructs a <code>CadT0Client</code> object.
   * @param inputStream input stream to receive APDU from a card device  
   * (client).
   * @param outputStream output stream to send APDU to card device  
   * (client).
   */
  public CadT0Client(InputStream inputStream, OutputStream outputStream) {
    super(inputStream, outputStream);
    responseMsg = new TLP224Message(new byte[258]);
  }


  /**
   * Sends an APDU to a card device, and returns the response from the card.
   * The Apdu class contains this information, which is complete with the
   * response body and status word.
   * 
   * @param apdu the Apdu that is sent to a card.
   * @throws IOException if an I/O error occures.
   * @throws CadTransportException if the Apdu is malformed, illegal,
   * or if <code>CadT0Client</code> is powered down. 
   */
  public void exchangeApdu(Apdu apdu) throws IOException, CadTransportException {
    if(protocol == null)
      throw new TLP224Exception(21);
    protocol.exchangeApdu(apdu);
  }

  /**
   * Powers down the smart card. Same as <code>powerDown(true)</code>
   * @throws IOException if an I/O error occurs.
   * @throws CadTransportException if the reader reports an error.
   */
  public void powerDown() throws IOException, CadTransportException {
    powerDown(true);
  }

  /**
   * Powers down the smart card, then discards the <code>Protocol</code>
   * information. A <code>Protocol</code> object can no longer be used unless
   * <code>powerUp</code> is called again.
   * 
   * @throws IOException if an I/O error occurs.
   * @throws CadTransportException if the reader reports an error.
   */
  public void powerDown(boolean prepareToShutDown) throws IOException, CadTransportException {
    //powerDown is done through TLP224.
    
    synchronized (commandMsg) {
      byte [] msgData = commandMsg.getData();

      // Frame layout used throughout: byte 0 is a fixed lead byte, byte 1 counts the bytes between
      // it and the LRC, then come the opcode and its arguments.
      msgData[0] = 0x60;
      msgData[1] = 0x01;
      msgData[2] = 0x4D;
      
      // The LRC covers the first 3 bytes and is placed right after them, giving a 4-byte frame.
      msgData[3] = (byte) commandMsg.computeLRC( 3 );
      commandMsg.setLength( 4 );

      sendTLP224Message( commandMsg );
      receiveTLP224Message(responseMsg);

      msgData = responseMsg.getData();
      // Byte 2 of the reply is its status; any nonzero value throws before protocol is cleared, so
      // a failed power-down leaves the protocol in place.
      if (msgData[2] != 0)
          throw new TLP224Exception(msgData[2] & 0xff);
    }
    protocol = null;
  }

  
  /**
   * Powers up the smart card. Returns ATR string. 
   * @return the card ATR (Answer To Reset) information.
   * @throws IOException if an I/O error occurs.
   * @throws CadTransportException if a CadTransport error occurs.
   */
  public byte[] powerUp() throws IOException, CadTransportException {
    byte atr[] = null;
    
    //powerUp is done through TLP224.
    
    synchronized (commandMsg) {
      byte[] msgData = commandMsg.getData();

      msgData[0] = 0x60;
      msgData[1] = 0x04;
      msgData[2] = 0x6E;
      msgData[3] = 0x00;
      msgData[4] = 0x00;
      msgData[5] = 0x00;
      msgData[6] = (byte) commandMsg.computeLRC( 6 );
      commandMsg.setLength( 7 );

      sendTLP224Message( commandMsg );
      receiveTLP224Message(responseMsg);

      msgData = responseMsg.getData();
      // On status 0 the reply carries the ATR length in byte 5 and the ATR from byte 6, so a
      // length of 12 copies bytes 6 to 17.
      if (msgData[2] == 0) {
          atr = new byte [msgData[5]];
          System.arraycopy(msgData, 6, atr, 0, msgData[5]);
      }
      else if (msgData[2] == (byte) 0xF7) {
          /* send the reset once more */
          sendTLP224Message( commandMsg );
          receiveTLP224Message(responseMsg);
          // Only one retry is made, and if the second reply also has a nonzero status it is raised
          // as a TLP224Exception.
          if (msgData[2] == 0) {
              atr = new byte [msgData[5]];
              System.arraycopy(msgData, 6, atr, 0, msgData[5]);
          }
          else 
              throw new TLP224Exception(msgData[2] & 0xff);
      }
      else 
          throw new TLP224Exception(msgData[2] & 0xff);
    }

    protocol =  new ClientT0Protocol(this);
    return atr;
  }

  /**
   * Package level function.
   * @param command the command.
   * @param dataIn the input data.
   * @param length the input data length.
   * @param sw1sw2 the output sw1sw2.
   * @return the status.
   * @exception IOException the IO exception.
   * @exception TLP224Exception the TLP exception.
   */
  int isoIn(byte command[], byte dataIn[], int length, byte sw1sw2[])  
    throws IOException, TLP224Exception {
    // 249 data bytes plus the 9 framing bytes fill the 258-byte command buffer; longer data has to
    // be split by the caller, as the envelope path does.
    if( length > 249) {
      throw new TLP224Exception(18);
    }

    synchronized (commandMsg) {
      byte[] msgData = commandMsg.getData();

      msgData[0] = 0x60;
      // Counts the opcode, 4 header bytes, the length byte and the data: Lc 10 gives 16.
      msgData[1] = (byte)(length + 6); 
      msgData[2] = (byte) 0xDA;
      System.arraycopy(command, 0, msgData, 3, 4);
      msgData[7] = (byte)length;
      if(length > 0) {
        System.arraycopy(dataIn, 0, msgData, 8, length);
      }
      // The LRC lands just after the data, at index 18 for Lc 10, making a 19-byte frame.
      msgData[length+8] = (byte) commandMsg.computeLRC(length+8);
      commandMsg.setLength(length+9);

      sendTLP224Message(commandMsg);
      receiveTLP224Message(responseMsg);

      msgData = responseMsg.getData();
      // The reply to a data-in frame is read as a status in byte 2 and SW1 SW2 in bytes 3 and 4;
      // the status is returned unsigned so callers can compare it with values above 127.
      sw1sw2[0] = msgData[3];
      sw1sw2[1] = msgData[4];
      
      return msgData[2]&0xff;
    }
  }


  /**
   * Package level function.
   * @param command the command.
   * @param dataOut the output data.
   * @param lengths the lengths.
   * @param sw1sw2 the output sw1sw2.
   * @return the status.
   * @exception IOException the IO exception.
   * @exception TLP224Exception the TLP exception.
   */
  int isoOut(byte command[], byte[] dataOut, int[] lengths, byte[] sw1sw2) throws IOException, TLP224Exception {
    // lengths is in/out: element 0 is the expected length sent as the length byte, and element 1
    // receives the number of data bytes returned.
    int length = lengths[0];
    if( length > 249) {
      throw new TLP224Exception(18);
    }

    synchronized (commandMsg) {
      byte[] msgData = commandMsg.getData();

      msgData[0] = 0x60;
      msgData[1] = 0x06;
      msgData[2] = (byte) 0xDB;
      System.arraycopy(command, 0, msgData, 3, 4);
      msgData[7] = (byte)length;


      msgData[8] = (byte) commandMsg.computeLRC(8);
      commandMsg.setLength(9);

      sendTLP224Message(commandMsg);
      receiveTLP224Message(responseMsg);

      msgData = responseMsg.getData();
      
      // A reply whose length byte is 3 carries only the status and SW1 SW2, so no data is copied.
      if (msgData[1] == 3) {
        /* Status word received */
        sw1sw2[0] = msgData[3];
        sw1sw2[1] = msgData[4];
        lengths[1] = 0;        
      }
      else {
        // The data length is the reply length minus 3 leading bytes and 3 trailing bytes that
        // include SW1 SW2; a 15-byte reply yields 9 data bytes from index 3, with SW1 SW2 at 12
        // and 13.
        int len = responseMsg.getLength() - 3 - 3;
        System.arraycopy(msgData, 3, dataOut, 0, len);
        sw1sw2[0] = msgData[3+len];
        sw1sw2[1] = msgData[4+len];
        lengths[1] = len;
      }
      
      return msgData[2]&0xff;
    }
  }

}
