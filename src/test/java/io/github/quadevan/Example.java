package io.github.quadevan;

import java.util.HashMap;
import java.util.Map;

/**
 * Example, not a test: converts the text read from standard input and prints the result.
 * Arguments name=Type (Boolean, Integer, Long, Float, Double or String) are per-field overrides.
 */
public class Example {

    public static void main(String[] args) throws Throwable {
        String text = new String(System.in.readAllBytes()).trim();
        GsonExtensionUtil util;
        if (args.length == 0) {
            util = new GsonExtensionUtil();
        } else {
            Map<String, Class> types = new HashMap<>();
            for (String arg : args) {
                String[] nameAndType = arg.split("=", 2);
                types.put(nameAndType[0], Class.forName("java.lang." + nameAndType[1]));
            }
            util = new GsonExtensionUtil(types);
        }
        System.out.println(util.toObject(text));
    }
}
