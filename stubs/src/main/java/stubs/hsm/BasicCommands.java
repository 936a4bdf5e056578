/*
 * Stand-in for the HSM: the basic commands. 02 device information (the heartbeat of
 * 001_com's ApiKeepAliveMessageFactory), 10 random bytes, 03 get and 04 release the
 * private-key access right of a key index.
 */
package stubs.hsm;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class BasicCommands {

    /** 口令错误 (HSMResponseData). */
    static final int WRONG_PASSWORD = 0x2002;

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(HsmStub hsm) {
        hsm.on("02", BasicCommands::deviceInfo);
        hsm.on("10", BasicCommands::random);
        hsm.on("03", BasicCommands::getAccessRight);
        hsm.on("04", BasicCommands::releaseAccessRight);
    }

    /** 0x54 and the 100-byte DEVICEINFO: issuer 40, name 16, serial 16, version 4, standard 4, asym 8, sym 4, hash 4, buffer 4. */
    static byte[] deviceInfo(Request req) {
        return Reply.ok()
                .bytes(field("brineza", 40))
                .bytes(field("HSM stand-in", 16))
                .bytes(field("STUB0001", 16))
                .bytes(field("1.00", 4))
                .bytes(field("1.00", 4))
                .bytes(field("RSA SM2", 8))
                .bytes(field("SM4", 4))
                .bytes(field("SM3", 4))
                .bytes(field("61K", 4))
                .toBytes();
    }

    private static byte[] field(String value, int len) {
        byte[] f = new byte[len];
        byte[] v = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(v, 0, f, 0, v.length);
        return f;
    }

    /** 10 LL LL: 0x54 and LL random bytes. */
    static byte[] random(Request req) {
        byte[] r = new byte[req.u16()];
        RANDOM.nextBytes(r);
        return Reply.ok().bytes(r).toBytes();
    }

    /** 03 index(u16) pwdLen(u16) pwd: grants the right on this connection when the password is the index's. */
    static byte[] getAccessRight(Request req) {
        int index = req.u16();
        String password = new String(req.lv(), StandardCharsets.US_ASCII);
        if (!password.equals(req.keys().password(index))) {
            return Reply.error(WRONG_PASSWORD);
        }
        req.rights().add(index);
        return Reply.ok().toBytes();
    }

    /** 04 index(u16): releases the right. */
    static byte[] releaseAccessRight(Request req) {
        req.rights().remove(req.u16());
        return Reply.ok().toBytes();
    }
}
