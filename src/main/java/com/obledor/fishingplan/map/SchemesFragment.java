/*
 * Hosts the scheme list and connects it to a PlanManager. newInstance stores the plan, titles and
 * scheme map in fields. onViewCreated reads the saved selection, builds the adapter with this
 * fragment as its TextCallback, and sets up the toolbar. The adapter's callbacks become
 * plan.addPlan and plan.removePlan. Progress and scheme updates from outside reach the adapter
 * only once it exists. The refresh menu item asks for confirmation before calling plan.showPlans.
 */
package com.obledor.fishingplan.map;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obledor.fishingplan.BaseFragment;
import com.obledor.fishingplan.MainActivity;
import com.obledor.fishingplan.PlanManager;
import com.obledor.fishingplan.R;
import com.obledor.fishingplan.network.SchemeInfo;

import java.util.List;
import java.util.Map;

public class SchemesFragment extends BaseFragment implements TextCallback {
    public static final String TAG = SchemesFragment.class.getCanonicalName();
    private PlanManager plan;
    private List<String> titles;
    private Map<String, SchemeInfo> schemes;
    private String selectedScheme;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private SchemeListAdapter adapter;

    /**
     * The data goes into fields rather than the arguments bundle, so it lives only in this
     * fragment object.
     */
    public static SchemesFragment newInstance(PlanManager plan, List<String> titles,
                                              Map<String, SchemeInfo> schemes) {
        SchemesFragment fragment = new SchemesFragment();
        fragment.setPlan(plan);
        fragment.setData(titles, schemes);
        return (fragment);
    }

    private void setPlan(PlanManager plan) {
        this.plan = plan;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(activity).inflate(R.layout.fragment_schemes, container, false);
    }

    /**
     * Before onViewCreated there is no adapter, and such updates are dropped.
     */
    public void updateSchemeProgress(int progress, String scheme) {
        if (adapter != null)
            adapter.setSchemeProgress(progress, scheme);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_scheme_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new LinearLayoutManager(activity);
        toolbar = view.findViewById(R.id.schemes_toolbar);
        recyclerView = view.findViewById(R.id.rv_scheme_list);
        SharedPreferences preferences = activity.getSharedPreferences("PREFERENCES_KEY",
                Context.MODE_PRIVATE);
        // A fixed default title is used until the adapter's selectScheme has saved a choice under
        // this key.
        selectedScheme = preferences.getString("CURRENT_SCHEME_PREFERENCE", "Вяча вдх.");
        // The adapter gets the same list and map objects, so its constructor's added titles also
        // land in this fragment's titles.
        adapter = new SchemeListAdapter(activity, titles, schemes, selectedScheme, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        // Without this call onCreateOptionsMenu is not invoked and the refresh item never appears.
        setHasOptionsMenu(true);
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitleRes());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ((MainActivity) activity).setMarkerMode(true);
        // A fragment the system recreated has no plan; the activity is its plan manager.
        if (plan == null) setPlan((PlanManager) activity);
    }

    @Override
    public void onTextSet(String text) {
        if (plan != null) {
            plan.addPlan(text);
        }
    }

    public void setData(List<String> titles, Map<String, SchemeInfo> schemes) {
        this.titles = titles;
        this.schemes = schemes;
    }

    public void updateSchemes(Map<String, SchemeInfo> schemes) {
        if (adapter != null)
            adapter.updateSchemes(schemes);
    }

    @Override
    public void onTextCleared(String text) {
        if (plan != null) {
            plan.removePlan(text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                plan.handleBackPress();
                break;
            case R.id.action_refresh:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.update_all_loaded_schemes_plans);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        plan.showPlans();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
                break;
        }
        // Returns false even for handled items, so the normal menu handling continues after this
        // method.
        return false;
    }

    /**
     * Supplies the action bar title in onViewCreated. A subclass can override it to change the
     * title.
     */
    protected int getTitleRes() {
        return R.string.navigation_item_schemes;
    }
}
