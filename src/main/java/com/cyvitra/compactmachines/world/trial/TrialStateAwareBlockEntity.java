/*
 * Declares one no-argument callback, onTrialStateChanged, for implementing types.
 */
package com.cyvitra.compactmachines.world.trial;

public interface TrialStateAwareBlockEntity {
    void onTrialStateChanged();
}
