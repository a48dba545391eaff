/*
 * Tests StudyCoercer.coerce against a real study directory: before each test a one-image DICOM
 * study is built with dump2dcm, a coercion file that renames the patient is written, and the hub
 * config names this hub as the owner. The first two tests apply the coercion locally, once with
 * the study lock free and once with it held by another session. The third points ownership at a
 * fake HTTP hub and checks that the request goes there instead of changing the local file.
 */
package mellevex.dcprocessing;

import com.sun.net.httpserver.HttpServer;
import mellevex.imsession.IMSession;
import mellevex.util.IMLock;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class StudyCoercerTest {
    static final String STUDY = "1.2.826.5.1";
    /**
     * The study directory is named after the study UID under DATA_HOME, and the lock file is named
     * after the UID under TMP.
     */
    File studyDir = new File(System.getenv("DATA_HOME"), STUDY);
    File coercion = new File(System.getenv("TMP"), "coerce.txt");

    @BeforeEach
    void study() throws Exception {
        // Creating .info also creates the study directory itself, so dump2dcm can write img1.dcm
        // into it.
        new File(studyDir, ".info").mkdirs();
        new File(System.getenv("TMP")).mkdirs();
        File dump = new File(System.getenv("TMP"), "coerce.dump");
        Files.writeString(dump.toPath(), "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [1.2.826.5.1.1]\n"
                + "(0010,0010) PN [Doe^John]\n(0020,000d) UI [" + STUDY + "]\n");
        // A non-zero exit status from dump2dcm fails setup before any test runs.
        assertEquals(0, new ProcessBuilder("dump2dcm", "+te", dump.getPath(), studyDir + "/img1.dcm").start().waitFor());
        // The first line is a comment; the second sets tag (0010,0010) to a new value in tag=value
        // form.
        Files.writeString(coercion.toPath(), "# new name\n(0010,0010)=Roe^Jane\n");
        // By default this hub owns the study; the port only fills in owner.URL, which is not
        // contacted while the owner is testhub.
        writeHubs("testhub", 1);
    }

    /**
     * Declares two hubs, testhub (this one, SELF) and owner, and records the given one as the
     * study's OWNER in storestate.rec.
     */
    void writeHubs(String owner, int port) throws Exception {
        File conf = new File(System.getenv("CONF"));
        conf.mkdirs();
        Files.writeString(new File(conf, "dotcom.rec").toPath(), "SELF=testhub\nHUBS=testhub owner\n"
                + "testhub.URL=http://localhost:1\nowner.URL=http://localhost:" + port + "\n");
        Files.writeString(new File(studyDir, ".info/storestate.rec").toPath(), "OWNER=" + owner + "\n");
    }

    String patientName() throws Exception {
        // The dcmdump output is limited to the patient-name element, so callers can test it with
        // contains(); the exit status is not checked.
        Process p = new ProcessBuilder("dcmdump", "+P", "0010,0010", studyDir + "/img1.dcm").start();
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void coercesHereAndFreesTheLock() throws Exception {
        IMSession session = new IMSession(new StringWriter(), "alice");
        assertTrue(new StudyCoercer(coercion.getPath()).coerce(session, STUDY));
        assertTrue(patientName().contains("Roe^Jane"));
        // After a successful coerce, the session must no longer carry the lock ID, and the lock
        // file under TMP must be gone.
        assertNull(session.sessionVariables.getProperty("IMLockID"));
        assertFalse(new File(System.getenv("TMP"), STUDY + ".lock").exists(), "lock freed after coercion");

        // A coercion line with an unknown tag makes coerce report failure.
        Files.writeString(coercion.toPath(), "NoSuchTag=1\n");
        assertFalse(new StudyCoercer(coercion.getPath()).coerce(session, STUDY));
    }

    @Test
    void refusedWhileAnotherHoldsTheLock() throws Exception {
        IMSession holder = new IMSession(new StringWriter(), "bob");
        holder.sessionVariables = new Properties();
        // Bob takes the study lock, and the returned ID is stored in his session as IMLockID.
        holder.sessionVariables.setProperty("IMLockID", IMLock.lockStudy(holder, STUDY, "Lock", new Properties()));
        try {
            assertFalse(new StudyCoercer(coercion.getPath()).coerce(new IMSession(new StringWriter(), "alice"), STUDY));
            // The refused call leaves the original name in the file.
            assertTrue(patientName().contains("Doe^John"));
        } finally {
            // Unlocking in finally frees the lock for later tests even when an assertion above
            // fails.
            assertNotNull(IMLock.lockStudy(holder, STUDY, "Unlock", new Properties()));
        }
    }

    @Test
    void sentToTheOwningHub() throws Exception {
        // The reply is held in a reference so the same handler can answer OK first and ERROR
        // later.
        AtomicReference<String> answer = new AtomicReference<>("CoerceResult=OK\n");
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is then written into owner.URL.
        HttpServer hub = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        hub.createContext("/cases/savechanges.jsp", ex -> {
            // The query string and body are stored together so the asserts can find each field
            // wherever the client put it.
            received.set(ex.getRequestURI().getQuery() + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        hub.start();
        try {
            // Ownership moves to the hub named owner, served by the fake server.
            writeHubs("owner", hub.getAddress().getPort());
            IMSession session = new IMSession(new StringWriter(), "alice");
            assertTrue(new StudyCoercer(coercion.getPath()).coerce(session, STUDY));
            assertTrue(received.get().contains("cRegID=alice") && received.get().contains(STUDY)
                    && received.get().contains("(0010,0010)=Roe^Jane"), received.get());
            // The local file keeps the old name because the change was only sent to the owner.
            assertTrue(patientName().contains("Doe^John"), "coerced on the owner, not here");

            // An ERROR result from the owner must make coerce return false.
            answer.set("CoerceResult=ERROR\n");
            assertFalse(new StudyCoercer(coercion.getPath()).coerce(session, STUDY));
        } finally {
            hub.stop(0);
        }
    }
}
