/*
 * Shows a sequence of page views one at a time, with back and next buttons. The constructor moves
 * each page into this layout below a step header and a summary box. show() makes only the current
 * page visible, updates the header, and on the last page fills the summary from the Supplier. Next
 * advances only after the IntPredicate accepts the current index. Both directions are blocked
 * while any visible ProgressBar is shown in the activity's window. mount() places the wizard where
 * the first page used to be.
 */
package xyz.dalnozo.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.IntPredicate;
import java.util.function.Supplier;

public final class NativeWizard extends LinearLayout {
    /**
     * current is the visible page index, from 0 to pages.length - 1. names needs at least as many
     * entries as pages, because show() reads names[current].
     */
    private final View[] pages; private final String[] names; private final IntPredicate validate; private final Supplier<String> summary; private final TextView progress, review; private final Button previous, next; private final LinearLayout navigation; private int current;
    public NativeWizard(Context context, View[] pages, String[] names, IntPredicate validate, Supplier<String> summary) {
        super(context); setOrientation(VERTICAL); this.pages = pages; this.names = names; this.validate = validate; this.summary = summary; progress = new TextView(context); progress.setTextSize(13); progress.setTextColor(0xFF064E3B); progress.setPadding(4, 6, 4, 8); progress.setTypeface(NativeTypography.font(context, true)); progress.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE); addView(progress);
        if (names.length > 0 && names[0].equals("পদ্ধতি ও পরিমাণ")) progress.setVisibility(GONE);
        // Pages are detached from any previous parent before being added, since a view can have
        // only one parent.
        review = new TextView(context); review.setTextSize(15); review.setTextColor(0xFF123E30); review.setPadding(18,18,18,18); GradientDrawable summaryBg = new GradientDrawable(); summaryBg.setColor(0xFFE8F4EE); summaryBg.setCornerRadius(14); review.setBackground(summaryBg); addView(review); for (View page : pages) { if (page.getParent() != null) ((ViewGroup) page.getParent()).removeView(page); addView(page, new LayoutParams(-1,-2)); }
        navigation = new LinearLayout(context);
        previous = action(context, "আগের ধাপ"); next = action(context, "পরের ধাপ  ›"); navigation.addView(previous, new LayoutParams(0, dp(48),1)); LayoutParams l=new LayoutParams(0,dp(48),1); l.leftMargin=dp(10); navigation.addView(next,l); addView(navigation);
        // Next tests validate on the current index before moving. On the last page that button is
        // hidden, so finishing is left to the caller.
        previous.setOnClickListener(v -> { if(!requesting() && current>0) { current--; show(); }}); next.setOnClickListener(v -> { if(!requesting() && validate.test(current) && current<pages.length-1) { current++; show(); }}); show();
    }
    private Button action(Context c, String text) { Button b=new Button(c); b.setText(text); b.setAllCaps(false); b.setTypeface(NativeTypography.font(c,true)); b.setTextSize(15); b.setTextColor(0xFFFFFFFF); GradientDrawable g=new GradientDrawable(); g.setColor(0xFF008719); g.setCornerRadius(dp(24)); b.setBackground(g); return b; }
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} private void show(){
        for(int i=0;i<pages.length;i++) pages[i].setVisibility(i==current?VISIBLE:GONE);
        progress.setText("ধাপ " + (current+1) + " / " + pages.length + "  •  " + names[current]);
        // Fonts are reapplied to the whole wizard after each change, and the header text is
        // announced for accessibility.
        previous.setVisibility(current==0?GONE:VISIBLE); next.setVisibility(current==pages.length-1?GONE:VISIBLE); review.setVisibility(current==pages.length-1?VISIBLE:GONE); if(current==pages.length-1) review.setText(summary.get()); NativeTypography.apply(this); progress.announceForAccessibility(progress.getText());
    }
    private boolean requesting(){ if(!(getContext() instanceof Activity)) return false; return active(((Activity)getContext()).getWindow().getDecorView()); }
    /**
     * Depth-first search of the whole window for a ProgressBar that is actually shown; finding one
     * counts as a request in progress.
     */
    private boolean active(View view){ if(view instanceof ProgressBar && view.getVisibility()==VISIBLE && view.isShown()) return true; if(view instanceof ViewGroup){ ViewGroup g=(ViewGroup)view; for(int i=0;i<g.getChildCount();i++) if(active(g.getChildAt(i))) return true; } return false; }
    /**
     * Works like the back button but reports whether a step was taken. It returns false on the
     * first page or during a request, so a caller's back handling can fall through.
     */
    public boolean previousStep(){ if(requesting()||current<1) return false; current--; show(); return true; }
    /**
     * The first page's index is read before the constructor detaches the pages. It is -1 when that
     * page is not in body, and clamping to 0 puts the wizard on top. pages must not be empty.
     */
    public static NativeWizard mount(Context context, android.widget.LinearLayout body,View[] pages,String[] names,IntPredicate validate,Supplier<String> summary){int start=body.indexOfChild(pages[0]); NativeWizard w=new NativeWizard(context,pages,names,validate,summary); body.addView(w,Math.max(0,start),new android.widget.LinearLayout.LayoutParams(-1,-2)); if(context instanceof MainActivity) ((MainActivity)context).attachWizardControls(w); return w;}
    public View navigationView(){return navigation;}
}
