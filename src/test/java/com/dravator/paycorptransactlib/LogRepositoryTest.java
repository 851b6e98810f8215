/*
 * Writes two error and two information entries to a LogRepository on the Robolectric application.
 * It then checks the total count and that the Error filter returns the errors in write order.
 * Last, it trims the log, clears it, and trims the empty log.
 */
package com.dravator.paycorptransactlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogRepositoryTest {

    @Test
    public void keepsLogs() {
        LogRepository logs = new LogRepository(RuntimeEnvironment.getApplication());
        logs.writeError("Tag1", "failed");
        logs.writeInformation("Tag2", "info 1");
        logs.writeInformation("Tag3", "info 2");
        logs.writeError("Tag4", "failed again");

        assertEquals(4, logs.getAllItems().size());
        List<LogItem> errors = logs.getAll(LogTypeEnum.Error);
        assertEquals(2, errors.size());
        assertEquals("Tag1", errors.get(0).Tag);
        assertEquals("failed", errors.get(0).Text);

        // Trimming four entries to 2 keeps the two written last, Tag3 and Tag4, still oldest
        // first, so the earliest error and the first information entry are dropped.
        logs.minimizeLog(2);
        List<LogItem> kept = logs.getAllItems();
        assertEquals(2, kept.size());
        assertEquals("Tag3", kept.get(0).Tag);
        assertEquals("Tag4", kept.get(1).Tag);

        logs.deleteLogs();
        assertTrue(logs.getAllItems().isEmpty());
        // Trimming an empty log leaves it empty rather than failing.
        logs.minimizeLog(2);
        assertTrue(logs.getAllItems().isEmpty());
    }
}
