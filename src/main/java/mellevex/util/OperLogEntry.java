package mellevex.util;

import java.util.EnumMap;
import java.util.Map;

/** One line of the operation log. */
public class OperLogEntry {
    public enum LEVEL { ADMIN, STUDY }

    public enum FIELD {
        USER, ACTIONS_LISTNAME, ACTIONS_ACTIONNAME, ACTIONS_LISTOWNERNAME, ACTIONS_CHUNKSIZE,
        ACTIONS_APPLYTOCURENT, STUDY, PNAME, MODALITY, HOST, MESSAGE
    }

    private final LEVEL m_level;
    private String m_action;
    private final Map<FIELD, String> m_fields = new EnumMap<>(FIELD.class);

    public OperLogEntry(LEVEL level, String action) {
        m_level = level;
        m_action = action;
    }

    public void setField(FIELD field, String value) {
        m_fields.put(field, value);
    }

    public void setAction(String action) {
        m_action = action;
    }

    public void log(Syslog log, int level) {
        StringBuilder sb = new StringBuilder(m_level + " " + m_action);
        for (Map.Entry<FIELD, String> e : m_fields.entrySet())
            sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
        log.syslog(level, sb.toString());
    }
}
