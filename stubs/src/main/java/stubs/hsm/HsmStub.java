/*
 * Stand-in for the hardware security module that 001_com reaches over TCP.
 * A request is a u16 big-endian length and the command, or FF FF, a u32 length and the
 * command; each gets exactly one reply, in order, framed the way 001_com's
 * ByteDecoderAdapter reads it (u16 length up to 0x7FFF, FF FF and a u32 length above),
 * in one write. The command's opcode (one byte, two after 0F 9F D8 D9 DA) picks its
 * handler; an unknown opcode gets error 0x0A. Keys live in memory ({@link KeyStore}).
 *
 * Start (from the root, after mvn -B verify; README.md):
 * mvn -q -pl stubs exec:java -Dexec.mainClass=stubs.hsm.HsmStub -Dexec.args="127.0.0.1 6666"
 */
package stubs.hsm;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HsmStub implements Closeable {

    private static final Set<Integer> TWO_BYTE_OPCODES = Set.of(0x0F, 0x9F, 0xD8, 0xD9, 0xDA);

    /** 非法命令, 消息太短, 输入数据出错 (HSMResponseData). */
    static final int ILLEGAL_COMMAND = 0x0A, TOO_SHORT = 0x61, BAD_INPUT = 0x0F;

    private final Map<String, Command> commands = new HashMap<>();
    private final KeyStore keys = new KeyStore();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final ServerSocket server;

    /** Listens on host:port (port 0: a free one, see {@link #getPort()}) and serves until closed. */
    public HsmStub(String host, int port) throws IOException {
        BasicCommands.register(this);
        SymmetricCommands.register(this);
        Sm2Commands.register(this);
        EccCommands.register(this);
        SymCommands.register(this);
        KeyCommands.register(this);
        FileCommands.register(this);
        RsaCommands.register(this);
        Sm9Commands.register(this);
        CoordinateCommands.register(this);
        P7Commands.register(this);
        server = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread t = new Thread(this::accept, "hsm-stub-" + host + ":" + getPort());
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: HsmStub HOST PORT");
            System.exit(2);
        }
        new HsmStub(args[0], Integer.parseInt(args[1]));
        System.out.println("HSM stand-in listening on " + args[0] + ":" + args[1]);
        Thread.currentThread().join();
    }

    /** Registers the handler of an opcode written in upper-case hex, e.g. "10" or "D806". */
    public void on(String opcode, Command command) {
        commands.put(opcode, command);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening and drops every connection, as a device that goes down. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : sockets) {
            s.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "hsm-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        Set<Integer> rights = new HashSet<>();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            while (true) {
                int len = in.readUnsignedShort();
                if (len == 0xFFFF) {
                    len = in.readInt();
                }
                byte[] command = new byte[len];
                in.readFully(command);
                out.write(frame(dispatch(command, rights)));
            }
        } catch (IOException e) {
            // the client closed or reset the connection
        } finally {
            sockets.remove(socket);
        }
    }

    private byte[] dispatch(byte[] command, Set<Integer> rights) {
        if (command.length == 0) {
            return Reply.error(TOO_SHORT);
        }
        int n = TWO_BYTE_OPCODES.contains(command[0] & 0xFF) && command.length > 1 ? 2 : 1;
        StringBuilder opcode = new StringBuilder();
        for (int i = 0; i < n; i++) {
            opcode.append(String.format("%02X", command[i]));
        }
        Command handler = commands.get(opcode.toString());
        if (handler == null) {
            return Reply.error(ILLEGAL_COMMAND);
        }
        try {
            return handler.handle(new Request(opcode.toString(), command, keys, rights));
        } catch (Reply.Failure f) {
            return Reply.error(f.code);
        } catch (BufferUnderflowException e) {
            return Reply.error(TOO_SHORT);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Reply.error(BAD_INPUT);
        }
    }

    private static byte[] frame(byte[] payload) {
        ByteBuffer b = payload.length <= 0x7FFF
                ? ByteBuffer.allocate(2 + payload.length).putShort((short) payload.length)
                : ByteBuffer.allocate(6 + payload.length).putShort((short) 0xFFFF).putInt(payload.length);
        return b.put(payload).array();
    }
}
