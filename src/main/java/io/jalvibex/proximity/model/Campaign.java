/*
 * Holds every field of a campaign in memory as plain getters and setters, with no checks and no
 * links between fields, except that getId picks one of the two wrapped saved campaigns by the
 * isInStore flag and remove clears three fields by name. The wizard, review sheet, edit screen and
 * list can all read and write the same instance, so what one step sets is what the next one sees.
 * The grouping fields (isGroupedStore, subCampaigns, isExpanded, campaignReferrer) only matter for
 * stacked list rows, and nothing here keeps them consistent with each other.
 */
package io.jalvibex.proximity.model;

import java.util.Date;
import java.util.List;

import io.jalvibex.proximity.models.Media;

/**
 * Local campaign manager, never saved: the creation wizard fills it step by step before the review
 * sheet copies it into a CampaignOnline or CampaignOnLocation, and the campaigns list wraps each
 * fetched campaign in one. A stack of in-store campaigns sharing a referrer is one Campaign with
 * isGroupedStore set and the members in subCampaigns.
 *
 * Written in Java so that callers can use both the property form (campaign.isInStore) and the
 * accessor form (campaign.setInStore(true), campaign.getDescriptionManual()).
 */
public class Campaign {

    /**
     * Decides which wrapped campaign getId reads, so it must agree with whichever of campainOnline
     * or campainInStore is actually set.
     */
    private boolean isInStore;
    /**
     * Both wrapped campaigns can be set at the same time; only the one matching isInStore is used
     * by getId.
     */
    private CampaignOnline campainOnline;
    private CampaignOnLocation campainInStore;
    private List<CampaignOnLocation> multiCampainsInStore;
    /**
     * Not derived from multiCampainsInStore: a caller must set the flag and the list separately,
     * and nothing checks that they agree.
     */
    private boolean isMultiStore;
    /**
     * Setting this flag neither creates nor checks subCampaigns, so a grouped campaign whose list
     * is still null is possible.
     */
    private boolean isGroupedStore;
    private List<Campaign> subCampaigns;
    /**
     * Null until the group row is first clicked in the campaigns list.
     */
    private Boolean isExpanded;
    /**
     * Stored exactly as given; any comparison between campaigns that share a referrer happens
     * outside this class.
     */
    private String campaignReferrer;

    private String nameCampaign;
    private String brandNameCampaign;
    /**
     * Digits only in the wizard; the edit screen writes "currency value", e.g. "€ 25".
     */
    private String publicPrice;
    /**
     * Two ways to describe the offer: a picked Offer or free text in descriptionManual. Both can
     * be set at once, and remove can clear either one.
     */
    private Offer description;
    private String descriptionManual;
    private String instagramHashtag;
    private String instagramMentions;
    private List<String> hashtags;
    private List<String> brands;
    private List<String> ageRank;
    private String moreInfos;
    private String frequency;
    private String vouchers;
    private String emailReservation;
    private String phoneReservation;
    private String webLinkReservation;
    private String website;

    private boolean isFeed;
    private boolean isStory;
    private boolean isMaleAuthorized;
    private boolean isFemaleAuthorized;
    private boolean isRequiredReservation;
    private boolean distanceLimit;
    /**
     * These flags are boxed, so Java code that unboxes them, for example in an if test, throws
     * NullPointerException while they are still null.
     */
    private Boolean isSendingVoucher;
    private Boolean isSendingProduct;

    /**
     * The int fields start at 0, so an unset count reads the same as a real zero.
     */
    private int nbFollowers;
    private int maxInfluencers;
    private int distanceRadius;

    /**
     * The same Date object is stored and returned, so changing it through the getter's result also
     * changes the campaign.
     */
    private Date startDate;
    private Country countryToPublish;
    private Category categoryToPublish;
    private Media coverMedia;
    /**
     * Independent of coverMedia and mediasPath: clearing or replacing one of these leaves the
     * others as they were.
     */
    private List<Media> medias;
    private List<String> mediasPath;
    private Store store;
    /**
     * Kept apart from the single store field; neither one is filled from the other.
     */
    private List<Store> stores;

    /**
     * Sets nothing, so every boolean is false, every int is 0 and every reference, including the
     * boxed flags and isExpanded, is null.
     */
    public Campaign() {

    }

