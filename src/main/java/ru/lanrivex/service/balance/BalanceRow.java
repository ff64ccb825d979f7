package ru.lanrivex.service.balance;

/**
 * One row of the non-detailed rests: a facial account and its remaining sum.
 */
public class BalanceRow {
    private String facialAcc;
    /**
     * Zero when the source row has no Summa attribute, as set by Balance.getBalance2.
     */
    private double summa;

    public BalanceRow() {
    }

    public String getFacialAcc() {
        return facialAcc;
    }

    public void setFacialAcc(String facialAcc) {
        this.facialAcc = facialAcc;
    }

    public double getSumma() {
        return summa;
    }

    public void setSumma(double summa) {
        this.summa = summa;
    }
}
