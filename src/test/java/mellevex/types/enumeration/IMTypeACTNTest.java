/*
 * Verifies that IMTypeACTN merges built-in actions with user actions read from useractions.conf,
 * taken first from the CONF folder and otherwise from CASES_HOME/cfg. calcActions must run after
 * each file change for enumValues to reflect it.
 */
package mellevex.types.enumeration;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class IMTypeACTNTest {
    @Test
    void userActionsAreAddedAndAllSortedCaseInsensitively() throws Exception {
        File conf = new File(System.getenv("CONF"), "useractions.conf");
        conf.getParentFile().mkdirs();
        // The comment and blank lines must be skipped, surrounding spaces trimmed, and each entry
        // prefixed with User_.
        Files.writeString(conf.toPath(), "# a comment\nburn\n\n  Anonymize \n");
        try {
            IMTypeACTN.calcActions();
            List<String> values = Arrays.asList(new IMTypeACTN().enumValues());
            assertTrue(values.containsAll(List.of("User_burn", "User_Anonymize", "cmhdelete", "actionEnable")));
            assertFalse(values.stream().anyMatch(v -> v.contains("#") || v.equals("User_")));
            // Each adjacent pair must be in non-decreasing case-insensitive order.
            for (int i = 1; i < values.size(); i++)
                assertTrue(values.get(i - 1).compareToIgnoreCase(values.get(i)) <= 0, values.get(i));
        } finally {
            conf.delete();
        }
        // With the CONF file deleted, the fallback file's entries replace the earlier user
        // actions.
        File fallback = new File(System.getenv("CASES_HOME"), "cfg/useractions.conf");
        fallback.getParentFile().mkdirs();
        Files.writeString(fallback.toPath(), "print2\n");
        IMTypeACTN.calcActions();
        // The file is removed before enumValues is read, so the list comes from what calcActions
        // stored.
        fallback.delete();
        List<String> values = Arrays.asList(new IMTypeACTN().enumValues());
        assertTrue(values.contains("User_print2"));
        assertFalse(values.contains("User_burn"));
    }
}
