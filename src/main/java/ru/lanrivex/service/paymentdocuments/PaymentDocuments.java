/*
 * Builds an XML report of payment orders and execution documents for one budget connection and
 * date range, checks it against xsd/Exchange.xsd and returns it as a string. getPaymentDocuments
 * opens the connection and builds a version header. It then adds one block that groups documents
 * under their contracts and a second block of payment orders that have no contract link, leaving
 * out either block when it is empty. Each block runs several SQL queries whose text is assembled
 * by the getQuery* helpers. The result rows are read by column alias and written into DOM
 * elements. All helpers share the one Document and Connection passed down from
 * getPaymentDocuments, which closes the connection at the end.
 */
package ru.lanrivex.service.paymentdocuments;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.lanrivex.service.BudgetServiceConnections;
import ru.lanrivex.service.dom.DOMUtils;
import ru.lanrivex.service.dom.InvalidDateException;
import ru.lanrivex.service.dom.PaymentElement;

/**
 * Holds no per-request state beyond the injected connection source, so concurrent calls only share
 * the BudgetServiceConnections instance.
 */
public class PaymentDocuments {
    private static final Logger log = Logger.getLogger(PaymentDocuments.class);

    /**
     * Namespace used for every element created here, so the whole tree sits in the schema
     * namespace.
     */
    private final static String NS = DOMUtils.NS;
    /**
     * Supplies a JDBC connection per request id; each call to getPaymentDocuments closes the
     * connection it obtains.
     */
    private final BudgetServiceConnections connections;

    public PaymentDocuments(BudgetServiceConnections bsConnections) {
        connections = bsConnections;
    }

    /**
     * Encodes a date as a yyyymmdd integer using the JVM default time zone. Calendar.MONTH is
     * zero-based, so month index 0 adds 100 and index 11 adds 1200. Because the year is scaled by
     * 10000 and the month by 100, these integers sort in the same order as the dates. All date
     * filters in the SQL below are built from them.
     */
    private int dateToDateEx(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) * 10000
            + (c.get(Calendar.MONTH) + 1) * 100
            + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the validated XML text. startDate must be non-null because it is dereferenced for
     * logging before anything else. A null endDate leaves the range open above startDate.
     */
    public String getPaymentDocuments(int id, Date startDate, Date endDate) throws Exception {

        // Upper bound of 99999999 is larger than any yyyymmdd value, so with no endDate every
        // accept date from startDate onward passes the filter.
        int endDateEx = 99999999;
        if (endDate == null)
            log.info("Запрос данных ПП и ДИ по контракту и закупке за дату " + startDate.toString());
        else {
            log.info(String.format("Запрос данных ПП и ДИ по контракту и закупке за период с %s по %s",
                startDate.toString(), endDate.toString()));
            endDateEx = dateToDateEx(endDate);
        }
        final int date = dateToDateEx(startDate);

        // Obtained before the try so that the finally block closes only a connection that was
        // actually returned.
        Connection db = connections.getConnection(id);
        try {
            Document xmlDoc = DOMUtils.newDocument();
            Element rootElement = xmlDoc.createElementNS(NS, "ИнформацияОбИсполненииИОплате");
            xmlDoc.appendChild(rootElement);
            // The version description is appended first, ahead of the contract and payment-order
            // blocks, so it leads the root's children.
            addVersionElement(xmlDoc, rootElement);

            // A null return means no contract rows were found, and the element is then left out
            // instead of being added empty.
            Element elAgr = getAgrPaymentDocuments(xmlDoc, db, date, endDateEx);
            if (elAgr != null) {
                rootElement.appendChild(elAgr);
            }

            // Payment orders without a contract link are queried only after the contract block has
            // been built. Each helper reads constants or data from the same connection.
            Element elNoAgr = getNoAgrPaymentDocuments(xmlDoc, db, date, endDateEx);
            if (elNoAgr != null) {
                rootElement.appendChild(elNoAgr);
            }

            DOMSource source = new DOMSource(xmlDoc);
            // The tree is checked against the schema before serialization, so a structural change
            // here must keep Exchange.xsd in agreement.
            DOMUtils.validateXML(log, source, "xsd/Exchange.xsd");
            return DOMUtils.generateXML(source);

        } finally {
            db.close();
        }
    }

    /**
     * Writes the fixed version 1, subversion 2 into the output header.
     */
    private void addVersionElement(Document xmlDoc, Element rootElement) {
        Element elVersion = xmlDoc.createElementNS(NS, "ОписаниеВерсии");
        rootElement.appendChild(elVersion);

        Element elVersionNum = xmlDoc.createElementNS(NS, "Версия");
        elVersionNum.appendChild(xmlDoc.createTextNode("1"));
        elVersion.appendChild(elVersionNum);

        Element elSubVersionNum = xmlDoc.createElementNS(NS, "ПодВерсия");
        elSubVersionNum.appendChild(xmlDoc.createTextNode("2"));
        elVersion.appendChild(elSubVersionNum);
    }

