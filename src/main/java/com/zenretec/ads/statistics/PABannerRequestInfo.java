package com.zenretec.ads.statistics;

/**
 * The record of one banner request: its network, what became of it, and how long the banner took
 * to arrive and its landing page to load and to be closed (seconds, -1 while not measured).
 */
public class PABannerRequestInfo
{
    //------Properties------
    private String adNetwork;
    private String bannerState;
    /**
     * Once set, this is never cleared: it overrides the banner state whatever the later success or
     * failure calls do.
     */
    private boolean pageFailed;

    private PAAdStopWatch bannerStopWatch;
    private PAAdStopWatch pageStopWatch;
    private PAAdStopWatch closeStopWatch;

    //------Methods------
    /**
     * A record is created when its request is sent, so the banner stopwatch starts here
     */
    public PABannerRequestInfo()
    {
        bannerState = "requested";
        pageFailed = false;
        bannerStopWatch = new PAAdStopWatch();
        pageStopWatch = new PAAdStopWatch();
        closeStopWatch = new PAAdStopWatch();
        // Only the banner stopwatch starts here. The page and close stopwatches wait for their
        // start calls, and each reads -1 until measured.
        bannerStopWatch.start();
    }

    public String getAdNetwork()
    {
        return adNetwork;
    }

    public void setAdNetwork(String adNetwork)
    {
        this.adNetwork = adNetwork;
    }

    public String getBannerState()
    {
        // "page failed" wins over "requested", "success" and "failed".
        return pageFailed ? "page failed" : bannerState;
    }

    public void setBannerSuccess()
    {
        bannerState = "success";
    }

    public void setBannerFailed()
    {
        bannerState = "failed";
    }

    public void setPageFailed()
    {
        pageFailed = true;
    }

    /**
     * Stopped when the reply to the banner request arrives
     */
    public void stopBannerStopWatch()
    {
        // If this is never called, the banner duration stays -1.
        bannerStopWatch.stop();
    }

    public void startPageStopWatch()
    {
        pageStopWatch.start();
    }

    public void stopPageStopWatch()
    {
        pageStopWatch.stop();
    }

    public void startCloseStopWatch()
    {
        closeStopWatch.start();
    }

    public void stopCloseStopWatch()
    {
        closeStopWatch.stop();
    }

    /**
     * In seconds, or -1 while not measured; the same holds for the two durations below.
     */
    public double getBannerRequestDuration()
    {
        return bannerStopWatch.getDuration();
    }

    public double getPageLoadDuration()
    {
        return pageStopWatch.getDuration();
    }

    public double getPageCloseDuration()
    {
        return closeStopWatch.getDuration();
    }
}
