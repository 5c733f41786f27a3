// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no registry
// serves it. Only the members the library calls, written from its call sites. Marks code that needs the given API
// level.
package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE})
public @interface ApiLevel {
    int api();
}
