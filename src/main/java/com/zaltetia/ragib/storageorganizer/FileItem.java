/*
 * Captures one document's path, name, URI, MIME type, flags, size and time as plain serializable
 * values, and logs each snapshot as it is built.
 */
package com.zaltetia.ragib.storageorganizer;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.Serializable;

public class FileItem implements Serializable {
    private String path;
    private String name;
    private String uri;
    private String mimeType;
    private boolean file;
    private boolean directory;
    private long lastModified;
    private long size;

    public FileItem(DocumentFile document, String fullPath, boolean isTreeUri) {
        this.path = fullPath;
        // The name is the text after the last separator: "/storage/emulated/0/a.txt" gives
        // "a.txt". A path with no separator gives the whole path, since lastIndexOf returns -1.
        this.name = this.path.substring(this.path.lastIndexOf(File.separator) + 1);
        this.uri = document.getUri().toString();
        this.directory = document.isDirectory();
        this.size = document.length();
        this.lastModified = document.lastModified();
        this.mimeType = document.getType();
        // The field named file holds the isTreeUri argument and is what isTreeUri() returns; the
        // log below prints it under two labels.
        this.file = isTreeUri;

        StringBuilder sb = new StringBuilder(0);
        sb.append("name: " + (name != null ? name : "NULL")).append("\n")
                .append("path: " + (fullPath != null ? fullPath : "NULL")).append("\n")
                .append("uriStr: " + (uri != null ? uri : "NULL")).append("\n")
                .append("mimeType: " + (mimeType != null ? mimeType : "NULL")).append("\n")
                .append("isFile: " + isTreeUri).append("\n")
                .append("size: " + size).append("\n")
                .append("lastModified: " + lastModified).append("\n")
                .append("isDocumentUri: " + isTreeUri).append("\n");

        // Every construction appends a block of these fields to the error log file, with NULL
        // written for null strings.
        FileUtils.appendText(AppPaths.errorLogFile, "\n\n\n" + sb.toString());
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getUri() {
        return uri;
    }

    public boolean isTreeUri() {
        return file;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isHidden() {
        // True for names starting with a dot, such as ".nomedia".
        return name.startsWith(".");
    }
}
