/*
 * Base activity that keeps the screen on while any subclass is shown and sends every fragment swap
 * through commitFragment. commitFragment replaces the fragment in a container, optionally records
 * the swap on the back stack, and executes the transaction at once.
 */
package com.obledor.fishingplan;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class BaseActivity extends AppCompatActivity {

    /**
     * Replaces current fragment in Activity's fragment manager
     *
     * @param containerId Id of container object to be replaced with
     * @param fragment    New fragment
     */
    protected void replaceFragment(int containerId, Fragment fragment) {
        replaceFragmentWithBackStack(containerId, fragment, false);
    }

    protected void replaceFragmentWithBackStack(int containerId, Fragment fragment, boolean addToStack) {
        // The class's canonical name serves as both the fragment tag and the back-stack entry
        // name, so two fragments of the same class share one tag.
        commitFragment(containerId, fragment, addToStack, fragment.getClass().getCanonicalName());
    }

    protected void commitFragment(int containerId, Fragment fragment, boolean addToBackStack, String tag) {
        // A fragment that is already added is left as it is, so a second call with the same
        // instance does nothing.
        if (fragment.isAdded()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
        // Runs the commit synchronously, so the new fragment is in place when this method returns
        // instead of on a later pass of the main thread.
        fragmentManager.executePendingTransactions();
    }

    public int getDimensionPx(int res) {
        // getDimension returns pixels as a float and the cast truncates it, so 10.7 becomes 10.
        return (int) getResources().getDimension(res);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
