/*
 * Stand-in for the HSM: the device's files, kept in memory. C1 create, C2 write, C3 read,
 * C4 delete; a file name travels as 128 bytes (zero padded) and its real length.
 */
package stubs.hsm;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileCommands {

    /** 输入数据出错, 输入数据太长, 输入数据长度错 (HSMResponseData). */
    static final int BAD_INPUT = 0x0F, TOO_LONG = 0x44, DATA_LEN_ERROR = 0x68;

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    static void register(HsmStub hsm) {
        FileCommands group = new FileCommands();
        hsm.on("C1", group::create);
        hsm.on("C2", group::write);
        hsm.on("C3", group::read);
        hsm.on("C4", group::delete);
    }

    private static String name(Request req) {
        byte[] padded = req.bytes(128);
        return new String(padded, 0, Math.min(req.u16(), 128));
    }

    private byte[] file(String name) {
        byte[] f = files.get(name);
        if (f == null) {
            throw Reply.fail(BAD_INPUT);
        }
        return f;
    }

    /** C1 name nameLen(2) size(2): a new file of size zero bytes. */
    private byte[] create(Request req) {
        String name = name(req);
        if (files.putIfAbsent(name, new byte[req.u16()]) != null) {
            throw Reply.fail(BAD_INPUT);
        }
        return Reply.ok().toBytes();
    }

    /** C2 name nameLen(2) offset(2) dataLen(2) data: written from offset, within the file's size. */
    private byte[] write(Request req) {
        byte[] f = file(name(req));
        int offset = req.u16();
        byte[] data = req.lv();
        if (offset + data.length > f.length) {
            throw Reply.fail(TOO_LONG);
        }
        System.arraycopy(data, 0, f, offset, data.length);
        return Reply.ok().toBytes();
    }

    /** C3 name nameLen(2) start(2) end(2): 0x54 and the bytes [start, end) (u16 length). */
    private byte[] read(Request req) {
        byte[] f = file(name(req));
        int start = req.u16(), end = req.u16();
        if (end > f.length || start >= end) {
            throw Reply.fail(DATA_LEN_ERROR);
        }
        return Reply.ok().lv(Arrays.copyOfRange(f, start, end)).toBytes();
    }

    /** C4 name nameLen(2). */
    private byte[] delete(Request req) {
        if (files.remove(name(req)) == null) {
            throw Reply.fail(BAD_INPUT);
        }
        return Reply.ok().toBytes();
    }
}
