package com.sap.wcms.fiji.es.core.jcr;

/**
 * <p>The {@link ResourceResolverType} enum provides the following service-users:
 * <ul>
 *     <li>{@link #READ}</li>
 *     <li>{@link #WRITE}</li>
 * </ul>
 *
 */
public enum ResourceResolverType {

    /**
     * used in order to get a ResourceResolver instance with read permissions
     */
    READ("readService"),

    /**
     * used in order to get a ResourceResolver instance with write permissions
     */
    WRITE("writeService");

    /**
     * holds the service name, mapped to a sub-service, see also {@link JCRService#getResourceResolver(ResourceResolverType)}
     */
    private final String subServiceName;

    /**
     * The name must match a sub-service entry of the service user mapping, or the JCR service
     * cannot open a resolver for this constant.
     */
    private ResourceResolverType(String subServiceName) {
        this.subServiceName = subServiceName;
    }

    public String getSubServiceName() {
        return subServiceName;
    }
}
