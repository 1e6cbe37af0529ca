package com.sencha.util;

import java.util.Arrays;
import java.util.Map;

public class ObjectUtil {

   /**
    * Mixes the two hashes so that swapping them usually changes the result, unlike a plain XOR.
    * Additions and shifts wrap silently on int overflow.
    */
   public static int combineHashCode(int hash1, int hash2){
      hash2 = hash2 + 0x9e3779b9 + (hash1 << 6) + (hash1 >> 2);
      return hash1 ^ hash2;
   }

   /**
    * This is for when one of your objects might be null.
    *
    * @param left  The left object to compare against the right object
    * @param right The right object to compare against the left object
    *
    * @return if (left < right) return  -1;
    * else if (left > right) return 1;
    * else return 0;
    */
   public static int compare(Object left, Object right){
      if(left == null){
         return right == null ? 0 : -1;
      }
      if(right == null){
         return 1;
      }
      // Passes right on to compareTo unchecked, so a Comparable left paired with a right of
      // another type can throw ClassCastException.
      if(left instanceof Comparable){
         return ((Comparable)left).compareTo(right);
      }
      if(left.equals(right)){
         return 0;
      }

      // Fallback for non-Comparable objects that are not equal: they are ordered by their toString
      // text, so two distinct objects with the same text compare as 0.
      String s1 = left.toString();
      String s2 = right.toString();
      return s1.compareTo(s2);
   }

   /**
    * Returns the first non-null argument, or null when all are null or none are given.
    */
   public static <T> T notNull(T... args){
      for(T arg : args){
         if(arg != null){
            return arg;
         }
      }
      return null;
   }

   public static Map<String, Object> apply(Map<String, Object> target, Map<String, Object> src){
      // With a null map there is nothing to merge, so the other map comes back as is, or null when
      // both are null.
      if(target == null || src == null){
         return notNull(target, src);
      }
      // Entries from src replace existing keys in target, and target itself is changed and
      // returned.
      for(Map.Entry<String, Object> e : src.entrySet()){
         target.put(e.getKey(), e.getValue());
      }
      return target;
   }

   public static String toString(Object object){
      return toString(object, "");
   }

   public static String toString(Object object, String ifNull){
      return toString(object, ifNull, "");
   }

   public static String toString(Object object, String ifNull, String ifEmpty){
      String ret = object == null ? null : object.toString();

      if(ret == null){
         return ifNull;
      }

      // An empty toString result is treated apart from null, so callers can map "" to a value of
      // their own.
      if(ret.isEmpty()){
         return ifEmpty;
      }

      return ret;
   }

   public static String toStringNotEmpty(Object object){
      // Turns both null and empty text into null.
      return toString(object, null, null);
   }

   public static boolean areEquivalent(Object obj1, Object obj2){

      if(obj1 == obj2){
         return true;
      }

      // if one is null or the other is null then the objects arent equivalent
      if((obj1 == null) ^ (obj2 == null)){
         return false;
      }

      // we know they arent the same object - now check to see if they are either
      // both null which is the same thing or the objects are arrays and then we
      // compare the contents of the arrays themselves
      if(obj1 == null && obj2 == null){
         return true;
      }
      else if(obj1 instanceof Object[] && obj2 instanceof Object[]){
         return Arrays.equals((Object[])obj1, (Object[])obj2);
      }

      // we arent working with arrays so use the equals method and see if thats
      // what ever it thinks.
      return obj1.equals(obj2);
   }

   /**
    * Takes a value and does nothing with it.
    */
   public static void ignore(Object obj){
   }

   /**
    * Same first-non-null rule as notNull.
    */
   public static <T> T defaultObject(T... objects){
      for(Object obj : objects){
         if(obj != null){
            return (T)obj;
         }
      }
      return null;
   }
}
