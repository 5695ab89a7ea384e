/*
 * Stand-in for a smart card and its reader, for the tests and the example.
 * It is a plain memory card: UPDATE BINARY (INS D6) stores the command data at
 * offset P1P2, READ BINARY (INS B0) returns Le bytes from there (the rest of the
 * memory without Le), any other instruction echoes its command data.
 *   t0 PORT          a TLP224 reader with the card in it (T=0), on a TCP port
 *   t1 PORT          T=1 blocks, on a TCP port
 *   pcsc [HOST [PORT]] connects to pcscd's vpcd virtual reader (localhost 35963)
 */
package card;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class StandInCard {

  /** The ATR: it announces T=1, so that a PC/SC host passes whole APDUs. */
  public static final byte[] ATR = {0x3B, (byte) 0x80, 0x01, (byte) 0x81};
  /** The size of the memory. */
  public static final int MEMORY = 1024;
  private static final byte[] OK = {(byte) 0x90, 0x00};

  private final byte[] memory = new byte[MEMORY];
  // T=0: the response data kept for GET RESPONSE, and the ENVELOPE data joined so far
  private byte[] pending = new byte[0];
  private final ByteArrayOutputStream envelope = new ByteArrayOutputStream();

  public static void main(String[] args) throws IOException {
    if (args[0].equals("pcsc"))
      new StandInCard().vpcd(new Socket(args.length > 1 ? args[1] : "localhost",
          args.length > 2 ? Integer.parseInt(args[2]) : 35963));
    else
      new StandInCard().accept(args[0], new ServerSocket(Integer.parseInt(args[1])));
  }

  /** Serves a transport (t0 or t1) on a free port, on a daemon thread; returns the port. */
  public static int listen(String transport) throws IOException {
    ServerSocket server = new ServerSocket(0);
    daemon(() -> new StandInCard().accept(transport, server));
    return server.getLocalPort();
  }

  /** Connects a card to vpcd on a daemon thread. */
  public static void connect(String host, int port) {
    daemon(() -> new StandInCard().vpcd(new Socket(host, port)));
  }

  private interface Job {
    void run() throws IOException;
  }

  private static void daemon(Job job) {
    Thread thread = new Thread(() -> {
      try {
        job.run();
      } catch (IOException e) {
        System.err.println("stand-in card: " + e);
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  private void accept(String transport, ServerSocket server) throws IOException {
    while (true) {
      try (Socket socket = server.accept()) {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        if (transport.equals("t0"))
          t0(in, socket.getOutputStream());
        else
          t1(in, socket.getOutputStream());
      } catch (EOFException e) {
        // the client has gone; wait for the next one
      }
    }
  }

  /** TLP224: [0x60][L][command][L-1 bytes][LRC], answered with [0x60][L][status]...[LRC]. */
  private void t0(DataInputStream in, OutputStream out) throws IOException {
    byte[] msg = new byte[258];
    while (true) {
      in.readFully(msg, 0, 2);
      in.readFully(msg, 2, (msg[1] & 0xff) + 1);
      byte[] answer;
      switch (msg[2] & 0xff) {
        case 0x6E: // power up: status, 2 bytes, ATR length, ATR
          pending = new byte[0];
          envelope.reset();
          answer = concat(new byte[] {0, 0, 0, (byte) ATR.length}, ATR);
          break;
        case 0x4D: // power down
          answer = new byte[] {0};
          break;
        case 0xDA: // ISO-IN: CLA INS P1 P2 Lc data
          answer = concat(new byte[] {0}, isoIn(Arrays.copyOfRange(msg, 3, 8 + (msg[7] & 0xff))));
          break;
        case 0xDB: // ISO-OUT: CLA INS P1 P2 P3
          answer = concat(new byte[] {0}, isoOut(msg[4], msg[5], msg[6], msg[7] & 0xff));
          break;
        default: // unknown command
          answer = new byte[] {1};
      }
      write(out, new byte[] {0x60, (byte) answer.length}, answer);
    }
  }

  private byte[] isoIn(byte[] command) {
    if (command[1] != (byte) 0xC2)
      return keep(transmit(command));
    // ENVELOPE: join the parts of an extended APDU and run it once all its data is in
    envelope.write(command, 5, command.length - 5);
    byte[] apdu = envelope.toByteArray();
    if (apdu.length < 7 || apdu.length < 7 + ((apdu[5] & 0xff) << 8 | apdu[6] & 0xff))
      return OK;
    envelope.reset();
    return keep(transmit(apdu));
  }

  private byte[] isoOut(byte ins, byte p1, byte p2, int p3) {
    if (ins != (byte) 0xC0) {
      byte[] response = run(ins, p1, p2, new byte[0], p3);
      return p3 == 0 ? keep(response) : response;
    }
    // GET RESPONSE
    byte[] piece = Arrays.copyOf(pending, Math.min(p3, pending.length));
    pending = Arrays.copyOfRange(pending, piece.length, pending.length);
    return concat(piece, remaining());
  }

  /** Keeps the response data for GET RESPONSE and announces it. */
  private byte[] keep(byte[] response) {
    if (response.length == 2)
      return response;
    pending = Arrays.copyOf(response, response.length - 2);
    return remaining();
  }

  private byte[] remaining() {
    // one TLP224 answer carries at most 249 bytes
    return pending.length == 0 ? OK : new byte[] {0x61, (byte) Math.min(pending.length, 249)};
  }

  /** T=1: [opcode][length, 2 bytes][information][EDC], at most 32 bytes of information. */
  private void t1(DataInputStream in, OutputStream out) throws IOException {
    ByteArrayOutputStream command = new ByteArrayOutputStream();
    byte[] response = null;
    int sent = 0;
    int sequence = 0;
    while (true) {
      int pcb = in.readUnsignedByte();
      byte[] inf = new byte[in.readUnsignedShort()];
      in.readFully(inf);
      in.readByte();
      if (pcb == 0xF0 || pcb == 0xF1) { // power up, power down
        sequence = 0;
        write(out, new byte[] {(byte) pcb, 0, (byte) (pcb == 0xF0 ? ATR.length : 0)},
            pcb == 0xF0 ? ATR : new byte[0]);
        continue;
      }
      if ((pcb & 0x80) == 0) { // I-block
        command.write(inf, 0, inf.length);
        if ((pcb & 0x20) != 0) { // chained: acknowledge with an R-block
          write(out, new byte[] {(byte) (0x80 | ~pcb >> 2 & 0x10), 0, 0}, new byte[0]);
          continue;
        }
        response = transmit(command.toByteArray());
        command.reset();
        sent = 0;
      } else if ((pcb & 0xC0) != 0x80 || response == null) {
        continue;
      }
      // the next block of the response
      int length = Math.min(32, response.length - sent);
      boolean more = sent + length < response.length;
      write(out, new byte[] {(byte) (sequence << 6 | (more ? 0x20 : 0)), 0, (byte) length},
          Arrays.copyOfRange(response, sent, sent + length));
      sequence ^= 1;
      sent += length;
      if (!more)
        response = null;
    }
  }

  /** vpcd: [length, 2 bytes][body]; a 1-byte body is a control, 4 asks for the ATR. */
  private void vpcd(Socket socket) throws IOException {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    OutputStream out = socket.getOutputStream();
    while (true) {
      byte[] body = new byte[in.readUnsignedShort()];
      in.readFully(body);
      byte[] answer = body.length > 1 ? transmit(body) : body[0] == 4 ? ATR : null;
      if (answer != null) {
        out.write(concat(new byte[] {(byte) (answer.length >> 8), (byte) answer.length}, answer));
      }
    }
  }

  /** Runs a command APDU in its short or extended form; returns the response APDU. */
  byte[] transmit(byte[] apdu) {
    int n = apdu.length;
    int lc = 0;
    int le = 0;
    int at = 4;
    if (n == 5) {
      le = apdu[4] == 0 ? 256 : apdu[4] & 0xff;
    } else if (n > 5 && apdu[4] != 0) {
      at = 5;
      lc = apdu[4] & 0xff;
      if (n > 5 + lc)
        le = apdu[n - 1] == 0 ? 256 : apdu[n - 1] & 0xff;
    } else if (n > 5) {
      at = 7;
      int length = (apdu[5] & 0xff) << 8 | apdu[6] & 0xff;
      if (n == 7)
        le = length;
      else
        lc = length;
      if (n > 7 + lc)
        le = (apdu[n - 2] & 0xff) << 8 | apdu[n - 1] & 0xff;
    }
    return run(apdu[1], apdu[2], apdu[3], Arrays.copyOfRange(apdu, at, at + lc), le);
  }

  private byte[] run(byte ins, byte p1, byte p2, byte[] data, int le) {
    if (ins != (byte) 0xD6 && ins != (byte) 0xB0)
      return concat(data, OK);
    int offset = (p1 & 0xff) << 8 | p2 & 0xff;
    int length = ins == (byte) 0xD6 ? data.length : le == 0 ? MEMORY - offset : le;
    if (offset > MEMORY || offset + length > MEMORY)
      return new byte[] {0x6B, 0x00};
    if (ins == (byte) 0xB0)
      return concat(Arrays.copyOfRange(memory, offset, offset + length), OK);
    System.arraycopy(data, 0, memory, offset, length);
    return OK;
  }

  /** Writes a header and a body, then the XOR of all their bytes (LRC or EDC). */
  private static void write(OutputStream out, byte[] head, byte[] body) throws IOException {
    byte[] frame = Arrays.copyOf(concat(head, body), head.length + body.length + 1);
    for (int i = 0; i < frame.length - 1; i++)
      frame[frame.length - 1] ^= frame[i];
    out.write(frame);
    out.flush();
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }
}
