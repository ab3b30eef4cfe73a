/*
 * Edit screen for one mark. It shows the mark's coordinates, name, description and color, and on
 * save hands a rebuilt mark to MainActivity. newInstance sets the mark and the new flag before the
 * view exists, because onViewCreated reads both. Coordinates appear as text; a long press swaps in
 * an edit field, and when that field loses focus its input is parsed and checked, and the text
 * view comes back only if the input is valid. Save parses the field again, this time writing the
 * coordinates into the mark, then builds a fresh Mark with the same id from the edited fields.
 */
package com.obledor.fishingplan.map;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.obledor.fishingplan.BaseFragment;
import com.obledor.fishingplan.MainActivity;
import com.obledor.fishingplan.R;
import com.obledor.fishingplan.views.ColorChooserLayout;

public class MarkDetailsFragment extends BaseFragment {
    private Mark mark;
    /**
     * Chooses the default color, the title, and whether Delete is shown.
     */
    private boolean isNew = false;
    private Toolbar toolbar;
    private TextView latLngText;
    private EditText latLngEdit;
    private ColorChooserLayout colorChooser;
    private EditText nameEdit;
    private EditText descriptionEdit;

    /**
     * The mark passed in is changed in place when coordinates are saved.
     */
    public static MarkDetailsFragment newInstance(Mark mark, boolean isNew) {
        MarkDetailsFragment fragment = new MarkDetailsFragment();
        fragment.setMark(mark);
        fragment.setNew(isNew);
        return fragment;
    }

