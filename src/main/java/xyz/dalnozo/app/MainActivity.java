/*
 * Single activity that builds every screen in code. open() takes a page name and an id, clears the
 * body and calls that page's builder. Most builders fetch data through request(), which counts
 * reads and writes and drives the progress bar. The shared generation counter is captured by each
 * async callback, and any result that arrives after the screen changed is dropped. Startup runs
 * the brand splash, then bootstrap(), then applyBootstrap() to choose the first page, while
 * lifecycle hooks run idle logout, periodic menu syncing, form drafts, file picking and
 * push-notice routing.
 */
package xyz.dalnozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
	/**
	 * Request codes compared in onActivityResult. Their values only have to differ from
	 * PICK_ATTACHMENT, CAPTURE_ATTACHMENT and each other so each result reaches the right branch.
	 */
	private static final int PICK_AVATAR = 304;
	private static final int SAVE = 302;
	private NativeApi api;
	private NativeWizard wizard;
	private final NativeImages images = new NativeImages();
	/**
	 * Preview containers keyed by attachment slot key. uploadSlot registers one per slot,
	 * storeAttachment draws the chosen file into the matching one, and open() and clearAttachments
	 * empty the map so a late result cannot draw into a removed view.
	 */
	private final LinkedHashMap<String, LinearLayout> filePreviews = new LinkedHashMap<>();
	private LinearLayout root, header, body, bottom;
	private TextView title;
	private TextView cartBadge;
	private ImageView headerAvatar;
	private ImageButton headerBack;
	private ScrollView scroll;
	private ProgressBar progress;
	private LinearLayout productActions;
	private LinearLayout showcaseHeader;
	private ImageButton showcaseBack;
	private TextView showcaseTitle;
	private LinearLayout stickySearch;
	private View supportBubble;
	private FrameLayout splashOverlay;
	private long splashShownAt;
	private FrameLayout searchAnchor;
	private View searchBox;
	private float refreshDownY;
	/**
	 * Signed-in user as last returned by the server. The check used throughout for "logged in" is
	 * user.has("id"), so replacing this with an empty object is what signs the UI out.
	 */
	private JSONObject user = new JSONObject();
	/**
	 * Current route. page selects the builder in open(), query survives between list pages and is
	 * stored in each Route, and orderFilter is the active order tab key that open() resets to
	 * "all" when an order list is entered from another page.
	 */
	private String page = "home", query = "", orderFilter = "all";
	/**
	 * Id passed to open(). On detail pages it is the record id; on the services and shop lists it
	 * doubles as the category filter, with 0 meaning no category.
	 */
	private int itemId = 0;
	/**
	 * Set by saveAttachment before the save-location picker starts and read when the SAVE result
	 * arrives. An attachment id of 0 is what saveResult passes for the order's result file.
	 */
	private int downloadOrder = 0, downloadAttachment = 0;
	/**
	 * Bumped by every screen change (open, bootstrap, maintenance mode). Async callbacks capture
	 * it at launch and ignore their result when it no longer matches, which is how stale responses
	 * are kept off a new screen.
	 */
	private volatile int generation = 0;
	/**
	 * In-flight counts from request(): a JSON body counts as a write, none as a read. The progress
	 * bar stays visible while their sum is above zero, open() and goBack() refuse to leave while
	 * writes are pending, and both are reset to zero whenever the screen changes.
	 */
	private int pendingReads = 0, pendingWrites = 0;
	/**
	 * elapsedRealtime of the last native_activity ping, so onUserInteraction sends at most one
	 * every 15 seconds.
	 */
	private long lastActivitySent = 0;
	/**
	 * Set once expireIdle starts a logout so further idle checks and touches do not trigger it
	 * again; bootstrap clears it for the next session.
	 */
	private boolean idleLeaving = false;
	private final Handler idleHandler = new Handler(Looper.getMainLooper());
	private final Runnable idleCheck = () -> checkIdle();
	/**
	 * Feature switches with the values used before the server answers; applyBootstrap and home()
	 * overwrite them from the features object.
	 */
	private boolean catalog = true, chatEnabled = false, digitalEnabled = true, rechargeEnabled = true, notificationsEnabled = true;
/**
 * Category id to display name, filled whenever a category tile is built. services() reads it to
 * title a category page and falls back to a fixed heading when the id was never seen.
 */
