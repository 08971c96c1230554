package com.tm.monitoring;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts the exceptions reported to CoreMediator.countException, keyed by exception class and the
 * place it was thrown from, until they are written into the next report.
 */
public class ExceptionCounter {

    private final LinkedHashMap<String, Integer> counts = new LinkedHashMap<String, Integer>();

    public synchronized void countException(Exception ex) {
        if (ex == null) {
            return;
        }

        String key = ex.getClass().getName();
        StackTraceElement[] trace = ex.getStackTrace();

        if ((trace != null) && (trace.length > 0)) {
            key = key + "@" + trace[0].getClassName() + "." + trace[0].getMethodName() + ":"
                    + trace[0].getLineNumber();
        }

        Integer count = counts.get(key);
        counts.put(key, (count == null) ? 1 : count + 1);
    }

    /**
     * Writes "exc{v{1}e0{key|count}e1{...}}" and starts counting anew. Nothing is written while no
     * exception was counted.
     */
    public synchronized void appendExceptions(StringBuilder builder) {
        if (counts.isEmpty()) {
            return;
        }

        builder.append("exc{v{1}");
        int i = 0;

        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            builder.append("e").append(i++).append("{").append(entry.getKey().replace("{", "(").replace("}", ")"))
                    .append("|").append(entry.getValue()).append("}");
        }

        builder.append("}");
        counts.clear();
    }
}