    View.OnLongClickListener latLngLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            setLatLngEditing(true);
            return true;
        }
    };

    View.OnFocusChangeListener latLngFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Gaining focus needs no work; the check happens only when the field loses focus.
            if (hasFocus) {
                return;
            }
            if (parseAndApplyLatLng(latLngEdit.getText().toString(), false)) {
                setLatLngEditing(false);
            } else {
                Toast.makeText(getContext(), R.string.invalid_latlng, Toast.LENGTH_LONG).show();
                // Invalid input puts focus back into the edit field, which stays visible.
                latLngEdit.requestFocus();
            }
        }
    };

    /**
     * Expects "latitude, longitude" split on exactly comma-space: "55.75, 37.61" passes, but
     * "55.75,37.61" yields one element, arr[1] throws and the method returns false. Extra parts
     * are ignored, so "1, 2, 3" reads as 1 and 2. Bounds are inclusive: 90 and -180 pass, 90.5
     * fails. On success both views show the re-rendered numbers, so "10, 20" becomes "10.0, 20.0";
     * the mark changes only when withSave is true.
     */
    private boolean parseAndApplyLatLng(String latLngString, boolean withSave) {
        final String SEP = ", ";
        try {
            String[] arr = latLngString.split(SEP);
            double latitude = Double.parseDouble(arr[0]);
            double longitude = Double.parseDouble(arr[1]);
            if (latitude < -90 || latitude > 90
                    || longitude < -180 || longitude > 180) {
                return false;
            }
            String newLat = Double.toString(latitude).replace(",", ".");
            String newLng = Double.toString(longitude).replace(",", ".");
            latLngEdit.setText(newLat + SEP + newLng);
            latLngText.setText(newLat + SEP + newLng);
            if (withSave) {
                mark.setLatLng(new LatLng(latitude, longitude));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void setMark(Mark mark) {
        this.mark = mark;
    }

    /**
     * Copies the text toward the view being shown, then leaves exactly one of the two visible.
     */
    private void setLatLngEditing(boolean editing) {
        if (editing) {
            latLngEdit.setText(latLngText.getText());
        } else {
            latLngText.setText(latLngEdit.getText());
        }
        latLngEdit.setVisibility(editing ? View.VISIBLE :View.GONE);
        latLngText.setVisibility(editing ? View.GONE :View.VISIBLE);
    }

    private void setNew(boolean aNew) {
        isNew = aNew;
    }

    /**
     * Does nothing when no view in the activity has focus.
     */
    private void hideKeyboard() {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A new mark starts with the first color in the chooser palette.
     */
    private void setDefaultColor() {
        int[] colors = getContext().getResources().getIntArray(R.array.colorChooserColors);
        mark.setColor(colors[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(activity).inflate(R.layout.fragment_mark_details, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_mark_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs before the chooser is filled below, so setSelectedColor already gets the
        // default color.
        if (isNew) {
            setDefaultColor();
        }
        toolbar = view.findViewById(R.id.mark_details_toolbar);
        latLngText = view.findViewById(R.id.lat_lng);
        latLngEdit = view.findViewById(R.id.lat_lng_edit);
        colorChooser = view.findViewById(R.id.color_chooser);
        nameEdit = view.findViewById(R.id.mark_name);
        descriptionEdit = view.findViewById(R.id.mark_description);

        latLngText.setOnLongClickListener(latLngLongClickListener);

        // String.format uses the default locale, which may print a decimal comma such as
        // "55,751244". Replacing it gives "55.751244", which Double.parseDouble accepts, and the
        // ", " joiner matches the parser's separator.
        String lat = String.format("%.6f", mark.getLatLng().latitude).replace(",", ".");
        String lng = String.format("%.6f", mark.getLatLng().longitude).replace(",", ".");
        latLngText.setText(lat + ", " + lng);
        latLngEdit.setText(lat + ", " + lng);
        latLngEdit.setSelectAllOnFocus(true);
        latLngEdit.setOnFocusChangeListener(latLngFocusListener);
        nameEdit.setText(mark.getName());
        descriptionEdit.setText(mark.getDescription());

        colorChooser.populateColors(null);
        colorChooser.setSelectedColor(mark.getColor());

        setHasOptionsMenu(true);
        // The host must be MainActivity, because of the casts in this class; this screen switches
        // its marker mode off.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        ((MainActivity) activity).setMarkerMode(false);
        if (actionBar != null) {
            actionBar.setTitle(getTitleResId());
            Drawable icon = activity.getResources().getDrawable(R.drawable.ic_arrow_back);
            icon.setColorFilter(getResources().getColor(R.color.colorIconsTint), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(icon);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

    }

    protected int getTitleResId() {
        return isNew ? R.string.title_mark_details_new : R.string.title_mark_details;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Delete is hidden for a mark that has not been saved yet.
        menu.findItem(R.id.action_delete).setVisible(!isNew);
        menu.findItem(R.id.action_save).setVisible(true);

        tintMenuIcon(menu.findItem(R.id.action_delete), R.color.colorIconsTint);
        tintMenuIcon(menu.findItem(R.id.action_save), R.color.colorIconsTint);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, Delete and Save all end in handleBackPress below; other items return false without
        // it.
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                break;
            case R.id.action_delete:
                hideKeyboard();
                ((MainActivity)activity).deletePlacemark((MarkData)mark);
                break;
            case R.id.action_save:
                // Parsing with save writes the coordinates into the current mark first, so
                // mark.getLatLng() below returns the edited position; invalid text returns false
                // and the screen stays open.
                if (!parseAndApplyLatLng(latLngEdit.getText().toString(), true)) {
                    Toast.makeText(getContext(), R.string.invalid_latlng, Toast.LENGTH_LONG).show();
                    return false;
                }
                hideKeyboard();
                // The saved mark is a new object that keeps the original id and takes its color
                // from the chooser.
                Mark newMark = new Mark(mark.getId()
                        , nameEdit.getText().toString()
                        , descriptionEdit.getText().toString()
                        , mark.getLatLng()
                );
                newMark.setColor(colorChooser.getSelectedColor());
                ((MainActivity)activity).addMark(newMark);
                break;
            default:
                return false;
        }

        ((MainActivity) activity).handleBackPress();
        return true;
    }

}
