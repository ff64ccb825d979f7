package ru.lanrivex.budget.com.ablvariables;

import com4j.Com4jObject;

/**
 * Набор переменных abl-скрипта (объект Variables АС Бюджет).
 */
public interface IVariables extends Com4jObject {
	/**
	 * Количество переменных.
	 */
	int count();

	/**
	 * Имя переменной по индексу.
	 */
	String names(int index);

	/**
	 * Значение переменной по индексу.
	 */
	Object indexValues(int index);

	/**
	 * Значение-объект переменной по индексу.
	 */
	Com4jObject objects(int index);

	/**
	 * Устанавливает значение переменной.
	 */
	void values(String name, Object value);
}
