/*
 * Checks the rules behind home selection, the service grid, section layout, the schema-driven
 * service form and upload names, with no server involved. Each test builds its input directly,
 * either JSON through NativeApi.obj or views on a bare Robolectric Activity. It then asserts the
 * exact shape of the result: which items survive, in what order, and how many rows, children or
 * characters come out.
 */
package xyz.dalnozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules home and the service form rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    /**
     * Robolectric's setup() takes a plain Activity through its lifecycle so it can serve as the
     * Context for every view built here.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * NativeApi.obj takes alternating keys and values, so item(3, true) gives
     * {"id":3,"name":"c3","available":true}.
     */
    private static JSONObject item(int id, boolean available) { return NativeApi.obj("id", id, "name", "c" + id, "available", available); }

    @Test public void homeSelectionMergesSkipsAndCaps() throws Exception {
        // The reply is built to hold each case the selection must handle: an id of 0, an
        // unavailable item (4), id 3 in both lists, and a plain string where an object belongs.
        JSONObject reply = NativeApi.obj("home_items", new JSONArray().put(item(3, true)).put(item(0, true)).put(item(4, false)),
                "items", new JSONArray().put(item(3, true)).put(item(5, true)).put("not an object"));
        // When not expanded, the exact home_items array instance comes back, checked by identity
        // rather than content.
        assertSame(reply.optJSONArray("home_items"), HomeDigitalSelection.items(reply, false));
        // When expanded, only ids 3 and 5 are expected, in that order. The id-0 item, the
        // unavailable id 4, the second copy of 3 and the string entry must not appear.
        JSONArray chosen = HomeDigitalSelection.items(reply, true);
        assertEquals(2, chosen.length());
        assertEquals(3, chosen.getJSONObject(0).getInt("id"));
        assertEquals(5, chosen.getJSONObject(1).getInt("id"));
        JSONArray many = new JSONArray();
        for (int i = 1; i <= 30; i++) many.put(item(i, true));
        // Thirty available items with no home_items come out exactly EXPANDED_LIMIT long, so the
        // cap holds whenever the source has at least that many.
        assertEquals(HomeDigitalSelection.EXPANDED_LIMIT, HomeDigitalSelection.items(NativeApi.obj("items", many), true).length());
    }

    @Test public void serviceGridKeepsTheLimitInFixedRows() {
        JSONArray source = new JSONArray();
        for (int i = 1; i <= 7; i++) source.put(item(i, true));
        // Seven items against a limit of 6 are expected to give two row layouts, the first holding
        // four children.
        HomeServiceGrid grid = new HomeServiceGrid(activity, source, 6, s -> new TextView(activity), true);
        assertEquals(2, grid.getChildCount());
        assertEquals(4, ((LinearLayout) grid.getChildAt(0)).getChildCount());
    }

    @Test public void sectionsKeepTheirOrderAndReplaceTheirOwn() {
        HomeSectionLayout layout = new HomeSectionLayout(activity);
        // A section layout with no sections starts GONE.
        assertEquals(View.GONE, layout.getVisibility());
        View software = new View(activity), digital = new View(activity), commerce = new View(activity), newer = new View(activity);
        layout.addSection(HomeSectionLayout.Section.SOFTWARE, software);
        layout.addSection(HomeSectionLayout.Section.DIGITAL, digital);
        layout.addSection(HomeSectionLayout.Section.COMMERCE, commerce);
        // A second COMMERCE add replaces the first rather than adding a fourth child.
        layout.addSection(HomeSectionLayout.Section.COMMERCE, newer);
        // The checks below expect the order DIGITAL, COMMERCE, SOFTWARE, although the adds ran
        // SOFTWARE, DIGITAL, COMMERCE. Placement therefore follows the section, not the call
        // order.
        assertEquals(3, layout.getChildCount());
        assertSame(digital, layout.getChildAt(0));
        assertSame(newer, layout.getChildAt(1));
        assertSame(software, layout.getChildAt(2));
        // The first child gets no top margin.
        assertEquals(0, ((LinearLayout.LayoutParams) digital.getLayoutParams()).topMargin);
        layout.removeSection(HomeSectionLayout.Section.DIGITAL);
        // After DIGITAL goes, the COMMERCE view is first and is expected to have a zero top margin
        // too, so margins follow the current first child.
        assertEquals(0, ((LinearLayout.LayoutParams) newer.getLayoutParams()).topMargin);
        layout.removeSection(HomeSectionLayout.Section.COMMERCE);
        layout.removeSection(HomeSectionLayout.Section.SOFTWARE);
        // Removing the last section hides the layout again.
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test public void serviceFormValidatesRequiredFieldsAndReadsEveryControl() throws Exception {
        LinearLayout parent = new LinearLayout(activity);
        // The schema has a required select with two options, an optional password field, and a
        // field of unknown type whose default carries surrounding spaces.
        JSONObject schema = NativeApi.obj("fields", new JSONArray()
                .put(NativeApi.obj("key", "kind", "label", "Kind", "type", "select", "required", true, "options",
                        new JSONArray().put(NativeApi.obj("label", "A", "value", "a")).put(NativeApi.obj("label", "B", "value", "b"))))
                .put(NativeApi.obj("key", "pin", "label", "PIN", "type", "password", "required", false))
                .put(NativeApi.obj("key", "note", "label", "Note", "type", "mystery", "default_value", " hi ")));
        NativeServiceForm form = new NativeServiceForm(activity, parent, schema);
        // Validation fails while the required select is unchosen.
        assertFalse(form.validate());
        // The unchosen select reads as "" and the empty password as "". The unknown-type field
        // still yields a value, with its default trimmed from " hi " to "hi".
        assertEquals("{\"kind\":\"\",\"pin\":\"\",\"note\":\"hi\"}", form.values().toString());
        // Position 2 gives option value "b", so the spinner holds one entry ahead of the two
        // options.
        form.draftSelects()[0].setSelection(2);
        assertTrue(form.validate());
        assertEquals("b", form.values().getString("kind"));
        // The password field is left out of the drafted fields, so only the Note field remains.
        assertEquals("password fields are never drafted", 1, form.draftFields().length);
        assertEquals("Note", form.draftFields()[0].getHint().toString());
    }

    @Test public void uploadNamesAndTypesAreMadeSafe() {
        // Both null and a name of only dots and underscores fall back to "document".
        assertEquals("document", UploadMetadata.safeName(null));
        assertEquals("document", UploadMetadata.safeName("._."));
        // The space and each parenthesis become one underscore apiece: "my cv (1).pdf" gives
        // "my_cv__1_.pdf".
        assertEquals("my_cv__1_.pdf", UploadMetadata.safeName("my cv (1).pdf"));
        String longName = "a".repeat(200) + ".pdf";
        // A 204-character name is cut to 128 characters while its ".pdf" ending is kept.
        assertEquals(128, UploadMetadata.safeName(longName).length());
        assertTrue(UploadMetadata.safeName(longName).endsWith(".pdf"));
        assertEquals("image/png", UploadMetadata.safeMime("image/png"));
        // A MIME type carrying parameters is replaced by application/octet-stream. So is a null
        // type given to the Upload constructor.
        assertEquals("application/octet-stream", UploadMetadata.safeMime("text/plain; charset=utf-8"));
        assertEquals("application/octet-stream", new NativeApi.Upload(null, "x", null, "document").mime);
    }
}
