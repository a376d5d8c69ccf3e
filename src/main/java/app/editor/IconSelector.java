/*
 * Lists each action returned for flag 0 with its menu title and icon, and a tap returns the bare
 * resource entry name of that action's icon as the string "result". getItemCount fills the actions
 * array, which getLabels and createItemView then index by position.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import app.core.Action;
import app.ui.BaseListFragment;
import com.landetro.xedgepro.R;

public class IconSelector extends BaseListFragment implements BaseListFragment.ItemNameProvider{
    private Action[] actions;

    @Override
    public String[] getLabels() {
        final Context context = getContext();
        final int N = actions.length;
        String[] names = new String[N];
        for (int i=0; i<N; i++) names[i] = actions[i].getTitleForMenu(context).toString();
        return names;
    }

    @Override
    protected View createItemView(int position) {
        Action action = actions[position];
        Context context = getContext();
        return new IconItem(action.getTitleForMenu(context), null, getActionIcon(action));
    }

    @Override
    protected void onItemClick(int position) {
        // getResourceName gives "package:type/entry"; cutting after the '/' keeps only the entry,
        // so "pkg:drawable/ic_ok" becomes "ic_ok".
        String name = getResources().getResourceName(actions[position].iconRes);
        int index = name.indexOf('/');
        if (index != -1) name = name.substring(index+1);
        Bundle result = new Bundle(1);
        result.putString("result", name);
        sendResult(result);
        closeSelf();
    }

    @Override
    protected int getItemCount() {
        // getLabels and createItemView read this array, so it must be loaded before they run.
        actions = Action.getActionsForFlag(0);
        return actions.length;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.select_icon);
    }
}
