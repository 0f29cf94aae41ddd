/*
 * Shows one customer document, either a locally captured file not yet submitted or a submitted
 * record file downloaded for the stored session, as a page-by-page, zoomable, screenshot-blocked
 * preview. Each resume calls loadPreview, which copies or downloads the file once into the cache
 * directory and then calls renderPage. renderPage decodes the current PDF page or image and
 * updates the paging buttons and status text. previewFile is shared between the task bodies and
 * onDestroy under fileLock, and it is deleted when the activity is destroyed.
 */
package lk.kulunu.kulunupayguard.manager;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/** Private, screenshot-protected preview for captured and submitted customer documents. */
public final class DocumentViewerActivity extends ManagerActivitySupport {
    /**
     * These come from intent extras; mime may be replaced for captured files once the content
     * resolver reports a type.
     */
    private String formId, type, sha, mime;
    private DocumentSlot captureSlot;
    /**
     * page is zero-based and survives recreation through onSaveInstanceState; count stays 1 until
     * a rendered page reports its total.
     */
    private int version, page;
    private int count = 1;
    private File previewFile;
    /**
     * Set only in onDestroy, so a task that finishes afterwards deletes its file instead of
     * keeping it.
     */
    private volatile boolean destroyed;
    private final Object fileLock = new Object();
    private TextView status;
    private DocumentZoomView image;
    private Button previous, next, retry;
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without a stored session the activity goes to login before any window or content is set
        // up.
        if (!hasStoredSession()) { openLoginAndFinish(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        String slot = getIntent().getStringExtra("capture_slot");
        // An unknown slot name makes valueOf throw, and the activity closes rather than showing a
        // record preview.
        if (slot != null) try { captureSlot = DocumentSlot.valueOf(slot); } catch (IllegalArgumentException invalid) { finish(); return; }
        formId = getIntent().getStringExtra("form_id"); type = getIntent().getStringExtra("document_type");
        sha = getIntent().getStringExtra("sha256"); mime = getIntent().getStringExtra("mime_type");
        version = getIntent().getIntExtra("version", 0); page = state == null ? 0 : state.getInt("page");
        // A record preview needs all four identifiers, while a capture preview needs only the
        // slot.
        if (captureSlot == null && (formId == null || type == null || sha == null || mime == null)) { finish(); return; }
        setContentView(R.layout.activity_document_viewer);
        LinearLayout root = findViewById(R.id.recordsRoot);
        String title = captureSlot == null ? "Document preview" : "Captured document";
        String sub = captureSlot == null ? getIntent().getStringExtra("file_name") : getString(captureSlot.titleResId);
        OpsUi.heading(root, title, sub, this::finish);
        RecordUi.text(root, captureSlot == null ? "Version " + version + " · Private customer file" : "Local preview · not yet submitted", 13);
        status = RecordUi.text(root, "Loading private preview…", 14);
        image = new DocumentZoomView(this); image.setId(R.id.documentImage);
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout paging = new LinearLayout(this); root.addView(paging);
        // Both handlers ignore taps while a task runs and keep page within 0 to count minus 1.
        previous = RecordUi.button(paging, "Previous page", R.id.documentPrevious, v -> { if (!isTaskRunning() && page > 0) {page--; renderPage();}});
        next = RecordUi.button(paging, "Next page", R.id.documentNext, v -> { if (!isTaskRunning() && page + 1 < count) {page++; renderPage();}});
        previous.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); next.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        setPagingVisibility();
        retry = RecordUi.button(root, "Retry preview", 0, v -> loadPreview()); retry.setVisibility(View.GONE);
    }
    @Override protected void onResume() { super.onResume(); loadPreview(); }
    private void setPagingVisibility() {
        boolean pagedPdf = "application/pdf".equals(mime) && count > 1;
        previous.setVisibility(pagedPdf ? View.VISIBLE : View.GONE);
        next.setVisibility(pagedPdf ? View.VISIBLE : View.GONE);
    }
    private void loadPreview() {
        // Returns if onCreate ended early without building views, or if a load or render is
        // already in progress.
        if (image == null || isTaskRunning()) return;
        retry.setVisibility(View.GONE); image.setImageDrawable(null);
        runTask(() -> {
            if (captureSlot != null) {
                // A file kept from an earlier resume is reused, so returning to the screen does
                // not copy it again.
                synchronized (fileLock) { if (previewFile != null) return true; }
                Uri source = new DocumentCaptureRepository(this).getUri(captureSlot);
                if (source == null) throw new IOException("Captured file unavailable");
                mime = getContentResolver().getType(source);
                // Guesses from the URI text when the resolver has no type: a name ending in ".pdf"
                // is treated as a PDF, anything else as JPEG.
                if (mime == null) mime = source.toString().toLowerCase(Locale.ROOT).endsWith(".pdf") ? "application/pdf" : "image/jpeg";
                File temp = File.createTempFile("captured-preview-", ".private", getCacheDir());
                try (InputStream in = getContentResolver().openInputStream(source); OutputStream out = new FileOutputStream(temp)) {
                    if (in == null) throw new IOException("File unavailable");
                    byte[] buffer = new byte[8192]; long total = 0; int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Stops once more than 12 × 1024 × 1024 = 12,582,912 bytes are read; the
                        // catch below deletes the partial copy.
                        total += n; if (total > 12L * 1024 * 1024) throw new IOException("File exceeds 12 MB");
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) { temp.delete(); throw e; }
                // Checked under the same lock onDestroy uses, so a copy that finishes after
                // destruction is deleted and never stored.
                synchronized (fileLock) { if (destroyed) { temp.delete(); throw new IOException("Preview closed"); } previewFile = temp; }
                return true;
            }
            AdminApiClient client = buildClientFromStoredSession();
            // Fetches the current session before downloading, so a rejected session fails here and
            // reaches handleUnauthorized in failed.
            client.fetchCurrentSession();
            // Rechecked after the network call so an already-kept download is reused.
            synchronized (fileLock) { if (previewFile != null) return true; }
            File downloaded = client.downloadRecordDocument(new File(getCacheDir(), "record-previews"), formId, type,
                    version, sha);
            synchronized (fileLock) { if (destroyed) { downloaded.delete(); throw new IOException("Preview closed"); } previewFile = downloaded; }
            return true;
        }, ignored -> { setPagingVisibility(); renderPage(); }, this::failed);
    }
    private void renderPage() {
        status.setText("Preparing preview…");
        // previewFile is read under the lock, because onDestroy may clear it while this body runs.
        runTask(() -> { File file; synchronized (fileLock) { file = previewFile; } if (file == null) throw new IOException("Preview unavailable");
            if ("application/pdf".equals(mime)) return DocumentPreview.pdfPage(file, page);
            if (!mime.startsWith("image/")) throw new IOException("This file type cannot be previewed.");
            // An image is shown as a single page, index 0 of 1, decoded with 2400 passed as the
            // size limit, so the paging buttons stay hidden.
            return new DocumentPreview.Page(DocumentPreview.decodeImage(file, 2400), 0, 1);
        }, loaded -> {
            // page and count take the values returned with the loaded page, so the buttons and
            // status match what is actually shown.
            page = loaded.index; count = loaded.count; setPagingVisibility();
            // fit is posted so it runs after the new bitmap is set on the view.
            image.setImageBitmap(loaded.bitmap); image.post(image::fit);
            status.setText((("application/pdf".equals(mime) ? "Page " + (page + 1) + " of " + count + " · " : ""))
                    + "Pinch to zoom. Double-tap to fit.");
        }, this::failed);
    }
    private void failed(Exception failure) {
        // When handleUnauthorized accepts the failure, the error text and retry button are not
        // shown.
        if (handleUnauthorized(failure)) return;
        status.setText("Unable to open this preview. Refresh the record or choose another supported image/PDF.");
        retry.setVisibility(View.VISIBLE);
    }
    /**
     * Buttons are enabled only while idle and only if a page exists in that direction; the null
     * check covers an early finish in onCreate.
     */
    @Override protected void onBusyChanged(boolean busy) { super.onBusyChanged(busy); if (previous != null) { previous.setEnabled(!busy && page > 0); next.setEnabled(!busy && page + 1 < count); } }
    /**
     * Clears the bitmap while the screen is hidden; onResume renders it again from the kept file.
     */
    @Override protected void onStop() { if (image != null) image.setImageDrawable(null); super.onStop(); }
    @Override protected void onSaveInstanceState(Bundle state) { state.putInt("page", page); super.onSaveInstanceState(state); }
    @Override protected void onDestroy() { synchronized (fileLock) { destroyed = true; if (previewFile != null) previewFile.delete(); previewFile = null; } super.onDestroy(); }
}
