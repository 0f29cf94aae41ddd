package lk.kulunu.kulunupayguard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.StandInBackend;

/** Device controls, phone identity, the QR scan and the lock-screen settings of a managed phone. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlsTest {
    @After
    public void noCamera() {
        // The camera reads its frame from the image path in this property; clearing it keeps one
        // test's image out of the next.
        System.clearProperty(androidx.camera.lifecycle.ProcessCameraProvider.IMAGE_SETTING);
    }

    private static DeviceOperationsActivity controls(Intent extras) {
        // The caller's extras are copied onto an explicit intent for the controls screen.
        Intent intent = new Intent(AppTestSupport.context(), DeviceOperationsActivity.class).putExtras(extras);
        return Robolectric.buildActivity(DeviceOperationsActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void lockIsFocusedThenSentWithAReasonAndShownAsRequested() throws Exception {
        AppTestSupport.staff();
        // An exact enrollment id opens that device directly, and requested_action moves focus to
        // the matching button.
        DeviceOperationsActivity activity = controls(new Intent().putExtra("exact_enrollment_id", "enacme0002").putExtra("requested_action", "unlock"));
        AppTestSupport.waitFor("the device", () -> text(activity, R.id.selectedCustomerValue).contains("Sunil Fernando"));
        assertTrue(activity.findViewById(R.id.unlockButton).isFocused());
        // Staff do not see release or lock-screen settings; the admin test below expects both
        // visible.
        assertEquals(View.GONE, activity.findViewById(R.id.opsReleaseOperations).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.experienceButton).getVisibility());
        activity.findViewById(R.id.unlockButton).performClick();
        // The first click has no reason typed, so it is refused with a prompt rather than sent.
        AppTestSupport.waitFor("the reason check", () -> text(activity, R.id.actionStatusValue).contains("Enter a reason"));
        ((EditText) activity.findViewById(R.id.actionReasonInput)).setText("Instalment paid at the shop");
        activity.findViewById(R.id.unlockButton).performClick();
        AppTestSupport.waitFor("the command state", () -> text(activity, R.id.commandStateValue).equals("Unlock · Waiting for phone"));
        AppTestSupport.waitFor("the audit", () -> text(activity, R.id.deviceAuditValue).startsWith("Unlock · staff"));
        // The unlock leaves the server's desired state as ACTIVE, while the screen shows the
        // command still waiting for the phone.
        assertEquals("ACTIVE", AppTestSupport.adminClient().getDevice("enacme0002").getString("desired_state"));
    }

    @Test
    public void adminReleasesAfterConfirmingAndSearchFindsTheDevice() throws Exception {
        AppTestSupport.admin();
        // A search with no match shows the empty-list message.
        DeviceOperationsActivity nobody = controls(new Intent().putExtra("device_search", "No such customer"));
        AppTestSupport.waitForText(nobody, nobody.getString(R.string.devices_empty_message));
        DeviceOperationsActivity activity = controls(new Intent().putExtra("device_search", "Sunil"));
        AppTestSupport.waitFor("the search result", () -> text(activity, R.id.selectedCustomerValue).contains("enacme0002"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.opsReleaseOperations).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.experienceButton).getVisibility());
        ((EditText) activity.findViewById(R.id.actionReasonInput)).setText("Contract settled in full");
        activity.findViewById(R.id.releaseButton).performClick();
        // Release must be confirmed in a dialog before it is sent.
        AppTestSupport.clickInDialog("Release");
        AppTestSupport.waitFor("the release", () -> text(activity, R.id.deviceStatusValue).equals("Policy · Released"));
        ((EditText) activity.findViewById(R.id.actionReasonInput)).setText("Customer missed a payment");
        activity.findViewById(R.id.lockButton).performClick();
        // Once a phone is released, a later lock is refused with a fixed message.
        AppTestSupport.waitFor("the refusal", () -> text(activity, R.id.actionStatusValue).equals("This phone was released from management."));
    }

    @Test
    public void identityLocationAndRecoveryWorkOnTheChosenDevice() throws Exception {
        AppTestSupport.admin();
        StandInBackend backend = AppTestSupport.backend();
        DeviceOperationsActivity activity = controls(new Intent().putExtra("exact_enrollment_id", "enacme0001"));
        AppTestSupport.waitFor("the device", () -> text(activity, R.id.selectedCustomerValue).contains("Nimal Perera"));
        activity.findViewById(R.id.confirmPhoneButton).performClick();
        // Confirming the phone opens the identity screen for the same enrollment, which is then
        // built from that very intent.
        Intent identity = shadowOf(activity).getNextStartedActivity();
        assertEquals("enacme0001", identity.getStringExtra(DeviceIdentityActivity.EXTRA_ENROLLMENT));

        DeviceIdentityActivity check = Robolectric.buildActivity(DeviceIdentityActivity.class, identity).setup().get();
        check.findViewById(R.id.identityRequest).performClick();
        // The comparison code is six digits, optionally split by one space, so 6 or 7 characters.
        AppTestSupport.waitFor("a comparison code", () -> text(check, R.id.identityComparisonCode).matches("[0-9 ]{6,7}"));
        // Confirm stays disabled until the phone has answered.
        assertTrue(!check.findViewById(R.id.identityConfirm).isEnabled());
        assertTrue(backend.phoneAnswersIdentification("acme", "enacme0001"));
        check.findViewById(R.id.identityRefresh).performClick();
        AppTestSupport.waitFor("the phone's answer", () -> check.findViewById(R.id.identityConfirm).isEnabled());
        check.findViewById(R.id.identityConfirm).performClick();
        AppTestSupport.waitForText(check, check.getString(R.string.identity_confirmed));

        activity.findViewById(R.id.recoveryButton).performClick();
        AppTestSupport.waitFor("the recovery sheet", () -> AppTestSupport.dialogText().contains("Issue recovery code"));
        java.util.List<EditText> fields = AppTestSupport.inputs(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The recovery sheet's first field takes the code shown on the phone, the second a reason.
        fields.get(0).setText("AB12-CD34");
        fields.get(1).setText("Phone locked while offline");
        AppTestSupport.clickInDialog("Issue recovery code");
        // (?s) lets ".*" cross line breaks in the dialog text; the issued code is eight digits.
        AppTestSupport.waitFor("the recovery code", () -> AppTestSupport.dialogText().matches("(?s).*Recovery code: [0-9]{8}.*"));
        // Dismissed so the next dialogText reads the location sheet instead of this one.
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.locationButton).performClick();
        AppTestSupport.waitFor("the location sheet", () -> AppTestSupport.dialogText().contains("Enable"));
        AppTestSupport.inputs(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).setText("Customer stopped paying");
        AppTestSupport.clickInDialog("Enable");
        // Location sharing is refused until a signed agreement is on file.
        AppTestSupport.waitFor("the agreement refusal", () -> AppTestSupport.dialogText().contains("signed agreement"));
        // The agreement is uploaded through the admin API, and the same Enable is pressed again.
        AppTestSupport.adminClient().replaceDocument("opacme01", DocumentSlot.AGREEMENT, "agreement.png", "image/png", PickedFiles.png(0xff101010), "Signed copy");
        AppTestSupport.clickInDialog("Enable");
        AppTestSupport.waitFor("location on", () -> AppTestSupport.dialogText().contains("Location sharing on"));
    }

    private static File qrImage(String text) throws Exception {
        // A 300×300 QR matrix is copied pixel by pixel into a bitmap, black for set modules and
        // white otherwise.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) picture.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        File file = File.createTempFile("camera-", ".png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and the decoded modules match
            // exactly.
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }

    private static DeviceQrScanActivity scan(Intent extras) {
        // Camera permission is granted before the activity is built, so it starts scanning without
        // asking.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Intent intent = new Intent(AppTestSupport.context(), DeviceQrScanActivity.class).putExtras(extras);
        return Robolectric.buildActivity(DeviceQrScanActivity.class, intent).setup().get();
    }

    @Test
    public void scanningADeviceQrFromTheWorkspaceOpensItsRecord() throws Exception {
        AppTestSupport.staff();
        System.setProperty(androidx.camera.lifecycle.ProcessCameraProvider.IMAGE_SETTING, qrImage("KPGID1:enacme0001").getPath());
        DeviceQrScanActivity activity = scan(new Intent().putExtra("workspace_scan", true));
        // peek does not consume the intent, so getNextStartedActivity below still returns it.
        AppTestSupport.waitFor("the record to open", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("enacme0001", next.getStringExtra("record_id"));
    }

    @Test
    public void scannedCompanyLinkOpensTheCompanyPreviewAndAMissingCameraSaysSo() throws Exception {
        AppTestSupport.backend();
        String link = "https://api.backend.example/staff/setup/acme";
        System.setProperty(androidx.camera.lifecycle.ProcessCameraProvider.IMAGE_SETTING, qrImage(link).getPath());
        CompanySetupActivity setup = Robolectric.buildActivity(CompanySetupActivity.class).setup().get();
        setup.findViewById(R.id.companyScanButton).performClick();
        // The setup screen starts the scanner for a result; the same intent is used to build the
        // scanner so it sees the extras setup chose.
        Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
        DeviceQrScanActivity activity = scan(request);
        AppTestSupport.waitFor("the scan result", activity::isFinishing);
        assertEquals(link, shadowOf(activity).getResultIntent().getStringExtra(DeviceQrScanActivity.EXTRA_COMPANY_LINK));
        // The scanner's result is handed back to the setup screen by hand, since the two
        // activities were built separately.
        shadowOf(setup).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        AppTestSupport.waitForText(setup, "Acme Mobile");
        assertEquals(View.VISIBLE, setup.findViewById(R.id.companyPreview).getVisibility());

        // A path to a missing image stands for a camera that gives no frames, which the scanner
        // reports as a camera error.
        System.setProperty(androidx.camera.lifecycle.ProcessCameraProvider.IMAGE_SETTING, "/no/such/image.png");
        DeviceQrScanActivity blind = scan(new Intent().putExtra("company_setup_scan", true));
        AppTestSupport.waitForText(blind, blind.getString(R.string.identity_camera_error));
    }

    @Test
    public void lockScreenSettingsArePublishedAndAStaleRevisionIsRefused() throws Exception {
        AppTestSupport.admin();
        Intent intent = new Intent(AppTestSupport.context(), ExperienceSettingsActivity.class).putExtra("enrollment_id", "enacme0001");
        ExperienceSettingsActivity activity = Robolectric.buildActivity(ExperienceSettingsActivity.class, intent).setup().get();
        // Waits for the form, no running task, and the publish button text, so edits are not lost
        // to a late load.
        AppTestSupport.waitFor("the settings", () -> activity.findViewById(R.id.experienceForm) != null && !activity.isTaskRunning()
                && AppTestSupport.screenText(activity).contains("Review and publish"));
        java.util.List<EditText> fields = AppTestSupport.inputs(activity.getWindow().getDecorView());
        // The last input is the free-text reminder field.
        fields.get(fields.size() - 1).setText("Shorter reminder for this customer");
        // The revision before publishing; a successful publish raises it by exactly one.
        int revision = AppTestSupport.adminClient().deviceExperience("enacme0001", null).getInt("revision");
        AppTestSupport.click(activity, "Review and publish");
        AppTestSupport.clickInDialog("Publish");
        AppTestSupport.waitFor("the published settings", () -> !activity.isTaskRunning());
        JSONObject published = AppTestSupport.adminClient().deviceExperience("enacme0001", null);
        assertEquals(revision + 1, published.getInt("revision"));
        // Published settings wait for the phone to confirm delivery.
        assertEquals("PENDING_DEVICE_CONFIRMATION", published.getJSONObject("status").getString("delivery"));
        // A second change sent through the API with the current revision as expected_revision
        // leaves the screen holding an older revision, so its next publish is refused.
        AppTestSupport.adminClient().deviceExperience("enacme0001", new JSONObject(AppTestSupport.adminClient().deviceExperience("enacme0001", null).toString())
                .put("expected_revision", AppTestSupport.adminClient().deviceExperience("enacme0001", null).getInt("revision"))
                .put("reason", "Changed elsewhere first").put("offline_lock", new JSONObject().put("enabled", false).put("after_hours", 72)));
        AppTestSupport.click(activity, "Review and publish");
        AppTestSupport.clickInDialog("Publish");
        AppTestSupport.waitForText(activity, "Someone else changed this");
    }
}
