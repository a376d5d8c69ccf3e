/*
 * Help screen with five rows: a how-to entry, a text row joining seven help strings, and three
 * rows that open web pages. Tapping the how-to row sets a list of seven HelpEntry items built from
 * the same strings, sends a true result and closes the fragment. The web rows start an ACTION_VIEW
 * intent for a fixed address.
 */
package app.editor;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.ui.BaseListFragment;
import app.util.Logger;

import com.landetro.xedgepro.R;

public class HelpFragment extends BaseListFragment {
    private void openUrl(String url) {
        // Builds an ACTION_VIEW intent for the parsed address and adds a fixed set of intent
        // flags.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(1208483840);
        // If no activity can be started, for example when nothing handles the link, the error is
        // logged and the screen stays open.
        try {
            startActivity(intent);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void showHelpItems() {
        // The seven entries use the same help_item strings, in the same order, as the joined text
        // shown in row 1.
        setItems(new HelpEntry[]{
                new HelpEntry(0, 0, getStringText(R.string.help_item_0).toString()),
                new HelpEntry(0, 5, getStringText(R.string.help_item_1).toString()),
                new HelpEntry(0, 1, getStringText(R.string.help_item_2).toString()),
                new HelpEntry(1, 5, getStringText(R.string.help_item_3).toString()),
                new HelpEntry(1, 1, getStringText(R.string.help_item_4).toString()),
                new HelpEntry(4, 3, getStringText(R.string.help_item_5).toString()),
                new HelpEntry(3, 1, getStringText(R.string.help_item_6).toString()),
        });
        // The true result is sent before onItemClick closes the fragment.
        sendBooleanResult("result", true);
    }

    @Override
    protected View createItemView(int index) {
        // The five rows must stay in step with getItemCount and onItemClick. Row 1 is plain text
        // and has no click action.
        switch (index) {
            case 0:
                return new IconItem(getStringText(R.string.help_how_to_set), null, loadDrawable(R.drawable.ic_help));

            case 1:
                // The seven help strings are joined with blank lines between them into a single
                // text row.
                return createTextItem(getStringText(R.string.help_item_0) + "\n\n" + getStringText(R.string.help_item_1) + "\n\n" +
                        getStringText(R.string.help_item_2) + "\n\n" + getStringText(R.string.help_item_3) + "\n\n" +
                        getStringText(R.string.help_item_4) + "\n\n" + getStringText(R.string.help_item_5) + "\n\n" +
                        getStringText(R.string.help_item_6));

            case 2:
                return new IconItem(getStringText(R.string.visit_xda_thread), null, loadDrawable(R.drawable.ic_support));

            case 3:
                return new IconItem(getStringText(R.string.tutorial_online), null, loadDrawable(R.drawable.ic_tutorial_online));

            case 4:
                return new IconItem(getStringText(R.string.add_translation_or_fix), null, loadDrawable(R.drawable.ic_translate));
        }
        // Positions outside 0 to 4 produce no view.
        return null;
    }

    @Override
    protected void onItemClick(int which) {
        String url;
        // Row 1 has no case, so tapping it does nothing.
        switch (which) {
            case 0:
                showHelpItems();
                closeSelf();
                break;

            case 2:
                url = "https://forum.example/thread/";
                openUrl(url);
                break;

            case 3:
                url = "https://tutorial.example/main";
                openUrl(url);
                break;

            case 4:
                url = "https://translations.example/";
                openUrl(url);
                break;
        }
    }

    @Override
    protected int getItemCount() {
        return 5;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.help_and_support);
    }
}
