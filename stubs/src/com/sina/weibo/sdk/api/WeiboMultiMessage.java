package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK class WeiboMultiMessage: a post made of a text and/or a media card.
 */
public class WeiboMultiMessage {

    public TextObject textObject;
    public VideoObject mediaObject;
}
