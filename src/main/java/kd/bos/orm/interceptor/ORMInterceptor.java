/*
 * preHandle takes and returns query parameters; postHandle takes and returns a DataSet.
 */
package kd.bos.orm.interceptor;

import kd.bos.algo.DataSet;

public interface ORMInterceptor {
    InnerParam preHandle(InnerParam param);
    DataSet postHandle(DataSet dataSet);
}
