/*
 * Plain bean for the fleet user of this tablet. It has no logic, so any check on the password or
 * login date is up to its callers.
 */
package com.solritor.main.mybuddyapp.models;

/**
 * The fleet user of this tablet. The password and the login date (dd-MM-yyyy HH:mm:ss) are kept
 * for the daily re-login.
 */
public class User {

    int idUser;
    /**
     * loginDate is text with the day first. Plain string order therefore does not follow time
     * across months or years, so it must be parsed before any comparison.
     */
    String identifier, email, password, nom, prenom, loginDate;

    public int getIdUser() {
        return idUser;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public String getLoginDate() {
        return loginDate;
    }

    public void setLoginDate(String loginDate) {
        this.loginDate = loginDate;
    }
}
