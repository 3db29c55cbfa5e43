/*
 * Stand-in for the performance SDK's PerformanceData (not served): one parsed performance line.
 */
package com.efs.sdk.pa;

public class PerformanceData {
    public String contentInfo;
    public String innerInfo;
    public String noteInfo;
    public long duration;
    public long endTime;

    @Override
    public String toString() {
        return contentInfo + "|" + innerInfo + "|" + noteInfo + "|" + duration + "|" + endTime;
    }
}