    /**
     * Runs five queries into one map keyed by agreement id. A contract hit by several queries
     * therefore gets a single element holding all its documents. Returns null when no contract was
     * produced.
     */
    private Element getAgrPaymentDocuments(Document xmlDoc, Connection connection, int startDate, int endDate) throws SQLException, Exception {
        Element elAgr = xmlDoc.createElementNS(NS, "Контракты");
        // Shared with every resultSetToXml_Agr call below; it is the only place contracts are
        // deduplicated across queries.
        Map<Integer, Element> elContracts = new HashMap<Integer, Element>();

        // 308 takes the ExecutionDocumentsCaption branch of getQueryAgr. 61 and 63 filter
        // facialfindetail by progindex. 6125 and 6325 are corrections whose OriginalProgIndex is
        // 61 or 63.
        resultSetToXml_Agr(elContracts, xmlDoc, connection, 308, startDate, endDate); /* ExecutionDocumentsCaption */
        resultSetToXml_Agr(elContracts, xmlDoc, connection, 61, startDate, endDate); /* FacialFinDetail */
        resultSetToXml_Agr(elContracts, xmlDoc, connection, 63, startDate, endDate); /* FacialFinDetail */
        resultSetToXml_Agr(elContracts, xmlDoc, connection, 6125, startDate, endDate); /* CorrectionCaption */
        resultSetToXml_Agr(elContracts, xmlDoc, connection, 6325, startDate, endDate); /* CorrectionCaption */

        // HashMap iteration order is unspecified, so the order of contracts in the output is not
        // tied to id or query order.
        Element[] el = elContracts.values().toArray(new Element[0]);
        for (int i = 0; i < el.length; i++) {
            elAgr.appendChild(el[i]);
        }

        if (el.length > 0) {
            return elAgr;
        }
        else {
            return null;
        }
    }

    /**
     * Returns ConstValue as a string from the first matching row and throws when there is none.
     * The table name and both indexes are formatted straight into the statement text.
     */
    private String getConst(Connection connection, String tableName, int progIndex, int constIndex) throws Exception {
        PreparedStatement s = null;
        ResultSet rs = null;
        try {
            s = connection.prepareStatement(String.format("select ConstValue from %s where progindex=%d and constindex=%d", tableName, progIndex, constIndex));
            rs = s.executeQuery();

            // Only the first row is read; further matches for the same index pair are ignored.
            if (rs.next()) {
                return rs.getString(1);
            }
            throw new Exception(String.format("Нет запрашиваемой константы [%d, %d]", progIndex, constIndex));
        } finally {
            // Close failures are logged and swallowed so that they never hide the value returned
            // or the exception thrown above.
            try {
                if (rs != null) rs.close();
                if (s != null) s.close();
            } catch (SQLException e) {
                BudgetServiceConnections.logSqlException(e);
            }
        }
    }

    /**
     * Same lookup against the intconst table. The value comes back as text, ready to be spliced
     * into SQL unquoted.
     */
    private String getIntConst(Connection connection, int progIndex, int constIndex) throws Exception {
        return getConst(connection, "intconst", progIndex, constIndex);
    }

    /**
     * Same lookup against varcharconst. Callers place the result inside quotes in a LIKE pattern.
     */
    private String getStrConst(Connection connection, int progIndex, int constIndex) throws Exception {
        return getConst(connection, "varcharconst", progIndex, constIndex);
    }

    /**
     * Runs the union query for one progIndex and appends one payment-order element per row to
     * elDocs. Rows whose dates fail conversion are skipped inside addDocumentFFC.
     */
    private void addPaymentDocuments(Document xmlDoc, Connection connection, int startDate, int endDate, String meansTypeSVR, String facialAccClsSVR, Element elDocs, int progIndex) throws SQLException, Exception {
        PreparedStatement s = null;
        ResultSet rs = null;
        try {
            final String query = getQueryNoAgr(progIndex, startDate, endDate, meansTypeSVR, facialAccClsSVR);
            log.info(String.format("[%d] скрипт %s", progIndex, query));
            // A scroll-insensitive cursor is required because the result is first scrolled to the
            // end to count rows for the log, then rewound.
            s = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = s.executeQuery();
            log.info(String.format("[%d] скрипт выполнен", progIndex));
            rs.last();
            log.info(String.format("[%d] выбрано строк %d", progIndex, rs.getRow()));

            // Rewinds to before the first row. Without this the while loop would start past the
            // last row and add nothing.
            rs.beforeFirst();
            while (rs.next()) {
                addDocumentFFC(xmlDoc, rs, elDocs);
            }
        } catch (SQLException e) {
            BudgetServiceConnections.logSqlException(e);
            throw e;
        }
        finally {
            try {
                if (rs != null) rs.close();
                if (s != null) s.close();
            } catch (SQLException e) {
                BudgetServiceConnections.logSqlException(e);
            }
        }
    }

