/*
 * Two Spark UDFs summarise a string-to-double map: one returns the key holding the largest value,
 * the other returns the Shannon entropy (natural log) of the values after scaling them to sum to
 * one. Null or empty maps give null and NaN.
 */
package com.dorralin.safer.spark.udf

import org.apache.spark.sql.api.java.UDF1
import org.apache.spark.sql.catalyst.expressions.ExpressionDescription

import scala.collection.Map

@ExpressionDescription(
  usage ="""
    _FUNC_(map[string,double]) - Returns key from map with max value
  """,
  arguments = """
    Arguments:
      * Map[String, Double]""",
  examples = """
    Examples:
      >  SELECT _FUNC_(map('a', 1, 'b', 2));
         ['b']
  """)
class GetMaxValueKeyUDF extends UDF1[Map[String, Double], String] {
  override def call(v: Map[String, Double]): String = {
    v match {
      case null => null
      case x if x.isEmpty => null
      // Pairwise reduction keeps the larger value and breaks ties by the key that sorts first, so
      // {b->2, a->2, c->1} yields "a" whatever the map's iteration order.
      case _ => v.reduceLeft((x, y) => {
        if (x._2 > y._2) x
        else if (y._2 > x._2) y
        else {
          // If both have the same value, return the one with the lowest alphabetically sorted name
          if (x._1 < y._1) x else y
        }
      })._1
    }
  }
}

object EntropyFromMap {
  def getEntropy(v: scala.collection.Map[String, Double]): Double = v match {
    case null => Double.NaN
    case x if x.isEmpty => Double.NaN
    case _ =>
      val sum = v.values.sum
      // Each value is divided by the total before taking -p*ln(p), e.g. {A->1, B->1} gives p=0.5
      // twice and entropy 2*0.5*ln2 ≈ 0.693.
      v.values.map{i => i/sum}.map{p => -p * math.log(p)}.sum
  }
}

@ExpressionDescription(
  usage ="""
    _FUNC_(map[string,double]) - Returns entropy for map values
  """,
  arguments = """
    Arguments:
      * Map[String, Double]""",
  examples = """
    Examples:
      >  SELECT _FUNC_(map('A'->12, 'B'->43, '==Missing=='->43));
         [0.9800481955368743]
  """)
class EntropyFromMapUDF extends UDF1[Map[String, Double], Double] {
  override def call(v: Map[String, Double]): Double = {
    EntropyFromMap.getEntropy(v)
  }
}
