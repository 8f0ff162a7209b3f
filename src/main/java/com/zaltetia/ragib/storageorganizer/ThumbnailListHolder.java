/*
 * Holds a FileItem list reference, stored as given without copying.
 */
package com.zaltetia.ragib.storageorganizer;

import java.util.List;

public class ThumbnailListHolder {
    List<FileItem> items;
    public ThumbnailListHolder(List<FileItem> items){
        this.items = items;
    }
}
