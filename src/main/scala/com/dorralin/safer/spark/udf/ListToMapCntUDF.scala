/*
 * A Spark UDF that counts how often each array element occurs, keyed by its toString form, with
 * counts as doubles; a null array gives an empty map.
 */
package com.dorralin.safer.spark.udf

import org.apache.spark.sql.api.java.UDF1
import org.apache.spark.sql.catalyst.expressions.ExpressionDescription

@ExpressionDescription(
  usage ="""
    _FUNC_(array) - Return Map with counted values""",
  arguments = """
    Arguments:
      * Array[Any]""",
  examples = """
    Examples:
      >  SELECT _FUNC_(array('a', 'a', 'b', 'c', 'b');
         Map('a' -> 2, 'b' -> 2, 'c' -> 3)
             """)
class ListToMapCntUDF extends UDF1[scala.collection.mutable.WrappedArray[Any], Map[String, Double]] {
  override def call(v: scala.collection.mutable.WrappedArray[Any]): Map[String, Double] = {
    v match {
      case null => Map.empty[String, Double]
      // Grouping by the string form merges values that print the same, such as 1 and "1";
      // array('a','a','b') gives a->2.0, b->1.0.
      case _ => v.map{ x => x.toString}.groupBy(identity).mapValues(_.size.toDouble)
    }
  }
}
