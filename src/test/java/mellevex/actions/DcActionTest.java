package mellevex.actions;

import mellevex.exception.IMListFileReadException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import org.junit.jupiter.api.Test;

import java.io.*;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.time.LocalTime;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class DcActionTest {
    static final String U = System.getenv("USERS_DATA");
    StringWriter out = new StringWriter();
    IMSession session = new IMSession(out, "tester");

    /** A list "l" of owner (a user or #group) holding the studies of patient name tag. */
    static void list(String owner, String tag, String extra, String... studies) throws Exception {
        File dir = new File(U, owner + "/filters");
        if (dir.exists())
            for (File f : dir.listFiles())
                f.delete();
        dir.mkdirs();
        Files.writeString(new File(dir, "l.rec").toPath(), "PNAM=" + tag + "\n" + extra);
        IMEnv.getDB().createStatement().executeUpdate("delete from Dcstudy where PNAME='" + tag + "'");
        add(tag, studies);
    }

    static void add(String tag, String... studies) throws Exception {
        for (String s : studies) {
            PreparedStatement st = IMEnv.getDB().prepareStatement("insert into Dcstudy (STYIUID, PNAME) values (?, ?)");
            st.setString(1, s);
            st.setString(2, tag);
            st.executeUpdate();
        }
    }

    static String read(String user, String name) throws IOException {
        File f = new File(U, user + "/filters/" + name);
        return f.exists() ? Files.readString(f.toPath()).trim().replace('\n', ' ') : null;
    }

    DcAction action(String user) {
        DcAction a = new NotifyAction();
        a.setList(user, "l");
        return a;
    }

    void configure(String user, String... params) throws Exception {
        Map<String, String[]> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], new String[] {params[i + 1]});
        action(user).processInput(session, map, user);
    }

    String stderr(Callable run) throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            run.call();
        } finally {
            System.setErr(old);
        }
        return err.toString();
    }

    interface Callable { void call() throws Exception; }

    @Test
    void configureEnablesEditsAndDisables() throws Exception {
        list("conf", "CONF", "", "conf.1", "conf.2");
        String log = stderr(() -> configure("conf", "cEnabled", "on", "cChunkSize", "5", "cSchedule", "daily", "cSchedTime", "7"));
        assertTrue(log.contains("ADMIN actionEnable") && log.contains("ACTIONS_CHUNKSIZE=\"5\""), log);
        assertEquals("conf.1 conf.2", read("conf", "l.testhub.notify"));
        assertEquals("CHUNKSIZE=5 SCHEDULE=daily SCHTIME=7", read("conf", "l.testhub.notify.cfg"));
        assertTrue(stderr(() -> configure("conf", "cEnabled", "on", "cApplyToCurrent", "true")).contains("actionEdit"));
        assertEquals("", read("conf", "l.testhub.notify"));
        assertTrue(stderr(() -> configure("conf", "cSchedule", "immediately")).contains("actionDisable"));
        assertNull(read("conf", "l.testhub.notify"));
    }

    @Test
    void checkRunsNewStudiesOfGroupListWithoutMPR() throws Exception {
        list("#grp", "GRP", "EXPAND=true\n", "grp.1", "grp.2");
        IMEnv.getDB().createStatement().executeUpdate("delete from Dcobject where STYIUID like 'grp.%'");
        IMEnv.getDB().createStatement().executeUpdate("insert into Dcobject (STYIUID, SERIESUID, FILENAME, IMGTYPE) values "
                + "('grp.1', 'grp.1.1', 'a', 'ORIGINAL'), ('grp.1', 'grp.1.1', 'b', null), ('grp.2', 'grp.2.1', 'c', 'DERIVED\\\\MPR')");
        DcAction a = new NotifyAction();
        a.setGroupList("grpu", "l", "grp");
        a.processInput(session, Map.of("cEnabled", new String[] {"on"}, "cApplyToCurrent", new String[] {"true"}), "grpu");
        String log = stderr(() -> a.checkAction(session));
        assertTrue(out.toString().contains("Call Notify for studies: grp.1 grp.1.1<BR>"), out.toString());
        assertTrue(log.contains("list with new study: grp.1.1"), log);
        assertEquals("grp.1 grp.1.1", read("#grp", "l.testhub.notify.usr.grpu"));
        out.getBuffer().setLength(0);
        a.checkAction(session);
        assertFalse(out.toString().contains("Call"));
        new File(U, "#grp/filters/l.rec").delete();
        a.checkAction(session);
        assertNull(read("#grp", "l.testhub.notify.usr.grpu"));
        assertNull(read("#grp", "l.testhub.notify.cfg"));
    }

    @Test
    void keepInStepRenameAndDelete() throws Exception {
        list("ren", "REN", "", "ren.1");
        configure("ren", "cEnabled", "on", "cApplyToCurrent", "true");
        DcAction a = action("ren");
        a.generateCurrentStateTmpFile(session);
        a.renameStateTmpFile(session);
        assertEquals("ren.1", read("ren", "l.testhub.notify"));
        add("REN", "ren.2");
        a.generateAddList(session);
        assertEquals("ren.2", read("ren", "l.testhub.notify.add"));
        a.rename("m");
        assertEquals("ren.1", read("ren", "m.testhub.notify"));
        assertNotNull(read("ren", "m.testhub.notify.cfg"));
        DcAction m = new NotifyAction();
        m.setList("ren", "m");
        assertTrue(stderr(() -> m.delete()).contains("actionDelete"));
        assertNull(read("ren", "m.testhub.notify"));
        assertNull(read("ren", "m.testhub.notify.cfg"));
        assertThrows(IMListFileReadException.class, () -> m.generateAddList(session));
    }

    @Test
    void chunksLeaveTheRestInTheAddFileUntilItIsEmpty() throws Exception {
        list("ch", "CH", "", "ch.1", "ch.2", "ch.3");
        configure("ch", "cEnabled", "on", "cApplyToCurrent", "true", "cChunkSize", "1");
        action("ch").generateAddList(session);
        String[] state = {"ch.1", "ch.1 ch.2", "ch.1 ch.2 ch.3"}, rest = {"ch.2 ch.3", "ch.3", null};
        for (int i = 0; i < 3; i++) {
            action("ch").checkAction(session);
            assertEquals(state[i], read("ch", "l.testhub.notify"));
            assertEquals(rest[i], read("ch", "l.testhub.notify.add"));
        }
    }

    @Test
    void dailyScheduleRunsOnceInsideItsHour() throws Exception {
        list("dy", "DY", "", "dy.1");
        while (LocalTime.now().getMinute() == 59 && LocalTime.now().getSecond() >= 30)
            Thread.sleep(1000); // checkAction reads the clock again: start at least half a minute before the hour turns
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        configure("dy", "cEnabled", "on", "cApplyToCurrent", "true", "cSchedule", "daily", "cSchedTime", "" + (hour + 2) % 24);
        action("dy").checkAction(session);
        assertEquals("", read("dy", "l.testhub.notify"));
        configure("dy", "cEnabled", "on", "cSchedule", "daily", "cSchedTime", "" + hour);
        action("dy").checkAction(session);
        assertEquals("dy.1", read("dy", "l.testhub.notify"));
        add("DY", "dy.2");
        action("dy").checkAction(session);
        assertTrue(out.toString().contains("has run already"));
        assertEquals("dy.1", read("dy", "l.testhub.notify"));
    }
}
