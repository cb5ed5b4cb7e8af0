package com.sina.weibo.sdk.exception;

/**
 * Stand-in for the Weibo SDK class WeiboException: a failure reported by the Weibo SDK.
 */
public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
