/*
 * Mutable data holder for one robot device, with plain getters and setters and no logic.
 * RobotListAdapter reads name, uid, statusPastille and tempsConnexion to draw and filter rows.
 * ChatManager matches devices by uid and puts their name in error messages.
 */
package com.solritor.main.mybuddyapp.models;

public class Device {


    private String name;
    /**
     * Compared with equals to pick the device whose RTM client downloads images, and searched as
     * text by the list filter.
     */
    private String uid;
    /**
     * Shown with an "ms" suffix. RobotListAdapter maps it to a signal icon, and lower values give
     * a fuller icon.
     */
    private int tempsConnexion;
    private int batterie;
    private String statusConnexion;
    private  String organisme;
    private String typeStreaming;
    /**
     * RobotListAdapter expects NOT_CONNECTED, DISPO, AVAILABLE or BUSY and calls equals on it, so
     * it must be set before the row is drawn.
     */
    private String statusPastille;
    private String channel;

    private String rtc_token;
    private String rtm_token;

    private String app_id;
    private String liaison_RTM;
    private String liaison_channel;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getTempsConnexion() {
        return tempsConnexion;
    }

    public void setTempsConnexion(int tempsConnexion) {
        this.tempsConnexion = tempsConnexion;
    }

    public int getBatterie() {
        return batterie;
    }

    public void setBatterie(int batterie) {
        this.batterie = batterie;
    }

    public String getStatusConnexion() {
        return statusConnexion;
    }

    public void setStatusConnexion(String statusConnexion) {
        this.statusConnexion = statusConnexion;
    }

    public String getOrganisme() {
        return organisme;
    }

    public void setOrganisme(String organisme) {
        this.organisme = organisme;
    }

    public String getStatusPastille() {
        return statusPastille;
    }

    public void setStatusPastille(String statusPastille) {
        this.statusPastille = statusPastille;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setRtc_token(String rtc_token) {
        this.rtc_token = rtc_token;
    }

    public void setRtm_token(String rtm_token) {
        this.rtm_token = rtm_token;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }
    public String getChannel() {
        return channel;
    }

    public  String getRtc_token() {
        return rtc_token;
    }

    public String getRtm_token() {
        return rtm_token;
    }

    public  String getApp_id() {
        return app_id;
    }

    public void setLiaison_RTM(String liaison_RTM) {
        this.liaison_RTM = liaison_RTM;
    }
    public String getLiaison_RTM() {
        return liaison_RTM;
    }

    public void setLiaison_channel(String liaison_channel) {
        this.liaison_channel = liaison_channel;
    }
    public String getLiaison_channel() {
        return liaison_channel;
    }

    public String getTypeStreaming() {
        return typeStreaming;
    }

    public void setTypeStreaming(String typeStreaming) {
        this.typeStreaming = typeStreaming;
    }


}
