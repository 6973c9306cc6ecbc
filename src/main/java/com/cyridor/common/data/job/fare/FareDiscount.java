package com.cyridor.common.data.job.fare;

/**
 * Discount on a fare; driver and company shares are in thousandths.
 */
public class FareDiscount {

    /**
     * Whether the discount is taken from the metered fare or from the total with extras.
     */
    public enum ApplyStage {
        fare, total
    }

    /**
     * Shares are in thousandths, so 150 means 15.0%; apply defaults to the metered fare.
     */
    public int driver;
    public int company;
    public ApplyStage apply = ApplyStage.fare;
}
