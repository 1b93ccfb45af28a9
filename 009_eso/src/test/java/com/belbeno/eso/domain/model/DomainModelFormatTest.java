/*
 * Checks two things. A StringData built from a Date passes DATE_TIME validation. A schema whose
 * $ref points at an undefined definition makes ObjectTypeParser throw DomainModelException with a
 * message naming it.
 */
package com.belbeno.eso.domain.model;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.domain.model.type.StringFormat;
import com.belbeno.eso.domain.model.type.StringType;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import org.junit.Test;

public class DomainModelFormatTest {

    @Test
    public void dateStringDataValidatesAsDateTime() throws Exception {
        // Length bounds of 0 to Integer.MAX_VALUE leave only the format to be checked; the test
        // passes when validate does not throw.
        new StringType(0, Integer.MAX_VALUE, StringFormat.DATE_TIME, null, null)
                .validate("lastScanDate", new StringData(new Date(1_700_000_000_123L)));
    }

    @Test
    public void brokenSchemaIsReportedAsDomainModelException() throws Exception {
        File schema = File.createTempFile("schema", ".json");
        schema.deleteOnExit();
        // The only property refers to #/definitions/missing, and the schema has no definitions
        // block at all.
        Files.write(schema.toPath(), "{\"properties\":{\"ref\":{\"$ref\":\"#/definitions/missing\"}}}"
                .getBytes(StandardCharsets.UTF_8));
        try {
            new ObjectTypeParser().parse(schema, "broken");
            fail("a reference to a missing definition must be refused");
        } catch (DomainModelException e) {
            // The message doubles as the assertion text, so a failure shows what was actually
            // reported.
            assertTrue(e.getMessage(), e.getMessage().contains("missing"));
        }
    }
}
