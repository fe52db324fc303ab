package com.nokia.mockne.cli.telnet.commands;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *         Annotation for telnet exec commands.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ExactCommand {
    /**
	 * @return the exact string that the command line should be in order to execute command
     */
	String command();

    /**
	 * @return the <code>String</code> listed by the 'help' command when help is called for the command()
     */
	String usage() default "";

	/**
	 * Other useful information for dev
     */
    String help() default "";

	/**
	 * Admin mode indicator
     */
	boolean admin() default false;
}
