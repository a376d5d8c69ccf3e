package editor.decor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import app.util.AppUtils;

/**
 * Colour, drawable and view helpers shared by the app screens and the module's overlays. None of
 * them but getScreenSize needs a Context.
 */
public class UiUtils {
    /** Removes all saturation; disabled and hidden apps are shown through it. */
    public static final ColorFilter grayscaleFilter = createGrayscaleFilter();

    private static final ColorFilter blackFilter = new PorterDuffColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);

    private static ColorFilter createGrayscaleFilter() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * Paints every visible pixel black and keeps its alpha, for white icons on a light background.
     */
    public static ColorFilter getBlackColorFilter() {
        return blackFilter;
    }

    public static int newViewId() {
        return View.generateViewId();
    }

    /**
     * A new background for a clickable or focusable item: a translucent grey while pressed or
     * focused, nothing otherwise. The grey reads on dark and light backgrounds alike.
     */
    public static Drawable createSelectorDrawable() {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0x40808080));
        selector.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(0x40808080));
        selector.addState(new int[0], new ColorDrawable(0));
        return selector;
    }

    /**
     * Dark means a perceived brightness below half, e.g. 0xff336699 (brightness 92) is dark and
     * 0xffcccccc is not. Alpha is ignored.
     */
    public static boolean isDarkColor(int color) {
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness < 128;
    }

    /**
     * The drawable is drawn into a single pixel and that pixel's colour is judged. A null
     * drawable counts as not dark.
     */
    public static boolean isDarkDrawable(Drawable drawable) {
        if (drawable == null) return false;
        if (drawable instanceof ColorDrawable) return isDarkColor(((ColorDrawable) drawable).getColor());
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Drawable copy = drawable.getConstantState() != null ? drawable.getConstantState().newDrawable() : drawable;
        copy.setBounds(0, 0, 1, 1);
        copy.draw(new Canvas(bitmap));
        int pixel = bitmap.getPixel(0, 0);
        bitmap.recycle();
        return isDarkColor(pixel);
    }

    /**
     * Adds amount to each of red, green and blue, clamped to 0..255; alpha is kept. For example,
     * 0xff102030 with 32 gives 0xff304050.
     */
    public static int adjustColorBrightness(int color, int amount) {
        return Color.argb(Color.alpha(color),
                AppUtils.clamp(Color.red(color) + amount, 0, 255),
                AppUtils.clamp(Color.green(color) + amount, 0, 255),
                AppUtils.clamp(Color.blue(color) + amount, 0, 255));
    }

    /**
     * The framework's status bar height in pixels, or 24 dp when it has none.
     */
    public static int getStatusBarHeightOrDefault() {
        int height = AppUtils.getSystemDimen("status_bar_height");
        return height > 0 ? height : dpToPx(24);
    }

    /**
     * Runs a screen transition on the view: the platform's short duration, decelerating.
     */
    public static void startTransitionAnimation(View view, Animation animation) {
        animation.setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animation.setInterpolator(new DecelerateInterpolator());
        view.startAnimation(animation);
    }

    /**
     * Runs an animation of the given length on an overlay window's content: the window draws its
     * root view without animations, so its children run it.
     */
    public static void startWindowAnimation(View root, Animation animation, long duration) {
        animation.setDuration(duration);
        animation.setInterpolator(new DecelerateInterpolator());
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); ++i) group.getChildAt(i).startAnimation(animation);
    }

    /**
     * Draws the drawable into a new bitmap of its intrinsic size (at least 1x1 px). Its bounds are
     * put back afterwards.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        int w = Math.max(1, drawable.getIntrinsicWidth()), h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }

    /**
     * The full size of the default display in pixels, put into out and returned.
     */
    public static Point getScreenSize(Context context, Point out) {
        context.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(out);
        return out;
    }

    /** Device pixels for dp at the system density, rounded; e.g. 72 dp at density 3 is 216 px. */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Scales the bitmap to cover w x h and cuts the overflow off both sides evenly, e.g. 400x200
     * to 100x100 scales to 200x100 and keeps columns 50 to 149.
     */
    public static Bitmap centerCropBitmap(Bitmap bitmap, int w, int h) {
        float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        int sw = Math.max(w, Math.round(bitmap.getWidth() * scale)), sh = Math.max(h, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
        return Bitmap.createBitmap(scaled, (sw - w) / 2, (sh - h) / 2, w, h);
    }
}
