/*
 * Keeps running statistics (sum, min, max, count, average) per string key inside an OpenHashMap
 * buffer for Spark's typed imperative aggregation, and outputs them as a map from string to a
 * five-field struct. Partial buffers are merged key by key through combineTuples. Buffers cross
 * stages as bytes via the serializer instance, with kryo set to true. combineTupleWithDouble folds
 * one raw value into an existing tuple.
 */
package org.apache.spark

import java.nio.ByteBuffer

import org.apache.spark.CategoricalStatsMapAggregate.SumMinMaxCntAvg
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.aggregate.TypedImperativeAggregate
import org.apache.spark.sql.catalyst.expressions.objects.SerializerSupport
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, GenericArrayData}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.apache.spark.util.collection.OpenHashMap

import scala.collection.mutable.ArrayBuffer

trait CategoricalStatsMapAggregate
  extends TypedImperativeAggregate[OpenHashMap[String, SumMinMaxCntAvg]] with SerializerSupport {

  override lazy val dataType: DataType = MapType(
    StringType, CategoricalStatsMapAggregate.structType)

  override val kryo: Boolean = true

  override def createAggregationBuffer(): OpenHashMap[String, SumMinMaxCntAvg] = {
    new OpenHashMap[String, SumMinMaxCntAvg]()
  }

  override def merge(buffer: OpenHashMap[String, SumMinMaxCntAvg],
                     other: OpenHashMap[String, SumMinMaxCntAvg])
  : OpenHashMap[String, SumMinMaxCntAvg] = {
    other.foreach {
      case (key, newValue) =>
        // changeValue stores newValue as is when the key is absent; otherwise it combines the
        // existing tuple with newValue.
        buffer.changeValue(key, newValue, x => combineTuples(x, newValue))
    }
    buffer
  }

  override def eval(buffer: OpenHashMap[String, SumMinMaxCntAvg]): Any = {
    // An empty buffer evaluates to SQL null rather than to an empty map.
    if (!buffer.isEmpty) {
      val bufMap = buffer.toMap
      val keyArrayBuffer = new ArrayBuffer[UTF8String]()
      val valueArrayBuffer = new ArrayBuffer[InternalRow]()
      bufMap.foreach {
        case (k, v) =>
          keyArrayBuffer += UTF8String.fromString(k)
          // Tuple positions map onto structType's field order: sum, min, max, cnt, avg.
          valueArrayBuffer += InternalRow(v._1, v._2, v._3, v._4, v._5)
      }
      val keyArray = keyArrayBuffer.toArray
      val valueArray = valueArrayBuffer.toArray
      new ArrayBasedMapData(new GenericArrayData(keyArray), new GenericArrayData(valueArray))
    } else {
      null
    }
  }

  override def serialize(obj: OpenHashMap[String, SumMinMaxCntAvg]): Array[Byte] = {
    serializerInstance.serialize(obj).array()
  }

  override def deserialize(bytes: Array[Byte]): OpenHashMap[String, SumMinMaxCntAvg] = {
    val b = ByteBuffer.wrap(bytes)
    serializerInstance.deserialize[OpenHashMap[String, SumMinMaxCntAvg]](b)
  }

  /**
   * The average is recomputed from the merged sum and count, not averaged from the two avgs. For
   * example, (10,2,8,2,5) and (6,1,6,3,2) give (16,1,8,5,3.2).
   */
  protected def combineTuples: (
    CategoricalStatsMapAggregate.SumMinMaxCntAvg,
      CategoricalStatsMapAggregate.SumMinMaxCntAvg
    ) => CategoricalStatsMapAggregate.SumMinMaxCntAvg = {
    (a, b) =>
      (a._1 + b._1,
        math.min(a._2, b._2),
        math.max(a._3, b._3),
        a._4 + b._4,
        roundToScale2((a._1 + b._1) / (a._4 + b._4)))
  }

  /**
   * Counts the double as one observation. For example, folding 4.0 into (10,2,8,2,5) gives
   * (14,2,8,3,4.67), since 14/3 rounds half up.
   */
  protected def combineTupleWithDouble: (
    Double,
      CategoricalStatsMapAggregate.SumMinMaxCntAvg
    ) => CategoricalStatsMapAggregate.SumMinMaxCntAvg = {
    (a, b) =>
      (a + b._1, math.min(a, b._2), math.max(a, b._3), 1 + b._4, roundToScale2((a + b._1) / (1 + b._4)))
  }

  private def roundToScale2(d: Double): Double = {
    // Rounds half up at two decimal places, so 4.666… becomes 4.67.
    BigDecimal(d).setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble
  }

}

object CategoricalStatsMapAggregate {
  // sum, min, max, cnt, avg
  type SumMinMaxCntAvg = (Double, Double, Double, Double, Double)

  /**
   * The count field is typed as a double, like the others, to match the tuple.
   */
  val structType = StructType(Array(
    StructField("sum", DoubleType, nullable = true),
    StructField("min", DoubleType, nullable = true),
    StructField("max", DoubleType, nullable = true),
    StructField("cnt", DoubleType, nullable = true),
    StructField("avg", DoubleType, nullable = true)))
}
