package com.ai.ipu.utils.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's com.ai.ipu.utils library, which can't be had here:
 * keeps each connection's settings under its real ("fixed") name: the name itself
 * for the default version "0.0", name_version otherwise.
 */
public class BaseConfig {

    private static final String DEFAULT_VERSION = "0.0";

    private final Map<String, Object> confs = new HashMap<>();
    private final Map<String, String> fixedNames = new HashMap<>();
    private final Map<String, String> tenantIds = new HashMap<>();
    private String dataFile;
    private String dataSource;

    /**
     * Records where the settings came from: the file, and the local file or configuration centre.
     */
    public void setDataSource(String file, String source) {
        this.dataFile = file;
        this.dataSource = source;
    }

    public Map<String, Object> getConfs() {
        return confs;
    }

    public void setConfs(String fixedName, Object conf) {
        confs.put(fixedName, conf);
    }

    public String getTenantId(String fixedName) {
        return tenantIds.get(fixedName);
    }

    public void setTenantId(String fixedName, String tenantId) {
        tenantIds.put(fixedName, tenantId);
    }

    public void setFixedName(String name, String version) {
        fixedNames.put(name, DEFAULT_VERSION.equals(version) ? name : name + "_" + version);
    }

    /**
     * @return the real name of a connection; a real name is given back unchanged
     */
    public String getFixedName(String name) {
        String fixedName = fixedNames.get(name);
        return fixedName == null ? name : fixedName;
    }
}
