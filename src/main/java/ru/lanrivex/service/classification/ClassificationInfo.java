/*
 * Bean returned by getClassifiers2, holding the three classifier arrays that Classification fills
 * by index.
 */
package ru.lanrivex.service.classification;

/**
 * Классификаторы КВСР, КЦСР и КВР; не запрошенный классификатор равен null.
 */
public class ClassificationInfo {
    /**
     * Rows are ordered by Code, as queried.
     */
    private ClassifierItem[] kvsr;
    private ClassifierItem[] kcsr;
    private ClassifierItem[] kvr;

    public ClassifierItem[] getKvsr() {
        return kvsr;
    }

    public void setKvsr(ClassifierItem[] kvsr) {
        this.kvsr = kvsr;
    }

    public ClassifierItem[] getKcsr() {
        return kcsr;
    }

    public void setKcsr(ClassifierItem[] kcsr) {
        this.kcsr = kcsr;
    }

    public ClassifierItem[] getKvr() {
        return kvr;
    }

    public void setKvr(ClassifierItem[] kvr) {
        this.kvr = kvr;
    }
}
