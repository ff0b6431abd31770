/*
 * Binds a RecyclerView to a Cursor through an inner adapter. The subclass's layout must hold
 * R.id.recyclerView, and rows appear once swapCursor hands over a cursor with "title" and
 * "description" columns. The activity owns each cursor it is given and closes it when another one
 * replaces it.
 */
package com.obritra.mp3;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen that lists the rows of its loader's cursor (title and description) in its
 * R.id.recyclerView.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
    /**
     * Holds no cursor until swapCursor is called, so the list starts empty.
     */
    private final CursorAdapter adapter = new CursorAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    /** Shows the cursor's rows in place of the old ones, which are closed. */
    public void swapCursor(Cursor cursor) {
        // Passing the same cursor again only refreshes the list. Passing null empties the list and
        // closes the old cursor.
        if (adapter.cursor != null && adapter.cursor != cursor) {
            adapter.cursor.close();
        }
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
    }

    private class CursorAdapter extends RecyclerView.Adapter<CursorAdapter.Row> {
        Cursor cursor;

        @Override
        public int getItemCount() {
            // A closed cursor counts as empty, so binding never reads from it.
            return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false));
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            cursor.moveToPosition(position);
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the
            // column.
            row.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            row.description.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        }

        class Row extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView description;

            Row(View view) {
                super(view);
                title = view.findViewById(R.id.titleText);
                description = view.findViewById(R.id.descriptionText);
            }
        }
    }
}
