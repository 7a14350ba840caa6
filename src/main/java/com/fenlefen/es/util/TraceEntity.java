/*
 * Turns an Entity into multi-line text and logs it through SLF4J. trace picks the log level from
 * an integer and hands the entity to describeEntity. describeEntity prints the type name, PK,
 * parent PK, key fields and then the other fields, using describe for each single field.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceEntity {
static final Logger logger = LoggerFactory.getLogger(TraceEntity.class);
    public static void trace(Entity entity, int level) {
        String msg = describeEntity(entity);
        // Only 5, 2 and 6 map to debug, error and trace. Every other level, 0 or negative ones
        // included, logs at info.
        switch (level) {
         case 5:
            logger.debug(msg);
            break;
         case 2:
            logger.error(msg);
            break;
         case 6:
        	 logger.trace(msg);
        	 break;
        default:
        	logger.info(msg);
        	break;
         }
    }

    public static String describeEntity(Entity entity) {
        StringWriter sw = new StringWriter();
        PrintWriter   pw = new PrintWriter(sw);
        EntityType type = entity.getType();
        pw.print(type.getName());
        pw.println(" {");
        // A null PK and ES_NULL_PK print the same placeholder, so the output does not tell them
        // apart.
        if (entity.getPK() != null && !entity.getPK().equals(EntityStore.ES_NULL_PK)) {
            pw.println("\tESPK:     " + entity.getPK().toString());
        } else
            pw.println("\tESPK:     (ES_NULL_PK)");
        if (entity.getParentPK() != null && !entity.getParentPK().equals(EntityStore.ES_NULL_PK)) {
            pw.println("\tParentPK: " + entity.getParentPK().toString());
        } else
            pw.println("\tParentPK: (ES_NULL_PK)");
        pw.println("\tKey Fields: ");



        String[] keyNames = type.getKeyFieldNames();
        // Holds the names of key fields actually present on the entity, so the Fields section
        // below does not print them again.
        Collection<String> keyFieldNames = new HashSet<String>();

        if (keyNames != null)
            for (int i = 0 ; i < keyNames.length ; i++) {
                Field keyField = entity.getField(keyNames[i]);
                if ( null != keyField) {
                    keyFieldNames.add(keyField.getName());
                    pw.print("\t");
                    pw.print(describe(keyField));
                }
                // The separator and newline are printed even when the key field is missing. Three
                // key names give three lines, with " ," ending the first two.
                if (i < keyNames.length-1)
                    pw.print(" ,");
                pw.println();
            }

        Field[] fields = entity.getAllFields();
        if (fields != null) {
        	pw.println("Fields: ");

            for (int i = 0 ; i < fields.length ; i++) {
                if (keyFieldNames.contains(fields[i].getName())) {
                    continue;
                }
                pw.print("\t");
                pw.println(describe(fields[i]));
            }
        }
        pw.println("}");
        pw.flush();
        pw.close();
        return sw.toString();
    }
    public static String describe(Field field) {
        if (field == null)
            return "<not specified>";
        StringBuffer buf = new StringBuffer();
        buf.append(field.getName());
        buf.append(": ");
        FieldType ftype = field.getType();
        // Values of a field whose type string is exactly "encrypted" are masked as XXXXXX. Null
        // values still print as null.
        boolean isEncrypted = ftype.getType().equals("encrypted");
        Value[] v = field.getValues();
        // Braces are only added inside the loop, so a field with no values renders as "name: "
        // alone. Values a and b give "name: {a,b}".
        for (int i = 0 ; i < v.length ; i++) {
            if  (i==0)
                buf.append("{");
            else
                buf.append(",");
            if (v[i]==null)
                buf.append("null");
            else if (isEncrypted)
                buf.append("XXXXXX");
            else
                buf.append(v[i].toString());
            if (i == (v.length -1))
                buf.append("}");
        }
        return buf.toString();
    }


 }
