package mellevex.util;

/** Writes its lines to standard error (there is no syslog daemon here): tag, facility, level, message. */
public class Syslog {
    private final String m_tag;
    private final String m_facility;

    public Syslog(String tag, int flags, String facility) {
        m_tag = tag;
        m_facility = facility;
    }

    public void syslog(int level, String msg) {
        System.err.println(m_tag + " " + m_facility + "." + level + ": " + msg);
    }
}
