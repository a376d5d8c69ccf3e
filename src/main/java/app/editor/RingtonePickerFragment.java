/*
 * Builds a play-sound action. Rows 0 to 2 (ringtone, notification, alarm) expand into sound lists,
 * loaded from RingtoneManager the first time and then cached. Row 3 directly returns an action
 * with an empty URI. Tapping a sound previews it on its row's stream. The select icon or a long
 * press stores that sound's URI in args and asks whether to play once or repeat (key 1).
 * onPickerResult then builds the action from that URI. Only one preview plays at a time, and it is
 * stopped in onDestroy.
 */
package app.editor;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import com.landetro.xedgepro.R;

import app.core.Action;
import app.ui.ChoiceDialog;

import java.util.ArrayList;

public class RingtonePickerFragment extends ActionPickerFragment {
    private ArrayList<Pair<CharSequence, Uri>> ringtones = null;
    private ArrayList<Pair<CharSequence, Uri>> notificationSounds = null;
    private ArrayList<Pair<CharSequence, Uri>> alarmSounds = null;
    private Ringtone playingRingtone = null;

    /**
     * Returns null for row 3; callers treat null as the stop row, with no list.
     */
    private ArrayList<Pair<CharSequence, Uri>> listFor(int index) {
        switch(index) {
            case 0: {
                if (ringtones == null) ringtones = loadRingtones(RingtoneManager.TYPE_RINGTONE);
                return ringtones;
            }
            case 1: {
                if (notificationSounds == null) notificationSounds = loadRingtones(RingtoneManager.TYPE_NOTIFICATION);
                return notificationSounds;
            }
            case 2: {
                if (alarmSounds == null) alarmSounds = loadRingtones(RingtoneManager.TYPE_ALARM);
                return alarmSounds;
            }
        }

        return null;
    }

    /**
     * Row 1, and any other index, uses the notification stream.
     */
    private static int streamTypeFor(int index) {
        switch(index) {
            case 0: return AudioManager.STREAM_RING;
            case 2: return AudioManager.STREAM_ALARM;
        }

        return AudioManager.STREAM_NOTIFICATION;
    }

    private ArrayList<Pair<CharSequence, Uri>> loadRingtones(int type) {
        Context context = getContext();

        ArrayList<Pair<CharSequence, Uri>> sounds = new ArrayList<>();
        // The system default goes first, so sound index 0 is always the default URI of the type.
        sounds.add(new Pair<CharSequence, Uri>(getStringText(R.string.system_default), RingtoneManager.getDefaultUri(type)));

        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(type);

        Cursor cursor = manager.getCursor();
        // RingtoneManager's cursor holds the id in column 0, the title in 1 and the base URI in 2;
        // appending the id to the base URI gives the sound's URI.
        while (cursor.moveToNext()) {
            String name = cursor.getString(1);
            Uri uri = ContentUris.withAppendedId(
                    Uri.parse(cursor.getString(2)),
                    cursor.getLong(0));
            sounds.add(new Pair<CharSequence, Uri>(name, uri));
        }
        cursor.close();

        return sounds;
    }

    private void selectRingtone(final int which) {
        ArrayList<Pair<CharSequence, Uri>> sounds = listFor(getCurrentIndex());
        if (sounds != null) {
            // Kept in args so it is still there when the dialog answers, even after recreation.
            getArgs().putString("uri", sounds.get(which).second.toString());
            showDialogForResult(
                    new ChoiceDialog().setItems(new CharSequence[] {getStringText(R.string.play_once), getStringText(R.string.repeat)}),
                    1);
        }
    }

    @Override
    protected boolean isActionItem(int row) {
        // The stop row does not expand.
        return row < 3;
    }

    @Override
    protected View createItemView(int position) {
        switch(position) {
            case 0: { return new ListItem(getStringText(R.string.ringtone)); }
            case 1: { return new ListItem(getStringText(R.string.notification)); }
            case 2: { return new ListItem(getStringText(R.string.alarm)); }
            default: { return new ListItem(getStringText(R.string.stop_play_sound)); }
        }
    }

    @Override
    protected View createSubItem(final int position) {
        Context context = getContext();
        ArrayList<Pair<CharSequence, Uri>> sounds = listFor(getCurrentIndex());
        if (sounds != null) {
            IconItem item = new IconItem(sounds.get(position).first, null, loadDrawable(R.drawable.ic_select));
            // The icon selects the sound, while the row itself (selectSubOption) previews it.
            item.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectRingtone(position);
                }
            });
            return item;
        } else {
            // An empty placeholder view for a row with no list.
            return new View(context);
        }
    }

    @Override
    protected void onItemClick(int index) {
        ArrayList<Pair<CharSequence, Uri>> sounds = listFor(index);

        // Rows 0 to 2 expand to their list size; row 3 returns a stop action with an empty URI,
        // stream 0 and no repeat.
        if (sounds != null) selectItemValue(index, sounds.size());
        else returnResult(new Action.PlaySoundAction("", 0, false));
    }

    @Override
    protected void selectSubOption(int index) {
        ArrayList<Pair<CharSequence, Uri>> sounds = listFor(getCurrentIndex());
        if (sounds != null) {
            // Stops the previous preview before starting the next.
            if (playingRingtone != null) playingRingtone.stop();
            playingRingtone = RingtoneManager.getRingtone(getContext(), sounds.get(index).second);
            if (playingRingtone != null) {
                playingRingtone.setStreamType(streamTypeFor(getCurrentIndex()));
                playingRingtone.play();
            }
        }
    }

    @Override
    protected boolean onSubItemLongClick(int index) {
        selectRingtone(index);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playingRingtone != null) {
            playingRingtone.stop();
            playingRingtone = null;
        }
    }

    @Override
    protected int getItemCount() {
        // The title is set here because this class does not override initToolbar.
        setTitleRes(R.string.action_play_sound);
        return 3+1;
    }

    @Override
    protected void onPickerResult(Bundle result, int key) {
        switch(key) {
            case 1: {
                int which = result.getInt("result", -1);
                if ((which == 0 || which == 1)) {
                    ArrayList<Pair<CharSequence, Uri>> sounds = listFor(getCurrentIndex());
                    String uri = getArgs().getString("uri");
                    // The stream comes from the row that is still expanded; the action is built
                    // only while a list and a stored URI exist.
                    if (sounds != null && uri != null) returnResult(new Action.PlaySoundAction(getArgs().getString("uri"), streamTypeFor(getCurrentIndex()), which == 1));
                }
                break;
            }
        }
    }
}
