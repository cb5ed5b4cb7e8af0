/*
 * Stores a user's favourites as LitePal rows, each holding one VideoItem or PicText serialized to
 * JSON in data, with type telling which class to decode it as. Lookups match an id against either
 * dataId or collectedId. Saving skips an id that is already present, and removal deletes every row
 * that matches on either column. Saves and removals notify a static listener list shared by all
 * callers and created on first use. Listeners get an added row after it is saved and a removed row
 * before it is deleted.
 */
package cn.lorvitor.entity;

import cn.lorvitor.app.DBApplication;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class CollectEntity extends DataSupport {
    /**
     * Selects how data is decoded: TYPE_VIDEO (0, set by the no-arg constructor) or TYPE_PICTEXT
     * (1).
     */
    private int type;
    /**
     * JSON text of the collected item, written with the application's Gson instance.
     */
    private String data;

    public int getDataId() {
        return dataId;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public int getCollectedId() {
        return collectedId;
    }

    public void setCollectedId(int collectedId) {
        this.collectedId = collectedId;
    }

    /**
     * Id of the collected item itself; equals, hashCode and queryAllIds use this field only.
     */
    private int dataId;

    /**
     * For a pictext this equals the item id; for a video it comes from the caller of
     * saveFromVideoItem, so it can differ from dataId.
     */
    private int collectedId;

    public static final int TYPE_VIDEO = 0;

    public static final int TYPE_PICTEXT = 1;

    public CollectEntity() {
        this.type = TYPE_VIDEO;
    }

    public CollectEntity(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public PicText picText() {
        return DBApplication.getInstance().gson().fromJson(data, PicText.class);
    }

    public VideoItem videoItem() {
        return DBApplication.getInstance().gson().fromJson(data, VideoItem.class);
    }

    /**
     * Any type other than TYPE_VIDEO is decoded as a PicText.
     */
    public Object object() {
        return type == TYPE_VIDEO ? videoItem() : picText();
    }

    public static List<CollectEntity> queryAll() {
        List<CollectEntity> data = DataSupport.where("").find(CollectEntity.class);
        // A null result becomes an empty list, so callers can iterate without checking.
        data = data == null ? new ArrayList<CollectEntity>() : data;
        return data;
    }

    public static CollectEntity query(int id) {
        // The id is passed as a string and matched against both columns; only the first matching
        // row is returned, or null when nothing matches.
        List<CollectEntity> data = DataSupport.where("dataId=? or collectedId=?", "" + id, "" + id)
                .find(CollectEntity.class);
        if (data != null && data.size() > 0)
            return data.get(0);
        return null;
    }

    public static List<Integer> queryAllIds() {
        List<CollectEntity> data = DataSupport.where("").find(CollectEntity.class);
        data = data == null ? new ArrayList<CollectEntity>() : data;
        List<Integer> res = new ArrayList<>();
        for (CollectEntity entity : data) {
            // Only dataId is collected; collectedId values are not included.
            res.add(entity.getDataId());
        }
        return res;
    }

    /**
     * True when the id matches either column, so an id stored only as some video's collectedId
     * also counts as existing.
     */
    public static boolean exists(int dataId) {
        List<CollectEntity> data = DataSupport.where("dataId=? or collectedId=?", "" + dataId, "" + dataId)
                .find(CollectEntity.class);
        return data != null && data.size() > 0;
    }

    public static void saveFromPicText(PicText cv) {
        // A duplicate id is skipped silently and no listener is told.
        if (!exists(cv.getId())) {
            CollectEntity entity = new CollectEntity();
            entity.setType(TYPE_PICTEXT);
            entity.setData(DBApplication.getInstance().gson().toJson(cv));


            entity.setDataId(cv.getId());

            entity.setCollectedId(cv.getId());

            entity.save();
            for (onCollectedChangedListener listener : getListenerList()) {
                // Listeners run after save, so the entity they receive has already been stored.
                listener.onCollectAdded(entity);
            }
        }
    }

    public static void saveFromVideoItem(VideoItem cv, int collectedId) {
        // The check uses the item's own id, not the collectedId argument; type stays TYPE_VIDEO
        // from the default constructor.
        if (!exists(cv.getId())) {
            CollectEntity entity = new CollectEntity();
            entity.setData(DBApplication.getInstance().gson().toJson(cv));

            entity.setDataId(cv.getId());

            entity.setCollectedId(collectedId);

            entity.save();
            for (onCollectedChangedListener listener : getListenerList()) {
                listener.onCollectAdded(entity);
            }
        }
    }

    public static void remove(int dataId) {
        List<CollectEntity> data = DataSupport.where("dataId=? or collectedId=?", "" + dataId, "" + dataId)
                .find(CollectEntity.class);
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                CollectEntity entity = data.get(i);

                for (onCollectedChangedListener listener : getListenerList()) {
                    // Each listener sees the entity before it is deleted, once for every matching
                    // row.
                    listener.onCollectDeleted(entity);
                }

                entity.delete();
            }
        }
    }

    public static void clear() {
        DataSupport.deleteAll(CollectEntity.class, "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CollectEntity that = (CollectEntity) o;

        // Only dataId is compared, so two rows with the same dataId but different types are equal.
        return dataId == that.dataId;

    }

    @Override
    public int hashCode() {
        return dataId;
    }

    public static interface onCollectedChangedListener {
        void onCollectAdded(CollectEntity entity);

        void onCollectDeleted(CollectEntity entity);
    }

    /**
     * Static and shared by every caller; created lazily by getListenerList.
     */
    private static List<onCollectedChangedListener> listenerList;

    public static void addListener(onCollectedChangedListener listener) {
        // contains uses the listener's equals, so the same listener is never added twice.
        if (!getListenerList().contains(listener)) {
            getListenerList().add(listener);
        }
    }

    public static void removeListener(onCollectedChangedListener listener) {
        if (getListenerList().contains(listener)) getListenerList().remove(listener);
    }

    private static List<onCollectedChangedListener> getListenerList() {
        if (listenerList == null) listenerList = new ArrayList<>();
        return listenerList;
    }

    @Override
    public String toString() {
        return "CollectEntity{" +
                "type=" + type +
                ", data='" + data + '\'' +
                ", dataId=" + dataId +
                ", collectedId=" + collectedId +
                '}';
    }
}
