package com.landetro.xedgepro.xposed;

import app.core.ModuleSettings;

import app.util.ClipStore;
import app.util.Constants;
import app.util.Logger;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.landetro.xedgepro.R;

import de.robv.android.xposed.XC_MethodHook;

import editor.decor.CircleDrawable;
import editor.decor.EditorPopup;
import editor.decor.FocusableImageView;
import editor.decor.ScreenMetrics;
import editor.decor.SwipeListView;
import editor.decor.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// ============================================================
//
// 粘贴板
class ClipboardHook extends ClassReflector {
    /**
     * Settings source: getLimit gives the history cap, getInt(25, …) the bar color, and
     * getBoolean(31) turns history off.
     */
    private final ModuleSettings prefs;

    private final PhoneWindowHook host;                  // 拿 context / handler / 权限查询
    private final TaskManagerHook taskManager;
    /**
     * Pinned entries occupy indexes 0 to pinnedCount-1 and new clips go right after them; 0 <=
     * pinnedCount <= history.size() is kept by every edit below.
     */
    private final List<String> history = new ArrayList<>(16);
    private final List<String> pendingClips = new ArrayList<>();  // 暂停期间缓冲的剪贴板
    private boolean dirty;                         // history / pinnedCount 是否待写盘
    private int pinnedCount;                       // 置顶条数(新剪贴板插在置顶项之后)
    private Context context;                       // 初始化后非 null
    private Handler handler;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;
    private int pauseDepth;                        // >0 时新剪贴板先缓冲,暂缓写盘
    private EditorPopup editor;                    // 浮动编辑器
    private ClipData.Item lastItem;                // 上一次收到的 clip,用于去重
    private String savePath = clipboardPath;       // 实际写盘路径(可能回退到 fallback)

    // 文件路径: 存储目录,不可用时退回备用路径
    private static final String clipboardPath = HookBase.STORAGE_DIR + (Constants.PRO_BUILD ? "clipboard_pro" : "clipboard");
    private static final String fallbackPath = HookBase.DATA_DIR + Constants.FILE_SUFFIX + "_clipboard";

    // 已 hook 系统剪贴板,见构造和 add/removeClipListener
    private boolean hooked;

    // 延迟写盘
    private final Runnable saveRunnable = () -> saveHistory();

