/*
 * Contract for an item that supplies its own list row view, given a context and a possibly reused
 * view.
 */
package cn.lorvitor.entity;

import android.content.Context;
import android.view.View;

public interface ItemView {
    View getView(Context context, View convertView);
}
