package com.sap.wcms.fiji.es.core;

import com.day.cq.commons.Externalizer;
import com.sap.wcms.fiji.es.core.jcr.impl.JCRServiceImpl;
import com.sap.wcms.fiji.es.core.sitemap.SitemapServlet;

import io.wcm.testing.mock.aem.context.AemContextImpl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;

import javax.servlet.Servlet;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.framework.ServiceReference;

/**
 * <p>A stand-in for the content-management host, built on wcm.io AEM Mocks: it loads content under /content,
 * activates the bundle's components through their descriptors and serves one GET of the sitemap servlet.
 *
 * <p>Usage: StandInHost content.json [contentPath]
 *
 */
public final class StandInHost {

    private StandInHost() {};

    public static void main(String[] args) throws Exception {
        AemContextImpl context = start(args[0], true);
        System.out.println(getSitemap(context, args.length > 1 ? args[1] : null));
        // The mock's worker threads never end by themselves.
        System.exit(0);
    }

    /**
     * <p>Sets up the host with the content of <tt>contentFile</tt> under /content and the bundle's components; with
     * <tt>externalizer</tt> the resource resolver adapts to the Externalizer service, as in the host.
     */
    public static AemContextImpl start(String contentFile, boolean externalizer) throws Exception {
        AemContextImpl context = new AemContextImpl() {
            {
                setResourceResolverType(ResourceResolverType.RESOURCERESOLVER_MOCK);
                setUp();
            }
        };
        try (InputStream content = new FileInputStream(contentFile)) {
            context.load().json(content, "/content");
        }
        context.registerInjectActivateService(new JCRServiceImpl());
        context.registerInjectActivateService(new SitemapServlet());
        if (externalizer) {
            context.registerAdapter(ResourceResolver.class, Externalizer.class, context.getService(Externalizer.class));
        }
        return context;
    }

    /**
     * <p>Serves a GET to the servlet registered at /bin/sitemap.xml, with <tt>contentPath</tt> as parameter unless
     * it is <code>null</code>, and returns the response body.
     */
    public static String getSitemap(AemContextImpl context, String contentPath) throws Exception {
        ServiceReference<Servlet> reference = context.bundleContext()
                .getServiceReferences(Servlet.class, "(sling.servlet.paths=/bin/sitemap.xml)").iterator().next();
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
        request.setMethod("GET");
        if (contentPath != null) {
            request.setParameterMap(Collections.<String, Object>singletonMap("contentPath", contentPath));
        }
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        context.bundleContext().getService(reference).service(request, response);
        return response.getOutputAsString();
    }
}
