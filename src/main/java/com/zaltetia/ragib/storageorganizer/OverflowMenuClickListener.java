/*
 * Opens the duplicate remover popup menu when the option icon is clicked, and routes item choices
 * to a new MenuItemClickListener that holds this object.
 */
package com.zaltetia.ragib.storageorganizer;

import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

class OverflowMenuClickListener implements View.OnClickListener
{
    final DuplicateContentExtractorResultActivity resultActivity;

    OverflowMenuClickListener(DuplicateContentExtractorResultActivity duplicateContentExtractorResultActivity)
    {
        resultActivity = duplicateContentExtractorResultActivity;
    }

    @Override
    public void onClick(View optionIcon)
    {
        // Anchors the menu to resultActivity.optionIconButton rather than the clicked view, themed
        // with popupMenuStyle.
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(resultActivity , resultActivity.popupMenuStyle) , resultActivity.optionIconButton);
        popupMenu.inflate(R.menu.duplicate_remover_menu);
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this));
        popupMenu.show();
    }
}
