package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionDateTimeConstant;
import com.oracle.determinations.engine.eval.ExpressionFailure;
import com.oracle.determinations.engine.eval.ExpressionVisitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ExpressionUtils
{
    /**
     * Prevent instantiation
     */
    private ExpressionUtils() {
    }
    
    /**
     * Same as {@link Expression#evaluate(EvaluationContext, EntityInstance)} except that runtime exceptions are caught,
     * and {@link ExpressionFailure#INSTANCE} is returned instead.
     * 
     * @param evalContext The context containing call scope values and external value resolver.
     * 
     * @param expression The expression to evaluate. 
     * 
     * @param instance The initial entity instance to use for evaluation.  May be {@code null}.
     * 
     * @return The result of the expression evaluation.
     */
    public static Object checkedEvaluate(EvaluationContext evalContext, Expression expression, EntityInstance instance) {
        Object result;
        
        // Only RuntimeException is converted to a failure result. Errors still propagate.
        try {
            result = expression.evaluate(evalContext, instance);
        } catch (RuntimeException e) {
            result = ExpressionFailure.INSTANCE;
        }
        
        return result;
    }

    /**
     * Compares two objects intelligently. Numbers are handled as doubles with a small epsilon, dates are compared with an extra handling 
     * for EARLIEST and LATEST special values.  Temporal values are not supported and a {@code IllegalArgumentException} is thrown.
     */ 
    public static int compare(Object lv, Object rv)
    {
        // Null represents an unknown value.
        if ((lv == null) || (rv == null))
            throw new IllegalArgumentException("unknown values not supported");
        if (lv == Uncertain.INSTANCE || rv == Uncertain.INSTANCE)
            throw new IllegalArgumentException("uncertain values not supported");
        
        if (lv instanceof TemporalValue || rv instanceof TemporalValue)
            throw new IllegalArgumentException("temporal values not supported");
        
        int cmp;

        if ((lv instanceof Date) && (rv instanceof Date)) {
            // Identity is checked first, so EARLIEST against EARLIEST gives 0, not -1.
            if (lv == rv) {
                // identical objects, including the special values, compare equal
                cmp = 0;
            } else if ((lv == ExpressionDateTimeConstant.EARLIEST_VALUE) || (rv == ExpressionDateTimeConstant.LATEST_VALUE)) {
                cmp = -1;
            } else if ((lv == ExpressionDateTimeConstant.LATEST_VALUE) || (rv == ExpressionDateTimeConstant.EARLIEST_VALUE)) {
                cmp = 1;
            } else {
                cmp = ((Date) lv).compareTo((Date) rv);
            }
        } else if ((lv instanceof Number) && (rv instanceof Number)) {
           // Compare doubles using arbitrary epsilon
           double ld = ((Number)lv).doubleValue();
           double rd = ((Number)rv).doubleValue();
           // The tolerance is relative. 1e10 and 1e10+0.5 differ by 0.5, within the 1.0 tolerance,
           // so they are equal. 0 and 1e-300 are not equal, because the tolerance is only 1e-310.
           double epsilon = Math.max(Math.abs(ld),Math.abs(rd)) / 1E10;
           if (Math.abs(ld - rd) <= epsilon)
               cmp = 0;
           else {
               if (ld > rd)
                   cmp = 1;
               else
                   cmp = -1;
           }
        } else {
            // Any other pair, including mixed kinds such as a Date and a Number, uses natural
            // ordering. A non-Comparable lv raises ClassCastException.
            cmp = ((Comparable) lv).compareTo(rv);
        }
        
        return cmp;
    }

    /**
     * Call visitor.enterRelationship(*,true) or visitor.leaveRelationship(*)
     */
    public static void visitContainment(ExpressionVisitor visitor, Entity entity, Object arg) {
      List<Relationship> relationships = new ArrayList<Relationship>();
      // construct an entity path in reverse order something like:
      // e.g. Application.Assessment.Customer(10001).Address
      //      Application.Assessment.Driver(1).Offences
      //      Application.Contact.Name.Tag
      while (!entity.isGlobal()) {
        // Inserting at the front orders the path from the top-level relationship down to this
        // entity's containing relationship.
        relationships.add(0, entity.getContainingRelationship());
        entity = entity.getParentEntity();
      }
      // now walk the path from top to bottom of the session calling enterRelationship
      int i = 0;
      for (i = 0; i < relationships.size(); i++) {
        visitor.enterRelationship(relationships.get(i), true, arg);
      }
      // now walk the reverse direction calling leaveRelationship
      while (i > 0) {
        visitor.leaveRelationship(relationships.get(--i), arg);
      }
    }
}
