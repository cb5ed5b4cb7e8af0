package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK class BaseResponse: Weibo's answer (errCode 0 = OK, 1 = cancelled,
 * 2 = failed, with errMsg).
 */
public class BaseResponse {

    public int errCode;
    public String errMsg;
    public String transaction;
}
