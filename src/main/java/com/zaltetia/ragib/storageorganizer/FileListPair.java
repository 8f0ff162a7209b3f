/*
 * Carries folder and file lists together so one value can return both.
 */
package com.zaltetia.ragib.storageorganizer;

import java.util.List;

public class FileListPair {
    List<FileItem> folders;
    List<FileItem> files;
    
    FileListPair(List<FileItem> folders, List<FileItem> files) {
        this.folders = folders;
        this.files = files;
    }
}
