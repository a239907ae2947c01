package com.sap.wcms.fiji.es.core;

/**
 * The class that holds the overall constants used across the system
 *
 */
public final class Constants {

    /**
     * The FIJI_ES_BUNDLE_NAME_FILTER constant is a regular expression matching the bundle names
     */
    public static final String FIJI_ES_BUNDLE_NAME_FILTER = "com\\.sap\\.wcms\\.fiji\\.es\\..*";

    /**
     * The FIJI_ES_BASE_PACKAGE constant is used in order to point the base package
     */
    public static final String FIJI_ES_BASE_PACKAGE = "com.sap.wcms.fiji.es";

    /**
     * Declaring private constructor
     */
    private Constants() {};
    
}
