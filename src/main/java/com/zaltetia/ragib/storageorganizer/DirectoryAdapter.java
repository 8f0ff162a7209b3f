/*
 * Shows a list of directories as rows, each with a folder icon, the item's name, its path and a
 * remove button. getView reuses recycled rows through a holder kept in the row's tag, so the view
 * lookups run only when a row is first inflated. Each bind wires the remove button to the item the
 * row currently shows.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DirectoryAdapter extends ArrayAdapter<FileItem> {

    DirectoryAdapter(Context context, int resourceId, List<FileItem> items) {
        super(context, resourceId, items);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        DirectoryViewHolder holder;

        if(convertView==null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.directory_node,
                    parent,
                    false
            );
            holder = new DirectoryViewHolder();
            holder.icon = convertView.findViewById(R.id.directory_chooser_dir_icon);
            holder.name = convertView.findViewById(R.id.directory_chooser_dir_name);
            holder.path = convertView.findViewById(R.id.directory_chooser_dir_actual_path);
            holder.removeButton = convertView.findViewById(R.id.directory_chooser_dir_remove_btn);
            // The holder is stored on the row, so a recycled convertView takes the else branch and
            // skips the findViewById calls.
            convertView.setTag(holder);
        }
        else {
            holder = (DirectoryViewHolder) convertView.getTag();
        }

        final FileItem fileItem = getItem(position);

        holder.icon.setImageResource(R.drawable.folder_icon);
        holder.name.setText(fileItem.getName());
        holder.path.setText(fileItem.getPath());
        // A new listener is set on every bind, so a recycled row removes the item it now shows,
        // not the one it first held. ArrayAdapter.remove drops the first equal element from the
        // backing list, and FileItem keeps Object equality, so that is this exact instance.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DirectoryAdapter.this.remove(fileItem);
                DirectoryAdapter.this.notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private static class DirectoryViewHolder {
        ImageView icon;
        TextView name;
        TextView path;
        ImageView removeButton;
    }
}
