/*
 * Identifies a request by its URL, optional post pairs and optional extra object. equals and
 * hashCode combine all three fields, while getPostHash and getExtraHash hash the post list and the
 * extra object separately. getPostHash sorts the stored list by pair name first, so the same pairs
 * given in a different order hash alike.
 */
package com.selnotro.cache;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.util.LangUtils;

/**
 * The basic class for construct the network resource path.
 * If there are any parameter should in the native, please create a custom resource path inherited this.
 */
public class NetworkPath {

    /**
     * Orders pairs only by name, so pairs that share a name keep their existing relative order
     * under the stable Collections.sort.
     */
    private static final Comparator<? super NameValuePair> COMPARATOR = new PostValueComparator();

    protected String url;
    protected List<NameValuePair> postValues;
    protected Object extraData;

    /**
     * Current url to support Http/File
     */
    public String getUrl() {
        return url;
    }

    /**
     * url to support Http/File
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public List<NameValuePair> getPostValues() {
        return postValues;
    }

    public void setPostValues(List<NameValuePair> postValues) {
        this.postValues = postValues;
    }

    /**
     * Extra param to {@link CacheInfoGenerator#getCacheInfo(NetworkPath, FileInfo)}
     */
    public Object getExtraData() {
        return extraData;
    }

    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }

    public NetworkPath(String url) {
        this(url, null, null);
    }

    public NetworkPath(String url, List<NameValuePair> postValues) {
        this(url, postValues, null);
    }

    public NetworkPath(String url, List<NameValuePair> postValues, Object extra) {
        this.url = url;
        this.postValues = postValues;
        this.extraData = extra;
    }

    public int getExtraHash() {
        return extraData == null ? 0 : extraData.hashCode();
    }

    public int getPostHash() {
        int hash = 0;

        if (postValues != null) {
            // The stored list itself is reordered in place: [b=1, a=2] becomes [a=2, b=1], and
            // getPostValues returns the sorted order afterwards.
            Collections.sort(postValues, COMPARATOR);
            hash = postValues.hashCode();
        }

        return hash;
    }

    @Override
    public String toString() {
        // url must be non-null here, since StringBuilder rejects a null initial string.
        final StringBuilder builder = new StringBuilder(url);

        if (postValues != null) {
            builder.append("[Post:(").append(postValues).append(")]");
        }

        if (extraData != null) {
            builder.append("[Extra:(").append(extraData).append(")]");
        }

        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NetworkPath) {
            final NetworkPath r = (NetworkPath) o;
            // LangUtils.equals accepts nulls on either side; list equality depends on order, so
            // two paths with the same pairs in a different order are unequal until getPostHash has
            // sorted both.
            return LangUtils.equals(this.url, r.url)
                    && LangUtils.equals(this.postValues, r.postValues)
                    && LangUtils.equals(this.extraData, r.extraData);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 17;

        // Each field is folded into the running seed, and a null field contributes zero.
        hash = LangUtils.hashCode(hash, url);
        hash = LangUtils.hashCode(hash, postValues);
        hash = LangUtils.hashCode(hash, extraData);

        return hash;
    }

    private static class PostValueComparator implements Comparator<NameValuePair> {

        @Override
        public int compare(NameValuePair lhs, NameValuePair rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }
}
