/*
 * Backs the drawer list, turning each NavigationItem into a row that shows its icon and title.
 * Rows are recycled through a ViewHolder kept in the view's tag. A click on a row reports its
 * position to the NavigationListener directly, not through the ListView's own item-click callback.
 */
package com.obledor.fishingplan.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obledor.fishingplan.R;

import java.util.List;

/**
 * Simple {@link BaseAdapter} for {@link ListView} in {@link NavigationDrawerFragment}
 */
public class NavigationAdapter extends BaseAdapter {

    private List<NavigationItem> items;
    private Context context;
    private NavigationListener listener;

    NavigationAdapter(List<NavigationItem> items, Context context, NavigationListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public NavigationItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to an item only while the list order
        // does not change.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NavigationItem item = getItem(position);
        ViewHolder holder;

        // A row is inflated only when no recycled view is passed in. Its holder is cached in the
        // tag, so later reuses skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.navigation_drawer_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.icon.setImageResource(item.getIconRes());
        holder.title.setText(item.getTitle());
        // The click listener is set again on every bind, so a recycled row reports its current
        // position and not the one it had when it was first created.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNavigationItemSelected(position);
            }
        });
        return convertView;
    }

    /**
     * Holder for the view of navigation item
     */
    private class ViewHolder {
        public ImageView icon;
        public TextView title;

        public ViewHolder(View view) {
            this.icon = (ImageView) view.findViewById(R.id.nav_icon);
            this.title = (TextView) view.findViewById(R.id.nav_title);
        }
    }
}
