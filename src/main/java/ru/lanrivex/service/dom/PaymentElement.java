package ru.lanrivex.service.dom;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds shared blocks of the payment XML in the DOMUtils.NS namespace.
 */
public class PaymentElement {
  private static String NS = DOMUtils.NS;
  
  /**
   * Добавление в XML информации о структуре документа
   * @param xmlDoc
   * @param rootElement
   * @param version
   * @param subVersion
   */
  public static void addVersionElement(Document xmlDoc, Element rootElement, String version, String subVersion) {
    // Adds ОписаниеВерсии with the children Версия and ПодВерсия, in that order.
    Element elVersion = xmlDoc.createElementNS(NS, "ОписаниеВерсии");
    rootElement.appendChild(elVersion);
    Element elVersionNum = xmlDoc.createElementNS(NS, "Версия");
    elVersionNum.appendChild(xmlDoc.createTextNode(version));
    elVersion.appendChild(elVersionNum);
    Element elSubVersionNum = xmlDoc.createElementNS(NS, "ПодВерсия");
    elSubVersionNum.appendChild(xmlDoc.createTextNode(subVersion));
    elVersion.appendChild(elSubVersionNum);
  }
  
  /**
   * Добавление информации об организации (контрагенте)
   * @param xmlDoc
   * @param rs
   * @param parentNode
   * @param indexINN
   * @param indexINN20
   * @param indexName
   * @param indexAddress
   * @throws SQLException
   */
  public static void addOrganization(Document xmlDoc, ResultSet rs, Element parentNode, int indexINN,
      int indexINN20, int indexName, int indexAddress) throws SQLException {
    // ИНН and КПП may be left out when their column is NULL; Наименование and Адрес are always
    // added, and are empty when there is no value.
    Element elOrg = xmlDoc.createElementNS(NS, "Организация");
    DOMUtils.addINNElementToNode(xmlDoc, rs, elOrg, "ИНН", indexINN, true);
    DOMUtils.addElementToNode(xmlDoc, rs, elOrg, "КПП", indexINN20, true);
    DOMUtils.addElementToNode(xmlDoc, rs, elOrg, "Наименование", indexName);
    DOMUtils.addElementToNode(xmlDoc, rs, elOrg, "Адрес", indexAddress);
    // Организация is attached to the parent only after all its children have been added.
    parentNode.appendChild(elOrg);
  }
}
