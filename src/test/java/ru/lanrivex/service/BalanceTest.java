/*
 * Integration tests of the rests service calls made through BudgetServer. Before the tests run,
 * waitForRests polls getBalance until it succeeds, because the service answers with a fault until
 * its updater has published the rests. The tests then check filtering by organisation and by
 * account, the detailed rows, getBalance2's sum conversion and its docType check, and that a
 * failed load is retried.
 */
package ru.lanrivex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.axis2.AxisFault;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.lanrivex.service.balance.BalanceRow;

/**
 * The rests cache, loaded by RestUpdater from the stand-in workplace's GetAssignmentRest folder.
 */
public class BalanceTest {
    private static final String INN = "7701000001";
    private static final String KPP = "770101001";
    private static BudgetServer server;

    @BeforeClass
    public static void waitForRests() throws Exception {
        server = BudgetServer.get("BudgetService");
        awaitBalance(server, true, 100);
    }

    /**
     * getBalance of the organisation, tried every 100 ms until the rests are loaded.
     */
    private static String awaitBalance(BudgetServer server, boolean details, int tries) throws Exception {
        // The loop makes up to tries + 1 calls, 100 ms apart, and rethrows the last fault, so 100
        // tries wait about 10 seconds.
        for (int i = 0; ; i++) {
            try {
                return (String) server.call("getBalance", String.class, 2026, INN, KPP, "", 0, details);
            } catch (AxisFault e) {
                if (i == tries) throw e;
                Thread.sleep(100);
            }
        }
    }

    private String getBalance(String facialAcc, boolean details) throws Exception {
        return (String) server.call("getBalance", String.class, 2026, INN, KPP, facialAcc, 0, details);
    }

    @Test
    public void getBalanceGivesTheRowsOfTheOrganisationOrOfTheAccount() throws Exception {
        String xml = getBalance("", false);
        assertTrue(xml, xml.startsWith("<root><RecordSet name=\"Остатки\"><xml "));
        // indexOf equal to lastIndexOf means the cached schema appears exactly once.
        assertEquals(xml.indexOf("<s:Schema"), xml.lastIndexOf("<s:Schema"));
        assertTrue(xml, xml.contains("<z:row FacialAcc=\"0101001\" Summa=\"1500.5\"/>\n"));
        // Rows are passed through as they were matched, so single-quoted attributes stay
        // single-quoted.
        assertTrue(xml, xml.contains("<z:row FacialAcc='0101002' Summa='20'/>\n"));
        // An account of another organisation must not appear among this organisation's rows.
        assertFalse(xml, xml.contains("0202001"));

        xml = getBalance("0101002", false);
        assertTrue(xml, xml.contains("0101002"));
        assertFalse(xml, xml.contains("0101001"));

        xml = getBalance("", true);
        // The detailed set keeps two KBK rows of one account in their loaded order, with the last
        // one directly before </rs:data>.
        assertTrue(xml, xml.contains("<z:row FacialAcc=\"0101001\" KBK=\"90101020000000000111\" Summa=\"1000\"/>\n"
                + "<z:row FacialAcc=\"0101001\" KBK=\"90101020000000000112\" Summa=\"500.5\"/>\n</rs:data>"));
    }

    @Test
    public void getBalance2GivesRowsAndRejectsAnUnknownDocType() throws Exception {
        BalanceRow[] rows = (BalanceRow[]) server.call("getBalance2", BalanceRow[].class, 2026, INN, KPP, "", 0);
        // The Summa texts 1500.5 and 20 are parsed into doubles, in account order.
        assertEquals(2, rows.length);
        assertEquals("0101001", rows[0].getFacialAcc());
        assertEquals(1500.5, rows[0].getSumma(), 0);
        assertEquals("0101002", rows[1].getFacialAcc());
        assertEquals(20, rows[1].getSumma(), 0);
        try {
            // docType 3 is one past the end of KEYS.
            server.call("getBalance2", BalanceRow[].class, 2026, INN, KPP, "", 3);
            fail();
        } catch (AxisFault e) {
            assertEquals("некорректный тип документа: 3", e.getMessage());
        }
    }

    @Test
    public void anUpdateThatFailedIsRunAgainAfterThePeriod() throws Exception {
        File data = new File("target/rests");
        // Deleting the data link makes the first update run of the Rests service fail.
        data.delete();
        BudgetServer rests = BudgetServer.get("Rests");
        // The one workplace session runs this call after the updater's first run, which fails as
        // the data folder is missing.
        try {
            rests.call("getPayment", String.class, 2026, 1, "RID-1");
            fail();
        } catch (AxisFault e) {
            assertTrue(e.getMessage(), e.getMessage().contains("target/rests"));
        }
        // Once the data folder exists, the updater's next periodic run loads it; 900 tries allow
        // about 90 seconds for that.
        Files.createSymbolicLink(data.toPath(), Paths.get("test-classes/workplace"));
        String xml = awaitBalance(rests, false, 900);
        assertTrue(xml, xml.contains("0101001"));
    }
}
