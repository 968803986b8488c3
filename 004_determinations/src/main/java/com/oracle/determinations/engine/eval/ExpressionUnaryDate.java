/*
 * Maps a date or datetime operand to the first or last day of its year. The constructor checks the
 * operator and the operand type and records whether the operand is a datetime.
 * evaluateSliceNonConditional converts a datetime to a date using the rulebase's time zone, then
 * builds the result from the year alone.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Date;

/**
 * Extracts some date property from a date or datetime.
 */
public final class ExpressionUnaryDate extends NonConditionalSimpleUnaryExpression {

    private final byte m_Op;

    // Unary date operations, special extract x from Date:
    public static final byte YEAR_END = 1;
    /**
     * The constructor validates op as the range YEAR_END..YEAR_START, so a new operator needs a
     * value inside that range or an updated check.
     */
    public static final byte YEAR_START = 2;

    // True when the operand is a datetime that must be converted to a date first
    private final boolean implicitCast;

    /**
     * @param op
     *            datetime unary operation
     */
    public ExpressionUnaryDate(final byte op, final Expression subExpression) {
        super( subExpression );

        if( (op >= YEAR_END && op <= YEAR_START) == false ) {
            throw new IllegalArgumentException("Cannot decipher unary date operator " + op);
        }

        final byte type = subExpression.getValueType();

        if ((type & AttributeType.DATE_OR_DATETIME) == 0) {
            throw new IllegalArgumentException("Cannot perform date unary expression on expression with type " + AttributeType.toString(type));
        }

        // Only an exact DATETIME type triggers conversion; any other type that passes the mask is
        // cast directly to YearMonthDay.
        this.implicitCast = type == AttributeType.DATETIME;
        m_Op = op;
    }

    @Override
    public Object evaluateSliceNonConditional(final EntityInstance instance, final Object[] params) {
        final Object o = params[0];
        // Conversion uses the time zone of the instance's rulebase, so a datetime near midnight
        // can fall on a different calendar date and, at a year boundary, in a different year.
        final YearMonthDay refYmd = (implicitCast) ? YearMonthDay.fromDate((Date)o, instance.getEntity().getRulebase().getTimeZone()) : (YearMonthDay)o;

        YearMonthDay result;

        switch (m_Op) {
        case ExpressionUnaryDate.YEAR_END:
            // Only the year is kept: any date in year Y gives Y-12-31 here and Y-01-01 below.
            result = new YearMonthDay(refYmd.getYear(), 12, 31);
            break;
        case ExpressionUnaryDate.YEAR_START:
            result = new YearMonthDay(refYmd.getYear(), 1, 1);
            break;
        default:
            throw new IllegalArgumentException("Unknown operator specified for unary date expression: " + m_Op);
        }
        
        return result;
    }

    @Override
    public byte getValueType() {
        return AttributeType.DATE;
    }

    @Override
    public String toString() {
        String type = m_Op == YEAR_START ? "YearStart" : "YearEnd";
        return "ExpressionDate"+type+" { date = " + m_Left + " }";
    }

}