    /**
     * Reads the two constants at index pair 50/48 once and reuses them for all three queries. A
     * missing constant aborts the whole report through getConst's exception.
     */
    private Element getNoAgrPaymentDocuments(Document xmlDoc, Connection connection, int startDate, int endDate) throws Exception {
        final String meansTypeSVR = getIntConst(connection, 50, 48);
        final String facialAccClsSVR = getStrConst(connection, 50, 48);
        Element elDocs = xmlDoc.createElementNS(NS, "ПлатежныеПоручения");
        addPaymentDocuments(xmlDoc, connection, startDate, endDate, meansTypeSVR, facialAccClsSVR, elDocs, 61);
        addPaymentDocuments(xmlDoc, connection, startDate, endDate, meansTypeSVR, facialAccClsSVR, elDocs, 63);
        // 45 takes the Incomes32 branch of getQueryPartNoAgr, while 61 and 63 use the
        // facialfindetail joins. All three write into the same elDocs.
        addPaymentDocuments(xmlDoc, connection, startDate, endDate, meansTypeSVR, facialAccClsSVR, elDocs, 45);
        // Returns null when no query added a row, so the caller omits the element.
        if (elDocs.hasChildNodes()) {
            return elDocs;
        }
        else {
            return null;
        }
    }

    /**
     * The leading comma lets this fragment follow an earlier column. The operation type is emitted
     * as an integer literal aliased d_opertype, and the organisation aliases must stay in line
     * with the findColumn names used in addDocumentFields.
     */
    private String getQueryPart_FFC_EDC_Correction(int operType){
        return String.format(",doc.acceptdate d_acceptdate,"
            + "cast(%d as integer) d_opertype,"
            + "executer_org.inn pp_executer_inn,"
            + "executer_org.inn20 pp_executer_inn20,"
            + "executer_org.name pp_executer_name,"
            + "executer_org.address pp_executer_address,"
            + "client_org.inn pp_client_inn,"
            + "client_org.inn20 pp_client_inn20,"
            + "client_org.name pp_client_name,"
            + "client_org.address pp_client_address",

            operType);
    }

    /**
     * Adds number, date, the shared columns and doc.id. The aliases are read by name, so their
     * order in the select list does not matter.
     */
    private String getQueryPart_FFC_EDC(int operType){
        return ",doc.docnumber d_docnumber,"
            + "doc.documentdate d_documentdate"
            + getQueryPart_FFC_EDC_Correction(operType)
            + ",doc.id d_id";
    }

    /**
     * Used for facialfincaption rows: the amount comes from doc.credit and the type is the fixed
     * pair from getQueryPart_doctype.
     */
    private String getQueryPart_FFC(int operType){
        return getQueryPart_FFC_EDC(operType)
            + ",doc.credit d_summa"
            + getQueryPart_doctype()
            + ",doc.Note d_note";
    }

    /**
     * Hard-codes type 1010 with its name. The cast to varchar(1024) gives the literal a declared
     * column type wherever it is used.
     */
    private String getQueryPart_doctype(){
        return ",cast(1010 as integer) d_doctype"
            + ",cast('Платежные поручения' as varchar(1024)) d_doctypename";
    }

    /**
     * Execution documents always carry operation type 8. Their amount comes from doc.summa, and
     * their type code and name come from the DocTypes join that getQueryAgr adds for 308.
     */
    private String getQueryPart_EDC(){
        return getQueryPart_FFC_EDC(8)
            + ",doc.summa d_summa"
            + ",doc.doctype d_doctype"
            + ",dt.name d_doctypename";
    }

