/*
 * Runs a five-step staff form that collects a customer's details, the phone, a payment plan and
 * document photos, then submits it to the admin API and opens the phone-setup QR screen. Every
 * edit flows into updateAllDerivedViews, which refreshes the summaries and status chips and
 * rewrites the local draft. The payment and guarantor sections report their changes back through
 * host callbacks. Submission runs as a task: it saves a server draft, uploads each captured
 * document, finalizes the enrollment and then creates a provisioning workflow. The finalized flag
 * and currentFormId are shared by rendering, submission and draft code. Once finalized is set, the
 * form is locked and the submit button only retries phone setup.
 */
package lk.kulunu.kulunupayguard.manager;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnrollmentWorkflowActivity extends ManagerActivitySupport {
    /**
     * Per-document upload limit of 12 × 1024 × 1024 bytes, enforced while reading in readBytes. A
     * file of exactly this size is accepted and one byte more is rejected.
     */
    private static final long MAX_DOCUMENT_BYTES = 12582912L;
    private static final String DEFAULT_FORM_ID = "op0zlp4v";
    private static final String MANAGEMENT_PROVIDER_WORK_ONLY_DPC = "lab_custom_dpc";
    private static final String ENROLLMENT_METHOD_WORK_ONLY_QR = "lab_qr";
    private static final int DEFAULT_PROVISIONING_EXPIRES_MINUTES = 30;
    /**
     * Camera requests use this base plus the slot's ordinal, so each slot gets its own request
     * code and onActivityResult can map the code back to the slot. For example, the slot with
     * ordinal 2 uses 1002.
     */
    private static final int REQUEST_CAMERA_BASE = 1000;
    /**
     * Gallery requests use this base plus the slot ordinal. Both ranges stay apart as long as
     * there are fewer than 1000 slots.
     */
    private static final int REQUEST_GALLERY_BASE = 2000;
    private static final String CAMERA_SOURCE = "camera";
    private static final String GALLERY_SOURCE = "gallery";
    public static final String EXTRA_DEVICE_SEARCH = "device_search";
    /**
     * Keys in insertion order feed the province spinner after its placeholder, and each array
     * becomes that province's district list. There are nine provinces.
     */
    private static final LinkedHashMap<String, String[]> PROVINCE_DISTRICTS = buildProvinceDistricts();

    private ScrollView scrollView;
    private ImageButton menuButton;
    private ImageButton profileButton;
    private TextView formIdValue;
    private TextView formMetaHintView;
    private TextView formStagePillView;
    private TextView draftStatusValue;
    private TextView summaryCustomerValue;
    private TextView summaryAddressValue;
    private TextView summaryDeviceValue;
    private TextView requiredDocumentsChip;
    private TextView optionalDocumentsChip;
    private TextView formStatusValue;
    private Button backButton;
    private Button submitButton;
    private EnrollmentGuarantorSection guarantor;
    private EnrollmentPaymentSection payment;
    private EnrollmentDraftStore localDraft;
    /**
     * While true, saveLocalDraft does nothing. Restoring the draft sets it so that programmatic
     * setText and setSelection calls do not write a half-restored draft. "Start new" sets it so
     * that onStop cannot re-save the draft it has just cleared.
     */
    private boolean restoringDraft;
    private Dialog accountPanel;
    /**
     * Index into the five wizard panels: 0 customer, 1 phone, 2 payment plan, 3 documents, 4
     * review. showWizardStep keeps it within 0 to 4.
     */
    private int wizardStep;

    private EditText customerNameInput;
    private EditText customerNicInput;
    private EditText contactNumberInput;
    private Spinner provinceSpinner;
    private Spinner districtSpinner;
    private EditText cityInput;
    private EditText addressInput;
    private Spinner brandSpinner;
    private EditText modelInput;
    private EditText imeiInput;
    private EditText noteInput;

    private DocumentCaptureRepository documentCaptureRepository;
    private final EnumMap<DocumentSlot, DocumentViews> documentViews = new EnumMap<>(DocumentSlot.class);
    /**
     * Output URIs of camera captures that are still in flight, keyed by slot. A camera result is
     * only saved when its slot still has an entry here.
     */
    private final EnumMap<DocumentSlot, Uri> pendingCameraUris = new EnumMap<>(DocumentSlot.class);
    /**
     * Enabled state of each control before a busy period, recorded by freezeSubmissionControls and
     * restored in onBusyChanged. The linked map keeps the first recorded state for each view.
     */
    private final Map<View, Boolean> submissionControls = new LinkedHashMap<>();
    /**
     * Set by the background upload loop just before a slot is uploaded and reset after it
     * succeeds. When an error arrives, a non-null value names the document whose upload did not
     * finish.
     */
    private DocumentSlot uploadingSlot;
    /**
     * Slot named in error messages and kept across recreation under "feedback_slot".
     */
    private DocumentSlot failedDocument;

    private ArrayAdapter<String> districtAdapter;
    private String currentFormId;
    /**
     * Sent with every draft save and persisted in the local draft, so a restored form reuses the
     * same key instead of this fresh random one.
     */
    private String requestKey = UUID.randomUUID().toString();
    /**
     * True once the server has accepted the enrollment. It locks the form, forces the review step
     * and turns the submit action into a phone-setup retry.
     */
    private boolean finalized;
    private DocumentSlot pendingCameraPermissionSlot;
    /**
     * Province seen by the spinner listener last time, so districts are only rebuilt when the
     * province actually changes.
     */
    private String lastProvince;
    /**
     * Error currently shown with recovery actions. setFormStatus clears it, so it only survives
     * until the next status message.
     */
    private Exception lastSubmissionError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a stored session nothing else is set up. The early return leaves every field
        // null, which is why onDestroy null-checks payment, guarantor and the capture repository.
        if (!hasStoredSession()) {
            openLoginAndFinish();
            return;
        }
        setContentView(R.layout.activity_enrollment_workflow);
        documentCaptureRepository = new DocumentCaptureRepository(this);
        bindViews();
        setupSpinners();
        setupDocumentViews();
        restoreScreenState(savedInstanceState);
        applyDefaultValues();
        localDraft = new EnrollmentDraftStore(this);
        // The payment section is created before restoreLocalDraft because that method restores
        // into it. saveLocalDraft also skips saving while this is still null.
        payment = new EnrollmentPaymentSection(this, new EnrollmentPaymentSection.Host() {
            @Override public AdminApiClient client() { return buildClientFromStoredSession(); }
            @Override public void changed() { saveLocalDraft(); syncRecoveryAction(); }
            @Override public void unauthorized(Exception error) { handleUnauthorized(error); }
        });
        // The guarantor card's visibility and the required-document count depend on this section.
        // Its change callback therefore re-renders documents and derived views.
        guarantor = new EnrollmentGuarantorSection(this, new EnrollmentGuarantorSection.Host() {
            @Override public AdminApiClient client() { return buildClientFromStoredSession(); }
            @Override public String formId() { return currentFormId; }
            @Override public boolean submitted() { return finalized; }
            @Override public boolean hasAgreement() { return documentCaptureRepository.has(DocumentSlot.GUARANTOR); }
            @Override public void removed() { documentCaptureRepository.clear(DocumentSlot.GUARANTOR); }
            @Override public void changed() {
                renderDocumentStates();
                updateAllDerivedViews();
                syncRecoveryAction();
            }
            @Override public void unauthorized(Exception error) { handleUnauthorized(error); }
        });
        // The draft can override the form id and the finalized flag that restoreScreenState read
        // from the bundle. It also restores the field values, spinner positions, payment plan and
        // guarantor.
        restoreLocalDraft();
        // A recreated activity resumes the step from the bundle. A fresh launch uses the step
        // stored in the local draft, which defaults to 0. It is read before anything below
        // saves the draft with the current step.
        wizardStep = savedInstanceState == null
                ? localDraft.read().optInt("wizard_step", 0)
                : savedInstanceState.getInt("wizard_step", 0);
        // Listeners are attached after the draft is restored, so restored text does not trigger
        // summary updates one field at a time. lastProvince then starts from the restored
        // province.
        wireListeners();
        findViewById(R.id.enrollmentNewButton).setOnClickListener(v -> {
            if (isTaskRunning()) return;
            OpsUi.dialog(this)
                    .setTitle("Start a new application?")
                    .setMessage(finalized ? "The submitted application is kept in Records." : "Clear this form and its local photos? Any record already saved to the server is kept in Records.")
                    .setNegativeButton("Keep editing", null)
                    .setPositiveButton("Start new", (dialog, which) -> {
                        // restoringDraft blocks saveLocalDraft from this point on, so onStop of
                        // this finishing instance cannot write the form back into the draft
                        // cleared on the next line.
                        restoringDraft = true;
                        finalized = false;
                        localDraft.clear();
                        documentCaptureRepository.clearAll();
                        startActivity(new Intent(this, EnrollmentWorkflowActivity.class));
                        finish();
                    })
                    .show();
        });

        // Rebuilds the district list for the restored province while keeping the current district
        // if it is still in that list. After a recreation this keeps the user's district.
        populateDistrictOptions(selectedValue(provinceSpinner), selectedValue(districtSpinner));
        renderDocumentStates();
        updateAllDerivedViews();
        wireWizard();
        showWizardStep(wizardStep);
        // A form that the draft or bundle marks as submitted is locked again on every launch.
        if (finalized) {
            lockFormForSubmittedState();
        }
        // Rebuilds the last submission error from the saved status. A status above 0 becomes an
        // API error with its saved code; 0 means a network error. This brings back the same
        // recovery buttons after rotation.
        if (savedInstanceState != null && savedInstanceState.containsKey("feedback_status")) {
            int status = savedInstanceState.getInt("feedback_status");
            String slotName = savedInstanceState.getString("feedback_slot");
            if (slotName != null) {
                try {
                    failedDocument = DocumentSlot.valueOf(slotName);
                } catch (IllegalArgumentException ignored) {}
            }
            showSubmissionError(status > 0
                    ? new AdminApiClient.AdminApiException(status, savedInstanceState.getString("feedback_code"), null)
                    : new IOException());
        }
    }

    @Override
    protected void onDestroy() {
        // The sections may hold listeners or running work, so they are closed before the activity
        // goes away. Either may be null when onCreate returned early.
        if (payment != null) payment.close();
        if (guarantor != null) guarantor.close();
        if (accountPanel != null) accountPanel.dismiss();
        // Once submitted, local captures are no longer needed and are cleared. An unsubmitted form
        // keeps them so the draft can be resumed.
        if (finalized && documentCaptureRepository != null) documentCaptureRepository.clearAll();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_form_id", currentFormId);
        outState.putBoolean("finalized", finalized);
        outState.putInt("wizard_step", wizardStep);
        // Only an API error or an IOException is persisted. Other error types leave no feedback
        // keys, so nothing is rebuilt after recreation.
        if (lastSubmissionError instanceof AdminApiClient.AdminApiException) {
            AdminApiClient.AdminApiException apiError = (AdminApiClient.AdminApiException) lastSubmissionError;
            outState.putInt("feedback_status", apiError.getStatusCode());
            String code = apiError.getMessage();
            // Only a message shaped like an upper-case code of up to 100 characters (for example
            // NO_LICENSES_AVAILABLE) is kept. Any other message is stored as an empty code.
            outState.putString("feedback_code", code != null && code.matches("[A-Z][A-Z0-9_]{0,99}") ? code : "");
        } else if (lastSubmissionError instanceof IOException) {
            outState.putInt("feedback_status", 0);
        }
        if (failedDocument != null) outState.putString("feedback_slot", failedDocument.name());
        if (pendingCameraPermissionSlot != null) {
            outState.putString("pending_camera_permission", pendingCameraPermissionSlot.name());
        }
        // Each in-flight camera URI is saved under its slot name so restoreScreenState can put it
        // back.
        for (Map.Entry<DocumentSlot, Uri> capture : pendingCameraUris.entrySet()) {
            outState.putParcelable("pending_camera_" + capture.getKey().name(), capture.getValue());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request-code ranges are checked against the slot count, so codes from other requests
        // fall through untouched.
        if (requestCode >= REQUEST_CAMERA_BASE && requestCode < REQUEST_CAMERA_BASE + DocumentSlot.values().length) {
            handleCameraResult(DocumentSlot.values()[requestCode - REQUEST_CAMERA_BASE], resultCode);
            return;
        }
        // For the gallery, the result Intent itself carries the chosen URI, so it is passed on.
        if (requestCode >= REQUEST_GALLERY_BASE && requestCode < REQUEST_GALLERY_BASE + DocumentSlot.values().length) {
            handleGalleryResult(DocumentSlot.values()[requestCode - REQUEST_GALLERY_BASE], resultCode, data);
        }
    }

    private void bindViews() {
        scrollView = findViewById(R.id.enrollmentScrollView);
        menuButton = findViewById(R.id.enrollmentMenuButton);
        profileButton = findViewById(R.id.enrollmentProfileButton);
        formIdValue = findViewById(R.id.formIdValue);
        formMetaHintView = findViewById(R.id.formMetaHintValue);
        formStagePillView = findViewById(R.id.formStagePill);
        draftStatusValue = findViewById(R.id.draftStatusValue);
        summaryCustomerValue = findViewById(R.id.summaryCustomerValue);
        summaryAddressValue = findViewById(R.id.summaryAddressValue);
        summaryDeviceValue = findViewById(R.id.summaryDeviceValue);
        requiredDocumentsChip = findViewById(R.id.requiredDocumentsChip);
        optionalDocumentsChip = findViewById(R.id.optionalDocumentsChip);
        formStatusValue = findViewById(R.id.formStatusValue);
        backButton = findViewById(R.id.enrollmentBackButton);
        submitButton = findViewById(R.id.enrollmentSubmitButton);

        customerNameInput = findViewById(R.id.customerNameInput);
        customerNicInput = findViewById(R.id.customerNicInput);
        contactNumberInput = findViewById(R.id.contactNumberInput);
        provinceSpinner = findViewById(R.id.provinceSpinner);
        districtSpinner = findViewById(R.id.districtSpinner);
        cityInput = findViewById(R.id.cityInput);
        addressInput = findViewById(R.id.addressInput);
        brandSpinner = findViewById(R.id.brandSpinner);
        modelInput = findViewById(R.id.modelInput);
        imeiInput = findViewById(R.id.imeiInput);
        noteInput = findViewById(R.id.noteInput);
    }

    private void setupSpinners() {
        provinceSpinner.setAdapter(buildSpinnerAdapter(buildProvinceOptions()));
        // The district spinner starts with only its placeholder and stays disabled until a
        // province fills it in populateDistrictOptions.
        districtAdapter = buildSpinnerAdapter(List.of(getString(R.string.enrollment_option_select_district)));
        districtSpinner.setAdapter(districtAdapter);
        districtSpinner.setEnabled(false);

        // Index 0 is the placeholder, which selectedValue treats as no choice. The saved draft
        // stores spinner positions, so this order must stay stable for old drafts to restore
        // correctly.
        brandSpinner.setAdapter(buildSpinnerAdapter(List.of(
                getString(R.string.enrollment_option_select_brand),
                "TCL",
                "Samsung",
                "Xiaomi",
                "Nokia",
                "Motorola",
                "Oppo",
                "Realme",
                "Vivo",
                "Other"
        )));
    }

    /**
     * Binds the card, the two source buttons and the status line of each of the six document
     * slots. Slots without an entry here are skipped by bindDocumentButtons and
     * renderDocumentState.
     */
    private void setupDocumentViews() {
        documentViews.put(DocumentSlot.GUARANTOR, new DocumentViews(
                findViewById(R.id.documentGuarantorCard),
                findViewById(R.id.guarantorCameraButton),
                findViewById(R.id.guarantorGalleryButton),
                findViewById(R.id.guarantorDocumentStatusValue)
        ));
        documentViews.put(DocumentSlot.FRONT_ID, new DocumentViews(
                findViewById(R.id.documentFrontCard),
                findViewById(R.id.frontCameraButton),
                findViewById(R.id.frontGalleryButton),
                findViewById(R.id.frontDocumentStatusValue)
        ));
        documentViews.put(DocumentSlot.BACK_ID, new DocumentViews(
                findViewById(R.id.documentBackCard),
                findViewById(R.id.backCameraButton),
                findViewById(R.id.backGalleryButton),
                findViewById(R.id.backDocumentStatusValue)
        ));
        documentViews.put(DocumentSlot.AGREEMENT, new DocumentViews(
                findViewById(R.id.documentAgreementCard),
                findViewById(R.id.agreementCameraButton),
                findViewById(R.id.agreementGalleryButton),
                findViewById(R.id.agreementDocumentStatusValue)
        ));
        documentViews.put(DocumentSlot.EXTRA_1, new DocumentViews(
                findViewById(R.id.documentExtraOneCard),
                findViewById(R.id.extraOneCameraButton),
                findViewById(R.id.extraOneGalleryButton),
                findViewById(R.id.extraOneDocumentStatusValue)
        ));
        documentViews.put(DocumentSlot.EXTRA_2, new DocumentViews(
                findViewById(R.id.documentExtraTwoCard),
                findViewById(R.id.extraTwoCameraButton),
                findViewById(R.id.extraTwoGalleryButton),
                findViewById(R.id.extraTwoDocumentStatusValue)
        ));
    }

    private void restoreScreenState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // A blank saved id becomes null because normalized returns null for empty text. A null id
        // means "New enrollment" and no server record yet.
        currentFormId = normalized(savedInstanceState.getString("current_form_id"));
        finalized = savedInstanceState.getBoolean("finalized", false);
        try {
            String slotName = savedInstanceState.getString("pending_camera_permission");
            if (slotName != null) {
                pendingCameraPermissionSlot = DocumentSlot.valueOf(slotName);
            }
        } catch (IllegalArgumentException ignored) {
            pendingCameraPermissionSlot = null;
        }
        // The camera's output locations come back too, so a photo taken meanwhile is still saved.
        for (DocumentSlot slot : DocumentSlot.values()) {
            Uri capture = savedInstanceState.getParcelable("pending_camera_" + slot.name());
            if (capture != null) pendingCameraUris.put(slot, capture);
        }
    }

    /**
     * Keeps any status text already shown and only fills in the idle message when it is blank.
     */
    private void applyDefaultValues() {
        if (normalized(formStatusValue.getText()) == null) {
            setFormStatus(getString(R.string.enrollment_status_idle), false);
        } else {
            setFormStatus(formStatusValue.getText().toString(), false);
        }
        updateFormIdentity();
        updateFormMetaHint();
    }

    private void wireListeners() {
        // One shared watcher serves all eight text fields. Each keystroke refreshes summaries and
        // chips and saves the draft.
        TextWatcher summaryWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateAllDerivedViews();
            }
        };
        for (EditText input : Arrays.asList(customerNameInput, customerNicInput, contactNumberInput, cityInput, addressInput, modelInput, imeiInput, noteInput)) {
            input.addTextChangedListener(summaryWatcher);
        }
        // This is seeded with the restored province, so the spinner's first selection callback
        // does not rebuild the districts and reset the restored district.
        lastProvince = selectedValue(provinceSpinner);

        AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both callbacks share this logic. A change of province clears the district choice
                // by rebuilding with no preferred district. District and brand changes only
                // refresh the derived views.
                if (parent == provinceSpinner && !Objects.equals(lastProvince, selectedValue(provinceSpinner))) {
                    lastProvince = selectedValue(provinceSpinner);
                    populateDistrictOptions(lastProvince, null);
                }
                updateAllDerivedViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (parent == provinceSpinner && !Objects.equals(lastProvince, selectedValue(provinceSpinner))) {
                    lastProvince = selectedValue(provinceSpinner);
                    populateDistrictOptions(lastProvince, null);
                }
                updateAllDerivedViews();
            }
        };
        provinceSpinner.setOnItemSelectedListener(selectionListener);
        districtSpinner.setOnItemSelectedListener(selectionListener);
        brandSpinner.setOnItemSelectedListener(selectionListener);

        menuButton.setOnClickListener(v -> handleBack());
        // The returned dialog is kept so onDestroy can dismiss it. It only shows the stored
        // username and role.
        profileButton.setOnClickListener(v -> accountPanel = OpsUi.sheet(this, "Staff account", sheet -> {
            RecordUi.text(sheet, orEmpty(configRepository.getAdminUsername()), 18);
            RecordUi.text(sheet, orEmpty(configRepository.getStaffRole()), 14);
            RecordUi.text(sheet, "Close this panel to continue your enrollment. Account tools are available from More after leaving this form.", 14);
        }));
        backButton.setOnClickListener(v -> handleBack());
        submitButton.setOnClickListener(v -> submitEnrollment());

        bindDocumentButtons(DocumentSlot.FRONT_ID);
        bindDocumentButtons(DocumentSlot.BACK_ID);
        bindDocumentButtons(DocumentSlot.AGREEMENT);
        bindDocumentButtons(DocumentSlot.EXTRA_1);
        bindDocumentButtons(DocumentSlot.EXTRA_2);
        bindDocumentButtons(DocumentSlot.GUARANTOR);

    }

    /**
     * Camera and gallery buttons of a slot both route to launchers that do nothing once the form
     * is finalized.
     */
    private void bindDocumentButtons(DocumentSlot slot) {
        DocumentViews views = documentViews.get(slot);
        if (views == null) {
            return;
        }
        views.cameraButton.setOnClickListener(v -> launchCamera(slot));
        views.galleryButton.setOnClickListener(v -> launchGallery(slot));
    }

    private void renderDocumentStates() {
        for (DocumentSlot slot : DocumentSlot.values()) {
            renderDocumentState(slot);
        }
    }

    /**
     * Shows either the no-file state or the slot title plus the file's display name. The guarantor
     * card is hidden entirely unless a guarantor is in use.
     */
    private void renderDocumentState(DocumentSlot slot) {
        DocumentViews views = documentViews.get(slot);
        if (views == null) {
            return;
        }
        if (slot == DocumentSlot.GUARANTOR) {
            views.card.setVisibility(guarantor != null && guarantor.used() ? View.VISIBLE : View.GONE);
        }
        Uri uri = documentCaptureRepository.getUri(slot);
        if (uri == null) {
            views.card.setBackgroundResource(R.drawable.bg_manager_doc_card);
            views.statusView.setText(R.string.enrollment_no_file_selected);
            views.statusView.setTextColor(getColor(R.color.ops_muted));
            return;
        }
        String label = displayDocumentName(uri, slot);
        views.card.setBackgroundResource(R.drawable.bg_manager_doc_card_selected);
        views.statusView.setText(getString(slot.titleResId) + ": " + label);
        views.statusView.setTextColor(getColor(R.color.ops_success));
    }

    /**
     * Runs after almost every change and ends by saving the draft. The guarantor summary is
     * appended after updateSummaryBlocks because that method replaces the customer text.
     */
    private void updateAllDerivedViews() {
        updateFormIdentity();
        updateFormMetaHint();
        updateSummaryBlocks();
        if (guarantor != null && !guarantor.summary().isEmpty()) {
            summaryCustomerValue.append("\n" + guarantor.summary());
        }
        updateDocumentSummary();
        updateStagePill();
        saveLocalDraft();
    }

    private void updateFormIdentity() {
        formIdValue.setText(currentFormId == null ? "New enrollment" : "Saved enrollment");
    }

    /**
     * The hint switches to a submitted message that names only the staff member. Before submission
     * it shows name and role, with a "not available" text for missing values.
     */
    private void updateFormMetaHint() {
        String staffName = displayValue(configRepository.getAdminUsername(), R.string.not_available);
        String role = displayValue(configRepository.getStaffRole(), R.string.not_available);
        if (finalized) {
            formMetaHintView.setText(getString(R.string.enrollment_form_submitted_hint, staffName));
            return;
        }
        formMetaHintView.setText(getString(R.string.enrollment_form_signed_in_hint, staffName, role));
    }

    /**
     * Builds three summary lines from non-blank values only. Customer and device parts are joined
     * with bullets and address parts with commas. Each line falls back to an empty-state string
     * when it has no parts.
     */
    private void updateSummaryBlocks() {
        String customerName = normalized(customerNameInput.getText());
        String nic = normalized(customerNicInput.getText());
        String phone = normalized(contactNumberInput.getText());
        String city = normalized(cityInput.getText());
        String address = normalized(addressInput.getText());
        String brand = selectedValue(brandSpinner);
        String model = normalized(modelInput.getText());
        String imei = normalized(imeiInput.getText());

        List<String> customerParts = new ArrayList<>();
        if (customerName != null) {
            customerParts.add(customerName);
        }
        if (nic != null) {
            customerParts.add(nic);
        }
        if (phone != null) {
            customerParts.add(phone);
        }
        summaryCustomerValue.setText(customerParts.isEmpty()
                ? getString(R.string.enrollment_summary_customer_empty)
                : joinWithBullet(customerParts));

        List<String> addressParts = new ArrayList<>();
        addIfPresent(addressParts, selectedValue(provinceSpinner));
        addIfPresent(addressParts, selectedValue(districtSpinner));
        addIfPresent(addressParts, city);
        addIfPresent(addressParts, address);
        summaryAddressValue.setText(addressParts.isEmpty()
                ? getString(R.string.enrollment_summary_address_empty)
                : joinWithComma(addressParts));

        List<String> deviceParts = new ArrayList<>();
        addIfPresent(deviceParts, brand);
        addIfPresent(deviceParts, model);
        if (imei != null) {
            deviceParts.add("IMEI " + imei);
        }
        summaryDeviceValue.setText(deviceParts.isEmpty()
                ? getString(R.string.enrollment_summary_device_empty)
                : joinWithBullet(deviceParts));
    }

    /**
     * A submitted form shows one completed chip and hides the optional one. Otherwise captured
     * slots are counted as required or optional.
     */
    private void updateDocumentSummary() {
        if (finalized) {
            applyChip(requiredDocumentsChip, R.drawable.bg_manager_pill_complete, getColor(R.color.ops_success), "Documents submitted");
            optionalDocumentsChip.setVisibility(View.GONE);
            return;
        }
        optionalDocumentsChip.setVisibility(View.VISIBLE);
        int requiredCaptured = 0;
        int optionalCaptured = 0;
        for (DocumentSlot slot : DocumentSlot.values()) {
            if (documentCaptureRepository.has(slot)) {
                // The guarantor slot counts as required only while a guarantor is in use. Any
                // other slot counts as required only when its required flag is set.
                if (slot.required || (slot == DocumentSlot.GUARANTOR && guarantor != null && guarantor.used())) {
                    requiredCaptured += 1;
                } else {
                    optionalCaptured += 1;
                }
            }
        }

        // Three required documents, plus the guarantor agreement when a guarantor is used.
        int requiredMissing = 3 + (guarantor != null && guarantor.used() ? 1 : 0) - requiredCaptured;
        // For example, with a guarantor in use and the front ID, back ID and guarantor agreement
        // captured, requiredMissing is 4 − 3 = 1. The pending chip then reads with the singular
        // suffix "".
        if (requiredMissing == 0) {
            applyChip(
                    requiredDocumentsChip,
                    R.drawable.bg_manager_pill_complete,
                    getColor(R.color.ops_success),
                    getString(R.string.enrollment_required_documents_complete)
            );
        } else {
            applyChip(
                    requiredDocumentsChip,
                    R.drawable.bg_manager_pill_pending,
                    getColor(R.color.ops_warning),
                    getString(R.string.enrollment_required_documents_pending, requiredMissing, requiredMissing == 1 ? "" : "s")
            );
        }

        applyChip(
                optionalDocumentsChip,
                optionalCaptured > 0 ? R.drawable.bg_manager_pill_complete : R.drawable.bg_manager_pill_pending,
                getColor(optionalCaptured > 0 ? R.color.ops_success : R.color.ops_warning),
                getString(R.string.enrollment_optional_documents_selected, optionalCaptured, optionalCaptured == 1 ? "" : "s")
        );
    }

    /**
     * A submitted form always shows the review stage. Otherwise the chip is ready when all fields
     * and the repository's required documents are present, in progress when anything was entered,
     * and pending when nothing was. Every path also resyncs the submit button with the busy state.
     */
    private void updateStagePill() {
        if (finalized) {
            applyChip(formStagePillView, R.drawable.bg_manager_pill_progress, getColor(R.color.ops_blue), getString(R.string.enrollment_stage_review));
            setSubmitting(isTaskRunning());
            return;
        }

        boolean hasPartialData = hasStartedEnrollment();

        if (validateRequiredFields(false) == null && documentCaptureRepository.hasRequiredDocuments()) {
            applyChip(formStagePillView, R.drawable.bg_manager_pill_complete, getColor(R.color.ops_success), getString(R.string.enrollment_stage_ready));
        } else if (hasPartialData) {
            applyChip(formStagePillView, R.drawable.bg_manager_pill_progress, getColor(R.color.ops_blue), getString(R.string.enrollment_stage_in_progress));
        } else {
            applyChip(formStagePillView, R.drawable.bg_manager_pill_pending, getColor(R.color.ops_warning), getString(R.string.enrollment_stage_pending));
        }

        setSubmitting(isTaskRunning());
    }

    /**
     * Any captured document, any non-blank text field, or any real spinner choice counts as
     * started. Spinner placeholders do not count.
     */
    private boolean hasStartedEnrollment() {
        if (documentCaptureRepository.countCaptured() > 0) {
            return true;
        }
        for (EditText input : Arrays.asList(customerNameInput, customerNicInput, contactNumberInput, cityInput, addressInput, modelInput, imeiInput, noteInput)) {
            if (normalized(input.getText()) != null) {
                return true;
            }
        }
        return selectedValue(provinceSpinner) != null
                || selectedValue(districtSpinner) != null
                || selectedValue(brandSpinner) != null;
    }

    /**
     * Checks run in this order and each failure returns early: guarantor, required fields,
     * required documents, provisioning URL, payment plan, then down-payment receipt. After a
     * submission, the same button only retries creating the phone-setup workflow.
     */
    private void submitEnrollment() {
        if (isTaskRunning()) return;
        if (finalized) {
            retryPhoneSetup();
            return;
        }
        // Guarantor details are entered on the customer step, so a failure sends the user back to
        // step 0.
        if (guarantor != null && !guarantor.validate()) {
            showWizardStep(0);
            return;
        }
        String validationMessage = validateRequiredFields(false);
        if (validationMessage != null) {
            setFormStatus(validationMessage, true);
            return;
        }
        List<String> missingDocuments = listMissingRequiredDocumentLabels();
        if (!missingDocuments.isEmpty()) {
            setFormStatus(getString(R.string.enrollment_status_missing_documents, joinWithComma(missingDocuments)), true);
            return;
        }
        // Without a provisioning base URL the phone-setup step could not be built, so nothing is
        // sent to the server.
        if (resolveProvisioningApiBaseUrl() == null) {
            setFormStatus(getString(R.string.workflow_missing_provisioning_url), true);
            return;
        }
        if (!payment.validate()) {
            showWizardStep(2);
            return;
        }
        // The receipt checkbox is checked separately from payment.validate and marks its error on
        // the checkbox itself.
        if (!payment.receiptConfirmed()) {
            ((CheckBox) findViewById(R.id.planReceived))
                    .setError("Confirm receipt before submitting");
            setFormStatus("Confirm the down payment has been received.", true);
            return;
        }

        final JSONObject payload;
        try {
            payload = buildDraftPayload();
        } catch (Exception error) {
            setFormStatus(formatErrorMessage(error), true);
            return;
        }
        // The payload is built on the UI thread from the current view values before the task
        // starts. The background work then only reads this snapshot and the capture repository.
        setSubmitting(true);
        setFormStatus(getString(R.string.enrollment_status_saving_draft), false);

        runTask(
                () -> submitEnrollmentToBackend(payload),
                result -> {
                    // Success path. The form is marked submitted and locked, the page scrolls to
                    // the top, and the QR screen opens with the provisioning data.
                    currentFormId = result.formId;
                    finalized = true;
                    draftStatusValue.setText(getString(R.string.enrollment_status_submitted_time, formatDateTime(result.submittedAt)));
                    setFormStatus(getString(R.string.workflow_created_message, displayValue(normalized(customerNameInput.getText()), R.string.not_available)), false);
                    updateAllDerivedViews();
                    lockFormForSubmittedState();
                    scrollView.post(() -> scrollView.smoothScrollTo(0, 0));
                    openProvisioningQr(result);
                },
                error -> {
                    setSubmitting(false);
                    // If the failure happened mid-upload, that slot's status line is overwritten
                    // to show that the file is still on the phone. The draft is saved so that a
                    // retry keeps the server form id.
                    failedDocument = uploadingSlot;
                    if (failedDocument != null) {
                        documentViews.get(failedDocument).statusView.setText("Upload not confirmed · file kept on this phone.");
                    }
                    saveLocalDraft();
                    if (handleUnauthorized(error)) {
                        return;
                    }
                    // The enrollment itself was saved and only phone setup failed, so it is
                    // handled as a submitted form rather than a failed submission.
                    if (error instanceof ProvisioningWorkflowCreationException) {
                        handleProvisioningWorkflowFailure((ProvisioningWorkflowCreationException) error);
                        return;
                    }
                    updateAllDerivedViews();
                    showSubmissionError(error);
                }
        );
    }

    /**
     * Runs inside runTask. View updates go through postWhileAlive, and it throws to report
     * failure. currentFormId is set as soon as the server confirms a form id, so a later failure
     * still retries against the same record.
     */
    private SubmissionResult submitEnrollmentToBackend(JSONObject payload) throws Exception {
        AdminApiClient client = buildClientFromStoredSession();
        JSONObject defaults = client.fetchProvisioningDefaults();
        // The server defaults must report a payment-plan version of at least 1. Otherwise nothing
        // is saved.
        if (defaults.optInt("enrollment_payment_plan_version", 0) < 1) throw new IllegalStateException(
                "The server needs an update before saving enrollment payment plans.");
        JSONObject saveResponse = client.createCustomerEnrollmentDraft(payload);
        JSONObject draftEnrollment = saveResponse.optJSONObject("customer_enrollment");
        // The draft save must return a non-blank form_id. That id is used for every upload and for
        // finalizing.
        String confirmedFormId = draftEnrollment == null ? null : normalized(draftEnrollment.optString("form_id", null));
        if (confirmedFormId == null) throw new IllegalStateException(getString(R.string.enrollment_status_form_id_missing));
        currentFormId = confirmedFormId;
        // The server's guarantor requirement is pushed to the guarantor section before the check.
        // If it is required but the payload has no guarantor object, the task stops after the
        // draft was saved.
        boolean guarantorRequired = draftEnrollment.optBoolean("guarantor_required");
        postWhileAlive(() -> guarantor.applyRequirement(guarantorRequired));
        if (guarantorRequired && payload.optJSONObject("guarantor") == null) throw new IllegalArgumentException(
                        "This company requires a guarantor. Add the details and signed agreement before continuing.");
        // A draft already in PENDING_REVIEW was finalized by an earlier attempt, so uploads and
        // finalizing are skipped and the save response is used as the result.
        boolean alreadySubmitted = "PENDING_REVIEW".equals(draftEnrollment.optString("status"));
        postWhileAlive(this::saveLocalDraft);
        // total counts every captured slot, while current only advances for slots actually
        // uploaded. Each progress message shows both numbers plus the slot title.
        int total = documentCaptureRepository.countCaptured(); int current = 0;
        for (DocumentSlot slot : DocumentSlot.values()) if (!alreadySubmitted && documentCaptureRepository.has(slot)) {
            // A captured guarantor agreement is skipped when the payload carries no guarantor
            // object, which includes JSONObject.NULL from an unused guarantor.
            if (slot == DocumentSlot.GUARANTOR && payload.optJSONObject("guarantor") == null) continue;
            current++;
            String progress = getString(R.string.manager_documents_progress, current, total, getString(slot.titleResId));
            // Recorded before the upload and cleared only after it succeeds, so an exception
            // thrown by readDocumentPayload or the upload leaves the slot set for the error
            // handler.
            uploadingSlot = slot;
            postWhileAlive(() -> { setLoadingMessage(progress); setFormStatus(progress, false); documentViews.get(slot).statusView.setText("Uploading…"); });
            DocumentUploadPayload document = readDocumentPayload(slot);
            client.uploadCustomerEnrollmentDocument(confirmedFormId, slot, document.fileName, document.mimeType, document.bytes);
            postWhileAlive(() -> documentViews.get(slot).statusView.setText("Uploaded · " + getString(slot.titleResId))); uploadingSlot = null;
        }
        postWhileAlive(() -> setLoadingMessage(getString(R.string.manager_finalize_loading)));
        // Finalizing sends the payment plan and guarantor again, taken from the same payload
        // snapshot that was saved as the draft.
        JSONObject response = alreadySubmitted ? saveResponse : client.finalizeCustomerEnrollment(confirmedFormId,
                payload.getJSONObject("payment_plan"), payload.optJSONObject("guarantor"));

        JSONObject result = response.optJSONObject("customer_enrollment");
        String submittedAt = result == null ? null : normalized(result.optString("submitted_at", null));

        // Failures from here on are wrapped in ProvisioningWorkflowCreationException along with
        // the confirmed form id and submission time, so the UI can treat the enrollment as saved.
        try {
            postWhileAlive(() -> setLoadingMessage(getString(R.string.manager_qr_loading)));
            ProvisioningWorkflowResult provisioning = createProvisioningWorkflowForSubmittedForm(client, confirmedFormId);
            return new SubmissionResult(confirmedFormId, submittedAt, provisioning);
        } catch (Exception error) {
            throw new ProvisioningWorkflowCreationException(confirmedFormId, submittedAt, error);
        }
    }

    /**
     * With org.json, put with a null value removes the key, so blank text fields are left out of
     * the payload. JSONObject.NULL is used where an explicit null must be sent.
     */
    private JSONObject buildDraftPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        putIfPresent(payload, "form_id", currentFormId);
        // The same request key goes with every attempt from this form, including retries after a
        // restored draft.
        payload.put("request_key", requestKey);
        if (guarantor != null && guarantor.supported()) {
            try {
                // A supported but unused guarantor is sent as an explicit null. Failures from
                // either section are rethrown as JSONException, so submitEnrollment shows their
                // message as a form error.
                payload.put("guarantor", guarantor.used() ? guarantor.submission() : JSONObject.NULL);
            } catch (Exception e) { throw new JSONException(e.getMessage()); }
        }
        try {
            payload.put("payment_plan", payment.submission());
        } catch (Exception error) {
            throw new JSONException(error.getMessage());
        }
        payload.put("customer_name", normalized(customerNameInput.getText()));
        payload.put("nic", normalized(customerNicInput.getText()));
        payload.put("contact_number", normalized(contactNumberInput.getText()));
        payload.put("province", selectedValue(provinceSpinner));
        payload.put("district", selectedValue(districtSpinner));
        payload.put("city", normalized(cityInput.getText()));
        payload.put("address", normalized(addressInput.getText()));
        payload.put("brand", selectedValue(brandSpinner));
        payload.put("model", normalized(modelInput.getText()));
        payload.put("imei", normalized(imeiInput.getText()));
        putIfPresent(payload, "note", normalized(noteInput.getText()));
        return payload;
    }

    /**
     * Also used on its own by retryPhoneSetup, which has no fresh draft or uploads behind it.
     */
    private ProvisioningWorkflowResult createProvisioningWorkflowForSubmittedForm(
            AdminApiClient client,
            String formId
    ) throws IOException, AdminApiClient.AdminApiException, JSONException {
        JSONObject response = client.createProvisioningWorkflow(buildProvisioningWorkflowPayload(formId));
        return ProvisioningWorkflowResult.fromResponse(response);
    }

    /**
     * Uses the form id as the sale reference, fixed provider and method constants, and a 30-minute
     * QR expiry. Phone, base URL, brand and model are added only when present.
     */
    private JSONObject buildProvisioningWorkflowPayload(String formId) throws JSONException {
        JSONObject payload = new JSONObject();
        String oemBrand = selectedValue(brandSpinner);
        payload.put("sale_reference", formId);
        payload.put("customer_name", normalized(customerNameInput.getText()));
        putIfPresent(payload, "customer_phone", normalized(contactNumberInput.getText()));
        payload.put("management_provider", MANAGEMENT_PROVIDER_WORK_ONLY_DPC);
        payload.put("enrollment_method", ENROLLMENT_METHOD_WORK_ONLY_QR);
        payload.put("expires_in_minutes", DEFAULT_PROVISIONING_EXPIRES_MINUTES);
        putIfPresent(payload, "api_base_url", resolveProvisioningApiBaseUrl());
        putIfPresent(payload, "oem_brand", oemBrand);
        putIfPresent(payload, "oem_model", normalized(modelInput.getText()));
        return payload;
    }

    /**
     * The result depends on the stored company code, the backend and API base URLs, and whether
     * the form is finalized. A null result blocks submission.
     */
    private String resolveProvisioningApiBaseUrl() {
        return CompanyConnection.provisioningApiUrl("https://api.backend.example/api/v1",
                configRepository.getCompanyCode(),
                normalized(configRepository.getBackendBaseUrl()),
                normalized(configRepository.getSafeApiBaseUrl()), finalized);
    }

    /**
     * Reads one captured document fully into memory for upload. A missing URI or a null stream
     * both raise the same missing-document message.
     */
    private DocumentUploadPayload readDocumentPayload(DocumentSlot slot) throws IOException {
        Uri uri = documentCaptureRepository.getUri(slot);
        if (uri == null) {
            throw new IllegalArgumentException(getString(R.string.enrollment_status_document_missing, getString(slot.titleResId)));
        }
        ContentResolver resolver = getContentResolver();
        // Uses the resolver's MIME type unless it is blank, in which case the generic binary type
        // is sent.
        String mimeType = normalized(resolver.getType(uri)) == null
                ? "application/octet-stream"
                : resolver.getType(uri);
        String fileName = displayDocumentName(uri, slot);
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            if (inputStream == null) {
                throw new IllegalArgumentException(getString(R.string.enrollment_status_document_missing, getString(slot.titleResId)));
            }
            byte[] bytes = readBytes(inputStream, slot);
            return new DocumentUploadPayload(fileName, mimeType, bytes);
        }
    }

    /**
     * Copies the stream in 8 KiB chunks and keeps a running total so oversized files fail early
     * instead of being buffered whole.
     */
    private byte[] readBytes(InputStream inputStream, DocumentSlot slot) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        long total = 0L;
        int read;
        while ((read = inputStream.read(chunk)) != -1) {
            total += read;
            // The check happens before the chunk is written, so at most one 8 KiB chunk beyond the
            // limit is ever read.
            if (total > MAX_DOCUMENT_BYTES) {
                throw new IllegalArgumentException(getString(R.string.enrollment_status_document_too_large, getString(slot.titleResId)));
            }
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    /**
     * Asks for camera permission first and remembers the slot, so onRequestPermissionsResult can
     * resume the same capture once permission is granted.
     */
    private void launchCamera(DocumentSlot slot) {
        if (finalized) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingCameraPermissionSlot = slot;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 8310);
            return;
        }
        try {
            // The photo is written to a fresh file in app storage and exposed through the
            // FileProvider authority, so the camera app can write to it.
            File outputFile = createCameraOutputFile(slot);
            Uri outputUri = FileProvider.getUriForFile(this, "lk.kulunu.kulunupayguard.manager.fileprovider", outputFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (activities == null || activities.isEmpty()) {
                setFormStatus(getString(R.string.enrollment_status_camera_unavailable), true);
                return;
            }
            // Each app able to handle the capture is granted read and write access to the output
            // URI, because the chosen app is not known in advance.
            for (ResolveInfo info : activities) {
                grantUriPermission(
                        info.activityInfo.packageName,
                        outputUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            }
            // Only a result whose slot has a URI recorded here is saved. onSaveInstanceState keeps
            // the map if the activity is recreated meanwhile.
            pendingCameraUris.put(slot, outputUri);
            startActivityForResult(intent, REQUEST_CAMERA_BASE + slot.ordinal());
        } catch (ActivityNotFoundException error) {
            setFormStatus(getString(R.string.enrollment_status_camera_unavailable), true);
        } catch (IOException error) {
            setFormStatus(formatErrorMessage(error), true);
        } catch (SecurityException error) {
            setFormStatus(getString(R.string.enrollment_camera_permission), true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request code is handled. The pending slot is cleared before relaunching,
        // so a denial or a second result cannot reuse it.
        if (requestCode != 8310) return; DocumentSlot slot = pendingCameraPermissionSlot; pendingCameraPermissionSlot = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && slot != null) launchCamera(slot);
        else setFormStatus(getString(R.string.enrollment_camera_permission), true);
    }

    /**
     * Opens the system document picker limited to images and PDFs. The request code carries the
     * slot.
     */
    private void launchGallery(DocumentSlot slot) {
        if (finalized) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            );
            startActivityForResult(intent, REQUEST_GALLERY_BASE + slot.ordinal());
        } catch (ActivityNotFoundException error) {
            setFormStatus(getString(R.string.enrollment_status_picker_unavailable), true);
        }
    }

    /**
     * The pending URI is removed whatever the result, so a cancelled capture cannot be saved by a
     * later result for the same slot.
     */
    private void handleCameraResult(DocumentSlot slot, int resultCode) {
        Uri uri = pendingCameraUris.remove(slot);
        if (resultCode == RESULT_OK && uri != null) {
            documentCaptureRepository.save(slot, uri, CAMERA_SOURCE);
            renderDocumentState(slot);
            updateAllDerivedViews();
        }
    }

    /**
     * Cancelled picks or results without a URI leave the slot unchanged.
     */
    private void handleGalleryResult(DocumentSlot slot, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try {
            // A persistable read grant keeps the chosen document readable after a restart. The
            // later upload needs this, because the draft only stores the slot's URI in the
            // repository.
            if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (SecurityException ignored) {
            // Some providers do not support persistable permissions.
        }
        documentCaptureRepository.save(slot, uri, GALLERY_SOURCE);
        renderDocumentState(slot);
        updateAllDerivedViews();
    }

    /**
     * The district list is rebuilt in place on the shared adapter with the placeholder at index 0.
     * A null province leaves only the placeholder.
     */
    private void populateDistrictOptions(String province, String preferredDistrict) {
        List<String> districts = new ArrayList<>();
        districts.add(getString(R.string.enrollment_option_select_district));
        if (province != null) {
            districts.addAll(Arrays.asList(PROVINCE_DISTRICTS.get(province)));
        }
        districtAdapter.clear();
        districtAdapter.addAll(districts);
        districtAdapter.notifyDataSetChanged();
        // The preferred district is kept only if it exists for the new province; otherwise the
        // selection falls back to the placeholder.
        if (preferredDistrict != null && districts.contains(preferredDistrict)) {
            districtSpinner.setSelection(districts.indexOf(preferredDistrict));
        } else {
            districtSpinner.setSelection(0);
        }
        // The spinner is enabled only when real districts exist and the form is not submitted. For
        // example, "North Central" gives a size of 3.
        districtSpinner.setEnabled(districts.size() > 1 && !finalized);
    }

    private void openDashboard() {
        startActivity(new Intent(this, ManagerHomeActivity.class));
        finish();
    }

    /**
     * Passes every provisioning field as an Intent extra, and any of them may be null. The form id
     * is sent twice: from the result and from currentFormId.
     */
    private void openProvisioningQr(SubmissionResult result) {
        Intent intent = new Intent(this, NearbyEnrollmentActivity.class);
        intent.putExtra("form_id", result.formId);
        intent.putExtra("enrollment_id", result.provisioningWorkflow.enrollmentId);
        intent.putExtra("workflow_kind", result.provisioningWorkflow.workflowKind);
        intent.putExtra("provider_status", result.provisioningWorkflow.providerStatus);
        intent.putExtra("control_mode", result.provisioningWorkflow.controlMode);
        intent.putExtra("enrollment_status", result.provisioningWorkflow.enrollmentStatus);
        intent.putExtra("qr_status", result.provisioningWorkflow.qrStatus);
        intent.putExtra("qr_expires_at", result.provisioningWorkflow.expiresAt);
        intent.putExtra("workflow_summary", result.provisioningWorkflow.summary);
        intent.putExtra("backend_api_url", result.provisioningWorkflow.backendApiBaseUrl);
        intent.putExtra("install_url", result.provisioningWorkflow.installUrl);
        intent.putExtra("install_qr_svg", result.provisioningWorkflow.installQrSvg);
        intent.putExtra("one_time_code", result.provisioningWorkflow.oneTimeCode);
        intent.putExtra("qr_svg", result.provisioningWorkflow.qrSvg);
        intent.putExtra("enrollment_form_id", currentFormId);
        startActivity(intent);
    }

    /**
     * The enrollment exists on the server, so the form is locked as submitted. The error shown
     * afterwards comes from the provisioning failure, and the retry action then calls
     * retryPhoneSetup.
     */
    private void handleProvisioningWorkflowFailure(ProvisioningWorkflowCreationException error) {
        currentFormId = error.formId;
        finalized = true;
        draftStatusValue.setText(getString(R.string.enrollment_status_submitted_time, formatDateTime(error.submittedAt)));
        setFormStatus(
                getString(
                        R.string.enrollment_status_provisioning_failed,
                        error.formId,
                        formatProvisioningFailure(error)
                ),
                true
        );
        updateAllDerivedViews();
        lockFormForSubmittedState();
        Throwable cause = error.getCause();
        // The underlying cause is shown when it is an Exception, so status codes and API codes
        // from the provisioning call drive the recovery buttons.
        showSubmissionError(cause instanceof Exception ? (Exception) cause : error);
        scrollView.post(() -> scrollView.smoothScrollTo(0, 0));
    }

    /**
     * Prefers the formatted cause. Falls back to the wrapper's own message, or "not available"
     * when that is blank.
     */
    private String formatProvisioningFailure(ProvisioningWorkflowCreationException error) {
        Throwable cause = error.getCause();
        if (cause instanceof Exception) {
            return formatErrorMessage((Exception) cause);
        }
        String message = normalized(error.getMessage());
        return message == null ? getString(R.string.not_available) : message;
    }

    /**
     * Disables all inputs, then turns the submit button back on as the phone-setup retry, and
     * saves the draft so the locked state survives a relaunch.
     */
    private void lockFormForSubmittedState() {
        finalized = true;
        setSubmitting(false);
        disableEditableViews(findViewById(android.R.id.content));
        submitButton.setEnabled(true);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setText("Continue phone setup");
        updateStagePill();
        saveLocalDraft();
    }

    /**
     * Walks the whole view tree. Edit texts, spinners and buttons are disabled, except the back
     * button, which stays usable for leaving the form.
     */
    private void disableEditableViews(View root) {
        if (root == null) {
            return;
        }
        if ((root instanceof EditText || root instanceof Spinner || root instanceof Button) && root != backButton) {
            root.setEnabled(false);
        }
        // The menu and profile buttons are explicitly enabled, so navigation and the account panel
        // stay reachable on a locked form.
        if (root == menuButton || root == profileButton) {
            root.setEnabled(true);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                disableEditableViews(group.getChildAt(index));
            }
        }
    }

    /**
     * While busy, every control is frozen and the New button disabled. When idle again, the
     * recorded states are restored, and a form that became submitted during the task is re-locked.
     */
    @Override
    protected void onBusyChanged(boolean busy) {
        super.onBusyChanged(busy);
        if (findViewById(R.id.enrollmentNewButton) != null) findViewById(R.id.enrollmentNewButton).setEnabled(!busy);
        if (busy) {
            setLoadingMessage(formStatusValue.getText());
            // The loading overlay starts with the current status text, and the controls' current
            // enabled states are recorded before they are disabled.
            freezeSubmissionControls(findViewById(android.R.id.content));
        } else {
            for (Map.Entry<View, Boolean> control : submissionControls.entrySet()) control.getKey().setEnabled(control.getValue());
            submissionControls.clear();
            // The restored states come from before the submission, so a form that finalized
            // meanwhile would otherwise be editable again.
            if (finalized) disableEditableViews(findViewById(android.R.id.content));
        }
        setSubmitting(busy);
        if (guarantor != null) guarantor.enforceEnabledState(busy);
        syncRecoveryAction();
    }

    /**
     * The containsKey check keeps the earliest recorded state if the tree is frozen twice before
     * being restored.
     */
    private void freezeSubmissionControls(View root) {
        if ((root instanceof EditText || root instanceof Spinner || root instanceof Button) && root != backButton) {
            if (!submissionControls.containsKey(root)) submissionControls.put(root, root.isEnabled());
            root.setEnabled(false);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) freezeSubmissionControls(group.getChildAt(index));
        }
    }

    private void setSubmitting(boolean busy) {
        // After submission the button works only when a form id is known, since the retry needs
        // one. For example, finalized with a null form id leaves it disabled and faded to 0.45
        // alpha.
        submitButton.setEnabled(!busy && (!finalized || currentFormId != null));
        submitButton.setAlpha(submitButton.isEnabled() ? 1f : .45f);
        submitButton.setText(finalized ? (busy ? "Preparing phone setup…" : "Continue phone setup") : (busy ? getString(R.string.enrollment_submitting_button) : "Confirm and set up phone"));
        if (findViewById(R.id.opsWizardNext) != null) findViewById(R.id.opsWizardNext).setEnabled(!busy && !finalized);
    }

    /**
     * Next advances one step only after the current step validates. The edit shortcuts jump
     * straight to their step, and showWizardStep still pins a submitted form to review.
     */
    private void wireWizard() {
        findViewById(R.id.opsWizardNext).setOnClickListener(v -> {
            if (!isTaskRunning() && !finalized && validateWizardStep()) showWizardStep(wizardStep + 1);
        });
        findViewById(R.id.opsEditCustomer).setOnClickListener(v -> showWizardStep(0));
        findViewById(R.id.opsEditDevice).setOnClickListener(v -> showWizardStep(1));
        findViewById(R.id.opsEditDocuments).setOnClickListener(v -> showWizardStep(3));
        findViewById(R.id.opsEditPayment).setOnClickListener(v -> showWizardStep(2));
        // The preview buttons are paired by position with DocumentSlot.values(), so this array
        // must follow the enum's declaration order. Each opens the viewer only for a captured
        // slot.
        int[] previewButtons = {R.id.frontPreviewButton, R.id.backPreviewButton, R.id.agreementPreviewButton, R.id.extraOnePreviewButton, R.id.extraTwoPreviewButton, R.id.guarantorPreviewButton};
        DocumentSlot[] slots = DocumentSlot.values();
        for (int index = 0; index < previewButtons.length; index++) {
            DocumentSlot slot = slots[index];
            findViewById(previewButtons[index]).setOnClickListener(v -> {
                if (documentCaptureRepository.has(slot)) startActivity(new Intent(this, DocumentViewerActivity.class).putExtra("capture_slot", slot.name()));
                else showToast("Capture or choose this document first.");
            });
        }
    }

    /**
     * Pins a submitted form to step 4 and clamps any other value to 0 to 4. For example, step 2
     * shows "Step 3 of 5 · Payment plan" and a progress of 3 out of 5.
     */
    private void showWizardStep(int step) {
        wizardStep = finalized ? 4 : Math.max(0, Math.min(4, step));
        int[] ids = {R.id.opsWizardCustomer, R.id.opsWizardDevice, R.id.opsWizardPayment, R.id.opsWizardDocuments, R.id.opsWizardReview};
        String[] labels = {"Customer", "Phone", "Payment plan", "Documents", "Review"};
        for (int index = 0; index < ids.length; index++) findViewById(ids[index]).setVisibility(index == wizardStep ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.opsWizardProgress)).setText("Step " + (wizardStep + 1) + " of 5 · " + labels[wizardStep]);
        ((ProgressBar) findViewById(R.id.opsWizardBar)).setMax(5);
        ((ProgressBar) findViewById(R.id.opsWizardBar)).setProgress(wizardStep + 1);
        findViewById(R.id.opsWizardNext).setVisibility(wizardStep == 4 ? View.GONE : View.VISIBLE);
        submitButton.setVisibility(wizardStep == 4 ? View.VISIBLE : View.GONE);
        backButton.setText(wizardStep == 0 ? "Close" : "Back");
        formMetaHintView.setVisibility(View.GONE); formStagePillView.setVisibility(View.GONE); draftStatusValue.setVisibility(currentFormId != null ? View.VISIBLE : View.GONE);
        // The payment section is told it is relevant only on the payment and review steps.
        if (payment != null) payment.relevant(wizardStep == 2 || wizardStep == 4);
        submitButton.setText("Confirm and set up phone"); updateAllDerivedViews(); scrollView.post(() -> scrollView.smoothScrollTo(0, 0));
    }

    /**
     * Validates only the step being left. Each failure marks the field or status and returns
     * false; success clears the status text.
     */
    private boolean validateWizardStep() {
        if (wizardStep == 0) {
            if (guarantor != null && !guarantor.validate()) return false;
            for (EditText input : new EditText[]{customerNameInput, customerNicInput, contactNumberInput, cityInput, addressInput}) {
                if (normalized(input.getText()) == null) { input.setError("Required"); input.requestFocus(); setFormStatus("Complete the required customer details.", true); return false; }
            }
            if (selectedValue(provinceSpinner) == null || selectedValue(districtSpinner) == null) { setFormStatus("Select a province and district.", true); return false; }
            if (!validLength(customerNameInput, 2, 120) || !validLength(customerNicInput, 5, 40)
                    || !validLength(contactNumberInput, 7, 30)
                    || !validLength(cityInput, 1, 80) || !validLength(addressInput, 5, 500)) return false;
        } else if (wizardStep == 1) {
            if (selectedValue(brandSpinner) == null) { setFormStatus("Select the phone brand.", true); return false; }
            for (EditText input : new EditText[]{modelInput, imeiInput}) if (normalized(input.getText()) == null) { input.setError("Required"); input.requestFocus(); return false; }
            // For example, the IMEI must be exactly 15 characters after trimming. The note may be
            // empty but at most 2,000 characters.
            if (!validLength(modelInput, 1, 100) || !validLength(imeiInput, 15, 15) || !validLength(noteInput, 0, 2_000)) return false;
            // The digit check runs on the untrimmed text, so a 15-digit IMEI with surrounding
            // spaces passes the length check but fails here.
            if (!imeiInput.getText().toString().matches("[0-9]{15}")) { imeiInput.setError("Enter the 15-digit IMEI"); return false; }
        } else if (wizardStep == 2) {
            if (!payment.validate()) return false;
        } else if (wizardStep == 3 && !listMissingRequiredDocumentLabels().isEmpty()) { setFormStatus(getString(R.string.enrollment_status_missing_documents, joinWithComma(listMissingRequiredDocumentLabels())), true); return false; }
        formStatusValue.setText(""); return true;
    }

    /**
     * Counts trimmed characters, so "  ab " has a length of 2. A failure sets a range message on
     * the field and focuses it.
     */
    private boolean validLength(EditText input, int min, int max) {
        int length = input.getText().toString().trim().length();
        if (length >= min && length <= max) { input.setError(null); return true; }
        input.setError("Use " + min + "–" + max + " characters"); input.requestFocus(); return false;
    }

    /**
     * Back is blocked while a task runs. On steps after 0 it goes back one step; on step 0 or a
     * submitted form it falls through to the base behaviour.
     */
    @Override
    protected void handleBack() {
        if (isTaskRunning()) { showToast("Please wait for the current submission."); return; }
        if (wizardStep > 0 && !finalized) showWizardStep(wizardStep - 1); else super.handleBack();
    }

    /**
     * Lets anonymous watchers override only afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private void setFormStatus(String message, boolean error) {
        // Any new status drops the current recovery state and hides its buttons.
        // showSubmissionError therefore sets lastSubmissionError only after calling this.
        lastSubmissionError = null;
        if (findViewById(R.id.enrollmentErrorAction) != null) {
            findViewById(R.id.enrollmentErrorAction).setVisibility(View.GONE);
            findViewById(R.id.enrollmentErrorDetails).setVisibility(View.GONE);
        }
        formStatusValue.setText(message);
        formStatusValue.setBackgroundResource(error
                ? R.drawable.bg_manager_status_error
                : R.drawable.bg_manager_status_success);
        formStatusValue.setTextColor(getColor(error ? R.color.ops_error : R.color.ops_success));
    }

    /**
     * Enables the recovery buttons only when no task is running. A retryable error also needs a
     * submitted form, or payment and guarantor requirements that are both ready.
     */
    private void syncRecoveryAction() {
        Button recoveryButton = findViewById(R.id.enrollmentErrorAction);
        Button detailsButton = findViewById(R.id.enrollmentErrorDetails);
        if (recoveryButton == null || lastSubmissionError == null) {
            return;
        }

        int status = lastSubmissionError instanceof AdminApiClient.AdminApiException
                ? ((AdminApiClient.AdminApiException) lastSubmissionError).getStatusCode()
                : 0;
        // Network errors and server errors of 500 and above count as retryable. Other statuses and
        // other exception types do not.
        boolean retryable = lastSubmissionError instanceof IOException || status >= 500;
        boolean retryReady = finalized
                || !retryable
                || (payment != null
                && payment.ready()
                && guarantor != null
                && guarantor.requirementsReady());
        recoveryButton.setEnabled(!isTaskRunning() && retryReady);
        detailsButton.setEnabled(!isTaskRunning());
    }

    /**
     * Picks one recovery action from the status and API code, then shows details when an HTTP
     * status exists. The action button remains hidden for errors that match no branch, because
     * setFormStatus hid it.
     */
    private void showSubmissionError(Exception error) {
        int status = error instanceof AdminApiClient.AdminApiException
                ? ((AdminApiClient.AdminApiException) error).getStatusCode() : 0;
        String code = error instanceof AdminApiClient.AdminApiException
                ? ((AdminApiClient.AdminApiException) error).getMessage() : "";
        String message = formatErrorMessage(error);
        if (failedDocument != null) {
            message = getString(failedDocument.titleResId) + ": " + message;
        }
        // On a submitted form the message is prefixed to show the enrollment was still saved, and
        // a failed document's title is prefixed before that.
        setFormStatus(finalized ? "Enrollment saved. " + message : message, true);
        lastSubmissionError = error;
        Button action = findViewById(R.id.enrollmentErrorAction);
        Button details = findViewById(R.id.enrollmentErrorDetails);
        // A 413 status or either document code offers a return to the documents step. That action
        // is hidden once submitted, since documents can no longer change.
        if (status == 413
                || "CUSTOMER_ENROLLMENT_DOCUMENT_TOO_LARGE".equals(code)
                || "CUSTOMER_ENROLLMENT_DOCUMENT_UNSUPPORTED".equals(code)) {
            action.setText("Change document");
            action.setVisibility(finalized ? View.GONE : View.VISIBLE);
            action.setOnClickListener(ignored -> {
                if (!isTaskRunning()) showWizardStep(3);
            });
        } else if (status == 409
                && currentFormId != null
                && !"NO_LICENSES_AVAILABLE".equals(code)) {
            // A conflict on a known form opens that saved record, unless the code reports missing
            // licences.
            action.setText("Review saved record");
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(ignored -> {
                if (!isTaskRunning()) {
                    startActivity(new Intent(this, RecordDetailActivity.class)
                            .putExtra("kind", "form")
                            .putExtra("record_id", currentFormId));
                }
            });
        } else if (error instanceof IOException || status >= 500) {
            // The retry goes through submitEnrollment, which on a submitted form only recreates
            // phone setup. The button is disabled at once to prevent double taps.
            action.setText(finalized ? "Retry phone setup" : failedDocument == null
                    ? "Try again" : "Retry upload");
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(ignored -> {
                if (!isTaskRunning()) {
                    action.setEnabled(false);
                    submitEnrollment();
                }
            });
        }
        syncRecoveryAction();
        // Details appear only for API errors with a status. The dialog text comes from the status
        // and code, plus the form id when one exists.
        if (status > 0) {
            details.setEnabled(true);
            details.setVisibility(View.VISIBLE);
            details.setOnClickListener(view -> {
                String detail = StaffErrorMessages.details(status, code)
                        + (currentFormId == null ? "" : "\nForm: " + currentFormId);
                OpsUi.dialog(this).setTitle("Details").setMessage(detail)
                        .setPositiveButton("Close", null).show();
            });
        }
        View feedback = findViewById(R.id.enrollmentFeedback);
        // Posted so the feedback view has its measured size before being scrolled fully into view.
        feedback.post(() -> feedback.requestRectangleOnScreen(new Rect(0, 0, feedback.getWidth(), feedback.getHeight()), true));
    }

    private void applyChip(TextView chipView, int backgroundRes, int textColor, String text) {
        chipView.setBackgroundResource(backgroundRes);
        chipView.setTextColor(textColor);
        chipView.setText(text);
    }

    /**
     * Returns null when every required field and spinner has a value. Documents are checked only
     * when includeDocuments is true.
     */
    private String validateRequiredFields(boolean includeDocuments) {
        if (normalized(customerNameInput.getText()) == null
                || normalized(customerNicInput.getText()) == null
                || normalized(contactNumberInput.getText()) == null
                || selectedValue(provinceSpinner) == null
                || selectedValue(districtSpinner) == null
                || normalized(cityInput.getText()) == null
                || normalized(addressInput.getText()) == null
                || selectedValue(brandSpinner) == null
                || normalized(modelInput.getText()) == null
                || normalized(imeiInput.getText()) == null) {
            return getString(R.string.enrollment_status_missing_required);
        }
        if (includeDocuments && !listMissingRequiredDocumentLabels().isEmpty()) {
            return getString(
                    R.string.enrollment_status_missing_documents,
                    joinWithComma(listMissingRequiredDocumentLabels())
            );
        }
        return null;
    }

    /**
     * Adds the guarantor agreement to the repository's missing list only while a guarantor is in
     * use.
     */
    private List<String> listMissingRequiredDocumentLabels() {
        List<String> missing = new ArrayList<>();
        for (DocumentSlot slot : documentCaptureRepository.listMissingRequired()) missing.add(getString(slot.titleResId));
        if (guarantor != null && guarantor.used() && !documentCaptureRepository.has(DocumentSlot.GUARANTOR))
            missing.add(getString(DocumentSlot.GUARANTOR.titleResId));
        return missing;
    }

    /**
     * Files go under app-private "customer-documents". The millisecond timestamp gives each
     * capture of a slot its own file name.
     */
    private File createCameraOutputFile(DocumentSlot slot) throws IOException {
        File directory = new File(getFilesDir(), "customer-documents");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Unable to create enrollment document folder");
        }
        File file = new File(directory, slot.storageKey + "-" + System.currentTimeMillis() + ".jpg");
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Unable to create capture file");
        }
        return file;
    }

    /**
     * Prefers the provider's display name, then the URI's last path segment, then the slot's
     * storage key with a .jpg extension.
     */
    private String displayDocumentName(Uri uri, DocumentSlot slot) {
        String resolvedName = queryDisplayName(uri);
        if (resolvedName != null) {
            return resolvedName;
        }
        String lastSegment = normalized(uri.getLastPathSegment());
        if (lastSegment != null) {
            return lastSegment;
        }
        return slot.storageKey + ".jpg";
    }

    /**
     * Any query failure, a missing row or a missing column yields null, so the callers fall back
     * to other names.
     */
    @Nullable
    private String queryDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    return normalized(cursor.getString(index));
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The sections start and stop with the activity's visible lifetime. onStop saves the draft
     * first, so leaving the screen keeps the latest edits.
     */
    @Override protected void onStart() { super.onStart(); if (payment != null) payment.start(); if (guarantor != null) guarantor.start(); }
    @Override protected void onStop() { saveLocalDraft(); if (payment != null) payment.stop(); if (guarantor != null) guarantor.stop(); super.onStop(); }

    /**
     * Writes one JSON snapshot of the form. Text fields are keyed by their resource entry names
     * and spinners by selected position. Any failure is swallowed, so a failed save leaves the
     * previous draft in place.
     */
    private void saveLocalDraft() {
        // Nothing is saved before the draft store and payment section exist, or while a restore or
        // "Start new" is in progress.
        if (localDraft == null || payment == null || restoringDraft) return;
        try {
            JSONObject saved = new JSONObject().put("request_key", requestKey).put("wizard_step", wizardStep)
                    .put("submitted", finalized).put("form_id", currentFormId).put("payment", payment.draft());
            if (guarantor != null) saved.put("guarantor", guarantor.draft());
            for (int id : new int[]{R.id.customerNameInput, R.id.customerNicInput, R.id.contactNumberInput, R.id.cityInput, R.id.addressInput, R.id.modelInput, R.id.imeiInput, R.id.noteInput}) saved.put(getResources().getResourceEntryName(id), ((EditText) findViewById(id)).getText().toString());
            // Spinner positions rather than values are stored, so restoring depends on the option
            // lists keeping their order.
            saved.put("province", provinceSpinner.getSelectedItemPosition()).put("district", districtSpinner.getSelectedItemPosition()).put("brand", brandSpinner.getSelectedItemPosition());
            localDraft.save(saved);
        } catch (Exception ignored) {}
    }

    /**
     * A draft without a request key counts as empty and leaves the form untouched.
     */
    private void restoreLocalDraft() {
        JSONObject saved = localDraft.read(); if (!saved.has("request_key")) return;
        restoringDraft = true; requestKey = saved.optString("request_key", requestKey); currentFormId =
                normalized(saved.optString("form_id", null)); finalized = saved.optBoolean("submitted");
        for (int id : new int[]{R.id.customerNameInput, R.id.customerNicInput, R.id.contactNumberInput,
                R.id.cityInput, R.id.addressInput, R.id.modelInput, R.id.imeiInput, R.id.noteInput})
            ((EditText) findViewById(id)).setText(saved.optString(getResources().getResourceEntryName(id), ""));
        // Positions are clamped to the last option, so a stale index cannot go out of range. A
        // missing key reads as 0, the placeholder.
        provinceSpinner.setSelection(Math.min(saved.optInt("province"), provinceSpinner.getCount() - 1));
        // Districts must be rebuilt for the restored province before the saved district position
        // means anything.
        populateDistrictOptions(selectedValue(provinceSpinner), null);
        // For example, with Uva the list has 3 entries, so a saved position of 5 becomes 2.
        districtSpinner.setSelection(Math.min(saved.optInt("district"), districtSpinner.getCount() - 1));
        brandSpinner.setSelection(Math.min(saved.optInt("brand"), brandSpinner.getCount() - 1));
        payment.restore(saved.optJSONObject("payment"));
        if (guarantor != null) guarantor.restore(saved.optJSONObject("guarantor"));
        restoringDraft = false;
    }

    /**
     * Only recreates the provisioning workflow for the saved form id, with no submission time.
     * Unauthorized errors go to the session handler, and any other error is shown with recovery
     * actions.
     */
    private void retryPhoneSetup() {
        if (currentFormId == null) return;
        runTask(() -> new SubmissionResult(currentFormId, null,
                        createProvisioningWorkflowForSubmittedForm(buildClientFromStoredSession(), currentFormId)),
                this::openProvisioningQr, error -> { if (!handleUnauthorized(error)) showSubmissionError(error); });
    }

    /**
     * Skips null values, so optional keys are simply absent from the payload.
     */
    private static void putIfPresent(JSONObject payload, String key, String value) throws JSONException {
        if (value != null) payload.put(key, value);
    }

    private ArrayAdapter<String> buildSpinnerAdapter(List<String> values) {
        // The values are copied into an ArrayList because ArrayAdapter.clear and addAll need a
        // mutable list, and List.of returns an immutable one.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>(values));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Placeholder first, so a province's spinner position is its index in the map plus 1.
     */
    private List<String> buildProvinceOptions() {
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.enrollment_option_select_province));
        options.addAll(PROVINCE_DISTRICTS.keySet());
        return options;
    }

    private static LinkedHashMap<String, String[]> buildProvinceDistricts() {
        LinkedHashMap<String, String[]> map = new LinkedHashMap<>();
        map.put("Central", new String[]{"Kandy", "Matale", "Nuwara Eliya"});
        map.put("Eastern", new String[]{"Ampara", "Batticaloa", "Trincomalee"});
        map.put("North Central", new String[]{"Anuradhapura", "Polonnaruwa"});
        map.put("Northern", new String[]{"Jaffna", "Kilinochchi", "Mannar", "Mullaitivu", "Vavuniya"});
        map.put("North Western", new String[]{"Kurunegala", "Puttalam"});
        map.put("Sabaragamuwa", new String[]{"Kegalle", "Ratnapura"});
        map.put("Southern", new String[]{"Galle", "Hambantota", "Matara"});
        map.put("Uva", new String[]{"Badulla", "Monaragala"});
        map.put("Western", new String[]{"Colombo", "Gampaha", "Kalutara"});
        return map;
    }

    /**
     * Position 0 is always the placeholder and returns null, as does a blank item.
     */
    @Nullable
    private String selectedValue(Spinner spinner) {
        if (spinner == null || spinner.getSelectedItemPosition() <= 0) {
            return null;
        }
        Object selectedItem = spinner.getSelectedItem();
        return selectedItem == null ? null : normalized(String.valueOf(selectedItem));
    }

    /**
     * Converts an ISO-8601 instant to local date and time in the device zone, with a space instead
     * of T. Unparseable text is returned as is, and blank text gives "not available".
     */
    private String formatDateTime(@Nullable String value) {
        String normalizedValue = normalized(value);
        if (normalizedValue == null) {
            return getString(R.string.not_available);
        }
        try {
            return Instant.parse(normalizedValue)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime()
                    .toString()
                    .replace('T', ' ');
        } catch (DateTimeParseException ignored) {
            return normalizedValue;
        }
    }

    /**
     * Carries the confirmed form id, the optional submission time and the provisioning data from
     * the background task to the success callback.
     */
    private static final class SubmissionResult {
        private SubmissionResult(String formId, @Nullable String submittedAt, ProvisioningWorkflowResult provisioningWorkflow) {
            this.formId = formId;
            this.submittedAt = submittedAt;
            this.provisioningWorkflow = provisioningWorkflow;
        }

        private final String formId;
        @Nullable private final String submittedAt;
        private final ProvisioningWorkflowResult provisioningWorkflow;
    }

    /**
     * Holds the provisioning fields passed to the QR screen. Each field may be null.
     */
    private static final class ProvisioningWorkflowResult {
        private ProvisioningWorkflowResult(
                @Nullable String enrollmentId,
                @Nullable String workflowKind,
                @Nullable String providerStatus,
                @Nullable String controlMode,
                @Nullable String enrollmentStatus,
                @Nullable String qrStatus,
                @Nullable String expiresAt,
                @Nullable String summary,
                @Nullable String backendApiBaseUrl,
                @Nullable String installUrl,
                @Nullable String installQrSvg,
                @Nullable String oneTimeCode,
                @Nullable String qrSvg
        ) {
            this.enrollmentId = enrollmentId;
            this.workflowKind = workflowKind;
            this.providerStatus = providerStatus;
            this.controlMode = controlMode;
            this.enrollmentStatus = enrollmentStatus;
            this.qrStatus = qrStatus;
            this.expiresAt = expiresAt;
            this.summary = summary;
            this.backendApiBaseUrl = backendApiBaseUrl;
            this.installUrl = installUrl;
            this.installQrSvg = installQrSvg;
            this.oneTimeCode = oneTimeCode;
            this.qrSvg = qrSvg;
        }

        @Nullable private final String enrollmentId;
        @Nullable private final String workflowKind;
        @Nullable private final String providerStatus;
        @Nullable private final String controlMode;
        @Nullable private final String enrollmentStatus;
        @Nullable private final String qrStatus;
        @Nullable private final String expiresAt;
        @Nullable private final String summary;
        @Nullable private final String backendApiBaseUrl;
        @Nullable private final String installUrl;
        @Nullable private final String installQrSvg;
        @Nullable private final String oneTimeCode;
        @Nullable private final String qrSvg;

        /**
         * Reads top-level fields plus values nested in the sale record, provisioning session and
         * enrollment plan. A missing nested object leaves its fields null.
         */
        private static ProvisioningWorkflowResult fromResponse(JSONObject response) {
            JSONObject saleRecord = response.optJSONObject("sale_record");
            JSONObject session = response.optJSONObject("provisioning_session");
            JSONObject enrollmentPlan = response.optJSONObject("enrollment_plan");
            return new ProvisioningWorkflowResult(
                    normalized(response.optString("enrollment_id", null)),
                    normalized(response.optString("workflow_kind", null)),
                    normalized(response.optString("provider_status", null)),
                    normalized(response.optString("control_mode", null)),
                    saleRecord == null ? null : normalized(saleRecord.optString("enrollment_status", null)),
                    session == null ? null : normalized(session.optString("provisioning_qr_status", null)),
                    session == null ? null : normalized(session.optString("expires_at", null)),
                    enrollmentPlan == null ? null : normalized(enrollmentPlan.optString("summary", null)),
                    session == null ? null : normalized(session.optString("api_base_url", null)),
                    normalized(response.optString("install_url", null)),
                    normalized(response.optString("install_qr_svg", null)),
                    normalized(response.optString("one_time_code", null)),
                    normalized(response.optString("qr_svg", null))
            );
        }
    }

    /**
     * Marks a failure after the enrollment was finalized. It keeps the form id and submission
     * time, and the error handler uses them to lock the form.
     */
    private static final class ProvisioningWorkflowCreationException extends Exception {
        private ProvisioningWorkflowCreationException(
                String formId,
                @Nullable String submittedAt,
                Exception cause
        ) {
            super(cause);
            this.formId = formId;
            this.submittedAt = submittedAt;
        }

        private final String formId;
        @Nullable private final String submittedAt;
    }

    /**
     * Groups the four views of one document slot so rendering and button binding can look them up
     * by slot.
     */
    private static final class DocumentViews {
        private DocumentViews(
                View card,
                Button cameraButton,
                Button galleryButton,
                TextView statusView
        ) {
            this.card = card;
            this.cameraButton = cameraButton;
            this.galleryButton = galleryButton;
            this.statusView = statusView;
        }

        private final View card;
        private final Button cameraButton;
        private final Button galleryButton;
        private final TextView statusView;
    }

    /**
     * Holds one document read fully into memory, with the name and MIME type sent alongside it in
     * the upload.
     */
    private static final class DocumentUploadPayload {
        private DocumentUploadPayload(String fileName, String mimeType, byte[] bytes) {
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.bytes = bytes;
        }

        private final String fileName;
        private final String mimeType;
        private final byte[] bytes;
    }

    /**
     * Null values are skipped, so summary lines only join the parts that are present.
     */
    private static void addIfPresent(List<String> values, @Nullable String value) {
        if (value != null) {
            values.add(value);
        }
    }

    /**
     * For example, name, NIC and phone become "name • NIC • phone".
     */
    private static String joinWithBullet(List<String> values) {
        return String.join(" • ", values);
    }

    private static String joinWithComma(List<String> values) {
        return String.join(", ", values);
    }
}
