/*
 * Gson-filled reply with a list of version-control entries. Each entry holds an action code, an
 * integer version code, a version string, update notes and a download link, all read-only.
 */
package com.norteno.dahai.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * initboot 返回的版本控制信息
 */
public class VersionBean {

    @SerializedName("version_control")
    private List<VersionControlBean> versionControl;

    public List<VersionControlBean> getVersionControl() {
        return versionControl;
    }

    /**
     * One entry of the version_control array; its fields have getters only, so their values come
     * only from JSON.
     */
    public static class VersionControlBean {
        /**
         * 1 强制更新，2 选择更新，其他不更新
         */
        @SerializedName("version_action")
        private int versionAction;

        /**
         * Integer build code, kept separate from the version_number string; an action value other
         * than 1 or 2, including the default 0 when the key is missing, means no update.
         */
        @SerializedName("version_code")
        private int versionCode;

        @SerializedName("version_number")
        private String versionNumber;

        @SerializedName("update_content")
        private String updateContent;

        @SerializedName("download_url")
        private String downloadUrl;

        public int getVersionAction() {
            return versionAction;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionNumber() {
            return versionNumber;
        }

        public String getUpdateContent() {
            return updateContent;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }
    }
}
