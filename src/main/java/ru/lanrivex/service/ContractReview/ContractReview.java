/*
 * Reads from the budget database the agreements whose review date falls in a period and returns
 * them as ContractReviewInfo objects. getContractReviewList takes a connection by id from the
 * shared BudgetServiceConnections. It converts the period bounds to the packed yyyymmdd integers
 * that the ReviewDate column is compared with, and converts each row's date back to a Date. SQL
 * errors are logged and rethrown, and the connection is closed whether or not the query succeeds.
 */
package ru.lanrivex.service.ContractReview;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.lanrivex.service.BudgetServiceConnections;

/**
 * The contracts (Agreements) reviewed on the budget side between two dates.
 */
public class ContractReview {
    private static final Logger log = Logger.getLogger(ContractReview.class);
    private final BudgetServiceConnections connections;

    public ContractReview(BudgetServiceConnections bsConnections) {
        connections = bsConnections;
    }

    /**
     * Packs a date as yyyymmdd in the default time zone, as the dates of the budget database are
     * kept.
     */
    private int dateToDateEx(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar months count from 0, hence the +1: the fifth day of the third month of year Y
        // packs as Y * 10000 + 305.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    private Date dateExToDate(int dateEx) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time of day, so the result is midnight of that day in the
        // default time zone.
        c.clear();
        // This is the reverse of dateToDateEx: dateEx / 10000 is the year, the middle two digits
        // less one give the 0-based month, and the last two digits give the day.
        c.set(dateEx / 10000, dateEx / 100 % 100 - 1, dateEx % 100);
        return c.getTime();
    }

    public ContractReviewInfo[] getContractReviewList(int id, Date startDate, Date endDate) throws Exception {
        // With no end date the upper bound is 99999999, as in PaymentDocuments.
        int endDateEx = 99999999;
        // Only endDate may be null; startDate is dereferenced in both branches and again when
        // bound below.
        if (endDate == null) {
            log.info("Запрос рассмотрения контрактов с " + startDate.toString());
        } else {
            log.info(String.format("Запрос рассмотрения контрактов за период с %s по %s",
                startDate.toString(), endDate.toString()));
            endDateEx = dateToDateEx(endDate);
        }

        // The connection is taken per id and closed in the finally block.
        Connection db = connections.getConnection(id);
        PreparedStatement s = null;
        ResultSet rs = null;
        try {
            // Both bounds are inclusive, and sorting by ReviewDate and then id keeps rows of the
            // same day in a stable order.
            final String query = "select realid, docnumber, ReviewDate, ReviewResult, ReviewNote from Agreements"
                + " where ReviewDate >= ? and ReviewDate <= ? order by ReviewDate, id";
            log.info("скрипт " + query);
            s = db.prepareStatement(query);
            s.setInt(1, dateToDateEx(startDate));
            s.setInt(2, endDateEx);
            rs = s.executeQuery();

            List<ContractReviewInfo> list = new ArrayList<ContractReviewInfo>();
            while (rs.next()) {
                ContractReviewInfo info = new ContractReviewInfo();
                info.setRid(rs.getString(1));
                info.setDocNumber(rs.getString(2));
                info.setReviewDate(dateExToDate(rs.getInt(3)));
                // The value is copied as stored; a SQL NULL reads as 0 through getInt.
                info.setReviewResult(rs.getInt(4));
                info.setReviewNote(rs.getString(5));
                list.add(info);
            }
            log.info(String.format("выбрано контрактов %d", list.size()));
            return list.toArray(new ContractReviewInfo[list.size()]);
        } catch (SQLException e) {
            BudgetServiceConnections.logSqlException(e);
            // The same exception is rethrown after logging, so the caller sees the SQL error
            // unchanged.
            throw e;
        } finally {
            try {
                if (rs != null) rs.close();
                if (s != null) s.close();
            } catch (SQLException e) {
                BudgetServiceConnections.logSqlException(e);
            }
            db.close();
        }
    }
}
