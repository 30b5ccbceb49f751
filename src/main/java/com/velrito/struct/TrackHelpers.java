/*
 * Groups the stop, run, checkpoint, warning and sensor-info lists that belong to one track.
 * Builder starts every list as an empty ArrayList, so build() passes no nulls unless a setter was
 * given null. The constructors and setters keep list references, so two instances built from the
 * same lists share and see each other's changes.
 */
package com.velrito.struct;

import java.util.ArrayList;
import java.util.List;

public class TrackHelpers {
    public final List<StopInfo> stops;
    public final List<CheckPointEvent> checks;
    public final List<RunInfo> runs;
    public final List<WarningInfo> warnings;
    public final List<SensorInfo> sensorInfos;

    /**
     * Arguments come as stops, runs, checks, warnings, sensorInfos, which is not the field
     * declaration order. Builder.build passes them in this order.
     */
    public TrackHelpers(List<StopInfo> stops, List<RunInfo> runs, List<CheckPointEvent> checks, List<WarningInfo> warnings, List<SensorInfo> sensorInfos) {
        this.stops = stops;
        this.checks = checks;
        this.runs = runs;
        this.warnings = warnings;
        this.sensorInfos = sensorInfos;
    }

    /**
     * Shallow copy: both objects end up pointing at the same five lists.
     */
    public TrackHelpers(TrackHelpers other) {
        this.stops = other.stops;
        this.checks = other.checks;
        this.runs = other.runs;
        this.warnings = other.warnings;
        sensorInfos = other.sensorInfos;
    }

    public static class Builder{
        private List<StopInfo> stops = new ArrayList<>();
        private List<RunInfo> runs = new ArrayList<>();
        private List<CheckPointEvent> checks = new ArrayList<>();
        private List<WarningInfo> warnings = new ArrayList<>();
        private List<SensorInfo> sensorInfos = new ArrayList<>();

        public Builder setStops(List<StopInfo> stops){
            this.stops = stops;
            return this;
        }

        public Builder setRuns(List<RunInfo> runs){
            this.runs = runs;
            return this;
        }

        public Builder setChecks(List<CheckPointEvent> checks){
            this.checks = checks;
            return this;
        }

        public Builder setWarnings(List<WarningInfo> warnings){
            this.warnings = warnings;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it must be called as a separate statement
         * rather than inside a chain.
         */
        public void setSensorInfos(List<SensorInfo> sensorInfos) {
            this.sensorInfos = sensorInfos;
        }

        public TrackHelpers build(){
            return new TrackHelpers(stops,runs,checks,warnings,sensorInfos);
        }
    }
}
