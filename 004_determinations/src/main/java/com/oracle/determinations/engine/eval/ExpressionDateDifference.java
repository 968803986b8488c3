/*
 * Computes the whole seconds, minutes, hours, days, weeks, months or years from the left value to
 * the right one, returned as a Double. The int op packs the unit in bits 3 to 5 and the sign rule
 * in bits 0 to 2, so DAYS | DIFFERENCE_ABSOLUTE is 33. The constructor checks both operand types
 * against the unit. Evaluation picks secondDifference, dayDifference or monthDifference by unit,
 * then applies the signed, absolute, exclusive or inclusive rule.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class ExpressionDateDifference
   extends NonConditionalSimpleBinaryExpression
{
   // Construction

   public ExpressionDateDifference(int op, Expression left, Expression right)
   {
      super(left, right);

      m_Op = op;

      // date-time values are always accepted
      byte compatibleArgType = 64;

      // Value types are bitmasks. Units shorter than a day allow time-of-day as well as date-time,
      // and all other units allow date. In Java, -128 is the byte with only its top bit set.
      if (((op & UNIT_MASK) == ExpressionDateDifference.SECONDS) ||
          ((op & UNIT_MASK) == ExpressionDateDifference.MINUTES) ||
          ((op & UNIT_MASK) == ExpressionDateDifference.HOURS))
         compatibleArgType |= -128; // time of day
      else
         compatibleArgType |= 16;   // date


      byte leftType = left.getValueType();

      if ((left.getValueType() & compatibleArgType) == 0)
         throw new IllegalArgumentException("Cannot perform difference expression on left expression with type " + AttributeType.toString(leftType));

      byte rightType = right.getValueType();

      if ((right.getValueType() & compatibleArgType) == 0)
         throw new IllegalArgumentException("Cannot perform difference expression on right expression with type " + AttributeType.toString(rightType));

      // Requiring exactly equal types stops mixing, for example, a date with a date-time, even
      // though both pass the mask for DAYS.
      if (leftType != rightType)
         // Ensure both are either dates, time of days, or datetimes
         throw new IllegalArgumentException("Cannot perform either time-of-day or date difference between " + AttributeType.toString(leftType) + " and " + AttributeType.toString(rightType));
   }

   // Operations

   @Override
   public Object evaluateSliceNonConditional(EntityInstance entityInstance, Object[] operands)
   {
      long diff;

      // If either operand equals one of the EARLIEST or LATEST values of YearMonthDay or
      // ExpressionDateTimeConstant, no difference is computed and the result is Uncertain.
      if (operands[0].equals(ExpressionDateTimeConstant.EARLIEST_VALUE) || operands[0].equals(ExpressionDateTimeConstant.LATEST_VALUE) ||
          operands[1].equals(ExpressionDateTimeConstant.EARLIEST_VALUE) || operands[1].equals(ExpressionDateTimeConstant.LATEST_VALUE) ||
          operands[0].equals(YearMonthDay.EARLIEST) || operands[0].equals(YearMonthDay.LATEST) ||
          operands[1].equals(YearMonthDay.EARLIEST) || operands[1].equals(YearMonthDay.LATEST))
         return Uncertain.INSTANCE;

      int unitOp = m_Op & UNIT_MASK;

      // The rulebase time zone matters only for date-time operands in the day, week, month and
      // year cases.
      TimeZone tz = entityInstance.getEntity().getRulebase().getTimeZone();

      if (unitOp == ExpressionDateDifference.SECONDS)
         {
         diff = secondDifference(operands[0], operands[1]);
         } // -> if
      else if (unitOp == ExpressionDateDifference.MINUTES)
         {
         // Minutes and hours divide whole seconds with truncation toward zero, so 119 seconds
         // gives 1 minute and -119 seconds gives -1.
         diff = secondDifference(operands[0], operands[1]) / SECONDS_IN_MINUTE;
         } // -> else if
      else if (unitOp == ExpressionDateDifference.HOURS)
         {
         diff = secondDifference(operands[0], operands[1]) / SECONDS_IN_HOUR;
         } // -> else if
      else if (unitOp == ExpressionDateDifference.DAYS)
         {
         diff = dayDifference(operands[0], operands[1], tz);
         } // -> else if
      else if (unitOp == ExpressionDateDifference.WEEKS)
         {
         // Weeks and years truncate in the same way: 13 days gives 1 week, and 23 months gives 1
         // year.
         diff = dayDifference(operands[0], operands[1], tz) / 7;
         } // -> else if
      else if (unitOp == ExpressionDateDifference.MONTHS)
         {
         diff = monthDifference(operands[0], operands[1], tz);
         } // -> else if
      else if (unitOp == ExpressionDateDifference.YEARS)
         {
         diff = monthDifference(operands[0], operands[1], tz) / 12;
         } // -> else if
      else
         {
         // Reached only when the unit bits are zero, since all seven nonzero unit values are
         // matched above.
         throw new IllegalArgumentException("Unknown operator specified for date difference expression: " + m_Op);
         } // -> else

      int diffType = m_Op & DIFFERENCE_TYPE_MASK;

      if (diffType != ExpressionDateDifference.DIFFERENCE_SIGNED)
         {
         if (diffType == ExpressionDateDifference.DIFFERENCE_ABSOLUTE)
            {
            if (diff < 0)
               diff  = -diff;
         }
         else if (diffType == ExpressionDateDifference.DIFFERENCE_ABSOLUTE_EXCLUSIVE)
            {
            if (diff < 0)
               diff  = -diff;

            // Exclusive counting drops one endpoint: an absolute difference of 3 becomes 2, while
            // 0 stays 0.
            if (diff > 0)
               diff--;
         }
         else if (diffType == ExpressionDateDifference.DIFFERENCE_ABSOLUTE_INCLUSIVE)
            {
            if (diff < 0)
               diff  = -diff;

            // Inclusive counting adds one even when the values are equal, so identical dates give
            // 1.
            diff++;
         }
         else
            {
            // Difference types 4 to 7 fit the three-bit mask but are not defined, so they end
            // here.
            throw new IllegalArgumentException("Unknown operator specified for date difference expression: " + m_Op);
            }
         }

      return Double.valueOf(diff);
   }

   /**
    * Returns right minus left in whole seconds. TimeOfDay operands are compared by seconds after
    * midnight. Anything else is cast to Date, and its millisecond difference is truncated to
    * seconds, so 2500 ms gives 2.
    */
   private static long secondDifference(Object lv, Object rv)
   {
      long minuteDiff;
      if (lv instanceof TimeOfDay)
         {
         int leftSeconds = ((TimeOfDay) lv).getSecondsAfterMidnight();
         int rightSeconds = ((TimeOfDay) rv).getSecondsAfterMidnight();
         minuteDiff = rightSeconds - leftSeconds;
         }
      else
         {
         long leftMs = ((Date) lv).getTime();
         long rightMs = ((Date) rv).getTime();

         long msDiff = rightMs -leftMs;

         minuteDiff = msDiff / ExpressionDateDifference.MILLIS_IN_SECOND;
         }
      return minuteDiff;
   }

   /**
    * Counts days from left to right. YearMonthDay operands delegate to dayDelta. Other operands
    * are Dates whose millisecond values are shifted by their time zone offsets before subtracting.
    */
   private static long dayDifference(Object lv, Object rv, TimeZone tz)
   {
      long dayDiff;
      if (lv instanceof YearMonthDay)
         {
         YearMonthDay leftYmd = (YearMonthDay) lv;
         YearMonthDay rightYmd = (YearMonthDay) rv;

         dayDiff = rightYmd.dayDelta(leftYmd);
         } // -> if
      else
         {
         Date leftDate = (Date) lv;
         Date rightDate = (Date) rv;

         long leftMs = leftDate.getTime();
         long rightMs = rightDate.getTime();

         // Apply time zone offsets
         leftMs += tz.getOffset(leftMs);
         rightMs += tz.getOffset(rightMs);

         // Integer division truncates toward zero, so 23:00 one local day to 01:00 the next gives
         // 0 days. Taking each offset at its own instant keeps daylight-saving shifts out of the
         // count.
         dayDiff = (rightMs -leftMs) / ExpressionDateDifference.MILLIS_IN_DAY;
         } // -> else
      return dayDiff;
   }

   /**
    * Counts whole months from left to right. The raw month distance moves one step toward zero
    * when the later value has not yet come round to the earlier one's day of month. For 2020-01-31
    * to 2020-02-15, the raw 1 becomes 0, and in reverse the raw -1 becomes 0.
    */
   private static long monthDifference(Object lv, Object rv, TimeZone tz)
   {
      long monthDiff;
      if (lv instanceof YearMonthDay)
         {
         YearMonthDay leftYmd = (YearMonthDay) lv;
         YearMonthDay rightYmd = (YearMonthDay) rv;

         int[] leftComponents = leftYmd.getYearMonthDay();
         int leftYear = leftComponents[0];
         int leftMonth = leftComponents[1];
         int leftDay = leftComponents[2];

         int[] rightComponents = rightYmd.getYearMonthDay();
         int rightYear = rightComponents[0];
         int rightMonth = rightComponents[1];
         int rightDay = rightComponents[2];

         int yearDiff = rightYear - leftYear;
         int monthDiff2 = rightMonth - leftMonth;

         monthDiff2 += yearDiff * 12;

         int dayCompare = rightDay - leftDay;

         if (dayCompare < 0 && monthDiff2 > 0)
            monthDiff2--;
         else if (dayCompare > 0 && monthDiff2 < 0)
            monthDiff2++;

         monthDiff = monthDiff2;
         } // -> if
      else
         {
         Date leftDate = (Date) lv;
         Date rightDate = (Date) rv;

         // Date-time operands are split into fields in the rulebase time zone, so month and day
         // boundaries follow local dates.
         Calendar gcLeft = new GregorianCalendar(tz);
         Calendar gcRight = new GregorianCalendar(tz);

         gcLeft.setTime(leftDate);   // gcLeft will now be set in terms of tz too!
         gcRight.setTime(rightDate); // gcRight will now be set in terms of tz too!

         // Differences in years and months
         int yearDiff = gcRight.get(Calendar.YEAR) -
                        gcLeft.get(Calendar.YEAR);

         int monthDiff2 = gcRight.get(Calendar.MONTH) -
                          gcLeft.get(Calendar.MONTH);

         monthDiff2 += yearDiff * 12;

         int dayCompare = gcRight.get(Calendar.DAY_OF_MONTH) - gcLeft.get(Calendar.DAY_OF_MONTH);

         // When the days of month are equal, the time of day decides whether the last month is
         // complete. Passing right first means a positive result says the right value is later in
         // its day.
         if (dayCompare == 0)
            {
            // If the day of month values are the same, check if time of day changes this
            dayCompare = compareTimeOfDay(gcRight, gcLeft);
            }

         if (dayCompare < 0 && monthDiff2 > 0)
            monthDiff2--;
         else if (dayCompare > 0 && monthDiff2 < 0)
            monthDiff2++;

         monthDiff = monthDiff2;
         } // -> else
      return monthDiff;
   }

   /**
    * Compares hour, minute, second and millisecond in turn and returns the first nonzero
    * difference, left minus right, or 0 when all match. Callers use only its sign.
    */
   private static int compareTimeOfDay(Calendar left, Calendar right)
   {
      int hourDiff = left.get(Calendar.HOUR_OF_DAY) - right.get(Calendar.HOUR_OF_DAY);

      if (hourDiff != 0)
         return hourDiff;

      int minuteDiff = left.get(Calendar.MINUTE) - right.get(Calendar.MINUTE);

      if (minuteDiff != 0)
         return minuteDiff;

      int secondDiff = left.get(Calendar.SECOND) - right.get(Calendar.SECOND);

      if (secondDiff != 0)
         return secondDiff;

      int millisecondDiff = left.get(Calendar.MILLISECOND) - right.get(Calendar.MILLISECOND);

      return millisecondDiff;
   }

   // Statics

   public static final int DIFFERENCE_SIGNED              = 0;

   public static final int DIFFERENCE_ABSOLUTE            = 1;

   public static final int DIFFERENCE_ABSOLUTE_EXCLUSIVE = 2;

   public static final int DIFFERENCE_ABSOLUTE_INCLUSIVE = 3;

   private static final int DIFFERENCE_TYPE_MASK = 7;

   /**
    * Units sit in bits 3 to 5, above the difference type, so the two combine with OR.
    */
   public static final int SECONDS    = 1 << 3;
   public static final int MINUTES    = 2 << 3;
   public static final int HOURS      = 3 << 3;
   public static final int DAYS       = 4 << 3;
   public static final int WEEKS      = 5 << 3;
   public static final int MONTHS     = 6 << 3;
   public static final int YEARS      = 7 << 3;

   /**
    * Extracts the unit field: for an op of 33 it gives 32, which is DAYS.
    */
   private static final int UNIT_MASK = 7 << 3;

   // Attributes

   private final int m_Op;

   // Expression interface

   @Override
   public byte getValueType()
   {
      // number value type
      return AttributeType.NUMBER;
   }

   @Override
   public String toString()
   {
      // Builds a name from the unit and the difference type, using INVALID for any value the
      // switches do not match.
      String aType = "";

      switch (m_Op & UNIT_MASK)
         {
      case SECONDS:
         aType += "Second";
         break;
      case MINUTES:
         aType += "Minute";
         break;
      case HOURS:
         aType += "Hour";
         break;
      case DAYS:
         aType += "Day";
         break;
      case WEEKS:
         aType += "Week";
         break;
      case MONTHS:
         aType += "Month";
         break;
      case YEARS:
         aType = aType + "Year";
         break;
      default:
         aType = aType + "INVALID";
         break;
         }

      aType += "Difference";

      switch (m_Op & DIFFERENCE_TYPE_MASK)
      {
         case DIFFERENCE_SIGNED:
         aType += "Signed";
         break;

      case DIFFERENCE_ABSOLUTE:
         aType += "Absolute";
         break;

      case DIFFERENCE_ABSOLUTE_EXCLUSIVE:
         aType += "AbsoluteExlusive";
         break;

      case DIFFERENCE_ABSOLUTE_INCLUSIVE:
         aType += "AbsoluteInclusive";
         break;

      default:
         aType = aType + "INVALID";
         break;
         }

      return aType + " { left = " + m_Left + " ; right = " + m_Right + " }";
   }

   private static final long MILLIS_IN_SECOND = 1000;

   private static final long MILLIS_IN_DAY = 60 * 60 * 24 * MILLIS_IN_SECOND;

   private static final long SECONDS_IN_HOUR = 3600;

   private static final long SECONDS_IN_MINUTE = 60;
}
