package app.util;

/**
 * Marks the actions of the paid build (checked with Constants.isPro where actions are offered).
 */
public interface ProOnlyAction {
}
