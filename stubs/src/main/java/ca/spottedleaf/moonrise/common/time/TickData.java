package ca.spottedleaf.moonrise.common.time;

/** Stand-in for the server's tick statistics over one time window. */
public final class TickData {
    private TickData() {
    }

    /** Utilisation as a fraction, ticks per second, and time per tick in nanoseconds. */
    public record TickReportData(double utilisation, SegmentedAverage tpsData, SegmentedAverage timePerTickData) {
    }

    public record SegmentedAverage(SegmentData segmentAll) {
    }

    public record SegmentData(double average) {
    }
}
