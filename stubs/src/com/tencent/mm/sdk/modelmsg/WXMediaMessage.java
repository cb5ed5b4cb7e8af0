package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK class WXMediaMessage: a shared message (title, description,
 * thumbnail) around a media object.
 */
public class WXMediaMessage {

    /** A page, video, ... that a message carries. */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
