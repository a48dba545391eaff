/*
 * Gathers a text description of one study on each database-only node of a dotcom traversal.
 * readParams and addParams carry the study uid as cStudy from one hop to the next. getChildren
 * names the devices listed in the study's StoreState, and amILeaf stops descent at nodes that are
 * not database-only. On a database-only node, doJob joins an owner line, the Dcstudy rows, the
 * study's objects grouped by series, the report parser's output and a LAST_MODIFIED line into one
 * newline-terminated string of START/END blocks.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

public class GetStudyDataTraversal extends DotcomTraversal
{
  private String m_study;

  protected GetStudyDataTraversal()
  {

  }

  public GetStudyDataTraversal(String studyiuid)
  {
    m_study = studyiuid;
  }

  /**
   * Also answers true when the self device cannot be read, so a configuration error ends the
   * descent here instead of throwing.
   */
  protected boolean amILeaf()
  {
    try
    {
      return !DotcomConfig.selfDevice().isDbOnly();
    }
    catch(IMException ex)
    {
      Helper.ERRORLOG("GetStudyDataTraversal.amILeaf", "EXCEPTION: "+Helper.throwable2String(ex));
      return true;
    }
  }

  protected String doJob(IMSession session, boolean bDbOnly, boolean bPreviouslyIgnored)
  {
    // Nodes that are not database-only contribute an empty string; null is kept for the error path
    // below.
    if (!bDbOnly)
      return "";

    try
    {
      String ret = "";

      //first see whether the study belongs to this device
      StoreState rec = new StoreState(m_study);
      rec.load();

      String selfid = DotcomConfig.selfId();

      // OWNERD marks that this device owns the study according to its StoreState, and DEVICE that
      // it only holds it; both are followed by "=" and this device's id.
      if (rec.getOwnerDevice().equals(selfid))
        ret += "OWNERD";
      else
        ret += "DEVICE";
      ret += "="+selfid+"\n";

      //then find the study in Dcstudy table
      ret += printStudyTable();

      //then read the objects in this study
      ret += printObjects();

      //then read report
      ret += printReport();

      //then get info about the modification date of the study
      ret += printLastModified();

      return ret+"\n";
    }
    catch(Exception ex)
    {
      Helper.ERRORLOG("GetStudyDataTraversal.doJob", "EXCEPTION: "+Helper.throwable2String(ex));
      // Any failure in the helpers, including the report process, yields null rather than a
      // partial description.
      return null;
    }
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
      // A failed load is only logged, and getDotcomDevices is still asked for the record's
      // devices.
      Helper.ERRORLOG("GetStudyDataTraversal.getChildren", "EXCEPTION: "+Helper.throwable2String(ex));
    }

    return rec.getDotcomDevices(true);
  }

  public void readParams(IMSession session) throws java.io.IOException
  {
    MultipartRequest mpreq = session.getMpRequest();

    m_study = mpreq.getParameter("cStudy");
  }

  protected void addParams(IMSession session)
  {
    MultipartRequest mpreq = session.getMpRequestForIssue();

    mpreq.addOrReplaceParam("cStudy", m_study, 0);
  }

  private String printFieldValue(String field, SQLResult res, IMFieldManager fm) throws java.io.IOException
  {
    // The field manager renders each value in its processable form, and the value is emitted as
    // "FIELD:value" on its own line.
    return field+":"+fm.displayProcessable(res.getValue(field), field)+"\n";
  }

  private String printStudyTable() throws IOException
  {
    String ret = "";

    TableDescriptor tdes = new TableDescriptor(null);

    TableParams tparams = new TableParams();
    IMFieldManager fm = new IMFieldManager("Dcfields", "Dctypes", "Dcstudy");

    String[] allfields = fm.getFields();
    Vector<String> goodfields = new Vector<String>(allfields.length);

    // Calculated fields are left out, so only fields that are not calculated are selected and
    // printed.
    for (String currfield : allfields)
    {
      if (!IMBaseFieldManager.staticIsCalculated(currfield))
      {
        goodfields.add(currfield);
      }
    }

    String[] astrGoodFields = goodfields.toArray(new String[goodfields.size()]);

    Properties propsFilters = new Properties();
    propsFilters.setProperty("SYUI", m_study);

    tparams.setDefaultFilters(propsFilters);
    tparams.setDefaultFields(astrGoodFields);

    tdes.setTableParams(tparams);
    tdes.setFieldManager(fm);
    SQLResult res = new SQLResult(tdes);

    ret += "START Dcstudy\n";
    // Every row matching SYUI is printed with the same field list, and each row is wrapped in
    // START row/END row.
    while (res.next())
    {
      ret += "START row\n";
      for (int i = 0; i < astrGoodFields.length; i++)
      {
        ret += printFieldValue(astrGoodFields[i], res, fm);
      }
      ret += "END row\n";
    }
    ret += "END Dcstudy\n";

    return ret;
  }

  private String printObjects() throws IOException
  {
    String ret = "";

    TableDescriptor tdes = new TableDescriptor(null);

    TableParams tparams = new TableParams();
    IMFieldManager fm = new IMFieldManager("Dcfields", "Dctypes", "Dcobject");

    Properties pfilt = new Properties();
    pfilt.setProperty("SYUI", m_study);
    // Besides the study uid, the object query carries a CRTR filter written in the field manager's
    // searchfilter markup.
    pfilt.setProperty("CRTR", "<searchfilter!~>\"1.2.826.0.1.3680043.2.93.*\"</searchfilter>");
    tparams.setDefaultFilters(pfilt);
    tparams.setDefaultFields(new String[]{ "SRUI", "SRNM", "SRDS", "FNAM", "IMNM", "SPID", "FRNO", "IMSZ" });
    // Sorting by series uid first keeps the rows of one series adjacent, which the grouping loop
    // below relies on.
    tparams.setDefaultSort(new String[]{ "a_SRUI", "a_IMNM", "a_FNAM" });
    tparams.setDefaultPageSize(-1);

    tdes.setTableParams(tparams);
    tdes.setFieldManager(fm);
    SQLResult res = new SQLResult(tdes);

    ret += "START Dcobject\n";

    String prevsrui = null;

    while (res.next())
    {
      String currsrui = res.getValue("SRUI");

      // Rows without a series uid are skipped and produce no file block.
      if (currsrui == null)
        continue;

      // A series block opens whenever the series uid changes. Rows with SRUI A, A, B print START
      // series A, two file blocks, END series, then START series B and one file block, and the END
      // series after the loop closes it.
      if (!currsrui.equals(prevsrui))
      {
        if (prevsrui != null)//not the first series
          ret += "END series\n";

        prevsrui = currsrui;

        ret += "START series\n";
        ret += printFieldValue("SRUI", res, fm);
        ret += printFieldValue("SRNM", res, fm);
        ret += printFieldValue("SRDS", res, fm);
      }

      ret += "START file\n";
      ret += printFieldValue("FNAM", res, fm);
      ret += printFieldValue("IMNM", res, fm);
      ret += printFieldValue("SPID", res, fm);
      ret += printFieldValue("FRNO", res, fm);
      ret += printFieldValue("IMSZ", res, fm);
      ret += "END file\n";
    }
    if (prevsrui != null)
      ret += "END series\n";

    ret += "END Dcobjects\n";

    return ret;
  }

  private String printReport() throws IOException, InterruptedException
  {
    String[] commands =
    {
      IMEnvBase.getEnv("SR_HOME")+"/parserep.sh",
      "-n",
      "-S",
      m_study
    };

    // Because an environment array is given, the script runs with HOME as its only environment
    // variable.
    String[] environ =
    {
      "HOME="+IMEnvBase.getEnv("HOME")
    };

    Process proc = Runtime.getRuntime().exec(commands, environ);

    InputStreamReader rstream = new InputStreamReader(proc.getInputStream());

    char[] buff = new char[4096];
    int nRead = 0;

    String ret = "";

    ret += "START Report\n";
    // Reads standard output in chunks of up to 4096 chars until read returns -1 at the end of the
    // stream, appending each chunk inside the Report block.
    while (nRead >= 0)
    {
      nRead = rstream.read(buff);

      if (nRead >= 0)
      {
        ret += String.copyValueOf(buff, 0, nRead);
      }
    }
    ret += "END Report\n";
    rstream.close();
    
    // Standard error is closed unread, and the process is waited for before being destroyed; its
    // exit status is not examined.
    proc.getErrorStream().close();
    proc.waitFor();
    proc.destroy();
    
    return ret;
  }
  
  private String printLastModified()
    throws IOException
  { 
    File fstudydir = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study));
    File[] studyfiles = fstudydir.listFiles();
    
    long lmaxmodif = 0;
    long lmaxpbr = 0;
    
    // listFiles gives null when the data location cannot be listed as a directory, and then no
    // LAST_MODIFIED line is produced.
    if (studyfiles == null)
      return "";
    
    for (int i = 0; i < studyfiles.length; i++)
    {
      if (!studyfiles[i].isHidden())
      {
        long curmodtime = studyfiles[i].lastModified();
        
        // A PbR. file newer than the current PbR maximum raises that maximum; every other visible
        // file, including an older PbR. file, feeds the general maximum. In the listing order
        // PbR.1 at 200, a at 100, PbR.2 at 150, this gives lmaxpbr 200 and lmaxmodif 150.
        if (studyfiles[i].getName().startsWith("PbR.") && lmaxpbr < curmodtime) lmaxpbr = curmodtime;
        else 
        {
          if (lmaxmodif < curmodtime) lmaxmodif = curmodtime;
        }
      }
    }
    
    // The newest PbR. time wins whenever one was found; otherwise the newest other file's time is
    // used, or 0 when no visible file was seen.
    return "LAST_MODIFIED:"+(lmaxpbr==0?lmaxmodif:lmaxpbr)+"\n";
  }
}
