package ru.lanrivex.budget.com.workplace;

import com4j.Com4jObject;

import ru.lanrivex.budget.com.ablvariables.IVariables;

/**
 * Рабочее место АС Бюджет, автоматизируемое через COM.
 */
public interface IWorkplaceAutoObject extends Com4jObject {
	/**
	 * Подключение к БД.
	 */
	void login(String database, String user, String password);

	/**
	 * Переход на интерфейс с указанным GUID.
	 */
	void navigate(String interfaceGUID);

	/**
	 * Создание COM-объекта АС Бюджет по CLSID.
	 */
	Com4jObject createComObject(String clsid);

	/**
	 * Выполнение abl-скрипта с переданным набором переменных.
	 */
	void execAblScript(String scriptName, IVariables variables, boolean debug);
}
