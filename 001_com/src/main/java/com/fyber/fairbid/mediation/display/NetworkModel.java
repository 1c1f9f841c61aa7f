/*
 * One entry of an ad unit's waterfall: the network and its instance, how it takes part in
 * mediation (traditional, programmatic, marketplace, non-traditional), its prices, its capping
 * rules, its instance data and its instance settings. Callers read its values both as properties
 * and through getters, and under a few other names (networkName, adFormat, placementsType, ...).
 */
package com.fyber.fairbid.mediation.display;

import androidx.annotation.NonNull;

import com.fyber.fairbid.CappingRule;
import com.fyber.fairbid.ImpressionsStore;
import com.fyber.fairbid.NetworkType;
import com.fyber.fairbid.ParameterStore;
import com.fyber.fairbid.internal.Constants;

import java.util.List;
import java.util.Map;

public class NetworkModel {
    private final String name;
    private final int id;
    private final Constants.AdType adType;
    private final NetworkType networkType;
    private final int adUnitId;
    private final String instanceId;
    private final List<? extends CappingRule> cappingRules;
    private final Map<String, ?> instanceData;
    private final double cpm;
    private final double pricingValue;
    private final double expectedEcpm;
    private final double maxEcpm;
    private final ParameterStore settings;
    private final int position;

    public NetworkModel(@NonNull String name, int id, @NonNull Constants.AdType adType, @NonNull NetworkType networkType,
                        int adUnitId, @NonNull String instanceId, @NonNull List<? extends CappingRule> cappingRules,
                        @NonNull Map<String, ?> instanceData, double cpm, double pricingValue, double expectedEcpm,
                        double maxEcpm, @NonNull ParameterStore settings, int position) {
        this.name = name;
        this.id = id;
        this.adType = adType;
        this.networkType = networkType;
        this.adUnitId = adUnitId;
        this.instanceId = instanceId;
        this.cappingRules = cappingRules;
        this.instanceData = instanceData;
        this.cpm = cpm;
        this.pricingValue = pricingValue;
        this.expectedEcpm = expectedEcpm;
        this.maxEcpm = maxEcpm;
        this.settings = settings;
        this.position = position;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getNetworkName() {
        return name;
    }

    /** The waterfall entry's id; -1 for models built outside the configuration. */
    public int getId() {
        return id;
    }

    public int getNetworkId() {
        return id;
    }

    public int getExternalId() {
        return id;
    }

    @NonNull
    public Constants.AdType getAdType() {
        return adType;
    }

    @NonNull
    public Constants.AdType getAdFormat() {
        return adType;
    }

    @NonNull
    public Constants.AdType getAdapterName() {
        return adType;
    }

    @NonNull
    public NetworkType getNetworkType() {
        return networkType;
    }

    @NonNull
    public NetworkType getType() {
        return networkType;
    }

    @NonNull
    public NetworkType getPlacementsType() {
        return networkType;
    }

    public int getAdUnitId() {
        return adUnitId;
    }

    /** The network's own id of the instance (its placement, zone or unit id). */
    @NonNull
    public String getInstanceId() {
        return instanceId;
    }

    @NonNull
    public String getPlacementId() {
        return instanceId;
    }

    @NonNull
    public List<? extends CappingRule> getCappingRules() {
        return cappingRules;
    }

    @NonNull
    public Map<String, ?> getInstanceData() {
        return instanceData;
    }

    @NonNull
    public Map<String, ?> getInstanceConfigs() {
        return instanceData;
    }

    /** The static floor of a traditional entry. */
    public double getCpm() {
        return cpm;
    }

    public double getPricingValue() {
        return pricingValue;
    }

    /** The eCPM override when one is set, otherwise the predicted eCPM. */
    public double getEcpm() {
        return maxEcpm > 0.0 ? maxEcpm : expectedEcpm;
    }

    /** The eCPM set by hand for the instance (ecpm_override), which the Test Suite lists as its manual eCPM. */
    public double getFillRate() {
        return maxEcpm;
    }

    /** The predicted eCPM of the instance (predicted_ecpm), which the Test Suite lists as its auto eCPM. */
    public double getBidRate() {
        return expectedEcpm;
    }

    @NonNull
    public ParameterStore getSettings() {
        return settings;
    }

    @NonNull
    public ParameterStore getOptions() {
        return settings;
    }

    /** The time the instance's TMN answer may take (tmn_timeout of its instance data), or null. */
    public Integer getTmnTimeout() {
        Object timeout = instanceData.get("tmn_timeout");
        return timeout instanceof Number ? ((Number) timeout).intValue() : null;
    }

    /** 1-based position among the traditional entries of the waterfall; 0 for the others. */
    public int getPosition() {
        return position;
    }

    public int getInstanceIndex() {
        return position;
    }

    public int getPriority() {
        return position;
    }

    /** The variant (ad unit) that impression data reports as its variant id. */
    public int getImpressionDepth() {
        return adUnitId;
    }

    public boolean isProgrammatic() {
        return networkType == NetworkType.PROGRAMMATIC_MEDIATION;
    }

    public boolean isBidding() {
        return isProgrammatic();
    }

    /** Programmatic instances are loaded through the auction, the others are requested directly. */
    public boolean isRequestable() {
        return !isProgrammatic();
    }

    /** Programmatic loads may share one adapter instance between placements. */
    public boolean allowsAdapterInstanceSharing() {
        return isProgrammatic();
    }

    /** Waterfall and programmatic entries need their adapter started as soon as it is initialized. */
    public boolean requiresStartOnInit() {
        return networkType == NetworkType.TRADITIONAL_MEDIATION || networkType == NetworkType.PROGRAMMATIC_MEDIATION;
    }

    /** Capped as soon as one of its rules caps this entry. */
    public boolean isCapped(@NonNull ImpressionsStore impressionsStore) {
        for (CappingRule rule : cappingRules) {
            if (rule.isCapped(id, impressionsStore)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return "NetworkModel{name='" + name + "', id=" + id + ", adType=" + adType + ", networkType=" + networkType
                + ", adUnitId=" + adUnitId + ", instanceId='" + instanceId + "', position=" + position
                + ", pricingValue=" + pricingValue + '}';
    }
}
