/*
 * Formats the status code into the bundle's tlp224.1 pattern, so the code shows up in getMessage.
 */
package com.sun.javacard.apduio;

import java.text.MessageFormat;

/**
 * Raised on a TLP224 status other than success.
 */
public class TLP224Exception extends CadTransportException {

  /**
   * Constructor.
   * @param code the TLP224 status code.
   */
  public TLP224Exception(int code) {
    super(MessageFormat.format(_messages.getString("tlp224.1"), code));
  }
}
