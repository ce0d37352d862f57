/*
 * Describes one purchasable plan: code, store id, amount, type and currency as strings, plus a
 * description of unspecified shape. Gson fills each from its matching "plan" key, and each has a
 * getter and setter pair. No field is validated or converted, so every value reaches callers
 * exactly as the JSON gave it.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

public class InAppPlan {

    @SerializedName("planCode")
    private String planCode;
    @SerializedName("planAppStoreId")
    private String planAppStoreId;
    /**
     * Kept as text, so a value like "9.99" must be parsed by the caller before any arithmetic.
     */
    @SerializedName("planAmount")
    private String planAmount;
    @SerializedName("planType")
    private String planType;
    @SerializedName("planCurrency")
    private String planCurrency;
    /**
     * Declared as Object, so Gson picks the Java type from the JSON value: a string stays a
     * String, a number becomes a Double, an object becomes a map and an array becomes a list.
     * Callers must check the type before use.
     */
    @SerializedName("planDescription")
    private Object planDescription;

    /**
     * @return
     * The planAmount
     */
    public String getPlanAmount() {
        return planAmount;
    }

    /**
     *
     * @param planAmount
     * The planAmount
     */
    public void setPlanAmount(String planAmount) {
        this.planAmount = planAmount;
    }

    /**
     *
     * @return
     * The planAppStoreId
     */
    public String getPlanAppStoreId() {
        return planAppStoreId;
    }

    /**
     *
     * @param planAppStoreId
     * The planAppStoreId
     */
    public void setPlanAppStoreId(String planAppStoreId) {
        this.planAppStoreId = planAppStoreId;
    }

    /**
     *
     * @return
     * The planCode
     */
    public String getPlanCode() {
        return planCode;
    }

    /**
     *
     * @param planCode
     * The planCode
     */
    public void setPlanCode(String planCode) {
        this.planCode = planCode;
    }

    /**
     *
     * @return
     * The planCurrency
     */
    public String getPlanCurrency() {
        return planCurrency;
    }

    /**
     *
     * @param planCurrency
     * The planCurrency
     */
    public void setPlanCurrency(String planCurrency) {
        this.planCurrency = planCurrency;
    }

    /**
     *
     * @return
     * The planDescription
     */
    public Object getPlanDescription() {
        return planDescription;
    }

    /**
     *
     * @param planDescription
     * The planDescription
     */
    public void setPlanDescription(Object planDescription) {
        this.planDescription = planDescription;
    }

    /**
     *
     * @return
     * The planType
     */
    public String getPlanType() {
        return planType;
    }

    /**
     *
     * @param planType
     * The planType
     */
    public void setPlanType(String planType) {
        this.planType = planType;
    }



}
