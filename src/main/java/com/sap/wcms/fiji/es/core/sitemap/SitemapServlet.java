/*
 * Answers GET requests on /bin/sitemap.xml with a Sitemaps XML document for the page named by the
 * contentPath request parameter. getPageElementList resolves that page and collects it, its valid
 * children and their valid children through getPages and getChildPages. Each page becomes a
 * PageXmlElement with an externalized .html link, a formatted last-modified date, and a fixed
 * change frequency and priority. getSitemapDocument wraps these in a urlset root using
 * adaptPageElement for each url entry, and doGet writes the result to the response.
 */
package com.sap.wcms.fiji.es.core.sitemap;

import com.day.cq.commons.Externalizer;
import com.day.cq.wcm.api.Page;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet generates sitemap for a page provided, its child pages and their child pages, according to
 * Sitemaps XML protocol http://www.sitemaps.org/protocol.html
 *
 */
// @formatter:off
@SlingServlet(paths = "/bin/sitemap.xml", methods = "GET", label = "Sitemap Generation Servlet",
description = "Sitemap Generation Servlet", name = "Sitemap Generation Servlet")
@Properties(@Property(name = "service.description", value = "Site map servlet"))
// @formatter:on
public class SitemapServlet extends SlingAllMethodsServlet {

    private static final long serialVersionUID = 9192313797008989927L;

    private static final Logger LOGGER = LoggerFactory.getLogger(SitemapServlet.class);

    private static final String RESPONSE_ENCODING = "utf-8";
    private static final String RESPONSE_CONTENT_TYPE = "text/xml; charset=utf-8";
    /**
     * Name of the request parameter that holds the repository path of the page the sitemap starts
     * from.
     */
    private static final String CONTENT_PATH = "contentPath";

    private static final Namespace DEFAULT_NAMESPACE = Namespace.getNamespace("http://www.sitemaps.org/schemas/sitemap/0.9");
    private static final Namespace SCHEMA_NAMESPACE = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    private static final Namespace XHTML_NAMESPACE = Namespace.getNamespace("xhtml", "http://www.w3.org/1999/xhtml");

    private static final String SCHEMA_LOCATION_ATTRIBUTE_NAME = "schemaLocation";
    private static final String SCHEMA_LOCATION_ATTRIBUTE_VALUE = "http://www.sitemaps.org/schemas/sitemap/0.9 http://www.sitemaps.org/schemas/sitemap/0.9/sitemap.xsd";
    private static final String ROOT_ELEMENT_NAME = "urlset";
    private static final String URL_ELEMENT_NAME = "url";
    private static final String LOCATION_ELEMENT_NAME = "loc";
    private static final String LAST_MODIFIED_ELEMENT_NAME = "lastmod";
    private static final String CHANGEFREQ_ELEMENT_NAME = "changefreq";
    private static final String PRIORITY_ELEMENT_NAME = "priority";

    private static final String HTML_EXTENSION = ".html";
    private static final String DEFAULT_CHANGE_FREQUENCY = "monthly";
    private static final Double DEFAULT_PRIORITY = 0.5;
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZ";

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException {

        // Encoding and content type are set before getWriter is called, because the servlet writer
        // takes its charset at that point.
        response.setCharacterEncoding(RESPONSE_ENCODING);
        response.setContentType(RESPONSE_CONTENT_TYPE);

        XMLOutputter outputter = new XMLOutputter();

        PrintWriter printWriter = null;
        try {

            // The page list is gathered and the document built before the writer is opened. An
            // empty list still yields a valid, empty urlset.
            Document document = getSitemapDocument(getPageElementList(request));
            printWriter = response.getWriter();
            outputter.output(document, printWriter);

        } catch (IOException e) {
            // The error is only logged. The response status is not changed, and any partial output
            // stays as written.
            LOGGER.error("Failed to construct an xml document", e);
        } finally {
            // Handles the null writer left when the failure happens before getWriter returns.
            IOUtils.closeQuietly(printWriter);
        }
    }

