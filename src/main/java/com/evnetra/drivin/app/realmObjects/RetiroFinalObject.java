/*
 * Realm record that groups the RetiroCxp entries of one order, keyed by order_id, along with a
 * closing flag and a stored total.
 */
package com.evnetra.drivin.app.realmObjects;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RetiroFinalObject extends RealmObject {

    /**
     * Primary key, so Realm keeps at most one record per order_id, and copyToRealmOrUpdate with an
     * existing ID overwrites that record.
     */
    @PrimaryKey
    private int order_id;
    private boolean closeRegister;
    private RealmList<RetiroCxp> retiroCxpList;
    /**
     * Stored exactly as set; nothing here compares it with the list's size.
     */
    private int total_registers;

    public int getOrder_id() {
        return order_id;
    }
    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }
    public boolean isCloseRegister() {
        return closeRegister;
    }
    public void setCloseRegister(boolean closeRegister) {
        this.closeRegister = closeRegister;
    }
    public RealmList<RetiroCxp> getRetiroCxpList() {
        // On an instance created with new, the list field starts null; creating it here lets
        // callers add entries to the returned list directly.
        if(retiroCxpList == null){
            retiroCxpList = new RealmList<>();
        }
        return retiroCxpList;
    }
    public void setRetiroCxpList(RealmList<RetiroCxp> retiroCxpList) {
        this.retiroCxpList = retiroCxpList;
    }
    public int getTotal_registers() {
        return total_registers;
    }
    public void setTotal_registers(int total_registers) {
        this.total_registers = total_registers;
    }
}
