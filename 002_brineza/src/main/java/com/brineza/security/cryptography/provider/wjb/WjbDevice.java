/*
 * Adapts a native cryptographic device to the Device contract by turning each operation into a
 * call on the static Base helpers. intialize splits its parameter string into a unit index and a
 * login password and initializes the native layer; free finalizes it. Each operation that touches
 * the device opens the unit at that index, logs in, makes one Base call and closes the handle in a
 * finally block, so no session is kept between calls. The algorithm name given at construction
 * decides how hMac and genHMacKey treat their keys.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.sun.jna.Pointer;
import com.brineza.security.cryptography.KeyPair;
import com.brineza.security.cryptography.PrivateKey;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.x509.X509Certificate;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.security.SecureRandom;

public class WjbDevice extends Device {

    /**
     * Device unit to open, parsed from the first '&'-separated parameter; 0 until intialize runs.
     */
    private int index;
    /**
     * Login password taken from the second parameter; openDevice calls getBytes on it, so
     * intialize must have run before any device operation.
     */
    private String password;

    public WjbDevice(String algName, String parameters) throws BrinezaCryptographyException {
        super(algName, parameters);
    }

    public WjbDevice() {
    }

    /**
     * Opens the unit at index and logs in with the password bytes in the platform default charset;
     * the caller owns the returned handle and must hand it to closeDevice.
     */
    private Pointer openDevice() throws BrinezaCryptographyException {
        Pointer pDev = Base.openDevice(index);

        Base.loginDevice(pDev, this.password.getBytes());
        return pDev;
    }

    private void closeDevice(Pointer pDev) throws BrinezaCryptographyException {
        Base.closeDevice(pDev);
    }

    @Override
    public void free() throws BrinezaCryptographyException {
        Base.finalizeDevice();
    }

    @Override
    public Device intialize(String parameters) throws BrinezaCryptographyException {
        this.parameters = parameters;
        // For example "3&pin" gives index 3 and password "pin"; fields after the second are
        // ignored, and a password cannot itself contain '&' because it would be split.
        String[] params = parameters.split("&");
        // A trailing '&' leaves one field, since split drops trailing empty strings, so "3&" also
        // throws here.
        if (params.length < 2) {
            throw new BrinezaCryptographyException("初始化设备时，输入的参数个数不正确");
        }
        // A non-numeric first field makes parseInt throw NumberFormatException rather than the
        // library exception.
        this.index = Integer.parseInt(params[0]);
        this.password = params[1];

        // The native layer is initialized only after both fields are parsed, so bad parameters
        // fail before it is touched.
        Base.initialzeDevice();
        return this;
    }

    @Override
    public KeyPair genKeyPair(int moduleLength) throws BrinezaCryptographyException {
        // device algorithm type: 0 = RSA 1024, 1 = RSA 2048, 2 = ECC 384
        int algType = 2;

        // Maps the modulus length to the device code in the table above, e.g. 2048 gives 1; any
        // other length, such as 4096, throws before the device is opened.
        if (moduleLength == 1024) {
            algType = 0;
        } else if (moduleLength == 2048) {
            algType = 1;
        } else if (moduleLength == 384) {
            algType = 2;
        } else {
            throw new BrinezaCryptographyException(String.format("不支持的模长: %s", moduleLength));
        }

        // pDev starts null so the finally block closes only a handle that openDevice actually
        // returned; every device operation below follows this open, try, close-in-finally pattern.
        Pointer pDev = null;
        KeyPair kp;
        try {
            pDev = this.openDevice();
            kp = Base.genKeyPair(pDev, 2, algType, this.getPublicKey().getEncoded());
        } finally {
            if (pDev != null)
                this.closeDevice(pDev);
        }
        return kp;
    }

    @Override
    public byte[] symDec(byte[] data, byte[] key) throws BrinezaCryptographyException {

        byte[] rst;

        Pointer pDev = null;
        try {
            pDev = this.openDevice();
            // Base takes the key before the data, the reverse of this method's parameter order.
            rst = Base.symDec(pDev, key, data);
        } finally {
            if (pDev != null)
                this.closeDevice(pDev);
        }

        return rst;
    }

    @Override
    public byte[] symEnc(byte[] data, byte[] key) throws BrinezaCryptographyException {

        byte[] rst;

        Pointer pDev = null;
        try {
            pDev = this.openDevice();
            rst = Base.symEnc(pDev, key, data);
        } finally {
            if (pDev != null)
                this.closeDevice(pDev);
        }
        return rst;
    }

    @Override
    protected byte[] asymmetricDec(byte[] encData) throws BrinezaCryptographyException {
        // No key is passed in; the key-type argument below picks which key pair stored on the
        // device decrypts.
        byte[] rst;
        Pointer pDev = null;
        try {
            pDev = this.openDevice();
            // key type 1: encryption key pair
            rst = Base.asymDec(pDev, encData, 1);
        } finally {
            if (pDev != null)
                this.closeDevice(pDev);
        }
        return rst;
    }

    @Override
    protected byte[] asymmetricDecBySignPrivateKey(byte[] encData) throws BrinezaCryptographyException {
        byte[] rst;
        Pointer pDev = null;
        try {
            pDev = this.openDevice();
            // key type 0: signing key pair
            rst = Base.asymDec(pDev, encData, 0);
        } finally {
            if (pDev != null)
                this.closeDevice(pDev);
        }
        return rst;
    }

    @Override
    protected byte[] asymmetricEnc(byte[] data, PublicKey publicKey) throws BrinezaCryptographyException {
        Pointer pDev = null;
        byte[] rst = null;
        try {
            pDev = this.openDevice();
            // Encrypts under the caller's public key rather than a key held on the device.
            rst = Base.asymEnc(pDev, data, publicKey);
        } finally {
            if (pDev != null)
                this.closeDevice(pDev);
        }
        return rst;
    }

    @Override
    protected byte[] genSgin(byte[] data, int keyType) throws BrinezaCryptographyException {
        byte[] signature;
        Pointer pDev = null;
        try {
            pDev = this.openDevice();
            // keyType goes to Base.sign unchanged, so the caller chooses which stored key signs.
            signature = Base.sign(pDev, data, keyType);
        } finally {
            if (pDev != null)
                this.closeDevice(pDev);
        }
        return signature;
    }

    @Override
    public boolean verifySign(byte[] data, byte[] signature, PublicKey publicKey) throws BrinezaCryptographyException {
        Pointer pDev = null;
        try {
            pDev = this.openDevice();
            // Returning from inside try still runs finally, so the handle is closed after the
            // result is computed.
            return Base.verify(pDev, publicKey, data, signature);
        } finally {
            if (pDev != null)
                this.closeDevice(pDev);
        }
    }

    @Override
    public void importCert(X509Certificate cert, int certType) {
    }

    @Override
    public void importPublicKey(PublicKey publicKey, int keyUsage) {
    }

    @Override
    public void importPrivateKey(PrivateKey privateKey, int keyUsage) {

    }

    @Override
    public X509Certificate exportCert(int certUsage) throws BrinezaCryptographyException {
        byte[] bytesCert;
        Pointer pDev = null;
        try {
            pDev = this.openDevice();
            bytesCert = Base.exportCert(pDev, certUsage);
        } finally {
            if (pDev != null)
                this.closeDevice(pDev);
        }
        return new X509Certificate(bytesCert);
    }

    @Override
    public PublicKey exportPublicKey(int keyUsage) throws BrinezaCryptographyException {
        Pointer pDev = null;
        try {
            pDev = this.openDevice();
            return Base.exportPublicKey(pDev, keyUsage);
        } finally {
            if (pDev != null)
                this.closeDevice(pDev);
        }
    }

    @Override
    public Device create(String algName, String parameters) throws BrinezaCryptographyException {
        // Builds an independent device from the given name and parameters; this instance's index
        // and password are not carried over.
        return new WjbDevice(algName, parameters);
    }

    @Override
    public byte[] hash(byte[] data) throws BrinezaCryptographyException {
        Pointer pDev = null;
        try {
            pDev = this.openDevice();
            return Base.digest(pDev, data);
        } finally {
            if (pDev != null)
                this.closeDevice(pDev);
        }
    }

    @Override
    public byte[] hMac(byte[] key, byte[] data, boolean keyIsPlain) throws BrinezaCryptographyException {
        Pointer pDev = null;
        byte[] tempK = key;
        try {
            pDev = this.openDevice();
            // For WjbEcc and WjbRsa a wrapped key is first unwrapped through the inherited asymDec
            // while pDev stays open, and a plain key is used as is; any other name refuses plain
            // keys and passes the wrapped key to Base.hMac unchanged.
            if ("WjbEcc".equals(algName) || "WjbRsa".equals(algName)) {
                if (!keyIsPlain) {

                    tempK = this.asymDec(key);
                }
            } else {
                if (keyIsPlain) {
                    throw new BrinezaCryptographyException("" + algName + "不支持明文key HMAC计算");
                }
            }
            return Base.hMac(pDev, tempK, data);
        } finally {
            if (pDev != null) {
                this.closeDevice(pDev);
            }
        }
    }

    @Override
    public byte[] genHMacKey(PublicKey pubKey) throws BrinezaCryptographyException {
        Pointer pDev = null;
        try {
            pDev = this.openDevice();
            if ("WjbEcc".equals(algName) || "WjbRsa".equals(algName)) {
                // For WjbEcc and WjbRsa the key is 32 random bytes from SecureRandom that leave
                // this method only wrapped under pubKey by asymEnc; other names let the device
                // derive it from the encoded public key.
                byte[] seed = new byte[32];
                SecureRandom random = new SecureRandom();
                random.nextBytes(seed);
                return this.asymEnc(seed, pubKey);
            }
            return Base.genHMacKey(pDev, pubKey.getEncoded());
        } finally {
            if (pDev != null) {
                this.closeDevice(pDev);
            }
        }
    }

    @Override
    public byte[] generateSymKey() throws BrinezaCryptographyException {
        Pointer pDev = null;
        try {
            pDev = this.openDevice();
            return Base.genSymKey(pDev);
        } finally {
            if (pDev != null)
                this.closeDevice(pDev);
        }
    }

    @Override
    public byte[] transportKey(byte[] wrappedKey, PublicKey pk) throws BrinezaCryptographyException {
        Pointer pDev = null;
        try {
            pDev = this.openDevice();
            // Hands the wrapped key and the target public key to the device in one call and
            // returns its output unchanged.
            return Base.transportKey(pDev, wrappedKey, pk);
        } finally {
            if (pDev != null)
                this.closeDevice(pDev);
        }
    }

}
