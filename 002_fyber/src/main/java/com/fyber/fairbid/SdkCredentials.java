package com.fyber.fairbid;

import androidx.annotation.NonNull;

import com.fyber.utils.StringUtils;

/**
 * <p>Class holding the credentials of the Fair Bid Sdk.</p>
 * <p>Created from a {@link SdkCredentials.Builder}</p>
 *
 * @see SdkCredentials.Builder
 */
public final class SdkCredentials {

    /**
     * Represents an empty set of {@link SdkCredentials}.
     */
    public static final SdkCredentials EMPTY = new SdkCredentials();

    /**
     * Backs EMPTY: appId and userId are empty strings, securityToken is null.
     */
    public SdkCredentials() {
        this.appId = "";
        this.userId = "";
        this.securityToken = null;
    }

    /**
     * Copies the builder's fields as they are. The builder has no setter for securityToken, so it
     * stays null unless the public field is assigned directly.
     */
    public SdkCredentials(@NonNull Builder builder) {
        this.appId = builder.appId;
        this.userId = builder.userId;
        this.securityToken = builder.securityToken;
    }

    public final String appId;

    /**
     * Not final, unlike the other two fields, so it can change after construction.
     */
    public String userId;

    public final String securityToken;

    @Override
    public final String toString() {
        // appId is printed as is. A null or empty userId or securityToken prints as "N/A".
        return String.format(
                "AppId - %s\nUserId - %s\nSecurityToken - %s",
                appId,
                StringUtils.notNullNorEmpty(userId) ? userId : "N/A",
                StringUtils.notNullNorEmpty(securityToken) ? securityToken : "N/A"
        );
    }

    /**
     * <p>Fluent builder for creating a {@link SdkCredentials} object. </p>
     */
    public static final class Builder {

        /**
         * <p>Initializes a new instance of the {@link Builder} class with mandatory fields</p>
         *
         * @param appId the app id
         */
        public Builder(@NonNull String appId) {
            // Only appId is trimmed; setUserId stores its value untrimmed.
            this.appId = StringUtils.trim(appId);
        }

        public String appId;
        public String userId;
        public String securityToken;

        /**
         * <p>Optional: Set the user ID.</p>
         *
         * @param userId the value to map to a UserId key
         * @return the {@link Builder}
         */
        @SuppressWarnings("UnusedReturnValue")
        public final Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

    }

}
