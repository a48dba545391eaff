package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/** Where stored objects are: a study's files are in $DATA_HOME/&lt;study&gt;. */
public class RepositoryHandler {
    public static final String DATA = "DATA_HOME";

    /** @return the directory of <code>id</code>, or null if there is none */
    public static String getLocation(String type, String id) {
        if (id == null)
            return null;
        File dir = new File(IMEnvBase.getEnv(type), id);
        return dir.isDirectory() ? dir.getPath() : null;
    }
}
