package ru.lanrivex.budget;

import com4j.Com4jObject;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import ru.lanrivex.budget.com.ablvariables.IVariables;
import ru.lanrivex.budget.com.workplace.ClassFactory;
import ru.lanrivex.budget.com.workplace.IWorkplaceAutoObject;

/**
 * Класс для выполнения abl скриптов в разных потоках на разных подключениях.
 *
 */
public class AblExecutor {
	
	public static final String CLASS_Variables = "{0DF5AAE4-0753-11D6-9BD5-5254AB1A8A09}";
	
	/**
	 * Карта используемых ExecutorService на каждом подключении.
	 */
	private final Map<Connection, ExecutorService> executors = new HashMap<Connection, ExecutorService>();
	
	/**
	 * Таймаут (в минутах) ожидания выполнения abl скрипта.
	 */
	private int executeTimeout = 60;
	
	/**
	 * GUID интерфейса, который будет использоваться для перехода при подключении
	 */
	private String interfaceGUID = "{A48A0E6E-10F8-4D7A-B6BA-B7C557AA0A88}";
	
	
	/**
	 * Признак режима отладки abl-скриптов (подключение отладчика).
	 */
	private boolean debugAbl = false;
	
	/**
	 * Набор переданных подключений.
	 */
	private final Set<Connection> connections;

	/**
	 * Создаёт AblExecutor.
	 * 
	 * @param connections
	 *            Collection с соединениями. Повторяющиеся соединения
	 *            объединяются, и на каждое уникальное соединение заводится
	 *            один набор потоков выполнения.
	 * @param connPerDB
	 *            Количество потоков (ExecutorService -> FixedThreadPool)
	 *            выполнения на одно уникальное подключение, но не более. Если
	 *            повторяющихся подключений в коллекции нет, то общее количество
	 *            потоков может быть connPerDB * connections.size()
	 * @throws NullPointerException
	 *             если connections имеет значение null
	 */
	public AblExecutor(Collection<Connection> connections, int connPerDB) {
		// A Set argument is kept as it is, not copied, so later changes by the caller are visible
		// through getConnections but create no new pools.
		if (connections instanceof Set) {
			this.connections = (Set<Connection>)connections;
		}
		else {
			// Duplicates collapse here by Connection equality, so one pool is created per distinct
			// connection; a null collection throws NullPointerException.
			this.connections = new HashSet<Connection>(connections);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("подключения: " + this.connections.toString());
			log.debug("количество подключений к БД: " + connPerDB);
			log.debug("время ожидания: " + executeTimeout + " мин");
		}

		for (Connection conn : this.connections) {
			if (log.isDebugEnabled()) {
				log.debug("создание пула исполнителей для подключения " + conn);
			}
			// With connPerDB threads per pool, each thread holding its own workplace session, up
			// to connPerDB scripts run on one connection at once; connPerDB below 1 makes
			// newFixedThreadPool throw IllegalArgumentException.
			final ExecutorService executor = Executors.newFixedThreadPool(connPerDB, new RegisterThreadFactory(conn));
			executors.put(conn, executor);
		}
	}

	/**
	 * Останавливает пулы потоков выполнения на всех соединениях.
	 */
	public void shutDown(){
		if (log.isDebugEnabled()) {
			log.debug("остановка пулов исполнения");
		}
		
		for (Map.Entry<Connection, ExecutorService> entry : executors.entrySet()) {
			// shutdownNow interrupts running scripts and drops queued ones; dropped tasks leave
			// their callers blocked in execute until the timeout.
			List<Runnable> neverExec = entry.getValue().shutdownNow();
			if (!neverExec.isEmpty()) {
				log.warn("количество невыполненных задач для подключения " + entry.getKey() + ": " + neverExec.size());
			}
		}
	}
	
	/**
	 * Устанавливает время ожидания выполнения abl скрипта.
	 * 
	 * @param executeTimeout
	 *            Время ожидания в минутах. По умолчанию 60 минут.
	 */
	public void setExecuteTimeout(int executeTimeout) {
		// No range check; zero or a negative value makes execute fail with a timeout almost at
		// once.
		this.executeTimeout = executeTimeout;

		if (log.isDebugEnabled()) {
			log.debug("время ожидания: " + this.executeTimeout + " мин");
		}
	}
	
