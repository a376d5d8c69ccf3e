/*
 * Supplies labels and volume readings for audio streams, indexed by AudioManager stream number
 * from 0 for voice call to 9 for text to speech. A stream can be aliased to another whose volume
 * it follows, and its label then names both. On the first label request, any framework string
 * found under a name in volumeResNames replaces the app's own label for that stream.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;

import com.landetro.xedgepro.R;

public class VolumeStreams implements Constants {

    public static int[] getStreamAliases() {
        return streamAliases;
    }

    public static void setStreamAliases(int[] aliases) {
        // The alias table must cover every labelled stream; a null or shorter table is rejected
        // with a warning and the old table kept.
        if (aliases != null && aliases.length >= streamLabelResIds.length)
            streamAliases = aliases;
        else
            Logger.warn("Invalid alias: " + (aliases == null ? "null" : "length " + aliases.length));
    }

    public static int getMaxVolume(Context context, int stream) {
        return ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(stream);
    }

    public static int getVolume(Context context, int stream) {
        return ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(stream);
    }

    public static CharSequence getStreamLabel(Context context, int stream) {
        // Out-of-range streams get the generic default label.
        if (stream < 0 || stream >= streamLabelResIds.length)
            return context.getText(R.string.volume_stream_default);

        final int alias = streamAliases[stream];
        Resources resources = context.getResources();
        if (volumeResNames != null) {
            String[] resNames = volumeResNames;
            // Cleared before the lookup so the framework strings are resolved only once, even if
            // the lookup throws.
            volumeResNames = null;
            try {
                for (int i = 0; i < resNames.length; ++i) {
                    if (resNames[i] != null) {
                        int id = resources.getIdentifier(resNames[i], "string", "android");
                        if (id > 0)
                            streamLabelResIds[i] = id;
                    }
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        // The alias suffix is added only for an alias within the stream range, e.g. aliases[2] = 5
        // gives the ring label followed by the notification label in parentheses; getString drops
        // styling there, while getText keeps it for a plain label.
        if (alias != stream && alias < streamLabelResIds.length)
            return context.getString(streamLabelResIds[stream]) + "(" + context.getString(streamLabelResIds[alias]) + ")";
        return context.getText(streamLabelResIds[stream]);
    }

    private static final int[] streamLabelResIds = {
            R.string.volume_stream_voice_call,
            R.string.volume_stream_system,
            R.string.volume_stream_ring,
            R.string.volume_stream_music,
            R.string.volume_stream_alarm,
            R.string.volume_stream_notification,
            R.string.volume_stream_bluetooth_sco,
            R.string.volume_stream_system_enforced,
            R.string.volume_stream_dtmf,
            R.string.volume_stream_tts
    };
    /**
     * Framework string names by stream number; null entries keep the app's label.
     */
    private static String[] volumeResNames = {
            "volume_call",null,
            "volume_ringtone",
            "volume_music",
            "volume_alarm",
            "volume_notification",
            "volume_bluetooth_call",null,null,null,
    };

    /**
     * Until setStreamAliases runs, this shares the label array, whose entries are resource ids and
     * so never below the stream count, so no alias suffix is shown.
     */
    private static int[] streamAliases = streamLabelResIds;
}
