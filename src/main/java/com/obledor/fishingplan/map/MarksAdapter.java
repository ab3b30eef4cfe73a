/*
 * RecyclerView adapter that lists marks by name and description, with one shared icon, and passes
 * clicks to an optional MarkListener. A click on a row calls onMarkRemoved and a click on its icon
 * calls onMarkAdded, each with the mark at the bound position.
 */
package com.obledor.fishingplan.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obledor.fishingplan.MarkListener;
import com.obledor.fishingplan.R;

import java.util.List;

public class MarksAdapter extends RecyclerView.Adapter<MarksAdapter.MarkViewHolder> {
    private Context context;
    private List<Mark> marks;
    /**
     * The same drawable is shown on every row.
     */
    private int iconResId;
    private MarkListener listener;

    public MarksAdapter(Context aContext, List<Mark> aMarks, int aIconResId) {
        context = aContext;
        marks = aMarks;
        iconResId = aIconResId;
    }

    @Override
    public int getItemCount() {
        return marks.size();
    }

    /**
     * May stay null; clicks then do nothing.
     */
    public void setListener(MarkListener aListener) {
        listener = aListener;
    }

    @Override
    public void onBindViewHolder(MarksAdapter.MarkViewHolder holder, final int position) {
        holder.bind(marks.get(position));
        // The handlers look up the mark by the position captured at bind time, so after any change
        // to the list the rows must be rebound, for example with notifyDataSetChanged.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMarkRemoved(marks.get(position));
                }
            }
        });

        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMarkAdded(marks.get(position));
                }
            }
        });
    }

    /**
     * Only swaps the list reference; callers must notify the adapter so it redraws.
     */
    public void setMarks(List<Mark> aMarks) {
        this.marks = aMarks;
    }

    @Override
    public MarksAdapter.MarkViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.marks_list_item, viewGroup, false);
        return new MarkViewHolder(itemView);
    }

    class MarkViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView descriptionView;
        private ImageView iconView;

        public MarkViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.mark_title);
            descriptionView = itemView.findViewById(R.id.mark_description);
            iconView = itemView.findViewById(R.id.mark_icon);
        }

        /**
         * Accepts any MarkData, since only the name and description are shown besides the shared
         * icon.
         */
        public void bind(MarkData file) {
            titleView.setText(file.getName());
            descriptionView.setText(file.getDescription());
            iconView.setImageResource(iconResId);
        }
    }
}