	/**
	 * Устанавливает GUID интерфейса, которой будет использоваться при подключении к БД для перехода(navigate)
	 * на этот интерфейс. По умолчанию {A48A0E6E-10F8-4D7A-B6BA-B7C557AA0A88}
	 */
	public void setInterfaceGUID(String interfaceGUID) {
		// Affects only workplaces created after this call; threads already logged in keep the GUID
		// they were given.
		this.interfaceGUID = interfaceGUID;
		
		if (log.isDebugEnabled()) {
			log.debug("GUID интерфейса: '" + this.interfaceGUID + "'");
		}
	}
	
	/**
	 * Выполняет abl скрипт на переданном подключении по его id.
	 * 
	 * @param id
	 *            Id соединения.
	 * @param scriptName
	 *            abl скрипт.
	 * @throws AblExecutorException
	 *             при неудачном выполнении abl скрипта
	 */
	public Map<String, Object> execute(int id, String scriptName) throws AblExecutorException {
		return execute(id, scriptName, new HashMap<String, Object>());
	}

	/**
	 * Выполняет abl скрипт на переданном подключении по его id c переданными
	 * параметрами.
	 * <p>
	 * На подключении может быть несколько зарегистрированных сессий (сессия
	 * зарегистрирована, когда внутри потока создался WorkplaceAutoObject), что
	 * позволяет выполнить одновременно кол-во abl скриптов равное кол-ву сессий.
	 * </p>
	 * 
	 * @param id
	 *            Id соединения.
	 * @param scriptName
	 *            abl скрипт.
	 * @param parameters
	 *            Параметры для abl скрипта
	 * @throws AblExecutorException
	 *             при неудачном выполнении abl скрипта
	 */
	public Map<String, Object> execute(int id, String scriptName, Map<String, Object> parameters)
			throws AblExecutorException {
		if (parameters == null) {
			throw new NullPointerException("parameters == null");
		}

		if (log.isDebugEnabled()) {
			log.debug("выполнение скрипта \"" + scriptName + "\" для подключения с идентификатором " + id);
			
			log.debug(" отладка ABL: " + debugAbl);
			if (parameters.size() > 0) {
				log.debug(" параметры:");
				for (Map.Entry<String, Object> entry : parameters.entrySet()) {
					String value;
					if (entry.getValue() != null) {
						value = entry.getValue().toString();
					} else {
						value = "null";
					}
					log.debug("  " + entry.getKey() + " = "
							+ value.substring(0, (value.length() <= 80) ? value.length() : 80));
				}
			}
		}

		Connection conn = new Connection();
		conn.setId(id);
		// Lookup builds a probe Connection carrying only the id, so this works only if
		// Connection's equals/hashCode compare by id; an id not passed to the constructor yields
		// null here and is reported as an error.
		ExecutorService executor = executors.get(conn);
		if (executor == null) {
			throw createAblError("не указано подключение с Id = " + id);
		}
		ExecuteScriptTask task = new ExecuteScriptTask(scriptName, parameters, debugAbl);
		if (log.isDebugEnabled()) {
			log.debug("Задача " + task.getId());
		}
		Future<Map<String, Object>> result = executor.submit(task);
		try {
			long start = System.nanoTime();
			// The wait is bounded by executeTimeout minutes, but on timeout the task is not
			// cancelled: it keeps running on its pool thread and holds that session until the
			// script ends.
			final Map<String, Object> out = result.get(executeTimeout, TimeUnit.MINUTES);
			final long t = System.nanoTime() - start;
			if (log.isDebugEnabled()) {
				log.debug(String.format("Задача %d: время ожидания: %.3f с", task.getId(), t/1e9));
			}
			return out;
		} catch (TimeoutException e) {
			throw createAblError("истекло время ожидания исполнения abl-макроса", e);
		} catch (InterruptedException e) {
			throw createAblError("выполнение abl-макроса было прервано: " + e.getMessage(), e);
		} catch (ExecutionException e) {
			throw createAblError("при выполнение abl-макроса возникла ошибка: " + e.getMessage(), e);
		}
	}

	/**
	 * The error is logged when created, so callers need not log the thrown exception again.
	 */
	private AblExecutorException createAblError(String message) {
		AblExecutorException e = new AblExecutorException(message);
		log.error(e);
		return e;
	}
	
