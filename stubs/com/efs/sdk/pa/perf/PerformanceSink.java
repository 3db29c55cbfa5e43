/*
 * Stand-in for the performance SDK's PerformanceSink (not served): takes one performance line.
 */
package com.efs.sdk.pa.perf;

public interface PerformanceSink {
    void record(String line, long dur, long end);
}
