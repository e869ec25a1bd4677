/*
 * Gson factory that lets model classes fix themselves up after parsing. It wraps the adapter Gson
 * would otherwise use, writes through it unchanged, and after each read calls
 * serializationPostProcess on results that implement PostProcessable.
 */
package com.belsatro.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class GsonPostProcessingEnabler implements TypeAdapterFactory {

  public interface PostProcessable {
    void serializationPostProcess();
  }

  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    // Asking for the delegate past this factory keeps Gson from handing back this same wrapper and
    // recursing.
    final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);

    return new TypeAdapter<T>() {
      @Override public void write(JsonWriter out, T value) throws IOException {
        delegate.write(out, value);
      }

      @Override public T read(JsonReader in) throws IOException {
        T obj = delegate.read(in);

        if (obj instanceof PostProcessable) {
          ((PostProcessable) obj).serializationPostProcess();
        }

        return obj;
      }
    };
  }
}
