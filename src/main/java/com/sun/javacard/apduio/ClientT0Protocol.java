/*
 * Carries out one ISO 7816 APDU over a CadT0Client by choosing a sequence of data-in (isoIn) and
 * data-out (isoOut) frames from the APDU's case number. Cases 1, 2 and 5 send the command and read
 * data, cases 3 and 4 send data, and cases 6 and 7 split the command into ENVELOPE commands built
 * by envelopeAPDU. After cases 1, 2, 4, 5 and 7, while auto61xx is on, each 61XX status is
 * followed by a GET RESPONSE for XX bytes. That data is appended to apdu.dataOut, with apdu.Le
 * tracking the total, and every step rejects a TLP224 status other than 0, 229 or 231.
 */
package com.sun.javacard.apduio;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A concrete implementation of the <code>ClientProtocol</code>
 * class for T=0.
 */
public class ClientT0Protocol extends ClientProtocol
{

  /**
   * Reused for every GET RESPONSE; only its 5 command bytes are filled in.
   */
  private Apdu getResponseApdu;
  /**
   * Largest envelope command in bytes, so each envelope carries at most 224 - 5 = 219 data bytes
   * after its 5-byte header.
   */
  private static final int MAX_APDU_SIZE = 224;
  /**
   * Size of every allocated response buffer and the cap on accumulated data for cases 5 and 7.
   */
  private static final int maxOutputExt = 32767;
  /**
   * Cap on accumulated data for cases 1, 2 and 4: a GET RESPONSE is issued only while the running
   * total plus the reported XX stays at or below 256.
   */
  private static final int maxOutput = 256;

  private static final byte ENVELOPE_INS = (byte)0xC2;
  /**
   * Scratch buffer for each GET RESPONSE reply before it is appended to apdu.dataOut.
   */
  private byte dataOut[] = new byte[maxOutputExt];
  /**
   * When false, a 61XX status is returned to the caller untouched instead of triggering GET
   * RESPONSE.
   */
  protected boolean auto61xx;


  /**
   * The constructor.
   * @param cad the CadT0Client.
   */
  public ClientT0Protocol(CadT0Client cad)
  {
    this.cad = cad;
    getResponseApdu = new Apdu();
    auto61xx = true;
  }


  /**
   * Enables or disables the automatic handling of the ISO 61XX case.
   * 
   * @param state specifies whether to enable the automatic handling of 
   * ISO 61XX case.
   */
  public void setAuto61xx(boolean state) 
  {
    auto61xx = state;
  }


  /**
   * Returns whether the automatic handling of ISO 61XX case
   * is enabled or not.
   * @return true if get response commands are issued automatically or not.
   */
  public boolean getAuto61xx() 
  {
    return auto61xx;
  }
  

