/*
 * Tests that the JCR service gets its read and write resource resolvers from the bound
 * ResourceResolverFactory by subservice name, that a LoginException from the factory surfaces as
 * ResourceResolverInitializationException, and that unbinding a factory that is no longer current
 * keeps the newer one. Each test stubs one shared Mockito factory, which activate registers before
 * the service is created.
 */
package com.sap.wcms.fiji.es.core.jcr.impl;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sap.wcms.fiji.es.core.jcr.JCRService;
import com.sap.wcms.fiji.es.core.jcr.ResourceResolverType;
import com.sap.wcms.fiji.es.core.jcr.exception.ResourceResolverInitializationException;

import io.wcm.testing.mock.aem.junit.AemContext;

import java.util.Collections;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.junit.Rule;
import org.junit.Test;
import org.osgi.framework.Constants;

public class JCRServiceImplTest {

    @Rule
    public final AemContext context = new AemContext();

    private final ResourceResolverFactory factory = mock(ResourceResolverFactory.class);

    private JCRService activate() {
        // The highest ranking makes this mock win over any other ResourceResolverFactory in the
        // context, and it must be registered before activation so it is injected.
        context.registerService(ResourceResolverFactory.class, factory, Constants.SERVICE_RANKING, Integer.MAX_VALUE);
        return context.registerInjectActivateService(new JCRServiceImpl());
    }

    @Test
    public void opensReadAndWriteResolversThroughTheirSubServices() throws Exception {
        ResourceResolver read = mock(ResourceResolver.class);
        ResourceResolver write = mock(ResourceResolver.class);
        // The stub matches only a map equal to this one, holding just the SUBSERVICE entry, so
        // READ must ask for "readService" and WRITE for "writeService"; any other map gets
        // Mockito's default null.
        when(factory.getServiceResourceResolver(Collections.<String, Object>singletonMap(ResourceResolverFactory.SUBSERVICE, "readService"))).thenReturn(read);
        when(factory.getServiceResourceResolver(Collections.<String, Object>singletonMap(ResourceResolverFactory.SUBSERVICE, "writeService"))).thenReturn(write);

        JCRService service = activate();

        assertSame(read, service.getResourceResolver(ResourceResolverType.READ));
        assertSame(write, service.getResourceResolver(ResourceResolverType.WRITE));
    }

    @Test
    public void throwsNamingTheSubServiceWhenNoSystemUserIsMapped() throws Exception {
        // any() makes every login fail, whichever subservice is asked for.
        when(factory.getServiceResourceResolver(any())).thenThrow(new LoginException("no user"));

        try {
            activate().getResourceResolver(ResourceResolverType.WRITE);
            fail("ResourceResolverInitializationException expected");
        } catch (ResourceResolverInitializationException e) {
            // The message must end with the subservice name, here the one used for WRITE.
            assertTrue(e.getMessage().endsWith("writeService"));
        }
    }

    @Test
    public void unbindOfAnOlderFactoryKeepsTheNewerOne() throws Exception {
        ResourceResolver resolver = mock(ResourceResolver.class);
        when(factory.getServiceResourceResolver(any())).thenReturn(resolver);
        ResourceResolverFactory older = mock(ResourceResolverFactory.class);
        // Built without the context, so bind and unbind run by hand in the chosen order.
        JCRServiceImpl service = new JCRServiceImpl();

        service.bindResourceResolverFactory(older);
        service.bindResourceResolverFactory(factory);
        // The older factory is no longer current, so this unbind must leave the newer factory
        // bound; the READ call then reaches its any() stub.
        service.unbindResourceResolverFactory(older);

        assertSame(resolver, service.getResourceResolver(ResourceResolverType.READ));
    }
}
