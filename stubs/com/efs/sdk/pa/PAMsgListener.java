/*
 * Stand-in for the performance SDK's PAMsgListener (not served): receives each recorded entry.
 */
package com.efs.sdk.pa;

public interface PAMsgListener {
    void msg(PerformanceData data);
}
