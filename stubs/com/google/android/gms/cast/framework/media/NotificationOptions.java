// Stand-in for the Cast framework's NotificationOptions (com.google.android.gms.cast.framework.media):
// the activity the cast notification opens, and its button actions.
package com.google.android.gms.cast.framework.media;

import java.util.List;

public final class NotificationOptions {
    private final String targetActivityClassName;
    private final List<String> actions;
    private final int[] compatActionIndices;

    private NotificationOptions(String targetActivityClassName, List<String> actions, int[] compatActionIndices) {
        this.targetActivityClassName = targetActivityClassName;
        this.actions = actions;
        this.compatActionIndices = compatActionIndices;
    }

    public static final class Builder {
        private String targetActivityClassName;
        private List<String> actions;
        private int[] compatActionIndices;

        /**
         * Nothing is checked here, whereas the real builder throws IllegalArgumentException for a
         * null or too-long action list or for invalid compat indices.
         */
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            this.actions = actions;
            this.compatActionIndices = compatActionIndices;
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            this.targetActivityClassName = className;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(targetActivityClassName, actions, compatActionIndices);
        }
    }
}
