/*
 * An image view that can take focus and uses a selector drawable as its background.
 */
package editor.decor;

import android.content.Context;
import android.widget.ImageView;

public class FocusableImageView extends ImageView {
    public FocusableImageView(Context context) {
        super(context);
        setFocusable(true);
        setBackground(UiUtils.createSelectorDrawable());
    }
}
