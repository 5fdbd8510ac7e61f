/*
 * Builds and caches MongoDB clients and per-table MongoCache objects for the calling thread, and
 * drives their transaction commit, rollback and shutdown. All state is held in thread-local maps,
 * so each thread owns its own clients and caches. getMongoDao creates a client through
 * takeMongoClient and createNewClient on first use for a connection. The intended sequence is
 * getMongoDao, then work, then commit or rollback, then close or closeAll. Rollbacks are recorded
 * per connection, and a per-thread commit flag is set, so that closing does not commit work that
 * was aborted or already committed.
 */
package com.ai.ipu.nosql.mongodb;

import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.config.IpuNoSQLConfig;
import com.ai.ipu.nosql.util.NosqlException;
import com.ai.ipu.utils.log.ILogger;
import com.ai.ipu.utils.log.IpuLoggerFactory;
import com.ai.ipu.utils.string.StringUtil;
import com.ai.ipu.utils.util.IpuException;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MongoCacheFactory {
	protected final static transient ILogger log = IpuLoggerFactory.createLogger(MongoCacheFactory.class);
	// 验证模式采用SCRAM-SHA-1
	private static final String DEFAULT_AUTH_MECHANISM = "SCRAM-SHA-1";
	// 每个主机允许的连接个数
	private static final String DEFAULT_CONNECTIONS_PER_HOST = "100";
	// 每个连接最多阻塞的线程数=连接数*该属性的数量
	private static final String DEFAULT_THREAD_BLOCK_FOR_CONNECTION = "5";
	// 连接的最大等待时间
	private static final String DEFAULT_MAX_WAIT_TIME = "120000";
	// 最大空闲时间
	private static final String DEFAULT_MAX_CONNECTION_IDLE_TIME = "0";
	// 连接池创建连接的生存时间
	private static final String DEFAULT_MAX_CONNECTION_LIFE_TIME = "0";
	// 建立连接的超时时间,0表示不超时
	private static final String DEFAULT_CONNECT_TIMEOUT = "0";
	// Socket的io读写超时时间,0表示不超时
	private static final String DEFAULT_SOCKET_TIMEOUT = "0";
	// 是否允许游标回收,true表示允许自动回收
	private static final String DEFAULT_CURSOR_FINALIZER_ENABLED = "true";
	// 默认的读取偏好
	public static final String DEFAULT_READ_PREFERENCE = "primary";
	//一个线程持有被管理的多个mongoclient
	private static final ThreadLocal<Map<String, MongoClient>> clientsMap = new ThreadLocal<Map<String, MongoClient>>() {
		// Each thread starts with its own empty map of open clients, keyed by the fixed connection
		// name, so one thread never receives another thread's client.
		@Override
		protected Map<String, MongoClient> initialValue() {
			return new HashMap<>();
		}
	};
	//记录线程中是否已执行过commitAll()
	private static final ThreadLocal<Boolean> commitFlag = new ThreadLocal<>();
	//记录线程中发生的回滚事务的mongoclient
	private static final ThreadLocal<Map<String, MongoClient>> rollbackClientsMap = new ThreadLocal<Map<String, MongoClient>>() {
		// Holds, per thread, the fixed connection names that saw a rollback; close and closeAll
		// read it to decide whether to commit before closing.
		@Override
		protected Map<String, MongoClient> initialValue() {
			return new HashMap<>();
		}
	};
	//一个线程持有多个mongocache
	private static ThreadLocal<Map<String, INoSql>> daosThreadLocal = new ThreadLocal<Map<String, INoSql>>() {
		// Per-thread MongoCache instances keyed by "fixedConnName/dbName/tableName", the same key
		// format that commit, rollback and clear rebuild.
		@Override
		protected Map<String, INoSql> initialValue() {
			return new HashMap<>();
		}
	};

	/**
	 * 根据connName dbName tableName获取mongocache
	 * @param connName
	 * @param dbName
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public static INoSql getMongoDao(String connName, String dbName, String tableName) throws Exception {

		// For example, fixed connection name "m1", database "app" and table "user" give the key
		// "m1/app/user".
		StringBuffer key = new StringBuffer();
		key.append(IpuNoSQLConfig.getFixedConnName(connName)).append("/").append(dbName).append("/").append(tableName);

		// The first cache created for a connection also creates and stores that connection's
		// client, so later tables on the same connection share one client within the thread.
		if (!daosThreadLocal.get().containsKey(key.toString())) {
			synchronized (MongoCacheFactory.class) {
				if (!daosThreadLocal.get().containsKey(key.toString())) {
					daosThreadLocal.get().put(key.toString(),
							new MongoCache(connName, dbName, tableName,takeMongoClient(connName)));
				}
			}
		}

		return daosThreadLocal.get().get(key.toString());
	}

	/**
	 * 根据传入的connName获取mongoclient
	 * @param connName
	 * @return
	 * @throws Exception
	 */
	public static MongoClient takeMongoClient(String connName) throws Exception {
		// The client is created lazily, once per fixed connection name per thread, and kept until
		// close or closeAll removes it.
		if (!clientsMap.get().containsKey(IpuNoSQLConfig.getFixedConnName(connName))) {

			synchronized (MongoCacheFactory.class) {
				if (!clientsMap.get().containsKey(IpuNoSQLConfig.getFixedConnName(connName))) {
					clientsMap.get().put(IpuNoSQLConfig.getFixedConnName(connName), createNewClient(connName));
				}
			}
		}

		return clientsMap.get().get(IpuNoSQLConfig.getFixedConnName(connName));
	}

	/**
	 * 根据connName关闭并移除client,若需要提交事务可先提交事务
	 * @param connName
	 * @throws Exception
	 */
	public static void close(String connName, String dbName, String tableName) throws Exception {
		// A connection with no open client in this thread has nothing to commit or close, so the
		// method returns without error.
		if(clientsMap.get().isEmpty()) {
			return;
		}
		if(!clientsMap.get().containsKey(IpuNoSQLConfig.getFixedConnName(connName))) {
			return;
		}

		Exception commitError = null;
		// A connection that was not rolled back gets its table's transaction committed before
		// closing; a rolled-back one only loses its rollback mark, so aborted work is never
		// committed here.
		if(!rollbackClientsMap.get().containsKey(IpuNoSQLConfig.getFixedConnName(connName))) {
			try {
				commit(connName, dbName, tableName);
			} catch (Exception e) {
				log.error("commit error in close!", e);
				commitError = e;
			}
		}else {
			rollbackClientsMap.get().remove(IpuNoSQLConfig.getFixedConnName(connName));
		}

		// The client is closed and removed even when the commit failed; the commit error is
		// rethrown only afterwards, so a failed commit cannot leave the client open.
		clientsMap.get().get(IpuNoSQLConfig.getFixedConnName(connName)).close();
		clientsMap.get().remove(IpuNoSQLConfig.getFixedConnName(connName));
		if(commitError != null) {
			throw commitError;
		}
	}

	/**
	 * 关闭所有mongoclient,若需要提交事务可先提交事务
	 * @throws Exception
	 */
	public static void closeAll() throws Exception {

		if(clientsMap.get().isEmpty()) {
			return;
		}

		Exception commitError = null;
		// If any connection was rolled back, or commitAll already ran in this thread, closing
		// skips a second commit and just resets the rollback marks.
		if(rollbackClientsMap.get().size() != 0 || Boolean.TRUE.equals(commitFlag.get())) {
			rollbackClientsMap.get().clear();
		}else {
			try {
				commitAll();
			} catch (Exception e) {
				log.error("commit error in closeAll!", e);
				commitError = e;
			}
		}

		// Every client held by the thread is closed, whatever happened during commit.
		Iterator<MongoClient> it = clientsMap.get().values().iterator();

		while (it.hasNext()) {
			it.next().close();
		}
    	clientsMap.get().clear();
    	// The flag is cleared so that the thread's next unit of work will be committed again by a
    	// later closeAll.
    	commitFlag.remove();

    	if(daosThreadLocal.get() == null) {
    		return;
    	}
    	// Cached MongoCache objects refer to clients just closed, so they are dropped and the next
    	// getMongoDao builds fresh ones.
    	daosThreadLocal.get().clear();
    	if(commitError != null) {
    		throw commitError;
    	}
	}


	/**
	 * 根据connName commit事务
	 * @param connName
	 * @throws Exception
	 */
	@Deprecated
	public static void commit(String connName, String dbName, String tableName) throws Exception {
		// Only the one table's cache is committed, and only when the connection is configured to
		// need transactions; a missing cache is silently ignored.
		if(daosThreadLocal.get().isEmpty()) {
			return;
		}

		StringBuffer key = new StringBuffer();
		key.append(IpuNoSQLConfig.getFixedConnName(connName)).append("/").append(dbName).append("/").append(tableName);

		INoSql noSql = daosThreadLocal.get().get(key.toString());

		if(noSql != null) {
			if(IpuNoSQLConfig.needTranscation(connName)) {
				noSql.commitTransaction();
			}
		}
	}

	/**
	 * commit线程持有的所有mongoclient
	 * @throws Exception
	 */
	public static void commitAll() throws Exception {
		if(daosThreadLocal.get().isEmpty()) {
			return;
		}

		// The flag is set before any commit runs, so even a partly failed commitAll makes closeAll
		// skip committing again.
		commitFlag.set(true);

		// A one-element array lets the lambda record an error; every cache is still attempted, and
		// only the last error caught is rethrown.
		Exception[] commitError = new Exception[1];
		daosThreadLocal.get().forEach((key,value) -> {
			// The connection name is the key text before the first "/"; for "m1/app/user" that is
			// "m1".
			if(IpuNoSQLConfig.needTranscation(key.substring(0, key.indexOf("/")))) {
    			try {
					value.commitTransaction();
				} catch (Exception e) {
					log.error("commit error in commitAll!", e);
					commitError[0] = e;
				}
    		}
    	});
		if(commitError[0] != null) {
			throw commitError[0];
		}

	}

	/**
	 * 根据connName回滚事务
	 * @param connName
	 * @throws Exception
	 */
	public static void rollback(String connName, String dbName, String tableName) throws Exception {
		if(daosThreadLocal.get().isEmpty()) {
			return;
		}

		StringBuffer key = new StringBuffer();
		key.append(IpuNoSQLConfig.getFixedConnName(connName)).append("/").append(dbName).append("/").append(tableName);

		INoSql noSql = daosThreadLocal.get().get(key.toString());

		if(noSql != null) {
			// Marking the connection as rolled back stops close from committing it afterwards.
			rollbackClientsMap.get().put(IpuNoSQLConfig.getFixedConnName(connName), clientsMap.get().get(connName));
			noSql.abortTransaction();
		}
	}

	/**
	 * 回滚事务
	 * @throws Exception
	 */
	public static void rollbackAll() throws Exception {
		if(daosThreadLocal.get().isEmpty()) {
			return;
		}

		// Every cached table is aborted without checking whether its connection uses transactions;
		// failures are logged and swallowed, so rollbackAll never throws from this loop.
		daosThreadLocal.get().forEach((key,value) -> {
			try {
				// Each cache's connection is marked as rolled back so that closeAll will skip
				// committing.
				rollbackClientsMap.get().put(IpuNoSQLConfig.getFixedConnName(((MongoCache)value).getConnName()),
						clientsMap.get().get(IpuNoSQLConfig.getFixedConnName(((MongoCache)value).getConnName())));
				value.abortTransaction();
			} catch (Exception e) {
				log.error("abort error in rollbackAll!", e);
			}
    	});

	}

	/**
	 * 清除connName dbName tableName所对应的mongocache
	 * @param connName
	 * @param dbName
	 * @param tableName
	 * @throws Exception
	 */
	public static void clear(String connName, String dbName, String tableName) throws Exception {
		// Only the cache entry is removed; the connection's client stays open until close or
		// closeAll.
		if(daosThreadLocal.get().isEmpty()) {
			return;
		}

		StringBuffer key = new StringBuffer();
		key.append(IpuNoSQLConfig.getFixedConnName(connName)).append("/").append(dbName).append("/").append(tableName);

		if (daosThreadLocal.get().containsKey(key.toString())) {
			daosThreadLocal.get().remove(key.toString());
		}
	}

	/**
	 * 根据connName生成mongoclient
	 * @throws Exception
	 */
	public static MongoClient createNewClient(String connName) throws Exception{

		// Each server entry must carry "ip" and "port"; an empty or missing list is rejected
		// before any option is built.
		List<Map<String, String>> clusterList = IpuNoSQLConfig.getConnectionServers(connName);

		if (null == clusterList || clusterList.isEmpty()) {
			throw new IllegalArgumentException(NosqlException.IPU_NOSQL_SERVER_PROPERTIES_ERR.getDescription());
		}

		List<ServerAddress> addresses = new ArrayList<>();
		for (int i = 0; i < clusterList.size(); i++) {
			Map<String, String> server = clusterList.get(i);
			// A port that is not a decimal integer makes Integer.parseInt throw
			// NumberFormatException, and no client is created.
			ServerAddress address = new ServerAddress(server.get("ip"), Integer.parseInt(server.get("port")));
			addresses.add(address);
		}

		// Each pool option is read from the connection's config, with the class default as
		// fallback, then parsed; a non-numeric value fails with NumberFormatException.
		MongoClientOptions.Builder builder = new MongoClientOptions.Builder();
		// 每个主机允许的连接个数
		builder.connectionsPerHost(
				Integer.parseInt(
						IpuNoSQLConfig.getConnectionDefaultAttr(connName,"connectionsPerHost",DEFAULT_CONNECTIONS_PER_HOST)
										));

		// 每个连接最多阻塞的线程数=连接数*该属性的数量
		builder.threadsAllowedToBlockForConnectionMultiplier(
				Integer.parseInt(
						IpuNoSQLConfig.getConnectionDefaultAttr(connName,"threadAllowedToBlockForConnectionMultiplier",DEFAULT_THREAD_BLOCK_FOR_CONNECTION)
								  ));
		// 连接的最大等待时间
		builder.maxWaitTime(
				Integer.parseInt(
						IpuNoSQLConfig.getConnectionDefaultAttr(connName,"maxWaitTime",DEFAULT_MAX_WAIT_TIME)
								));
		// 最大空闲时间
		builder.maxConnectionIdleTime(
				Integer.parseInt(
						IpuNoSQLConfig.getConnectionDefaultAttr(connName,"maxConnectionIdleTime",DEFAULT_MAX_CONNECTION_IDLE_TIME)
								));
		// 连接池创建连接的生存时间
		builder.maxConnectionLifeTime(
				Integer.parseInt(
						IpuNoSQLConfig.getConnectionDefaultAttr(connName,"maxConnectionLifeTime",DEFAULT_MAX_CONNECTION_LIFE_TIME)
								));
		// 建立连接的超时时间,0表示不超时
		builder.connectTimeout(
				Integer.parseInt(
						IpuNoSQLConfig.getConnectionDefaultAttr(connName,"connectTimeout",DEFAULT_CONNECT_TIMEOUT)
								));
		// Socket的io读写超时时间,0表示不超时
		builder.socketTimeout(
				Integer.parseInt(
						IpuNoSQLConfig.getConnectionDefaultAttr(connName,"socketTimeout",DEFAULT_SOCKET_TIMEOUT)
								));
		// 是否允许游标回收,true表示允许自动回收
		builder.cursorFinalizerEnabled(
				Boolean.parseBoolean(
						IpuNoSQLConfig.getConnectionDefaultAttr(connName,"cursorFinalizerEnabled",DEFAULT_CURSOR_FINALIZER_ENABLED)
										));

		// 读取偏好
		String readPreference = IpuNoSQLConfig.getConnectionDefaultAttr(connName,"readPreference",DEFAULT_READ_PREFERENCE);
        // Matching uses String.equals, so the value is case-sensitive, and any name outside these
        // five stops client creation with an exception.
        switch (readPreference) {
        	// 读取最近的服务器
            case "nearest":
                builder.readPreference(ReadPreference.nearest());
                break;
            // 从主服务器读取数据（默认选项）
            case "primary":
                builder.readPreference(ReadPreference.primary());
                break;
            // 如果主服务器能用从主服务器读，否则从从服务器中读取
            case "primaryPreferred":
                builder.readPreference(ReadPreference.primaryPreferred());
                break;
            // 从从服务器读取
            case "secondary":
                builder.readPreference(ReadPreference.secondary());
                break;
            // 优先从从服务器读取，若从服务器暂时无法使用，转为从主服务器读取
            case "secondaryPreferred":
                builder.readPreference(ReadPreference.secondaryPreferred());
                break;
            default:
                throw new IpuException(NosqlException.IPU_NOSQL_READ_PREFERENCE_ERR.getDescription());
        }

        MongoClientOptions options = builder.build();

        // Credentials are used when either the user name or the password is non-empty.
        String passwd = IpuNoSQLConfig.getConnectionAttr(connName,"passwd");
		String userName = IpuNoSQLConfig.getConnectionAttr(connName,"userName");

		if(!StringUtil.isEmpty(passwd) || !StringUtil.isEmpty(userName)) {
			String authMechanism = IpuNoSQLConfig.getConnectionDefaultAttr(connName,"authMechanism",DEFAULT_AUTH_MECHANISM);
			if(StringUtil.isEmpty(authMechanism)) {
				throw new IpuException(NosqlException.IPU_NOSQL_AUTH_MECHANISM_IS_NULL.getDescription());
			}

			// The mechanism defaults to SCRAM-SHA-1; the user is authenticated against the
			// database named by "authSource", and any other mechanism name is rejected.
			switch (authMechanism) {
			case "SCRAM-SHA-1":
				return new MongoClient(addresses, MongoCredential.createScramSha1Credential(userName,
						IpuNoSQLConfig.getConnectionAttr(connName,"authSource"), passwd.toCharArray()), options);
			case "SCRAM-SHA-256":
				return new MongoClient(addresses, MongoCredential.createScramSha256Credential(userName,
						IpuNoSQLConfig.getConnectionAttr(connName,"authSource"), passwd.toCharArray()), options);
			default:
				throw new IpuException(NosqlException.IPU_NOSQL_AUTH_MECHANISM_STYLE_ERR.getDescription());
			}
		}

		// With no user name and no password, the client connects to the listed servers without
		// credentials.
		return new MongoClient(addresses, options);
	}

}
