/*
 * Lets an admin view and publish the company branding that the lock-screen preview depicts: name,
 * support number, accent color and an optional logo. onCreate builds the form and a live preview,
 * then loads the current settings through runTask. bind copies a server response into the form and
 * records its revision. Logo picks are read, size-checked and turned into a data URL before
 * updating the preview. review validates and asks for confirmation, and publish sends the body
 * with the loaded revision and binds the reply.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

public final class CompanyBrandingActivity extends ManagerActivitySupport {
    /**
     * Matched by index to the Purple, Blue, Teal and Brown spinner entries; both the preview color
     * and the published accent are taken from this array at the selected position.
     */
    private static final String[] COLORS = {"#6246C2", "#1D4ED8", "#0F766E", "#9A3412"};
    /**
     * Revision last bound from the server; -1 means nothing is loaded, which makes review return
     * early and keeps its button disabled.
     */
    private int revision = -1;
    /**
     * Current logo as a data URL, or null for none, which is published as JSON null.
     */
    private String image;
    private CheckBox enabled;
    private EditText name;
    private EditText phone;
    private Spinner accent;
    private Button pick;
    private Button remove;
    private TextView status;
    private ImageView logo;
    private TextView previewName;
    private TextView previewTitle;
    private TextView previewPhone;
    private Button review;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Users without a stored session go to login, and any role other than admin just closes
        // the screen, before any view is built.
        if (!hasStoredSession()) {
            openLoginAndFinish();
            return;
        }
        if (!"admin".equals(configRepository.getStaffRole())) {
            finish();
            return;
        }
        setContentView(R.layout.activity_records);
        LinearLayout root = findViewById(R.id.recordsRoot);
        OpsUi.heading(root, "Company branding", configRepository.getCompanyName(), this::finish);
        LinearLayout controls = RecordUi.card(root);
        enabled = new CheckBox(this);
        enabled.setText("Use company branding");
        enabled.setMinHeight(RecordUi.dp(this, 48));
        controls.addView(enabled);
        name = RecordUi.input(controls, "Company name", "", 0);
        phone = RecordUi.input(controls, "Support number (optional)", "", 0);
        phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        accent = RecordUi.spinner(controls, "Accent color",
            new String[] {"Purple", "Blue", "Teal", "Brown"}, View.generateViewId());
        pick = RecordUi.button(controls, "Choose logo", 0, view -> chooseLogo());
        RecordUi.text(controls, "PNG or JPG \u00b7 up to 512 KB", 14);
        remove = RecordUi.button(controls, "Remove logo", 0, view -> {
            if (!isTaskRunning()) {
                image = null;
                updatePreview();
            }
        });
        OpsUi.link(remove);
        LinearLayout preview = RecordUi.card(root);
        RecordUi.text(preview, "Lock screen preview", 16);
        logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.addView(logo, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, RecordUi.dp(this, 88)));
        previewName = RecordUi.text(preview, "", 18);
        previewTitle = RecordUi.text(preview, "Device access restricted", 22);
        RecordUi.text(preview, "Contact your shop for help restoring access.", 16);
        previewPhone = RecordUi.text(preview, "", 16);
        accent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updatePreview();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        status = RecordUi.text(root, "", 14);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        review = RecordUi.button(root, "Review changes", 0, view -> review());
        OpsUi.primary(review);
        review.setEnabled(false);
        // Both text fields share this watcher so typing refreshes the preview; the null check
        // skips calls made before the preview views exist.
        android.text.TextWatcher watcher = new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (previewName != null) updatePreview();
            }
            @Override public void afterTextChanged(android.text.Editable editable) { }
        };
        name.addTextChangedListener(watcher);
        phone.addTextChangedListener(watcher);

        setLoadingMessage("Loading branding\u2026");
        // runTask gets the fetch, a success handler and an error handler; a body that fails to
        // bind leaves revision at -1, so review stays unavailable.
        runTask(() -> buildClientFromStoredSession().companyBranding(null), body -> {
            try {
                bind(body);
            } catch (Exception e) {
                status.setText("Branding could not be loaded.");
            }
        }, error -> {
            if (!handleUnauthorized(error)) status.setText(formatErrorMessage(error));
        });
    }

    private void bind(JSONObject body) throws Exception {
        // Any missing key makes a get call throw, which each caller catches and reports in the
        // status line.
        revision = body.getInt("revision");
        image = body.isNull("logo_data_url") ? null : body.getString("logo_data_url");
        name.setText(body.getString("organization"));
        phone.setText(body.getString("support_phone"));
        enabled.setChecked(body.getBoolean("enabled"));
        // If the server accent matches none of the four colors, the spinner keeps its current
        // selection.
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i].equals(body.getString("accent"))) accent.setSelection(i);
        }
        status.setText("Applies when customer phones next sync.");
        updatePreview();
    }

    private void updatePreview() {
        // Empty fields show placeholder text so the preview never has blank lines.
        previewName.setText(name.length() == 0 ? "Company name" : name.getText());
        logo.setContentDescription(name.getText());
        previewTitle.setTextColor(Color.parseColor(COLORS[accent.getSelectedItemPosition()]));
        previewPhone.setText(phone.length() == 0 ? "View account" : "Call support \u00b7 " + phone.getText());
        logo.setVisibility(image == null ? View.GONE : View.VISIBLE);
        if (image == null) {
            logo.setImageDrawable(null);
            return;
        }
        try {
            // Decodes only what follows the first comma of the data URL; with no comma, indexOf
            // gives -1 and the whole string is decoded.
            byte[] bytes = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.NO_WRAP);
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            // This first pass reads only width and height, so the sample size is chosen before any
            // pixels are allocated.
            bounds.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(
                bytes, 0, bytes.length, bounds);
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until both sides fit in 512; 1500 x 800 goes to 2 (750 x
            // 400), then 4 (375 x 200), where the loop stops.
            while (bounds.outWidth / options.inSampleSize > 512
                || bounds.outHeight / options.inSampleSize > 512) {
                options.inSampleSize *= 2;
            }
            logo.setImageBitmap(android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options));
        } catch (Exception e) {
            // Bad Base64 or an undecodable image leaves the preview without a logo rather than
            // failing.
            logo.setImageDrawable(null);
        }
    }

    private void chooseLogo() {
        if (isTaskRunning()) return;
        Intent selector = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/png", "image/jpeg"});
        try {
            // Request code 41 must match the check in onActivityResult.
            startActivityForResult(selector, 41);
        } catch (ActivityNotFoundException e) {
            status.setText("No image picker is available.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other requests, cancelled picks and results without a URI.
        if (request != 41 || result != RESULT_OK || data == null || data.getData() == null) return;
        android.net.Uri source = data.getData();
        setLoadingMessage("Reading logo\u2026");
        runTask(() -> {
            String type = getContentResolver().getType(source);
            // The type comes from the content resolver, not the file name, so only sources
            // reporting PNG or JPEG pass.
            if (!"image/png".equals(type) && !"image/jpeg".equals(type)) {
                throw new IllegalArgumentException("Choose a PNG or JPG image.");
            }
            byte[] bytes;
            try (java.io.InputStream input = getContentResolver().openInputStream(source);
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                if (input == null) throw new IllegalArgumentException("Image unavailable.");
                byte[] buffer = new byte[8192];
                // Reads at most one byte past the 512 KB limit, enough to detect an oversized file
                // without loading all of it; a 600 KB file stops at 524,289 bytes and is rejected
                // below.
                while (output.size() < 524_289) {
                    int read = input.read(buffer, 0, Math.min(
                        buffer.length, 524_289 - output.size()));
                    if (read < 0) break;
                    output.write(buffer, 0, read);
                }
                bytes = output.toByteArray();
            }
            if (bytes.length > 512 * 1024) throw new IllegalArgumentException("Choose an image under 512 KB.");
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(
                bytes, 0, bytes.length, bounds);
            // Non-positive bounds mean the bytes did not decode as an image; the pixel cap of
            // 4,194,304 equals 2048 x 2048.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long) bounds.outWidth * bounds.outHeight > 4_194_304L) {
                throw new IllegalArgumentException("Choose an image up to 4 megapixels.");
            }
            // The data URL keeps the reported type and the original bytes, Base64-encoded without
            // line breaks, which is the form updatePreview decodes.
            return "data:" + type + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        }, dataUrl -> {
            image = dataUrl;
            updatePreview();
            status.setText("");
        }, error -> status.setText(formatErrorMessage(error)));
    }

    private void review() {
        // Does nothing while a task runs or before settings are loaded.
        if (isTaskRunning() || revision < 0) return;
        try {
            String organization = name.getText().toString().trim();
            String support = phone.getText().toString().trim();
            if (organization.length() < 1 || organization.length() > 60) {
                throw new IllegalArgumentException("Enter a company name up to 60 characters.");
            }
            // Allows an empty number, or an optional plus, a digit and then 4 to 23 digits,
            // spaces, parentheses or hyphens; +94 77 123 4567 passes, while 1234 is too short.
            if (!support.matches("^$|^\\+?[0-9][0-9 ()-]{4,23}$")) {
                throw new IllegalArgumentException("Enter a valid support number.");
            }
            // The body is captured here with the revision read at load, so publish sends exactly
            // the values validated at review time.
            JSONObject body = new JSONObject()
                .put("expected_revision", revision)
                .put("enabled", enabled.isChecked())
                .put("organization", organization)
                .put("support_phone", support)
                .put("accent", COLORS[accent.getSelectedItemPosition()])
                .put("logo_data_url", image == null ? JSONObject.NULL : image);
            OpsUi.dialog(this)
                .setTitle("Publish branding")
                .setMessage(organization + "\n\n"
                    + (enabled.isChecked()
                    ? "Applies to this company\u2019s customer phones on their next sync."
                    : "Restores each device\u2019s existing appearance on its next sync."))
                .setNegativeButton("Back", null)
                .setPositiveButton("Publish", (dialog, which) -> publish(body))
                .show();
        } catch (Exception e) {
            OpsUi.feedback(status, formatErrorMessage(e), true);
        }
    }

    private void publish(JSONObject body) {
        setLoadingMessage("Publishing\u2026");
        runTask(() -> buildClientFromStoredSession().companyBranding(body), response -> {
            try {
                // A successful reply is bound like the initial load and supplies the new revision;
                // if it cannot be bound, revision drops to -1 and further changes need a reload.
                bind(response);
                status.setText("Branding published. Waiting for device sync.");
            } catch (Exception e) {
                status.setText("Refresh branding before making another change.");
                revision = -1;
            }
        }, error -> {
            if (!handleUnauthorized(error)) status.setText(formatErrorMessage(error));
        });
    }

    @Override
    protected void onBusyChanged(boolean busy) {
        super.onBusyChanged(busy);
        // The null check covers busy changes reported before onCreate has built the buttons;
        // review also needs loaded settings.
        if (review != null) {
            review.setEnabled(!busy && revision >= 0);
            pick.setEnabled(!busy);
            remove.setEnabled(!busy);
        }
    }
}
