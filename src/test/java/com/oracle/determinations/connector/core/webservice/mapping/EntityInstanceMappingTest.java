/*
 * Checks that EntityInstanceMapping keeps known instances, their mapped names and their aliases
 * across serialise and createFrom. The instance child1 gets a name full of markup characters and
 * is then given the alias row6, while child2 is marked known with no name. Text that is not a
 * complete document must fail to load.
 */
package com.oracle.determinations.connector.core.webservice.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import org.junit.jupiter.api.Test;

class EntityInstanceMappingTest {

    @Test
    void keepsInstancesAndAliasesThroughSerialisation() {
        InterviewInstanceIdentifier tom = new InterviewInstanceIdentifier("child", "child1");
        InterviewInstanceIdentifier sue = new InterviewInstanceIdentifier("child", "child2");
        EntityInstanceMapping mapping = new EntityInstanceMapping();
        // The name holds &, < and >, so it only comes back if serialisation escapes them.
        mapping.markInstanceKnown(tom, "row&<5>");
        // A null name still marks the instance as known.
        mapping.markInstanceKnown(sue, null);
        // The alias replaces the earlier name as the instance's mapped name.
        mapping.addAlias(tom, "row6");

        EntityInstanceMapping read = EntityInstanceMapping.createFrom(mapping.serialise());

        assertTrue(read.isKnownInstance(tom));
        assertTrue(read.isKnownInstance(sue));
        // The global instance was never marked, so it is not known.
        assertFalse(read.isKnownInstance(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER));
        assertEquals("row6", read.getMappingInstanceName(tom));
        // With no name given, the mapped name falls back to the instance's own id.
        assertEquals("child2", read.getMappingInstanceName(sue));
        // The current alias leads back to the original child1 identifier.
        assertEquals(tom, read.getSessionIdentFromAlias("child", "row6"));
        // the replaced alias no longer leads to the instance
        assertEquals(new InterviewInstanceIdentifier("child", "row&<5>"), read.getSessionIdentFromAlias("child", "row&<5>"));

        // An unclosed root element fails with MappingException.
        assertThrows(MappingException.class, () -> EntityInstanceMapping.createFrom("<entity-instance-mappings><inst/>"));
    }
}
