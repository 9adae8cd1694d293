package com.brisalio.acoustiguidemobile.activity;

import com.brisalio.autour.AutourActivityBase;
import com.brisalio.component.AudioController;

/**
 * A screen that plays audio. When it stops, its audio goes on if the screen says so
 * (shouldContinuePlayingOnStop), is unloaded if it says so (shouldUnloadAudioOnStop), and is
 * paused otherwise; then the transition flags are reset.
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
        if (!shouldContinuePlayingOnStop()) {
            if (shouldUnloadAudioOnStop()) {
                AudioController.get().unloadPlayer();
            } else {
                AudioController.get().pause();
            }
        }
        resetActivityTranistionFlags();
    }

    protected boolean shouldUnloadAudioOnStop() {
        return false;
    }

    protected boolean shouldContinuePlayingOnStop() {
        return false;
    }

    protected void resetActivityTranistionFlags() {
        goingBack = false;
    }
}
