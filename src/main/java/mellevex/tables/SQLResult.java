/*
 * Builds a single select from a table descriptor's parameters and field manager, runs it in the
 * constructor and keeps the result set open for reading row by row. Field codes the field manager
 * can't map are dropped from the columns and the sort, but a filter that can't be mapped throws.
 * Filter values are bound as parameters. next moves to a row and getValue reads a column of the
 * current row.
 */
package mellevex.tables;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMFieldManager;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The rows of a table descriptor's data table, selected by its parameters. */
public class SQLResult extends Result {
    private static final Pattern NOTMATCH = Pattern.compile("<searchfilter!~>\"(.*)\"</searchfilter>");
    private final IMFieldManager m_fm;
    private final ResultSet m_rs;

    public SQLResult(TableDescriptor td) throws IOException {
        m_fm = td.m_fieldManager;
        TableParams tp = td.m_params;
        List<String> cols = new ArrayList<>(), values = new ArrayList<>();
        for (String f : tp.m_fields)
            if (m_fm.getColumn(f) != null)
                cols.add(m_fm.getColumn(f));
        // When no field can be mapped, every column is selected; "where 1=1" lets each filter
        // start with " and ".
        StringBuilder sql = new StringBuilder("select " + (cols.isEmpty() ? "*" : String.join(", ", cols)) + " from " + m_fm.getDataTable() + " where 1=1");
        for (String f : tp.m_filters.stringPropertyNames()) {
            String col = m_fm.getColumn(f), v = tp.m_filters.getProperty(f);
            if (col == null)
                throw new IOException("no column for filter " + f);
            Matcher m = NOTMATCH.matcher(v);
            if (m.matches()) {
                sql.append(" and (" + col + " is null or " + col + " not like ?)");
                // Backslash, % and _ are escaped and * becomes %, so "a_b*" is matched as the like
                // pattern a\_b%. Rows where the column is null also pass.
                v = m.group(1).replaceAll("([\\\\%_])", "\\\\$1").replace('*', '%');
            } else {
                sql.append(" and " + col + "=?");
            }
            values.add(v);
        }
        String sep = " order by ";
        for (String s : tp.m_sort) {
            // The first two characters are the direction prefix; only "d_" sorts descending, and
            // any other prefix sorts ascending.
            String col = m_fm.getColumn(s.substring(2));
            if (col != null) {
                sql.append(sep + col + (s.startsWith("d_") ? " desc" : ""));
                sep = ", ";
            }
        }
        // A negative page size, such as the default -1, adds no limit; 0 gives limit 0.
        if (tp.m_pageSize >= 0)
            sql.append(" limit " + tp.m_pageSize);
        try {
            PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql.toString());
            // JDBC parameters count from 1 and follow the order in which the filters were
            // appended.
            for (int i = 0; i < values.size(); i++)
                stmt.setString(i + 1, values.get(i));
            m_rs = stmt.executeQuery();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public boolean next() throws IOException {
        try {
            if (m_rs.next())
                return true;
            // Closing the statement once the rows are used up also closes its result set.
            m_rs.getStatement().close();
            return false;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String getValue(String field) {
        try {
            String col = m_fm.getColumn(field);
            return col == null ? null : m_rs.getString(col);
        } catch (SQLException e) {
            // A failed read returns null, the same as a field with no column.
            return null;
        }
    }
}
