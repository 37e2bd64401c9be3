package com.sollanor.bitsToGo;

import java.io.File;

import org.junit.Test;

import com.sollanor.bitsToGo.utils.Log;

/** Logging goes on on standard error when its file can't be opened. */
public class LogTest {

    @Test
    public void logsWithoutItsFile() throws Exception {
        File file = new File("/tmp/wow2go.j.log"), kept = new File("/tmp/wow2go.j.log.kept");
        // renameTo reports whether a log file existed, so the finally block puts back only one
        // that did.
        boolean existed = file.renameTo(kept);
        // a folder in its place can't be opened as the log file
        file.mkdir();
        try {
            // The test passes as long as neither call throws without its file.
            Log.message("no log file");
            Log.error("no log file");
        } finally {
            file.delete();
            if (existed) kept.renameTo(file);
        }
    }
}
