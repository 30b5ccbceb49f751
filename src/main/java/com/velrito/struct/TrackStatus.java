/*
 * Immutable status record holding time, state code, count, device imei, from and to values, and a
 * message. Builder fills unset numbers with 0 and strings with an empty string, so build() yields
 * non-null strings unless a setter was given null. The copy constructor duplicates each final
 * field, and each field is a primitive or a String.
 */
package com.velrito.struct;

public class TrackStatus {
    public final long time;
    public final int state;
    public final int count;
    public final String imei;
    public final long from;
    public final long to;
    public final String message;

    public TrackStatus(long time, int state, int count, String imei, long from, long to, String message) {
        this.time = time;
        this.state = state;
        this.count = count;
        this.imei = imei;
        this.from = from;
        this.to = to;
        this.message = message;
    }

    public TrackStatus(TrackStatus status) {
        this.time = status.time;
        this.state = status.state;
        this.count = status.count;
        this.imei = status.imei;
        this.from = status.from;
        this.to = status.to;
        this.message = status.message;
    }

    /**
     * Each setter returns the same Builder so calls can chain. build() makes a new TrackStatus
     * from the current values every time, leaving the Builder reusable.
     */
    public static class Builder {
        private long time = 0;
        private long from = 0;
        private long to = 0;
        private int state = 0;
        private int count = 0;
        private String imei = "";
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

        public Builder setImei(String imei) {
            this.imei = imei;
            return this;
        }

        public Builder setFrom(long from) {
            this.from = from;
            return this;
        }

        public Builder setTo(long to) {
            this.to = to;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public TrackStatus build() {
            return new TrackStatus(time, state, count, imei, from, to, message);
        }
    }
}
