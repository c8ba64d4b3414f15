/*
 * Stand-in for the platform SDK's annotations (kd.sdk.annotation): marks a type or member of the
 * SDK that is kept for existing callers but should not be used by new code.
 */
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
public @interface SdkDeprecated {
}
