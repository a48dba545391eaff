/*
 * Three operations on one study, each logging the actor's name: a full delete of its database rows
 * and repository files, an obsolete mark in a record file under its data directory, and removal of
 * its row from one folder. Each returns a success flag. nukeStudy and removeStudy log SQL or I/O
 * failures with Helper.ERRORLOG instead of throwing.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.stream.Stream;

/** Removes studies. The boolean arguments are the callers' flags; nothing here depends on them. */
public class StudyRemover
{
  /** Deletes the study's rows and files and leaves an empty $TMP/nuked.&lt;study&gt;. */
  public static boolean nukeStudy(IMSession session, String study, String folder, String actor, boolean b)
  {
    try
    {
      // The tables are cleared in turn by the same STYIUID match. If one delete fails, the tables
      // already cleared stay cleared and the method returns false.
      for (String table : new String[]{ IMEnvBase.getEnv("STUDYTBL"), "Dcobject", "Dcreport" })
      {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement("delete from "+table+" where STYIUID=?");
        stmt.setString(1, study);
        stmt.executeUpdate();
        stmt.close();
      }
      // A null location skips the file removal, but the marker and the log line still follow.
      String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
      if (dir != null)
        try (Stream<Path> files = Files.walk(new File(dir).toPath()))
        {
          // Reverse order puts each entry before its parent directory, so every directory is empty
          // when it is deleted (dir/a/b.dcm, then dir/a, then dir). The walk root goes too.
          for (Path p : (Iterable<Path>)files.sorted(Comparator.reverseOrder())::iterator)
            Files.delete(p);
        }
      // The marker is reached only after every delete succeeded; any exception before it skips it.
      Files.write(new File(IMEnvBase.getEnv("TMP"), "nuked."+study).toPath(), new byte[0]);
      Helper.INFOLOG(actor+" deleted study "+study);
      return true;
    }
    catch(SQLException | IOException ex)
    {
      Helper.ERRORLOG("StudyRemover.nukeStudy", study+": "+Helper.throwable2String(ex));
      return false;
    }
  }

  /** Marks the whole study obsolete: WHOLE=true in &lt;study dir&gt;/.info/obsinfo.rec. */
  public static boolean obsoleteStudy(IMSession session, String study, String folder, String actor)
  {
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
    // .info must exist or be creatable, otherwise the method returns false without logging.
    if (dir == null || !(new File(dir, ".info").isDirectory() || new File(dir, ".info").mkdir()))
      return false;
    IMProperties rec = new IMProperties();
    // The record is read before WHOLE is set, so the rewrite starts from its current contents.
    rec.recRead(dir+"/.info/obsinfo.rec");
    rec.setProperty("WHOLE", "true");
    rec.recWrite(dir+"/.info/obsinfo.rec");
    Helper.INFOLOG(actor+" set study "+study+" obsolete");
    // Success is judged by the record file being present after the write.
    return new File(dir, ".info/obsinfo.rec").isFile();
  }

  /** Removes the study's row in one folder (a shortcut). */
  public static boolean removeStudy(IMSession session, String study, String folder, String actor, boolean b)
  {
    // Only the row matching both study and folder goes; Dcobject, Dcreport and files stay. A
    // folder without that row still returns true, because the update count is not checked.
    try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("delete from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=? and FOLDER=?"))
    {
      stmt.setString(1, study);
      stmt.setString(2, folder);
      stmt.executeUpdate();
      Helper.INFOLOG(actor+" removed study "+study+" from "+folder);
      return true;
    }
    catch(SQLException ex)
    {
      Helper.ERRORLOG("StudyRemover.removeStudy", study+": "+Helper.throwable2String(ex));
      return false;
    }
  }
}
