/*
 * Holds connection-pool settings for a set of HSM hosts in one lazily created shared instance.
 * getInstance returns that instance and initConfig fills it once and sets the initialised flag.
 * Later initConfig calls do nothing until resetConfig clears the flag, and the getters read the
 * stored values. hsmNum is not passed in; it comes from the size of the host list.
 */
package com.brineza.pboc.hsm.entity;

import com.brineza.pboc.util.CommonUtil;

import java.util.List;

public class Configuration {
    private static Configuration instance = null;
    private int hsmNum;
    private List<String> ipList;
    private int hsmPort;
    private int poolMaxSize;
    private int sockTimeout;
    private int maxWaitTime;
    private String dataHasLength;
    private boolean isInitConfig;
    private int loadBalance;
    private int monitorTime;


    /**
     * The synchronized method holds the class lock across the null check and the creation, so
     * concurrent first calls cannot build two instances.
     */
    public static synchronized Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    /**
     * Validates before writing anything, so a null or empty ipList, or a hasLength that
     * CommonUtil.isEmpty reports empty, throws IllegalArgumentException and leaves the fields and
     * flag as they were. On success loadBalance defaults to 0 and monitorTime to 5000.
     */
    public void initConfig(List<String> ipList, int port, int maxSize, int timeout, int waitTime, String hasLength) {
        if (!isInitConfig) {
            if (null == ipList || ipList.size() == 0) {
                throw new IllegalArgumentException("ipList is can not be null or empty");
            }

            if (CommonUtil.isEmpty(hasLength)) {
                throw new IllegalArgumentException("hasLength is can not be null or empty");
            }
            // The caller's list reference is stored as is, so later changes to that list show
            // through getIpList.
            this.ipList = ipList;
            this.hsmNum = ipList.size();
            this.hsmPort = port;
            this.poolMaxSize = maxSize;
            this.sockTimeout = timeout;
            this.maxWaitTime = waitTime;
            this.dataHasLength = hasLength;
            this.loadBalance =0;
            this.monitorTime =5000;
            this.isInitConfig = true;
        }
    }

    /**
     * Delegates to the six-argument form, which sets the defaults and the flag, then overwrites
     * loadBalance and monitorTime. Once initialised, neither the base settings nor these two
     * values change; if validation throws, these two are not set either.
     */
    public void initConfig(List<String> ipList, int port, int maxSize, int timeout, int waitTime, String hasLength,int loadBalance,int monitorTime) {
        if (!isInitConfig) {
            this.initConfig(ipList,port,maxSize,timeout,waitTime,hasLength);
            this.monitorTime =monitorTime;
            this.loadBalance = loadBalance;
        }
    }

    public int getHsmNum() {
        return hsmNum;
    }

    /**
     * Only clears the flag; the stored values stay until the next initConfig replaces them.
     */
    public void resetConfig() {
        this.isInitConfig = false;

    }

    public List<String> getIpList() {
        return ipList;
    }

    public int getHsmPort() {
        return hsmPort;
    }

    public int getPoolMaxSize() {
        return poolMaxSize;
    }

    public int getSockTimeout() {
        return sockTimeout;
    }

    public int getMaxWaitTime() {
        return maxWaitTime;
    }

    public String getDataHasLength() {
        return dataHasLength;
    }

    public boolean isInitConfig() {
        return isInitConfig;
    }

    public int getLoadBalance() {
        return loadBalance;
    }

    public int getMonitorTime() {
        return monitorTime;
    }
}
