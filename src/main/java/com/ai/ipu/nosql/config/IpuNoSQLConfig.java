/*
 * Loads ipu-nosql.xml once through a lazily created singleton and turns each connection entry into
 * a map holding its name, type, attribute map and server list. Each map is registered with
 * BaseConfig under the name that getFixedName returns, which is built from the connection name and
 * its version. The static accessors pass any connection name through getFixedName before they look
 * up the entity, servers, attributes, type, tenant or transaction flag. Passwords written as
 * @algorithm@ciphertext are decrypted during parsing by calling a configured class and method
 * through reflection. The static parseIpuConfig(data, source) reparses data from a config center
 * and merges its transaction flags into the shared static map.
 */
package com.ai.ipu.nosql.config;

import com.ai.ipu.nosql.util.NosqlException;
import com.ai.ipu.utils.NonJavaDoc;
import com.ai.ipu.utils.config.BaseConfig;
import com.ai.ipu.utils.log.ILogger;
import com.ai.ipu.utils.log.IpuLoggerFactory;
import com.ai.ipu.utils.reflect.ReflectUtil;
import com.ai.ipu.utils.string.StringUtil;
import com.ai.ipu.utils.util.IpuException;
import com.ai.ipu.utils.util.IpuUtility;
import com.ai.ipu.utils.xml.Dom4jHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单例模式，读取ipu-nosql.xml中相关信息
 *
 */
@NonJavaDoc
public class IpuNoSQLConfig extends BaseConfig
{

    protected final static transient ILogger log = IpuLoggerFactory.createLogger(IpuNoSQLConfig.class);
    /**
     * Keyed by fixed connection name. It is filled from index 1 of the parse result, both in the
     * constructor and in the static parseIpuConfig.
     */
    private static Map<String, Boolean> needTranscations = new HashMap<>();
    /**
     * Keyed by the raw connection name, not the fixed name. decryptPasswd writes false first and
     * true only once an @-prefixed password passes the format checks.
     */
    private static Map<String, Boolean> decryptPasswds = new HashMap<>();

    private static final String DATABASE_CONFIG_FILE = "ipu-nosql.xml";

    // 定义各标签的名称，具体见 ipu-nosql.xml
    public static final String ROOT_PATH = "connections";
    public static final String CONFIG_PATH = "connection";
    public static final String CONFIG_PATH_ARRT = "connection_attr";
    public static final String SERVERS_PATH = "servers";
    public static final String CONFIG_ATTR = "config_attr";
    public static final String SERVER_ATTR = "server_attr";
    public static final String CONN_NAME = "conn_name";
    public static final String CONN_TYPE = "conn_type";
    public static final String CONN_SERVER = "conn_server";
    public static final String CONN_ATTR = "conn_attr";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_TYPE = "type";

    // 单例模式
    private static IpuNoSQLConfig config;

    // 私有构造函数，加载时读取配置文件，并解析结果
    private IpuNoSQLConfig() throws Exception {
        super();
        // Index 0 of the parse result, the connection map, was already registered through setConfs
        // during parsing, so only the transaction flags at index 1 are copied here.
        Dom4jHelper dh = new Dom4jHelper(this.getClass().getClassLoader().getResourceAsStream(DATABASE_CONFIG_FILE));
        @SuppressWarnings("rawtypes")
        List<Map> list = parseIpuConfig(dh.getAll());
        log.debug("parseIpuConfig result:" + list);
        IpuNoSQLConfig.needTranscations.putAll(list.get(1));
        super.setDataSource(DATABASE_CONFIG_FILE, "localFile");
    }

    // 获取单例，首次调用时创建实例
    public static IpuNoSQLConfig getInstance() throws Exception {
        // If the constructor throws, config stays null and the next call tries loading the file
        // again.
        if (config == null) {
            config = new IpuNoSQLConfig();
        }
        return config;
    }

    public static Map<String, Object> getConnectionMap() throws Exception {
        return IpuNoSQLConfig.getInstance().getConfs();
    }

    /**
     * 返回各数据源是否需要事务的集合
     *
     * @return
     */
    public Map<String, Boolean> getTranscationMap() {
        return IpuNoSQLConfig.needTranscations;
    }

