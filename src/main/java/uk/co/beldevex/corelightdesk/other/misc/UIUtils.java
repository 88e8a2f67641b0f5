/*
 * Turns interaction with single views or whole view trees on or off. Leaf views are also made
 * translucent while disabled.
 */
package uk.co.beldevex.corelightdesk.other.misc;

import android.view.View;
import android.view.ViewGroup;

public class UIUtils {

    /**
     * Alpha given to a disabled leaf view. An enabled leaf is set back to fully opaque 1f.
     */
    private static final float DISABLED_ALPHA = 0.4f;

    /**
     * A disabled view is also dimmed, so its state shows.
     */
    public static void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }

    /**
     * Sets the group's state itself and each child's, since a disabled group does not disable its
     * children.
     */
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        viewGroup.setEnabled(enabled);
        // Nested groups are handled by recursion, so every leaf at any depth gets both state and
        // alpha. Groups themselves only get setEnabled; their alpha is never changed.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) child, enabled);
            } else {
                enableDisableView(child, enabled);
            }
        }
    }
}
