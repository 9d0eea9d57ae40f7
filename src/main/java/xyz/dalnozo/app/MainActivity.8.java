package xyz.dalnozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private LinearLayout body;
    private int pendingWrites;

    private NativeWizard wizard;
    private JSONObject user;

    /**
     * Builds one of three order screens from the server catalog: a three-step wizard with a quote
     * before submit, or a note and an orders button when the catalog is empty.
     */
    private void finance(int id) {
        // -10 opens mobile recharge, -11 mobile banking, anything else data packages
        String mode = id == -10 ? "mobile" : id == -11 ? "banking" : "data";
        request("finance_catalog&q=" + mode, null, data -> {
            heading(mode.equals("mobile") ? "মোবাইল রিচার্জ" : mode.equals("banking") ? "মোবাইল ব্যাংকিং" : "ডাটা প্যাকেজ",
                    "সাইটের একই ব্যালেন্স ও অর্ডার ব্যবস্থাপনা");
            // Mobile reads "operators", a list of plain strings; banking and data read arrays of
            // objects.
            JSONArray choices = data.optJSONArray(mode.equals("banking") ? "methods" : mode.equals("data") ? "packages" : "operators");
            if (choices == null || choices.length() == 0) {
                note(body, "বর্তমানে কোনো চালু মেথড বা প্যাকেজ নেই। অ্যাডমিন যুক্ত করলে এখানে দেখা যাবে।");
                button(body, "আমার অর্ডার", () -> open("orders", 0, true), false);
                return;
            }
            LinearLayout first = card(body);
            ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < choices.length(); i++) {
                // Stays null for mobile, whose entries are strings, so it is only read in the
                // banking and data branches.
                JSONObject row = choices.optJSONObject(i);
                labels.add(mode.equals("mobile") ? choices.optString(i) :
                    mode.equals("banking") ? row.optString("method_name") + " · " + row.optString("method_type") + " · চার্জ ৳" + row.optString("fee") :
                    row.optString("operator_name") + " · " + row.optString("package_name") + " · ৳" + row.optString("price"));
            }
            Spinner choice = select(first, mode.equals("mobile") ? "অপারেটর" : mode.equals("banking") ? "মেথড" : "প্যাকেজ", labels);
            // The order matters: position 0 becomes prepaid or cash_in in the payload, and
            // position 1 becomes postpaid or cash_out.
            ArrayList<String> types = new ArrayList<>(Arrays.asList(mode.equals("mobile") ? "প্রিপেইড" : "ক্যাশ ইন", mode.equals("mobile") ? "পোস্টপেইড" : "ক্যাশ আউট"));
            Spinner type = mode.equals("data") ? null : select(first, "আবেদনের ধরন", types);
            EditText mobile = field(first, "মোবাইল নম্বর *", user.optString("phone"), InputType.TYPE_CLASS_PHONE, false);
            LinearLayout second = card(body);
            EditText amount = mode.equals("data") ? null : field(second, "টাকার পরিমাণ *", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, false);
            EditText notes = mode.equals("banking") ? field(second, "নোট (ঐচ্ছিক)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true) : null;
            note(second, mode.equals("data") ? "প্যাকেজের দাম সার্ভারের তালিকা থেকে নেওয়া হবে। নিজে দাম পরিবর্তন করা যাবে না।" :
                 mode.equals("mobile") ? "সর্বনিম্ন ১০ টাকা। আবেদনে ব্যালেন্স সংরক্ষিত হবে।" : "সর্বনিম্ন ৫০০ ও সর্বোচ্চ ৫০০০০ টাকা; নির্বাচিত মেথডের চার্জ প্রযোজ্য।");
            LinearLayout confirm = card(body);
            // Made once per screen build, so every submit from this form sends the same
            // request_id. A new one comes only when finance() runs again.
            String token = UUID.randomUUID().toString();
            // A Supplier, so the fields and spinners are read when the button is pressed, not when
            // the form is built.
            Supplier<JSONObject> payload = () -> {
                JSONObject value = NativeApi.obj("mode", mode, "mobile", val(mobile));
                try {
                if (amount != null) value.put("amount", val(amount));
                if (mode.equals("mobile")) {
                    // The spinner position indexes the same array the labels came from, so the
                    // selection and the sent value line up.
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
                    // Written into the same object that was quoted, so the submit carries the
                    // quoted inputs plus the total the user confirmed.
                    try { value.put("request_id", token); value.put("quoted_total", quote.optString("total")); }
                    catch (JSONException error) { throw new IllegalStateException(error); }
                    request("finance_submit", value, result -> { toast(result.optString("_message")); open("order", result.optJSONObject("order").optInt("id"), false); });
                    }).show());
            }, true);
            // Validator step numbers follow the card order: 0 is first and 1 is second.
            wizard = NativeWizard.mount(this, body, new View[]{first, second, confirm},
                    new String[]{"সেবা ও নম্বর", "টাকার তথ্য", "যাচাই ও জমা"},
                    step -> {
                        if (step == 0 && val(mobile).isEmpty()) { mobile.setError("মোবাইল নম্বর দিন"); return false; }
                        // Data packages have no amount field, so step 1 always passes for them.
                        if (step == 1 && amount != null && val(amount).isEmpty()) { amount.setError("টাকার পরিমাণ দিন"); return false; }
                        return true;
                    },
                    () -> labels.get(choice.getSelectedItemPosition()) + "\nমোবাইল: " + val(mobile)
                            + (amount == null ? "" : "\nটাকা: ৳" + val(amount))
                            + "\nপরের বাটনে সার্ভারের বর্তমান চার্জ যাচাই হবে।");
            button(body, "অর্ডার ও ট্র্যাকিং", () -> open("orders", 0, true), false);
        });
    }

    private void recharge() {
        request("recharge", null, data -> {
            // The cached user is replaced only when the response includes one.
            JSONObject updated = data.optJSONObject("user"); if (updated != null) user = updated;
            heading("ব্যালেন্স রিচার্জ", "");
            walletStrip(body);
            JSONObject recipients = data.optJSONObject("recipients");
            List<String> methods = new ArrayList<>();
            // Only methods with a non-blank recipient number are offered, always in this fixed
            // order.
            if (recipients != null) for (String method : new String[]{"bKash", "Nagad", "Rocket"}) if (!recipients.optString(method).trim().isEmpty()) methods.add(method);
            if (methods.isEmpty()) note(body, "পেমেন্ট নম্বর এখন পাওয়া যাচ্ছে না।");
            else {
                LinearLayout form = card(body);
                Spinner method = select(form, "রিচার্জ পদ্ধতি", methods);
                // Starts on the first method's number; the selection callback below keeps it in
                // step with the spinner.
                TextView number = text(recipients.optString(methods.get(0)), 20, 0xFF064E3B, true);
                number.setTextIsSelectable(true);
                paymentChoices(form, method, methods, () -> number.setText(recipients.optString(methods.get(method.getSelectedItemPosition()))));
                form.addView(text("যে নম্বরে টাকা পাঠাবেন", 14, 0xFF123E30, true)); form.addView(number);
                // Falls back to "200.00" when the server gives no minimum.
                String minimum = data.optString("minimum", "200.00");
                EditText amount = field(form, "টাকার পরিমাণ (ন্যূনতম " + minimum + ")", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, false);
                EditText senderPhone = field(form, "যে মোবাইল নম্বর থেকে টাকা পাঠিয়েছেন", "", InputType.TYPE_CLASS_PHONE, false);
                EditText trx = field(form, "ট্রানজেকশন আইডি", "", InputType.TYPE_CLASS_TEXT, false);
                note(form, "টাকা পাঠানোর পর ট্রানজেকশন আইডি লিখুন। অ্যাডমিন যাচাই করলে ব্যালেন্স যোগ হবে।");
                button(form, "রিচার্জের আবেদন জমা দিন", () -> {
                    // Taps made while pendingWrites is above zero are dropped, not queued.
                    if (pendingWrites > 0) return;
                    String rawAmount = val(amount);
                    try {
                        BigDecimal parsed = new BigDecimal(rawAmount);
                        // BigDecimal alone would accept "1e3" or "-5"; the regex also requires
                        // plain digits with at most two decimals. Both ends are inclusive: with
                        // minimum 200.00, "200" and "1000000" pass, "199.99" fails. An empty field
                        // throws and lands in the catch.
                        if (!rawAmount.matches("[0-9]+(?:\\.[0-9]{1,2})?") || parsed.compareTo(new BigDecimal(minimum)) < 0 || parsed.compareTo(new BigDecimal("1000000")) > 0) { amount.setError(minimum + " থেকে ১০,০০,০০০ টাকার মধ্যে পরিমাণ লিখুন"); return; }
                    } catch (NumberFormatException ignored) { amount.setError("সঠিক টাকার পরিমাণ লিখুন"); return; }
                    String sender = val(senderPhone); if (sender.isEmpty()) { senderPhone.setError("প্রেরকের মোবাইল নম্বর লিখুন"); return; }
                    String transaction = val(trx); if (transaction.isEmpty()) { trx.setError("ট্রানজেকশন আইডি দিন"); return; }
                    // The amount is sent as typed, not as the parsed value. On success the screen
                    // reloads so the new entry shows in the history.
                    request("recharge_submit", NativeApi.obj("method", methods.get(method.getSelectedItemPosition()), "amount", rawAmount, "trxid", transaction, "sender_phone", sender), result -> { toast("আবেদন জমা হয়েছে। অ্যাডমিনের যাচাই বাকি।"); open("recharge", 0, false); });
                }, true);
            }
            body.addView(text("রিচার্জ হিস্টরি", 18, 0xFF123E30, true));
            JSONArray history = data.optJSONArray("items");
            if (history == null || history.length() == 0) note(body, "এখন কোনো রিচার্জ নেই।");
            else for (int i = 0; i < history.length(); i++) {
                // Entries that are not objects are skipped.
                JSONObject item = history.optJSONObject(i); if (item == null) continue; LinearLayout entry = card(body);
                entry.addView(text(item.optString("method") + " · ৳ " + item.optString("amount"), 15, 0xFF123E30, true));
                note(entry, item.optString("trxid") + " · " + status(item.optString("status")));
                // isNull is checked because org.json's optString turns a JSON null into the text
                // "null".
                if ("rejected".equals(item.optString("status")) && !item.isNull("rejection_reason")) {
                    String reason = item.optString("rejection_reason").trim(); if (!reason.isEmpty()) note(entry, "প্রত্যাখ্যানের কারণ: " + reason);
                }
                note(entry, item.optString("created_at"));
            }
        });
    }

}
