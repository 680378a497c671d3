// Stand-in for the Polyv video SDK's download failure reason.
package com.easefun.polyvsdk;

public class PolyvDownloaderErrorReason {

    public enum ErrorType {
        ZIP_DOWNLOAD_ERROR,
        ZIP_HTTP_CODE_ERROR,
        DOWNLOAD_ZIP_FILE_LENGTH_ERROR,
        NETWORK_DENIED,
        VIDEO_DOWNLOAD_ERROR,
        DOWNLOAD_VIDEO_FILE_LENGTH_ERROR,
        VIDEO_HTTP_CODE_ERROR,
        QUESTION_FORMAT_JSON_ERROR,
        GET_VIDEO_INFO_ERROR,
        M3U8_NOT_DATA
    }

    private final ErrorType type;

    public PolyvDownloaderErrorReason(ErrorType type) {
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }
}
