package com.sencha.util;

/**
 * Numeric helpers.
 */
public class MathUtil
{
    /**
     * How many whole steps of stepPct percent the done count has reached out of total;
     * 0 when the total is unknown (zero or less).
     */
    public static int getPercentageSteps(int total, int done, int stepPct)
    {
        if (total <= 0 || stepPct <= 0) {
            return 0;
        }
        // The long product avoids int overflow for large done counts. Example: total 200, done 50,
        // step 10 gives 25% and so 2 steps.
        return (int) (done * 100L / total) / stepPct;
    }

    /**
     * With no further values, returns first.
     */
    public static int max(int first, int... rest)
    {
        int max = first;
        for (int value : rest) {
            max = Math.max(max, value);
        }
        return max;
    }
}
