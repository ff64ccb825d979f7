/*
 * Exposes budget operations as Axis2 web methods: uploading documents with or without attachments,
 * and reading balances, payments, classifiers, payment documents, cash payments, document
 * attachments and contract reviews. Each web method passes its arguments to one delegate field and
 * turns any exception, including a missing delegate, into a logged AxisFault. The delegates are
 * built once in init from parameters of the AxisService. Some are built on an AblExecutor, falling
 * back to the general executor when their own is absent. The others are built on a set of
 * Connection objects wrapped in BudgetServiceConnections. A delegate stays null when its service
 * is disabled or unconfigured, so its web methods then fail on every call. destroy stops the
 * balance delegate and shuts down the executors stored in the service parameters.
 */
package ru.lanrivex.service;

import java.util.Date;
import java.util.Set;

import javax.jws.WebMethod;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.service.Lifecycle;
import org.apache.log4j.Logger;

import ru.lanrivex.budget.AblExecutor;
import ru.lanrivex.budget.Connection;
import ru.lanrivex.service.ContractReview.ContractReview;
import ru.lanrivex.service.ContractReview.ContractReviewInfo;
import ru.lanrivex.service.balance.Balance;
import ru.lanrivex.service.balance.BalanceRow;
import ru.lanrivex.service.cashpayments.CashPayments;
import ru.lanrivex.service.classification.Classification;
import ru.lanrivex.service.classification.ClassificationInfo;
import ru.lanrivex.service.documentattachments.DocumentAttachments;
import ru.lanrivex.service.payment.Payment;
import ru.lanrivex.service.paymentdocuments.PaymentDocuments;
import ru.lanrivex.service.upload.UploadDocument;

/**
 * Axis2 calls init and destroy through the Lifecycle interface, passing the ServiceContext. The
 * eight delegate fields below are assigned only by the init helpers; web methods only read them.
 */
public class BudgetService implements Lifecycle {
    /**
     * log.error(e) passes the exception as a log4j message object, so the log records its
     * toString() without a stack trace.
     */
    private static final Logger log = Logger.getLogger(BudgetService.class);

    // сервис загрузки документов
    private UploadDocument uploadDocument;

    // сервис предоставления информации об остатках
    private Balance balance;

    // сервис предоставления информации об оплате
    private Payment payment;

    // сервис предоставления информации о классификации
    private Classification classification;

    // сервис предоставления ДИ и ПП
    private PaymentDocuments paymentDocuments;

    // сервис предоставления информации по кассовым выплатам
    private CashPayments cashPayments;

    // сервис предоставления вложений для ДИ и ПП
    private DocumentAttachments documentAttachments;

    // сервис предоставления информации о рассмотрении контрактов
    private ContractReview contractReview;

