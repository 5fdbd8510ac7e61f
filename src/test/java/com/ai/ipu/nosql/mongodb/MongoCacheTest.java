/*
 * Tests the JSON-condition methods of the DAO on the "cache" database: updates and deletes of the
 * first, last or every match, counting, and selects with projection, sort and limit. It also
 * covers field listing and named sequences. books() fills a collection per test in a known order,
 * so each assertion can name positions.
 */
package com.ai.ipu.nosql.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.util.NosqlException;
import com.ai.ipu.utils.util.IpuException;
import com.alibaba.fastjson.JSONObject;

public class MongoCacheTest extends StandInTest {
	/** Inserts one document per name, with n counting up from 1 and kind "a" or "b" by turns. */
	static INoSql books(String table, String... names) throws Exception {
		INoSql dao = MongoCacheFactory.getMongoDao("mongo", "cache", table);
		for (int i = 0; i < names.length; i++) {
			JSONObject book = new JSONObject();
			book.put("name", names[i]);
			book.put("n", i + 1);
			// For five names this gives n 1 to 5 with kinds a, b, a, b, a.
			book.put("kind", i % 2 == 0 ? "a" : "b");
			dao.executeInsert(book);
		}
		return dao;
	}

	static List<Object> column(List<String> rows, String field) {
		return rows.stream().map(row -> JSONObject.parseObject(row).get(field)).collect(Collectors.toList());
	}

	@Test
	public void jsonWrites() throws Exception {
		INoSql dao = books("writes", "w1", "w2", "w3", "w4", "w5");
		dao.executeUpdateMany("{\"kind\": \"a\"}", "{\"tag\": \"many\"}");
		// Of the b documents n=2 and n=4, UpdateFirst tags n=2 and UpdateLast tags n=4; the a
		// documents 1, 3 and 5 all get "many".
		dao.executeUpdateFirst("{\"kind\": \"b\"}", "{\"tag\": \"first\"}");
		dao.executeUpdateLast("{\"kind\": \"b\"}", "{\"tag\": \"last\"}");
		assertEquals(Arrays.asList("many", "first", "many", "last", "many"),
				column(dao.executeSelect("{\"n\": {\"$gt\": 0}}", "{\"n\": 1}"), "tag"));
		// DeleteLast on kind a removes n=5, and deleting every b removes 2 and 4, leaving w1 and
		// w3.
		dao.executeDeleteLast("{\"kind\": \"a\"}");
		dao.executeDeleteMany("{\"kind\": \"b\"}");
		assertEquals(Arrays.asList("w1", "w3"), column(dao.executeSelect("{\"n\": {\"$gt\": 0}}", "{\"n\": 1}"), "name"));

		// An empty condition is refused with DATA_IS_NULL rather than deleting the whole
		// collection.
		IpuException e = assertThrows(IpuException.class, () -> dao.executeDeleteMany("{}"));
		assertEquals(NosqlException.DATA_IS_NULL.getDescription(), e.getMessage());
		assertThrows(IpuException.class, () -> dao.executeInsert(new JSONObject()));
		// DeleteLast with no match raises RESULT_IS_NULL.
		e = assertThrows(IpuException.class, () -> dao.executeDeleteLast("{\"kind\": \"none\"}"));
		assertEquals(NosqlException.RESULT_IS_NULL.getDescription(), e.getMessage());
	}

	@Test
	public void jsonReads() throws Exception {
		INoSql dao = books("reads", "r1", "r2", "r3", "r4");
		assertEquals(2, dao.takeRecordNum("{\"kind\": \"a\"}"));
		// With no sort the result is r3, the later of r1 and r3, matching the newest-first order
		// of the empty-sort select below.
		assertEquals("r3", JSONObject.parseObject(dao.executeSelectOne("{\"kind\": \"a\"}", null)).get("name"));
		JSONObject one = JSONObject.parseObject(dao.executeSelectOne("{\"kind\": \"b\"}", "{\"name\": 1, \"kind\": 0}", "{\"n\": 1}"));
		assertEquals(Arrays.asList("_id", "name"), one.keySet().stream().sorted().collect(Collectors.toList()));
		assertEquals("r2", one.get("name"));
		// No match gives "{}" rather than null.
		assertEquals("{}", dao.executeSelectOne("{\"kind\": \"none\"}", null));

		assertEquals(Arrays.asList("r4", "r3", "r2", "r1"), column(dao.executeSelect("{\"n\": {\"$gt\": 0}}", ""), "name"));
		// With three strings the second is a projection, so name is absent; in the two-string
		// calls it is a sort.
		assertEquals(Arrays.asList(null, null), column(dao.executeSelect("{\"kind\": \"a\"}", "{\"n\": 1}", "{\"n\": 1}"), "name"));
		assertEquals(Arrays.asList(1, 3), column(dao.executeSelect("{\"kind\": \"a\"}", "{\"n\": 1}", "{\"n\": 1}"), "n"));
		assertEquals(Arrays.asList("r1", "r2"), column(dao.executeSelect("{\"n\": {\"$gt\": 0}}", "{\"n\": 1}", 2), "name"));
		// Sorting n descending with limit 1 keeps only n=4.
		assertEquals(Arrays.asList(4), column(dao.executeSelect("{\"n\": {\"$gt\": 0}}", "{\"n\": 1}", "{\"n\": -1}", 1), "n"));
	}

	@Test
	public void collectionFields() throws Exception {
		INoSql dao = books("fields", "f1");
		assertEquals(Arrays.asList("_id", "kind", "n", "name"), dao.getCollectionFields("fields").stream().sorted().collect(Collectors.toList()));
	}

	@Test
	public void sequences() throws Exception {
		INoSql dao = MongoCacheFactory.getMongoDao("mongo", "cache", "any");
		// A new sequence starts at 0 and each call adds 1; each name counts on its own.
		assertEquals(Long.valueOf(0), dao.getSequence("seq_a"));
		assertEquals(Long.valueOf(1), dao.getSequence("seq_a"));
		assertEquals(Long.valueOf(2), dao.getSequence("seq_a"));
		assertEquals(Long.valueOf(0), dao.getSequence("seq_b"));
	}
}
