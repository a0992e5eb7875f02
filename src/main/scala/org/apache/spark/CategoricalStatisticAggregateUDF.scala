/*
 * Defines a Spark aggregate that groups a double column by a string category and keeps, per
 * category, a five-value tuple of sum, min, max, count and average. Rows update a mutable
 * OpenHashMap buffer keyed by the category text. Merging, serializing and the final map-of-structs
 * result come from the mixed-in CategoricalStatsMapAggregate trait. The output is a map from
 * string to CategoricalStatsMapAggregate.structType.
 */
package org.apache.spark

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.analysis.TypeCheckResult
import org.apache.spark.sql.catalyst.expressions.aggregate.TypedImperativeAggregate
import org.apache.spark.sql.catalyst.expressions.{ExpectsInputTypes, Expression, ExpressionDescription, ImplicitCastInputTypes}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.apache.spark.util.collection.OpenHashMap

@ExpressionDescription(
  usage = "_FUNC_(map[string,string]) - Returns Map[category, (sum, min, max)] with aggregated statistic",
  arguments = """
    Arguments:
      * String - category
      * Double - column to aggregate""",
  examples = """
    Examples:
            Input:
            |+----+------+-----+
            |user|cat   |value |
            +----+------+------+
            |1   |credit|3.0   |
            |1   |credit|20.0  |
            |4   |debit |20.0  |
            |1   |credit|3.0   |
            |4   |credit|10.0  |
            |5   |credit|5.0   |
            +----+------+------+

            df.groupBy("user").agg(_FUNC_($"cat", $"value"))

            Output:
            |+----+-----------------------------------------------------------------------------+
            |user|categorical_stats(cat, value)                                                 |
            +----+------------------------------------------------------------------------------+
            |1   |[credit -> [26.0, 3.0, 20.0, 3, 8.66]]                                        |
            |5   |[credit -> [5.0, 5.0, 5.0, 1, 5.0]]                                           |
            |4   |[credit -> [10.0, 10.0, 10.0, 1, 10.0], debit -> [20.0, 20.0, 20.0, 1, 20.0]] |
            +----+------------------------------------------------------------------------------+
             """
)
case class CategoricalStatisticAggregateUDF(category: Expression,
                                            aggExpression: Expression,
                                            mutableAggBufferOffset: Int = 0,
                                            inputAggBufferOffset: Int = 0)
  extends TypedImperativeAggregate[OpenHashMap[String, (Double, Double, Double, Double, Double)]]
    with CategoricalStatsMapAggregate
    with ImplicitCastInputTypes
    with ExpectsInputTypes {

  /**
   * Two-argument form for callers that supply only the child expressions; both buffer offsets
   * start at zero.
   */
  def this(category: Expression, aggExpression: Expression) = {
    this(category, aggExpression, 0, 0)
  }

  override def prettyName: String = "dr_categorical_stats"

  /**
   * Spark's planner calls these two copy methods to place the aggregate's buffer within the shared
   * aggregation row.
   */
  override def withNewMutableAggBufferOffset(newMutableAggBufferOffset: Int): CategoricalStatisticAggregateUDF =
    copy(mutableAggBufferOffset = newMutableAggBufferOffset)

  override def withNewInputAggBufferOffset(newInputAggBufferOffset: Int): CategoricalStatisticAggregateUDF =
    copy(inputAggBufferOffset = newInputAggBufferOffset)

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = {
    // The order must match children: category first, then the aggregated value.
    assert(newChildren.size == 2, "Incorrect number of children")
    copy(
      category = newChildren(0),
      aggExpression = newChildren(1)
    )
  }

  override def children: Seq[Expression] = Seq(category, aggExpression)

  /**
   * Declared nullable, since no row may pass the null, NaN and infinity filters.
   */
  override def nullable: Boolean = true

  override lazy val dataType: DataType = MapType(
    StringType,
    CategoricalStatsMapAggregate.structType
  )

  /**
   * ImplicitCastInputTypes lets the analyzer insert casts to these types, so an integer value
   * column reaches update as a Double.
   */
  override def inputTypes: Seq[DataType] = Seq(StringType, DoubleType)

  /**
   * Names ExpectsInputTypes explicitly because more than one mixed-in trait defines this check.
   */
  override def checkInputDataTypes(): TypeCheckResult = super[ExpectsInputTypes].checkInputDataTypes()

  // Update the buffer with new input data from a row.
  override def update(
                       buffer: OpenHashMap[String, (Double, Double, Double, Double, Double)],
                       input: InternalRow
                     ): OpenHashMap[String, (Double, Double, Double, Double, Double)] = {
    val categoryEval = category.eval(input)
    val aggEval = aggExpression.eval(input)
    if (categoryEval != null && aggEval != null) {
      // This cast relies on the string input type; a null in either column skips the row entirely.
      val categoryEvalStr = categoryEval.asInstanceOf[UTF8String].toString
      val aggEvalDouble = aggEval.asInstanceOf[Double]
      // sum, min, max, cnt, avg
      if (aggEvalDouble.isNaN || aggEvalDouble.isInfinite) return buffer

      // A category's first value seeds the tuple with count 1.0. For example, 3.0 gives (3.0, 3.0,
      // 3.0, 1.0, 3.0). Later values go to combineTupleWithDouble with the stored tuple.
      buffer.changeValue(categoryEvalStr, (aggEvalDouble, aggEvalDouble, aggEvalDouble, 1.0, aggEvalDouble),
        combineTupleWithDouble(aggEvalDouble, _)
      )
    }
    // The same buffer is mutated in place and returned, including for rows that were skipped.
    buffer
  }
}
