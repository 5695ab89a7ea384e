/*
 * Lets a caller collect T=1 blocks from a stream while a daemon thread reads ahead one block at a
 * time into a single 40-byte buffer. The thread and readT1Block hand that buffer back and forth
 * through the ready flag under this object's monitor. The thread fills the buffer and sets ready,
 * and the caller copies it out and clears ready so the thread can read the next block. A read
 * error is stored, signalled by a length of -1 and rethrown to the caller.
 */
package com.sun.javacard.apduio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;

/**
 * Reads T=1 blocks from a stream on a background thread.
 */
class T1BlockReader implements Runnable
{
  protected static ResourceBundle _messages =
     ResourceBundle.getBundle("com/sun/javacard/apduio/MessagesBundle");
          
  private static final int BLOCKPROTOCOL_OFFSET_OPCODE            = 0;  //!< offset of Opcode in buffer
  private static final int BLOCKPROTOCOL_OFFSET_LENGTH            = 1;  //!< offset of message length in buffer
  private static final int BLOCKPROTOCOL_OFFSET_MESSAGE           = 3;  //!< offset of the message part (the stuff after Opcode & length) in readBuffer 
  private static final int BLOCKPROTOCOL_HEADER_SIZE              = 3;  //!< size (in bytes) of the header of the protocol
  private static final int BLOCKPROTOCOL_OVERHEAD_SIZE            = 4;
  
  private DataInputStream in;

  /**
   * True while a block waits to be collected; volatile because readT1Block tests it outside the
   * lock in non-blocking mode.
   */
  private volatile boolean ready;
  private Thread t;
  private byte recvBuffer[];
  private int recvLen;
  private IOException exc;
  /**
   * The first block must start with FIRST_BYTE_OF_POWERUP_IN_T1, or the process exits.
   */
  private boolean firstTime;

  private static final int FIRST_BYTE_OF_POWERUP_IN_T1 =  0xf0; // 11110000



  /**
   * Constructs a <code>T1BlockReader</code> object.
   *
   * @param s the <code>InputStream</code> to receive APDU output from a 
   * card device (client).
   */
  public T1BlockReader(InputStream s)
  {
    ready = false;
    recvBuffer = new byte[40];
    firstTime = true;
    in = new DataInputStream(s);
    t = new Thread(this);
    t.setDaemon(true);
    t.start();
  }
  
   
  public void run()
  {
    try {
      //loop forever
      while(true) {

        //wait for the result to be processed...
        synchronized (this) {
          //then, check if the last packet was processed...
          try {
             // The thread does not overwrite the buffer until the previous block has been
             // collected.
             while(ready)
                wait();
          }
          catch(InterruptedException neverThrown) {
             neverThrown.printStackTrace();
          }

          /*
           * the firstTime the run function is executed, there is a special
           * message to read.
           */
          if (firstTime) {
            in.readFully(recvBuffer, 0, 1);
            if (recvBuffer[0] != (byte) FIRST_BYTE_OF_POWERUP_IN_T1) {
              String msg = _messages.getString("cad.3");
              System.err.println(msg);
              System.exit(1);
            }
            // Only the two length bytes are still needed to complete the 3-byte header.
            in.readFully(recvBuffer, BLOCKPROTOCOL_OFFSET_LENGTH, 
                                                          BLOCKPROTOCOL_HEADER_SIZE - 1);
            firstTime = false;
                                                          
          }  else {
             in.readFully(recvBuffer, 0, BLOCKPROTOCOL_HEADER_SIZE);
          }
          recvLen = BLOCKPROTOCOL_HEADER_SIZE;
          
          
          //get the length of the packet
          int maxLen = ((recvBuffer[BLOCKPROTOCOL_OFFSET_LENGTH ] & 0xff) << 8 |
                        (recvBuffer[BLOCKPROTOCOL_OFFSET_LENGTH+1] & 0xff));
          // The two length bytes are big-endian, and one byte more than the length is read; length
          // 0x0010 reads 17 bytes at offset 3, ending at 20, while any length above 36 would
          // overrun the 40-byte buffer and fails.
          if (maxLen + 1 > recvBuffer.length - BLOCKPROTOCOL_OFFSET_MESSAGE) {
            throw new IOException("Invalid T=1 block length: " + maxLen);
          }
          //read it
          in.readFully(recvBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE, maxLen+1);
          recvLen += maxLen+1;

          //set the flag that we have data ready
          ready = true;
      
          notifyAll();
        }
      }
    }
    catch(IOException e) {
      synchronized (this) {
        exc = e;
        // A negative length marks the error so that readT1Block throws exc instead of copying, and
        // the thread then ends.
        recvLen = -1;
        ready = true;
        notifyAll();
      }
    }
  }

  public int readT1Block(byte buff[], boolean nonBlocking) throws IOException
  {
    int res;

    if(!nonBlocking)  {
      synchronized (this) {
        /* wait for the data to be ready */
        try {
           while(!ready)
              wait();
        }
        catch(InterruptedException e) {}
      }
    }

    // In non-blocking mode this returns 0 at once when no block is waiting.
    if(ready) {
      if(recvLen < 0)
        throw exc;

      synchronized (this) {
        // buff must hold at least recvLen bytes, which is at most 40.
        System.arraycopy(recvBuffer, 0, buff, 0, recvLen);
        res = recvLen;
        ready = false;
        /* tell the thread that it can get more data
           if there is any (Data in Advance!) */
        notifyAll();
      }
      return res;
   }

   return 0;
 }

}
