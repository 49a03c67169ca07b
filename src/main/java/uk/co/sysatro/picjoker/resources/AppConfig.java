/*
 * Holds the application-wide settings read from an "application" XML element: server addresses,
 * cache size, white-line mode and version numbers. One parsed instance is published through the
 * static setInstance/getInstance pair, and ServerUrlProvider reads it from there. The three URL
 * getters fall back to built-in server addresses when their attribute is null or empty, so callers
 * always receive a non-empty string.
 */
package uk.co.sysatro.picjoker.resources;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("application")
public class AppConfig {

    public static final String WHITE_LINE_VISIBLE = "visible";
    public static final String WHITE_LINE_GONE = "gone";
    public static final String WHITE_LINE_HIDDEN = "hidden";

    /**
     * Shared instance; it stays null until setInstance is called, so getInstance callers must run
     * after the configuration has been loaded and published.
     */
    private static AppConfig instance;

    @XStreamAsAttribute
    @XStreamAlias("resources-url")
    private String resourcesUrl;

    @XStreamAsAttribute
    @XStreamAlias("resources-reserve-url")
    private String resourcesReserveUrl;

    @XStreamAsAttribute
    @XStreamAlias("statistics-url")
    private String statisticsUrl;

    @XStreamAsAttribute
    @XStreamAlias("cache-size")
    private long cacheSize = Long.MAX_VALUE;

    @XStreamAsAttribute
    @XStreamAlias("white-line")
    private String whiteLine;

    @XStreamAsAttribute
    @XStreamAlias("version")
    private int version;

    @XStreamAsAttribute
    @XStreamAlias("upper-level-version")
    private int upperLevelVersion;

    @XStreamAsAttribute
    @XStreamAlias("min-app-version")
    private int minAppVersion;

    static void setInstance(AppConfig instance) {
        AppConfig.instance = instance;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public String getResourcesUrl() {
        // An empty attribute counts as absent: resources-url="" yields the built-in main address,
        // while any non-empty text is returned unchanged.
        return (resourcesUrl != null && resourcesUrl.length() != 0) ?
                resourcesUrl : "http://main-server.example/photogenius/remote-resources";
    }

    public String getStatisticsUrl() {
        return (statisticsUrl != null && statisticsUrl.length() != 0) ?
                statisticsUrl : "http://main-server.example/photogenius/statistics/service/collector/";
    }

    public String getWhiteLine() {
        return whiteLine;
    }

    public int getVersion() {
        return version;
    }

    public int getMinAppVersion() {
        return minAppVersion;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public String getResourcesReserveUrl() {
        // Same null-or-empty rule as getResourcesUrl, with a separate built-in reserve address as
        // the fallback.
        return (resourcesReserveUrl != null && resourcesReserveUrl.length() != 0)
                ? resourcesReserveUrl : "http://reserve-server.example/photogenius/remote-resources";
    }

    public int getUpperLevelVersion() {
        return upperLevelVersion;
    }

    public void setUpperLevelVersion(int upperLevelVersion) {
        this.upperLevelVersion = upperLevelVersion;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
