/*
 * An immutable two-value tuple whose ordering, hashing and equality are all built from its two
 * components, with null allowed in either slot.
 */
package com.sencha.util;

public final class Pair<L,R> implements Comparable<Pair<L,R>> {
   private final L _left;
   private final R _right;

   public Pair(L left, R right){
      _left = left;
      _right = right;
   }
   
   public static <L2,R2> Pair<L2,R2> create(L2 left, R2 right){
      return new Pair<L2,R2>(left, right);
   }   
   
   public L getLeft(){
      return _left;
   }

   public R getRight(){
      return _right;
   }

   /**
    * Orders by left and then by right through ObjectUtil.compare, so a null component sorts before
    * any non-null one; a null other returns 1, so it sorts first too.
    */
   @Override
   public int compareTo(Pair<L,R> other){

      if(other == null){
         return 1;
      }

      int c = ObjectUtil.compare(_left, other._left);
      if(c == 0){
         c = ObjectUtil.compare(_right, other._right);
      }
      return c;
   }

   @Override
   public int hashCode(){
      // A null component counts as 0 before combineHashCode mixes the two hashes, so equal pairs
      // always hash alike.
      int hash1 = _left == null ? 0 : _left.hashCode();
      int hash2 = _right == null ? 0 : _right.hashCode();

      return ObjectUtil.combineHashCode(hash1, hash2);
   }

   @Override
   public boolean equals(Object obj){
      // An exact class match is required, so subclasses and other types never compare equal.
      if(obj == null || getClass() != obj.getClass()){
         return false;
      }

      @SuppressWarnings("unchecked")
      Pair<L,R> other = (Pair<L,R>)obj;

      if(_left == null ? other._left != null : !_left.equals(other._left)){
         return false;
      }

      return _right == null ? other._right == null : _right.equals(other._right);
   }

   @Override
   public String toString(){
      String str = _left == null ? "null," : _left + ",";
      str += _right == null ? "null" : _right.toString();
      return str;
   }
}
