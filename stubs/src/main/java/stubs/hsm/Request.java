/*
 * Stand-in for the HSM: one request as the device receives it (the command bytes, with the
 * length framing already removed), read field by field after the opcode, big-endian as
 * 001_com's commands write them. It also hands the handler the device's key store and the
 * private-key access rights held by this connection.
 */
package stubs.hsm;

import java.nio.ByteBuffer;
import java.util.Set;

public class Request {

    private final String opcode;
    private final ByteBuffer in;
    private final KeyStore keys;
    private final Set<Integer> rights;

    Request(String opcode, byte[] command, KeyStore keys, Set<Integer> rights) {
        this.opcode = opcode;
        this.in = ByteBuffer.wrap(command);
        this.in.position(opcode.length() / 2);
        this.keys = keys;
        this.rights = rights;
    }

    public String opcode() {
        return opcode;
    }

    public int u8() {
        return in.get() & 0xFF;
    }

    public int u16() {
        return in.getShort() & 0xFFFF;
    }

    public int u32() {
        return in.getInt();
    }

    public byte[] bytes(int len) {
        byte[] b = new byte[len];
        in.get(b);
        return b;
    }

    /** A u16 length and that many bytes. */
    public byte[] lv() {
        return bytes(u16());
    }

    /** All bytes not read yet. */
    public byte[] rest() {
        return bytes(in.remaining());
    }

    public int remaining() {
        return in.remaining();
    }

    public KeyStore keys() {
        return keys;
    }

    /** Key indexes whose private-key access right this connection holds (03 grants, 04 releases). */
    public Set<Integer> rights() {
        return rights;
    }
}
