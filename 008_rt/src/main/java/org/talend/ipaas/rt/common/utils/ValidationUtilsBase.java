package org.talend.ipaas.rt.common.utils;

import java.util.Collection;
import java.util.Map;

import org.talend.ipaas.rt.common.exception.WrongArgumentException;

/**
 * Basic simple validation utility class to make basic checkings in different places without repeating same code over and over.
 */
public abstract class ValidationUtilsBase {

    protected ValidationUtilsBase() {
    }

    /**
     * Brain-dead simple checkings for boundary extremes and specific type checkings.
     */

    /**
     * Check whether the specified expression is not null - throw illegal argument exception immediately otherwise.
     *
     * @exception IllegalArgumentException if the specified expression is null.
     *
     * @param argument the object reference to check for null.
     * @param argumentName the symbolic name of the objects' reference.
     */
    public static void throwIfNull(Object argument, String argumentName) throws IllegalArgumentException {

        if (argument == null) {
            throw new IllegalArgumentException(argumentName + " is null.");
        }
    }

    /**
     * Check whether specified string has non zero length - throw exception immediately otherwise.
     *
     * @exception IllegalArgumentException if the string is empty or null.
     *
     * @param argument string to check for emptiness.
     * @param argumentName the symbolic name of the objects' reference.
     */
    public static void throwIfEmpty(String argument, String argumentName) throws IllegalArgumentException {

        // The null check comes first, so a null string reports "is null" rather than failing on
        // isEmpty.
        throwIfNull(argument, argumentName);

        if (argument.isEmpty()) {
            throw new IllegalArgumentException(argumentName + " is empty.");
        }
    }

    /**
     * Check whether specified array has non zero length - throw exception immediately otherwise.
     *
     * @exception IllegalArgumentException if the array is empty or null.
     *
     * @param argument array to check for emptiness.
     * @param argumentName the symbolic name of the objects' reference.
     */
    public static void throwIfEmpty(String[] argument, String argumentName) throws IllegalArgumentException {

        throwIfNull(argument, argumentName);

        if (argument.length == 0) {
            throw new IllegalArgumentException(argumentName + " is empty.");
        }
    }

    /**
     * Check whether specified array has non zero length - throw exception immediately otherwise.
     *
     * @exception IllegalArgumentException if the array is empty or null.
     *
     * @param argument array to check for emptiness.
     * @param argumentName the symbolic name of the objects' reference.
     */
    public static void throwIfEmpty(byte[] argument, String argumentName) throws IllegalArgumentException {

        throwIfNull(argument, argumentName);

        if (argument.length == 0) {
            throw new IllegalArgumentException(argumentName + " is empty.");
        }
    }

    /**
     * Check whether specified collection has non zero length - throw exception immediately otherwise.
     *
     * @exception IllegalArgumentException if the collection is empty or null.
     *
     * @param argument collection to check for emptiness.
     * @param argumentName the symbolic name of the objects' reference.
     */
    public static void throwIfEmpty(Collection<?> argument, String argumentName) throws IllegalArgumentException {

        throwIfNull(argument, argumentName);

        if (argument.isEmpty()) {
            throw new IllegalArgumentException(argumentName + " is empty.");
        }
    }

    /**
     * Check whether specified value is not a negative value - throw illegal argument exception immediately otherwise.
     *
     * @exception IllegalArgumentException if the specified argument is a negative value.
     *
     * @param argument integer value to check.
     * @param argumentName name of the argument being checked.
     */
    public static void throwIfNegative(Integer argument, String argumentName) throws IllegalArgumentException {

        throwIfNull(argument, argumentName);

        if (argument < 0) {
            throw new IllegalArgumentException(argumentName + " is negative.");
        }
    }

    /**
     * Check whether specified value is not 0 - throw illegal argument exception immediately otherwise.
     *
     * @exception IllegalArgumentException if the specified argument is zero.
     *
     * @param argument integer value to check.
     * @param argumentName name of the argument being checked.
     */
    public static void throwIfZero(Integer argument, String argumentName) throws IllegalArgumentException {

        throwIfNull(argument, argumentName);

        if (argument == 0) {
            throw new IllegalArgumentException(argumentName + " is zero.");
        }
    }

    /**
     * Check whether specified string is not blank - throw illegal argument exception immediately otherwise.
     *
     * @exception IllegalArgumentException if the specified string is empty, null or contains only whitespace characters.
     *
     * @param argument string to check for blankness.
     * @param argumentName name of the argument being checked.
     */
    public static void throwIfBlank(String argument, String argumentName) throws IllegalArgumentException {

        // Goes through throwIfEmpty, so a null string reports "is null" and an empty string
        // reports "is empty" before the blank check is reached.
        throwIfEmpty(argument, argumentName);

        if (argument.trim().isEmpty()) {
            throw new IllegalArgumentException(argumentName + " is blank.");
        }
    }

    /**
     * Check whether the specified expression is not null - throw illegal argument exception immediately otherwise.
     *
     * @exception WrongArgumentException if the specified expression is null.
     *
     * @param argument the object reference to check for null.
     * @param argumentName the symbolic name of the objects' reference.
     */
    public static void validateNotNull(Object argument, String argumentName) throws WrongArgumentException {
        if (argument == null) {
            throw new WrongArgumentException(argumentName + " is null.");
        }
    }

