package xyz.dalnozo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private LinearLayout body;
    private JSONObject user;
    private int downloadOrder, downloadAttachment;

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
            // to keys.get(i). Its empty key means no district has been chosen, which the check at
            // 50 rejects.
            keys.add(0, ""); labels.add(0, "জেলা বেছে নিন");
            Spinner district = select(c, "জেলা *", labels);
            Spinner payment = select(c, "পেমেন্ট পদ্ধতি", Arrays.asList("ক্যাশ অন ডেলিভারি", "ওয়ালেট"));
            attachDraft("checkout", c, new EditText[]{name, phone, addr, note}, district, payment);
            // This runs after attachDraft, so the field shows the subscriber form of whatever
            // value it holds at that point.
            phone.setText(CheckoutPhone.subscriber(val(phone)));
            button(c, "মোট মূল্য যাচাই করুন", () -> {
                int i = district.getSelectedItemPosition(); String dkey = keys.get(i);
                if (dkey.isEmpty() || val(name).isEmpty() || val(addr).isEmpty()) { toast("নাম, পূর্ণ ঠিকানা ও জেলা বেছে দিন।"); return; }
                final String checkoutPhone;
                // A number that CheckoutPhone cannot convert leaves the form open with the error
                // on the phone field, and no request is sent.
                try { checkoutPhone = CheckoutPhone.international(val(phone)); }
                catch (IllegalArgumentException exception) { phone.setError("+880-এর পরে সঠিক ১০ সংখ্যার মোবাইল নম্বর লিখুন"); phone.requestFocus(); return; }
                // The field is rewritten in the same subscriber form that was accepted, so what is
                // shown matches what is sent.
                phone.setText(CheckoutPhone.subscriber(checkoutPhone));
                View focused = getCurrentFocus();
                if (focused != null) { ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0); focused.clearFocus(); }
                // Position 0 matches the first entry of the list at 45. Any other position is
                // treated as wallet.
                String pm = payment.getSelectedItemPosition() == 0 ? "cod" : "wallet";
                // Form values are read once here, before the quote request. The confirm and submit
                // steps then use what was on screen at tap time, even if the fields change while
                // the request runs.
                String cName = val(name), cAddress = val(addr), cNote = val(note), districtLabel = labels.get(i);
                String pmLabel = payment.getSelectedItemPosition() == 0 ? "ক্যাশ অন ডেলিভারি" : "ওয়ালেট";
                request("delivery_quote&district=" + Uri.encode(dkey) + "&payment_method=" + pm, null, r -> {
                    // If the response has no quote, nothing happens and the user gets no message.
                    JSONObject q = r.optJSONObject("quote"); if (q == null) return;
                    // The order is only submitted from the confirm callback. It carries the
                    // checkout_key from the quote response, so each submission is tied to the
                    // quote that was shown.
                    confirmCheckout(q, cAddress, districtLabel, pmLabel, () -> submitCheckout(r, cName, checkoutPhone, cAddress, dkey, pm, cNote));
                });
            }, true);
        });
    }
    private void submitCheckout(JSONObject r, String name, String phone, String address, String district, String payment, String note) {
        request("checkout", NativeApi.obj("checkout_key", r.optString("checkout_key"),
                "customer_name", name, "phone", phone, "address", address, "district", district, "payment_method", payment, "order_notes", note), res -> {
            // The draft is cleared only after the server accepts the order, so a failed submit
            // keeps the typed details.
            clearDraft(); toast("অর্ডার জমা হয়েছে।"); open("shop_order", res.optInt("id"), false);
        });
    }
    private void documents() {
        heading("আমার ডকুমেন্ট", "সম্পন্ন কাজের সংরক্ষিত ফাইল মুছতে পারবেন; অ্যাকাউন্ট ও হিসাব থাকবে।");
        request("documents", null, d -> {
            JSONArray items = d.optJSONArray("items");
            if (items == null || items.length() == 0) { note(body, "মোছার উপযোগী সংরক্ষিত ডকুমেন্ট নেই।"); return; }
            for (int i = 0; i < items.length(); i++) {
                JSONObject a = items.optJSONObject(i); LinearLayout c = card(body);
                TextView t = text("ডকুমেন্ট #" + a.optInt("id"), 17, -15581648, true); c.addView(t);
                // If the path has no '/', lastIndexOf gives -1 and the whole path is shown.
                String path = a.optString("path"); note(c, path.substring(path.lastIndexOf('/') + 1));
                note(c, "অর্ডার #" + a.optInt("order_id") + " · " + status(a.optString("order_status")));
                button(c, "স্থায়ীভাবে মুছুন", () -> {
                    EditText confirm = new EditText(this); confirm.setHint("DELETE লিখুন");
                    new android.app.AlertDialog.Builder(this).setTitle("এই ফাইল আর ফেরত আনা যাবে না").setView(confirm)
                            .setNegativeButton("বাতিল", null).setPositiveButton("মুছুন", (dialog, which) -> {
                                // The typed text must equal "DELETE" exactly, including case,
                                // before any request is made.
                                if (!val(confirm).equals("DELETE")) { toast("DELETE লিখে নিশ্চিত করুন।"); return; }
                                request("documents_delete", NativeApi.obj("documents", new JSONArray().put(a.optInt("id")), "confirm", "DELETE"), r -> { toast(r.optInt("deleted") + "টি মুছে গেছে; " + r.optInt("pending") + "টি যাচাই বাকি।"); open("documents", 0, false); });
                            }).show();
                }, false);
            }
        });
    }
    private void vendor() {
        // A missing pickup object becomes empty, so its fields open blank instead of the screen
        // failing.
        request("vendor_pickup", null, d -> { JSONObject v = d.optJSONObject("vendor"), pickup = d.optJSONObject("pickup"); if (v == null) return; if (pickup == null) pickup = new JSONObject();
            heading("দোকান ও পিকআপ", "অ্যাডমিন কুরিয়ার ব্যবস্থাপনায় এই ঠিকানা দেখবেন");
            LinearLayout c = card(body); EditText store = field(c, "দোকানের নাম *", v.optString("store_name"), InputType.TYPE_CLASS_TEXT, false); EditText phone = field(c, "দোকানের ফোন *", v.optString("phone"), InputType.TYPE_CLASS_PHONE, false); EditText address = field(c, "পিকআপের পূর্ণ ঠিকানা *", v.optString("address"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true);
            EditText contact = field(c, "পণ্য বুঝিয়ে দেবেন যিনি", pickup.optString("contact"), InputType.TYPE_CLASS_TEXT, false); EditText hours = field(c, "পিকআপের সময়", pickup.optString("hours"), InputType.TYPE_CLASS_TEXT, false); EditText instructions = field(c, "লোকেশন চেনার নির্দেশনা", pickup.optString("instructions"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true);
            // The description is not editable here. It is sent back as it was loaded so the save
            // does not blank it.
            button(c, "সংরক্ষণ", () -> request("vendor_pickup_save", NativeApi.obj("store_name", val(store), "store_phone", val(phone), "store_address", val(address), "store_description", v.optString("description"), "pickup_contact", val(contact), "pickup_hours", val(hours), "pickup_instructions", val(instructions)), r -> toast(r.optString("_message"))), true);
        });
    }
    private void chat() {
        heading("সেবা সহায়তা", "পাসওয়ার্ড, OTP বা গোপন পেমেন্ট তথ্য দেবেন না");
        LinearLayout messages = column(); body.addView(messages); LinearLayout welcome = card(messages); note(welcome, "আসসালামু আলাইকুম। ডেমো শপে আপনাকে স্বাগতম। আপনাকে কীভাবে সাহায্য করতে পারি?");
        EditText ask = field(body, "আপনার প্রশ্ন", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true);
        button(body, "পাঠান", () -> {
            String q = val(ask); if (q.isEmpty()) return; LinearLayout mine = card(messages); mine.addView(text(q, 15, -15581648, true)); ask.setText("");
            request("chat", NativeApi.obj("message", q), d -> { LinearLayout b = card(messages); renderAnswer(b, d.optString("answer"));
                // Only the first source gets a button.
                JSONArray sources = d.optJSONArray("sources"); if (sources != null && sources.length() > 0) { JSONObject source = sources.optJSONObject(0); String url = source.optString("url");
                    button(b, source.optString("title", "তথ্যসূত্র দেখুন"), () -> {
                        // A non-numeric id is caught and shown as a toast. Other site paths open
                        // in the browser, and URLs not starting with '/' do nothing.
                        if (url.startsWith("/service_details?id=")) { try { open("service", Integer.parseInt(url.substring(url.indexOf('=') + 1)), true); } catch (Exception ignored) { toast("লিংকটি খোলা যায়নি।"); } }
                        else if (url.equals("/services")) open("services", 0, true);
                        else if (url.equals("/register")) open("register", 0, true);
                        else if (url.equals("/forgot_password")) open("reset", 0, true);
                        else if (url.startsWith("/")) external("https://shop.example" + url);
                    }, false); } }); }, true);
    }
    private void renderAnswer(LinearLayout box, String answer) {
        for (String part : answer.split("\\n")) {
            String line = part.trim();
            if (line.isEmpty()) continue;
            // HTTPS lines become a link button instead of text.
            if (UrlPolicy.isHttps(line)) { button(box, "উৎস দেখুন", () -> external(line), false); continue; }
            boolean heading = line.startsWith("#") || line.startsWith("**") || line.endsWith(":");
            // For example, "## **Steps**" becomes "Steps" and is styled as a heading.
            String clean = line.replace("**", "").replace("`", "").replaceAll("^#{1,4}\\s*", "");
            TextView row = text(clean, 15, heading ? -16363973 : -15581648, heading);
            row.setPadding(0, dp(3), 0, dp(6));
            // List items (numbered or bulleted) get a shaded box
            if (clean.matches("^(?:[0-9০-৯]+[.)।]|[-•])\\s+.*")) {
                row.setPadding(dp(10), dp(9), dp(10), dp(9));
                row.setBackground(background(-984844, 10));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(5);
            box.addView(row, params);
        }
    }
    private void contact() { new android.app.AlertDialog.Builder(this).setTitle("ডেমো শপে যোগাযোগ").setMessage("সাইটের প্রকাশিত যোগাযোগ পাতায় ফোন, ইমেইল ও অন্যান্য তথ্য পাবেন।").setNegativeButton("বন্ধ", null).setPositiveButton("যোগাযোগের পাতা", (dialog, which) -> external("https://shop.example/contact-us")).show(); }
    /**
     * Only HTTPS or UrlPolicy's allowed schemes are opened. A device with no handler gets a toast
     * instead of a crash.
     */
    private void external(String url) { if (!UrlPolicy.isHttps(url) && !UrlPolicy.externalScheme(url)) { toast("নিরাপদ লিংক প্রয়োজন।"); return; } try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException e) { toast("ব্রাউজার পাওয়া যায়নি।"); } }
    /**
     * Attachment id 0 stands for the order's result file.
     */
    private void saveResult(int id, String fallback) { saveAttachment(id, 0, fallback); }
    /**
     * The ids are kept in fields because the chosen document arrives later under request code 302.
     * For example, "my file(1).pdf" is suggested as "my_file_1_.pdf".
     */
    private void saveAttachment(int id, int attachmentId, String fallback) { downloadOrder = id; downloadAttachment = attachmentId; Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("application/octet-stream"); intent.putExtra(Intent.EXTRA_TITLE, fallback.replaceAll("[^A-Za-z0-9._-]", "_")); try { startActivityForResult(intent, 302); } catch (ActivityNotFoundException e) { toast("ফাইল সংরক্ষণের ব্যবস্থা পাওয়া যায়নি।"); } }

}
