/*
 * Carries Apdu objects through javax.smartcardio. openCard connects to a reader by index and keeps
 * the card and its basic channel, which exchangeApdu and closeCard then use, so openCard must come
 * first. Each request is rebuilt from the first four header bytes, Lc bytes of dataIn and Le. The
 * response is written back into the same Apdu.
 */
package com.sun.javacard.apduio;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * A concrete implementation of the <code>ClientProtocol</code>
 * class for a PC/SC reader, on <code>javax.smartcardio</code>.
 */
public class ClientPCSCProtocol extends ClientProtocol {

  private Card card;
  private CardChannel channel;

  /**
   * Connects to the card in a reader.
   * @param readerNumber the index of the reader in the list of the readers.
   * @return the card ATR (Answer To Reset).
   * @throws CardException if the reader or the card cannot be reached.
   */
  public byte[] openCard(int readerNumber) throws CardException {
    // "*" accepts any protocol the card offers; an index beyond the list of readers throws
    // IndexOutOfBoundsException.
    card = TerminalFactory.getDefault().terminals().list().get(readerNumber).connect("*");
    channel = card.getBasicChannel();
    return card.getATR().getBytes();
  }

  /**
   * Sends the specified APDU to the card, and returns the complete data
   * from the card.
   * @param apdu the Apdu that is sent to a card.
   * @throws CadTransportException if the reader reports an error.
   */
  public void exchangeApdu(Apdu apdu) throws CadTransportException {
    // CommandAPDU picks the short or extended encoding from the data length and Le, so command[4]
    // is never used.
    CommandAPDU command = new CommandAPDU(apdu.command[0] & 0xff, apdu.command[1] & 0xff,
        apdu.command[2] & 0xff, apdu.command[3] & 0xff, apdu.dataIn, 0, apdu.Lc, apdu.Le);
    ResponseAPDU response;
    try {
      // A CardException is turned into a CadTransportException that keeps only its message.
      response = channel.transmit(command);
    } catch (CardException e) {
      throw new CadTransportException(e.getMessage());
    }
    apdu.dataOut = response.getData();
    // Le is overwritten with the number of bytes received, which is 0 when the response is only a
    // status word.
    apdu.Le = apdu.dataOut.length;
    apdu.sw1sw2[0] = (byte) response.getSW1();
    apdu.sw1sw2[1] = (byte) response.getSW2();
  }

  /**
   * Disconnects from the card and resets it.
   * @throws CadTransportException if the reader reports an error.
   */
  public void closeCard() throws CadTransportException {
    try {
      // true resets the card on disconnect.
      card.disconnect(true);
    } catch (CardException e) {
      throw new CadTransportException(e.getMessage());
    }
  }
}
