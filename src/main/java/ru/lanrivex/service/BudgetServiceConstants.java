package ru.lanrivex.service;

/**
 * Константы для работы с параметрами сервиса.
 */
interface BudgetServiceConstants {
    /**
     * Ключ для параметра executor
     */
    String ABL_EXECUTOR = "executor";
    /**
     * Ключ для параметра cacheUpdateTime
     */
    String CACHE_UPDATE_TIME = "cacheUpdateTime";

    /**
     * Ключ для хранения общего для всех сервисов исполнителя ABL процедур.
     */
    String ABL_EXECUTOR_GENERAL = "executor.general";
    /**
     * Ключ для хранения исполнителя ABL процедур для загрузки документов.
     */
    String ABL_EXECUTOR_UPLOAD = "executor.upload";
    /**
     * Ключ для хранения исполнителя ABL процедур для работы остатками.
     */
    String ABL_EXECUTOR_REST = "executor.rest";
    /**
     * Ключ для хранения исполнителя ABL процедур для документов по зарплате.
     */
    String ABL_EXECUTOR_PAYMENT = "executor.payment";
    /**
     * Ключ для хранения исполнителя ABL процедур для вложений.
     */
    String ABL_EXECUTOR_ATTACH = "executor.attachment";

    /**
     * Ключ для хранения параметра, который указывает что сервис BalanceService отключен.
     */
    String REST_DISABLED = "rest.disabled";
    /**
     * Ключ для хранения подключений к БД классификации.
     */
    String CLS_CONNECTIONS = "cls.connections";
    /**
     * Ключ для хранения параметра, который указывает что сервис ClassificationService
     * отключен.
     */
    String CLS_DISABLED = "cls.disabled";
    /**
     * Ключ для хранения подключений к БД для сервиса PaymentDocService.
     */
    String PAYMENTDOC_CONNECTIONS = "paymentdoc.connections";
    /**
     * Ключ для хранения параметра, который указывает что сервис PaymentDocService
     * отключен.
     */
    String PAYMENTDOC_DISABLED = "paymentdoc.disabled";

    /**
     * Ключ для хранения списка подключений к БД для сервиса CashPaymentService.
     */
    String CASHPAYMENT_CONNECTIONS = "cashpayment.connections";
    /**
     * Ключ для хранения параметра, который указывает что сервис CashPaymentService
     * отключен.
     */
    String CASHPAYMENT_DISABLED = "cashpayment.disabled";

    /**
     * Ключ для хранения параметра, который указывает что сервис PaymentService
     * для работы с документами по зарплате отключен.
     */
    String PAYMENT_DISABLED = "payment.disabled";

    /**
     * Ключ для хранения параметра, который указывает что сервис AttachService
     * отключен.
     */
    String ATTACH_DISABLED = "attachment.disabled";
}
