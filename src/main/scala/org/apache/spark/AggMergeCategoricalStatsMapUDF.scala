/*
 * Merges, for each group, a map column from category strings to five-Double structs into one map
 * keyed by category. Spark drives it as a typed imperative aggregate: update evaluates the child
 * for each row and folds every entry into an OpenHashMap buffer. Values whose category is already
 * present are combined with combineTuples from CategoricalStatsMapAggregate, which also supplies
 * the buffer value type and the struct schema. Spark sets the two offsets through the withNew
 * methods, each of which returns a copy.
 */
package org.apache.spark

import org.apache.spark.sql.catalyst.analysis.TypeCheckResult
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate.TypedImperativeAggregate
import org.apache.spark.sql.catalyst.util.MapData
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.{DataType, MapType, StringType}
import org.apache.spark.unsafe.types.UTF8String
import org.apache.spark.util.collection.OpenHashMap

@ExpressionDescription(
  usage = """_FUNC_(map[string,string]) - Merge Categorical stats Maps""",
  arguments =
    """
    Arguments:
      * Map[String, (Double, Double, Double)]""",
  examples =
    """
    Examples:
          Input:
          |+----+---------------------------------------------------------------------------------+
          ||user|catMap                                                                           |
          |+----+---------------------------------------------------------------------------------+
          ||1   |[credit -> [36.0, 3.0, 20.0, 2.0, 30.0]]                                         |
          ||2   |[credit -> [5.0, 5.0, 5.0, 4.0, 5.0]]                                            |
          ||1   |[credit -> [10.0, 10.0, 10.0, 4.0, 10.0], debit -> [20.0, 20.0, 20.0, 1.0, 20.0]]|
          |+----+---------------------------------------------------------------------------------+

          df.groupBy("user").agg(_FUNC_($"catMap"))

          Output:
          |+----+--------------------------------------------------------------------------------+
          ||user|dr_agg_merge_categorical_stats_map(catMap)                                      |
          |+----+--------------------------------------------------------------------------------+
          ||1   |[debit -> [20.0, 20.0, 20.0, 1.0, 20.0], credit -> [46.0, 3.0, 20.0, 6.0, 7.67]]|
          ||2   |[credit -> [5.0, 5.0, 5.0, 4.0, 5.0]]                                           |
          |+----+--------------------------------------------------------------------------------+
             """
)
case class AggMergeCategoricalStatsMapUDF(
    categoryMap: Expression,
    mutableAggBufferOffset: Int = 0,
    inputAggBufferOffset: Int = 0) extends TypedImperativeAggregate[OpenHashMap[String, CategoricalStatsMapAggregate.SumMinMaxCntAvg]]
  with CategoricalStatsMapAggregate
  with ImplicitCastInputTypes with ExpectsInputTypes {

  import CategoricalStatsMapAggregate._

  /**
   * Builds the expression from the map argument alone, with both buffer offsets at zero.
   */
  def this(categoryMap: Expression) = {
    this(categoryMap, 0, 0)
  }

  override def withNewMutableAggBufferOffset(newMutableAggBufferOffset: Int): AggMergeCategoricalStatsMapUDF =
    copy(mutableAggBufferOffset = newMutableAggBufferOffset)

  override def withNewInputAggBufferOffset(newInputAggBufferOffset: Int): AggMergeCategoricalStatsMapUDF =
    copy(inputAggBufferOffset = newInputAggBufferOffset)

  /**
   * The expression has exactly one child, the map, so any other count fails the assertion.
   */
  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = {
    assert(newChildren.size == 1, "Incorrect number of children")
    copy(categoryMap = newChildren(0))
  }

  override def prettyName: String = "dr_agg_merge_categorical_stats_map"

  override def children: Seq[Expression] = categoryMap :: Nil

  override def nullable: Boolean = true

  /**
   * Only maps from strings to structType are accepted; ImplicitCastInputTypes lets Spark insert a
   * cast to this type where one is possible.
   */
  override def inputTypes: Seq[DataType] = Seq(
    MapType(StringType, structType))

  override def checkInputDataTypes(): TypeCheckResult = super.checkInputDataTypes()

  override def update(buffer: OpenHashMap[String, SumMinMaxCntAvg], input: InternalRow): OpenHashMap[String, SumMinMaxCntAvg] = {
    def addMapToBuffer(categoryUTF8String: Any, aggValue: Any): Unit = {
      val key = categoryUTF8String.asInstanceOf[UTF8String].toString
      val value = parseAggValueRow(aggValue)

      // changeValue stores value for a new category, or replaces the existing entry with
      // combineTuples(existing, value); for example, two rows that both hold credit leave a single
      // credit entry.
      buffer.changeValue(key, value, x => combineTuples(x, value))
    }

    val mapEval = categoryMap.eval(input)
    // A null map for a row adds nothing, and the buffer is returned as it was.
    if (mapEval != null) {
      val mapData = mapEval.asInstanceOf[MapData]
      val mapLen = mapData.numElements()
      if (mapLen > 0) {
        mapData.foreach(StringType, structType, (categoryUTF8String, aggValue) =>
          addMapToBuffer(categoryUTF8String, aggValue))
      }
    }
    buffer
  }

  /**
   * A null field aborts the aggregation with IllegalArgumentException instead of yielding a
   * default.
   */
  private def getDouble(r: InternalRow, index: Int): Double = {
    if (r.isNullAt(index)) {
      throw new IllegalArgumentException(
        s"StructType can not contains null but has null at index $index")
    } else {
      r.getDouble(index)
    }
  }

  /**
   * Reads the struct's first five fields by position, in order, into the buffer tuple, so the
   * struct's field order fixes what each tuple slot means.
   */
  private def parseAggValueRow(aggValue: Any): SumMinMaxCntAvg = {
    val aggValueRow = aggValue.asInstanceOf[InternalRow]

    (getDouble(aggValueRow, 0), getDouble(aggValueRow, 1), getDouble(aggValueRow, 2), getDouble(aggValueRow, 3), getDouble(aggValueRow, 4))
  }
}