    /**
     * Unlike the other parts, this builds a complete select list plus FROM clause over Incomes32,
     * so the caller only appends WHERE conditions. The amount is taken from doc.debit, and the
     * accept date comes from the QuotesTitle row, not the document.
     */
    private String getQueryPart_INC(int operType){
        return String.format("doc.DocNum d_docnumber,doc.DocDate d_documentdate,"
            + "qt.acceptdate d_acceptdate,cast(%d as integer) d_opertype,executer_org.inn pp_executer_inn,"
            + "executer_org.inn20 pp_executer_inn20,executer_org.name pp_executer_name,executer_org.address pp_executer_address,"
            + "client_org.inn pp_client_inn,client_org.inn20 pp_client_inn20,client_org.name pp_client_name,client_org.address pp_client_address,"
            + "doc.debit d_summa"
            + getQueryPart_doctype()
            + ",doc.Note d_note"
            + ",doc.id d_id"
            + " from Incomes32 doc"
            + " inner join QuotesTitle qt on qt.id=doc.recordindex"
            + " inner join FacialAcc_Cls executer_acc on executer_acc.id = qt.FacialAccCLS"
            + " inner join Organizations executer_org on executer_org.id = executer_acc.Org_ref"
            + " inner join Org_Accounts client_acc on client_acc.id=doc.ACCOUNTREF"
            + " inner join Organizations client_org on client_acc.Org_Ref = client_org.id",

            operType);
    }

    /**
     * Builds the FROM clause for the facialfindetail and correction sources in three steps: the
     * source rows, the link through PaymentSchedule to Agreements, then the account and
     * organisation joins chosen by direction. An unknown progIndex throws at the first switch.
     */
    private String getQueryPart_FFC_Join(int progIndex) throws Exception {
        String qp = "";
        switch(progIndex) {
            case 61:
            case 63:
                // A detail row matches a schedule row on either its source or its destination
                // promise pair, so one detail may join more than one schedule row.
                qp += " facialfindetail ffd" +
                      " inner join PaymentSchedule ps on (ffd.sourcepromise = ps.anumber and ffd.sourcebudgetpromise = ps.innerpromisenum) or (ffd.destpromise = ps.anumber and ffd.destbudgetpromise = ps.innerpromisenum)" +
                      " inner join facialfincaption doc on doc.id=ffd.recordindex";
                break;
            case 6125:
            case 6325:
                // Corrections are tied back to their original detail through LinkRecords. ds is
                // the CorrectionDetail row with ProgIndex 315 and dd the one with 316, and only dd
                // is joined to PaymentSchedule.
                qp += " CorrectionCaption cor" +
                      " inner join CorrectionDetail ds on ds.RecordIndex = cor.ID and ds.ProgIndex = 315" +
                      " inner join CorrectionDetail dd on dd.RecordIndex = cor.ID and dd.ProgIndex = 316" +
                      " inner join PaymentSchedule ps on (dd.promise = ps.anumber and dd.budgetpromise = ps.innerpromisenum)" +
                      " inner join LinkRecords lr on ds.id=LR.CHILDID" +
                      " inner join facialfindetail ffd on ffd.id=LR.PARENTID" +
                      " inner join facialfincaption doc on doc.id=ffd.recordindex";
                break;
            default:
                throw new Exception("getQueryPart_FFC_Join: некорректное значение progindex = " + progIndex);
        }

        // adj is the agreement the schedule points at, and a is the row sharing its innernumber
        // with adjustmentnumber 0. Contract data is therefore always taken from that
        // zero-adjustment row.
        qp += " inner join Agreements adj on adj.id = ps.agreementref" +
              " inner join Agreements a  on a.innernumber = adj.innernumber and a.adjustmentnumber = 0" +
              " inner join Organizations client on a.client_ref=client.id";

        // Direction by progIndex: 61/6125 take the executer account from SourceAccount and the
        // client from DestFacialAcc_CLS, while 63/6325 take DestAccount and SourceFacialAcc_CLS.
        switch(progIndex) {
            case 61:
            case 6125:
                qp += " inner join Org_Accounts executer_acc on executer_acc.id = doc.SourceAccount" +
                      " inner join FacialAcc_Cls client_acc on client_acc.id = doc.DestFacialAcc_CLS";
                break;
            case 63:
            case 6325:
                qp += " inner join Org_Accounts executer_acc on executer_acc.id = doc.DestAccount" +
                      " inner join FacialAcc_Cls client_acc on client_acc.id = doc.SourceFacialAcc_CLS";
                break;
            default:
                throw new Exception("getQueryPart_FFC_Join: некорректное значение progindex = " + progIndex);
        }

        switch(progIndex) {
            case 61:
            case 6125:
                qp += " inner join Organizations executer_org on executer_acc.Org_Ref = executer_org.id" +
                      " inner join Organizations client_org on client_acc.Org_ref = client_org.id";
                break;
            case 63:
            case 6325:
                qp += " inner join Organizations executer_org on executer_acc.Org_Ref = executer_org.id" +
                      " inner join Organizations client_org on client_acc.Org_ref = client_org.id";
                break;
            default:
                throw new Exception("getQueryPart_FFC_Join: некорректное значение progindex = " + progIndex);
        }

        return qp;
    }

