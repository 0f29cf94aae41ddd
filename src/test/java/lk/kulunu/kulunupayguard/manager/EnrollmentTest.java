/*
 * Drives the enrollment wizard in Robolectric through customer details, device, payment plan,
 * documents, review and submit. It then checks the phone-setup intent the wizard starts and the
 * server copy of the form. Camera and file-picker answers are played by hand: takePhoto registers
 * a camera app, writes a PNG to the Uri the app asked for, and returns the request unanswered so
 * the caller chooses when to answer it. submittedEnrollment is package-visible and is reused by
 * NearbyTest, which opens the intent it returns. The other tests cover resuming a draft, a photo
 * answered after the screen is recreated, server refusals for a company with no licences and for
 * an oversized upload, and regenerating the provisioning code.
 */
package lk.kulunu.kulunupayguard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.OutputStream;
import java.time.LocalDate;
import java.util.UUID;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import lk.kulunu.kulunupayguard.activation.ActivationPayload;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Enrolling a customer through the five steps, resuming a draft, and the provisioning QR screen. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    /**
     * Replaces the whole text of the EditText found by id on the given activity; the cast fails if
     * the id belongs to another kind of view.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Presses the wizard's Next button, then waits until the given panel is visible; callers pass
     * the panel of the step they expect to reach.
     */
    private static void next(EnrollmentWorkflowActivity activity, int shownPanel) {
        activity.findViewById(R.id.opsWizardNext).performClick();
        AppTestSupport.waitFor("the next step", () -> activity.findViewById(shownPanel).getVisibility() == View.VISIBLE);
    }

    /**
     * Fills every field of the first step and moves on, expecting the device panel to appear.
     */
    private static void customerStep(EnrollmentWorkflowActivity activity) {
        type(activity, R.id.customerNameInput, "Ruwan Bandara");
        type(activity, R.id.customerNicInput, "921234567V");
        type(activity, R.id.contactNumberInput, "0712223334");
        ((Spinner) activity.findViewById(R.id.provinceSpinner)).setSelection(1);
        // The district spinner is filled after a province is chosen, so the test waits for more
        // than one entry; selecting index 1 any earlier would find nothing at that position.
        AppTestSupport.waitFor("the districts", () -> ((Spinner) activity.findViewById(R.id.districtSpinner)).getCount() > 1);
        ((Spinner) activity.findViewById(R.id.districtSpinner)).setSelection(1);
        type(activity, R.id.cityInput, "Negombo");
        type(activity, R.id.addressInput, "21 Lewis Place");
        next(activity, R.id.opsWizardDevice);
    }

    /**
     * Answers a gallery or file picker: the click must start an activity for result, that request
     * is taken off the started list, and it is answered OK with the given Uri as its data.
     */
    private static void pick(EnrollmentWorkflowActivity activity, int button, Uri file) {
        activity.findViewById(button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    }

    /** Plays the camera app: writes the photo to the Uri it was given and answers OK. */
    private static void photograph(EnrollmentWorkflowActivity activity, int button) throws Exception {
        // The camera writes straight to the EXTRA_OUTPUT Uri, so the OK answer carries no data
        // intent.
        shadowOf(activity).receiveResult(takePhoto(activity, button).intent, Activity.RESULT_OK, null);
    }

    /** Plays the camera app up to its answer: writes the photo to the Uri it was given; returns the request. */
    private static org.robolectric.shadows.ShadowActivity.IntentForResult takePhoto(EnrollmentWorkflowActivity activity, int button) throws Exception {
        // Registers a resolver for ACTION_IMAGE_CAPTURE so the package manager finds an app to
        // handle the capture intent, and grants CAMERA before the click.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "test.camera";
        camera.activityInfo.name = "test.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(capture, camera);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // FileProvider keeps its folders for the process; each test has a new data folder, as a new install would.
        java.lang.reflect.Field folders = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((java.util.Map<?, ?>) folders.get(null)).clear();
        activity.findViewById(button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The app passes the file it wants filled as EXTRA_OUTPUT; the PNG bytes are written to
        // that Uri through the content resolver before any answer, as a camera would do.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream photo = activity.getContentResolver().openOutputStream(output)) {
            photo.write(PickedFiles.png(0xff996633));
        }
        // Returned unanswered so a caller can deliver the result later, for example to a recreated
        // activity.
        return request;
    }

    /** Enrolls a customer through the five steps as the signed-in user; returns the phone setup intent it opens. */
    static Intent submittedEnrollment() throws Exception {
        // Each step is filled and then advanced with next, which checks that the expected panel
        // became visible before the test goes on.
        EnrollmentWorkflowActivity activity = Robolectric.buildActivity(EnrollmentWorkflowActivity.class).setup().get();
        customerStep(activity);
        ((Spinner) activity.findViewById(R.id.brandSpinner)).setSelection(1);
        type(activity, R.id.modelInput, "Galaxy A25");
        type(activity, R.id.imeiInput, "354321098765432");
        next(activity, R.id.opsWizardPayment);
        type(activity, R.id.planTotal, "60000");
        type(activity, R.id.planUpfront, "0");
        type(activity, R.id.planCount, "12");
        // The first due date is one month from today, so it stays in the future whenever the test
        // runs.
        type(activity, R.id.planFirstDate, LocalDate.now().plusMonths(1).toString());
        // Next is pressed only once the plan quote shows a rupee amount, so the payment step has a
        // computed quote when the wizard leaves it.
        AppTestSupport.waitFor("the quote", () -> ((TextView) activity.findViewById(R.id.planPrimary)).getText().toString().contains("Rs."));
        next(activity, R.id.opsWizardDocuments);
        // Three documents are attached: a camera photo for the front ID, a picked PNG for the back
        // and a picked PDF for the agreement. The server form is later expected to hold exactly 3.
        photograph(activity, R.id.frontCameraButton);
        pick(activity, R.id.backGalleryButton, PickedFiles.pick("back.png", "image/png", PickedFiles.png(0xff335577)));
        pick(activity, R.id.agreementGalleryButton, PickedFiles.pick("agreement.pdf", "application/pdf", "%PDF-1.4 agreement".getBytes()));
        next(activity, R.id.opsWizardReview);
        assertTrue(((TextView) activity.findViewById(R.id.summaryCustomerValue)).getText().toString().contains("Ruwan Bandara"));
        // Drains the activities started by the camera and picker clicks, so that the first
        // activity started after submitting is the phone-setup screen.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // The camera and picker requests answered above.
        }
        activity.findViewById(R.id.enrollmentSubmitButton).performClick();
        // peek leaves the intent on the list, so the getNextStartedActivity that follows returns
        // that same intent.
        AppTestSupport.waitFor("phone setup", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void enrollmentIsSubmittedAndShowsTheActivationQr() throws Exception {
        AppTestSupport.admin();
        Intent setup = submittedEnrollment();
        // The setup intent must target the nearby enrollment screen, use the lab QR workflow and
        // carry the API base URL the test expects.
        assertEquals(NearbyEnrollmentActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals("lab_qr", setup.getStringExtra("workflow_kind"));
        String api = "https://api.backend.example/t/acme/api/v1";
        assertEquals(api, setup.getStringExtra("backend_api_url"));
        String formId = setup.getStringExtra("form_id");
        // The form is read back through the admin client by the intent's form_id; after submission
        // it must be in PENDING_REVIEW with the three documents attached above.
        JSONObject form = AppTestSupport.adminClient().fetchCustomerEnrollment(formId).getJSONObject("customer_enrollment");
        assertEquals("PENDING_REVIEW", form.getString("status"));
        assertEquals(3, form.getJSONArray("documents").length());

        // Copies the setup intent and changes only its target class, so the QR screen gets the
        // same extras.
        ProvisioningQrActivity qr = Robolectric.buildActivity(ProvisioningQrActivity.class,
                new Intent(setup).setClass(AppTestSupport.context(), ProvisioningQrActivity.class)).setup().get();
        AppTestSupport.waitFor("the activation QR", () -> qr.findViewById(R.id.activationQrImage).getVisibility() == View.VISIBLE);
        Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.activationQrImage)).getDrawable()).getBitmap();
        // Reads the QR bitmap's ARGB pixels row by row, with the stride equal to the width, and
        // decodes them with ZXing; the decoded text must parse as a JSON object.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        JSONObject scanned = new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText());
        // The scanned payload must carry the intent's one-time code as activation_code and the
        // same API base URL as api_base_url.
        assertEquals(setup.getStringExtra("one_time_code"), scanned.getString("activation_code"));
        assertEquals(api, scanned.getString("api_base_url"));
        qr.findViewById(R.id.activationQrBackupButton).performClick();
        String backup = ((TextView) qr.findViewById(R.id.activationQrBackupCode)).getText().toString();
        // The backup code shown after pressing the backup button must decode, through
        // ActivationPayload.decodeFallback, to the same JSON as the scanned QR.
        assertEquals(scanned.toString(), new JSONObject(ActivationPayload.decodeFallback(backup)).toString());
        // Opening the staff details must show the enrollment id and the server URL as text.
        qr.findViewById(R.id.staffProvisioningDetails).performClick();
        AppTestSupport.waitForText(qr, "Enrollment: " + setup.getStringExtra("enrollment_id"));
        AppTestSupport.waitForText(qr, "Server: " + api);
    }

    @Test
    public void savedDraftResumesAtItsStep() throws Exception {
        AppTestSupport.staff();
        org.robolectric.android.controller.ActivityController<EnrollmentWorkflowActivity> first =
                Robolectric.buildActivity(EnrollmentWorkflowActivity.class).setup();
        customerStep(first.get());
        // Pausing, stopping and destroying the first screen leaves only the saved draft. A fresh
        // activity must then open on the device step with the customer's name restored.
        first.pause().stop().destroy();
        EnrollmentWorkflowActivity resumed = Robolectric.buildActivity(EnrollmentWorkflowActivity.class).setup().get();
        assertEquals(View.VISIBLE, resumed.findViewById(R.id.opsWizardDevice).getVisibility());
        assertEquals("Ruwan Bandara", ((EditText) resumed.findViewById(R.id.customerNameInput)).getText().toString());
    }

    @Test
    public void photoTakenWhileTheScreenIsRecreatedIsKept() throws Exception {
        AppTestSupport.staff();
        org.robolectric.android.controller.ActivityController<EnrollmentWorkflowActivity> screen =
                Robolectric.buildActivity(EnrollmentWorkflowActivity.class).setup();
        // Keeps the camera request code from before the recreate and delivers the result to the
        // new instance under that code; the front ID must then be stored in
        // DocumentCaptureRepository.
        int request = takePhoto(screen.get(), R.id.frontCameraButton).requestCode;
        screen.recreate();
        shadowOf(screen.get()).callOnActivityResult(request, Activity.RESULT_OK, null);
        assertTrue(new DocumentCaptureRepository(screen.get()).has(DocumentSlot.FRONT_ID));
    }

    @Test
    public void companyWithoutLicencesCannotFinalize() throws Exception {
        // Signs in to a second company, against which finalizing is expected to fail for lack of
        // licences.
        AppTestSupport.signedIn("bravo", "Bravo Phones", "bravo-admin", "bravo-admin-pass");
        AdminApiClient client = AppTestSupport.adminClient();
        // Amounts are in minor units: 1000000 is Rs. 10,000.00, spread over 10 monthly
        // installments with nothing paid upfront.
        JSONObject plan = new JSONObject().put("terms", new JSONObject().put("total_price_minor", 1000000).put("upfront_minor", 0)
                .put("installment_count", 10).put("interval", "MONTHLY").put("first_due_date", "2027-01-01")).put("upfront_received", true);
        // A random request_key gives each run a new draft.
        String formId = client.createCustomerEnrollmentDraft(new JSONObject().put("request_key", UUID.randomUUID().toString())
                .put("customer_name", "Dilani Perera").put("nic", "931234567V").put("contact_number", "0723334445").put("province", "Western")
                .put("district", "Colombo").put("city", "Dehiwala").put("address", "3 Station Road").put("brand", "Nokia").put("model", "G42")
                .put("imei", "357777777777777").put("payment_plan", plan)).getJSONObject("customer_enrollment").getString("form_id");
        // All three required slots are uploaded, so the refusal under test is the licence one and
        // not a missing document.
        for (DocumentSlot slot : new DocumentSlot[]{DocumentSlot.FRONT_ID, DocumentSlot.BACK_ID, DocumentSlot.AGREEMENT}) {
            client.uploadCustomerEnrollmentDocument(formId, slot, slot.storageKey + ".png", "image/png", PickedFiles.png(0xff000000));
        }
        try {
            client.finalizeCustomerEnrollment(formId, plan, null);
            // AssertionError is not an AdminApiException, so the catch below does not take it; the
            // test fails if finalizing succeeds.
            throw new AssertionError("Finalized without a licence");
        } catch (AdminApiClient.AdminApiException refused) {
            // The exception message holds the server's error code, and StaffErrorMessages maps the
            // status code and error code to the sentence staff see.
            assertEquals("NO_LICENSES_AVAILABLE", refused.getMessage());
            assertEquals("No device licences are available. Request more licences and try again.",
                    StaffErrorMessages.forApi(refused.getStatusCode(), refused.getMessage()));
        }
        try {
            // 12 * 1024 * 1024 + 1 bytes is one byte over 12 MiB; the server must answer HTTP 413.
            client.uploadCustomerEnrollmentDocument(formId, DocumentSlot.EXTRA_1, "big.pdf", "application/pdf", new byte[12 * 1024 * 1024 + 1]);
            throw new AssertionError("Accepted an oversized upload");
        } catch (AdminApiClient.AdminApiException refused) {
            assertEquals(413, refused.getStatusCode());
        }
    }

    @Test
    public void provisioningQrShowsTheCodeAndAdminRegeneratesIt() throws Exception {
        AppTestSupport.admin();
        AdminApiClient client = AppTestSupport.adminClient();
        // Creates the provisioning workflow directly through the admin API, then copies its
        // session fields into the extras the QR screen reads.
        JSONObject workflow = client.createProvisioningWorkflow(new JSONObject().put("sale_reference", "opacme01")
                .put("customer_name", "Nimal Perera").put("management_provider", "lab_custom_dpc").put("enrollment_method", "lab_qr")
                .put("expires_in_minutes", 30).put("api_base_url", "https://api.backend.example/t/acme/api/v1"));
        JSONObject session = workflow.getJSONObject("provisioning_session");
        Intent intent = new Intent(AppTestSupport.context(), ProvisioningQrActivity.class).putExtra("form_id", "opacme01")
                .putExtra("enrollment_id", workflow.getString("enrollment_id")).putExtra("workflow_kind", "lab_qr")
                .putExtra("qr_status", session.getString("provisioning_qr_status")).putExtra("qr_expires_at", session.getString("expires_at"))
                .putExtra("install_url", workflow.getString("install_url"))
                .putExtra("install_qr_svg", workflow.getString("install_qr_svg")).putExtra("one_time_code", workflow.getString("one_time_code"))
                .putExtra("qr_svg", workflow.getString("qr_svg")).putExtra("workflow_summary", "Set up Galaxy A15");
        ProvisioningQrActivity activity = Robolectric.buildActivity(ProvisioningQrActivity.class, intent).setup().get();
        String code = workflow.getString("one_time_code");
        // Pressing backup reveals the one-time code. Spaces are stripped from the shown text
        // before matching, so the code still matches if it is shown in groups.
        activity.findViewById(R.id.provisioningBackupButton).performClick();
        AppTestSupport.waitFor("the one-time code", () -> ((TextView) activity.findViewById(R.id.provisioningOneTimeCodeValue)).getText().toString()
                .replace(" ", "").contains(code));
        for (int id : new int[]{R.id.provisioningQrWebView, R.id.provisioningInstallQrWebView}) {
            // Plays the WebView finishing its page, which Robolectric does not render.
            android.webkit.WebView page = activity.findViewById(id);
            shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        }
        // Regenerating asks for a reason in a dialog; the reason is typed into the first input of
        // that dialog before Regenerate is pressed.
        activity.findViewById(R.id.opsRegenerateQr).performClick();
        AppTestSupport.waitFor("the reason", () -> AppTestSupport.dialogText().length() > 0);
        AppTestSupport.inputs(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).setText("Customer lost the old QR");
        AppTestSupport.clickInDialog("Regenerate");
        // On success the screen finishes and starts a new QR screen whose intent carries the new
        // code.
        AppTestSupport.waitFor("the refreshed screen", activity::isFinishing);
        Intent refreshed = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProvisioningQrActivity.class.getName(), refreshed.getComponent().getClassName());
        String newCode = refreshed.getStringExtra("one_time_code");
        // The new code must be exactly 8 digits and must differ from the old one.
        assertTrue(newCode.matches("[0-9]{8}") && !newCode.equals(code));
    }
}
