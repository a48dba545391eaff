package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.SingleRowResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The studies of a worklist, row by row. */
public class WorklistResult {
    /** A series of the study is an MPR reconstruction (its image type says MPR). */
    public static class MPRException extends Exception {
        public MPRException(String study) {
            super("Study " + study + " has an MPR series");
        }
    }

    private static final IMFieldManager OBJECTFIELDS = new IMFieldManager("Dcfields", null, "Dcobject");
    private final PreparedStatement m_stmt;
    private final ResultSet m_rs;
    private final boolean m_expanded;

    public WorklistResult(PreparedStatement stmt, boolean expanded) throws SQLException {
        m_stmt = stmt;
        m_rs = stmt.executeQuery();
        m_expanded = expanded;
    }

    /** Past the last row the statement is closed. */
    public boolean next() throws SQLException {
        boolean more = m_rs.next();
        if (!more)
            close();
        return more;
    }

    /** @return the current row's value of a column */
    public String getPrefetchFieldValue(String column) throws SQLException { return m_rs.getString(column); }

    /** @return whether the list expands its studies into series */
    public boolean isExpanded() { return m_expanded; }

    /**
     * @param b not used here
     * @return one row per series of the current study, the series UID under "SYUI"
     * @throws MPRException if a series of the study is an MPR reconstruction
     */
    public SingleRowResult[] expandRow(IMSession session, boolean b) throws SQLException, MPRException {
        String study = getPrefetchFieldValue("STYIUID");
        String series = OBJECTFIELDS.getColumn("SRUI"), type = OBJECTFIELDS.getColumn("IMTY");
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("select distinct " + series + ", " + type + " from "
                + OBJECTFIELDS.getDataTable() + " where " + OBJECTFIELDS.getColumn("SYUI") + "=? order by " + series);
        stmt.setString(1, study);
        Set<String> uids = new LinkedHashSet<>();
        try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                if (rs.getString(2) != null && rs.getString(2).contains("MPR"))
                    throw new MPRException(study);
                uids.add(rs.getString(1));
            }
        } finally {
            stmt.close();
        }
        return uids.stream().map(uid -> new SingleRowResult(Map.of("SYUI", uid))).toArray(SingleRowResult[]::new);
    }

    public void close() throws SQLException {
        m_stmt.close();
    }
}
