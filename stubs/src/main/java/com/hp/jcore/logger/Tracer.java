// Stands in for the host's class of this name: a tracer that prints to standard error.
package com.hp.jcore.logger;

import com.hp.nis.doloader.TracerIF;

public class Tracer implements TracerIF {
    @Override
    public void trace(int severity, String content) {
        System.err.println("[" + severity + "] " + content);
    }

    @Override
    public void stackTrace(int severity, String msg, Throwable t) {
        trace(severity, msg);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
