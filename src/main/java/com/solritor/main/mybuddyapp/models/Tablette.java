/*
 * Holds the tablet record that isTabletExist copies from the fleet server's answer and stores in
 * the local tablette table.
 */
package com.solritor.main.mybuddyapp.models;

/**
 * This tablet as registered on the fleet server.
 */
public class Tablette {

    /**
     * ID, Nom, Prenom and Etat come from the answer record, while uid is the value that was looked
     * up.
     */
    String ID_tablette, nom, prenom, uid, etat;

    public String getID_tablette() {
        return ID_tablette;
    }

    public void setID_tablette(String ID_tablette) {
        this.ID_tablette = ID_tablette;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEtat() {
        return etat;
    }

    public void setEtat(String etat) {
        this.etat = etat;
    }
}
