/*
 * Checked exception carrying a detail message; its subclasses format their messages from the
 * bundle loaded once at class initialisation.
 */
package com.sun.javacard.apduio;

import java.util.ResourceBundle;

/**
 * Raised when the transport to a card device reports an error.
 */
public class CadTransportException extends Exception {

  protected static ResourceBundle _messages =
      ResourceBundle.getBundle("com/sun/javacard/apduio/MessagesBundle");

  /**
   * Constructor.
   * @param message the detail message.
   */
  public CadTransportException(String message) {
    super(message);
  }
}
