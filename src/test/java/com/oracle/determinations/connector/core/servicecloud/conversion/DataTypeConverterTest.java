/*
 * Checks that DataTypeConverter turns field text into rule-engine values through rnToOPA, and
 * turns them back into field text through opaToRN, for each field type. It also checks how the
 * converter refuses or blanks values a field cannot hold. Each assertion builds a fresh field with
 * field(), while attributes are looked up by name in the global entity of the shared test
 * rulebase. Every opaToRN call passes the same LIMITS object.
 */
package com.oracle.determinations.connector.core.servicecloud.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.connector.core.ConnectorTestModel;
import com.oracle.determinations.connector.core.servicecloud.DataConstraints;
import com.oracle.determinations.connector.core.servicecloud.exception.DataConversionError;
import com.oracle.determinations.connector.core.servicecloud.exception.TypeMismatchError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Date;

import org.junit.jupiter.api.Test;

class DataTypeConverterTest {

    private static final InterviewRulebase RB = ConnectorTestModel.load();
    private static final ConnectorMapping MAPPING = ConnectorTestModel.mapping(RB);
    /**
     * One constraint set, shared by every opaToRN call in this class.
     */
    private static final DataConstraints LIMITS = new DataConstraints(-100, 100, 80, "");

    @Test
    void convertsEachTypeBothWays() {
        // The text 1 reads as TRUE, but TRUE is written back as the word true, so this round trip
        // does not return the text it started from.
        assertConverts("boolean", "is_member", "1", Boolean.TRUE, "true");
        assertEquals(Boolean.FALSE, DataTypeConverter.rnToOPA(field("boolean"), "false", attr("is_member")));
        assertConverts("date", "date_of_birth", "2024-02-29", new YearMonthDay(2024, 2, 29), "2024-02-29");
        // Integer text reads as the Double 12.0 and is written back with no decimal part.
        assertConverts("integer", "household_size", "12", 12.0, "12");
        assertConverts("string", "applicant_name", "Ann", "Ann", "Ann");
        // For a time-of-day attribute, a string field reads as a TimeOfDay, and the hour is
        // zero-padded to two digits when written back.
        assertConverts("string", "call_time", "9:05:00", new TimeOfDay(9, 5, 0), "09:05:00");

        // a date-time keeps whole seconds in GMT
        Date when = (Date) DataTypeConverter.rnToOPA(field("datetime"), "2024-01-15T10:30:05.250Z", attr("applied_at"));
        // The millisecond part of the result is 000, so the .250 seconds in the text are dropped
        // on read.
        assertEquals(1705314605000L, when.getTime());
        assertEquals("2024-01-15T10:30:05Z", DataTypeConverter.opaToRN(attr("applied_at"), when, field("datetime"), LIMITS));

        // currency to a fixed-point field is rounded half up to the field's scale
        HubField money = field("fixedpoint_decimal");
        // The scale is added after finaliseField, and it stays on this one field because field()
        // builds a new table each time.
        money.addConstraint("scale", "2");
        assertEquals(450.5, DataTypeConverter.rnToOPA(money, "450.50", attr("weekly_income")));
        // At scale 2, 1.005 becomes 1.01 with half-up rounding. On read, the text 450.50 gives
        // 450.5.
        assertEquals("1.01", DataTypeConverter.opaToRN(attr("weekly_income"), 1.005, money, LIMITS));

        // menu values go by their ids
        HubField status = MAPPING.getHubTable("Contact").getField("Status");
        // The Status field comes from the mapping, so its values go through the menu: id 2 reads
        // as Closed, and Closed writes back as id 2.
        assertConverts(status, "status", "2", "Closed", "2");
        // A menu id with no mapping reads as null rather than throwing.
        assertNull(DataTypeConverter.rnToOPA(status, "9", attr("status")));
    }

    @Test
    void refusesValuesTheFieldCanNotHold() {
        // Empty text reads as the shared Uncertain instance, and an uncertain value is written as
        // null.
        assertSame(Uncertain.INSTANCE, DataTypeConverter.rnToOPA(field("integer"), "", attr("household_size")));
        assertNull(DataTypeConverter.opaToRN(attr("household_size"), Uncertain.INSTANCE, field("integer"), LIMITS));
        // Writing 100.5 into an integer field fails with error code OPA-RN-3.
        assertEquals("OPA-RN-3", assertThrows(DataConversionError.class,
                () -> DataTypeConverter.opaToRN(attr("household_size"), 100.5, field("integer"), LIMITS)).getErrorCode());
        // Date-time text without the T separator and zone is refused.
        assertThrows(DataConversionError.class, () -> DataTypeConverter.rnToOPA(field("datetime"), "2024-01-15 10:30:05", attr("applied_at")));
        // Only 1, true and false are shown being accepted for booleans, and yes is refused.
        assertThrows(DataConversionError.class, () -> DataTypeConverter.rnToOPA(field("boolean"), "yes", attr("is_member")));
        // An integer field read into a text attribute fails with a different exception type than a
        // failed conversion.
        assertThrows(TypeMismatchError.class, () -> DataTypeConverter.rnToOPA(field("integer"), "1", attr("applicant_name")));
        // The label Open is refused when written to the Status menu field.
        assertThrows(DataConversionError.class, () -> DataTypeConverter.opaToRN(attr("status"), "Open", MAPPING.getHubTable("Contact").getField("Status"), LIMITS));
    }

    /**
     * Overload that builds a fresh field of the given type.
     */
    private static void assertConverts(String rnType, String attrName, String rnValue, Object opaValue, String written) {
        assertConverts(field(rnType), attrName, rnValue, opaValue, written);
    }

    /**
     * The write half is given the expected value, not the value read, so a wrong read cannot hide
     * the result of the write check.
     */
    private static void assertConverts(HubField field, String attrName, String rnValue, Object opaValue, String written) {
        assertEquals(opaValue, DataTypeConverter.rnToOPA(field, rnValue, attr(attrName)));
        assertEquals(written, DataTypeConverter.opaToRN(attr(attrName), opaValue, field, LIMITS));
    }

    private static Attribute attr(String name) {
        Rulebase rb = RB.getRulebase();
        return rb.getAttribute(name, "global");
    }

    /**
     * Each call builds a new HubTable on the shared mapping, so changes such as an added scale
     * never leak to other assertions. The type is set before finaliseField is called.
     */
    private static HubField field(String rnType) {
        HubField field = new HubField(new HubTable(MAPPING));
        field.setName("Value");
        field.setRnFieldType(rnType);
        field.setTypeName(rnType.toUpperCase());
        field.finaliseField();
        return field;
    }
}
