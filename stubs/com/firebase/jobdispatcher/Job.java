// Stand-in for Firebase JobDispatcher's Job (com.firebase.jobdispatcher), which no registry
// serves: a scheduled piece of work, its JobService, tag, trigger and settings.
package com.firebase.jobdispatcher;

/**
 * Builds a job whose builder checks only that a service and a non-empty tag are set; as its
 * parameters, the job tells a JobService only its tag, where the library's parameters also give
 * its trigger, constraints, lifetime and more.
 */
public final class Job implements JobParameters {
    final Class<? extends JobService> service;
    final String tag;
    final boolean replaceCurrent;
    final boolean recurring;
    final int lifetime;
    final JobTrigger trigger;
    final int[] constraints;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        replaceCurrent = builder.replaceCurrent;
        recurring = builder.recurring;
        lifetime = builder.lifetime;
        trigger = builder.trigger;
        constraints = builder.constraints;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean replaceCurrent;
        private boolean recurring;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private JobTrigger trigger = new JobTrigger(0, 0);
        private int[] constraints = new int[0];

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Job build() {
            if (service == null) {
                throw new IllegalArgumentException("A job needs a JobService.");
            }
            if (tag == null || tag.isEmpty()) {
                throw new IllegalArgumentException("A job needs a tag.");
            }
            return new Job(this);
        }
    }
}
