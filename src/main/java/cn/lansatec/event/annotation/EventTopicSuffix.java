/*
 * Class-level runtime annotation holding one or more topic suffixes, readable through either value
 * or suffix.
 */
package cn.lansatec.event.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * topic后缀
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EventTopicSuffix {

    /** topic 后缀， 可以写多个topic */
    @AliasFor(attribute = "suffix")
    String[] value() default {};

    /**
     * Mutual alias of value: Spring's merged lookup returns the same array from both, and rejects
     * an annotation that sets them to different arrays.
     */
    @AliasFor(attribute = "value")
    String[] suffix() default {};
}
