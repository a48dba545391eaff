/*
 * Base class for actions that run on the studies of a saved user or group list. setList or
 * setGroupList must be called first. They build every file path (list file, per-server state file,
 * config, add file, temp file, access file) and load the config into m_prop. checkAction is the
 * periodic driver. It honors the daily schedule and reads the recorded state. It gets the current
 * list contents through getCurrentState and runs runActions under a lock named per user and list.
 * It then rewrites the state and add files through temp-file-and-rename. printInput, processInput
 * and enableAction handle the HTML settings form. rename and delete move or remove the same files.
 */
package mellevex.actions;

import mellevex.exception.IMListFileReadException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.WorklistToolbox;
import mellevex.tables.SingleRowResult;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.LockMgr;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Subclasses supply getExtension, getName and getFID and may override the hooks: initRun,
 * runAction1, printParamInput, processParamInput, initAction, getEnableWarning, getLogInfo and
 * supportsChunks.
 */
public abstract class DcAction {
    protected String m_list;
    protected String m_user;
    protected String m_filterDir;
    protected String m_listFileName;
    /**
     * Path of the recorded state file; isEnable reports the action as enabled exactly when this
     * file exists.
     */
    protected String m_studyFileName;
    protected String m_updateTmpName;
    /**
     * File holding studies still pending after a run; checkAction replaces it with the studies
     * runActions left undone.
     */
    protected String m_addFileName;

    protected String m_configName;
    protected String m_accessFileName;
    /**
     * Settings read from m_configName; the keys used here are SCHEDULE, SCHTIME, SCHLAST and
     * CHUNKSIZE.
     */
    protected IMProperties m_prop;
    protected String m_group;

    /** If <code>true</code>, this object operates on group's action. If <code>false</code>, this object operates on user's action. */
    protected boolean m_isGroupAction;
    
    /**
     * Static, so one lock manager is shared by every action instance. The lock name built in
     * runActions holds only user and list, so different actions on the same list also run one at a
     * time.
     */
    static LockMgr m_lockManager = new LockMgr();
    static Syslog m_infolog = new Syslog("Action", 0, IMEnvBase.getEnv("LOG_FACILITY"));
    /**
     * Value the generated JavaScript puts into an empty chunk-size field when "apply to current"
     * is ticked.
     */
    static final int CHUNK_SIZE_DEFAULT_FOR_APPLY = 1000;
    public static final int CHUNK_SIZE_UNLIMITED = -1;

    /**
     * A negative CHUNKSIZE, a missing one or a non-numeric one gives CHUNK_SIZE_UNLIMITED, because
     * the parse failure is caught. A stored 0 comes back as 0, and runActions then stops after the
     * first study it attempts.
     */
    protected int getChunkSize()
    {
        if (supportsChunks()) {
            // only for actions which can work in chunk mode
            try {
                int chunkSize = Integer.parseInt(m_prop.getProperty("CHUNKSIZE"));
                return (chunkSize < 0)? CHUNK_SIZE_UNLIMITED :  chunkSize;
            }
            catch(Throwable whatever) {
                return (CHUNK_SIZE_UNLIMITED);
            }
        }
        else {
            return (CHUNK_SIZE_UNLIMITED);
        }
    }

    /**
     * Example with USERS_DATA "D", user "u1", list "ct", SERVERIP "s1" and extension "ext". This
     * gives list file D/u1/filters/ct.rec, state file D/u1/filters/ct.s1.ext, config ct.s1.ext.cfg
     * and add file ct.s1.ext.add. The server IP in the name gives each server its own state.
     */
    public void setList(String user, String list) {
        m_list = list;
        m_user = user;
        m_group = null;
        m_filterDir = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/filters";
        m_listFileName = m_filterDir + "/" + m_list + ".rec";
        m_studyFileName = m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension();

        m_configName = m_studyFileName + ".cfg";
        m_updateTmpName = m_studyFileName + ".updatetmp";
        m_addFileName = m_studyFileName + ".add";
        m_prop = new IMProperties();
        // The config is read once here, so later getProperty calls see the file as it was at this
        // moment, until processInput rebuilds it.
        m_prop.recRead(m_configName);
        m_accessFileName = m_filterDir + "/.access.rec";
        m_isGroupAction = false;
    }
    
