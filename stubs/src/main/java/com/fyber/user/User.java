/* Stand-in for the offer-wall SDK's User (the maker's offer-wall SDK); only the members this project calls.
 * Keeps the user data in memory; mapToString() renders the set values as key=value pairs joined by '&'. */
package com.fyber.user;

import android.content.Context;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * All user data lives in static fields for the life of the process, so a value set anywhere is
 * seen everywhere; passing null to any setter, or calling removeCustomValue, deletes the key
 * instead of storing null.
 */
public class User {
    private static final Map<String, Object> values = new TreeMap<>();
    private static Boolean gdprConsent;
    private static String iabUsPrivacyString;

    private static synchronized Object get(String key) {
        return values.get(key);
    }

    private static synchronized void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public static Integer getAge() { return (Integer) get("age"); }
    public static void setAge(Integer age) { put("age", age); }

    public static Date getBirthdate() { return (Date) get("birthdate"); }
    public static void setBirthdate(Date birthdate) { put("birthdate", birthdate); }

    public static UserGender getGender() { return (UserGender) get("gender"); }
    public static void setGender(UserGender gender) { put("gender", gender); }

    public static UserSexualOrientation getSexualOrientation() { return (UserSexualOrientation) get("sexual_orientation"); }
    public static void setSexualOrientation(UserSexualOrientation orientation) { put("sexual_orientation", orientation); }

    public static UserEthnicity getEthnicity() { return (UserEthnicity) get("ethnicity"); }
    public static void setEthnicity(UserEthnicity ethnicity) { put("ethnicity", ethnicity); }

    public static UserMaritalStatus getMaritalStatus() { return (UserMaritalStatus) get("marital_status"); }
    public static void setMaritalStatus(UserMaritalStatus status) { put("marital_status", status); }

    public static Integer getNumberOfChildrens() { return (Integer) get("children"); }
    public static void setNumberOfChildrens(Integer children) { put("children", children); }

    public static Integer getAnnualHouseholdIncome() { return (Integer) get("annual_household_income"); }
    public static void setAnnualHouseholdIncome(Integer income) { put("annual_household_income", income); }

    public static UserEducation getEducation() { return (UserEducation) get("education"); }
    public static void setEducation(UserEducation education) { put("education", education); }

    public static String getZipcode() { return (String) get("zipcode"); }
    public static void setZipcode(String zipcode) { put("zipcode", zipcode); }

    public static String[] getInterests() { return (String[]) get("interests"); }
    public static void setInterests(String[] interests) { put("interests", interests); }

    public static Boolean getIap() { return (Boolean) get("iap"); }
    public static void setIap(Boolean iap) { put("iap", iap); }

    public static Float getIapAmount() { return (Float) get("iap_amount"); }
    public static void setIapAmount(Float amount) { put("iap_amount", amount); }

    public static Integer getNumberOfSessions() { return (Integer) get("number_of_sessions"); }
    public static void setNumberOfSessions(Integer sessions) { put("number_of_sessions", sessions); }

    public static Long getPsTime() { return (Long) get("ps_time"); }
    public static void setPsTime(Long psTime) { put("ps_time", psTime); }

    public static Long getLastSession() { return (Long) get("last_session"); }
    public static void setLastSession(Long lastSession) { put("last_session", lastSession); }

    public static UserConnection getConnection() { return (UserConnection) get("connection"); }
    public static void setConnection(UserConnection connection) { put("connection", connection); }

    public static String getDevice() { return (String) get("device"); }
    public static void setDevice(String device) { put("device", device); }

    public static String getAppVersion() { return (String) get("app_version"); }
    public static void setAppVersion(String appVersion) { put("app_version", appVersion); }

    public static void addCustomValue(String key, Object value) { put(key, value); }

    public static void removeCustomValue(String key) { put(key, null); }

    /**
     * The TreeMap keeps keys in alphabetical order, dates become epoch milliseconds and interests
     * are joined by commas, so zipcode "10115", age 30 and interests {"a","b"} give
     * age=30&interests=a,b&zipcode=10115.
     */
    public static synchronized String mapToString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            String text;
            if (value instanceof Date) {
                text = String.valueOf(((Date) value).getTime());
            } else if (value instanceof String[]) {
                text = String.join(",", (String[]) value);
            } else {
                text = String.valueOf(value);
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(text);
        }
        return sb.toString();
    }

    public static void setGdprConsent(boolean consent, Context context) {
        gdprConsent = consent;
    }

    public static void setIabUsPrivacyString(String privacyString, Context context) {
        iabUsPrivacyString = privacyString;
    }

    public static void clearGdprConsentData(Context context) {
        gdprConsent = null;
    }
}
