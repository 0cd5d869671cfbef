// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType (host type): only what OmniControl calls.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.Objects;
import java.util.function.Supplier;

/** Data attached to a holder (block entity, level...): a default value and, when serialized, the codec that saves it. */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final Codec<T> codec;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) { return new Builder<>(defaultValueSupplier); }

    /** Host: a fresh default value (getData on a holder without this attachment stores and returns it). */
    public T createDefault() { return defaultValue.get(); }

    /** Host: the codec the holder saves the value with, or null when the attachment is not saved. */
    public Codec<T> codec() { return codec; }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private Codec<T> codec;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = Objects.requireNonNull(defaultValue); }

        public Builder<T> serialize(Codec<T> codec) {
            if (this.codec != null) throw new IllegalStateException("Serializer already set");
            this.codec = Objects.requireNonNull(codec);
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
