/*
 * Shows log text handed to setLogs in a read-only view that scrolls both ways, and copies it from
 * a toolbar button. The text is kept in the fragment arguments under "logs". setLogs must
 * therefore be called before the view is created, and onCreateView and copyLogs both read it from
 * there.
 */
package app.editor;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.R;

import app.ui.ElemActivity;

public class LogsFragment extends ElemActivity.ElemFragment {
    private void copyLogs(View v) {
        CharSequence logs = getArgs().getCharSequence("logs", "");
        //noinspection ConstantConditions
        if (logs.length() == 0) return;
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;

        cm.setText(logs);
        showMessageRes(R.string.text_copied);
    }

    public LogsFragment setLogs(CharSequence logs) {
        if (logs != null) {
            if (!ApplicationMain.isConnected()) {
                // When ApplicationMain reports no connection, a note is appended that system
                // broadcasts are not received.
                logs = logs.toString() + "- Cannot receive broadcast from system!";
            }
            getArgs().putCharSequence("logs", logs);
        }

        return this;
    }

    /*************************************************************************
     * *********************** ElemFragment ***********************************
     ************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the application context when no container is given.
        Context context = (container != null) ? container.getContext() : getAppContext();
        ScrollView sv = new ScrollView(context);
        // Fill viewport makes short logs take the full height; the inner horizontal scroller lets
        // long lines scroll sideways.
        sv.setFillViewport(true);
        HorizontalScrollView hsv = new HorizontalScrollView(context);
        sv.addView(hsv);
        TextView textView = new TextView(context);
        applyViewId(textView);
        textView.setText(getArgs().getCharSequence("logs", ""));
        // Selectable so parts can be copied by hand, besides the copy button.
        textView.setTextIsSelectable(true);
        hsv.addView(textView);

        return sv;
    }


    @Override
    protected void initToolbar() {
        super.initToolbar();

        setTitleRes(R.string.logs);
        addActionButton(R.drawable.ic_content_copy, this::copyLogs);
    }
}
