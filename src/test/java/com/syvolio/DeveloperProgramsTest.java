/*
 * Runs the main methods of CompositeEventHandler, Development and RemoteCommands with standard
 * output captured, and checks chosen lines of what each one prints.
 */
package com.syvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvolio.client.CompositeEventHandler;
import com.syvolio.client.logging.Development;
import com.syvolio.player.system.RemoteCommands;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The three developer programs print their demonstrations.
 */
public class DeveloperProgramsTest {

    private interface Main {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for a UTF-8 buffer while main.run executes, and restores it in finally even
     * when run throws. It then splits the text on newlines; split drops trailing empty strings, so
     * a final newline adds no line.
     */
    private static String[] printed(final Main main) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8).split("\n");
    }

    @Test
    public void mainsPrintTheirDemonstrations() throws Exception {
        // Joining the lines with commas means this expects exactly five lines, in this order.
        assertEquals("null,null,h1,h2,sc3", String.join(",", printed(() -> CompositeEventHandler.main(new String[0]))));

        final String[] log = printed(() -> Development.main(new String[0]));
        assertEquals("||", log[0]);
        // Only the end of the line is checked, so whatever prefix the logger puts before it is not
        // tested.
        assertTrue(log[1].endsWith("D ccm-XXX: Food"));
        assertTrue(String.join("\n", log).contains("E ccm-XXX: java.lang.RuntimeException: Ho!"));

        final String[] commands = printed(() -> RemoteCommands.main(new String[0]));
        // 37 lines in all, where the first prints as null and the second is a dump command event.
        assertEquals(37, commands.length);
        assertEquals("null", commands[0]);
        assertTrue(commands[1].startsWith("CommandEvent [name=dump,"));
    }
}
