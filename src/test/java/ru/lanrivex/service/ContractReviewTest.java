/*
 * Checks getContractReviewList over a period against three Agreements rows, and checks that an
 * unknown connection id answers a fault. The expected list follows from which ReviewDate values
 * fall inside the requested period.
 */
package ru.lanrivex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static ru.lanrivex.service.BudgetDatabase.date;

import org.apache.axis2.AxisFault;
import org.junit.Test;

import ru.lanrivex.service.ContractReview.ContractReviewInfo;

/**
 * getContractReviewList on the contracts of the budget database.
 */
public class ContractReviewTest {
    @Test
    public void getContractReviewListGivesTheContractsReviewedInThePeriod() throws Exception {
        // ReviewDate is stored as an integer of year, month and day digits; assertion 247 requires
        // it to come back as the matching Date.
        String columns = "id, innernumber, adjustmentnumber, realid, docnumber, ReviewDate, ReviewResult, ReviewNote";
        BudgetDatabase.empty()
            .row("Agreements", columns, 1, 10, 0, 5001L, "К-1", 20260305, 1, "Принят")
            .row("Agreements", columns, 2, 11, 0, 5002L, "К-2", 20260320, 2, "Нет подписи")
            .row("Agreements", columns, 3, 12, 0, 5003L, "К-3", 20260401, 1, "Принят")
            .close();

        // Two results: the third row's ReviewDate falls after the period end. The two that remain
        // come back in id order.
        ContractReviewInfo[] list = (ContractReviewInfo[]) BudgetServer.get("BudgetService").call("getContractReviewList",
                ContractReviewInfo[].class, 2026, date(2026, 3, 1), date(2026, 3, 31));
        assertEquals(2, list.length);
        assertEquals("5001", list[0].getRid());
        assertEquals("К-2", list[1].getDocNumber());
        assertEquals(date(2026, 3, 20), list[1].getReviewDate());
        // The ReviewResult and ReviewNote values of the second row pass through unchanged.
        assertEquals(2, list[1].getReviewResult());
        assertEquals("Нет подписи", list[1].getReviewNote());

        try {
            BudgetServer.get("BudgetService").call("getContractReviewList", ContractReviewInfo[].class,
                    1999, date(2026, 3, 1), null);
            fail();
        } catch (AxisFault e) {
            assertEquals("не найдено подключение с id = 1999", e.getMessage());
        }
    }
}
