package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.landetro.xedgepro.R;

/**
 * A line of text; OK sends it as the CharSequence "result", dismissing sends nothing. The
 * five-argument setup also takes the kind of entry and its maximum length: OK then refuses an
 * empty entry and, by kind, 1 or 7 anything but digits (a number), 6 anything but a variable name
 * (letters, digits and '_', not starting with a digit), 8 a '/' (a file name); 3 is any text.
 */
public class TextInputDialog extends ElemActivity.ElemDialog {
    public TextInputDialog setup(CharSequence title, CharSequence hint, CharSequence text) {
        return setup(title, hint, text, 0, 0);
    }

    public TextInputDialog setup(CharSequence title, CharSequence hint, CharSequence text, int kind, int maxLength) {
        Bundle args = getExtras();
        args.putCharSequence("title", title);
        args.putCharSequence("hint", hint);
        args.putCharSequence("text", text);
        args.putInt("kind", kind);
        args.putInt("max_length", maxLength);
        return this;
    }

    private static boolean accepts(int kind, String text) {
        if (kind == 0) return true;
        if (text.trim().isEmpty()) return false;
        switch (kind) {
            case 1:
            case 7: return text.matches("[0-9]+");
            case 6: return text.matches("[\\p{L}_][\\p{L}\\p{Nd}_]*");
            case 8: return text.indexOf('/') < 0;
            default: return true;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getExtras();
        int kind = args.getInt("kind");
        int maxLength = args.getInt("max_length");
        EditText edit = new EditText(getActivity());
        edit.setSingleLine();
        if (kind == 1 || kind == 7) edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (maxLength > 0) edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        edit.setHint(args.getCharSequence("hint"));
        CharSequence text = args.getCharSequence("text");
        if (text != null) edit.setText(text);

        FrameLayout layout = new FrameLayout(getActivity());
        int padding = getMainSizes().padding;
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(edit);

        return createCheckedDialog(new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence("title"))
                .setView(layout), () -> {
            String entry = edit.getText().toString();
            if (!accepts(kind, entry)) {
                edit.setError(getTextRes(R.string.invalid_value));
                return false;
            }
            Bundle bundle = new Bundle(1);
            bundle.putCharSequence("result", entry);
            sendResultToParent(bundle);
            return true;
        });
    }
}
