package com.sun.javacard.apduio;

import java.io.IOException;

/**
 * What a client of a card device can do: power the card up and down and
 * exchange APDUs with it.
 */
public interface CadClientInterface {

  /**
   * Powers up the card.
   * @return the card ATR (Answer To Reset).
   * @throws IOException if an I/O error occurs.
   * @throws CadTransportException if the transport reports an error.
   */
  byte[] powerUp() throws IOException, CadTransportException;

  /**
   * Powers down the card. Same as <code>powerDown(true)</code>.
   * @throws IOException if an I/O error occurs.
   * @throws CadTransportException if the transport reports an error.
   */
  void powerDown() throws IOException, CadTransportException;

  /**
   * Powers down the card.
   * @param prepareToShutDown whether the protocol is discarded.
   * @throws IOException if an I/O error occurs.
   * @throws CadTransportException if the transport reports an error.
   */
  void powerDown(boolean prepareToShutDown) throws IOException, CadTransportException;

  /**
   * Sends an APDU to the card and fills it with the response.
   * @param apdu the Apdu that is sent to a card.
   * @throws IOException if an I/O error occurs.
   * @throws CadTransportException if the transport reports an error.
   */
  void exchangeApdu(Apdu apdu) throws IOException, CadTransportException;
}
