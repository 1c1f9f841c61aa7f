/* Stand-in for Google's next-gen mobile ads SDK RequestConfiguration (ad SDK); only the members this project calls. */
package com.google.android.libraries.ads.mobile.sdk.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds request settings as plain values built by its Builder. The under-age-of-consent and
 * content-rating enums declare no constants, unlike the SDK's, so those two fields can only ever
 * hold null.
 */
public final class RequestConfiguration {
    public enum PublisherPrivacyPersonalizationState {
        ENABLED, DISABLED
    }

    public enum TagForChildDirectedTreatment {
        TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED, TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
    }

    /** Only passed through by the callers; unset (null) unless set. */
    public enum TagForUnderAgeOfConsent {
    }

    /** Only passed through by the callers; unset (null) unless set. */
    public enum MaxAdContentRating {
    }

    private final PublisherPrivacyPersonalizationState publisherPrivacyPersonalizationState;
    private final List<String> testDeviceIds;
    private final MaxAdContentRating maxAdContentRating;
    private final TagForUnderAgeOfConsent tagForUnderAgeOfConsent;
    private final TagForChildDirectedTreatment tagForChildDirectedTreatment;

    private RequestConfiguration(Builder builder) {
        this.publisherPrivacyPersonalizationState = builder.publisherPrivacyPersonalizationState;
        this.testDeviceIds = builder.testDeviceIds;
        this.maxAdContentRating = builder.maxAdContentRating;
        this.tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
        this.tagForChildDirectedTreatment = builder.tagForChildDirectedTreatment;
    }

    public PublisherPrivacyPersonalizationState getPublisherPrivacyPersonalizationState() {
        return publisherPrivacyPersonalizationState;
    }

    public List<String> getTestDeviceIds() {
        return testDeviceIds;
    }

    public MaxAdContentRating getMaxAdContentRating() {
        return maxAdContentRating;
    }

    public TagForUnderAgeOfConsent getTagForUnderAgeOfConsent() {
        return tagForUnderAgeOfConsent;
    }

    public TagForChildDirectedTreatment getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }

    public static final class Builder {
        private PublisherPrivacyPersonalizationState publisherPrivacyPersonalizationState;
        private List<String> testDeviceIds = new ArrayList<>();
        private MaxAdContentRating maxAdContentRating;
        private TagForUnderAgeOfConsent tagForUnderAgeOfConsent;
        private TagForChildDirectedTreatment tagForChildDirectedTreatment =
                TagForChildDirectedTreatment.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;

        public Builder setPublisherPrivacyPersonalizationState(PublisherPrivacyPersonalizationState state) {
            this.publisherPrivacyPersonalizationState = state;
            return this;
        }

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            this.testDeviceIds = testDeviceIds == null ? new ArrayList<>() : new ArrayList<>(testDeviceIds);
            return this;
        }

        public Builder setMaxAdContentRating(MaxAdContentRating rating) {
            this.maxAdContentRating = rating;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(TagForUnderAgeOfConsent tag) {
            this.tagForUnderAgeOfConsent = tag;
            return this;
        }

        public Builder setTagForChildDirectedTreatment(TagForChildDirectedTreatment tag) {
            this.tagForChildDirectedTreatment = tag;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(this);
        }
    }
}