    public Map<String, Boolean> getDecryptMap() {

        return IpuNoSQLConfig.decryptPasswds;
    }

    /**
     * 根据数据源标识，或数据源名称，返回数据源实体
     *
     * @param connName
     * @return 数据源实体
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getConnectionEntity(String connName) throws Exception {
        // An unknown name makes this return null, so getConnectionServers and getConnectionAttr
        // then throw NullPointerException instead of returning null.
        return (Map<String, Object>) getConnectionMap().get(IpuNoSQLConfig.getInstance().getFixedName(connName));
    }

    /**
     * 根据数据源标识，或数据源名称，返回数据源服务端信息集合
     *
     * @param connName
     * @return 数据源服务端信息集合
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getConnectionServers(String connName) throws Exception {
        // One server_attr map per server, in the order the servers appear in the configuration.
        return (List<Map<String, String>>) getConnectionEntity(connName).get(CONN_SERVER);
    }

    /**
     * 根据数据源标识，和具体属性值名称，返回数据源具体属性值
     *
     * @param connName
     * @return 数据源具体属性值
     */
    @SuppressWarnings("unchecked")
    public static String getConnectionAttr(String connName, String attrName) throws Exception {
        // The map holds config_attr name/value pairs, plus a "passwd" entry when parsing produced
        // a non-empty password.
        return ((Map<String, String>) getConnectionEntity(connName).get(CONN_ATTR)).get(attrName);
    }

    /**
     * 获取数据源的配置项，没有配置时返回默认值
     *
     * @param connName     数据源标识
     * @param attrName     具体配置项名称
     * @param defaultValue 当没有配置时，使用此值
     * @return 返回对应的配置项
     */
    public static String getConnectionDefaultAttr(String connName, String attrName, String defaultValue) throws Exception {
        String value = getConnectionAttr(IpuNoSQLConfig.getInstance().getFixedName(connName), attrName);
        // Example: getConnectionDefaultAttr(name, "timeout", "3000") returns "3000" when no
        // config_attr named timeout was configured.
        return value == null ? defaultValue : value;
    }

    /**
     * 根据数据源标识，或数据源名称，返回数据源的类型
     *
     * @param connName
     * @return 数据源的类型
     */
    @SuppressWarnings("unchecked")
    public static String getConnectionType(String connName) throws Exception {
        // Unlike getConnectionEntity, this returns null for an unknown name instead of letting a
        // caller fail on it.
        Object conn = IpuNoSQLConfig.getConnectionMap().get(IpuNoSQLConfig.getInstance().getFixedName(connName));
        if (conn == null) {
            return null;
        }
        else {
            return (String) ((Map<String, Object>) conn).get(CONN_TYPE);
        }
    }

    /**
     * 检测真实的数据源是否需要事务
     *
     * @param connName
     * @return
     */
    public static Boolean needTranscation(String connName) {
        Boolean result = false;
        try {
            // Map.get returns null for a fixed name with no entry, so the result can be null as
            // well as false. A failure in getInstance is logged and gives false.
            result = IpuNoSQLConfig.getInstance().getTranscationMap().get(IpuNoSQLConfig.getInstance().getFixedName(connName));
        }
        catch (Exception e) {
            log.error("Exception is {}", e);
        }
        return result;
    }

    /**
     * 检测对应的连接名，是否对密码进行了解密
     * 是:返回true
     * 否:返回false
     *
     * @param connName
     * @return
     */
    public static Boolean isDecrypted(String connName) {
        Boolean result = false;
        try {
            // The lookup uses the raw name because decryptPasswd stores flags under the name taken
            // straight from connection_attr.
            result = IpuNoSQLConfig.getInstance().getDecryptMap().get(connName);
        }
        catch (Exception e) {
            log.error("Exception is {}", e);
        }
        return result;
    }

