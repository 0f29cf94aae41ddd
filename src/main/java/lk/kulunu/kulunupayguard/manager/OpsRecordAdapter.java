/*
 * Shows operation records in a RecyclerView as tappable cards and hands the tapped row to a
 * callback. Callers submit lists of Row; DiffUtil matches rows by their kind:id key and rebinds a
 * card only when one of its four display strings changes. onCreateViewHolder builds the card views
 * in code and Holder keeps references to them. onBindViewHolder fills and hides fields per row and
 * routes card clicks to the open consumer.
 */
package lk.kulunu.kulunupayguard.manager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.Consumer;

final class OpsRecordAdapter extends ListAdapter<OpsRecordAdapter.Row, OpsRecordAdapter.Holder> {

    /**
     * Receives the bound Row when its card is tapped; set once in the constructor and shared by
     * every card.
     */
    private final Consumer<Row> open;

    OpsRecordAdapter(Consumer<Row> open) {
        super(new DiffUtil.ItemCallback<>() {
            public boolean areItemsTheSame(@NonNull Row oldItem, @NonNull Row newItem) {
                // Identity is the combined key, so equal ids under different kinds stay separate
                // items, e.g. "a:7" and "b:7".
                return oldItem.key.equals(newItem.key);
            }

            public boolean areContentsTheSame(@NonNull Row oldItem, @NonNull Row newItem) {
                // Kind and id are already covered by the key, so only the displayed strings are
                // compared; all four must be non-null because equals is called on the old row's
                // values.
                return oldItem.title.equals(newItem.title) && oldItem.model.equals(newItem.model)
                        && oldItem.status.equals(newItem.status) && oldItem.body.equals(newItem.body);
            }
        });
        this.open = open;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // The outer layout is the RecyclerView item; clicks and the content description go on the
        // inner card.
        var root = new LinearLayout(parent.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // RecyclerView.LayoutParams fill the list's width and wrap each card's height.
        root.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        var card = RecordUi.card(root);
        card.setClickable(true);
        card.setFocusable(true);
        // Empty text here is replaced on every bind.
        var title = StaffUi.title(card, "", 16);
        var model = StaffUi.muted(card, "");
        // Status is a plain TextView added to the card here; its badge styling is applied at bind
        // time.
        var status = new TextView(parent.getContext());
        card.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        var body = StaffUi.muted(card, "");
        return new Holder(root, card, title, model, status, body);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        var row = getItem(position);
        holder.title.setText(row.title);
        holder.model.setText(row.model);
        // Visibility is set on every bind, not only when blank, because recycled holders keep the
        // state of the row they last showed.
        holder.model.setVisibility(row.model.isBlank() ? View.GONE : View.VISIBLE);
        holder.status.setVisibility(row.status.isBlank() ? View.GONE : View.VISIBLE);
        // The highlight flag is a case-sensitive substring test: "Restriction active" and "Under
        // review" give true, "Review pending" gives false.
        StaffUi.badge(holder.status, row.status, row.status.contains("Restriction") || row.status.contains("review"));
        holder.body.setText(row.body);
        holder.body.setVisibility(row.body.isBlank() ? View.GONE : View.VISIBLE);
        // The listener is replaced on each bind so a recycled card opens its current row, not an
        // earlier one.
        holder.card.setOnClickListener(v -> open.accept(row));
        // Joins all four strings with ". " whether or not their views are visible, and ends with
        // the tap hint.
        holder.card.setContentDescription(row.title + ". " + row.model + ". " + row.status + ". " + row.body + ". Open record");
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final LinearLayout card;
        final TextView title;
        final TextView model;
        final TextView status;
        final TextView body;

        Holder(LinearLayout item, LinearLayout card, TextView title, TextView model, TextView status, TextView body) {
            super(item);
            this.card = card;
            this.title = title;
            this.model = model;
            this.status = status;
            this.body = body;
        }
    }

    static final class Row {
        final String kind;
        final String id;
        final String key;
        final String title;
        final String model;
        final String status;
        final String body;

        Row(String kind, String id, String title, String model, String status, String body) {
            this.kind = kind;
            this.id = id;
            // String plus char concatenation, so kind "x" and id "5" give key "x:5".
            this.key = kind + ':' + id;
            this.title = title;
            this.model = model;
            this.status = status;
            this.body = body;
        }

        /**
         * Omitted model and status become "", which onBindViewHolder hides.
         */
        Row(String kind, String id, String title, String body) {
            this(kind, id, title, "", "", body);
        }

        Row(String kind, String id, String title, String model, String body) {
            this(kind, id, title, model, "", body);
        }
    }
}
