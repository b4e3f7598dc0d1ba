/*
 * Stands in for the app's JavaScript: plays the calls file named by -Dcalls (format in README.md) against
 * AppHarness, printing outcomes and events; a resolved object's string fields become ${variables}.
 */
package com.facebook.react.runner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CallsRunner {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z0-9_]+)}");

    @Test
    public void runCalls() throws Exception {
        File file = new File(System.getProperty("calls"));
        if (!file.isAbsolute()) file = new File(System.getProperty("basedir", "."), file.getPath());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);

        AppHarness app = AppHarness.start();
        app.onEvent(event -> System.out.println("event " + event[0] + " " + event[1]));
        Map<String, String> variables = new HashMap<>(app.variables());
        List<AppHarness.Call> waiting = new ArrayList<>();
        for (String raw : lines) {
            if (raw.trim().isEmpty() || raw.trim().startsWith("#")) continue;
            String line = substitute(raw.trim(), variables);
            String[] parts = line.split("\\s+", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "@consent":
                    if (!argument.equals("allow") && !argument.equals("deny")) throw new IllegalArgumentException("bad line: " + line);
                    app.consent(argument.equals("allow"));
                    break;
                case "@sleep":
                    app.idle(Long.parseLong(argument));
                    break;
                case "@udp":
                    Object reply = app.udp(argument);
                    System.out.println(reply == null ? "udp !! no reply" : "udp -> " + reply);
                    break;
                default:
                    if (parts[0].startsWith("@")) throw new IllegalArgumentException("bad line: " + line);
                    AppHarness.Call call = app.invoke(parts[0], argument);
                    if (!call.settled()) System.out.println(call.describe());
                    waiting.add(call);
            }
            for (int i = 0; i < waiting.size(); i++) {
                if (waiting.get(i).settled()) report(waiting.remove(i--), variables);
            }
        }
        for (AppHarness.Call call : waiting) System.out.println(call.method + " !! never settled");
    }

    private static void report(AppHarness.Call call, Map<String, String> variables) {
        System.out.println(call.describe());
        Object value;
        try {
            value = call.get();
        } catch (Exception rejectedOrThrown) {
            return;
        }
        if (!(value instanceof JSONObject)) return;
        JSONObject result = (JSONObject) value;
        result.keys().forEachRemaining(key -> {
            if (result.opt(key) instanceof String) variables.put(key, result.optString(key));
        });
    }

    private static String substitute(String line, Map<String, String> variables) {
        return VARIABLE.matcher(line).replaceAll(match -> {
            String value = variables.get(match.group(1));
            if (value == null) throw new IllegalArgumentException("no variable " + match.group(1) + " in: " + line);
            return Matcher.quoteReplacement(value);
        });
    }
}
