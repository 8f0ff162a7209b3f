/*
 * Binds SettingItem entries to setting_node_layout rows and hides the value and description lines
 * when they have no text.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SettingNodeAdapter
extends ArrayAdapter<SettingItem>
{
    public SettingNodeAdapter(Context context, int resource, List<SettingItem> list) {
        super(context, resource, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        SettingViewHolder viewHolder;
        // Only new rows are inflated and have their three text views cached in a holder stored as
        // the view tag. Recycled rows reuse the holder from the tag.
        if (view == null) {
            view = LayoutInflater.from(this.getContext()).inflate(R.layout.setting_node_layout, viewGroup, false);
            viewHolder = new SettingViewHolder();
            viewHolder.titleView = view.findViewById(R.id.setting_title);
            viewHolder.valueView = view.findViewById(R.id.setting_value);
            viewHolder.descriptionView = view.findViewById(R.id.setting_description);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (SettingViewHolder)view.getTag();
        }
        SettingItem settingItem = this.getItem(position);
        viewHolder.titleView.setText(settingItem.title);
        // Visibility is set in both branches because a recycled row may still show the previous
        // item's hidden or shown state. A null string and an empty string both hide the line.
        if (settingItem.value == null || settingItem.value.equals("")) {
            viewHolder.valueView.setVisibility(View.GONE);
        }
        else {
            viewHolder.valueView.setVisibility(View.VISIBLE);
            viewHolder.valueView.setText(settingItem.value);
        }
        if (settingItem.description == null || settingItem.description.equals("")) {
            viewHolder.descriptionView.setVisibility(View.GONE);
        }
        else {
            viewHolder.descriptionView.setVisibility(View.VISIBLE);
            viewHolder.descriptionView.setText(settingItem.description);
        }
        return view;
    }

    /**
     * Caches a row's view lookups so each bind skips findViewById.
     */
    final class SettingViewHolder
    {
        TextView titleView;
        TextView valueView;
        TextView descriptionView;

        SettingViewHolder() {
        }
    }
}
