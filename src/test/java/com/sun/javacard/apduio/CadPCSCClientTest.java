/*
 * Runs the shared exchanges through PC/SC reader 0. Before all tests a card is attached to the
 * virtual reader, and the first terminal must report it within 20 seconds.
 */
package com.sun.javacard.apduio;

import static com.sun.javacard.apduio.Apdus.apdu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import card.StandInCard;
import java.io.IOException;
import javax.smartcardio.TerminalFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/** Needs pcscd with vpcd running, as .ci/run starts them. */
public class CadPCSCClientTest {

  @BeforeClass
  public static void insertCard() throws Exception {
    StandInCard.connect("localhost", 35963);
    assertTrue(TerminalFactory.getDefault().terminals().list().get(0).waitForCardPresent(20000));
  }

  @Test
  public void powersUpAndDown() throws Exception {
    CadPCSCClient cad = new CadPCSCClient(0);
    assertArrayEquals(StandInCard.ATR, cad.powerUp());
    cad.powerDown();
  }

  @Test
  public void exchanges() throws Exception {
    CadPCSCClient cad = new CadPCSCClient(0);
    cad.powerUp();
    Apdus.writeAndReadBack(cad, 20);
    Apdus.echo(cad, 50);
    // 600 bytes push both the write and the read into the extended form.
    Apdus.writeAndReadBack(cad, 600);
    cad.powerDown();
  }

  @Test
  public void refusesWithoutACard() {
    // Exchanging before powerUp and powering up reader 99 are both expected to surface as
    // IOException.
    assertThrows(IOException.class, () -> new CadPCSCClient(0).exchangeApdu(apdu(0x11, 0, null, 0)));
    assertThrows(IOException.class, () -> new CadPCSCClient(99).powerUp());
  }
}
