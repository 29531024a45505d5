package com.pelnenix.bearing.client.eventguide.mynotes.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the My Notes list: what each note is written on and the note's text.
 */
public class MyNotesRecyclerAdapter extends RecyclerView.Adapter<MyNotesRecyclerAdapter.NoteViewHolder> {

    private List<MyNote> data = new ArrayList<MyNote>();

    /**
     * Shows the given notes in place of the ones shown; null shows none.
     */
    public void swapData(List<MyNote> data) {
        // Null becomes an empty list, so getItemCount and onBindViewHolder never meet null. The
        // given list is kept as it is, not copied.
        this.data = data != null ? data : new ArrayList<MyNote>();
        // The whole list is replaced, so every row is redrawn.
        notifyDataSetChanged();
    }

    /**
     * @return the notes shown, in their order
     */
    public List<MyNote> getData() {
        // This is the live list the adapter shows, not a copy.
        return data;
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new NoteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_note, parent, false));
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        MyNote note = data.get(position);
        holder.title.setText(note.getEntityTitle());
        holder.message.setText(note.getMessage());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class NoteViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView message;

        NoteViewHolder(View view) {
            super(view);
            // The two text views are looked up once per holder, not on every bind.
            title = (TextView) view.findViewById(R.id.my_note_title);
            message = (TextView) view.findViewById(R.id.my_note_message);
        }
    }
}
