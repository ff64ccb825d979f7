/*
 * Builds an XML report of cash payment documents accepted after a given day, for one database
 * connection. The public getCashPayments converts the day to an integer, opens the connection and
 * creates the root element with a version element. It then lets the private getCashPayments and
 * addCashPayments run one query whose rows come sorted by document id. addDocument turns the run
 * of rows for one document into a payment element, with one classification line per row built by
 * addClassification. The finished tree is validated against an XSD and returned as a string, and
 * the connection is closed on every exit path.
 */
package ru.lanrivex.service.cashpayments;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.lanrivex.service.BudgetServiceConnections;
import ru.lanrivex.service.dom.DOMUtils;
import ru.lanrivex.service.dom.InvalidDateException;
import ru.lanrivex.service.dom.PaymentElement;

public class CashPayments {
    private static final Logger log = Logger.getLogger(CashPayments.class);
    private final BudgetServiceConnections connections;
    /**
     * Namespace used for every element created in this class.
     */
    private static String NS = DOMUtils.NS;

    public CashPayments(final BudgetServiceConnections bsConnections) {
        connections = bsConnections;
    }

    /**
     * Packs a Date into the integer form the query compares with AcceptDate: year * 10000 + month
     * * 100 + day. Calendar's zero-based month is raised by one, so day 8 of month index 2 in year
     * Y becomes Y0308. The fields come from Calendar.getInstance, so the default time zone
     * applies.
     */
    private int dateToDateEx(final Date date) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        return (c.get(Calendar.YEAR) * 10000) + ((c.get(Calendar.MONTH) + 1) * 100) + (c.get(Calendar.DAY_OF_MONTH));
    }

    public String getCashPayments(final int id, final Date startDate) throws Exception {
        log.info("Запрос кассовых выплат за дату " + startDate.toString());
        final int date = dateToDateEx(startDate);

        // The finally block closes this connection whether building, validating or serializing
        // fails.
        Connection db = connections.getConnection(id);
        try {
            final Document xmlDoc = DOMUtils.newDocument();

            final Element rootElement = xmlDoc.createElementNS(NS, "ИнформацияОКассовыхВыплатах");
            xmlDoc.appendChild(rootElement);

            PaymentElement.addVersionElement(xmlDoc, rootElement, "1", "0");
            // null means no document element was added, and then the root holds only the version
            // element.
            final Element elCashPayment = getCashPayments(xmlDoc, db, date);
            if (elCashPayment != null) {
                    rootElement.appendChild(elCashPayment);
            }

            final DOMSource source = new DOMSource(xmlDoc);
            // Validation runs before serialization; how a mismatch is reported depends on
            // DOMUtils.validateXML.
            DOMUtils.validateXML(log, source, "xsd/CashPayment.xsd");
            return DOMUtils.generateXML(source);
        } finally {
            db.close();
        }
    }

    private void addCashPayments(final Document xmlDoc, final Connection connection,
                                 final int startDate, final Element elDocs) throws SQLException, Exception {
        PreparedStatement s = null;
        ResultSet rs = null;
        try {
            final String query = getQueryCashPayment(startDate);
            log.info("скрипт " + query);
            // A scrollable cursor is needed because last and beforeFirst below, and previous in
            // addDocument, all move the cursor backwards.
            s = connection.prepareStatement(query,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = s.executeQuery();
            log.info("скрипт выполнен");

            // определяем число выбранных строк и возвращаемся в начало выборки
            rs.last();
            // getRow on the last row gives the row count; with no rows, last returns false and
            // getRow gives 0.
            log.info(String.format("выбрано строк %d", rs.getRow()));
            rs.beforeFirst();

            // Each addDocument call consumes every row of one document and leaves the cursor on
            // that document's last row, so next here lands on the first row of the following
            // document.
            while (rs.next()) {
                    addDocument(xmlDoc, rs, elDocs);
            }
        } catch (SQLException e) {
            // Query failures are logged and rethrown, so the caller's finally still closes the
            // connection. Failures while closing are only logged and don't replace the outcome of
            // the query.
            BudgetServiceConnections.logSqlException(e);
            throw e;
        } finally {
            try {
                    if (rs != null) {
                            rs.close();
                    }
                    if (s != null) {
                            s.close();
                    }
            } catch (final SQLException e) {
                BudgetServiceConnections.logSqlException(e);
            }
        }
    }


    private Element getCashPayments(final Document xmlDoc,
        final Connection connection, final int startDate) throws Exception {
        final Element elDocs = xmlDoc.createElementNS(NS, "КассовыеВыплаты");
        addCashPayments(xmlDoc, connection, startDate, elDocs);
        // An empty container is dropped so that the report has no empty payment list, for example
        // when every document was skipped for an invalid date.
        if (elDocs.hasChildNodes()) {
            return elDocs;
        }
        return null;
    }

    private String getQueryCashPayment(final int startDate) throws Exception {
        // The day is concatenated as an integer and the comparison is strict, so documents
        // accepted on the given day itself are excluded. The second sort key, ffd.id, keeps each
        // document's detail rows in detail order.
        return "select doc.id,doc.docnumber d_docnumber,"
            + "doc.documentdate d_documentdate,doc.acceptdate d_acceptdate,"
            + "sorg.inn d_client_inn,sorg.inn20 d_client_inn20,sorg.name d_client_name,"
            + "sorg.address d_client_address,dorg.inn d_executer_inn,dorg.inn20 d_executer_inn20,"
            + "dorg.name d_executer_name,dorg.address d_executer_address,doc.credit d_summa,"
            + "doc.Note d_note,kvr.Code dd_KVR,ffd.SourceKESR dd_EKR,kvsr.Code dd_KVSR,kcsr.Code dd_KCSR,"
            + "ffd.SourceFacialAcc_Cls dd_FacialAcc,ffd.SourceKFSR dd_FKR,"
            + "ffd.SourceMeansType dd_MeansType,ffd.SourceSubKESR dd_SubKESR,ffd.credit dd_summa from "
            + "facialfindetail ffd inner join facialfincaption doc on doc.id=ffd.recordindex"
            + " inner join Org_Accounts doa on doa.id = doc.DestAccount inner join Organizations sorg"
            + " on doa.Org_Ref = sorg.id inner join FacialAcc_Cls sfa on sfa.id = doc.SourceFacialAcc_CLS"
            + " inner join Organizations dorg on dorg.id = sfa.Org_ref"
            + " inner join KVSR on (ffd.SourceKVSR = kvsr.Id)"
            + " inner join KCSR on (ffd.SourceKCSR = kcsr.Id)"
            + " inner join KVR  on (ffd.SourceKVR  = kvr.Id)"
            + " where doc.progindex = 73 and (sfa.ServiceAccount = 1) and (doc.AcceptDate > "
            + startDate + ") order by doc.id, ffd.id";
    }

    /**
     * Reads only the current row's dd_ columns into one classification line and appends it to
     * parentNode; it never moves the cursor. Each number passed is the per-field size given to
     * DOMUtils.addFixSizeElementToNode.
     */
    private void addClassification(final Document xmlDoc, final ResultSet rs,
        final Element parentNode) throws SQLException {
            final Element elCls = xmlDoc.createElementNS(NS, "СтрокаКлассификации");
            DOMUtils.addFixSizeElementToNode(xmlDoc, rs, elCls, "ЛицевойСчет",
                rs.findColumn("dd_FacialAcc"), false, 9);
            DOMUtils.addFixSizeElementToNode(xmlDoc, rs, elCls, "КВСР",
                rs.findColumn("dd_KVSR"), false, 3);
            DOMUtils.addFixSizeElementToNode(xmlDoc, rs, elCls, "ФКР",
                rs.findColumn("dd_FKR"), false, 4);
            DOMUtils.addFixSizeElementToNode(xmlDoc, rs, elCls, "КЦСР",
                rs.findColumn("dd_KCSR"), false, 7);
            DOMUtils.addFixSizeElementToNode(xmlDoc, rs, elCls, "КВР",
                rs.findColumn("dd_KVR"), false, 3);
            DOMUtils.addFixSizeElementToNode(xmlDoc, rs, elCls, "ЭКР",
                rs.findColumn("dd_EKR"), false, 3);
            DOMUtils.addFixSizeElementToNode(xmlDoc, rs, elCls, "ТипСредств",
                rs.findColumn("dd_MeansType"), false, 6);
            DOMUtils.addFixSizeElementToNode(xmlDoc, rs, elCls, "СубКОСГУ",
                rs.findColumn("dd_SubKESR"), false, 7);
            DOMUtils.addSumElementToNode(xmlDoc, rs, elCls, "Сумма",
                rs.findColumn("dd_summa"));
            parentNode.appendChild(elCls);
    }

    /**
     * Reads one document from the current row and then takes in all following rows with the same
     * id as classification lines; this relies on rows of a document being adjacent, which the
     * query's ORDER BY on the document id ensures.
     */
    private void addDocument(final Document xmlDoc, final ResultSet rs,
        final Element elDocs) throws SQLException {
            final Element elDoc = xmlDoc.createElementNS(NS, "ПлатежныйДокумент");
            DOMUtils.addElementToNode(xmlDoc, rs, elDoc, "Идентификатор", rs.findColumn("id"));
            DOMUtils.addElementToNode(xmlDoc, rs, elDoc, "НомерДокумента",
                rs.findColumn("d_docnumber"));

            try {
                    DOMUtils.addDateElementToNode(xmlDoc, rs, elDoc, "ДатаДокумента",
                            rs.findColumn("d_documentdate"));
                    final Element elClient = xmlDoc.createElementNS(NS, "Получатель");
                    PaymentElement.addOrganization(xmlDoc, rs, elClient,
                            rs.findColumn("d_client_inn"), rs.findColumn("d_client_inn20"),
                            rs.findColumn("d_client_name"), rs.findColumn("d_client_address"));
                    elDoc.appendChild(elClient);

                    final Element elExec = xmlDoc.createElementNS(NS, "Плательщик");
                    PaymentElement.addOrganization(xmlDoc, rs, elExec,
                            rs.findColumn("d_executer_inn"), rs.findColumn("d_executer_inn20"),
                            rs.findColumn("d_executer_name"), rs.findColumn("d_executer_address"));
                    elDoc.appendChild(elExec);

                    DOMUtils.addSumElementToNode(xmlDoc, rs, elDoc, "Сумма", rs.findColumn("d_summa"));
                    DOMUtils.addDateElementToNode(xmlDoc, rs, elDoc, "ДатаПроводки",
                            rs.findColumn("d_acceptdate"));
                    DOMUtils.addElementToNode(xmlDoc, rs, elDoc, "НазначениеПлатежа",
                            rs.findColumn("d_note"));

                    final Element elClassification = xmlDoc.createElementNS(NS, "СтрокиКлассификации");
                    // The id is read before the loop so that the comparison uses this document's
                    // own id while the cursor moves.
                    final int indexID = rs.findColumn("id");
                    final int vID = rs.getInt(indexID);
                    addClassification(xmlDoc, rs, elClassification);
                    // Example with ids 5, 5, 7: the first row becomes document 5 and its first
                    // line. next reaches the second row (id 5) and adds a second line, then next
                    // reaches id 7 and stops the loop. previous steps back to the second row, so
                    // the caller's next reads id 7 as a new document. When next runs past the last
                    // row, previous returns to that last row and the caller's next ends the scan.
                    while (rs.next() && rs.getInt(indexID) == vID) {
                            addClassification(xmlDoc, rs, elClassification);
                    }
                    rs.previous();
                    elDoc.appendChild(elClassification);

                    // The document is attached only after all its parts are built, so a skipped
                    // document leaves nothing in elDocs.
                    elDocs.appendChild(elDoc);

            } catch (final InvalidDateException e) {
                    // An invalid date skips only this document. The exception is not passed on,
                    // and the caller keeps reading the remaining rows.
                    log.error(e.toString() + " ПД. Документ пропущен.");
            }
    }
}
