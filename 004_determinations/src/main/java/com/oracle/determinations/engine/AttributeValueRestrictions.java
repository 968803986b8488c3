package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.ValidationException;

/**
 * Validation limits for an attribute. A failed check throws ValidationException, and the expected
 * runtime type of value depends on the implementation.
 */
interface AttributeValueRestrictions {

    /**
     * This method implements user input validation for attributes with one of:
     * <ul>
     * <li>min/max values</li>
     * <li>Integer Only</li>
     * <li>regexp</li>
     * </ul>
     * @param attrName Name of the attribute
     * @param value Value which needs to be tested against stored validation restrictions
     * @throws ValidationException if value is has invalid value
     */
    void doCheckInputValidation(final String attrName, final Object value) throws ValidationException;

    Object getMinValue();

    Object getMaxValue();

    boolean isIntegerOnly();

    String getRegExp();
}
