package mellevex.tables;

import java.util.Map;

/** One row whose values are already read. */
public class SingleRowResult extends Result {
    private final Map<String, String> m_values;

    public SingleRowResult(Map<String, String> values) {
        m_values = values;
    }

    @Override
    public String getValue(String field) {
        return m_values.get(field);
    }
}
