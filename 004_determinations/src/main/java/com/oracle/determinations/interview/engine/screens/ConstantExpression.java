/*
 * State expression with a fixed result and no backing template, used where a condition is always
 * true or always false.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;

public final class ConstantExpression implements StateExpression
{
    private boolean exprResult;

    public ConstantExpression(boolean exprResult)
    {
        this.exprResult = exprResult;
    }

    @Override
    public boolean evaluate()
    {
        return exprResult;
    }

    @Override
    public ConditionalExpressionTemplate getExpression()
    {
        return null;
    }
}
