// Stands in for the host's class of this name: a lock owned by the thread that took it. A release
// by a thread that does not hold it changes nothing.
package com.hp.jcore.util;

public class Mutex {
    private Thread m_owner;

    public Mutex(boolean initiallyOwned) {
        m_owner = initiallyOwned ? Thread.currentThread() : null;
    }

    public synchronized void waitForSignal() {
        Thread me = Thread.currentThread();
        while (m_owner != null && m_owner != me) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        m_owner = me;
    }

    public synchronized void releaseMutex() {
        if (m_owner == Thread.currentThread()) {
            m_owner = null;
            notifyAll();
        }
    }
}
