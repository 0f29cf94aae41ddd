/*
 * Static helpers that build and style the manager screens' views in code. Dialogs from dialog and
 * sheet set FLAG_SECURE on their windows. heading returns its title view so headerAction can add
 * icon buttons to the same row; password must be called after the field is already inside a
 * LinearLayout; labelFields should run once fields with ids exist. date and maskImei turn raw
 * values into display text with fixed fallbacks for missing values.
 */
package lk.kulunu.kulunupayguard.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Consumer;

final class OpsUi {
    private OpsUi() {
    }

    /**
     * The returned builder's create adds FLAG_SECURE and resize-on-keyboard, which also covers
     * show because AlertDialog.Builder.show goes through create.
     */
    static AlertDialog.Builder dialog(Activity activity) {
        return new SecureDialogBuilder(activity);
    }

    /**
     * Styles the four bottom tabs and wires their clicks; selected is 1-based, so 1 is Home and 4
     * is More, and any other value leaves every tab unselected. The ids array and the activity
     * array below must stay in the same order.
     */
    static void bindNavigation(Activity activity, View root, int selected) {
        var ids = new int[]{
                R.id.opsNavHome,
                R.id.opsNavRecords,
                R.id.opsNavScan,
                R.id.opsNavMore
        };
        for (int i = 0; i < ids.length; i++) {
            var item = root.findViewById(ids[i]);
            // Tabs are numbered from 1 in the selected argument.
            int tab = i + 1;
            item.setSelected(selected == tab);
            item.setBackgroundResource(selected == tab ? R.drawable.ops_tab_selected : R.drawable.ops_nav_unselected);
            int foreground = activity.getColor(selected == tab ? R.color.ops_primary : R.color.ops_muted);
            // Each tab must be a ViewGroup whose child 0 is the icon and child 1 is the label, or
            // these casts fail.
            var group = (ViewGroup) item;
            var icon = (ImageView) group.getChildAt(0);
            icon.setImageTintList(ColorStateList.valueOf(foreground));
            var label = (TextView) group.getChildAt(1);
            label.setTextColor(activity.getColor(selected == tab ? R.color.ops_primary : R.color.ops_muted));
            label.setTypeface(null, selected == tab ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            // Keeps the 0-based index for the click lambda.
            int destination = i;
            item.setOnClickListener(v -> {
                // Tapping the current tab starts nothing.
                if (selected != destination + 1) {
                    // Home uses CLEAR_TOP to drop activities above it; other tabs use
                    // REORDER_TO_FRONT to reuse an existing instance. SINGLE_TOP stops a duplicate
                    // when the target is already on top. Example: on Records (selected 2), tapping
                    // Home gives destination 0, 0 + 1 != 2, so ManagerHomeActivity starts with
                    // CLEAR_TOP|SINGLE_TOP.
                    Intent intent = new Intent(activity, new Class<?>[]{
                            ManagerHomeActivity.class,
                            RecordBrowserActivity.class,
                            FinanceActivity.class,
                            MoreActivity.class
                    }[destination]).addFlags((destination == 0 ? Intent.FLAG_ACTIVITY_CLEAR_TOP : Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Adds a horizontal row with an optional 48dp back button and a bold heading, then optional
     * detail text below the row. It returns the heading TextView, whose parent row headerAction
     * extends.
     */
    static TextView heading(LinearLayout parent, String title, String detail, Runnable onBack) {
        var row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        if (onBack != null) {
            var back = new ImageButton(parent.getContext());
            back.setImageResource(R.drawable.ic_ops_back);
            back.setBackgroundResource(R.drawable.bg_manager_icon_button);
            back.setContentDescription("Back");
            row.addView(back, new LinearLayout.LayoutParams(RecordUi.dp(parent.getContext(), 48), RecordUi.dp(parent.getContext(), 48)));
            back.setOnClickListener(v -> onBack.run());
        }
        var view = new TextView(parent.getContext());
        view.setText(title);
        view.setTextSize(22);
        view.setTextColor(parent.getContext().getColor(R.color.ops_text));
        view.setAccessibilityHeading(true);
        view.setTypeface(null, android.graphics.Typeface.BOLD);
        // Start padding is added only when a back button sits before the title.
        view.setPadding(onBack == null ? 0 : RecordUi.dp(parent.getContext(), 12), 0, 0, 0);
        // Zero width with weight 1 makes the title take the free space and pushes later header
        // buttons to the end.
        row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(row);
        if (detail != null) {
            RecordUi.text(parent, detail, 14);
        }
        return view;
    }

    /**
     * title must come from heading, since its parent is cast to LinearLayout and the 48dp button
     * is appended to that row; an id of 0 leaves the button without an id.
     */
    static ImageButton headerAction(TextView title, int id, int icon, String description, View.OnClickListener action) {
        var button = new ImageButton(title.getContext());
        if (id != 0) {
            button.setId(id);
        }
        button.setImageResource(icon);
        button.setImageTintList(ColorStateList.valueOf(title.getContext().getColor(R.color.ops_text)));
        button.setContentDescription(description);
        button.setBackgroundResource(android.R.drawable.list_selector_background);
        int padding = RecordUi.dp(title.getContext(), 12);
        button.setPadding(padding, padding, padding, padding);
        ((LinearLayout) title.getParent()).addView(button, new LinearLayout.LayoutParams(
                RecordUi.dp(title.getContext(), 48), RecordUi.dp(title.getContext(), 48)));
        button.setOnClickListener(action);
        return button;
    }

    /**
     * Makes a button look like a left-aligned text link: selector background and primary text
     * color.
     */
    static void link(Button button) {
        button.setBackgroundResource(android.R.drawable.list_selector_background);
        button.setTextColor(button.getContext().getColor(R.color.ops_primary));
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    static void feedback(TextView view, String message, boolean error) {
        view.setText(message);
        // Null or blank messages hide the view, so callers clear feedback by passing null or "".
        view.setVisibility(message == null || message.isBlank() ? View.GONE : View.VISIBLE);
        view.setTextColor(view.getContext().getColor(error ? R.color.ops_error : R.color.ops_muted));
        view.setBackgroundResource(error ? R.drawable.bg_manager_status_error : R.drawable.bg_manager_summary_block);
        int padding = RecordUi.dp(view.getContext(), 12);
        view.setPadding(padding, padding, padding, padding);
        // A polite live region lets screen readers announce new messages without interrupting.
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    /**
     * Adds a tappable row with icon, bold title and optional muted detail, at least 64dp tall,
     * running click when tapped.
     */
    static void action(LinearLayout parent, String title, String detail, int icon, Runnable click) {
        var row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(RecordUi.dp(parent.getContext(), 64));
        row.setClickable(true);
        row.setFocusable(true);
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        int padding = RecordUi.dp(parent.getContext(), 10);
        row.setPadding(0, padding, 0, padding);
        var iconView = new ImageView(parent.getContext());
        iconView.setImageResource(icon);
        iconView.setImageTintList(ColorStateList.valueOf(parent.getContext().getColor(R.color.ops_primary)));
        // The icon is hidden from accessibility because the row's description already carries the
        // text.
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(iconView, new LinearLayout.LayoutParams(RecordUi.dp(parent.getContext(), 24), RecordUi.dp(parent.getContext(), 24)));
        var content = new LinearLayout(parent.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        var contentParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        contentParams.setMarginStart(RecordUi.dp(parent.getContext(), 14));
        row.addView(content, contentParams);
        var titleView = new TextView(parent.getContext());
        titleView.setText(title);
        titleView.setTextSize(16);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleView.setTextColor(parent.getContext().getColor(R.color.ops_text));
        content.addView(titleView);
        if (detail != null && !detail.isBlank()) {
            var detailView = new TextView(parent.getContext());
            detailView.setText(detail);
            detailView.setTextSize(13);
            detailView.setTextColor(parent.getContext().getColor(R.color.ops_muted));
            detailView.setPadding(0, RecordUi.dp(parent.getContext(), 4), 0, 0);
            content.addView(detailView);
        }
        // The description appends detail whenever it is non-null, while the detail view above is
        // added only for non-blank text.
        row.setContentDescription(title + (detail == null ? "" : ". " + detail));
        row.setOnClickListener(v -> click.run());
        parent.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds a collapsible section: the returned container starts hidden and the link-styled
     * toggle flips it and updates the toggle's spoken state. Callers fill the returned layout.
     */
    static LinearLayout disclosure(LinearLayout parent, String label) {
        var content = new LinearLayout(parent.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setVisibility(View.GONE);
        var toggle = RecordUi.button(parent, label, 0, view -> {
            boolean show = content.getVisibility() != View.VISIBLE;
            content.setVisibility(show ? View.VISIBLE : View.GONE);
            view.setContentDescription(label + ", " + (show ? "expanded" : "collapsed"));
        });
        link(toggle);
        toggle.setContentDescription(label + ", collapsed");
        parent.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return content;
    }

    /**
     * Wraps an EditText in a field-styled row with a show/hide button. The input must already have
     * a LinearLayout parent; it is removed and the row is inserted at the same index with the same
     * layout params, so its place in the form is kept.
     */
    static void password(EditText input) {
        input.setSingleLine(true);
        // Turning off state saving keeps the typed text out of saved instance state.
        input.setSaveEnabled(false);
        var parent = (LinearLayout) input.getParent();
        int index = parent.indexOfChild(input);
        var parameters = input.getLayoutParams();
        parent.removeView(input);
        var row = new LinearLayout(input.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundResource(R.drawable.bg_manager_field);
        parent.addView(row, index, parameters);
        input.setBackgroundColor(Color.TRANSPARENT);
        row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        var show = new ImageButton(input.getContext());
        show.setImageResource(R.drawable.ic_ops_visibility);
        show.setBackgroundColor(Color.TRANSPARENT);
        show.setContentDescription("Show password");
        int size = RecordUi.dp(input.getContext(), 48);
        int pad = RecordUi.dp(input.getContext(), 12);
        show.setPadding(pad, pad, pad, pad);
        row.addView(show, new LinearLayout.LayoutParams(size, size));
        show.setOnClickListener(v -> {
            // The selection is read before the transformation changes and restored afterwards so
            // the cursor stays where it was.
            int start = input.getSelectionStart();
            int end = input.getSelectionEnd();
            // A password transformation means the text is currently masked, so this click reveals
            // it by removing the transformation.
            boolean hidden = input.getTransformationMethod() instanceof PasswordTransformationMethod;
            input.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
            show.setContentDescription(hidden ? "Hide password" : "Show password");
            if (start >= 0 && end >= 0) {
                input.setSelection(start, end);
            }
        });
    }

    /**
     * Formats an ISO-8601 instant in the device zone and locale as "dd MMM yyyy, HH:mm". Null,
     * blank or the literal "null" give "Not available"; text Instant.parse rejects is returned
     * unchanged, since its parse exception is a DateTimeException.
     */
    static String date(String value) {
        if (value == null || value.isBlank() || "null".equals(value)) {
            return "Not available";
        }
        try {
            return DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm", Locale.getDefault())
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.parse(value));
        } catch (DateTimeException ignored) {
            return value;
        }
    }

    /**
     * Shows only the last four characters: "ABCDEFGH" gives "•••• EFGH", while values of four or
     * fewer characters are fully masked as "••••".
     */
    static String maskImei(String value) {
        if (value == null || value.isBlank() || "null".equals(value)) {
            return "Not recorded";
        }
        return value.length() <= 4 ? "••••" : "•••• " + value.substring(value.length() - 4);
    }

    static void primary(Button button) {
        button.setBackgroundResource(R.drawable.bg_manager_button_primary);
        button.setTextColor(button.getContext().getColorStateList(R.color.ops_primary_button_text));
    }

    static void danger(Button button) {
        button.setBackgroundResource(R.drawable.bg_manager_status_error);
        button.setTextColor(button.getContext().getColorStateList(R.color.ops_danger_button_text));
    }

    /**
     * Walks the tree depth-first and links each EditText or Spinner that has an id to the nearest
     * preceding TextView at the same level. EditText is tested first because it is also a TextView
     * and must not become a label; fields without ids are skipped. Each nested group starts with
     * no label.
     */
    static void labelFields(ViewGroup parent) {
        TextView label = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            var child = parent.getChildAt(i);
            if (child instanceof EditText || child instanceof Spinner) {
                if (label != null && child.getId() != View.NO_ID) {
                    label.setLabelFor(child.getId());
                }
            } else if (child instanceof TextView text) {
                label = text;
            }
            if (child instanceof ViewGroup group) {
                labelFields(group);
            }
        }
    }

    /**
     * Shows a bottom sheet dialog at once: title, then whatever fill adds, then a Close button,
     * all in a scroll view. The window is configured after show, and its height is 85% of the
     * screen, e.g. 2000px gives 1700px.
     */
    static Dialog sheet(Activity activity, String title, Consumer<LinearLayout> fill) {
        var dialog = new Dialog(activity);
        var scroll = new ScrollView(activity);
        var root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = RecordUi.dp(activity, 24);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        RecordUi.text(root, title, 18);
        fill.accept(root);
        RecordUi.button(root, "Close", 0, v -> dialog.dismiss());
        dialog.setContentView(scroll);
        dialog.show();
        Window window = dialog.getWindow();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        window.setBackgroundDrawableResource(R.drawable.bg_manager_section_card);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (activity.getResources().getDisplayMetrics().heightPixels * .85f));
        return dialog;
    }

    /**
     * Adds the secure flag in create so every dialog built from it gets it without callers having
     * to remember.
     */
    private static final class SecureDialogBuilder extends AlertDialog.Builder {
        SecureDialogBuilder(Activity activity) {
            super(activity, R.style.StaffDialogTheme);
        }

        @Override
        public AlertDialog create() {
            var dialog = super.create();
            dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            return dialog;
        }
    }
}
