package com.xiaomi.channel.commonutils.logger;

/**
 * Stand-in for the Xiaomi push SDK interface LoggerInterface: where the push SDK writes its log.
 */
public interface LoggerInterface {

    void setTag(String tag);

    void log(String content);

    void log(String content, Throwable t);
}
