/*
 * Serves rest queries from an in-memory cache instead of the database. The constructor builds, for
 * each connection of the AblExecutor, one AtomicReference per section key. It hands that map to a
 * RestUpdater running on its own daemon thread, which stores each loaded Rest in its reference.
 * getBalance and getBalance2 look the reference up by connection id, document type and detail
 * flag, fail while it is still empty, and pick rows by facial account or by organisation. destroy
 * interrupts the threads.
 */
package ru.lanrivex.service.balance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.lanrivex.budget.AblExecutor;
import ru.lanrivex.budget.Connection;

/**
 * Answers rest queries from the cache kept up to date by one RestUpdater thread per connection.
 */
public class Balance {
    private static final Log log = LogFactory.getLog(Balance.class);

    /**
     * Fixed header of the returned document; getBalance appends the cached schema, then the rows
     * between DATA and END_DATA, then END_XML.
     */
    private static final String XML = "<root><RecordSet name=\"Остатки\"><xml xmlns:s=\"uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882\" xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\" xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\">";
    private static final String END_XML = "</xml></RecordSet></root>";
    private static final String DATA = "<rs:data>";
    private static final String END_DATA = "</rs:data>";

    // Keys read by RestUpdater, indexed by docType: non-detailed and detailed set.
    private static final String[][] KEYS = {
        {"plan", "planDetail"},
        {"tender", "tenderDetail"},
        {"purchasingPlan", "purchasingPlanDetail"}
    };

    /**
     * Filled only in the constructor and only read afterwards; each inner map is the same object
     * that the connection's RestUpdater writes into.
     */
    private final Map<Integer, Map<String, AtomicReference<Rest>>> rests =
        new HashMap<Integer, Map<String, AtomicReference<Rest>>>();
    private final List<Thread> updaters = new ArrayList<Thread>();

    /** Starts a cache updating daemon thread for every connection of the executor. */
    public Balance(AblExecutor executor, int cacheUpdateTime) {
        for (Connection connection : executor.getConnections()) {
            int id = connection.getId();
            Map<String, AtomicReference<Rest>> connectionRests = new HashMap<String, AtomicReference<Rest>>();
            for (String[] keys : KEYS) {
                for (String key : keys) {
                    connectionRests.put(key, new AtomicReference<Rest>());
                }
            }
            rests.put(id, connectionRests);

            // The updater receives connectionRests itself, so a Rest it sets becomes visible to
            // getRest through the same AtomicReference.
            Thread thread = new Thread(new RestUpdater(id, executor, cacheUpdateTime, connectionRests),
                "RestUpdater-" + id);
            // Daemon threads do not keep the JVM alive on their own.
            thread.setDaemon(true);
            updaters.add(thread);
        }

        // The threads start only after every connection's map has been put in rests.
        for (Thread thread : updaters) {
            log.info("запуск потока обновления остатков " + thread.getName());
            thread.start();
        }
    }

    /** Stops the cache updating threads. */
    public void destroy() {
        for (Thread thread : updaters) {
            log.info("остановка потока обновления остатков " + thread.getName());
            // interrupt only signals the thread; destroy does not wait for the threads to end.
            thread.interrupt();
        }
    }

    /**
     * Rests of the organisation's facial accounts, or of facialAcc alone when it is given, as one
     * rowset document in a RecordSet named "Остатки".
     */
    public String getBalance(int id, String inn, String kpp, String facialAcc, int docType,
                             boolean balanceDetails) throws Exception {
        log.info("запрос остатков: id = " + id + ", ИНН = '" + inn + "', КПП = '" + kpp + "', лицевой счёт = '"
            + facialAcc + "', тип документа = " + docType + ", детализация = " + balanceDetails);

        Rest rest = getRest(id, docType, balanceDetails);
        List<String> rows = getRows(rest, inn, kpp, facialAcc);

        // The result is the header, then the schema, then <rs:data>, one line per row, </rs:data>
        // and the footer, each followed by a newline.
        StringBuilder xml = new StringBuilder(XML);
        xml.append('\n');
        xml.append(rest.getSchema());
        xml.append('\n');
        xml.append(DATA);
        xml.append('\n');
        for (String row : rows) {
            xml.append(row);
            xml.append('\n');
        }
        xml.append(END_DATA);
        xml.append('\n');
        xml.append(END_XML);
        xml.append('\n');

        log.info("найдено строк остатков: " + rows.size());
        return xml.toString();
    }

    /** Same lookup as getBalance on the non-detailed rests, one BalanceRow per row. */
    public BalanceRow[] getBalance2(int id, String inn, String kpp, String facialAcc, int docType) throws Exception {
        log.info("запрос остатков: id = " + id + ", ИНН = '" + inn + "', КПП = '" + kpp + "', лицевой счёт = '"
            + facialAcc + "', тип документа = " + docType);

        // getBalance2 always reads the non-detailed section of the given docType.
        List<String> rows = getRows(getRest(id, docType, false), inn, kpp, facialAcc);

        BalanceRow[] result = new BalanceRow[rows.size()];
        for (int i = 0; i < result.length; i++) {
            // ADO leaves out the attribute of a NULL sum; it is taken as zero.
            String summa = Rest.getAttribute(rows.get(i), "Summa");
            result[i] = new BalanceRow();
            result[i].setFacialAcc(Rest.getAttribute(rows.get(i), "FacialAcc"));
            // The attribute text goes through Double.parseDouble, so a non-numeric value makes the
            // whole call fail with NumberFormatException.
            result[i].setSumma(summa != null ? Double.parseDouble(summa) : 0);
        }

        log.info("найдено строк остатков: " + result.length);
        return result;
    }

    private Rest getRest(int id, int docType, boolean balanceDetails) throws Exception {
        Map<String, AtomicReference<Rest>> connectionRests = rests.get(id);
        if (connectionRests == null) {
            throw new Exception("не найдено подключение с id = " + id);
        }
        // docType indexes KEYS, so only 0 (plan), 1 (tender) and 2 (purchasing plan) are accepted;
        // 3 gives the error message the tests expect.
        if (docType < 0 || docType >= KEYS.length) {
            throw new Exception("некорректный тип документа: " + docType);
        }

        // Column 1 of KEYS holds the detailed key, so docType 1 with details reads tenderDetail. A
        // null value means the updater has not yet published that section.
        Rest rest = connectionRests.get(KEYS[docType][balanceDetails ? 1 : 0]).get();
        if (rest == null) {
            throw new Exception("остатки ещё не загружены для подключения с id = " + id);
        }
        return rest;
    }

    private List<String> getRows(Rest rest, String inn, String kpp, String facialAcc) {
        // A non-empty facialAcc takes precedence and inn and kpp are then ignored; a null or empty
        // one falls back to all accounts of the organisation.
        if (facialAcc != null && facialAcc.length() > 0) {
            return rest.getFacialRows(facialAcc);
        }
        return rest.getOrgRows(inn, kpp);
    }
}
