/*
 * Formats the code into the bundle's t1.1 pattern; here -1 marks a malformed block and -2 an
 * unexpected one.
 */
package com.sun.javacard.apduio;

import java.text.MessageFormat;

/**
 * Raised on a T=1 protocol error.
 */
public class T1Exception extends CadTransportException {

  /**
   * Constructor.
   * @param code the error code.
   */
  public T1Exception(int code) {
    super(MessageFormat.format(_messages.getString("t1.1"), code));
  }
}