    public Document getSitemapDocument(List<PageXmlElement> items) {
        Element rootElement = new Element(ROOT_ELEMENT_NAME, DEFAULT_NAMESPACE);
        rootElement.addNamespaceDeclaration(XHTML_NAMESPACE);
        rootElement.addNamespaceDeclaration(SCHEMA_NAMESPACE);
        // Puts xsi:schemaLocation on the root so validators can find the sitemap XSD.
        rootElement.setAttribute(SCHEMA_LOCATION_ATTRIBUTE_NAME, SCHEMA_LOCATION_ATTRIBUTE_VALUE, SCHEMA_NAMESPACE);

        for (PageXmlElement item : items) {
            rootElement.addContent(adaptPageElement(item));
        }
        return new Document(rootElement);
    }

    private Element adaptPageElement(PageXmlElement item) {

        Element element = new Element(URL_ELEMENT_NAME, DEFAULT_NAMESPACE);
        Element locElement = new Element(LOCATION_ELEMENT_NAME, DEFAULT_NAMESPACE);
        locElement.addContent(item.getLoc());
        element.addContent(locElement);

        // lastmod is left out when the page had no modification date, because getPageElementList
        // passes an empty string in that case.
        if (StringUtils.isNotEmpty(item.getLastmod())) {
            Element lastModElement = new Element(LAST_MODIFIED_ELEMENT_NAME, DEFAULT_NAMESPACE);
            lastModElement.addContent(item.getLastmod());
            element.addContent(lastModElement);
        }

        Element changeFreq = new Element(CHANGEFREQ_ELEMENT_NAME, DEFAULT_NAMESPACE);
        changeFreq.addContent(item.getChangefreq());
        element.addContent(changeFreq);

        Element priority = new Element(PRIORITY_ELEMENT_NAME, DEFAULT_NAMESPACE);
        // The Double is written in its Java string form, so the default priority appears as 0.5.
        priority.addContent(String.valueOf(item.getPriority()));
        element.addContent(priority);

        return element;
    }

    private List<PageXmlElement> getPageElementList(SlingHttpServletRequest request) {

        List<PageXmlElement> pageList = new ArrayList<PageXmlElement>();

        ResourceResolver resourceResolver = request.getResourceResolver();
        Externalizer externalizer = resourceResolver.adaptTo(Externalizer.class);

        // If the path resolves to no resource, or no Externalizer can be adapted, an empty list is
        // returned and the output is a urlset with no entries.
        Resource parentResource = resourceResolver.getResource(request.getParameter(CONTENT_PATH));
        if (parentResource == null || externalizer == null) {
            return pageList;
        }

        // A resource that is not a page adapts to null, which also leaves the list empty.
        Page parentPage = parentResource.adaptTo(Page.class);

        if (parentPage != null) {
            for (Page page : getPages(parentPage)) {

                // The path plus .html is first mapped through the resolver's resource mappings and
                // then made absolute with the request scheme. For example, /content/site/en
                // becomes the mapped form of /content/site/en.html, prefixed by the externalized
                // host.
                String pageLink = externalizer.absoluteLink(request, request.getScheme(), resourceResolver.map(page.getPath() + HTML_EXTENSION));
                Calendar calendar = page.getLastModified();
                // A missing modification date becomes an empty string, which makes
                // adaptPageElement omit lastmod.
                String lastModified =
                        calendar != null ? DateFormatUtils.format(calendar, DATE_FORMAT) : StringUtils.EMPTY;

                pageList.add(new PageXmlElement(pageLink, lastModified, DEFAULT_CHANGE_FREQUENCY, DEFAULT_PRIORITY));
            }

        }

        return pageList;
    }

    /**
     * Collects pages two levels deep in depth-first order: the root first, then each child
     * followed by its own children. The root is not checked for validity, and grandchildren's
     * descendants are never reached.
     */
    private List<Page> getPages(Page parentPage) {
        List<Page> siteMap = new ArrayList<Page>();

        siteMap.add(parentPage);

        for (Page page : getChildPages(parentPage)) {
            siteMap.add(page);
            for (Page subPage : getChildPages(page)) {
                siteMap.add(subPage);
            }
        }
        return siteMap;
    }

    private List<Page> getChildPages(Page parent) {
        List<Page> result = new ArrayList<Page>();

        // The null check lets a null parent produce an empty list.
        if (parent != null) {
            Iterator<Page> children = parent.listChildren();
            while (children.hasNext()) {
                Page child = children.next();
                // Invalid children are dropped, and because getPages only descends into the
                // returned pages, their children are skipped too.
                if (child.isValid()) {
                    result.add(child);
                }
            }
        }
        return result;
    }
}
