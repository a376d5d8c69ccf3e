package start;

import static org.junit.Assert.assertTrue;

import java.io.File;

import app.core.Action;
import app.util.Constants;
import app.util.FileUtils;

/** The app's data folder, which the process-wide stores share across the tests of a run. */
public final class DataFolder {
    private DataFolder() {
    }

    /** Deletes the data folder and makes it anew, empty. */
    public static void empty() {
        FileUtils.deleteRecursively(new File(Constants.DATA_DIR));
        assertTrue(new File(Constants.DATA_DIR).mkdirs());
    }

    /** Forgets the recorded gestures, which the process also keeps in memory. */
    public static void removeGestures() {
        for (Action.InjectGestureAction gesture : Action.InjectGestureAction.listAll())
            Action.InjectGestureAction.remove(gesture);
    }
}
