/*
 * Adapts a list of ItemView objects to a list view. Each row asks its item for its view and passes
 * the recycled convertView along, so reuse of views is left to the items. A null list shows as
 * empty.
 */
package cn.lorvitor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.lorvitor.entity.ItemView;

import java.util.List;

/**
 * List rows that build their own views (ItemView).
 */
public class ViewAdapter extends BaseAdapter {

    private Context context;
    private List<ItemView> list;

    public ViewAdapter(Context context, List<ItemView> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public ItemView getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id points to a different item once the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return list.get(position).getView(context, convertView);
    }
}
