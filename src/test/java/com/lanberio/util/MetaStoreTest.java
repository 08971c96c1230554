package com.lanberio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.ixvoza.AppTest;
import com.tm.monitoring.CoreMediator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The meta messages kept in the app's file go with the next report; one sent to each message stays
 * for the ones after, also after a restart of the app, one sent only once goes once.
 */
public class MetaStoreTest extends AppTest {

    @Test
    public void theStoredMessagesGoWithTheReportAndOnlyThoseForEachMessageSurviveARestart() throws Exception {
        // kept by an earlier run of the app: send mode, then the value
        ByteCipher.appendToFile(ByteCipher.buildChunk("NET".getBytes(), "\1cell 262-02".getBytes()), "ro_extmeta.dat");
        ByteCipher.appendToFile(ByteCipher.buildChunk("ONCE".getBytes(), "\0first start".getBytes()), "ro_extmeta.dat");
        String each = "NET{" + Base64.encodeToString("cell 262-02".getBytes(), Base64.NO_WRAP) + "}";
        String once = "ONCE{" + Base64.encodeToString("first start".getBytes(), Base64.NO_WRAP) + "}";

        restart();
        String first = report();
        assertTrue(first, first.startsWith("MPSH{v{1}") && first.contains(each) && first.contains(once));
        assertEquals("MPSH{v{1}" + each + "}", report());

        restart();
        assertEquals("MPSH{v{1}" + each + "}", report());
    }

    /** A new process: the app starts again and its core reads the file. */
    private void restart() throws Exception {
        dropSingletons();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** What the next report takes from the store, once the store has read its file. */
    private static String report() throws Exception {
        StringBuilder report = new StringBuilder();
        assertTrue(await(() -> {
            CoreMediator.appendMetaStore(report);
            return report.length() > 0;
        }, 10000));
        // the store writes back what it keeps, on the main thread, before the next report
        idle(0);
        return report.toString();
    }
}
