package org.talend.ipaas.rt.common.utils;

/**
 * The argument checks of ValidationUtilsBase, under the name callers use.
 */
public final class ValidationUtils extends ValidationUtilsBase {

    /**
     * Private: the class is never instantiated.
     */
    private ValidationUtils() {
    }
}
