/*
 * Lets an event carry a ScreenAction naming a screen and whether it was pushed or popped.
 */
package com.brisalio.util;

/**
 * An event that also moves the screen stack: a screen shown (pushed) or left (popped).
 */
public interface ScreenEventFeature {

    ScreenAction getScreenAction();

    final class ScreenAction {
        public final boolean push;
        public final String screen;

        public ScreenAction(boolean push, String screen) {
            this.push = push;
            this.screen = screen;
        }
    }
}
