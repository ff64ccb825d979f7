package ru.lanrivex.budget.com.workplace;

import com4j.COM4J;

/**
 * Создание COM-объектов рабочего места АС Бюджет.
 */
public abstract class ClassFactory {
	/**
	 * Идентификатор класса рабочего места в реестре COM (ProgID или CLSID).
	 */
	public static final String CLASS_WorkplaceAutoObject = "Workplace.WorkplaceAutoObject";

	private ClassFactory() {
	}

	/**
	 * Each call creates a new COM object; the class must be registered under
	 * CLASS_WorkplaceAutoObject.
	 */
	public static IWorkplaceAutoObject createWorkplaceAutoObject() {
		return COM4J.createInstance(IWorkplaceAutoObject.class, CLASS_WorkplaceAutoObject);
	}
}