	private AblExecutorException createAblError(String message, Throwable cause) {
		AblExecutorException e = new AblExecutorException(message, cause);
		log.error(e, cause);
		return e;
	}
	
	/**
	 * Создаёт потоки выполнения таким образом, чтобы каждый из них был связан с
	 * определённым подключением.
	 * 
	 */
	private class RegisterThreadFactory implements ThreadFactory {
		private final Connection conn;

		private RegisterThreadFactory(Connection conn) {
			this.conn = conn;
		}

		@Override
		public Thread newThread(Runnable r) {
			return new WorkplaceThread(r, conn, interfaceGUID);
		}
	}

	/**
	 * Поток для создания и регистрации WorkplaceAutoObject.
	 * 
	 */
	private static class WorkplaceThread extends Thread {
		private final static Logger log = Logger.getLogger(WorkplaceThread.class);
		
		private final static AtomicInteger threadCounter = new AtomicInteger();

		private IWorkplaceAutoObject workplace = null;
		private final Connection conn;
		private String interfaceGUID;

		/**
		 * Touched only by its own thread, so this counter needs no synchronization.
		 */
		private int callCount = 0;

		public WorkplaceThread(Runnable r, Connection conn, String interfaceGUID) {
			super(r, "WorkplaceThread-" + threadCounter.incrementAndGet());
			
			this.conn = conn;
			this.interfaceGUID = interfaceGUID;
		}

		@Override
		public void run() {
			try {
				super.run();
			} finally {
				if (workplace != null) {
					workplace.dispose();
				}
			}
		}
		
		private static final Object startLock = new Object();
		
		public IVariables createIVariables(IWorkplaceAutoObject workplace){
			Com4jObject comObject = workplace.createComObject(CLASS_Variables);
			IVariables result;
			
			// The raw COM object is released right after the interface is queried; the returned
			// IVariables must be disposed separately by the caller.
			try {
				result = comObject.queryInterface(IVariables.class);
			} finally {
				comObject.dispose();
			}
			
			if (result == null) {
				throw new RuntimeException("Не удалось получить IVariables из AC Бюджет");
			}
			
			return result;
		}

		/**
		 * Возвращает связанный с потоком WorkplaceAutoObject. При неудачном
		 * создании выбрасывает исключение.
		 */
		public IWorkplaceAutoObject getWorkplace() throws Exception {
			// Every thread recreates its workplace after 30 calls: the 31st call disposes the old
			// object and logs in again, so a session serves at most 30 scripts.
			callCount++;
			if (callCount > 30) {
				callCount = 0;
				if (workplace != null) {
					workplace.dispose();
					workplace = null;
				}
			}

			if (workplace == null) {
				try {
					// Registration and creation of the COM object are serialized across all
					// threads of all pools by one static lock; login and navigate run outside it
					// and may proceed in parallel.
					synchronized (startLock) {
						if (conn.getOcxPath() != null) {
							registerWorkplace(conn.getOcxPath());
						}
						
						if (log.isDebugEnabled()) {
							log.debug("создание WorkplaceAutoObject");
						}
						workplace = ClassFactory.createWorkplaceAutoObject();
					}
					
					if (log.isDebugEnabled()) {
						log.debug("подключение:");
						log.debug(" БД: " + conn.getDatabase());
						log.debug(" Пользователь: " + conn.getUser());
					}
					workplace.login(conn.getDatabase(), conn.getUser(), conn.getPassword());
					
					if (log.isDebugEnabled()) {
						log.debug("переход на интерфейс " + interfaceGUID);
					}
					workplace.navigate(interfaceGUID);
				} catch (Exception e) {
					// On any failure the half-built workplace is disposed and cleared, so the next
					// call on this thread starts a fresh login instead of reusing a broken
					// session.
					log.error(e);
					if (workplace != null) {
						workplace.dispose();
						workplace = null;
					}
					throw e;
				}
			}
			return workplace;
		}

		private void registerWorkplace(String ocxPath) {
			if (log.isDebugEnabled()) {
				log.debug("регистрация " + ocxPath);
			}
			File ocxDir = new File(ocxPath);
			if (!ocxDir.isDirectory()) {
				log.warn("регистрация: каталог \"" + ocxPath + "\" не найден");
				return;
			}
			File registerFile = new File(ocxDir, "register.exe");
			if (!registerFile.isFile()) {
				log.warn("регистрация: файл \"" + registerFile + "\" не найден");
				return;
			}
			ProcessBuilder processBuilder = new ProcessBuilder(registerFile.getPath(), "/S", "/L");
			try {
				Process process = processBuilder.start();
				// The exit code of register.exe is ignored; failures here are only logged and
				// object creation is still tried.
				process.waitFor();
			} catch (IOException e) {
				log.error("регистрация: ошибка ввода/вывода", e);
			} catch (InterruptedException e) {
				log.error("регистрация: прервано", e);
			}
		}
	}

