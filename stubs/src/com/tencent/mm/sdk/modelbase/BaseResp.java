package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK class BaseResp: WeChat's answer to a request (errCode 0 = OK).
 */
public class BaseResp {

    public int errCode;
    public String transaction;
}
