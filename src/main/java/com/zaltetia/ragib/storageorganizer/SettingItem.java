package com.zaltetia.ragib.storageorganizer;

/**
 * One settings row. value is rewritten when the setting changes.
 */
class SettingItem {
    final String tag;
    String value;
    final String description;

    SettingItem(String tag, String value, String description) {
        this.tag = tag;
        this.value = value;
        this.description = description;
    }
}
