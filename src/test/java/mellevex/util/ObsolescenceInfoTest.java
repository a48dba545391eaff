/*
 * Tests ObsolescenceInfo against DATA_HOME/<study>/.info/obsinfo.rec and marker files
 * TMP/nuked.<study>. A study counts as obsolete when its record says WHOLE=true, which also
 * creates an empty marker, or when a marker already exists. A single file counts as obsolete when
 * it is listed by name or acquired at or before the invalidation moment. The helpers need the
 * external dump2dcm tool on the path.
 */
package mellevex.util;

import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomParser;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static mellevex.util.ObsolescenceInfo.*;
import static org.junit.jupiter.api.Assertions.*;

class ObsolescenceInfoTest {
    static File dir(String study) {
        File d = new File(System.getenv("DATA_HOME"), study);
        new File(d, ".info").mkdirs();
        new File(System.getenv("TMP")).mkdirs();
        return d;
    }

    static String dicom(File d, String name, String dump) throws Exception {
        File f = new File(d, name);
        Files.writeString(new File(d, name + ".txt").toPath(), dump);
        // The text dump is turned into a DICOM file; a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder("dump2dcm", "-q", f + ".txt", f.getPath()).start().waitFor());
        return f.getPath();
    }

    static String acq(String date, String time) {
        // These are the DICOM acquisition date and acquisition time tags.
        return "(0008,0022) DA [" + date + "]\n(0008,0032) TM [" + time + "]\n";
    }

    @Test
    void wholeStudyFromNukeFileOrObsinfo() throws Exception {
        String s = "1.2.7." + System.nanoTime();
        File nuke = new File(System.getenv("TMP"), "nuked." + s);
        File obs = new File(dir(s), ".info/obsinfo.rec");
        assertFalse(isStudyObsolete(s) || nuke.exists());
        Files.writeString(obs.toPath(), "WHOLE=true\n");
        assertTrue(isStudyObsolete(s));
        assertEquals(0, nuke.length());
        assertTrue(nuke.exists());

        String gone = "1.2.7.nuked." + System.nanoTime();
        assertTrue(new File(System.getenv("TMP"), "nuked." + gone).createNewFile());
        assertTrue(isStudyObsolete(gone));
    }

    @Test
    void filesAndAcquisitionEdges() throws Exception {
        String s = "1.2.7." + System.nanoTime();
        File d = dir(s);
        File obs = new File(d, ".info/obsinfo.rec");
        // The cutoff is 2024-01-01 10:15:00. at.dcm, exactly equal, is obsolete and later.dcm, one
        // second past, is not. named.dcm is obsolete by name despite its 2025 date. nodate.dcm has
        // no acquisition tags and is not obsolete.
        Files.writeString(obs.toPath(), "FILES=named.dcm\nINVALIDATE_DATE=20240101\nINVALIDATE_TIME=101500\n");
        String named = dicom(d, "named.dcm", acq("20250101", "000000"));
        String at = dicom(d, "at.dcm", acq("20240101", "101500"));
        String later = dicom(d, "later.dcm", acq("20240101", "101501"));
        String before = dicom(d, "before.dcm", acq("20231231", "235959"));
        String after = dicom(d, "after.dcm", acq("20240102", "000000"));
        String noDate = dicom(d, "nodate.dcm", "(0010,0020) LO [P1]\n");
        DicomParser dp = new DicomParser(named);
        dp.parse();
        // The check accepts either a parsed DicomFile or a path.
        assertTrue(isDicomFileObsolete(s, DicomFile.createDicomFile(dp)));
        assertTrue(isDicomFileObsolete(s, at));
        assertTrue(isDicomFileObsolete(s, before));
        assertFalse(isDicomFileObsolete(s, later));
        assertFalse(isDicomFileObsolete(s, after));
        assertFalse(isDicomFileObsolete(s, noDate));
        // After the checks the marker holds a copy of the invalidation date and the FILES list.
        IMProperties nuke = new IMProperties();
        nuke.recRead(System.getenv("TMP") + "/nuked." + s);
        assertEquals("20240101", nuke.getProperty("INVALIDATE_DATE"));
        assertEquals("named.dcm", nuke.getProperty("FILES").trim());

        Files.writeString(obs.toPath(), "INVALIDATE_DATE=20240101\nINVALIDATE_TIME=101501\n");
        // The record's modification time is moved forward two seconds so the rewrite is seen as
        // newer.
        obs.setLastModified(obs.lastModified() + 2000);
        assertTrue(isDicomFileObsolete(s, later));
        // named.dcm stays obsolete although the rewritten record no longer lists it and its 2025
        // acquisition is after the cutoff.
        assertTrue(isDicomFileObsolete(s, named));
    }
}
