/*
 * Holds the field name and rejected value of a date that failed validation; no message goes to the
 * superclass, so both show only through toString.
 */
package ru.lanrivex.service.dom;

public class InvalidDateException extends Exception {
  private static final long serialVersionUID = 1L;
  
  private String invalidDate;
  private String fieldName;
  
  InvalidDateException(String fieldName, String invalidDate) {
    this.invalidDate = invalidDate;
    this.fieldName = fieldName;
  }

  @Override
  public String toString() {
    return "InvalidDateException: "+fieldName+"='"+invalidDate+"' некорректное значения для типа 'date'";
  }
}
