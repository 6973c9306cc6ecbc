/*
 * Tracks the current drive, movement and payment phases plus running totals. Each enum constant
 * gets its own StateTimer, so time and distance can be accumulated per phase. MeterDriver does
 * this for the current drive state.
 */
package com.cyridor.common.taximeter.core;

import java.util.EnumMap;

public class TaximeterState {

    public DriveState drive = DriveState.stop;
    public MovementState movement = MovementState.none;
    public PaymentPhase payment = PaymentPhase.none;

    public StateTimer totals = new StateTimer();

    public EnumMap<DriveState, StateTimer> driveTimers = new EnumMap<DriveState, StateTimer>(DriveState.class);
    public EnumMap<MovementState, StateTimer> movementTimers = new EnumMap<MovementState, StateTimer>(MovementState.class);
    public EnumMap<PaymentPhase, StateTimer> paymentTimers = new EnumMap<PaymentPhase, StateTimer>(PaymentPhase.class);


    public enum DriveState {
        stop, wait, run, pause
    }

    public enum MovementState {
        none, traffic, moving
    }

    public enum PaymentPhase {
        none, initial, free, paid
    }

    public static class StateTimer {
        public TimeSpan span = new TimeSpan();
        public long lastValue = 0;
        public long distance = 0;
        public long duration = 0;

        /**
         * A start of 0 marks an unset span, so the first tick fixes start and later ticks only
         * move end: extend(500) then extend(900) gives 500 to 900.
         */
        public void extend(long tick) {
            span.end = tick;
            if (span.start == 0) span.start = tick;
        }
    }

    public static class TimeSpan {
        public long start;
        public long end;
    }

    /**
     * Filling every constant up front means get never returns null for any enum value.
     */
    public TaximeterState() {

        for (DriveState ds : DriveState.values()) {
            driveTimers.put(ds, new StateTimer());
        }

        for (MovementState ms : MovementState.values()) {
            movementTimers.put(ms, new StateTimer());
        }

        for (PaymentPhase ps : PaymentPhase.values()) {
            paymentTimers.put(ps, new StateTimer());
        }
    }
}
