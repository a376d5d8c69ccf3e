/*
 * Lets the user wrap an action with an optional label and icon, then return either the wrapper or
 * the bare action when OK is tapped. getItemCount loads editable, and the row and sub-item
 * builders read it. Each result handler replaces editable with the value returned by a with...
 * call, copies it into args, and refreshes only the affected row. Request keys link each launch to
 * its handler: 0 is the action list, 1 the label dialog, 3 built-in icons, 4 the gallery, 5 app
 * icons and 6 saved icons.
 */
package app.editor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.Action.EditableAction;
import app.core.Action.IconFileAction;
import app.ui.TextInputDialog;
import editor.decor.UiUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Edits a wrapper that adds an optional label and icon to an action. Rows are 0 = action, 1 =
 * label, 2 = icon, and only the icon row expands. After every change, editable is written back to
 * args "editable" (apart from the action menu's "action") so it survives recreation.
 */
public class ActionEditorFragment extends AbstractActionFragment {

    /**
     * Null until getItemCount fills it; createItemView, createSubItem and the handlers dereference
     * it without a check, so they rely on getItemCount having run first.
     */
    private EditableAction editable = null;

    private void applyAction(View view) {
        // Falls back to the copy in args when the field was never loaded.
        EditableAction action = editable != null ? editable: (EditableAction)getArgs().getParcelable("editable");
        // The wrapper is sent only if it adds a label or an icon; otherwise the inner action is
        // returned. For example, after the label is cleared and the icon deleted, the result is
        // action.action.
        if (action != null) sendParcelableResult("result", action.hasIcon() || action.hasLabel() ? action : action.action);
        closeSelf();
    }

    /**
     * getItemCount later reads "editable". "flag" goes to ActionListFragment and the action menu,
     * with 1 as the default when it is absent.
     */
    public ActionEditorFragment withAction(EditableAction action, int allowedTypeMask) {
        Bundle args = getArgs();
        args.putParcelable("editable", action);
        args.putInt("flag", allowedTypeMask);
        return this;
    }

    @Override
    protected boolean isActionItem(int row) {
        // Only the icon row expands, into the five sub-options built by createSubItem.
        return row == 2;
    }

    @Override
    protected View createItemView(int row) {
        switch(row) {
            case 0: {
                Action action = editable.action;
                return new IconItem(getStringText(R.string.action), action.getTitle(getContext()), getActionIcon(action));
            }
            case 1: {
                return new ListItem(getStringText(R.string.label), editable.hasLabel() ? editable.getTitle(getContext()) : "-");
            }
            case 2: {
                return new IconItem(getStringText(R.string.icon), null, editable.hasIcon() ? getActionIcon(editable) : null);
            }
            default: return null;
        }
    }

    @Override
    protected View createSubItem(int index) {
        switch(index) {
            case 0: {
                ListItem item = new ListItem(getStringText(R.string.delete), null);
                // Delete is hidden while there is no icon; every handler that sets an icon shows
                // it again, and removing the icon hides it.
                if (!editable.hasIcon()) item.setVisibility(View.GONE);
                return item;
            }
            case 1: { return new ListItem(getStringText(R.string.built_in), null); }
            case 2: { return new ListItem(getStringText(R.string.gallery_apps), null); }
            case 3: { return new ListItem(getStringText(R.string.app_icons), null); }
            case 4: { return new ListItem(getStringText(R.string.saved_icons), null); }
            default: return null;
        }
    }

    @Override
    protected void onItemClick(int row) {
        switch(row) {
            case 0: {
                // Key 0: the chosen action comes back to onActionResult case 0.
                pushFragmentForResult(new ActionListFragment().withFlagAndHint(getArgs().getInt("flag", 1), getTitleText()), 0);
                break;
            }
            case 1: {
                TextInputDialog dialog = new TextInputDialog();
                // Prefills the current label or empty text; an empty answer later removes the
                // label in case 1.
                dialog.setup(getStringText(R.string.enter_name), getStringText(R.string.empty_as_default), editable.hasLabel() ? editable.getTitle(getContext()) : "");
                showDialogForResult(dialog, 1);
                break;
            }
            case 2: {
                // The count of 5 must match sub-indices 0 to 4 in createSubItem and
                // selectSubOption.
                selectItemValue(2, 5);
                break;
            }
        }
    }

    @Override
    protected boolean onItemLongClick(int row) {
        if (row == 0) {
            // Passes key 0, the same key the action list uses for its result.
            showActionMenu(editable.action, 0, getArgs().getInt("flag", 1));
            return true;
        }

        return super.onItemLongClick(row);
    }

    @Override
    protected void selectSubOption(int index) {
        switch(index) {
            case 0: {
                editable = editable.withoutIcon();

                Bundle args = getArgs();
                // The write-back lets the removal survive recreation, since getItemCount reloads
                // from args.
                args.putParcelable("editable", editable);

                ListItem item = (ListItem)getSubItemView(0);
                item.setVisibility(View.GONE);

                ((IconItem)getItemView(2)).setImageDrawable(null);
                break;
            }
            case 1: {
                pushFragmentForResult(new IconSelector(), 3);
                break;
            }
            case 2: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                try {
                    // Key 4 is handled in onActivityResult; if no app can handle the intent, the
                    // exception is shown as an error.
                    startActivityForResult(intent, 4);
                } catch (Throwable e) {
                    showError(e);
                }
                break;
            }
            case 3: {
                pushFragmentForResult(new IconListFragment(), 5);
                break;
            }
            case 4: {
                pushFragmentForResult(new SavedIconsFragment(), 6);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int key, int result, Intent resultData) {
        // Only the gallery key with RESULT_OK is handled; cancelled picks and other keys fall
        // through.
        if (key == 4 && result == Activity.RESULT_OK) {
            Uri uri = resultData.getData();
            if (uri == null) return;
            try {
                InputStream stream = getActivity().getContentResolver().openInputStream(
                        uri);
                if (stream != null) {
                    Bitmap bmp;
                    // The finally closes the stream even when decoding throws.
                    try { bmp = BitmapFactory.decodeStream(stream); } finally { stream.close(); }
                    // decodeStream returns null for data it cannot decode, so a null or empty
                    // bitmap is reported as an invalid file.
                    if (bmp == null || bmp.getByteCount() == 0) {
                        showMessageRes(R.string.invalid_file);
                        return;
                    }

                    // The target is 72dp capped at 192px. At density 3, 72dp is 216px, so it is
                    // capped to 192. A 500x300 image is center-cropped to 192x192, while a 150x150
                    // image is kept unchanged.
                    int wh = UiUtils.dpToPx(72);
                    if (wh > 192) wh = 192;
                    if (bmp.getWidth() > 192 || bmp.getHeight() > 192) {
                        bmp = UiUtils.centerCropBitmap(bmp, wh, wh);
                    }

                    editable = editable.withBitmapIcon(bmp, getContext());

                    Bundle args = getArgs();
                    args.putParcelable("editable", editable);

                    ((IconItem)getItemView(2)).setImageDrawable(getActionIcon(editable));

                    ((ListItem)getSubItemView(0)).setVisibility(View.VISIBLE);
                }
                else {
                    // Thrown so that a null stream is caught below and shown like any other
                    // failure.
                    throw new IOException("Failed to open input stream!");
                }
            } catch (Throwable e) {
                showError(e);
            }
        }
    }

    @Override
    protected int getItemCount() {
        // Args come first (set by withAction or an earlier write-back), then the default action,
        // so there are always three rows to build.
        if (editable == null) editable = getArgs().getParcelable("editable");
        if (editable == null) editable = new EditableAction(Action.getDefaultAction());

        return 3;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();

        setTitleRes(R.string.action_editable_action);

        addActionButton(R.drawable.ic_ok, view -> applyAction(view));
    }

    @Override
    protected void onActionResult(Bundle bundle, int key) {
        switch (key) {
            case 0: {
                Action action = bundle.getParcelable("result");
                // A null result leaves editable unchanged.
                if (action == null) return;

                editable = editable.withAction(action);

                Bundle args = getArgs();
                args.putParcelable("editable", editable);

                IconItem item = (IconItem)getItemView(0);
                item.setImageDrawable(getActionIcon(action));
                item.setSubText(action.getTitle(getContext()));
                break;
            }

            case 1: {
                CharSequence label = bundle.getCharSequence("result");
                if (label == null) return;

                ListItem item = (ListItem)getItemView(1);
                // Empty text maps to withLabel(null), which removes the label, so the row shows
                // "-".
                editable = label.length() == 0 ? editable.withLabel(null) : editable.withLabel(label.toString());

                Bundle args = getArgs();
                args.putParcelable("editable", editable);

                item.setSubText(editable.hasLabel() ? editable.getTitle(getContext()) : "-");
                break;
            }

            case 3: {
                String name = bundle.getString("result");
                if (name == null) return;

                editable = editable.withIconRes(name);

                Bundle args = getArgs();
                args.putParcelable("editable", editable);

                ((IconItem)getItemView(2)).setImageDrawable(getActionIcon(editable));

                ((ListItem)getSubItemView(0)).setVisibility(View.VISIBLE);
                break;
            }

            case 5: {
                String packageName = bundle.getString("result");
                if (packageName == null) return;

                PackageManager pm = getActivity().getPackageManager();
                try {
                    // getApplicationIcon throws for an unknown package; the exception is caught
                    // and shown. Clearing the filter first keeps any tint out of the bitmap.
                    Drawable d = pm.getApplicationIcon(packageName);
                    d.clearColorFilter();

                    Bitmap bmp = UiUtils.toBitmap(d);
                    editable = editable.withBitmapIcon(bmp, getContext());

                    Bundle args = getArgs();
                    args.putParcelable("editable", editable);

                    ((IconItem)getItemView(2)).setImageDrawable(getActionIcon(editable));

                    ((ListItem)getSubItemView(0)).setVisibility(View.VISIBLE);
                } catch (Throwable e) {
                    showError(e);
                }
                break;
            }

            case 6: {
                String path = bundle.getString("result");
                if (path == null) return;
                editable = editable.withIconFile(path);

                Bundle args = getArgs();
                args.putParcelable("editable", editable);

                // The preview is loaded straight from the file path instead of through
                // getActionIcon.
                Drawable icon = IconFileAction.loadIcon(path);

                ((IconItem)getItemView(2)).setImageDrawable(icon);

                ((ListItem)getSubItemView(0)).setVisibility(View.VISIBLE);
                break;
            }
        }
    }
}
