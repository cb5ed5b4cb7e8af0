/*
 * Wraps a list of PicText posts and appends another list's posts to it.
 */
package cn.lorvitor.entity;

import java.util.List;

public class PicTextList {

    private List<PicText> tvoList;

    public List<PicText> getTvoList() {
        return tvoList;
    }

    public void setTvoList(List<PicText> tvoList) {
        this.tvoList = tvoList;
    }

    /**
     * picList must be non-null; nothing is appended when this list was never set or picList is
     * empty.
     */
    public void add(PicTextList picList){
        if(tvoList != null && !picList.isEmpty())
            tvoList.addAll(picList.getTvoList());
    }

    public boolean isEmpty(){
        return tvoList == null || tvoList.isEmpty();
    }
}
