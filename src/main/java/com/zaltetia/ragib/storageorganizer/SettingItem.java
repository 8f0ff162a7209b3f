package com.zaltetia.ragib.storageorganizer;

/**
 * One settings row. value is rewritten when the setting changes.
 */
class SettingItem {
    final String title;
    String value;
    final String description;

    SettingItem(String title, String value, String description) {
        this.title = title;
        this.value = value;
        this.description = description;
    }
}
