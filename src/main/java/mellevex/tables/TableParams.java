package mellevex.tables;

import java.util.Properties;

/**
 * What a table shows: filters by field code (an exact value, or
 * <code>&lt;searchfilter!~&gt;"pattern"&lt;/searchfilter&gt;</code>: does not match the * pattern),
 * fields, sort ("a_CODE" ascending, "d_CODE" descending), page size (-1 all).
 */
public class TableParams {
    Properties m_filters = new Properties();
    String[] m_fields = new String[0];
    String[] m_sort = new String[0];
    int m_pageSize = -1;

    public void setDefaultFilters(Properties filters) { m_filters = filters; }
    public void setDefaultFields(String[] fields) { m_fields = fields; }
    public void setDefaultSort(String[] sort) { m_sort = sort; }
    public void setDefaultPageSize(int size) { m_pageSize = size; }
}