    /**
     * Returns true only after the upload call returns normally. Any failure reaches the client as
     * an AxisFault, so this method never returns false.
     */
    @WebMethod
    public boolean uploadDocument(byte[] document, int type, int year, byte[] dsign) throws AxisFault {
        try {
            // The missing-delegate check throws inside the try, so it takes the same log-and-fault
            // path as a failure inside the delegate.
            if (uploadDocument == null) throw new Exception("сервис не был корректно инициализирован или отключен");
            uploadDocument.upload(document, type, year, dsign);
        } catch (Exception e) {
            log.error(e);
            // The fault reason is the exception message, and the original exception is kept as the
            // cause. For the null check above, the reason is that fixed text.
            throw new AxisFault(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Same flow as uploadDocument. The attachments bytes go to uploadWithAttachments alongside the
     * document and signature.
     */
    @WebMethod
    public boolean uploadDocumentWithAttachments(byte[] document, int type, int year, byte[] dsign, byte[] attachments) throws AxisFault {
        try {
            if (uploadDocument == null) throw new Exception("сервис не был корректно инициализирован или отключен");
            uploadDocument.uploadWithAttachments(document, type, year, dsign, attachments);
        } catch (Exception e) {
            log.error(e);
            throw new AxisFault(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Returns the String built by the balance delegate. balanceDetails is passed through
     * unchanged.
     */
    @WebMethod
    public String getBalance(int id, String inn, String kpp, String facialAcc, int docType, boolean balanceDetails) throws AxisFault {
        try {
            if (balance == null) throw new Exception("сервис не был корректно инициализирован или отключен");
            return balance.getBalance(id, inn, kpp, facialAcc, docType, balanceDetails);
        } catch (Exception e) {
            log.error(e);
            throw new AxisFault(e.getMessage(), e);
        }
    }

    /**
     * Typed variant of getBalance that returns BalanceRow objects. It has no balanceDetails
     * argument.
     */
    @WebMethod
    public BalanceRow[] getBalance2(int id, String inn, String kpp, String facialAcc, int docType) throws AxisFault {
        try {
            if (balance == null) throw new Exception("сервис не был корректно инициализирован или отключен");
            return balance.getBalance2(id, inn, kpp, facialAcc, docType);
        } catch (Exception e) {
            log.error(e);
            throw new AxisFault(e.getMessage(), e);
        }
    }

    /**
     * Both dateTime and useDateTime are passed on together. Any choice of whether dateTime applies
     * is made by the classification delegate.
     */
    @WebMethod
    public String getClassifiers(int id, int classifiers, Date dateTime, boolean useDateTime) throws AxisFault {
        try {
            if (classification == null) throw new Exception("сервис не был корректно инициализирован или отключен");
            return classification.getClassifiers(id, classifiers, dateTime, useDateTime);
        } catch (Exception e) {
            log.error(e);
            throw new AxisFault(e.getMessage(), e);
        }
    }

    /**
     * Same inputs as getClassifiers, but returns a ClassificationInfo object.
     */
    @WebMethod
    public ClassificationInfo getClassifiers2(int id, int classifiers, Date dateTime, boolean useDateTime) throws AxisFault {
        try {
            if (classification == null) throw new Exception("сервис не был корректно инициализирован или отключен");
            return classification.getClassifiers2(id, classifiers, dateTime, useDateTime);
        } catch (Exception e) {
            log.error(e);
            throw new AxisFault(e.getMessage(), e);
        }
    }

    /**
     * Both period bounds go unchanged to the paymentDocuments delegate.
     */
    @WebMethod
    public String getPaymentDocuments(int id, Date startDate, Date endDate) throws AxisFault {
        try {
            if (paymentDocuments == null) throw new Exception("сервис не был корректно инициализирован или отключен");
            return paymentDocuments.getPaymentDocuments(id, startDate, endDate);
        } catch (Exception e) {
            log.error(e);
            throw new AxisFault(e.getMessage(), e);
        }
    }

    /**
     * Only a start date is taken; the delegate receives it with the id.
     */
    @WebMethod
    public String getCashPayments(int id, Date startDate) throws AxisFault {
        try {
            if (cashPayments == null) throw new Exception("сервис не был корректно инициализирован или отключен");
            return cashPayments.getCashPayments(id, startDate);
        } catch (Exception e) {
                log.error(e);
            throw new AxisFault(e.getMessage(), e);
        }
    }

    /**
     * RID is passed as given, together with docType.
     */
    @WebMethod
    public String getPayment(int id, int docType, String RID) throws AxisFault {
        try {
            if (payment == null) throw new Exception("сервис не был корректно инициализирован или отключен");
            return payment.getPayment(id, docType, RID);
        } catch (Exception e) {
                log.error(e);
            throw new AxisFault(e.getMessage(), e);
        }
    }

    /**
     * Returns raw bytes from the documentAttachments delegate for one document, chosen by docType
     * and docID.
     */
    @WebMethod
    public byte[] getDocumentAttachments(int id, int docType, int docID) throws AxisFault {
        try {
            if (documentAttachments == null) throw new Exception("сервис не был корректно инициализирован или отключен");
            return documentAttachments.getDocumentAttachments(id, docType, docID);
        } catch (Exception e) {
                log.error(e);
            throw new AxisFault(e.getMessage(), e);
        }
    }

    /**
     * Returns an array of ContractReviewInfo for the given period.
     */
    @WebMethod
    public ContractReviewInfo[] getContractReviewList(int id, Date startDate, Date endDate) throws AxisFault {
        try {
            if (contractReview == null) throw new Exception("сервис не был корректно инициализирован или отключен");
            return contractReview.getContractReviewList(id, startDate, endDate);
        } catch (Exception e) {
                log.error(e);
            throw new AxisFault(e.getMessage(), e);
        }
    }

    @Override
    public void init(ServiceContext serviceContext) throws AxisFault {
        // Every init helper reads its settings from this one AxisService parameter set.
        AxisService service = serviceContext.getAxisService();
        // Each helper handles a disabled or unconfigured service by logging and returning, so one
        // missing service does not stop the others. A parameter that holds some other type makes a
        // cast throw ClassCastException, which leaves init before the later helpers run.
        initUpload(service);

        initBalance(service);
        initPayment(service);
        initClassification(service);
        initPaymentDocuments(service);
        initCashPayments(service);
        initDocumentAttachments(service);
        initContractReview(service);
    }

    private void initContractReview(AxisService service) {
        String servicename = "предоставления информации о рассмотрении контрактов";
        log.info("инициализация сервиса " + servicename);

        // The disabled flag and connection set are read through getConnections. A null result
        // means disabled or no connections, and it leaves contractReview null.
        Set<Connection> connections = getConnections(servicename, service,
                BudgetServiceConstants.CLS_DISABLED, BudgetServiceConstants.CLS_CONNECTIONS);
        if (connections == null) return;

        // The connection set is wrapped in BudgetServiceConnections before the delegate is built.
        contractReview = new ContractReview(new BudgetServiceConnections(connections));
    }

    private void initUpload(AxisService service) {
        log.info("инициализация сервиса загрузки документов");
        // Heap figures are logged in bytes as Runtime reports them. Used memory is total minus
        // free; for example, 512 MB total with 200 MB free logs about 312 MB used.
        Runtime runtime = Runtime.getRuntime();
        log.info("Heap size: " + runtime.totalMemory());
        log.info("Used memory: " + (runtime.totalMemory() - runtime.freeMemory()));
        log.info("Max memory: " + runtime.maxMemory());

        // The upload-specific executor is tried first. Only when that parameter is absent or null
        // is the general executor used.
        AblExecutor executor = (AblExecutor) service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_UPLOAD);
        if (executor == null) executor = (AblExecutor) service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_GENERAL);

        // With neither executor present, uploadDocument stays null and both upload web methods
        // fault.
        if (executor == null) {
            log.error("не указан исполнитель для сервиса загрузки документов");
            return;
        }

        uploadDocument = new UploadDocument(executor);
    }

    private void initBalance(AxisService service) {
        log.info("инициализация сервиса предоставления информации об остатках");
        Object value = service.getParameterValue(BudgetServiceConstants.REST_DISABLED);
        // Only a Boolean true disables the service. A String "true" or any other value leaves it
        // enabled.
        if (value instanceof Boolean && (Boolean) value) {
            log.info("сервис предоставления информации об остатках отключен");
            return;
        }
        AblExecutor executor = (AblExecutor) service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_REST);
        if (executor == null) executor = (AblExecutor) service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_GENERAL);

        if (executor == null) {
            log.error("не указан исполнитель для сервиса предоставления информации об остатках");
            return;
        }

        // Defaults to 60 when the parameter is absent or not an Integer. For example, a String
        // "120" is ignored and 60 is kept.
        int cacheUpdateTime = 60;
        value = service.getParameterValue(BudgetServiceConstants.CACHE_UPDATE_TIME);
        if (value instanceof Integer) cacheUpdateTime = (Integer) value;
        // This is the only delegate that destroy later stops.
        balance = new Balance(executor, cacheUpdateTime);
    }

    /**
     * Returns null when the service is disabled by a Boolean true under paramNameDisabled, or when
     * no non-empty connection set can be found; callers then leave their field null. An empty
     * dedicated set counts as absent and falls back to the connections of "executor.general".
     */
    private Set<Connection> getConnections(String servicename, AxisService service, String paramNameDisabled, String paramNameConnections) {
        // Same disabled-flag rule as in initBalance: only a Boolean true counts.
        Object value = service.getParameterValue(paramNameDisabled);
        if (value instanceof Boolean && (Boolean) value) {
            log.info(String.format("сервис предоставления %s отключен", servicename));
            return null;
        }
        // The cast is unchecked, so the element type of the set is not verified here.
        Set<Connection> connections = (Set<Connection>) service.getParameterValue(paramNameConnections);
        // The general executor is consulted only when the dedicated set is null or empty. If it is
        // missing too, connections stays as it was.
        if (connections == null || connections.size() == 0) {
            AblExecutor executor = (AblExecutor) service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_GENERAL);
            if (executor != null) connections = executor.getConnections();
        }
        // Checked again because the general executor may itself return null or an empty set.
        if (connections == null || connections.size() == 0) {
            log.error(String.format("не указаны подключения для сервиса %s", servicename));
            return null;
        }
        return connections;
    }

    /**
     * Reads the classification disabled flag and connection set, then wraps the set for the
     * delegate.
     */
    private void initClassification(AxisService service) {
        String servicename = "предоставления информации о классификации";
        log.info("инициализация сервиса " + servicename);

        Set<Connection> connections = getConnections(servicename, service,
                BudgetServiceConstants.CLS_DISABLED, BudgetServiceConstants.CLS_CONNECTIONS);
        if (connections == null) return;

        classification = new Classification(new BudgetServiceConnections(connections));
    }

    /**
     * Uses the payment-document parameters. Without connections, paymentDocuments stays null.
     */
    private void initPaymentDocuments(AxisService service) {
        String servicename = "предоставления ДИ и ПП";
        log.info("инициализация сервиса " + servicename);

        Set<Connection> connections = getConnections(servicename, service,
                BudgetServiceConstants.PAYMENTDOC_DISABLED, BudgetServiceConstants.PAYMENTDOC_CONNECTIONS);
        if (connections == null) return;

        paymentDocuments = new PaymentDocuments(new BudgetServiceConnections(connections));
    }

    /**
     * Uses the cash-payment parameters. Without connections, cashPayments stays null.
     */
    private void initCashPayments(AxisService service) {
        String servicename = "предоставления информации по кассовым выплатам";
        log.info("инициализация сервиса " + servicename);

        Set<Connection> connections = getConnections(servicename, service,
                BudgetServiceConstants.CASHPAYMENT_DISABLED, BudgetServiceConstants.CASHPAYMENT_CONNECTIONS);
        if (connections == null) return;

        cashPayments = new CashPayments(new BudgetServiceConnections(connections));
    }

    private void initPayment(AxisService service) {
        log.info("инициализация сервиса предоставления информации об оплате");
        // The disabled flag is checked before any executor lookup, so a disabled service logs no
        // missing-executor error.
        Object value = service.getParameterValue(BudgetServiceConstants.PAYMENT_DISABLED);
        if (value instanceof Boolean && (Boolean) value) {
            log.info("сервис предоставления информации об оплате отключен");
            return;
        }
        // Same fallback as upload: the payment executor first, then the general one.
        AblExecutor executor = (AblExecutor) service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_PAYMENT);
        if (executor == null) executor = (AblExecutor) service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_GENERAL);

