/*
 * Request body for reporting an in-app purchase. It holds a plan type, a device type and a receipt
 * that Gson writes as a nested object with the keys data and signature. Callers fill the three
 * parts through setters. setReceipt builds a new Receipt2 from two strings on each call and
 * replaces any earlier receipt. Receipt and InAppDetails describe another receipt shape, in which
 * data is a structured purchase record instead of a string.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class ProcessInAppPurchase {

    @SerializedName("planType")
    private String planType;
    @SerializedName("receipt")
    private Receipt2 receipt;
    @SerializedName("deviceType")
    private String deviceType;

    /**
     * @return
     * The deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

    public String getPlanType() {
        return planType;
    }

    /**
     * Returns null until setReceipt has been called.
     */
    public Receipt2 getReceipt() {
        return receipt;
    }

    /**
     * @param deviceType The deviceType
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    /**
     * The purchase token goes under data and the details argument under signature. For example,
     * setReceipt("tok", "sig") serializes as receipt {"data": "tok", "signature": "sig"}.
     */
    public void setReceipt(String purchaseToken, String details) {

        Receipt2 receipt = new Receipt2();
        receipt.setData(purchaseToken);
        receipt.setSignature(details);

        this.receipt = receipt;
    }

    /**
     * These inner classes are non-static, so each instance keeps a reference to its enclosing
     * ProcessInAppPurchase. setReceipt can create a Receipt2 directly because it runs on an
     * instance.
     */
    class Receipt {
        @SerializedName("data")
        private InAppDetails data;
        @SerializedName("signature")
        private String signature;

        public InAppDetails getData() {
            return data;
        }

        public String getSignature() {
            return signature;
        }

        public void setData(InAppDetails data) {
            this.data = data;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }

    /**
     * Keeps data as a plain string, which setReceipt fills with the purchase token.
     */
    class Receipt2 {
        @SerializedName("data")
        private String data;
        @SerializedName("signature")
        private String signature;

        public String getData() {
            return data;
        }

        public String getSignature() {
            return signature;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }

    class InAppDetails {

        @SerializedName("purchaseToken")
        private String purchaseToken;

        @SerializedName("productId")
        private String productId;

        /**
         * The boxed Integer and Boolean fields can stay null, while purchaseTime is a primitive
         * long that defaults to 0.
         */
        @SerializedName("purchaseState")
        private Integer purchaseState;

        @SerializedName("autoRenewing")
        private Boolean autoRenewing;

        @SerializedName("purchaseTime")
        private long purchaseTime;

        @SerializedName("packageName")
        private String packageName;

        public Boolean getAutoRenewing() {
            return autoRenewing;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getProductId() {
            return productId;
        }

        public Integer getPurchaseState() {
            return purchaseState;
        }

        public long getPurchaseTime() {
            return purchaseTime;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }

        public void setAutoRenewing(Boolean autoRenewing) {
            this.autoRenewing = autoRenewing;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public void setPurchaseState(Integer purchaseState) {
            this.purchaseState = purchaseState;
        }

        public void setPurchaseTime(long purchaseTime) {
            this.purchaseTime = purchaseTime;
        }

        public void setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
        }
    }
}
