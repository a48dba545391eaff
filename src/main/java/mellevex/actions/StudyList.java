package mellevex.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** UIDs (of studies, and of series where a list expands studies), each once, in the order added; stored one a line. */
public class StudyList {
    private final Set<String> m_uids = new LinkedHashSet<>();

    /**
     * @param studiesOnly true when the list holds study UIDs only, false when series UIDs are mixed in;
     *                    both are kept alike, so a state file written from either reads into either
     */
    public StudyList(boolean studiesOnly) { }

    public void add(String uid) { m_uids.add(uid); }
    public void remove(String uid) { m_uids.remove(uid); }
    public int size() { return m_uids.size(); }
    public boolean isEmpty() { return m_uids.isEmpty(); }
    public void clear() { m_uids.clear(); }
    public Iterator<String> getIterator() { return m_uids.iterator(); }

    /** Adds the UIDs of a file; a missing file adds none. */
    public void readFrom(File f) throws IOException {
        if (!f.exists())
            return;
        for (String line : Files.readAllLines(f.toPath()))
            if (!line.trim().isEmpty())
                m_uids.add(line.trim());
    }

    public void writeTo(File f) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String uid : m_uids)
            sb.append(uid).append('\n');
        Files.writeString(f.toPath(), sb);
    }

    /** Adds other's UIDs that are not in this list yet. */
    public void mergeTo(StudyList other) { m_uids.addAll(other.m_uids); }

    /** Adds all of other's UIDs. */
    public StudyList appendTo(StudyList other) {
        mergeTo(other);
        return this;
    }

    @Override
    public String toString() { return String.join(" ", m_uids); }

    /** Afterwards cur holds only its UIDs that are not in old (the new ones), and old only its UIDs that were in cur. */
    public static void prepareForProcess(StudyList old, StudyList cur) {
        Set<String> orig = new HashSet<>(cur.m_uids);
        cur.m_uids.removeAll(old.m_uids);
        old.m_uids.retainAll(orig);
    }
}
