// Stand-in for Mojang DataFixerUpper: com.mojang.serialization.DataResult (only what the mod uses): a value
// or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public final class DataResult<R> {
    private final R result;
    private final String error;

    private DataResult(R result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return this.error == null ? Optional.ofNullable(this.result) : Optional.empty();
    }

    public Optional<String> errorMessage() {
        return Optional.ofNullable(this.error);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return this.error == null ? success(function.apply(this.result)) : error(this.error);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        return this.error == null ? function.apply(this.result) : error(this.error);
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this.error != null) {
            onError.accept(this.error);
            return Optional.empty();
        }
        return Optional.ofNullable(this.result);
    }

    /**
     * The allowPartial flag is ignored because errors here never carry a partial result; the real
     * class returns the partial value when it is allowed and present, and throws only otherwise.
     */
    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        if (this.error != null) {
            onError.accept(this.error);
            throw new RuntimeException(this.error);
        }
        return this.result;
    }

    @Override
    public String toString() {
        return this.error == null ? "DataResult.Success[" + this.result + "]" : "DataResult.Error['" + this.error + "']";
    }
}
