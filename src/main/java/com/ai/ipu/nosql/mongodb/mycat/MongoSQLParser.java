/*
 * Translates single MySQL statements, parsed with Druid, into MongoDB driver structures: insert
 * rows become Documents, update and delete WHERE clauses become filter Documents, and a SELECT
 * becomes a map describing a find (filter, projection, sort, skip and limit), a count, or an
 * aggregation pipeline. Each path sends its expressions through getFieldName, which takes only
 * bare identifiers, getValue, which takes only literals and negated numbers, and getFilter, which
 * maps WHERE trees recursively; anything else raises IllegalArgumentException. The class holds no
 * state. getNormalJson stands apart and renders nested maps as JSON text that Document.parse can
 * read.
 */
package com.ai.ipu.nosql.mongodb.mycat;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLOrderingSpecification;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBooleanExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLUnaryExpr;
import com.alibaba.druid.sql.ast.expr.SQLUnaryOperator;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 将MySQL语法的sql语句解析为MongoDB的操作
 */
public class MongoSQLParser {

	/**
	 * 解析一条MySQL语句，语法错误时抛出异常
	 */
	public static SQLStatement parser(String sql) {
		// getTable and getMongoSelect reach this through getQueryBlock, so each of them parses the
		// SQL text again on every call.
		return SQLUtils.parseSingleMysqlStatement(sql);
	}

	/**
	 * insert语句的每一行values生成一个文档
	 */
	public static Document[] getMongoInsert(SQLInsertStatement state) {
		// Druid gives an empty column list when the INSERT names no columns, so any row with
		// values then fails the size check below.
		List<SQLExpr> columns = state.getColumns();
		List<SQLInsertStatement.ValuesClause> rows = state.getValuesList();
		// One Document per VALUES tuple, in order: INSERT INTO t(a,b) VALUES (1,'x'),(2,'y') gives
		// {a:1,b:"x"} and {a:2,b:"y"}.
		Document[] docs = new Document[rows.size()];
		for (int i = 0; i < docs.length; i++) {
			List<SQLExpr> values = rows.get(i).getValues();
			if (values.size() != columns.size()) {
				throw new IllegalArgumentException("columns and values do not match: " + rows.get(i));
			}
			docs[i] = new Document();
			for (int j = 0; j < columns.size(); j++) {
				// If a column is listed twice, put replaces the key, so the later value wins.
				docs[i].put(getFieldName(columns.get(j)), getValue(values.get(j)));
			}
		}
		return docs;
	}

	public static Bson getMongoDelete(SQLDeleteStatement state) {
		// Without a WHERE this is an empty Document, which matches every document in the
		// collection.
		return getFilter(state.getWhere());
	}

	/**
	 * @return query: 条件; mod: {$set: {字段: 值}}
	 */
	public static Map<String, Bson> getMongoUpdate(SQLUpdateStatement state) {
		Document set = new Document();
		for (SQLUpdateSetItem item : state.getItems()) {
			// Only literal assignments work: SET a = a + 1 throws in getValue because the right
			// side is a binary expression.
			set.put(getFieldName(item.getColumn()), getValue(item.getValue()));
		}
		Map<String, Bson> result = new HashMap<>();
		result.put("query", getFilter(state.getWhere()));
		// UPDATE t SET a=1 WHERE b=2 gives query {b:2} and mod {$set:{a:1}}, so fields not named
		// in SET are kept.
		result.put("mod", new Document("$set", set));
		return result;
	}

	/**
	 * 查询语句的表名
	 */
	public static String getTable(String sql) {
		return ((SQLExprTableSource) getQueryBlock(sql).getFrom()).getTableName();
	}

