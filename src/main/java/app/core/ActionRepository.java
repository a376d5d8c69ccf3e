package app.core;

import app.util.ParcelStream;

/**
 * The stored action groups (custom panels, saved multi-actions). Each is written as its name
 * (may be null), the action count and the actions.
 */
public class ActionRepository extends ActionList<ActionGroup> {

    public ActionRepository(String action, String filePath) {
        super(action, filePath);
    }

    @Override
    protected ActionGroup load(ParcelStream in) {
        String name = in.readNullableString();
        Action[] actions = new Action[in.readInt()];
        for (int i = 0; i < actions.length; ++i)
            actions[i] = in.readAction();
        return new ActionGroup(name, actions);
    }

    @Override
    protected void save(ParcelStream out, ActionGroup group) {
        out.writeNullableString(group.name).writeInt(group.actions.length);
        for (Action action : group.actions)
            out.writeAction(action);
    }
}
