/*
 * Marks a study obsolete, or deletes it, on each database-only hub of a dotcom traversal except
 * the target hub. Parameters travel between hops as cStudy, cSession, cUser, cTarget and repeated
 * cKeepHubs values, and getChildren follows the devices listed in the study's StoreState. On a hub
 * named in the keep list, doJob first compares the study directory with a listing file for the
 * session and stops if the directory holds anything new. Each run that acts writes an operation
 * log entry and returns text ending in a "#RESULT:" marker with OK or ERROR.
 */
package mellevex.dotcom;

import mellevex.dcprocessing.StudyRemover;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

public class ObsoleteStudyTraversal extends DotcomTraversal
{
  private String m_study = null;
  private String m_session = null;
  private String m_user = null;
  private String m_target = null;
  /**
   * Hubs that must check the study directory against the listing file before acting; null means no
   * hub does.
   */
  private String[] m_keepHubs = null;

  protected ObsoleteStudyTraversal()
  {

  }

  public ObsoleteStudyTraversal(String studyiuid, String session, String user,
    String target, Set<String> keepHubs)
  {
    m_study = studyiuid;
    m_session = session;
    m_user = user;
    m_target = target;

    // A null set stays null; otherwise the hub ids are copied into an array so they can be sent as
    // repeated request values.
    if (null == keepHubs)
      m_keepHubs = null;
    else
      m_keepHubs = keepHubs.toArray(new String[0]);
  }

  protected boolean amILeaf()
  {
    try
    {
      return !DotcomConfig.selfDevice().isDbOnly();
    }
    catch(IMException ex)
    {
      Helper.ERRORLOG("ObsoleteStudyTraversal.amILeaf", "EXCEPTION: "+Helper.throwable2String(ex));
      return true;
    }
  }

