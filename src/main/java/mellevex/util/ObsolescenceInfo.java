/*
 * Tracks which parts of a study are obsolete by merging a "nuked." marker file in TMP with the
 * study's ".info/obsinfo.rec" record. Instances live in a bounded cache keyed by study ID, and
 * every lookup runs checkAndLoad, which reloads only when either file's modification time differs
 * from the last one seen. load rebuilds the whole-study flag, the latest invalidation date and
 * time, and the set of obsolete file names, then writes the merged state back to the nuke file.
 * The static checks test the whole study first, then the file name, then the acquisition time.
 */
package mellevex.util;

import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Container that tracks which objects and reports of a study are invalidated (obsoleted).
 * <p/>
 * - if whole studies are obsoleted, {@link #m_isWhole} is true and no other members must be considered<br>
 * - if objects are invalidated based on the date and time of acquisition, {@link #m_invalidationDate} must
 * be not null.<br>
 * - if objects have been obsoleted by name, {@link #m_obsoleteObjects} must be not null.
 * The relevant objects are given in that set, which does contain the file name, NOT the whole path.
 * <br>
 * </p>
 */
public class ObsolescenceInfo {

	/**
	 * Insertion-ordered rather than access-ordered, so eviction drops the earliest-created entry
	 * even if it is still in use.
	 */
	private static Map<String, ObsolescenceInfo> CACHE = new LinkedHashMap<String, ObsolescenceInfo>();
	private static final int CACHE_SIZE = 150;

	public static ObsolescenceInfo getObsInfoForStudy(String studyID) {
		ObsolescenceInfo oi = null;
		synchronized (CACHE) {
			oi = CACHE.get(studyID);
			if (oi == null) {
				oi = new ObsolescenceInfo(studyID);
				CACHE.put(studyID, oi);
				Iterator it = CACHE.keySet().iterator();
				// Each call adds at most one entry, so at most one is removed to bring the size
				// back to CACHE_SIZE.
				while (CACHE.size() > CACHE_SIZE && it.hasNext()) {
					it.next();
					it.remove();
				}
			}
		}
		// Runs outside the CACHE lock. checkAndLoad synchronizes on the instance, so a newly
		// cached entry is loaded before the caller gets an answer from it.
		oi.checkAndLoad();
		return oi;                	 
	}
    public static boolean isStudyObsolete(String studyID) {
		ObsolescenceInfo oi = getObsInfoForStudy(studyID);
		return oi.isWholeStudyObsolete();
    }
	public static boolean isDicomFileObsolete(String studyID, DicomFile df) {
		ObsolescenceInfo oi = getObsInfoForStudy(studyID);
		if (!oi.hasObsoleteInfo()) {
			return false;
		}
		if (oi.isWholeStudyObsolete()) {
			return true;
		}
		if (oi.isObjectObsolete(df)) {
			return true;
		}
		return oi.isInvalidated(df);
	}

	public static boolean isDicomFileObsolete(String studyID, String filePath) throws IOException, InterruptedException {
		ObsolescenceInfo oi = getObsInfoForStudy(studyID);
		if (!oi.hasObsoleteInfo()) {
			return false;
		}
		if (oi.isWholeStudyObsolete()) {
			return true;
		}
		if (oi.isObjectObsolete((new File(filePath)).getName())) {
			return true;
		}
        // The file is parsed only when the name checks could not decide, because only the
        // acquisition date and time remain to test.
        DicomParser dp = new DicomParser(filePath);
        dp.parse();
        DicomFile df = DicomFile.createDicomFile(dp);
		return oi.isInvalidated(df);
	}

	public static boolean isObjectAquiredBefore(DicomFile df, String invalidationDate, String invalidationTime) {
		String acqDate = df.getValueForDbName("PBACQDATE");
		String acqTime = df.getValueForDbName("PBACQTIME");
		if (acqDate == null || acqTime == null) {
			return false;
		}
		// Compares strings lexicographically, which matches time order only for fixed-width,
		// most-significant-first values. Equal date and time count as acquired before, and missing
		// acquisition data never invalidates an object.
		int r = acqDate.compareTo(invalidationDate);
		if (r < 0) {
			return true;
		} else if (r == 0 && acqTime.compareTo(invalidationTime) <= 0) {
			return true;
		}
		return false;

	}
	String m_study;
	boolean m_hasObsInfo;
	boolean m_isWhole;
	HashSet<String> m_obsoleteObjects;
	String m_invalidationDate;
	String m_invalidationTime;
	/**
	 * Modification times seen at the last load, 0 when the file was absent. A study with neither
	 * file therefore never loads and keeps the empty state.
	 */
	long m_nukeFileDT;
	long m_obsInfoDT;

	ObsolescenceInfo(String studyID) {
		m_study = studyID;
		m_hasObsInfo = false;
		m_isWhole = false;
		m_obsoleteObjects = null;
		m_invalidationDate = null;
		m_invalidationTime = null;
		m_nukeFileDT = 0;
		m_obsInfoDT = 0;
	}
	

	synchronized void checkAndLoad() {
		File nukeFile = new File(IMEnvBase.getEnv("TMP") + "/nuked." + m_study);
		long newNukeFileDT = 0;
		if (nukeFile.exists()) {
			newNukeFileDT = nukeFile.lastModified();
		} else {
			nukeFile = null;
		}

		String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
		File obsInfoFile = null;
		long newObsInfoDT = 0;
		if (studyDir != null) {
			obsInfoFile = new File(studyDir + "/.info/obsinfo.rec");
			if (obsInfoFile.exists()) {
				newObsInfoDT = obsInfoFile.lastModified();
			} else {
				obsInfoFile = null;
			}
		}

		if (newNukeFileDT == m_nukeFileDT && newObsInfoDT == m_obsInfoDT) {
			return;
		}
		
		load(nukeFile, obsInfoFile);
		// load rewrites the nuke file after this time was read, so the next call sees a newer time
		// and loads once more, this time from the merged file.
		m_nukeFileDT = newNukeFileDT;
		m_obsInfoDT = newObsInfoDT;
	}

	void load(File nukeFile, File obsInfoFile) {

		// Resetting first keeps entries that were removed from the files from surviving a reload.
		m_hasObsInfo = false;
		m_isWhole = false;
		m_obsoleteObjects = null;
		m_invalidationDate = null;
		m_invalidationTime = null;

		if (nukeFile != null) {
			// An empty nuke file marks the whole study as obsolete. The WHOLE branch below creates
			// such an empty file.
			if (nukeFile.length() == 0) {
				m_hasObsInfo = true;
				m_isWhole = true;
				return;
			}
			IMProperties imp = new IMProperties();
			imp.recRead(nukeFile.getAbsolutePath());
			m_invalidationDate = imp.getProperty("INVALIDATE_DATE", "");
			m_invalidationTime = imp.getProperty("INVALIDATE_TIME", "");
			// Date and time are used only as a pair, so a blank in either one drops both.
			if ("".equals(m_invalidationDate) || "".equals(m_invalidationTime)) {
				m_invalidationDate = null;
				m_invalidationTime = null;
			}
			String files = imp.getProperty("FILES");
			if (files != null) {
				m_obsoleteObjects = new HashSet<String>();
				StringTokenizer st = new StringTokenizer(files);
				while (st.hasMoreTokens()) {
					m_obsoleteObjects.add(st.nextToken());
				}
				// An empty FILES value is stored as null, so null alone means no names.
				if (m_obsoleteObjects.isEmpty()) {
					m_obsoleteObjects = null;
				}
			}
		}

		if (obsInfoFile != null) {
			IMProperties imp = new IMProperties();
			imp.recRead(obsInfoFile.getAbsolutePath());
			if ("true".equals(imp.getProperty("WHOLE"))) {
				m_hasObsInfo = true;
				m_isWhole = true;
                try {
                    new File(IMEnvBase.getEnv("TMP") + "/nuked." + m_study).createNewFile();
                } catch(IOException e) {
                    /* ignored here */
                }
				return;
			}
			String newDateStr = imp.getProperty("INVALIDATE_DATE", "");
			String newTimeStr = imp.getProperty("INVALIDATE_TIME", "");
			if (!"".equals(newDateStr) && !"".equals(newTimeStr)) {
				if (m_invalidationDate == null) {
					m_invalidationDate = newDateStr;
					m_invalidationTime = newTimeStr;
				} else {
					// Keeps the later timestamp. Example: with equal dates, a kept time "100000"
					// and a new time "090000" give c == 0 and a positive time comparison, so the
					// existing values stay.
					int c = m_invalidationDate.compareTo(newDateStr);
					if (c < 0 || (c == 0 && m_invalidationTime.compareTo(newTimeStr) < 0)) {
						// new date is newer
						m_invalidationDate = newDateStr;
						m_invalidationTime = newTimeStr;						
					}
				}
			}
			
			String files = imp.getProperty("FILES");
			if (files != null) {
				if (m_obsoleteObjects == null) {
					m_obsoleteObjects = new HashSet<String>();
				}
				StringTokenizer st = new StringTokenizer(files);
				while (st.hasMoreTokens()) {
					m_obsoleteObjects.add(st.nextToken());
				}
				if (m_obsoleteObjects.isEmpty()) {
					m_obsoleteObjects = null;
				}
			}
		}
		
		// With neither a date nor any names, nothing is written and hasObsoleteInfo stays false.
		if (m_invalidationDate == null && m_obsoleteObjects == null) {
			return;
		} 
		m_hasObsInfo = true;
		IMProperties imp = new IMProperties();
		if (m_invalidationDate != null) {
			imp.setProperty("INVALIDATE_DATE", m_invalidationDate);
			imp.setProperty("INVALIDATE_TIME", m_invalidationTime);
		}
		if (m_obsoleteObjects != null) {
			StringBuilder sb = new StringBuilder(1024);
			Iterator<String> it = m_obsoleteObjects.iterator();
			while (it.hasNext()) {
				sb.append(it.next());
				sb.append(" ");
			}
			imp.setProperty("FILES", sb.toString());
		}
		String fileName = IMEnvBase.getEnv("TMP") + "/nuked." + m_study;
		File nuk = new File(fileName);
		// The merged record is written under a temporary name built from the current time and a
		// counter, then renamed onto the nuke file name.
		File tmp = new File(fileName + "_tmp." + System.currentTimeMillis() + "." + Helper.getCounter());
		imp.recWrite(tmp.getAbsolutePath());
		tmp.renameTo(nuk);
	}

	public synchronized boolean isWholeStudyObsolete() {
		return m_isWhole;
	}

	public synchronized boolean hasObsoleteInfo() {
		return m_hasObsInfo;

	}

	/**
	 * Returns the internal set itself, or null when no names are known.
	 */
	public synchronized Collection<String> getObsoleteObjects() {
		return m_obsoleteObjects;
	}

	public synchronized String getInvalidationDate() {
		return m_invalidationDate;
	}

	public synchronized String getInvalidationTime() {
		return m_invalidationTime;
	}

	synchronized boolean isObjectObsolete(String filename) {
		if (m_obsoleteObjects == null) {
			return false;
		}
		return m_obsoleteObjects.contains(filename);
	}

	synchronized boolean isObjectObsolete(DicomFile df) {
		if (m_obsoleteObjects == null) {
			return false;
		}
		File f = new File(df.getDicomParser().getFileName());
		return m_obsoleteObjects.contains(f.getName());

	}

	public synchronized boolean isInvalidated(DicomFile df) {
		if (m_invalidationDate == null || m_invalidationTime == null) {
			return false;
		}
		return isObjectAquiredBefore(df, m_invalidationDate, m_invalidationTime);
	}	
}
