package com.ai.ipu.nosql.mongodb;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.ai.ipu.nosql.config.IpuNoSQLConfig;

import de.bwaldvogel.mongo.MongoServer;
import standin.MongoStandIn;

/**
 * Starts the MongoDB stand-in on the port that ipu-nosql.xml names, and closes the thread's clients after each test.
 */
public abstract class StandInTest {
	private static MongoServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server takes the mongo connection's port, so clients built from the settings reach
		// it.
		server = MongoStandIn.start(Integer.parseInt(IpuNoSQLConfig.getConnectionServers("mongo").get(0).get("port")));
	}

	@After
	public void closeAll() throws Exception {
		// Closes the clients after each test so that none stays open into the next.
		MongoCacheFactory.closeAll();
	}

	@AfterClass
	public static void stopServer() {
		server.shutdownNow();
	}
}
