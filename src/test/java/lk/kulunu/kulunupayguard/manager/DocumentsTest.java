/*
 * Robolectric tests for a form record's documents tab: uploading a file through the system
 * document picker, replacing it while keeping earlier versions, opening a version in the viewer,
 * and refusing bad files. The upload helper plays the picker by returning a chosen file URI and
 * then fills the reason dialog; current reads the server copy of the record to find one document
 * by type. The viewer is opened with the version and its SHA-256 as extras, and refuses to show
 * content whose hash does not match.
 */
package lk.kulunu.kulunupayguard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Uploading and replacing a record's documents, and previewing a submitted version. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private static RecordDetailActivity filesTab(String formId) {
        Intent intent = new Intent(AppTestSupport.context(), RecordDetailActivity.class).putExtra("kind", "form").putExtra("record_id", formId);
        RecordDetailActivity activity = Robolectric.buildActivity(RecordDetailActivity.class, intent).setup().get();
        // Tabs do not switch while the record loads.
        AppTestSupport.waitForText(activity, "Form status");
        // The documents tab is chosen only after the record has loaded.
        activity.findViewById(R.id.recordTabDocuments).performClick();
        // The slot list has loaded once the agreement slot label appears.
        AppTestSupport.waitForText(activity, "Signed agreement");
        return activity;
    }

    /** Picks the file for the first upload or replace button, then confirms with a reason. */
    private static void upload(RecordDetailActivity activity, String button, Uri file) {
        AppTestSupport.click(activity, button);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The button must launch the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picked file comes back as the result's data URI, as the picker would return it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        // The reason dialog opens only after the picked file is read, so the test waits for it to
        // show.
        AppTestSupport.waitFor("the reason dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AppTestSupport.inputs(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).setText("Clearer photo from the customer");
        AppTestSupport.clickInDialog("Confirm");
    }

    private static JSONObject current(String formId, String type) throws Exception {
        // Uses the server's copy of the record rather than the screen, and returns the first
        // document of the given type, or null if there is none.
        JSONArray documents = AppTestSupport.adminClient().getRecord("form", formId).getJSONObject("customer_enrollment").getJSONArray("documents");
        for (int i = 0; i < documents.length(); i++) {
            if (documents.getJSONObject(i).getString("document_type").equals(type)) return documents.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void uploadedDocumentIsKeptWithItsHistoryAndPreviews() throws Exception {
        AppTestSupport.staff();
        RecordDetailActivity activity = filesTab("opdocs01");
        upload(activity, "Upload file", PickedFiles.pick("front.png", "image/png", PickedFiles.png(0xff2266aa)));
        AppTestSupport.waitForText(activity, "Current · version 1");
        // Replacing keeps the earlier version, so the document then lists two versions.
        upload(activity, "Replace file · keep history", PickedFiles.pick("front-2.png", "image/png", PickedFiles.png(0xff22aa66)));
        AppTestSupport.waitForText(activity, "Current · version 2");
        JSONObject document = current("opdocs01", "front_national_id");
        assertEquals(2, document.getJSONArray("versions").length());

        // The viewer is given the current version's number, hash, type and file name.
        Intent view = new Intent(AppTestSupport.context(), DocumentViewerActivity.class).putExtra("form_id", "opdocs01")
                .putExtra("document_type", "front_national_id").putExtra("version", 2).putExtra("sha256", document.getString("sha256"))
                .putExtra("mime_type", "image/png").putExtra("file_name", "front-2.png");
        DocumentViewerActivity viewer = Robolectric.buildActivity(DocumentViewerActivity.class, view).setup().get();
        AppTestSupport.waitForText(viewer, "Pinch to zoom");
        BitmapDrawable shown = (BitmapDrawable) ((android.widget.ImageView) viewer.findViewById(R.id.documentImage)).getDrawable();
        assertNotNull(shown);
        // The pixel colour is the second upload's, so version 2 is shown rather than version 1.
        assertEquals(0xff22aa66, shown.getBitmap().getPixel(5, 5));
    }

    @Test
    public void previewRefusesADocumentWhoseHashDiffers() throws Exception {
        AppTestSupport.staff();
        RecordDetailActivity activity = filesTab("opdocs02");
        upload(activity, "Upload file", PickedFiles.pick("id-back.png", "image/png", PickedFiles.png(0xff000000)));
        AppTestSupport.waitForText(activity, "Current · version 1");
        Intent view = new Intent(AppTestSupport.context(), DocumentViewerActivity.class).putExtra("form_id", "opdocs02")
                .putExtra("document_type", "front_national_id").putExtra("version", 1).putExtra("sha256", "ab".repeat(32))
                .putExtra("mime_type", "image/png");
        DocumentViewerActivity viewer = Robolectric.buildActivity(DocumentViewerActivity.class, view).setup().get();
        AppTestSupport.waitForText(viewer, "Unable to open this preview");
    }

    @Test
    public void fileOverTwelveMegabytesIsRefusedBeforeUpload() throws Exception {
        AppTestSupport.staff();
        RecordDetailActivity activity = filesTab("opdocs02");
        // 12 × 1024 × 1024 + 10 bytes is just over the limit, and the refusal comes before
        // anything is sent.
        upload(activity, "Upload file", PickedFiles.pick("huge.pdf", "application/pdf", new byte[12 * 1024 * 1024 + 10]));
        AppTestSupport.waitFor("the size refusal", () -> AppTestSupport.dialogText().contains("Choose a file smaller than 12 MB"));
    }
}
