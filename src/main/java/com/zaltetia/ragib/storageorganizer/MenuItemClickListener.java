/*
 * Handles the choices in the duplicate remover popup menu. Each of the six items opens a warning
 * dialog on the result activity, styled with its dialogStyle and showing that item's prompt. The
 * positive button is wired to a confirm listener built with this object, and the cancel button
 * only closes the dialog. The shown dialog is stored in resultActivity.dialog.
 */
package com.zaltetia.ragib.storageorganizer;

import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener
{
    /**
     * Gives access to the result activity that hosts every dialog shown here.
     */
    final OverflowMenuClickListener overflowListener;

    MenuItemClickListener(OverflowMenuClickListener clickListener)
    {
        overflowListener = clickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        // Each case returns true to mark the click as handled.
        switch (menuItem.getItemId())
        {
            case R.id.duplicate_remover_menu_0:
                AlertDialog.Builder builder = new AlertDialog.Builder(overflowListener.resultActivity , overflowListener.resultActivity.dialogStyle);
                builder.setTitle(R.string.warning_str);
                builder.setMessage(R.string.duplicate_remover_option0_prompt);
                // Only a tap on Yes reaches ConfirmDeleteClickListener. It receives this listener,
                // and through its overflowListener field the owning activity.
                builder.setPositiveButton(R.string.yes_str, new ConfirmDeleteClickListener(this));
                builder.setNegativeButton(R.string.cancel_str, null);
                // The activity keeps a reference to the open dialog; each item chosen later
                // overwrites it.
                overflowListener.resultActivity.dialog = builder.show();
                return true;

            case R.id.duplicate_remover_menu_1:
                builder = new AlertDialog.Builder(overflowListener.resultActivity , overflowListener.resultActivity.dialogStyle);
                builder.setTitle(R.string.warning_str);
                builder.setMessage(R.string.duplicate_remover_option1_prompt);
                builder.setPositiveButton(R.string.yes_str, new DeleteSelectedConfirmListener(this));
                builder.setNegativeButton(overflowListener.resultActivity.getString(R.string.cancel_str), null);
                overflowListener.resultActivity.dialog = builder.show();
                return true;

            case R.id.duplicate_remover_menu_2:
                builder = new AlertDialog.Builder(overflowListener.resultActivity , overflowListener.resultActivity.dialogStyle);
                builder.setTitle(R.string.warning_str);
                builder.setMessage(R.string.duplicate_remover_option2_prompt);
                builder.setPositiveButton(R.string.yes_str, new SkipFirstDeleteConfirmClickListener(this));
                builder.setNegativeButton(R.string.cancel_str, null);
                overflowListener.resultActivity.dialog = builder.show();
                return true;

            case R.id.duplicate_remover_menu_3:
                builder = new AlertDialog.Builder(overflowListener.resultActivity , overflowListener.resultActivity.dialogStyle);
                builder.setTitle(R.string.warning_str);
                builder.setMessage(R.string.duplicate_remover_option3_prompt);
                builder.setPositiveButton(R.string.yes_str, new KeepLastConfirmListener(this));
                builder.setNegativeButton(R.string.cancel_str, null);
                overflowListener.resultActivity.dialog = builder.show();
                return true;

            case R.id.duplicate_remover_menu_4:
                builder = new AlertDialog.Builder(overflowListener.resultActivity , overflowListener.resultActivity.dialogStyle);
                builder.setTitle(R.string.warning_str);
                builder.setMessage(R.string.duplicate_remover_option4_prompt);
                // Items 4 and 5 label the confirm button with remove_btn_str instead of yes_str.
                builder.setPositiveButton(R.string.remove_btn_str, new DeleteExternalConfirmListener(this));
                builder.setNegativeButton(R.string.cancel_str, null);
                overflowListener.resultActivity.dialog = builder.show();
                return true;

            case R.id.duplicate_remover_menu_5:
                builder = new AlertDialog.Builder(overflowListener.resultActivity , overflowListener.resultActivity.dialogStyle);
                builder.setTitle(R.string.warning_str);
                builder.setMessage(R.string.duplicate_remover_option5_prompt);
                builder.setPositiveButton(R.string.remove_btn_str, new DeleteInternalConfirmListener(this));
                builder.setNegativeButton(R.string.cancel_str, null);
                overflowListener.resultActivity.dialog = builder.show();
                return true;
        }
        // Ids outside the six cases are still reported as handled.
        return true;
    }
}
