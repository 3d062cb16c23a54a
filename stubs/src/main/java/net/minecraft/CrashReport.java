// Stand-in for Minecraft 1.18.2: net.minecraft.CrashReport (only what the mod uses).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> details = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    /** forThrowable */
    public static CrashReport m_127521_(Throwable exception, String title) {
        while (exception instanceof java.util.concurrent.CompletionException && exception.getCause() != null) {
            exception = exception.getCause();
        }
        if (exception instanceof ReportedException reported) {
            return reported.m_134761_();
        }
        return new CrashReport(title, exception);
    }

    /** addCategory */
    public CrashReportCategory m_127514_(String name) {
        // Unlike Minecraft, which fills the new category with the caller's stack trace, this stub
        // records no trace.
        CrashReportCategory category = new CrashReportCategory(name);
        this.details.add(category);
        return category;
    }

    /** getTitle */
    public String m_127511_() {
        return this.title;
    }

    /** getException */
    public Throwable m_127524_() {
        return this.exception;
    }

}
