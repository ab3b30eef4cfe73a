/*
 * Shows a list of scheme titles as rows, and sets each row's controls from the SchemeInfo with the
 * same title, its progress, its downloading and installed flags, and whether its storage folder
 * exists. The constructor appends the titles of any mapped scheme not already listed. Rows find
 * their scheme by title, while setSchemeProgress finds it by map key. A tap on the buy icon passes
 * the scheme id to listener.onTextSet. A tap on a row passes the row title to
 * listener.onTextCleared, and when the scheme is downloaded it also saves the title as the current
 * selection.
 */
package com.obledor.fishingplan.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.obledor.fishingplan.R;
import com.obledor.fishingplan.network.SchemeInfo;
import com.obledor.fishingplan.util.AppFileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SchemeListAdapter extends RecyclerView.Adapter<SchemeListAdapter.SchemeViewHolder> {
    private Context context;
    private List<String> titles;
    private String selectedScheme = "";
    private Map<String, SchemeInfo> schemes;
    private TextCallback listener = null;

    public SchemeListAdapter(Context context, List<String> titles, Map<String, SchemeInfo> schemes,
                             String selectedScheme, TextCallback listener) {
        this.context = context;
        this.titles = titles;
        this.schemes = schemes;
        // The list passed in is the same object the caller holds, so titles appended here also
        // show up in the caller's list. Titles the caller already had are kept as they are,
        // including duplicates.
        for (String scheme : this.schemes.keySet()) {
            String title = this.schemes.get(scheme).getTitle();
            if (this.titles.indexOf(title) == -1) {
                this.titles.add(title);
            }
        }
        this.selectedScheme = selectedScheme;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position as the view type gives every position its own type. RecyclerView
        // only reuses a holder for the same type, so a holder is never rebound to a different row.
        return position;
    }

    @Override
    public SchemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SchemeViewHolder(LayoutInflater.from(context).inflate(
                R.layout.scheme_list_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return this.titles != null ? titles.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the position, so a row's id changes if the titles list is reordered.
        return position;
    }

    class SchemeViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout itemLayout;
        private RadioButton radioButton;
        private ImageView buyButton;
        private TextView nameText;
        private ProgressBar progressBar;
        private ImageView errorIcon;

        public SchemeViewHolder(View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.scheme_radio);
            // Taps on the radio button do not toggle it. Its checked state comes only from
            // selectedScheme in onBindViewHolder, and taps reach the row layout's listener
            // instead.
            radioButton.setClickable(false);
            buyButton = itemView.findViewById(R.id.scheme_buy);
            nameText = itemView.findViewById(R.id.scheme_name);
            errorIcon = itemView.findViewById(R.id.iv_error_scheme_item);
            itemLayout = itemView.findViewById(R.id.cl_scheme_list_item);
            progressBar = itemView.findViewById(R.id.pb_download_scheme_item);
            progressBar.setProgress(0);
        }
    }

    public void updateSchemes(Map<String, SchemeInfo> schemes) {
        this.schemes = schemes;
        notifyDataSetChanged();
    }

    /**
     * Linear scan over the map values that returns the first scheme with an equal title. It
     * returns null for titles that came only from the caller's list, and those rows are treated as
     * available.
     */
    private SchemeInfo findSchemeByTitle(String title) {
        for (SchemeInfo scheme : this.schemes.values()) {
            if (scheme.getTitle().equals(title))
                return scheme;
        }
        return null;
    }

    /**
     * The argument is used as a key of the schemes map and must be one. The row to redraw is then
     * found through that scheme's title, so only that row rebinds.
     */
    public void setSchemeProgress(int progress, String schemeTitle) {
        this.schemes.get(schemeTitle).setProgress(progress);
        notifyItemChanged(titles.indexOf(this.schemes.get(schemeTitle).getTitle()));

    }

    @Override
    public void onBindViewHolder(final SchemeViewHolder holder, final int position) {
        final SchemeInfo scheme = findSchemeByTitle(titles.get(position));

        // Titles without a known scheme count as available
        boolean isDownloaded = true;
        if (scheme != null) {
            File schemeFolder = new File(AppFileUtils.resolveStoragePath(context, scheme.getName()));
            isDownloaded &= schemeFolder.exists();
        }
        // These visibilities are provisional. The if-chain below sets the final state for every
        // case. For example, progress 50 with neither flag set first shows the bar and the buy
        // icon, then the last branch hides both when the folder exists.
        if (scheme != null) {
            int progress = scheme.getProgress();
            holder.progressBar.setVisibility(progress == 0 || progress == 100 ? View.GONE : View.VISIBLE);
            holder.progressBar.setProgress(progress);

            if (progress > 0 && progress < 100) {
                holder.radioButton.setVisibility(View.GONE);
                holder.buyButton.setVisibility(View.VISIBLE);
            }
        }
        holder.radioButton.setChecked(titles.get(position).equals(this.selectedScheme));
        holder.radioButton.setTag(position);
        holder.nameText.setText(titles.get(position));
        // Order of precedence: unknown scheme, then error (progress -1), then downloading, then
        // installed. Otherwise the buy icon appears only when the scheme's folder is missing.
        if (scheme == null) {
            holder.radioButton.setVisibility(View.VISIBLE);
            holder.buyButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        } else if (scheme.getProgress() == -1) {
            holder.radioButton.setVisibility(View.GONE);
            holder.buyButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.errorIcon.setVisibility(View.VISIBLE);
        } else if (scheme.isDownloading()) {
            holder.radioButton.setVisibility(View.GONE);
            holder.buyButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.errorIcon.setVisibility(View.GONE);
        } else if (scheme.isInstalled()) {
            holder.radioButton.setVisibility(View.VISIBLE);
            holder.buyButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.errorIcon.setVisibility(View.GONE);
        } else {
            holder.radioButton.setVisibility(View.GONE);
            if (!isDownloaded) {
                holder.buyButton.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.errorIcon.setVisibility(View.GONE);
            } else {
                holder.buyButton.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.errorIcon.setVisibility(View.GONE);
            }
        }

        // isDownloaded is reassigned by &=, so the anonymous listener needs this final copy to
        // capture it.
        final boolean finalIsDownloaded = isDownloaded;
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows without a scheme send an empty string instead of an id.
                listener.onTextSet(scheme != null ? scheme.getSchemeId() : "");
            }
        });
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listeners are replaced on every bind, so each one always captures the
                // current scheme and download state.
                selectScheme(holder, finalIsDownloaded);
            }
        });

    }

    /**
     * The title is read back from the row text set in onBindViewHolder. A row whose scheme is not
     * downloaded only calls onTextCleared with that title and leaves the selection and stored
     * preference unchanged.
     */
    private void selectScheme(SchemeViewHolder holder, boolean isDownloaded) {
        String selectedSchemeTitle = holder.nameText.getText().toString();
        if (!isDownloaded) {
            listener.onTextCleared(selectedSchemeTitle);
            return;
        }
        selectedScheme = selectedSchemeTitle;
        SharedPreferences preferences = context.getSharedPreferences("PREFERENCES_KEY",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // SchemesFragment reads this same key when it builds the adapter, so the choice survives a
        // restart.
        editor.putString("CURRENT_SCHEME_PREFERENCE", selectedScheme);
        editor.apply();
        // A full refresh is needed because the old row must be unchecked as well as the new one
        // checked.
        notifyDataSetChanged();
        listener.onTextCleared(selectedScheme);
    }
}
