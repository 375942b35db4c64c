/*
 * Plain holder of four string values. ChatManager gets one from the local database and passes its
 * app ID to every RTM client it creates.
 */
package com.solritor.main.mybuddyapp.models;

public class AgoraAccount {

    String appID,appCERTIFICATE,nom, agoraAccount_ID;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String ID) {
        this.appID = ID;
    }

    public String getAppCERTIFICATE() {
        return appCERTIFICATE;
    }

    public void setAppCERTIFICATE(String appCERTIFICATE) {
        this.appCERTIFICATE = appCERTIFICATE;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getAgoraAccount_ID() {
        return agoraAccount_ID;
    }

    public void setAgoraAccount_ID(String agoraAccount_ID) {
        this.agoraAccount_ID = agoraAccount_ID;
    }

}