    /**
     * Files live under D/#group/filters. The state file gets ".usr.<user>", e.g. ct.s1.ext.usr.u1,
     * so each member keeps its own state. The config has no such suffix and is shared by the
     * group. The access file stays in the member's own filter directory.
     */
    public void setGroupList(String user, String groupList, String group) {
        m_list = groupList;
        m_user = user;
        m_group = group;
        m_filterDir = IMEnvBase.getEnv("USERS_DATA")+"/#"+m_group+"/filters";
        String userFilterDir = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/filters";
        m_listFileName = m_filterDir + "/" + m_list + ".rec";
        m_studyFileName = m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension()+".usr."+ m_user;
        m_updateTmpName = m_studyFileName + ".updatetmp";
        m_addFileName = m_studyFileName + ".add";
        m_configName = m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension()+ ".cfg";
        m_prop = new IMProperties();
        m_prop.recRead(m_configName);
        m_accessFileName = userFilterDir + "/.access.rec";
        m_isGroupAction = true;
    }

    /**
     * Returns the list's current studies. The list is read as m_user by swapping the session's reg
     * ID, and the finally block restores the ID even when reading throws.
     */
    StudyList getCurrentState(IMSession imodSession) throws SQLException {
    	
        String savedRegID = imodSession.getRegID();
        imodSession.setRegID(m_user);
        if (imodSession.sessionVariables == null) {
            imodSession.sessionVariables = new Properties();
        }
        // request the exception for list file read issues; log only when not requested before
        Object oldValue = imodSession.sessionVariables.setProperty("IMListFileReadException", "true");
        if (!"true".equals(oldValue)) {
            Helper.DEBUG("IMListFileReadException was requested for list file read issues"); 
        }
        try {
            WorklistResult rawlist = null;
            try {
                rawlist = WorklistToolbox.getListContentForAction(imodSession, m_user, m_list);
            }
            catch(IMListFileReadException ex) {
                Helper.DEBUG("IMListFileReadException was caught");
                // Rethrown unchanged so callers such as generateAddList can tell list-file
                // problems apart from other failures.
                throw ex;
            }
        
            boolean isExpanded = rawlist.isExpanded();
            // An unexpanded list yields study UIDs only.
            if(isExpanded == false)
            {
                StudyList result = new StudyList(true);
                while(rawlist.next())
                    result.add(rawlist.getPrefetchFieldValue("STYIUID"));
                rawlist.close();
                return result;
            }
            StudyList result = new StudyList(false);
            while(rawlist.next()) {
                // add study_uid
                String study_uid = rawlist.getPrefetchFieldValue("STYIUID");
                result.add(study_uid);
                // add series_uids if any
                if(isExpanded) {
                    try {
                        // Each study UID is added before its series UIDs; series with a null or
                        // empty SYUI are skipped.
                        SingleRowResult[] series = rawlist.expandRow(imodSession, false);
                        for(int j=0; j< series.length; j++) {
                            String series_uid = series[j].getValue("SYUI");
                            if (series_uid != null && series_uid.length() > 0)
                                result.add(series_uid);
                        }
                    }// handle MPR situations. make sure that these cases are not in additional file further
                    catch (WorklistResult.MPRException exMPR) {
                        // expandRow throws before any series of this study are added, so removing
                        // the study UID drops the study completely from the current state.
                        result.remove(study_uid);
                    }
                }
            }
            rawlist.close();
            return result;
        }
        finally {
            imodSession.setRegID(savedRegID);
        }
    }

    /**
     * called once for each list from runActions
     * @return whether action can proceed or must pretend to have run
     * @throws Exception on failure
     */
    public InitStatus initRun() throws Exception {
	    m_infolog.syslog(6,"initializing " +
			    getName() + " for " + m_user + "'s \"" + m_list + "\" list");
	    return InitStatus.OK;
    }

    /**
     * 
     * @param imodSession come from caller so we don't have to restore it
     * @param studyUID the study to run the action for
     * @return true if successful (false to be used when action is deferred because of problems)
     * @throws Exception if problems
     */
    public boolean runAction1(IMSession imodSession, String studyUID) throws Exception {
	    m_infolog.syslog(6,"running " +
			    getName() + " for " + m_user + "'s \"" + m_list + "\" list with new study: " + studyUID);
	    return true;
    }