    /**
     * The objectId of the saved campaign this one wraps: the in-store one when isInStore, else the
     * online one. Null for a new campaign that was never saved.
     */
    public String getId() {
        // For example, if isInStore is true and only campainOnline is set, this returns null even
        // though a saved campaign is held.
        if (isInStore) {
            return campainInStore != null ? campainInStore.getObjectId() : null;
        }
        return campainOnline != null ? campainOnline.getObjectId() : null;
    }

    /**
     * Clears one field by its name, as ParseObject.remove does for a column. Only the names the
     * edit screen removes are known; any other name is ignored.
     */
    public void remove(String key) {
        // Putting the constant first means a null key matches nothing, so remove(null) does
        // nothing instead of throwing. Matching is case-sensitive, so "Medias" is ignored.
        if ("medias".equals(key)) {
            // Only the reference is dropped; coverMedia and mediasPath keep their values.
            medias = null;
        } else if ("description".equals(key)) {
            description = null;
        } else if ("descriptionManual".equals(key)) {
            descriptionManual = null;
        }
    }

    public boolean isInStore() {
        return isInStore;
    }

    public void setInStore(boolean inStore) {
        isInStore = inStore;
    }

    public CampaignOnline getCampainOnline() {
        return campainOnline;
    }

    public void setCampainOnline(CampaignOnline campainOnline) {
        this.campainOnline = campainOnline;
    }

    public CampaignOnLocation getCampainInStore() {
        return campainInStore;
    }

    public void setCampainInStore(CampaignOnLocation campainInStore) {
        this.campainInStore = campainInStore;
    }

    public List<CampaignOnLocation> getMultiCampainsInStore() {
        return multiCampainsInStore;
    }

    public void setMultiCampainsInStore(List<CampaignOnLocation> multiCampainsInStore) {
        this.multiCampainsInStore = multiCampainsInStore;
    }

    public boolean isMultiStore() {
        return isMultiStore;
    }

    public void setMultiStore(boolean multiStore) {
        isMultiStore = multiStore;
    }

    public boolean isGroupedStore() {
        return isGroupedStore;
    }

    public void setGroupedStore(boolean groupedStore) {
        isGroupedStore = groupedStore;
    }

    public List<Campaign> getSubCampaigns() {
        return subCampaigns;
    }

    public void setSubCampaigns(List<Campaign> subCampaigns) {
        this.subCampaigns = subCampaigns;
    }

    /**
     * Returns the boxed value, so a Java caller that writes if (campaign.isExpanded()) throws
     * while it is still null.
     */
    public Boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(Boolean expanded) {
        isExpanded = expanded;
    }

    public String getCampaignReferrer() {
        return campaignReferrer;
    }

    public void setCampaignReferrer(String campaignReferrer) {
        this.campaignReferrer = campaignReferrer;
    }

    public String getNameCampaign() {
        return nameCampaign;
    }

    public void setNameCampaign(String nameCampaign) {
        this.nameCampaign = nameCampaign;
    }

    public String getBrandNameCampaign() {
        return brandNameCampaign;
    }

    public void setBrandNameCampaign(String brandNameCampaign) {
        this.brandNameCampaign = brandNameCampaign;
    }

    public String getPublicPrice() {
        return publicPrice;
    }

    public void setPublicPrice(String publicPrice) {
        this.publicPrice = publicPrice;
    }

    public Offer getDescription() {
        return description;
    }

    public void setDescription(Offer description) {
        this.description = description;
    }

    public String getDescriptionManual() {
        return descriptionManual;
    }

    public void setDescriptionManual(String descriptionManual) {
        this.descriptionManual = descriptionManual;
    }

    public String getInstagramHashtag() {
        return instagramHashtag;
    }

    public void setInstagramHashtag(String instagramHashtag) {
        this.instagramHashtag = instagramHashtag;
    }

    public String getInstagramMentions() {
        return instagramMentions;
    }

    public void setInstagramMentions(String instagramMentions) {
        this.instagramMentions = instagramMentions;
    }

    public List<String> getHashtags() {
        return hashtags;
    }

    public void setHashtags(List<String> hashtags) {
        this.hashtags = hashtags;
    }

    public List<String> getBrands() {
        return brands;
    }

