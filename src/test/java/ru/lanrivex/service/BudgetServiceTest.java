/*
 * Checks the deployed service from outside. The WSDL must list exactly the expected operation
 * names. A server built from another configuration must answer one fixed fault for the operations
 * of disabled sections while uploadDocument still succeeds. Terminating a server must end one of
 * the threads whose names start with WorkplaceThread-. Servers come from BudgetServer.get by
 * configuration name, so they are shared with any other test class that uses the same name.
 */
package ru.lanrivex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis2.AxisFault;
import org.junit.Test;

/**
 * The service as deployed into Axis2: its operations, and the sections that the configuration
 * disables.
 */
public class BudgetServiceTest {
    @Test
    public void wsdlListsTheElevenOperations() throws Exception {
        InputStream in = new URL(BudgetServer.get("BudgetService").url + "?wsdl").openStream();
        // The "\A" delimiter makes next() return the whole stream as one token.
        String wsdl = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        TreeSet<String> operations = new TreeSet<String>();
        // The same operation name shows up in more than one WSDL section; the TreeSet keeps it
        // once and its toString lists the names sorted.
        Matcher m = Pattern.compile("<wsdl:operation name=\"(\\w+)\"").matcher(wsdl);
        while (m.find()) {
            operations.add(m.group(1));
        }
        assertEquals("[getBalance, getBalance2, getCashPayments, getClassifiers, getClassifiers2, getContractReviewList, "
                + "getDocumentAttachments, getPayment, getPaymentDocuments, uploadDocument, uploadDocumentWithAttachments]",
                operations.toString());
    }

    /**
     * fail throws an AssertionError, not an AxisFault, so a call that succeeds escapes the catch
     * and the failure message names the operation.
     */
    private void assertDisabled(BudgetServer server, String operation, Class<?> type, Object... args) throws Exception {
        try {
            server.call(operation, type, args);
            fail(operation);
        } catch (AxisFault e) {
            // Equality on the whole message, so any other fault, for instance one from bad
            // arguments, fails the test.
            assertEquals("сервис не был корректно инициализирован или отключен", e.getMessage());
        }
    }

    @Test
    public void disabledSectionsAnswerFaultWhileOthersWork() throws Exception {
        BudgetServer server = BudgetServer.get("Disabled");
        assertDisabled(server, "getBalance2", Object[].class, 2026, "7701000001", "770101001", "", 0);
        assertDisabled(server, "getClassifiers", String.class, 2026, 1, new java.util.Date(), false);
        assertDisabled(server, "getPayment", String.class, 2026, 1, "RID-1");
        assertDisabled(server, "getDocumentAttachments", byte[].class, 2026, 0, 7);
        // Run against the same server, a successful upload shows that the faults above come from
        // the disabled sections and not from a server that failed to start.
        assertEquals(Boolean.TRUE, server.call("uploadDocument", Boolean.class,
                "<Документ/>".getBytes("UTF-8"), 1, 2026, new byte[0]));
    }

    /**
     * getAllStackTraces holds only live threads, so finished threads drop out of the count.
     */
    private static int workplaceThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("WorkplaceThread-")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void destroyStopsTheAttachmentExecutor() throws Exception {
        BudgetServer server = BudgetServer.get("Attachment");
        // The call comes first, so the attachment executor has its thread before the count is
        // taken.
        server.call("getDocumentAttachments", byte[].class, 2026, 0, 7);
        int threads = workplaceThreads();
        server.terminate();
        // Waits for exactly one thread fewer than before terminate, polling every 100 ms and
        // failing after 100 rounds, about ten seconds.
        for (int i = 0; workplaceThreads() != threads - 1; i++) {
            if (i == 100) fail("потоков исполнителя вложений: " + workplaceThreads() + " из " + threads);
            Thread.sleep(100);
        }
    }
}
