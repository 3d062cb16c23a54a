// Stand-in for Minecraft 1.18.2: net.minecraft.ReportedException (only what the mod uses).
package net.minecraft;

public class ReportedException extends RuntimeException {
    private final CrashReport report;

    public ReportedException(CrashReport report) {
        super(report.m_127511_(), report.m_127524_());
        this.report = report;
    }

    /** getReport */
    public CrashReport m_134761_() {
        return this.report;
    }

    @Override
    public String getMessage() {
        return this.report.m_127511_();
    }
}
