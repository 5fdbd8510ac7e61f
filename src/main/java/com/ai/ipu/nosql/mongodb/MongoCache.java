/*
 * Stores and queries one MongoDB collection through three input styles: JSON text, SQL text and
 * key/value maps. JSON-text methods parse conditions, projections and sorts into BSON Documents
 * and call the collection directly. SQL methods hand the statement to MongoSQLParser and run the
 * resulting filter, update, inserts or aggregation pipeline. Map-based methods build SQL text with
 * quoted literals and route it through the SQL methods. The collection and session are set once in
 * the constructor; collection operations pass the session whenever
 * IpuNoSQLConfig.needTranscation(connName) is true.
 */
package com.ai.ipu.nosql.mongodb;

import com.ai.ipu.nosql.AbstractNoSql;
import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.config.IpuNoSQLConfig;
import com.ai.ipu.nosql.mongodb.mycat.MongoSQLParser;
import com.ai.ipu.nosql.util.NosqlException;
import com.ai.ipu.utils.NonJavaDoc;
import com.ai.ipu.utils.string.StringUtil;
import com.ai.ipu.utils.util.IpuException;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.Block;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.ClientSession;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * MongoDB方式存取数据
 * 
 */
@NonJavaDoc
public class MongoCache extends AbstractNoSql implements INoSql {
	private MongoDatabase database;
	private MongoCollection<Document> collection;
	/**
	 * Created only when the connection is configured for transactions; otherwise it stays null,
	 * and the transaction methods check for that.
	 */
	private ClientSession session;
	/**
	 * Legacy DB handle used only by getCollectionFields and getSequence, which never pass the
	 * session.
	 */
	private DB _db;
	/**
	 * Table name written into the SQL text that insert, update, delete and selectByCond build.
	 */
	private String tableName;
	
	/**
	 * When transactions are enabled, a session is opened and a transaction begun right away, so
	 * writes stay uncommitted until commitTransaction is called.
	 */
	public MongoCache(String connName, String dbName, String tableName, MongoClient client) {
		super(connName, dbName, tableName);
		
		if (IpuNoSQLConfig.needTranscation(connName)) {
			session = client.startSession();
			session.startTransaction();
		}
		
		database = client.getDatabase(dbName);
		collection = database.getCollection(tableName);
		_db = client.getDB(dbName);
		this.tableName = tableName;
	}

	@Override
	public void executeInsert(JSONObject data) throws Exception {
		// Data that serializes to empty or "{}" is rejected before parsing, so an empty document
		// is never inserted.
		String str = data.toJSONString();
		checkNullable(str);
		Document doc = Document.parse(str);
		insertOne(doc);
	}
	
	/**
	 * Shared by the JSON insert and the SQL insert so both honor the session choice the same way.
	 */
	private void insertOne(Document doc) {
		if (IpuNoSQLConfig.needTranscation(connName))
			collection.insertOne(session, doc);
		else
			collection.insertOne(doc);
	}
	
	@Override
	public void executeDeleteMany(String condParam) throws Exception {
		// An empty condition is rejected, so this path cannot delete every document in the
		// collection.
		checkNullable(condParam);
		Document param = Document.parse(condParam);
		if (IpuNoSQLConfig.needTranscation(connName))
			collection.deleteMany(session, param);
		else
			collection.deleteMany(param);
	}
	
	@Override
	public void executeDeleteLast(String condParam) throws Exception {
		checkNullable(condParam);
		// Finds the matching document with the highest _id and returns its full JSON with all
		// fields. That JSON, including _id, then becomes the deleteMany filter, so only that
		// document matches. No match yields "{}", which checkQueryResult turns into a
		// RESULT_IS_NULL error.
		String result = executeSelectOne(condParam, "{\"_id\": -1}");
		checkQueryResult(result);
		
		executeDeleteMany(result);
	}

	@Override
	public void executeUpdateMany(String condParam, String updateField) throws Exception {
		// The public overloads pass false, so an empty condition is always rejected before any
		// update runs.
		executeUpdateMany(condParam, updateField, false);
	}

	@Override
	public void executeUpdateFirst(String condParam, String updateField) throws Exception {
		executeUpdateFirst(condParam, updateField, false);
	}

	@Override
	public void executeUpdateLast(String condParam, String updateField) throws Exception {
		executeUpdateLast(condParam, updateField, false);
	}
	
