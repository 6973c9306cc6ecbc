/*
 * Prints console reports of the meter's timers, turning stored thousandths into whole units shown
 * with two decimals. The run report shows the run drive timer and the moving and traffic timers.
 * The wait report shows the wait drive timer and the initial, free and paid phase timers. Each
 * report ends with a separator line.
 */
package com.cyridor.common.taximeter.util;

import com.cyridor.common.taximeter.core.TaximeterState;

import java.text.DecimalFormat;

public class TaximeterReport {
    /**
     * Always two decimals; rounding follows DecimalFormat's default half-even mode.
     */
    static DecimalFormat formatter = new DecimalFormat("0.00");

    /**
     * The name is left-aligned in 10 characters and each value right-aligned in 10; distance and
     * duration are divided by 1000 and labelled m and s.
     */
    public static String formatLine(String name, TaximeterState.StateTimer timer){
        return String.format("%-10s: %10s m, %10s s, fare: %10s", name, formatMilli(timer.distance), formatMilli(timer.duration), formatMilli(timer.lastValue));
    }
    public static void printRunReport(String label, TaximeterState state){
        TaximeterState.StateTimer run = state.driveTimers.get(TaximeterState.DriveState.run);
        TaximeterState.StateTimer moving =  state.movementTimers.get(TaximeterState.MovementState.moving);
        TaximeterState.StateTimer traffic =  state.movementTimers.get(TaximeterState.MovementState.traffic);

        System.out.println(String.format("%s%n%s%n%s%n%s", label, formatLine("run", run), formatLine("moving", moving), formatLine("traffic", traffic)));
        System.out.println("-------------------------------------------------");
    }

    public static void printWaitReport(String label, TaximeterState state){
        TaximeterState.StateTimer wait = state.driveTimers.get(TaximeterState.DriveState.wait);
        TaximeterState.StateTimer initial =  state.paymentTimers.get(TaximeterState.PaymentPhase.initial);
        TaximeterState.StateTimer free =  state.paymentTimers.get(TaximeterState.PaymentPhase.free);
        TaximeterState.StateTimer paid =  state.paymentTimers.get(TaximeterState.PaymentPhase.paid);

        System.out.println(String.format("%s%n%s%n%s%n%s%n%s", label, formatLine("wait", wait), formatLine("initial", initial), formatLine("free", free), formatLine("paid", paid)));
        System.out.println("-------------------------------------------------");
    }
    /**
     * Works on thousandths, so 2500 prints as 2.50 and 1234 as 1.23.
     */
    public static String formatMilli(long input) {
        return formatter.format(input/1000.0);
    }
}
