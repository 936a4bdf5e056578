package com.brineza.pboc.loadBlance.constant;

/**
 * Maps the integer load-balancing mode codes 0 to 4 onto the strategies that Sharding switches on.
 */
public enum LoadBalanceType {
    /**
     * Master
     */
    MASTER(0),

    /**
     * Random load balance
     */
    RANDOM(1),

    /**
     * RoundRobin load balance
     */
    ROUND_ROBIN(2),

    /**
     * weight random load balance
     */
    WEIGHT_RANDOM(3),

    /**
     * weight roundRobin load balance
     */
    WEIGHT_ROUND_ROBIN(4);



    private int value;

    LoadBalanceType(int value) {
        this.value = value;
    }


    /**
     * Scans all constants for a matching code, so 2 gives ROUND_ROBIN, while 5 or -1 throws
     * IllegalArgumentException rather than returning null.
     */
    public static LoadBalanceType toEnum(int value) {
        for (LoadBalanceType loadBalanceType : LoadBalanceType.values()) {
            if (loadBalanceType.getValue() == value) {
                return loadBalanceType;
            }
        }
        throw new IllegalArgumentException("Illegal argument with loadBalance mode value");
    }

    public int getValue() {
        return value;
    }

}