    /**
     * @return the studies which completed successfully
     */
    public StudyList runActions(IMSession imodSession, StudyList studyList)
     {
        StudyList res = new StudyList(true);
        // Example: user "u1" and list "ct" give lock "ListSaving_u1_ct"; null parts are left out
        // of the name.
        String notifySyncName = "ListSaving";

        if (m_user != null)
            notifySyncName += "_" + m_user;
        if (m_list != null)
            notifySyncName += "_" + m_list;

        m_lockManager.lock(notifySyncName);
        try {
            InitStatus initOK;
            try {
                initOK = initRun();
                if (initOK.needErrorLog()) { // log only if error is permanent
                    m_infolog.syslog(3,"Permanent error while initializing " + getName() + " for " + m_user + "'s \"" + m_list + "\" list");
                }
                // Pretending success moves every study into the result and empties the input. The
                // caller then records them all as done without running runAction1.
                if (initOK.pretendOK()) {
                    res.appendTo(studyList);
                    studyList.clear();
                    return (res);
                }
            }
            catch(Exception e) { // all errors are reported and treated as transient
                m_infolog.syslog(3,"Initializing " + getName() + " for " + m_user + "'s \"" + m_list + "\" list failed: "+Helper.throwable2String(e));
                // The input list is left untouched, so every study stays pending for the next run.
                return (res);
            }
            // call action for each study
            int chunkSize = getChunkSize();
            int chunkCount = 0;
            StringBuilder studyCount = new StringBuilder(16);
            if (chunkSize != CHUNK_SIZE_UNLIMITED) {
                // The log shows "limit/total", e.g. "2/5", when a chunk limit applies.
                studyCount.append(chunkSize).append("/");
            }
            studyCount.append(studyList.size());
            m_infolog.syslog(6,"Running " + getName() + " for "+ m_user+"'s \"" + m_list + "\" list with " + studyCount + " studies");

            for (Iterator<String> iter = studyList.getIterator();iter.hasNext();) {
                String studyUID = iter.next();
                try  {
                    if (runAction1(imodSession, studyUID)) { // success
                        res.add(studyUID);
                        iter.remove();
                    }
                    // The count includes studies whose runAction1 returned false but not those
                    // that threw. Example: with chunk size 2 and five studies, the loop stops
                    // after two attempts and leaves at least three in studyList.
                    if ((chunkSize != CHUNK_SIZE_UNLIMITED) && (++chunkCount >= chunkSize)) {
                        break;
                    }
                }
                catch(Exception e) { // just cannot do with this study
                }
            }
        } finally {
            // Released in finally, so the early return after a pretended success and any runtime
            // error both free the lock.
            m_lockManager.release(notifySyncName);
        }
        m_infolog.syslog(6,"Action " + getName() + " completed for " +
        		m_user + "'s \"" + m_list +
        		"\" list. [done: " + res.size() + "; failed or postponed: " + studyList.size() + "]");
        return (res);
    }

    /**
     * Extracts the list name from a state-file path. For "D/u1/filters/ct.s1.ext" it cuts after
     * the last '/' and drops len("s1") + len("ext") + 2 characters for the two dots, leaving "ct".
     * Non-matching names give null, and group member files ending in ".usr.<user>" never match.
     */
    public String isActionFile(String name) {
        if(name.endsWith("."+IMEnvBase.getEnv("SERVERIP")+"."+getExtension()))
            return name.substring(name.lastIndexOf("/")+1, name.length() - IMEnvBase.getEnv("SERVERIP").length() - getExtension().length() - 2);
        else
            return null;
    }

