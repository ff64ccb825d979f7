/*
 * Reads the service's XML configuration when Axis2 starts the service and stores the settings as
 * service parameters under keys from BudgetServiceConstants. startUp finds the file through the
 * service class loader, builds an Axiom tree and passes its root to processElement. That method
 * reads a shared executor, then each optional section in a fixed order. A section can yield an
 * AblExecutor built from its executor child, a set of Connection beans from its connection
 * children, a boolean disabled flag, or a cache time. Parameters are added as each section is
 * read, so an exception part way through leaves the earlier ones in place.
 */
package ru.lanrivex.service;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.databinding.utils.BeanUtil;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.DefaultObjectSupplier;
import org.apache.axis2.engine.ServiceLifeCycle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.lanrivex.budget.AblExecutor;
import ru.lanrivex.budget.Connection;

/**
 * Управление сервисом
 */
public class BudgetServiceLifeCycle implements ServiceLifeCycle {
    private static final Log log = LogFactory.getLog(BudgetServiceLifeCycle.class);

    public void startUp(ConfigurationContext configurationContext,
                        AxisService axisService) {
        try {
            // The file is named after the service group, so a group called "budget" looks for
            // "budget.xml"; only when that resource is missing is "budgetservice.xml" tried.
            String configFileName = axisService.getAxisServiceGroup().getServiceGroupName() + ".xml";
            InputStream in = axisService.getClassLoader().getResourceAsStream(configFileName);
            if (in == null) {
                in = axisService.getClassLoader().getResourceAsStream("budgetservice.xml");
            }
            if (in == null) {
                // Reached only after both names were tried, although the message names just the
                // fallback file; startUp then returns without adding any parameters.
                log.error("не найден конфигурационный файл \"budgetservice.xml\"");
                return;
            }

            // The reader and the stream are closed once the configuration has been read.
            try {
                XMLStreamReader xmlReader = StAXUtils.createXMLStreamReader(in);
                try {
                    StAXOMBuilder staxOMBuilder = new StAXOMBuilder(xmlReader);
                    OMElement element = staxOMBuilder.getDocumentElement();

                    processElement(element, axisService);
                } finally {
                    xmlReader.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Every failure, whether parsing, bean deserialization or a bad number, ends here: it
            // is logged with its stack trace and startUp returns normally, so Axis2 gets no error.
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Чтение корневого элемента конфигурации и сохранение настроек в параметры сервиса.
     *
     * @param element       корневой элемент конфигурации
     * @param axisService   сервис, в который добавляются параметры
     * @throws org.apache.axis2.AxisFault при ошибке чтения или добавления параметров
     */
    private void processElement(OMElement element,
                                AxisService axisService) throws AxisFault {
        // The shared executor comes from an executor child of the root itself; with no such child
        // no ABL_EXECUTOR_GENERAL parameter is added.
        readExecutor(element, axisService, BudgetServiceConstants.ABL_EXECUTOR_GENERAL);

        // getFirstChildWithName returns only the first matching child, so a repeated section such
        // as a second upload element is ignored.
        OMElement uploadElement = element.getFirstChildWithName(new QName("upload"));
        if (uploadElement != null) {
            readUploadElement(uploadElement, axisService);
        }

        OMElement balanceElement = element.getFirstChildWithName(new QName("balance"));
        if (balanceElement != null) {
            readBalanceElement(balanceElement, axisService);
        }

        OMElement classificationElement = element.getFirstChildWithName(new QName("classification"));
        if (classificationElement != null) {
            readClassificationElement(classificationElement, axisService);
        }

        OMElement paymentDocElement = element.getFirstChildWithName(new QName("paymentDoc"));
        if (paymentDocElement != null) {
            readPaymentDocElement(paymentDocElement, axisService);
        }

        OMElement cashPaymentElement = element.getFirstChildWithName(new QName("cashpayment"));
        if (cashPaymentElement != null) {
            readCashPaymentElement(cashPaymentElement, axisService);
        }

        OMElement paymentElement = element.getFirstChildWithName(new QName("payment"));
        if (paymentElement != null) {
            readPaymentElement(paymentElement, axisService);
        }

        OMElement attachmentElement = element.getFirstChildWithName(new QName("attachment"));
        if (attachmentElement != null) {
            readAttachmentElement(attachmentElement, axisService);
        }
    }

    private void readExecutor(OMElement element, AxisService axisService, String parameterName) throws AxisFault {
        // Only the first executor child is used; its absence leaves the parameter unset rather
        // than adding null.
        OMElement executorElement = element.getFirstChildWithName(new QName("executor"));
        if (executorElement != null) {
            AblExecutor ablExecutor = createAblExecutor(executorElement);
            axisService.addParameter(parameterName, ablExecutor);
        }
    }

    /**
     * Collects every connection child, whatever its position among other children, into a new set.
     */
    private Set<Connection> createConnectionSet(OMElement element) throws AxisFault {
        Set<Connection> connectionSet = new HashSet<Connection>();
        Iterator<?> connectionIterator = element.getChildrenWithName(new QName("connection"));
        while (connectionIterator.hasNext()) {
            Object o = connectionIterator.next();
            // The child iterator is untyped, so anything that is not an element is skipped.
            if (o instanceof OMElement) {
                OMElement omElement = (OMElement) o;
                // Each element is bound to a Connection bean by Axis2's BeanUtil; because the
                // result is a HashSet, two connections that Connection's equals and hashCode treat
                // as equal are kept once.
                connectionSet.add((Connection) BeanUtil.deserialize(Connection.class, omElement,
                        new DefaultObjectSupplier(), "connection"));
            }
        }
        return connectionSet;
    }

    private AblExecutor createAblExecutor(OMElement element) throws AxisFault {
        OMElement connectionCountElement = element.getFirstChildWithName(new QName("connectionCount"));
        // With no connectionCount child the executor gets 1; text that is not a plain integer
        // makes parseInt throw, and that exception ends the whole configuration read in startUp.
        int connectionCount = 1;
        if (connectionCountElement != null) {
            connectionCount = Integer.parseInt(connectionCountElement.getText());
        }
        // The connection set is built before the optional settings, so the executor already exists
        // when the setters are called on it.
        AblExecutor ablExecutor = new AblExecutor(createConnectionSet(element), connectionCount);

        OMElement debugAblElement = element.getFirstChildWithName(new QName("debugAbl"));
        if (debugAblElement != null) {
            // parseBoolean never throws: only "true", in any letter case, gives true, and any
            // other text gives false.
            ablExecutor.setDebugAbl(Boolean.parseBoolean(debugAblElement.getText()));
        }

        OMElement executionTimeoutElement = element.getFirstChildWithName(new QName("executionTimeout"));
        if (executionTimeoutElement != null) {
            // Like connectionCount, a value that is not an integer aborts the rest of the
            // configuration.
            ablExecutor.setExecuteTimeout(Integer.parseInt(executionTimeoutElement.getText()));
        }

        OMElement interfaceGUIDElement = element.getFirstChildWithName(new QName("interfaceGUID"));
        if (interfaceGUIDElement != null) {
            ablExecutor.setInterfaceGUID(interfaceGUIDElement.getText());
        }
        return ablExecutor;
    }

    private void readDisabledElement(OMElement element, AxisService axisService, String name) throws AxisFault {
        OMElement disabledElement = element.getFirstChildWithName(new QName("disabled"));
        if (disabledElement != null) {
            // The flag is added only when a disabled child exists, so a missing element and
            // "false" differ: one adds no parameter, the other adds false.
            axisService.addParameter(name, Boolean.parseBoolean(disabledElement.getText()));
        }
    }

    /**
     * Чтение данных для загрузки документов
     */
    private void readUploadElement(OMElement element,
                                   AxisService axisService) throws AxisFault {
        readExecutor(element, axisService, BudgetServiceConstants.ABL_EXECUTOR_UPLOAD);
    }

    /**
     * Чтение данных о базах данных по остаткам.
     */
    private void readBalanceElement(OMElement element,
                                    AxisService axisService) throws AxisFault {
        readExecutor(element, axisService, BudgetServiceConstants.ABL_EXECUTOR_REST);

        // Stored as an Integer under CACHE_UPDATE_TIME; the parse rule for connectionCount applies
        // here too.
        OMElement cacheUpdateTimeElement = element.getFirstChildWithName(new QName("cacheUpdateTime"));
        if (cacheUpdateTimeElement != null) {
            axisService.addParameter(BudgetServiceConstants.CACHE_UPDATE_TIME,
                    Integer.parseInt(cacheUpdateTimeElement.getText()));
        }

        // Read after the executor and cache time, so a bad cacheUpdateTime value stops the
        // disabled flag from being stored.
        readDisabledElement(element, axisService, BudgetServiceConstants.REST_DISABLED);
    }

    /**
     * Чтение данных для сервисов классификации, док.бюджетного учета, кассовых выплат
     */
    private void readDatabaseServiceElement(OMElement element, AxisService axisService,
                                            String paramNameConnection, String paramNameDisabled) throws AxisFault {
        // The set is stored even when it is empty, so a section with no connection children still
        // adds the parameter.
        Set<Connection> connectionSet = createConnectionSet(element);
        axisService.addParameter(paramNameConnection, connectionSet);

        readDisabledElement(element, axisService, paramNameDisabled);
    }

    /**
     * Чтение данных для сервиса классификации.
     */
    private void readClassificationElement(OMElement element,
                                           AxisService axisService) throws AxisFault {
        // Classification, paymentDoc and cashpayment differ only in the two parameter keys passed
        // to the shared reader.
        readDatabaseServiceElement(element, axisService, BudgetServiceConstants.CLS_CONNECTIONS,
                BudgetServiceConstants.CLS_DISABLED);
    }

    /**
     * Чтение данных для сервиса выгрузки платежных документов.
     */
    private void readPaymentDocElement(OMElement element,
                                       AxisService axisService) throws AxisFault {
        readDatabaseServiceElement(element, axisService, BudgetServiceConstants.PAYMENTDOC_CONNECTIONS,
                BudgetServiceConstants.PAYMENTDOC_DISABLED);
    }

    /**
     * Чтение данных для сервиса выгрузки кассовых выплат.
     */
    private void readCashPaymentElement(OMElement element,
                                        AxisService axisService) throws AxisFault {
        readDatabaseServiceElement(element, axisService, BudgetServiceConstants.CASHPAYMENT_CONNECTIONS,
                BudgetServiceConstants.CASHPAYMENT_DISABLED);
    }

    /**
     * Чтение данных для сервиса проведения документов по зарплате.
     */
    private void readPaymentElement(OMElement element,
                                    AxisService axisService) throws AxisFault {
        // The payment section holds an executor and a disabled flag, but no connection set of its
        // own.
        readExecutor(element, axisService, BudgetServiceConstants.ABL_EXECUTOR_PAYMENT);
        readDisabledElement(element, axisService, BudgetServiceConstants.PAYMENT_DISABLED);
    }

    private void readAttachmentElement(OMElement element,
                                       AxisService axisService) throws AxisFault {
        // Reads the same two settings as the payment section, under the attachment keys.
        readExecutor(element, axisService, BudgetServiceConstants.ABL_EXECUTOR_ATTACH);
        readDisabledElement(element, axisService, BudgetServiceConstants.ATTACH_DISABLED);
    }

    /**
     * Nothing is released on shutdown; the parameters and executors added in startUp are left on
     * the service.
     */
    public void shutDown(ConfigurationContext configurationContext,
                         AxisService axisService) {
    }
}
