/*
 * Runs the real ApplicationMain under Robolectric and checks start-up: it sends a handshake
 * broadcast to the system package and publishes shortcuts, and a reply carrying the stream alias
 * table marks the module connected and stores the table. Other tests open the logs screen from
 * MainActivity, copy its text, and check that a UI setting chooses the activity theme.
 * topContainer finds the main fragment container and is shared with BackupHelpTest.
 */
package com.landetro.xedgepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.click;
import static start.Ui.findActionButton;
import static start.Ui.findText;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.content.pm.ShortcutManager;
import android.view.View;

import com.landetro.xedgepro.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.core.Action;
import app.core.UiSettings;
import app.editor.LogsFragment;
import app.util.IntentBuilder;
import app.util.Logger;
import app.util.VolumeStreams;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartSendsHandshakeAndPublishesShortcutsAndHearsTheReply() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ApplicationMain);
        Action.InternalCommandAction handshake = null;
        // Robolectric records every broadcast sent since the application started, so the start-up
        // handshake is found among them.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (!Action.performActionName.equals(intent.getAction())) continue;
            assertEquals("android", intent.getPackage());
            IntentBuilder in = new IntentBuilder(intent);
            assertTrue(in.beginRead());
            Action action = in.readAction();
            // Of the decoded actions, only the internal command with code 17 counts as the
            // handshake.
            if (action instanceof Action.InternalCommandAction && ((Action.InternalCommandAction) action).code == 17)
                handshake = (Action.InternalCommandAction) action;
        }
        assertNotNull("handshake sent", handshake);
        assertNotNull(((ApplicationMain) app).getSettings());
        // Start-up is expected to publish exactly two dynamic shortcuts.
        assertEquals(2, app.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());

        assertFalse(ApplicationMain.isConnected());
        int[] aliases = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        aliases[1] = 2;
        // Plays the reply from the hook side: an alias table with stream 1 aliased to stream 2.
        app.sendBroadcast(new Intent(Action.InternalCommandAction.volumeAliasKey).putExtra("alias", aliases));
        // The receiver runs on the main looper, so the looper must be idled before the connected
        // state is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(ApplicationMain.isConnected());
        assertTrue(ApplicationMain.isModuleActivated());
        assertEquals(2, VolumeStreams.getStreamAliases()[1]);
    }

    @Test
    public void handshakeReplyReceiversAskForTheSignaturePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Only receivers for the reply action count, and exactly two are expected. Each must
            // demand a permission with signature protection, so only an app signed with the same
            // key can send the reply.
            if (!receiver.intentFilter.hasAction(Action.InternalCommandAction.volumeAliasKey)) continue;
            count++;
            assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                    app.getPackageManager().getPermissionInfo(String.valueOf(receiver.broadcastPermission), 0).protectionLevel);
        }
        assertEquals(2, count);
    }

    @Test
    public void mainScreenOpensLogsWhichShowAndCopyTheText() {
        // The line is logged before the activity starts, so the logs screen has it to show.
        Logger.log("first line of the log");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        View row = findText(activity.getWindow().getDecorView(), activity.getString(R.string.logs));
        assertNotNull(row);
        click(row);
        Fragment top = activity.getFragmentManager().findFragmentById(topContainer(activity));
        assertTrue(top instanceof LogsFragment);
        assertNotNull(findText(top.getView(), "first line of the log"));

        // The action bar button is expected to copy the whole log text to the clipboard.
        View copy = findActionButton(activity.getWindow().getDecorView());
        assertNotNull(copy);
        copy.performClick();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains("first line of the log"));

        // Back pops the logs fragment; idling lets the pop run before the container is checked.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.getFragmentManager().findFragmentById(topContainer(activity)) instanceof LogsFragment);
    }

    @Test
    public void themeSettingPicksTheActivityTheme() {
        // Setting 1 with value 1 selects the dark theme, and value 0 selects the light one; each
        // choice is read when a new activity is built.
        UiSettings.getInstance().set(1, 1);
        Activity dark = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.AppThemeDark, (int) shadowOf(dark).callGetThemeResId());
        UiSettings.getInstance().set(1, 0);
        Activity light = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.AppTheme, (int) shadowOf(light).callGetThemeResId());
    }

    /**
     * The container id is taken from the parent of the first added fragment's view, so at least
     * one fragment with an attached view must exist.
     */
    static int topContainer(Activity activity) {
        return ((View) activity.getFragmentManager().getFragments().get(0).getView().getParent()).getId();
    }
}