	@Override
	public long takeRecordNum(String condParam) throws Exception {
		checkNullable(condParam);
		Document param = Document.parse(condParam);
		long result = 0;
		if (IpuNoSQLConfig.needTranscation(connName))
			result = collection.countDocuments(session, param);
		else
			result = collection.countDocuments(param);
		return result;
	}

	@Override
	public String executeSelectOne(String condParam, String sortParam) throws Exception {
		return executeSelectOne(condParam, "{}", sortParam);
	}
	
	@Override
	public String executeSelectOne(String condParam, String selectField, String sortParam) throws Exception {
		List<String> result = executeSelect(condParam, selectField, sortParam, 1);
		// Returns "{}" when nothing matches; checkQueryResult and the update/delete-last paths
		// rely on that marker.
		return (result.size() > 0) ? result.get(0) : "{}";
	}

	@Override
	public List<String> executeSelect(String condParam, String sortParam) throws Exception {
		return executeSelect(condParam, "{}", sortParam);
	}
	
	@Override
	public List<String> executeSelect(String condParam, String sortParam, int count) throws Exception {
		return executeSelect(condParam, "{}", sortParam, count);
	}

	@Override
	public List<String> executeSelect(String condParam, String selectField, String sortParam) throws Exception {
		checkNullable(condParam);
		Document param = Document.parse(condParam);
		// An empty sort falls back to _id descending, so results come newest-first by default.
		Document sort = Document.parse(checkSortStyle(sortParam));
		
		FindIterable<Document> find = null;
		if (IpuNoSQLConfig.needTranscation(connName))
			find = collection.find(session, param).projection(
					removeFieldNotDisplay(checkFieldStyle(selectField))).sort(sort);
		else
			find = collection.find(param).projection(
					removeFieldNotDisplay(checkFieldStyle(selectField))).sort(sort);
		
		final List<String> list = new ArrayList<String>();
		// Each result document is turned into JSON text in cursor order, which keeps the sort
		// order.
		find.forEach(new Block<Document>() {
	        @Override
	        public void apply(final Document _doc) {
	            list.add(_doc.toJson());
	        }
	    });
		
		return list;
	}
	
	@Override
	public List<String> executeSelect(String condParam, String selectField, 
			String sortParam, int count) throws Exception {
		checkNullable(condParam);
		Document param = Document.parse(condParam);
		Document sort = Document.parse(checkSortStyle(sortParam));
		
		FindIterable<Document> find = null;
		// Same as the unlimited overload, but the cursor is capped at count documents after
		// sorting.
		if (IpuNoSQLConfig.needTranscation(connName))
			find = collection.find(session, param).projection(
					removeFieldNotDisplay(checkFieldStyle(selectField))).sort(sort).limit(count);
		else
			find = collection.find(param).projection(
					removeFieldNotDisplay(checkFieldStyle(selectField))).sort(sort).limit(count);
		
		final List<String> list = new ArrayList<String>();
		find.forEach(new Block<Document>() {
	        @Override
	        public void apply(final Document _doc) {
	            list.add(_doc.toJson());
	        }
	    });
		
		return list;
	}
	
	/**
	 * Keeps only inclusion entries: {"a":1,"b":0} becomes {"a":1}. An empty result means no
	 * projection, so all fields come back. A value that is not an Integer fails the cast with
	 * ClassCastException.
	 */
	private Document removeFieldNotDisplay(String selectField) throws Exception {
		
		Document field = Document.parse(selectField);
		Iterator<Map.Entry<String, Object>> it = field.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			if ((Integer)entry.getValue() != 1) {
				it.remove();
			}
		}
		
