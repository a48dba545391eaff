/*
 * Supplies the enumeration values for action names: the built-in ACTIONS plus one "User_"-prefixed
 * entry per non-comment line of useractions.conf, merged and sorted case-insensitively into
 * ALLACTIONS. The static initializer computes this once at class load. Calling calcActions again
 * rebuilds and reassigns the shared array, and enumValues returns that array itself.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class IMTypeACTN extends IMTypeEnum
{
  /**
   * Entries differing only in case, such as "delete" and "Delete", are separate values, and both
   * end up in ALLACTIONS.
   */
  private static final String[] ACTIONS =
  {
    "acknowledge", "acknowledgewebviewer", "acquire", "acquireupdate",
    "archive_get", "actionEnable", "actionEdit", "actionDisable", "actionDelete",
    "Cancel", "cfg", "Check In", "Check Out", "checkintegrity", "close",
    "cmhdelete", "cmhimport", "cmhmove", "componentrestart", "copy", "Create",
    "CreateCorrection", "delete", "Delete", "detach", "deviceadd",
    "devicedelete", "deviceedit", "devicehl7", "deviceprintercfg",
    "deviceqrsettings", "deviceservices", "edit", "Edit", "Edit Blocks by Group",
    "editreport", "endcdsession", "export", "fax", "forward", "fwd",
    "ifaceoper", "import", "importusers", "mainst", "merge",
    "mergeautocorrectionchanged", "mergecorrectionchanged",
    "mergepatient", "mergesources", "mergestudy", "moveshortcut",
    "noteadd", "notedel", "obsolete", "open", "order",
    "PACSDelete", "PACSStateChange", "PACSStateChangeOverride",
    "patientfolder", "PassWarning", "Password Creation", "PassError",
    "prefetch", "print", "Print", "purge", "put_to_archive", "qr_get",
    "qr_move", "qrarmove", "qrwlmove", "quickview", "reindex",
    "report", "reportfwd", "Reschedule",
    "retrieve", "Scan/Upload",
    "Schedule", "servercorrection", "serverdicom", "serverdisk",
    "serverfiltered", "serverhl7", "serverinstiution", "serverlocalip",
    "servernormality", "serverpriors", "serverproduct", "serverregular",
    "serversecurity", "servertimer", "shortcut", "signoff", "signon", "split", "start",
    "status", "stop", "timestamp", "unfinal", "Unschedule",
    "uploadFromViewer", "userCREATE", "userMODIFY", "userDELETE",
    "viewreport", "webviewer"
  };
  /* actions that are allowed on studies */
  public static final String[] STUDY_LEVEL_ACTIONS =
  {
      "acquire", "archive_get", "close", "cmhdelete", "cmhimport", "cmhmove",
      "copy", "delete", "detach", "edit", "editreport", "export", "fax",
      "forward", "fwd", "ifaceoper", "import", "merge", "mergestudy", "moveshortcut",
      "noteadd", "notedel", "obsolete", "open", "order", "patientfolder", "prefetch",
      "print", "purge", "put_to_archive", "qr_get", "qr_move", "qrarmove",
      "qrwlmove", "quickview", "reindex", "report",
      "retrieve", "shortcut", "split",
      "status", "unfinal", "uploadFromViewer", "viewreport"
  };
    /*
   * array containing {@link #ACTIONS} and the user actions from useractions.conf
   * (prefixed with "User_"), sorted case-insensitively.
   *
   */
  public static String[] ALLACTIONS = null;
  
  static
  {
      // Fills ALLACTIONS before any instance can call enumValues.
      calcActions();
  }

  public static void calcActions()
   {
      List l = new ArrayList();
      for (int i = 0; i < ACTIONS.length; i ++)
      {
          l.add(ACTIONS[i]);
      }
      String fileName = "useractions.conf";
      // A null result is treated as the file not being found. The CONF directory is tried first,
      // then cfg under CASES_HOME.
      String contents = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/" + fileName);
      // if not found, fall back to default location
      if(contents==null) {
          contents = Helper.readTextFile(IMEnvBase.getEnv("CASES_HOME") + "/cfg/" + fileName);
      }
      if(contents!=null)
      {
          // Splits on newlines only, and trim removes surrounding blanks and any carriage return,
          // so "  Approve \r" becomes "User_Approve". Lines starting with "#" after trimming and
          // blank lines are skipped.
          StringTokenizer st = new StringTokenizer(contents, "\n");
          while (st.hasMoreTokens())
          {
              String s = st.nextToken().trim();
              if (!s.startsWith("#") && !"".equals(s))
              {
                  l.add("User_" + s);
              }
          }
      }
      ALLACTIONS = new String[l.size()];
      l.toArray(ALLACTIONS);
      // The sorted result replaces the unsorted array, so readers of ALLACTIONS see the sorted
      // version.
      ALLACTIONS = Helper.sortCaseInSensitive(ALLACTIONS);
  }
  /**
   * @return  a list of possible enum values.
   */
  public String[] enumValues()
  {
    // Returns the shared static array, so a caller that changes its elements changes the values
    // seen by every other caller.
    return ALLACTIONS;
  }
}
