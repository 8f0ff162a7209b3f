/*
 * Lists files by name, size and path, with a toggleable selection kept by row position. Every
 * unselected row shows one icon, chosen by an item type given at construction. The selection
 * methods update a SparseBooleanArray of selected positions and an allSelected flag before asking
 * for a redraw. getView reads that array to show either the selected icon or the type icon.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SelectableItemAdapter extends ArrayAdapter<FileItem> {

    private int layoutId;
    private SparseBooleanArray selectedItems;
    private boolean allSelected = false;
    private ThemeAttributeResolver colorResolver;
    /**
     * Picks the unselected icon in getView: 4, 5, 6 and 7 each map to their own drawable, and any
     * other value gets the generic file icon.
     */
    private int itemType;

    SelectableItemAdapter(Context context, int layoutId, List<FileItem> items, int itemType) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.itemType = itemType;
        selectedItems = new SparseBooleanArray(0);
        colorResolver = new ThemeAttributeResolver(context);
    }
    
    /**
     * Deleting on deselect keeps size() equal to the number of selected rows, so allSelected can
     * be recomputed by comparing it with getCount().
     */
    void toggleSelection(int pos) {
        if (isSelected(pos)) {
            selectedItems.delete(pos);
        }
        else {
            selectedItems.put(pos, Boolean.TRUE);
        }
        allSelected = (getSelectedCount()==getCount());
        notifyDataSetChanged();
    }

    void selectAll() {
        // Existing entries are overwritten, so the count cannot exceed getCount() here; with no
        // rows the flag is still set to true.
        for (int i=0,count=getCount() ; i<count ; ++i) {
            selectedItems.put(i, Boolean.TRUE);
        }
        allSelected = true;
        notifyDataSetChanged();
    }

    void clearSelection() {
        selectedItems.clear();
        allSelected = false;
        notifyDataSetChanged();
    }

    int getSelectedCount() {
        return selectedItems.size();
    }

    boolean isSelected(int position) {
        return selectedItems.get(position);
    }

    boolean isAllSelected() {
        return allSelected;
    }

    @Override
    public View getView(final int position, View converterView, ViewGroup parent) {

        ItemViewHolder holder;

        if(converterView==null) {
            converterView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder = new ItemViewHolder();
            holder.icon = converterView.findViewById(R.id.item_icon);
            holder.title = converterView.findViewById(R.id.item_title);
            holder.size = converterView.findViewById(R.id.item_size);
            holder.description = converterView.findViewById(R.id.item_desc);
            converterView.setTag(holder);
        }
        else {
            holder = (ItemViewHolder) converterView.getTag();
        }

        FileItem fileItem = getItem(position);

        if (selectedItems.get(position)) {
            // Both branches set a color filter, so a recycled row never keeps the tint of its
            // previous state.
            holder.icon.setColorFilter(Color.parseColor("#0EA77F"));
            holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.selected_icon));
        }
        else {
            holder.icon.setColorFilter(colorResolver.resolveAttribute(R.attr.color_accent_ref));
            Drawable icon = null;
            switch (itemType) {
                case 4: icon = getContext().getDrawable(R.drawable.broken_image);
                    break;
                case 5: icon = getContext().getDrawable(R.drawable.audio_black);
                    break;
                case 6: icon = getContext().getDrawable(R.drawable.video_black);
                    break;
                case 7: icon = getContext().getDrawable(R.drawable.android_black);
                    break;
                default: icon = getContext().getDrawable(R.drawable.file_icon);
            }

            holder.icon.setImageDrawable(icon);
        }

        holder.title.setText(fileItem.getName());
        // Shows the formatted size followed by the exact byte count. A size of 2048 gives the
        // formatted text plus " (2048 Bytes)", while 1 or 0 use the singular "Byte", since only
        // sizes above 1 take the plural.
        holder.size.setText(
                FileUtils.formatFileSize(fileItem.getSize()) + " ("
                + fileItem.getSize() + (fileItem.getSize() > 1 ? " Bytes" : " Byte")
                + ")"
        );
        holder.description.setText(fileItem.getPath());

        return converterView;
    }
    
    private final class ItemViewHolder {
        ImageView icon;
        TextView title;
        TextView size;
        TextView description;
    }
}