		return field;
	}
	
	private void checkNullable(String str) throws Exception {
		// Null, empty, or text that trims to "{}" all count as missing and raise DATA_IS_NULL.
		if (StringUtil.isEmpty(str) || "{}".equals(str.trim())) {
			throw new IpuException(NosqlException.DATA_IS_NULL.getDescription());
		}
	}
	
	private void checkQueryResult(String str) throws Exception {
		// Same test as checkNullable, but it reports that a query found nothing rather than that
		// input was missing.
		if (StringUtil.isEmpty(str) || "{}".equals(str.trim())) {
			throw new IpuException(NosqlException.RESULT_IS_NULL.getDescription());
		}
	}
	
	private String checkFieldStyle(String str) {
		// Only empty text is replaced; "{}" passes through unchanged, and both lead to no
		// projection.
		if (StringUtil.isEmpty(str)) {
			return "{}";
		}
		return str;
	}
	
	private String checkSortStyle(String str) {
		// Defaults both empty text and "{}" to _id descending.
		if (StringUtil.isEmpty(str) || "{}".equals(str.trim())) {
			return "{\"_id\": -1}";
		}
		return str;
	}
	
	private void executeUpdateMany(String condParam, String updateField, boolean isCondNullable) throws Exception {
		// Only the private callers can skip the condition check, by passing true.
		if (!isCondNullable) {
			checkNullable(condParam);
		}
		checkNullable(updateField);
		Document param = Document.parse(condParam);
		// The fields are wrapped in $set, so only the listed fields change: {"a":2} becomes
		// {"$set":{"a":2}}.
		Document field = new Document("$set", Document.parse(updateField));
		if (IpuNoSQLConfig.needTranscation(connName))
			collection.updateMany(session, param, field);
		else
			collection.updateMany(param, field);
	}
	
	private void executeUpdateFirst(String condParam, String updateField, boolean isCondNullable) throws Exception {
		if (!isCondNullable) {
			checkNullable(condParam);
		}
		checkNullable(updateField);
		Document param = Document.parse(condParam);
		Document field = new Document("$set", Document.parse(updateField));
		// updateOne changes the first match in natural order; no sort is applied here.
		if (IpuNoSQLConfig.needTranscation(connName))
			collection.updateOne(session, param, field);
		else
			collection.updateOne(param, field);
	}
	
	private void executeUpdateLast(String condParam, String updateField, boolean isCondNullable) throws Exception {
		if (!isCondNullable) {
			checkNullable(condParam);
		}
		checkNullable(updateField);
		// Selects the latest match by _id descending. Its full JSON becomes the filter, and the
		// public updateMany re-checks that it is non-empty.
		String result = executeSelectOne(condParam, "{\"_id\": -1}");
		checkQueryResult(result);
		
		executeUpdateMany(result, updateField);
	}

	@Override
	public void startTransaction() throws Exception {
		// The constructor already began one transaction, so this is needed only to start the next
		// one after a commit or abort.
		if (IpuNoSQLConfig.needTranscation(connName) && session != null) {
			session.startTransaction();
		}
		
	}

	@Override
	public void commitTransaction() throws Exception {
		if (IpuNoSQLConfig.needTranscation(connName) && session != null) {
			session.commitTransaction();
		}
	}

	@Override
	public void abortTransaction() throws Exception {
		if (IpuNoSQLConfig.needTranscation(connName) && session != null) {
			session.abortTransaction();
		}
	}
	
	@Override
	public long executeInsert(String sql) throws Exception {
		// A statement that does not parse to an insert fails the cast. Each produced document is
		// inserted separately, and their count is returned.
		SQLStatement state = MongoSQLParser.parser(sql);
		Document[] docs = MongoSQLParser.getMongoInsert((SQLInsertStatement) state);
		for (int i = 0; i < docs.length; i++) {
			insertOne(docs[i]);
		}
		return docs.length;
	}

	@Override
	public long executeDelete(String sql) throws Exception {
		SQLStatement state = MongoSQLParser.parser(sql);
		// Returns the number of documents actually removed, as reported by the server.
		Bson filter = MongoSQLParser.getMongoDelete((SQLDeleteStatement) state);
		DeleteResult result;
		if (IpuNoSQLConfig.needTranscation(connName))
			result = collection.deleteMany(session, filter);
		else
			result = collection.deleteMany(filter);
		return result.getDeletedCount();
	}

	@Override
	public long executeUpdate(String sql) throws Exception {
		SQLStatement state = MongoSQLParser.parser(sql);
		Map<String, Bson> doc = MongoSQLParser.getMongoUpdate((SQLUpdateStatement) state);
		// The parser returns the update under "mod" and the filter under "query". The count
		// returned covers only documents actually changed, not every match.
		Bson update = doc.get("mod");
		Bson filter = doc.get("query");
		UpdateResult result;
		if (IpuNoSQLConfig.needTranscation(connName))
			result = collection.updateMany(session, filter, update);
		else
			result = collection.updateMany(filter, update);
		return result.getModifiedCount();
	}

	/**
	 * 通过传入的表名, 获取表对应的字段
	 */
	@Override
    public List<String> getCollectionFields(String tableName) {

        // Samples one document and returns its top-level keys. An empty collection yields an empty
        // list, and fields present only in other documents are not reported.
        DBCollection coll = _db.getCollection(tableName);
        DBCursor cursor = coll.find().limit(1);
        Map<String, Object> o = new HashMap<String, Object>() ;
        
        // limit(1) means this loop runs at most once.
        while (cursor.hasNext()) {
            o = (BasicDBObject) cursor.next();
        }
        
        Set<String> set = o.keySet();
        List<String> list = new ArrayList<String>();
        for (Iterator<String> iter = set.iterator(); iter.hasNext();)
        {
            String key = iter.next();
            list.add(key);
        }
		

		return list;
	}
	
	@Override
	public List<String> executeSelect(String sql) throws Exception {
		// The parser receives the table's sampled field list, and its "icount" entry chooses the
		// path: 1 returns a count, 2 runs an aggregation, and anything else runs a plain find.
		Map<String, Object> select = MongoSQLParser.getMongoSelect(sql, getCollectionFields(MongoSQLParser.getTable(sql).toString()));
		int icount = (int)select.get("icount");
		
		if (icount == 1) {
			
			String totalAsField = (String) select.get("totalAsField");
			Bson query = (Bson) select.get("query");
			JSONObject _json = new JSONObject();
			// The result is a single JSON object mapping the count alias to the number. Without a
			// session it uses collection.count; with one it uses countDocuments.
			_json.put(totalAsField.trim(), IpuNoSQLConfig.needTranscation(connName) ? collection.countDocuments(session, query) : collection.count(query));
			List<String> list = new ArrayList<String>();
			list.add(_json.toJSONString());
			return list;
		
		} else if (icount == 2) {
			
			List<Bson> aggregate = (List<Bson>) select.get("aggregate");
			return executeAggregate(aggregate);
			
		} else {
			
			// Missing offset or limit defaults to 0. When both are 0 or below, no skip or limit is
			// applied. A limit of 0 with a positive offset skips documents but returns all the
			// rest.
			int limitoff = (int) select.getOrDefault("limitoff", 0);
			int limitnum = (int) select.getOrDefault("limitnum", 0);
			Bson query = (Bson) select.get("query");
			Bson fields = (Bson) select.get("fields");
			BasicDBObject order = (BasicDBObject) select.get("order");
					
			FindIterable<Document> find = null;
			if (limitoff <= 0 && limitnum <= 0) {
				if (IpuNoSQLConfig.needTranscation(connName))
					if (order.isEmpty())
						find = collection.find(session, query).projection(fields);
					else
						find = collection.find(session, query).projection(fields).sort(order);
				else
					if (order.isEmpty())
						find = collection.find(query).projection(fields);
					else
						find = collection.find(query).projection(fields).sort(order);
	        } else {
	        	if (IpuNoSQLConfig.needTranscation(connName))
	        		if (order.isEmpty())
	        			find = collection.find(session, query).projection(fields).skip(limitoff).limit(limitnum);
	        		else
	        			find = collection.find(session, query).projection(fields).sort(order).skip(limitoff).limit(limitnum);
				else
					if (order.isEmpty())
						find = collection.find(query).projection(fields).skip(limitoff).limit(limitnum);
					else
						find = collection.find(query).projection(fields).sort(order).skip(limitoff).limit(limitnum);
			}
				
			final List<String> list = new ArrayList<String>();
			// Every document is returned as JSON text, matching the JSON-input selects.
			find.forEach(new Block<Document>() {
				@Override
				public void apply(final Document _doc) {
					list.add(_doc.toJson());
				}
			});
				
			return list;
		}
		
	}

	@Override
	public List<String> executeAggregateSelect(String selectField, String condParam, String orderbyParam, String havingParam, String sumField, boolean needCount) throws Exception {
		checkNullable(condParam);
		checkNullable(selectField);
		Document param = Document.parse(condParam);
		
		JSONObject groupFieldJsons = new JSONObject();
		Map<String, String> group = new HashMap<>();
		JSONObject selectFields = JSONObject.parseObject(selectField);
		
		StringBuffer sb = new StringBuffer(); 
		Iterator<Map.Entry<String, Object>> it = selectFields.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			// Only the keys of selectField matter, and values are ignored. For {"city":1}, the
			// buffer becomes city: "$city" followed by a trailing " , ".
			sb.append(entry.getKey()).append(": \"").append("$").append(entry.getKey()).append("\" , ");
		}
		// Dropping the last three characters removes the trailing " , ", so the group key becomes
		// {city: "$city"}. An empty selectField would already have been rejected by checkNullable.
		group.put("_id", "{"+sb.toString().substring(0, sb.toString().length() - 3)+"}");
		if (needCount) {
			JSONObject totalFieldJson = new JSONObject();
			// With needCount, each group also gets totalNum, which counts its documents through
			// {"$sum":1}.
			totalFieldJson.put("$sum", 1);
			group.put("totalNum", totalFieldJson.toString());
		}
		if (!StringUtil.isEmpty(sumField)) {
			JSONObject sumFields = JSONObject.parseObject(sumField);
			it = sumFields.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				JSONObject sumFieldJson = new JSONObject();
				// sumField maps output name to source field: {"total":"amount"} adds total:
				// {"$sum":"$amount"}.
				sumFieldJson.put("$sum", "$"+entry.getValue());
				group.put(entry.getKey(), sumFieldJson.toString());
			}
		}
		groupFieldJsons.put("$group", group);
		
		List<Bson> aggregate = new ArrayList<Bson>();
		if (!param.isEmpty()) {
			JSONObject whereJsons = new JSONObject();
			whereJsons.put("$match", param);
			// Group, having and sort values are stored as JSON text strings, so each stage passes
			// through MongoSQLParser.getNormalJson before Document.parse.
			Document where = Document.parse(MongoSQLParser.getNormalJson(whereJsons));
			aggregate.add(where);
		}
		Document field = Document.parse(MongoSQLParser.getNormalJson(groupFieldJsons));
		aggregate.add(field);
		if (!StringUtil.isEmpty(havingParam)) {
			JSONObject havingJsons = new JSONObject();
			havingJsons.put("$match", havingParam);
			Document having = Document.parse(MongoSQLParser.getNormalJson(havingJsons));
			aggregate.add(having);
		}
		if (!StringUtil.isEmpty(orderbyParam)) {
			JSONObject orderJsons = new JSONObject();
			orderJsons.put("$sort", orderbyParam);
			Document sort = Document.parse(MongoSQLParser.getNormalJson(orderJsons));
			aggregate.add(sort);
		}
		return executeAggregate(aggregate);
	}
	
	/**
	 * Shared by the SQL select and executeAggregateSelect; each pipeline output document is
	 * returned as JSON text.
	 */
	private List<String> executeAggregate(List<Bson> aggregate) {
		AggregateIterable<Document> find;
		
		if (IpuNoSQLConfig.needTranscation(connName))
			find = collection.aggregate(session, aggregate);
		else
			find = collection.aggregate(aggregate);
		
		final List<String> list = new ArrayList<String>();
	    find.forEach(new Block<Document>() {
	        @Override
	        public void apply(final Document _doc) {
	            list.add(_doc.toJson());
	        }
	    });
		
		return list;
	}

	@Override
	public List<String> selectByCond(Map<String, Object> condition) throws Exception {
		// 不指定查询字段
		return selectByCond(condition, null);
	}

	@Override
	public long insert(Map<String, Object> data) throws Exception {
		
		// Builds SQL such as insert into T (a, b) values ('x', 3). String values go through
		// quoteLiteral, and other values use their toString form.
		StringBuffer sql = new StringBuffer();
		StringBuffer valuesSql = new StringBuffer();
		sql.append("insert into ").append(tableName).append(" (");
		valuesSql.append(" values (");
		data.entrySet().forEach(e -> {
			sql.append(e.getKey()).append(", ");
			if (e.getValue() instanceof String) {
				valuesSql.append(quoteLiteral(e.getValue())).append(", ");
			} else {
				valuesSql.append(e.getValue()).append(", ");
			}
		});
		// Cutting at the last comma drops the trailing ", " from both lists. An empty map has no
		// comma, so substring throws StringIndexOutOfBoundsException.
		return executeInsert(sql.toString().substring(0, sql.toString().lastIndexOf(",")) + ") " + valuesSql.toString().substring(0, valuesSql.toString().lastIndexOf(",")) + ")");
	}

	@Override
	public long update(Map<String, Object> data, Map<String, Object> condition) throws Exception {
		// 构建sql
		StringBuffer sql = new StringBuffer();
		// For data {a:"x"} and condition {id:1}, the text becomes update T set a='x'  where id=1
		// after both trailing separators are cut.
		sql.append("update ").append(tableName).append(" set ");

		data.entrySet().forEach(e -> {
			if (e.getValue() instanceof String) {
				sql.append(e.getKey()).append("=").append(quoteLiteral(e.getValue())).append(" , ");
			} else {
				sql.append(e.getKey()).append("=").append(e.getValue()).append(" , ");
			}
		});
		StringBuffer conditionSql = new StringBuffer();
		conditionSql.append(" where ");
		condition.entrySet().forEach(e -> {
			if (e.getValue() instanceof String) {
				conditionSql.append(e.getKey()).append("=").append(quoteLiteral(e.getValue())).append(" and ");
			} else {
				conditionSql.append(e.getKey()).append("=").append(e.getValue()).append(" and ");
			}
		});
		// The set list is cut at its last comma, and the condition at its last "and". An empty
		// condition leaves no "and" and throws.
		return executeUpdate(sql.toString().substring(0, sql.toString().lastIndexOf(",")) + conditionSql.toString().substring(0, conditionSql.toString().lastIndexOf("and")));
	}

	@Override
	public long delete(Map<String, Object> condition) throws Exception {
		StringBuffer sql = new StringBuffer();
		// Condition pairs are joined with " and ", and the final one is cut off below. An empty
		// condition has no " and " to find and throws.
		sql.append("delete from ").append(tableName).append(" where ");
		condition.entrySet().forEach(e -> {
			if (e.getValue() instanceof String) {
				sql.append(e.getKey()).append("=").append(quoteLiteral(e.getValue())).append(" and ");
			} else {
				sql.append(e.getKey()).append("=").append(e.getValue()).append(" and ");
			}
		});
		return executeDelete(sql.toString().substring(0, sql.toString().lastIndexOf(" and ")));
	}

	@Override
	public List<String> selectByCond(Map<String, Object> condition, String[] columns) throws Exception {
		StringBuffer sql = new StringBuffer();
		
		// Columns [a,b] become select a,b from; with no columns, all fields are selected.
		if (columns != null && columns.length != 0) {
			StringBuffer columnSql = new StringBuffer();
			for (int i = 0; i < columns.length; i++) {
				columnSql.append(columns[i]).append(",");
			}
			sql.append("select ").append(columnSql.toString().substring(0, columnSql.toString().lastIndexOf(","))).append(" from ");
		} else {
			sql.append("select * from ");
		}

		sql.append(tableName).append(" where ");
		condition.entrySet().forEach(e -> {
			if (e.getValue() instanceof String) {
				sql.append(e.getKey()).append("=").append(quoteLiteral(e.getValue())).append(" and ");
			} else {
				sql.append(e.getKey()).append("=").append(e.getValue()).append(" and ");
			}
		});
		// An empty condition is cut at " where ", so the query has no where clause. Results are
		// always ordered by _id descending, for example select a,b from T where id=1 order by _id
		// desc.
		return executeSelect(sql.toString().substring(0, sql.toString().lastIndexOf(condition.isEmpty() ? " where " : " and ")) + " order by _id desc");
	}
	
	private static String quoteLiteral(Object value) {
		// Backslashes are doubled first and single quotes are doubled, so it's becomes 'it''s'.
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
	}
	
	@Override
	public Long getSequence(String tableName) {
		
		// Keeps one counter document per table in the sequence collection, keyed by col_name and
		// holding cnt.
		DBCollection table = _db.getCollection("sequence");
        DBObject query = new BasicDBObject();
        query.put("col_name", tableName);

        DBObject newDocument = new BasicDBObject();
        newDocument.put( "$inc", new BasicDBObject().append( "cnt", 1 ) );
        // findAndModify returns the document as it was before the increment
        DBObject ret = table.findAndModify( query, newDocument );
        // The first call for a table finds nothing, so it stores cnt 0 and returns 0. The next
        // call increments cnt to 1 and returns 1.
        if(ret==null){
            DBObject object = new BasicDBObject();
            object.put("col_name", tableName);
            object.put("cnt",0L);
            table.save( object );
            return 0L;
        }
        // findAndModify returned the pre-increment value, so adding 1 gives the value now stored.
        // The cast requires cnt to be held as a Long.
        return (Long) ret.get("cnt")+1L;
		
	}

}
