package com.sap.wcms.fiji.es.core.sitemap;

/**
 * <p>The {@link PageXmlElement} class holds the values of one url entry of the sitemap
 *
 */
public class PageXmlElement {

    private final String loc;

    private final String lastmod;

    private final String changefreq;

    private final Double priority;

    /**
     * <p>Creates an instance of {@link PageXmlElement}
     *
     * @param loc
     *      the absolute location of the page
     * @param lastmod
     *      the last modification date of the page
     * @param changefreq
     *      how often the page is likely to change
     * @param priority
     *      the priority of the page relative to the other pages of the site
     */
    public PageXmlElement(String loc, String lastmod, String changefreq, Double priority) {
        this.loc = loc;
        this.lastmod = lastmod;
        this.changefreq = changefreq;
        this.priority = priority;
    }

    public String getLoc() {
        return loc;
    }

    public String getLastmod() {
        return lastmod;
    }

    public String getChangefreq() {
        return changefreq;
    }

    public Double getPriority() {
        return priority;
    }
}
