/*
 * Pairs a storage volume with its path and records whether that path can currently be read and
 * written directly.
 */
package com.zaltetia.ragib.storageorganizer;

import android.net.Uri;
import android.os.storage.StorageVolume;

import java.io.File;

public class StorageVolumeEntry {

    private StorageVolume volume;
    private String path;
    private String uri;
    private boolean accessible = false;

    public StorageVolumeEntry(StorageVolume volume, String path) {
        this.volume = volume;
        this.path = path;
        try {
            File file = new File(this.path);
            // Only a path that exists and is both readable and writable is marked accessible and
            // given a file URI; otherwise uri stays null until setUri is called.
            if (file.exists() && file.canRead() && file.canWrite()) {
                this.accessible = true;
                this.uri = Uri.fromFile(new File(this.path)).toString();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPath() {
        return path;
    }
    
    public StorageVolume getVolume() {
        return volume;
    }

    public String getUri() {
        return uri;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
