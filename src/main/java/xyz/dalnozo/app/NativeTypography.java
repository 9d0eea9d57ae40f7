/*
 * Loads the two bundled font files once and applies them across view trees, picking the bold face
 * wherever a TextView's current face is bold.
 */
package xyz.dalnozo.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class NativeTypography {
    private static Typeface regular, bold;
    public static synchronized Typeface font(Context context, boolean strong) {
        if (regular == null) {
            regular = Typeface.createFromAsset(context.getAssets(), "fonts/SolaimanLipi-Normal.ttf");
            bold = Typeface.createFromAsset(context.getAssets(), "fonts/SolaimanLipi-Bold.ttf");
        }
        return strong ? bold : regular;
    }
    public static void apply(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A face already set to the cached bold one counts as bold even if isBold() does not
            // report it, so repeated passes keep bold text bold.
            Typeface current = text.getTypeface(); boolean strong = current != null && (current == bold || current.isBold());
            Typeface selected = font(view.getContext(), strong);
            if (current != selected) text.setTypeface(selected);
        }
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i)); }
    }
}
