package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/** Study locks: the lock file $TMP/&lt;study&gt;.lock holds the lock id, its user and time. */
public class IMLock {
    /**
     * @param op   "Lock" or "Unlock" (frees the lock whose id is the session variable IMLockID)
     * @param info filled with the holder's lock file entries when the lock is held by another
     * @return the lock id, or null when another holder has the lock
     */
    public static synchronized String lockStudy(IMSession session, String study, String op, Properties info) {
        File lockFile = new File(IMEnvBase.getEnv("TMP"), study + ".lock");
        IMProperties holder = new IMProperties();
        if ("Lock".equals(op)) {
            String id = System.currentTimeMillis() + "." + Helper.getCounter();
            try {
                if (lockFile.createNewFile()) {
                    holder.setProperty("ID", id);
                    holder.setProperty("USER", String.valueOf(session.regID));
                    holder.setProperty("TIME", Helper.getTimeDate());
                    holder.recWrite(lockFile.getPath());
                    return id;
                }
            } catch (IOException e) {
                Helper.ERRORLOG("IMLock.lockStudy", Helper.throwable2String(e));
                return null;
            }
            holder.recRead(lockFile.getPath());
            info.putAll(holder);
            return null;
        }
        holder.recRead(lockFile.getPath());
        String id = (session.sessionVariables == null) ? null : session.sessionVariables.getProperty("IMLockID");
        if (id == null || !id.equals(holder.getProperty("ID"))) {
            info.putAll(holder);
            return null;
        }
        lockFile.delete();
        return id;
    }
}
