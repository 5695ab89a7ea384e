package com.sun.javacard.apduio;

import java.io.IOException;

/**
 * Carries APDUs to a card device in the form of one transport protocol.
 */
public abstract class ClientProtocol {

  /** The card device. */
  protected CadDevice cad;

  /**
   * Sends an APDU to the card and fills it with the response.
   * @param apdu the Apdu that is sent to a card.
   * @throws IOException if an I/O error occurs.
   * @throws CadTransportException if the transport reports an error.
   */
  public abstract void exchangeApdu(Apdu apdu) throws IOException, CadTransportException;
}
