/*
 * A map from strings to command methods that is looked up by regular expression rather than by
 * key: each stored method's RegexCommand regex must match the whole command string.
 */
package com.nokia.mockne.cli.telnet.util;

import com.nokia.mockne.cli.telnet.commands.RegexCommand;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class RegexHashMap<K,V> extends HashMap<String, Method> {

	private static final long serialVersionUID = 7647285674172228693L;
	
	/**
	 * Every value needs a RegexCommand annotation, or getAnnotation returns null and the lookup
	 * throws.
	 */
	public boolean containsMatching(String cmd) {
		for (Map.Entry<String, Method> e : entrySet()) {
			if ((Pattern
					.compile(
							e.getValue().getAnnotation(RegexCommand.class)
									.regex()).matcher(cmd)).matches())
				return true;
		}
		return false;
	}

	/**
	 * HashMap iteration order is unspecified, so when several patterns match, which method comes
	 * back is not defined.
	 */
	public Method getMatching(String cmd) {
		for (Map.Entry<String, Method> e : entrySet()) {
			if ((Pattern
					.compile(
							e.getValue().getAnnotation(RegexCommand.class)
									.regex()).matcher(cmd)).matches())
				return e.getValue();
		}
		return null;
	}

}
