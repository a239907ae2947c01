package com.sap.wcms.fiji.es.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * <p>The {@link ConfigurationUtils} class provides multiple methods to help with the OSGi properties
 *
 */
public class ConfigurationUtils {

    /**
     * Declaring private constructor
     */
    private ConfigurationUtils() {

    }

    /**
     * <p>Returns the string value of the property <tt>propertyName</tt>.
     * If the property value is <code>null</code>,
     * <tt>null</tt> is returned.
     * 
     * @param props
     *        the configuration properties
     * @param propertyName
     *        the property name
     * @return the string value of property defined by <tt>propertyName</tt>.
     */
    public static String resolveStringProperty(Map<String, Object> props, String propertyName) {

        // Delegates with isRequired false, so a missing value returns null and never throws.
        return resolveStringProperty(props, propertyName, false);
    }

    /**
     * Only a null value is replaced by defaultValue; a present empty string is returned as is.
     * Non-string values go through String.valueOf, so Integer 5 becomes "5".
     */
    public static String resolveStringProperty(Map<String, Object> props, String propertyName, String defaultValue) {
        Object propValue = props.get(propertyName);
        String result = propValue != null ? String.valueOf(propValue) : null;
        return StringUtils.defaultString(result, defaultValue);
    }

    /**
     * <p>
     * If the <tt>isRequired</tt> flag is <code>true</code> and the property value is <code>null</code> or empty,
     * then an exception will be thrown.
     * </p>
     * 
     * @param props
     *        the configuration properties
     * @param propertyName
     *        the property name
     * @param isRequired
     *        whether the property is required
     * @return the string value of the property defined by <tt>propertyName</tt>.
     * @throws NullPointerException
     *         if the property is required and its value is <code>null</code>
     * @throws IllegalArgumentException
     *         if the property is required and its value is empty
     */
    public static String resolveStringProperty(Map<String, Object> props, String propertyName, boolean isRequired) {

        Object propValue = props.get(propertyName);
        String result = propValue != null ? String.valueOf(propValue) : null;

        if (isRequired) {
            // Validate.notEmpty throws NullPointerException for a missing value and
            // IllegalArgumentException for an empty string.
            Validate.notEmpty(result, String.format("Property %s can't be null or empty", propertyName));
        }
        return result;
    }

    /**
     * <p>Returns the Long value of the property <tt>propertyName</tt>.
     * If the property value cannot be parsed as a Long value or is <code>null</code>,
     * the <code>defaultValue</code> is returned.
     * 
     * @param props
     *        the configuration properties
     * @param propertyName
     *        the property name
     * @param defaultValue
     *        default value to return in case the Long value of the property is <code>null</code>
     * @return the Long value of property defined by <tt>propertyName</tt>.
     */
    public static long resolveLongProperty(Map<String, Object> props, String propertyName, long defaultValue) {

        Object propValue = props.get(propertyName);
        String stringProperty = propValue != null ? String.valueOf(propValue) : null;
        // NumberUtils.toLong returns defaultValue for null, empty, non-numeric or out-of-range
        // text. "1.5" also yields the default, while "42" yields 42.
        return NumberUtils.toLong(stringProperty, defaultValue);
    }

    /**
     * Returns the boolean value of the property or fallback on the default value.
     * 
     * @param props
     *        the configuration properties
     * @param propertyName
     *        the property name
     * @param defaultValue
     *        default value to return in case the value of the property is <code>null</code>
     * @return the boolean value of the property or the default value if property value is <code>null</code>
     */
    public static boolean resolveBooleanProperty(Map<String, Object> props, String propertyName, boolean defaultValue) {

        Object propValue = props.get(propertyName);
        // Any present value that BooleanUtils does not read as true, such as "true", "yes" or
        // "on", gives false rather than the default. Only a missing value falls back.
        Boolean result = propValue != null ? BooleanUtils.toBoolean(String.valueOf(propValue)) : null;
        return BooleanUtils.toBooleanDefaultIfNull(result, defaultValue);
    }

    /**
     * <p>Returns a list of string values from an array property defined at <tt>propertyName</tt> within the provided map.
     * 
     * @param props
     *        the configuration properties
     * @param propertyName
     *        the property name
     * @return a list of string values from the <tt>propertyName</tt> property within the provided <tt>props</tt> map.
     * @throws IllegalArgumentException
     *         if the props map does not contain an array from the <tt>propertyName</tt> property.
     */
    public static List<String> resolveArrayProperty(Map<String, Object> props, String propertyName) {

        // A missing or null value also throws, since instanceof is false for null. A single String
        // value is rejected too.
        if (!(props.get(propertyName) instanceof String[])) {
            throw new IllegalArgumentException("Map doesn't contain array!");
        }

        List<String> result;
        String[] paths = (String[]) props.get(propertyName);
        if (null == paths || paths.length < 1) {
            result = new ArrayList<String>();
        } else {
            // Arrays.asList gives a fixed-size view of the configuration array: add and remove
            // throw, and set writes into that array.
            result = Arrays.asList(paths);
        }
        return result;
    }
}
