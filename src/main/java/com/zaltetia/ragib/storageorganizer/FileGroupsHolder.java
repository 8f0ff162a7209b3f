/*
 * Wraps lists of FileItem groups to pass them as one object.
 */
package com.zaltetia.ragib.storageorganizer;

import java.util.List;

public class FileGroupsHolder {
    List<List<FileItem>> groups;
    public FileGroupsHolder(List<List<FileItem>> groups) {
        this.groups = groups;
    }
}
