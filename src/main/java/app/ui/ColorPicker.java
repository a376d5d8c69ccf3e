package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.landetro.xedgepro.R;

import java.util.Locale;

/**
 * Picks a colour: a hex text and one slider per channel, kept in step, over a preview. OK sends
 * the colour as the int "result", or refuses a text that is not one; dismissing sends nothing.
 * The alpha limit of withColor caps the alpha channel (255: any, 208 for the screen filter); 0
 * leaves alpha out, so the text is #RRGGBB and the colour opaque. Without withColor: opaque
 * black, any alpha.
 */
public class ColorPicker extends ElemActivity.ElemDialog {
    private final SeekBar[] bars = new SeekBar[4];
    private EditText text;
    private View preview;

    public ColorPicker withColor(int color, int alphaLimit) {
        getExtras().putInt("color", color);
        getExtras().putInt("alpha_limit", alphaLimit);
        return this;
    }

    private int alphaLimit() {
        return getExtras().getInt("alpha_limit", 255);
    }

    private String format(int color) {
        return alphaLimit() == 0 ? String.format(Locale.ENGLISH, "#%06X", color & 0xFFFFFF)
                : String.format(Locale.ENGLISH, "#%08X", color);
    }

    /** The colour of the text, or null if it is none or its alpha is over the limit. */
    private Integer parse(String value) {
        if (value.startsWith("#")) value = value.substring(1);
        int digits = alphaLimit() == 0 ? 6 : 8;
        if (!value.matches("[0-9a-fA-F]{" + digits + "}")) return null;
        int color = (int) Long.parseLong(value, 16);
        if (digits == 6) return color | 0xFF000000;
        return (color >>> 24) > alphaLimit() ? null : color;
    }

    private void showColor(int color) {
        getExtras().putInt("color", color);
        preview.setBackgroundColor(color);
        for (int i = 0; i < 4; ++i) {
            if (bars[i] != null) bars[i].setProgress((color >>> (24 - 8 * i)) & 0xFF);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = newPaddedColumn();
        preview = new View(getActivity());
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getMainSizes().rowHeight));
        text = new EditText(getActivity());
        text.setSingleLine();
        layout.addView(text);

        // bars[0] is alpha (left out at limit 0), then red, green and blue.
        for (int i = alphaLimit() == 0 ? 1 : 0; i < 4; ++i) {
            SeekBar bar = bars[i] = new SeekBar(getActivity());
            bar.setMax(i == 0 ? alphaLimit() : 255);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) return;
                    int color = bars[0] == null ? 0xFF000000 : bars[0].getProgress() << 24;
                    for (int c = 1; c < 4; ++c) color |= bars[c].getProgress() << (24 - 8 * c);
                    text.setText(format(color));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            layout.addView(bar);
        }
        int color = getExtras().getInt("color", 0xFF000000);
        showColor(color);
        text.setText(format(color));
        // The text leads: a valid text moves the sliders and the preview.
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                Integer color = parse(s.toString());
                if (color != null) showColor(color);
            }
        });

        return createCheckedDialog(new AlertDialog.Builder(getActivity())
                .setView(layout), () -> {
            Integer entry = parse(text.getText().toString());
            if (entry == null) {
                text.setError(getTextRes(R.string.invalid_color));
                return false;
            }
            sendIntResult("result", entry);
            return true;
        });
    }
}
