/*
 * List editor over the action collection that repeats each insert, move, remove and replace in
 * CollectionStore before updating the displayed list. selectedIds holds store ids in display
 * order, so list position i is the action whose id is selectedIds.get(i). withSelectMode loads ids
 * and actions and also saves the ids in the args, and onCreate reads them back from there when the
 * field is null. In select mode a click returns the chosen action and closes the fragment.
 */
package app.editor;

import android.os.Bundle;

import app.core.Action;
import app.core.CollectionStore;
import app.util.Logger;
import app.core.ActionList;

import com.landetro.xedgepro.R;

import java.util.ArrayList;

public class ActionCollectionFragment extends ActionListEditor {
    private CollectionStore collectionStore;
    private ArrayList<Integer> selectedIds; // 动作ID列表(应用从Action Collection中选取的动作)

    @Override
    protected int getLeadingItemCount() {
        return 7;
    }

    //<editor-fold desc="override methods from list: insert, move, remove">
    @Override
    protected void insertAction(int index, Action action) {
        // If a store call throws, the error is logged and super is not called, so the displayed
        // list is not updated.
        try {
            int insertedId;
            // For example, with three ids, index 3 appends through add, while index 1 goes through
            // insert and shifts the later ids right.
            if(index == selectedIds.size()) {
                insertedId = collectionStore.add(getContext(), action);
                selectedIds.add(insertedId);
            }
            else {
                insertedId = collectionStore.insert(getContext(), index, action);
                selectedIds.add(index, insertedId);
            }
            super.insertAction(index, action);
        }
        catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    protected void moveAction(int index, boolean upOrDown) {
        try {
            // The id moves only after the store call. On success it is moved one place up
            // (true) or down (false), so selectedIds keeps the same order as the store.
            int movedId = selectedIds.get(index);
            if(upOrDown) {
                collectionStore.moveUp(movedId);
                selectedIds.add(index-1, selectedIds.remove(index));
            }
            else {
                collectionStore.moveDown(movedId);
                selectedIds.add(index+1, selectedIds.remove(index));
            }
            super.moveAction(index, upOrDown);
        }
        catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    protected void removeAction(int index) {
        try {
            // The action is removed from the store by its id before that id leaves selectedIds.
            int removedId = selectedIds.get(index);
            collectionStore.remove(getContext(), removedId);
            selectedIds.remove(index);
            super.removeAction(index);
        }
        catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    protected void replaceAction(int index, Action action) {
        try {
            // Replacing keeps the same id, so selectedIds does not change.
            int replacedId = selectedIds.get(index);
            collectionStore.replace(getContext(), replacedId, action);
            super.replaceAction(index, action);
        }
        catch (Throwable e) {
            Logger.error(e);
        }
    }
    //</editor-fold>

    @Override
    protected void initToolbar() {
        setTitleRes(R.string.action_collection);
    }

    /**
     * 进入Action Collection选取一个动作的模式
     * @param selectMode 是否选取模式(编辑模式/选择模式)
     */
    public ActionCollectionFragment withSelectMode(boolean selectMode) {
        Bundle args = getArgs();
        args.putBoolean("select", selectMode);

        // The ids are read once here, and each action is looked up by id in the same order.
        ActionList<Action> collection = CollectionStore.getInstance();
        selectedIds = collection.listIds();
        args.putIntegerArrayList("id_list", selectedIds);

        int size = selectedIds.size();
        Action[] actions = new Action[size];
        for(int i = 0; i < size; ++i) {
            actions[i] = collection.get(selectedIds.get(i));
        }
        // The second argument is !selectMode, so the list can be edited only outside select mode.
        setActions(actions, !selectMode);
        return this;
    }

    @Override
    protected void onItemClick(int which) {
        Bundle args = getArgs();
        if(args.getBoolean("select", false)) {
            // The chosen action is read again from the store by its id, not taken from the
            // displayed list.
            sendParcelableResult("result", collectionStore.get(selectedIds.get(which)));
            closeSelf();
        }
        else {
            super.onItemClick(which);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        collectionStore = CollectionStore.getInstance();

        // selectedIds is null when the fragment is created without withSelectMode. It then comes
        // from the args, and failing that, from the store.
        if(null == selectedIds) {
            Bundle args = getArgs();
            selectedIds = args.getIntegerArrayList("id_list");
        }

        if(null == selectedIds) {
            selectedIds = CollectionStore.getInstance().listIds();
        }
    }

    @Override
    protected void handleBack() {
        closeSelf();
    }
}
