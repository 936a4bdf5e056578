/*
 * Pairs each error case with a numeric code and an English message; the codes fall in bands, 500
 * to 900 for general and configuration faults and 1000 and 1001 for received-data faults.
 */
package com.brineza.pboc.hsm.constants;

public enum  ErrorMsgEnum {
    //通用
    INTERNAL_ERROR(500,"internal error"),
    CLIENT_IS_NULL(600,"client is null"),

    ILLEGAL_ARGS(700,"Illegal params"),
    CONFIG_PATH_IS_NULL(800,"configPath can not be null or empty"),

    READ_CONFIG_FILE_FAIL(900,"read config file fail"),

    RECEIVED_DATA_FAILED(1000,"Received data FAILED"),
    RECEIVED_DATA_LENGTH_FAILED(1001,"Received data length error");


    private int code;
    private String errorMsg;

    /**
     * The parameter is named errorCode but is stored in code, which getCode returns.
     */
    ErrorMsgEnum(int errorCode,String errorMsg){
        this.code = errorCode;
        this.errorMsg =errorMsg;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
