/*
 * Holds one command APDU and its response as public fields that a client fills in place. From Lc,
 * Le and the CLA byte it derives the ISO 7816-3 case and the logical channel. The extended
 * threshold here, Lc above 255 or Le above 256, is the same one ClientT1Protocol uses when it
 * encodes.
 */
package com.sun.javacard.apduio;

/**
 * One command APDU and the response that the card gives to it.
 * The caller fills <code>command</code> (CLA INS P1 P2 P3), <code>dataIn</code>,
 * <code>Lc</code> and <code>Le</code>; an exchange fills <code>dataOut</code>,
 * <code>Le</code> (the number of bytes received) and <code>sw1sw2</code>.
 */
public class Apdu {

  /** The command header: CLA, INS, P1, P2 and P3. */
  public byte[] command = new byte[5];
  /** The command data. */
  public byte[] dataIn;
  /** The length of the command data. */
  public int Lc;
  /** The expected length of the response, then the length received. */
  public int Le;
  /** The response data. */
  public byte[] dataOut;
  /** The status word of the response. */
  public byte[] sw1sw2 = new byte[2];

  /**
   * Returns the ISO 7816-3 case of this APDU: 1 no data and no Le,
   * 2 Le only, 3 data only, 4 both, 5 extended Le without data,
   * 6 extended data without Le, 7 extended with both.
   * @return the case, from 1 to 7.
   */
  public int getCase() {
    // One field past the short range makes the whole APDU extended: Lc 0 with Le 257 gives 5, Lc
    // 256 with Le 0 gives 6, and Lc 1 with Le 257 gives 7.
    if (Lc > 255 || Le > 256) {
      if (Lc == 0)
        return 5;
      return Le == 0 ? 6 : 7;
    }
    if (Lc == 0)
      return Le == 0 ? 1 : 2;
    return Le == 0 ? 3 : 4;
  }

  /**
   * Returns the logical channel that the CLA byte encodes.
   * @return the channel number, from 0 to 19.
   */
  public byte getChannelInfo() {
    // With bit 0x40 set, the channel is 4 plus the low nibble, so 0x4F gives 19; otherwise only
    // the low two bits count, so 0x83 gives 3.
    if ((command[0] & 0x40) != 0)
      return (byte) (4 + (command[0] & 0x0F));
    return (byte) (command[0] & 0x03);
  }

  /**
   * Builds the ISO interindustry CLA byte of a logical channel.
   * @param channelInfo the channel number, from 0 to 19.
   * @return 0x00 to 0x03 for channels 0 to 3, 0x40 to 0x4F for channels 4 to 19.
   */
  public byte makeISOInterIndustryCLA(byte channelInfo) {
    if (channelInfo < 4)
      return channelInfo;
    return (byte) (0x40 | (channelInfo - 4));
  }
}
