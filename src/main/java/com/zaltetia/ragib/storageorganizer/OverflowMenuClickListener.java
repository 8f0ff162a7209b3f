package com.zaltetia.ragib.storageorganizer;

import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.widget.m0;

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
        // A fresh menu is built on every tap. Item clicks go to MenuItemClickListener, which keeps
        // this listener to reach the activity.
        m0 popupMenu = new m0(new ContextThemeWrapper(resultActivity , resultActivity.popupMenuStyle) , resultActivity.optionIconButton);
        popupMenu.b(R.menu.duplicate_remover_menu);
        popupMenu.c(new MenuItemClickListener(this));
        popupMenu.d();
    }
}
