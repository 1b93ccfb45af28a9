/*
 * Tests of the schema parser and of value validation: each test writes a JSON schema to a
 * temporary file through schema, parses it with ObjectTypeParser, and checks the parsed types or
 * the rules they apply, covering a date-time string, a dangling reference, an object without
 * properties and an exclusive minimum.
 */
package com.belbeno.eso.domain.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.domain.model.type.DataValidationException;
import com.belbeno.eso.domain.model.type.ObjectType;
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
        // Passes when validate throws nothing for a string built from a Date whose millisecond
        // part is nonzero.
        new StringType(0, Integer.MAX_VALUE, StringFormat.DATE_TIME, null, null)
                .validate("lastScanDate", new StringData(new Date(1_700_000_000_123L)));
    }

    @Test
    public void brokenSchemaIsReportedAsDomainModelException() throws Exception {
        try {
            new ObjectTypeParser().parse(schema("{\"properties\":{\"ref\":{\"$ref\":\"#/definitions/missing\"}}}"), "broken");
            fail("a reference to a missing definition must be refused");
        } catch (DomainModelException e) {
            // The message must name the missing definition so the broken reference can be traced.
            assertTrue(e.getMessage(), e.getMessage().contains("missing"));
        }
    }

    @Test
    public void objectWithoutPropertiesSectionParsesAsEmptyObjectType() throws Exception {
        ObjectType type = (ObjectType) new ObjectTypeParser().parse(schema(
                "{\"properties\":{\"empty\":{\"type\":\"object\"}}}"), "holder");
        assertEquals(0, ((ObjectType) type.getProperty("empty")).getProperties().size());
        // "{}" has no properties section either, so the root type also comes out with zero
        // properties.
        assertEquals(0, ((ObjectType) new ObjectTypeParser().parse(schema("{}"), "root")).getProperties().size());
    }

    @Test
    public void exclusiveBoundRefusesTheBoundItself() throws Exception {
        ObjectType type = (ObjectType) new ObjectTypeParser().parse(schema(
                "{\"properties\":{\"port\":{\"type\":\"integer\",\"minimum\":0,\"exclusiveMinimum\":true}}}"), "bounded");
        // With minimum 0 and exclusiveMinimum true, 1 is accepted while 0 below must throw
        // DataValidationException.
        type.getProperty("port").validate("port", new IntegerData(1));
        try {
            type.getProperty("port").validate("port", new IntegerData(0));
            fail("an exclusive minimum must refuse the minimum itself");
        } catch (DataValidationException expected) {
        }
    }

    private static File schema(String json) throws Exception {
        File schema = File.createTempFile("schema", ".json");
        // Each call makes a new file that is removed only when the JVM exits.
        schema.deleteOnExit();
        Files.write(schema.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return schema;
    }
}