  protected String doJob(IMSession session, boolean bDbOnly, boolean bPreviouslyIgnored)
  {
    Helper.DEBUG("ObsoleteStudyTraversal runs, user: "+m_user+
      " ,target: "+m_target+ " ,study: "+m_study);

    // Only database-only nodes act; the others return an empty string.
    if (!bDbOnly)
      return "";

    DotcomDevice dd;
    try
    {
      dd = DotcomConfig.selfDevice();
    }
    catch(IMException ex)
    {
      Helper.ERRORLOG("ObsoleteStudyTraversal.doJob", "EXCEPTION: "+Helper.throwable2String(ex));
      return "";
    }

    // The hub named as target is left untouched and returns an empty result.
    if (dd.getId().equals(m_target))// equals null is always false
      return "";

    String ret = "";

    String patient = null;
    String modality = null;

    Syslog sl = new Syslog("cmh_obsolete", 0x00, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

    //collect the log properties
    ResultSet resSet;
    try
    {
      PreparedStatement stmt = IMEnv.getDB().prepareStatement("select * from "+IMEnvBase.getEnv("STUDYTBL")+
        " where STYIUID=?");
      stmt.setString(1, m_study);
      resSet = stmt.executeQuery();
      // Patient name and modality only fill in the log entry; if the row is missing or the query
      // fails, they stay null and the operation continues.
      if (resSet.first())
      {
        patient = resSet.getString("PNAME");
        modality = resSet.getString("MODALITY");
      }
      stmt.close();
    }
    catch (java.sql.SQLException ex)
    {
      Helper.DEBUG("SQL error in obsoleteStudy.jsp when collecting log properties:",
        Helper.throwable2String(ex));
    }

    boolean bKeepOrInvestigate = false;
    // bKeepOrInvestigate becomes true only when this hub's id appears in the keep list.
    if (m_keepHubs != null)
      for (int i = 0; i < m_keepHubs.length; i++)
        if (dd.getId().equals(m_keepHubs[i]))
        {
          bKeepOrInvestigate = true;
          break;
        }

    String logmsg = bKeepOrInvestigate?"Check for new objects":"Do not check new objects";

    OperLogEntry le = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "cmhdelete");
    le.setField(OperLogEntry.FIELD.USER, m_user);
    le.setField(OperLogEntry.FIELD.STUDY, m_study);
    le.setField(OperLogEntry.FIELD.PNAME, patient);
    le.setField(OperLogEntry.FIELD.MODALITY, modality);
    le.setField(OperLogEntry.FIELD.HOST, m_target);
    le.setField(OperLogEntry.FIELD.MESSAGE, logmsg);
    le.log(sl, 6);

    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
    // The listing file is read from TMP under a name built from the session id, so session abc
    // reads TMP/multihub.abc.ls.
    String lsname = "multihub."+m_session+".ls";
    String localfiles = IMEnvBase.getEnv("TMP")+"/"+lsname;

    //first read the ls file;

    Set filesFromLs = new TreeSet();
    //parse ls file and check

    if (bKeepOrInvestigate)
    {
      try
      {
        // A session value that adds path components makes the name differ from its own file-name
        // part, and it is rejected through the same error result as an unreadable file.
        if (!lsname.equals(new File(lsname).getName()))
          throw new IOException("Invalid ls file name: "+lsname);
        BufferedReader reader = new BufferedReader(new FileReader(localfiles));
        String line = null;
        while (null != (line = reader.readLine()))
          filesFromLs.add(line);
        reader.close();
      }
      catch(IOException ioe)
      {
        le.setField(OperLogEntry.FIELD.MESSAGE, "Ls file could not be read");
        le.log(sl, 3);
        return "#RESULT: ERROR: Ls file could not be read";
      }

      File studyDir = new File(dir);
      String[] entries = studyDir.list();
      if (entries == null)//unreadable dir
      {
        le.setField(OperLogEntry.FIELD.MESSAGE, "Error listing study directory");
        le.log(sl, 3);
        return "#RESULT: ERROR: Error listing study directory";
      }

      // Entries starting with "." are ignored; any other name missing from the listing stops the
      // operation before anything is changed, and the first such name is reported.
      for (int i = 0; i < entries.length; i++)//check if any new file is in this dir
        if (!entries[i].startsWith(".") && !filesFromLs.contains(entries[i]))
        {//found new file -> make user investigate
          le.setField(OperLogEntry.FIELD.MESSAGE,
            "new file in study directory "+entries[i]);
          le.log(sl, 3);
          return "#RESULT: ERROR: new file in study directory "+entries[i];
        }
    }

    // The actor recorded for the removal falls back from the cUser value to the session's regID,
    // then to "system".
    String actor = (m_user == null) ? session.regID : m_user;
    if (actor == null)
      actor = "system";

    //do delete study or obsolete study
    boolean success;
    MultihubDeleteMode mdm = MultihubDeleteMode.OBSOLETE;
    // this may throw an exception
    try
    {
      // If reading the configuration throws, OBSOLETE stays in effect; only NUKE deletes, while
      // OBSOLETE and AUTO both mark the study obsolete.
      mdm = DotcomConfig.getConfig().getMultihubDeleteMode();
    }
    catch (IMException ee)
    {
      // mdm will keep default (OBSOLETE)
    }
    Helper.DEBUG("ObsoleteStudyTraversal", "Multi-hub delete mode: "+mdm);
    if (mdm == MultihubDeleteMode.NUKE)
    {
      Helper.DEBUG("ObsoleteStudyTraversal", "Deleting "+m_study);
      ret += "Deleting study ["+actor+"]";

      success = StudyRemover.nukeStudy(null, m_study, null, actor, false);
    }
    else
    {
      Helper.DEBUG("ObsoleteStudyTraversal", "Setting "+m_study+" obsolete");
      ret += "Start setting study obsolete ["+actor+"]";

      success = StudyRemover.obsoleteStudy(null, m_study, null, actor);
    }

    // On failure, the text gathered so far is returned with an ERROR marker and shortcut removal
    // is skipped.
    if (!success)
    {
      le.setField(OperLogEntry.FIELD.MESSAGE, "An error occured while "+
        (mdm == MultihubDeleteMode.NUKE?"deleting study":"setting study obsolete"));
      le.log(sl, 3);
      return ret + "#RESULT: ERROR";
    }

    //remove shortcuts if any
    ret += "Remove shortcuts if any ["+actor+"]";

    try
    {
      // Shortcuts are other studies whose SRCSTUDY points at this one, and the inequality excludes
      // the study's own row; each one is removed from the folder named in its FOLDER column.
      PreparedStatement stmt = IMEnv.getDB().prepareStatement("select STYIUID, FOLDER from "+IMEnvBase.getEnv("STUDYTBL")+
        " where SRCSTUDY=? AND SRCSTUDY != STYIUID");
      stmt.setString(1, m_study);
      resSet = stmt.executeQuery();

      while (resSet.next())
      {
        String link_study = resSet.getString("STYIUID");
        String link_user = resSet.getString("FOLDER");
        StudyRemover.removeStudy(null, link_study, link_user, actor, true);
      }
      stmt.close();
    }
    catch (java.sql.SQLException ex)
    {
      // A SQL failure here is only logged, and the result still ends with OK because the study
      // itself was already handled.
      Helper.ERRORLOG("cmhdelete", "SQL error when removing shortcuts for "
        + m_study + ": " + Helper.throwable2String(ex));
    }

    ret += "#RESULT: OK";
    Helper.DEBUG("ObsoleteStudyTraversal result: "+ret);
    return ret;
  }

  protected String[] getChildren()
  {
    StoreState rec = new StoreState(m_study);
    try
    {
      rec.load();
    }
    catch(IMException ex)
    {
      // A failed load is only logged, and the devices are still read from the record.
      Helper.ERRORLOG("ObsoleteStudyTraversal.getChildren", "EXCEPTION: "+Helper.throwable2String(ex));
    }

    return rec.getDotcomDevices(true);
  }

  public void readParams(IMSession session) throws java.io.IOException
  {
    MultipartRequest mpreq = session.getMpRequest();

    m_study = mpreq.getParameter("cStudy");
    m_session = mpreq.getParameter("cSession");
    m_user = mpreq.getParameter("cUser");
    m_target = mpreq.getParameter("cTarget");
    // getParameterValues collects every cKeepHubs value sent by the previous hop.
    m_keepHubs = mpreq.getParameterValues("cKeepHubs");
  }

  protected void addParams(IMSession session)
  {
    MultipartRequest mpreq = session.getMpRequestForIssue();
    mpreq.addOrReplaceParam("cStudy", m_study, 0);
    mpreq.addOrReplaceParam("cSession", m_session, 0);
    // A missing user is sent as an empty string.
    mpreq.addOrReplaceParam("cUser",
      ((m_user != null)?m_user:""), 0);
    mpreq.addOrReplaceParam("cTarget",  m_target, 0);

    //append to request hubs to check ls file
    if (mpreq.getParameter("cKeepHubs")==null && null != m_keepHubs)
      for (int i=0; i < m_keepHubs.length; i++)
        mpreq.addParam("cKeepHubs", m_keepHubs[i], 0);
  }
}