    public void checkAction(IMSession imodSession) throws Exception {
        // When the list itself no longer exists, the state and config files are written with null
        // content and nothing runs.
        if(!new File(m_listFileName).exists()) {
            imodSession.out.println("No list for this action, deleting");
            Helper.writeTextFile(m_studyFileName, null);
            Helper.writeTextFile(m_configName, null);
            return;
        }

        String s = m_prop.getProperty("SCHEDULE");
        if((s!=null)&&(s.equals("daily")))
        {
            String schedTime = m_prop.getProperty("SCHTIME");
            int hour=-1;
            // A missing or non-numeric SCHTIME stays -1, so a daily action with a bad time never
            // runs here.
            try { hour = Integer.parseInt(schedTime); }
                catch (Throwable t) {}

            if(hour<0 || hour>=24) return;
            String curTime = Helper.getTimeDate();
            // Builds the one-hour window from the first 11 characters of the current time stamp,
            // compared as strings. Example: hour 7 gives prefix+"07:00:00" up to
            // prefix+"08:00:00". Hour 23 gives an upper bound of prefix+"24:00:00", which still
            // sorts after every 23:xx time.
            String schedDate = curTime.substring(0, 11) + ((hour<10)?"0":"") + hour + ":00:00";
            String schedDate2= curTime.substring(0, 11) + ((hour+1<10)?"0":"") + (hour+1) + ":00:00";
            
            imodSession.out.println("  -- daily at " + schedTime + " (between " + schedDate + " and " + schedDate2 + " -- current time is " + curTime + "<BR>\n");

            if(curTime.compareTo(schedDate)<0 || curTime.compareTo(schedDate2)>=0) return;
            String oldSchTime = m_prop.getProperty("SCHLAST");
            if(oldSchTime==null) oldSchTime = "";

            // SCHLAST holds the first 10 characters of the time stamp, so a daily action runs at
            // most once per such value.
            if(oldSchTime.equals(curTime.substring(0, 10)))
            {
                imodSession.out.println(" -- has run already</BR>");
                return;
            }
            // Saved before the run, so a run that fails later is not retried within the same day.
            m_prop.setProperty("SCHLAST", curTime.substring(0, 10));
            m_prop.recWrite(m_configName);
            imodSession.out.println(" -- check now<BR>");
        }

        StudyList oldList = new StudyList(true);
        boolean makeDelete = false;
        
        // A group member without its own state file starts from the group's shared state file.
        // makeDelete forces the member's own file to be written afterwards.
        if(m_isGroupAction && !(new File(m_studyFileName).exists()))
        {
        	
        	 oldList.readFrom(new File(m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension()));
             imodSession.out.println("reading actual list from: #" + m_group + "<BR>");
             makeDelete = true;
        }
        else
        {
        	oldList.readFrom(new File(m_studyFileName));
        	if(m_isGroupAction)
        		imodSession.out.println("Group's action!<BR>");
        	imodSession.out.println("reading actual list from: " + m_user + "<BR>");
        }
        try{
            StudyList curList = getCurrentState(imodSession);
            // After this call, curList is what gets acted on.
            StudyList.prepareForProcess(oldList, curList);
            File addFile = null;
            // if additional file exists - parse it
	        Helper.DEBUG("checkAction", "Searching for add file: " + m_addFileName);
            addFile = new File(m_addFileName);
	        if (addFile.exists()) {
	            StudyList addList = new StudyList(true);
	            addList.readFrom(addFile);
	            // Studies left pending by earlier runs are combined with the new ones.
	            curList.mergeTo(addList);
	        	m_infolog.syslog(6, "Add file " + m_addFileName + " exists");
	        }
            // if need to perform action(s) - perform it
            if(!curList.isEmpty() || m_user.startsWith("#")) {
                imodSession.out.println("Call " + getName() + " for studies: " + curList.toString() + "<BR>");
                try {
                    StudyList res = runActions(imodSession, curList);
                    // After runActions, curList holds only the studies that were not done; the
                    // completed ones are combined into oldList for the new state.
                    if(res!=null) oldList.mergeTo(res);
                }
                catch (Throwable t) {
                	m_infolog.syslog(3, "Exception in runActions: " +  Helper.throwable2String(t));
                }

                imodSession.out.println("called<BR>");
		    }
			// update lists if necessary
			File f = new File(m_studyFileName);
	        // The state file is rewritten only if it exists or makeDelete is set. An action
	        // disabled meanwhile therefore gets no state file back, and only its add file is
	        // removed.
	        if (makeDelete || f.exists()) {
	            if(f.exists()) f.delete();
	            // The add file is deleted or replaced only when one is already present; curList,
	            // now the undone studies, becomes its new content.
	            if (addFile.exists()) {
	                if(curList.isEmpty()) {
			        	m_infolog.syslog(6,
			    		        	 	 "Delete add file " + m_addFileName);
	                    addFile.delete();
	                } else {
			        	m_infolog.syslog(6,
			    		    		 	 "Replace add file " + m_addFileName);
	                    File addNewFile = new File(m_addFileName + ".tmp");
	                    curList.writeTo(addNewFile);
	                    addNewFile.renameTo(addFile);
	                }
	            }

	            // Written to a .tmp file first and renamed onto the state file.
	            File t_f = new File(m_studyFileName + ".tmp");
	            
	            oldList.writeTo(t_f);
	            t_f.renameTo(f);
			} 
	        else if (addFile != null && addFile.exists()) {
	        	m_infolog.syslog(6,
	        			 "Delete add file " + m_addFileName);
	            addFile.delete();
	        }
		}
        catch(SQLException ex) {
			// The earlier SCHLAST update stays in place, so a daily run that hits this error is
			// not repeated the same day.
			m_infolog.syslog(3, Helper.throwable2String(ex));
		}
    }

