package com.zaltetia.ragib.storageorganizer;

import java.util.List;

/**
 * Stores the given list reference itself, so changes are shared.
 */
public class ItemListHolder2 {
    List<FileItem> items;
    public ItemListHolder2(List<FileItem> items){
        this.items = items;
    }
}