    /**
     * Assembles the contract query. The a_ columns come from the zero-adjustment agreement, the d_
     * and pp_ columns from the document fragment, and the FROM and WHERE clauses depend on
     * progIndex. DISTINCT removes identical rows produced when the joins reach the same document
     * more than once.
     */
    private String getQueryAgr(int progIndex, int startDate, int endDate) throws Exception {
        String q =  "select distinct"
                  + " a.id"
                  + ",a.realid a_realid"
                  + ",a.docnumber a_docnumber"
                  + ",a.agreementdate a_agreementdate"
                  + " ,a.rnclientid a_rnclientid"
                  + ",a.rnyear a_rnyear"
                  + ",a.rnnumber a_rnnumber"
                  + ",a.reestrVersion a_reestrVersion"
                  + ",a.client_inn a_client_inn"
                  + ",a.client_inn20 a_client_inn20"
                  + ",a.client_name a_client_name"
                  + ",client.address a_client_address"
                  + ",a.executer_inn a_executer_inn"
                  + ",a.executer_inn20 a_executer_inn20"
                  + ",a.executer_name a_executer_name"
                  + ",a.executer_address a_executer_address"
                  + ",a.agreementSumma a_summa";
        // 61 and its correction 6125 get operation type 9, and 63 with 6325 get type 7; 308 uses
        // the execution-document fragment.
        switch(progIndex) {
            case 61:
            case 6125:
                q += getQueryPart_FFC(9);
                break;
            case 63:
            case 6325:
                q += getQueryPart_FFC(7);
                break;
            case 308:
                q += getQueryPart_EDC();
                break;
            default:
                throw new Exception("getQueryAgr: некорректное значение progindex = " + progIndex);
        }
        q += " from";
        // Every value except 308 goes through getQueryPart_FFC_Join. The 308 branch joins DocTypes
        // as dt, which getQueryPart_EDC relies on for d_doctypename.
        if (progIndex != 308) {
            q += getQueryPart_FFC_Join(progIndex);
        }
        else {
            q += " ExecutionDocumentsCaption doc "
               + "inner join Agreements a on a.innernumber = doc.AgreementInnerNumber and a.adjustmentnumber = 0 "
               + "inner join Organizations client on a.client_ref=client.id "
               + "inner join Org_Accounts client_acc on (doc.SupplierAcc_Ref = client_acc.id) "
               + "inner join Organizations client_org on (client_acc.Org_Ref = client_org.id) "
               + "inner join Organizations executer_org on (doc.Recipient_Ref = executer_org.id) "
               + "inner join DocTypes dt on (doc.DocType = dt.id)";
        }
        // An always-present first condition, so every filter below can begin with " and".
        q +=  " where a.id is not null";

        // Case 61/63 has no break and falls through into 308. Facial-detail queries therefore get
        // both the progindex filter and the doc.acceptdate range, while 308 gets the range alone.
        // Both bounds are inclusive yyyymmdd values.
        switch(progIndex) {
            case 61:
            case 63:
                q += " and ffd.progindex = " + progIndex;
            case 308:
                q += " and doc.acceptdate >= " + startDate
                    + " and doc.acceptdate <= " + endDate;
                break;
            // Corrections are filtered on the correction's own accept date, not the original
            // document's. Only source details without a promise are kept.
            case 6125:
                q += " and cor.OriginalProgIndex = 61 and ds.promise is null"
                   + " and cor.acceptdate >= " + startDate
                   + " and cor.acceptdate <= " + endDate;
                break;
            case 6325:
                q += " and cor.OriginalProgIndex = 63 and ds.promise is null"
                   + " and cor.acceptdate >= " + startDate
                   + " and cor.acceptdate <= " + endDate;
                break;
        }
        return q;
    }

