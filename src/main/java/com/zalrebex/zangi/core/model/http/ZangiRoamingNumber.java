/*
 * Bean for a roaming number tied to a zangiId in a country, with a boxed id and a boxed active
 * flag. Equality and hashing use only zangiId, roamingNumber and countryId, so two objects that
 * differ only in id, countryName or active are equal.
 */
package com.zalrebex.zangi.core.model.http;

public class ZangiRoamingNumber {

    private Long id;
    private String zangiId;
    private String roamingNumber;
    private String countryName;
    private int countryId;
    /**
     * Null until set, so unboxing getActive() into a boolean throws NullPointerException.
     */
    private Boolean active;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getZangiId() {
        return zangiId;
    }

    public void setZangiId(String zangiId) {
        this.zangiId = zangiId;
    }

    public String getRoamingNumber() {
        return roamingNumber;
    }

    public void setRoamingNumber(String roamingNumber) {
        this.roamingNumber = roamingNumber;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ZangiRoamingNumber)) return false;

        ZangiRoamingNumber that = (ZangiRoamingNumber) o;

        // Compares the int first, then each string, where a null matches only another null.
        if (countryId != that.countryId) return false;
        if (roamingNumber != null ? !roamingNumber.equals(that.roamingNumber) : that.roamingNumber != null)
            return false;
        if (zangiId != null ? !zangiId.equals(that.zangiId) : that.zangiId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike; with both strings
        // null and countryId 7, this gives 0, then 31 * 0 + 0 = 0, then 31 * 0 + 7 = 7.
        int result = zangiId != null ? zangiId.hashCode() : 0;
        result = 31 * result + (roamingNumber != null ? roamingNumber.hashCode() : 0);
        result = 31 * result + countryId;
        return result;
    }
}
