/*
 * Stand-in for the application server's transaction manager (com.sap.transaction), which no registry serves.
 * Transactions are per thread and local: required joins the thread's transaction or begins one,
 * requiresNew begins one inside it. The owner's commitLevel runs the registered synchronizations'
 * beforeCompletion while the transaction is still the thread's, then commits the JDBC connections
 * the server's data source enlisted in it, then runs afterCompletion with the outcome; a failure
 * before that or a rollback-only mark rolls back. The owner's leaveLevel without a commit rolls back.
 */
package com.sap.transaction;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Synchronization;

public final class TxManager {

    static class Tx {
        final Map<String, Synchronization> synchronizations = new LinkedHashMap<String, Synchronization>();
        final List<Connection> connections = new ArrayList<Connection>();
        boolean rollbackOnly;
    }

    private static final ThreadLocal<Deque<Tx>> TRANSACTIONS = new ThreadLocal<Deque<Tx>>() {
        protected Deque<Tx> initialValue() {
            return new ArrayDeque<Tx>();
        }
    };

    private TxManager() {
    }

    private static Tx current() {
        return TRANSACTIONS.get().peek();
    }

    private static Tx active() throws TxDemarcationException {
        Tx tx = current();
        if (tx == null) {
            throw new TxDemarcationException("No transaction is active on this thread.");
        }
        return tx;
    }

    public static TransactionTicket required() throws TxException {
        Tx tx = current();
        if (tx != null) {
            if (tx.rollbackOnly) {
                throw new TxRollbackException("The transaction is marked for rollback.");
            }
            return new TransactionTicket(tx, false);
        }
        return requiresNew();
    }

    public static TransactionTicket requiresNew() throws TxException {
        Tx tx = new Tx();
        TRANSACTIONS.get().push(tx);
        return new TransactionTicket(tx, true);
    }

    public static void setRollbackOnly() throws TxException {
        active().rollbackOnly = true;
    }

    public static boolean isTxActive() throws TxException {
        return current() != null;
    }

    public static boolean isTxMarkedRollback() throws TxException {
        Tx tx = current();
        return tx != null && tx.rollbackOnly;
    }

    public static void registerSynchronization(String sid, Synchronization synchronization) throws TxException {
        active().synchronizations.put(sid, synchronization);
    }

    public static Synchronization getRegisteredSynchronization(String sid) throws TxException {
        Tx tx = active();
        if (tx.rollbackOnly) {
            throw new TxDemarcationException("The transaction is marked for rollback.");
        }
        return tx.synchronizations.get(sid);
    }

    public static void commitLevel(TransactionTicket ticket) throws TxException {
        if (!ticket.owner || ticket.completed) {
            return;
        }
        if (current() != ticket.tx) {
            throw new TxDemarcationException("The ticket's transaction is not the thread's current one.");
        }
        if (!ticket.tx.rollbackOnly) {
            try {
                for (Synchronization synchronization : new ArrayList<Synchronization>(ticket.tx.synchronizations.values())) {
                    synchronization.beforeCompletion();
                }
            } catch (RuntimeException e) {
                end(ticket);
                complete(ticket.tx, Status.STATUS_ROLLEDBACK);
                throw new TxRollbackException("The transaction is rolled back: " + e, e);
            }
        }
        end(ticket);
        if (ticket.tx.rollbackOnly) {
            complete(ticket.tx, Status.STATUS_ROLLEDBACK);
            throw new TxRollbackException("The transaction was marked for rollback and is rolled back.");
        }
        try {
            for (Connection connection : ticket.tx.connections) {
                connection.commit();
            }
        } catch (SQLException e) {
            complete(ticket.tx, Status.STATUS_ROLLEDBACK);
            throw new TxRollbackException("The transaction is rolled back: " + e, e);
        }
        complete(ticket.tx, Status.STATUS_COMMITTED);
    }

    public static void leaveLevel(TransactionTicket ticket) throws TxException {
        if (ticket == null || !ticket.owner || ticket.completed) {
            return;
        }
        end(ticket);
        complete(ticket.tx, Status.STATUS_ROLLEDBACK);
    }

    /**
     * Enlists a JDBC connection of the server's data source in the thread's transaction, if one is
     * active: the connection is committed or rolled back with it, and closed at its end (closing
     * it before has no effect). Without a transaction the connection is returned as it is.
     */
    public static Connection enlist(final Connection connection) {
        Tx tx = current();
        if (tx == null) {
            return connection;
        }
        tx.connections.add(connection);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[]{Connection.class}, new InvocationHandler() {
            private boolean closed;

            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("close")) {
                    closed = true;
                    return null;
                }
                if (method.getName().equals("isClosed")) {
                    return closed || connection.isClosed();
                }
                try {
                    return method.invoke(connection, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }

    private static void end(TransactionTicket ticket) throws TxDemarcationException {
        if (current() != ticket.tx) {
            throw new TxDemarcationException("The ticket's transaction is not the thread's current one.");
        }
        TRANSACTIONS.get().pop();
        ticket.completed = true;
    }

    private static void complete(Tx tx, int status) {
        for (Connection connection : tx.connections) {
            try {
                if (status != Status.STATUS_COMMITTED) {
                    connection.rollback();
                }
                connection.close();
            } catch (SQLException e) {
                // the connection is given up either way
            }
        }
        tx.connections.clear();
        List<Synchronization> synchronizations = new ArrayList<Synchronization>(tx.synchronizations.values());
        tx.synchronizations.clear();
        for (Synchronization synchronization : synchronizations) {
            synchronization.afterCompletion(status);
        }
    }
}
