package com.brineza.security.cryptography.encodings;

import com.brineza.security.exception.BrinezaCryptographyException;

/**
 * <strong>描述：</strong>数据编码服务基类
 * <p>
 * <strong>功能：</strong>提供数据编码处理的基础服务。包括数据的编码和解码
 * <p>
 */

public interface Encoding {
    /**
     * 对数据进行数据编码
     * @param data 待编码数据
     * @throws BrinezaCryptographyException 加密基础异常
     * @return 编码后的数据
     */
    byte[] encodeData(byte[] data) throws BrinezaCryptographyException;

    /**
     * 对数据进行数据解码
     * @param data 待解码数据
     * @throws BrinezaCryptographyException 加密基础异常
     * @return 解码后的数据
     */
    byte[]decodeData(byte[] data) throws BrinezaCryptographyException;

    /**
     * 获取编码名称
     * @return 编码名称
     */
    String getEncodeName();

    /**
     * 默认编码
     */
    public static final Encoding DefaultEncoding = new Encoding() {
        // Identity encoding. Both directions return the very array passed in, not a copy, so
        // caller and result share it. Null comes back as null.
        private final String name = "NoEncoding";

        @Override
        public byte[] decodeData(byte[] data) {
            return data;
        }

        @Override
        public byte[] encodeData(byte[] data) {
            return data;
        }

        @Override
        public String getEncodeName() {
            return name;
        }
    };
 }
