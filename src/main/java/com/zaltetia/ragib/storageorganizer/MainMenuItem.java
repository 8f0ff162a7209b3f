package com.zaltetia.ragib.storageorganizer;

/**
 * One feature row of the main menu. featureType is the opMode its scan runs with.
 */
class MainMenuItem {
    final String title;
    final String description;
    final int iconResId;
    final int featureType;

    MainMenuItem(String title, String description, int iconResId, int featureType) {
        this.title = title;
        this.description = description;
        this.iconResId = iconResId;
        this.featureType = featureType;
    }
}
