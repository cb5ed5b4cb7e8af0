package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK class BaseRequest: a request the app sends to Weibo.
 */
public abstract class BaseRequest {

    public String transaction;
}
