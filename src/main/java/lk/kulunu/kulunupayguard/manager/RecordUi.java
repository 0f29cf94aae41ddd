/*
 * Static builders that create a styled view, append it to the given LinearLayout and return it, so
 * the order of calls decides the order on screen. Sizes are given in dp and converted to pixels
 * using the display density. The input and spinner helpers add a label TextView first and link it
 * to the field with setLabelFor for accessibility.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

final class RecordUi {
    /**
     * Rounds to whole pixels, e.g. 12 dp at density 2.75 gives 33.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Text of 18 sp or more becomes bold and is marked as an accessibility heading. Tabular
     * numerals keep digit columns aligned in counts and dates.
     */
    static TextView text(LinearLayout root, String value, int sizeSp) {
        TextView view = new TextView(root.getContext());
        view.setText(value);
        view.setTextSize(sizeSp);
        if (sizeSp >= 18) {
            view.setTypeface(null, android.graphics.Typeface.BOLD);
            view.setAccessibilityHeading(true);
        }
        view.setTextColor(root.getContext().getColor(R.color.ops_text));
        view.setPadding(0, dp(root.getContext(), 6), 0, dp(root.getContext(), 6));
        view.setFontFeatureSettings("tnum");
        view.setLineSpacing(dp(root.getContext(), 3), 1f);
        root.addView(view);
        return view;
    }

    /**
     * An id of 0 leaves the view id unset. A 48 dp minimum height gives a usable touch target, and
     * the full-width layout params can be replaced by the caller, as the pager does.
     */
    static Button button(LinearLayout root, String label, int id,
                         View.OnClickListener listener) {
        Button button = new Button(root.getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(dp(root.getContext(), 48));
        if (id != 0) button.setId(id);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(root.getContext(), 8);
        root.addView(button, layout);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Card container with 16 dp padding and a 12 dp top margin; callers add their fields into the
     * returned layout.
     */
    static LinearLayout card(LinearLayout root) {
        LinearLayout card = new LinearLayout(root.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.devicavo_record_card);
        int padding = dp(root.getContext(), 16);
        card.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(root.getContext(), 12);
        root.addView(card, layout);
        return card;
    }

    /**
     * An id of 0 gets a generated id, so setLabelFor always has a target. The default input type
     * allows sentence capitalisation, and callers override it for usernames and passwords.
     */
    static EditText input(LinearLayout root, String label, String value, int id) {
        TextView labelView = text(root, label, 14);
        labelView.setTypeface(null, android.graphics.Typeface.BOLD);
        labelView.setTextColor(root.getContext().getColor(R.color.ops_muted));
        EditText input = new EditText(root.getContext());
        input.setText(value);
        input.setMinHeight(dp(root.getContext(), 52));
        input.setId(id != 0 ? id : View.generateViewId());
        labelView.setLabelFor(input.getId());
        // Keep field values out of system autofill and saved view state.
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setSaveEnabled(false);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = dp(root.getContext(), 10);
        root.addView(input, layout);
        return input;
    }

    /**
     * The id is used exactly as given, so callers must pass a real id; the filter sheet generates
     * one for each copy.
     */
    static Spinner spinner(LinearLayout root, String label, String[] values, int id) {
        TextView labelView = text(root, label, 14);
        Spinner spinner = new Spinner(root.getContext());
        spinner.setId(id);
        labelView.setLabelFor(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(root.getContext(),
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setMinimumHeight(dp(root.getContext(), 52));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = dp(root.getContext(), 10);
        root.addView(spinner, layout);
        return spinner;
    }

    /**
     * The placeholder doubles as the content description, so screen readers still announce the
     * field after text is entered.
     */
    static EditText search(LinearLayout root, String placeholder, String value, int id) {
        EditText input = new EditText(root.getContext());
        input.setId(id);
        input.setText(value);
        input.setHint(placeholder);
        input.setContentDescription(placeholder);
        // The activity restores the search text itself.
        input.setSaveEnabled(false);
        // Single line so Enter triggers the IME search action.
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setMinHeight(dp(root.getContext(), 52));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(root.getContext(), 16);
        layout.bottomMargin = dp(root.getContext(), 12);
        root.addView(input, layout);
        return input;
    }
}