	/**
	 * 解析查询语句
	 * @param fields 集合的字段，用于select *
	 * @return icount 0:普通查询 1:不分组的count 2:分组或聚合查询
	 */
	public static Map<String, Object> getMongoSelect(String sql, List<String> fields) {
		SQLSelectQueryBlock block = getQueryBlock(sql);
		Map<String, Object> result = new HashMap<>();
		Bson query = getFilter(block.getWhere());
		List<SQLSelectItem> items = block.getSelectList();
		SQLSelectGroupByClause groupBy = block.getGroupBy();
		// A GROUP BY, or an aggregate anywhere in the select list, moves the query to the count or
		// pipeline paths below.
		boolean aggregate = groupBy != null;
		for (SQLSelectItem item : items) {
			aggregate |= item.getExpr() instanceof SQLAggregateExpr;
		}

		if (!aggregate) {
			result.put("icount", 0);
			result.put("query", query);
			Document projection = new Document();
			for (SQLSelectItem item : items) {
				// SELECT * projects every name in fields; an empty list gives an empty projection,
				// which MongoDB treats as returning all fields.
				if (item.getExpr() instanceof SQLAllColumnExpr) {
					for (String field : fields) {
						projection.put(field, 1);
					}
				} else {
					projection.put(getFieldName(item.getExpr()), 1);
				}
			}
			result.put("fields", projection);
			BasicDBObject order = new BasicDBObject();
			if (block.getOrderBy() != null) {
				for (SQLSelectOrderByItem item : block.getOrderBy().getItems()) {
					// BasicDBObject keeps insertion order, so the first ORDER BY key remains the
					// primary sort key.
					order.put(getFieldName(item.getExpr()), item.getType() == SQLOrderingSpecification.DESC ? -1 : 1);
				}
			}
			result.put("order", order);
			if (block.getLimit() != null) {
				// These keys exist only when a LIMIT is given; LIMIT 10, 20 gives limitoff 10 and
				// limitnum 20.
				result.put("limitoff", getLimitOffset(block.getLimit()));
				result.put("limitnum", getLimitRows(block.getLimit()));
			}
			return result;
		}

		// Only a lone count without GROUP BY takes this shortcut; SELECT count(*) AS n gives
		// totalAsField n.
		if (groupBy == null && items.size() == 1 && isCount(items.get(0).getExpr())) {
			result.put("icount", 1);
			result.put("totalAsField", getItemName(items.get(0)));
			result.put("query", query);
			return result;
		}

		// 分组聚合: $match -> $group -> $sort -> $skip -> $limit
		List<Bson> pipeline = new ArrayList<>();
		if (block.getWhere() != null) {
			pipeline.add(new Document("$match", query));
		}
		List<String> groupFields = new ArrayList<>();
		Document id = new Document();
		if (groupBy != null) {
			for (SQLExpr expr : groupBy.getItems()) {
				String name = getFieldName(expr);
				groupFields.add(name);
				id.put(name, "$" + name);
			}
		}
		// A null _id puts all matching documents into one group, so SELECT sum(x), max(y) without
		// GROUP BY yields totals for the whole filter.
		Document group = new Document("_id", groupFields.isEmpty() ? null : id);
		for (SQLSelectItem item : items) {
			// Plain columns in the select list get no $group field; grouped columns appear only
			// inside _id in the output.
			if (item.getExpr() instanceof SQLAggregateExpr) {
				group.put(getItemName(item), getAccumulator((SQLAggregateExpr) item.getExpr()));
			}
		}
		pipeline.add(new Document("$group", group));
		if (block.getOrderBy() != null) {
			Document sort = new Document();
			for (SQLSelectOrderByItem item : block.getOrderBy().getItems()) {
				// An aggregate sort key is named by its SQL text, the same name getItemName gives
				// an unaliased item; grouped columns are addressed through _id, so ORDER BY dept
				// becomes _id.dept.
				String name = item.getExpr() instanceof SQLAggregateExpr ? item.getExpr().toString() : getFieldName(item.getExpr());
				sort.put(groupFields.contains(name) ? "_id." + name : name, item.getType() == SQLOrderingSpecification.DESC ? -1 : 1);
			}
			pipeline.add(new Document("$sort", sort));
		}
		if (block.getLimit() != null) {
			// $skip goes before $limit so that the limit counts rows after the offset; an offset
			// of zero adds no stage.
			if (getLimitOffset(block.getLimit()) > 0) {
				pipeline.add(new Document("$skip", getLimitOffset(block.getLimit())));
			}
			pipeline.add(new Document("$limit", getLimitRows(block.getLimit())));
		}
		result.put("icount", 2);
		result.put("aggregate", pipeline);
		return result;
	}