	/**
	 * Задача для выполнения abl скрипта на соединении.
	 * 
	 */
	private static class ExecuteScriptTask implements Callable<Map<String, Object>> {
		private final static AtomicInteger taskCounter = new AtomicInteger(0);
		
		private final String scriptName;
		private final Map<String, Object> parameters;
		private final boolean debug;
		private final int id;

		public ExecuteScriptTask(String scriptName, Map<String, Object> parameters, boolean debug) {
			this.scriptName = scriptName;
			this.parameters = parameters;
			this.debug = debug;
			this.id = taskCounter.incrementAndGet();
		}
		
		private void fillMapFromVariables(Map<String, Object> map, IVariables variables) {
			for (int i = 0; i < variables.count(); i++) {
				IVariables innerVariables = null;
				
				try {
					// A value that is a COM object is checked for IVariables; if it has one it
					// becomes a nested map filled recursively, otherwise the raw value is stored
					// as it is.
					// The wrappers of both lookups are released once the interface is queried.
					Object value = variables.indexValues(i);
					if (value instanceof Com4jObject) {
						Com4jObject object = variables.objects(i);
						try {
							innerVariables = object.queryInterface(IVariables.class);
						} finally {
							object.dispose();
							((Com4jObject) value).dispose();
						}
					}
					
					if (innerVariables != null) {
						final Map<String, Object> innerMap = new HashMap<String, Object>();
						
						map.put(variables.names(i), innerMap);
						fillMapFromVariables(innerMap, innerVariables);
					} else {
						map.put(variables.names(i), variables.indexValues(i));
					}
				} finally {
					if (innerVariables != null) {
						innerVariables.dispose();
					}
				}
			}
		}

		@Override
		public Map<String, Object> call() throws Exception {
			long time = System.nanoTime();
			
			try {
	      // The cast holds only because tasks are submitted to pools built with
	      // RegisterThreadFactory; running this task on any other thread throws
	      // ClassCastException.
	      final WorkplaceThread t = (WorkplaceThread) Thread.currentThread();
	      final IWorkplaceAutoObject workplace = t.getWorkplace();
	
	      if (workplace == null) {
	        throw new Exception(
	            "Для потока "
	                + Thread.currentThread().getName()
	                + " не зарегистрирован "
	                + "IWorkplaceAutoObject");
	      }
	
	      final IVariables scriptVariables = t.createIVariables(workplace);
	      try {
	        // Each parameter is written into a fresh variable set; after the script runs, the same
	        // set is read back, so the result holds input and output variables together.
	        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
	          scriptVariables.values(entry.getKey(), entry.getValue());
	        }
	
	        workplace.execAblScript(scriptName, scriptVariables, debug);
	
	        final Map<String, Object> result = new HashMap<String, Object>();
	        fillMapFromVariables(result, scriptVariables);
	
	        return result;
	      } finally {
	        scriptVariables.dispose();
	      }
			} finally {
				time = System.nanoTime() - time;
				if (log.isDebugEnabled()) {
					log.debug(String.format("Задача %d: время выполнения: %.3f с", getId(), time/1e9));
				}
			}
		}
		
		public int getId() {
			return id;
		}
	}

	private static final Logger log = Logger.getLogger(AblExecutor.class);

	/**
	 * Устанавливает режим отладки abl-скриптов (подключение отладчика)
	 */
	public void setDebugAbl(boolean debugAbl) {
		this.debugAbl = debugAbl;
	}
	
	/**
	 * Возвращает набор подключений, для которых создан исполнитель.
	 */
	public Set<Connection> getConnections(){
		return connections;
	}
	
	public class AblExecutorException extends Exception{
		private static final long serialVersionUID = 1L;
		
		public AblExecutorException(String message, Throwable cause) {
			super(message, cause);
		};
		
		public AblExecutorException(String message){
			super(message);
		}
	}
}
