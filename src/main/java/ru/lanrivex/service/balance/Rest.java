package ru.lanrivex.service.balance;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Cached rests of one section (e.g. non-detailed plans) of one connection: the rowset schema and
 * the z:row texts grouped by facial account. Filled by RestUpdater, then published through an
 * AtomicReference and only read afterwards.
 */
class Rest {
    private static final Log log = LogFactory.getLog(Rest.class);

    /** Namespace of the z prefix in ADO rowset XML. */
    private static final String ROWSET_NS = "#RowsetSchema";

    // The patterns of Payment: the first schema block, self-closing rows, and the field types.
    private static final Pattern SCHEMA = Pattern.compile("<s:Schema id=\"RowsetSchema\">.*?</s:Schema>", Pattern.DOTALL);
    private static final Pattern ROW = Pattern.compile("<z:row.*?/>", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE_TYPE = Pattern.compile("<s:AttributeType[^>]*>");
    private static final Pattern ATTRIBUTE = Pattern.compile("\\s([^\\s=]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    /**
     * Empty until setOrgToFacials runs, so getOrgRows finds nothing before that.
     */
    private Map<String, Set<String>> orgToFacials = Collections.emptyMap();
    private String schema = "";
    private String rowSetFieldName; // attribute holding the facial account, the first field of the schema
    /**
     * Rows per facial account value, in the order they were added across chunks.
     */
    private final Map<String, List<String>> remains = new HashMap<String, List<String>>();

    /** Key of an organisation in the map returned by extractFacials. */
    static String orgKey(String inn, String kpp) {
        // Null and empty parts give the same key: orgKey("A", null) and orgKey("A", "") are both
        // "A/".
        return (inn != null ? inn : "") + "/" + (kpp != null ? kpp : "");
    }

    /**
     * Reads the "Лицевые" rowset (attributes INN, KPP, FacialAcc) into a map from orgKey to the
     * facial accounts of the organisation.
     */
    static Map<String, Set<String>> extractFacials(String recordSetXML) throws ParserConfigurationException,
        SAXException, IOException {

        Map<String, Set<String>> facials = new HashMap<String, Set<String>>();
        if (recordSetXML == null) {
            log.warn("данные о лицевых счетах отсутствуют");
            return facials;
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(recordSetXML)));

        // ADO leaves out the attributes of NULL values; getAttribute then gives "".
        NodeList rows = document.getElementsByTagNameNS(ROWSET_NS, "row");
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            String key = orgKey(row.getAttribute("INN"), row.getAttribute("KPP"));
            Set<String> accounts = facials.get(key);
            if (accounts == null) {
                // A TreeSet drops duplicate accounts and keeps them sorted, which fixes the order
                // of getOrgRows.
                accounts = new TreeSet<String>();
                facials.put(key, accounts);
            }
            // A row without FacialAcc adds "" as an account.
            accounts.add(row.getAttribute("FacialAcc"));
        }

        // The first count is of rows, duplicates included.
        log.info("получено лицевых счетов: " + rows.getLength() + ", организаций: " + facials.size());
        return facials;
    }

    void setOrgToFacials(Map<String, Set<String>> orgToFacials) {
        this.orgToFacials = orgToFacials != null ? orgToFacials : Collections.<String, Set<String>>emptyMap();
    }

    /** Keeps the first s:Schema block of the rowset; none leaves an empty schema. */
    void extractSchema(String recordSetXML) {
        Matcher matcher = SCHEMA.matcher(recordSetXML);
        // A later call without a match keeps the schema found before.
        if (matcher.find()) {
            schema = matcher.group();
        } else {
            log.warn("схема набора записей не найдена");
        }
    }

    /** Keeps the name of the first field of the rowset layout; the rows are grouped by it. */
    void extractRowSetFieldName(String recordSetXML) {
        // Must run before addRemains, because while rowSetFieldName is null every row is skipped.
        Matcher matcher = ATTRIBUTE_TYPE.matcher(recordSetXML);
        if (matcher.find()) {
            // Only the first AttributeType tag is looked at; if it has no name attribute, the
            // field becomes null.
            rowSetFieldName = getAttribute(matcher.group(), "name");
        }
        if (rowSetFieldName == null) {
            log.warn("не найдено имя первого поля набора записей");
        } else {
            log.debug("поле лицевого счёта: " + rowSetFieldName);
        }
    }

    /** Adds the z:row elements of one chunk to the groups of their facial accounts. */
    void addRemains(String key, String recordSetXML) {
        int count = 0;
        int skipped = 0;
        Matcher matcher = ROW.matcher(recordSetXML);
        // Only self-closing z:row tags are matched, and each is kept as its exact source text.
        while (matcher.find()) {
            String row = matcher.group();
            String facialAcc = rowSetFieldName != null ? getAttribute(row, rowSetFieldName) : null;
            if (facialAcc == null) {
                skipped++;
                continue;
            }
            List<String> rows = remains.get(facialAcc);
            if (rows == null) {
                rows = new ArrayList<String>();
                remains.put(facialAcc, rows);
            }
            rows.add(row);
            count++;
        }

        log.debug("порция '" + key + "': строк " + count);
        if (skipped > 0) {
            log.warn("порция '" + key + "': пропущено строк без лицевого счёта: " + skipped);
        }
    }

    String getSchema() {
        return schema;
    }

    /** Rows of one facial account. */
    List<String> getFacialRows(String facialAcc) {
        List<String> rows = remains.get(facialAcc);
        // Returns the stored list itself, not a copy; an unknown account gives an empty immutable
        // list.
        return rows != null ? rows : Collections.<String>emptyList();
    }

    /** Rows of all facial accounts of the organisation; none for an unknown organisation. */
    List<String> getOrgRows(String inn, String kpp) {
        List<String> rows = new ArrayList<String>();
        Set<String> facials = orgToFacials.get(orgKey(inn, kpp));
        if (facials != null) {
            // Accounts come in sorted order, and each account's rows keep their own order.
            for (String facialAcc : facials) {
                rows.addAll(getFacialRows(facialAcc));
            }
        }
        return rows;
    }

    /** Value of an attribute of a single tag text, or null if the tag does not have it. */
    static String getAttribute(String tag, String name) {
        Matcher matcher = ATTRIBUTE.matcher(tag);
        while (matcher.find()) {
            // Names compare exactly and case-sensitively, and the first matching attribute wins.
            // The leading \s keeps the tag name from matching.
            if (matcher.group(1).equals(name)) {
                // Group 2 holds a double-quoted value, group 3 a single-quoted one.
                return decode(matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            }
        }
        return null;
    }

    private static String decode(String value) {
        // &amp; goes last so that "&amp;lt;" becomes "&lt;", not "<".
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
            .replace("&amp;", "&");
    }
}
