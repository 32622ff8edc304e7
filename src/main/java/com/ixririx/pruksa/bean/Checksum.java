package com.ixririx.pruksa.bean;

/**
 * The server's hash of one reference table, keyed by the table name.
 */
public class Checksum {
    private int id;
    private String tableName;
    private String hash;

    public Checksum(int id, String tableName, String hash) {
        this.id = id;
        this.tableName = tableName;
        this.hash = hash;
    }

    public int getId() {
        return id;
    }

    public String getTableName() {
        return tableName;
    }

    public String getHash() {
        return hash;
    }
}
