/*
 * Plain bean for one reviewed agreement as ContractReview fills it: the row's realid, document
 * number, review date, numeric result and note.
 */
package ru.lanrivex.service.ContractReview;

import java.util.Date;

/**
 * Результат рассмотрения контракта.
 */
public class ContractReviewInfo {
    /**
     * Filled from the realid column, not from the row's id.
     */
    private String rid;
    private String docNumber;
    /**
     * Midnight of the day decoded from the packed yyyymmdd ReviewDate.
     */
    private Date reviewDate;
    // 1 - принят, 2 - отклонён
    private int reviewResult;
    private String reviewNote;

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    public Date getReviewDate() {
        return reviewDate;
    }

    public void setReviewDate(Date reviewDate) {
        this.reviewDate = reviewDate;
    }

    public int getReviewResult() {
        return reviewResult;
    }

    public void setReviewResult(int reviewResult) {
        this.reviewResult = reviewResult;
    }

    public String getReviewNote() {
        return reviewNote;
    }

    public void setReviewNote(String reviewNote) {
        this.reviewNote = reviewNote;
    }
}
