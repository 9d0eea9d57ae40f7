package xyz.dalnozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Distinct request codes keep a document pick apart from a camera capture when the result
     * comes back.
     */
    private static final int PICK_ATTACHMENT = 301;
    private static final int CAPTURE_ATTACHMENT = 303;
    private ScrollView scroll; private LinearLayout body; private NativeApi api; private ProgressBar progress; private JSONObject user;
    /**
     * Incremented elsewhere. Async callbacks capture this value and drop their result if it has
     * changed by the time they run.
     */
    private volatile int generation;
    private TextView uploadLabel;
    private String query;
    /**
     * Keyed by attachment field. Insertion order decides the order in which uploads are handed to
     * callAttachments. Replacing a key keeps its original position.
     */
    private final LinkedHashMap<String, NativeApi.Upload> attachmentFiles = new LinkedHashMap<>();
    private final LinkedHashMap<String, LinearLayout> filePreviews = new LinkedHashMap<>();
    private String activeAttachment;
    private int attachmentScreen;

    /**
     * Shows at most limit services, four per row. With 10 services and limit 12 this gives three
     * rows, and the last row holds 2 tiles and 2 empty fillers.
     */
    private void serviceGrid(LinearLayout b, JSONArray services, int limit) {
        if (services == null || services.length() == 0) {
            LinearLayout empty = card(b);
            empty.addView(text("কোনো সেবা পাওয়া যায়নি", 17, -16363973, true));
            note(empty, "অন্য নামে খুঁজুন অথবা পরে আবার দেখুন।");
            return;
        }
        int count = Math.min(limit, services.length());
        int columns = 4;  // Always 4 columns
        // Clamped to at least 1, so large fonts make tiles taller but small fonts never make them
        // shorter. The minimum height is 100 + 35 × scale, e.g. 135 at scale 1 and 152.5 at 1.5.
        float textScale = Math.max(1f, getResources().getConfiguration().fontScale);
        for (int from = 0; from < count; from += columns) {
            LinearLayout line = row();
            line.setGravity(Gravity.TOP);
            for (int k = 0; k < columns; k++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                lp.setMargins(dp(3), dp(8), dp(3), dp(9));
                int index = from + k;
                // The filler takes the same weight as a tile, so a short last row keeps
                // quarter-width tiles instead of stretching them.
                if (index >= count) { line.addView(new View(this), lp); continue; }
                JSONObject service = services.optJSONObject(index);
                final String name = service.optString("name");
                final String category = service.optString("category", name);
                LinearLayout tile = column();
                tile.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                tile.setPadding(dp(2), dp(3), dp(2), dp(4));
                tile.setMinimumHeight(dp(100 + 35 * textScale));
                tile.addView(serviceArtwork(category, category, 52));
                TextView title = text(name, 13, -16777216, true);
                title.setGravity(Gravity.CENTER); title.setMinLines(2); title.setMaxLines(3);
                title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(0, dp(9), 0, dp(3));
                tile.addView(title, new LinearLayout.LayoutParams(-1, -2));
                // A missing "available" counts as open. price_label wins over price, and a null
                // price shows a "see the form" text instead of a number.
                TextView price = text(service.optBoolean("available", true) ? service.optString(
                    "price_label", service.isNull("price") ? "ফর্মে মূল্য দেখুন" : "৳ "
                        + service.optString("price")) : "এখন বন্ধ", 13,
                    -16484265, true);
                price.setGravity(Gravity.CENTER); tile.addView(price, new LinearLayout.LayoutParams(-1, -2));
                tile.setContentDescription(name + ", আবেদন খুলুন");
                tile.setOnClickListener(view -> {
                    if (!service.optBoolean("available", true)) {
                        toast("সেবাটি এখন চালু নেই। অ্যাডমিনকে জানান।"); return;
                    }
                    // Shop entries clear the search query before opening the shop list, not a
                    // service form.
                    if (service.optBoolean("is_shop")) { query = ""; open("shop", 0, true); }
                    else open("service", service.optInt("id"), true);
                });
                line.addView(tile, lp);
            }
            b.addView(line);
        }
        space(b, 8);
    }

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
            TextView name = text(svc.optString("name"), 16, -16363973, true);
            name.setPadding(dp(12), 0, 0, 0); meta.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView fee = text(svc.optString("price_label", svc.isNull("price")
                ? "ফর্মে মূল্য\nযাচাই করুন" : "মূল্য\n৳ " + svc.optString("price")), 12, -16363973, true);
            fee.setPadding(dp(8), dp(6), dp(8), dp(6)); fee.setBackground(background(-1903382, 9));
            fee.setGravity(Gravity.CENTER); meta.addView(fee, new LinearLayout.LayoutParams(dp(94), -2));
            detail.addView(meta);
            TextView desc = text(svc.optString("description"), 13, -11046809, false);
            desc.setMaxLines(2); desc.setEllipsize(TextUtils.TruncateAt.END);
            desc.setPadding(0, dp(8), 0, 0); detail.addView(desc);
            if (!svc.optString("details").isEmpty()) {
                TextView info = text("সেবার বিস্তারিত দেখুন ›", 13, -16484265, true);
                info.setPadding(0, dp(8), 0, 0); detail.addView(info);
                info.setOnClickListener(view -> new AlertDialog.Builder(this)
                    .setTitle(svc.optString("name")).setMessage(svc.optString("description") + "\n\n"
                        + svc.optString("details")).setPositiveButton("বন্ধ করুন", null).show());
            }
            // Without a form the method returns here, so the screen has no submit button.
            if (form == null) { note(detail, "এই সেবার নতুন ফর্ম পেতে সার্ভারের আপডেট প্রয়োজন।"); return; }
            LinearLayout formCard = card(body);
            formCard.addView(text("আবেদনকারীর তথ্য", 19, -16363973, true));
            EditText customerName = field(formCard, form.optString("customer_name_label", "আবেদনকারীর নাম") + " *",
                user.optString("name"), InputType.TYPE_CLASS_TEXT, false);
            final String phonePrefix = "+880";
            EditText customerPhone = field(formCard, form.optString("customer_phone_label", "যোগাযোগের মোবাইল নম্বর") + " *",
                form.optBoolean("show_customer_phone", true) ? phonePrefix : user.optString("phone", phonePrefix),
                InputType.TYPE_CLASS_PHONE, false);
            NativeServiceForm dynamic = new NativeServiceForm(this, formCard, form);
            ArrayList<EditText> textDrafts = new ArrayList<>();
            textDrafts.add(customerName); textDrafts.add(customerPhone);
            textDrafts.addAll(Arrays.asList(dynamic.draftFields()));
            int schemaVersion = form.optInt("version", 1);
            // The draft key includes the schema version and service id, so a draft saved for
            // another form version or service is kept separate.
            attachDraft("service_schema" + schemaVersion + "_" + id, formCard,
                textDrafts.toArray(new EditText[0]), dynamic.draftSelects());
            customerPhone.setTransformationMethod(null);
            customerPhone.setLongClickable(true);
            // Runs after the draft restore. A restored phone that lacks the prefix or contains "*"
            // is reset to the bare prefix.
            if (form.optBoolean("show_customer_phone", true) && (!val(customerPhone).startsWith(phonePrefix)
                || val(customerPhone).contains("*"))) customerPhone.setText(phonePrefix);
            hideDefaultField(formCard, customerName, form.optBoolean("show_customer_name", true));
            hideDefaultField(formCard, customerPhone, form.optBoolean("show_customer_phone", true));
            if (customerPhone.getVisibility() == View.VISIBLE && val(customerPhone).isEmpty())
                customerPhone.setText(phonePrefix);
            LinearLayout docs = card(body); docs.addView(text("ডকুমেন্ট যুক্ত করুন", 19, -16363973, true));
            note(docs, "প্রয়োজনীয় ফাইল আলাদাভাবে বেছে দিন। সব ফাইল মিলিয়ে সর্বোচ্চ ২৫MB।");
            JSONArray attachmentRules = form.optJSONArray("attachments");
            if (attachmentRules != null) for (int i = 0; i < attachmentRules.length(); i++)
                uploadSlot(docs, attachmentRules.optJSONObject(i));
            if (attachmentRules == null || attachmentRules.length() == 0) docs.setVisibility(View.GONE);
            // Made once when the screen is built, so every tap of this screen's submit button
            // sends the same id.
            final String requestId = UUID.randomUUID().toString();
            button(body, "অর্ডার জমা দিন", () -> {
                // A visible progress bar means a submission is running. Further taps are ignored
                // until it finishes.
                if (progress.getVisibility() == View.VISIBLE) return;
                if (val(customerName).isEmpty()) { customerName.setError("নাম দিন"); customerName.requestFocus(); return; }
                if (customerPhone.getVisibility() == View.VISIBLE && !validServicePhone(customerPhone)) return;
                if (!dynamic.validate()) return;
                if (attachmentRules != null) for (int i = 0; i < attachmentRules.length(); i++) {
                    JSONObject rule = attachmentRules.optJSONObject(i);
                    // A required slot counts as filled only if attachmentFiles holds an upload
                    // under its key.
                    if (rule != null && rule.optBoolean("required") && !attachmentFiles.containsKey(rule.optString("key"))) {
                        toast(rule.optString("label") + " নির্বাচন করুন।"); scroll.smoothScrollTo(0, docs.getTop()); return;
                    }
                }
                // Values are read before the quote request, so the order sends exactly the fields
                // that were quoted.
                final String draftName = val(customerName); final String draftPhone = val(customerPhone);
                final JSONObject fields = dynamic.values();
                View keyboardOwner = getCurrentFocus(); if (keyboardOwner != null) ((InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(keyboardOwner.getWindowToken(), 0);
                request("service_quote", NativeApi.obj("service_id", id, "fields", fields), quote -> {
                    fee.setText("৳ " + quote.optString("price"));
                    // The quoted price is sent back with the order, and the fee label shows it
                    // first.
                    submitService(NativeApi.obj("service_id", id, "customer_name", draftName,
                        "customer_phone", draftPhone, "fields", fields, "details", "",
                        "quoted_price", quote.optString("price"), "request_id", requestId), order -> {
                        clearDraft(); toast("অর্ডার জমা হয়েছে।"); JSONObject placed = order.optJSONObject("order");
                        // If the response has no order object, order id 0 is opened.
                        open("order", placed == null ? 0 : placed.optInt("id"), false);
                    });
                });
            }, true);
        });
    }

    private void clearAttachments() {
        // Deletes each stored file before emptying both maps, so no upload is left pointing at a
        // deleted file.
        for (NativeApi.Upload upload : attachmentFiles.values()) if (upload.file != null) upload.file.delete();
        attachmentFiles.clear(); filePreviews.clear();
    }

    private void storeAttachment(NativeApi.Upload upload) {
        // put returns the upload this field held before. Its file is deleted so a replaced pick
        // does not stay on disk.
        NativeApi.Upload replaced = attachmentFiles.put(upload.field, upload);
        if (replaced != null && replaced.file != null) replaced.file.delete();
        LinearLayout preview = filePreviews.get(upload.field);
        // The preview refreshes only when a slot registered a preview for this field.
        if (preview != null) NativeFilePreview.show(this, preview, upload);
    }

    private void uploadSlot(LinearLayout target, JSONObject rule) {
        LinearLayout card = card(target);
        // Rules without a key share "document". A later slot with the same key overwrites the
        // earlier preview entry and shares its stored upload.
        final String key = rule.optString("key", "document");
        final LinearLayout preview = column();
        filePreviews.put(key, preview);
        TextView label = text(rule.optString("label") + " · সর্বোচ্চ ১০MB", 13, -11046809, true);
        card.addView(label);
        LinearLayout actions = row(); card.addView(actions);
        Button file = button(actions, "ফাইল নির্বাচন করুন", () -> {
            // Records the target key, label and current generation before leaving the app. The
            // result arrives later in another callback.
            activeAttachment = key; uploadLabel = label; attachmentScreen = generation;
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT); pick.addCategory(Intent.CATEGORY_OPENABLE);
            // Only the "photo" key limits the picker to images.
            pick.setType(key.equals("photo") ? "image/*" : "*/*");
            try { startActivityForResult(pick, PICK_ATTACHMENT); } catch (ActivityNotFoundException e) {
                toast("ফাইল বাছাইয়ের অ্যাপ পাওয়া যায়নি।"); }
        }, false);
        Button camera = button(actions, "ক্যামেরায় ছবি তুলুন", () -> {
            activeAttachment = key; uploadLabel = label; attachmentScreen = generation;
            try { startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_ATTACHMENT); }
            catch (ActivityNotFoundException e) { toast("ক্যামেরা অ্যাপ পাওয়া যায়নি।"); }
        }, false);
        for (Button half : new Button[]{file, camera}) {
            half.setTextSize(12); half.setMinWidth(0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(64), 1);
            params.topMargin = dp(12); params.bottomMargin = dp(12);
            if (half == camera) params.leftMargin = dp(12);
            half.setLayoutParams(params);
        }
        preview.setPadding(0, dp(10), 0, dp(12)); card.addView(preview);
    }

    private void submitService(JSONObject payload, Result done) {
        final int screen = generation; progress.setVisibility(View.VISIBLE);
        // Hands callAttachments a new list of the current uploads, not the map's live view.
        api.callAttachments("service_order", payload, new ArrayList<>(attachmentFiles.values()), (data, error, status) -> {
            // A result for a finished activity or an older screen returns here, before the
            // progress bar is hidden.
            if (isFinishing() || isDestroyed() || screen != generation) return;
            progress.setVisibility(View.INVISIBLE);
            if (error != null) { new AlertDialog.Builder(this).setTitle("আবেদন জমা হয়নি")
                .setMessage(error).setPositiveButton("ঠিক আছে", null).show(); return; }
            done.done(data);
        });
    }

    private void uploadPicker(LinearLayout form) {
        uploadLabel = text("PDF, ছবি, Office বা ZIP (ঐচ্ছিক) · সর্বোচ্চ ১০MB", 13, -11046809, false);
        form.addView(uploadLabel);
        button(form, "ছবি বা ডকুমেন্ট বাছাই", () -> {
            // Unlike uploadSlot, these launches leave activeAttachment and attachmentScreen
            // unchanged.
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

    private TextView statusChip(String s) {
        // Only "cancelled" and "rejected" get the warning colours. Every other status uses the
        // normal style.
        boolean bad = Arrays.asList("cancelled", "rejected").contains(s);
        TextView chip = text(status(s), 11, bad ? -4971752 : -16363973, true);
        chip.setPadding(dp(10), dp(6), dp(10), dp(6));
        chip.setBackground(background(bad ? -70423 : -2100250, 10));
        return chip;
    }

    private interface Result { void done(JSONObject data); }
}
