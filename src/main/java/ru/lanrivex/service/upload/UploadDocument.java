/*
 * Passes an uploaded XML document, with an optional signature and attachments, to an AblExecutor
 * script selected by year, after logging sizes and memory use and saving a copy of the document on
 * disk. Both public methods run the same order: logRequest, which also writes the copy, then the
 * parameter map, the script call, logResult and throwExceptionIfError. The copy is therefore saved
 * before the script runs, whatever its outcome. A string under "Ошибка" in the result becomes an
 * Exception carrying that text. The directory and the two date formats are instance state shared
 * by every call and used only inside the synchronized writeDoc.
 */
package ru.lanrivex.service.upload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.lanrivex.budget.AblExecutor;

public class UploadDocument {
	final private static Log log = LogFactory.getLog(UploadDocument.class);
	final private AblExecutor executor;
	/**
	 * SimpleDateFormat is not thread-safe, so writeDoc, which uses both, is synchronized.
	 */
	final private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	final private SimpleDateFormat sdfSubdir = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * If the catalina.base property is unset, string concatenation gives the relative path
	 * "null/logs/upload_doc".
	 */
	final private File path_upload_doc = new File(System.getProperty("catalina.base") + "/logs/upload_doc");
	
	public UploadDocument(AblExecutor executor) {
		this.executor = executor;
		
		log.info("Каталог для сохранения документов: " + path_upload_doc.getPath());
		// Failure here is only logged; the object is still built, and writeDoc later skips saving
		// when the folder is absent.
		if( !path_upload_doc.exists() && !path_upload_doc.mkdirs() ) {
			log.error("Создание каталога для сохранения документов невозможно.");
		}
	}	
	
	/**
	 * year is the executor's first argument; dsign must be non-null, and an empty array means no
	 * signature.
	 */
	public void upload(byte[] document, int type, int year, byte[] dsign) throws Exception {
		logRequest(document, type, year, dsign);
		
		final Map<String, Object> parameters = new TreeMap<String, Object>();
				
		// The bytes are decoded as UTF-8, the XML default, whatever the platform default charset.
		parameters.put("document", new String(document, StandardCharsets.UTF_8));
		parameters.put("type", String.valueOf(type));
		// An empty signature is left out, so the script sees no "dsign" key rather than an empty
		// value.
		if( dsign.length > 0 ) {
			parameters.put("dsign", dsign);
		}
		
		final Map<String, Object> result = executor.execute(year, "AgrTender\\UploadDocument", parameters);
		logResult(result);
		throwExceptionIfError(result);
	}

	/**
	 * Same flow as upload, but runs a different script and adds the attachment bytes as they are,
	 * leaving the key out when the array is empty.
	 */
	public void uploadWithAttachments(
			byte[] document, 
			int type, 
			int year, 
			byte[] dsign,
			byte[] attachments) throws Exception {
		logRequest(document, type, year, dsign, attachments);
		
		final Map<String, Object> parameters = new TreeMap<String, Object>();
				
		parameters.put("document", new String(document, StandardCharsets.UTF_8));
		parameters.put("type", String.valueOf(type));
		if( dsign.length > 0 ) {
			parameters.put("dsign", dsign);
		}
		
		if( attachments.length > 0 ) {
			parameters.put("attachments", attachments);
		}
		
		final Map<String, Object> result = executor.execute(year, "AgrTender\\UploadDocumentWithAttachments", parameters);
		logResult(result);
		throwExceptionIfError(result);
	}
	
	private void logRequest(byte[] document, int type, int year, byte[] dsign) {
		// Delegates with an empty attachments array, so the shared log reports attachments size 0.
		logRequest(document, type, year, dsign, new byte[0]);
	}
	
	private void logRequest(byte[] document, int type, int year, byte[] dsign, byte[] attachments) {
		log.info("запрос на загрузку документа");
		log.info(" year: " + year);
		log.info(" type: " + type);
		log.info(" document size: " + document.length);
		log.info(" dsign size: " + dsign.length);
		log.info(" attachments size: " + attachments.length);
		
		final Runtime runtime = Runtime.getRuntime();
		log.info("Heap size: " + runtime.totalMemory());
		// All three figures are in bytes; used memory is the current heap minus its free part.
		log.info("Used memory: " + (runtime.totalMemory() - runtime.freeMemory()) );
		log.info("Max memory: " + runtime.maxMemory());
		
		// Writing the copy from here means every request is saved before its parameters are built.
		writeDoc(document, type);
	}
	
	private synchronized void writeDoc(byte[] document, int type) {
		// One Calendar reading feeds both the folder name and the file time stamp, so they always
		// agree, even across midnight.
		Calendar calendar = Calendar.getInstance();
		
		// Documents go into one subfolder per day, for example upload_doc/2024-03-05, named with a
		// time stamp, the type and a random UUID so that requests in the same second never
		// collide.
		File subdir_upload_doc = new File(path_upload_doc, sdfSubdir.format(calendar.getTime() ));
		// Checking the base folder first stops mkdirs from recreating the whole tree when the base
		// folder could not be made.
		if( path_upload_doc.exists() && !subdir_upload_doc.exists() && !subdir_upload_doc.mkdirs() ) {
			log.error("Создание подкаталога для сохранения документов невозможно.");
		}
		
		if(subdir_upload_doc.exists()) {
			// A type of 3 gives a name like "<yyyy-MM-dd-HH-mm-ss>_3_<uuid>.xml".
			String fileName = String.format("%s_%d_%s.xml", sdf.format(calendar.getTime() ), type, UUID.randomUUID());
			log.info(" save: " + fileName);

			FileOutputStream fOS = null;
			try {
				fOS = new FileOutputStream(new File(subdir_upload_doc, fileName));
				fOS.write(document);
				fOS.close();
			} catch (FileNotFoundException e) {
				// Write failures are only logged; the upload itself continues.
				log.error(e.getMessage(), e);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			} finally {
				// Closes the stream when the write threw before the close in the try block was
				// reached.
				try {
					if(fOS != null)
						fOS.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}
	
	private void logResult(Map<String, Object> result) {
		if( result != null && result.get("Лог") instanceof String ) {
			final String ablLog = (String) result.get("Лог");
			if( ablLog.length() > 0 ) {
				log.info("лог abl:\n" + ablLog);
			}
		}
	}
	
	private void throwExceptionIfError(Map<String, Object> result) throws Exception {
		// instanceof is false for null; any string, even an empty one, aborts with that message,
		// and this runs after the script log was written.
		if( result.get("Ошибка") instanceof String ) {
			final String ablError = (String) result.get("Ошибка");
			throw new Exception(ablError);
		}
	}
}
