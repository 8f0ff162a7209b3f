/*
 * Bundles a FileItem list with a count that is stored apart from the list's size.
 */
package com.zaltetia.ragib.storageorganizer;

import java.util.List;

public class ItemListHolder {
    List<FileItem> items;
    int count;
    ItemListHolder(List<FileItem> items, int count) {
        this.items = items;
        this.count = count;
    }
}
