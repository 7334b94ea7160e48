/*
 * Class-level runtime annotation naming consumer group ids through groupIds; when the attribute is
 * omitted it yields an empty array.
 */
package cn.lansatec.event.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ConsumerGroup {

    /** group.id（消费组） */
    String[] groupIds() default {};
}
