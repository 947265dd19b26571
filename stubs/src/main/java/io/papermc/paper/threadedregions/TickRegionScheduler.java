package io.papermc.paper.threadedregions;

import ca.spottedleaf.moonrise.common.time.TickData;

import java.util.Map;

/** Stand-in for Folia's region tick scheduler: which region the current thread runs. */
public final class TickRegionScheduler {
    private static final ThreadLocal<ThreadedRegionizer.ThreadedRegion<TickRegions.TickRegionData, TickRegions.TickRegionSectionData>>
            CURRENT_REGION = new ThreadLocal<>();

    private TickRegionScheduler() {
    }

    public static ThreadedRegionizer.ThreadedRegion<TickRegions.TickRegionData, TickRegions.TickRegionSectionData> getCurrentRegion() {
        return CURRENT_REGION.get();
    }

    /** Runs the task with the region, which may be null, as the current thread's region. */
    public static void runInRegion(
            ThreadedRegionizer.ThreadedRegion<TickRegions.TickRegionData, TickRegions.TickRegionSectionData> region,
            Runnable task
    ) {
        CURRENT_REGION.set(region);
        try {
            task.run();
        } finally {
            CURRENT_REGION.remove();
        }
    }

    /** A region's tick reports, by window: 5s, 15s, 1m, 5m and 15m; a window it lacks has none. */
    public static final class RegionScheduleHandle {
        private final Map<String, TickData.TickReportData> reports;

        public RegionScheduleHandle(Map<String, TickData.TickReportData> reports) {
            this.reports = Map.copyOf(reports);
        }

        public TickData.TickReportData getTickReport5s(long currentTime) {
            // currentTime is ignored; reports stay as given, while Folia computes each for the
            // window ending at that time.
            return reports.get("5s");
        }

        public TickData.TickReportData getTickReport15s(long currentTime) {
            return reports.get("15s");
        }

        public TickData.TickReportData getTickReport1m(long currentTime) {
            return reports.get("1m");
        }

        public TickData.TickReportData getTickReport5m(long currentTime) {
            return reports.get("5m");
        }

        public TickData.TickReportData getTickReport15m(long currentTime) {
            return reports.get("15m");
        }
    }
}
