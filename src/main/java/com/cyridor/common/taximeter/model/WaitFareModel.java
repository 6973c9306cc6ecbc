/*
 * Charges waiting time in three payment phases, recorded in the shared state's payment timers.
 * Until setWaitStart gives a nonzero start, and while time is not past it, pings go to the initial
 * phase. After that, elapsed wait counts as free until it reaches mDelay seconds, and from then on
 * it is paid. Once paid, the wait price is set on the wait drive timer.
 */
package com.cyridor.common.taximeter.model;

import com.cyridor.common.data.tariff.formula.StandardWaitFormula;
import com.cyridor.common.taximeter.core.MeterListener;
import com.cyridor.common.taximeter.core.TaximeterState;

public class WaitFareModel implements MeterListener {
    final StandardWaitFormula formula;
    final TaximeterState state;

    long waitStart;
    long waitElapsed = 0;

    public WaitFareModel(TaximeterState state, StandardWaitFormula formula){
        this.formula = formula;
        this.state = state;
    }

    @Override
    public void update(long dDist, long dt, long time) {
        TaximeterState.PaymentPhase phase = TaximeterState.PaymentPhase.initial;
        // A waitStart of 0 means no wait has been started.
        if(this.waitStart == 0 || time <= this.waitStart) {
            // do nothing
        } else if(this.waitElapsed < this.formula.mDelay*1000L) {
            phase = TaximeterState.PaymentPhase.free;
            this.waitElapsed+=dt;
        } else {
            phase = TaximeterState.PaymentPhase.paid;
            this.waitElapsed+=dt;
        }

        TaximeterState.StateTimer timer = this.state.paymentTimers.get(phase);
        timer.duration += dt;
        timer.distance += dDist;
        timer.extend(time);

        if(phase == TaximeterState.PaymentPhase.paid) {
            double waitPrice = this.formula.getWaitPrice((int)(this.waitElapsed/1000));
            // The price is worked out again from the total elapsed whole seconds on every paid
            // ping, so it is assigned rather than added.
            timer.lastValue = (long)(waitPrice*1000);
            this.state.driveTimers.get(TaximeterState.DriveState.wait).lastValue = timer.lastValue;
        }
    }

    public long getWaitStart(long time) {
        return waitStart;
    }

    public void setWaitStart(long waitStart) {
        this.waitStart = waitStart;
    }

    @Override
    public TaximeterState getState() {
        return state;
    }
}
