/*
 * In onStop, shared audio is touched only when no screen, or this screen, holds the
 * AudioController's context. Subclasses choose between continuing, unloading and pausing by
 * overriding the two should-methods, and can extend resetActivityTransitionFlags for flags of
 * their own.
 */
package com.brisalio.acoustiguidemobile.activity;

import com.brisalio.autour.AutourActivityBase;
import com.brisalio.component.AudioController;

/**
 * A screen that plays audio. When it stops, its audio goes on if the screen says so
 * (shouldContinuePlayingOnStop), is unloaded if it says so (shouldUnloadAudioOnStop), and is
 * paused otherwise; audio that another screen has loaded since (the AudioController's context) is
 * left alone. Then the transition flags are reset.
 */
public class AudioActivityBase extends AutourActivityBase {

    /** Set once the screen is finishing, as when the user goes back. */
    protected boolean goingBack = false;

    @Override
    public void finish() {
        goingBack = true;
        super.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Object owner = AudioController.get().getContext();
        // A null owner counts as this screen's, so audio that no screen claims is also paused or
        // unloaded.
        if (!shouldContinuePlayingOnStop() && (owner == null || owner == this)) {
            if (shouldUnloadAudioOnStop()) {
                AudioController.get().unloadPlayer();
            } else {
                AudioController.get().pause();
            }
        }
        // This runs on every stop, whatever the audio branch did, so goingBack never carries over
        // to the next transition.
        resetActivityTransitionFlags();
    }

    protected boolean shouldUnloadAudioOnStop() {
        return false;
    }

    protected boolean shouldContinuePlayingOnStop() {
        return false;
    }

    protected void resetActivityTransitionFlags() {
        goingBack = false;
    }
}
