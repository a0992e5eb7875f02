/*
 * A Spark UDF that turns an array of structs into one string by reading the first field of each
 * struct and joining those values with single spaces. A null array gives null and an empty array
 * gives an empty string.
 */
package com.dorralin.safer.spark.udf

import org.apache.spark.sql.Row
import org.apache.spark.sql.api.java.UDF1
import org.apache.spark.sql.catalyst.expressions.ExpressionDescription

import scala.collection.mutable

@ExpressionDescription(
  usage ="""
    _FUNC_(array[row]) - Make string from first values of row separated by space""",
  examples = """
    Examples:
      Input
       +----+------------------------+
       |user|value                   |
       +----+------------------------+
       |1   |[[A, 1], [B, 2], [C, 3]]|
       |2   |[[B, 1], [C, 2]]        |
       |3   |[[C, 1]]                |
       +----+------------------------+

    df.select(col("user"), _FUNC_(col("value")).alias("res"))

      Output:
       +----+-----+
       |user|  res|
       +----+-----+
       |   1|A B C|
       |   2|  B C|
       |   3|    C|
       +----+-----+
    """)
class JoinFirstValsUDF extends UDF1[mutable.WrappedArray[Row], String] {
  override def call(v: mutable.WrappedArray[Row]): String = {
    v match {
      case null => null
      case _ => {
        // getString(0) reads position 0 of each row, so that field must be a string column; e.g.
        // [[B,1],[C,2]] becomes "B C".
        v.map(x => x.getString(0)).mkString(" ")
      }
    }
  }
}
