package com.zaltetia.ragib.storageorganizer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the device's storage volumes and document URIs into plain paths.
 */
class PathResolver {

    /**
     * The device's volumes, each with the path of its root folder.
     */
    static List<StorageVolumeEntry> getStorageVolumes(Context context) {
        List<StorageVolumeEntry> entries = new ArrayList<>(0);
        for (StorageVolume volume : context.getSystemService(StorageManager.class).getStorageVolumes())
            entries.add(new StorageVolumeEntry(volume, pathOf(volume)));
        return entries;
    }

    private static String pathOf(StorageVolume volume) {
        try {
            File directory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? volume.getDirectory()
                    : (File) StorageVolume.class.getMethod("getPathFile").invoke(volume);
            return directory == null ? null : directory.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A file: URI gives its own path. A storage document URI, whose document ids read
     * "volume:relative/path", gives the volume's path joined with the relative path of the tree's
     * document when isTree is true, else of the document itself. Any other URI gives null.
     */
    static String resolvePath(Context context, Uri uri, boolean isTree) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority()))
            return null;
        String[] documentId = (isTree ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri)).split(":", 2);
        String volumePath = null;
        if ("primary".equalsIgnoreCase(documentId[0])) {
            volumePath = Environment.getExternalStorageDirectory().getPath();
        }
        else {
            for (StorageVolume volume : context.getSystemService(StorageManager.class).getStorageVolumes()) {
                if (documentId[0].equals(volume.getUuid()))
                    volumePath = pathOf(volume);
            }
        }
        if (volumePath == null || documentId.length < 2 || documentId[1].isEmpty())
            return volumePath;
        return volumePath + File.separator + documentId[1];
    }
}
