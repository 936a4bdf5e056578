/*
 * Stand-in for the HSM: builds a reply payload as 001_com's BaseHsmApiService reads it:
 * 0x54 and the data on success, or another status byte (0x45) and a u16 error code
 * (the codes of HSMResponseData). Numbers are big-endian.
 */
package stubs.hsm;

import java.io.ByteArrayOutputStream;

public class Reply {

    public static final int OK = 0x54;
    public static final int ERROR = 0x45;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private Reply() {
    }

    public static Reply ok() {
        return new Reply().u8(OK);
    }

    public static byte[] error(int code) {
        return new Reply().u8(ERROR).u16(code).toBytes();
    }

    /** Thrown from anywhere in a handler: the device answers with this error code. */
    public static Failure fail(int code) {
        return new Failure(code);
    }

    public Reply u8(int v) {
        out.write(v);
        return this;
    }

    public Reply u16(int v) {
        return u8(v >>> 8).u8(v);
    }

    public Reply u32(int v) {
        return u16(v >>> 16).u16(v);
    }

    public Reply bytes(byte[] b) {
        out.write(b, 0, b.length);
        return this;
    }

    /** A u16 length and the bytes. */
    public Reply lv(byte[] b) {
        return u16(b.length).bytes(b);
    }

    public byte[] toBytes() {
        return out.toByteArray();
    }

    public static class Failure extends RuntimeException {
        final int code;

        Failure(int code) {
            super("HSM error 0x" + Integer.toHexString(code));
            this.code = code;
        }
    }
}