    /**
     * Check whether specified string has non zero length - throw exception immediately otherwise.
     *
     * @exception WrongArgumentException if the string is empty or null.
     *
     * @param argument string to check for emptiness.
     * @param argumentName the symbolic name of the objects' reference.
     */
    public static void validateNotEmpty(String argument, String argumentName) throws WrongArgumentException {
        validateNotNull(argument, argumentName);

        if (argument.isEmpty()) {
            throw new WrongArgumentException(argumentName + " is empty.");
        }
    }

    /**
     * Check whether specified array has non zero length - throw exception immediately otherwise.
     *
     * @exception WrongArgumentException if the array is empty or null.
     *
     * @param argument array to check for emptiness.
     * @param argumentName the symbolic name of the objects' reference.
     */
    public static void validateNotEmpty(String[] argument, String argumentName) throws IllegalArgumentException {
        validateNotNull(argument, argumentName);

        if (argument.length == 0) {
            throw new WrongArgumentException(argumentName + " is empty.");
        }
    }

    /**
     * Check whether specified array has non zero length - throw exception immediately otherwise.
     *
     * @exception WrongArgumentException if the array is empty or null.
     *
     * @param argument array to check for emptiness.
     * @param argumentName the symbolic name of the objects' reference.
     */
    public static void validateNotEmpty(byte[] argument, String argumentName) throws IllegalArgumentException {
        validateNotNull(argument, argumentName);

        if (argument.length == 0) {
            throw new WrongArgumentException(argumentName + " is empty.");
        }
    }

    /**
     * Check whether specified collection has non zero length - throw exception immediately otherwise.
     *
     * @exception WrongArgumentException if the collection is empty or null.
     *
     * @param argument collection to check for emptiness.
     * @param argumentName the symbolic name of the objects' reference.
     */
    public static void validateNotEmpty(Collection<?> argument, String argumentName) throws IllegalArgumentException {
        validateNotNull(argument, argumentName);

        if (argument.isEmpty()) {
            throw new WrongArgumentException(argumentName + " is empty.");
        }
    }

    /**
     * Check whether specified map has non zero length - throw illegal argument exception immediately otherwise.
     *
     * @exception WrongArgumentException if the map is empty or null.
     *
     * @param argument map to check for emptiness.
     * @param argumentName name of the argument being checked.
     */
    public static void validateNotEmpty(Map<?, ?> argument, String argumentName) throws IllegalArgumentException {
        validateNotNull(argument, argumentName);

        if (argument.isEmpty()) {
            throw new WrongArgumentException(argumentName + " is empty.");
        }
    }

    /**
     * Check whether specified string is not blank - throw illegal argument exception immediately otherwise.
     *
     * @exception WrongArgumentException if the specified string is empty, null or contains only whitespace characters.
     *
     * @param argument string to check for blankness.
     * @param argumentName name of the argument being checked.
     */
    public static void validateNotBlank(String argument, String argumentName) throws WrongArgumentException {
        // Null and empty strings report those reasons first, and only whitespace-only text reports
        // "is blank".
        validateNotEmpty(argument, argumentName);

        if (argument.trim().isEmpty()) {
            throw new WrongArgumentException(argumentName + " is blank.");
        }
    }

    /**
     * Check whether specified value is not a negative value - throw illegal argument exception immediately otherwise.
     *
     * @exception IllegalArgumentException if the specified argument is a negative value.
     *
     * @param argument integer value to check.
     * @param argumentName name of the argument being checked.
     */
    public static void validateNotNegative(Integer argument, String argumentName) throws IllegalArgumentException {
        validateNotNegative(argument, argumentName, argumentName + " is negative.");
    }

    /**
     * Check whether specified value is not a negative value - throw illegal argument exception immediately otherwise.
     *
     * @exception IllegalArgumentException if the specified argument is a negative value.
     *
     * @param argument integer value to check.
     * @param argumentName name of the argument being checked.
     */
    public static void validateNotNegative(Integer argument, String argumentName, String message) throws IllegalArgumentException {
        validateNotNull(argument, argumentName);

        if (argument < 0) {
            throw new WrongArgumentException(message);
        }
    }

    /**
     * Check whether specified value is not a negative value - throw illegal argument exception immediately otherwise.
     *
     * @exception IllegalArgumentException if the specified argument is a negative value.
     *
     * @param argument integer value to check.
     * @param argumentName name of the argument being checked.
     */
    public static void validateNotNegative(Long argument, String argumentName) throws IllegalArgumentException {
        validateNotNull(argument, argumentName);

        if (argument < 0L) {
            throw new WrongArgumentException(argumentName + " is negative.");
        }
    }

    /**
     * Check whether specified value is not a 0 value - throw illegal argument exception immediately otherwise.
     *
     * @exception IllegalArgumentException if the specified argument is zero.
     *
     * @param argument integer value to check.
     * @param argumentName name of the argument being checked.
     */
    public static void validateNotZero(Integer argument, String argumentName) throws IllegalArgumentException {
        validateNotNull(argument, argumentName);

        if (argument == 0) {
            throw new WrongArgumentException(argumentName + " is zero.");
        }
    }

    /**
     * Check whether specified value is not a 0 value - throw illegal argument exception immediately otherwise.
     *
     * @exception IllegalArgumentException if the specified argument is zero.
     *
     * @param argument integer value to check.
     * @param argumentName name of the argument being checked.
     */
    public static void validateNotZero(Long argument, String argumentName) throws IllegalArgumentException {
        validateNotNull(argument, argumentName);

        if (argument == 0L) {
            throw new WrongArgumentException(argumentName + " is zero.");
        }
    }
}