    /**
     * @param operType selects which keyword groups in doc.note are required or excluded (1..6)
     */
    private String getQueryPartNoAgr(int operType, int progIndex, int startDate, int endDate, String meansTypeSVR, String facialAccClsSVR) throws Exception {
        String q = "select ";
        switch (progIndex) {
            case 45:
                q += getQueryPart_INC(operType)
                   + " where doc.progindex = " + progIndex
                   + " and (qt.acceptdate >= " + startDate + ")"
                   + " and (qt.acceptdate <= " + endDate + ")"
                   + " and (doc.debit > 0)";
                // meansTypeSVR is placed unquoted as a numeric comparison, while facialAccClsSVR
                // goes inside quotes as a LIKE pattern, matching the int and varchar constants
                // they were read from.
                q += String.format(" and (doc.meanstype = %s)", meansTypeSVR);
                q += String.format(" and (qt.FacialAccCls like '%s')", facialAccClsSVR);
                break;
            case 61:
            case 63:
                q += "doc.id,doc.id d_id"
                   + getQueryPart_FFC(operType)
                   + " from" + getQueryPart_FFC_Join(progIndex)
                   + " where doc.progindex = " + progIndex
                   + " and (doc.AcceptDate >= " + startDate + ")"
                   + " and (doc.AcceptDate <= " + endDate + ")"
                   + " and (doc.ClsType = 2)"
                   + " and (ffd.destpromise is null) and (ffd.destbudgetpromise is null)"
                   + " and (ffd.sourcepromise is null) and (ffd.sourcebudgetpromise is null)";
                q += String.format(" and ((ffd.DestMeansType = %s) or (ffd.SourceMeansType = %s))", meansTypeSVR, meansTypeSVR);
                q += String.format(" and ((doc.SourceFacialAcc_CLS like '%s') or (doc.DestFacialAcc_Cls like '%s'))", facialAccClsSVR, facialAccClsSVR);
                break;
            default:
                throw new Exception("getQueryPartNoAgr: некорректное значение progindex = " + progIndex);
        }

        // Three keyword groups tested on the upper-cased note. Part 1 and part 3 are single stems,
        // and part 2 matches any of four contract-related stems.
        final String note_part_1 = "(UPPER(doc.note) like '%ОБЕСП%' or UPPER(doc.note) like '%ЗАДАТ%')";
        final String note_part_2 = "(UPPER(doc.note) like '%КОНТР%' or UPPER(doc.note) like '%ГК%' or UPPER(doc.note) like '%МК%' or UPPER(doc.note) like '%ДОГ%')";
        final String note_part_3 = "(UPPER(doc.note) like '%ВОЗВР%')";

        // Example: a note containing a part-1 stem and a part-2 stem but no part-3 stem is
        // selected by type 1 and excluded from type 2. Types 3 and 4 do not test part 3 at all,
        // and any other value throws.
        switch(operType) {
            case 1:
                q += String.format(" and %s and %s and not %s", note_part_1, note_part_2, note_part_3);
                break;
            case 2:
                q += String.format(" and %s and not %s and not %s", note_part_1, note_part_2, note_part_3);
                break;
            case 3:
                q += String.format(" and %s and %s", note_part_1, note_part_2);
                break;
            case 4:
                q += String.format(" and %s and not %s", note_part_1, note_part_2);
                break;
            case 5:
                q += String.format(" and %s and %s", note_part_3, note_part_2);
                break;
            case 6:
                q += String.format(" and %s and not %s", note_part_3, note_part_2);
                break;
            default:
                throw new Exception("getQueryPartNoAgr: некорректное значение opertype = " + operType);
        }

        return q;
    }

    /**
     * Joins the per-operType selects with UNION. Every part has the same column list, as UNION
     * requires.
     */
    private String getQueryNoAgr(int progIndex, int startDate, int endDate, String meansTypeSVR, String facialAccClsSVR) throws Exception {
        String q;
        switch(progIndex) {
            // For 45 and 61 the four parts are mutually exclusive: types 1 and 2 differ on part 2,
            // types 5 and 6 differ on part 2, and types 1/2 exclude part 3 while 5/6 require it.
            // Each row therefore appears under at most one operation type.
            case 45:
            case 61:
                q =   getQueryPartNoAgr(1, progIndex, startDate, endDate, meansTypeSVR, facialAccClsSVR)
                    + " union "
                    + getQueryPartNoAgr(2, progIndex, startDate, endDate, meansTypeSVR, facialAccClsSVR)
                    + " union "
                    + getQueryPartNoAgr(5, progIndex, startDate, endDate, meansTypeSVR, facialAccClsSVR)
                    + " union "
                    + getQueryPartNoAgr(6, progIndex, startDate, endDate, meansTypeSVR, facialAccClsSVR);
                break;
            // 63 uses only types 3 and 4, which differ on part 2, so again no row is reported
            // under both.
            case 63:
                q =   getQueryPartNoAgr(3, progIndex, startDate, endDate, meansTypeSVR, facialAccClsSVR)
                    + " union "
                    + getQueryPartNoAgr(4, progIndex, startDate, endDate, meansTypeSVR, facialAccClsSVR);
                break;
            default:
                throw new Exception("getQueryPartNoAgr: некорректное значение progindex = " + progIndex);
        }
        return q;
    }

    /**
     * The name is written before the code, so that child order is what the schema sees.
     */
    private void addDocType(Document xmlDoc, ResultSet rs, Element parentNode, int indexCode, int indexName) throws SQLException {
        Element elDocType = xmlDoc.createElementNS(NS, "ТипДокумента");
        DOMUtils.addElementToNode(xmlDoc, rs, elDocType, "Наименование", indexName);
        DOMUtils.addElementToNode(xmlDoc, rs, elDocType, "Код", indexCode);
        parentNode.appendChild(elDocType);
    }

