/*
 * Contact-form request body with seven string fields: name, email, telephone, country, interest,
 * details and language. Gson writes each one under the matching JSON key. The constructor fills
 * every field through its setter, so all seven are set at creation and each can be replaced later
 * on its own. No field is checked for null or format.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class ContactUsRequestBody {

    @SerializedName("name")
    private String name;

    @SerializedName("email")
    private String email;

    @SerializedName("telephone")
    private String telephone;

    @SerializedName("country")
    private String country;

    @SerializedName("interest")
    private String interest;

    @SerializedName("details")
    private String details;

    @SerializedName("language")
    private String language;

    /**
     * Order matters here because all seven parameters are Strings. Swapping two of them, for
     * example email and telephone, still compiles but sends each value under the other key.
     */
    public ContactUsRequestBody(String name, String email, String telephone, String country,
            String interest, String details, String language) {
        setName(name);
        setEmail(email);
        setTelephone(telephone);
        setCountry(country);
        setInterest(interest);
        setDetails(details);
        // Language is taken as a free string and is not checked against any list.
        setLanguage(language);
    }

    public String getCountry() {
        return country;
    }

    public String getDetails() {
        return details;
    }

    public String getEmail() {
        return email;
    }

    public String getInterest() {
        return interest;
    }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }
}
