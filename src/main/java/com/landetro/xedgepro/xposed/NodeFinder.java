package com.landetro.xedgepro.xposed;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.TextView;

/**
 * Finds the innermost view or accessibility node under a point and its text. A match without
 * text but with a view asks for a lookup through that view's accessibility nodes.
 */
class NodeFinder {
    static class NodeMatch {
        final CharSequence text;
        /** Set when the text must still be read from the view's accessibility nodes. */
        final View view;
        final String className;
        private final String resourceName;

        NodeMatch(CharSequence text, View view, String className, String resourceName) {
            this.text = text;
            this.view = view;
            this.className = className;
            this.resourceName = resourceName;
        }

        String getResourceName() {
            return resourceName;
        }
    }

    /** x and y are relative to root. */
    static NodeMatch findNodeAt(View root, int x, int y) {
        View hit = findViewAt(root, x, y);
        if (hit == null) return null;
        CharSequence text = hit instanceof TextView ? ((TextView) hit).getText() : null;
        if (text == null || text.length() == 0) text = hit.getContentDescription();
        if (text != null && text.length() == 0) text = null;
        String name = null;
        if (hit.getId() != View.NO_ID) {
            try {
                name = hit.getResources().getResourceName(hit.getId());
            } catch (Throwable ignored) {
            }
        }
        return new NodeMatch(text, text == null ? hit : null, hit.getClass().getName(), name);
    }

    private static View findViewAt(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE || x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight())
            return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // the last child is drawn on top
            for (int i = group.getChildCount() - 1; i >= 0; --i) {
                View child = group.getChildAt(i);
                View hit = findViewAt(child, x + view.getScrollX() - child.getLeft(), y + view.getScrollY() - child.getTop());
                if (hit != null) return hit;
            }
        }
        return view;
    }

    /** x and y are on screen. */
    static NodeMatch findNodeAt(AccessibilityNodeInfo root, int x, int y) {
        Rect bounds = new Rect();
        root.getBoundsInScreen(bounds);
        if (!bounds.contains(x, y)) return null;
        for (int i = root.getChildCount() - 1; i >= 0; --i) {
            AccessibilityNodeInfo child = root.getChild(i);
            if (child == null || !child.isVisibleToUser()) continue;
            NodeMatch match = findNodeAt(child, x, y);
            if (match != null) return match;
        }
        return match(root);
    }

    private static NodeMatch match(AccessibilityNodeInfo node) {
        CharSequence text = node.getText();
        if (text == null || text.length() == 0) text = node.getContentDescription();
        return new NodeMatch(text, null, String.valueOf(node.getClassName()), node.getViewIdResourceName());
    }

    /**
     * Reads the text of the virtual node under the screen point from the matched view's node
     * provider. The match is returned again while the provider has no nodes yet.
     */
    static NodeMatch findAccessibilityNode(NodeMatch match, int x, int y) {
        AccessibilityNodeProvider provider = match.view.getAccessibilityNodeProvider();
        if (provider == null) return match(match.view.createAccessibilityNodeInfo());
        AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(AccessibilityNodeProvider.HOST_VIEW_ID);
        if (node == null || node.getChildCount() == 0) return match;
        Rect bounds = new Rect();
        descend:
        while (true) {
            for (int i = node.getChildCount() - 1; i >= 0; --i) {
                AccessibilityNodeInfo child = provider.createAccessibilityNodeInfo(
                        AccessibilityNodeInfo.getVirtualDescendantId(node.getChildId(i)));
                if (child == null) continue;
                child.getBoundsInScreen(bounds);
                if (bounds.contains(x, y)) {
                    node = child;
                    continue descend;
                }
            }
            return match(node);
        }
    }

    static String toText(CharSequence text) {
        return text == null ? "" : text.toString();
    }
}
