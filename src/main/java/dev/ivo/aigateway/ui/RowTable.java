package dev.ivo.aigateway.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.ivo.aigateway.R;

/**
 * A table of label and value rows: a card's card_rows, or the given container when it has none.
 * Rows are reused in order on every pass; done() drops the rows this pass left over and hides an
 * empty table.
 */
public final class RowTable {
    public final ViewGroup rows;
    public int used;

    public RowTable(View view) {
        View inner = view.findViewById(R.id.card_rows);
        this.rows = (ViewGroup) (inner != null ? inner : view);
    }

    /** One "label  value" row; a null or empty value adds nothing. */
    public void add(String value, String label) {
        if (value == null || value.isEmpty()) return;
        View row = next();
        TextView l = row.findViewById(R.id.row_label);
        l.setText(label);
        l.setVisibility(View.VISIBLE);
        ((TextView) row.findViewById(R.id.row_value)).setText(value);
        row.setContentDescription(label + ": " + value);
    }

    /** One row of text across the whole width. */
    public void line(String text) {
        View row = next();
        row.findViewById(R.id.row_label).setVisibility(View.GONE);
        ((TextView) row.findViewById(R.id.row_value)).setText(text);
        row.setContentDescription(text);
    }

    public void done() {
        if (rows.getChildCount() > used) rows.removeViews(used, rows.getChildCount() - used);
        rows.setVisibility(used > 0 ? View.VISIBLE : View.GONE);
    }

    private View next() {
        View row = used < rows.getChildCount() ? rows.getChildAt(used) : null;
        if (row == null || row.findViewById(R.id.row_value) == null) {
            row = LayoutInflater.from(rows.getContext()).inflate(R.layout.item_row, rows, false);
            rows.addView(row, used);
        }
        used++;
        return row;
    }
}
