/*
 * Runs the sitemap servlet through StandInHost on the sample content, checking the url entries
 * written for a site page and its children, and that an unknown path, no parameter, a non-page
 * path or a host without an Externalizer each give an empty urlset.
 */
package com.sap.wcms.fiji.es.core.sitemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.wcms.fiji.es.core.StandInHost;

import io.wcm.testing.mock.aem.context.AemContextImpl;

import org.junit.Test;

public class SitemapServletTest {

    private static final String SAMPLE_CONTENT = "src/test/resources/sample-content.json";

    /**
     * Tail of a self-closed urlset element, which is all that follows the namespaces when no url
     * is written.
     */
    private static final String EMPTY_URLSET_END = "sitemap.xsd\" />";

    @Test
    public void listsThePageAndTwoLevelsOfValidChildPages() throws Exception {
        String sitemap = StandInHost.getSitemap(StandInHost.start(SAMPLE_CONTENT, true), "/content/site");

        // Cutting at the first url drops the XML declaration and the opening urlset tag; the
        // expected order is the page, then each child followed by its own children.
        assertEquals(url("site", "2026-01-15T10:30:00+01:00")
                + url("site/products", "2026-02-02T08:00:00+01:00")
                + url("site/products/laptops", "2026-03-03T12:00:00+01:00")
                + url("site/about", null)
                + "</urlset>", sitemap.substring(sitemap.indexOf("<url>")).trim());
    }

    @Test
    public void writesAnEmptyUrlsetWithoutAPageOrAnExternalizer() throws Exception {
        AemContextImpl context = StandInHost.start(SAMPLE_CONTENT, true);
        assertTrue(StandInHost.getSitemap(context, "/content/unknown").trim().endsWith(EMPTY_URLSET_END));
        assertTrue(StandInHost.getSitemap(context, null).trim().endsWith(EMPTY_URLSET_END));
        assertTrue(StandInHost.getSitemap(context, "/content/site/jcr:content").trim().endsWith(EMPTY_URLSET_END));

        // A second host without the Externalizer adapter gives an empty urlset even for a valid
        // page.
        AemContextImpl noExternalizer = StandInHost.start(SAMPLE_CONTENT, false);
        assertTrue(StandInHost.getSitemap(noExternalizer, "/content/site").trim().endsWith(EMPTY_URLSET_END));
    }

    private static String url(String path, String lastmod) {
        return "<url><loc>http://localhost/content/" + path + ".html</loc>"
                + (lastmod != null ? "<lastmod>" + lastmod + "</lastmod>" : "")
                + "<changefreq>monthly</changefreq><priority>0.5</priority></url>";
    }
}
