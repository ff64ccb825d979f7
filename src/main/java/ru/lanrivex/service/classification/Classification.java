/*
 * Reads the КВСР, КЦСР and КВР classifiers of a budget database and returns them either as an XML
 * document or as a ClassificationInfo bean. Both public methods share getItems, which opens one
 * connection by id, queries the table for each bit set in the mask and then closes the connection.
 * The per-table overload builds the query, optionally filtered by ModifyDate, and maps Code and
 * Name into ClassifierItem objects ordered by Code.
 */
package ru.lanrivex.service.classification;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.lanrivex.service.BudgetServiceConnections;
import ru.lanrivex.service.dom.DOMUtils;
import ru.lanrivex.service.dom.PaymentElement;

/**
 * Classifiers of the budget database. The classifiers argument is a bit mask: 1 КВСР, 2 КЦСР,
 * 4 КВР; with useDateTime only the rows modified at or after dateTime are taken.
 */
public class Classification {
    private static final Logger log = Logger.getLogger(Classification.class);
    private static final String NS = DOMUtils.NS;

    /**
     * These are positions in TABLES, NAMES and the result array; position i also corresponds to
     * bit 1 << i of the mask.
     */
    private static final int KVSR = 0;
    private static final int KCSR = 1;
    private static final int KVR = 2;
    private static final String[] TABLES = {"KVSR", "KCSR", "KVR"};
    private static final String[] NAMES = {"КВСР", "КЦСР", "КВР"};

    private final BudgetServiceConnections connections;

    public Classification(BudgetServiceConnections bsConnections) {
        connections = bsConnections;
    }

    public String getClassifiers(int id, int classifiers, Date dateTime, boolean useDateTime) throws Exception {
        ClassifierItem[][] items = getItems(id, classifiers, dateTime, useDateTime);

        Document xmlDoc = DOMUtils.newDocument();
        Element rootElement = xmlDoc.createElementNS(NS, "Классификаторы");
        xmlDoc.appendChild(rootElement);
        // The version element 1.0 comes right after the root, before any classifier element.
        PaymentElement.addVersionElement(xmlDoc, rootElement, "1", "0");
        for (int i = 0; i < items.length; i++) {
            // A classifier that was not asked for gets no element at all, while one that was asked
            // for but has no rows gets an empty element.
            if (items[i] == null) continue;
            Element elCls = xmlDoc.createElementNS(NS, NAMES[i]);
            for (ClassifierItem item : items[i]) {
                Element elItem = xmlDoc.createElementNS(NS, "Элемент");
                addTextElement(xmlDoc, elItem, "Код", item.getCode());
                addTextElement(xmlDoc, elItem, "Наименование", item.getName());
                elCls.appendChild(elItem);
            }
            rootElement.appendChild(elCls);
        }
        return DOMUtils.generateXML(new DOMSource(xmlDoc));
    }

    public ClassificationInfo getClassifiers2(int id, int classifiers, Date dateTime, boolean useDateTime) throws Exception {
        ClassifierItem[][] items = getItems(id, classifiers, dateTime, useDateTime);
        ClassificationInfo info = new ClassificationInfo();
        // Classifiers that were not requested stay null in the bean.
        info.setKvsr(items[KVSR]);
        info.setKcsr(items[KCSR]);
        info.setKvr(items[KVR]);
        return info;
    }

    private void addTextElement(Document xmlDoc, Element parentNode, String name, String value) {
        Element el = xmlDoc.createElementNS(NS, name);
        // A null Code or Name still yields its element, only without text.
        if (value != null) {
            el.appendChild(xmlDoc.createTextNode(value));
        }
        parentNode.appendChild(el);
    }

    /**
     * The rows of each classifier asked, by index KVSR, KCSR, KVR; null for one not asked.
     */
    private ClassifierItem[][] getItems(int id, int classifiers, Date dateTime, boolean useDateTime) throws Exception {
        // When useDateTime is false, dateTime is not used and may be null.
        if (useDateTime) {
            log.info(String.format("Запрос классификаторов (%d), изменённых с %s", classifiers, dateTime));
        } else {
            log.info(String.format("Запрос классификаторов (%d)", classifiers));
        }

        ClassifierItem[][] items = new ClassifierItem[TABLES.length][];
        // The connection is taken per id and closed in the finally block.
        Connection db = connections.getConnection(id);
        try {
            for (int i = 0; i < TABLES.length; i++) {
                // For example, mask 5 (binary 101) queries KVSR and KVR and leaves items[KCSR]
                // null; bits above 2 are ignored.
                if ((classifiers & (1 << i)) != 0) {
                    items[i] = getItems(db, TABLES[i], dateTime, useDateTime);
                }
            }
        } finally {
            // One connection serves all tables of a call and is closed even when a query fails.
            db.close();
        }
        return items;
    }

    private ClassifierItem[] getItems(Connection connection, String table, Date dateTime, boolean useDateTime) throws SQLException {
        PreparedStatement s = null;
        ResultSet rs = null;
        try {
            // The table name comes from the constant TABLES array, so only the date is bound as a
            // parameter.
            String query = "select Code, Name from " + table;
            if (useDateTime) {
                query += " where ModifyDate >= ?";
            }
            query += " order by Code";
            log.info("скрипт " + query);
            s = connection.prepareStatement(query);
            if (useDateTime) {
                // dateTime must be non-null when useDateTime is set; its milliseconds become the
                // Timestamp that ModifyDate is compared against with >=.
                s.setTimestamp(1, new Timestamp(dateTime.getTime()));
            }
            rs = s.executeQuery();

            List<ClassifierItem> items = new ArrayList<ClassifierItem>();
            while (rs.next()) {
                ClassifierItem item = new ClassifierItem();
                item.setCode(rs.getString(1));
                item.setName(rs.getString(2));
                items.add(item);
            }
            log.info(String.format("%s: выбрано строк %d", table, items.size()));
            // An empty table gives an empty array, not null, so only classifiers that were not
            // asked for end up null.
            return items.toArray(new ClassifierItem[items.size()]);
        } catch (SQLException e) {
            BudgetServiceConnections.logSqlException(e);
            throw e;
        } finally {
            try {
                if (rs != null) rs.close();
                if (s != null) s.close();
            } catch (SQLException e) {
                BudgetServiceConnections.logSqlException(e);
            }
        }
    }
}
