/*
 * List adapter for FileItem rows that also tracks a multiple selection by row position. The
 * selection methods update a SparseBooleanArray and the allSelected flag, then call
 * notifyDataSetChanged so that getView redraws each row's icon as selected or unselected.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class StorageItemAdapter
extends ArrayAdapter<FileItem> {
    private int layoutRes;
    /**
     * Holds only selected positions. Deselecting deletes the key instead of storing false, so
     * size() equals the selected count.
     */
    private SparseBooleanArray selectedPositions;
    private boolean allSelected = false;
    private ThemeAttributeResolver colors;

    StorageItemAdapter(Context context, int resource, List<FileItem> list) {
        super(context, resource, list);
        this.layoutRes = resource;
        selectedPositions = new SparseBooleanArray(0);
        colors = new ThemeAttributeResolver(context);
    }

    void toggleSelection(int n) {
        if (isSelected(n)){
            selectedPositions.delete(n);
        }else
            selectedPositions.put(n, true);

        // Recomputed after every toggle. For example, selecting the last unselected row of 5 makes
        // the count 5 == 5 and sets the flag.
        allSelected = (getSelectedCount() == getCount());
        notifyDataSetChanged();
    }

    void selectAll(){
        // Adds each position from 0 to getCount()-1 that is not already present.
        for (int i=0;i<getCount();++i){
             if (!selectedPositions.get(i))
                 selectedPositions.put(i, true);
        }
        allSelected = true;
        notifyDataSetChanged();
    }

    void clearSelection(){
        selectedPositions.clear();
        allSelected = false;
        notifyDataSetChanged();
    }

    int getSelectedCount(){
        return selectedPositions.size();
    }

    boolean isSelected(int pos){
        return selectedPositions.get(pos);
    }

    boolean isAllSelected(){
        return allSelected;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ItemViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(this.getContext()).inflate(layoutRes, viewGroup, false);
            viewHolder = new ItemViewHolder();
            viewHolder.iconView = view.findViewById(R.id.item_icon);
            viewHolder.titleView = view.findViewById(R.id.item_title);
            viewHolder.sizeView = view.findViewById(R.id.item_size);
            viewHolder.descriptionView = view.findViewById(R.id.item_desc);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ItemViewHolder)view.getTag();
        }
        FileItem item = getItem(position);
       // Selected rows show the selected icon with a fixed tint. Other rows show the thumbnail
       // icon tinted with the theme's color_accent_ref attribute. Both branches run so that
       // recycled rows are reset.
       if (selectedPositions.get(position)){
           viewHolder.iconView.setColorFilter(Color.parseColor("#0EA77F"));
           viewHolder.iconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.selected_icon));
       }
       else {
           viewHolder.iconView.setColorFilter(colors.resolveAttribute(R.attr.color_accent_ref));
           viewHolder.iconView.setImageDrawable(getContext().getDrawable(R.drawable.thumbnail_icon_black));
       }

           viewHolder.titleView.setText(item.getName());

        // Shows the formatted size followed by the exact count, so 1536 becomes "1.5 KB (1536
        // Bytes)". For 0 or 1 bytes the suffix is singular.
        viewHolder.sizeView.setText(FileUtils.formatFileSize(item.getSize())
                +" ("+ item.getSize() + ((item.getSize()>1)? " Bytes" : " Byte")+")");

           viewHolder.descriptionView.setText(item.getPath());

        return view;
    }

    private final class ItemViewHolder
    {
        ImageView iconView;
        TextView titleView;
        TextView sizeView;
        TextView descriptionView;

        ItemViewHolder(){ }
    }
}
