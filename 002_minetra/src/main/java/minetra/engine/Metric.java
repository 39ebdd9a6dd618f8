/*
 * Field annotation kept at run time, so reflection can read each annotated field's name and index.
 */
package minetra.engine;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Metric {
    String name();
    int index();
}
