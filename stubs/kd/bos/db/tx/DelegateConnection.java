/* Stand-in for the host platform's wrapped JDBC connection (kd.bos.db.tx.DelegateConnection): the
 * connection of a TX scope, which reports the database kind. */
package kd.bos.db.tx;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Locale;

import kd.bos.xdb.datasource.DBType;

/**
 * A connection owned by a transaction scope. Every call goes to the underlying JDBC connection,
 * except {@code close()}, which does nothing because the scope closes the connection when it ends.
 */
public interface DelegateConnection extends Connection {

    /**
     * @return the kind of database, from the database product name of the connection's metadata
     */
    DBType getDBType();

    /**
     * Wraps a connection owned by a transaction scope.
     */
    static DelegateConnection wrap(Connection con) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                switch (method.getName()) {
                case "getDBType":
                    return DBType.valueOf(con.getMetaData().getDatabaseProductName().toLowerCase(Locale.ENGLISH));
                case "close":
                    return null;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "DelegateConnection(" + con + ")";
                default:
                    try {
                        return method.invoke(con, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }
        };
        return (DelegateConnection) Proxy.newProxyInstance(DelegateConnection.class.getClassLoader(),
                new Class<?>[] { DelegateConnection.class }, handler);
    }
}
