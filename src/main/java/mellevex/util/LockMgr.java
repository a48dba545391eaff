package mellevex.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/** Named locks within this process. */
public class LockMgr {
    private final Map<String, ReentrantLock> m_locks = new HashMap<>();

    private synchronized ReentrantLock get(String name) {
        return m_locks.computeIfAbsent(name, n -> new ReentrantLock());
    }

    public void lock(String name) {
        get(name).lock();
    }

    public void release(String name) {
        get(name).unlock();
    }
}