    /**
     * Writes the current list to the .updatetmp file; renameStateTmpFile later moves it onto the
     * state file.
     */
    public void generateCurrentStateTmpFile(IMSession imodSession) throws SQLException, IOException {
        StudyList curList = getCurrentState(imodSession);
        curList.writeTo(new File(m_updateTmpName));
    }

    public void renameStateTmpFile(IMSession imodSession) { 
    	File f = new File(m_updateTmpName);
        // Does nothing unless generateCurrentStateTmpFile has produced the temp file.
        if(f.exists())
            f.renameTo(new File(m_studyFileName));
    }

    /**
     * Reads the old and current state the same way checkAction does but runs no action. It only
     * combines the studies to process with any existing add file and writes the result there
     * through a .tmp rename.
     */
    public void generateAddList(IMSession imodSession) {
		try {
			StudyList oldList = new StudyList(true);
			if(m_isGroupAction && !(new File(m_studyFileName).exists()))
			{
				oldList.readFrom(new File(m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension()));
	        	imodSession.out.println("reading actual list from: #" + m_group + "<BR>");
			}
			else
			{
				oldList.readFrom(new File(m_studyFileName));
				if(m_isGroupAction)
					imodSession.out.println("Group's action!<BR>");
				imodSession.out.println("reading actual list from: " + m_user + "<BR>");
			}
	        
			StudyList curList = getCurrentState(imodSession);
	        StudyList.prepareForProcess(oldList, curList);

	        if (!curList.isEmpty()) {
	            // if additional file exists - parse it
	            File addFile = new File(m_addFileName);
	            if (addFile.exists()) {
	            	StudyList s = new StudyList(true);
	            	s.readFrom(addFile);
	            	curList.mergeTo(s);
	            }
	            File addNewFile = new File(m_addFileName + ".tmp");
	            curList.writeTo(addNewFile);
	            addNewFile.renameTo(addFile);
	        }
        } catch (IMListFileReadException ex) {
        	// Rethrown even though the method declares nothing, since it is unchecked. All other
        	// failures are only logged, and the add file is left as it was.
        	throw ex;
        } catch (Exception ex) {
			m_infolog.syslog(3, Helper.throwable2String(ex));
		}
    }

    /**
     * Emits nothing for actions without chunk support, matching printInput, which then adds no
     * onChange handler or chunk field.
     */
    public void printScripts(IMSession imodSession) throws IOException
    {
        if (!supportsChunks())
            return;
        imodSession.out.println("<SCRIPT language=\"JavaScript\">");

        imodSession.out.println("function setChunkSize() {");
        imodSession.out.println("  form = document.forms[0];");
        imodSession.out.println("  if ( !form.elements[ \"cApplyToCurrent\" ].checked ) { return; }");
        imodSession.out.println("  if ( form.elements[ \"cChunkSize\" ].value != '' ) { return; }");
        imodSession.out.println("  form.elements[ \"cChunkSize\" ].value = '" + CHUNK_SIZE_DEFAULT_FOR_APPLY + "'");
        imodSession.out.println("}");

        imodSession.out.println("</SCRIPT>\n");
    }

    public void printParamInput(IMSession imodSession) throws IOException { }
    public void printMisc(IMSession imodSession) throws IOException { }
    public void printExtraButtons(IMSession imodSession) throws IOException { }
    public String getEnableWarning() { return null; }
    /**
     * Renders the settings rows that processInput reads back: cEnabled, cApplyToCurrent,
     * cChunkSize, cSchedule, cSchedTime and the hidden cAction.
     */
    public void printInput(IMSession imodSession) throws IOException
    {
        String enableWarnValue = this.getEnableWarning();
        String enableWarnParam = null;
        if (enableWarnValue == null) {
        	enableWarnParam = "";
        } 
        else {
        	// The warning text is inserted as is into the alert string and is attached only when
        	// the box is unchecked.
        	enableWarnParam = " onChange=\"alert('" + enableWarnValue + "');\"";
        }
        imodSession.out.print("<TR class=BgShadow>");
        imodSession.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage("DCACTION_ENABLE") + ":</TD>");
        imodSession.out.print("<TD><INPUT type=\"checkbox\" name=\"cEnabled\"");

