/*
 * Bean for one classifier row, filled from the Code and Name columns; either may be null when the
 * column is NULL.
 */
package ru.lanrivex.service.classification;

/**
 * Строка классификатора: код и наименование.
 */
public class ClassifierItem {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
