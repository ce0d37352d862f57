/*
 * Merchant sign-up body with type, email, first name, last name, telephone, password and a nested
 * preferences object. It declares no constructor or accessors of its own.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class MerchantSignUpRequestBody {
    /**
     * Request Object for MerchantSignUp only
     */
	@SerializedName("type")
	private String type;

	@SerializedName("email")
	private String email;

	@SerializedName("firstName")
	private String firstName;

	@SerializedName("lastName")
	private String lastName;

	@SerializedName("telephone")
	private String telephone;

	@SerializedName("password")
	private String password;

	/**
	 * This inner Preferences holds only defaultLanguage. It shadows the package's top-level
	 * Preferences, so the preferences field below uses this narrower type.
	 */
	public class Preferences {

		@SerializedName("defaultLanguage")
		private String defaultLanguage;
	}

	@SerializedName("preferences")
	private Preferences preferences;

}
