/*
 * Fetches a payment record set by running the script "AgrTenderWeb\GetPayment" through AblExecutor
 * and rebuilds the answer as one XML rowset document. getPayment only logs and delegates to
 * runScript, which builds the string parameters, runs the script, logs its "Лог" text and passes
 * the result's "Оплата" map to getPaymentRS. getPaymentRS opens the fixed wrapper, takes the
 * schema from the first entry only, then appends every entry's rows inside a single data section.
 * Schema and rows are cut out of the raw text with regular expressions rather than parsed as XML.
 */
package ru.lanrivex.service.payment;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.lanrivex.budget.AblExecutor;

public class Payment {
	final private static Log log = LogFactory.getLog(Payment.class);
	
	final private AblExecutor ablExecutor;
	
	final private static String XML = "<root><RecordSet name=\"Оплата\"><xml xmlns:s=\"uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882\" xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\" xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\">";
	final private static String endXML = "</xml></RecordSet></root>";
	final private static String data = "<rs:data>";
	final private static String endData = "</rs:data>";
	
	public Payment(AblExecutor executor) {
		this.ablExecutor = executor;
	}
	
	public String getPayment(int id, int docType, String RID) throws Exception {
		log.info("запрос оплаты RID='" + RID + "'");
		log.info("              DocType=" + docType);
				
		return runScript(id, docType, RID);
	}
	
	private String runScript(int id, int docType, String RID) throws Exception {
		final Map<String, Object> parameters = new TreeMap<String, Object>();
				
		// Both values go in as strings; the TreeMap keeps the keys sorted, so "doctype" precedes
		// "rid".
		parameters.put("doctype", String.valueOf(docType));
		parameters.put("rid", RID);
		
		log.info("запуск abl-скрипта");
		final Map<String, Object> result = ablExecutor.execute(id, "AgrTenderWeb\\GetPayment", parameters);
		logResult(result);
		
		log.info("обработка результатов");
		// The cast is unchecked; a non-map value under "Оплата" fails here with a
		// ClassCastException.
		return getPaymentRS((Map<String,Object>)result.get("Оплата"));
	}
	
	private void logResult(Map<String, Object> result) {
		// instanceof is false for null, so a missing or non-string log entry is skipped silently.
		if( result != null && result.get("Лог") instanceof String ) {
			final String ablLog = (String) result.get("Лог");
			if( ablLog.length() > 0 ) {
				log.info("лог abl:\n" + ablLog);
			}
		}
	}
	
	private String getPaymentRS(Map<String, Object> variables) {
		// A missing or empty "Оплата" entry returns an empty string, not an empty rowset wrapper,
		// so callers must handle both shapes.
		if( variables == null || variables.isEmpty() ) {
			log.info("данные отсутствуют");
			return "";
		}
		
		final StringBuilder xml = new StringBuilder(XML);
		xml.append('\n');
		// The flag emits the schema once, before the data opening tag, so the schema of every
		// later entry is dropped and its rows share the first one's.
		boolean isExtractSchema = false;
		for(Map.Entry<String, Object> entry : variables.entrySet()) {			
			if(!isExtractSchema) {
				// A first value with no schema yields "" here, leaving only a blank line where the
				// schema belongs.
				xml.append(extractSchema((String)entry.getValue()));
				xml.append('\n');
				xml.append(data);
				xml.append('\n');
				isExtractSchema = true;
			}
			xml.append(extractRows((String)entry.getValue()));
		}
		xml.append(endData);
		xml.append('\n');
		xml.append(endXML);
		xml.append('\n');
		
		log.info("данные обработаны");
		return xml.toString();
	}
	
	//Извлечение схемы набора записей
	public String extractSchema(String recordSetXML) {
		// Reluctant ".*?" with DOTALL spans line breaks but stops at the first closing tag, so
		// only the first schema block is returned, and only when its opening tag is written
		// exactly as in the pattern.
		final Pattern pattern = Pattern.compile("<s:Schema id=\"RowsetSchema\">.*?</s:Schema>", Pattern.DOTALL);
	    final Matcher matcher = pattern.matcher(recordSetXML);
	    
	    if( !matcher.find() ) {
	    	return "";
	    }
	    
	    return recordSetXML.substring(matcher.start(), matcher.end());
	}
	
	//Получение строк набора записей
	public String extractRows(String recordSetXML) {
		// Each match runs from "<z:row" to the nearest "/>", for example "<z:row a='1'/><z:row
		// a='2'/>" yields two lines, one per row.
		final Pattern pattern = Pattern.compile("<z:row.*?/>", Pattern.DOTALL);
	    final Matcher matcher = pattern.matcher(recordSetXML);
	    
	    final StringBuilder rows = new StringBuilder();
	    while( matcher.find() ) {
	    	rows.append(matcher.group());
	    	rows.append('\n');
	    }
	    
	    return rows.toString();
	}
	
}
