package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The field codes of a data table and their columns, read from a fields table (TBL, CODE, COL, CALC). */
public class IMBaseFieldManager {
    /** The fields of the study table $STUDYTBL. */
    public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager("Dcfields", IMEnvBase.getEnv("STUDYTBL"));
    private static Set<String> CALCULATED;

    private final String m_fieldsTable;
    private final String m_dataTable;
    private Map<String, String> m_columns;

    protected IMBaseFieldManager(String fieldsTable, String dataTable) {
        m_fieldsTable = fieldsTable;
        m_dataTable = dataTable;
    }

    /** @return whether the field is calculated (has no column) */
    public static synchronized boolean staticIsCalculated(String field) {
        if (CALCULATED == null) {
            Set<String> calculated = new HashSet<>();
            try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select CODE from Dcfields where CALC=1")) {
                while (rs.next())
                    calculated.add(rs.getString(1));
            } catch (SQLException e) {
                Helper.ERRORLOG("IMBaseFieldManager.staticIsCalculated", Helper.throwable2String(e));
                return false;
            }
            CALCULATED = calculated;
        }
        return CALCULATED.contains(field);
    }

    private synchronized Map<String, String> columns() {
        if (m_columns == null) {
            Map<String, String> columns = new LinkedHashMap<>();
            try {
                PreparedStatement stmt = IMEnv.getDB().prepareStatement("select CODE, COL from " + m_fieldsTable + " where TBL=? order by CODE");
                stmt.setString(1, m_dataTable);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next())
                        columns.put(rs.getString(1), rs.getString(2));
                }
            } catch (SQLException e) {
                Helper.ERRORLOG("IMBaseFieldManager", Helper.throwable2String(e));
                return columns;
            }
            m_columns = columns;
        }
        return m_columns;
    }

    public String getDataTable() {
        return m_dataTable;
    }

    /** @return the field codes of the data table */
    public String[] getFields() {
        return columns().keySet().toArray(new String[0]);
    }

    /** @return the column of a field code, null for an unknown or calculated field */
    public String getColumn(String field) {
        return columns().get(field);
    }
}
