package ru.lanrivex.service.dom;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Helpers for building XML in the NS namespace from ResultSet columns, and for checking it against
 * an XSD.
 */
public class DOMUtils {
  public static final String NS = "http://lanrivex.ru/budget/integration";
  /**
   * SimpleDateFormat is not thread-safe, so writeXML, which uses this shared instance, is
   * synchronized.
   */
  private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
  /**
   * If catalina.base is unset, this becomes "null/logs", which usually does not exist, so writeXML
   * saves nothing.
   */
  private static final File path_logs = new File(System.getProperty("catalina.base")+"/logs");

  /**
   * Создание нового пустого документа
   * @throws ParserConfigurationException
   */
  public static Document newDocument() throws ParserConfigurationException {    
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed because every element is created with createElementNS(NS,
    // ...).
    documentBuilderFactory.setNamespaceAware(true);
    javax.xml.parsers.DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
    return documentBuilder.newDocument();
  }
  
  public static String generateXML(DOMSource source) throws TransformerException, TransformerConfigurationException, TransformerFactoryConfigurationError {
    StringWriter swrite        = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	
		transformer.transform(source, new StreamResult(swrite)); 
    return swrite.toString();
  }


  @SuppressWarnings("resource")
  private static synchronized void writeXML(Logger log, String xml) {
    Calendar c = Calendar.getInstance();
    //есть ли дирректория
    FileWriter fW = null;
    if(path_logs.exists()) {
      //название файла
      String fileName = String.format("invalid-xml%s.xml",sdf.format(c.getTime()));
      log.info(" save: "+fileName);
      //сохранение файла
      try {
        fW = new FileWriter(new File(path_logs, fileName));
        fW.write(xml, 0, xml.length());
        fW.close();
      } catch (FileNotFoundException e1) {
        log.error(e1.getMessage(), e1);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
      } finally {
        //закрываем выходной поток
        try {
          if(fW != null)
            fW.close();
        } catch (IOException e) {
          log.error(e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Валидация XML в соотвествии с XSD
   * @param log - логгер в который пишутся сообщения
   * @param source - исходный документ для валидации
   * @param xsdResName - имя ресурса XSD, описывающего структуру XML
   * @throws SAXException
   * @throws IOException
   * @throws TransformerException 
   * @throws TransformerFactoryConfigurationError 
   * @throws TransformerConfigurationException 
   */
  public static void validateXML(Logger log, DOMSource source, String xsdResName) throws SAXException, IOException, TransformerConfigurationException, TransformerException, TransformerFactoryConfigurationError {
    SchemaFactory factory=SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    // The XSD is looked up as a classpath resource under xsdResName.
    Schema schema=factory.newSchema(DOMUtils.class.getClassLoader().getResource(xsdResName));
    Validator validator=schema.newValidator();
    try {
      validator.validate(source);
      log.info("Проверка документа схеме пройдена успешно");
    } catch (SAXException e) {
      log.error("Документ не соответствует схеме: "+e.getMessage());
      // A document that fails validation is saved to the logs folder, and then the original
      // SAXException is rethrown.
      writeXML(log,generateXML(source));
      throw(e);
    }   
  }

  /**
   * Добавление текстового элемента в указанный узел из указанного поля ResultSet
   * @param xmlDoc
   * @param rs
   * @param parentNode
   * @param childName
   * @param childFieldIndex
   * @param nullable
   * @throws SQLException
   */
  public static void addElementToNode(Document xmlDoc, ResultSet rs, 
      Element parentNode, String childName, int childFieldIndex, boolean nullable) throws SQLException {  
    Element el = xmlDoc.createElementNS(NS, childName);
    String value = rs.getString(childFieldIndex);
    // When nullable is false, the element is always added, and it is left empty if the value is
    // null or empty; when nullable is true, the element is left out in that case.
    if(!nullable || !rs.wasNull() && !value.isEmpty()) {
      // A null value is detected with wasNull() only after getString, so value is never
      // dereferenced when it is null.
      if(!rs.wasNull() && !value.isEmpty())
        el.appendChild(xmlDoc.createTextNode(value));
      parentNode.appendChild(el);
    }
  }
  
  /**
   * Добавление текстового элемента в указанный узел из указанного поля ResultSet
   * @param xmlDoc
   * @param rs
   * @param parentNode
   * @param childName
   * @param childFieldIndex
   * @throws SQLException
   */
  public static void addElementToNode(Document xmlDoc, ResultSet rs, 
      Element parentNode, String childName, int childFieldIndex) throws SQLException {
    addElementToNode(xmlDoc, rs, parentNode, childName, childFieldIndex, false);  
  }

  /**
   * The {@code isValidDate} method validate given date and month.
   * @return boolean true if dd, mm and year are valid
   */
  static boolean isValidDate(String dd, String mm, String yyyy) {
    Calendar cal = new GregorianCalendar();
    // A non-lenient calendar makes getTime() throw IllegalArgumentException for dates like
    // 20230230 instead of rolling them over.
    cal.setLenient(false);
    try {
      // The month is zero-based in Calendar, so 1 is subtracted.
      cal.set(Integer.parseInt(yyyy), Integer.parseInt(mm) - 1,
              Integer.parseInt(dd));
      cal.getTime();
      return true;
    } catch (NumberFormatException nfe) {
          return false;
    } catch (IllegalArgumentException iae) {
          return false;
    }
  }
  
  /**
   * Добавление текстового элемента с датой в указанный узел
   * @param xmlDoc
   * @param rs
   * @param parentNode
   * @param childName
   * @param childFieldIndex
   * @throws SQLException
   * @throws InvalidDateException
   */
  public static void addDateElementToNode(Document xmlDoc, ResultSet rs, 
      Element parentNode, String childName, int childFieldIndex) throws SQLException, InvalidDateException {  
    Element el = xmlDoc.createElementNS(NS, childName);
    // The date is read as an int in yyyymmdd form, e.g. 20230115 becomes 2023-01-15; any value
    // that is not 8 digits, including 0 for SQL NULL, is rejected.
    String date = String.valueOf(rs.getInt(childFieldIndex));
    if(date.length() != 8)
      throw new InvalidDateException(childName, date);
    String yyyy = date.substring(0, 4);
    String mm = date.substring(4, 6);
    String dd = date.substring(6, date.length());
    if(!isValidDate(dd, mm, yyyy))
      throw new InvalidDateException(childName, date);
    el.appendChild(xmlDoc.createTextNode(String.format("%s-%s-%s", yyyy, mm, dd)));
    parentNode.appendChild(el);
  }

  /**
   * Добавление текстового элемента с суммой в указанный узел с двумя знаками после десятичного разделителя
   * @param xmlDoc
   * @param rs
   * @param parentNode
   * @param childName
   * @param childFieldIndex
   * @throws SQLException
   */
  public static void addSumElementToNode(Document xmlDoc, ResultSet rs, 
      Element parentNode, String childName, int childFieldIndex) throws SQLException {  
    Element el = xmlDoc.createElementNS(NS, childName);
    // The decimal separator depends on the locale, so a comma is replaced with a point, e.g.
    // 1234.5 becomes "1234.50".
    el.appendChild(xmlDoc.createTextNode(String.format("%.2f", rs.getDouble(childFieldIndex)).replace(',', '.')));
    parentNode.appendChild(el);
  }

  /**
   * Добавление текстового элемента с фиксированной длинной строки в указанный узел, начало строки заполняется нулями
   * @param xmlDoc
   * @param rs
   * @param parentNode
   * @param childName
   * @param childFieldIndex
   * @param nullable
   * @throws SQLException
   */
  public static void addFixSizeElementToNode(Document xmlDoc, ResultSet rs, 
      Element parentNode, String childName, int childFieldIndex, boolean nullable, int size) throws SQLException {  
    Element el = xmlDoc.createElementNS(NS, childName);
    String value = rs.getString(childFieldIndex);
    if(!nullable || !rs.wasNull()) {
      if(!rs.wasNull())
        el.appendChild(xmlDoc.createTextNode(expandStr(value, size)));
      parentNode.appendChild(el);
    }
  }

  /**
   * Left-pads with zeros up to size, e.g. ("42", 5) gives "00042"; a value that is already longer
   * is returned unchanged.
   */
  public static String expandStr(String value, int size) {
    String prefix ="";
    
    for(int i=0; i<(size-value.length()); i++)
      prefix += "0";
    return prefix+value;
  }

  /**
   * Добавление текстового элемента ИНН в указанный узел, маркируя нулями отсутсвующие цифры
   * @param xmlDoc
   * @param rs
   * @param parentNode
   * @param childName
   * @param childFieldIndex
   * @param nullable
   * @throws SQLException
   */
  public static void addINNElementToNode(Document xmlDoc, ResultSet rs, 
      Element parentNode, String childName, int childFieldIndex, boolean nullable) throws SQLException {  
    Element el = xmlDoc.createElementNS(NS, childName);
    NumberFormat nf = NumberFormat.getIntegerInstance();
    nf.setParseIntegerOnly(true);
    nf.setGroupingUsed(false);
    // для того чтобы небыло запятой, там чсила записываются как вещественные
    String value = nf.format(rs.getDouble(childFieldIndex));
    if(value.length() < 10) {
      value = expandStr(value, 10);
    } else if(value.length() > 10 && value.length() < 12){
      value = expandStr(value, 12);
    }
    // The value is formatted before the wasNull() check; a NULL comes back as 0, which pads to
    // "0000000000", but that text is only appended when the value is not NULL.
    if(!nullable || !rs.wasNull()) {
      if(!rs.wasNull())
        el.appendChild(xmlDoc.createTextNode(value));
      parentNode.appendChild(el);
    }
  }
}
