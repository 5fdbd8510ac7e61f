/*
 * Runs a MongoDB-like server in memory on 127.0.0.1.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * Stand-in for a MongoDB server, which can't be installed here: mongo-java-server's in-memory
 * backend, extended with the sessions and transactions that a replica set would offer.
 * A transaction saves a copy of each collection it touches; commitTransaction drops the copies,
 * abortTransaction (or the close of the connection that carried an open transaction) puts them back.
 * Transactions are not isolated from each other or from writes outside them.
 */
public class MongoStandIn extends MemoryBackend {

    private final Map<Object, Transaction> transactions = new HashMap<>();

    private static class Transaction {
        final Channel channel;
        final Map<String, List<Document>> copies = new HashMap<>();

        Transaction(Channel channel) {
            this.channel = channel;
        }
    }

    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MongoStandIn());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        start(port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port + ", Ctrl-C stops it");
        Thread.currentThread().join();
    }

    @Override
    public synchronized Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        Document lsid = (Document) query.get("lsid");
        Object sessionId = lsid == null ? null : lsid.get("id");
        // Commit and abort answer ok even when the session has no open transaction, unlike
        // MongoDB, which reports NoSuchTransaction; a transaction also begins on any
        // autocommit:false command without a check for startTransaction.
        if (command.equalsIgnoreCase("commitTransaction")) {
            transactions.remove(sessionId);
            return new Document("ok", 1.0);
        } else if (command.equalsIgnoreCase("abortTransaction")) {
            rollback(transactions.remove(sessionId));
            return new Document("ok", 1.0);
        } else if (Boolean.FALSE.equals(query.get("autocommit")) && query.get(command) instanceof String) {
            Transaction transaction = transactions.computeIfAbsent(sessionId, id -> new Transaction(channel));
            String namespace = databaseName + "." + query.get(command);
            if (!transaction.copies.containsKey(namespace)) {
                MongoCollection<?> collection = resolveDatabase(databaseName).resolveCollection((String) query.get(command), false);
                List<Document> copy = new ArrayList<>();
                if (collection != null) {
                    collection.queryAll().forEach(document -> copy.add(document.cloneDeeply()));
                }
                transaction.copies.put(namespace, copy);
            }
        }
        Document response = super.handleCommand(channel, databaseName, command, query);
        if (command.equalsIgnoreCase("isMaster")) {
            response.put("logicalSessionTimeoutMinutes", 30);
        }
        return response;
    }

    @Override
    public synchronized void handleClose(Channel channel) {
        super.handleClose(channel);
        transactions.values().removeIf(transaction -> {
            if (transaction.channel == channel) {
                rollback(transaction);
            }
            return transaction.channel == channel;
        });
    }

    private void rollback(Transaction transaction) {
        if (transaction == null) {
            return;
        }
        transaction.copies.forEach((namespace, copy) -> {
            int dot = namespace.indexOf('.');
            MongoCollection<?> collection = resolveDatabase(namespace.substring(0, dot)).resolveCollection(namespace.substring(dot + 1), false);
            if (collection != null) {
                collection.deleteDocuments(new Document(), 0);
                if (!copy.isEmpty()) {
                    collection.insertDocuments(copy);
                }
            }
        });
    }
}
