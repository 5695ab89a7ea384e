/*
 * Gives access to a card reader through a ClientPCSCProtocol that exists only between powerUp and
 * powerDown(true). powerUp creates the protocol, opens the numbered reader and returns its ATR.
 * exchangeApdu forwards to the protocol and fails with an IOException when there is none.
 * powerDown closes the card and, when asked, drops the protocol.
 */
package com.sun.javacard.apduio;

import java.io.IOException;
import java.util.ResourceBundle;

/**
 * A client implementation of <code>CadDevice</code>. 
 * provides access to a card reader through <code>ClientPCSCProtocol</code>.
 * Applications must use one of the <code>Cad{T1,T0,PCSC}Client</code> classes
 * to communicate with a terminal application. 
 */

public class CadPCSCClient extends CadDevice 
    implements CadClientInterface {

  protected ClientPCSCProtocol protocol;

  protected static ResourceBundle _messages =
      ResourceBundle.getBundle("com/sun/javacard/apduio/MessagesBundle");
  private int readerNumber;
  
  /**
   * Constructor.
   */

  public CadPCSCClient(int readerNumber) {
    super((byte)0xab);    
    // Kept so that every powerUp opens the same reader number.
    this.readerNumber = readerNumber;
  }


  public void exchangeApdu(Apdu apdu) throws IOException, CadTransportException {
    if(protocol == null)
      throw new IOException(_messages.getString("pcsc.2"));
    protocol.exchangeApdu(apdu);
  }

  public void powerDown(boolean prepareToShutDown) throws IOException, CadTransportException {
    protocol.closeCard();
    if(prepareToShutDown)
      protocol = null;
  }

  public void powerDown() throws IOException, CadTransportException {
    powerDown(true);
  }
  

  public byte[] powerUp() throws IOException,  CadTransportException {
    byte[] atrBytes;
    try{
      protocol = new ClientPCSCProtocol();
      atrBytes = protocol.openCard(readerNumber);
    }catch(Exception e){
      // Any failure while creating the protocol or opening the card is reported as this single
      // IOException, and the cause is not attached.
      throw new IOException(_messages.getString("pcsc.1"));
    }
    return atrBytes;
  }
}