    // 解密数据源密码
    public static String decryptPasswd(String connName, Map<String, String> configAttr) throws Exception {
        String passwd = configAttr.get("encryptedPasswd");
        String userName = configAttr.get("userName");
        // The flag is reset on every call, so a reparse of a connection whose password is no
        // longer @-prefixed reports false.
        decryptPasswds.put(connName, false);
        // When both values are empty the caller stores no "passwd". A non-empty password without a
        // leading @ is returned unchanged and stored as plain text.
        if (StringUtil.isEmpty(passwd) && StringUtil.isEmpty(userName)) {
            // 用户名和密码均未配置时，无需解密
            log.debug("用户、密码为空，不需要解密密码");
            return null;
        }

        // 如果以 “@ ... @”这种格式出现，则需要进行解密处理
        if (!StringUtil.isEmpty(passwd) && passwd.startsWith("@")) {
            String decryptedClass = configAttr.get("decryptedClass");
            if (StringUtil.isEmpty(decryptedClass)) {
                throw new IpuException(NosqlException.IPU_NOSQL_DECRYPTED_CLASS_IS_NULL.getDescription());
            }
            String decryptedMethod = configAttr.get("decryptedMethod");
            if (StringUtil.isEmpty(decryptedMethod)) {
                throw new IpuException(NosqlException.IPU_NOSQL_DECRYPTED_METHOD_IS_NULL.getDescription());
            }
            // Example: "@ALG@abc" gives endIdx 4, algorithm "ALG" and ciphertext "abc". A missing
            // second @ (-1) or an empty algorithm such as "@@abc" (1) is rejected by the check
            // below.
            int endIdx = passwd.indexOf("@", 1);
            if (endIdx <= 1) {
                throw new IpuException(NosqlException.IPU_NOSQL_ENCRYPTED_PASSWD_STYLE_ERR.getDescription());
            }
            // The flag is set before the reflective call, so it stays true even if creating the
            // class or invoking the method throws.
            decryptPasswds.put(connName, true);
            String encryptedAlgorithm = passwd.substring(1, endIdx);
            passwd = passwd.substring(endIdx + 1);
            log.debug("正在解密加密密码");
            log.debug("解密类：" + decryptedClass);
            log.debug("解密方法：" + decryptedMethod);
            log.debug("解密算法：" + encryptedAlgorithm);
            String encryptedKey = configAttr.get("decryptedKey");
            // 根据是否有密钥，调用不同的参数
            Object obj = ReflectUtil.newInstance(decryptedClass);
            // With a key configured, the method is called with two strings, key first and
            // ciphertext second; otherwise it gets the ciphertext alone.
            String[] param = StringUtil.isEmpty(encryptedKey) ? new String[] {passwd} : new String[] {encryptedKey, passwd};
            Object result = ReflectUtil.invokeMethod(obj, decryptedMethod, param);
            log.debug("解密结果：" + (result != null));
            // A null result leaves passwd as the ciphertext with its @algorithm@ prefix already
            // removed.
            if (result != null) {
                passwd = result.toString();
            }
            log.debug("解密密码完成");
        }
        return passwd;
    }

