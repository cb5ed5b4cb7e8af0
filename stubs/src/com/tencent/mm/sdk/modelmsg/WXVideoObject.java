package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK class WXVideoObject: a shared video, given by its page address.
 */
public class WXVideoObject implements WXMediaMessage.IMediaObject {

    public String videoUrl;
}