        // Ticked exactly when the state file exists, the same test isEnable uses.
        if(new File(m_studyFileName).exists())
            imodSession.out.println(" checked>");        
        else
            imodSession.out.println(enableWarnParam + ">");

        imodSession.out.println("</TD></TR>");
        
        String curSchedule = m_prop.getProperty("SCHEDULE");
        String schedTime = m_prop.getProperty("SCHTIME");
        // Without a stored schedule the "immediately" option is preselected.
        if(curSchedule==null) curSchedule = "immediately";
        if(schedTime==null) schedTime = "";

        // apply to current and schedule fields
        imodSession.out.println("<TR class=BgShadow>");
        imodSession.out.print("<TD align=right>");
        imodSession.out.print(LocalizedMessage.getSimpleMessage("DCACTION_APPLY_CURRENT"));
        imodSession.out.print(":</TD>");
        imodSession.out.print("<TD><INPUT type=\"checkbox\" name=\"cApplyToCurrent\" value=\"true\"");
        if (supportsChunks())
            imodSession.out.print(" onChange=\"setChunkSize()\"");
        imodSession.out.println(">");
        imodSession.out.println("</TD></TR>");

        if (supportsChunks()) {
            int chunkSize = getChunkSize();
            imodSession.out.println("<TR class=BgShadow>");
            imodSession.out.print("<TD align=right>");
            imodSession.out.print(LocalizedMessage.getSimpleMessage("DCACTION_CHUNK_SIZE"));
            imodSession.out.print(":</TD>");
            imodSession.out.print("<TD><INPUT type=\"text\" name=\"cChunkSize\" size=6 maxlength=6");
            // The field is left empty when there is no limit, which lets the setChunkSize script
            // fill in its default.
            if (chunkSize != CHUNK_SIZE_UNLIMITED)
                imodSession.out.print(" value=" + chunkSize);
            imodSession.out.println(">");
            imodSession.out.println("</TD></TR>");
        }

