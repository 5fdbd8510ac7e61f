/*
 * Tests the SQL-text and Map-based methods of the DAO on the "sql" database. goods() inserts the
 * same five rows into each test's collection: pen (office, 3, 10), ink (office, 7.5, 0), tea
 * (food, 12, 5), it's (food, -2, null) and c:\x (tool, 40, 1). Every expected result below is
 * traced from these values.
 */
package com.ai.ipu.nosql.mongodb;

import static com.ai.ipu.nosql.mongodb.MongoCacheTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ai.ipu.nosql.INoSql;
import com.alibaba.fastjson.JSONObject;

public class MongoSQLTest extends StandInTest {
	private static INoSql goods(String table) throws Exception {
		INoSql dao = MongoCacheFactory.getMongoDao("mongo", "sql", table);
		// The SQL '' stands for one quote, giving it's, and the Java literal yields c:\\x in SQL,
		// stored as c:\x with one backslash.
		assertEquals(5, dao.executeInsert("insert into " + table + " (name, kind, price, stock) values "
				+ "('pen', 'office', 3, 10), ('ink', 'office', 7.5, 0), ('tea', 'food', 12, 5), "
				+ "('it''s', 'food', -2, null), ('c:\\\\x', 'tool', 40, 1)"));
		return dao;
	}

	@Test
	public void sqlWrites() throws Exception {
		INoSql dao = goods("writes");
		// Both office rows change, and a condition with no match reports 0.
		assertEquals(2, dao.executeUpdate("update writes set stock = 100, kind = 'sale' where kind = 'office'"));
		assertEquals(0, dao.executeUpdate("update writes set stock = 1 where kind = 'none'"));
		// Only it's is food with a negative price.
		assertEquals(1, dao.executeDelete("delete from writes where kind = 'food' and price < 0"));
		assertEquals(Arrays.asList("ink", "pen"), column(dao.executeSelect("select name from writes where stock = 100 order by name"), "name"));
		assertEquals(Arrays.asList("c:\\x", "tea"), column(dao.executeSelect("select name from writes where kind <> 'sale' order by name"), "name"));
	}

	@Test
	public void sqlReads() throws Exception {
		INoSql dao = goods("reads");
		// Prices above 0 in descending order are 40, 12, 7.5, 3; "limit 1, 2" skips one and takes
		// two, giving tea and ink.
		List<String> rows = dao.executeSelect("select name, price from reads where price > 0 order by price desc limit 1, 2");
		assertEquals(Arrays.asList("tea", "ink"), column(rows, "name"));
		// The selected columns come back together with _id.
		assertEquals(Arrays.asList("_id", "name", "price"), JSONObject.parseObject(rows.get(0)).keySet().stream().sorted().collect(java.util.stream.Collectors.toList()));
		// "select *" returns all five stored fields, _id included.
		assertEquals(5, JSONObject.parseObject(dao.executeSelect("select * from reads").get(0)).size());
		// Ascending prices -2, 3, 7.5 with offset 1 and limit 2 give pen and ink.
		assertEquals(Arrays.asList("pen", "ink"), column(dao.executeSelect("select name from reads order by price limit 2 offset 1"), "name"));
		// A count comes back as one document holding only its alias, without _id.
		assertEquals("{\"total\":2}", dao.executeSelect("select count(*) as total from reads where kind = 'food'").get(0));
		// Without an alias the key is the expression text itself.
		assertEquals(Collections.singleton("count(*)"), JSONObject.parseObject(dao.executeSelect("select count(*) from reads").get(0)).keySet());

		// price < 40 leaves out c:\x. Food sums 12 + -2 = 10, and its avg stock is 5.0 because
		// it's has a null stock and tea's 5 is the only number. Office sums 3 + 7.5 = 10.5, and
		// its avg stock of 10 and 0 is 5.0.
		rows = dao.executeSelect("select kind, sum(price) as total, avg(stock) as avgStock, min(price) as low, max(price) as high, count(*) as num"
				+ " from reads where price < 40 group by kind order by kind");
		// The grouped key comes back under _id as an object, not as a kind column.
		assertEquals(Arrays.asList(new JSONObject().fluentPut("kind", "food"), new JSONObject().fluentPut("kind", "office")), column(rows, "_id"));
		assertEquals("[10, 10.5]", column(rows, "total").toString());
		assertEquals("[5.0, 5.0]", column(rows, "avgStock").toString());
		assertEquals(Arrays.asList(-2, 3), column(rows, "low"));
		assertEquals("[12, 7.5]", column(rows, "high").toString());
		assertEquals(Arrays.asList(2, 2), column(rows, "num"));
		// Group counts are food 2, office 2 and tool 1; ordering by the alias ascending and taking
		// one gives 1.
		assertEquals(Arrays.asList(1), column(dao.executeSelect("select kind, count(*) as num from reads group by kind order by num limit 1"), "num"));
	}

