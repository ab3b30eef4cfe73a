/*
 * Base fragment that stores its host as a BaseActivity when attached. It also offers a helper that
 * tints a menu item's icon with a color resource.
 */
package com.obledor.fishingplan;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

/**
 * Must be attached to a BaseActivity. onAttach(Context) throws otherwise.
 */
public class BaseFragment extends Fragment {

    /**
     * Set in onAttach, so it is null before the fragment is attached.
     */
    protected BaseActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (BaseActivity) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must extend " + BaseActivity.class.getSimpleName());
        }
    }

    protected void tintMenuIcon(MenuItem item, int color) {
        // On Lollipop and later the icon is wrapped and mutated first, so the filter changes only
        // this copy and not the drawable state shared by other users of the same resource. Older
        // versions filter the icon directly with the deprecated getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(item.getIcon());
            wrapDrawable.mutate();
            wrapDrawable.setColorFilter(ContextCompat.getColor(this.getContext(), color), PorterDuff.Mode.SRC_IN);
            item.setIcon(wrapDrawable);
        }  else {
            item.getIcon().setColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_IN);
        }
    }
}
