/*
 * Lists named variables from a shared ResourceBundleHolder.Variables, followed by one row for
 * adding a new name. Tapping a variable opens a SetVariableDialog whose result is passed straight
 * back to the caller (request 3), while the add row asks for a name (request 1). A long press
 * offers showing the value through internal command 14 or deleting the variable (request 2).
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.Action.InternalCommandAction;
import app.core.ResourceBundleHolder;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;
import app.ui.ElemActivity;
import app.ui.TextInputDialog;
import app.util.LazyValue;
import app.util.Logger;

import app.dialogs.SetVariableDialog;

/** 变量列表 */
public class VariableListFragment extends BaseListFragment {
    /**
     * Static and public, so the same factory serves every instance; getItemCount fetches the
     * holder from it.
     */
    public static final LazyValue<ResourceBundleHolder.Variables> variableFactory =
            new LazyValue<ResourceBundleHolder.Variables>() {
        @Override protected ResourceBundleHolder.Variables create() {
            return new ResourceBundleHolder.Variables();
        }
    };

    private ResourceBundleHolder.Variables variables;

    @Override protected void onFragmentResult(Bundle result, int id) {
        if (result == null) return;
        switch (id) {
            case 1:
                CharSequence str = result.getCharSequence("result");
                if (str == null) return;

                try {
                    // add reports whether the name was added; only then is a row inserted, at the
                    // last variable position just before the add row.
                    boolean success = variables.add(getContext(), str.toString());
                    if (success) {
                        notifyItemInserted(variables.size()-1);
                    }
                } catch (Throwable error) {
                    Logger.error(error);
                }
                break;
            case 2:
                int index = result.getInt("result", -1);
                int position = getSelectedPosition();
                if (index == 0) {
                    Action.perform(getContext(), new InternalCommandAction(14, variables.getName(position)));
                } else if (index == 1) {
                    try {
                        // The variable is removed by the name read from the row, then the row is
                        // dropped from the adapter.
                        variables.remove(getContext(), variables.getName(position));
                        notifyItemRemoved(position);
                    } catch (Throwable error) {
                        Logger.error(error);
                    }
                }
                break;
            case 3:
                // The dialog's bundle is forwarded unchanged as this fragment's result.
                sendResult(result);
                closeSelf();
                break;
            default:
                break;
        }
    }

    @Override protected View createItemView(int position) {
        // Positions below size() are variables; the one equal to size() is the add row.
        if (position < variables.size()) {
            return new ListItem(variables.getName(position));
        } else {
            return createAddItem();
        }
    }

    @Override protected void onItemClick(int position) {
        ElemActivity.ElemDialog dialog;
        int requestCode;
        if (position < variables.size()) {
            dialog = new SetVariableDialog().create(variables.getName(position), null, null);
            requestCode = 3;
        } else {
            dialog = new TextInputDialog().setup(getStringText(R.string.enter_name),
                    getStringText(R.string.variable_name_hint), null,
                    6,
                    32);
            requestCode = 1;
        }
        showDialogForResult(dialog, requestCode);
    }

    @Override protected boolean onItemLongClick(int position) {
        if (position < variables.size()) {
            CharSequence[] items = {
                    getStringText(R.string.show_value),
                    getStringText(R.string.delete)
            };
            showDialogForResult(new ChoiceDialog().setItems(items), 2);
            return true;
        } else {
            return super.onItemLongClick(position);
        }
    }

    @Override public void onResume() {
        super.onResume();
        // The variables may have changed while another screen was shown, so the rows are rebuilt
        // when the counts differ.
        if ((variables != null) && (getListCount() != variables.size())) {
            reloadItems();
        }
    }

    @Override protected int getItemCount() {
        setTitleRes(R.string.variables);
        variables = variableFactory.get();
        // Plus one for the add row, so an empty holder still shows one row.
        return variables.size() + 1;
    }
}
