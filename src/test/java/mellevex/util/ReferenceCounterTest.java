/*
 * Tests ReferenceCounter, which stores per-referrer multiplicities and a comment for an id in the
 * DATA repository. Instance methods need load before values are read back. Static helpers take a
 * mode that decides whether the study folder and an existing record are required.
 */
package mellevex.util;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;
import java.util.Set;

import static mellevex.util.ReferenceCounter.*;
import static org.junit.jupiter.api.Assertions.*;

class ReferenceCounterTest {
    static final String D = RepositoryHandler.DATA;

    static String study(boolean folder) {
        String s = "1.2.8." + System.nanoTime();
        if (folder)
            assertTrue(new File(System.getenv("DATA_HOME"), s).mkdirs());
        return s;
    }

    /**
     * A fresh loaded instance shows what was persisted, not what one instance holds in memory.
     */
    static int count(String id, String referrer) {
        ReferenceCounter rc = new ReferenceCounter(D, id);
        rc.load();
        return rc.getMultiplicity(referrer);
    }

    @Test
    void countAddRemoveLoad() {
        String s = study(true);
        ReferenceCounter rc = new ReferenceCounter(D, s);
        assertTrue(rc.createReferrer("rec 1"));
        assertTrue(rc.addReferrer("rec 2"));
        assertTrue(rc.addReferrer("rec 2"));
        // A batch with only a comment stores it; it survives removeAllReferrers below.
        assertTrue(rc.batch(null, null, null, "kept\ncomment"));
        assertTrue(rc.load());
        assertEquals(1, rc.getMultiplicity("rec 1"));
        assertEquals(2, rc.getMultiplicity("rec 2"));
        assertEquals(Set.of("rec 1", "rec 2"), rc.copyReferrers().keySet());
        assertEquals("kept\ncomment", rc.getComment());
        assertTrue(rc.removeReferrer("rec 2"));
        // Removing one of the two rec 2 references leaves 1.
        assertEquals(1, count(s, "rec 2"));
        rc.load();
        assertTrue(rc.removeAllReferrers());
        assertTrue(rc.load());
        assertTrue(rc.copyReferrers().isEmpty());
        assertEquals("kept\ncomment", rc.getComment());
        // After everything is removed, removing rec 1 reports false.
        assertFalse(rc.removeReferrer("rec 1"));
    }

    @Test
    void modes() {
        String s = study(true);
        // Without a mode, adding fails before any record exists. EXISTING_ONLY creation fails too,
        // and CREATE_ONLY succeeds only the first time.
        assertFalse(addReference(D, s, "r"));
        assertFalse(createReference(D, s, "r", REFERENCE_MODE_EXISTING_ONLY));
        assertTrue(createReference(D, s, "r", REFERENCE_MODE_CREATE_ONLY));
        assertFalse(createReference(D, s, "r", REFERENCE_MODE_CREATE_ONLY));
        assertTrue(createReference(D, s, "r", REFERENCE_MODE_EXISTING_ONLY));
        assertTrue(addReference(D, s, "r", REFERENCE_MODE_EXISTING_ONLY));
        assertFalse(batch(D, s, List.of("r"), null, List.of("r", "x"), null, 0));
        // Three successful calls give 3, and the failed batch leaves that count as it was.
        assertEquals(3, count(s, "r"));

        // With no study folder, the default mode refuses; DONT_CHECK creates and adds anyway,
        // giving 2.
        String none = study(false);
        assertFalse(createReference(D, none, "r"));
        assertTrue(createReference(D, none, "r", REFERENCE_MODE_DONT_CHECK));
        assertFalse(addReference(D, none, "r"));
        assertTrue(addReference(D, none, "r", REFERENCE_MODE_DONT_CHECK));
        assertEquals(2, count(none, "r"));
    }
}
