package com.zaltetia.ragib.storageorganizer;

/**
 * Totals of a duplicate scan result, counted over every copy.
 */
class DuplicateSummary {
    final int groupCount;
    final int fileCount;
    final long totalSize;

    DuplicateSummary(int groupCount, int fileCount, long totalSize) {
        this.groupCount = groupCount;
        this.fileCount = fileCount;
        this.totalSize = totalSize;
    }
}
