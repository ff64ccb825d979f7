/*
 * Stand-in for the budget system's workplace COM server (Windows only). The connection's database
 * is taken as a data folder, and the ABL scripts that the service runs do their plainest work on
 * it. See README, "Stand-ins".
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.SAXException;

import com4j.Com4jObject;

import ru.lanrivex.budget.AblExecutor;
import ru.lanrivex.budget.com.ablvariables.IVariables;
import ru.lanrivex.budget.com.workplace.IWorkplaceAutoObject;

public class Workplace implements IWorkplaceAutoObject {
	private static final Object uploadLock = new Object();

	private File folder;

	@Override
	public void login(String database, String user, String password) {
		File dir = new File(database);
		if (!dir.isDirectory()) {
			throw new IllegalStateException("каталог данных \"" + database + "\" не найден");
		}
		folder = dir;
	}

	@Override
	public void navigate(String interfaceGUID) {
		checkLogin();
	}

	@Override
	public Com4jObject createComObject(String clsid) {
		if (!AblExecutor.CLASS_Variables.equals(clsid)) {
			throw new IllegalArgumentException("класс " + clsid + " не зарегистрирован");
		}
		return new Variables();
	}

	@Override
	public void execAblScript(String scriptName, IVariables variables, boolean debug) {
		checkLogin();
		Variables vars = (Variables) variables;
		try {
			if (scriptName.equals("AgrTender\\UploadDocument")
					|| scriptName.equals("AgrTender\\UploadDocumentWithAttachments")) {
				upload(vars);
			} else if (scriptName.equals("AgrTenderWeb\\GetDocumentAttachments")) {
				attachments(vars);
			} else if (scriptName.equals("AgrTenderWeb\\GetPayment")) {
				readTree(new File(folder, "GetPayment/" + vars.get("doctype") + "/" + vars.get("rid")), vars);
				vars.values("Лог", "прочитана оплата " + vars.get("rid"));
			} else if (scriptName.equals("AgrTenderWeb\\GetAssignmentRest")) {
				readTree(new File(folder, "GetAssignmentRest"), vars);
				vars.values("Лог", "прочитаны остатки");
			} else {
				vars.values("Ошибка", "скрипт " + scriptName + " не найден");
			}
		} catch (IOException e) {
			vars.values("Ошибка", e.toString());
		}
	}

	private void checkLogin() {
		if (folder == null) {
			throw new IllegalStateException("вход не выполнен");
		}
	}

	private void upload(Variables vars) throws IOException {
		String document = (String) vars.get("document");
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
		} catch (SAXException e) {
			vars.values("Ошибка", e.getMessage());
			return;
		} catch (Exception e) {
			throw new IOException(e);
		}
		File dir = new File(folder, "upload");
		dir.mkdirs();
		File file;
		synchronized (uploadLock) {
			int number = 1;
			while (new File(dir, number + ".xml").exists()) {
				number++;
			}
			file = new File(dir, number + ".xml");
			Files.write(file.toPath(), document.getBytes(StandardCharsets.UTF_8));
			for (String name : new String[] { "dsign", "attachments" }) {
				if (vars.get(name) != null) {
					Files.write(new File(dir, number + "." + name).toPath(), (byte[]) vars.get(name));
				}
			}
		}
		vars.values("Лог", "документ сохранён в " + file.getPath());
	}

	private void attachments(Variables vars) throws IOException {
		File source = new File(folder, "GetDocumentAttachments/" + vars.get("docType") + "/" + vars.get("docID"));
		if (!source.isFile()) {
			vars.values("FileName", "");
			vars.values("Лог", "вложений нет");
			return;
		}
		File copy = File.createTempFile("attachments", ".bin");
		Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		vars.values("FileName", copy.getPath());
		vars.values("Лог", "вложения скопированы в " + copy.getPath());
	}

	/**
	 * A file becomes a string variable named after the file without its extension, a subfolder a
	 * nested variables object.
	 */
	private static void readTree(File dir, IVariables vars) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				Variables inner = new Variables();
				readTree(file, inner);
				vars.values(file.getName(), inner);
			} else {
				String name = file.getName();
				int dot = name.lastIndexOf('.');
				vars.values(dot > 0 ? name.substring(0, dot) : name,
						new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
		}
	}

	@Override
	public <T extends Com4jObject> T queryInterface(Class<T> comInterface) {
		return comInterface.isInstance(this) ? comInterface.cast(this) : null;
	}

	@Override
	public void dispose() {
		folder = null;
	}
}
