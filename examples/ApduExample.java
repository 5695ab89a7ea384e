/*
 * Drives one card session through CadClientInterface in a fixed order: it picks a PC/SC reader by
 * index or opens a socket for a T=0 or T=1 client, powers up and prints the ATR, writes five bytes
 * at offset 16, reads them back, prints each status word and powers down. Only the socket paths
 * open a socket, so only they close one.
 */
import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClientInterface;
import com.sun.javacard.apduio.CadPCSCClient;
import com.sun.javacard.apduio.CadT0Client;
import com.sun.javacard.apduio.CadT1Client;
import java.net.Socket;

/**
 * Powers up a card, writes a few bytes to it, reads them back and powers it down.
 * Arguments: t0 HOST PORT, t1 HOST PORT or pcsc READER.
 */
public class ApduExample {

  public static void main(String[] args) throws Exception {
    Socket socket = null;
    CadClientInterface cad;
    if (args[0].equals("pcsc")) {
      cad = new CadPCSCClient(Integer.parseInt(args[1]));
    } else {
      socket = new Socket(args[1], Integer.parseInt(args[2]));
      // Any first argument other than pcsc and t0 selects the T=1 client.
      cad = args[0].equals("t0")
          ? new CadT0Client(socket.getInputStream(), socket.getOutputStream())
          : new CadT1Client(socket.getInputStream(), socket.getOutputStream());
    }
    byte[] atr = cad.powerUp();
    System.out.println("ATR: " + hex(atr, atr.length));

    Apdu write = new Apdu();
    // The fifth header byte is left as 0x05; the T=1 and PC/SC clients send only the first four
    // bytes and derive the length bytes from Lc and Le.
    write.command = new byte[] {0x00, (byte) 0xD6, 0x00, 0x10, 0x05};  // UPDATE BINARY at offset 16
    write.dataIn = new byte[] {0x48, 0x65, 0x6C, 0x6C, 0x6F};
    // Lc must match dataIn, since the clients send exactly Lc bytes of it; Le stays 0, so this is
    // case 3.
    write.Lc = write.dataIn.length;
    cad.exchangeApdu(write);
    System.out.println("written: " + hex(write.dataIn, write.Lc) + " SW " + hex(write.sw1sw2, 2));

    Apdu read = new Apdu();
    read.command = new byte[] {0x00, (byte) 0xB0, 0x00, 0x10, 0x05};   // READ BINARY at offset 16
    // After the exchange Le holds the number of bytes received, so the print below shows what
    // actually came back, even if fewer than 5.
    read.Le = 5;
    cad.exchangeApdu(read);
    System.out.println("read:    " + hex(read.dataOut, read.Le) + " SW " + hex(read.sw1sw2, 2));

    cad.powerDown();
    if (socket != null)
      socket.close();
  }

  /**
   * Formats the first length bytes; a length past the array's end throws.
   */
  private static String hex(byte[] bytes, int length) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < length; i++)
      s.append(String.format("%02X", bytes[i]));
    return s.toString();
  }
}
