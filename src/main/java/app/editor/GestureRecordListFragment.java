/*
 * Lists stored gesture records, one row per record plus a trailing add row, and runs the
 * per-record actions chosen from a dialog. Tapping a record opens a choice dialog (request 1), and
 * tapping the add row pushes the recorder (request 2). Choosing rename opens a text dialog
 * (request 3), and onFragmentResult dispatches on the request id. The records list is reloaded in
 * getItemCount and kept index-aligned with the rows, so each change to storage is repeated on the
 * list and then on the adapter. In selectable mode the dialog offers only select and view, and
 * select returns the record to the caller.
 */
package app.editor;

import android.content.DialogInterface;
import android.os.Bundle;

import app.core.Action.InjectGestureAction;
import app.ui.BaseListFragment;
import app.ui.ChoiceDialog;
import app.ui.TextInputDialog;
import com.landetro.xedgepro.R;

import java.util.List;

public class GestureRecordListFragment extends BaseListFragment {

    /**
     * Row i shows records.get(i), and the row at index records.size() is the add row.
     */
    private List<InjectGestureAction> records;
    private CharSequence[] itemTitles;
    /**
     * String resource ids for the dialog choices, parallel to itemTitles, so the index the dialog
     * returns maps to an action through this array.
     */
    private int[] itemActions;

    @Override
    protected void onItemClick(int itemIndex) {
        // Indexes below records.size() are records, and the single index past them is the add row.
        if (itemIndex < records.size()) {
            showDialogForResult(new ChoiceDialog().setItems(itemTitles), 1);
        }
        else {
            pushFragmentForResult(new GestureRecorderFragment(), 2);
        }
    }

    @Override
    protected int getItemCount() {
        // Reloaded each time the count is asked for, so the rows reflect what storage holds.
        records = InjectGestureAction.listAll();

        Bundle bundle = getArgs();
        itemActions = bundle.getBoolean("selectable") ?
                        new int[] {R.string.select, R.string.view} :
                        new int[] {R.string.view, R.string.move_up, R.string.move_down, R.string.rename, R.string.delete};
        itemTitles = new CharSequence[itemActions.length];
        for (int i = 0; i < itemActions.length; ++i) {
            itemTitles[i] = getStringText(itemActions[i]);
        }

        // Example: three stored records give four rows, and the fourth is the add row.
        return records.size() + 1;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.gesture_records);
    }

    @Override
    protected ListItem createItemView(int position) {
        if (position < records.size()) {
            InjectGestureAction item = records.get(position);
            String title = item.getName();
            String subTitle = getStringText(item.isLandscape() ? R.string.orientation_landscape : R.string.orientation_portrait) + ", " + item.getDuration() + "ms";
            return new ListItem(title, subTitle);
        }
        return createAddItem();
    }

    @Override
    protected void onFragmentResult(Bundle data, int requestId) {
        if (data == null) {
            return;
        }

        switch (requestId) {
            case 1: {
                // The row whose dialog was opened, read back now that the choice has arrived.
                final int position = getSelectedPosition();
                final int key = data.getInt("result", DialogInterface.BUTTON_NEGATIVE);
                // Switching on resource ids rather than on the raw index lets one switch serve
                // both action sets, whose orders differ.
                switch (itemActions[key]) {
                    case R.string.select:
                        sendParcelableResult("result", records.get(position));
                        closeSelf();
                        break;
                    case R.string.rename:
                        TextInputDialog tid = new TextInputDialog();
                        tid.setup(getStringText(R.string.enter_name), null, records.get(position).getName());
                        showDialogForResult(tid, 3);
                        break;
                    case R.string.delete:
                        try {
                            // Storage changes first, and the list and the row change only if that
                            // does not throw, so a failed delete leaves the screen as it was.
                            InjectGestureAction.remove(records.get(position));
                            records.remove(position);
                            notifyItemRemoved(position);
                        } catch (Throwable tr) {
                            showError(tr);
                        }
                        break;
                    case R.string.move_up:
                        // The first record has nothing above it, so it is left in place.
                        if (position > 0) {
                            try {
                                InjectGestureAction.moveUp(records.get(position));
                                // Remove then re-insert swaps the record with its neighbour.
                                // moveItem repeats the same move so the records and rows keep
                                // matching indices.
                                records.add(position - 1, records.remove(position));
                                moveItem(position, position - 1);
                            } catch (Throwable tr) {
                                showError(tr);
                            }
                        }
                        break;
                    case R.string.move_down:
                        // Example: with three records only positions 0 and 1 can move down.
                        if (position < records.size() - 1) {
                            try {
                                InjectGestureAction.moveDown(records.get(position));
                                // The same remove and re-insert as for moving up, one step toward
                                // the end.
                                records.add(position + 1, records.remove(position));
                                moveItem(position, position + 1);
                            } catch (Throwable tr) {
                                showError(tr);
                            }
                        }
                        break;
                    case R.string.view: {
                        RecordViewFragment fragment = new RecordViewFragment();
                        fragment.setRecord(records.get(position));
                        pushFragmentForResult(fragment, 4);
                        break;
                    }
                }
                break;
            }
            case 2:
                // A new record from the recorder is appended after the existing records, so the
                // add row, whose index is records.size(), stays last.
                InjectGestureAction record = data.getParcelable("result");
                if (record != null) {
                    records.add(record);
                    notifyItemInserted(records.size() - 1);
                }
                break;
            case 3: {
                // Null when the text dialog gave no name, and then nothing is renamed.
                CharSequence newName = data.getCharSequence("result");
                if (newName == null) {
                    break;
                }
                final int position = getSelectedPosition();
                // The row text changes only if rename succeeds.
                try {
                    records.get(position).rename(newName.toString());
                    ((ListItem) getItemView(position)).setText(newName);
                } catch (Throwable tr) {
                    showError(tr);
                }
                break;
            }
        }
    }

    public GestureRecordListFragment setSelectable(boolean selectable) {
        // Stored in the arguments, where getItemCount reads it to choose the action set.
        getArgs().putBoolean("selectable", selectable);
        return this;
    }
}
