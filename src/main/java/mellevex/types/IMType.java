package mellevex.types;

import mellevex.exception.IMListFileReadException;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

import java.io.File;

/** Base of the field types. */
public class IMType {
    /**
     * @return the filter of a list, read from its .rec file
     * @throws IMListFileReadException if the file can't be read and the session asked for it
     */
    public static IMProperties getFilterProperties(String listFile) {
        IMProperties filter = new IMProperties();
        if (!new File(listFile).canRead()) {
            IMSession session = IMSession.getSession();
            if (session != null && session.sessionVariables != null
                    && "true".equals(session.sessionVariables.getProperty("IMListFileReadException")))
                throw new IMListFileReadException("List file " + listFile + " can't be read");
            return filter;
        }
        filter.recRead(listFile);
        return filter;
    }
}
