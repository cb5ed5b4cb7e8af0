/*
 * Abstract contract that lets list code show videos and other entries alike through a picture, an
 * overlay text, a title, two text lines and an empty-picture test.
 */
package cn.lorvitor.entity;

public abstract class DBObject {
    public abstract boolean isVideo();

    public abstract String getPicUrl();

    public abstract String getPicBoxText();

    public abstract String getTitle();

    public abstract String getText1();

    public abstract String getText2();

    public abstract boolean picUrlIsEmpty();

}
