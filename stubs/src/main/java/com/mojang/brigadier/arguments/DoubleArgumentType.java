// Stand-in for Mojang Brigadier: com.mojang.brigadier.arguments.DoubleArgumentType (only what the mod uses).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Collection;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg() {
        return doubleArg(-Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min) {
        return doubleArg(min, Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double result = reader.readDouble();
        if (result < this.minimum) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.doubleTooLow().createWithContext(reader, result, this.minimum);
        }
        if (result > this.maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.doubleTooHigh().createWithContext(reader, result, this.maximum);
        }
        return result;
    }

    /**
     * These are whole-number examples, while Brigadier's double argument gives decimal ones such
     * as 1.2 and .5.
     */
    @Override
    public Collection<String> getExamples() {
        return Arrays.asList("0", "123", "-123");
    }

    /**
     * Both bounds are always printed, under the name doubleArg. Brigadier prints double(),
     * double(min) or double(min, max), depending on which bounds are the defaults.
     */
    @Override
    public String toString() {
        return "doubleArg(" + this.minimum + ", " + this.maximum + ")";
    }
}
