package com.solritor.main.mybuddyapp.models;

/**
 * A behaviour (BI) of the robot: its number, category and full name as the robot lists them, with the
 * label, visibility and position the user gives it (GenericBis table). The full name identifies it.
 */
public class Bi {

    String number, category, fullName, label, visibility, position;

    public Bi(String number, String category, String fullName) {
        this.number = number;
        this.category = category;
        this.fullName = fullName;
    }

    public String getNumber() {
        return number;
    }

    public String getCategory() {
        return category;
    }

    public String getFullName() {
        return fullName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Bi && String.valueOf(fullName).equals(String.valueOf(((Bi) o).fullName));
    }

    @Override
    public int hashCode() {
        return String.valueOf(fullName).hashCode();
    }

    @Override
    public String toString() {
        return "Bi{number=" + number + ", category=" + category + ", fullName=" + fullName
                + ", label=" + label + ", visibility=" + visibility + ", position=" + position + "}";
    }
}
