/*
 * Checks input values for an enumerated attribute against the enumeration stored under enumId in
 * the rulebase's default-locale enumerations. The enumeration is looked up on the first non-null
 * value and cached in attrEnum, and a null value is accepted without any lookup. This restriction
 * has no minimum, no maximum, no integer-only rule and no regular expression.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.ValidationException;

import java.io.Serializable;
import java.util.Objects;

/**
 * Ensures that input values for enumerated attributes are one of the
 * valid enumeration values.
 */
final class EnumeratedValueRestrictions implements AttributeValueRestrictions, Serializable {

    /**
     * Stays null until doCheckInputValidation first sees a non-null value, so equals, hashCode and
     * toString can give different results before and after that first check.
     */
    private AttributeEnumeration attrEnum = null;
    private final String enumId;
    private final Rulebase rb;
    private static final long serialVersionUID = -7167341366372232590L;

    /**
     * Constructor.
     * @param rb The rulebase
     * @param enumId The enumeration identifier
     */
    public EnumeratedValueRestrictions(Rulebase rb, String enumId) {

        if (enumId == null)
            throw new IllegalArgumentException("Enumeration can not be null");
        this.enumId = enumId;
        this.rb = rb;
    }

    @Override
    public void doCheckInputValidation(String attrName, Object value) throws ValidationException {
        if (value != null) {
            if (attrEnum == null) {
                attrEnum = rb.getEnumerations(rb.getDefaultLocale()).get(enumId);
            }

            // Membership is decided by the enumeration's containsValue, and any value it rejects
            // causes a ValidationException that names the attribute.
            if (!attrEnum.containsValue(value)) {
                throw new ValidationException(
                        "The value for attribute '" + attrName + "' should be an enumerated value.");
            }
        }
    }

    @Override
    public Object getMinValue() {
        return null;
    }

    @Override
    public Object getMaxValue() {
        return null;
    }

    @Override
    public boolean isIntegerOnly() {
        return false;
    }

    @Override
    public String getRegExp() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnumeratedValueRestrictions that = (EnumeratedValueRestrictions) o;

        // Compares the cached enumeration too, so two instances with the same id and rulebase are
        // unequal when only one of them has validated a value.
        if (attrEnum == null ? that.attrEnum != null : !attrEnum.equals(that.attrEnum)) return false;
        if (!enumId.equals(that.enumId)) return false;
        return rb == null ? that.rb == null : rb.equals(that.rb);

    }

    @Override
    public int hashCode() {
        int result = Objects.hashCode(attrEnum);

        result = 31 * result + enumId.hashCode();
        result = 31 * result + Objects.hashCode(rb);

        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("EnumeratedValueRestrictions { ");
            sb.append("name = '").append(attrEnum == null ? null : attrEnum.getName()).append("', ");
            // Before the lookup, the name prints as null and the id falls back to the stored
            // enumId.
            sb.append("id = '").append(attrEnum == null ? enumId : attrEnum.getId());
        sb.append("' }");

        return sb.toString();
    }
}
