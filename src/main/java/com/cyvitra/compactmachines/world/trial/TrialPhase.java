/*
 * Lists four trial phases: locked, building, running and finished.
 */
package com.cyvitra.compactmachines.world.trial;

public enum TrialPhase {
    FROZEN_LOCKED,
    FROZEN_BUILDING,
    TRIAL_RUNNING,
    TRIAL_FINISHED
}