    /**
     * 自定义的nosql报文，封装到data中
     *
     * @param data
     * @return List<Map>   0:定义的connectionMap 1:transcationMap（真实数据源是否需要事务）
     * @throws Exception
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<Map> parseIpuConfig(HashMap<String, ?> data, String source) throws Exception {
        if (data == null || data.isEmpty()) {
            IpuUtility.error("报文为空，请检查配置中心" + source + "是否有配置数据！");
        }
        // The instance parse registers each connection with BaseConfig. Flags for names already in
        // the static map are overwritten, and flags for other names are kept.
        List<Map> list = IpuNoSQLConfig.getInstance().parseIpuConfig((Map<String, ?>) data);
        IpuNoSQLConfig.getInstance().getTranscationMap().putAll(list.get(1));
        log.debug("parseIpuConfig result:" + list);
        // The source name passed in is recorded here instead of "localFile".
        getInstance().setDataSource(DATABASE_CONFIG_FILE, source);
        return list;
    }

    /**
     * 解析配置文件，初始化配置信息，将获取所需的数据源的相关信息，并添加到集合中
     *
     * @return List<Map>   0:定义的connectionMap 1:transcationMap（真实数据源是否需要事务）
     * @throws Exception
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Map> parseIpuConfig(Map<String, ?> data) throws Exception {
        if (data == null || data.isEmpty()) {
            IpuUtility.error("报文为空，请检查配置文件ipu-nosql.xml");
        }
        // 总配置信息
        List<Map<String, Object>> configs = (List<Map<String, Object>>) data.get(ROOT_PATH);

        // 初始化map和list
        Map<String, Map<String, Object>> connectionsMap = new HashMap<>();
        Map<String, Boolean> needTranscations = new HashMap<>();
        Map<String, String> configAttr;
        List<Map<String, String>> dbServer;
        Map<String, Object> dbMap;

        // 遍历总配置，获得每条的集合
        for (Map<String, Object> config : configs) {
            dbMap = new HashMap<>();
            dbServer = new ArrayList<>();
            configAttr = new HashMap<>();
            Map<String, String> dbAttrMap = (Map<String, String>) config.get(CONFIG_PATH_ARRT);
            List<Map<String, Object>> dbList = (List<Map<String, Object>>) config.get(CONFIG_PATH);
            for (Map<String, Object> map : dbList) {
                // An entry with config_attr is never read for servers, and entries with neither
                // key are skipped. A repeated attribute name keeps the later value.
                if (map.get(CONFIG_ATTR) != null) {
                    // 获取 config_attr 属性名配置，以及相应的属性值
                    Map<String, String> configValue = (Map<String, String>) map.get(CONFIG_ATTR);
                    configAttr.put(configValue.get(ATTR_NAME), configValue.get(ATTR_VALUE));
                } else if (map.get(SERVERS_PATH) != null) {
                    // 获取 servers 下 server_attr 配置
                    List<Map<String, Object>> serverList = (List<Map<String, Object>>) map.get(SERVERS_PATH);
                    for (Map<String, Object> server : serverList) {
                        dbServer.add((Map<String, String>) server.get(SERVER_ATTR));
                    }
                }
            }

            // 当需要解密密码时，进行解密
            String passwd = decryptPasswd(dbAttrMap.get(ATTR_NAME), configAttr);
            // The original encryptedPasswd entry stays in configAttr; the result goes into a
            // separate "passwd" key.
            if (!StringUtil.isEmpty(passwd)) {
                configAttr.put("passwd", passwd);
            }

            // 数据源所有信息存到键为真实连接名的map中
            dbMap.put(CONN_NAME, dbAttrMap.get(ATTR_NAME));
            dbMap.put(CONN_TYPE, dbAttrMap.get(ATTR_TYPE));
            dbMap.put(CONN_ATTR, configAttr);
            dbMap.put(CONN_SERVER, dbServer);
            // The fixed name must be registered first, because the tenant, the transaction flag
            // and both config maps below are all keyed by getFixedName. The version defaults to
            // "0.0".
            super.setFixedName(dbAttrMap.get(ATTR_NAME), configAttr.getOrDefault("version", "0.0"));
            super.setTenantId(super.getFixedName(dbAttrMap.get(ATTR_NAME)), configAttr.get("tenantId"));
            // Boolean.valueOf gives true only for "true" in any letter case, so a missing
            // needTranscation attribute means false.
            needTranscations.put(super.getFixedName(dbAttrMap.get(ATTR_NAME)), Boolean.valueOf(configAttr.get("needTranscation")));
            super.setConfs(super.getFixedName(dbAttrMap.get(ATTR_NAME)), dbMap);
            connectionsMap.put(getFixedName(dbAttrMap.get(ATTR_NAME)), dbMap);
        }

        // The order of this list is a contract: the constructor and the static parseIpuConfig read
        // the transaction flags from index 1.
        List<Map> result = new ArrayList<>();
        result.add(connectionsMap);
        result.add(needTranscations);
        return result;
    }

    /**
     * 根据连接名，获取租户信息
     *
     * @param connName 连接名
     * @return 租户ID
     * @throws Exception
     */
    public static String getTenantID(String connName) throws Exception {
        // Resolves the name to its fixed form first, since setTenantId stored tenants under fixed
        // names during parsing.
        return IpuNoSQLConfig.getInstance().getTenantId(IpuNoSQLConfig.getInstance().getFixedName(connName));
    }

    /**
     * 根据连接名获取数据源的真实连接名
     *
     * @param connName
     * @return
     * @throws Exception
     */
    public static String getFixedConnName(String connName) throws Exception {
        return IpuNoSQLConfig.getInstance().getFixedName(connName);
    }
}
