/*
 * Reads and writes values through the ADF Mobile expression language. The two page getters cast
 * application-scope beans to their page types. getVal and setVal resolve any EL expression string
 * as an Object against the current EL context.
 */
package com.oracle.determinations.mobile.platform.util;

import com.oracle.determinations.mobile.pages.August2016InterviewPage;
import com.oracle.determinations.mobile.pages.InterviewPage;

import javax.el.ValueExpression;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

/**
 * Utility class for accessing beans
 *
 */
public class BeanUtils {   

  public static InterviewPage getInterviewPage() {
    // Throws ClassCastException if the bean stored under this name is of another type.
    return ((InterviewPage)AdfmfJavaUtilities.getELValue("#{applicationScope.interview}"));
  }
  
  public static August2016InterviewPage getAugust2016InterviewPage() {
    return ((August2016InterviewPage)AdfmfJavaUtilities.getELValue("#{applicationScope.august2016Interview}"));
  }

  public static Object getVal(String el) {
    ValueExpression ve = AdfmfJavaUtilities.getValueExpression(el, Object.class);
    return ve.getValue(AdfmfJavaUtilities.getELContext());
  }

  /**
   * The expression must be writable for setValue to succeed.
   */
  public static void setVal(String el, Object val) {
    ValueExpression ve = AdfmfJavaUtilities.getValueExpression(el, Object.class);
    ve.setValue(AdfmfJavaUtilities.getELContext(), val);
  }
}
