package com.sap.wcms.fiji.es.core.jcr;

import com.sap.wcms.fiji.es.core.jcr.exception.ResourceResolverInitializationException;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * <p>The {@link JCRService} interface
 *
 */
public interface JCRService {

    /**
     * <p>Gets a {@link ResourceResolver} based on the {@link ResourceResolverType}, see also {@link ResourceResolverType#getSubServiceName()}
     *
     * @param resourceResolverType
     *      indicates the desired service name
     * @return {@link ResourceResolver}
     *      with the appropriate priorities required by the {@link ResourceResolverType}
     * @throws {@link ResourceResolverInitializationException}
     *      if it was not enable to initialize a {@link ResourceResolver}
     */
    ResourceResolver getResourceResolver(ResourceResolverType resourceResolverType) throws ResourceResolverInitializationException;
}
