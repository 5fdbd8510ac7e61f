/*
 * Holds the connection, database and table names a NoSQL subclass is built with; only the
 * connection name has a public getter.
 */
package com.ai.ipu.nosql;

import com.ai.ipu.utils.NonJavaDoc;

/**
 * the abstract class of no sql database。
 */
@NonJavaDoc
public abstract class AbstractNoSql
{
    /**
     * Final fields are set once by the constructor, and subclasses read them directly.
     */
    protected final String connName;
    protected final String dbName;
    protected final String tableName;

    public AbstractNoSql(String connName, String dbName, String tableName) {
        this.connName = connName;
        this.dbName = dbName;
        this.tableName = tableName;
    }

    public String getConnName() {
        return connName;
    }
}
