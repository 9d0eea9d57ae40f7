package xyz.dalnozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int REQUEST_POST_NOTIFICATIONS = 401;

    private static final class Route {
        final String page; final int id; final String query;
        Route(String page, int id, String query) { this.page = page; this.id = id; this.query = query; }
    }

    private final Handler startupHandler;
    private NativeApi api;
    private ProgressBar progress;
    private final NativeImages images;
    private final Handler idleHandler;
    private final Handler backgroundHandler;
    private final HomeAppControls homeAppControls;
    private final Handler splashHandler;
    private String page, query;
    private JSONObject user;
    private final ArrayDeque<Route> back;
    private int downloadOrder, downloadAttachment;
    private TextView uploadLabel;
    private NativeWizard wizard;

    private int pendingWrites;
    private volatile int generation;
    private NativeApi.Upload upload;
    private boolean bootstrapped;
    private String pushId;
    private String pushBinding;
    private String activeAttachment;
    private int attachmentScreen;

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null) return;
        if (request == 304) {
            // The avatar pick is used only while the profile page is still showing and the result
            // is a content URI. Any other result for this request is dropped.
            if (page.equals("profile") && data.getData() != null && "content".equals(data.getData().getScheme())) {
                Uri selected = data.getData();
                // This generation is captured before the background copy. Any result that arrives
                // after it has changed belongs to a screen that is gone, so it is discarded.
                int screen = generation;
                progress.setVisibility(View.VISIBLE);
                new Thread(() -> {
                    File temp = null;
                    try {
                        // Only JPEG, PNG and WebP are accepted. Any other or unknown type throws,
                        // which deletes the temp file and shows the format toast.
                        String mime = getContentResolver().getType(selected), ext = "image/jpeg".equals(mime) ? ".jpg" : "image/png".equals(mime) ? ".png" : "image/webp".equals(mime) ? ".webp" : null;
                        if (ext == null) throw new IOException();
                        temp = File.createTempFile("native-upload-avatar-", ext, getCacheDir());
                        try (InputStream in = getContentResolver().openInputStream(selected); OutputStream output = new FileOutputStream(temp)) {
                            if (in == null) throw new IOException();
                            byte[] buffer = new byte[8192]; int read, total = 0;
                            while ((read = in.read(buffer)) != -1) {
                                total += read;
                                // The 2 MiB (2097152 byte) cap is checked while copying, so
                                // oversized input is stopped mid-stream instead of being read
                                // fully first.
                                if (total > 2097152) throw new IOException();
                                output.write(buffer, 0, read);
                            }
                        }
                        final File ready = temp;
                        final NativeApi.Upload photo = new NativeApi.Upload(ready, "profile" + ext, mime, "photo");
                        runOnUiThread(() -> {
                            // The copy runs off the UI thread, so the screen may have changed by
                            // the time it finishes. In that case the copied file is removed and no
                            // upload starts.
                            if (screen != generation) { ready.delete(); return; }
                            api.call("profile_photo_upload", new org.json.JSONObject(), photo, (response, error, status) -> {
                                // The temp file is deleted on every outcome, including a screen
                                // change, before the response is handled.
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
        } else if ((request == 301 || request == 303) && attachmentScreen != generation) return;
        else if (request == 303) {
            int capturedScreen = generation;
            // The camera returns only a small Bitmap in the "data" extra. Anything else counts as
            // a failed capture.
            Object capturedObject = data.getExtras() == null ? null : data.getExtras().get("data");
            if (!(capturedObject instanceof Bitmap)) { toast("ক্যামেরা থেকে ছবি পাওয়া যায়নি।"); return; }
            File capturedFile = null; NativeApi.Upload capturedUpload = null;
            try {
                capturedFile = File.createTempFile("native-upload-", ".jpg", getCacheDir());
                try (OutputStream output = new FileOutputStream(capturedFile)) {
                    if (!((Bitmap)capturedObject).compress(Bitmap.CompressFormat.JPEG, 90, output)) throw new IOException("Image encoding failed");
                }
                // Empty files and anything over 10 MiB (10485760 bytes) are rejected.
                if (capturedFile.length() <= 0 || capturedFile.length() > 10485760L) throw new IOException("Invalid image size");
                capturedUpload = new NativeApi.Upload(capturedFile, "camera-photo.jpg", "image/jpeg", activeAttachment);
                if (capturedScreen != generation) { capturedFile.delete(); return; }
                storeAttachment(capturedUpload); upload = capturedUpload;
                if (uploadLabel != null) uploadLabel.setText("ক্যামেরার ছবি বাছাই হয়েছে: " + capturedUpload.name);
            } catch (Exception ignored) { if (capturedFile != null) capturedFile.delete(); toast("ছবিটি সংরক্ষণ করা যায়নি।"); }
            return;
        } else if (data.getData() == null) return;
        Uri uri = data.getData();
        if (!"content".equals(uri.getScheme())) return;
        if (request == 301) {
            // The slot and label are captured now, so the file attaches to the slot that opened
            // the picker even if activeAttachment changes during the copy.
            int screen = generation; String slot = activeAttachment; TextView label = uploadLabel;
            progress.setVisibility(View.VISIBLE);
            new Thread(() -> {
                File temp = null;
                try {
                    String name = "document";
                    try (Cursor cursor = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        // If the provider gives no row, the display name stays "document".
                        if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                    }
                    String mime = getContentResolver().getType(uri);
                    temp = File.createTempFile("native-upload-", ".bin", getCacheDir());
                    try (InputStream in = getContentResolver().openInputStream(uri); OutputStream output = new FileOutputStream(temp)) {
                        if (in == null) throw new IOException();
                        // A long total lets the 10 MiB limit be compared without int overflow on
                        // large inputs.
                        byte[] buffer = new byte[16384]; int read; long total = 0;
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
        } else if (request == 302) {
            try {
                OutputStream out = getContentResolver().openOutputStream(uri, "w");
                if (out == null) throw new IOException();
                toast("ফাইল সংরক্ষণ হচ্ছে…");
                api.download(downloadOrder, downloadAttachment, out, (response, error, status) -> {
                    toast(error == null ? "ফাইল সংরক্ষিত হয়েছে।" : error);
                    // On a failed download, the document the user just created is deleted so no
                    // partial file is left behind.
                    if (error != null) try { DocumentsContract.deleteDocument(getContentResolver(), uri); } catch (Exception ignored) {}
                });
            } catch (Exception ignored) { toast("ফাইল সংরক্ষণ হয়নি।"); }
        }
    }

    private void performLogout() {
        progress.setVisibility(View.VISIBLE);
        api.call("logout", NativeApi.obj(), (response, error, status) -> {
            // The local session is cleared whatever the server answered. Only a finishing activity
            // skips it.
            if (isFinishing() || isDestroyed()) return;
            clearLocalCustomerData();
            api.clearSession();
            user = new JSONObject();
            back.clear();
            // A pending push is dropped so it cannot open for whoever signs in next.
            pushId = null;
            pushBinding = null;
            bootstrap();
        });
    }

    private void capturePush(Intent intent) {
        if (intent == null) return;
        String id = intent.getStringExtra("push_id");
        String binding = intent.getStringExtra("push_binding");
        // The extras are removed so that a redelivered or restored intent cannot replay the same
        // push.
        intent.removeExtra("push_id");
        intent.removeExtra("push_binding");
        org.json.JSONObject state = PushState.read(this);
        // A push is kept only if PushPolicy matches it against the stored owner and binding.
        if (PushPolicy.accepts(state.optLong("owner", 0), state.optString("binding_id"), binding, id)) {
            pushId = id;
            pushBinding = binding;
        }
    }

    private void consumePush() {
        if (pushId == null) return;
        String id = pushId, binding = pushBinding;
        // The pending push is cleared before any check, so it is consumed at most once even when
        // it is rejected.
        pushId = null;
        pushBinding = null;
        org.json.JSONObject state = PushState.read(this);
        // It opens only when the signed-in user is the stored owner.
        if (!user.has("id") || user.optLong("id") != state.optLong("owner")) return;
        if (PushPolicy.accepts(state.optLong("owner"), state.optString("binding_id"), binding, id))
            openPushNotice(Integer.parseInt(id), binding);
    }

    private void openPushNotice(int id, String binding) {
        if (!user.has("id")) return;
        request("notification&id=" + id, null, response -> {
            org.json.JSONObject state = PushState.read(this);
            // The binding is checked again after the network reply, because the stored state may
            // have changed while the request was in flight.
            if (binding != null && !PushPolicy.accepts(
                    user.optLong("id", 0), state.optString("binding_id"), binding, Integer.toString(id)))
                return;
            JSONObject notice = response.optJSONObject("notification");
            if (notice == null) return;
            String route = notice.optString("route");
            int resource = notice.optInt("resource_id", 0);
            // The notice's route and resource must pass PushPolicy before any navigation happens.
            if (!PushPolicy.route(route, resource)) return;
            open(route, resource, true);
        });
    }

    @Override protected void onNewIntent(Intent intent) {
        // Before bootstrap, the push is only captured. It is consumed after bootstrap.
        super.onNewIntent(intent); setIntent(intent); capturePush(intent); if (bootstrapped) consumePush();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == REQUEST_POST_NOTIFICATIONS) NativePush.sync(this, api);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // A pending push survives activity recreation.
        if (pushId != null) {
            state.putString("push_pending_id", pushId);
            state.putString("push_pending_binding", pushBinding);
        }
    }

    private void goBack() {
        // Back navigation is blocked while writes are outstanding.
        if (pendingWrites > 0) { toast("অনুরোধ শেষ হওয়া পর্যন্ত অপেক্ষা করুন।"); return; }
        if (wizard != null && wizard.previousStep()) return;
        // The saved query is restored before open so the page reloads with it.
        if (!back.isEmpty()) { Route route = back.pop(); query = route.query; open(route.page, route.id, false); }
        else if (user.has("id") && !page.equals("home")) open("home", 0, false);
        else new AlertDialog.Builder(this).setMessage("অ্যাপ থেকে বের হতে চান?").setNegativeButton("থাকুন", null)
                .setPositiveButton("বের হন", (dialogInterface, buttonId) -> finish()).show();
    }

    @Override public void onBackPressed() { goBack(); }

    @Override protected void onDestroy() {
        homeAppControls.stop();
        // Posted callbacks are removed so no queued work runs against a destroyed activity.
        backgroundHandler.removeCallbacksAndMessages(null);
        startupHandler.removeCallbacksAndMessages(null);
        splashHandler.removeCallbacksAndMessages(null);
        clearAttachments();
        idleHandler.removeCallbacksAndMessages(null);
        // api is not final and may still be unset here.
        if (api != null) api.close();
        images.close();
        super.onDestroy();
    }

    /**
     * True only for a signed-in user outside the login, register, reset and verify_email pages.
     */
    private boolean showcase() { return user.has("id") && !Arrays.asList("login", "register", "reset", "verify_email").contains(page); }
    private GradientDrawable showcaseGreen(int radius) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF078A35,0xFF004A22});
        g.setCornerRadius(dp(radius)); return g;
    }
}
