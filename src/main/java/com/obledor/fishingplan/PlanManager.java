/*
 * Extends the map callbacks with adding, removing and showing plans.
 */
package com.obledor.fishingplan;

public interface PlanManager extends MapCallbacks {

    void addPlan(String planJson);
    void removePlan(String planId);
    void showPlans();
}
