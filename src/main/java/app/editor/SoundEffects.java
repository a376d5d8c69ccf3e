/*
 * Lists nine sound effect names. Tapping a row plays that effect through internal command 18 with
 * the position as text, and picking one (by its icon or the select menu) returns the position as
 * an int result and closes.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.Action.InternalCommandAction;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;

/** 音效列表 */
public class SoundEffects extends BaseListFragment {
    /**
     * The position in this array is the value sent with command 18 and returned as the result, so
     * the order matters.
     */
    static final String[] EFFECT_NAMES = {"FX_KEY_CLICK",
                                        "FX_FOCUS_NAVIGATION_UP",
                                        "FX_FOCUS_NAVIGATION_DOWN",
                                        "FX_FOCUS_NAVIGATION_LEFT",
                                        "FX_FOCUS_NAVIGATION_RIGHT",
                                        "FX_KEYPRESS_STANDARD",
                                        "FX_KEYPRESS_SPACEBAR",
                                        "FX_KEYPRESS_DELETE",
                                        "FX_KEYPRESS_RETURN"};

    @Override protected void onFragmentResult(Bundle result, int id) {
        // The menu has one item, so index 0 selects the long-pressed row.
        if ((result != null) && (result.getInt("result", -1) == 0)) {
            sendIntResult("result", getSelectedPosition());
            closeSelf();
        }
    }

    @Override protected View createItemView(int position) {
        IconItem item = new IconItem(EFFECT_NAMES[position], null, loadDrawable(R.drawable.ic_select));
        // The icon selects the row directly, without the menu.
        item.imageView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sendIntResult("result", position);
                closeSelf();
            }
        });
        return item;
    }

    @Override protected void onItemClick(int position) {
        Action.perform(getContext(), new InternalCommandAction(18, Integer.toString(position)));
    }

    @Override protected boolean onItemLongClick(int position) {
        showDialog(new ChoiceDialog().setItems(new CharSequence[]{getStringText(R.string.select)}));
        return true;
    }

    @Override protected int getItemCount() {
        // The row count follows the array, so adding a name adds a row.
        return EFFECT_NAMES.length;
    }

    @Override protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.effect_sound);
    }
}
