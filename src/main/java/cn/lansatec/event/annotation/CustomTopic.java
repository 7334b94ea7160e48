/*
 * Class-level runtime annotation carrying a required user-defined topic; it is itself
 * meta-annotated with EventTopicSuffix, so Spring's merged annotation lookup sees both.
 */
package cn.lansatec.event.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * 里面的topic由用户自定义
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@EventTopicSuffix
public @interface CustomTopic {

    /** 自定义topic */
    String topic();

    /**
     * Aliases the suffix attribute of the EventTopicSuffix meta-annotation, so a value set here is
     * what merged lookups report for it.
     */
    @AliasFor(annotation = EventTopicSuffix.class)
    String suffix() default "";
}
