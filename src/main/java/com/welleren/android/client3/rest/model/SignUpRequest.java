/*
 * Immutable sign-up form whose constructor checks required values before storing them; Gson writes
 * them under the annotated keys. Every request also carries a fixed attribution of
 * {"client":"android"}. The parcel form writes the fields in a set order, and createFromParcel
 * reads them back in that order through the constructor, so the checks run again.
 */
package com.welleren.android.client3.rest.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;

public class SignUpRequest implements Parcelable {

    /**
     * With the AccountType adapter registered, as createGson does, this is written as "free" or
     * "paid"; a Gson without it writes the constant name.
     */
    @SerializedName("type")
    private final AccountType mAccountType;
    @SerializedName("firstName")
    private final String mFirstName;
    @SerializedName("lastName")
    private final String mLastName;
    @SerializedName("email")
    private final String mEmail;
    @SerializedName("password")
    private final String mPassword;
    @SerializedName("telephone")
    private final String mTelephone;
    @SerializedName("state")
    private final String mState;
    @SerializedName("city")
    private final String mCity;
    @SerializedName("zipCode")
    private final String mZipCode;
    @SerializedName("cardName")
    private final String mCardName;
    @SerializedName("cardNumber")
    private final String mCardNumber;
    @SerializedName("cvv")
    private final String mCardCvv;
    @SerializedName("expiryDate")
    private final String mCardExpireDate;
    @SerializedName("address")
    private final String mCardBillingAddress;
    /**
     * Required non-null; written as a nested JSON object, and in the parcel through its own
     * Parcelable form.
     */
    @SerializedName("preferences")
    private final UserPreferences mUserPreferences;
    @SerializedName("sendSmsVerification")
    private final boolean mIsSendSmsVerification;
    @SerializedName("merchant")
    private final String mMerchant;
    /**
     * Not a constructor argument; always set to "android" below.
     */
    @SerializedName("attribution")
    private final ClientNames client;

    public SignUpRequest(AccountType accountType,
                         String firstName,
                         String lastName,
                         String email,
                         String password,
                         String telephone,
                         String state,
                         String city,
                         String zipCode,
                         String cardName,
                         String cardNumber,
                         String cardCvv,
                         String cardExpireDate,
                         String cardBillingAddress,
                         UserPreferences userPreferences,
                         boolean isSendSmsVerification,
                         String merchant) {

        // A null type, state, city, zip code, card field or preferences throws
        // NullPointerException, though those strings may be empty. Names, email and password must
        // be non-null and non-empty, else IllegalArgumentException. Telephone and merchant go
        // unchecked and may be null.
        Preconditions.checkNotNull(accountType);
        Preconditions.checkArgument(!TextUtils.isEmpty(firstName));
        Preconditions.checkArgument(!TextUtils.isEmpty(lastName));
        Preconditions.checkArgument(!TextUtils.isEmpty(email));
        Preconditions.checkArgument(!TextUtils.isEmpty(password));
        Preconditions.checkNotNull(state);
        Preconditions.checkNotNull(city);
        Preconditions.checkNotNull(zipCode);
        Preconditions.checkNotNull(cardName);
        Preconditions.checkNotNull(cardNumber);
        Preconditions.checkNotNull(cardCvv);
        Preconditions.checkNotNull(cardExpireDate);
        Preconditions.checkNotNull(cardBillingAddress);
        Preconditions.checkNotNull(userPreferences);

        mAccountType = accountType;
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
        mPassword = password;
        mTelephone = telephone;
        mState = state;
        mCity = city;
        mZipCode = zipCode;
        mCardName = cardName;
        mCardNumber = cardNumber;
        mCardCvv = cardCvv;
        mCardExpireDate = cardExpireDate;
        mCardBillingAddress = cardBillingAddress;
        mUserPreferences = userPreferences;
        mIsSendSmsVerification = isSendSmsVerification;
        mMerchant = merchant;
        // Gson writes this as "attribution":{"client":"android"} whatever the caller passed.
        client=new ClientNames("android");

    }

    public AccountType getAccountType() {
        return mAccountType;
    }

    public String getCardBillingAddress() {
        return mCardBillingAddress;
    }

    public String getCardCvv() {
        return mCardCvv;
    }

    public String getCardExpireDate() {
        return mCardExpireDate;
    }

    public String getCardName() {
        return mCardName;
    }

    public String getCardNumber() {
        return mCardNumber;
    }

    public ClientNames getClient() {
        return client;
    }

    public String getCity() {
        return mCity;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getState() {
        return mState;
    }

    public String getTelephone() {
        return mTelephone;
    }

    public UserPreferences getUserPreferences() {
        return mUserPreferences;
    }

    public String getZipCode() {
        return mZipCode;
    }

    public boolean isSendSmsVerification() {
        return mIsSendSmsVerification;
    }

    //
    // Parcelable
    //

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The constant name, FREE or PAID, is written rather than the lowercase type string,
        // because createFromParcel reads it with valueOf, which matches names exactly and throws
        // on anything else.
        dest.writeString(mAccountType.name());
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mEmail);
        dest.writeString(mPassword);
        dest.writeString(mTelephone);
        dest.writeString(mState);
        dest.writeString(mCity);
        dest.writeString(mZipCode);
        dest.writeString(mCardName);
        dest.writeString(mCardNumber);
        dest.writeString(mCardCvv);
        dest.writeString(mCardExpireDate);
        dest.writeString(mCardBillingAddress);
        dest.writeParcelable(mUserPreferences, flags);
        // The boolean travels as an int, 1 or 0; on reading, any non-zero value gives true.
        dest.writeInt(mIsSendSmsVerification ? 1 : 0);
        dest.writeString(mMerchant);
        // The attribution is written so the layout includes it, and the reader must consume it
        // even though it discards the value.
        dest.writeParcelable(client, flags);
    }

    public static final Creator<SignUpRequest> CREATOR
            = new Creator<SignUpRequest>() {

        // The read order must match writeToParcel exactly: type, thirteen strings, preferences,
        // SMS flag, merchant, client. The client is read and dropped, since the constructor sets
        // it. Since the constructor runs again, a parcel holding an empty name or
        // a null card field throws here.
        public SignUpRequest createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, which keeps the reads in written
            // order.
            SignUpRequest request = new SignUpRequest(
                    AccountType.valueOf(in.readString()),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    (UserPreferences) in.readParcelable(UserPreferences.class.getClassLoader()),
                    in.readInt() != 0,
                    in.readString()
            );
            // Reading it moves the parcel position past the attribution, so any data written after
            // this request lines up.
            in.readParcelable(ClientNames.class.getClassLoader());
            return request;
        }

        public SignUpRequest[] newArray(int size) {
            return new SignUpRequest[size];
        }
    };
}
