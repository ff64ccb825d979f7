/*
 * Seeds the budget database through BudgetDatabase and checks the XML that getPaymentDocuments and
 * getCashPayments return. The answers are parsed with namespaces and walked with two helpers.
 * organisations gives the customer, supplier, account and facial-account rows that each test
 * extends with its own rows before close. texts reads matching elements at any depth, while child
 * steps only to a direct child, so each assertion picks flat or nested lookup on purpose.
 */
package ru.lanrivex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static ru.lanrivex.service.BudgetDatabase.date;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis2.AxisFault;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * getPaymentDocuments and getCashPayments on rows of the Firebird budget database.
 */
public class DatabaseTest {
    /**
     * texts matches elements in this namespace; child compares local names only.
     */
    private static final String NS = "http://lanrivex.ru/budget/integration";

    /**
     * Ids referred to below: account 31 belongs to organisation 2, the supplier, and facial
     * account 61 to organisation 1, marked as a service account. The database is returned unclosed
     * so that the caller can add rows.
     */
    private static BudgetDatabase organisations() throws Exception {
        return BudgetDatabase.empty()
            .row("Organizations", "id, inn, inn20, name, address", 1, 7701000001L, "770101001", "Заказчик", "Москва")
            .row("Organizations", "id, inn, inn20, name, address", 2, 7702000002L, "770201001", "Поставщик", "Тверь")
            .row("Org_Accounts", "id, Org_Ref", 31, 2)
            .row("FacialAcc_Cls", "id, Org_Ref, ServiceAccount", 61, 1, 1);
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName gives null and getElementsByTagNameNS finds
        // nothing.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        return document.getDocumentElement();
    }

