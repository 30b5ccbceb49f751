/*
 * Snapshot of a track state: time, state code, count and message. It can be made directly, from a
 * Builder whose defaults are zeros and an empty message, or from a TrackStatus.
 */
package com.velrito.struct;

public class TrackHelpersState {
    public final long time;
    public final int state;
    public final int count;
    public final String message;

    public TrackHelpersState(long time, int state, int count, String message) {
        this.time = time;
        this.state = state;
        this.count = count;
        this.message = message;
    }

    /**
     * Keeps only time, state, count and message. The status's imei, from and to are dropped.
     */
    public TrackHelpersState(TrackStatus status) {
        this.time = status.time;
        this.state = status.state;
        this.count = status.count;
        this.message = status.message;
    }

    public static class Builder{
        private long time = 0;
        private int state = 0;
        private int count = 0;
        private String message = "";

        public Builder setTime(long time) {
            this.time = time;
            return this;
        }

        public Builder setState(int state) {
            this.state = state;
            return this;
        }

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Each call builds a new instance from the Builder's current values, so one Builder can
         * produce several states.
         */
        public TrackHelpersState build(){
            return new TrackHelpersState(time,state,count,message);
        }
    }
}
