package com.brisalio.util;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Null-safe helpers and equality checks for objects and primitives.
 */
public abstract class ObjectUtils {

  /**
   * Prints the fields of an instance, including inherited ones, to standard error.
   *
   * @param name     A meaningful name of this object
   * @param instance The instance to print
   */
  public static void dump(String name, Object instance) {
    // instance must not be null.
    Class<?> klass = instance.getClass();
    System.err.printf("=== %s ===\n", name);
    if (klass.isInterface()) {
      System.err.printf("+ interface %s\n", klass.getCanonicalName());
    } else if (klass.isAnnotation()) {
      System.err.printf("+ annotation %s\n", klass.getCanonicalName());
    } else if (klass.isEnum()) {
      System.err.printf("+ enum %s\n", klass.getCanonicalName());
    } else if (klass.isPrimitive()) {
      System.err.printf("+ primitive %s\n", klass.getCanonicalName());
    } else {
      System.err.printf("+ class %s\n", klass.getCanonicalName());
    }
    if (klass.getSuperclass() != Object.class) {
      System.err.printf("+    extends %s\n", klass.getSuperclass().getSimpleName());
    }
    if (klass.getInterfaces().length != 0) {
      System.err.printf("+    implements %s\n",
          Lists.transform(ImmutableList.copyOf(klass.getInterfaces()),
              new Function<Class, Object>() {
                @Override
                public String apply(Class klass) {
                  return klass.getSimpleName();
                }
              }));
    }

    // Walks up the class chain so inherited fields are printed under the class that declares them.
    while (klass != Object.class) {
      System.err.printf("-- declared in: %s --\n", klass);
      for (Field field : klass.getDeclaredFields()) {
        String fieldTypeName;
        // A plain Class means the type is not parameterized, so its simple name is enough.
        if (field.getGenericType() instanceof Class) {
          fieldTypeName = field.getType().getSimpleName();
        } else {
          // The field's type is generic; print its full type description.
          fieldTypeName = field.getGenericType().toString();
        }
        try {
          // Makes private fields readable. If reading still fails, the value is printed as ???.
          field.setAccessible(true);
          Object val = field.get(instance);
          System.err.printf("-  (%s)%s = (%s)%s\n", fieldTypeName, field.getName(),
              val == null ? "null" : val.getClass().getSimpleName(),
              val == null ? "" : val);
        } catch (IllegalAccessException e) {
          System.err.printf("-  (%s)%s = ???\n", fieldTypeName, field.getName());
        }
      }
      klass = klass.getSuperclass();
    }
    System.err.printf("===\n");
  }

  /**
   * Returns true if two arguments are equal, including if both are null.
   * Arrays are compared deeply.
   *
   * @param a First object to be compared
   * @param b Second object to be compared
   * @return True if both a and b are equal, false otherwise
   */
  @SuppressWarnings("unchecked")
  public static <P, C extends P> boolean isEqual(@Nullable C a, @Nullable P b) {
    // Also covers both being null.
    if (a == b) return true;

    // Specially handle null here so that other branches don't have to accomodate
    if (a == null) {
      return false;
    }
    // If a is an array, use the deep equals method
    if (a.getClass().isArray()) {
      // Wrapping both in one-element arrays lets deepEquals compare primitive and nested arrays by
      // content. For example, int[]{1,2} and int[]{1,2} are equal, while a.equals(b) on arrays
      // only compares identity.
      return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
    }
    // b may be null here, and equals returns false for null.
    return a.equals(b);
  }

  /**
   * Returns {@code value} if it is non-null, otherwise {@code altValue}, which must not be null.
   */
  public static <T> T ifNotNullElse(@Nullable T value, T altValue) {
    // altValue is only checked when it is used, so a non-null value with a null altValue still
    // returns value.
    return value == null ? Preconditions.checkNotNull(altValue) : value;
  }

  /**
   * Returns {@code value} if it is non-null, otherwise the non-null result of {@code altValue}.
   */
  public static <T> T ifNotNullElse(@Nullable T value, Supplier<T> altValue) {
    // The supplier is called only when value is null, and its result must not be null.
    return value != null ? value : Preconditions.checkNotNull(altValue.get());
  }

  /**
   * Returns {@code value} if it is non-null, otherwise the result of {@code altValue}.
   *
   * <p>Note that the result of {@code altValue} will not be checked for null.
   * The returned value from this call can be null.
   */
  @Nullable
  public static <T> T ifNotNullElseNullable(@Nullable T value, Supplier<T> altValue) {
    return value != null ? value : altValue.get();
  }

  /**
   * Returns {@code f.apply(from)} if {@code from} is non-null, null otherwise.
   */
  @Nullable
  public static <F, T> T ifNotNull(@Nullable F from, Function<F, T> f) {
    return from == null ? null : f.apply(from);
  }

  /**
   * Returns {@code f.apply(from)} if {@code from} is non-null and {@code altValue} otherwise.
   * The returned value must not be null.
   */
  public static <F, T> T ifNotNullElse(@Nullable F from, Function<F, T> f, T altValue) {
    // Both branches are checked, so f returning null throws NullPointerException.
    return from == null ? Preconditions.checkNotNull(altValue) : Preconditions.checkNotNull(f.apply(from));
  }

  /**
   * Returns {@code f.apply(from)} if {@code from} is non-null and {@code altValue} otherwise.
   *
   * <p>Note that when {@code altValue} is returned, it will not be checked for null. This may be useful if you want
   * something to be nullable but substitute it for something else if it is null. The returned value from this call
   * can be null.
   */
  @Nullable
  public static <F, T> T ifNotNullElseNullable(@Nullable F from, Function<F, T> f, @Nullable T altValue) {
    // f's result is not checked either, so null can come from either branch.
    return from == null ? altValue : f.apply(from);
  }

  /**
   * Returns {@code value} if it is non-null, otherwise {@code altValue}.
   *
   * <p>Note that, if {@code altValue} is returned it will not be checked for null. This may be useful
   * if you want something to be nullable but substitute it for something else if it is null. The returned
   * value from this call can be null.
   */
  @Nullable
  public static <T> T ifNotNullElseNullable(@Nullable T value, @Nullable T altValue) {
    return value == null ? altValue : value;
  }

  /**
   * Suppose {@code boolean} was a real object... For full compatibility with the builtin boxed types.
   */
  public static boolean isEqual(boolean lhs, boolean rhs) {
    return lhs == rhs;
  }

  /**
   * Compares with {@code ==}, unlike {@link Float#equals(Object)}.
   */
  public static boolean isEqual(float lhs, float rhs) {
    // With ==, NaN is never equal to itself and 0.0f equals -0.0f. Float.equals gives the opposite
    // answer in both cases.
    return lhs == rhs;
  }

  /**
   * Compares with {@code ==}, unlike {@link Double#equals(Object)}.
   */
  public static boolean isEqual(double lhs, double rhs) {
    // Same as the float version: NaN is unequal to itself and 0.0 equals -0.0 here.
    return lhs == rhs;
  }

  /**
   * Suppose {@code int} was a real object... For full compatibility with the builtin boxed types.
   */
  public static boolean isEqual(int lhs, int rhs) {
    return lhs == rhs;
  }

  /**
   * Suppose {@code long} was a real object... For full compatibility with the builtin boxed types.
   */
  public static boolean isEqual(long lhs, long rhs) {
    return lhs == rhs;
  }
}