        imodSession.out.println("<TR class=BgShadow>");
        imodSession.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage("DCACTION_SCHEDULING") + ":</TD>");
        imodSession.out.println("<TD><SELECT name=\"cSchedule\">");
        imodSession.out.print("<OPTION VALUE=\"immediately\"");
        if(curSchedule.equals("immediately"))
            imodSession.out.print(" selected");
        imodSession.out.println(" onSelect=\"alert('boo');\">" + LocalizedMessage.getSimpleMessage("DCACTION_IMMEDIATELY") + "</OPTION>");
        imodSession.out.print("<OPTION VALUE=\"daily\"");
        if(curSchedule.equals("daily"))
            imodSession.out.print(" selected");
        imodSession.out.println(">" + LocalizedMessage.getSimpleMessage("DCACTION_DAILY") + "</OPTION>");

        imodSession.out.print("</SELECT> " + LocalizedMessage.getSimpleMessage("DCACTION_AT"));
        // htmlAttr escapes the stored time because it goes inside a single-quoted attribute value.
        imodSession.out.println(" <INPUT name=\"cSchedTime\" type=text maxlength=2 size=2 value='" + htmlAttr(schedTime) + "'>");
        imodSession.out.println("<INPUT type=\"hidden\" name=\"cAction\" value=\""+ this.getName() +"\">:00</TD></TR>");
        
        printParamInput(imodSession);
    }

    public void initAction() { }

    public void processParamInput(Map<String, String[]> params, IMSession imodSession) { }

    /**
     * Fills the log entry and applies the enabled flag to the state file. Spaces in the action
     * name become underscores in the log.
     */
    public OperLogEntry enableAction(IMSession imodSession, boolean
            enabled, String ownerName, boolean applyToCurrent, int chunkSize,
            OperLogEntry logEntry) throws SQLException, IOException {
        logEntry.setField(OperLogEntry.FIELD.USER, ownerName);
        logEntry.setField(OperLogEntry.FIELD.ACTIONS_LISTNAME, m_list);
        logEntry.setField(OperLogEntry.FIELD.ACTIONS_ACTIONNAME, getName().replace(' ', '_'));
        logEntry.setField(OperLogEntry.FIELD.ACTIONS_LISTOWNERNAME, m_user);
        if (supportsChunks()) {
            logEntry.setField(OperLogEntry.FIELD.ACTIONS_CHUNKSIZE, Integer.toString(chunkSize));
        }
        
        if(enabled)
        {
            if (imodSession.sessionVariables == null) {
                imodSession.sessionVariables = new Properties();
            }
            // Unlike getCurrentState, this always writes the debug line, whether or not the flag
            // was set before.
            imodSession.sessionVariables.setProperty("IMListFileReadException", "true");
            Helper.DEBUG("IMListFileReadException was requested for list file read issues");

            File f = new File(m_studyFileName);

            // First enable. Without "apply to current" the present list contents are recorded as
            // state. initAction runs only on this path.
            if(!f.exists()) {
                // generate current list if necessary

                if(!applyToCurrent) {
                    StudyList curList = getCurrentState(imodSession);
                    curList.writeTo(f);
                }
                else
                    // result unused; only the list file is read
                    IMType.getFilterProperties(m_listFileName);
                initAction();
            }
            else
            {
                // result unused; only the list file is read
                IMType.getFilterProperties(m_listFileName);
                // Re-enabling an already enabled action is logged as an edit; otherwise the action
                // name from processInput stays.
                logEntry.setAction("actionEdit");
            }
            // With "apply to current" the state file is rewritten empty, so the recorded state
            // holds no studies.
            if (applyToCurrent)
                Helper.writeTextFile(m_studyFileName, "");
        } else {
            // delete old list of studies
            logEntry.setAction("actionDisable");
            // Disabling writes the state file with null content.
            Helper.writeTextFile(m_studyFileName, null);
        }
        return (logEntry);
}
        
    public boolean isEnable() {
    	Helper.DEBUG("isEnable",
			     "studyFileName: " + m_studyFileName);
        // An action is enabled exactly when its state file exists.
        return (new File(m_studyFileName).exists());
    }

    public void processInput(IMSession imodSession, Map<String, String[]> params, String ownerName) throws SQLException, IOException {
        String temp[] = params.get("cApplyToCurrent");
        // True only when the first cApplyToCurrent value is exactly "true".
        boolean applyToCurrent = (((null != temp) && (0 < temp.length)) && ("true".equals(temp[0])));
        int chunkSize = CHUNK_SIZE_UNLIMITED;
        if (supportsChunks()) {
            try {
                // A missing field (null array), text that is not a number, or a value of 0 or less
                // all give CHUNK_SIZE_UNLIMITED.
                chunkSize = Integer.parseInt(params.get("cChunkSize")[0]);
                if (chunkSize <= 0)
                    chunkSize = CHUNK_SIZE_UNLIMITED;
            } catch(Throwable t) {}
        }

        OperLogEntry logEntry = new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "actionEnable");
        logEntry.setField(OperLogEntry.FIELD.ACTIONS_APPLYTOCURENT, 
			  		applyToCurrent ? "true" : "false");
        
        // The action counts as enabled when cEnabled was sent at all, whatever its value.
        logEntry = enableAction(imodSession, params.get("cEnabled") != null,
            			ownerName, applyToCurrent, chunkSize, logEntry);
        // The config is rebuilt from the form alone. SCHLAST and any keys a subclass does not add
        // again in processParamInput are lost, so a daily action can run again the same day.
        m_prop.clear();

        //check scheduling
        String[] vals = params.get("cSchedule");
        String[] valsSchTime = params.get("cSchedTime");
        if((vals!=null)&&(vals.length==1)&&(vals[0]!=null))
        {
            m_prop.setProperty("SCHEDULE", vals[0]);
            // SCHTIME is stored unchecked; checkAction skips the run for values outside 0..23 or
            // non-numeric ones.
            if((vals[0].equals("daily"))&&(valsSchTime!=null)&&(valsSchTime.length==1)&&(valsSchTime[0]!=null))
                m_prop.setProperty("SCHTIME", valsSchTime[0]);
        }

        if (supportsChunks()) {
            if (chunkSize > 0)
                m_prop.setProperty("CHUNKSIZE", Integer.toString(chunkSize));
            else
                m_prop.setProperty("CHUNKSIZE", Integer.toString(CHUNK_SIZE_UNLIMITED));
        }

        processParamInput(params, imodSession);

        // An empty property set leads to the config file being written with null content instead
        // of an empty record.
        if(!m_prop.isEmpty())
            m_prop.recWrite(m_configName);
        else
            Helper.writeTextFile(m_configName, null);
        getLogInfo(logEntry).log(new Syslog("cases_listop", 0,
					IMEnvBase.getEnv("LOG_FACILITY")), 6);
    }

    /**
     * The argument is ignored and the default always answers true.
     */
    public boolean runNow(String opt) {
        return true;
    }

    abstract public String getExtension();
    abstract public String getName();
    abstract public String getFID();

    public OperLogEntry getLogInfo(OperLogEntry logEntry) {
        return logEntry;
    }
    public String getReqRights() { return ""; }

    public String getListFileName() { return m_listFileName; }
    public String getStudyFileName() { return m_studyFileName; }

    /**
     * @param to the new name of the list
     * @return the configuration files if any
     */
    public String[] rename(String to) {
        // rename list state file
        String oldfiles[] = null;
        if(isEnable()) {
            String fStudy = m_studyFileName;
            File f = new File(fStudy);
            int pos = fStudy.lastIndexOf("/");
            pos = fStudy.indexOf(m_list, pos);
            fStudy = fStudy.substring(0, pos) + Helper.replace(fStudy.substring(pos), m_list, to);
            f.renameTo(new File(fStudy));
        }
        // action list must be renamed
        if(this.m_user.startsWith("#") && "Notify".equalsIgnoreCase(this.getName())){
        	String fStudy;
        	File[] files = (new File(m_filterDir)).listFiles() ;
            for(int i = 0; i < files.length; i++){
            	if(files[i].getName().indexOf(m_list) != -1 &&
            			files[i].getName().indexOf(this.getExtension() + ".usr.") != -1){
            		fStudy = files[i].getName();
            		// getName returns a bare file name, so lastIndexOf gives -1 and the search
            		// starts at the beginning. Example: "ct.s1.ext.usr.u1" becomes
            		// "mr.s1.ext.usr.u1".
            		int pos = fStudy.lastIndexOf("/");
                    pos = fStudy.indexOf(m_list, pos);
                    fStudy = fStudy.substring(pos);
                    
                    String newName = m_filterDir + "/" + to + fStudy.substring(m_list.length());
                    File f = new File(newName);
            		files[i].renameTo(f);
            	}
            }
        }
        // rename cfg (if any)
        String fConfig = m_configName;
        File f = new File(fConfig);
        if(f.exists()) {
            int pos = fConfig.lastIndexOf("/");
            pos = fConfig.indexOf(m_list, pos);
            fConfig = fConfig.substring(0, pos) + Helper.replace(fConfig.substring(pos), m_list, to);
            f.renameTo(new File(fConfig));
            // Returns the old and new config paths, or null when there was no config file.
            oldfiles=new String[2];
            oldfiles[0]=m_configName;
            oldfiles[1]=fConfig;
        }
        return oldfiles;
    }

    /**
     * @return the configuration files if any
     */
    public String delete() {
        // delete list state file
        String oldConfig = null;
        // The state file is removed and logged as actionDelete. The user field is filled only when
        // a current session with a reg ID exists.
        if(isEnable()) {
            File f = new File(m_studyFileName);
            f.delete();
            Syslog logAdmin = new Syslog("cases_listop", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
            OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "actionDelete");
            IMSession currentSession = IMSession.getSession();
            if ((currentSession != null) && (currentSession.regID != null)) {
                entry.setField(OperLogEntry.FIELD.USER, currentSession.regID);
            }
            entry.setField(OperLogEntry.FIELD.ACTIONS_LISTNAME, m_list);
            entry.setField(OperLogEntry.FIELD.ACTIONS_ACTIONNAME, getName().replace(' ', '_'));
            entry.setField(OperLogEntry.FIELD.ACTIONS_LISTOWNERNAME, m_user);
            entry.log(logAdmin, 6);
        }
        //delete user list for all user in the group
        if(this.m_user.startsWith("#") && "Notify".equalsIgnoreCase(this.getName())){
        	File[] files = (new File(m_filterDir)).listFiles() ;
    		File f;
            for(int i = 0; i < files.length; i++){
            	if(files[i].getName().indexOf(m_list) != -1 &&
            			files[i].getName().indexOf(this.getExtension() + ".usr.") != -1){
            		f = files[i];
            		f.delete();
            	}
            }
        }
        // delete cfg (if any)
        String fConfig = m_configName;
        File f = new File(fConfig);
        if(f.exists()) {
            f.delete();
            oldConfig=fConfig; 
        }
        // Returns the deleted config path, or null when there was none.
        return oldConfig;
    }

    /** override this, and return false if action does not/should not support chunking */
    protected boolean supportsChunks() { return true; }

    /**
     * Escapes the five characters that are special in HTML attributes, e.g. "7'" becomes "7&#39;".
     * The input must not be null.
     */
    private static String htmlAttr(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
}
