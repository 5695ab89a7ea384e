/*
 * Runs a T=1 terminal link over a pair of streams. powerUp sends the power-up request and reads
 * back the ATR. Only then does it create the ClientT1Protocol that exchangeApdu forwards to.
 * powerDown sends the power-down request and, when asked, drops that protocol. Framing and stream
 * handling come from the inherited sendPowerUp, retrieveATR and sendPowerDown, and this class only
 * manages the protocol's lifetime.
 */
package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A client implementation of a card device that
 * communicates using T=1. Applications must use this 
 * class to communicate with a terminal application that doesn't have a smart card
 * reader attached.
 * The <code>CadT1Client</code> class converts the commands into ISO 7816
 * APDUs format. It also provides extra commands to support <code>envelope</code> 
 * and <code>get response</code> commands.
 */
public class CadT1Client extends CadT1
    implements CadClientInterface {
    
  protected T1Block inBlock, outBlock;
  /**
   * Null before powerUp and after powerDown(true); exchangeApdu relies on this to refuse work with
   * a T1Exception.
   */
  protected ClientProtocol protocol;

  /**
   * Constructor.
   * @param inputStream input stream to receive APDU from a card device (client)
   * @param outputStream output stream to send APDU to a card device (client)
   */
  public CadT1Client(InputStream inputStream, OutputStream outputStream) {
    super(inputStream, outputStream);
  }

  /**
   * Sends an APDU to a card device, and returns the response from the card.
   * The Apdu class contains this information, which is complete with the
   * response body and status word.
   * 
   * @param apdu the Apdu that is sent to a card.
   * @throws IOException if an I/O error occurs.
   * @throws CadTransportException if the Apdu is malformed, illegal,
   * or if <code>CadT1Client</code> is powered down.
   */
  public void exchangeApdu(Apdu apdu)throws IOException, CadTransportException {
    if(protocol == null)
      throw new T1Exception(-127);
    protocol.exchangeApdu(apdu);
  }

  /**
   * Powers down the smart card, then discards the <code>Protocol</code>
   * information. A <code>Protocol</code> object can no longer be used unless
   * <code>powerUp</code> is called again.
   * 
   * @param prepareToShutDown specifies whether the protocol is discarded.
   * @throws IOException if an I/O error occurs.
   * @throws CadTransportException if a CadTransport error occurs.
   */
  public void powerDown(boolean prepareToShutDown) throws IOException, CadTransportException {
    //powerDown is done through T1.
    sendPowerDown();
    
    // With false the card is powered down but the protocol is kept, so exchangeApdu still forwards
    // to it until the next powerUp replaces it.
    if(prepareToShutDown)
      protocol = null;
  }


  /**
   * Powers down the smart card. Same as <code>powerDown(true)</code>
   * @throws IOException if an I/O error occurs.
   * @throws CadTransportException if a CadTransport error occurs.
   */
  public void powerDown() throws IOException, CadTransportException {
    powerDown(true); 
  }

  /**
   * Powers up the smart card. Returns ATR string. 
   * @return the card ATR (Answer To Reset) information.
   * @throws IOException if an Io error occurs.
   * @throws CadTransportException if a CadTransport error occurs.
   */
  public byte[] powerUp() throws IOException, CadTransportException {

    // powerUp is done through T1

    sendPowerUp();

    // If sending the request or reading the ATR throws, no new protocol is created.
    byte[] atrBytes = retrieveATR();

    // A fresh protocol is made on each power-up and bound to this device.
    protocol = new ClientT1Protocol(this);
    return atrBytes;
  }

}