        if (executor == null) {
            log.error("не указан исполнитель для сервиса предоставления информации об оплате");
            return;
        }

        payment = new Payment(executor);
    }

    /**
     * Attachments take the general executor when "executor.attachment" is absent; a Boolean true
     * in "attachment.disabled" skips them.
     */
    private void initDocumentAttachments(AxisService service) {
        log.info("инициализация сервиса предоставления вложений для ДИ и ПП");
        Object value = service.getParameterValue(BudgetServiceConstants.ATTACH_DISABLED);
        if (value instanceof Boolean && (Boolean) value) {
            log.info("сервис предоставления вложений для ДИ и ПП отключен");
            return;
        }
        // The heap figures are logged only when the attachment service is enabled, unlike
        // initUpload, which logs them every time.
        Runtime runtime = Runtime.getRuntime();
        log.info("Heap size: " + runtime.totalMemory());
        log.info("Used memory: " + (runtime.totalMemory() - runtime.freeMemory()));
        log.info("Max memory: " + runtime.maxMemory());

        AblExecutor executor = (AblExecutor) service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_ATTACH);
        if (executor == null) executor = (AblExecutor) service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_GENERAL);

        if (executor == null) {
            log.error("не указан исполнитель для сервиса предоставления вложений для ДИ и ПП");
            return;
        }

        // The chosen executor is the only dependency passed to the attachments delegate.
        documentAttachments = new DocumentAttachments(executor);
    }

    /**
     * The executors under "executor.payment", "executor.rest", "executor.upload",
     * "executor.attachment" and "executor.general" are shut down. An executor registered under two
     * names gets shutDown called once per name.
     */
    @Override
    public void destroy(ServiceContext serviceContext) {
        log.info("деинициализация сервиса");
        // balance is null when its service was disabled or had no executor, so the check avoids a
        // NullPointerException.
        if (balance != null) balance.destroy();
        // Executors are looked up again from the service parameters rather than taken from the
        // delegates. This way an executor that no delegate used is still shut down.
        AxisService service = serviceContext.getAxisService();
        log.info("остановка исполнителей");
        // instanceof both skips absent parameters and avoids a cast failure on values of another
        // type.
        Object value = service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_PAYMENT);
        if (value instanceof AblExecutor) ((AblExecutor) value).shutDown();
        value = service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_REST);
        if (value instanceof AblExecutor) ((AblExecutor) value).shutDown();
        value = service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_UPLOAD);
        if (value instanceof AblExecutor) ((AblExecutor) value).shutDown();
        value = service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_ATTACH);
        if (value instanceof AblExecutor) ((AblExecutor) value).shutDown();
        value = service.getParameterValue(BudgetServiceConstants.ABL_EXECUTOR_GENERAL);
        if (value instanceof AblExecutor) ((AblExecutor) value).shutDown();
    }
}
