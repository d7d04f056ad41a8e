/*
 * Command-line entry point. main turns arguments from the third on into values, starts a Spring
 * context from the two data-source configs, and runs evaluate as the named user through
 * SpringSecurityContextHelper.runAs. evaluate looks for a SYS-domain function first and then for a
 * reaction bean with the given key. The result is printed; a usage error exits with 2 and a
 * runtime failure with 1.
 */
package com.torneno.datasources;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.StreamSupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The part of the expression evaluator (the host, which is not rebuilt here) that calls this module: as the user
 * named by the first argument, evaluates the function or activates the reaction named by the second, with the
 * further arguments as values (JSON text, whole numbers, lists of texts and objects; anything else is text), and
 * prints the result.
 */
public final class DataSourcesMain {

    private DataSourcesMain() {
    }

    public static void main(String[] args) {
        // This check runs before any Spring context is created, so a usage error starts nothing.
        if (args.length < 2) {
            System.err.println("usage: <username> <function or reaction> [argument ...]");
            System.exit(2);
        }
        // Arguments are converted before the context starts, outside the user's run.
        Value[] values = Arrays.stream(args, 2, args.length).map(DataSourcesMain::toValue).toArray(Value[]::new);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                AppianDataSourcesSpringConfig.class, AppianDataSourcesFunctionsSpringConfig.class)) {
            // runAs restores the previous security context afterwards and rethrows a checked
            // exception from evaluate as an IllegalStateException, so the catch below sees it.
            System.out.println(SpringSecurityContextHelper.runAs(args[0], () -> evaluate(context, args[0], args[1], values)));
        } catch (RuntimeException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    static Value evaluate(ApplicationContext context, String username, String name, Value[] values) throws Exception {
        // A function with the name wins, so a reaction with the same key is never reached.
        Function function = context.getBean(FunctionSupplier.class).getFunction(new Id(Domain.SYS, name));
        if (function != null) {
            return function.eval(new EvalPath(), values, new AppianScriptContext(username, Locale.getDefault()));
        }
        for (ReactionFunction reaction : context.getBeansOfType(ReactionFunction.class).values()) {
            if (reaction.getKey().equals(name)) {
                return reaction.activate(values);
            }
        }
        // This is a RuntimeException, so it passes through runAs unchanged and main exits with 1.
        throw new IllegalArgumentException("No function or reaction is named " + name);
    }

    static Value toValue(String argument) {
        try {
            return toValue(JsonParser.parseString(argument));
        } catch (JsonParseException e) {
            return Type.STRING.valueOf(argument);
        }
    }

    private static Value toValue(JsonElement json) {
        if (json.isJsonObject()) {
            DictionaryBuilder builder = DictionaryBuilder.builder();
            json.getAsJsonObject().entrySet().forEach(field -> builder.put(field.getKey(), toValue(field.getValue())));
            return builder.buildValue();
        } else if (json.isJsonArray() && json.getAsJsonArray().size() > 0 && json.getAsJsonArray().get(0).isJsonObject()) {
            return Type.LIST_OF_MAP.valueOf(StreamSupport.stream(json.getAsJsonArray().spliterator(), false)
                    .map(element -> toValue(element).getValue()).toArray(Dictionary[]::new));
        } else if (json.isJsonArray()) {
            return Type.LIST_OF_STRING.valueOf(StreamSupport.stream(json.getAsJsonArray().spliterator(), false)
                    .map(JsonElement::getAsString).toArray(String[]::new));
        } else if (json.isJsonNull()) {
            return Type.STRING.nullValue();
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        // Whole numbers only: 12.0 strips to scale 0 and 1e3 has scale -3, so both become integers
        // (12, 1000), while 1.5 has scale 1 and stays text.
        if (primitive.isNumber() && primitive.getAsBigDecimal().stripTrailingZeros().scale() <= 0) {
            return Type.INTEGER.valueOf(primitive.getAsLong());
        }
        // Booleans and non-whole numbers end up here as text; for example, true becomes "true".
        return Type.STRING.valueOf(primitive.getAsString());
    }
}
