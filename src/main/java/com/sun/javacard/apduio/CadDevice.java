/*
 * Base of the card devices; subclasses pass a protocol code, 0 for CadT0 and 1 for CadT1.
 */
package com.sun.javacard.apduio;

/**
 * The base of the card devices.
 */
public abstract class CadDevice {

  private byte protocolType;

  /**
   * Constructor.
   * @param protocolType the protocol that the device speaks.
   */
  protected CadDevice(byte protocolType) {
    this.protocolType = protocolType;
  }
}
