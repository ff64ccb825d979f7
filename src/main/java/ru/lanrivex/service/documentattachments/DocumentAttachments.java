/*
 * Fetches a document's attachments by running an ABL procedure through the injected executor,
 * which returns a map whose FileName entry names a file on disk. That file is read whole into a
 * byte array and then deleted. The executor's log text is logged first, and an error string in the
 * result becomes an exception before any file is touched.
 */
package ru.lanrivex.service.documentattachments;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.lanrivex.budget.AblExecutor;

public class DocumentAttachments {
	private static final Log log = LogFactory.getLog(DocumentAttachments.class);
	private final AblExecutor executor;
	
	public DocumentAttachments(AblExecutor executor) {
		this.executor = executor;
	}

	public byte[] getDocumentAttachments(int id, int docType, int docID) throws Exception {
		Map<String, Object> parameters = new TreeMap<String, Object>();
		parameters.put("docType", String.valueOf(docType));	
		parameters.put("docID", String.valueOf(docID));

		log.info(String.format("Запрос вложений для документа с типом %d (0-ДИ, 1-ПП) [ID=%d]", docType, docID));
		Map<String, Object> result = executor.execute(id, "AgrTenderWeb\\GetDocumentAttachments", parameters);
		logResult(result);
		throwExceptionIfError(result);

		String fileName = (String) result.get("FileName");
		// An empty file name yields an empty array, and no file is opened or deleted.
		if (fileName.isEmpty()) {
			return new byte[0];
		} else {
			log.info("приложения " + fileName);			
		}
	
		FileInputStream source = new FileInputStream(fileName);				
		// The buffer is sized by available() and filled by readFully, which reads until it is full.
		byte b[] = new byte[source.available()];
		new DataInputStream(source).readFully(b);
		source.close();
		log.info("приложения обработаны");
		
		File f = new File(fileName);
		// The stream is already closed here, so the delete can succeed; a failed delete is only
		// logged, and the bytes are still returned.
		if (f.delete()) {
			log.info("временный файл с приложениями удален");
		} else {
			log.error("временный файл с приложениями не удалось удалить");
		}
		return b;
	}

	private void logResult(Map<String, Object> result) {
		if (result != null && result.get("Лог") instanceof String) {
			String ablLog = (String) result.get("Лог");
			if (ablLog.length() > 0) {
				log.info("лог abl:\n" + ablLog);
			}
		}
	}

	private void throwExceptionIfError(Map<String, Object> result) throws Exception {
		// Only a String under this key counts as an error; any other value, or none, lets the call
		// go on.
		if (result.get("Ошибка") instanceof String) {
			String ablError = (String) result.get("Ошибка");
			throw new Exception(ablError);
		}
	}
}
