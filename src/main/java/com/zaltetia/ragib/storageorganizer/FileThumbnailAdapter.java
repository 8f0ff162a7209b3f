/*
 * Lists files with a thumbnail or a generic icon, size, modification time and path, and tracks a
 * multi-row selection by position. Selection lives in a SparseBooleanArray whose entries are only
 * ever true, so its size is the selected count, while allSelected is a separate flag kept by the
 * select methods. getView shows the selected icon for selected rows and a cached thumbnail when
 * one has loaded. Otherwise it shows a tinted file icon and starts a load whose result is cached
 * by position and triggers a redraw.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

class FileThumbnailAdapter extends ArrayAdapter<FileItem> {

    private int layoutId;
    /**
     * Keys are row positions and absent keys read as false. Deselection uses delete rather than
     * storing false, so size() counts only selected rows.
     */
    private SparseBooleanArray selectedItems;
    private boolean allSelected = false;
    private ThemeAttributeResolver colorResolver;
    /** Each row's own thumbnail, kept by row position once it has loaded. */
    private SparseArray<Drawable> thumbnails;

    FileThumbnailAdapter(Context context, int layoutId, List<FileItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        selectedItems = new SparseBooleanArray(0);
        thumbnails = new SparseArray<>(0);
        colorResolver = new ThemeAttributeResolver(context);
    }

    void selectAll() {
        // Existing entries are overwritten, so rows already selected are not counted twice. On an
        // empty list the loop does nothing, yet allSelected still becomes true.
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

    void selectItem(int position) {
        selectedItems.put(position, Boolean.TRUE);
        // With three rows selected one by one, the third put makes size 3 equal getCount 3 and
        // sets the flag. Selecting an already selected row leaves the size unchanged.
        if (getSelectedCount() == getCount()) {
            allSelected = true;
        }
        notifyDataSetChanged();
    }

    void deselectItem(int position) {
        selectedItems.delete(position);
        // Any removal means not every row is selected, so the flag is cleared without recounting.
        allSelected = false;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View converterView, ViewGroup parent) {

        FileViewHolder holder;

        if(converterView==null) {
            converterView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder = new FileViewHolder();
            holder.icon = converterView.findViewById(R.id.item_icon);
            holder.title = converterView.findViewById(R.id.item_title);
            holder.size = converterView.findViewById(R.id.item_size);
            holder.time = converterView.findViewById(R.id.item_time);
            holder.description = converterView.findViewById(R.id.item_desc);
            converterView.setTag(holder);
        }
        else {
            holder = (FileViewHolder) converterView.getTag();
        }

        FileItem currentItem = getItem(position);
        String name = currentItem.getName();
        long size = currentItem.getSize();
        long lastModified = currentItem.getLastModified();

        if (selectedItems.get(position)) {
            // Padding of 16 on each side shrinks the icon inside its frame; the loaded-thumbnail
            // branch sets it back to 0 so the image fills the view.
            holder.icon.setPadding(16, 16, 16, 16);
            holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.selected_icon));
        }
        else {
            Drawable thumbnail = thumbnails.get(position);
            // With no cached thumbnail, every bind of this position starts another load. A null
            // result stores nothing, so the generic icon stays and the next bind tries again.
            if (thumbnail == null) {
                holder.icon.setPadding(16, 16, 16, 16);
                holder.icon.setColorFilter(colorResolver.resolveAttribute(R.attr.color_accent_ref));
                holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.file_icon));
    
                // Loads off the main thread without waiting for it. A loaded thumbnail is kept for
                // this row, and the list is drawn again to show it.
                new ThumbnailLoadTask(getContext(), holder.icon) {
                    @Override
                    protected void onPostExecute(Drawable image) {
                        if (image != null) {
                            thumbnails.put(position, image);
                            notifyDataSetChanged();
                        }
                    }
                }.execute(currentItem);
            }
            else {
                // The color filter set for the placeholder would tint the thumbnail, so it is
                // cleared here.
                holder.icon.setPadding(0, 0, 0, 0);
                holder.icon.setColorFilter(null);
                holder.icon.setImageDrawable(thumbnail);
            }
        }

        holder.title.setText(name);
        // The bullet separates the formatted size from the time text shown in the next view.
        holder.size.setText(FileUtils.formatFileSize(size) + " • ");
        holder.time.setText(new Date(lastModified).toString());
        holder.description.setText(currentItem.getPath());

        return converterView;
    }

    private final class FileViewHolder {
        ImageView icon;
        TextView title;
        TextView size;
        TextView time;
        TextView description;
    }
}
