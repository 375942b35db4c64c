/*
 * Simple holder for an ID and a name, each a string with a getter and setter.
 */
package com.solritor.main.mybuddyapp.models;

public class Organisme {

    String ID, nom;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }
}
