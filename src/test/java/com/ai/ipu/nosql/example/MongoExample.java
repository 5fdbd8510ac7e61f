/*
 * Run by hand against a running MongoDB: clears the "book" collection of the "example" database,
 * inserts three books through a JSON document and an SQL statement, then prints two queries.
 */
package com.ai.ipu.nosql.example;

import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.mongodb.MongoCacheFactory;
import com.alibaba.fastjson.JSONObject;

/**
 * Writes a few books into the MongoDB server of ipu-nosql.xml's "mongo" connection and reads them back.
 */
public class MongoExample {

    public static void main(String[] args) throws Exception {
        INoSql dao = MongoCacheFactory.getMongoDao("mongo", "example", "book");
        // The DAO refuses an empty condition, so the earlier books are matched through their
        // category field instead.
        dao.executeDeleteMany("{\"category\": {\"$exists\": true}}");

        JSONObject book = new JSONObject();
        book.put("name", "JAVA Book");
        book.put("category", "code");
        book.put("price", 88);
        dao.executeInsert(book);
        dao.executeInsert("insert into book (name, category, price) values ('MongoDB Book', 'code', 66), ('Tea Book', 'life', 30)");

        System.out.println("code books, by condition:");
        // The arguments are condition, projection and sort, so code books come back cheapest first
        // with name, price and _id.
        for (String row : dao.executeSelect("{\"category\": \"code\"}", "{\"name\": 1, \"price\": 1}", "{\"price\": 1}")) {
            System.out.println("  " + row);
        }
        System.out.println("books under 70, by SQL:");
        for (String row : dao.executeSelect("select name, price from book where price < 70 order by price desc")) {
            System.out.println("  " + row);
        }
        // closeAll releases this thread's clients before the program ends.
        MongoCacheFactory.closeAll();
    }
}
