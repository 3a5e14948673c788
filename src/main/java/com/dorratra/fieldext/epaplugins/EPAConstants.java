package com.dorratra.fieldext.epaplugins;

/**
 * Defines constants for EPA metric types.
 */
public interface EPAConstants
{
    /** Tracks the rate of change in the metric's value per interval */
    public static final String kPerIntervalCounter = "PerIntervalCounter";

    /** Outputs the integer value of the metric */
    public static final String kIntCounter = "IntCounter";

    /** Outputs the average value of the metric over the interval */
    public static final String kIntAverage = "IntAverage";

    /** Outputs the rate of the metric against the specified reference */
    public static final String kIntRate = "IntRate";

    /** Outputs the long value of the metric */
    public static final String kLongCounter = "LongCounter";

    /** Outputs the average value of the metric over the interval */
    public static final String kLongAverage = "LongAverage";

    /*** Outputs the String value of the metric as an event */
    public static final String kStringEvent = "StringEvent";

    /** Timestamp metric type */
    public static final String kTimestamp = "Timestamp";
}
