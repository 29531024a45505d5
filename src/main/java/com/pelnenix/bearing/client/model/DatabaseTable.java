package com.pelnenix.bearing.client.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database table that holds the rows of a model class. Read at run time by
 * {@link EntityMetadata#tableNameForClass(Class)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DatabaseTable {

    /**
     * The table name, for example "events".
     */
    String tableName();
}