  /**
   * Sends the specified APDU to the smart card, and returns the complete data
   * from the card.
   * 
   * @param apdu the Apdu that is sent to a card.
   * @throws IOException if an I/O error occurs.
   * @throws TLP224Exception if a TLP224 protocol is malformed.
   * @throws IllegalArgumentException if Le or Lc is out of range.
   */
  public void exchangeApdu(Apdu apdu) throws IOException, TLP224Exception
  {
    int lengths[] = new int[2];
    CadT0Client cadt0 = (CadT0Client)cad;
    int statusCode;
    int Le;
    byte originalCLAByte;
    Enumeration enumAPDU;
    Vector apduSet;
    Apdu nextApdu;
    boolean lastCmd;


    // The CLA is read once so that every GET RESPONSE and envelope can carry its channel
    // information through makeISOInterIndustryCLA.
    originalCLAByte = apdu.getChannelInfo();

    switch(apdu.getCase())
      {

      case 3:
        statusCode = cadt0.isoIn(apdu.command, apdu.dataIn, apdu.Lc, apdu.sw1sw2);
      
        // Statuses 231 and 229 are let through alongside 0, and any other value is raised as a
        // TLP224Exception.
        if ((statusCode != 0) &&
            (statusCode != 231) &&
            (statusCode != 229)){
          throw new TLP224Exception(statusCode);
        }
        break;

      case 4:
        statusCode = cadt0.isoIn(apdu.command, apdu.dataIn, apdu.Lc, apdu.sw1sw2);
      
        if ((statusCode != 0) &&
            (statusCode != 231) &&
            (statusCode != 229)){
          throw new TLP224Exception(statusCode);
        }

        //Now get the response
        apdu.dataOut = new byte[maxOutputExt];
        // Le is reset to count only data gathered by GET RESPONSE, because the data-in frame
        // returns none.
        apdu.Le = 0;
        // Example: SW 61 10 with Le 0 fetches 16 bytes; if the card then answers 61 F8, 16 + 248
        // exceeds 256 and the loop stops, leaving 61 F8 in sw1sw2 for the caller.
        while( auto61xx && 
               (apdu.sw1sw2[0]&0xff) == 0x61 &&
               (apdu.Le + (apdu.sw1sw2[1]&0xff)) <= maxOutput) {

          // is is safe to assume that an image of data sent by card to
          // CAD will not be more than maxOutputExt;
          getResponseApdu.command[0] = apdu.makeISOInterIndustryCLA(originalCLAByte);
          // Builds GET RESPONSE (INS C0, P1 P2 zero) with P3 set to the XX the card reported.
          getResponseApdu.command[1] = (byte) 0xC0;
          getResponseApdu.command[2] = 0x00;
          getResponseApdu.command[3] = 0x00;
          getResponseApdu.command[4] = apdu.sw1sw2[1];
          Le = apdu.sw1sw2[1]&0xff;
          // An XX of 00 means 256 bytes are expected.
          if(Le == 0) Le = 256;
          lengths[0] = Le;
          statusCode = cadt0.isoOut(getResponseApdu.command, dataOut, lengths, apdu.sw1sw2);
          if ((statusCode != 0) &&
              (statusCode != 231) &&
              (statusCode != 229)){
            throw new TLP224Exception(statusCode);
          }

          // A reply carrying only a status word ends the loop even if that status is another 61XX.
          if(lengths[1] == 0)
            break;
          // Appends at the current total, so apdu.dataOut ends up as the concatenation of all
          // replies.
          System.arraycopy(dataOut, 0, apdu.dataOut, apdu.Le, lengths[1]);
          apdu.Le += lengths[1];           
        }//while
        break;
      case 1:
      case 2:
            
        apdu.dataOut = new byte[maxOutputExt];
        // For cases 1 and 2 the caller's Le is sent as the expected length, and the bytes actually
        // returned replace it.
        lengths[0] = apdu.Le;
        statusCode = cadt0.isoOut(apdu.command, apdu.dataOut, lengths, apdu.sw1sw2);
        if ((statusCode != 0) &&
            (statusCode != 231) &&
            (statusCode != 229)){
          throw new TLP224Exception(statusCode);
        }

        apdu.Le = lengths[1];

        while( auto61xx && 
               (apdu.sw1sw2[0]&0xff) == 0x61 &&
               (apdu.Le + (apdu.sw1sw2[1]&0xff)) <= maxOutput) {

          // is is safe to assume that an image of data sent by card to
          // CAD will not be more than maxOutputExt;
          getResponseApdu.command[0] = apdu.makeISOInterIndustryCLA(originalCLAByte);
          getResponseApdu.command[1] = (byte) 0xC0;
          getResponseApdu.command[2] = 0x00;
          getResponseApdu.command[3] = 0x00;
          getResponseApdu.command[4] = apdu.sw1sw2[1];
          Le = apdu.sw1sw2[1]&0xff;
          if(Le == 0) Le = 256;
          lengths[0] = Le;
          statusCode = cadt0.isoOut(getResponseApdu.command, dataOut, lengths, apdu.sw1sw2);
          if ((statusCode != 0) &&
              (statusCode != 231) &&
              (statusCode != 229)) {
            throw new TLP224Exception(statusCode);
          }

          if(lengths[1] == 0)
            break;
          System.arraycopy(dataOut, 0, apdu.dataOut, apdu.Le, lengths[1]);
          apdu.Le += lengths[1];           
        }//while
                   
        break;

      case 5:
        /* pre-testing */
        if (apdu.Le > maxOutputExt || apdu.Le < 0)
          throw new IllegalArgumentException();

        apdu.dataOut = new byte[maxOutputExt];
        // Case 5 sends the command with an expected length of 0 and relies on the card's 61XX
        // answers for the data.
        lengths[0] = 0;
        statusCode = cadt0.isoOut(apdu.command, apdu.dataOut, lengths, apdu.sw1sw2);
        if ((statusCode != 0) &&
            (statusCode != 231) &&
            (statusCode != 229)){
          throw new TLP224Exception(statusCode);
        }

        apdu.Le = lengths[1];

        // Unlike cases 1, 2 and 4, the limit here is maxOutputExt, so large responses can be
        // collected over many GET RESPONSE rounds.
        while( auto61xx && 
               (apdu.sw1sw2[0]&0xff) == 0x61 &&
               (apdu.Le + (apdu.sw1sw2[1]&0xff)) <= maxOutputExt) {

          // is is safe to assume that an image of data sent by card to
          // CAD will not be more than maxOutputExt;
          getResponseApdu.command[0] = apdu.makeISOInterIndustryCLA(originalCLAByte);
          getResponseApdu.command[1] = (byte) 0xC0;
          getResponseApdu.command[2] = 0x00;
          getResponseApdu.command[3] = 0x00;
          getResponseApdu.command[4] = apdu.sw1sw2[1];
          Le = apdu.sw1sw2[1]&0xff;
          if(Le == 0) Le = 256;
          lengths[0] = Le;
          statusCode = cadt0.isoOut(getResponseApdu.command, dataOut, lengths, apdu.sw1sw2);
          if ((statusCode != 0) &&
              (statusCode != 231) &&
              (statusCode != 229)) {
            throw new TLP224Exception(statusCode);
          }

          if(lengths[1] == 0)
            break;
          System.arraycopy(dataOut, 0, apdu.dataOut, apdu.Le, lengths[1]);
          apdu.Le += lengths[1];           
        }//while
                   
        break;

      case 6:
        // Envelope pieces are sent in order, and the APDU's status is the last piece's unless an
        // earlier piece returns anything but 90 00, which stops the sequence and becomes the
        // status.
        apduSet = envelopeAPDU(apdu);
        enumAPDU = apduSet.elements();
        while (enumAPDU.hasMoreElements())
          {
            nextApdu = (Apdu)enumAPDU.nextElement();
            lastCmd = false;
            if (enumAPDU.hasMoreElements() == false)
              {
                lastCmd = true;
              }
            
            statusCode = cadt0.isoIn(nextApdu.command, nextApdu.dataIn, nextApdu.Lc, nextApdu.sw1sw2);
            if ((statusCode != 0) &&
                (statusCode != 231) &&
                (statusCode != 229)){
              throw new TLP224Exception(statusCode);
            }

            if (lastCmd == true)
              {
                apdu.sw1sw2[0] = nextApdu.sw1sw2[0];
                apdu.sw1sw2[1] = nextApdu.sw1sw2[1];
              }
            else
              {
                if (nextApdu.sw1sw2[0] != (byte) 0x90 ||  nextApdu.sw1sw2[1] != 0x00)
                  {
                    apdu.sw1sw2[0] = nextApdu.sw1sw2[0];
                    apdu.sw1sw2[1] = nextApdu.sw1sw2[1];
                    break;
                  }
              }            
          }
        break;  
      case 7:
        /* pre-testing */
        if (apdu.Le > maxOutputExt || apdu.Lc > 32767 ||
            apdu.Le < 0 || apdu.Lc < 0)
          throw new IllegalArgumentException();  
     
        // Allocated before enveloping so that GET RESPONSE data after the last piece has somewhere
        // to go.
        apdu.dataOut = new byte[maxOutputExt];
        apduSet = envelopeAPDU(apdu);
        enumAPDU = apduSet.elements();
        while (enumAPDU.hasMoreElements())
          {
            nextApdu = (Apdu)enumAPDU.nextElement();
            lastCmd = false;
            if (enumAPDU.hasMoreElements() == false)
              {
                lastCmd = true;
              }
            
            statusCode = cadt0.isoIn(nextApdu.command, nextApdu.dataIn, nextApdu.Lc, nextApdu.sw1sw2);
            if ((statusCode != 0) &&
                (statusCode != 231) &&
                (statusCode != 229)){
              throw new TLP224Exception(statusCode);
            }

            if (lastCmd == true)
              {
                apdu.sw1sw2[0] = nextApdu.sw1sw2[0];
                apdu.sw1sw2[1] = nextApdu.sw1sw2[1];
              }
            else
              {
                if (nextApdu.sw1sw2[0] != (byte) 0x90 ||  nextApdu.sw1sw2[1] != 0x00)
                  {
                    apdu.sw1sw2[0] = nextApdu.sw1sw2[0];
                    apdu.sw1sw2[1] = nextApdu.sw1sw2[1];
                    break;
                  }
              }            
          }
        // No isoOut has run in this call, so lengths[1] is still 0 and the count starts from zero.
        apdu.Le = lengths[1];

        while( auto61xx && 
               (apdu.sw1sw2[0]&0xff) == 0x61 &&
               (apdu.Le + (apdu.sw1sw2[1]&0xff)) <= maxOutputExt) {

          // is is safe to assume that an image of data sent by card to
          // CAD will not be more than maxOutputExt;
          getResponseApdu.command[0] = apdu.makeISOInterIndustryCLA(originalCLAByte);
          getResponseApdu.command[1] = (byte) 0xC0;
          getResponseApdu.command[2] = 0x00;
          getResponseApdu.command[3] = 0x00;
          getResponseApdu.command[4] = apdu.sw1sw2[1];
          Le = apdu.sw1sw2[1]&0xff;
          if(Le == 0) Le = 256;
          lengths[0] = Le;
          statusCode = cadt0.isoOut(getResponseApdu.command, dataOut, lengths, apdu.sw1sw2);
          if ((statusCode != 0) &&
              (statusCode != 231) &&
              (statusCode != 229)) {
            throw new TLP224Exception(statusCode);
          }

          if(lengths[1] == 0)
            break;
          System.arraycopy(dataOut, 0, apdu.dataOut, apdu.Le, lengths[1]);
          apdu.Le += lengths[1];           
        }//while
               
        break;


      default:
        // Any case number outside 1 to 7 is rejected.
        throw new TLP224Exception(23);
      }
  }

