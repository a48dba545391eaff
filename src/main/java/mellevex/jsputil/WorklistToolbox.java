package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.types.IMType;
import mellevex.util.IMProperties;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WorklistToolbox {
    /**
     * A list's filter file <code>USERS_DATA/&lt;user&gt;/filters/&lt;list&gt;.rec</code> (else the same list in a group
     * folder <code>USERS_DATA/#*&#47;filters</code>) holds field code=value lines, each an exact match, and
     * <code>EXPAND=true</code> when the list expands its studies into series.
     * @return the rows of $STUDYTBL that match the list's filter
     * @throws mellevex.exception.IMListFileReadException if the list file can't be read and the session asked for it
     */
    public static WorklistResult getListContentForAction(IMSession session, String user, String list) throws SQLException {
        String usersData = IMEnvBase.getEnv("USERS_DATA");
        File listFile = new File(usersData + "/" + user + "/filters/" + list + ".rec");
        File[] dirs = new File(usersData).listFiles();
        for (int i = 0; !listFile.exists() && dirs != null && i < dirs.length; i++) {
            File groupFile = new File(dirs[i], "filters/" + list + ".rec");
            if (dirs[i].getName().startsWith("#") && groupFile.exists())
                listFile = groupFile;
        }
        IMProperties filter = IMType.getFilterProperties(listFile.getPath());
        IMBaseFieldManager fm = IMBaseFieldManager.DEFAULTFIELDMANAGER;
        StringBuilder sql = new StringBuilder("select * from " + fm.getDataTable() + " where 1=1");
        List<String> values = new ArrayList<>();
        for (String field : fm.getFields()) {
            String value = filter.getProperty(field);
            if (value != null && fm.getColumn(field) != null) {
                sql.append(" and ").append(fm.getColumn(field)).append("=?");
                values.add(value);
            }
        }
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql.toString());
        for (int i = 0; i < values.size(); i++)
            stmt.setString(i + 1, values.get(i));
        return new WorklistResult(stmt, "true".equals(filter.getProperty("EXPAND")));
    }
}
