package kd.bos.orm.query.join;

import kd.bos.algo.DataSet;
import kd.bos.orm.JoinQueryParameter;

/**
 * Runs a {@link JoinQueryParameter}: one query per entity, joined left to right in memory.
 */
public class JoinQueryBuilder {

    private final String algoKey;

    private final JoinQueryParameter parameter;

    public JoinQueryBuilder(String algoKey, JoinQueryParameter parameter) {
        if (parameter == null) {
            throw new IllegalArgumentException("JoinQueryParameter is null");
        }
        this.algoKey = algoKey;
        this.parameter = parameter;
    }

    /**
     * The joined rows; the caller must close the result.
     */
    public DataSet query() {
        throw new UnsupportedOperationException("pending: JoinQueryBuilder.query");
    }

    /**
     * The number of joined rows.
     */
    public int count() {
        throw new UnsupportedOperationException("pending: JoinQueryBuilder.count");
    }
}
