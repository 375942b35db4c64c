/*
 * Plain holder for one row of the local log table. sendLogBatch copies every field except id into
 * the JSON objects it posts. It then joins the ids of the batch into a list such as 4,5,6 and
 * deletes those rows once the server has taken them.
 */
package com.solritor.main.mybuddyapp.models;

/**
 * One row of the log table, as sent to the logs server.
 */
public class LogTablette {

    /**
     * Local row id. It is never sent, but batches are read in id order and deleted by it.
     */
    int id;
    /**
     * Sent as JSON properties named exactly like these fields, version_os included.
     */
    String uuidDevice, date, libelle, severite, type, version_os, tag;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuidDevice() {
        return uuidDevice;
    }

    public void setUuidDevice(String uuidDevice) {
        this.uuidDevice = uuidDevice;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public String getSeverite() {
        return severite;
    }

    public void setSeverite(String severite) {
        this.severite = severite;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion_os() {
        return version_os;
    }

    public void setVersion_os(String version_os) {
        this.version_os = version_os;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
