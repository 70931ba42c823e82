package com.zenretec.ads.implementation.network;

/**
 * A failed request: no reply, an unexpected status code or a reply that couldn't be decoded.
 */
public class PAAdResponseError extends PAAdResponse
{
    private String title;
    private int errorCode;
    private String reason;

    /**
     * Values are kept as given; none is checked or defaulted.
     */
    public PAAdResponseError(String title, int errorCode, String reason) {
        this.title = title;
        this.errorCode = errorCode;
        this.reason = reason;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