    /**
     * Writes the fields common to both document kinds, looking every value up by alias, so the
     * select lists must provide all these d_ and pp_ columns. An invalid date propagates as
     * InvalidDateException for the caller to handle.
     */
    private void addDocumentFields(Document xmlDoc, ResultSet rs, Element elDoc) throws SQLException, InvalidDateException {
        DOMUtils.addElementToNode(xmlDoc, rs, elDoc, "Идентификатор", rs.findColumn("d_id"));
        DOMUtils.addElementToNode(xmlDoc, rs, elDoc, "НомерДокумента", rs.findColumn("d_docnumber"));
        DOMUtils.addDateElementToNode(xmlDoc, rs, elDoc, "ДатаДокумента", rs.findColumn("d_documentdate"));
        addDocType(xmlDoc, rs, elDoc, rs.findColumn("d_doctype"), rs.findColumn("d_doctypename"));
        DOMUtils.addElementToNode(xmlDoc, rs, elDoc, "ВидОперации", rs.findColumn("d_opertype"));

        Element elClient = xmlDoc.createElementNS(NS, "Получатель");
        PaymentElement.addOrganization(xmlDoc, rs, elClient, rs.findColumn("pp_executer_inn"),
                                                             rs.findColumn("pp_executer_inn20"),
                                                             rs.findColumn("pp_executer_name"),
                                                             rs.findColumn("pp_executer_address"));
        elDoc.appendChild(elClient);

        Element elExec = xmlDoc.createElementNS(NS, "Плательщик");
        PaymentElement.addOrganization(xmlDoc, rs, elExec, rs.findColumn("pp_client_inn"),
                                                           rs.findColumn("pp_client_inn20"),
                                                           rs.findColumn("pp_client_name"),
                                                           rs.findColumn("pp_client_address"));
        elDoc.appendChild(elExec);

        DOMUtils.addSumElementToNode(xmlDoc, rs, elDoc, "Сумма", rs.findColumn("d_summa"));
    }

    /**
     * elDoc is attached to elDocs only after every field has been written. A row with an invalid
     * date is logged and dropped without leaving a partial element, while SQL errors still
     * propagate.
     */
    private void addDocumentFFC(Document xmlDoc, ResultSet rs, Element elDocs) throws SQLException {
        Element elDoc = xmlDoc.createElementNS(NS, "ПлатежноеПоручение");
        try {
            addDocumentFields(xmlDoc, rs, elDoc);
            DOMUtils.addDateElementToNode(xmlDoc, rs, elDoc, "ДатаПроводки", rs.findColumn("d_acceptdate"));
            DOMUtils.addElementToNode(xmlDoc, rs, elDoc, "НазначениеПлатежа", rs.findColumn("d_note"));
            elDocs.appendChild(elDoc);
        } catch (InvalidDateException e) {
            log.error(e.toString() + " ПП. Документ пропущен.");
        }
    }

    /**
     * Same pattern as addDocumentFFC, but the accept date goes under ДатаУтверждения and there is
     * no payment purpose field.
     */
    private void addDocumentEDC(Document xmlDoc, ResultSet rs, Element elDocs) throws SQLException {
        Element elDoc = xmlDoc.createElementNS(NS, "ДокументИсполнения");
        try {
            addDocumentFields(xmlDoc, rs, elDoc);
            DOMUtils.addDateElementToNode(xmlDoc, rs, elDoc, "ДатаУтверждения", rs.findColumn("d_acceptdate"));
            elDocs.appendChild(elDoc);
        } catch (InvalidDateException e) {
            log.error(e.toString() + " ДИ. Документ пропущен.");
        }
    }

