/*
 * Turns a ResourceResolverType into a Sling service resource resolver by passing its sub-service
 * name to the injected ResourceResolverFactory. The component runtime sets and clears the factory
 * through the bind and unbind methods, and getResourceResolver needs it bound. A LoginException
 * from the factory is logged and rethrown as a checked ResourceResolverInitializationException
 * that names the sub-service.
 */
package com.sap.wcms.fiji.es.core.jcr.impl;

import com.sap.wcms.fiji.es.core.jcr.JCRService;
import com.sap.wcms.fiji.es.core.jcr.ResourceResolverType;
import com.sap.wcms.fiji.es.core.jcr.exception.ResourceResolverInitializationException;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The {@link JCRServiceImpl} class is described by
 * {@link Component(label = "FIJI ES - JCR Service", immediate = true)}
 *
 */
@Service
@Component(label = "FIJI ES - JCR Service", immediate = true)
public class JCRServiceImpl implements JCRService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JCRServiceImpl.class);

    /**
     * A reference to {@link ResourceResolverFactory}
     */
    @Reference
    ResourceResolverFactory resourceResolverFactory;

    @Override
    public ResourceResolver getResourceResolver(ResourceResolverType resourceResolverType) throws ResourceResolverInitializationException {

        Map<String, Object> authenticationInfo = new HashMap<String, Object>();
        // The SUBSERVICE key picks the service-user mapping for this bundle. For example, READ
        // puts "readService" under it.
        authenticationInfo.put(ResourceResolverFactory.SUBSERVICE, resourceResolverType.getSubServiceName());
        try {
            // The resolver is opened here and never closed in this class, so the caller must close
            // it.
            return resourceResolverFactory.getServiceResourceResolver(authenticationInfo);
        } catch (LoginException e) {
            LOGGER.error("The desired sub-service doesn't exist; {}", e.getMessage(), e);
            throw new ResourceResolverInitializationException("There is no system-user mapped to the " + resourceResolverType.getSubServiceName());
        }
    }

    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        // The field is cleared only when the factory being unbound is the one held. An unbind of
        // an older reference that arrives after a rebind then keeps the current factory.
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }
}