private final HashMap<Integer, String> categoryNames = new HashMap<>();
	/**
	 * One selected upload per slot key, in insertion order. Storing a new file under an existing
	 * key deletes the replaced temp file, and clearAttachments deletes them all.
	 */
	private final LinkedHashMap<String, NativeApi.Upload> attachmentFiles = new LinkedHashMap<>();
	/**
	 * Slot key and screen generation recorded just before a picker or camera starts.
	 * onActivityResult files the result under this key and drops it when attachmentScreen no
	 * longer matches the current generation.
	 */
	private String activeAttachment = "document";
	private int attachmentScreen = 0;
	private SecureDraftStore secureDrafts;
	/**
	 * Most recently selected upload and the label that reports it. The order screen's upload
	 * button sends this one; open() resets both.
	 */
	private NativeApi.Upload upload;
	private TextView uploadLabel;
	private final int GREEN = 0xff064e3b, INK = 0xff123e30, MUTED = 0xff577067, BG = 0xffedf6f0, ACCENT = 0xff047857;
	/**
	 * Back stack of earlier routes. open() pushes the route being left only when keepBack is true,
	 * goBack pops it, and tapping a bottom tab or signing in clears it.
	 */
	private final ArrayDeque<Route> back = new ArrayDeque<>();
	/**
	 * Immutable snapshot of a route. query is kept so going back restores the search text the list
	 * was built with.
	 */
	private static final class Route { final String page; final int id; final String query; Route(String p,int i,String q){page=p;id=i;query=q;} }
	private final Handler startupHandler = new Handler(Looper.getMainLooper());
	private final Handler backgroundHandler = new Handler(Looper.getMainLooper());
	/**
	 * Background update check. While a request shows the progress bar it re-posts itself every 500
	 * ms instead of competing with it, and it does nothing before bootstrap or after the activity
	 * ends.
	 */
	private final Runnable backgroundUpdateCheck = new Runnable() {
		@Override public void run() {
			if (isFinishing() || isDestroyed() || !bootstrapped || api == null) return;
			if (progress != null && progress.getVisibility() == View.VISIBLE) {
				backgroundHandler.postDelayed(this, 500); return;
			}
			NativeUpdates.check(MainActivity.this, api, false);
		}
	};
	/**
	 * elapsedRealtime of the last successful cart badge update; 0 forces the next chrome refresh
	 * to fetch the cart. request() resets it after a cart_update or checkout write.
	 */
	private long lastCartRefresh = 0;
	/**
	 * Refreshes the showcase header: the avatar image and the cart badge. It waits in 500 ms steps
	 * while any request is pending, and the cart is read at most once per 30 seconds.
	 */
	private final Runnable chromeRefresh = new Runnable() { @Override public void run() {
		if (isFinishing() || isDestroyed() || !user.has("id") || api == null) return;
		if (pendingReads + pendingWrites > 0) {
			backgroundHandler.postDelayed(this, 500); return;
		}
		// Captured so the cart read is cancelled or ignored once the user moves to another screen.
		final int screen = generation;
		if (headerAvatar != null && headerAvatar.isShown() && user.optBoolean("has_photo"))
			api.loadAvatar(headerAvatar, user.optLong("id"));
		// Skips the cart fetch when the catalog is off or the last refresh was under 30 000 ms
		// ago; for example a refresh 12 s after the previous one leaves the badge as it was.
		if (!catalog || (lastCartRefresh != 0 && SystemClock.elapsedRealtime() - lastCartRefresh < 30000)) return;
		api.callRead("cart", () -> screen == generation, (cart, error, unused) -> {
			if (screen != generation || error != null) return;
			lastCartRefresh = SystemClock.elapsedRealtime();
			JSONArray items = cart.optJSONArray("items"); int count = 0;
			// The badge shows the sum of quantities, not the number of lines: quantities 60 and 50
			// give 110, shown as "99+".
			if (items != null) for (int i=0;i<items.length();i++) count += items.optJSONObject(i).optInt("quantity");
			cartBadge.setText(count > 99 ? "99+" : Integer.toString(count));
			cartBadge.setVisibility(View.VISIBLE);
		});
	}};
	private final Handler splashHandler = new Handler(Looper.getMainLooper());
	/**
	 * Splash and startup state. initialSplash stays true until the overlay is removed,
	 * splashFrameReady marks the first drawn frame, and splashExitRequested remembers a finish
	 * request that arrived too early. registrationChallenge and registrationHint carry the email
	 * verification step between register, bootstrap and verify_email, pushId and pushBinding hold
	 * a push notice waiting for a signed-in user, and pausedAt drives the refresh-on-resume rule.
	 */
	private boolean initialSplash = true, splashFrameReady = false, splashExitRequested = false, bootstrapped = false, serverPushReady = false; private String registrationChallenge = "", registrationHint = ""; private String pushId, pushBinding; private long pausedAt = 0; private boolean bankingEnabled = true; private boolean homeSoftwareEnabled, dataFinanceEnabled, mobileFinanceEnabled;
	/**
	 * Generation of the screen that has a home software or commerce read in flight, or -1. A
	 * second request for the same screen is skipped while the first is outstanding.
	 */
	private int softwareReadScreen = -1, commerceReadScreen = -1;
	/**
	 * Home containers and the JSON text last drawn into them. syncVisibleMenu reuses them to
	 * refresh the home page in place, and a redraw happens only when the fetched text differs.
	 */
	private HomeSectionLayout visibleHomeSections;
	private LinearLayout homeCommerceProducts;
	private String homeCommerceSnapshot = "", homeSoftwareSnapshot = "";
	/**
	 * Scroll offset to restore after syncVisibleMenu rebuilds the services list; -1 means none.
	 * services() consumes and clears it.
	 */
	private int menuRestoreY = -1;
	/**
	 * JSON text of the category menu and of the services list plus banners as last drawn, compared
	 * by syncVisibleMenu to decide whether a redraw is needed.
	 */
	private String menuSnapshot = "", serviceSnapshot = "";
	/**
	 * Container holding the current category grid, set by categoryGrid and cleared on every screen
	 * change so a sync that finishes later cannot draw into a detached view.
	 */
	private LinearLayout menuHost;
	private boolean menuSyncBusy, menuSyncActive;
	/**
	 * Built with suppliers instead of values so it always sees the current api and generation. The
	 * second supplier allows its work only on the signed-in home page with no request pending, and
	 * results come back through applyHomeAppControls.
	 */
	private final HomeAppControls homeAppControls = new HomeAppControls(() -> api,
		() -> api != null && bootstrapped && user.has("id") && page.equals("home") && pendingReads + pendingWrites == 0,
		() -> generation, this::applyHomeAppControls);
	private final Handler menuSyncHandler = new Handler(Looper.getMainLooper());
	/**
	 * Polls the visible menu every 15 seconds while menuSyncActive is true. onResume starts it and
	 * onPause stops it.
	 */
	private final Runnable menuSync = new Runnable() { @Override public void run() {
		if (!menuSyncActive) return; syncVisibleMenu();
		menuSyncHandler.postDelayed(this, 15000);
	}};
	/**
	 * The form currently tied to a draft: its store key, its text fields in a fixed order and its
	 * spinners. attachDraft sets them, and open() and clearDraft drop them.
	 */
	private String activeDraftKey; private EditText[] draftFields; private Spinner[] draftSelectors;
	/**
	 * Removes the splash only if it is still the initial one and its first frame was drawn;
	 * finishInitialSplash posts it with the remaining minimum display time.
	 */
	private final Runnable endInitialSplash = () -> {
		if (!isFinishing() && !isDestroyed() && initialSplash && splashFrameReady) {
			hideBrandSplash(); initialSplash = false;
		}
	};
	/**
	 * Remove-then-post debounces repeated calls: several nav() calls within 600 ms cause a single
	 * chrome refresh.
	 */
	private void scheduleChromeRefresh() { backgroundHandler.removeCallbacks(chromeRefresh); backgroundHandler.postDelayed(chromeRefresh, 600); }
	/**
	 * Debounced the same way, 750 ms after the last call.
	 */
	private void scheduleUpdateCheck() { backgroundHandler.removeCallbacks(backgroundUpdateCheck); backgroundHandler.postDelayed(backgroundUpdateCheck, 750); }
	/**
	 * Callback for homeAppControls. When the app is enabled (the default when the flag is absent)
	 * home is rebuilt; otherwise the generation bump drops pending callbacks, the body and bottom
	 * bar are cleared and a maintenance heading with the server's message is shown.
	 */
	private void applyHomeAppControls(JSONObject data) {
		if (data.optBoolean("enabled", true)) {
			open("home", 0, false);
			return;
		}
		generation++; menuHost = null; body.removeAllViews(); bottom.setVisibility(View.GONE);
		heading("\u0985\u09cd\u09af\u09be\u09aa \u09b8\u09be\u09ae\u09df\u09bf\u0995\u09ad\u09be\u09ac\u09c7 \u09ac\u09a8\u09cd\u09a7", data.optString("maintenance_message"));
	}
	/**
	 * Periodic in-place refresh of the visible menu. It does nothing without a session, while a
	 * sync is already running or while a request shows the progress bar. Home also refreshes its
	 * software and product sections; home and categories re-read service_categories, services
	 * re-reads page 1 of its list, and the screen is redrawn only when the fetched JSON text
	 * differs from what was drawn.
	 */
	private void syncVisibleMenu() {
		if (api == null || !user.has("id") || menuSyncBusy || progress == null || progress.getVisibility() == View.VISIBLE) return;
		if (page.equals("home")) {
			if (homeSoftwareEnabled && visibleHomeSections != null) homeSoftware(visibleHomeSections);
			if (catalog && homeCommerceProducts != null) syncHomeCommerceProducts(homeCommerceProducts);
		}
		// Only these three pages have a menu that can be refreshed this way; any other page
		// returns here.
		final boolean categoriesPage = page.equals("home") || page.equals("categories"), services = page.equals("services");
		if (!categoriesPage && !services) return;
		final int screen = generation; final LinearLayout host = menuHost;
		// Uses the same parameters services() used to build the page: query "nid" on category 5
		// gives "services&page=1&q=nid&category_id=5".
		final String action = categoriesPage ? "service_categories" : "services&page=1&q="+Uri.encode(query)+(itemId>0?"&category_id="+itemId:"");
		menuSyncBusy = true;
		api.call(action, null, null, (data,error,done) -> {
			// The busy flag is cleared before the staleness checks so an error or a dropped result
			// never blocks later syncs.
			menuSyncBusy = false; if (!menuSyncActive || screen != generation || error != null) return;
			// Home is filtered with the same HomeDigitalSelection call home() uses, so its
			// snapshot is comparable with the one categoryGrid stored.
			JSONArray items = page.equals("home") ? HomeDigitalSelection.items(data,true) : data.optJSONArray("items");
			String snapshot = items == null ? "[]" : items.toString();
			// Services snapshots append the banners after a "|" separator, matching the format
			// services() stores, so a banner change also counts as a change.
			if (services) snapshot += "|" + (data.optJSONArray("banners") != null ? data.optJSONArray("banners").toString() : "[]");
			// host == menuHost confirms the grid being replaced is still the one on screen.
			if (categoriesPage && host != null && host == menuHost && !snapshot.equals(menuSnapshot)) {
				int y = scroll.getScrollY(); host.removeAllViews();
				categoryGrid(host, items, 100, page.equals("home"));
				// The old offset is reapplied after layout; scrolling before the new grid is
				// measured would be clamped to the shorter content.
				scroll.post(() -> scroll.scrollTo(0,y));
			} else if (services && !snapshot.equals(serviceSnapshot)) {
				View focus = getCurrentFocus();
				// A full refresh would rebuild the page and discard text being typed, so it waits
				// for a later sync while a text field has focus.
				if (focus instanceof EditText && focus.hasFocus()) return;
				menuRestoreY = scroll.getScrollY();
				// The offset saved above is restored by services() once the rebuilt list is drawn.
				refreshCurrentPage();
			}
		});
	}
	/**
	 * Drafts are scoped per user: user 42 and form "checkout" give "draft_v1_42_checkout". A
	 * signed-out user maps to id 0.
	 */
	private String draftKey(String name) { return "draft_v1_" + user.optInt("id", 0) + "_" + name; }
	/**
	 * Created on first use so no draft store is opened until a form needs it.
	 */
	private SecureDraftStore drafts() { if (secureDrafts==null) secureDrafts=new SecureDraftStore(this); return secureDrafts; }
	/**
	 * Stores the attached form: text values in field order, spinner positions in spinner order,
	 * and a saved_at timestamp that attachDraft checks for expiry. Returns false when no form is
	 * attached or encoding fails, otherwise the store's own result.
	 */
	private boolean saveDraft() {
		if (activeDraftKey==null || draftFields==null) return false;
		JSONObject saved = new JSONObject();
		try {
			JSONArray values=new JSONArray(); for(EditText field:draftFields) values.put(field.getText().toString());
			saved.put("fields",values); JSONArray choices=new JSONArray(); if(draftSelectors!=null) for(Spinner selector:draftSelectors) choices.put(selector.getSelectedItemPosition());
			saved.put("selections",choices); saved.put("saved_at",System.currentTimeMillis());
			return drafts().put(activeDraftKey,saved.toString());
		} catch(JSONException e){ return false; }
	}
	/**
	 * Called after a successful submission so the sent values are not offered again.
	 */
	private void clearDraft(){ if(activeDraftKey!=null) drafts().remove(activeDraftKey); activeDraftKey=null; draftFields=null; draftSelectors=null; }
	/**
	 * Used on logout and on a 401: all stored drafts for any user are cleared and selected
	 * attachment temp files are deleted, so nothing of the previous account is kept.
	 */
	private void clearLocalCustomerData(){activeDraftKey=null;draftFields=null;draftSelectors=null;(secureDrafts!=null?secureDrafts:drafts()).clearAll();clearAttachments();upload=null;uploadLabel=null;}
	/**
	 * Ties a form to its draft and restores the saved values, matched by position. The restore
	 * notice is shown whenever a non-empty draft was loaded, and a manual save button is added for
	 * every form except dynamic service forms and checkout, which are still saved by onPause and
	 * by open().
	 */
	private void attachDraft(String name, LinearLayout panel, EditText[] fields, Spinner... selectors) {
		activeDraftKey=draftKey(name); draftFields=fields; draftSelectors=selectors;
		String encoded=drafts().get(activeDraftKey); if(encoded!=null) try { JSONObject saved=new JSONObject(encoded);
			// A draft is discarded when saved_at is missing or zero, more than 60 s in the future,
			// or older than 30 days (2 592 000 000 ms); a draft saved 31 days ago therefore
			// restores nothing.
			long expiry=saved.optLong("saved_at",0L); if(expiry<=0||expiry>System.currentTimeMillis()+60_000||System.currentTimeMillis()-expiry>30L*24L*60L*60L*1000L){drafts().remove(activeDraftKey);saved=new JSONObject();}
			JSONArray values=saved.optJSONArray("fields"); JSONArray choices=saved.optJSONArray("selections");
			// Only the shorter of the saved and current lists is restored, so a form that gained
			// or lost fields keeps its leading values.
			if(values!=null) for(int i=0;i<Math.min(values.length(),fields.length);i++) fields[i].setText(values.optString(i));
			// A saved spinner index outside the current adapter, such as 5 for a list of 3, is
			// skipped instead of being applied.
			if(choices!=null) for(int i=0;i<Math.min(choices.length(),selectors.length);i++) { int index=choices.optInt(i,0); if(index>=0&&index<selectors[i].getCount()) selectors[i].setSelection(index); }
			if(saved.length()>0) note(panel,"\u0986\u0997\u09c7\u09b0 \u0985\u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a3 \u09ab\u09b0\u09cd\u09ae \u09ab\u09bf\u09b0\u09c7 \u098f\u09b8\u09c7\u099b\u09c7\u0964");
		} catch(JSONException ignored){}
		if(!name.startsWith("service_schema")&&!name.equals("checkout")) button(panel,"\u0996\u09b8\u09dc\u09be \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09a3 \u0995\u09b0\u09c1\u09a8",()->toast(saveDraft()?"\u0996\u09b8\u09dc\u09be \u09a8\u09bf\u09b0\u09be\u09aa\u09a6\u09c7 \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09bf\u09a4 \u09b9\u09df\u09c7\u099b\u09c7\u0964":"\u0996\u09b8\u09dc\u09be \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09a3 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u09b9\u09df\u09c7\u099b\u09c7\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964"),false);
	}
	/**
	 * Pages that only display server data. Forms are absent so pull-to-refresh and resume refresh
	 * never rebuild a screen holding user input.
	 */
	private boolean canRefreshCurrentPage() { return Arrays.asList("home","categories","services","orders","shop_orders","shop","order","shop_order","profile","recharge","documents","notifications","public_notices","timeline","shop_timeline").contains(page); }
	/**
	 * Refused with a toast while a request is running or on a form page; otherwise the image cache
	 * is cleared and the same page is rebuilt without pushing a back entry.
	 */
	private void refreshCurrentPage() { if (progress != null && progress.getVisibility() == View.VISIBLE) { toast("\u0986\u0997\u09c7\u09b0 \u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09b6\u09c7\u09b7 \u09b9\u09b2\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964"); return; } if (!canRefreshCurrentPage()) { toast("\u098f\u0987 \u09ab\u09b0\u09cd\u09ae\u09c7 \u09a6\u09c7\u0993\u09df\u09be \u09a4\u09a5\u09cd\u09af \u09b9\u09be\u09b0\u09be\u09a8\u09cb \u09a0\u09c7\u0995\u09be\u09a4\u09c7 \u09b8\u09cd\u09ac\u09df\u0982\u0995\u09cd\u09b0\u09bf\u09df \u09b0\u09bf\u09ab\u09cd\u09b0\u09c7\u09b6 \u09ac\u09a8\u09cd\u09a7 \u0986\u099b\u09c7\u0964"); return; } images.clear(); open(page, itemId, false); }
	/**
	 * Stops every periodic task while hidden, stores the open form's draft, and records the pause
	 * time for onResume.
	 */
	@Override protected void onPause() { homeAppControls.stop(); backgroundHandler.removeCallbacks(backgroundUpdateCheck); backgroundHandler.removeCallbacks(chromeRefresh); menuSyncActive=false; menuSyncHandler.removeCallbacks(menuSync); saveDraft(); pausedAt = SystemClock.elapsedRealtime(); super.onPause(); }
	/**
	 * A session that went idle while paused is logged out at once. Otherwise periodic work
	 * restarts, push state is synced, and a refreshable page is reloaded if the pause lasted at
	 * least 60 000 ms (paused 45 s: no reload; 2 min: reload). pausedAt is cleared only when that
	 * reload runs.
	 */
	@Override protected void onResume() { super.onResume(); if (api != null && user.has("id") && api.idleExpired()) { expireIdle(); return; } homeAppControls.start(); if (bootstrapped && api != null) scheduleUpdateCheck(); menuSyncActive=true; menuSyncHandler.removeCallbacks(menuSync); menuSyncHandler.postDelayed(menuSync,15000); if (api != null && user.has("id")) NativePush.sync(this, api); if (pausedAt > 0 && SystemClock.elapsedRealtime() - pausedAt >= 60000 && canRefreshCurrentPage() && api != null && progress != null && progress.getVisibility() != View.VISIBLE) { pausedAt = 0; refreshCurrentPage(); } }
	/**
	 * The splash overlay is added before any content. The shared NativeApi is then built on a
	 * background thread, started after the first animation frame so the splash can draw first, and
	 * startup continues on the UI thread in finishStartup.
	 */
	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		getWindow().setBackgroundDrawableResource(R.drawable.launch_brand);
		showBrandSplash();
		observeFirstBrandFrame();
		if (Build.VERSION.SDK_INT >= 31)
			getSplashScreen().setOnExitAnimationListener(provider -> provider.remove());
		splashOverlay.postOnAnimation(() -> {
		if (isFinishing() || isDestroyed()) return;
		new Thread(() -> {
			NativeApi resumed = NativeApi.shared(MainActivity.this);
			// Both calls run here on the startup thread, in this order, before the api is handed
			// to the activity.
			resumed.rememberSession(false);
			resumed.clearSession();
			runOnUiThread(() -> {
				// The activity may have been closed while the api was being built; startup then
				// stops without touching views.
				if (isFinishing() || isDestroyed()) return;
				api = resumed;
				finishStartup(bundle);
			});
			// Runs after the UI hand-off so startup is not delayed: upload temp files older than
			// 24 hours (86 400 000 ms) are deleted from the cache.
			File[] files = getCacheDir().listFiles();
			if (files != null) for (File file : files) {
				if (file.getName().startsWith("native-upload-") && file.lastModified() < System.currentTimeMillis() - 86_400_000L)
					file.delete();
			}
		}, "farhad-startup").start();
		});
	}

	/**
	 * Calls onBrandFrameReady once the splash has actually been drawn. It waits for the decor view
	 * to attach, then uses a frame commit callback on API 29+ with hardware acceleration, or the
	 * first onDraw otherwise.
	 */
	private void observeFirstBrandFrame() {
		View decor = getWindow().getDecorView();
		Runnable observe = () -> {
			if (Build.VERSION.SDK_INT >= 29 && decor.isHardwareAccelerated())
				decor.getViewTreeObserver().registerFrameCommitCallback(() -> runOnUiThread(this::onBrandFrameReady));
			else
				decor.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
					// onDraw can fire many times before the posted runnable runs; this flag lets
					// only the first one post.
					private boolean posted;
					@Override public void onDraw() {
						if (posted) return;
						posted = true;
						// The listener is removed from a posted runnable because the platform does
						// not allow removing an OnDrawListener from inside onDraw.
						decor.post(() -> {
							if (decor.getViewTreeObserver().isAlive())
								decor.getViewTreeObserver().removeOnDrawListener(this);
							onBrandFrameReady();
						});
					}
				});
		};
		if (decor.isAttachedToWindow()) observe.run();
		else decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override public void onViewAttachedToWindow(View view) {
				view.removeOnAttachStateChangeListener(this);
				observe.run();
			}
			@Override public void onViewDetachedFromWindow(View view) {}
		});
	}

	/**
	 * Runs once. splashShownAt is reset here so the minimum display time counts from the first
	 * visible frame, the launch theme is swapped for the app theme, and a finish request that
	 * arrived earlier is carried out now.
	 */
	private void onBrandFrameReady() {
		if (isFinishing() || isDestroyed() || splashFrameReady) return;
		splashFrameReady = true;
		splashShownAt = SystemClock.elapsedRealtime();
		setTheme(R.style.AppTheme);
		if (Build.VERSION.SDK_INT >= 31) setTranslucent(false);
		if (BuildConfig.DEBUG) Log.i("FarhadUI", "brand_frame_visible");
		if (splashExitRequested) finishInitialSplash();
	}

    /**
     * Success-only callback used by request(); errors are handled inside request() and never reach
     * it.
     */
    private interface Result { void done(JSONObject response); }

    /**
     * Second half of startup, run on the UI thread once the api exists. A push carried by the
     * launch intent or by saved state is kept for later, the view tree is built, back handling is
     * registered, and bootstrap starts. The splash finish requested at the end only takes effect
     * once its first frame is ready.
     */
    private void finishStartup(Bundle state) {
        capturePush(getIntent());
        // Restore a pending push only if it still belongs to the locally stored binding.
        if (state != null && pushId == null) {
            String restored = state.getString("push_pending_id");
            String binding = state.getString("push_pending_binding");
            JSONObject local = PushState.read(this);
            if (PushPolicy.accepts(local.optLong("owner", 0L), local.optString("binding_id"), binding, restored)) {
                pushId = restored;
                pushBinding = binding;
            }
        }
        // setContentView inside layout() replaces the content, removing the overlay added in
        // onCreate, so the next line adds it back on top.
        layout();
        addContentView(splashOverlay, new ViewGroup.LayoutParams(-1, -1));
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ back gestures go through the dispatcher to goBack; onBackPressed covers
            // older versions.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, this::goBack);
        }
        NativeUpdates.schedule(this);
        bootstrap();
        finishInitialSplash();
    }

    /**
     * Converts dp to pixels, rounded: at density 2.75, 16 dp gives 44 px.
     */
    private int dp(float value) { return Math.round(getResources().getDisplayMetrics().density * value); }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Corners are 12 dp on showcase (signed-in) pages and 20 dp elsewhere.
     */
    private GradientDrawable premiumCard() {
        GradientDrawable drawable = background(Color.WHITE, showcase() ? 12 : 20);
        drawable.setStroke(dp(1), 0xffe1ece8);
        return drawable;
    }

    private GradientDrawable premiumHeader() {
        GradientDrawable drawable = background(GREEN, 0);
        return drawable;
    }

    /**
     * Base text factory; every label in this file goes through it, so spacing and bold style stay
     * consistent.
     */
    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Decorative icons are hidden from accessibility; the surrounding view carries the
     * description.
     */
    private ImageView icon(int type, int color, int sizeDp) {
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new NativeIcon(type, color));
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Vertical spacer only: 1 px wide, height in dp.
     */
    private void space(LinearLayout parent, int height) {
        View view = new View(this);
        parent.addView(view, new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * Creates the card, adds it to parent and returns it, so callers just fill it. Padding is 12
     * dp on showcase pages and 18 dp otherwise, with a 16 dp gap below.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout layout = column();
        layout.setPadding(dp(showcase() ? 12 : 18), dp(showcase() ? 12 : 18), dp(showcase() ? 12 : 18),
                dp(showcase() ? 12 : 18));
        layout.setBackground(premiumCard());
        layout.setElevation(dp(1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(16);
        parent.addView(layout, params);
        return layout;
    }

    /**
     * Adds a styled button to parent and returns it. Clicks are ignored with a toast while the
     * progress bar is visible, which keeps a second submit from starting before the first answers.
     * Showcase pages use a gradient for primary buttons and wrap-content height instead of 52 dp.
     */
    private Button button(LinearLayout parent, String label, Runnable action, boolean primary) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? 0xffffffff : GREEN);
        GradientDrawable bg = background(primary ? ACCENT : 0xfff0f8f4, 14);
        if (!primary) bg.setStroke(dp(1), 0xffcbe2d5);
        button.setBackground(primary && showcase() ? showcaseGreen(24) : bg);
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setMinHeight(dp(50));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                showcase() ? -2 : dp(52));
        params.topMargin = dp(12);
        parent.addView(button, params);
        button.setOnClickListener(ignored -> {
            if (progress != null && progress.getVisibility() == View.VISIBLE) {
                toast("একটু অপেক্ষা করুন…"); return;
            }
            action.run();
        });
        return button;
    }

    /**
     * Adds a label and an input to parent. The hint repeats the label, the border thickens and
     * turns to the accent color on focus, and password input types are masked through
     * maskPasswordField.
     */
    private EditText field(LinearLayout parent, String label, String value, int inputType, boolean multiline) {
        TextView labelView = text(label, 14, INK, true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
        labelParams.topMargin = dp(13);
        labelParams.bottomMargin = dp(7);
        parent.addView(labelView, labelParams);
        EditText edit = new EditText(this);
        edit.setText(value == null ? "" : value);
        edit.setTextSize(15);
        edit.setTextColor(INK);
        edit.setHintTextColor(MUTED);
        edit.setHint(label);
        edit.setInputType(inputType);
        edit.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable normal = background(0xfff7faf9, 10);
        normal.setStroke(dp(1), 0xffd8e7df);
        edit.setBackground(normal);
        edit.setOnFocusChangeListener((ignored, hasFocus) -> {
            GradientDrawable focused = background(hasFocus ? Color.WHITE : 0xfff7faf9, 12);
            focused.setStroke(dp(hasFocus ? 2 : 1), hasFocus ? ACCENT : 0xffd8e7df);
            edit.setBackground(focused);
        });
        edit.setMinHeight(dp(54));
        edit.setSelectAllOnFocus(false);
        edit.setBackgroundTintList(null);
        if (multiline) {
            edit.setMinLines(3);
            edit.setGravity(Gravity.TOP);
            edit.setSingleLine(false);
        } else {
            edit.setSingleLine(true);
        }
        maskPasswordField(edit, inputType);
        parent.addView(edit, new LinearLayout.LayoutParams(-1, -2));
        return edit;
    }

    /**
     * Label plus a 52 dp spinner backed by the given options; the caller reads the selected
     * position.
     */
    private Spinner select(LinearLayout parent, String label, List<String> options) {
        parent.addView(text(label, 14, INK, true));
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options);
        spinner.setAdapter(adapter);
        parent.addView(spinner, new LinearLayout.LayoutParams(-1, dp(52)));
        return spinner;
    }

    /** Applies Android's built-in password masking. */
    private static void maskPasswordField(EditText edit, int inputType) {
        // Only the class and variation bits are compared, so extra flags do not matter. The value
        // 129 used by the password forms is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD
        // (128) and is masked here.
        int klass = inputType & InputType.TYPE_MASK_CLASS;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        if ((klass == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                || (klass == InputType.TYPE_CLASS_NUMBER
                && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
            edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    // Number and phone fields get Bengali digits converted to ASCII digits.
    private String val(EditText edit) {
        String value = edit.getText().toString().trim();
        int type = edit.getInputType() & InputType.TYPE_MASK_CLASS;
        // Fields that are not number or phone fields return the trimmed text unchanged.
        if (type != InputType.TYPE_CLASS_NUMBER && type != InputType.TYPE_CLASS_PHONE) return value;
        StringBuilder digits = new StringBuilder();
        for (char ch : value.toCharArray()) {
            // The Bengali digits U+09E6 to U+09EF map onto '0' to '9': '৫' is U+09EB, and 0x09EB -
            // 0x09E6 + '0' gives '5'. Any other character is kept.
            digits.append(ch >= '০' && ch <= '৯' ? (char) (ch + '0' - 0x09e6) : ch);
        }
        return digits.toString();
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    private void note(LinearLayout parent, String message) {
        TextView view = text(message, 14, MUTED, false);
        view.setPadding(0, dp(8), 0, dp(8));
        parent.addView(view);
    }

    /**
     * Label over a bold value; a null or empty value is shown as a dash so the row keeps its
     * height.
     */
    private void detail(LinearLayout parent, String label, String value) {
        parent.addView(text(label, 12, MUTED, false));
        parent.addView(text(value == null || value.isEmpty() ? "—" : value, 16, INK, true));
        space(parent, 10);
    }

    /**
     * Builds the permanent view tree: header, progress line, sticky search bar, a content frame
     * with the scrolling body and the support button, and the bottom navigation. Every page is
     * later drawn into body.
     */
    private void layout() {
        root = column();
        root.setBackgroundColor(BG);
        if (Build.VERSION.SDK_INT >= 30) {
            // On API 30+ system bar and keyboard insets become root padding and are consumed, so
            // the bottom bar rises above the keyboard. Older versions rely on fitsSystemWindows.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        } else {
            root.setFitsSystemWindows(true);
        }

        header = row();
        header.setPadding(dp(16), dp(8), dp(8), dp(8));
        header.setBackground(premiumHeader());
        headerBack = new ImageButton(this);
        headerBack.setImageDrawable(new NativeIcon(10, Color.WHITE));
        headerBack.setBackgroundColor(Color.TRANSPARENT);
        headerBack.setContentDescription("পেছনে যান");
        headerBack.setPadding(dp(10), dp(10), dp(10), dp(10));
        header.addView(headerBack, new LinearLayout.LayoutParams(dp(38), dp(44)));
        headerBack.setVisibility(View.GONE);
        headerBack.setOnClickListener(v -> goBack());
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.brand_logo);
        brand.setContentDescription("Farhad Computer");
        header.addView(brand, new LinearLayout.LayoutParams(dp(32), dp(32)));
        title = text("Farhad Computer", 18, Color.WHITE, true);
        title.setPadding(dp(10), 0, 0, 0);
        title.setSingleLine(true);
        if (Build.VERSION.SDK_INT >= 26) {
            // The title shrinks from 18 sp to 12 sp in 1 sp steps to stay on one line.
            title.setAutoSizeTextTypeUniformWithConfiguration(12, 18, 1, 2);
        }
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        ImageButton notificationButton = new ImageButton(this);
        notificationButton.setImageDrawable(new NativeIcon(9, Color.WHITE));
        notificationButton.setPadding(dp(12), dp(12), dp(12), dp(12));
        notificationButton.setBackgroundColor(Color.TRANSPARENT);
        notificationButton.setTag("alerts");
        notificationButton.setContentDescription("নোটিফিকেশন খুলুন");
        header.addView(notificationButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Signed-in users get their notification list; others get the public notices page.
        notificationButton.setOnClickListener(v -> open(user.has("id") ? "notifications" : "public_notices", 0, true));
        headerAvatar = new ImageView(this);
        headerAvatar.setImageDrawable(new NativeIcon(4, Color.WHITE));
        GradientDrawable avatarBg = background(0xff14674f, 22);
        headerAvatar.setBackground(avatarBg);
        headerAvatar.setClipToOutline(true);
        headerAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        headerAvatar.setContentDescription("আমার প্রোফাইল খুলুন");
        LinearLayout.LayoutParams avatarLayout = new LinearLayout.LayoutParams(dp(36), dp(36));
        avatarLayout.setMargins(dp(4), 0, dp(6), 0);
        header.addView(headerAvatar, avatarLayout);
        // Signed-in users open their profile; others are taken to the login form without a back
        // entry.
        headerAvatar.setOnClickListener(v -> {if (user.has("id")) open("profile", 0, true); else open("login", 0, false);});
        Button menu = new Button(this);
        menu.setText("⋮");
        menu.setTextSize(24);
        menu.setTextColor(Color.WHITE);
        menu.setBackgroundColor(Color.TRANSPARENT);
        menu.setContentDescription("আরও অপশন");
        header.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48)));
        menu.setOnClickListener(v -> menu(menu));
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(58)));

        // INVISIBLE rather than GONE everywhere in this file, so the 3 dp line keeps its space and
        // the page does not jump when a request starts.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setVisibility(View.INVISIBLE);
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));

        stickySearch = column();
        stickySearch.setPadding(dp(12), dp(5), dp(12), dp(5));
        stickySearch.setBackgroundColor(BG);
        stickySearch.setElevation(dp(4));
        stickySearch.setVisibility(View.GONE);
        root.addView(stickySearch, new LinearLayout.LayoutParams(-1, -2));

        // Pull-to-refresh calls refreshCurrentPage, but only on refreshable pages other than
        // profile and recharge, and never while a file is selected, because a refresh would
        // discard it.
        scroll = new NativeRefreshScrollView(this, this::refreshCurrentPage,
                () -> canRefreshCurrentPage() && !page.equals("profile")
                        && !page.equals("recharge") && upload == null);
        scroll.setFillViewport(false);
        body = column();
        body.setPadding(dp(12), dp(12), dp(12), dp(16));
        scroll.addView(body);
        FrameLayout contentFrame = new FrameLayout(this);
        contentFrame.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        ImageButton support = new ImageButton(this);
        support.setImageDrawable(new NativeIcon(15, Color.WHITE));
        support.setPadding(dp(15), dp(15), dp(15), dp(15));
        support.setBackground(background(ACCENT, 30));
        support.setElevation(dp(7));
        support.setContentDescription("কাস্টমার সেবা ও যোগাযোগ");
        FrameLayout.LayoutParams supportParams = new FrameLayout.LayoutParams(dp(56), dp(56),
                Gravity.END | Gravity.BOTTOM);
        supportParams.setMargins(dp(14), dp(12), dp(14), dp(14));
        contentFrame.addView(support, supportParams);
        supportBubble = support;
        // Signed-in users choose between chat and contact details; signed-out users go straight to
        // contact details.
        support.setOnClickListener(v -> {
            if (user.has("id")) new AlertDialog.Builder(this).setTitle("কাস্টমার সেবা")
                    .setItems(new String[]{"চ্যাটে সহায়তা", "যোগাযোগের তথ্য"}, (dialog, choice) -> {
                        if (choice == 0) open("chat", 0, true); else contact();
                    }).show();
            else contact();
        });
        // Weight 1 with zero height gives the content frame all the space left between the header
        // and the bottom bar.
        root.addView(contentFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        bottom = row();
        bottom.setPadding(dp(4), dp(2), dp(4), dp(2));
        bottom.setBackground(premiumCard());
        bottom.setElevation(dp(7));
        root.addView(bottom, new LinearLayout.LayoutParams(-1, dp(60)));
        setContentView(root);
        // Every scroll re-checks whether the search box should stick to the top.
        scroll.setOnScrollChangeListener((View v, int sx, int sy, int osx, int osy) -> updateStickySearch());
        // Must follow setContentView: it inserts the showcase header at index 0 of root and the
        // action dock just above the bottom bar.
        installShowcaseHeader();
        // Typography is reapplied to the whole tree on every layout pass, so views added later get
        // the same font.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> NativeTypography.apply(root));
    }

    /**
     * Updates the header for the current page and rebuilds the bottom bar. The e-commerce slot is
     * dropped when the catalog is off and the services slot when digital services are off. A slot
     * is highlighted for its own page and its sub-pages, so "product" lights the e-commerce slot
     * and "shop_timeline" the orders slot.
     */
    private void nav() {
        updateShowcaseChrome();
        if (headerAvatar != null) {
            headerAvatar.setVisibility(user.has("id") ? View.VISIBLE : View.GONE);
            headerAvatar.setImageDrawable(new NativeIcon(4, Color.WHITE));
        }
        bottom.removeAllViews();
        bottom.setBackgroundColor(0xff00451c);
        bottom.setVisibility(user.has("id") ? View.VISIBLE : View.GONE);
        String[] labels = {"হোম", "সেবা সমূহ", "ই-কমার্স", "অর্ডার", "প্রোফাইল"};
        String[] routes = {"home", "categories", "shop", "orders", "profile"};
        for (int i = 0; i < labels.length; i++) {
            if ((i == 2 && !catalog) || (i == 1 && !digitalEnabled)) continue;
            int routeIndex = i;
            LinearLayout slot = column();
            slot.setGravity(Gravity.CENTER);
            slot.setPadding(0, dp(2), 0, dp(2));
            boolean activePage = page.equals(routes[i])
                    || (i == 1 && Arrays.asList("service", "services", "finance").contains(page))
                    || (i == 2 && Arrays.asList("shop", "product", "cart", "checkout").contains(page))
                    || (i == 3 && (page.equals("order") || page.equals("shop_order")
                    || page.equals("shop_orders") || page.equals("timeline")
                    || page.equals("shop_timeline")));
            // The active slot gets a light fill with dark content; other slots use white content
            // on the dark bar.
            if (activePage) {
                GradientDrawable active = background(0xffc6ef27, 10);
                slot.setBackground(active);
            }
            int color = activePage ? 0xff073d16 : Color.WHITE;
            ImageView icon = icon(i, color, 24);
            if (i == 2) {
                icon.setImageDrawable(new ServiceSymbolDrawable(this, 0xf07a));
                icon.setColorFilter(color);
            }
            slot.addView(icon);
            TextView label = text(labels[i], 11, color, activePage);
            label.setGravity(Gravity.CENTER);
            slot.addView(label);
            LinearLayout.LayoutParams slotParams =
                    new LinearLayout.LayoutParams(0, -1, 1);
            slotParams.setMargins(dp(2), 0, dp(2), 0);
            bottom.addView(slot, slotParams);
            slot.setContentDescription(labels[i]);
            slot.setOnClickListener(v -> {
                // Bottom tabs start a fresh history, so back from a tab never returns to pages
                // reached before it.
                back.clear();
                // Entering services from the bar drops any earlier search text.
                if (routeIndex == 1) query = "";
                open(routes[routeIndex], 0, false);
            });
        }
    }

    /**
     * Overflow menu. Item ids equal their index in labels, so the switch below still maps
     * correctly when catalog items (2 and 3) or the notification item (4) are hidden.
     */
    private void menu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        String[] labels = user.has("id")
                ? new String[]{"রিফ্রেশ", "আমার ডকুমেন্ট", "ইলেকট্রনিক শপ", "কুরিয়ার / শপ অর্ডার", "নোটিফিকেশন", "যোগাযোগ", "লগআউট"}
                : new String[]{"আবার সংযোগ করুন", "যোগাযোগ"};
        for (int i = 0; i < labels.length; i++)
            if (!user.has("id") || ((catalog || (i != 2 && i != 3)) && (notificationsEnabled || i != 4)))
                menu.getMenu().add(0, i, i, labels[i]);
        menu.setOnMenuItemClickListener(item -> {
            // Signed-out menu: item 0 retries bootstrap, anything else shows contact details.
            if (!user.has("id")) {if (item.getItemId() == 0) bootstrap(); else contact(); return true;}
            switch (item.getItemId()) {
                case 0: refreshCurrentPage(); return true;
                case 1: open("documents", 0, true); return true;
                case 2: open("shop", 0, true); return true;
                case 3: open("shop_orders", 0, true); return true;
                case 4: open("notifications", 0, true); return true;
                case 5: contact(); return true;
                default: performLogout(); return true;
            }
        });
        menu.show();
    }

    /**
     * Read request: a null body counts as a read and skips the write guards.
     */
    private void request(String action, JSONObject data, Result result) {
        request(action, data, null, result);
    }

    /**
     * Wrapper for every screen request. It counts the call as a read or a write, shows progress,
     * and calls result only on success for the screen that started it. Errors show a dialog; a 401
     * while signed in also clears local data and the session and bootstraps again.
     */
    private void request(String action, JSONObject json, NativeApi.Upload file, Result result) {
        int screen = generation;
        boolean write = json != null;
        if (write) pendingWrites++; else pendingReads++;
        progress.setVisibility(View.VISIBLE);
        NativeApi.Callback callback = (data, error, status) -> {
            // Responses that arrive after the screen changed are dropped.
            if (isFinishing() || isDestroyed() || screen != generation) return;
            // Math.max keeps the counters from going negative. Results from an older screen
            // returned above, so they never decrement counters that open() already reset.
            if (write) pendingWrites = Math.max(0, pendingWrites - 1); else pendingReads = Math.max(0, pendingReads - 1);
            progress.setVisibility(pendingReads + pendingWrites > 0 ? View.VISIBLE : View.INVISIBLE);
            if (error != null) {
                finishInitialSplash();
                // A 401 for a signed-in user means the session is gone: local customer data and
                // the back stack are cleared before bootstrap so no page of the old account
                // remains reachable.
                if (status == 401 && user.has("id")) {
                    clearLocalCustomerData();
                    user = new JSONObject();
                    api.clearSession();
                    back.clear();
                    bootstrap();
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setTitle("\u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a3 \u09b9\u09df\u09a8\u09bf")
                        .setMessage(error)
                        .setPositiveButton("\u09a0\u09bf\u0995 \u0986\u099b\u09c7", null);
                // For a 403 whose message holds "\nTime: ", everything after the first newline can
                // be copied: "Blocked\nTime: 10:00" copies "Time: 10:00".
                if (status == 403 && error.contains("\nTime: ")) {
                    String details = error.substring(error.indexOf('\n') + 1);
                    dialog.setNeutralButton("\u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4 \u0995\u09aa\u09bf", (clicked, which) -> copyConnectionDetails(details));
                }
                dialog.show();
                return;
            }
            // A successful cart change or checkout forces the next chrome refresh to re-read the
            // cart badge.
            if (write && (action.equals("cart_update") || action.equals("checkout"))) lastCartRefresh = 0L;
            result.done(data);
            // After bootstrap, the first successful screen request is what ends the startup splash
            // for signed-in users.
            if (bootstrapped) finishInitialSplash();
        };
        NativeApi nativeApi = api;
        // Writes go through call() with an optional file; reads go through callRead() with a
        // supplier that reports whether their screen is still current.
        if (write) nativeApi.call(action, json, file, callback);
        else nativeApi.callRead(action, () -> screen == generation, callback);
    }

    /**
     * Fallback button that opens the website login in an external browser, with a toast when no
     * browser is installed.
     */
    private void addWebsiteLogin(LinearLayout host) {
        button(host, "\u09ac\u09cd\u09b0\u09be\u0989\u099c\u09be\u09b0\u09c7 \u0993\u09df\u09c7\u09ac \u09b2\u0997\u0987\u09a8", () -> {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/login"));
            try { startActivity(browser); } catch (ActivityNotFoundException ignored) {
                toast("\u09ac\u09cd\u09b0\u09be\u0989\u099c\u09be\u09b0 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964");
            }
        }, false);
    }

    private void copyConnectionDetails(String details) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Connection diagnostics", details));
            toast("\u09b8\u0982\u09af\u09cb\u0997\u09c7\u09b0 \u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4 \u0995\u09aa\u09bf \u09b9\u09af\u09bc\u09c7\u099b\u09c7");
        }
    }

    /**
     * Only the first line of the error is shown; any text after the first newline is kept behind a
     * button with a copy action.
     */
    private void showStartupError(LinearLayout host, String error) {
        int separator = error.indexOf('\n');
        note(host, separator < 0 ? error : error.substring(0, separator));
        if (separator >= 0) button(host, "\u09b8\u0982\u09af\u09cb\u0997\u09c7\u09b0 \u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4", () -> new AlertDialog.Builder(MainActivity.this)
                .setTitle("\u09b8\u0982\u09af\u09cb\u0997\u09c7\u09b0 \u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4")
                .setMessage(error.substring(separator + 1))
                .setNeutralButton("\u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4 \u0995\u09aa\u09bf", (dialog, which) -> copyConnectionDetails(error.substring(separator + 1)))
                .setPositiveButton("\u09a0\u09bf\u0995 \u0986\u099b\u09c7", null).show(), false);
    }

    /**
     * Starts or restarts a session check. The screen state is reset the same way open() does it.
     * On first launch the login form is built underneath the splash while the check runs; later
     * calls show a centered loading panel. Results come back through startupHandler, so a newer
     * bootstrap, which removes that handler's queued messages, cancels an older result.
     */
    private void bootstrap() {
        if (productActions != null) {
            productActions.removeAllViews(); productActions.setVisibility(View.GONE);
        }
        // Discards bootstrap results still queued from an earlier call.
        startupHandler.removeCallbacksAndMessages(null);
        wizard = null;
        idleLeaving = false;
        generation++;
        pendingReads = 0;
        pendingWrites = 0;
        images.beginScreen();
        menuHost = null;
        menuSnapshot = serviceSnapshot = "";
        progress.setVisibility(View.INVISIBLE);
        body.removeAllViews();
        // True only on the first bootstrap while the splash is still up; the login form then stays
        // on screen whatever the result.
        boolean startup = initialSplash && !bootstrapped;
        if (startup) open("login", 0, false);
        else {
            LinearLayout start = column();
            body.addView(start, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(dp(280), getResources().getDisplayMetrics().heightPixels - dp(190))));
            start.setGravity(Gravity.CENTER);
            start.setPadding(dp(22), dp(34), dp(22), dp(34));
            ImageView logo = new ImageView(MainActivity.this);
            logo.setImageResource(R.drawable.brand_logo);
            logo.setContentDescription("Example Shop \u09b2\u09cb\u0997\u09cb");
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            start.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));
            space(start, 18);
            TextView brand = text("EXAMPLE SHOP", 21, GREEN, true);
            brand.setGravity(Gravity.CENTER);
            start.addView(brand);
            TextView hero = text("\u098f\u0995 \u0985\u09cd\u09af\u09be\u09aa\u09b8\u09c7 \u09b8\u0995\u09b2 \u09b8\u09c7\u09ac\u09be", 14, MUTED, false);
            hero.setGravity(Gravity.CENTER);
            start.addView(hero);
            space(start, 18);
            ProgressBar spinner = new ProgressBar(MainActivity.this);
            start.addView(spinner, new LinearLayout.LayoutParams(dp(34), dp(34)));
            space(start, 12);
            TextView loading = text("\u09a8\u09bf\u09b0\u09be\u09aa\u09a6 \u09b8\u0982\u09af\u09cb\u0997 \u09b9\u099a\u09cd\u099b\u09c7\u2026", 13, MUTED, false);
            loading.setGravity(Gravity.CENTER);
            start.addView(loading);
        }
        int startupGeneration = generation;
        if (startup) progress.setVisibility(View.VISIBLE);
        api.call("bootstrap", null, (data, error, status) -> startupHandler.post(() -> {
            // Stale if the activity ended or another bootstrap or page change happened while
            // waiting.
            if (isFinishing() || isDestroyed() || startupGeneration != generation) return;
            if (error != null) {
                finishInitialSplash();
                progress.setVisibility(View.INVISIBLE);
                // On first launch the error card is added below the login form already shown;
                // later attempts replace the body with retry, website login and sign-in-again
                // options.
                if (startup) {
                    LinearLayout box = card(body);
                    showStartupError(box, error);
                    button(box, "\u09b8\u0982\u09af\u09cb\u0997 \u0986\u09ac\u09be\u09b0 \u09af\u09be\u099a\u09be\u0987 \u0995\u09b0\u09c1\u09a8", MainActivity.this::bootstrap, false);
                    addWebsiteLogin(box);
                } else {
                    body.removeAllViews();
                    LinearLayout box = card(body);
                    box.addView(text("\u09b8\u0982\u09af\u09cb\u0997 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", 22, INK, true));
                    showStartupError(box, error);
                    button(box, "\u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8", MainActivity.this::bootstrap, true);
                    addWebsiteLogin(box);
                    // The last option drops local data and the stored session before trying again,
                    // so the next bootstrap starts signed out.
                    button(box, "\u09b2\u0997\u0987\u09a8 \u0986\u09ac\u09be\u09b0 \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09c1\u09a8", () -> {
                        clearLocalCustomerData(); api.clearSession(); user = new JSONObject();
                        back.clear(); bootstrap();
                    }, false);
                }
                return;
            }
            applyBootstrap(data, startup);
        }));
    }

    /**
     * Applies the bootstrap payload: the user, feature switches, the idle limit (5 minutes when
     * absent) and any pending email registration, then chooses the first page. Missing features
     * turn catalog, digital, recharge and the notification menu on, and chat and push off.
     */
    private void applyBootstrap(JSONObject data, boolean startupWasPending) {
        user = data.optJSONObject("user");
        if (user == null) {
            user = new JSONObject();
        }
        JSONObject serverFeatures = data.optJSONObject("features");
        catalog = serverFeatures == null || serverFeatures.optBoolean("catalog", true);
        chatEnabled = serverFeatures != null && serverFeatures.optBoolean("chat", false);
        serverPushReady = serverFeatures != null && serverFeatures.optBoolean("notifications", false);
        NativePush.serverReady(serverPushReady);
        api.setInactivityMinutes(serverFeatures != null ? serverFeatures.optInt("inactivity_minutes", 5) : 5);
        if (user.has("id")) startIdle();
        digitalEnabled = serverFeatures == null || serverFeatures.optBoolean("digital", true);
        rechargeEnabled = serverFeatures == null || serverFeatures.optBoolean("recharge", true);
        notificationsEnabled = serverFeatures == null || serverFeatures.optBoolean("notification_menu", true);
        bootstrapped = true;
        progress.setVisibility(View.INVISIBLE);
        JSONObject pending = data.optJSONObject("registration_pending");
        // A pending registration is kept only when nobody is signed in; it feeds verify_email.
        if (pending != null && !user.has("id")) {
            registrationChallenge = pending.optString("challenge");
            registrationHint = pending.optString("email_hint");
        }
        // Skips reopening login when startup already shows the login form and the user is still
        // signed out with nothing pending, so credentials typed during the check stay. Every other
        // case opens home, verify_email or login.
        if (!(startupWasPending && !user.has("id") && pending == null && page.equals("login"))) {
            String next = "login";
            if (user.has("id")) {
                next = "home";
            } else if (pending != null) {
                next = "verify_email";
            }
            open(next, 0, false);
        } else {
            nav();
        }
        // Signed-out users end the splash here; for signed-in users the first successful request
        // of home ends it through request().
        if (!user.has("id")) {
            finishInitialSplash();
        }
        NativePush.afterBootstrap(this, api, user.optLong("id", 0L), serverPushReady);
        // A push notice that arrived before bootstrap is handled now that the user is known.
        consumePush();
        scheduleUpdateCheck();
    }

    /**
     * Central router. It refuses with a toast while a write is pending, saves the draft of the
     * form being left, optionally pushes the current route, then resets all per-screen state and
     * calls the builder for next.
     */
    private void open(String next, int id, boolean keepBack) {
        if (pendingWrites > 0) {
            toast("\u0986\u0997\u09c7\u09b0 \u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09b6\u09c7\u09b7 \u09b9\u0993\u09df\u09be \u09aa\u09b0\u09cd\u09af\u09a8\u09cd\u09a4 \u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be \u0995\u09b0\u09c1\u09a8\u0964");
            return;
        }
        // Saved before the draft references are cleared, so leaving a form by any route keeps its
        // text.
        saveDraft();
        activeDraftKey = null;
        draftFields = null;
        draftSelectors = null;
        if (keepBack) {
            back.push(new Route(page, itemId, query));
        }
        wizard = null;
        // Entering an order list from another page starts on the "all" tab; moving between tabs of
        // the same list keeps the chosen filter.
        if ((next.equals("orders") || next.equals("shop_orders")) && !page.equals(next)) {
            orderFilter = "all";
        }
        page = next;
        itemId = id;
        if (productActions != null) {
            productActions.removeAllViews(); productActions.setVisibility(View.GONE);
        }
        // Home and login normally hide the back arrow; the auth branch below shows it again on the
        // login, register and reset pages.
        if (headerBack != null) headerBack.setVisibility(next.equals("home") || next.equals("login") ? android.view.View.GONE : android.view.View.VISIBLE);
        // After this bump every callback of the previous screen is ignored, which is why the
        // counters can be reset to zero just after.
        generation++;
        pendingReads = 0;
        pendingWrites = 0;
        images.beginScreen();
        menuHost = null;
        menuSnapshot = serviceSnapshot = "";
        progress.setVisibility(View.INVISIBLE);
        // Selected files belong to the previous screen's form; their temp files are deleted here.
        clearAttachments();
        upload = null;
        uploadLabel = null;
        stickySearch.removeAllViews(); stickySearch.setVisibility(android.view.View.GONE); searchAnchor = null; searchBox = null;
        filePreviews.clear();
        body.removeAllViews();
        // body takes focus so no field from the previous screen keeps it.
        body.setFocusableInTouchMode(true);
        body.requestFocus();
        boolean authScreen = Arrays.asList("login", "register", "reset").contains(next);
        // Auth screens and home stretch to the viewport so their backgrounds fill short content.
        scroll.setFillViewport(authScreen || next.equals("home"));
        scroll.setBackground(authScreen ? new AuthBackdrop(false) : null);
        // The 86 dp bottom padding on auth screens leaves room below the last button; other pages
        // use 16 dp.
        body.setPadding(dp(authScreen ? 17 : 12), dp(12), dp(authScreen ? 17 : 12), dp(authScreen ? 86 : 16));
        header.setBackground(authScreen ? new AuthBackdrop(true) : premiumHeader());
        if (authScreen) headerBack.setVisibility(android.view.View.VISIBLE);
        scroll.scrollTo(0, 0);
        title.setText("Example Shop");
        nav();

        // Unknown page names fall through to the default branch and build home while page keeps
        // the unknown name.
        switch (next) {
            case "home": default: home(); break;
            case "services": services(1, query); break;
            case "service": service(id); break;
            case "orders": orders(false); break;
            case "shop_orders": orders(true); break;
            case "order": order(id, false); break;
            case "shop_order": order(id, true); break;
            case "profile": profile(); break;
            case "password": password(); break;
            case "documents": documents(); break;
            case "notifications": notifications(); break;
            case "shop": products(1, query); break;
            case "product": product(id); break;
            case "cart": cart(); break;
            case "checkout": checkout(); break;
            case "categories": categories(); break;
            case "login": login(); break;
            case "register": register(); break;
            case "verify_email": verifyEmail(); break;
            case "reset": reset(); break;
            case "software": softwareProducts(1); break;
            case "software_product": softwareProduct(id); break;
            case "software_cart": softwareCart(); break;
            case "public_notices": publicNotices(); break;
            case "finance_hub": financeHub(); break;
            case "finance": finance(id); break;
            case "timeline": timeline(id, false); break;
            case "shop_timeline": timeline(id, true); break;
            case "recharge": recharge(); break;
            case "chat": chat(); break;
            case "vendor": vendor(); break;
        }
    }

    /**
     * Page heading on body; sub must not be null. An empty sub adds a 16 dp spacer instead of a
     * subtitle.
     */
    private void heading(String text, String sub) {
        TextView h = text(text, 21, INK, true);
        body.addView(h);
        if (!sub.isEmpty()) {
            TextView s = text(sub, 12, MUTED, false);
            s.setPadding(0, dp(4), 0, dp(10));
            body.addView(s);
        } else {
            space(body, 16);
        }
    }

    private void publicNotices() {
        heading("\u099c\u09b0\u09c1\u09b0\u09bf \u09a8\u09cb\u099f\u09bf\u09b6", "");
        // Public notices need no session, so this page also works signed out.
        request("public_notices", null, data -> {
            JSONArray rows = data.optJSONArray("items");
            if (rows == null || rows.length() == 0) {
                note(body, "\u098f\u0996\u09a8 \u0995\u09cb\u09a8\u09cb \u099c\u09b0\u09c1\u09b0\u09bf \u09a8\u09cb\u099f\u09bf\u09b6 \u09a8\u09c7\u0987\u0964");
                return;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                LinearLayout box = card(body);
                box.addView(text(row.optString("title"), 17, GREEN, true));
                note(box, row.optString("message"));
                box.addView(text(row.optString("created_at"), 12, MUTED, false));
            }
        });
    }

    /**
     * Push enable button, then two lists filled by separate requests: the server inbox (only when
     * server push is ready) and general notices. Each appends to body as it arrives, so which list
     * comes first depends on response order.
     */
    private void notifications() {
        button(body, "\u09ab\u09cb\u09a8\u09c7 \u09a8\u09cb\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u09b6\u09a8 \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09c1\u09a8", () -> NativePush.enable(this, api), false);
        heading("\u09a8\u09cb\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u09b6\u09a8", "\u0985\u09cd\u09af\u09be\u09a1\u09ae\u09bf\u09a8\u09c7\u09b0 \u0998\u09cb\u09b7\u09a3\u09be \u0993 \u0986\u09aa\u09a8\u09be\u09b0 \u0997\u09c1\u09b0\u09c1\u09a4\u09cd\u09ac\u09aa\u09c2\u09b0\u09cd\u09a3 \u0986\u09aa\u09a1\u09c7\u099f");
        if (serverPushReady) request("notification_inbox", null, inbox -> {
            JSONArray rows = inbox.optJSONArray("items");
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                LinearLayout box = card(body);
                box.addView(text(row.optString("title"), 17, INK, true));
                note(box, row.optString("message"));
                // A null binding makes openPushNotice skip the push binding check, since this is
                // an in-app tap and not a notification.
                button(box, "\u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4 \u0996\u09c1\u09b2\u09c1\u09a8", () -> openPushNotice(row.optInt("id"), null), false);
            }
        });
        request("notifications", null, data -> {
            JSONArray rows = data.optJSONArray("items");
            if (rows == null || rows.length() == 0) {
                note(body, "\u098f\u0996\u09a8 \u0995\u09cb\u09a8\u09cb \u09b8\u09be\u09a7\u09be\u09b0\u09a3 \u0998\u09cb\u09b7\u09a3\u09be \u09a8\u09c7\u0987\u0964");
                return;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.optJSONObject(i);
                if (item == null) continue;
                LinearLayout box = card(body);
                box.addView(text(item.optString("title", "\u09a8\u09cb\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u09b6\u09a8"), 17, INK, true));
                note(box, item.optString("message", ""));
                note(box, item.optString("created_at", ""));
            }
        });
    }

	/* Membership screen-level builders */
	private LinearLayout authStart(String pageTitle) {
		LinearLayout logoPanel = column();
		logoPanel.setGravity(Gravity.CENTER);
		logoPanel.setPadding(0, dp(8), 0, dp(12));
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.brand_logo);
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		logo.setContentDescription("Nova Tech লোগো");
		logoPanel.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));
		TextView shop = text("Nova Tech", 26, GREEN, true);
		shop.setGravity(Gravity.CENTER);
		shop.setPadding(0, dp(8), 0, dp(5));
		logoPanel.addView(shop);
		LinearLayout icons = row();
		icons.setGravity(Gravity.CENTER);
		// Three slots: a line, a symbol in the middle (i == 1), and another line.
		for (int i = 0; i < 3; i++) {
			if (i == 1) {
				ImageView laptop = new ImageView(this);
				laptop.setImageDrawable(new ServiceSymbolDrawable(this, 61705));
				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(28), dp(28));
				iconParams.setMargins(dp(10), 0, dp(10), 0);
				icons.addView(laptop, iconParams);
			} else {
				View line = new View(this);
				line.setBackgroundColor(0xFF4A9D83);
				icons.addView(line, new LinearLayout.LayoutParams(dp(44), dp(1)));
			}
		}
		logoPanel.addView(icons);
		body.addView(logoPanel);
		TextView t = text(pageTitle, 24, GREEN, true);
		body.addView(t);
		View rule = new View(this);
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[]{ACCENT, 0xFFDAEEE5});
		gradient.setCornerRadius(dp(3));
		rule.setBackground(gradient);
		LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(dp(55), dp(3));
		ruleParams.topMargin = dp(4);
		ruleParams.bottomMargin = dp(12);
		body.addView(rule, ruleParams);
		// card() is restyled here with less vertical padding, larger corners and more elevation.
		LinearLayout c = card(body);
		c.setPadding(dp(18), dp(8), dp(18), dp(12));
		c.setBackground(background(0xFFFFFFFF, 26));
		c.setElevation(dp(3));
		return c;
	}

	/**
	 * Auth-page input with the same symbol on its label and inside the field. The keyboard shows
	 * "next", and password types are masked.
	 */
	private EditText authField(LinearLayout parent, String label, String hint, String value, int type,
			int symbol) {
		TextView labelText = text(label, 16, GREEN, true);
		Drawable labelIcon = new ServiceSymbolDrawable(this, symbol);
		labelIcon.setBounds(0, 0, dp(18), dp(18));
		labelText.setCompoundDrawables(labelIcon, null, null, null);
		labelText.setCompoundDrawablePadding(dp(8));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.topMargin = dp(12);
		params.bottomMargin = dp(6);
		parent.addView(labelText, params);
		EditText edit = new EditText(this);
		edit.setText(value);
		edit.setHint(hint);
		edit.setContentDescription(label);
		edit.setTextSize(15);
		edit.setTextColor(INK);
		edit.setHintTextColor(0xFF7A8C83);
		edit.setInputType(type);
		edit.setSingleLine(true);
		maskPasswordField(edit, type);
		edit.setPadding(dp(12), dp(10), dp(12), dp(10));
		edit.setMinHeight(dp(54));
		edit.setTypeface(NativeTypography.font(this, false));
		Drawable fieldIcon = new ServiceSymbolDrawable(this, symbol);
		fieldIcon.setBounds(0, 0, dp(20), dp(20));
		edit.setCompoundDrawables(fieldIcon, null, null, null);
		edit.setCompoundDrawablePadding(dp(10));
		GradientDrawable fieldBackground = background(0xFFF7FAF8, 12);
		fieldBackground.setStroke(dp(1), 0xFFBFDDD0);
		edit.setBackground(fieldBackground);
		edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		edit.setOnFocusChangeListener((focused, hasFocus) -> {
			GradientDrawable active = background(hasFocus ? 0xFFFFFFFF : 0xFFF7FAF8, 12);
			active.setStroke(dp(hasFocus ? 2 : 1), hasFocus ? ACCENT : 0xFFBFDDD0);
			edit.setBackground(active);
		});
		parent.addView(edit, new LinearLayout.LayoutParams(-1, -2));
		return edit;
	}

	/**
	 * Built on button(), so the busy guard still applies, then restyled with a gradient and a 58
	 * dp height.
	 */
	private Button authPrimary(LinearLayout parent, String label, Runnable callback) {
		Button button = button(parent, label + "  →", callback, true);
		button.setTextSize(17);
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[]{0xFF08B981, 0xFF087956, GREEN});
		gradient.setCornerRadius(dp(17));
		gradient.setStroke(dp(1), 0xFF0B9C70);
		button.setBackground(gradient);
		button.setElevation(dp(3));
		// button() added the view with LinearLayout params, which makes this cast valid.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
		params.height = dp(58);
		params.topMargin = dp(14);
		button.setLayoutParams(params);
		return button;
	}

	/**
	 * Row of links between the three auth pages. The current page's link is bold and does nothing;
	 * the others push a back entry.
	 */
	private void authLinks(LinearLayout parent, String active) {
		LinearLayout links = row();
		String[] labels = {"লগইন", "পাসওয়ার্ড পুনরুদ্ধার", "সাইন-আপ"};
		String[] routes = {"login", "reset", "register"};
		for (int i = 0; i < labels.length; i++) {
			if (i > 0) {
				View border = new View(this);
				border.setBackgroundColor(0xFFCEDFD7);
				links.addView(border, new LinearLayout.LayoutParams(dp(1), dp(17)));
			}
			String route = routes[i];
			TextView link = text(labels[i], 12, GREEN, route.equals(active));
			link.setGravity(Gravity.CENTER);
			link.setMinHeight(dp(48));
			link.setMaxLines(2);
			link.setPadding(dp(2), dp(7), dp(2), dp(3));
			links.addView(link, new LinearLayout.LayoutParams(0, -2, 1));
			link.setOnClickListener(view -> {
				if (!route.equals(active)) {
					open(route, 0, true);
				}
			});
		}
		parent.addView(links);
	}

	/**
	 * One checkbox reveals or masks all the given password fields. The cursor is read before the
	 * switch and set again after, clamped to the text length.
	 */
	private void authShowPasswords(LinearLayout parent, EditText... fields) {
		CheckBox show = new CheckBox(this);
		show.setText("পাসওয়ার্ড দেখুন");
		show.setTextSize(14);
		show.setTextColor(INK);
		show.setButtonTintList(ColorStateList.valueOf(ACCENT));
		show.setMinHeight(dp(40));
		parent.addView(show);
		show.setOnCheckedChangeListener((button, checked) -> {
			for (EditText field : fields) {
				int cursor = field.getSelectionStart();
				field.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
				field.setSelection(Math.max(0, Math.min(cursor, field.length())));
			}
		});
	}

	/**
	 * Bottom sheet that loads the legal texts from the server. Its height is the smaller of 420 dp
	 * and 56 % of the screen: on a 2400 px screen at density 2.75 that is min(1155, 1344) = 1155
	 * px.
	 */
	private void showPolicies() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout host = column();
		host.setPadding(dp(20), dp(18), dp(20), dp(16));
		host.setBackground(background(0xFFFFFFFF, 24));
		host.addView(text("গোপনীয়তা নীতি ও শর্তাবলী", 20, GREEN, true));
		ScrollView scroll = new ScrollView(this);
		LinearLayout content = column();
		scroll.addView(content);
		TextView status = text("ওয়েবসাইটের নীতিমালা আনা হচ্ছে…", 15, MUTED, false);
		content.addView(status);
		host.addView(scroll, new LinearLayout.LayoutParams(-1,
				Math.min(dp(420), (int) (getResources().getDisplayMetrics().heightPixels * 0.56f))));
		// Retry rebuilds the whole dialog so its state starts fresh; it stays hidden until a load
		// fails.
		Button retry = button(content, "আবার চেষ্টা করুন", () -> {
			dialog.dismiss();
			showPolicies();
		}, false);
		retry.setVisibility(View.GONE);
		button(host, "বন্ধ করুন", dialog::dismiss, true);
		dialog.setContentView(host);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.gravity = Gravity.BOTTOM;
			attributes.dimAmount = .5f;
			window.setAttributes(attributes);
		}
		NativeTypography.apply(host);
		dialog.show();
		// Width is set after show(), on the window as shown.
		if (window != null) {
			window.setLayout(-1, -2);
		}
		int screen = generation;
		api.call("legal_documents", null, (data, error, code) -> {
			// Ignored once the dialog was closed or the page changed while loading.
			if (isFinishing() || isDestroyed() || !dialog.isShowing() || screen != generation) {
				return;
			}
			if (error != null) {
				status.setText(error);
				retry.setVisibility(View.VISIBLE);
				return;
			}
			content.removeAllViews();
			JSONArray documents = data.optJSONArray("items");
			if (documents == null || documents.length() == 0) {
				content.addView(text("নীতিমালা পাওয়া যায়নি। পরে চেষ্টা করুন।", 15, MUTED, false));
				return;
			}
			for (int i = 0; i < documents.length(); i++) {
				JSONObject document = documents.optJSONObject(i);
				if (document == null) {
					continue;
				}
				TextView title = text(document.optString("title"), 18, GREEN, true);
				title.setPadding(0, dp(16), 0, dp(6));
				content.addView(title);
				TextView policyText = text(document.optString("text"), 15, INK, false);
				policyText.setTextIsSelectable(true);
				// A mask of 0 turns off automatic linking, so the policy text stays plain
				// selectable text.
				policyText.setAutoLinkMask(0);
				policyText.setPadding(0, 0, 0, dp(12));
				content.addView(policyText);
			}
			NativeTypography.apply(content);
		});
	}

	/* Membership screens */
	private void login() {
		LinearLayout c = authStart("লগইন");
		EditText identity = authField(c, "মোবাইল অথবা ইমেইল", "মোবাইল অথবা ইমেইল লিখুন", "",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 62413);
		EditText password = authField(c, "পাসওয়ার্ড", "পাসওয়ার্ড লিখুন", "",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 61475);
		authShowPasswords(c, password);
		authPrimary(c, "লগইন করুন", () -> {
			if (val(identity).isEmpty() || val(password).isEmpty()) {
				toast("মোবাইল/ইমেইল ও পাসওয়ার্ড দিন।");
				return;
			}
			request("login", NativeApi.obj("identity", val(identity), "password", password.getText().toString()), d -> {
				// The back stack is cleared so back after signing in cannot return to the login
				// form.
				api.rememberSession(false);
				back.clear();
				// A response with features already holds the bootstrap data.
				if (d.optJSONObject("features") != null) {
					applyBootstrap(d, false);
				} else {
					user = d.optJSONObject("user");
					bootstrap();
				}
			});
		});
		authLinks(c, "login");
	}

	/**
	 * Sends the 6-digit code with the challenge stored by register() or applyBootstrap. Success
	 * clears both registration fields and bootstraps as the new user; the code field is limited to
	 * 6 characters.
	 */
	private void verifyEmail() {
		heading("ইমেইল যাচাই করুন", registrationHint + " ঠিকানায় পাঠানো কোড দিন");
		LinearLayout card = card(body);
		card.addView(icon(8, GREEN, 42));
		note(card, "কোড ১০ মিনিট কার্যকর। ইনবক্স ও স্প্যাম ফোল্ডার দেখুন।");
		EditText code = field(card, "৬ সংখ্যার যাচাই কোড *", "", InputType.TYPE_CLASS_NUMBER, false);
		code.setTextSize(25);
		code.setLetterSpacing(.25f);
		code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		button(card, "ইমেইল যাচাই করে প্রবেশ করুন", () -> request("register_verify", NativeApi.obj("challenge", registrationChallenge, "code", val(code)), d -> {
			registrationChallenge = "";
			registrationHint = "";
			user = d.optJSONObject("user");
			back.clear();
			bootstrap();
		}), true);
		button(card, "আবার কোড পাঠান", () -> request("register_resend", NativeApi.obj("challenge", registrationChallenge),
				d -> toast(d.optString("_message"))), false);
		button(card, "রেজিস্ট্রেশন ফর্মে ফিরুন", () -> open("register", 0, false), false);
	}

	/**
	 * Consent and matching passwords are checked locally before the request. The phone field
	 * starts with "+880". On success the password fields are cleared and the verification
	 * challenge is stored for verify_email.
	 */
	private void register() {
		LinearLayout c = authStart("সাইন-আপ");
		EditText name = authField(c, "পূর্ণ নাম", "আপনার পুরো নাম লিখুন", "",
				InputType.TYPE_CLASS_TEXT, 61447);
		EditText email = authField(c, "ইমেইল", "ইমেইল ঠিকানা লিখুন", "",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 61664);
		EditText phone = authField(c, "মোবাইল নম্বর", "দেশের কোডসহ মোবাইল নম্বর", "+880",
				InputType.TYPE_CLASS_PHONE, 62413);
		EditText password = authField(c, "পাসওয়ার্ড", "অন্তত ৬ অক্ষরের পাসওয়ার্ড", "",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 61475);
		EditText confirm = authField(c, "পাসওয়ার্ড নিশ্চিত করুন", "পাসওয়ার্ড আবার লিখুন", "",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 61475);
		authShowPasswords(c, password, confirm);
		TextView privacy = text("গোপনীয়তা নীতি ও শর্তাবলী পড়ুন", 14, ACCENT, true);
		privacy.setMinHeight(dp(48));
		privacy.setGravity(Gravity.CENTER_VERTICAL);
		privacy.setPaintFlags(privacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		c.addView(privacy);
		privacy.setOnClickListener(view -> showPolicies());
		CheckBox accepted = new CheckBox(this);
		accepted.setText("আমি নীতি ও শর্তাবলীতে সম্মত");
		accepted.setTextSize(14);
		accepted.setTextColor(INK);
		accepted.setButtonTintList(ColorStateList.valueOf(ACCENT));
		accepted.setMinHeight(dp(44));
		c.addView(accepted);
		authPrimary(c, "অ্যাকাউন্ট তৈরি করুন", () -> {
			if (!accepted.isChecked()) {
				toast("নীতি ও শর্তাবলীতে সম্মতি দিন।");
				return;
			}
			// The passwords are compared raw and sent raw, so surrounding spaces count.
			if (!password.getText().toString().equals(confirm.getText().toString())) {
				confirm.setError("দুটি পাসওয়ার্ড মিলিয়ে দিন");
				return;
			}
			request("register", NativeApi.obj("name", val(name), "email", val(email), "phone", val(phone), "password", password.getText().toString(),
					"otp_flow", "email"), d -> {
				password.setText("");
				confirm.setText("");
				registrationChallenge = d.optString("challenge");
				registrationHint = d.optString("email_hint");
				open("verify_email", 0, true);
			});
		});
		authLinks(c, "register");
	}

    /**
     * Two-step reset. The code and new-password section stays hidden until reset_send succeeds,
     * which also locks the email field; the change-email link reverses that and empties the second
     * step. reset_confirm sends only the code and the new password.
     */
    private void reset() {
        LinearLayout c = authStart("\u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u09b0\u09bf\u09b8\u09c7\u099f");
        EditText email = authField(c, "\u0985\u09cd\u09af\u09be\u0995\u09be\u0989\u09a8\u09cd\u099f\u09c7\u09b0 \u0987\u09ae\u09c7\u0987\u09b2", "\u0987\u09ae\u09c7\u0987\u09b2 \u09a0\u09bf\u0995\u09be\u09a8\u09be \u09b2\u09bf\u0996\u09c1\u09a8", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0xf0e0);
        LinearLayout verification = column();
        EditText code = authField(verification, "\u09af\u09be\u099a\u09be\u0987 \u0995\u09cb\u09a1", "\u0987\u09ae\u09c7\u0987\u09b2\u09c7\u09b0 \u09ec \u09b8\u0982\u0996\u09cd\u09af\u09be\u09b0 \u0995\u09cb\u09a1", "", InputType.TYPE_CLASS_NUMBER, 0xf3ed);
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        EditText password = authField(verification, "\u09a8\u09a4\u09c1\u09a8 \u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1", "\u09a8\u09a4\u09c1\u09a8 \u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u09b2\u09bf\u0996\u09c1\u09a8", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0xf023);
        EditText confirm = authField(verification, "\u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u09a8\u09bf\u09b6\u09cd\u099a\u09bf\u09a4 \u0995\u09b0\u09c1\u09a8", "\u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u0986\u09ac\u09be\u09b0 \u09b2\u09bf\u0996\u09c1\u09a8", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0xf023);
        authShowPasswords(verification, password, confirm);
        authPrimary(verification, "\u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09a3", () -> {
            if (!password.getText().toString().equals(confirm.getText().toString())) { confirm.setError("\u09a6\u09c1\u099f\u09bf \u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u09ae\u09bf\u09b2\u09bf\u09df\u09c7 \u09a6\u09bf\u09a8"); return; }
            request("reset_confirm", NativeApi.obj("code", val(code), "password", password.getText().toString()), d -> { password.setText(""); confirm.setText(""); toast(d.optString("_message")); open("login", 0, false); });
        });
        verification.setVisibility(View.GONE);
        authPrimary(c, "\u09af\u09be\u099a\u09be\u0987 \u0995\u09cb\u09a1 \u09aa\u09be\u09a0\u09be\u09a8", () -> request("reset_send", NativeApi.obj("email", val(email)), d -> { toast(d.optString("_message")); email.setEnabled(false); verification.setVisibility(View.VISIBLE); }));
        TextView change = text("\u0987\u09ae\u09c7\u0987\u09b2 \u09aa\u09b0\u09bf\u09ac\u09b0\u09cd\u09a4\u09a8 \u0995\u09b0\u09c1\u09a8", 13, ACCENT, false);
        change.setMinHeight(dp(44)); change.setGravity(Gravity.CENTER_VERTICAL); c.addView(change);
        change.setOnClickListener(v -> { email.setEnabled(true); verification.setVisibility(View.GONE); code.setText(""); password.setText(""); confirm.setText(""); email.requestFocus(); });
        c.addView(verification);
        authLinks(c, "reset");
    }

    /**
     * Home banner targets: a "shop" target opens the shop when the catalog is on; "service:17"
     * opens service 17 (substring(8) is "17"); anything else opens the category list with the
     * search cleared.
     */
    private void homeBanners(LinearLayout targetView, JSONArray items) {
        if (items == null || items.length() == 0) return;
        targetView.addView(new NativeBannerSlider(this, items, images, target -> {
            String route = "shop";
            if (!target.startsWith("shop") || !catalog) {
                if (target.matches("service:[0-9]+")) { open("service", Integer.parseInt(target.substring(8)), true); return; }
                query = ""; route = "categories";
            }
            open(route, 0, true);
        }, !page.equals("home")), new LinearLayout.LayoutParams(-1, -2));
        space(targetView, 6);
    }

    /**
     * Search box for the shop or services list. A chosen suggestion and a typed submit both store
     * query and rebuild the list. The current category is kept only when already on that list: on
     * shop with category 4 it opens shop 4, from categories it opens services 0. Both are ignored
     * while a request is running.
     */
    private void search(boolean shop) {
        LinearLayout box = row(); box.setPadding(dp(10), 0, dp(4), 0);
        GradientDrawable outline = background(0xffffffff, 12); outline.setStroke(dp(1), 0xffd8e7df); box.setBackground(outline);
        box.addView(icon(7, MUTED, 20));
        NativeSearchBox search = new NativeSearchBox(this, api, shop, user.optLong("id"), query, chosen -> {
            if (progress.getVisibility() == View.VISIBLE) return;
            // The keyboard is hidden before the page is rebuilt.
            query = chosen; ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            open(shop ? "shop" : "services", shop ? page.equals("shop") ? itemId : 0 : page.equals("services") ? itemId : 0, false);
        });
        search.setHint(shop ? "\u09aa\u09a3\u09cd\u09af \u0996\u09c1\u0981\u099c\u09c1\u09a8" : "\u09b8\u09c7\u09ac\u09be \u0996\u09c1\u0981\u099c\u09c1\u09a8 (\u09af\u09c7\u09ae\u09a8: \u09aa\u09be\u09b8\u09aa\u09cb\u09b0\u09cd\u099f, \u098f\u09a8\u0986\u0987\u09a1\u09bf\u2026)"); search.setContentDescription(shop ? "\u09aa\u09a3\u09cd\u09af \u0996\u09c1\u0981\u099c\u09c1\u09a8" : "\u09b8\u09c7\u09ac\u09be \u0996\u09c1\u0981\u099c\u09c1\u09a8"); search.setSingleLine(true); search.setTextSize(13); search.setTextColor(INK); search.setHintTextColor(MUTED); search.setBackgroundColor(0); search.setPadding(dp(8), 0, 0, 0);
        box.addView(search, new LinearLayout.LayoutParams(0, dp(40), 1));
        Runnable submit = () -> {
            if (progress.getVisibility() == View.VISIBLE) return;
            // The raw text is recorded in the search history first; query takes the normalised
            // val() form.
            search.remember(); query = val(search); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0);
            open(shop ? "shop" : "services", shop ? page.equals("shop") ? itemId : 0 : page.equals("services") ? itemId : 0, false);
        };
        // Tap searches; a long press clears the stored search history.
        ImageButton find = new ImageButton(this); find.setImageDrawable(new NativeIcon(7, GREEN)); find.setBackgroundColor(0); find.setPadding(dp(11), dp(11), dp(11), dp(11)); find.setContentDescription("\u0996\u09c1\u0981\u099c\u09c1\u09a8"); box.addView(find, new LinearLayout.LayoutParams(dp(44), dp(44))); find.setOnClickListener(v -> submit.run()); find.setOnLongClickListener(v -> { search.clearHistory(); return true; });
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setOnEditorActionListener((v, action, event) -> { if (action == EditorInfo.IME_ACTION_SEARCH) { submit.run(); return true; } return false; });
        // The box sits in a fixed 44 dp anchor so the list keeps its position when the box moves
        // into the sticky bar and back.
        searchBox = box; searchAnchor = new FrameLayout(this); searchAnchor.addView(box, new FrameLayout.LayoutParams(-1, dp(44)));
        body.addView(searchAnchor, new LinearLayout.LayoutParams(-1, dp(44)));
    }

    // Moves the search box into the sticky bar once the page scrolls past its anchor, and back again.
    private void updateStickySearch() { if (searchAnchor == null || searchBox == null) return; boolean fixed = scroll.getScrollY() > 0 && scroll.getScrollY() >= searchAnchor.getTop(); if (fixed && searchBox.getParent() == searchAnchor) { searchAnchor.removeView(searchBox); stickySearch.addView(searchBox, new LinearLayout.LayoutParams(-1, dp(44))); stickySearch.setVisibility(View.VISIBLE); } else if (!fixed && searchBox.getParent() == stickySearch) { stickySearch.removeView(searchBox); stickySearch.setVisibility(View.GONE); searchAnchor.addView(searchBox, new FrameLayout.LayoutParams(-1, dp(44))); } }

    /**
     * Text that already holds Bengali script is returned trimmed. Other text is matched to an icon
     * family by ServiceIconCatalog and replaced by that family's fixed label; unmatched families
     * return the input unchanged.
     */
    private String categoryLabel(String raw) { if (raw.matches(".*[\u0980-\u09FF].*")) return raw.trim(); String family = ServiceIconCatalog.select(raw, raw).name; switch (family) { case "driving": return "\u09a1\u09cd\u09b0\u09be\u0987\u09ad\u09bf\u0982 \u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8"; case "birth-certificate": case "death-certificate": return "\u099c\u09a8\u09cd\u09ae \u0993 \u09ae\u09c3\u09a4\u09cd\u09af\u09c1 \u09a8\u09bf\u09ac\u09a8\u09cd\u09a7\u09a8"; case "land": return "\u09ad\u09c2\u09ae\u09bf \u09b8\u09c7\u09ac\u09be"; case "tax": return "\u0987-\u099f\u09bf\u09a8"; case "education": return "\u09ad\u09b0\u09cd\u09a4\u09bf \u0986\u09ac\u09c7\u09a6\u09a8"; case "trade-license": return "\u099f\u09cd\u09b0\u09c7\u09a1 \u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8"; case "certificate": return "\u09b8\u09a8\u09a6\u09aa\u09a4\u09cd\u09b0"; case "employment": return "\u099a\u09be\u0995\u09b0\u09bf \u0993 \u09a8\u09bf\u09df\u09cb\u0997"; case "resume": return "\u09b8\u09bf\u09ad\u09bf \u0993 \u09b0\u09bf\u099c\u09bf\u0989\u09ae"; case "hotel": return "\u09b9\u09cb\u099f\u09c7\u09b2 \u09ac\u09c1\u0995\u09bf\u0982"; case "allowance": return "\u09b8\u09b0\u0995\u09be\u09b0\u09bf \u09ad\u09be\u09a4\u09be"; case "electricity": return "\u09ac\u09bf\u09b2 \u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f"; case "passport": return "\u09aa\u09be\u09b8\u09aa\u09cb\u09b0\u09cd\u099f"; case "identity": return "\u098f\u09a8\u0986\u0987\u09a1\u09bf"; case "notary": return "\u09a8\u09cb\u099f\u09be\u09b0\u09bf"; case "visa": return "\u09ad\u09bf\u09b8\u09be"; case "flight": case "ticket": return "\u099f\u09bf\u0995\u09bf\u099f \u09ac\u09c1\u0995\u09bf\u0982"; case "bmet": return "\u09ac\u09bf\u098f\u09ae\u0987\u099f\u09bf"; case "police-clearance": return "\u09aa\u09c1\u09b2\u09bf\u09b6 \u0995\u09cd\u09b2\u09bf\u09df\u09be\u09b0\u09c7\u09a8\u09cd\u09b8"; case "courier": return "\u0995\u09c1\u09b0\u09bf\u09df\u09be\u09b0"; case "software": return "\u09b8\u09ab\u099f\u0993\u09df\u09cd\u09af\u09be\u09b0"; case "attestation": return "\u09b8\u09a4\u09cd\u09af\u09be\u09df\u09a8"; case "mobile": return "\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u09b0\u09bf\u099a\u09be\u09b0\u09cd\u099c"; case "banking": return "\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u09ac\u09cd\u09af\u09be\u0982\u0995\u09bf\u0982"; case "facebook": return "\u09ab\u09c7\u09b8\u09ac\u09c1\u0995"; case "youtube": return "\u0987\u0989\u099f\u09bf\u0989\u09ac"; case "design": return "\u0997\u09cd\u09b0\u09be\u09ab\u09bf\u0995 \u09a1\u09bf\u099c\u09be\u0987\u09a8"; case "website": return "\u0993\u09df\u09c7\u09ac\u09b8\u09be\u0987\u099f"; case "data": return "\u09a1\u09be\u099f\u09be \u09aa\u09cd\u09af\u09be\u0995\u09c7\u099c"; default: return raw; } }

    /**
     * Services list, page by page. Page 1 adds the heading (named from categoryNames), a banner
     * slot and the search box, and records serviceSnapshot in the format syncVisibleMenu compares.
     * Each page appends up to 30 tiles; a "more" button disables itself and appends the next page.
     */
    private void services(int number, String search) {
        LinearLayout banners = column(); if (number == 1) { heading(itemId > 0 ? categoryNames.getOrDefault(itemId, "\u0995\u09cd\u09af\u09be\u099f\u09be\u0997\u09b0\u09bf\u09b0 \u09b8\u09c7\u09ac\u09be") : "\u09b8\u0995\u09b2 \u09b8\u09c7\u09ac\u09be", "\u099a\u09be\u09b2\u09c1 \u09a5\u09be\u0995\u09be \u09b8\u09c7\u09ac\u09be \u0993 \u0986\u09aa\u09a8\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09aa\u09cd\u09b0\u09af\u09cb\u099c\u09cd\u09af \u09a6\u09be\u09ae"); body.addView(banners); search(false); }
        // Tapping a services banner only scrolls down past the banners.
        request("services&page=" + number + "&q=" + Uri.encode(search) + (itemId > 0 ? "&category_id=" + itemId : ""), null, d -> { if (number == 1) { JSONArray slides = d.optJSONArray("banners"); if (slides != null && slides.length() > 0) banners.addView(new NativeBannerSlider(this, slides, images, target -> scroll.smoothScrollTo(0, banners.getBottom()))); }
            if (number == 1) serviceSnapshot = (d.optJSONArray("items") == null ? "[]" : d.optJSONArray("items").toString()) + "|" + (d.optJSONArray("banners") == null ? "[]" : d.optJSONArray("banners").toString());
            // A scroll offset left by syncVisibleMenu is applied once, after the rebuilt list is
            // laid out.
            serviceGrid(body, d.optJSONArray("items"), 30); if (number == 1 && menuRestoreY >= 0) { int y = menuRestoreY; menuRestoreY = -1; scroll.post(() -> scroll.scrollTo(0, y)); } if (d.optBoolean("has_more")) { Button more = button(body, "\u0986\u09b0\u0993 \u09b8\u09c7\u09ac\u09be \u09a6\u09c7\u0996\u09c1\u09a8", () -> {}, false); more.setOnClickListener(v -> { if (progress.getVisibility() == View.VISIBLE) return; v.setEnabled(false); services(number + 1, search); }); } }); }
    /**
     * Picks a NativeIcon type by keyword, checked in this order with the first match winning;
     * names that match nothing get type 3.
     */
    private int serviceIcon(String name) { String n = name.toLowerCase(java.util.Locale.ROOT); if (n.contains("\u09aa\u09be\u09b8\u09aa\u09cb\u09b0\u09cd\u099f") || n.contains("passport")) return 8; if (n.contains("\u099c\u09a8\u09cd\u09ae") || n.contains("birth")) return 12; if (n.contains("nid") || n.contains("\u098f\u09a8\u0986\u0987\u09a1\u09bf") || n.contains("\u099c\u09be\u09a4\u09c0\u09df")) return 13; if (n.contains("visa") || n.contains("\u09ad\u09bf\u09b8\u09be")) return 14; if (n.contains("\u09ac\u09bf\u09b2") || n.contains("\u09ac\u09bf\u09a6\u09cd\u09af\u09c1\u09ce") || n.contains("bill")) return 20; if (n.contains("\u09a1\u09cd\u09b0\u09be\u0987\u09ad") || n.contains("driving")) return 21; if (n.contains("\u09b9\u09cb\u09b8\u09cd\u099f") || n.contains("\u0993\u09df\u09c7\u09ac") || n.contains("domain")) return 22; if (n.contains("\u099f\u09bf\u09a8") || n.contains("\u0995\u09b0") || n.contains("tax")) return 23; if (n.contains("\u099f\u09bf\u0995\u09c7\u099f") || n.contains("\u09ab\u09cd\u09b2\u09be\u0987\u099f") || n.contains("ticket")) return 24; if (n.contains("\u09ae\u09cb\u09ac\u09be\u0987\u09b2") || n.contains("\u09b0\u09bf\u099a\u09be\u09b0\u09cd\u099c")) return 25; return 3; }
    private static final int PICK_ATTACHMENT = 301;
    private static final int CAPTURE_ATTACHMENT = 303;

    /**
     * Four-column tile grid of at most limit services. A short last row is padded with empty cells
     * so tiles keep the same width: 10 services give rows of 4, 4 and 2 tiles plus 2 blanks. An
     * empty list shows a single notice card.
     */
    private void serviceGrid(LinearLayout b, JSONArray services, int limit) {
        if (services == null || services.length() == 0) {
            LinearLayout empty = card(b);
            empty.addView(text("কোনো সেবা পাওয়া যায়নি", 17, GREEN, true));
            note(empty, "অন্য নামে খুঁজুন অথবা পরে আবার দেখুন।");
            return;
        }
        int count = Math.min(limit, services.length());
        int columns = 4;  // Always 4 columns
        // The font scale is never taken below 1, so tiles grow with large text but never shrink.
        float textScale = Math.max(1f, getResources().getConfiguration().fontScale);
        for (int from = 0; from < count; from += columns) {
            LinearLayout line = row();
            line.setGravity(Gravity.TOP);
            for (int k = 0; k < columns; k++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                lp.setMargins(dp(3), dp(8), dp(3), dp(9));
                int index = from + k;
                if (index >= count) { line.addView(new View(this), lp); continue; }
                JSONObject service = services.optJSONObject(index);
                final String name = service.optString("name");
                final String category = service.optString("category", name);
                LinearLayout tile = column();
                tile.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                tile.setPadding(dp(2), dp(3), dp(2), dp(4));
                // Minimum height is 100 + 35 × scale dp: 135 dp at scale 1, 150.5 dp at scale 1.3.
                tile.setMinimumHeight(dp(100 + 35 * textScale));
                tile.addView(serviceArtwork(category, category, 52));
                TextView title = text(name, 13, 0xff000000, true);
                title.setGravity(Gravity.CENTER); title.setMinLines(2); title.setMaxLines(3);
                title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(0, dp(9), 0, dp(3));
                tile.addView(title, new LinearLayout.LayoutParams(-1, -2));
                // Unavailable services show a closed label. Otherwise price_label wins when
                // present; a null price shows a "see price in form" text; any other price is shown
                // after "৳ ".
                TextView price = text(service.optBoolean("available", true) ? service.optString(
                    "price_label", service.isNull("price") ? "ফর্মে মূল্য দেখুন" : "৳ "
                        + service.optString("price")) : "এখন বন্ধ", 13,
                    ACCENT, true);
                price.setGravity(Gravity.CENTER); tile.addView(price, new LinearLayout.LayoutParams(-1, -2));
                tile.setContentDescription(name + ", আবেদন খুলুন");
                tile.setOnClickListener(view -> {
                    if (!service.optBoolean("available", true)) {
                        toast("সেবাটি এখন চালু নেই। অ্যাডমিনকে জানান।"); return;
                    }
                    // Entries marked is_shop lead into the shop with the search cleared instead of
                    // a service form.
                    if (service.optBoolean("is_shop")) { query = ""; open("shop", 0, true); }
                    else open("service", service.optInt("id"), true);
                });
                line.addView(tile, lp);
            }
            b.addView(line);
        }
        space(b, 8);
    }

    /**
     * Service application page. It shows the service header and fee, then the server-described
     * form: name and phone, dynamic fields from NativeServiceForm, and attachment slots. On submit
     * it validates, asks for a quote and sends the order with the files. A service without a form
     * shows a notice and no form.
     */
    private void service(int id) {
        request("service&id=" + id, null, data -> {
            JSONObject svc = data.optJSONObject("service"), form = data.optJSONObject("form");
            if (svc == null) return;
            heading("সেবার আবেদন", svc.optString("name"));
            LinearLayout detail = card(body);
            LinearLayout meta = row();
            final String category = svc.optString("category", svc.optString("name"));
            ImageView icon = serviceArtwork(category, category, 54);
            meta.addView(icon);
            TextView name = text(svc.optString("name"), 16, GREEN, true);
            name.setPadding(dp(12), 0, 0, 0); meta.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView fee = text(svc.optString("price_label", svc.isNull("price")
                ? "ফর্মে মূল্য\nযাচাই করুন" : "মূল্য\n৳ " + svc.optString("price")), 12, GREEN, true);
            fee.setPadding(dp(8), dp(6), dp(8), dp(6)); fee.setBackground(background(0xffe2f4ea, 9));
            fee.setGravity(Gravity.CENTER); meta.addView(fee, new LinearLayout.LayoutParams(dp(94), -2));
            detail.addView(meta);
            TextView desc = text(svc.optString("description"), 13, MUTED, false);
            desc.setMaxLines(2); desc.setEllipsize(TextUtils.TruncateAt.END);
            desc.setPadding(0, dp(8), 0, 0); detail.addView(desc);
            if (!svc.optString("details").isEmpty()) {
                TextView info = text("সেবার বিস্তারিত দেখুন ›", 13, ACCENT, true);
                info.setPadding(0, dp(8), 0, 0); detail.addView(info);
                info.setOnClickListener(view -> new AlertDialog.Builder(this)
                    .setTitle(svc.optString("name")).setMessage(svc.optString("description") + "\n\n"
                        + svc.optString("details")).setPositiveButton("বন্ধ করুন", null).show());
            }
            // Without a form description there is nothing to submit, so the page stops after the
            // details card.
            if (form == null) { note(detail, "এই সেবার নতুন ফর্ম পেতে সার্ভারের আপডেট প্রয়োজন।"); return; }
            LinearLayout formCard = card(body);
            formCard.addView(text("আবেদনকারীর তথ্য", 19, GREEN, true));
            EditText customerName = field(formCard, form.optString("customer_name_label", "আবেদনকারীর নাম") + " *",
                user.optString("name"), InputType.TYPE_CLASS_TEXT, false);
            final String phonePrefix = "+880";
            // When the phone field is shown it starts at "+880"; otherwise it holds the account
            // phone, falling back to the prefix.
            EditText customerPhone = field(formCard, form.optString("customer_phone_label", "যোগাযোগের মোবাইল নম্বর") + " *",
                form.optBoolean("show_customer_phone", true) ? phonePrefix : user.optString("phone", phonePrefix),
                InputType.TYPE_CLASS_PHONE, false);
            NativeServiceForm dynamic = new NativeServiceForm(this, formCard, form);
            ArrayList<EditText> textDrafts = new ArrayList<>();
            textDrafts.add(customerName); textDrafts.add(customerPhone);
            textDrafts.addAll(Arrays.asList(dynamic.draftFields()));
            // The schema version is part of the draft key, so a changed form gets a new key and
            // old drafts are not mapped onto fields in a different order.
            int schemaVersion = form.optInt("version", 1);
            // Draft order is name, phone, then the dynamic fields; restored values are matched by
            // position, so this order must not change.
            attachDraft("service_schema" + schemaVersion + "_" + id, formCard,
                textDrafts.toArray(new EditText[0]), dynamic.draftSelects());
            // Set after the draft restore so the phone digits are shown plainly.
            customerPhone.setTransformationMethod(null);
            customerPhone.setLongClickable(true);
            // A restored or account value that lacks the prefix or holds '*' is replaced by the
            // bare prefix.
            if (form.optBoolean("show_customer_phone", true) && (!val(customerPhone).startsWith(phonePrefix)
                || val(customerPhone).contains("*"))) customerPhone.setText(phonePrefix);
            // Optional default fields are hidden only when they already hold a value.
            hideDefaultField(formCard, customerName, form.optBoolean("show_customer_name", true));
            hideDefaultField(formCard, customerPhone, form.optBoolean("show_customer_phone", true));
            if (customerPhone.getVisibility() == View.VISIBLE && val(customerPhone).isEmpty())
                customerPhone.setText(phonePrefix);
            LinearLayout docs = card(body); docs.addView(text("ডকুমেন্ট যুক্ত করুন", 19, GREEN, true));
            note(docs, "প্রয়োজনীয় ফাইল আলাদাভাবে বেছে দিন। সব ফাইল মিলিয়ে সর্বোচ্চ ২৫MB।");
            JSONArray attachmentRules = form.optJSONArray("attachments");
            if (attachmentRules != null) for (int i = 0; i < attachmentRules.length(); i++)
                uploadSlot(docs, attachmentRules.optJSONObject(i));
            if (attachmentRules == null || attachmentRules.length() == 0) docs.setVisibility(View.GONE);
            // Created once per page build, so repeated submits from this screen carry the same
            // request id.
            final String requestId = UUID.randomUUID().toString();
            button(body, "অর্ডার জমা দিন", () -> {
                if (progress.getVisibility() == View.VISIBLE) return;
                if (val(customerName).isEmpty()) { customerName.setError("নাম দিন"); customerName.requestFocus(); return; }
                // The phone is validated only when the field is visible; a hidden one is sent as
                // it stands.
                if (customerPhone.getVisibility() == View.VISIBLE && !validServicePhone(customerPhone)) return;
                if (!dynamic.validate()) return;
                if (attachmentRules != null) for (int i = 0; i < attachmentRules.length(); i++) {
                    JSONObject rule = attachmentRules.optJSONObject(i);
                    // Each required slot must have a file under its key; otherwise the page
                    // scrolls to the attachments card.
                    if (rule != null && rule.optBoolean("required") && !attachmentFiles.containsKey(rule.optString("key"))) {
                        toast(rule.optString("label") + " নির্বাচন করুন।"); scroll.smoothScrollTo(0, docs.getTop()); return;
                    }
                }
                // Values are read before the requests so edits during the round trips do not
                // change what is sent.
                final String draftName = val(customerName); final String draftPhone = val(customerPhone);
                final JSONObject fields = dynamic.values();
                View keyboardOwner = getCurrentFocus(); if (keyboardOwner != null) ((InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(keyboardOwner.getWindowToken(), 0);
                // The quote runs first; its price goes into the fee chip and is sent as
                // quoted_price with the order.
                request("service_quote", NativeApi.obj("service_id", id, "fields", fields), quote -> {
                    fee.setText("৳ " + quote.optString("price"));
                    submitService(NativeApi.obj("service_id", id, "customer_name", draftName,
                        "customer_phone", draftPhone, "fields", fields, "details", "",
                        "quoted_price", quote.optString("price"), "request_id", requestId), order -> {
                        clearDraft(); toast("অর্ডার জমা হয়েছে।"); JSONObject placed = order.optJSONObject("order");
                        // Opens the new order, or order 0 when the response has no order object.
                        open("order", placed == null ? 0 : placed.optInt("id"), false);
                    });
                });
            }, true);
        });
    }

    /**
     * Deletes every selected temp file, then forgets the slots and their previews.
     */
    private void clearAttachments() {
        for (NativeApi.Upload upload : attachmentFiles.values()) if (upload.file != null) upload.file.delete();
        attachmentFiles.clear(); filePreviews.clear();
    }

    /**
     * Replaces the slot's file, deleting the old temp file, and redraws that slot's preview if one
     * is registered.
     */
    private void storeAttachment(NativeApi.Upload upload) {
        NativeApi.Upload replaced = attachmentFiles.put(upload.field, upload);
        if (replaced != null && replaced.file != null) replaced.file.delete();
        LinearLayout preview = filePreviews.get(upload.field);
        if (preview != null) NativeFilePreview.show(this, preview, upload);
    }

    /**
     * One attachment slot: a label, file and camera buttons, and a preview area registered under
     * the slot key. Each button records the slot, the label and the screen generation before
     * starting so the result is filed correctly. The "photo" key limits the picker to images.
     */
    private void uploadSlot(LinearLayout target, JSONObject rule) {
        LinearLayout card = card(target);
        final String key = rule.optString("key", "document");
        final LinearLayout preview = column();
        filePreviews.put(key, preview);
        TextView label = text(rule.optString("label") + " · সর্বোচ্চ ১০MB", 13, MUTED, true);
        card.addView(label);
        LinearLayout actions = row(); card.addView(actions);
        Button file = button(actions, "ফাইল নির্বাচন করুন", () -> {
            activeAttachment = key; uploadLabel = label; attachmentScreen = generation;
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT); pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType(key.equals("photo") ? "image/*" : "*/*");
            try { startActivityForResult(pick, PICK_ATTACHMENT); } catch (ActivityNotFoundException e) {
                toast("ফাইল বাছাইয়ের অ্যাপ পাওয়া যায়নি।"); }
        }, false);
        Button camera = button(actions, "ক্যামেরায় ছবি তুলুন", () -> {
            activeAttachment = key; uploadLabel = label; attachmentScreen = generation;
            try { startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_ATTACHMENT); }
            catch (ActivityNotFoundException e) { toast("ক্যামেরা অ্যাপ পাওয়া যায়নি।"); }
        }, false);
        // The two buttons share the row equally at 64 dp, with a 12 dp gap before the camera
        // button.
        for (Button half : new Button[]{file, camera}) {
            half.setTextSize(12); half.setMinWidth(0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(64), 1);
            params.topMargin = dp(12); params.bottomMargin = dp(12);
            if (half == camera) params.leftMargin = dp(12);
            half.setLayoutParams(params);
        }
        preview.setPadding(0, dp(10), 0, dp(12)); card.addView(preview);
    }

    /**
     * Sends the service order with every selected file. It sets the progress bar itself instead of
     * going through request(), so the read and write counters are not involved; a result for
     * another screen is dropped.
     */
    private void submitService(JSONObject payload, Result done) {
        final int screen = generation; progress.setVisibility(View.VISIBLE);
        api.callAttachments("service_order", payload, new ArrayList<>(attachmentFiles.values()), (data, error, status) -> {
            if (isFinishing() || isDestroyed() || screen != generation) return;
            progress.setVisibility(View.INVISIBLE);
            if (error != null) { new AlertDialog.Builder(this).setTitle("আবেদন জমা হয়নি")
                .setMessage(error).setPositiveButton("ঠিক আছে", null).show(); return; }
            done.done(data);
        });
    }

    /**
     * Generic picker pair with its own label and no slot key of its own.
     */
    private void uploadPicker(LinearLayout form) {
        uploadLabel = text("PDF, ছবি, Office বা ZIP (ঐচ্ছিক) · সর্বোচ্চ ১০MB", 13, MUTED, false);
        form.addView(uploadLabel);
        button(form, "ছবি বা ডকুমেন্ট বাছাই", () -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*"); try { startActivityForResult(i, PICK_ATTACHMENT); } catch (ActivityNotFoundException e) { toast("ফাইল বাছাইয়ের অ্যাপ পাওয়া যায়নি।"); }
        }, false);
        button(form, "ক্যামেরায় ছবি তুলুন", () -> {
            try {
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(i, CAPTURE_ATTACHMENT);
            } catch (ActivityNotFoundException e) { toast("ক্যামেরা অ্যাপ পাওয়া যায়নি।"); }
        }, false);
    }

    private void orders(boolean shop) { orders(shop, 1); }

    /**
     * Cancelled and rejected statuses are shown red; every other status green.
     */
    private TextView statusChip(String s) {
        boolean bad = Arrays.asList("cancelled", "rejected").contains(s);
        TextView chip = text(status(s), 11, bad ? 0xffb42318 : GREEN, true);
        chip.setPadding(dp(10), dp(6), dp(10), dp(6));
        chip.setBackground(background(bad ? 0xfffeece9 : 0xffdff3e6, 10));
        return chip;
    }

    /**
     * Maps server status codes to display text; completed and delivered share one label, and
     * unknown codes are shown as they are.
     */
    private String status(String s){ switch(s){ case "pending":return "অপেক্ষমাণ"; case "processing":return "প্রসেসিং"; case "approved":return "অনুমোদিত"; case "completed":case "delivered":return "সম্পন্ন"; case "rejected":return "প্রত্যাখ্যাত"; case "cancelled":return "বাতিল"; case "shipped":return "পাঠানো হয়েছে"; case "paid":return "পরিশোধিত"; case "unpaid":return "অপরিশোধিত"; case "refunded":return "ফেরত দেওয়া হয়েছে"; default:return s; }}

    /**
     * Four-step progress for an order: product and service orders have different steps. Each
     * step's time comes from the event with that status, later events overwriting earlier ones. A
     * status outside the steps shows a chip and the raw event list instead.
     */
    private void orderProgress(LinearLayout p,String status,boolean product,JSONArray events){
     String[] steps=product?new String[]{"pending","processing","shipped","delivered"}:new String[]{"pending","approved","processing","completed"};
     String[] labels=product?new String[]{"অর্ডার গ্রহণ করা হয়েছে","অর্ডার প্রস্তুত হচ্ছে","কুরিয়ারে পাঠানো হয়েছে","ডেলিভারি সম্পন্ন"}:new String[]{"আবেদন গ্রহণ করা হয়েছে","আবেদন অনুমোদন","প্রসেসিং চলছে","কাজ সম্পন্ন"};
     Map<String,String> time=new HashMap<>(); if(events!=null)for(int i=0;i<events.length();i++){JSONObject e=events.optJSONObject(i);if(e!=null)time.put(e.optString("status"),e.optString("created_at"));}
     // Position of the current status in the steps, or -1 when it is not one of them.
     int current=Arrays.asList(steps).indexOf(status);
     LinearLayout timeline=card(p); timeline.addView(text("সর্বশেষ অগ্রগতি",18,GREEN,true));space(timeline,12);
     if(current<0){timeline.addView(statusChip(status));if(events!=null)for(int i=0;i<events.length();i++){JSONObject e=events.optJSONObject(i);if(e!=null)note(timeline,status(e.optString("status"))+" · "+e.optString("created_at"));}return;}
     // A step is done when it has an event and active when it is the current status; the connector
     // below a step is green only when that step is done.
     for(int i=0;i<steps.length;i++){boolean done=time.containsKey(steps[i]),active=i==current;LinearLayout row=row();row.setGravity(Gravity.TOP);LinearLayout mark=column();mark.setGravity(Gravity.CENTER_HORIZONTAL);TextView dot=text(done?"✓":active?"●":"○",18,done||active?0xff008415:0xffb8c8be,true);dot.setGravity(Gravity.CENTER);mark.addView(dot,new LinearLayout.LayoutParams(dp(30),dp(30)));if(i<steps.length-1){View line=new View(this);line.setBackgroundColor(done?0xff008415:0xffdde6df);mark.addView(line,new LinearLayout.LayoutParams(dp(2),dp(30)));}row.addView(mark,new LinearLayout.LayoutParams(dp(40),-2));LinearLayout content=column();content.setPadding(dp(8),dp(2),dp(6),dp(12));content.addView(text(labels[i],16,active||done?0xff000000:MUTED,active||done));
      // Without a timestamp the current step shows a current-status text, later steps a waiting
      // text, and earlier steps a not-recorded text. For service status "processing" with no
      // "approved" event, the approved row shows not recorded.
      String t=time.get(steps[i]);content.addView(text(t!=null&&!t.isEmpty()?t:(active?"বর্তমান অবস্থা":i>current?"অপেক্ষমাণ":"সময় রেকর্ড হয়নি"),12,MUTED,false));
      if(active)content.setBackground(background(0xffeff9ef,8));row.addView(content,new LinearLayout.LayoutParams(0,-2,1));timeline.addView(row);}
    }

    /**
     * Order detail for service or product orders. It shows the id with a copy button and a summary
     * card that opens the timeline. Product orders list their items and courier records; both show
     * customer details and any tracking history. Service orders add result links and files,
     * attachment downloads, and an upload slot while the order is still open.
     */
    private void order(int id,boolean product){
      request((product?"shop_order":"order")+"&id="+id,null,d->{JSONObject o=d.optJSONObject("order");if(o==null)return;
       LinearLayout head=row();head.addView(text("অর্ডার নম্বর: #"+id,15,INK,true),new LinearLayout.LayoutParams(0,-2,1));
       ImageButton copy=new ImageButton(this);copy.setImageDrawable(new ServiceSymbolDrawable(this,0xf0c5));copy.setPadding(dp(12),dp(12),dp(12),dp(12));copy.setBackgroundColor(0);copy.setContentDescription("অর্ডার নম্বর কপি করুন");head.addView(copy,new LinearLayout.LayoutParams(dp(44),dp(44)));copy.setOnClickListener(x->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Order",Integer.toString(id)));toast("অর্ডার নম্বর কপি হয়েছে।");});
       body.addView(head);
       LinearLayout c=card(body);LinearLayout top=row();top.addView(text(product?"পণ্যের অর্ডার":o.optString("service_name"),18,GREEN,true),new LinearLayout.LayoutParams(0,-2,1));top.addView(statusChip(o.optString("status")));c.addView(top);space(c,12);
       c.addView(text("মোট মূল্য: ৳ "+o.optString(product?"total":"price"),17,GREEN,true));
       if(product)note(c,(o.optString("payment_method").equals("wallet")?"ওয়ালেট":"ক্যাশ অন ডেলিভারি")+" · "+status(o.optString("payment_status")));
       c.setContentDescription("অর্ডার টাইমলাইন দেখুন");c.setOnClickListener(x->open(product?"shop_timeline":"timeline",id,true));
       if(product){JSONArray items=o.optJSONArray("items");if(items!=null){
          LinearLayout pc=card(body);pc.addView(text("অর্ডারের পণ্য",19,GREEN,true));for(int z=0;z<items.length();z++){JSONObject ii=items.optJSONObject(z);space(pc,12);
           LinearLayout r=row();ImageView img=new ImageView(this);img.setScaleType(ImageView.ScaleType.FIT_CENTER);img.setBackground(background(BG,10));
           r.addView(img,new LinearLayout.LayoutParams(dp(64),dp(64)));String u=ii.optString("image_url");if(!u.isEmpty())images.load(u,img);else img.setImageDrawable(new NativeIcon(6,GREEN));
           LinearLayout meta=column();meta.setPadding(dp(12),0,0,0);meta.addView(text(ii.optString("name"),16,INK,true));note(meta,"পরিমাণ "+ii.optInt("quantity")+" · ৳ "+ii.optString("price"));r.addView(meta,new LinearLayout.LayoutParams(0,-2,1));pc.addView(r);}}
         JSONArray deliveries=o.optJSONArray("couriers");LinearLayout del=card(body);del.addView(text("কুরিয়ার ও ডেলিভারি",19,GREEN,true));
         if(deliveries==null||deliveries.length()==0)note(del,"অ্যাডমিন কুরিয়ার তথ্য যুক্ত করলে এখানে দেখা যাবে।");
         else for(int z=0;z<deliveries.length();z++){JSONObject d2=deliveries.optJSONObject(z);space(del,10);
          detail(del,"দোকান",d2.optString("vendor_name"));detail(del,"কুরিয়ার",d2.optString("courier_name"));
          // The tracking number is consignment_id when that is non-empty, otherwise
          // manual_reference.
          detail(del,"ট্র্যাকিং নম্বর",d2.optString(d2.optString("consignment_id").isEmpty()?"manual_reference":"consignment_id"));detail(del,"অবস্থা",status(d2.optString("stage")));
          note(del,d2.optString("provider_status"));
          String person=d2.optString("courier_person"),phone=d2.optString("courier_phone");
          if(!person.isEmpty())detail(del,"দায়িত্বপ্রাপ্ত ব্যক্তি",person);
          // The call button appears only for 7 to 40 characters of digits, '+', spaces,
          // parentheses or hyphens, and dials with everything else stripped: "+880 (17) 1234-5678"
          // dials "+8801712345678".
          if(!phone.isEmpty()){detail(del,"যোগাযোগ",phone);if(phone.matches("[+0-9 ()-]{7,40}"))button(del,"কুরিয়ারকে ফোন করুন",()->external("tel:"+phone.replaceAll("[^+0-9]","")),false);}
          JSONArray evs=d2.optJSONArray("events");if(evs!=null)for(int q=0;q<evs.length();q++){JSONObject e=evs.optJSONObject(q);if(e!=null)note(del,status(e.optString("stage"))+" · "+e.optString("created_at"));}}
       }
       LinearLayout info=card(body);info.addView(text(product?"ডেলিভারি ঠিকানা":"আবেদনের তথ্য",19,GREEN,true));space(info,12);
       detail(info,"গ্রাহক",o.optString("customer_name"));detail(info,"মোবাইল",o.optString(product?"phone":"customer_phone"));if(!user.optString("email").isEmpty())detail(info,"ইমেইল",user.optString("email"));detail(info,product?"পূর্ণ ঠিকানা":"ফর্মের তথ্য",o.optString(product?"address":"details"));
       JSONArray tracking=o.optJSONArray("tracking");if(tracking!=null&&tracking.length()>0){LinearLayout history=card(body);history.addView(text("সর্বশেষ আপডেট",19,GREEN,true));for(int t=0;t<tracking.length();t++){JSONObject trk=tracking.optJSONObject(t);if(trk!=null)note(history,status(trk.optString("status"))+" · "+trk.optString("created_at")+"\n"+trk.optString("note"));}}
       if(!product){String lnk=o.optString("result_link");if(!lnk.isEmpty())button(info,"ফলাফলের লিংক খুলুন",()->external(lnk),true);
        // Saves the result file; the fallback name is used when the server gives none.
        if(o.optInt("has_result")==1)button(info,"ফলাফলের ফাইল সংরক্ষণ",()->saveResult(id,o.optString("result_filename","demo-order-"+id)),true);}
       if(!product){LinearLayout at=card(body);at.addView(text("অর্ডারের ফাইল",18,GREEN,true));JSONArray arr=o.optJSONArray("attachments");if(arr!=null)for(int a=0;a<arr.length();a++){JSONObject f=arr.optJSONObject(a);if(f!=null)button(at,"ডাউনলোড · "+f.optString("filename"),()->saveAttachment(id,f.optInt("id"),f.optString("filename")),false);}
        // Uploads are allowed only while the status is pending, processing or approved. The slot
        // uses key "document", the button refuses without a selected file, and success reloads the
        // order.
        if(Arrays.asList("pending","processing","approved").contains(o.optString("status"))){note(at,"PDF, JPG, PNG বা WebP • সর্বোচ্চ ১০MB। আগের ফাইল রাখা হবে।");uploadSlot(at,NativeApi.obj("key","document","label","নতুন ডকুমেন্ট"));button(at,"ফাইল আপলোড করুন",()->{if(upload==null){toast("আগে ফাইল নির্বাচন করুন।");return;}request("order_attachment_upload",NativeApi.obj("order_id",id),upload,r->{toast(r.optString("_message"));open("order",id,false);});},true);}}
      });
    }
    /**
     * Mobile finance menu. When banking is unavailable only a notice is shown; otherwise recharge
     * and data entries depend on their own flags and banking is always offered. Each entry opens
     * finance with an id that finance() turns into its mode.
     */
    private void financeHub(){
      heading("মোবাইল ব্যাংকিং","");
      request("finance_catalog&q=services",null,d->{JSONObject a=d.optJSONObject("available");if(a==null||!a.optBoolean("banking")){note(body,"মোবাইল ব্যাংকিং সেবাটি বর্তমানে বন্ধ আছে।");return;}
       LinearLayout c=card(body);if(a.optBoolean("mobile"))button(c,"মোবাইল রিচার্জ",()->open("finance",-10,true),false);
       if(a.optBoolean("data"))button(c,"ডাটা প্যাকেজ",()->open("finance",-12,true),false);
       button(c,"মোবাইল ব্যাংকিং",()->open("finance",-11,true),false);});
    }

    /**
     * Three-step finance form driven by the catalog for the chosen mode. The first step picks an
     * item and mobile number, the second the amount and notes, and the third asks for a server
     * quote, confirms it in a dialog and submits. The request body is rebuilt from the current
     * inputs each time it is needed.
     */
    private void finance(int id) {
        // -10 opens mobile recharge, -11 mobile banking, anything else data packages
        String mode = id == -10 ? "mobile" : id == -11 ? "banking" : "data";
        request("finance_catalog&q=" + mode, null, data -> {
            heading(mode.equals("mobile") ? "মোবাইল রিচার্জ" : mode.equals("banking") ? "মোবাইল ব্যাংকিং" : "ডাটা প্যাকেজ",
                    "সাইটের একই ব্যালেন্স ও অর্ডার ব্যবস্থাপনা");
            // The catalog key depends on the mode: methods, packages or operators.
            JSONArray choices = data.optJSONArray(mode.equals("banking") ? "methods" : mode.equals("data") ? "packages" : "operators");
            if (choices == null || choices.length() == 0) {
                note(body, "বর্তমানে কোনো চালু মেথড বা প্যাকেজ নেই। অ্যাডমিন যুক্ত করলে এখানে দেখা যাবে।");
                button(body, "আমার অর্ডার", () -> open("orders", 0, true), false);
                return;
            }
            LinearLayout first = card(body);
            ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < choices.length(); i++) {
                JSONObject row = choices.optJSONObject(i);
                // Operators arrive as plain strings; methods and packages are objects built into
                // one-line labels.
                labels.add(mode.equals("mobile") ? choices.optString(i) :
                    mode.equals("banking") ? row.optString("method_name") + " · " + row.optString("method_type") + " · চার্জ ৳" + row.optString("fee") :
                    row.optString("operator_name") + " · " + row.optString("package_name") + " · ৳" + row.optString("price"));
            }
            Spinner choice = select(first, mode.equals("mobile") ? "অপারেটর" : mode.equals("banking") ? "মেথড" : "প্যাকেজ", labels);
            ArrayList<String> types = new ArrayList<>(Arrays.asList(mode.equals("mobile") ? "প্রিপেইড" : "ক্যাশ ইন", mode.equals("mobile") ? "পোস্টপেইড" : "ক্যাশ আউট"));
            // Data packages have no second choice, so the type spinner is not created in that
            // mode.
            Spinner type = mode.equals("data") ? null : select(first, "আবেদনের ধরন", types);
            EditText mobile = field(first, "মোবাইল নম্বর *", user.optString("phone"), InputType.TYPE_CLASS_PHONE, false);
            LinearLayout second = card(body);
            EditText amount = mode.equals("data") ? null : field(second, "টাকার পরিমাণ *", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, false);
            EditText notes = mode.equals("banking") ? field(second, "নোট (ঐচ্ছিক)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true) : null;
            note(second, mode.equals("data") ? "প্যাকেজের দাম সার্ভারের তালিকা থেকে নেওয়া হবে। নিজে দাম পরিবর্তন করা যাবে না।" :
                 mode.equals("mobile") ? "সর্বনিম্ন ১০ টাকা। আবেদনে ব্যালেন্স সংরক্ষিত হবে।" : "সর্বনিম্ন ৫০০ ও সর্বোচ্চ ৫০০০০ টাকা; নির্বাচিত মেথডের চার্জ প্রযোজ্য।");
            LinearLayout confirm = card(body);
            // One token per page build, sent as request_id, so a repeated confirm from this screen
            // reuses it.
            String token = UUID.randomUUID().toString();
            // The spinner position indexes the same catalog array the labels were built from, so a
            // label and the item it names always match.
            Supplier<JSONObject> payload = () -> {
                JSONObject value = NativeApi.obj("mode", mode, "mobile", val(mobile));
                try {
                if (amount != null) value.put("amount", val(amount));
                if (mode.equals("mobile")) {
                    value.put("operator", data.optJSONArray("operators").optString(choice.getSelectedItemPosition()));
                    value.put("sim_type", type.getSelectedItemPosition() == 0 ? "prepaid" : "postpaid");
                } else if (mode.equals("banking")) {
                    value.put("method_id", data.optJSONArray("methods").optJSONObject(choice.getSelectedItemPosition()).optInt("id"));
                    value.put("transaction_type", type.getSelectedItemPosition() == 0 ? "cash_in" : "cash_out");
                    value.put("notes", val(notes));
                } else {
                    JSONObject selected = data.optJSONArray("packages").optJSONObject(choice.getSelectedItemPosition());
                    value.put("package_id", selected.optInt("id"));
                }
                } catch (JSONException error) { throw new IllegalStateException(error); }
                return value;
            };
            button(confirm, "চার্জ ও মোট টাকা যাচাই করুন", () -> {
                JSONObject value = payload.get();
                request("finance_quote", value, quote -> new AlertDialog.Builder(this)
                    .setTitle("আবেদন নিশ্চিত করুন")
                    .setMessage(quote.optString("title") + "\nটাকা: ৳" + quote.optString("amount")
                        + "\nচার্জ: ৳" + quote.optString("fee") + "\nমোট: ৳" + quote.optString("total")
                        + "\nএকই ব্যালেন্স থেকে সংরক্ষিত হবে।")
                    .setNegativeButton("ফিরে যান", null)
                    .setPositiveButton("নিশ্চিত করে জমা দিন", (dialog, ignored) -> {
                    // request_id and the quoted total are added to the same body the quote was
                    // made for.
                    try { value.put("request_id", token); value.put("quoted_total", quote.optString("total")); }
                    catch (JSONException error) { throw new IllegalStateException(error); }
                    request("finance_submit", value, result -> { toast(result.optString("_message")); open("order", result.optJSONObject("order").optInt("id"), false); });
                    }).show());
            }, true);
            // The validator blocks leaving step 0 without a mobile number and step 1 without an
            // amount where one exists; the summary text is rebuilt from the current inputs.
            wizard = NativeWizard.mount(this, body, new View[]{first, second, confirm},
                    new String[]{"সেবা ও নম্বর", "টাকার তথ্য", "যাচাই ও জমা"},
                    step -> {
                        if (step == 0 && val(mobile).isEmpty()) { mobile.setError("মোবাইল নম্বর দিন"); return false; }
                        if (step == 1 && amount != null && val(amount).isEmpty()) { amount.setError("টাকার পরিমাণ দিন"); return false; }
                        return true;
                    },
                    () -> labels.get(choice.getSelectedItemPosition()) + "\nমোবাইল: " + val(mobile)
                            + (amount == null ? "" : "\nটাকা: ৳" + val(amount))
                            + "\nপরের বাটনে সার্ভারের বর্তমান চার্জ যাচাই হবে।");
            button(body, "অর্ডার ও ট্র্যাকিং", () -> open("orders", 0, true), false);
        });
    }

    /**
     * Balance top-up page with submission form and history. Only methods that have a non-empty
     * recipient number are offered, in a fixed order; the spinner holds the choice while
     * paymentChoices shows buttons. The amount must look like digits with up to two decimals and
     * lie between the server minimum (200.00 when absent) and 1 000 000.
     */
    private void recharge() {
        request("recharge", null, data -> {
            // A user object in the response replaces the stored one so the wallet strip shows the
            // current balance.
            JSONObject updated = data.optJSONObject("user"); if (updated != null) user = updated;
            heading("ব্যালেন্স রিচার্জ", "");
            walletStrip(body);
            JSONObject recipients = data.optJSONObject("recipients");
            List<String> methods = new ArrayList<>();
            if (recipients != null) for (String method : new String[]{"bKash", "Nagad", "Rocket"}) if (!recipients.optString(method).trim().isEmpty()) methods.add(method);
            if (methods.isEmpty()) note(body, "পেমেন্ট নম্বর এখন পাওয়া যাচ্ছে না।");
            else {
                LinearLayout form = card(body);
                Spinner method = select(form, "রিচার্জ পদ্ধতি", methods);
                TextView number = text(recipients.optString(methods.get(0)), 20, GREEN, true);
                number.setTextIsSelectable(true);
                paymentChoices(form, method, methods, () -> number.setText(recipients.optString(methods.get(method.getSelectedItemPosition()))));
                form.addView(text("যে নম্বরে টাকা পাঠাবেন", 14, INK, true)); form.addView(number);
                String minimum = data.optString("minimum", "200.00");
                EditText amount = field(form, "টাকার পরিমাণ (ন্যূনতম " + minimum + ")", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, false);
                EditText senderPhone = field(form, "যে মোবাইল নম্বর থেকে টাকা পাঠিয়েছেন", "", InputType.TYPE_CLASS_PHONE, false);
                EditText trx = field(form, "ট্রানজেকশন আইডি", "", InputType.TYPE_CLASS_TEXT, false);
                note(form, "টাকা পাঠানোর পর ট্রানজেকশন আইডি লিখুন। অ্যাডমিন যাচাই করলে ব্যালেন্স যোগ হবে।");
                button(form, "রিচার্জের আবেদন জমা দিন", () -> {
                    // Ignores a second tap while the first submission is still being sent.
                    if (pendingWrites > 0) return;
                    String rawAmount = val(amount);
                    try {
                        BigDecimal parsed = new BigDecimal(rawAmount);
                        // "250.5" passes with minimum 200.00; "1e3" parses as 1000 but fails the
                        // pattern; "abc" throws and is reported as invalid.
                        if (!rawAmount.matches("[0-9]+(?:\\.[0-9]{1,2})?") || parsed.compareTo(new BigDecimal(minimum)) < 0 || parsed.compareTo(new BigDecimal("1000000")) > 0) { amount.setError(minimum + " থেকে ১০,০০,০০০ টাকার মধ্যে পরিমাণ লিখুন"); return; }
                    } catch (NumberFormatException ignored) { amount.setError("সঠিক টাকার পরিমাণ লিখুন"); return; }
                    String sender = val(senderPhone); if (sender.isEmpty()) { senderPhone.setError("প্রেরকের মোবাইল নম্বর লিখুন"); return; }
                    String transaction = val(trx); if (transaction.isEmpty()) { trx.setError("ট্রানজেকশন আইডি দিন"); return; }
                    request("recharge_submit", NativeApi.obj("method", methods.get(method.getSelectedItemPosition()), "amount", rawAmount, "trxid", transaction, "sender_phone", sender), result -> { toast("আবেদন জমা হয়েছে। অ্যাডমিনের যাচাই বাকি।"); open("recharge", 0, false); });
                }, true);
            }
            body.addView(text("রিচার্জ হিস্টরি", 18, INK, true));
            JSONArray history = data.optJSONArray("items");
            if (history == null || history.length() == 0) note(body, "এখন কোনো রিচার্জ নেই।");
            else for (int i = 0; i < history.length(); i++) {
                JSONObject item = history.optJSONObject(i); if (item == null) continue; LinearLayout entry = card(body);
                entry.addView(text(item.optString("method") + " · ৳ " + item.optString("amount"), 15, INK, true));
                note(entry, item.optString("trxid") + " · " + status(item.optString("status")));
                // A rejection reason is shown only for rejected items that have a non-blank one.
                if ("rejected".equals(item.optString("status")) && !item.isNull("rejection_reason")) {
                    String reason = item.optString("rejection_reason").trim(); if (!reason.isEmpty()) note(entry, "প্রত্যাখ্যানের কারণ: " + reason);
                }
                note(entry, item.optString("created_at"));
            }
        });
    }

    /**
     * Adds a section title to body and returns an empty column below it for the section's rows.
     */
    private LinearLayout profileSection(String title) {
        TextView label = text(title, 17, GREEN, true);
        label.setPadding(dp(2), dp(12), 0, dp(8));
        body.addView(label);
        LinearLayout section = column();
        body.addView(section);
        return section;
    }

    /**
     * Password change page. 129 is the text password type, so all three fields are masked. The new
     * password must match its confirmation; values are sent untrimmed.
     */
    private void password() {
        heading("পাসওয়ার্ড পরিবর্তন", "বর্তমান পাসওয়ার্ড দিয়ে নিশ্চিত করুন");
        LinearLayout c = card(body);
        EditText old = field(c, "বর্তমান পাসওয়ার্ড *", "", 129, false);
        EditText pw = field(c, "নতুন পাসওয়ার্ড *", "", 129, false);
        EditText confirm = field(c, "আবার নতুন পাসওয়ার্ড *", "", 129, false);
        button(c, "সংরক্ষণ", () -> {
            if (!pw.getText().toString().equals(confirm.getText().toString())) { toast("দুটি পাসওয়ার্ড মিলিয়ে দিন।"); return; }
            request("password_change", NativeApi.obj("current_password", old.getText().toString(), "new_password", pw.getText().toString()), d -> { toast("পাসওয়ার্ড পরিবর্তন হয়েছে।"); open("profile", 0, false); });
        }, true);
    }

    /**
     * Cart page. Each line has quantity buttons and a remove action, and every change is sent as
     * cart_update and the cart is reloaded. The subtotal is added locally from price × quantity;
     * the delivery charge is left to checkout.
     */
    private void cart() {
        heading("আমার কার্ট", "পণ্য, পরিমাণ ও মূল্য যাচাই করুন");
        request("cart", null, d -> {
            JSONArray items = d.optJSONArray("items");
            if (items == null || items.length() == 0) {
                LinearLayout empty = card(body);
                empty.addView(icon(6, GREEN, 48));
                space(empty, 12); empty.addView(text("আপনার কার্ট খালি", 20, INK, true));
                note(empty, "পছন্দের পণ্য কার্টে যোগ করে এখানে চেকআউট করুন।");
                button(empty, "পণ্য দেখুন", () -> open("shop", 0, true), true);
                return;
            }
            BigDecimal subtotal = BigDecimal.ZERO;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                LinearLayout c = card(body);
                LinearLayout line = row();
                ImageView img = new ImageView(this); img.setScaleType(ImageView.ScaleType.FIT_CENTER); img.setBackground(background(BG, 10));
                line.addView(img, new LinearLayout.LayoutParams(dp(74), dp(74)));
                String image = item.optString("image_url");
                if (!image.isEmpty()) images.load(image, img);
                else img.setImageDrawable(new NativeIcon(6, GREEN));
                LinearLayout info = column(); info.setPadding(dp(12), 0, 0, 0);
                info.addView(text(item.optString("name"), 16, INK, true));
                info.addView(text(item.optString("sku"), 12, MUTED, false));
                line.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
                c.addView(line); space(c, 12);
                LinearLayout actions = row();
                TextView price = text("৳ " + item.optString("price"), 17, GREEN, true);
                actions.addView(price, new LinearLayout.LayoutParams(0, -2, 1));
                int qty = item.optInt("quantity", 1);
                // Three controls: decrease, current quantity, increase.
                for (int a = 0; a < 3; a++) {
                    // Only the outer controls act: minus sends quantity − 1 and plus quantity + 1,
                    // while the middle one just shows the current quantity.
                    final int action = a, next = a == 0 ? qty - 1 : qty + 1;
                    TextView b = text(a == 0 ? "−" : a == 1 ? Integer.toString(qty) : "+", 20, GREEN, true);
                    b.setGravity(Gravity.CENTER); b.setBackground(background(0xFFE8F4ED, 9));
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(42), dp(42)); p.leftMargin = dp(4); actions.addView(b, p);
                    if (action != 1) b.setOnClickListener(v -> {
                        // Going below 1 is ignored; removing uses the separate remove action.
                        if (next < 1) return;
                        request("cart_update", NativeApi.obj("action", "update", "product_id", item.optInt("id"), "variant_id", item.optInt("variant_id"), "quantity", next), r -> open("cart", 0, false));
                    });
                }
                c.addView(actions);
                TextView remove = text("কার্ট থেকে সরান", 13, 0xFFB42318, true);
                remove.setPadding(0, dp(14), 0, 0); c.addView(remove);
                remove.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("পণ্যটি কার্ট থেকে সরাবেন?").setNegativeButton("থাকুক", null).setPositiveButton("সরান", (dialog, which) -> request("cart_update", NativeApi.obj("action", "remove", "product_id", item.optInt("id"), "variant_id", item.optInt("variant_id")), r -> open("cart", 0, false))).show());
                // 2 × "150.50" plus 1 × "99" gives 400.00 below; a price that does not parse is
                // left out instead of failing the page.
                try { subtotal = subtotal.add(new BigDecimal(item.optString("price", "0")).multiply(new BigDecimal(qty))); } catch (Exception ignored) {}
            }
            LinearLayout delivery = card(body);
            delivery.addView(text("ডেলিভারি ঠিকানা", 18, GREEN, true));
            note(delivery, user.optString("name"));
            String address = user.optString("address"); note(delivery, address.isEmpty() ? "চেকআউটে সম্পূর্ণ ডেলিভারি ঠিকানা দিন।" : address);
            button(delivery, "ঠিকানা দিন / পরিবর্তন করুন ›", () -> open("checkout", 0, true), false);
            LinearLayout summary = card(body); summary.addView(text("মূল্য সংক্ষিপ্তসার", 18, GREEN, true));
            detail(summary, "পণ্যের মোট মূল্য", "৳ " + subtotal.setScale(2, RoundingMode.HALF_UP));
            note(summary, "ডেলিভারি চার্জ জেলা ও পেমেন্ট পদ্ধতি অনুযায়ী চেকআউটে সার্ভার থেকে হিসাব হবে।");
            button(summary, "চেকআউট করুন", () -> open("checkout", 0, true), true);
        });
    }

    /**
     * Returns only the editable local-number field; the caller joins it with the fixed code.
     */
    private EditText checkoutPhone(LinearLayout parent) {
        // The country code is a fixed label outside the editable field.
        TextView label = text("ফোন *", 15, GREEN, true);
        label.setPadding(0, dp(12), 0, dp(8)); parent.addView(label);
        LinearLayout input = row();
        // Keep the code immediately before the editable local number, even
        // when the surrounding layout runs right-to-left.
        input.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        input.setPadding(dp(14), dp(3), dp(12), dp(3));
        input.setBackground(background(0xFFF6FAF8, 12));
        TextView code = text("+880", 17, GREEN, true);
        code.setContentDescription("বাংলাদেশের কোড +880");
        input.addView(code);
        EditText local = new EditText(this);
        local.setSingleLine(true); local.setTextColor(INK); local.setTextSize(17);
        local.setInputType(InputType.TYPE_CLASS_PHONE);
        local.setTransformationMethod(null);
        local.setHint("1XXXXXXXXX");
        local.setContentDescription("+880-এর পরের ১০ সংখ্যার মোবাইল নম্বর");
        local.setBackgroundColor(Color.TRANSPARENT); local.setPadding(dp(10), dp(10), 0, dp(10));
        input.addView(local, new LinearLayout.LayoutParams(0, -2, 1));
        parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
        return local;
    }

    /**
     * Cents to taka with two decimals: 123456 gives "৳ 1234.56". Locale.US keeps '.' as the
     * separator whatever the device locale.
     */
    private String checkoutMoney(long cents) { return "৳ " + String.format(Locale.US, "%.2f", cents / 100.0); }

    /**
     * Shows the server's quote in cents (total, subtotal, delivery) with the address, district and
     * payment labels. Only "order" runs submit, after closing the dialog.
     */
    private void confirmCheckout(JSONObject quote, String address, String district, String payment, Runnable submit) {
        // Order summary shown in a scrollable dialog, with the actions at the bottom.
        LinearLayout panel = column();
        panel.setPadding(dp(20), dp(20), dp(20), dp(18));
        panel.setBackground(background(0xFFFFFFFF, 20));

        LinearLayout hero = column();
        hero.setPadding(dp(20), dp(18), dp(20), dp(18));
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{ACCENT, 0xFF0369A1});
        gradient.setCornerRadius(dp(16)); hero.setBackground(gradient);
        hero.addView(text("অর্ডারের মোট মূল্য", 16, 0xFFFFFFFF, true));
        hero.addView(text(checkoutMoney(quote.optLong("total_cents")), 32, 0xFFFFFFFF, true));
        hero.addView(text("ডেলিভারি চার্জসহ সার্ভারে হিসাব করা মোট", 13, 0xFFFFFFFF, false));
        panel.addView(hero);

        LinearLayout breakdown = column();
        breakdown.setPadding(dp(14), dp(12), dp(14), dp(12));
        breakdown.setBackground(background(0xFFFFF5D6, 12));
        LinearLayout.LayoutParams breakdownParams = new LinearLayout.LayoutParams(-1, -2); breakdownParams.topMargin = dp(14);
        panel.addView(breakdown, breakdownParams);
        breakdown.addView(text("পণ্যের মূল্য: " + checkoutMoney(quote.optLong("subtotal_cents")), 15, INK, true));
        breakdown.addView(text("ডেলিভারি চার্জ: " + checkoutMoney(quote.optLong("delivery_cents")), 15, INK, false));

        TextView destination = text("ডেলিভারি ঠিকানা\n" + address + "\nজেলা: " + district + "\nপেমেন্ট: " + payment, 14, INK, false);
        destination.setPadding(0, dp(14), 0, dp(12)); panel.addView(destination);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false); scroll.addView(panel);
        AlertDialog alert = new AlertDialog.Builder(this).setView(scroll).create();
        LinearLayout buttons = row();
        // These go through button(), so a tap while a request is running is refused.
        Button cancel = button(buttons, "ফিরে যান", alert::dismiss, false);
        Button order = button(buttons, "অর্ডার দিন", () -> { alert.dismiss(); submit.run(); }, true);
        cancel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams orderParams = new LinearLayout.LayoutParams(0, -2, 1); orderParams.leftMargin = dp(10); order.setLayoutParams(orderParams);
        panel.addView(buttons);
        NativeTypography.apply(panel);
        alert.show();
        if (alert.getWindow() != null) alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Product checkout. It loads the cart to get the delivery districts, builds the address form
     * with a saved draft, then asks for a delivery quote and shows it for confirmation before
     * submitting. The phone is shown as its local part and sent in international form.
     */
    private void checkout() {
        request("cart", null, d -> {
            heading("পণ্যের চেকআউট", "সঠিক ডেলিভারি ঠিকানা দিন");
            LinearLayout c = card(body);
            EditText name = field(c, "গ্রাহকের নাম *", user.optString("name"), InputType.TYPE_CLASS_TEXT, false);
            EditText phone = checkoutPhone(c);
            EditText addr = field(c, "সম্পূর্ণ ডেলিভারি ঠিকানা *", user.optString("address"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true);
            EditText note = field(c, "ডেলিভারি নির্দেশনা", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true);
            JSONObject dist = d.optJSONObject("districts");
            ArrayList<String> keys = new ArrayList<>(), labels = new ArrayList<>();
            if (dist != null) for (Iterator<String> it = dist.keys(); it.hasNext(); ) {
                String k = it.next();
                keys.add(k);
                labels.add(dist.optString(k));
            }
            if (keys.isEmpty()) { note(c, "ডেলিভারির জেলা পাওয়া যায়নি।"); return; }
            // A placeholder goes in at index 0 of both lists so that spinner position i still maps
            // to keys.get(i). Its empty key means no district has been chosen, which the check below
            // rejects.
            keys.add(0, ""); labels.add(0, "জেলা বেছে নিন");
            Spinner district = select(c, "জেলা *", labels);
            Spinner payment = select(c, "পেমেন্ট পদ্ধতি", Arrays.asList("ক্যাশ অন ডেলিভারি", "ওয়ালেট"));
            // The draft covers name, phone, address and note plus the district and payment
            // spinners, restored by position.
            attachDraft("checkout", c, new EditText[]{name, phone, addr, note}, district, payment);
            // A restored phone is reduced to its local part to fit the fixed "+880" label.
            phone.setText(CheckoutPhone.subscriber(val(phone)));
            button(c, "মোট মূল্য যাচাই করুন", () -> {
                int i = district.getSelectedItemPosition(); String dkey = keys.get(i);
                if (dkey.isEmpty() || val(name).isEmpty() || val(addr).isEmpty()) { toast("নাম, পূর্ণ ঠিকানা ও জেলা বেছে দিন।"); return; }
                final String checkoutPhone;
                // CheckoutPhone.international throws IllegalArgumentException for a number it
                // cannot accept; the error is shown on the field.
                try { checkoutPhone = CheckoutPhone.international(val(phone)); }
                catch (IllegalArgumentException exception) { phone.setError("+880-এর পরে সঠিক ১০ সংখ্যার মোবাইল নম্বর লিখুন"); phone.requestFocus(); return; }
                phone.setText(CheckoutPhone.subscriber(checkoutPhone));
                View focused = getCurrentFocus();
                if (focused != null) { ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0); focused.clearFocus(); }
                // Position 0 matches the first entry of the payment list. Any other position is
                // treated as wallet.
                String pm = payment.getSelectedItemPosition() == 0 ? "cod" : "wallet";
                // Values are copied now so edits during the quote round trip do not change what is
                // submitted.
                String cName = val(name), cAddress = val(addr), cNote = val(note), districtLabel = labels.get(i);
                String pmLabel = payment.getSelectedItemPosition() == 0 ? "ক্যাশ অন ডেলিভারি" : "ওয়ালেট";
                request("delivery_quote&district=" + Uri.encode(dkey) + "&payment_method=" + pm, null, r -> {
                    JSONObject q = r.optJSONObject("quote"); if (q == null) return;
                    // The confirmation action carries the quote response and the copied values
                    // until the user confirms.
                    confirmCheckout(q, cAddress, districtLabel, pmLabel, new MainActivityRunnable(this, r, cName, checkoutPhone, cAddress, dkey, pm, cNote));
                });
            }, true);
        });
    }
    /**
     * Package-private static entry to the private submitCheckout below.
     */
    static void submitCheckout(MainActivity activity, JSONObject r, String name, String phone, String address, String district, String payment, String note) {
        activity.submitCheckout(r, name, phone, address, district, payment, note);
    }
    /**
     * Sends the order with the checkout_key from the delivery quote. Success clears the checkout
     * draft and opens the new shop order.
     */
    private void submitCheckout(JSONObject r, String name, String phone, String address, String district, String payment, String note) {
        request("checkout", NativeApi.obj("checkout_key", r.optString("checkout_key"),
                "customer_name", name, "phone", phone, "address", address, "district", district, "payment_method", payment, "order_notes", note), res -> {
            clearDraft(); toast("অর্ডার জমা হয়েছে।"); open("shop_order", res.optInt("id"), false);
        });
    }
    /**
     * Lists stored order documents that can be deleted. Deleting one needs "DELETE" typed into the
     * dialog (trimmed), and the page reloads with the server's deleted and pending counts.
     */
    private void documents() {
        heading("আমার ডকুমেন্ট", "সম্পন্ন কাজের সংরক্ষিত ফাইল মুছতে পারবেন; অ্যাকাউন্ট ও হিসাব থাকবে।");
        request("documents", null, d -> {
            JSONArray items = d.optJSONArray("items");
            if (items == null || items.length() == 0) { note(body, "মোছার উপযোগী সংরক্ষিত ডকুমেন্ট নেই।"); return; }
            for (int i = 0; i < items.length(); i++) {
                JSONObject a = items.optJSONObject(i); LinearLayout c = card(body);
                TextView t = text("ডকুমেন্ট #" + a.optInt("id"), 17, INK, true); c.addView(t);
                // Only the part after the last '/' is shown; a path with no '/' is shown whole
                // since lastIndexOf gives -1.
                String path = a.optString("path"); note(c, path.substring(path.lastIndexOf('/') + 1));
                note(c, "অর্ডার #" + a.optInt("order_id") + " · " + status(a.optString("order_status")));
                button(c, "স্থায়ীভাবে মুছুন", () -> {
                    EditText confirm = new EditText(this); confirm.setHint("DELETE লিখুন");
                    new android.app.AlertDialog.Builder(this).setTitle("এই ফাইল আর ফেরত আনা যাবে না").setView(confirm)
                            .setNegativeButton("বাতিল", null).setPositiveButton("মুছুন", (dialog, which) -> {
                                if (!val(confirm).equals("DELETE")) { toast("DELETE লিখে নিশ্চিত করুন।"); return; }
                                request("documents_delete", NativeApi.obj("documents", new JSONArray().put(a.optInt("id")), "confirm", "DELETE"), r -> { toast(r.optInt("deleted") + "টি মুছে গেছে; " + r.optInt("pending") + "টি যাচাই বাকি।"); open("documents", 0, false); });
                            }).show();
                }, false);
            }
        });
    }
    /**
     * Vendor pickup details. A missing pickup object is treated as empty, and the store
     * description is sent back unchanged because this form does not edit it.
     */
    private void vendor() {
        request("vendor_pickup", null, d -> { JSONObject v = d.optJSONObject("vendor"), pickup = d.optJSONObject("pickup"); if (v == null) return; if (pickup == null) pickup = new JSONObject();
            heading("দোকান ও পিকআপ", "অ্যাডমিন কুরিয়ার ব্যবস্থাপনায় এই ঠিকানা দেখবেন");
            LinearLayout c = card(body); EditText store = field(c, "দোকানের নাম *", v.optString("store_name"), InputType.TYPE_CLASS_TEXT, false); EditText phone = field(c, "দোকানের ফোন *", v.optString("phone"), InputType.TYPE_CLASS_PHONE, false); EditText address = field(c, "পিকআপের পূর্ণ ঠিকানা *", v.optString("address"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true);
            EditText contact = field(c, "পণ্য বুঝিয়ে দেবেন যিনি", pickup.optString("contact"), InputType.TYPE_CLASS_TEXT, false); EditText hours = field(c, "পিকআপের সময়", pickup.optString("hours"), InputType.TYPE_CLASS_TEXT, false); EditText instructions = field(c, "লোকেশন চেনার নির্দেশনা", pickup.optString("instructions"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true);
            button(c, "সংরক্ষণ", () -> request("vendor_pickup_save", NativeApi.obj("store_name", val(store), "store_phone", val(phone), "store_address", val(address), "store_description", v.optString("description"), "pickup_contact", val(contact), "pickup_hours", val(hours), "pickup_instructions", val(instructions)), r -> toast(r.optString("_message"))), true);
        });
    }
    /**
     * Support chat. The question is added as a card before the request, the answer is rendered
     * line by line, and the first source only becomes a button. Relative paths map to in-app pages
     * ("/service_details?id=12" opens service 12); other relative paths open on the website, and
     * absolute URLs from sources are ignored.
     */
    private void chat() {
        heading("সেবা সহায়তা", "পাসওয়ার্ড, OTP বা গোপন পেমেন্ট তথ্য দেবেন না");
        LinearLayout messages = column(); body.addView(messages); LinearLayout welcome = card(messages); note(welcome, "আসসালামু আলাইকুম। ডেমো শপে আপনাকে স্বাগতম। আপনাকে কীভাবে সাহায্য করতে পারি?");
        EditText ask = field(body, "আপনার প্রশ্ন", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true);
        button(body, "পাঠান", () -> {
            String q = val(ask); if (q.isEmpty()) return; LinearLayout mine = card(messages); mine.addView(text(q, 15, INK, true)); ask.setText("");
            request("chat", NativeApi.obj("message", q), d -> { LinearLayout b = card(messages); renderAnswer(b, d.optString("answer"));
                JSONArray sources = d.optJSONArray("sources"); if (sources != null && sources.length() > 0) { JSONObject source = sources.optJSONObject(0); String url = source.optString("url");
                    button(b, source.optString("title", "তথ্যসূত্র দেখুন"), () -> {
                        if (url.startsWith("/service_details?id=")) { try { open("service", Integer.parseInt(url.substring(url.indexOf('=') + 1)), true); } catch (Exception ignored) { toast("লিংকটি খোলা যায়নি।"); } }
                        else if (url.equals("/services")) open("services", 0, true);
                        else if (url.equals("/register")) open("register", 0, true);
                        else if (url.equals("/forgot_password")) open("reset", 0, true);
                        else if (url.startsWith("/")) external("https://shop.example" + url);
                    }, false); } }); }, true);
    }
    /**
     * Turns the chat answer into views line by line. A line holding only an https URL becomes a
     * button; lines starting with '#' or "**" or ending with ':' become bold headings; "**",
     * backticks and up to four leading '#' are stripped.
     */
    private void renderAnswer(LinearLayout box, String answer) {
        for (String part : answer.split("\\n")) {
            String line = part.trim();
            if (line.isEmpty()) continue;
            if (UrlPolicy.isHttps(line)) { button(box, "উৎস দেখুন", () -> external(line), false); continue; }
            boolean heading = line.startsWith("#") || line.startsWith("**") || line.endsWith(":");
            String clean = line.replace("**", "").replace("`", "").replaceAll("^#{1,4}\\s*", "");
            TextView row = text(clean, 15, heading ? GREEN : INK, heading);
            row.setPadding(0, dp(3), 0, dp(6));
            // List items (numbered or bulleted) get a shaded box
            if (clean.matches("^(?:[0-9০-৯]+[.)।]|[-•])\\s+.*")) {
                row.setPadding(dp(10), dp(9), dp(10), dp(9));
                row.setBackground(background(0xfff0f8f4, 10));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(5);
            box.addView(row, params);
        }
    }
    private void contact() { new android.app.AlertDialog.Builder(this).setTitle("ডেমো শপে যোগাযোগ").setMessage("সাইটের প্রকাশিত যোগাযোগ পাতায় ফোন, ইমেইল ও অন্যান্য তথ্য পাবেন।").setNegativeButton("বন্ধ", null).setPositiveButton("যোগাযোগের পাতা", (dialog, which) -> external("https://shop.example/contact-us")).show(); }
    /**
     * Opens only https links or schemes UrlPolicy allows outside the app; anything else gets a
     * toast.
     */
    private void external(String url) { if (!UrlPolicy.isHttps(url) && !UrlPolicy.externalScheme(url)) { toast("নিরাপদ লিংক প্রয়োজন।"); return; } try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException e) { toast("ব্রাউজার পাওয়া যায়নি।"); } }
    /**
     * The order's result file is attachment 0.
     */
    private void saveResult(int id, String fallback) { saveAttachment(id, 0, fallback); }
    /**
     * The ids are kept in fields because the chosen document arrives later under request code SAVE.
     * For example, "my file(1).pdf" is suggested as "my_file_1_.pdf".
     */
    private void saveAttachment(int id, int attachmentId, String fallback) { downloadOrder = id; downloadAttachment = attachmentId; Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("application/octet-stream"); intent.putExtra(Intent.EXTRA_TITLE, fallback.replaceAll("[^A-Za-z0-9._-]", "_")); try { startActivityForResult(intent, SAVE); } catch (ActivityNotFoundException e) { toast("ফাইল সংরক্ষণের ব্যবস্থা পাওয়া যায়নি।"); } }
    private static final int REQUEST_POST_NOTIFICATIONS = 401;

    /**
     * Handles picker, camera and save results. Cancelled results and results without data are
     * ignored. Avatar images and picked files are copied to cache on background threads with size
     * limits; the camera thumbnail is encoded on the UI thread. Attachment results from a screen
     * that has since changed are dropped.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null) return;
        if (request == PICK_AVATAR) {
            // The avatar is taken only on the profile page and only from a content URI.
            if (page.equals("profile") && data.getData() != null && "content".equals(data.getData().getScheme())) {
                Uri selected = data.getData();
                int screen = generation;
                progress.setVisibility(View.VISIBLE);
                new Thread(() -> {
                    File temp = null;
                    try {
                        // Only JPEG, PNG and WebP are accepted; any other type goes to the error
                        // path as an IOException.
                        String mime = getContentResolver().getType(selected), ext = "image/jpeg".equals(mime) ? ".jpg" : "image/png".equals(mime) ? ".png" : "image/webp".equals(mime) ? ".webp" : null;
                        if (ext == null) throw new IOException();
                        temp = File.createTempFile("native-upload-avatar-", ext, getCacheDir());
                        try (InputStream in = getContentResolver().openInputStream(selected); OutputStream output = new FileOutputStream(temp)) {
                            if (in == null) throw new IOException();
                            byte[] buffer = new byte[8192]; int read, total = 0;
                            while ((read = in.read(buffer)) != -1) {
                                total += read;
                                // 2 097 152 bytes is 2 MiB; a larger image stops the copy and
                                // reaches the error path.
                                if (total > 2097152) throw new IOException();
                                output.write(buffer, 0, read);
                            }
                        }
                        final File ready = temp;
                        final NativeApi.Upload photo = new NativeApi.Upload(ready, "profile" + ext, mime, "photo");
                        runOnUiThread(() -> {
                            // If the user left the screen during the copy the temp file is deleted
                            // and nothing is uploaded.
                            if (screen != generation) { ready.delete(); return; }
                            // Uploads through call() directly, so progress is hidden in this
                            // callback; the temp file is deleted whatever the result.
                            api.call("profile_photo_upload", new org.json.JSONObject(), photo, (response, error, status) -> {
                                ready.delete();
                                if (screen != generation || isFinishing()) return;
                                progress.setVisibility(View.INVISIBLE);
                                if (error != null) { toast(error); return; }
                                JSONObject updated = response.optJSONObject("user"); if (updated != null) user = updated;
                                toast("প্রোফাইল ছবি সংরক্ষিত হয়েছে।"); open("profile", 0, false);
                            });
                        });
                    } catch (Exception ignored) {
                        if (temp != null) temp.delete();
                        runOnUiThread(() -> { if (screen == generation) { progress.setVisibility(View.INVISIBLE); toast("JPG, PNG বা WebP ছবি দিন, সর্বোচ্চ ২MB।"); } });
                    }
                }).start();
            }
            return;
        } else if ((request == PICK_ATTACHMENT || request == CAPTURE_ATTACHMENT) && attachmentScreen != generation) return;
        else if (request == CAPTURE_ATTACHMENT) {
            int capturedScreen = generation;
            // ACTION_IMAGE_CAPTURE without an output URI returns its thumbnail Bitmap in the
            // "data" extra.
            Object capturedObject = data.getExtras() == null ? null : data.getExtras().get("data");
            if (!(capturedObject instanceof Bitmap)) { toast("ক্যামেরা থেকে ছবি পাওয়া যায়নি।"); return; }
            File capturedFile = null; NativeApi.Upload capturedUpload = null;
            try {
                capturedFile = File.createTempFile("native-upload-", ".jpg", getCacheDir());
                try (OutputStream output = new FileOutputStream(capturedFile)) {
                    if (!((Bitmap)capturedObject).compress(Bitmap.CompressFormat.JPEG, 90, output)) throw new IOException("Image encoding failed");
                }
                // The JPEG must be between 1 byte and 10 485 760 bytes (10 MiB).
                if (capturedFile.length() <= 0 || capturedFile.length() > 10485760L) throw new IOException("Invalid image size");
                capturedUpload = new NativeApi.Upload(capturedFile, "camera-photo.jpg", "image/jpeg", activeAttachment);
                if (capturedScreen != generation) { capturedFile.delete(); return; }
                storeAttachment(capturedUpload); upload = capturedUpload;
                if (uploadLabel != null) uploadLabel.setText("ক্যামেরার ছবি বাছাই হয়েছে: " + capturedUpload.name);
            } catch (Exception ignored) { if (capturedFile != null) capturedFile.delete(); toast("ছবিটি সংরক্ষণ করা যায়নি।"); }
            return;
        } else if (data.getData() == null) return;
        Uri uri = data.getData();
        // Only content URIs are read; other schemes are ignored.
        if (!"content".equals(uri.getScheme())) return;
        if (request == PICK_ATTACHMENT) {
            // Slot, label and generation are captured now so later picks or navigation cannot
            // redirect this result.
            int screen = generation; String slot = activeAttachment; TextView label = uploadLabel;
            progress.setVisibility(View.VISIBLE);
            new Thread(() -> {
                File temp = null;
                try {
                    String name = "document";
                    try (Cursor cursor = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        // The display name falls back to "document" when the provider gives none.
                        if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                    }
                    String mime = getContentResolver().getType(uri);
                    temp = File.createTempFile("native-upload-", ".bin", getCacheDir());
                    try (InputStream in = getContentResolver().openInputStream(uri); OutputStream output = new FileOutputStream(temp)) {
                        if (in == null) throw new IOException();
                        byte[] buffer = new byte[16384]; int read; long total = 0;
                        // Copies 16 KB at a time and aborts once more than 10 MiB has been read.
                        while ((read = in.read(buffer)) != -1) { total += read; if (total > 10485760L) throw new IOException(); output.write(buffer, 0, read); }
                    }
                    NativeApi.Upload selected = new NativeApi.Upload(temp, name, mime, slot);
                    runOnUiThread(() -> {
                        if (screen != generation) { selected.file.delete(); return; }
                        progress.setVisibility(View.INVISIBLE);
                        storeAttachment(selected); upload = selected; if (label != null) label.setText("বাছাই হয়েছে: " + selected.name);
                    });
                } catch (Exception ignored) {
                    if (temp != null) temp.delete();
                    runOnUiThread(() -> { if (screen == generation) { progress.setVisibility(View.INVISIBLE); toast("ফাইলটি বাছাই হয়নি। সর্বোচ্চ ১০MB ফাইল দিন।"); } });
                }
            }).start();
        } else if (request == SAVE) {
            try {
                OutputStream out = getContentResolver().openOutputStream(uri, "w");
                if (out == null) throw new IOException();
                toast("ফাইল সংরক্ষণ হচ্ছে…");
                // Streams the chosen order file into the created document.
                api.download(downloadOrder, downloadAttachment, out, (response, error, status) -> {
                    toast(error == null ? "ফাইল সংরক্ষিত হয়েছে।" : error);
                    // On error the half-written document is deleted so no empty file is left.
                    if (error != null) try { DocumentsContract.deleteDocument(getContentResolver(), uri); } catch (Exception ignored) {}
                });
            } catch (Exception ignored) { toast("ফাইল সংরক্ষণ হয়নি।"); }
        }
    }

    /**
     * The callback ignores the server's result: local data, session, user, back stack and pending
     * push are cleared either way, then bootstrap returns to the signed-out flow.
     */
    private void performLogout() {
        progress.setVisibility(View.VISIBLE);
        api.call("logout", NativeApi.obj(), (response, error, status) -> {
            if (isFinishing() || isDestroyed()) return;
            clearLocalCustomerData();
            api.clearSession();
            user = new JSONObject();
            back.clear();
            pushId = null;
            pushBinding = null;
            bootstrap();
        });
    }

    /**
     * Takes a push notice from the intent. The extras are removed first so a recreated or
     * re-delivered intent cannot open it again, and the notice is kept only if PushPolicy accepts
     * it against the locally stored owner and binding.
     */
    private void capturePush(Intent intent) {
        if (intent == null) return;
        String id = intent.getStringExtra("push_id");
        String binding = intent.getStringExtra("push_binding");
        intent.removeExtra("push_id");
        intent.removeExtra("push_binding");
        org.json.JSONObject state = PushState.read(this);
        if (PushPolicy.accepts(state.optLong("owner", 0), state.optString("binding_id"), binding, id)) {
            pushId = id;
            pushBinding = binding;
        }
    }

    /**
     * Handles the pending notice once: it is cleared before any check. It opens only for a
     * signed-in user whose id equals the stored push owner.
     */
    private void consumePush() {
        if (pushId == null) return;
        String id = pushId, binding = pushBinding;
        pushId = null;
        pushBinding = null;
        org.json.JSONObject state = PushState.read(this);
        if (!user.has("id") || user.optLong("id") != state.optLong("owner")) return;
        if (PushPolicy.accepts(state.optLong("owner"), state.optString("binding_id"), binding, id))
            openPushNotice(Integer.parseInt(id), binding);
    }

    /**
     * Opens the screen a notice points to. When a binding is given it is checked again against the
     * current user after the response, and the route and resource must pass PushPolicy.route
     * before open() is called.
     */
    private void openPushNotice(int id, String binding) {
        if (!user.has("id")) return;
        request("notification&id=" + id, null, response -> {
            org.json.JSONObject state = PushState.read(this);
            if (binding != null && !PushPolicy.accepts(
                    user.optLong("id", 0), state.optString("binding_id"), binding, Integer.toString(id)))
                return;
            JSONObject notice = response.optJSONObject("notification");
            if (notice == null) return;
            String route = notice.optString("route");
            int resource = notice.optInt("resource_id", 0);
            if (!PushPolicy.route(route, resource)) return;
            open(route, resource, true);
        });
    }

    /**
     * Before bootstrap the notice is only stored; applyBootstrap consumes it once the user is
     * known.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent); capturePush(intent); if (bootstrapped) consumePush();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // After the notification permission dialog the push state is synced whatever the answer.
        if (request == REQUEST_POST_NOTIFICATIONS) NativePush.sync(this, api);
    }

    /**
     * Keeps a pending notice across recreation; finishStartup reads these keys back.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pushId != null) {
            state.putString("push_pending_id", pushId);
            state.putString("push_pending_binding", pushBinding);
        }
    }

    /**
     * Back order: blocked while a write is pending, then a previous wizard step, then the back
     * stack (restoring its query), then home for a signed-in user on another page, and finally an
     * exit confirmation.
     */
    private void goBack() {
        if (pendingWrites > 0) { toast("অনুরোধ শেষ হওয়া পর্যন্ত অপেক্ষা করুন।"); return; }
        if (wizard != null && wizard.previousStep()) return;
        if (!back.isEmpty()) { Route route = back.pop(); query = route.query; open(route.page, route.id, false); }
        else if (user.has("id") && !page.equals("home")) open("home", 0, false);
        else new AlertDialog.Builder(this).setMessage("অ্যাপ থেকে বের হতে চান?").setNegativeButton("থাকুন", null)
                .setPositiveButton("বের হন", (dialogInterface, buttonId) -> finish()).show();
    }

    @Override public void onBackPressed() { goBack(); }

    /**
     * Stops every handler and background helper and deletes selected temp files before the
     * activity goes away.
     */
    @Override protected void onDestroy() {
        homeAppControls.stop();
        backgroundHandler.removeCallbacksAndMessages(null);
        startupHandler.removeCallbacksAndMessages(null);
        splashHandler.removeCallbacksAndMessages(null);
        clearAttachments();
        idleHandler.removeCallbacksAndMessages(null);
        if (api != null) api.close();
        images.close();
        super.onDestroy();
    }

    /**
     * Showcase styling applies to signed-in users on every page except the auth and verification
     * pages.
     */
    private boolean showcase() { return user.has("id") && !Arrays.asList("login", "register", "reset", "verify_email").contains(page); }
    private GradientDrawable showcaseGreen(int radius) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF078A35,0xFF004A22});
        g.setCornerRadius(dp(radius)); return g;
    }

    /**
     * Builds the signed-in header: a menu or back button, title, alerts and a cart with a badge.
     * It also adds productActions, a dock for page actions, directly above the bottom bar.
     */
    private void installShowcaseHeader() {
        showcaseHeader = row(); showcaseHeader.setPadding(dp(5), dp(5), dp(5), dp(5));
        showcaseHeader.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff006616, 0xff00461c}));
        showcaseHeader.setVisibility(View.GONE);
        ImageButton back = new ImageButton(this); showcaseBack = back; back.setBackgroundColor(Color.TRANSPARENT);
        back.setImageDrawable(new ServiceSymbolDrawable(this, 0xf0c9)); back.setColorFilter(Color.WHITE);
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setContentDescription("পেছনে বা মেনু খুলুন");
        showcaseHeader.addView(back, new LinearLayout.LayoutParams(dp(44), dp(48)));
