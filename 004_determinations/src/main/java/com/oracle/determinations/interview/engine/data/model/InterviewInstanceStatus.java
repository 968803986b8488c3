/*
 * Bit-flag status codes for interview instances; ADD_OR_UPDATE combines ADD and UPDATE, and
 * isValidStatus accepts only these four values.
 */
package com.oracle.determinations.interview.engine.data.model;

public final class InterviewInstanceStatus{
   public static final byte UPDATE = 1;
   public static final byte ADD = 2;
   public static final byte DELETE = 4;
   public static final byte ADD_OR_UPDATE = ADD | UPDATE;

   public static boolean isValidStatus(byte status){
      return status == UPDATE
         || status == ADD
         || status == DELETE
         || status == ADD_OR_UPDATE;
   }

}