  /**
   * Splits one APDU into ENVELOPE commands whose data, concatenated, is the original 4 header
   * bytes, a 0 byte, a two-byte Lc, the data and, when Le is positive, a two-byte Le. Each piece
   * holds at most 219 bytes. Example: Lc 300 with Le 256 gives 309 bytes, sent as 219 bytes (7
   * header bytes and 212 data bytes) and then 90 bytes (88 data bytes and Le 01 00).
   */
  private Vector envelopeAPDU(Apdu apdu)
  {
    byte originalCLAByte = apdu.getChannelInfo();
    Vector envelopeAPDUs = new Vector();
    int numBytes;
    
    int dataOverhead;
    // The 7 counts 4 header bytes, a 0 byte and two Lc bytes, and 2 more are added for Le.
    if (apdu.Le > 0)
      {
        dataOverhead = 9; 
      }
    else
      {
        dataOverhead = 7;
      }
    numBytes = apdu.Lc + dataOverhead; 

    boolean firstCmd = true;
    int bytesRemaining = numBytes;
    Apdu partApdu;

    while (bytesRemaining > 0)
      {
        int bufferCtr = 0;
        boolean lastCmd = false;
        int cmdSize;
        if (bytesRemaining > (MAX_APDU_SIZE - 5))
          {
            cmdSize = MAX_APDU_SIZE - 5;   
          }
        else
          {
            cmdSize = bytesRemaining;   
            lastCmd = true;
          }

        partApdu = new Apdu();
        partApdu.command[0] = apdu.makeISOInterIndustryCLA(originalCLAByte);
        partApdu.command[1] = ENVELOPE_INS;
        partApdu.command[2] = 0x00;
        partApdu.command[3] = 0x00;
        partApdu.command[4] = (byte) cmdSize;
        partApdu.Lc = cmdSize;
        partApdu.Le = 0;
        partApdu.dataIn = new byte[cmdSize];

        if (firstCmd)
          {
            firstCmd = false;
            System.arraycopy(apdu.command, 0, partApdu.dataIn, 0, 4);
            partApdu.dataIn[4] = 0x00;

            int lch = (apdu.Lc >> 8) & 0xFF;
            int lcl = apdu.Lc & 0xFF;

            partApdu.dataIn[5] = (byte) lch;
            partApdu.dataIn[6] = (byte) lcl;

            bytesRemaining -= 7;
            bufferCtr = 7;
          }

        // the data sent so far: a high byte of Le already placed is no data
        int dataCtr = Math.min(apdu.Lc, numBytes - 7 - bytesRemaining);
        int copySize;

        // On the last piece two bytes are held back for Le.
        if (lastCmd && apdu.Le > 0) copySize = cmdSize - 2 - bufferCtr;
        else copySize = cmdSize - bufferCtr;
        if (copySize < 0) copySize = 0;

        // Take care when something weird comes up like Le = Lc
        if ((apdu.Lc - dataCtr) < copySize) copySize = apdu.Lc - dataCtr;

        System.arraycopy(apdu.dataIn, dataCtr, partApdu.dataIn, bufferCtr, copySize);
        bufferCtr += copySize;
        dataCtr += copySize;
        bytesRemaining -= copySize;






        // Le bytes are added only when this piece still has room, so a full 219-byte piece leaves
        // them for the next one. When just two bytes remain on a non-last piece, only the high Le
        // byte is written, and the last piece then finds one byte left and writes the low byte.
        if (bufferCtr != MAX_APDU_SIZE - 5 && apdu.Le > 0)
        {
          // Place a single byte of Le when bufferCtr has only one space left and
          // it is the last APDU
          if (bytesRemaining == 1 && lastCmd)
          {
            if (apdu.Le > 0)
            {
              partApdu.dataIn[bufferCtr++] = (byte) (apdu.Le & 0xFF);
              bytesRemaining -= 1;
            }
          }
          // Place a single byte of Le when bufferCtr has only two spaces left and
          // it is not the last APDU
          else if (bytesRemaining == 2 && !lastCmd)
          {
            partApdu.dataIn[bufferCtr++] = (byte) ((apdu.Le >> 8) & 0xFF);
            bytesRemaining -= 1;
          }
          else if (lastCmd)
          {
            partApdu.dataIn[bufferCtr++] = (byte) ((apdu.Le >> 8) & 0xFF);
            partApdu.dataIn[bufferCtr++] = (byte) (apdu.Le & 0xFF);
            bytesRemaining -= 2;
          }
        }

        
        envelopeAPDUs.add(partApdu);
      }
    
    return envelopeAPDUs;
  }




}//end class
