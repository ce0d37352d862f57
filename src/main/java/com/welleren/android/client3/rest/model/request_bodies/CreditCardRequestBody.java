/*
 * Body fixed at construction that Gson writes as eight string fields.
 * UserRepository.changeCreditCard and upgradeSubscription both send it with the bearer token.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

/**
 * Card and billing details for upgrade-subscription and change-credit-card, under the same keys
 * as the card fields of SignUpRequest.
 */
public class CreditCardRequestBody {
    @SerializedName("cardNumber")
    private String cardNumber;
    @SerializedName("cardName")
    private String cardName;
    @SerializedName("expiryDate")
    private String expiryDate;
    @SerializedName("cvv")
    private String cvv;
    @SerializedName("address")
    private String address;
    @SerializedName("city")
    private String city;
    @SerializedName("state")
    private String state;
    @SerializedName("zipCode")
    private String zipCode;

    /**
     * All eight parameters are Strings taken by position, so the compiler cannot catch two swapped
     * arguments; keep this order. No value is checked or formatted here.
     */
    public CreditCardRequestBody(String cardNumber, String cardName, String expiryDate, String cvv,
                                 String address, String city, String state, String zipCode) {
        this.cardNumber = cardNumber;
        this.cardName = cardName;
        this.expiryDate = expiryDate;
        this.cvv = cvv;
        this.address = address;
        this.city = city;
        this.state = state;
        this.zipCode = zipCode;
    }
}
