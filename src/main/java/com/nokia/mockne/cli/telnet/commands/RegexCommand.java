package com.nokia.mockne.cli.telnet.commands;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for telnet exec commands where command is evaluated by regex
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface RegexCommand {

    /**
     * @return the regex string that the command line should match in order to execute command
     */
	String regex();

    /**
     * @return the <code>String</code> listed by the 'help' command when help is called for the command()
     */
    String usage() default "";

    /**
     * @return additional help
     */
    String help() default "";


    /**
     * Admin mode indicator
     */
	boolean admin() default false;
}
