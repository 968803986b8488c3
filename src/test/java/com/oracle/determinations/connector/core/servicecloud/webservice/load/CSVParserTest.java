/*
 * Checks that CSVParser splits one CSV line into fields, handling quoted commas and doubled
 * quotes. It also checks that it fills a header-to-value map from a header line and a data line.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class CSVParserTest {

    @Test
    void splitsQuotedFields() {
        // A trailing comma adds a final empty field, and a doubled quote inside quotes becomes one
        // quote.
        assertEquals(List.of("1", "Smith, John", "say \"hi\"", ""), CSVParser.parseCSV("1,\"Smith, John\",\"say \"\"hi\"\"\","));
        // An empty line gives one empty field, not an empty list.
        assertEquals(List.of(""), CSVParser.parseCSV(""));

        HashMap<String, String> row = new HashMap<>();
        CSVParser.parseRowColumnData("This_ID,Name_First", "5,\"Ann, Jr\"", row);
        assertEquals("Ann, Jr", row.get("Name_First"));
        // Three values against two headers throws error code OPA-RN-108.
        ServiceCloudConnectorError ex = assertThrows(ServiceCloudConnectorError.class,
                () -> CSVParser.parseRowColumnData("This_ID,Name_First", "5,Ann,Jr", new HashMap<>()));
        assertEquals("OPA-RN-108", ex.getErrorCode());
    }
}
