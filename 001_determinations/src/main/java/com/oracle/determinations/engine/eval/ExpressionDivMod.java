package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.util.DoubleUtil;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Represents a numeric expression that consists of performing a
 * division or modulus operation on two numeric values.
 */
public final class ExpressionDivMod
    extends SimpleBinaryExpression
{
    private final byte m_Op;
    private final byte m_Type;
    
    public final static byte DIVIDE = 1;
    public final static byte PRECISE_DIVIDE = 2;
    public final static byte MODULUS = 4;

    /**
     * Creates a new instance.
     * 
     * @param op                    The operator to be performed.
     * @param left                  The left expression.
     * @param right                 The right expression.
     * @throws                      IllegalArgumentException Thrown if the 
     *                                      expressions are not supported for this
     *                                      operator.
     */
    public ExpressionDivMod(byte op, Expression left, Expression right)
    {
        super(left, right);

        // Fail if the operation is not one of those supported by this class
        if (op < DIVIDE || op > MODULUS)
        {
            throw new IllegalArgumentException("Cannot decipher operator " + op);
        }

        // Fail if the left-hand expression is not a numeric expression
        byte leftType = left.getValueType();
        if (((leftType & AttributeType.NUMBER_OR_CURRENCY) == 0))
        {
            throw new IllegalArgumentException("Cannot perform numeric "
                    + "expression on left expression with type " 
                    + AttributeType.toString(leftType) + ": " + left.toString());
        }

        // Fail if the right-hand expression is not a numeric expression
        byte rightType = right.getValueType();
        if (((rightType & AttributeType.NUMBER_OR_CURRENCY) == 0))
        {
            throw new IllegalArgumentException("Cannot perform numeric "
                    + "expression on right expression with type " 
                    + AttributeType.toString(rightType));
        }

        /* If the two types are identical, derive the result type from them.
                Otherwise, use a common numeric result type. */
        if (leftType == rightType)
        {
        	// Division always yields the same numeric type; only modulus keeps the argument type
        	if (op == DIVIDE || op == PRECISE_DIVIDE)
        	{
                m_Type = 4;
         	}
        	else
            {            	        	
                m_Type = leftType;
            }
        }
        else
        {
            m_Type = 8;
        }
        m_Op = op;
    }
    
    /**
     * Zero checks come before the unknown and uncertain checks. For example, x / 0 gives Uncertain
     * even if x is unknown, and 0 / y gives 0.0 even if y is unknown or uncertain. Each of these
     * marks only the operand that decided the result.
     */
    @Override
    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate,
            YearMonthDay endDate, Object[] params, Relevance[] relevance)
    {
        
    	// Get a reference to the parameters
    	Object lv = params[0];
        Object rv = params[1];
    	
    	// Describe the parameters
        boolean lvUnknown = (lv == null);
        boolean lvUncertain = (lv == Uncertain.INSTANCE);
        boolean rvUnknown = (rv == null);
        boolean rvUncertain = (rv == Uncertain.INSTANCE);
        boolean lvZero = false;
        boolean rvZero = false;

    	// Detect zero values
    	if (!lvUnknown && !lvUncertain)
    	{
    		Number lRV = (Number) lv;
    		// doubleValue() == 0 also matches -0.0.
    		if (lRV.doubleValue() == 0)
    		{
    			lvZero = true;
    		}    		
    	}
    	if (!rvUnknown && !rvUncertain)
    	{
    		Number lRV = (Number) rv;
    		if (lRV.doubleValue() == 0)
    		{
    			rvZero = true;
    		}
    	}
        
        // Handle special cases due to zeros
        if (rvZero)
        {
        	// Right value is zero
        	Relevance.setRelevance(relevance, 1,startDate, endDate);
        	return Uncertain.INSTANCE;
        }
        
        // Reached only when the right value is not zero. The result here and below is always a
        // Double, whatever m_Type declares.
        if (lvZero)
        {
        	// Left value is zero
        	Relevance.setRelevance(relevance, 0,startDate, endDate);
        	return 0.0;
        }
        
        // OK to use the rest
        if (relevance != null)
        {
            // Past the zero cases both operands decide the result, so both are marked relevant.
            // Unknown outranks uncertain below: unknown / uncertain gives null.
            relevance[0].setRelevance(startDate, endDate);
            relevance[1].setRelevance(startDate, endDate);
        }

        // If either parameter is unknown, return unknown; otherwise if either
        // is uncertain, return uncertain
        if (!lvUnknown && !rvUnknown)
        {
            if (!lvUncertain && !rvUncertain)
            {
                // Neither parameter is uncertain or unknown - convert into
                // double form and perform the operation
                double ld = ((Number)lv).doubleValue();
                double rd = ((Number)rv).doubleValue();
                
                double result = 0.0;
                
                // Do the appropriate operation.
                try {
                	// Any exception from the operation or from the result check is caught below
                	// and becomes Uncertain.
                	switch (m_Op)
                	{
                		case DIVIDE:
                			// This is your 'every day' simple division
                			result = ld / rd;
                			break;
                		case PRECISE_DIVIDE:
                			// This is an *exact* division using decimals.
                	        
                			// First, convert the doubles into decimals
                			BigDecimal bigDecimalLV = BigDecimal.valueOf(ld);
                			BigDecimal bigDecimalRV = BigDecimal.valueOf(rd);
                			// BigDecimal.valueOf uses the shortest decimal form of each double, so
                			// 0.3 / 0.1 gives exactly 3, where plain double division gives
                			// 2.9999999999999996. The quotient is rounded to 34 significant digits
                			// before it is converted back.
                			BigDecimal dResult = bigDecimalLV.divide(bigDecimalRV, MathContext.DECIMAL128);
                			result = dResult.doubleValue();
                			break;
                		case ExpressionDivMod.MODULUS:
                			// The result takes the sign of the left value: -7 % 3 gives -1, and 7
                			// % -3 gives 1.
                			result = ld % rd;
                			break;
                        default:
                            throw new IllegalArgumentException("Unknown operator specified " +
                                    "for arithmetic numeric expression: " + m_Op);                			
                	}  
                	
                	// If the result is Infinite or NaN, treat as Uncertain.
                	if (!DoubleUtil.isFinite(result))
                	{
                		// Overflow, such as a very large value divided by a very small one, ends
                		// here as Uncertain.
                		return Uncertain.INSTANCE;
                	}                	
                    
                	// Check the result for arithmetic errors
                	ExpressionEvaluation.checkArithmeticResult(result,describeOp(m_Op));                	

                    // *Still* here? Return the result.
               		return result;

                } catch (Exception e) {
                	// An arithmetic operation threw an exception - return uncertain
                	return Uncertain.INSTANCE;
                }
            }
            else
            {
                return Uncertain.INSTANCE;
            }
        }
        else
        {
            return null;
        }
    }
    
    @Override
    public byte getValueType()
    {
        return m_Type;
    }
    
    @Override
    public String toString()
    {
    	String type;
        type = describeOp(m_Op);
        
        return "ExpressionNumeric" + type + " { left = " + m_Left + 
                " ; right = " + m_Right + " }";
    }
    
    private static String describeOp(byte op) {
        String type;
        switch(op)
        {
            case DIVIDE: type = "Divide"; break;
            case PRECISE_DIVIDE: type = "PreciseDivide"; break;
            case MODULUS: type = "Modulus"; break;
            default: type = "Unknown"; break;
        }
        return type;
    }
    
    private Object readResolve()
            throws ObjectStreamException
    {
        // Deserialized instances are rebuilt through the constructor, which reruns the operand
        // checks and recomputes m_Type.
        return new ExpressionDivMod(m_Op, m_Left, m_Right);
    }
}