	/**
	 * 转为Document.parse可读的json串，其中内容为json对象的字符串值按对象输出
	 */
	public static String getNormalJson(JSONObject json) {
		return toNormalJson(json);
	}

	/**
	 * A string that starts with '{' is written raw as an object and not quoted, so {a:
	 * "{\"b\":1}"} becomes {"a": {"b":1}}; other scalars go through fastjson.
	 */
	private static String toNormalJson(Object value) {
		if (value instanceof Document) {
			return ((Document) value).toJson();
		}
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				sb.append(sb.length() == 0 ? "{" : ", ").append(JSON.toJSONString(String.valueOf(entry.getKey())))
						.append(": ").append(toNormalJson(entry.getValue()));
			}
			// An empty map yields {} because no entry opened the brace.
			return sb.length() == 0 ? "{}" : sb.append("}").toString();
		}
		if (value instanceof String && ((String) value).trim().startsWith("{")) {
			return (String) value;
		}
		return JSON.toJSONString(value);
	}

	private static SQLSelectQueryBlock getQueryBlock(String sql) {
		SQLStatement state = parser(sql);
		// A UNION parses as a SELECT, but its query block is null, so it is rejected here.
		if (!(state instanceof SQLSelectStatement) || ((SQLSelectStatement) state).getSelect().getQueryBlock() == null) {
			throw new IllegalArgumentException("not a simple select: " + sql);
		}
		return ((SQLSelectStatement) state).getSelect().getQueryBlock();
	}

	private static int getLimitOffset(SQLLimit limit) {
		// A missing offset counts as 0; a non-integer literal fails either in getValue or in the
		// Number cast.
		return limit.getOffset() == null ? 0 : ((Number) getValue(limit.getOffset())).intValue();
	}

	private static int getLimitRows(SQLLimit limit) {
		return ((Number) getValue(limit.getRowCount())).intValue();
	}

	private static boolean isCount(SQLExpr expr) {
		return expr instanceof SQLAggregateExpr && "count".equalsIgnoreCase(((SQLAggregateExpr) expr).getMethodName());
	}

	// 字段别名，没有别名时为表达式原文
	private static String getItemName(SQLSelectItem item) {
		return item.getAlias() != null ? item.getAlias() : item.getExpr().toString();
	}

	private static Document getAccumulator(SQLAggregateExpr expr) {
		String method = expr.getMethodName().toLowerCase();
		if ("count".equals(method)) {
			// The argument is not read, so count(col) counts every document in the group whatever
			// col holds.
			return new Document("$sum", 1);
		}
		if (!Arrays.asList("sum", "avg", "min", "max").contains(method) || expr.getArguments().size() != 1) {
			throw new IllegalArgumentException("unsupported aggregate function: " + expr);
		}
		// avg(price) gives {$avg: "$price"}; the "$" prefix makes MongoDB read the field rather
		// than a literal string.
		return new Document("$" + method, "$" + getFieldName(expr.getArguments().get(0)));
	}

	private static String getFieldName(SQLExpr expr) {
		// A qualified name such as t.a is a property expression, not an identifier, and throws.
		if (!(expr instanceof SQLIdentifierExpr)) {
			throw new IllegalArgumentException("not a column name: " + expr);
		}
		return ((SQLIdentifierExpr) expr).getName();
	}

	private static Object getValue(SQLExpr expr) {
		if (expr instanceof SQLCharExpr) {
			return ((SQLCharExpr) expr).getText();
		} else if (expr instanceof SQLIntegerExpr) {
			long value = ((SQLIntegerExpr) expr).getNumber().longValue();
			// Values that fit in 32 bits become Integer and larger ones become Long: 5 gives
			// Integer 5, 3000000000 gives Long.
			return value == (int) value ? (Object) (int) value : (Object) value;
		} else if (expr instanceof SQLNumberExpr) {
			return ((SQLNumberExpr) expr).getNumber().doubleValue();
		} else if (expr instanceof SQLBooleanExpr) {
			return ((SQLBooleanExpr) expr).getBooleanValue();
		} else if (expr instanceof SQLNullExpr) {
			return null;
		} else if (expr instanceof SQLUnaryExpr && ((SQLUnaryExpr) expr).getOperator() == SQLUnaryOperator.Negative) {
			Object value = getValue(((SQLUnaryExpr) expr).getExpr());
			if (value instanceof Integer) {
				return -(Integer) value;
			} else if (value instanceof Long) {
				return -(Long) value;
			} else if (value instanceof Double) {
				return -(Double) value;
			}
		}
		throw new IllegalArgumentException("unsupported value: " + expr);
	}

	// where条件转为MongoDB的查询条件
	private static Document getFilter(SQLExpr where) {
		if (where == null) {
			return new Document();
		}
		if (where instanceof SQLInListExpr) {
			SQLInListExpr in = (SQLInListExpr) where;
			List<Object> values = new ArrayList<>();
			for (SQLExpr expr : in.getTargetList()) {
				values.add(getValue(expr));
			}
			// a NOT IN (1,2) gives {a:{$nin:[1,2]}}.
			return new Document(getFieldName(in.getExpr()), new Document(in.isNot() ? "$nin" : "$in", values));
		}
		// NOT BETWEEN is excluded here, so it reaches the unsupported-condition error below.
		if (where instanceof SQLBetweenExpr && !((SQLBetweenExpr) where).isNot()) {
			SQLBetweenExpr between = (SQLBetweenExpr) where;
			// Both bounds are inclusive, as in SQL: a BETWEEN 1 AND 5 gives {a:{$gte:1,$lte:5}}.
			return new Document(getFieldName(between.getTestExpr()),
					new Document("$gte", getValue(between.getBeginExpr())).append("$lte", getValue(between.getEndExpr())));
		}
		if (!(where instanceof SQLBinaryOpExpr)) {
			throw new IllegalArgumentException("unsupported condition: " + where);
		}
		SQLBinaryOpExpr expr = (SQLBinaryOpExpr) where;
		switch (expr.getOperator()) {
			case BooleanAnd:
				return new Document("$and", Arrays.asList(getFilter(expr.getLeft()), getFilter(expr.getRight())));
			case BooleanOr:
				return new Document("$or", Arrays.asList(getFilter(expr.getLeft()), getFilter(expr.getRight())));
			case Equality:
				// The column must be on the left and a literal on the right, so 1 = a throws; a =
				// NULL gives {a:null}, which MongoDB matches against null or missing fields.
				return new Document(getFieldName(expr.getLeft()), getValue(expr.getRight()));
			case Like:
				return new Document(getFieldName(expr.getLeft()), new Document("$regex", likeToRegex((String) getValue(expr.getRight()))));
			default:
				// Operators other than the comparisons in getCompareOperator, such as IS or NOT
				// LIKE, throw there once getFieldName has passed.
				return new Document(getFieldName(expr.getLeft()), new Document(getCompareOperator(expr), getValue(expr.getRight())));
		}
	}

	private static String getCompareOperator(SQLBinaryOpExpr expr) {
		switch (expr.getOperator()) {
			case NotEqual:
			// Druid gives <> the name LessThanOrGreater and != the name NotEqual, so both become
			// $ne.
			case LessThanOrGreater:
				return "$ne";
			case GreaterThan:
				return "$gt";
			case GreaterThanOrEqual:
				return "$gte";
			case LessThan:
				return "$lt";
			case LessThanOrEqual:
				return "$lte";
			default:
				throw new IllegalArgumentException("unsupported operator: " + expr);
		}
	}

	// like的%和_转为正则表达式
	private static String likeToRegex(String like) {
		// Literal runs are wrapped in Pattern.quote so that metacharacters match themselves:
		// 'a.b%' gives ^\Qa.b\E.*$ and '_x' gives ^.\Qx\E$.
		StringBuilder regex = new StringBuilder("^");
		StringBuilder literal = new StringBuilder();
		for (char c : like.toCharArray()) {
			if (c == '%' || c == '_') {
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '%' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			regex.append(Pattern.quote(literal.toString()));
		}
		return regex.append("$").toString();
	}
}
