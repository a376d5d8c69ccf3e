/*
 * Lists the floating widgets recorded in WidgetIdRegistry, followed by one extra row for adding a
 * new one. getItemCount loads the registry's ids and drops any id the AppWidgetManager no longer
 * knows; the other methods keep the local widgetIds list, the registry and the adapter in step,
 * updating all three on each add or removal. Tapping a widget returns a FloatingWidgetAction for
 * it, and tapping the last row opens a widget picker (request 1). A long press offers select,
 * perform, delete and delete-all (request 2, with confirmation as request 3).
 */
package app.editor;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.Action.FloatingWidgetAction;
import app.core.WidgetIdRegistry;
import app.ui.ChoiceDialog;
import app.ui.ConfirmDialog;
import app.ui.HelpDialog;
import app.util.Logger;

import java.util.ArrayList;

/** 桌面小工具(小部件)列表 */
public class FloatingWidgetFragment extends ActionPickerFragment {
    private WidgetIdRegistry widgetStore;
    private AppWidgetManager appWidgetManager;
    private ArrayList<Integer> widgetIds;

    @Override protected View createItemView(int position) {
        // Positions below widgetIds.size() are widgets; the one position equal to it is the add
        // row.
        if (position < widgetIds.size()) {
            int appWidgetId = widgetIds.get(position);
            try {
                return createWidgetView(appWidgetManager.getAppWidgetInfo(appWidgetId));
            } catch (Throwable error) {
                Logger.error(error);
                return createWidgetView(null);
            }
        } else {
            return createAddItem();
        }
    }

    @Override protected void onItemClick(int position) {
        if (position < widgetIds.size()) {
            returnResult(new FloatingWidgetAction(widgetIds.get(position)));
        } else {
            pushFragmentForResult(new WidgetPickerFragment().withSubtitle(getTitleText()), 1);
        }
    }

    @Override protected boolean onItemLongClick(int position) {
        if (position < widgetIds.size()) {
            ChoiceDialog dialog = new ChoiceDialog();
            dialog.setItems(new CharSequence[]{getStringText(R.string.select),
                        getStringText(R.string.perform),
                        getStringText(R.string.delete),
                        getStringText(R.string.delete_all)});
            showDialogForResult(dialog, 2);
            return true;
        } else {
            return super.onItemLongClick(position);
        }
    }

    @Override protected int getItemCount() {
        appWidgetManager = AppWidgetManager.getInstance(getContext());
        widgetStore = WidgetIdRegistry.getInstance();
        widgetIds = widgetStore.getIds();

        // Walks backwards so that removing an entry does not shift the indices still to be
        // checked. ArrayList.remove(int) removes by index and returns the id, which is then
        // dropped from the registry too.
        for (int index = widgetIds.size() - 1; index >= 0; --index) {
            if (appWidgetManager.getAppWidgetInfo(widgetIds.get(index)) == null) {
                try {
                    widgetStore.remove(widgetIds.remove(index));
                } catch (Throwable error) {
                    Logger.error(error);
                }
            }
        }

        // Plus one for the add row; with no widgets the list shows only that row.
        return widgetIds.size() + 1;
    }

    @Override protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.select_floating_widget);
        addActionButton(R.drawable.ic_action_bar_help, new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                showDialogForResult(new HelpDialog().setMessage(getStringText(R.string.action_floating_widget),
                                                        getStringText(R.string.widget_hint)), 0);
            }
        });
    }

    @Override protected void onPickerResult(Bundle result, int id) {
        switch (id) {
            case 1:
                // A missing or zero id ends handling with no change.
                int appWidgetId = result.getInt("result", 0); if (appWidgetId == 0) return;
                AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
                if (info == null) break;

                // Duplicate picks are ignored. The registry is written first, so if it throws the
                // list stays unchanged; the new row takes the old add-row position and pushes the
                // add row down one.
                if (!widgetIds.contains(appWidgetId)) {
                    try {
                        widgetStore.add(appWidgetId, info, getContext());
                        widgetIds.add(appWidgetId);
                        notifyItemInserted(widgetIds.size() - 1);
                    } catch (Throwable error) {
                        Logger.error(error);
                    }
                }
                break;
            case 2: {
                // Both index and position refer to the row long-pressed in onItemLongClick.
                int index = result.getInt("result", -1), position = getSelectedPosition();
                FloatingWidgetAction action = new FloatingWidgetAction(widgetIds.get(getSelectedPosition()));
                switch (index) {
                    case 0:
                        returnResult(action);
                        break;
                    case 1:
                        Action.perform(getContext(), action);
                        break;
                    case 2:
                        try {
                            int removedId = widgetIds.get(position);
                            // Frees the id from the widget host with id 1 before forgetting it
                            // locally; remove(position) removes by index, not by value.
                            new AppWidgetHost(getContext(), 1).deleteAppWidgetId(removedId);
                            widgetStore.remove(removedId);
                            widgetIds.remove(position);
                            notifyItemRemoved(position);
                        } catch (Throwable error) {
                            Logger.error(error);
                        }
                        break;
                    case 3:
                        showDialogForResult(new ConfirmDialog().setMessage(getStringText(R.string.check_clear_all)), 3);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 3:
                if (!result.getBoolean("result", false)) break;
                try {
                    // deleteHost releases the ids held by host 1, so the registry and list are
                    // emptied to match and the rows rebuilt.
                    new AppWidgetHost(getContext(), 1).deleteHost();
                    widgetStore.clear();
                    widgetIds.clear();
                    reloadItems();
                } catch (Throwable error) {
                    Logger.error(error);
                }
                break;
            default:
                break;
        }
    }
}