// On top-level pages the left button opens the overflow menu; elsewhere it goes back.
back.setOnClickListener(v -> { if (Arrays.asList("home", "categories", "shop", "orders", "profile").contains(page)) menu(back); else goBack(); });
        ImageView brand = new ImageView(this); brand.setImageResource(R.drawable.brand_logo);
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        showcaseHeader.addView(brand, new LinearLayout.LayoutParams(dp(34), dp(34)));
        LinearLayout title = column(); title.setPadding(dp(7), 0, dp(2), 0);
        showcaseTitle = text("নীলাম্বর ডিজিটাল", 17, Color.WHITE, true); showcaseTitle.setSingleLine(true);
        showcaseTitle.setEllipsize(TextUtils.TruncateAt.END);
        title.addView(showcaseTitle); TextView sub = text("ডিজিটাল সেবা ও ই-কমার্স", 10, 0xffe2f5de, false);
        sub.setSingleLine(true); title.addView(sub);
        showcaseHeader.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        ImageButton alerts = new ImageButton(this); alerts.setImageDrawable(new NativeIcon(9, 0xffdcff72));
        alerts.setBackgroundColor(Color.TRANSPARENT); alerts.setPadding(dp(11), dp(11), dp(11), dp(11));
        alerts.setTag("alerts"); alerts.setContentDescription("নোটিফিকেশন খুলুন");
        showcaseHeader.addView(alerts, new LinearLayout.LayoutParams(dp(44), dp(48)));
        alerts.setOnClickListener(v -> open("notifications", 0, true));
        FrameLayout cartFrame = new FrameLayout(this);
        ImageButton cart = new ImageButton(this); cart.setImageDrawable(new ServiceSymbolDrawable(this, 0xf07a)); cart.setColorFilter(Color.WHITE);
        cart.setPadding(dp(11), dp(11), dp(11), dp(11)); cart.setBackgroundColor(Color.TRANSPARENT);
        cart.setContentDescription("আমার কার্ট খুলুন");
        cartFrame.addView(cart, new FrameLayout.LayoutParams(dp(44), dp(48)));
        cartBadge = text("", 9, Color.WHITE, true); cartBadge.setGravity(Gravity.CENTER);
        cartBadge.setBackground(background(0xffe91e37, 9)); cartBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.END | Gravity.TOP);
        badgeLp.topMargin = dp(1); cartFrame.addView(cartBadge, badgeLp);
        showcaseHeader.addView(cartFrame, new LinearLayout.LayoutParams(dp(44), dp(48)));
        cartFrame.setTag("cart");
        // The cart opens only while the catalog is on.
        cart.setOnClickListener(v -> { if (catalog) open("cart", 0, true); });
        root.addView(showcaseHeader, 0, new LinearLayout.LayoutParams(-1, dp(60)));
        productActions = column(); productActions.setPadding(dp(12), dp(5), dp(12), dp(5));
        productActions.setBackgroundColor(Color.WHITE); productActions.setElevation(dp(4));
        productActions.setVisibility(View.GONE);
        // Inserted at the index where bottom sits, which places the dock right above the bottom
        // bar.
        root.addView(productActions, root.indexOfChild(bottom), new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Switches between the plain header and the showcase header, matching system bar colors and
     * the root background. In showcase mode it sets the page title and back icon, shows alerts and
     * cart per the feature flags, and schedules a chrome refresh.
     */
    private void updateShowcaseChrome() {
        boolean show = showcase();
        getWindow().setStatusBarColor(show ? 0xff005116 : 0xff073d32);
        getWindow().setNavigationBarColor(show ? 0xff005116 : 0xff073d32);
        header.setVisibility(show ? View.GONE : View.VISIBLE);
        showcaseHeader.setVisibility(show ? View.VISIBLE : View.GONE);
        if (supportBubble != null) supportBubble.setVisibility(show ? View.GONE : View.VISIBLE);
        root.setBackgroundColor(show ? Color.WHITE : BG);
        if (show) {
            showcaseTitle.setText(page.equals("product") ? "পণ্যের বিবরণ" :
                    page.equals("timeline") || page.equals("shop_timeline") ? "অর্ডার টাইমলাইন" :
                    page.equals("order") || page.equals("shop_order") ? "অর্ডারের বিস্তারিত" : "নীলাম্বর ডিজিটাল");
            showcaseBack.setImageDrawable(Arrays.asList("home", "categories", "shop", "orders", "profile").contains(page)
                    ? new ServiceSymbolDrawable(this, 0xf0c9) : new NativeIcon(10, Color.WHITE));
            showcaseBack.setColorFilter(Color.WHITE);
            View alerts = showcaseHeader.findViewWithTag("alerts");
            if (alerts != null) alerts.setVisibility(notificationsEnabled ? View.VISIBLE : View.GONE);
            View cart = showcaseHeader.findViewWithTag("cart");
            if (cart != null) cart.setVisibility(catalog ? View.VISIBLE : View.GONE);
            scheduleChromeRefresh();
        }
    }

    /**
     * Minimum time the brand splash stays after its first frame is drawn.
     */
    private static final long SPLASH_MINIMUM_MS = 3000L;

/**
 * Covers the window with a clickable, focusable overlay so input cannot reach the views being
 * built underneath.
 */
private void showBrandSplash() {
        if (!initialSplash) return;
        splashShownAt = SystemClock.elapsedRealtime();
        getWindow().setStatusBarColor(0xff003713);
        getWindow().setNavigationBarColor(0xff003713);
        splashOverlay = new ShowcaseSplash(this);
        splashOverlay.setClickable(true);
        splashOverlay.setFocusable(true);
        addContentView(splashOverlay, new ViewGroup.LayoutParams(-1, -1));
    }

    /**
     * Requests the end of the splash. Repeated calls reschedule a single removal.
     */
    private void finishInitialSplash() {
        if (!initialSplash) return;
        splashExitRequested = true;
        // Until the first frame is ready, the exit is only recorded.
        if (!splashFrameReady) return;
        splashHandler.removeCallbacks(endInitialSplash);
        // The delay is what remains of 3000 ms since the first frame: finished 1200 ms after it
        // waits 1800 ms, finished after 5000 ms waits 0.
        splashHandler.postDelayed(endInitialSplash, Math.max(0, SPLASH_MINIMUM_MS - (SystemClock.elapsedRealtime() - splashShownAt)));
    }

    /**
     * Removes the overlay if it is still attached; a second call finds it null and returns.
     */
    private void hideBrandSplash() {
        if (BuildConfig.DEBUG) Log.i("StoreUI", "splash_shown_ms=" + (SystemClock.elapsedRealtime() - splashShownAt));
        if (splashOverlay == null || !(splashOverlay.getParent() instanceof ViewGroup)) return;
        ((ViewGroup) splashOverlay.getParent()).removeView(splashOverlay); splashOverlay = null;
    }

    private void sectionTitle(LinearLayout parent, String label, String actionText, Runnable action) {
        sectionTitle(parent, label, actionText, action, false); }
    private void bannerSectionTitle(LinearLayout parent, String label, String actionText, Runnable action) {
        sectionTitle(parent, label, actionText, action, true);
    }
    /**
     * Section heading with an optional action link; showcase style adds a colored bar before the
     * title. Without an action no link is added.
     */
    private void sectionTitle(LinearLayout parent, String label, String actionText, Runnable action,
                              boolean showcaseStyle) {
        LinearLayout line = row();
        if (showcaseStyle) { View bar = new View(this); bar.setBackground(background(0xff18851d, 3));
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(dp(4), dp(19));
            barLp.setMarginEnd(dp(7)); line.addView(bar, barLp); }
        TextView title = text(label, 19, Color.BLACK, true);
        line.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        if (action != null) {
            TextView more = text(actionText, 13, 0xff008415, true); more.setGravity(Gravity.CENTER);
            more.setMinHeight(dp(44)); more.setPadding(dp(8), 0, dp(4), 0);
            line.addView(more); more.setOnClickListener(v -> action.run());
        }
        parent.addView(line, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Balance strip. It is more compact on the recharge page, and its recharge link is left out
     * there or when recharge is disabled.
     */
    private void walletStrip(LinearLayout parent) {
        LinearLayout strip = row(); strip.setPadding(dp(14), dp(page.equals("recharge") ? 8 : 10), dp(12),
                dp(page.equals("recharge") ? 8 : 10));
        strip.setBackground(showcaseGreen(12));
        LinearLayout copy = column();
        copy.addView(text("বর্তমান ব্যালেন্স", 12, 0xffe2f5de, false));
        TextView balance = text("৳ " + user.optString("balance", "0.00"),
                page.equals("recharge") ? 21 : 23, Color.WHITE, true);
        copy.addView(balance);
        strip.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        TextView recharge = text("রিচার্জ  +", 14, Color.WHITE, true); recharge.setGravity(Gravity.CENTER);
        recharge.setMinHeight(dp(48));
        if (!page.equals("recharge") && rechargeEnabled) strip.addView(recharge);
        recharge.setOnClickListener(v -> open("recharge", 0, true));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(page.equals("recharge") ? 4 : 8), 0, dp(page.equals("recharge") ? 6 : 12));
        parent.addView(strip, lp);
    }

    /**
     * Shop banner carousel. "shop:8" opens shop category 8 (substring(5) is "8"); any other target
     * opens the whole shop with the search cleared.
     */
    private void shopCarousel(LinearLayout parent, JSONArray slides) {
        if (slides == null || slides.length() == 0) return;
        NativeBannerSlider slider = new NativeBannerSlider(this, slides, images, route -> {
            query = ""; int value = route.matches("shop:[0-9]+") ? Integer.parseInt(route.substring(5)) : 0;
            open("shop", value, true); }, !page.equals("home"));
        slider.setContentDescription("ই-কমার্সের স্লাইডিং ব্যানার");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(10);
        parent.addView(slider, lp);
    }

    /**
     * Product tiles laid out by HomeServiceGrid with up to limit items, each built by productTile;
     * an empty list gives a notice instead.
     */
    private void productCards(LinearLayout parent, JSONArray products, int limit, boolean software) {
        if (products == null || products.length() == 0) {
            note(parent, software ? "বর্তমানে কোনো সক্রিয় সফটওয়্যার নেই।" : "বর্তমানে কোনো প্রকাশিত পণ্য নেই।"); return; }
        parent.addView(new HomeServiceGrid(this, products, limit,
                item -> productTile(item, software), 3), new LinearLayout.LayoutParams(-1, -2)); }

    /**
     * Product card: image, category (physical only), name, optional view count, price and a cart
     * button. Software is always available; physical items need stock above 0. The card opens the
     * detail page.
     */
    private LinearLayout productTile(JSONObject product, boolean software) {
        LinearLayout card = commerceCard(); productCardImage(card, product, software);
        LinearLayout body = column(); body.setPadding(dp(3), dp(6), dp(3), dp(3));
        if (!software) { TextView category = text(product.optString("category", "ই-কমার্স"), 10, 0xff44675f, true);
            category.setSingleLine(true); category.setEllipsize(TextUtils.TruncateAt.END); body.addView(category);
            space(body, 3); }
        addCommerceCardTitle(body, product.optString("name"));
        if (product.has("product_views")) {
            space(body, 2); TextView views = text(product.optInt("product_views") + " বার দেখা", 10, 0xff44675f, false);
            views.setIncludeFontPadding(false); body.addView(views); }
        space(body, 5);
        boolean available = software || product.optInt("stock") > 0;
        addCardPrice(body, product, software, available);
        if (software) { space(body, 4); TextView download = text("ডিজিটাল ডাউনলোড", 10, 0xff086447, true);
            download.setIncludeFontPadding(false); download.setPadding(dp(4), dp(3), dp(4), dp(3));
            download.setBackground(background(0xffe5f5eb, 5)); body.addView(download, new LinearLayout.LayoutParams(-2, -2)); }
        space(body, 8);
        body.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1));
        int id = product.optInt("id");
        Runnable detail = () -> open(software ? "software_product" : "product", id, true);
        Button cart = button(body, available ? "কার্টে যোগ করুন" : "স্টক শেষ", () -> {
            // Software goes to the software cart. A physical product marked as having no variants
            // is added with variant 0 and quantity 1; any other product opens its detail page so a
            // variant can be chosen.
            if (software) request("software_cart_update", NativeApi.obj("operation", "add", "product_id", id),
                    result -> openSoftwareCart());
            else if (product.has("has_variants") && !product.optBoolean("has_variants")) request("cart_update",
                    NativeApi.obj("action", "add", "product_id", id, "variant_id", 0, "quantity", 1), result -> {
                        toast("কার্টে যুক্ত হয়েছে।"); open("cart", 0, true); });
            else detail.run(); }, true);
        cart.setTextSize(11); cart.setSingleLine(true); cart.setEllipsize(null);
        // Shrinks the label to fit the button width without ellipsizing.
        cart.addOnLayoutChangeListener((view, left, top, right, bottomEdge, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Example: 100 px of text room, 30 px preferred size and 150 px measured width give 99
            // × 30 / 150 = 19.8 px.
            int textWidth = right - left - cart.getCompoundPaddingLeft() - cart.getCompoundPaddingRight();
            // Runs only when the width changed, so the text size change does not trigger another
            // pass.
            if (textWidth <= 0 || right - left == oldRight - oldLeft) return;
            float preferred = getResources().getDisplayMetrics().scaledDensity * 11;
            TextPaint paint = new TextPaint(cart.getPaint()); paint.setTextSize(preferred);
            float required = paint.measureText(cart.getText().toString());
            cart.setTextSize(TypedValue.COMPLEX_UNIT_PX, required > textWidth ? Math.max(1, textWidth - 1) * preferred / required : preferred);
        });
        cart.setMinHeight(0); cart.setMinimumHeight(0); cart.setEnabled(available);
        cart.setBackground(new InsetDrawable(background(available ? 0xff008362 : 0xff63736f, 7),
                dp(3), dp(5), dp(3), dp(5)));
        cart.setPadding(dp(6), 0, dp(6), 0);
        cart.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(42)));
        card.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        card.setContentDescription(product.optString("name") + ", পণ্যের বিস্তারিত");
        card.setOnClickListener(view -> detail.run());
        return card;
    }

    /**
     * Price line; physical products also get a stock badge. When compare_price is a positive value
     * above the price, a struck-through old price and a discount tag follow. Values that do not
     * parse skip the second line.
     */
    private void addCardPrice(LinearLayout body, JSONObject product, boolean software, boolean available) {
        String price = product.optString("price"), old = product.optString("compare_price");
        TextView priceText = text("৳" + price, 13, 0xff007f62, true);
        if (software) body.addView(priceText, new LinearLayout.LayoutParams(-1, -2));
        else {
            TextView stock = text(available ? "স্টক আছে" : "স্টক শেষ", 9, available ? 0xff086447 : 0xff8e2536, true);
            stock.setPadding(dp(4), dp(2), dp(4), dp(2));
            stock.setBackground(background(available ? 0xffe5f5eb : 0xffffeef1, 5));
            addCardPair(body, priceText, stock, true);
        }
        try { BigDecimal regular = new BigDecimal(old), sale = new BigDecimal(price);
            if (regular.signum() <= 0 || regular.compareTo(sale) <= 0) return;
            TextView compare = text("৳" + old, 10, 0xff50645d, false);
            compare.setPaintFlags(compare.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The discount is rounded down: 1000 against 850 gives 150 × 100 / 1000 = 15, shown as
            // "-15%"; 1000 against 999.50 gives 0, which shows the special-price label instead.
            int discount = regular.subtract(sale).multiply(BigDecimal.valueOf(100)).divide(regular, 0, RoundingMode.DOWN).intValue();
            TextView tag = text(discount > 0 ? "-" + discount + "%" : "বিশেষ মূল্য", 10, 0xff9f3045, true);
            tag.setPadding(dp(4), dp(2), dp(4), dp(2)); tag.setBackground(background(0xffffe9ee, 5));
            space(body, 3); addCardPair(body, compare, tag, false);
        } catch (NumberFormatException ignored) {}
    }

  /**
   * Two texts side by side; separate pushes the second to the far end.
   */
  private void addCardPair(LinearLayout info, TextView first, TextView second, boolean separate) {
    LinearLayout pair = row();
    pair.addView(first, new LinearLayout.LayoutParams(-2, -2));
    if (separate) pair.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1.0f));
    LinearLayout.LayoutParams trailing = new LinearLayout.LayoutParams(-2, -2);
    trailing.setMarginStart(dp(4));
    pair.addView(second, trailing);
    // Stack the two texts when they no longer fit side by side.
    pair.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      int needed = (int) Math.ceil(first.getPaint().measureText(first.getText().toString())
        + second.getPaint().measureText(second.getText().toString())) + second.getPaddingLeft()
        + second.getPaddingRight() + dp(4);
      // The orientation changes only when the needed width crosses the available width, and only
      // then are the views updated, which keeps the listener from looping.
      int orientation = right - left >= needed ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
      if (pair.getOrientation() != orientation) {
        pair.setOrientation(orientation);
        pair.setGravity(orientation == LinearLayout.VERTICAL ? Gravity.START : Gravity.CENTER_VERTICAL);
        trailing.setMarginStart(orientation != LinearLayout.VERTICAL ? dp(4) : 0);
        second.setLayoutParams(trailing);
      }
    });
    info.addView(pair, new LinearLayout.LayoutParams(-1, -2));
  }

  private LinearLayout commerceCard() {
    LinearLayout card = column();
    card.setPadding(dp(6), dp(6), dp(6), dp(6));
    GradientDrawable background = background(Color.WHITE, 12);
    background.setStroke(dp(1), 0xffd5e4df);
    card.setBackground(background);
    return card;
  }

  private FrameLayout productArtworkFrame() {
    FrameLayout frame = new FrameLayout(this);
    frame.setBackground(background(0xfff5f8f7, 9));
    // Clipping keeps images inside the rounded corners.
    frame.setClipToOutline(true);
    return frame;
  }

  private void addCommerceCardTitle(LinearLayout card, String value) {
    TextView title = text(value, 12, 0xff183732, true);
    title.setMaxLines(2);
    title.setIncludeFontPadding(false);
    title.setLineSpacing(dp(1), 1.0f);
    title.setEllipsize(TextUtils.TruncateAt.END);
    card.addView(title);
  }

  /**
   * Price in the given size, plus a compare price and discount badge when the compare price is
   * above the price. Sizes of 20 and more use red badges; sizes of 12 and less stack the compare
   * price and badge under the price.
   */
  private void priceLine(LinearLayout parent, JSONObject p, int size) {
    String priceText = "৳ " + p.optString("price");
    parent.addView(text(priceText, size, 0xff008415, true));
    try {
      BigDecimal compare = new BigDecimal(p.optString("compare_price", "0"));
      BigDecimal price = new BigDecimal(p.optString("price", "0"));
      if (compare.compareTo(price) > 0 && compare.signum() > 0) {
        LinearLayout line = row();
        TextView compareText = text("৳ " + p.optString("compare_price"), 12, MUTED, false);
        compareText.setPaintFlags(compareText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        line.addView(compareText);
        int discount = compare.subtract(price).multiply(new BigDecimal(100))
          .divide(compare, 0, RoundingMode.DOWN).intValue();
        TextView badge = text(discount > 0 ? discount + "% ছাড়" : "বিশেষ মূল্য", 11,
          size >= 20 ? 0xffcf2332 : 0xff008415, true);
        badge.setPadding(dp(5), dp(2), dp(5), dp(2));
        badge.setBackground(background(size >= 20 ? 0xffffe7e7 : 0xffe7f9e5, 5));
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(-2, -2);
        badgeLp.leftMargin = dp(8);
        if (size <= 12) {
          line.removeView(compareText);
          parent.addView(compareText);
          LinearLayout.LayoutParams stackedBadgeLp = new LinearLayout.LayoutParams(-2, -2);
          stackedBadgeLp.topMargin = dp(3);
          parent.addView(badge, stackedBadgeLp);
        } else {
          line.addView(badge, badgeLp);
          parent.addView(line);
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Home page built from the dashboard response. It refreshes the user and feature flags and
   * restarts the idle timer, then adds the wallet strip, an optional message and up to three
   * sections: digital services, products and software. Snapshots are reset so the periodic sync
   * redraws against this build.
   */
  private void home() {
    request("dashboard", null, d -> {
      JSONObject nextUser = d.optJSONObject("user");
      if (nextUser != null) user = nextUser;
      JSONObject f = d.optJSONObject("features");
      if (f != null) {
        homeAppControls.applied(f);
            catalog = f.optBoolean("catalog", catalog);
        chatEnabled = f.optBoolean("chat", chatEnabled);
        digitalEnabled = f.optBoolean("digital", true);
        rechargeEnabled = f.optBoolean("recharge", true);
        notificationsEnabled = f.optBoolean("notification_menu", true);
        serverPushReady = f.optBoolean("notifications", false);
            api.setInactivityMinutes(f.optInt("inactivity_minutes", 5));
            startIdle();
      }
      // These flags reset on every home build; with no features, banking and software default to
      // on and the finance shortcuts to off.
      bankingEnabled = f == null || f.optBoolean("banking", true);
      JSONObject finance = f == null ? null : f.optJSONObject("finance");
      mobileFinanceEnabled = finance != null && finance.optBoolean("mobile");
      dataFinanceEnabled = finance != null && finance.optBoolean("data");
      homeSoftwareEnabled = f == null || f.optBoolean("software", true);
      homeSoftwareSnapshot = "";
      homeCommerceSnapshot = "";
      homeCommerceProducts = null;
      nav(); walletStrip(body);
      if (f != null && !f.optString("home_message").isEmpty()) {
        LinearLayout notice = card(body);
        note(notice, f.optString("home_message"));
      }
      HomeSectionLayout sections = new HomeSectionLayout(this);
      visibleHomeSections = sections;
      body.addView(sections, new LinearLayout.LayoutParams(-1, -2));
      if (digitalEnabled) {
        LinearLayout digital = column();
        sections.addSection(HomeSectionLayout.Section.DIGITAL, digital);
        JSONArray banners = d.optJSONArray("banners");
        JSONArray digitalBanners = new JSONArray();
        if (banners != null) for (int i = 0; i < banners.length(); i++) {
          JSONObject slide = banners.optJSONObject(i);
          // Banners routed to the shop are kept out of the digital section.
          if (slide != null && !slide.optString("route").startsWith("shop")) {
            digitalBanners.put(slide);
          }
        }
        bannerSectionTitle(digital, "ডিজিটাল সেবা", "সকল সেবা →", () -> {
          query = "";
          open("categories", 0, true);
        });
        homeBanners(digital, digitalBanners);
        LinearLayout serviceGrid = column();
        serviceGrid.setContentDescription("ডিজিটাল সেবার তালিকা");
        digital.addView(serviceGrid, new LinearLayout.LayoutParams(-1, -2));
        // Built at once with no categories, so the finance shortcuts show while the category
        // request is running.
        categoryGrid(serviceGrid, null, 8, true);
        request("service_categories", null, items -> {
          serviceGrid.removeAllViews();
          // The same HomeDigitalSelection filter is applied in syncVisibleMenu, so the stored
          // snapshot stays comparable.
          categoryGrid(serviceGrid, HomeDigitalSelection.items(items, true), 8, true);
        });
      }
      if (catalog) {
        LinearLayout commerce = column();
        sections.addSection(HomeSectionLayout.Section.COMMERCE, commerce);
        Runnable openCatalog = () -> {
          query = "";
          open("shop", 0, true);
        };
        bannerSectionTitle(commerce, "ই-কমার্স", "সব পণ্য →", openCatalog);
        LinearLayout carouselSlot = column();
        LinearLayout productSlot = column();
        commerce.addView(carouselSlot);
        sectionTitle(commerce, "পণ্যসমূহ", null, null);
        commerce.addView(productSlot, new LinearLayout.LayoutParams(-1, -2));
        // Kept so syncVisibleMenu can refresh the product list in place.
        homeCommerceProducts = productSlot;
        syncHomeCommerceProducts(productSlot);
        request("shop_banners", null, data -> shopCarousel(carouselSlot, data.optJSONArray("items")));
        sections.addMore(commerce, openCatalog);
      }
      if (homeSoftwareEnabled) homeSoftware(sections);
    });
  }

  /**
   * Loads page 1 of products into the home section. Only one read per screen runs at a time, and
   * the container is redrawn only when the JSON text changed; at most 12 tiles are shown.
   */
  private void syncHomeCommerceProducts(LinearLayout container) {
    int screen = generation;
    if (commerceReadScreen == screen) return;
    commerceReadScreen = screen;
    api.callRead("products&page=1", () -> screen == generation, (data, error, status) -> {
      if (commerceReadScreen == screen) commerceReadScreen = -1;
      if (screen != generation || isFinishing() || isDestroyed() || error != null) return;
      JSONArray products = data.optJSONArray("items");
      String snapshot = products == null ? "[]" : products.toString();
      if (snapshot.equals(homeCommerceSnapshot)) return;
      homeCommerceSnapshot = snapshot;
      container.removeAllViews();
      if (products == null || products.length() == 0) {
        note(container, "বর্তমানে কোনো প্রকাশিত পণ্য নেই।");
      } else {
        productCards(container, products, 12, false);
      }
    });
  }

  /**
   * Loads the software section with the same one-read and snapshot rules. A disabled response
   * removes the section; otherwise it adds a title, banners and up to 9 tiles with shortcut tiles
   * from homeSoftwareShortcut.
   */
  private void homeSoftware(HomeSectionLayout sections) {
    int screen = generation;
    if (softwareReadScreen == screen) return;
    softwareReadScreen = screen;
    api.callRead("software_products&page=1", () -> screen == generation, (data, error, status) -> {
      if (softwareReadScreen == screen) softwareReadScreen = -1;
      if (screen != generation || isFinishing() || isDestroyed() || error != null) return;
      String snapshot = data.toString();
      if (snapshot.equals(homeSoftwareSnapshot)) return;
      homeSoftwareSnapshot = snapshot;
      if (!data.optBoolean("enabled")) {
        sections.removeSection(HomeSectionLayout.Section.SOFTWARE);
        return;
      }
      LinearLayout container = column();
      sections.addSection(HomeSectionLayout.Section.SOFTWARE, container);
      bannerSectionTitle(container, "সফটওয়্যার সেবা", "সব সফটওয়্যার →",
        () -> open("software", 0, true));
      softwareBanner(container, data.optJSONArray("banners"));
      JSONArray items = data.optJSONArray("items");
      if (items == null || items.length() == 0) {
        note(container, "বর্তমানে কোনো সক্রিয় সফটওয়্যার নেই।");
        return;
      }
      container.addView(new HomeServiceGrid(this, items, 9,
        item -> productTile(item, true), 3, this::homeSoftwareShortcut),
        new LinearLayout.LayoutParams(-1, -2));
    });
  }

  /**
   * Shortcut tile: position 0 browses all software; any other position opens the software cart.
   */
  private View homeSoftwareShortcut(int position) {
    boolean browse = position == 0;
    String title = browse ? "সব সফটওয়্যার" : "সফটওয়্যার কার্ট";
    Runnable action = browse ? () -> open("software", 0, true) : this::openSoftwareCart;
    LinearLayout card = commerceCard();
    FrameLayout image = productArtworkFrame();
    ImageView icon = new ImageView(this);
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    icon.setImageDrawable(new ServiceSymbolDrawable(this, browse ? 0xf109 : 0xf07a));
    icon.setColorFilter(0xff008362);
    image.addView(icon, new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER));
    card.addView(image, new LinearLayout.LayoutParams(-1, dp(120)));
    LinearLayout body = column();
    body.setPadding(dp(3), dp(6), dp(3), dp(3));
    addCommerceCardTitle(body, title);
    View spacer = new View(this);
    body.addView(spacer, new LinearLayout.LayoutParams(-1, 0, 1));
    Button cta = button(body, browse ? "দেখুন" : "কার্ট খুলুন", action, true);
    cta.setTextSize(11);
    cta.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(42)));
    card.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
    card.setOnClickListener(v -> action.run());
    return card;
  }

  private void softwareBanner(LinearLayout parent, JSONArray banners) {
    if (banners == null || banners.length() <= 0) return;
    parent.addView(new NativeBannerSlider(this, banners, images,
      route -> open("software", 0, true), false));
  }

  private void openSoftwareCart() { open("software_cart", 0, true); }

  /**
   * Software list, page by page. Page 1 adds the heading, banners and a cart button; every page
   * appends up to 24 tiles, and a disabled service shows a notice instead.
   */
  private void softwareProducts(int page) {
    if (page == 1) heading("সফটওয়্যার সেবা", "");
    request("software_products&page=" + page, null, d -> {
      if (!d.optBoolean("enabled")) {
        note(body, "সফটওয়্যার সেবা বর্তমানে বন্ধ আছে।");
        return;
      }
      if (page == 1) {
        softwareBanner(body, d.optJSONArray("banners"));
        button(body, "সফটওয়্যার কার্ট", this::openSoftwareCart, false);
      }
      productCards(body, d.optJSONArray("items"), 24, true);
      if (d.optBoolean("has_more")) {
        Button more = button(body, "আরও সফটওয়্যার দেখুন", () -> {}, false);
        more.setOnClickListener(v -> {
          if (progress.getVisibility() == View.VISIBLE) return;
          v.setEnabled(false);
          softwareProducts(page + 1);
        });
      }
    });
  }

  /**
   * Software detail page with its add and cart buttons placed in the bottom action dock.
   */
  private void softwareProduct(int id) {
    request("software_product&id=" + id, null, d -> {
      JSONObject p = d.optJSONObject("product"); if (p == null) return;
      productOverview(p, true);
      Button add = button(productActions, "কার্টে যোগ করুন", () -> request("software_cart_update",
        NativeApi.obj("operation", "add", "product_id", Integer.valueOf(id)), x -> {
          toast("কার্টে যোগ হয়েছে"); openSoftwareCart();
        }), true);
      add.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(48)));
      Button cart = button(productActions, "সফটওয়্যার কার্ট", this::openSoftwareCart, false);
      LinearLayout.LayoutParams cartLp = new LinearLayout.LayoutParams(-1, dp(48));
      cartLp.topMargin = dp(4);
      cart.setLayoutParams(cartLp);
      productActions.setVisibility(View.VISIBLE);
    });
  }

  /**
   * Software cart. Payment is offered only when the response carries a request_key and is
   * confirmed in a dialog. After a purchase the download page opens only when the returned path
   * matches the exact expected pattern with a numeric order.
   */
  private void softwareCart() {
    heading("সফটওয়্যার কার্ট", "");
    request("software_cart", null, d -> {
      JSONArray items = d.optJSONArray("items");
      if (items == null || items.length() == 0) { note(body, "কার্ট খালি।"); return; }
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i); if (item == null) continue;
        LinearLayout card = card(body);
        card.addView(text(item.optString("name"), 16, 0xff000000, true));
        note(card, "৳ " + item.optString("price"));
        if (!item.optBoolean("available")) {
          note(card, "ডাউনলোডের জন্য পণ্যটি এখন প্রস্তুত নয়।");
        }
        button(card, "সরান", () -> request("software_cart_update",
          NativeApi.obj("operation", "remove", "product_id", Integer.valueOf(item.optInt("id"))),
          x -> open("software_cart", 0, false)), false);
      }
      String key = d.optString("request_key"); String total = d.optString("total");
      LinearLayout summary = card(body);
      note(summary, "মোট ৳ " + total);
      if (!key.isEmpty()) button(summary, "পেমেন্ট নিশ্চিত করুন", () ->
        new AlertDialog.Builder(this).setTitle("ওয়ালেট পেমেন্ট")
          .setMessage("ওয়ালেট থেকে ৳ " + total + " পরিশোধ করবেন?")
          .setNegativeButton("ফিরুন", null)
          .setPositiveButton("পরিশোধ করুন", (dialog, which) -> {
            // Prevents a second checkout while the first is still being sent.
            if (pendingWrites > 0) return;
            request("software_checkout", NativeApi.obj("request_key", key, "confirm", Boolean.valueOf(true)), paid -> {
              toast("কেনাকাটা সম্পন্ন হয়েছে।");
              String path = paid.optString("download_path");
              if (path.matches("/user/software/software_downloads\\?order=[0-9]+")) {
                external("https://app.example" + path);
              }
              open("software_cart", 0, false);
            });
          }).show(), true);
    });
  }

  /**
   * Full category page: heading, service search and the category grid with up to 100 entries.
   */
  private void categories() {
    heading("সকল সেবা", ""); search(false);
    LinearLayout wrap = column(); body.addView(wrap);
    request("service_categories", null,
      d -> categoryGrid(wrap, d.optJSONArray("items"), 100, false));
  }

    private void categoryGrid(LinearLayout target, JSONArray menu, int limit, boolean home) {
        // Recorded for syncVisibleMenu: the container and the raw JSON it was built from.
        menuHost = target;
        menuSnapshot = menu == null ? "[]" : menu.toString();
        // Home keeps the fetched order; the full page puts the primary service families first.
        JSONArray selected = new JSONArray();
        ArrayList<JSONObject> available = new ArrayList<>();
        if (menu != null) for (int i = 0; i < menu.length(); i++) {
            JSONObject c = menu.optJSONObject(i);
            if (c != null) available.add(c);
        }
        if (home) {
            for (JSONObject c : available) selected.put(c);
        } else {
            // Each listed family takes the first category whose icon family matches and is not yet
            // placed; the remaining categories follow in their original order.
            String[] primarySuites = {
                "identity", "birth-certificate", "passport", "driving",
                "visa", "education", "land", "tax"
            };
            HashSet<Integer> used = new HashSet<>();
            for (String suite : primarySuites) {
                for (JSONObject c : available) {
                    if (!used.contains(c.optInt("id")) && ServiceIconCatalog.select(c.optString("name"), c.optString("name")).name.equals(suite)) {
                        selected.put(c);
                        used.add(c.optInt("id"));
                        break;
                    }
                }
            }
            for (JSONObject c : available) if (!used.contains(c.optInt("id"))) selected.put(c);
        }
        // Home always builds its compact grid, even when empty, because it also carries the
        // finance shortcuts.
        if (home) homeCompactGrid(target, selected);
        else if (selected.length() == 0) note(target, "বর্তমানে কোনো চালু ক্যাটাগরি নেই।");
        else categoryCircleGrid(target, selected, limit);
    }

    /**
     * Circular service icon; inner padding is 13 % of the size, so 52 dp gives about 6.8 dp.
     */
    private ImageView serviceArtwork(String label, String routeSeed, int dp) {
        ImageView badge = new ImageView(this);
        badge.setImageDrawable(new ServiceArtworkDrawable(this, label, routeSeed));
        badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = dp(dp * 0.13f);
        badge.setPadding(pad, pad, pad, pad);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xfff8faf9);
        circle.setStroke(dp(1.3f), 0xffc6cad0);
        badge.setBackground(circle);
        badge.setLayoutParams(new LinearLayout.LayoutParams(dp(dp), dp(dp)));
        return badge;
    }

    // Single centred line; the text shrinks only if the label would otherwise exceed the available width.
    private TextView compactServiceLabel(String text) {
        TextView label = text(text, 11, 0xff000000, false);
        label.setSingleLine(true);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, dp(5), 0, 0);
        // Example: 90 px available and 110 px measured at the 11 sp size give 90 × px / 110,
        // roughly 82 % of it.
        label.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, nr, nb) -> {
            int available = label.getWidth() - label.getPaddingLeft() - label.getPaddingRight();
            if (available <= 0) return;
            float pixels = 11f * getResources().getDisplayMetrics().scaledDensity;
            label.getPaint().setTextSize(pixels);
            float width = label.getPaint().measureText(text);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, width > available ? available * pixels / width : pixels);
        });
        label.setContentDescription(text);
        return label;
    }

    /**
     * Home grid of at most 8 tiles. The finance shortcuts come first: banking alone when it is
     * enabled, otherwise recharge and data each when enabled. Fetched categories fill the rest,
     * skipping id -11 so banking is not listed twice. With recharge and data enabled and banking
     * off, 2 shortcuts leave room for 6 categories.
     */
    private void homeCompactGrid(LinearLayout target, JSONArray allNative) {
        int columns = 8;
        JSONArray selected = new JSONArray();
        if (bankingEnabled) {
            selected.put(NativeApi.obj("id", -11, "name", "মোবাইল ব্যাংকিং", "route", "finance_hub"));
        } else {
            if (mobileFinanceEnabled) selected.put(NativeApi.obj("id", -10, "name", "মোবাইল রিচার্জ", "route", "finance"));
            if (dataFinanceEnabled) selected.put(NativeApi.obj("id", -12, "name", "ডাটা প্যাকেজ", "route", "finance"));
        }
        for (int i = 0; i < allNative.length() && selected.length() < columns; i++) {
            JSONObject service = allNative.optJSONObject(i);
            if (service != null && service.optInt("id") != -11) selected.put(service);
        }
        HomeServiceGrid grid = new HomeServiceGrid(this, selected, columns, c -> {
            String name = c.optString("name").trim();
            // Names are stored so the services page reached from this tile can title itself.
            categoryNames.put(c.optInt("id"), name);
            LinearLayout b = column();
            b.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            b.addView(serviceArtwork(name, name, 48));
            TextView label = text(name, 12, 0xff000000, false);
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(2), dp(5), dp(2), 0);
            b.addView(label, new LinearLayout.LayoutParams(-1, -2));
            b.setContentDescription(name + ", সাবমেনু খুলুন");
            b.setOnClickListener(v -> {
                if (!c.optBoolean("available", true)) { toast("এই সেবাটি বর্তমানে চালু নেই।"); return; }
                query = "";
                // A tile without a route opens the services list filtered by its id.
                open(c.optString("route", "services"), c.optInt("id"), true);
            });
            return b;
        }, true);
        target.addView(grid, new LinearLayout.LayoutParams(-1, -2));
    }

    // Fixed four-column grid; text wraps without changing tile dimensions.
    private void categoryCircleGrid(LinearLayout target, JSONArray menu, int limit) {
        int columns = 4;
        int count = Math.min(menu.length(), limit);
        float textScale = Math.max(1f, getResources().getConfiguration().fontScale);
        int tileHeight = dp(100 + 35 * textScale);
        for (int start = 0; start < count; start += columns) {
            LinearLayout rowLayout = row();
            rowLayout.setGravity(Gravity.TOP);
            for (int slot = 0; slot < columns; slot++) {
                int index = start + slot;
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, -2, 1);
                param.setMargins(dp(3), dp(8), dp(3), dp(9));
                if (index >= count) {
                    rowLayout.addView(new View(this), param);
                    continue;
                }
                JSONObject c = menu.optJSONObject(index);
                String name = c.optString("name").trim();
                categoryNames.put(c.optInt("id"), name);
                LinearLayout b = column(); b.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); b.setMinimumHeight(tileHeight); b.setPadding(dp(2), dp(3), dp(2), dp(4));
                b.addView(serviceArtwork(name, name, 52));
                TextView label = text(name, 13, 0xff000000, true);
                label.setGravity(Gravity.CENTER); label.setMinLines(2); label.setMaxLines(3); label.setEllipsize(TextUtils.TruncateAt.END); label.setPadding(0, dp(9), 0, 0);
                b.addView(label, new LinearLayout.LayoutParams(-1, -2));
                b.setContentDescription(name + ", সাবমেনু খুলুন");
                b.setOnClickListener(v -> { if (!c.optBoolean("available", true)) { toast("এই সেবাটি বর্তমানে চালু নেই।"); return; } query = ""; open(c.optString("route", "services"), c.optInt("id"), true); });
                rowLayout.addView(b, param);
            }
            target.addView(rowLayout);
        }
    }

    /**
     * Filter tabs for an order list. The finished tab uses "delivered" for product orders and
     * "completed" for service orders. A tap stores the filter and rebuilds the list on page 1, and
     * is ignored while a request is running.
     */
    private void orderTabs(LinearLayout target, JSONObject data, boolean shop) {
        target.removeAllViews();
        LinearLayout r = row();
        String[] names = {"সব অর্ডার", "চলমান", "সম্পন্ন", "বাতিল"};
        String[] keys = {"all", "running", shop ? "delivered" : "completed", "cancelled"};
        for (int i = 0; i < names.length; i++) {
            final String key = keys[i];
            TextView t = text(names[i], 12, key.equals(orderFilter) ? 0xffffffff : INK, true);
            t.setGravity(Gravity.CENTER); t.setPadding(dp(2), dp(7), dp(2), dp(7));
            t.setBackground(key.equals(orderFilter) ? showcaseGreen(8) : background(0xfff5f8f5, 8));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, dp(44), 1);
            param.setMargins(dp(2), dp(6), dp(2), dp(12));
            r.addView(t, param);
            t.setOnClickListener(v -> { if (progress.getVisibility() == View.VISIBLE) return; orderFilter = key; open(shop ? "shop_orders" : "orders", 0, false); });
        }
        target.addView(r);
    }

    /**
     * Shop list. Page 1 adds the carousel, heading, product search, scrollable category chips and
     * a cart link. Each page appends up to 20 products for the current query and category, and a
     * "more" button loads the next page.
     */
    private void products(int page, String q) {
        if (page == 1) {
            LinearLayout carousel = column();
            body.addView(carousel);
            request("shop_banners", null, response -> shopCarousel(carousel, response.optJSONArray("items")));
            heading("ইলেকট্রনিক্স শপ", "");
            search(true);
            HorizontalScrollView chipsScroll = new HorizontalScrollView(this);
            chipsScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout chips = row();
            chipsScroll.addView(chips);
            body.addView(chipsScroll);
            request("shop_categories", null, response -> {
                JSONArray categories = response.optJSONArray("items");
                TextView all = text("সব পণ্য", 13, 0xff008415, true);
                all.setPadding(dp(12), dp(14), dp(12), dp(14));
                chips.addView(all);
                // Chips clear the search so a category or "all" shows unfiltered results.
                all.setOnClickListener(v -> { query = ""; open("shop", 0, false); });
                if (categories != null) for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.optJSONObject(i);
                    TextView tab = text(category.optString("name"), 13, INK, true);
                    tab.setPadding(dp(12), dp(14), dp(12), dp(14));
                    chips.addView(tab);
                    tab.setOnClickListener(v -> { query = ""; open("shop", category.optInt("id"), false); });
                }
            });
            sectionTitle(body, "পণ্যসমূহ", "আমার কার্ট →", () -> open("cart", 0, true));
        }
        request("products&page=" + page + "&q=" + Uri.encode(q) + (itemId > 0 ? "&category_id=" + itemId : ""), null, response -> {
            productCards(body, response.optJSONArray("items"), 20, false);
            if (response.optBoolean("has_more")) {
                Button more = button(body, "আরও পণ্য দেখুন", () -> {}, false);
                more.setOnClickListener(ignored -> {
                    if (progress.getVisibility() != View.VISIBLE) {
                        ignored.setEnabled(false);
                        products(page + 1, q);
                    }
                });
            }
        });
    }

    /**
     * Shared top card for product and software details: gallery, hot tag, name, large price and
     * stock text.
     */
    private LinearLayout productOverview(JSONObject product, boolean digital) {
        space(body, 4);
        LinearLayout wrapper = card(body);
        wrapper.addView(new ProductGallery(this, images, product));
        space(wrapper, 10);
        // The hot flag is accepted as either a boolean or the number 1.
        if (product.optBoolean("is_hot") || product.optInt("is_hot") == 1) {
            wrapper.addView(text("🔥 হট পণ্য", 13, 0xffd34216, true));
        }
        wrapper.addView(text(product.optString("name"), 20, 0xff000000, true));
        priceLine(wrapper, product, 23);
        int stock = product.optInt("stock");
        note(wrapper, digital ? "ডিজিটাল ডাউনলোড" : (stock > 0 ? "স্টক আছে" : "পণ্যটি এখন স্টকে নেই"));
        String description = product.optString("description");
        if (!description.isEmpty())
            note(wrapper, digital ? description : Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString());
        return wrapper;
    }
	/**
	 * Product detail: wishlist and share actions, rating summary, variant and quantity inputs, two
	 * dock buttons, and the review list. The buttons are disabled when neither the product nor any
	 * variant has stock.
	 */
	private void product(int id) {
		request("product&id=" + id, null, d -> {
			JSONObject p = d.optJSONObject("product"); if (p == null) return; LinearLayout c = productOverview(p, false);
LinearLayout social=row();TextView wish=text(p.optBoolean("wished")?"♥ পছন্দের তালিকায়":"♡ পছন্দের তালিকা",13,GREEN,true);wish.setMinHeight(dp(44));wish.setGravity(Gravity.CENTER_VERTICAL);social.addView(wish,new LinearLayout.LayoutParams(0,dp(44),1));wish.setOnClickListener(v->request("wishlist_toggle",NativeApi.obj("product_id",id),r->wish.setText(r.optBoolean("wished")?"♥ পছন্দের তালিকায়":"♡ পছন্দের তালিকা")));TextView share=text("শেয়ার ↗",13,GREEN,true);share.setMinHeight(dp(44));share.setGravity(Gravity.CENTER);social.addView(share);share.setOnClickListener(v->{Intent i=new Intent(Intent.ACTION_SEND);i.setType("text/plain");i.putExtra(Intent.EXTRA_TEXT,p.optString("name")+"\nhttps://shop.example/user/e-commerce/electronics?id="+id);startActivity(Intent.createChooser(i,"পণ্যের লিংক শেয়ার করুন"));});c.addView(social);
			JSONObject rv = p.optJSONObject("reviews");
			if (rv != null && !rv.isNull("average")) c.addView(text("★ " + rv.optString("average") + " · " + rv.optInt("count") + "টি রিভিউ", 13, 0xFFB77B00, false));
			JSONArray vs = p.optJSONArray("variants"); ArrayList<String> labels = new ArrayList<>();
			if (vs != null) for (int i = 0; i < vs.length(); i++) { JSONObject v = vs.optJSONObject(i); labels.add(v.optString("sku") + " " + v.optString("size") + " " + v.optString("color") + " · ৳" + v.optString("price") + (v.optInt("stock") > 0 ? " · স্টক আছে" : " · স্টক শেষ")); }
			Spinner s = labels.isEmpty() ? null : select(c, "ভ্যারিয়েন্ট বেছে নিন", labels); EditText qty = field(c, "পরিমাণ *", "1", android.text.InputType.TYPE_CLASS_NUMBER, false);
			// Any variant with stock enables the buttons even when the base product has none.
			boolean stock = p.optInt("stock") > 0; if (vs != null) for (int i = 0; i < vs.length(); i++) stock = stock || vs.optJSONObject(i).optInt("stock") > 0;
			// mode 0 adds to the cart, mode 1 goes straight to checkout
			for (int mode = 0; mode < 2; mode++) { final boolean buy = mode == 1; Button b = button(productActions, buy ? "এখনই অর্ডার করুন" : "কার্টে যোগ করুন", () -> request("cart_update", NativeApi.obj("action", "add", "product_id", id, "variant_id", s == null ? 0 : vs.optJSONObject(s.getSelectedItemPosition()).optInt("id"), "quantity", val(qty)), r -> { toast("কার্টে যুক্ত হয়েছে।"); open(buy ? "checkout" : "cart", 0, true); }), !buy); b.setEnabled(stock); LinearLayout.LayoutParams dockButton=new LinearLayout.LayoutParams(-1,dp(48)); dockButton.topMargin=dp(4); b.setLayoutParams(dockButton); productActions.setVisibility(View.VISIBLE); if(!buy){ Drawable cartIcon=new ServiceSymbolDrawable(this,0xf07a); cartIcon.setColorFilter(new PorterDuffColorFilter(Color.WHITE,PorterDuff.Mode.SRC_IN)); cartIcon.setBounds(0,0,dp(20),dp(20)); b.setCompoundDrawables(cartIcon,null,null,null); b.setCompoundDrawablePadding(dp(6)); } }
			LinearLayout rc = card(body); rc.addView(text("ক্রেতাদের রিভিউ", 18, INK, true)); JSONArray items = rv == null ? null : rv.optJSONArray("items");
			if (items == null || items.length() == 0) note(rc, "এখনও কোনো প্রকাশিত রিভিউ নেই।"); else for (int i = 0; i < items.length(); i++) { JSONObject r = items.optJSONObject(i); rc.addView(text(r.optString("name") + " · ★ " + r.optInt("rating"), 14, GREEN, true)); note(rc, r.optString("comment")); note(rc, r.optString("created_at")); }
			button(rc, "রিভিউ লিখুন / আরও দেখুন", () -> external("https://shop.example/user/e-commerce/electronics?id=" + id + "#productReviews"), false);
		});
	}

	/**
	 * Loads the order and draws only its heading and the four-step progress.
	 */
	private void timeline(int id, boolean shop) { request((shop ? "shop_order" : "order") + "&id=" + id, null, d -> { JSONObject o = d.optJSONObject("order"); if (o == null) return; heading("অর্ডার #" + id, shop ? "পণ্যের অর্ডার" : o.optString("service_name")); orderProgress(body, o.optString("status"), shop, o.optJSONArray("tracking")); }); }
	/**
	 * user is replaced only when the response has one; otherwise the previously stored user is
	 * used. The edit card starts hidden and the pencil button and "আমার তথ্য" share one toggle,
	 * which scrolls to the card when it opens. Saving is refused while the name is blank; after a
	 * save the profile screen is opened again so the header shows the stored values. The image
	 * pick uses request code PICK_AVATAR, and a missing picker app gives a toast instead of a crash.
	 */
	private void profile() { request("profile", null, d -> { JSONObject u = d.optJSONObject("user"); if (u != null) { user = u; } heading("আমার প্রোফাইল", ""); LinearLayout h = card(body); LinearLayout identity = row(); ImageView avatar = new ImageView(this); avatar.setImageDrawable(new NativeIcon(4, GREEN)); avatar.setBackground(background(0xFFE3F5E9, 12)); avatar.setClipToOutline(true); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); avatar.setContentDescription("আপনার প্রোফাইল ছবি"); identity.addView(avatar, new LinearLayout.LayoutParams(dp(58), dp(58))); if (user.optBoolean("has_photo")) api.loadAvatar(avatar, user.optLong("id")); LinearLayout names = column(); names.setPadding(dp(10), 0, 0, 0); TextView n = text(user.optString("name"), 18, Color.BLACK, true); n.setMaxLines(2); names.addView(n); TextView mail = text(user.optString("email"), 12, INK, false); mail.setMaxLines(2); names.addView(mail); names.addView(text(user.optString("phone"), 12, INK, false)); identity.addView(names, new LinearLayout.LayoutParams(0, -2, 1)); h.addView(identity); LinearLayout card = card(body); card.setVisibility(View.GONE); EditText name = field(card, "নাম *", user.optString("name"), android.text.InputType.TYPE_CLASS_TEXT, false); EditText address = field(card, "ঠিকানা", user.optString("address"), android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE, true); button(card, "পরিবর্তন সংরক্ষণ", () -> { if (val(name).isEmpty()) { name.setError("নাম দিন"); return; } request("profile_save", NativeApi.obj("name", val(name), "address", val(address)), r -> { JSONObject saved = r.optJSONObject("user"); if (saved != null) user = saved; toast("তথ্য সংরক্ষিত হয়েছে।"); open("profile", 0, false); }); }, true); button(card, "প্রোফাইল ছবি পরিবর্তন", () -> { Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT); pick.addCategory(Intent.CATEGORY_OPENABLE); pick.setType("image/*"); try { startActivityForResult(pick, PICK_AVATAR); } catch (ActivityNotFoundException e) { toast("ছবি বাছাই করা যাচ্ছে না।"); } }, false); Runnable toggle = () -> { card.setVisibility(card.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE); if (card.getVisibility() == View.VISIBLE) scroll.smoothScrollTo(0, card.getTop()); }; ImageButton edit = new ImageButton(this); edit.setImageDrawable(new ServiceSymbolDrawable(this, 0xf303)); edit.setBackgroundColor(Color.TRANSPARENT); edit.setPadding(dp(13), dp(13), dp(13), dp(13)); edit.setContentDescription("প্রোফাইল সম্পাদনা করুন"); identity.addView(edit, new LinearLayout.LayoutParams(dp(48), dp(48))); edit.setOnClickListener(v -> toggle.run()); LinearLayout options = card(body); String balance = "৳ " + user.optString("balance", "0.00"); Runnable rechargeOpen = () -> open("recharge", 0, true); profileAction(options, "আমার ব্যালেন্স", balance, 0xf555, rechargeOpen, false); profileAction(options, "আমার তথ্য", "নাম, ঠিকানা ও ছবি সম্পাদনা", 0xf007, toggle, false); profileAction(options, "সাহায্য ও সাপোর্ট", "প্রয়োজনে আমাদের সঙ্গে যোগাযোগ করুন", 0xf059, this::contact, false); profileAction(options, "অ্যাপ সম্পর্কে", "ডেমো স্টোর", 0xf05a, () -> new AlertDialog.Builder(this).setTitle("ডেমো স্টোর").setMessage("ডিজিটাল সেবা ও ই-কমার্স প্ল্যাটফর্ম\nঅ্যাপ ভার্সন 3.19.50").setPositiveButton("ঠিক আছে", null).show(), false); profileAction(options, "অ্যাকাউন্ট নিরাপত্তা", "পাসওয়ার্ড পরিবর্তন", 0xf084, this::passwordDialog, false); profileAction(options, "গোপনীয়তা", "নীতিমালা পড়ুন", 0xf3ed, this::showPolicies, false); profileAction(options, "লগআউট", "এই অ্যাকাউন্ট থেকে বের হন", 0xf2f5, this::performLogout, true); }); }
	/**
	 * Menu row with icon, title, subtitle and chevron, followed by a divider. Danger rows are red,
	 * and taps are ignored while a request is running.
	 */
	private void profileAction(LinearLayout parent, String title, String subtitle, int symbol, Runnable action, boolean danger) { LinearLayout r = row(); r.setPadding(dp(2), dp(10), dp(2), dp(10)); r.setMinimumHeight(dp(60)); ImageView icon = new ImageView(this); icon.setImageDrawable(new ServiceSymbolDrawable(this, symbol)); icon.setColorFilter(danger ? 0xFFB42318 : 0xFF008415); icon.setPadding(dp(5), dp(5), dp(5), dp(5)); r.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30))); LinearLayout c = column(); c.setPadding(dp(10), 0, dp(4), 0); c.addView(text(title, 15, danger ? 0xFFB42318 : Color.BLACK, true)); c.addView(text(subtitle, 12, MUTED, false)); r.addView(c, new LinearLayout.LayoutParams(0, -2, 1)); r.addView(text("›", 24, INK, false)); parent.addView(r, new LinearLayout.LayoutParams(-1, -2)); View sep = new View(this); sep.setBackgroundColor(0xFFE8EEE8); parent.addView(sep, new LinearLayout.LayoutParams(-1, dp(1))); r.setContentDescription(title + ", " + subtitle); r.setOnClickListener(v -> { if (progress.getVisibility() != View.VISIBLE) action.run(); }); }
	/**
	 * Hides the spinner but keeps it as the selected state, showing the methods as buttons two per
	 * row: three methods give rows of two and one. Known method names are normalised and given
	 * fixed colors; a tap selects the method and runs update.
	 */
	private void paymentChoices(LinearLayout parent, Spinner spinner, List<String> methods, Runnable update) { spinner.setVisibility(View.GONE); for (int i = 0; i < methods.size(); i += 2) { LinearLayout r = row(); for (int j = 0; j < 2 && i + j < methods.size(); j++) { final int n = i + j; String m = methods.get(n), key = m.toLowerCase(Locale.ROOT), name = key.contains("bkash") ? "bKash" : key.contains("nagad") ? "Nagad" : key.contains("rocket") ? "Rocket" : m; Button b = button(r, name, () -> { spinner.setSelection(n); update.run(); }, false); b.setTextColor(key.contains("bkash") ? 0xFFE2136E : key.contains("nagad") ? 0xFFEA4828 : key.contains("rocket") ? 0xFF8B159D : 0xFF1676D2); b.setContentDescription(name + " পেমেন্ট পদ্ধতি"); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), 1); lp.setMargins(dp(3), dp(3), dp(3), dp(3)); b.setLayoutParams(lp); } parent.addView(r); } }

    /**
     * Order list. Page 1 adds the service/product switch (products only with the catalog on) and
     * the filter tabs; every page appends order cards for the current filter, and a "more" button
     * loads the next page.
     */
    private void orders(boolean shop, int page) {
        if (page == 1) {
            heading("আমার অর্ডার", "");
            LinearLayout tabs = row();
            for (boolean tab : new boolean[]{false, true}) {
                if (tab && !catalog) continue;
                TextView item = text(tab ? "পণ্যের অর্ডার" : "সেবার অর্ডার", 13, tab == shop ? 0xFF008415 : MUTED, true);
                item.setGravity(Gravity.CENTER); item.setMinHeight(dp(44));
                tabs.addView(item, new LinearLayout.LayoutParams(0, dp(44), 1)); item.setOnClickListener(v -> open(tab ? "shop_orders" : "orders", 0, false));
            }
            body.addView(tabs);
        }
        LinearLayout summaryBox = column(); if (page == 1) body.addView(summaryBox);
        request((shop ? "shop_orders" : "orders") + "&page=" + page + "&filter=" + orderFilter, null, res -> {
            if (page == 1) orderTabs(summaryBox, res.optJSONObject("summary"), shop);
            JSONArray items = res.optJSONArray("items");
            if (items == null || items.length() == 0) {
                note(body, "এই তালিকায় কোনো অর্ডার নেই।");
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject order = items.optJSONObject(i);
                LinearLayout item = card(body);
                LinearLayout top = row();
                // Product orders use one fixed icon; service orders pick one from the service
                // name.
                ImageView orderIcon = icon(shop ? 6 : serviceIcon(order.optString("service_name")), 0xFF087C2A, 44);
                orderIcon.setPadding(dp(6), dp(6), dp(6), dp(6)); orderIcon.setBackground(background(0xFFF0F8EF, 10)); top.addView(orderIcon);
                LinearLayout meta = column(); meta.setPadding(dp(10), 0, dp(4), 0);
                meta.addView(text("#" + order.optInt("id"), 14, 0xff000000, true));
                meta.addView(text(shop ? "পণ্যের অর্ডার" : order.optString("service_name"), 14, INK, true));
                meta.addView(text("৳ " + order.optString(shop ? "total" : "price"), 15, 0xFF008415, true));
                top.addView(meta, new LinearLayout.LayoutParams(0, -2, 1)); top.addView(statusChip(order.optString("status"))); item.addView(top);
                TextView created = text(order.optString("created_at"), 11, MUTED, false); created.setGravity(Gravity.END); created.setPadding(0, dp(8), 0, 0); item.addView(created);
                item.setContentDescription("অর্ডার #" + order.optInt("id") + ", বিস্তারিত খুলুন");
                item.setOnClickListener(v -> open(shop ? "shop_order" : "order", order.optInt("id"), true));
            }
            if (res.optBoolean("has_more")) {
                Button more = button(body, "আরও অর্ডার", () -> {}, false);
                more.setOnClickListener(v -> {
                    if (progress.getVisibility() == View.VISIBLE) return;
                    v.setEnabled(false); orders(shop, page + 1);
                });
            }
        });
    }

    /**
     * In showcase mode the wizard's navigation bar is moved into the bottom dock. It is removed
     * from any parent first because a view can have only one parent.
     */
    void attachWizardControls(NativeWizard wizard) {
        if (!showcase() || productActions == null) return;
        View bar = wizard.navigationView();
        if (bar.getParent() instanceof ViewGroup) ((ViewGroup) bar.getParent()).removeView(bar);
        productActions.removeAllViews();
        productActions.addView(bar, new LinearLayout.LayoutParams(-1, dp(50)));
        productActions.setVisibility(View.VISIBLE);
    }

    /**
     * Hides an optional field and its label when it already holds a value. field() adds the label
     * just before the input, so the previous child is that label.
     */
    private void hideDefaultField(LinearLayout parent, EditText input, boolean required) {
        if (required || val(input).isEmpty()) return;
        int index = parent.indexOfChild(input);
        input.setVisibility(View.GONE);
        if (index > 0) parent.getChildAt(index - 1).setVisibility(View.GONE);
    }

    /**
     * Strips spaces, parentheses and hyphens, then requires +8801, a digit 3 to 9 and eight more
     * digits. "+880 1712-345678" passes and is written back as "+8801712345678".
     */
    private boolean validServicePhone(EditText input) {
        String phone = val(input).replaceAll("[ ()-]", "");
        if (!phone.matches("\\+8801[3-9][0-9]{8}")) {
            input.setError("+880-এর পরে সঠিক মোবাইল নম্বর লিখুন");
            input.requestFocus(); return false;
        }
        input.setText(phone); return true;
    }

    /** Applies a masked presentation without hiding the real value from the app. */
    private void maskContactField(EditText input) {
        String value = val(input);
        // A local number gains "+88" and a number starting 880 gains "+": "01712345678" and
        // "8801712345678" both become "+8801712345678".
        if (value.matches("01[0-9]{9}")) input.setText("+88" + value);
        else if (value.matches("8801[0-9]{9}")) input.setText("+" + value);
        input.setTransformationMethod(new PhonePrivacy());
        input.setLongClickable(false); input.setTextIsSelectable(false);
    }

    private String maskedPhone(String value) {
        return "+880**********";
    }

    /**
     * Password change dialog. The save listener is set on the shown button so a failed check keeps
     * the dialog open instead of closing it as AlertDialog buttons normally do; values go through
     * val(), so they are trimmed.
     */
    private void passwordDialog() {
        LinearLayout box = column(); box.setPadding(dp(20), dp(8), dp(20), dp(12));
        EditText current = field(box, "বর্তমান পাসওয়ার্ড *", "", 129, false);
        EditText next = field(box, "নতুন পাসওয়ার্ড *", "", 129, false);
        EditText confirm = field(box, "আবার নতুন পাসওয়ার্ড *", "", 129, false);
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("অ্যাকাউন্ট নিরাপত্তা").setView(scroll)
                .setNegativeButton("বন্ধ করুন", null).setPositiveButton("সংরক্ষণ", null).create();
        dialog.setOnShowListener(item -> {
            NativeTypography.apply(box);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (val(current).isEmpty() || val(next).isEmpty() || !val(next).equals(val(confirm))) {
                    confirm.setError("বর্তমান পাসওয়ার্ড দিন এবং নতুন পাসওয়ার্ড দুটি মিলিয়ে নিন।"); return;
                }
                JSONObject data = NativeApi.obj("current_password", val(current), "new_password", val(next));
                request("password_change", data, item2 -> {
                    current.setText(""); next.setText(""); confirm.setText(""); dialog.dismiss(); toast("পাসওয়ার্ড পরিবর্তন হয়েছে।");
                });
            });
        }); dialog.show();
    }
    /**
     * Starts idle tracking unless a logout is under way; the first check is at least 1 s away.
     */
    private void startIdle() {
        if (idleLeaving) return;
        api.ensureUserActivity(); idleHandler.removeCallbacks(idleCheck);
        idleHandler.postDelayed(idleCheck, Math.max(1000L, api.idleRemaining()));
    }
    /**
     * Logs out when the idle time has expired; otherwise checks again when the remaining time runs
     * out, at least 1 s later.
     */
    private void checkIdle() {
        if (!user.has("id") || idleLeaving) return;
        if (api.idleExpired()) expireIdle();
        else {
            idleHandler.removeCallbacks(idleCheck);
            idleHandler.postDelayed(idleCheck, Math.max(1000L, api.idleRemaining()));
        }
    }
    /**
     * Runs the idle logout once: the flag blocks repeats until bootstrap clears it.
     */
    private void expireIdle() {
        if (idleLeaving || api == null) return;
        idleLeaving = true; idleHandler.removeCallbacks(idleCheck);
        toast("নিষ্ক্রিয় থাকার সময় শেষ। আবার লগইন করুন।"); performLogout();
    }
    /**
     * Every touch or key press records activity and pushes the idle check back. A native_activity
     * ping goes out at most every 15 000 ms, and a 401 answer to it logs out.
     */
    @Override public void onUserInteraction() {
        super.onUserInteraction();
        if (api == null || !user.has("id") || idleLeaving) return;
        if (api.idleExpired()) { expireIdle(); return; }
        api.recordUserActivity(); idleHandler.removeCallbacks(idleCheck);
        idleHandler.postDelayed(idleCheck, api.idleRemaining());
        long now = SystemClock.elapsedRealtime();
        if (now - lastActivitySent > 15_000L) {
            lastActivitySent = now;
            api.call("native_activity", NativeApi.obj(), (res, err, status) -> { if (status == 401) expireIdle(); });
        }
    }

    /**
     * Product image frame. A tinted placeholder stays when the URL is empty or names a placeholder
     * image, with a "no image" caption. A hot tag and, for physical products, a wishlist toggle
     * are overlaid. The toggle calls the api directly, so it shows no progress and is disabled
     * only while its own call is running.
     */
    private void productCardImage(LinearLayout parent, JSONObject product, boolean software) {
        FrameLayout media = productArtworkFrame();
        ImageView image = new ImageView(this);
        image.setScaleType(software ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(new ServiceSymbolDrawable(this, 0xF03E)); image.setColorFilter(0xFFBBCAC3);
        image.setContentDescription(product.optString("name") + " পণ্যের ছবি");
        media.addView(image, new FrameLayout.LayoutParams(-1, software ? -1 : dp(116)));
        String url = product.optString("image_url");
        if (!url.isEmpty() && !url.endsWith("image-unavailable.svg") && !url.endsWith("software-placeholder.svg")) {
            image.clearColorFilter(); images.load(url, image);
        } else {
            TextView empty = text("ছবি পাওয়া যায়নি", 11, MUTED, false); empty.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM); media.addView(empty, params);
        }
        if (product.optBoolean("is_hot") || product.optInt("is_hot") == 1) {
            TextView tag = text("🔥 হট", 12, 0xFFC52B18, true); tag.setPadding(dp(7), dp(3), dp(7), dp(3));
            tag.setBackground(background(0xFFFFECE5, 7)); media.addView(tag, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        }
        if (!software) {
            ImageButton wish = new ImageButton(this); wish.setBackground(new InsetDrawable(background(0xF5FFFFFF, 14), dp(8)));
            wish.setImageDrawable(new ServiceSymbolDrawable(this, 0xf004)); wish.setColorFilter(product.optBoolean("wished") ? 0xFFE1284B : 0xFF698376);
            wish.setPadding(dp(15), dp(15), dp(15), dp(15)); wish.setContentDescription(product.optString("name") + " উইশলিস্ট");
            wish.setSelected(product.optBoolean("wished"));
            media.addView(wish, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.END));
            wish.setOnClickListener(v -> { wish.setEnabled(false); api.call("wishlist_toggle", NativeApi.obj("product_id", Integer.valueOf(product.optInt("id"))), (res, err, status) -> { wish.setEnabled(true); if (err != null) toast(err); else { wish.setSelected(res.optBoolean("wished")); wish.setColorFilter(res.optBoolean("wished") ? 0xFFE1284B : 0xFF698376); } }); });
        }
        parent.addView(media, new LinearLayout.LayoutParams(-1, dp(120)));
    }
}
