/*
 * Receives a chosen plan as a data string, and plan changes.
 */
package com.obledor.fishingplan;

public interface PlanCallbacks {

    void onPlanSelected(String planData);
    void onPlanChanged();
}
