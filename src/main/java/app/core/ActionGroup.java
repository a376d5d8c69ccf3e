package app.core;

/**
 * A custom panel or saved multi-action: an optional name and its actions.
 */
public class ActionGroup {
    public final String name;
    public final Action[] actions;

    public ActionGroup(String name, Action[] actions) {
        this.name = name;
        this.actions = actions;
    }
}
