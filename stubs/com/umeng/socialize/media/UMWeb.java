// Stand-in for Umeng share's web-link media: keeps the link the share action records.
package com.umeng.socialize.media;

public class UMWeb {

    private final String url;

    public UMWeb(String url) {
        this.url = url;
    }

    /**
     * Title and description are dropped here; Umeng's UMWeb keeps them for the share.
     */
    public void setTitle(String title) {
    }

    public void setDescription(String description) {
    }

    public String toUrl() {
        return url;
    }
}
