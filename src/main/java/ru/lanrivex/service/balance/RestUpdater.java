/*
 * Periodically reruns an ABL script for one database connection and replaces six shared balance
 * caches with freshly parsed Rest objects. run loops until interrupted and calls runScript, which
 * executes the script, prints its log text, turns its error text into an exception and hands the
 * result map to updateRests. updateRests builds one Rest per cache from a named entry of that map
 * and the shared facial data. The AtomicReference holders come from the map given to the
 * constructor, so readers holding the same references see either the whole old Rest or the whole
 * new one.
 */
package ru.lanrivex.service.balance;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

import ru.lanrivex.budget.AblExecutor;

class RestUpdater implements Runnable {
    private static final Log log = LogFactory.getLog(RestUpdater.class);

    private static final String PLAN = "plan";
    private static final String PLAN_DETAIL = "planDetail";
    private static final String TENDER = "tender";
    private static final String TENDER_DETAIL = "tenderDetail";
    private static final String PURCHASINGPLAN = "purchasingPlan";
    private static final String PURCHASINGPLAN_DETAIL = "purchasingPlanDetail";

    private final AtomicReference<Rest> planRest;
    private final AtomicReference<Rest> planRestDetail;
    private final AtomicReference<Rest> tenderRest;
    private final AtomicReference<Rest> tenderRestDetail;
    private final AtomicReference<Rest> purchasingPlanRest;
    private final AtomicReference<Rest> purchasingPlanRestDetail;
    private final int id; // key для получения подключения к БД
    private final AblExecutor ablExecutor;
    private final long cacheUpdateTime; // время в мсек. между обновлениями кэша

    public RestUpdater(final int id, final AblExecutor ablExecutor,
                       final int cacheUpdateTime, Map<String, AtomicReference<Rest>> rests) {
        this.id = id;
        this.ablExecutor = ablExecutor;
        // The interval arrives in minutes and is kept in milliseconds. It must be positive: run
        // divides by it, and a zero value makes that division throw, which the outer handler logs
        // before the loop ends.
        this.cacheUpdateTime = TimeUnit.MINUTES.toMillis(cacheUpdateTime);
        planRest = rests.get(PLAN);
        planRestDetail = rests.get(PLAN_DETAIL);
        tenderRest = rests.get(TENDER);
        tenderRestDetail = rests.get(TENDER_DETAIL);
        purchasingPlanRest = rests.get(PURCHASINGPLAN);
        purchasingPlanRestDetail = rests.get(PURCHASINGPLAN_DETAIL);

        log.debug("создание RestUpdater для подключения с id = " + this.id);
    }

    /** Обновляет кэш остатков для конкретного подключения */
    @Override
    public void run() {
        try {
            // Thread.interrupted clears the interrupt flag as it checks it. An interrupt during
            // sleep arrives instead as InterruptedException and ends the loop without logging.
            while (!Thread.interrupted()) {
                log.info("обновление кэша остатков для подключения с id: " + id);
                long workTime = System.currentTimeMillis();
                // A failed run is only logged; the next run comes at the next period as usual.
                try {
                    runScript();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                workTime = System.currentTimeMillis() - workTime;
                log.info(String.format("обновление кэша завершено, время работы: %.3f", workTime / 1000.0));

                // Sleeps until the next whole multiple of the period, counted from this run's
                // start, so runs keep a fixed rhythm and slots that were missed are skipped. With
                // a 600000 ms period, a 150000 ms run sleeps 450000 ms. A 700000 ms run gives (1 +
                // 1) * 600000 - 700000 = 500000 ms, so the next run starts 1200000 ms after this
                // one started.
                long sleepTime = (workTime / cacheUpdateTime + 1) * cacheUpdateTime - workTime;
                log.info(String.format("следующее обновление через %d мин",
                    TimeUnit.MILLISECONDS.toMinutes(sleepTime)));
                Thread.sleep(sleepTime);
            }
        } catch (final InterruptedException ignored) {
        }  catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /** Запуск abl-скрипта и обработка полученных данных */
    private void runScript() throws Exception {
        log.info("запуск abl-скрипта");
        Map<String, Object> result = ablExecutor.execute(id, "AgrTenderWeb\\GetAssignmentRest");

        // The log entry is printed only when it is a non-empty string; any other type or a missing
        // key is ignored.
        if (result.get("Лог") instanceof String) {
            String ablLog = (String)result.get("Лог");
            if (ablLog.length() > 0) {
                log.info("abl-лог:\n" + ablLog);
            }
        }

        // A string under the error key aborts the update before any cache is touched; run logs the
        // exception and every cache keeps its previous Rest.
        if (result.get("Ошибка") instanceof String) {
            String ablError = (String)result.get("Ошибка");
            throw new Exception(ablError);
        }

        log.info("обработка результатов");
        // Parsing failures are logged here and not passed to run. Caches replaced before the
        // failure keep their new values, and the later ones keep their old values.
        try {
            updateRests(result);
        } catch (Exception e) {
            log.error("в результате обновления данных об остатках произошла ошибка", e);
        }
    }

    /** Создание массивов данных об остатках */
    private void updateRests(Map<String, Object> variables) throws ParserConfigurationException, SAXException,
        IOException {

        log.info("извлечение данных о лицевых счетах");
        // Parsed once and shared by all six Rest objects built below.
        Map<String, Set<String>> facialMap = Rest.extractFacials((String) variables.get("Лицевые"));

        log.info("получение недетализированных остатков по планам");
        updateRest(planRest, (Map<String, Object>) variables.get("Планы"), facialMap);

        log.info("получение детализированных остатков по планам");
        updateRest(planRestDetail, (Map<String, Object>) variables.get("ПланыДет"), facialMap);

        log.info("получение недетализированных остатков по заявкам");
        updateRest(tenderRest, (Map<String, Object>) variables.get("Заявки"), facialMap);

        log.info("получение детализированных остатков по заявкам");
        updateRest(tenderRestDetail, (Map<String, Object>) variables.get("ЗаявкиДет"), facialMap);

        log.info("получение недетализированных остатков по плану закупок");
        updateRest(purchasingPlanRest, (Map<String, Object>) variables.get("ПланЗакупок"), facialMap);

        log.info("получение детализированных остатков по плану закупок");
        updateRest(purchasingPlanRestDetail, (Map<String, Object>) variables.get("ПланЗакупокДет"), facialMap);
    }

    /** Обработка входных данных и запись в кэш */
    private void updateRest(final AtomicReference<Rest> restReference,
                            final Map<String, Object> variables, Map<String, Set<String>> facialMap)
        throws ParserConfigurationException, SAXException, IOException {

        // A missing entry leaves this cache unchanged instead of clearing it.
        if (variables == null) {
            log.info("данные отсутствуют");
            return;
        }

        Rest rest = new Rest();
        rest.setOrgToFacials(facialMap);
        boolean isExtractSchema = false;

        // Schema and row-set field name are read only from the value of the first entry the
        // iteration yields. Every entry, that first one included, is then added as remains under
        // its key. An empty map still replaces the cache, with a Rest that has no schema and no
        // rows.
        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            if (!isExtractSchema) {
                rest.extractSchema((String)entry.getValue());
                isExtractSchema = true;
                rest.extractRowSetFieldName((String)entry.getValue());
            }
            rest.addRemains(entry.getKey(), (String)entry.getValue());
        }

        // обновляем значение в кэше
        restReference.set(rest);
        log.info("данные обработаны");
    }
}
