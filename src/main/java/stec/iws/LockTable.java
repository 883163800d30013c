package stec.iws;

import java.util.Hashtable;

//
// one lock object per id while the id is in use: lock() hands out the same
// object to every holder (the same thread may lock again), the caller
// synchronizes on it and gives it back with unlock()
//
public final class LockTable
{
    private Hashtable locks = new Hashtable();

    public final Object lock(String _id)
    {
        synchronized (locks) {
            Lock lock = (Lock) locks.get(_id);
            if (lock == null) {
                lock = new Lock(_id);
                locks.put(_id, lock);
            }
            lock.count++;
            return lock;
        }
    }

    public final void unlock(Object _lock)
    {
        synchronized (locks) {
            Lock lock = (Lock) _lock;
            lock.count--;
            if (lock.count == 0) {
                locks.remove(lock.id);
            }
        }
    }

    //
    // an id and the number of its holders
    //
    private static final class Lock
    {
        private String id;
        private int count;

        private Lock(String _id)
        {
            id = _id;
        }
    }
}