    /**
     * Joins the text of every matching descendant in document order with commas, e.g. two orders
     * give "КВ-1,КВ-2"; no match gives "".
     */
    private static String texts(Element parent, String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parent.getElementsByTagNameNS(NS, name).getLength(); i++) {
            sb.append(sb.length() > 0 ? "," : "").append(parent.getElementsByTagNameNS(NS, name).item(i).getTextContent());
        }
        return sb.toString();
    }

    /**
     * The direct child of that name.
     */
    private static Element child(Element parent, String name) {
        // Text and comment nodes have no local name, so they never match. The first matching
        // element wins, and a missing one fails the test with its name.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        throw new AssertionError("нет элемента " + name);
    }

    @Test
    public void getPaymentDocumentsGivesContractsAndPaymentOrdersOfThePeriod() throws Exception {
        // Links in the data: execution document 21 points to the contract through
        // AgreementInnerNumber 10, and schedule 41 ties contract 1 to promise 100. Orders 51
        // (ПП-1) and 53 (ПП-2) have detail lines that carry that promise, and only 51 is accepted
        // inside the period. The Incomes32 rows ПП-3 and ПП-4 hang on QuotesTitle 71 and 73, and
        // only 71 is accepted inside the period.
        organisations()
            .row("Agreements", "id, innernumber, adjustmentnumber, realid, docnumber, agreementdate, rnclientid, rnyear, rnnumber, "
                    + "client_ref, client_inn, client_inn20, client_name, executer_inn, executer_inn20, executer_name, "
                    + "executer_address, agreementSumma", 1, 10, 0, 5001L, "К-1", 20260115, "03", 26, 15,
                    1, 7701000001L, "770101001", "Заказчик", 7702000002L, "770201001", "Поставщик", "Тверь", 1000)
            .row("DocTypes", "id, name", 1, "Акт")
            .row("ExecutionDocumentsCaption", "id, docnumber, documentdate, acceptdate, summa, DocType, AgreementInnerNumber, "
                    + "SupplierAcc_Ref, Recipient_Ref", 21, "ДИ-1", 20260305, 20260306, 600, 1, 10, 31, 2)
            .row("PaymentSchedule", "id, agreementref, anumber, innerpromisenum", 41, 1, 100, 1)
            .row("facialfincaption", "id, progindex, docnumber, documentdate, acceptdate, credit, Note, ClsType, SourceAccount, "
                    + "DestFacialAcc_Cls", 51, 61, "ПП-1", 20260310, 20260311, 600, "Оплата по контракту К-1", 2, 31, 61)
            .row("facialfindetail", "id, recordindex, progindex, sourcepromise, sourcebudgetpromise", 52, 51, 61, 100, 1)
            .row("facialfincaption", "id, progindex, docnumber, documentdate, acceptdate, credit, Note, ClsType, SourceAccount, "
                    + "DestFacialAcc_Cls", 53, 61, "ПП-2", 20260410, 20260415, 400, "Оплата по контракту К-1", 2, 31, 61)
            .row("facialfindetail", "id, recordindex, progindex, sourcepromise, sourcebudgetpromise", 54, 53, 61, 100, 1)
            .row("QuotesTitle", "id, acceptdate, FacialAccCls", 71, 20260320, 61)
            .row("Incomes32", "id, recordindex, progindex, DocNum, DocDate, debit, Note, AccountRef, MeansType",
                    72, 71, 45, "ПП-3", 20260319, 50, "Обеспечение заявки", 31, 1)
            .row("QuotesTitle", "id, acceptdate, FacialAccCls", 73, 20260401, 61)
            .row("Incomes32", "id, recordindex, progindex, DocNum, DocDate, debit, Note, AccountRef, MeansType",
                    74, 73, 45, "ПП-4", 20260331, 70, "Обеспечение заявки", 31, 1)
            .close();

        Element root = parse((String) BudgetServer.get("BudgetService").call("getPaymentDocuments", String.class,
                2026, date(2026, 3, 1), date(2026, 3, 31)));
        Element contract = child(child(root, "Контракты"), "Контракт");
        assertEquals("5001", texts(contract, "РИД"));
        // Built from rnclientid "03", rnyear 26 and rnnumber 15 with the number padded to six
        // digits: "03" + "26" + "000015".
        assertEquals("0326000015", texts(contract, "РеестровыйНомерКонтракта"));
        assertEquals("ДИ-1", texts(child(contract, "ДокументыИсполнения"), "НомерДокумента"));
        // The approval date comes from acceptdate, not documentdate.
        assertEquals("2026-03-06", texts(child(contract, "ДокументыИсполнения"), "ДатаУтверждения"));
        // ПП-2 shares the promise but is accepted after the period, so only ПП-1 is listed under
        // the contract.
        assertEquals("ПП-1", texts(child(contract, "ПлатежныеПоручения"), "НомерДокумента"));
        Element orders = child(root, "ПлатежныеПоручения");
        // ПП-4 is left out although its DocDate lies inside the period, so these orders are
        // matched on their QuotesTitle acceptdate.
        assertEquals("ПП-3", texts(orders, "НомерДокумента"));
        assertEquals("2", texts(orders, "ВидОперации"));
        // The integer debit 50 comes back with two decimals.
        assertEquals("50.00", texts(orders, "Сумма"));
    }

    @Test
    public void getPaymentDocumentsOfAnUnknownIdAnswersFault() throws Exception {
        try {
            BudgetServer.get("BudgetService").call("getPaymentDocuments", String.class, 1999, date(2026, 3, 1), null);
            fail();
        } catch (AxisFault e) {
            assertEquals("не найдено подключение с id = 1999", e.getMessage());
        }
    }

    /**
     * КВ-1 (caption 81) has three lines, 82, 83 and 88, and 88 has a zero credit. КВ-2 (84) has
     * one line. КВ-3 (86) carries a document date before the asked date.
     */
    @Test
    public void getCashPaymentsGivesOneDocumentWithItsClassificationLines() throws Exception {
        String lines = "id, recordindex, SourceKVSR, SourceKCSR, SourceKVR, SourceKESR, SourceFacialAcc_Cls, SourceKFSR, "
                + "SourceMeansType, SourceSubKESR, credit";
        String captions = "id, progindex, docnumber, documentdate, acceptdate, credit, Note, DestAccount, SourceFacialAcc_Cls";
        organisations()
            .row("KVSR", "Id, Code, Name", 1, "901", "Администрация")
            .row("KCSR", "Id, Code, Name", 1, "100000", "Программа")
            .row("KVR", "Id, Code, Name", 1, "244", "Прочая закупка")
            .row("facialfincaption", captions, 81, 73, "КВ-1", 20260302, 20260303, 300, "Кассовая выплата", 31, 61)
            .row("facialfindetail", lines, 82, 81, 1, 1, 1, "226", 61, "0104", 1, "0", 100)
            .row("facialfindetail", lines, 83, 81, 1, 1, 1, "225", 61, "0104", 1, "0", 200)
            .row("facialfincaption", captions, 84, 73, "КВ-2", 20260304, 20260305, 40, "Кассовая выплата", 31, 61)
            .row("facialfindetail", lines, 85, 84, 1, 1, 1, "226", 61, "0104", 1, "0", 40)
            .row("facialfindetail", lines, 88, 81, 1, 1, 1, "227", 61, "0104", 1, "0", 0)
            .row("facialfincaption", captions, 86, 73, "КВ-3", 20260228, 20260301, 10, "Кассовая выплата", 31, 61)
            .row("facialfindetail", lines, 87, 86, 1, 1, 1, "226", 61, "0104", 1, "0", 10)
            .close();

        Element root = parse((String) BudgetServer.get("BudgetService").call("getCashPayments", String.class,
                2026, date(2026, 3, 1)));
        Element payments = child(root, "КассовыеВыплаты");
        // КВ-3 is left out; its document date lies before the asked date, while its acceptdate
        // matches that date.
        assertEquals("КВ-1,КВ-2", texts(payments, "НомерДокумента"));
        Element first = child(payments, "ПлатежныйДокумент");
        // Lines keep id order 82, 83, 88 even though row 88 was inserted after КВ-2's rows, and
        // the zero-credit line is still listed.
        assertEquals("226,225,227", texts(child(first, "СтрокиКлассификации"), "ЭКР"));
        // The KCSR code stored as "100000" comes back padded to seven digits.
        assertEquals("0100000", texts(child(child(first, "СтрокиКлассификации"), "СтрокаКлассификации"), "КЦСР"));
    }
}
