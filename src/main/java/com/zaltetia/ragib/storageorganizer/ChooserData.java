/*
 * Serializable list of chosen file items plus a count, passed as an intent extra to the scanner
 * service.
 */
package com.zaltetia.ragib.storageorganizer;

import java.io.Serializable;
import java.util.List;

class ChooserData implements Serializable {
    List<FileItem> entries;
    int count;

    ChooserData(List<FileItem> entries, int count) {
        this.entries = entries;
        this.count = count;
    }
}
