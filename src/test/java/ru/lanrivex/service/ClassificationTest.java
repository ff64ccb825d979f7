/*
 * Fills the classifier tables once for the whole class, then checks getClassifiers, which answers
 * XML text, and getClassifiers2, which answers beans, for the same request. Both requests ask for
 * the kinds in KVSR_KVR, with a date that lies after the ModifyDate of rows 901 and 244 and before
 * that of 902 and the KCSR row. So whether a row is expected depends on that date and on the last
 * flag.
 */
package ru.lanrivex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.lanrivex.service.BudgetDatabase.date;

import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.lanrivex.service.classification.ClassificationInfo;

/**
 * getClassifiers and getClassifiers2 on the classifier tables of the budget database.
 */
public class ClassificationTest {
    /**
     * Bits 1 and 4, that is 5; the KCSR row is absent from both answers, so its kind is not in
     * this mask.
     */
    private static final int KVSR_KVR = 1 | 4;

    @BeforeClass
    public static void classifiers() throws Exception {
        String columns = "Id, Code, Name, ModifyDate";
        // Each row gives the table, its column list, then the values in column order; close ends
        // the setup before any test calls the service.
        BudgetDatabase.empty()
            .row("KVSR", columns, 1, "901", "Администрация", new Timestamp(date(2026, 1, 10).getTime()))
            .row("KVSR", columns, 2, "902", "Финансовое управление", new Timestamp(date(2026, 3, 10).getTime()))
            .row("KCSR", columns, 1, "0100000", "Программа", new Timestamp(date(2026, 3, 10).getTime()))
            .row("KVR", columns, 1, "244", "Прочая закупка", new Timestamp(date(2026, 1, 10).getTime()))
            .close();
    }

    @Test
    public void getClassifiersGivesTheAskedOnesAndTheModifiedRows() throws Exception {
        BudgetServer server = BudgetServer.get("BudgetService");
        // With the flag false, every row of the asked kinds comes back whatever its ModifyDate.
        // Whitespace is stripped before the match, which is also why the expected name is written
        // without its space.
        String xml = (String) server.call("getClassifiers", String.class, 2026, KVSR_KVR, date(2026, 3, 1), false);
        assertTrue(xml, xml.replaceAll("\\s", "").contains("<КВСР><Элемент><Код>901</Код><Наименование>Администрация"
                + "</Наименование></Элемент><Элемент><Код>902</Код><Наименование>Финансовоеуправление</Наименование>"
                + "</Элемент></КВСР><КВР><Элемент><Код>244</Код>"));
        assertFalse(xml, xml.contains("КЦСР"));

        // With the flag true, only rows modified after the asked date remain: 902 stays, while 901
        // and 244 are older and drop out.
        xml = (String) server.call("getClassifiers", String.class, 2026, KVSR_KVR, date(2026, 3, 1), true);
        assertTrue(xml, xml.contains("902"));
        assertFalse(xml, xml.contains("901"));
        assertFalse(xml, xml.contains("244"));
    }

    @Test
    public void getClassifiers2GivesTheSameRowsAsBeans() throws Exception {
        ClassificationInfo info = (ClassificationInfo) BudgetServer.get("BudgetService").call("getClassifiers2",
                ClassificationInfo.class, 2026, KVSR_KVR, date(2026, 3, 1), false);
        assertEquals(2, info.getKvsr().length);
        assertEquals("902", info.getKvsr()[1].getCode());
        assertEquals("Финансовое управление", info.getKvsr()[1].getName());
        // A kind that was not asked for gives null, not an empty array.
        assertNull(info.getKcsr());
        assertEquals("244", info.getKvr()[0].getCode());
    }
}
