package com.ai.ipu.nosql;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Common operations over one NoSQL data source. Conditions, sort rules, field lists and whole
 * statements are passed as strings, and records come back as strings.
 */
public interface INoSql
{
    // 事务操作
    void startTransaction() throws Exception;
    /**
     * Ends the transaction opened by startTransaction; abortTransaction is the other way to end
     * it.
     */
    void commitTransaction() throws Exception;
    void abortTransaction() throws Exception;

    // 插入数据操作
    void executeInsert(JSONObject insertJSON) throws Exception;

    /**
     * 执行插入操作
     * @param insertSQL 插入文档，例如："db.book.insert({\"id\":\"001\",\"name\":\"JAVA Book\",\"description\":\"java program\",\"price\":\"88\",\"category\":\"code\"})"
     * @return 插入成功的数据条数
     * @throws Exception 异常
     */
    long executeInsert(String insertSQL) throws Exception;

    // 删除数据操作
    void executeDeleteMany(String deleteStr) throws Exception;

    void executeDeleteLast(String deleteStr) throws Exception;

    /**
     * Statement form of delete. Like executeInsert(String) and executeUpdate(String), it returns a
     * count rather than nothing.
     */
    long executeDelete(String deleteSQL) throws Exception;

    // 更新数据操作
    void executeUpdateMany(String filter, String update) throws Exception;

    /**
     * The filter selects documents and update holds the changes. The three variants differ only in
     * which matches they touch.
     */
    void executeUpdateFirst(String filter, String update) throws Exception;

    void executeUpdateLast(String filter, String update) throws Exception;

    /**
     * @param updateSQL eg:db.shop.updateMany({"year":{"range":["2017","2019"]}},{"$set":{"color":"green","size":"S","price":"100"}})
     *                       或 db.products.updateMany({"year":{"range":["2017","2019"]}},{"_massop","massop":{"pv":"+10","_shopid":"1"}})
     * @return 更新成功的条数
     */
    long executeUpdate(String updateSQL) throws Exception;

    // 根据条件查询记录条数
    long takeRecordNum(String conditionStr) throws Exception;

    // 查询操作 限定单条查询
    String executeSelectOne(String condParam, String sortParam) throws Exception;

    // 查询单条 condParam 条件 ；selectField 字段； sortParam 字段排列规则
    String executeSelectOne(String condParam, String selectField, String sortParam) throws Exception;

    // 根据查询条件 进行数据库集合的查询
    List<String> executeSelect(String condParam, String sortParam) throws Exception;

    // 查询范围集合 condParam 条件 ；selectField 字段； sortParam 字段排列规则
    List<String> executeSelect(String condParam, String selectField, String sortParam) throws Exception;

    // 查询范围 condParam 条件 ； sortParam 字段排列规则 ； count 记录条数
    List<String> executeSelect(String condParam, String sortParam, int count) throws Exception;

    // 查询范围集合 condParam 条件 ；selectField 字段； sortParam 字段排列规则 ； count 记录条数
    List<String> executeSelect(String condParam, String selectField, String sortParam, int count) throws Exception;

    // sql语句 查询
    List<String> executeSelect(String selectSQL) throws Exception;

    // 获取集合中的字段列表
    List<String> getCollectionFields(String collection);

    /**
     * @param selectField  分组字段
     * @param condParam    条件
     * @param orderbyParam 分组后的排序
     * @param havingParam  分组后的条件
     * @param sumField     求和字段
     * @param needCount    是否统计每组的条数
     * @return 查询结果
     */
    List<String> executeAggregateSelect(String selectField, String condParam, String orderbyParam, String havingParam, String sumField, boolean needCount) throws Exception;

    /**
     * 根据条件查询
     *
     * <b>注: 为统一使用规范减少接口和保证sql转换的准确性，这个方法对应MONGOSEL操作，暂不支持根据数组类型字段进行查询</b>
     *
     * @param conditions key代表字段名 value代表待匹配的值
     * @return query result
     * @throws Exception Exception
     */
    List<String> selectByCond(Map<String, Object> conditions) throws Exception;

    /**
     * 查询
     *
     * <b>注: 为统一使用规范减少接口和保证sql转换的准确性，这个方法对应MONGOSEL操作，暂不支持根据数组类型字段进行查询</b>
     *
     * @param conditions key代表字段名 value代表待匹配的值
     * @param fields     指定返回的字段
     * @return query result
     * @throws Exception Exception
     */
    List<String> selectByCond(Map<String, Object> conditions, String[] fields) throws Exception;

    /**
     * 执行插入操作
     *
     * @param values kv
     * @return 插入成功的数据条数
     * @throws Exception Exception
     */
    long insert(Map<String, Object> values) throws Exception;

    /**
     * 更新
     *
     * <b>注: 为统一使用规范减少接口和保证sql转换的准确性，建议更新时也传入查询条件而不要全表更新 </b>
     *
     * @param values     需要更新的kv
     * @param conditions 条件
     * @return 更新的条数
     * @throws Exception Exception
     */
    long update(Map<String, Object> values, Map<String, Object> conditions) throws Exception;

    /**
     * 删除
     *
     * <b>注: 为统一使用规范减少接口和保证sql转换的准确性，建议删除时也传入查询条件而不要全表删除</b>
     *
     * @param conditions 条件
     * @return 删除的条数
     * @throws Exception Exception
     */
    long delete(Map<String, Object> conditions) throws Exception;

    /**
     * 获取序列的下一个值
     *
     * @param sequenceName 序列名称
     * @return 序列的下一个值
     */
    Long getSequence(String sequenceName);


}
