/*
 * Dumps a Values tree key by key: to standard error when the tracing flag is true, and to the
 * logger when its debug level is on, so one call can write to both.
 */
package net.sf.dorlalia.is.packages.streams;

import com.wm.util.Values;

import org.apache.log4j.Logger;

public class ValueLogger {
    public static void log(Logger pLogger, Values pValues, boolean pTracing) {
	if (pTracing) {
	    System.err.println("Logging values");
	    log(pValues, 0);
	    System.err.println("Done logging values");
	}
	if (pLogger.isDebugEnabled()) {
	    pLogger.debug("Logging values");
	    log(pLogger, pValues, 0);
	    pLogger.debug("Done logging values");
	}
    }

    private static void log(Logger pLogger, Values pValues, int pLevel) {
	for (String key : pValues.getValueKeys()) {
	    Object value = pValues.get(key);
	    pLogger.debug(pLevel + ": " + key + "=" + value);
	    // Nested Values are walked depth-first with the level raised by one, so a key inside a
	    // top-level entry prints as "1: key=value".
	    if (value != null  &&  value instanceof Values) {
		log(pLogger, (Values) value, pLevel+1);
	    }
	}
    }

    private static void log(Values pValues, int pLevel) {
	for (String key : pValues.getValueKeys()) {
	    Object value = pValues.get(key);
	    System.err.println(pLevel + ": " + key + "=" + value);
	    if (value != null  &&  value instanceof Values) {
		log((Values) value, pLevel+1);
	    }
	}
    }
}
