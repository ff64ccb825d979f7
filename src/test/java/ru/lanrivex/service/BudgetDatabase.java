/*
 * Test helper that opens a JDBC connection to a Firebird budget database, empties the tables the
 * service reads, and inserts rows through a chained builder. empty() is the entry point, row()
 * calls follow it, and close() ends the connection.
 */
package ru.lanrivex.service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.Date;

/**
 * Rows of the stand-in budget database (stubs/firebird) that a test puts in place.
 */
class BudgetDatabase {
    /**
     * The tables that empty() clears, in this order.
     */
    private static final String[] TABLES = {"Organizations", "Org_Accounts", "FacialAcc_Cls", "Agreements",
        "PaymentSchedule", "facialfincaption", "facialfindetail", "CorrectionCaption", "CorrectionDetail",
        "LinkRecords", "DocTypes", "ExecutionDocumentsCaption", "QuotesTitle", "Incomes32", "KVSR", "KCSR", "KVR"};

    private final Connection connection;

    private BudgetDatabase() throws Exception {
        Class.forName("org.firebirdsql.jdbc.FBDriver");
        connection = DriverManager.getConnection(
                "jdbc:firebirdsql:localhost:/var/lib/firebird/3.0/data/budget.fdb?encoding=WIN1251", "BUDGET", "budget");
    }

    /**
     * Empties the tables that the service reads (the constants stay).
     */
    static BudgetDatabase empty() throws Exception {
        BudgetDatabase db = new BudgetDatabase();
        for (String table : TABLES) {
            db.connection.createStatement().executeUpdate("delete from " + table);
        }
        return db;
    }

    BudgetDatabase row(String table, String columns, Object... values) throws Exception {
        // One marker per value, so three values give ?,?,?.
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < values.length; i++) {
            marks.append(",?");
        }
        PreparedStatement s = connection.prepareStatement("insert into " + table + " (" + columns + ") values (" + marks + ")");
        for (int i = 0; i < values.length; i++) {
            s.setObject(i + 1, values[i]);
        }
        s.executeUpdate();
        s.close();
        // Returns this so that row calls can be chained after empty().
        return this;
    }

    void close() throws Exception {
        connection.close();
    }

    static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // month is 1-based here and is converted to Calendar's 0-based month; the time of day is
        // midnight.
        c.set(year, month - 1, day);
        return c.getTime();
    }
}
