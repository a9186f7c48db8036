/*
 * Finds a declared field by its type, makes reflective members accessible and reads field values.
 * findField and findOptionalField scan only the fields a class declares itself, not inherited
 * ones, and accept exactly one field whose type is assignable to the requested type, returning it
 * already accessible. getFieldValue and getFieldValueQuietly both force access before reading but
 * differ on failure: the first throws, the second returns null. ThreadDeath passes through both
 * unchanged.
 */
package com.baidu.uaq.agent.android.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;

public class ReflectionHelper
{
  public static <C, F> F getFieldValue(Field paramField, C paramC)
  {
    try
    {
      Object localObject;
      if (paramField == null) {
        localObject = null;
      }
      else
      {
        paramField.setAccessible(true);
        try
        {
          localObject = paramField.get(paramC);
        }
        catch (ThreadDeath localThreadDeath)
        {
          throw localThreadDeath;
        }
        catch (Throwable localThrowable)
        {
          throw new ReflectionException("Unable to get value of field", localThrowable);
        }
      }
      return (F)localObject;
    }
    catch (Throwable localThrowable)
    {
      // Rethrows the ReflectionException from the read, a setAccessible failure or ThreadDeath as
      // it is, unchecked, without wrapping it again.
      throw sneakyThrow(localThrowable);
    }
  }
  
  public static Field findField(Class<?> paramClass1, Class<?> paramClass2)
    throws ReflectionException
  {
    Field[] arrayOfField = paramClass1.getDeclaredFields();
    Field localObject = null;
    for (Field localField2 : arrayOfField)
    {
      // For fields String a, int b and Object c, asking for Object matches a and then c, so c
      // throws as ambiguous; b never matches, because Object is not assignable from a primitive
      // type.
      if (paramClass2.isAssignableFrom(localField2.getType()))
      {
        if (localObject != null) {
          throw new ReflectionException("Field is ambiguous: " + localObject.getName() + ", " + localField2.getName());
        }
      }
      else {
        // A non-matching field keeps the earlier match, or null, in place, so after the loop
        // localObject holds the single match.
        localField2 = localObject;
      }
      localObject = localField2;
    }
    if (localObject == null) {
      throw new ReflectionException("Could not find field matching type: " + paramClass2.getName());
    }
    localObject.setAccessible(true);
    return localObject;
  }
  
  public static Field findOptionalField(Class paramClass1, Class paramClass2, boolean paramBoolean)
    throws ReflectionException
  {
    Field[] arrayOfField = paramClass1.getDeclaredFields();
    Field localObject = null;
    for (Field localField2 : arrayOfField)
    {
      if (paramClass2.isAssignableFrom(localField2.getType()))
      {
        if (localObject != null) {
          throw new ReflectionException("Field is ambiguous: " + localObject.getName() + ", " + localField2.getName());
        }
      }
      else {
        localField2 = localObject;
      }
      localObject = localField2;
    }
    if (localObject != null) {
      localObject.setAccessible(true);
    } else if (paramBoolean) {
      // the field is only required when paramBoolean is set
      throw new ReflectionException("Could not find field matching type: " + paramClass2.getName());
    }
    return localObject;
  }
  
  public static void makeAccessible(AccessibleObject paramAccessibleObject, AccessibleObject[] paramArrayOfAccessibleObject)
  {
    if (paramAccessibleObject != null) {
      paramAccessibleObject.setAccessible(true);
    }
    if ((paramArrayOfAccessibleObject != null) && (paramArrayOfAccessibleObject.length > 0)) {
      makeAllAccessible(paramArrayOfAccessibleObject);
    }
  }
  
  public static void makeAllAccessible(AccessibleObject[] paramArrayOfAccessibleObject)
  {
    for (AccessibleObject localAccessibleObject : paramArrayOfAccessibleObject)
    {
      // Null entries are skipped, but the array itself must be non-null; makeAccessible checks
      // this before calling.
      if (localAccessibleObject != null) {
        localAccessibleObject.setAccessible(true);
      }
    }
  }
  
  public static Object getFieldValueQuietly(Field paramField, Object paramObject)
  {
    Object localObject1 = null;
    if (paramField != null)
    {
      // setAccessible sits outside the try, so a failure there still propagates; only a failed
      // read is swallowed.
      paramField.setAccessible(true);
      try
      {
        localObject1 = paramField.get(paramObject);
      }
      catch (ThreadDeath localThreadDeath)
      {
        throw localThreadDeath;
      }
      catch (Throwable localThrowable) {}
    }
    // Null means no field, a failed read or a field that really holds null, and callers cannot
    // tell these apart.
    return localObject1;
  }
  
  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable)
    throws T
  {
    // Erasure leaves the cast to T unchecked at run time, so the original throwable escapes
    // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(...).
    throw (T)paramThrowable;
  }
}
