package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Java - interface to the natives in {@link ReferenceCounter}:
 * load() - load references to this container.
 * batch() - read-modify-write of multiple references
 */
public class ReferenceCounter {
    String m_type ;
    String m_id;
    Hashtable<String, Integer> m_referrers;
    String m_comment;

    public static final int REFERENCE_MODE_DEFAULT          = 0;
    public static final int REFERENCE_MODE_CREATE_ONLY      = 1;
    public static final int REFERENCE_MODE_EXISTING_ONLY    = 2;
    public static final int REFERENCE_MODE_DONT_CHECK       = 3;

    static {
        System.load(IMEnvBase.getEnv("UTILS_HOME") + "/lib/libRefCount.so");
    }
    
    /**Add, create or remove multiple referrers of a reference.
     * @param addReferrers
     *              the referrers to add (may be single or multiple referrers).
     * @param createReferrers
     *              the referrers to create (may be single or multiple referrers).
     * @param removeReferrers
     *              the referrers to remove (may be single or multiple referrers).
     * @param comment
     */
    public static native boolean batch(String type,
            String id, String[] addReferrers, String[] createReferrers, String[] removeReferrers, String comment, int referenceMode);

    public native boolean load();

    /**Creates a ReferenceCounter object maintaining usage of objects of <code>id</code>
     * by referrers (records, etc.).
     * @throws RuntimeException if null is given as <code>id</code>
     * @param id the id of the object which usage is maintained
     */
    public ReferenceCounter(String type, String id){
        super();
        m_type = type;
        if(id==null){
            throw new RuntimeException("ReferenceCounter called with null id.");
        }
        m_id = id;
        m_comment = null;
        m_referrers=new Hashtable<String,Integer>();
    }

    /**copies all referrers into a new table.*/
    public Hashtable<String, Integer> copyReferrers() {
        return new Hashtable<String, Integer>(m_referrers);
    }

    /**@return all currently stored referrers, without giving their number of usages*/
    public Enumeration<String> referrers(){
        return m_referrers.keys();
    }

    /**returns the number of usages
     * @param referrer the key to search for
     * @return the number of usages of referrer. 0 if not found.*/
    public int getMultiplicity(String referrer){
        Integer reff=m_referrers.get(referrer);
        return reff==null ? 0 : reff.intValue();
    }

    public boolean containsReferrer(String referrer) {
        return m_referrers.containsKey(referrer);
    }

    /**
     * Add referrer if the container exists.
     *
     * @param referrer
     * @return
     */
    public boolean addReferrer(String referrer) {
        return addReference(m_type, m_id, referrer, REFERENCE_MODE_DEFAULT);
    }

    /**
     * Add referrer, creating reference-container if necessary.
     *
     * @param referrer
     * @return
     */
    public boolean createReferrer(String referrer) {
        return createReference(m_type, m_id, referrer, REFERENCE_MODE_DEFAULT);
    }

    public boolean removeReferrer(String referrer){
        return removeReference(m_type, m_id, referrer);
    }

    /**
     *
     * @return true on success, false on error
     */
    public boolean removeAllReferrers() {
        ArrayList<String> l = new ArrayList<String>();
        Collection<String> refs = m_referrers.keySet();
        Iterator<String> it = refs.iterator();
        while (it.hasNext()) {
            String referrer = it.next();
            int count = m_referrers.get(referrer).intValue();
            for (int i=0;i<count;i++) {
               l.add(referrer);
            }
        }
        if (l.isEmpty()) {
            return true;
        }
        return batch(null, null, l, null);
    }

    /** Method in Java-world for
     * {@link #batch(String, String, String[], String[], String[], String, int)}.
     * @param addReferrers
     * @param createReferrers
     * @param removeReferrers
     * @param comment
     * @return
     */
    public boolean batch(Collection<String> addReferrers, Collection<String> createReferrers,
    		Collection<String> removeReferrers, String comment) {
    	return batch(m_type, m_id, addReferrers, createReferrers, removeReferrers, comment, REFERENCE_MODE_DEFAULT);
    }
    
    public String getComment() {
    	return m_comment == null ? "" : m_comment;
    }

    /**Add a referrer, if id exists. 
     * @see RepositoryHandler#getLocation(String, String)
     */
    public static boolean addReference(String type, String id, String referrer, int referenceMode) {
    	return batch(type, id, new String[] {referrer}, null, null, null, referenceMode);
    }

    /**
     * @see {@link #addReference(String, String, String, int)}
     * @param type
     * @param id
     * @param referrer
     * @return
     */
    public static boolean addReference(String type, String id, String referrer) {
    	return addReference(type, id, referrer, REFERENCE_MODE_DEFAULT);
    }

    /**Add a referrer AND CREATE the container */
    public static boolean createReference(String type, String id, String referrer, int referenceMode) {
        return batch(type, id, null, new String[] {referrer}, null, null, referenceMode);
    }

    /**
     * @see {@link #createReference(String, String, String, int)}
     * @param type
     * @param id
     * @param referrer
     * @return
     */
    public static boolean createReference(String type, String id, String referrer) {
        return createReference(type, id, referrer, REFERENCE_MODE_DEFAULT);
    }
    
    public static boolean removeReference(String type, String id, String referrer) {
    	return batch(type, id, null, null, new String[] {referrer}, null, REFERENCE_MODE_DEFAULT);
    }

    /**Add, create or remove multiple referrers of a reference.
     * @param addReferrers
     *              the referrers to add (may be single or multiple referrers).
     * @param createReferrers
     *              the referrers to create (may be single or multiple referrers).
     * @param removeReferrers
     *              the referrers to remove (may be single or multiple referrers).
     * @param comment
     */
    public static boolean batch(String type, String id, 
    			Collection<String> addReferrers, Collection<String> createReferrers,
    			Collection<String> removeReferrers, String comment, int referenceMode) {
    	return batch(type, id,
    			addReferrers == null ? null : addReferrers.toArray(new String[] {}),
    			createReferrers == null ? null : createReferrers.toArray(new String[] {}),
    			removeReferrers == null ? null : removeReferrers.toArray(new String[] {}),
    			comment, referenceMode);
    }
}
