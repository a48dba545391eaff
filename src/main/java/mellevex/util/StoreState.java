package mellevex.util;

import mellevex.exception.IMException;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/** Where a study is stored: <code>&lt;study dir&gt;/.info/storestate.rec</code> with OWNER (a hub id) and DEVICES (the hubs holding it, space-separated). */
public class StoreState {
    private final String m_study;
    private final IMProperties m_rec = new IMProperties();

    public StoreState(String study) {
        m_study = study;
    }

    public void load() throws IMException {
        String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
        File file = new File(dir + "/.info/storestate.rec");
        if (dir == null || !file.isFile())
            throw new IMException("no store state for study " + m_study);
        m_rec.recRead(file.getPath());
    }

    public String getOwnerDevice() {
        return m_rec.getProperty("OWNER", "");
    }

    /** @return the hubs that hold the study, with the owner if <code>bWithOwner</code>; none if not loaded */
    public String[] getDotcomDevices(boolean bWithOwner) {
        Set<String> devices = new LinkedHashSet<>();
        if (bWithOwner && !getOwnerDevice().isEmpty())
            devices.add(getOwnerDevice());
        for (String d : m_rec.getProperty("DEVICES", "").trim().split("\\s+"))
            if (!d.isEmpty())
                devices.add(d);
        return devices.toArray(new String[0]);
    }
}
