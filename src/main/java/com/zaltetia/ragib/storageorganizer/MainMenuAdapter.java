/*
 * Renders main-menu entries, each with an icon, a title, a collapsible HTML description and a link
 * to the last scan result of its feature. Every bind resets the description to visible with the up
 * arrow, then sets two listeners. The info button toggles the description and the arrow. The
 * last-result text opens a result screen when the matching result file exists, or shows a short
 * toast when it does not.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class MainMenuAdapter extends ArrayAdapter<MainMenuItem> {

    MainMenuAdapter(Context context, int resource, List<MainMenuItem> items) {
        super(context, resource, items);
    }
    
    @Override
    public View getView(final int position, View converterView, ViewGroup parent) {

        MenuViewHolder holder;

        if(converterView==null) {
            // The holder is created once per inflated row and stored in its tag; recycled rows
            // take the else branch and skip the view lookups.
            converterView = LayoutInflater.from(getContext()).inflate(
                    R.layout.main_node, 
                    parent,
                    false
            );
            holder = new MenuViewHolder();
            holder.title = converterView.findViewById(R.id.item_title);
            holder.description = converterView.findViewById(R.id.item_desc);
            holder.lastScanResult = converterView.findViewById(R.id.last_scan_result);
            holder.icon = converterView.findViewById(R.id.item_icon);
            holder.infoButton = converterView.findViewById(R.id.id_feature_info);
            converterView.setTag(holder);
        }
        else {
            holder = (MenuViewHolder) converterView.getTag();
        }

        final MainMenuItem item = getItem(position);

        holder.icon.setImageResource(item.iconResId);
        holder.title.setText(item.title);
        // The description string is parsed as HTML, so markup in it appears as styled text rather
        // than as literal tags.
        holder.description.setText(Html.fromHtml(item.description));
        // Reset on every bind because a recycled row may still be collapsed from a previous item.
        // As a result, a collapse lasts only until the row is bound again, including after any
        // notifyDataSetChanged.
        holder.description.setVisibility(View.VISIBLE);
        holder.infoButton.setImageDrawable(getContext().getDrawable(R.drawable.arrow_up_icon));
        // The listener reads and changes this row's own views through this reference.
        final MenuViewHolder menuHolder = holder;
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GONE rather than INVISIBLE removes the description's space so the row shrinks;
                // the arrow points down while collapsed and up while expanded.
                if (menuHolder.description.getVisibility() == View.GONE) {
                    menuHolder.description.setVisibility(View.VISIBLE);
                    menuHolder.infoButton.setImageDrawable(getContext().getDrawable(R.drawable.arrow_up_icon));
                }
                else {
                    menuHolder.description.setVisibility(View.GONE);
                    menuHolder.infoButton.setImageDrawable(getContext().getDrawable(R.drawable.arrow_down_icon));
                }
            }
        });
        // The result files are checked when the text is clicked, not when the row is bound, so a
        // result file written later is found without a redraw.
        holder.lastScanResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast;
                // Types 1, 2 and 3 are checked against duplicateResultFile, emptyContentResultFile
                // and thumbnailListFile in that order. Any other type shows "Unknown Activity".
                switch (item.featureType) {
                    // Each result activity is started from the adapter's context with an Intent
                    // that carries no extras.
                    case 1: if (AppPaths.duplicateResultFile.exists()) {
                                getContext().startActivity(
                                        new Intent(getContext(), DuplicateContentExtractorResultActivity.class)
                                );
                            }
                            else {
                                toast = Toast.makeText(getContext(), R.string.scan_res_unavailable_str, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        break;
                    case 2: if (AppPaths.emptyContentResultFile.exists()) {
                                getContext().startActivity(
                                        new Intent(getContext(), EmptyContentWipeResultActivity.class)
                                );
                            }
                            else {
                                toast = Toast.makeText(getContext(), R.string.scan_res_unavailable_str, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        break;
                    case 3: if (AppPaths.thumbnailListFile.exists()) {
                                getContext().startActivity(
                                        new Intent(getContext(), ThumbnailScanResultActivity.class)
                                );
                            }
                            else {
                                toast = Toast.makeText(getContext(), R.string.scan_res_unavailable_str, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        break;
                    // This message is a literal string, unlike the missing-result message, which
                    // comes from a string resource.
                    default: toast = Toast.makeText(getContext(), "Unknown Activity", Toast.LENGTH_SHORT);
                            toast.show();
                }
            }
        });

        return converterView;
    }

    private static class MenuViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
        TextView lastScanResult;
        ImageButton infoButton;
    }
}
