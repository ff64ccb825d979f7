/*
 * Exercises the operations that run ABL scripts in the workplace, using the server of the main
 * configuration, and checks their effects on the file tree under target/test-classes/workplace.
 * The upload tests find what the script wrote by its file numbering. getPayment reads prepared
 * folders of chunk files. getDocumentAttachments reads a prepared file whose temporary copy must
 * be gone once the call returns.
 */
package ru.lanrivex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.axis2.AxisFault;
import org.junit.Test;

/**
 * The operations that run ABL scripts in the (stand-in) workplace.
 */
public class WorkplaceTest {
    /**
     * Uploads land here as 1.xml, 2.xml and so on, with N.dsign and N.attachments written beside
     * N.xml.
     */
    private static final File UPLOAD = new File("target/test-classes/workplace/upload");

    private BudgetServer server() throws Exception {
        return BudgetServer.get("BudgetService");
    }

    /**
     * Counts up from 1 while the next .xml exists, so with 1.xml and 2.xml present it gives 2 plus
     * the suffix. This relies on numbers with no gaps and on no other upload running at the same
     * time; with no .xml at all it still gives 1.
     */
    private File lastUpload(String suffix) {
        int number = 1;
        while (new File(UPLOAD, (number + 1) + ".xml").exists()) {
            number++;
        }
        return new File(UPLOAD, number + suffix);
    }

    @Test
    public void uploadDocumentStoresTheDocument() throws Exception {
        byte[] document = "<Документ номер=\"1\"/>".getBytes(StandardCharsets.UTF_8);
        byte[] dsign = {1, 2, 3};
        assertEquals(Boolean.TRUE, server().call("uploadDocument", Boolean.class, document, 1, 2026, dsign));
        // The stored document must be byte for byte the UTF-8 text that was sent.
        assertArrayEquals(document, Files.readAllBytes(lastUpload(".xml").toPath()));
        assertArrayEquals(dsign, Files.readAllBytes(lastUpload(".dsign").toPath()));
    }

    @Test
    public void uploadDocumentThatIsNotXmlAnswersTheParserMessage() throws Exception {
        try {
            // The bytes cannot be parsed as XML, and the parser's own message comes back in the
            // fault; contains is used because the message holds more than that phrase.
            server().call("uploadDocument", Boolean.class, "не xml".getBytes(StandardCharsets.UTF_8), 1, 2026, new byte[0]);
            fail();
        } catch (AxisFault e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Content is not allowed in prolog"));
        }
    }

    @Test
    public void uploadDocumentWithAttachmentsStoresThemBesideTheDocument() throws Exception {
        byte[] document = "<Документ номер=\"2\"/>".getBytes(StandardCharsets.UTF_8);
        byte[] attachments = {'P', 'K', 9};
        assertEquals(Boolean.TRUE, server().call("uploadDocumentWithAttachments", Boolean.class,
                document, 1, 2026, new byte[] {4}, attachments));
        assertArrayEquals(document, Files.readAllBytes(lastUpload(".xml").toPath()));
        // The attachment bytes are stored under the same number as the document they came with.
        assertArrayEquals(attachments, Files.readAllBytes(lastUpload(".attachments").toPath()));
    }

    @Test
    public void getPaymentJoinsTheStoredChunks() throws Exception {
        String xml = (String) server().call("getPayment", String.class, 2026, 1, "RID-1");
        // The chunks must be joined into one recordset, with the schema given only once and the
        // rows of all chunks concatenated in order.
        assertTrue(xml, xml.startsWith("<root><RecordSet name=\"Оплата\"><xml "));
        // The first and last positions are equal only when "<s:Schema" occurs at most once.
        assertEquals(xml.indexOf("<s:Schema"), xml.lastIndexOf("<s:Schema"));
        assertTrue(xml, xml.contains("<rs:data>\n<z:row DocNumber=\"101\" Summa=\"1000\"/>\n"
                + "<z:row DocNumber=\"102\" Summa=\"250.5\"/>\n<z:row DocNumber=\"103\" Summa=\"10\"/>\n</rs:data>"));
        // A rid with no stored data answers an empty string, not a fault.
        assertEquals("", server().call("getPayment", String.class, 2026, 1, "RID-2"));
        // Creates an existing but empty Оплата folder for RID-3, which must also give an empty
        // string.
        new File("target/test-classes/workplace/GetPayment/1/RID-3/Оплата").mkdirs();
        assertEquals("", server().call("getPayment", String.class, 2026, 1, "RID-3"));
    }

    @Test
    public void getDocumentAttachmentsAnswersTheFileAndRemovesTheCopy() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // The temp folder must hold the same number of entries after the call, which shows the
        // temporary copy was deleted; other processes writing there would upset the count.
        int before = tmp.list().length;
        byte[] bytes = (byte[]) server().call("getDocumentAttachments", byte[].class, 2026, 0, 7);
        assertEquals("PK attachments of document 7", new String(bytes, StandardCharsets.UTF_8));
        assertEquals(before, tmp.list().length);
        // Document 8 has no attachment file, and the answer is an empty array rather than a fault.
        assertEquals(0, ((byte[]) server().call("getDocumentAttachments", byte[].class, 2026, 0, 8)).length);
    }
}
