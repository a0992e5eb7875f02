/*
 * A Spark UDF that pairs every array element, converted with toString, with the same long
 * argument, keeping array order. A null array yields an empty array rather than null.
 */
package com.dorralin.safer.spark.udf

import org.apache.spark.sql.api.java.UDF2
import org.apache.spark.sql.catalyst.expressions.ExpressionDescription

import scala.collection.mutable

@ExpressionDescription(
  usage = "_FUNC_(array, long) - Map every value of array with Long value",
  arguments = """
    Arguments:
      * Array[Any]
      * Long""",
  examples = """
    Examples:
      > SELECT _FUNC_('array(1,2,3)', '10');
       [("1", 10), ("2", 10), ("3", 10)]
  """)
class MapArrayWithLongUDF extends UDF2[mutable.WrappedArray[Any], Long, mutable.WrappedArray[(String, Long)]]{
  override def call(arr: mutable.WrappedArray[Any], i: Long): mutable.WrappedArray[(String, Long)] = {
    arr match {
      case null => mutable.WrappedArray.empty
      // e.g. array(1,2,3) with 10 gives ("1",10), ("2",10), ("3",10).
      case _ => arr.map(x => (x.toString, i))
    }
  }
}