    public void setBrands(List<String> brands) {
        this.brands = brands;
    }

    public List<String> getAgeRank() {
        return ageRank;
    }

    public void setAgeRank(List<String> ageRank) {
        this.ageRank = ageRank;
    }

    public String getMoreInfos() {
        return moreInfos;
    }

    public void setMoreInfos(String moreInfos) {
        this.moreInfos = moreInfos;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getVouchers() {
        return vouchers;
    }

    public void setVouchers(String vouchers) {
        this.vouchers = vouchers;
    }

    public String getEmailReservation() {
        return emailReservation;
    }

    public void setEmailReservation(String emailReservation) {
        this.emailReservation = emailReservation;
    }

    public String getPhoneReservation() {
        return phoneReservation;
    }

    public void setPhoneReservation(String phoneReservation) {
        this.phoneReservation = phoneReservation;
    }

    public String getWebLinkReservation() {
        return webLinkReservation;
    }

    public void setWebLinkReservation(String webLinkReservation) {
        this.webLinkReservation = webLinkReservation;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public boolean isFeed() {
        return isFeed;
    }

    public void setFeed(boolean feed) {
        isFeed = feed;
    }

    public boolean isStory() {
        return isStory;
    }

    public void setStory(boolean story) {
        isStory = story;
    }

    public boolean isMaleAuthorized() {
        return isMaleAuthorized;
    }

    public void setMaleAuthorized(boolean maleAuthorized) {
        isMaleAuthorized = maleAuthorized;
    }

    public boolean isFemaleAuthorized() {
        return isFemaleAuthorized;
    }

    public void setFemaleAuthorized(boolean femaleAuthorized) {
        isFemaleAuthorized = femaleAuthorized;
    }

    public boolean isRequiredReservation() {
        return isRequiredReservation;
    }

    public void setRequiredReservation(boolean requiredReservation) {
        isRequiredReservation = requiredReservation;
    }

    /**
     * Uses the get prefix rather than is, unlike the other boolean getters. distanceRadius keeps
     * its value even when this flag is false.
     */
    public boolean getDistanceLimit() {
        return distanceLimit;
    }

    public void setDistanceLimit(boolean distanceLimit) {
        this.distanceLimit = distanceLimit;
    }

    /**
     * Null until the options step or a fetched online campaign sets it.
     */
    public Boolean isSendingVoucher() {
        return isSendingVoucher;
    }

    public void setSendingVoucher(Boolean sendingVoucher) {
        isSendingVoucher = sendingVoucher;
    }

    public Boolean isSendingProduct() {
        return isSendingProduct;
    }

    public void setSendingProduct(Boolean sendingProduct) {
        isSendingProduct = sendingProduct;
    }

    public int getNbFollowers() {
        return nbFollowers;
    }

    public void setNbFollowers(int nbFollowers) {
        this.nbFollowers = nbFollowers;
    }

    public int getMaxInfluencers() {
        return maxInfluencers;
    }

    public void setMaxInfluencers(int maxInfluencers) {
        this.maxInfluencers = maxInfluencers;
    }

    public int getDistanceRadius() {
        return distanceRadius;
    }

    public void setDistanceRadius(int distanceRadius) {
        this.distanceRadius = distanceRadius;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Country getCountryToPublish() {
        return countryToPublish;
    }

    public void setCountryToPublish(Country countryToPublish) {
        this.countryToPublish = countryToPublish;
    }

    public Category getCategoryToPublish() {
        return categoryToPublish;
    }

    public void setCategoryToPublish(Category categoryToPublish) {
        this.categoryToPublish = categoryToPublish;
    }

    public Media getCoverMedia() {
        return coverMedia;
    }

    public void setCoverMedia(Media coverMedia) {
        this.coverMedia = coverMedia;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public void setMedias(List<Media> medias) {
        // Stores the caller's list itself, so later changes the caller makes to that list show up
        // here too; the other list setters behave the same way.
        this.medias = medias;
    }

    public List<String> getMediasPath() {
        return mediasPath;
    }

    public void setMediasPath(List<String> mediasPath) {
        this.mediasPath = mediasPath;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public List<Store> getStores() {
        return stores;
    }

    public void setStores(List<Store> stores) {
        this.stores = stores;
    }
}
