package kd.bos.orm.sequence;

/**
 * 支持数据库类型
 *
 */
public enum DBType {
    //未知数据库类型
    UNKNOWN(-100)
    //Oracle
    , Oracle(2)
    //SQLServer
    , SQLServer(3)
    //Postgres
    , Postgres(5)
    //MySQL
    , MySQL(6)
    //达梦
    , DM(11)
    //金仓
    , KingBase(15)
    //YasDB
    , YasDB(20)
    //OceanBase(Oracle)
    , Oceanbase_oracle(21)
    //Vastbase
    , Vastbase(16)
    //Gbase
    , Gbase(18)
    //GaussDB(Oracle)
    , gaussdb_oracle(25)
    //TDSQL
    , TDSQL(17)
    //GaussDB
    , GaussDB(14)
    ;
    private final int code;

    DBType(int code) {
        this.code = code;
    }

    /**
     * Returns the fixed code rather than the ordinal; codes are not in declaration order, e.g.
     * Vastbase is 16 after Oceanbase_oracle 21.
     */
    public int getValue() {
        return code;
    }
}
