/*
 * Vertical container that holds at most one view per section, always in the enum order DIGITAL,
 * COMMERCE, SOFTWARE, whatever the order of insertion. It hides itself while empty and gives each
 * child after the first a 9dp top margin. Insert positions are counted from the map, so the
 * children must be exactly the section views. addMore instead puts a button inside a section view.
 */
package xyz.dalnozo.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.EnumMap;

/** Owns Home section insertion and spacing. */
final class HomeSectionLayout extends LinearLayout {
    enum Section { DIGITAL, COMMERCE, SOFTWARE }

    private final EnumMap<Section, View> sections = new EnumMap<>(Section.class);

    HomeSectionLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    void addSection(Section section, View view) {
        int position = 0;
        // EnumMap iterates in ordinal order, so position counts the sections present that come
        // earlier. With DIGITAL and SOFTWARE shown, COMMERCE goes to index 1. A section being
        // replaced is not counted, so its new view takes the old index.
        for (Section visible : sections.keySet()) {
            if (visible.ordinal() >= section.ordinal()) break;
            position++;
        }
        View replaced = sections.put(section, view);
        if (replaced != null) removeView(replaced);
        addView(view, position, new LayoutParams(-1, -2));
        updateSectionSpacing();
    }

    void removeSection(Section section) {
        View view = sections.remove(section);
        if (view == null) return;
        removeView(view);
        updateSectionSpacing();
    }

    private void updateSectionSpacing() {
        setVisibility(sections.isEmpty() ? GONE : VISIBLE);
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int top = index == 0 ? 0 : dp(9);
            // Only changed margins are written back, which avoids needless layout requests.
            if (params.topMargin != top) {
                params.topMargin = top;
                child.setLayoutParams(params);
            }
        }
    }

    /** Adds a small "see more" button that opens the catalog. */
    void addMore(LinearLayout section, Runnable openCatalog) {
        Button button = new Button(getContext());
        button.setText("আরও দেখুন ›");
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(0xff047857);
        // Both minimum-size setters are zeroed so the button shrinks to its text plus padding.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(8), dp(3), dp(8), dp(3));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffffffff);
        background.setCornerRadius(dp(6));
        background.setStroke(dp(1), 0xffbfd8cf);
        button.setBackground(background);
        button.setContentDescription("আরও দেখুন, ই-কমার্স খুলুন");
        button.setOnClickListener(view -> openCatalog.run());
        LayoutParams params = new LayoutParams(-2, -2);
        params.gravity = Gravity.END;
        params.topMargin = dp(3);
        section.addView(button, params);
    }

    private int dp(float value) {
        // For example, density 2.75 makes dp(9) equal 25px.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}
