// Stand-in for Huawei HMS Analytics (not served by any registry): does nothing.
package com.huawei.hms.analytics;

public final class HiAnalyticsTools {

    private HiAnalyticsTools() {
    }

    public static void enableLog() {
    }
}
