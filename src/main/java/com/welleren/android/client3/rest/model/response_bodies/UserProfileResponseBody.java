/*
 * Captures a user profile as the server returns it: identity, contact, role and status, payment
 * and subscription state, a package list and the free-view time. Gson fills each field from its
 * own key, and each has a getter and setter. The flags are boxed Booleans, so a missing key leaves
 * them null rather than false. Several values that look numeric or date-like arrive as strings.
 * The sixteen-argument constructor sets every field except loginAction.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserProfileResponseBody {

    /**
     * cancelOn and createdAt are kept as raw strings, and no date parsing happens here.
     */
    @SerializedName("cancelOn")
    private String cancelOn;
    @SerializedName("createdAt")
    private String createdAt;
    @SerializedName("email")
    private String email;
    /**
     * Boxed, so getEmailSmsSubscription can return null, and unboxing that straight into a boolean
     * throws NullPointerException.
     */
    @SerializedName("emailSmsSubscription")
    private Boolean emailSmsSubscription;
    @SerializedName("firstName")
    private String firstName;
    /**
     * A string, so a value like "120" must be parsed before use, and parsing fails on null or
     * non-numeric text.
     */
    @SerializedName("freeViewSecondsRemaining")
    private String freeViewSecondsRemaining;
    @SerializedName("inAppSubscription")
    private Boolean inAppSubscription;
    @SerializedName("lastName")
    private String lastName;
    /**
     * Not among the constructor arguments, so it is set only by Gson or by setLoginAction, and
     * profiles built by hand carry null here.
     */
    @SerializedName("loginAction")
    private String loginAction;
    @SerializedName("merchant")
    private String merchant;
    /**
     * Like the other Boolean fields, this is null when the key is missing; Boolean.TRUE.equals
     * treats that null as false.
     */
    @SerializedName("newUser")
    private Boolean newUser;
    /**
     * Null when the key is missing and empty when the server sends [], so callers iterating it
     * should check for null first.
     */
    @SerializedName("packages")
    private List<String> packages;
    /**
     * Stored as text, so any check compares against the server's string, not a boolean.
     */
    @SerializedName("paymentPending")
    private String paymentPending;
    @SerializedName("role")
    private String role;
    @SerializedName("status")
    private String status;
    @SerializedName("telephone")
    private String telephone;
    @SerializedName("type")
    private String type;

    /**
     * The argument order differs from the field order. With this many String parameters, swapping
     * two of them still compiles, so match the names when calling.
     */
    public UserProfileResponseBody(String email, String role, String firstName, String lastName,
                                   String telephone, String type, String status,
                                   String paymentPending, String cancelOn, Boolean emailSmsSubscription,
                                   String createdAt, List<String> packages, String freeViewSecondsRemaining,
                                   Boolean inAppSubscription, String merchant, Boolean newUser) {
        setEmail(email);
        setRole(role);
        setFirstName(firstName);
        setLastName(lastName);
        setTelephone(telephone);
        setType(type);
        setStatus(status);
        setPaymentPending(paymentPending);
        setCancelOn(cancelOn);
        setEmailSmsSubscription(emailSmsSubscription);
        setCreatedAt(createdAt);
        setPackages(packages);
        setFreeViewSecondsRemaining(freeViewSecondsRemaining);
        setInAppSubscription(inAppSubscription);
        setMerchant(merchant);
        setNewUser(newUser);
    }


    public String getCancelOn() {
        return cancelOn;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getEmailSmsSubscription() {
        return emailSmsSubscription;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFreeViewSecondsRemaining() {
        return freeViewSecondsRemaining;
    }

    public Boolean getInAppSubscription() {
        return inAppSubscription;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLoginAction() {
        return loginAction;
    }

    public String getMerchant() {
        return merchant;
    }

    public Boolean getNewUser() {
        return newUser;
    }

    public List<String> getPackages() {
        return packages;
    }

    public String getPaymentPending() {
        return paymentPending;
    }

    public String getRole() {
        return role;
    }

    public String getStatus() {
        return status;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getType() {
        return type;
    }


    public void setCancelOn(String cancelOn) {
        this.cancelOn = cancelOn;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailSmsSubscription(Boolean emailSmsSubscription) {
        this.emailSmsSubscription = emailSmsSubscription;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setFreeViewSecondsRemaining(String freeViewSecondsRemaining) {
        this.freeViewSecondsRemaining = freeViewSecondsRemaining;
    }

    public void setInAppSubscription(Boolean inAppSubscription) {
        this.inAppSubscription = inAppSubscription;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLoginAction(String loginAction) {
        this.loginAction = loginAction;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public void setNewUser(Boolean newUser) {
        this.newUser = newUser;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    public void setPaymentPending(String paymentPending) {
        this.paymentPending = paymentPending;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setType(String type) {
        this.type = type;
    }


}
