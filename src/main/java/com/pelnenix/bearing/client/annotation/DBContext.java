package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database a model class (and its subclasses) is kept in. A model class without it
 * lives in the selected event's database.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBContext {

    /**
     * Read at runtime. Subclasses without their own annotation inherit it; a subclass's own
     * annotation takes precedence.
     */
    DBContextType value();

    /**
     * The two kinds of database: the app's own one and the selected event's one.
     */
    enum DBContextType {
        APP,
        EVENT
    }
}
