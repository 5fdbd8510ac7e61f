/*
 * Tests MongoCacheFactory's caching and lifecycle. takeMongoClient keeps one MongoClient per
 * connection, createNewClient builds an uncached one from the connection's configs, and
 * getMongoDao keeps one DAO per thread for each connection, database and collection. close, clear,
 * commit and rollback act on those cached objects. StandInTest starts the server before the class
 * and runs closeAll after every test. addConnections registers extra connections before any test
 * runs, so every test can name them.
 */
package com.ai.ipu.nosql.mongodb;

import static com.ai.ipu.nosql.config.IpuNoSQLConfigTest.centre;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.config.IpuNoSQLConfig;
import com.ai.ipu.nosql.util.NosqlException;
import com.ai.ipu.utils.util.IpuException;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

public class MongoCacheFactoryTest extends StandInTest {
	@BeforeClass
	public static void addConnections() throws Exception {
		// "pw" is given without the "@DES@" prefix or a decryptedClass, and the credential checks
		// below show it used as the password as it stands; noServers, at the end, has no servers
		// element at all.
		IpuNoSQLConfig.parseIpuConfig(centre(connection("secondary", "<config name=\"readPreference\" value=\"secondaryPreferred\"/>"
				+ "<config name=\"connectionsPerHost\" value=\"7\"/><config name=\"userName\" value=\"ipu\"/>"
				+ "<config name=\"encryptedPasswd\" value=\"pw\"/><config name=\"authSource\" value=\"admin\"/>")
				+ connection("sha256", "<config name=\"userName\" value=\"ipu\"/><config name=\"encryptedPasswd\" value=\"pw\"/>"
				+ "<config name=\"authSource\" value=\"admin\"/><config name=\"authMechanism\" value=\"SCRAM-SHA-256\"/>")
				+ connection("badPreference", "<config name=\"readPreference\" value=\"anywhere\"/>")
				+ connection("badMechanism", "<config name=\"userName\" value=\"ipu\"/><config name=\"encryptedPasswd\" value=\"pw\"/>"
				+ "<config name=\"authMechanism\" value=\"PLAIN\"/>")
				+ connection("versioned", "<config name=\"version\" value=\"1.0\"/>")
				+ "<connection name=\"noServers\" type=\"mongodb\"/>"), "test");
	}

	private static String connection(String name, String configs) {
		return "<connection name=\"" + name + "\" type=\"mongodb\">" + configs
				+ "<servers><server ip=\"127.0.0.1\" port=\"27017\"/></servers></connection>";
	}

	@Test
	public void aClientPerConnection() throws Exception {
		MongoClient client = MongoCacheFactory.takeMongoClient("mongo");
		// A second take returns the cached client rather than opening another.
		assertSame(client, MongoCacheFactory.takeMongoClient("mongo"));
		assertEquals(Arrays.asList(new ServerAddress("127.0.0.1", 27017)), client.getAllAddress());
		// With none of these configs set, the client gets 100 connections per host, primary read
		// preference and no credential.
		assertEquals(100, client.getMongoClientOptions().getConnectionsPerHost());
		assertEquals(ReadPreference.primary(), client.getMongoClientOptions().getReadPreference());
		assertEquals(null, client.getCredential());

		// createNewClient bypasses the cache, so the test closes each client it makes itself.
		MongoClient secondary = MongoCacheFactory.createNewClient("secondary");
		assertEquals(7, secondary.getMongoClientOptions().getConnectionsPerHost());
		assertEquals(ReadPreference.secondaryPreferred(), secondary.getMongoClientOptions().getReadPreference());
		MongoCredential credential = secondary.getCredential();
		// Without authMechanism the credential uses SCRAM-SHA-1; the "sha256" connection shows the
		// config switching it.
		assertEquals(MongoCredential.SCRAM_SHA_1_MECHANISM, credential.getMechanism());
		assertEquals("ipu", credential.getUserName());
		assertEquals("admin", credential.getSource());
		assertEquals("pw", new String(credential.getPassword()));
		secondary.close();
		MongoClient sha256 = MongoCacheFactory.createNewClient("sha256");
		assertEquals(MongoCredential.SCRAM_SHA_256_MECHANISM, sha256.getCredential().getMechanism());
		sha256.close();
	}

	@Test
	public void badClientSettings() {
		IpuException e = assertThrows(IpuException.class, () -> MongoCacheFactory.createNewClient("badPreference"));
		assertEquals(NosqlException.IPU_NOSQL_READ_PREFERENCE_ERR.getDescription(), e.getMessage());
		e = assertThrows(IpuException.class, () -> MongoCacheFactory.createNewClient("badMechanism"));
		assertEquals(NosqlException.IPU_NOSQL_AUTH_MECHANISM_STYLE_ERR.getDescription(), e.getMessage());
		// A missing servers list surfaces as an unchecked IllegalArgumentException rather than
		// IpuException, though it carries a NosqlException description.
		IllegalArgumentException noServers = assertThrows(IllegalArgumentException.class, () -> MongoCacheFactory.createNewClient("noServers"));
		assertEquals(NosqlException.IPU_NOSQL_SERVER_PROPERTIES_ERR.getDescription(), noServers.getMessage());
	}

