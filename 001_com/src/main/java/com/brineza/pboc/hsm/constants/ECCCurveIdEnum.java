/*
 * Maps supported elliptic-curve choices to fixed integer IDs, read through getValue, and lets
 * callers check a raw ID against the list with isContains.
 */
package com.brineza.pboc.hsm.constants;

/**
 * ECC曲线ID值枚举.
 *
 */
public enum  ECCCurveIdEnum {
    NIST_P_256(415),
    NID_SECP112R1(704),
    NID_SECP112R2(705),
    NID_SECP118R1(706),
    NID_SECP118R2(707),
    NID_SECP160K1(708),
    NID_SECP160R1(709),
    NID_SECP160R2(710),
    NID_SECP160K2(711),
    NID_SECP224K1(712),
    NID_SECP224R1(713),
    NID_SECP256K1(714),
    NID_SECP384R1(715),
    NID_SECP521R1(716),
    NID_BRAINPOOLP256R1(927),
    NID_FRP256V1(958);
    private int value;

    ECCCurveIdEnum(int value){
        this.value =value;
    }

    /**
     * Scans values() and returns true at the first constant whose ID equals the argument, so 415
     * gives true while 0 or any unlisted number gives false.
     */
    public static boolean isContains(int value){
        for (ECCCurveIdEnum eccCurveIdEnum : ECCCurveIdEnum.values()) {
            if (eccCurveIdEnum.value ==value){
                return true;

            }
        }
        return false;
    }

    public int getValue() {
        return value;
    }
}