    /**
     * Hooks the clipboard service so every primary clip that is set reaches onClipChanged. If
     * hooking fails, hooked stays false and init adds a listener instead.
     */
    ClipboardHook(ClassLoader loader, PhoneWindowHook host, TaskManagerHook taskManager, ModuleSettings prefs) {
        // The service class moved packages at API 21.
        super(Build.VERSION.SDK_INT >= 21 ? "com.android.server.clipboard.ClipboardService" : "com.android.server.ClipboardService", loader);
        int sdk = Build.VERSION.SDK_INT;
        this.host = host;
        this.taskManager = taskManager;
        this.prefs = prefs;
        try {
            XC_MethodHook clipHook = new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                    try {
                        // ClipData is the first or second argument depending on the overload, so
                        // each call probes it. If neither argument holds ClipData, the call is ignored.
                        int clipIndex;
                        {
                            Object[] args = param.args;
                            int index = 0;
                            if (!(args[0] instanceof ClipData)) {
                                index = 1;
                                if (!(args[1] instanceof ClipData)) {
                                    return;
                                }
                            }
                            clipIndex = index;
                        }
                        onClipChanged((ClipData) param.args[clipIndex]);
                    } catch (Throwable t) {
                        Logger.error(t);
                    }
                }
            };
            // Method names differ by release. API 31+ uses the Locked variant, 28–30 need
            // hookAllMethods because of overloads, and 21–27 have a single method.
            if (sdk >= 31) {
                hookAllMethods("setPrimaryClipInternalLocked", clipHook);
            } else if (sdk >= 28) {
                hookAllMethods("setPrimaryClipInternal", clipHook);
            } else if (sdk >= 21) {
                hookMethodByName("setPrimaryClipInternal", clipHook);
            } else {
                hookMethodByName("setPrimaryClip", clipHook);
            }
            hooked = true;
        } catch (Throwable t) {
            HookBase.logError(t);
            hooked = false;
        }
        // 未能 hook 时改用监听,需允许 "android" 访问剪贴板
        if (!hooked && Build.VERSION.SDK_INT >= 29) {
            try {
                // Grants access when the package argument is "android", so a listener registered
                // under that name can read the clip.
                hookMethodByName("clipboardAccessAllowed", new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
                        if ("android".equals(param.args[1])) {
                            param.setResult(Boolean.TRUE);
                        }
                    }
                });
            } catch (Throwable t) {
                HookBase.logError(t);
            }
        }
    }

    /**
     * Inserts a clip right after the pinned block. A new clip drops the last entry once the size
     * exceeds the limit. A known unpinned clip moves to the front of the unpinned part, e.g.
     * pinned 2, [A,B,C,D] plus D gives [A,B,D,C]. A pinned clip, or one already first after the
     * pins, stays put.
     */
    private void addClip(String clip) {
        int index = history.indexOf(clip);

        if (index < 0) {
            history.add(pinnedCount, clip);

            int limit = prefs.getClipHistorySize();
            int size = history.size();

            if (size > limit) history.remove(size - 1);
        } else if (index > pinnedCount) {
            history.remove(index);
            history.add(pinnedCount, clip);
        }
    }

    // 暂停/恢复剪贴板写盘。可叠加，仅当计数归零时才真正恢复。
    private void resume() {
        // Nested pause calls need matching resume calls. Only the last resume merges buffered
        // clips and schedules the save.
        if (--pauseDepth > 0) return;

        // Clamps to zero when resume runs more often than pause.
        pauseDepth = 0;
        flushPending();

        if (dirty) scheduleSave();
    }

    private void pause() {
        // Depth is capped at 2, so two resume calls always end the pause.
        if (++pauseDepth > 2) pauseDepth = 2;
    }

    /**
     * Reached through clearRunnable. trimHistory marks dirty before posting it, so the save here
     * deletes the file for the empty history.
     */
    private void clearAll() {
        pinnedCount = 0;
        history.clear();
        removeClipListener();
        saveNow();
    }

    private void postClipText(CharSequence text) {
        addText(text.toString());
    }

    /**
     * Listener path, used only when the service hook is not installed.
     */
    private void readSystemClip() {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) onClipChanged(cm.getPrimaryClip());
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    // 吞掉工具栏上的点击事件
    private static void ignoreClick(View v) {
    }

    // "+" 按钮:手动添加剪贴板文本
    private void onAddClicked(View v) {
        OverlayManager.getInstance().hide(20);
        showEditor("", null, new EditorPopup.OnEditorResult() {
            @Override
            public void onIntentResult(Intent intent) {
                host.launchIntent(intent);
            }

            @Override
            public boolean onTextResult(CharSequence text) {
                addText(text);
                return true;
            }
        }, null);
    }

    // 清空按钮:无置顶→整体清空;全部置顶→移除覆盖层;有部分置顶→截断非置顶
    private void onItemRemoveClicked(FrameLayout parent, FrameLayout overlay, ClipListView list, View v) {
        dirty = true;
        if (pinnedCount == 0) {
            history.clear();
            OverlayManager.getInstance().hideDelayed(20, 100L);
        } else if (pinnedCount == history.size()) {
            parent.removeView(overlay);
        } else {
            if (history.size() > pinnedCount) {
                // 非置顶部分全部删除，只保留顶部的置顶项
                history.subList(pinnedCount, history.size()).clear();
            }
            parent.removeView(overlay);
            list.refresh();
        }
    }

    private void showConfirmOverlay(int bgColor, FrameLayout parent, Drawable icon, int fgColor, ClipListView list, int toolSize, View v) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundColor(bgColor);
        overlay.setOnClickListener(background -> parent.removeView(overlay));  // 点击背景取消

        ImageView confirmView = new ImageView(context);
        confirmView.setImageDrawable(icon);
        // Button background is 8 brighter on dark bars and 8 darker on light ones.
        confirmView.setBackground(new CircleDrawable(
                UiUtils.adjustColorBrightness(fgColor, UiUtils.isDarkColor(fgColor) ? 8 : -8)));
        confirmView.setOnClickListener(view -> onItemRemoveClicked(parent, overlay, list, view));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(toolSize, toolSize, Gravity.CENTER);
        overlay.addView(confirmView, lp);
        parent.addView(overlay, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    // 读取历史:
    //   1) 存储路径有文件 → 读入,并删除备用路径的文件。
    //   2) 否则 → 存储目录不可用时改用备用路径,并读入备用路径已有的文件。
    private void loadHistory() {
        // With history disabled, nothing is loaded and savePath keeps the storage path.
        if (getHistoryLimit() <= 0) return;

        File storage = new File(clipboardPath);
        if (storage.exists()) {
            // 存储路径下有文件: 直接读入，并删除备用文件
            readFile(storage);
            File log = new File(fallbackPath);
            if (log.exists()) log.delete();
        } else {
            // 存储路径下未发现文件: 目录可访问或可创建就使用存储路径
            File dir = storage.getParentFile();
            // Falls back only when the directory is missing or not traversable and mkdir also
            // fails. An existing traversable directory keeps clipboardPath.
            savePath = (!dir.exists() || !dir.canExecute()) && !dir.mkdir()
                    ? fallbackPath
                    : clipboardPath;

            // Entries from an earlier fallback file are read even when savePath is the storage
            // path.
            File log = new File(fallbackPath);
            if (log.exists()) readFile(log);
        }
    }

    /**
     * Layout matches saveHistory: entry count, pinned count, then one line per entry. Empty lines
     * are dropped, so the loaded list can be shorter than the stored count.
     */
    private void readFile(File file) {
        try {
            ClipStore db = new ClipStore(file, true);

            if (db.isOpen()) {
                int n = db.readCount();

                pinnedCount = db.readCount();

                while (n-- > 0) {
                    String s = db.readLine();
                    if (s != null && s.length() > 0) history.add(s);
                }
                if (pinnedCount > history.size()) pinnedCount = history.size();
            }

            db.close();
        } catch (Throwable th) {
            Logger.error(th);
        }
    }

    // 历史上限: 选项 31 开启时为 0(不记录);否则读 prefs
    private int getHistoryLimit() {
        return prefs.getBoolean(31) ? 0 : prefs.getClipHistorySize();
    }

    // 暂停期间缓冲的剪贴板批量入列
    private void flushPending() {
        // Called on resume and before every save, so clips copied while paused reach the file.
        // Each buffered clip goes through addClip, with its dedupe and limit.
        int size = pendingClips.size();

        if (size > 0) {
            for (String clip : pendingClips) addClip(clip);

            dirty = true;
            pendingClips.clear();
        }
    }

    // 50 秒后写盘。每次新增剪贴板会重新挂接，避免频繁写盘
    private void scheduleSave() {
        // Debounce: each call restarts the 50 000 ms timer (5000 * 10), so a burst of copies
        // causes one write, 50 s after the last.
        dirty = true;
        handler.removeCallbacks(saveRunnable);
        handler.postDelayed(saveRunnable, 5000 * 10);
    }

    // 系统剪贴板回调,先按引用去重,再到 handler 线程处理
    private void onClipChanged(ClipData clip) {
        // An empty clip clears lastItem, so the next clip is never treated as a repeat.
        if (clip == null || clip.getItemCount() <= 0) {
            lastItem = null;
            return;
        }

        ClipData.Item item = clip.getItemAt(0);

        // Fields are compared by reference. The same Item delivered twice is skipped, while equal
        // text in a new object passes here and is deduped by addClip.
        if (lastItem != null
                && lastItem.getText() == item.getText()
                && lastItem.getHtmlText() == item.getHtmlText()
                && lastItem.getIntent() == item.getIntent()
                && lastItem.getUri() == item.getUri()
                // 安卓 12+
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || lastItem.getTextLinks() == item.getTextLinks())) {
            return;
        } else {
            lastItem = item;
        }

        // coerceToText also yields text for HTML, intent and URI items.
        final CharSequence text = item.coerceToText(context);

        if (text != null && text.length() > 0) {
            // History is changed only on the handler thread.
            handler.post(() -> postClipText(text));
        } else {
            // Nothing usable was found, so this item is forgotten and a later identical clip is
            // not skipped.
            lastItem = null;
        }
    }

    // ================================================================
    // 剪贴板历史列表,内容即内存中的 history。

    class ClipListView extends SwipeListView {

        ClipListView(Context context, Drawable editIcon, Drawable pinIcon, Drawable unpinIcon, int toolSize, int barColor) {
            super(context, editIcon, pinIcon, unpinIcon, toolSize, barColor);
        }

        private void pasteItem(String text) {
            host.pasteText(text, false);
        }

        @Override
        protected int countItems(Context context) {
            // Shows no rows while history is disabled, even if entries remain in memory.
            return getHistoryLimit() <= 0 ? 0 : history.size();
        }

        @Override
        protected CharSequence getItemText(int row) {
            return history.get(row);
        }

        @Override
        protected boolean isItemChecked(int row) {
            return row < pinnedCount;
        }

        @Override
        protected void onItemClick(int row) {
            // 延迟 200 毫秒后粘贴
            final String text = history.get(row);
            // The paste runs 200 ms later, after the overlay hidden below is gone.
            if (text != null && text.length() > 0) handler.postDelayed(() -> pasteItem(text), 200L);

            OverlayManager.getInstance().hide(20);
        }

        // 置顶项: 取消置顶并移到置顶区之后;普通项: 删除
        @Override
        protected void onRemoveAction(int row) {
            // Unpinning moves the row to the last pinned slot, which then falls outside the shrunk
            // block. E.g. pinned 3, row 0 of [A,B,C,D] gives [B,C,A,D] with pinned 2.
            if (row < pinnedCount) {
                history.add(--pinnedCount, history.remove(row));
            } else {
                history.remove(row);
                // Deleting the last entry closes the overlay.
                if (history.size() <= 0) OverlayManager.getInstance().hide(20);
            }
            dirty = true;
        }

        // 移到顶部并置顶
        @Override
        protected void onRightAction(int row) {
            // Row 0 is pinned in place only while nothing is pinned.
            if (row == 0) {
                // 首项: 已有置顶时不处理
                if (pinnedCount > 0) return;
                pinnedCount = 1;
            } else {
                // Other rows move to index 0, and the count grows only for an unpinned row. E.g.
                // pinned 1, row 2 of [A,B,C] gives [C,A,B] with pinned 2.
                history.add(0, history.remove(row));
                if (row >= pinnedCount) pinnedCount++;
            }

            dirty = true;
            refresh();
        }

        @Override
        protected void onLeftAction(int row) {
            OverlayManager.getInstance().hide(20);

            final String clip = (String) getItemText(row);
            // Capture stays paused while editing. resume comes from the dismiss callback, or
            // directly below if showing fails.
            pause();
            try {
                showEditor(clip, null, new EditorPopup.OnEditorResult() {
                    @Override
                    public void onIntentResult(Intent intent) {
                        host.launchIntent(intent);
                    }

                    @Override
                    public boolean onTextResult(CharSequence text) {
                        if (text != null && text.length() > 0) {
                            String updated = text.toString();
                            // Unchanged text saves nothing.
                            if (updated.equals(clip)) return true;

                            // Editing keeps entries unique. E.g. [A,B,C]: editing row 2 to A gives
                            // [A,B], and editing row 0 to C gives [C,B].
                            int index = history.indexOf(updated);
                            if (index < 0) {
                                // 编辑内容不在列表中: 替换被编辑的条目
                                history.set(row, updated);
                            } else if (index < row) {
                                // 编辑后命中并且在被编辑条目之前: 移除被编辑条目
                                history.remove(row);
                                if (row < pinnedCount) pinnedCount--;
                            } else {
                                // 编辑后命中并且在被编辑条目之后: 移除已有条目再替换当前条目
                                history.remove(index);
                                history.set(row, updated);
                                if (index < pinnedCount) pinnedCount--;
                            }

                            scheduleSave();
                        }
                        return true;
                    }
                }, new EditorPopup.OnEditorDismiss() {
                    @Override
                    public void onDismiss() {
                        resume();
                    }
                });
            } catch (Throwable th) {
                Logger.error(th);
                resume();
            }
        }

    }

    // ================================================================

    void addText(CharSequence text) {
        // Disabled history ignores text entirely, even while paused.
        if (getHistoryLimit() <= 0) return;

        if (text.length() > 131072) {
            // 只截了前 128k，没处理不完整的 surrogate pair。
            text = text.subSequence(0, 131072);
        }

        String clip = text.toString();

        if (pauseDepth > 0) {
            // 暂停期间: 先缓冲,恢复时再入列
            pendingClips.add(clip);
        } else {
            addClip(clip);
            scheduleSave();
        }
    }

    void setEditorProgress(int progress) {
        if (editor != null) editor.setProgress(progress);
    }

    void hideEditor() {
        if (editor != null) {
            editor.dismiss(true);
            editor = null;
        }
    }

    /**
     * Only one editor exists at a time; an open one is dismissed first.
     */
    void showEditor(CharSequence text, CharSequence title, EditorPopup.OnEditorResult onResult, final EditorPopup.OnEditorDismiss onDismiss) {
        if (editor != null) editor.dismiss(false);

        // Uses the same default color as the bar in show().
        editor = new EditorPopup(new EditorHost(context), prefs.getInt(25, -16764873),

                onResult,
                new EditorPopup.OnEditorDismiss() {
                    @Override
                    public void onDismiss() {
                        // editor is cleared before the caller's onDismiss runs, so isEditorShowing
                        // is already false inside it.
                        clearEditor(onDismiss);
                    }
                });

        Context appContext = HookBase.getAppContext(context);
        // The drawable is looked up through the app context because the R ids belong to this
        // package.
        editor.show(text, title, appContext.getResources().getDrawable(R.drawable.ic_edit_done));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) editor.setProgress(host.getTopInset());
    }

    boolean feedEditor(CharSequence text) {
        // False when no editor is open.
        return editor != null && editor.handleInput(text);
    }

    boolean isEditorShowing() {
        return editor != null;
    }

    private void clearEditor(EditorPopup.OnEditorDismiss onDismiss) {
        editor = null;

        if (onDismiss != null) onDismiss.onDismiss();
    }

    // 初始化 context/handler,并加载历史文件
    void init(Context context, Handler handler) {
        // Before this runs, clips from the service hook fail inside its try block and are only
        // logged.
        this.context = context;
        this.handler = handler;

        // 加载历史文件
        try {
            // A bad file is only logged; the listener is still added.
            loadHistory();
        } catch (Throwable t) {
            Logger.error(t);
        }

        // 监听剪贴板(未禁用时才 add)
        addClipListener();
    }

    // 立即写入文件
    boolean saveNow() {
        // Cancels the pending delayed save, so the data is not written twice.
        if (handler != null) handler.removeCallbacks(saveRunnable);
        return saveHistory();
    }

    void show() {
        if (!host.isClipsEnabled()) return;

        if (context == null) init(host.getContext(), host.getHandler());

        OverlayManager overlayManager = OverlayManager.getInstance();

        // Calling show while the list is visible hides it.
        if (overlayManager.isShowing(20)) {
            overlayManager.hide(20);
            return;
        }

        ScreenMetrics sm = ScreenMetrics.from(context);
        // Rows and the confirm button are 85% of an item height tall, and icons are 75% of that.
        // E.g. item height 168 gives 142 and 106.
        final int toolSize = (int) (sm.itemHeight * 0.85f);

        final int iconSize = (int) (toolSize * 0.75f);

        // Forces full alpha on the stored color.
        final int barColor = 0xff000000 | prefs.getInt(25, -16764873);

        // The toolbar is 24 brighter on dark bars and 24 darker on light ones. Light bars tint the
        // icons black.
        final int color = UiUtils.adjustColorBrightness(barColor, UiUtils.isDarkColor(barColor) ? 24 : -24);
        final ColorFilter colorFilter = UiUtils.isDarkColor(barColor) ? null : UiUtils.getBlackColorFilter();

        Context appContext = HookBase.getAppContext(context);
        Resources resources = appContext.getResources();
        Drawable addIcon = resources.getDrawable(R.drawable.ic_clips_add);
        addIcon.setColorFilter(colorFilter);
        Drawable clearIcon = resources.getDrawable(R.drawable.ic_clips_clear_all);
        clearIcon.setColorFilter(colorFilter);

        final FrameLayout parent = new OverlayManager.OverlayFrame(context) {
            @Override
            public void onDismissed() {
                // Ends the pause taken at the end of show().
                resume();
            }
        };

        parent.setBackgroundColor(barColor);

        // create clips tool bar.
        FrameLayout toolView = new FrameLayout(context);
        toolView.setOnClickListener(ClipboardHook::ignoreClick);
        toolView.setBackgroundColor(color);

        ImageView addView = new FocusableImageView(context);
        addView.setImageDrawable(addIcon);
        addView.setOnClickListener(this::onAddClicked);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.START);
        lp.leftMargin = lp.rightMargin = sm.margin;
        toolView.addView(addView, lp);

        ImageView clearView = new FocusableImageView(context);
        clearView.setImageDrawable(clearIcon);

        lp = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.END);
        lp.leftMargin = lp.rightMargin = sm.margin;
        toolView.addView(clearView, lp);

        parent.addView(toolView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        TouchGuard touchGuard = new TouchGuard(context, 20);
        ClipListView list = new SafeClipListView(
                this, context
                , resources.getDrawable(R.drawable.ic_clips_edit)
                , resources.getDrawable(R.drawable.ic_clips_sticky)
                , resources.getDrawable(R.drawable.ic_clips_sticky_small)
                , toolSize, barColor
                , touchGuard
        );
        touchGuard.attach(list);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // The list starts below the toolbar, whose icons are iconSize high.
        lp.topMargin = iconSize;
        lp.bottomMargin = sm.padding;
        parent.addView(list, lp);

        clearView.setOnClickListener(new ItemClickListener(this, color, parent, clearIcon, barColor, list, toolSize));

        int count = list.countItems(context);
        final int maxCount = 5;

        // Height is toolbar, up to 5 rows, then padding. E.g. 3 entries, toolSize 142, iconSize
        // 106, padding 32 gives 106 + 426 + 32 = 564.
        if (count > maxCount) count = maxCount;

        int height = lp.topMargin + toolSize * count + sm.padding;

        overlayManager.show(parent, 20
                , new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        // Clips copied while the list is open are buffered until it is dismissed.
        pause();

        AnimationSet as = new AnimationSet(true);
        as.addAnimation(new TranslateAnimation(0, 0, height / 2f, 0));
        as.addAnimation(new AlphaAnimation(0, 1));

        // Duration grows with rows. E.g. 5 rows gives 6 * 66 * 0.85 * 0.75 ≈ 252 ms.
        long duration = (long) ((count + 1) * 66 * 0.85f * 0.75f);
        UiUtils.startWindowAnimation(parent, as, duration);
    }

    // 按 prefs 重新应用历史上限: 减小即裁掉超出上限的条目
    void trimHistory() {
        // Set unconditionally, so the next save rewrites or deletes the file under the new limit.
        dirty = true;

        int limit = getHistoryLimit();
        // Clearing waits 10 s (5000 * 2). Raising the limit within that time cancels it through
        // removeCallbacks below.
        if (limit <= 0) {
            // 上限为 0: 10 秒后清空历史并停止监听
            handler.postDelayed(clearRunnable, 5000 * 2);
        } else {
            handler.removeCallbacks(clearRunnable);

            int size = history.size();

            if (limit < size) {
                // Keeps the first limit entries, pinned ones first, and clamps pinnedCount. E.g.
                // limit 3 with 5 entries, 4 of them pinned, leaves 3 entries, all pinned.
                history.subList(limit, size).clear();
                if (pinnedCount > limit) pinnedCount = limit;

                scheduleSave();
            }

            // 监听剪贴板(如果还没监听的话)
            addClipListener();
        }
    }

    // 清空历史、摘掉监听并立即写盘
    private final Runnable clearRunnable = () -> clearAll();

    // ================================================================

    // 把当前 history + pinnedCount 写入文件;没有可保存的内容时删除文件
    private boolean saveHistory() {
        // Buffered clips are merged before the write, even while paused.
        flushPending();
        if (!dirty) return false;

        // Cleared before writing, so a failed write is not retried until the next change.
        dirty = false;

        int limit = getHistoryLimit();

        if (limit > 0 && history.size() > 0) {
            try {
                ClipStore db = new ClipStore(savePath, true);
                db.beginWrite();
                // Header order must match readFile: entry count, then pinned count.
                db.writeInt(history.size()).writeInt(pinnedCount);

                for (String clip : history) db.writeLine(clip);

                db.commit();
                return true;
            } catch (Throwable th) {
                Logger.error(th);
                return false;
            }
        }

        // 历史为空或上限 ≤0: 终态为空,删除历史文件
        (new File(savePath)).delete();
        return false;
    }

    // 未 hook 且未禁用时挂接系统剪贴板监听(已挂接则跳过)
    private void addClipListener() {
        // Only one capture path is active: no listener is added once the method hook is in place,
        // or while history is disabled.
        if (hooked || clipListener != null || getHistoryLimit() <= 0) return;

        clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                readSystemClip();
            }
        };

        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.addPrimaryClipChangedListener(clipListener);
    }

    // 摘掉系统剪贴板监听
    private void removeClipListener() {
        if (clipListener == null) return;

        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.removePrimaryClipChangedListener(clipListener);

        clipListener = null;
    }


    // 供 ItemClickListener 调用的访问器
    public static void showConfirmOverlayFor(ClipboardHook self, int bgColor, FrameLayout parent, Drawable icon, int fgColor, ClipListView list, int toolSize, View v) {
        // Positional pass-through: the first color fills the confirm layer, and the second is
        // shifted for the button.
        self.showConfirmOverlay(bgColor, parent, icon, fgColor, list, toolSize, v);
    }

}
