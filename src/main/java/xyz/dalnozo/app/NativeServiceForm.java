/*
 * Builds an input form from a JSON schema and reads it back. The constructor walks the schema's
 * "fields" array once. For each field it adds a bold label and then either a Spinner (type
 * "select") or an EditText to the given parent. It records each field's spec and control under its
 * "key" in two insertion-ordered maps. values() turns those controls into a JSON object,
 * validate() checks required fields against that result, and draftFields() and draftSelects() hand
 * out controls for saving a draft, so every later call sees only the fields built here.
 */
package xyz.dalnozo.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeServiceForm {
    private final Activity activity;
    /**
     * Control per field key, in schema order. A repeated key replaces the earlier entry here and
     * in specs, although both views stay in the layout.
     */
    private final LinkedHashMap<String, View> controls = new LinkedHashMap<>();
    private final LinkedHashMap<String, JSONObject> specs = new LinkedHashMap<>();

    NativeServiceForm(Activity activity, LinearLayout parent, JSONObject schema) {
        this.activity = activity;
        // A schema without a "fields" array yields an empty form, so values() returns an empty
        // object and validate() returns true.
        JSONArray fields = schema.optJSONArray("fields"); if (fields == null) return;
        for (int i = 0; i < fields.length(); i++) {
            // Entries that are not objects are skipped. A missing key or type reads as an empty
            // string, so an untyped field falls through to a plain text box.
            JSONObject spec = fields.optJSONObject(i); if (spec == null) continue; String key = spec.optString("key"), type = spec.optString("type"); specs.put(key, spec);
            TextView label = new TextView(activity); label.setText(spec.optString("label") + (spec.optBoolean("required") ? " *" : "")); label.setTextSize(14); label.setTextColor(0xFF123E30); label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-1, -2); labelLp.topMargin = dp(15); labelLp.bottomMargin = dp(7); parent.addView(label, labelLp);
            GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFFF8FBF9); bg.setCornerRadius(dp(14)); bg.setStroke(dp(1), 0xFFCBDED2);
            if (type.equals("select")) {
                // Position 0 is a placeholder, so option o sits at position o + 1, and values()
                // maps back with p - 1.
                Spinner spinner = new Spinner(activity); ArrayList<String> labels = new ArrayList<>(); labels.add("নির্বাচন করুন"); JSONArray options = spec.optJSONArray("options");
                if (options != null) for (int o = 0; o < options.length(); o++) labels.add(options.optJSONObject(o).optString("label"));
                spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
                // Only a non-empty default_value selects an option. For example, options [a, b]
                // with default "b" select position 2. If several options match, the last one wins.
                if (options != null) for (int o = 0; o < options.length(); o++) if (options.optJSONObject(o).optString("value").equals(spec.optString("default_value", "")) && !spec.optString("default_value", "").isEmpty()) spinner.setSelection(o + 1);
                spinner.setBackground(bg); spinner.setPadding(dp(8), 0, dp(8), 0); parent.addView(spinner, new LinearLayout.LayoutParams(-1, dp(56))); controls.put(key, spinner);
                // A list holding only the placeholder means no options were given, so the spinner
                // is disabled and a notice is added beneath it.
                if (labels.size() == 1) { spinner.setEnabled(false); TextView empty = new TextView(activity); empty.setText("বর্তমানে কোনো চালু পছন্দ নেই। অ্যাডমিন তালিকা যুক্ত করলে এখানে দেখাবে।"); empty.setTextSize(13); empty.setTextColor(0xFF8C5A14); parent.addView(empty); }
            } else {
                // Text length is capped at max_length characters, or 200 when the spec omits it.
                EditText edit = new EditText(activity); edit.setTextColor(0xFF123E30); edit.setHintTextColor(0xFF708579); edit.setTextSize(16); edit.setHint(spec.optString("label")); edit.setPadding(dp(12), dp(12), dp(12), dp(12)); edit.setBackground(bg); edit.setMinHeight(dp(56)); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(spec.optInt("max_length", 200))});
                // Types other than phone, number, decimal, password and email, including textarea
                // and date, use plain text input.
                edit.setInputType(type.equals("phone") ? InputType.TYPE_CLASS_PHONE : type.equals("number") ? InputType.TYPE_CLASS_NUMBER : type.equals("decimal") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : type.equals("password") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : type.equals("email") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_TEXT);
                if (type.equals("textarea")) { edit.setSingleLine(false); edit.setMinLines(3); edit.setGravity(Gravity.TOP); } else edit.setSingleLine(true);
                // The field is not focusable, so a tap opens a picker instead of the keyboard. The
                // picker starts twenty years before today and cannot go past now. Its month is
                // zero-based and is shifted by one, so a picked month index of 2 is written as 03
                // in the yyyy-MM-dd text.
                if (type.equals("date")) { edit.setFocusable(false); edit.setContentDescription(spec.optString("label") + ", তারিখ বেছে নিন"); edit.setOnClickListener(v -> { Calendar c = Calendar.getInstance(); DatePickerDialog dialog = new DatePickerDialog(activity, (view, year, month, day) -> edit.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)), c.get(Calendar.YEAR) - 20, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)); dialog.getDatePicker().setMaxDate(System.currentTimeMillis()); dialog.show(); }); }
                // Each focus change builds a fresh background: a white fill with a 2dp border
                // while focused, and the original fill with a 1dp border otherwise.
                edit.setText(spec.optString("default_value", "")); parent.addView(edit, new LinearLayout.LayoutParams(-1, -2)); edit.setOnFocusChangeListener((view, focused) -> { GradientDrawable focus = new GradientDrawable(); focus.setColor(focused ? 0xFFFFFFFF : 0xFFF8FBF9); focus.setCornerRadius(dp(14)); focus.setStroke(dp(focused ? 2 : 1), focused ? 0xFF087F65 : 0xFFCBDED2); edit.setBackground(focus); }); controls.put(key, edit);
            }
        }
    }
    /**
     * Converts dp to whole pixels using the screen density. For example, 14 at density 2.0 gives
     * 28.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Text fields give their trimmed text. Spinners give the chosen option's value, or an empty
     * string for the placeholder or an out-of-range position. Every control gets an entry, so no
     * key is left out. A JSONException from put is rethrown as IllegalStateException.
     */
    JSONObject values() { try { JSONObject out = new JSONObject(); for (String key : controls.keySet()) { View control = controls.get(key); String value = ""; if (control instanceof EditText) value = ((EditText) control).getText().toString().trim(); else { int p = ((Spinner) control).getSelectedItemPosition(); JSONArray options = specs.get(key).optJSONArray("options"); if (p > 0 && options != null && p <= options.length()) value = options.optJSONObject(p - 1).optString("value"); } out.put(key, value); } return out; } catch (JSONException e) { throw new IllegalStateException(e); } }
    /**
     * Checks fields in schema order and stops at the first required one whose value is empty;
     * whitespace-only text counts as empty because values() trims. That control takes focus, gets
     * an inline error if it is a text field, and a toast names its label.
     */
    boolean validate() { JSONObject values = values(); for (String key : specs.keySet()) { JSONObject spec = specs.get(key); if (spec.optBoolean("required") && values.optString(key).isEmpty()) { View control = controls.get(key); control.requestFocus(); if (control instanceof EditText) ((EditText) control).setError("এই ঘরটি পূরণ করুন"); Toast.makeText(activity, spec.optString("label") + " পূরণ করুন", Toast.LENGTH_LONG).show(); return false; } } return true; }
    /**
     * Text fields for draft saving, in schema order, with password fields left out.
     */
    EditText[] draftFields() { ArrayList<EditText> result = new ArrayList<>(); for (String key : controls.keySet()) if (controls.get(key) instanceof EditText && !specs.get(key).optString("type").equals("password")) result.add((EditText) controls.get(key)); return result.toArray(new EditText[0]); }
    Spinner[] draftSelects() { ArrayList<Spinner> result = new ArrayList<>(); for (View control : controls.values()) if (control instanceof Spinner) result.add((Spinner) control); return result.toArray(new Spinner[0]); }
}