    /**
     * Returns the first direct child with a matching node name, or a new element that is not
     * attached. Callers append the result only once it has children, and appending a child the
     * parent already holds moves it to the end.
     */
    private Element getNode(Document xmlDoc, Element parentNode, String nodeName) {
        NodeList nl = parentNode.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nodeName.equals(nl.item(i).getNodeName())) {
                return (Element)nl.item(i);
            }
        }
        return xmlDoc.createElementNS(NS, nodeName);
    }

    /**
     * Reads one query's rows into contract elements. Rows are grouped by the agreement id column,
     * and contracts already in the map are reused. A contract's header is built from the first row
     * that introduces it, and each row then adds one document to the contract.
     */
    private void resultSetToXml_Agr(Map<Integer, Element> elContracts, Document xmlDoc, Connection connection, int progIndex, int startDate, int endDate) throws SQLException, Exception {
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            final String query = getQueryAgr(progIndex, startDate, endDate);

            log.info(String.format("[%d] скрипт %s", progIndex, query));
            stat = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stat.executeQuery();
            log.info(String.format("[%d] скрипт выполнен", progIndex));
            // Scrolling to the last row gives the row count for the log. beforeFirst below rewinds
            // so the loop sees every row.
            rs.last();
            log.info(String.format("[%d] выбрано строк %d", progIndex, rs.getRow()));

            final int iId = rs.findColumn("id");
            rs.beforeFirst();
            while (rs.next()) {
                Element elAgr;
                if (elContracts.containsKey(rs.getInt(iId))) {
                    elAgr = elContracts.get(rs.getInt(iId));
                } else {
                    elAgr = xmlDoc.createElementNS(NS, "Контракт");

                    // The extra true argument is passed only for the РИД field.
                    DOMUtils.addElementToNode(xmlDoc, rs, elAgr, "РИД", rs.findColumn("a_realid"), true);
                    DOMUtils.addElementToNode(xmlDoc, rs, elAgr, "НомерКонтракта", rs.findColumn("a_docnumber"));
                    try {
                        DOMUtils.addDateElementToNode(xmlDoc, rs, elAgr, "ДатаКонтракта", rs.findColumn("a_agreementdate"));

                        // Assembled as client id, then year, number and version, each passed
                        // through DOMUtils.expandStr with width 2, 6 and 2. wasNull always refers
                        // to the getString just before it. The element is written only when client
                        // id, year and number are all non-null, while the version is optional.
                        String reestrNumber = rs.getString(rs.findColumn("a_rnclientid"));
                        if (!rs.wasNull()) {
                            String str = rs.getString(rs.findColumn("a_rnyear"));
                            if (!rs.wasNull()) {
                                reestrNumber += DOMUtils.expandStr(str, 2);
                                str = rs.getString(rs.findColumn("a_rnnumber"));
                                if (!rs.wasNull()) {
                                    reestrNumber += DOMUtils.expandStr(str, 6);
                                    str = rs.getString(rs.findColumn("a_reestrVersion"));
                                    if (!rs.wasNull()) {
                                        reestrNumber += DOMUtils.expandStr(str, 2);
                                    }

                                    Element elRN = xmlDoc.createElementNS(NS, "РеестровыйНомерКонтракта");
                                    elRN.appendChild(xmlDoc.createTextNode(reestrNumber));
                                    elAgr.appendChild(elRN);
                                }
                            }
                        }

                        Element elClient = xmlDoc.createElementNS(NS, "Заказчик");
                        PaymentElement.addOrganization(xmlDoc, rs, elClient, rs.findColumn("a_client_inn"),
                                                                             rs.findColumn("a_client_inn20"),
                                                                             rs.findColumn("a_client_name"),
                                                                             rs.findColumn("a_client_address"));
                        elAgr.appendChild(elClient);

                        Element elExec = xmlDoc.createElementNS(NS, "Поставщик");
                        PaymentElement.addOrganization(xmlDoc, rs, elExec, rs.findColumn("a_executer_inn"),
                                                                           rs.findColumn("a_executer_inn20"),
                                                                           rs.findColumn("a_executer_name"),
                                                                           rs.findColumn("a_executer_address"));
                        elAgr.appendChild(elExec);

                        DOMUtils.addSumElementToNode(xmlDoc, rs, elAgr, "Сумма", rs.findColumn("a_summa"));

                        // The contract enters the shared map only after its header is complete. A
                        // header that fails on an invalid date is logged and not stored, so a
                        // later row with the same id starts a new header.
                        elContracts.put(rs.getInt(iId), elAgr);
                    } catch (InvalidDateException e) {
                        log.error(e.toString() + " Контракт. Документ пропущен.");
                    }
                }

                // 308 rows become execution documents under ДокументыИсполнения, and every other
                // progIndex becomes payment orders under ПлатежныеПоручения.
                if (progIndex == 308) {
                    Element elDocs = getNode(xmlDoc, elAgr, "ДокументыИсполнения");
                    addDocumentEDC(xmlDoc, rs, elDocs);
                    // The container is appended only when it has at least one document, so a row
                    // dropped for a bad date never leaves an empty list behind.
                    if (elDocs.hasChildNodes()) {
                        elAgr.appendChild(elDocs);
                    }
                } else {
                    Element elDocs = getNode(xmlDoc, elAgr, "ПлатежныеПоручения");
                    addDocumentFFC(xmlDoc, rs, elDocs);
                    if (elDocs.hasChildNodes()) {
                        elAgr.appendChild(elDocs);
                    }
                }
            }
        } catch (SQLException e) {
            BudgetServiceConnections.logSqlException(e);
            throw e;
        }
        finally {
            try {
                if (rs != null) rs.close();
                if (stat != null) stat.close();
            } catch (SQLException e) {
                BudgetServiceConnections.logSqlException(e);
            }
        }
    }
}
