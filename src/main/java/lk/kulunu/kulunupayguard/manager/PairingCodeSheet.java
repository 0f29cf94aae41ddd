/*
 * Shows a bottom-sheet dialog that collects a six-digit pairing code and passes it to
 * Host.connect. The caller then drives the sheet: setWorking while connecting, error to let the
 * user retry, close on success. Three flags coordinate this: working blocks a second submit,
 * closing marks a dismissal from close, and cancelled ensures Host.cancelled is reported at most
 * once. Every path that leaves or resets the sheet also clears the code field.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PairingCodeSheet {
    /**
     * Receives the entered code, or a single cancellation when the sheet is dismissed without
     * close.
     */
    interface Host {
        void connect(String code);

        void cancelled();
    }

    private final Dialog dialog;
    private final TextView status;
    private final Button connect;
    private final EditText input;
    /**
     * True between setWorking and error; while set, Connect stays disabled and clicks are ignored.
     */
    private boolean working;
    /**
     * Set by close so the dismiss listener does not report a cancellation.
     */
    private boolean closing;
    /**
     * Set on the first cancellation report so later dismissals do not repeat it.
     */
    private boolean cancelled;

    PairingCodeSheet(Activity activity, Host host) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        var sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 24);
        sheet.setPadding(pad, dp(activity, 20), pad, pad);
        var sheetBackground = new GradientDrawable();
        sheetBackground.setColor(Color.WHITE);
        sheetBackground.setCornerRadius(dp(activity, 24));
        sheet.setBackground(sheetBackground);
        var title = new TextView(activity);
        title.setText("Enter pairing code");
        title.setTextSize(23);
        title.setTextColor(Color.rgb(16, 42, 67));
        sheet.addView(title);
        var hint = new TextView(activity);
        hint.setText("Use the code shown on the customer phone.");
        hint.setTextSize(16);
        hint.setPadding(0, dp(activity, 12), 0, dp(activity, 12));
        sheet.addView(hint);
        input = new EditText(activity);
        input.setId(R.id.nearbySheetCode);
        input.setTextSize(26);
        input.setSingleLine(true);
        input.setLetterSpacing(.15f);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The number input type and six-character limit restrict typing; the regex checks below
        // still guard submission.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setHint("Six-digit code");
        input.setContentDescription("Six-digit pairing code");
        // No saved state and no autofill, so a code is neither restored nor offered again.
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setBackgroundResource(R.drawable.bg_manager_field);
        input.setPadding(dp(activity, 16), 0, dp(activity, 16), 0);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        var fieldParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 64));
        sheet.addView(input, fieldParams);
        status = new TextView(activity);
        status.setId(R.id.nearbySheetStatus);
        status.setTextSize(16);
        status.setPadding(0, dp(activity, 12), 0, dp(activity, 12));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        sheet.addView(status);
        var buttons = new LinearLayout(activity);
        var cancel = new Button(activity);
        cancel.setId(R.id.nearbySheetCancel);
        cancel.setText("Cancel");
        cancel.setMinHeight(dp(activity, 48));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        connect = new Button(activity);
        connect.setId(R.id.nearbySheetConnect);
        connect.setText("Connect");
        connect.setMinHeight(dp(activity, 48));
        // Starts disabled; the text watcher enables it only for exactly six digits.
        connect.setEnabled(false);
        buttons.addView(connect, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        sheet.addView(buttons);
        connect.setOnClickListener(v -> {
            // "12345" or any other length fails the pattern and does nothing.
            if (!working && input.getText().toString().matches("[0-9]{6}")) {
                String pairingCode = input.getText().toString();
                // The code is copied to a local and the field cleared before handing it on.
                input.setText("");
                // setWorking runs before host.connect, so if the host calls error during connect,
                // the error state is the one left showing.
                setWorking("Connecting…");
                host.connect(pairingCode);
            }
        });
        cancel.setOnClickListener(v -> {
            // dialog.cancel also dismisses the dialog and fires the dismiss listener, whose second
            // cancelAttempt is stopped by the cancelled flag.
            cancelAttempt(host);
            dialog.cancel();
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Recomputed on every edit, including the clearing done by setWorking and error,
                // which leaves Connect disabled.
                connect.setEnabled(!working && text.toString().matches("[0-9]{6}"));
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        input.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                // Goes through the same click listener, so its working and pattern check still
                // applies.
                connect.performClick();
                return true;
            }
            return false;
        });
        cancel.setAllCaps(false);
        connect.setAllCaps(false);
        cancel.setBackgroundResource(R.drawable.bg_manager_button_secondary);
        connect.setBackgroundResource(R.drawable.bg_manager_button_primary);
        cancel.setTextColor(Color.rgb(16, 42, 67));
        connect.setTextColor(Color.WHITE);
        ((LinearLayout.LayoutParams) connect.getLayoutParams()).leftMargin = dp(activity, 12);
        var scroll = new ScrollView(activity);
        scroll.addView(sheet);
        dialog.setContentView(scroll);
        // Back, outside taps, Cancel and close all end here; closing and cancelled decide whether
        // the host hears about it.
        dialog.setOnDismissListener(done -> cancelAttempt(host));
        dialog.show();
        // Window settings follow show; the layout values are MATCH_PARENT width and WRAP_CONTENT
        // height.
        var window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(-1, -2);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        input.requestFocus();
        // The keyboard request is posted until the view is attached, and skipped if the sheet was
        // dismissed in the meantime.
        input.post(() -> {
            if (dialog.isShowing()) {
                var keyboard = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    boolean visible() {
        return dialog.isShowing();
    }

    boolean working() {
        return working;
    }

    /**
     * Locks input and Connect and shows message in gray until error or close.
     */
    void setWorking(String message) {
        working = true;
        input.setText("");
        input.setEnabled(false);
        connect.setEnabled(false);
        connect.setText("Connecting…");
        status.setTextColor(Color.DKGRAY);
        status.setText(message);
    }

    /**
     * Unlocks input for a retry; Connect stays disabled until six digits are typed again.
     */
    void error(String message) {
        working = false;
        input.setText("");
        input.setEnabled(true);
        connect.setEnabled(false);
        connect.setText("Connect");
        status.setTextColor(Color.rgb(155, 33, 55));
        status.setText(message);
        input.requestFocus();
    }

    void close() {
        // Set before dismiss so the dismiss listener skips Host.cancelled.
        closing = true;
        input.setText("");
        dialog.dismiss();
    }

    /**
     * Clears the code on every exit and reports cancellation at most once, never after close.
     */
    private void cancelAttempt(Host host) {
        input.setText("");
        if (!closing && !cancelled) {
            cancelled = true;
            host.cancelled();
        }
    }

    /**
     * Converts dp to pixels, truncating: 24dp at density 2.75 gives 66px.
     */
    private static int dp(Activity activity, int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }
}
