package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase {
    private static Connection m_db;

    /** @return the connection shared by the whole process, from DB_URL, DB_USER and DB_PASSWORD */
    public static synchronized Connection getDB() throws SQLException {
        if (m_db == null || !m_db.isValid(2))
            m_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
        return m_db;
    }
}
