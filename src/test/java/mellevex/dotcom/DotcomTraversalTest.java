/*
 * Tests the hub traversal handlers against one fake child hub and a database seeded with one
 * study. setUp writes a config in which testhub has children child and far, both pointing at the
 * same fake server, creates the study directory and report, and inserts study and object rows. The
 * server records every request body in bodies and answers with a CHILD line and a visited list
 * naming all three hubs. The tests check that study data is collected here first and then fetched
 * from children, that already visited hubs are skipped, and how ObsoleteStudyTraversal obsoletes
 * or deletes depending on MULTIHUB_DELETE_MODE and the keep-hub ls file.
 */
package mellevex.dotcom;

import com.sun.net.httpserver.HttpServer;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.MultipartRequest;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class DotcomTraversalTest {
    static final String ENV_TMP = System.getenv("TMP");
    /**
     * Request bodies seen by the fake hub during one test; the counts assert how many remote hops
     * the traversal made.
     */
    final List<String> bodies = new ArrayList<>();

    /**
     * Binds each argument to its placeholder, starting at index 1, then runs the statement as an
     * update.
     */
    static void sql(String s, Object... args) throws Exception {
        PreparedStatement st = IMEnv.getDB().prepareStatement(s);
        for (int i = 0; i < args.length; i++)
            st.setObject(i + 1, args[i]);
        st.executeUpdate();
    }

    /** This hub testhub with children child and far, both served by a fake hub; a study on all three. */
    File setUp(String uid, String mode) throws Exception {
        HttpServer srv = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        srv.createContext("/cases/traversal.jsp", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes()));
            // The reply reports every hub as visited, so after one hop the traversal has no hub
            // left to contact.
            byte[] b = "CHILD\n#VISITED=testhub child far\n".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        srv.start();
        String url = "http://localhost:" + srv.getAddress().getPort();
        new File(System.getenv("CONF")).mkdirs();
        new File(ENV_TMP).mkdirs();
        // All three hubs are DB-only, and the delete mode line is written only when a mode is
        // given.
        Files.writeString(new File(System.getenv("CONF"), "dotcom.rec").toPath(), "SELF=testhub\nHUBS=testhub child far\ntesthub.DBONLY=true\nchild.URL="
            + url + "\nchild.DBONLY=true\nfar.URL=" + url + "\nfar.DBONLY=true\n" + (mode == null ? "" : "MULTIHUB_DELETE_MODE=" + mode + "\n"));
        File dir = new File(System.getenv("DATA_HOME"), uid);
        new File(dir, ".info").mkdirs();
        // Removes the obsolete marker and the nuked file left by earlier runs so the assertions
        // see only this run's output.
        new File(dir, ".info/obsinfo.rec").delete();
        new File(ENV_TMP, "nuked." + uid).delete();
        Files.writeString(new File(dir, ".info/storestate.rec").toPath(), "OWNER=testhub\nDEVICES=child far\n");
        Files.writeString(new File(dir, ".info/report.txt").toPath(), "Findings: none\n");
        Files.writeString(new File(dir, "f1").toPath(), "1");
        Files.writeString(new File(dir, "f3").toPath(), "3");
        // The like pattern with the UID prefix also clears the secondary ".sc" study row.
        for (String t : new String[]{"Dcstudy", "Dcobject"})
            sql("delete from " + t + " where STYIUID like ?", uid + "%");
        sql("insert into Dcstudy values (?,'u1',null,'Doe^J','P1','CT','20240101','d')", uid);
        // A second study whose third column holds the main UID, so deleting the main study also
        // has to remove it.
        sql("insert into Dcstudy values (?,'bob',?,'Doe^J','P1','CT','20240101','d')", uid + ".sc", uid);
        sql("insert into Dcobject values (?,'s1',1,'one','f1',1,'sop1',1,10,null,'')", uid);
        // f2's row carries a value in the tenth column, and the study-data test expects f2 to be
        // missing from the output.
        sql("insert into Dcobject values (?,'s1',1,'one','f2',2,'sop2',1,10,'1.2.826.0.1.3680043.2.93.7','')", uid);
        sql("insert into Dcobject values (?,'s2',2,'two','f3',1,'sop3',1,10,'other','')", uid);
        return dir;
    }

    /**
     * Parameters come as name/value pairs; an odd count would throw on the missing value.
     */
    String handle(String... params) throws Exception {
        IMSession session = new IMSession(new StringWriter(), "u");
        MultipartRequest mp = session.getMpRequest();
        for (int i = 0; i < params.length; i += 2)
            mp.addParam(params[i], params[i + 1], 0);
        return DotcomTraversal.handle(session);
    }

    @Test
    void studyDataFromThisHubThenEachChildOnce() throws Exception {
        setUp("4.1", null);
        String a = handle("cTraversal", "GetStudyDataTraversal", "cStudy", "4.1");
        // Output starts with the owner, then the Dcstudy row fields, with no NOBJ field.
        assertTrue(a.startsWith("OWNERD=testhub\nSTART Dcstudy\nSTART row\nFOLD:u1\n"), a);
        assertTrue(a.contains("PNAM:Doe^J\n") && !a.contains("NOBJ"), a);
        assertTrue(a.contains("START series\nSRUI:s1\nSRNM:1\nSRDS:one\nSTART file\nFNAM:f1\n"), a);
        assertTrue(a.contains("END series\nSTART series\nSRUI:s2\n") && !a.contains("FNAM:f2"), a);
        assertTrue(a.contains("START Report\nFindings: none\nEND Report\nLAST_MODIFIED:"), a);
        // The child's CHILD line is appended after this hub's data, and the visited line is
        // removed.
        assertTrue(a.endsWith("\nCHILD\n"), a);
        assertEquals(1, bodies.size());
        // The single request carries the visited list so far and names the traversal.
        assertTrue(bodies.get(0).contains("testhub child") && bodies.get(0).contains("GetStudyDataTraversal"));
    }

    @Test
    void aHopSkipsVisitedHubsAndTellsWhichItVisited() throws Exception {
        setUp("4.2", null);
        // For an unknown study nothing is sent; the reply is just the visited list with this hub
        // appended.
        assertEquals("#VISITED=child far testhub\n", handle("cTraversal", "GetStudyDataTraversal", "cStudy", "4.2x", "cVisited", "child far"));
        // With child already visited, only far is asked, and the result ends with the merged
        // visited list child testhub far.
        assertTrue(handle("cTraversal", "GetStudyDataTraversal", "cStudy", "4.2", "cVisited", "child").endsWith("CHILD\n#VISITED=child testhub far\n"));
        // Only one request is counted across both calls, the one from the second call.
        assertEquals(1, bodies.size());
    }

    /**
     * Captures System.err during the traversal and appends it to the result, restoring the stream
     * in finally; child and far are passed as already visited, and keep is an optional one-hub
     * set.
     */
    String obsolete(String uid, String keep) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Set<String> visited = new HashSet<>(List.of("child", "far"));
            return new ObsoleteStudyTraversal(uid, "s1", "alice", "other", keep == null ? null : Set.of(keep))
                .traverse(new IMSession(new StringWriter(), "u"), visited) + log;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void obsoleteOrDeleteByTheSettingAndShortcutsGo() throws Exception {
        File dir = setUp("4.3", null);
        String a = obsolete("4.3", null);
        assertTrue(a.contains("#RESULT: OK") && a.contains("PNAME=\"Doe^J\" MODALITY=\"CT\""), a);
        // With no mode set, the study is only marked obsolete, and WHOLE=true is written to
        // obsinfo.rec.
        assertEquals("WHOLE=true\n", Files.readString(new File(dir, ".info/obsinfo.rec").toPath()));
        setUp("4.4", "delete");
        // In delete mode, the directory, an empty nuked marker and both study rows (including the
        // ".sc" row) are checked.
        assertTrue(obsolete("4.4", null).contains("#RESULT: OK"));
        assertFalse(new File(System.getenv("DATA_HOME"), "4.4").exists());
        assertEquals(0, new File(ENV_TMP, "nuked.4.4").length());
        for (String uid : new String[]{"4.3.sc", "4.4", "4.4.sc"})
            assertFalse(IMEnv.getDB().createStatement().executeQuery("select * from Dcstudy where STYIUID='" + uid + "'").next(), uid);
    }

    @Test
    void aKeepHubChecksTheLsFile() throws Exception {
        // testhub is the keep hub, so the traversal compares the directory against the ls file for
        // series s1.
        File dir = setUp("4.5", "delete");
        File ls = new File(ENV_TMP, "multihub.s1.ls");
        ls.delete();
        // Without the ls file the traversal reports that it could not read it.
        assertTrue(obsolete("4.5", "testhub").contains("#RESULT: ERROR: Ls file could not be read"));
        Files.writeString(ls.toPath(), "f1\n");
        // A file that exists on disk but is missing from the ls list is reported as new, and the
        // file is left in place.
        assertTrue(obsolete("4.5", "testhub").contains("#RESULT: ERROR: new file in study directory f3"));
        assertTrue(new File(dir, "f3").exists());
    }
}
