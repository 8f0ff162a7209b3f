/*
 * Lists storage volumes with a name and an access label, and starts the system access request for
 * a volume that is not yet accessible. A click records the row's position and path in the adapter.
 * It then launches a version-specific intent for result through the hosting MainActivity, using a
 * distinct request code per branch so the result can be told apart.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class VolumeAccessAdapter extends ArrayAdapter<StorageVolumeEntry> {
    private int layoutId;
    /**
     * Both are set only when a request is launched; before any click, selectedPosition is 0 and
     * selectedPath is null.
     */
    private int selectedPosition;
    private String selectedPath;

    public VolumeAccessAdapter(Context context, int layoutId, List<StorageVolumeEntry> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }
    
    public int getSelectedPosition() {
        return selectedPosition;
    }
    
    public String getSelectedPath() {
        return selectedPath;
    }
    
    @Override
    public View getView(final int position, View converterView, ViewGroup parent) {

        VolumeViewHolder holder;

        if(converterView==null) {
            converterView = LayoutInflater.from(getContext()).inflate(layoutId, null, false);
            holder = new VolumeViewHolder(
                    converterView.findViewById(R.id.device_name),
                    converterView.findViewById(R.id.grant_access_to_device)
            );
            converterView.setTag(holder);
        }
        else {
            holder = (VolumeViewHolder) converterView.getTag();
        }

        final StorageVolumeEntry currentStorageVolumeEntry = getItem(position);
        
        // Volume name
        String name;
        // StorageVolume.getDescription exists from API 24, so older releases fall back to the last
        // segment of the path, for example "sdcard1" from "/storage/sdcard1".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            name = currentStorageVolumeEntry.getVolume().getDescription(getContext());
        }
        else {
            File file = new File(currentStorageVolumeEntry.getPath());
            name = file.getName();
        }
        
        holder.nameView.setText(name);

        
        // Access state
        holder.actionView.setText(
                Html.fromHtml(currentStorageVolumeEntry.isAccessible() ?
                        "<font color='#00AA00'>ACCESS GRANTED</font>" :
                        "<font color='#AA0000'>GRANT ACCESS</font>"
                )
        );
        // A click on an already accessible volume does nothing, so the granted label is inert.
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!currentStorageVolumeEntry.isAccessible()) {
                    // Stored before the request starts so the getters can report which row made it
                    // when the result comes back.
                    selectedPosition = position;
                    selectedPath = currentStorageVolumeEntry.getPath();
                    // Each branch copies the intent and adds read, write and persistable grant
                    // flags before starting it. The context must be a MainActivity, or the cast
                    // throws ClassCastException.
                    Intent intent;
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // API 24 to 28 use createAccessIntent with a null directory, which asks
                        // for the whole volume, under request code 108.
                        intent  = currentStorageVolumeEntry.getVolume().createAccessIntent(null);
                        ((MainActivity)getContext()).startActivityForResult(
                                new Intent(intent).addFlags(
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION 
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                ),
                                108
                        );
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From API 29 the volume builds a document-tree intent aimed at itself,
                        // under request code 109.
                        intent = currentStorageVolumeEntry.getVolume().createOpenDocumentTreeIntent();
                        ((MainActivity)getContext()).startActivityForResult(
                                new Intent(intent).addFlags(
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                ),
                                109
                        );
                    }
                    else {
                        // Below API 24 there is no per-volume intent, so the generic tree picker
                        // opens with request code 107 and the user chooses the location.
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        ((MainActivity)getContext()).startActivityForResult(
                                new Intent(intent).addFlags(
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                ),
                                107
                        );
                    }
                }
            }
        });
        
        return converterView;
    }
    
    public class VolumeViewHolder {
        TextView nameView;
        TextView actionView;

        public VolumeViewHolder(TextView nameView, TextView actionView) {
            this.nameView = nameView;
            this.actionView = actionView;
        }
    }
}
