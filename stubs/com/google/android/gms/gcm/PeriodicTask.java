// Stand-in for GMS GCM's PeriodicTask (no registry serves play-services-gcm): a task run again
// every period. The stand-in runs it whatever the phone's state, so the flex, network, charging
// and reboot settings change nothing.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    final long periodSeconds;

    private PeriodicTask(Builder builder) {
        super(builder.tag, builder.service, builder.updateCurrent);
        periodSeconds = builder.periodSeconds;
    }

    public static class Builder {
        private String tag;
        private Class<? extends GcmTaskService> service;
        private boolean updateCurrent;
        private long periodSeconds;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long seconds) {
            periodSeconds = seconds;
            return this;
        }

        public Builder setFlex(long seconds) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setRequiredNetwork(int state) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        /** With false, scheduling keeps a task already scheduled under the same tag. */
        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
