package app.editor;

import android.os.Bundle;
import android.view.View;

import com.landetro.xedgepro.R;

import app.core.Action.IconFileAction;
import app.ui.BaseListFragment;

/**
 * Picks one of the saved icon files and returns its file name under "result".
 */
public class SavedIconsFragment extends BaseListFragment {
    private IconFileAction icons;

    @Override
    protected View createItemView(int index) {
        return new IconItem(icons.nameAt(index), null, icons.iconAt(index));
    }

    @Override
    protected void onItemClick(int index) {
        Bundle data = new Bundle(1);
        data.putString("result", icons.nameAt(index));
        sendResult(data);
        closeSelf();
    }

    @Override
    protected int getItemCount() {
        // The icons directory is listed again on every build.
        icons = new IconFileAction();
        return icons.getCount();
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.saved_icons);
    }
}
