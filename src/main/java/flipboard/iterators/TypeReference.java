/*
 * Carries a generic type, through anonymous subclasses, into Json's TypeReference overloads.
 */
package flipboard.iterators;

import com.google.gson.reflect.TypeToken;

@SuppressWarnings({"UnusedDeclaration"})
public class TypeReference<T> extends TypeToken<T> {}
