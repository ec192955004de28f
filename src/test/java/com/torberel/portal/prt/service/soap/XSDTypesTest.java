/*
 * Runs the main self-tests of several XSD value types with System.out and System.err captured, and
 * checks fragments of what they print. A second test checks that an NMToken keeps the text it was
 * built from.
 */
package com.torberel.portal.prt.service.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.portal.prt.service.soap.types.Duration;
import com.torberel.portal.prt.service.soap.types.NMToken;
import com.torberel.portal.prt.service.soap.types.Name;
import com.torberel.portal.prt.service.soap.types.UnsignedInt;
import com.torberel.portal.prt.service.soap.util.CharTypeSolver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The self-tests (main) of the XSD value types of soap.types.
 */
public class XSDTypesTest
{
    /**
     * Both streams write to one buffer, so standard and error output interleave in call order. The
     * originals are restored in finally even if main throws.
     */
    private static String run(Runnable main)
    {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    @Test
    public void selfTestsPrintTheirValuesAndRejections()
    {
        String duration = run(new Runnable() { public void run() { Duration.main(new String[0]); } });
        assertTrue(duration, duration.contains("y :1") && duration.contains("d :25") && duration.contains("rep :P1Y25DT10H10S"));
        // The whole trimmed output must equal this text exactly, so any further printing by
        // Name.main fails the test.
        assertEquals("XM", run(new Runnable() { public void run() { Name.main(new String[0]); } }).trim());
        String unsigned = run(new Runnable() { public void run() { UnsignedInt.main(new String[0]); } });
        assertTrue(unsigned, unsigned.contains("Unsigned int value of maxInclusive is 2^32-1"));
    }

    @Test
    public void nmTokenKeepsTheTextItWasReadFrom()
    {
        // Called before the NMToken is built, which this test relies on.
        CharTypeSolver.initCharTypes();
        assertEquals("b.2:nbjk", new NMToken("b.2:nbjk").getContent());
    }
}
