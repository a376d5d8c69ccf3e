package com.landetro.xedgepro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.core.Action;
import app.core.ConfigSync;
import app.util.ActionHandler;
import app.util.Logger;

import com.landetro.xedgepro.service.BinderService;

/**
 * Performs the action of a launcher shortcut or of a menu's "perform", then finishes; it shows
 * nothing. With the module active the system side performs the action when this activity is
 * started, and it never runs. It also takes the hook's COMMIT intents and the IMPORT request.
 */
public class ActivityPerformAction extends Activity {

    /** Performs the action through this activity, as a launcher shortcut would. */
    public static void perform(Context context, Action action) {
        Intent intent = ActionHandler.createIntent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            if (ConfigSync.IMPORT_ACTION.equals(intent.getAction())) {
                ConfigSync.importAll(this);
            } else if (!BinderService.handleCommitIntent(this, intent)) {
                Action action = ActionHandler.fromIntent(intent);
                if (action.actionId != 0 && action.actionId != 1) Action.perform(this, action);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        finish();
    }
}