	@Test
	public void aDaoPerThread() throws Exception {
		INoSql dao = MongoCacheFactory.getMongoDao("mongo", "factory", "dao");
		// The same thread with the same three names gets the same DAO back.
		assertSame(dao, MongoCacheFactory.getMongoDao("mongo", "factory", "dao"));
		AtomicReference<INoSql> other = new AtomicReference<>();
		Thread thread = new Thread(() -> {
			try {
				other.set(MongoCacheFactory.getMongoDao("mongo", "factory", "dao"));
				// The worker closes the clients it opened, since the closeAll after the test runs
				// on the test thread.
				MongoCacheFactory.closeAll();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		thread.start();
		thread.join();
		// Another thread gets its own DAO for the same names.
		assertNotSame(dao, other.get());
		MongoCacheFactory.clear("mongo", "factory", "dao");
		// clear drops the cached DAO, so the next call builds a new one.
		assertNotSame(dao, MongoCacheFactory.getMongoDao("mongo", "factory", "dao"));
		// The versioned connection is stored as "versioned_1.0", yet clear finds its DAO by the
		// plain name.
		INoSql versioned = MongoCacheFactory.getMongoDao("versioned", "factory", "dao");
		MongoCacheFactory.clear("versioned", "factory", "dao");
		assertNotSame(versioned, MongoCacheFactory.getMongoDao("versioned", "factory", "dao"));

		MongoClient client = MongoCacheFactory.takeMongoClient("mongo");
		// Closing one DAO closes the client under it, so the old client can no longer be used and
		// the next take builds a fresh one.
		MongoCacheFactory.close("mongo", "factory", "dao");
		assertThrows(IllegalStateException.class, () -> client.getDatabase("factory").getCollection("dao").countDocuments());
		MongoClient next = MongoCacheFactory.takeMongoClient("mongo");
		assertNotSame(client, next);
		MongoCacheFactory.closeAll();
		assertThrows(IllegalStateException.class, () -> next.getDatabase("factory").getCollection("dao").countDocuments());
	}

	@Test
	public void transactions() throws Exception {
		// Each round inserts into "kept" on the transactional connection and closes without an
		// explicit commit; the count of 3 below shows closeAll keeps these rows.
		for (int round = 0; round < 2; round++) {
			MongoCacheFactory.getMongoDao("mongo_tx", "tx", "kept").executeInsert(row(round));
			MongoCacheFactory.closeAll();
		}
		MongoCacheFactory.getMongoDao("mongo_tx", "tx", "kept").executeInsert(row(2));
		// commitAll followed by closeAll stores the third row, round 2.
		MongoCacheFactory.commitAll();
		MongoCacheFactory.closeAll();

		MongoCacheFactory.getMongoDao("mongo_tx", "tx", "gone").executeInsert(row(0));
		MongoCacheFactory.getMongoDao("mongo", "tx", "plain").executeInsert(row(0));
		// "gone" is rolled back by name and later through rollbackAll, so neither of its rows
		// stays; the "plain" row on the non-transactional connection is not touched by either
		// rollback and remains.
		MongoCacheFactory.rollback("mongo_tx", "tx", "gone");
		MongoCacheFactory.close("mongo_tx", "tx", "gone");
		MongoCacheFactory.clear("mongo_tx", "tx", "gone");
		MongoCacheFactory.closeAll();
		MongoCacheFactory.getMongoDao("mongo_tx", "tx", "gone").executeInsert(row(1));
		MongoCacheFactory.rollbackAll();
		MongoCacheFactory.closeAll();

		INoSql plain = MongoCacheFactory.getMongoDao("mongo", "tx", "kept");
		// Counting goes through the plain "mongo" connection, outside any transaction.
		assertEquals(3, plain.takeRecordNum("{\"round\": {\"$gte\": 0}}"));
		assertEquals(0, MongoCacheFactory.getMongoDao("mongo", "tx", "gone").takeRecordNum("{\"round\": {\"$gte\": 0}}"));
		assertEquals(1, MongoCacheFactory.getMongoDao("mongo", "tx", "plain").takeRecordNum("{\"round\": 0}"));

		MongoCacheFactory.getMongoDao("mongo_tx", "tx", "aborted").abortTransaction();
		// After abortTransaction, closeAll throws IllegalStateException, and so does close on the
		// same names.
		assertThrows(IllegalStateException.class, MongoCacheFactory::closeAll);
		MongoCacheFactory.getMongoDao("mongo_tx", "tx", "aborted").abortTransaction();
		assertThrows(IllegalStateException.class, () -> MongoCacheFactory.close("mongo_tx", "tx", "aborted"));
		// clear drops the aborted DAO so the closeAll after the test does not meet it again.
		MongoCacheFactory.clear("mongo_tx", "tx", "aborted");
	}

	private static JSONObject row(int round) {
		JSONObject row = new JSONObject();
		row.put("round", round);
		return row;
	}
}
