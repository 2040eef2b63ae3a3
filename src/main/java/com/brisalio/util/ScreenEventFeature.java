/*
 * Lets an event carry an optional action on the screen stack (push, replace, pop or reset) with a
 * screen name that may be null.
 */
package com.brisalio.util;

import javax.annotation.Nullable;

/**
 * An event that changes the screen stack kept by TristanLogger.ScreenStack.
 */
public interface ScreenEventFeature {
    @Nullable
    ScreenAction getScreenAction();

    interface ScreenAction {
        enum Type {
            PUSH, REPLACE, POP, RESET
        }

        @Nullable
        String getScreenName();

        Type getType();
    }
}
