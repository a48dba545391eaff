package mellevex.actions;

/** What DcAction.initRun found: whether the action runs, and if not, whether that is an error to log. */
public enum InitStatus {
    /** the action runs */
    OK(false, false),
    /** the action has nothing to do for this list: the studies count as done */
    SKIP(false, true),
    /** the action can never run for this list: logged, and the studies count as done */
    PERMANENT_ERROR(true, true);

    private final boolean m_errorLog;
    private final boolean m_pretendOK;

    InitStatus(boolean errorLog, boolean pretendOK) {
        m_errorLog = errorLog;
        m_pretendOK = pretendOK;
    }

    public boolean needErrorLog() { return m_errorLog; }
    public boolean pretendOK() { return m_pretendOK; }
}