	@Test
	public void whereOperators() throws Exception {
		INoSql dao = goods("operators");
		Map<String, List<String>> expected = new LinkedHashMap<>();
		expected.put("price = 3", Arrays.asList("pen"));
		expected.put("price != 3 and price <> 12 and kind = 'office'", Arrays.asList("ink"));
		expected.put("price >= 7.5 and price <= 12", Arrays.asList("ink", "tea"));
		// "= null" matches the stored null stock of it's.
		expected.put("(price < 0 or price > 20) and stock = null", Arrays.asList("it's"));
		expected.put("kind in ('tool', 'food')", Arrays.asList("c:\\x", "it's", "tea"));
		expected.put("kind not in ('tool', 'food')", Arrays.asList("ink", "pen"));
		expected.put("name like '%e%' or name like '_nk'", Arrays.asList("ink", "pen", "tea"));
		// In SQL this reads c:\\%, an escaped backslash then the wildcard, so only c:\x matches.
		expected.put("name like 'c:\\\\%'", Arrays.asList("c:\\x"));
		// between includes both ends, so -2 and 7.5 are kept along with 3.
		expected.put("price between -2 and 7.5", Arrays.asList("ink", "it's", "pen"));
		for (Map.Entry<String, List<String>> entry : expected.entrySet()) {
			// The where clause is passed as the failure message, so a mismatch names its operator
			// case.
			assertEquals(entry.getKey(), entry.getValue(), column(dao.executeSelect("select name from operators where " + entry.getKey() + " order by name"), "name"));
		}
	}

	@Test
	public void badSql() throws Exception {
		INoSql dao = MongoCacheFactory.getMongoDao("mongo", "sql", "bad");
		// Each statement must raise an exception: the incomplete select, the regexp condition,
		// group_concat, and the insert with fewer values than columns.
		assertThrows(Exception.class, () -> dao.executeSelect("select name from"));
		assertThrows(Exception.class, () -> dao.executeDelete("delete from bad where name regexp 'a'"));
		assertThrows(Exception.class, () -> dao.executeSelect("select group_concat(name) from bad group by kind"));
		assertThrows(Exception.class, () -> dao.executeInsert("insert into bad (name, kind) values ('a')"));
	}

	@Test
	public void mapCalls() throws Exception {
		INoSql dao = goods("maps");
		Map<String, Object> row = new HashMap<>();
		row.put("name", "o'clock");
		row.put("price", 9);
		// The quote inside o'clock needs no escaping by the caller of the Map insert.
		assertEquals(1, dao.insert(row));
		assertEquals(Arrays.asList(9), column(dao.selectByCond(Collections.singletonMap("name", "o'clock")), "price"));

		Map<String, Object> where = new HashMap<>();
		where.put("kind", "office");
		where.put("stock", 0);
		// Map conditions are combined with and, so only ink (office with stock 0) gets price 8.
		assertEquals(1, dao.update(Collections.singletonMap("price", 8), where));
		List<String> rows = dao.selectByCond(Collections.singletonMap("kind", "office"), new String[] {"name", "price"});
		assertEquals(Arrays.asList("ink", "pen"), column(rows, "name"));
		assertEquals(Arrays.asList(8, 3), column(rows, "price"));
		// Columns not asked for are absent from the row.
		assertEquals(null, JSONObject.parseObject(rows.get(0)).get("stock"));

		// tea and it's are removed, leaving four rows.
		assertEquals(2, dao.delete(Collections.singletonMap("kind", "food")));
		assertEquals(Arrays.asList("c:\\x", "ink", "o'clock", "pen"), column(dao.executeSelect("select name from maps order by name"), "name"));
		assertEquals(4, dao.selectByCond(new HashMap<>()).size());
		INoSql brands = goods("brands");
		// An empty condition map is refused on delete and all five rows stay, while an empty map
		// on select returns every row.
		assertThrows(Exception.class, () -> brands.delete(new HashMap<>()));
		assertEquals(5, brands.selectByCond(new HashMap<>()).size());
	}

	@Test
	public void groupedTotals() throws Exception {
		INoSql dao = goods("totals");
		// Groups by kind over price > 0, which drops it's: office sums 10.5 price, 10 stock, 2
		// rows; food 12, 5, 1; tool 40, 1, 1. The having condition priceSum < 40 drops tool, and
		// sorting totalNum descending puts office before food.
		List<String> rows = dao.executeAggregateSelect("{\"kind\": 1}", "{\"price\": {\"$gt\": 0}}", "{\"totalNum\": -1, \"_id.kind\": 1}",
				"{\"priceSum\": {\"$lt\": 40}}", "{\"priceSum\": \"price\", \"stockSum\": \"stock\"}", true);
		assertEquals(Arrays.asList(2, 1), column(rows, "totalNum"));
		assertEquals("[10.5, 12]", column(rows, "priceSum").toString());
		assertEquals(Arrays.asList(10, 5), column(rows, "stockSum"));
		// With no sort, having or sums and false as the last argument, the tool match still yields
		// one group.
		assertEquals(1, dao.executeAggregateSelect("{\"kind\": 1}", "{\"kind\": \"tool\"}", null, null, null, false).size());
	}
}
