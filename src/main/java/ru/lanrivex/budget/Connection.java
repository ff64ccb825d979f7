/*
 * Holds the settings of one budget database connection (numeric id, database, user, password and
 * an ocxPath string) as a plain bean whose identity rests on the id alone.
 */
package ru.lanrivex.budget;

/**
 * Данные подключения к БД АС Бюджет, читаемые из элемента &lt;connection&gt; конфигурации.
 * Подключения равны, если равны их идентификаторы.
 */
public class Connection {
	private int id;
	private String database;
	private String user;
	private String password;
	private String ocxPath;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getOcxPath() {
		return ocxPath;
	}

	public void setOcxPath(String ocxPath) {
		this.ocxPath = ocxPath;
	}

	@Override
	public boolean equals(Object obj) {
		// Two connections with the same id are equal even when every other field differs, so a set
		// or map keyed by Connection keeps one entry per id.
		return obj instanceof Connection && ((Connection) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		// The password and ocxPath are left out of the text, so logging a connection does not
		// print them.
		return "Connection [id=" + id + ", database=" + database + ", user=" + user + "]";
	}
}
