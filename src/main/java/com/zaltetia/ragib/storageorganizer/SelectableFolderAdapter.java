/*
 * Lists folders or files by name and path, with a toggleable selection kept by row position.
 * toggleSelection, selectAll and clearSelection change the SparseBooleanArray and the allSelected
 * flag, then ask the list to redraw. getView reads the same array to swap each row's icon between
 * the selected icon and a folder or file icon chosen once at construction.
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

public class SelectableFolderAdapter extends ArrayAdapter<FileItem> {

    /**
     * Only selected positions are stored, each as true, so size() is the number of selected rows
     * and a missing key reads as false.
     */
    private SparseBooleanArray selectedItems;
    private int layoutId;
    private boolean allSelected = false;
    private boolean showFolderIcon;
    private ThemeAttributeResolver colorResolver;

    SelectableFolderAdapter(Context context, int layoutId, List<FileItem> items, boolean showFolderIcon) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.showFolderIcon = showFolderIcon;
        selectedItems = new SparseBooleanArray(0);
        colorResolver = new ThemeAttributeResolver(context);
    }
    
    /**
     * Deleting rather than storing false keeps the count exact. With two rows, toggling 0 gives
     * size 1 and allSelected false, toggling 1 gives size 2 and true, and toggling 0 again drops
     * to 1 and false.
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
        // Rows already selected are overwritten, not added again; an empty list still ends with
        // allSelected true.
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

        FolderViewHolder holder;

        if(converterView==null) {
            converterView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder = new FolderViewHolder();
            holder.icon = converterView.findViewById(R.id.item_icon);
            holder.description = converterView.findViewById(R.id.item_desc);
            holder.title = converterView.findViewById(R.id.item_title);
            converterView.setTag(holder);
        }
        else {
            holder = (FolderViewHolder) converterView.getTag();
        }

        FileItem fileItem = getItem(position);
        String description = fileItem.getPath();

        if (selectedItems.get(position)) {
            // Selected rows get a fixed hex tint and the else branch replaces it with the theme
            // attribute's color, so every bind sets the filter in both states.
            holder.icon.setColorFilter(Color.parseColor("#0EA77F"));
            holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.selected_icon));
        }
        else {
            holder.icon.setColorFilter(colorResolver.resolveAttribute(R.attr.color_accent_ref));
            holder.icon.setImageDrawable(
                    getContext().getResources().getDrawable(showFolderIcon ? R.drawable.folder_icon : R.drawable.file_icon)
            );
        }
        holder.title.setText(fileItem.getName());
        
        holder.description.setText(description);

        return converterView;
    }

    private final class FolderViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
    }
}
