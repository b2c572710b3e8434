/*
 * Holds one banner's settings, which ITAdBase reads to load and time it: its type, how its text is
 * loaded, its refresh rate in seconds, weight, id, company, name, text and base URL. A new banner
 * has the Data text type, a refresh rate of 5, empty strings, id 0, weight 0 and wide viewport
 * off.
 */
package com.am.adlib.ads.banner;

public class ITAdBanner {
    private BannerType mBannerType;
    private TextType mTextType;
    private boolean mUseVp;

    /**
     * Id 0 turns off stat reports for this banner in ITAdBannersStatListener.
     */
    private int mId;
    /**
     * In seconds; ITAdBase multiplies it by 1000 for a Regular banner's display time.
     */
    private int mRefreshRate;
    private double mWeight;

    private String mCompany;
    private String mName;
    private String mText;
    private String mBaseUrl;

    public ITAdBanner(BannerType bannerType) {
        mBannerType = bannerType;
        mTextType = TextType.Data;
        mRefreshRate = 5;
        mCompany = "";
        mName = "";
        mText = "";
        mBaseUrl = "";
    }

    public BannerType getBannerType() {
        return mBannerType;
    }

    public TextType getTextType() {
        return mTextType;
    }

    public boolean getUseVp() {
        return mUseVp;
    }

    public int getId() {
        return mId;
    }

    public int getRefreshRate()  {
        return mRefreshRate;
    }

    public double getWeight() {
        return mWeight;
    }

    public String getCompany() {
        return mCompany;
    }

    public String getName() {
        return mName;
    }

    public String getText() {
        return mText;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Maps 0 to Url and 2 to DataUrl. Any other code, including 1, gives Data, which matches the
     * TextType ids.
     */
    public void setTextType(int type) {
        switch (type) {
            case 0 :
                mTextType = TextType.Url;
                break;
            case 2 :
                mTextType = TextType.DataUrl;
                break;
            default :
                mTextType = TextType.Data;
        }

    }

    public void setUseVp(boolean uv) {
        mUseVp = uv;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setRefreshRate(int rt) {
        mRefreshRate = rt;
    }

    public void setWeight(double weight) {
        mWeight = weight;
    }

    public void setCompany(String company) {
        mCompany = company;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public void setText(String text) {
        mText = text;
    }

    /**
     * ITAdBase times Regular banners by their refresh rate. Default and Backfill banners use
     * whatever display time a failed Regular banner left over.
     */
    public static enum BannerType {
        Default,
        Regular,
        Backfill
    }

    /**
     * Url text is loaded as a web address, and Data and DataUrl text is loaded as page content.
     * They differ only in the load state ITAdBase records.
     */
    public static enum TextType {
        Url(0),
        Data(1),
        DataUrl(2);

        private int mTextTypeId;

        TextType(int textTypeId) {
            mTextTypeId = textTypeId;
        }

        public int getTextTypeId() {
            return mTextTypeId;
        }
    }
}
