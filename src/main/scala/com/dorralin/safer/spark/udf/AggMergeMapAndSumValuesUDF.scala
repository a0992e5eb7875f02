/*
 * Sums many string-to-double maps per group into one map, adding the values of keys they share. It
 * uses the untyped UserDefinedAggregateFunction API with a one-field buffer that holds the running
 * map. initialize seeds the buffer empty, update folds in each input row, merge joins partial
 * buffers, and evaluate returns the map. A group whose inputs are all null yields an empty map.
 */
package com.dorralin.safer.spark.udf

import org.apache.spark.sql.catalyst.expressions.ExpressionDescription
import org.apache.spark.sql.expressions.{MutableAggregationBuffer, UserDefinedAggregateFunction}
import org.apache.spark.sql.types._
import org.apache.spark.sql.Row

import scala.collection.Map

@ExpressionDescription(
  usage = """_FUNC_(expr) - Returns sum of Maps""",
  examples =
    """
    Example:
        Input:
            |+----+----------------------------+
            ||user|value                       |
            |+----+----------------------------+
            ||1   |[A -> 21, B -> 32]          |
            ||2   |[Triple -> 21, K -> 32]     |
            ||1   |[A -> 32, C -> 3]           |
            ||4   |null                        |
            |+----+----------------------------+

        mapValues.groupBy("user").agg(udf(mapValues.col("value")))

        Output:
            |+----+------------------------------------------------------+
            ||user|valaggregate(value)                                   |
            |+----+------------------------------------------------------+
            ||1   |[A -> 53.0, B -> 32.0, C -> 3.0]                      |
            ||4   |[]                                                    |
            ||2   |[Triple -> 21.0, K -> 32.0]                           |
            |+----+------------------------------------------------------+
    """
)
class AggMergeMapAndSumValuesUDF extends UserDefinedAggregateFunction {
  /**
   * The input is one map column from string keys to double values.
   */
  override def inputSchema: StructType = new StructType().add("s", MapType(StringType, DoubleType))

  override def bufferSchema: StructType =
    new StructType().add("buff", MapType(StringType, DoubleType))

  override def dataType: DataType = MapType(StringType, DoubleType)

  override def deterministic: Boolean = true

  override def initialize(buffer: MutableAggregationBuffer): Unit = {
    // Starting from an empty map means a group with only null inputs ends as [] and not null.
    buffer.update(0, Map.empty[String, Double])
  }

  override def update(buffer: MutableAggregationBuffer, input: Row) = {
    // Null input maps are skipped and leave the buffer unchanged.
    if (!input.isNullAt(0)) {
      val m1 = buffer.getMap[String, Double](0)
      val m2 = input.getMap[String, Double](0)
      // Shared keys are summed because the right-hand entries, which already include m1's value,
      // replace m1's entries. For example, {A->21, B->32} with {A->32, C->3} gives {A->53, B->32,
      // C->3}.
      val mergedMap = m1 ++ m2.map { case (k,v) => k -> (v + m1.getOrElse(k, 0.0)) }
      buffer.update(0, mergedMap)
    }
  }

  override def merge(buffer1: MutableAggregationBuffer, buffer2: Row) = {
    val m1 = buffer1.getMap[String, Double](0)
    val m2 = buffer2.getMap[String, Double](0)
    // Uses the same summing rule as update, applied to two partial buffers.
    val mergedMap = m1 ++ m2.map { case (k,v) => k -> (v + m1.getOrElse(k, 0.0)) }
    buffer1.update(0, mergedMap)
  }

  /**
   * Returns the buffered map as the group's result.
   */
  override def evaluate(buffer: Row): Any = buffer.getMap(0)
}
