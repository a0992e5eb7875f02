/*
 * Builds Spark maps of counts from strings. A plain UDF turns each key and value pair of a string
 * map into one "key:value" entry worth 1.0. Three typed Aggregators work per group: two take all
 * their logic from BaseValCount, and one of those swaps each key for a short hash. AggEntropyUDF
 * starts from an empty map, adds one per row in reduce, sums partial maps in merge, and turns the
 * final counts into a single Double in finish.
 */
package com.dorralin.safer.spark.udf

import org.apache.spark.sql.Encoder
import org.apache.spark.sql.api.java.UDF1
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.catalyst.expressions.ExpressionDescription
import org.apache.spark.sql.expressions.Aggregator

import scala.collection.Map
import scala.util.hashing.MurmurHash3

@ExpressionDescription(
  arguments =
    """
    Arguments:
      * Map[String, String]""",
  usage = """_FUNC_(map[string,string]) - Returns Map with (key:value) -> 1""",
  examples =
    """
    Examples:
      >  SELECT _FUNC_(map('a' -> '1', 'b' -> '2'));
         Map('a:1' -> 1, 'b:2' -> 1)
             """)
/**
* Concat key and value to create a key with val = 1
**/
class AddValToKeyAndMapWithOneUDF extends UDF1[Map[String, String], Map[String, Double]] {
  /**
   * A null map gives an empty map, not null. Otherwise each pair becomes one key, so a->1, b->2
   * gives "a:1"->1.0 and "b:2"->1.0. Pairs that join to the same text, such as ("a:b","c") and
   * ("a","b:c"), collapse into one entry that still holds 1.0.
   */
  def call(m: Map[String, String]): Map[String, Double] =
    if (m == null) Map.empty else m.map { case (k, v) => s"$k:$v" -> 1.0 }
}

@ExpressionDescription(usage = "_FUNC_(string) - Aggregate String values to occurrence Map",
  examples =
    """
    Example:
        Input:
             +----+-----+
             |user|value|
             +----+-----+
             |   1|    A|
             |   2|    B|
             |   1|    A|
             |   2|  B B|
             |   2|    B|
             |   1|    B|
             +----+-----+
                
        mapValues.groupBy("user").agg(_FUNC_(mapValues.col("value")))

        Output:
              +----+----------------------+
              |user|valcountudf(value)    |
              +----+----------------------+
              |1   |[A -> 2.0, B -> 1.0]  |
              |2   |[B -> 2.0, B B -> 1.0]|
              +----+----------------------+
    """
)
/**
 * Adds nothing of its own: zero, reduce, merge, finish and the encoders all come from
 * BaseValCount.
 */
class AggToOccurrMapUDF extends Aggregator[String, Map[String, Double], Map[String, Double]] with BaseValCount

@ExpressionDescription(usage = "_FUNC_(expr) - Aggregate String values to occurrence Map while hashing key",
  examples =
    """
    Example:
        Input:
             +----+-----+
             |user|value|
             +----+-----+
             |   1|    A|
             |   2|    B|
             |   1|    A|
             |   2|  B B|
             |   2|    B|
             |   1|    B|
             +----+-----+

        mapValues.groupBy("user").agg(_FUNC_(mapValues.col("value")))

        Output:
              +----+--------------------------+
              |user|_FUNC_(value)             |
              +----+--------------------------+
              |1   |[534f -> 2.0, 8270 -> 1.0]|
              |2   |[8270 -> 2.0, e702 -> 1.0]|
              +----+--------------------------+
    """
)
/**
 * Uses the same BaseValCount behaviour as the class above, with only the key mapping replaced.
 */
class AggToOccurrMapHashedUDF extends Aggregator[String, Map[String, Double], Map[String, Double]] with BaseValCount {
  // Key becomes the hex form of its Murmur hash, reduced to 16 bits
  override def process_key(k: String): String = (math.abs(MurmurHash3.stringHash(k, 1234)) % (1<<16)).toHexString
}

@ExpressionDescription(usage = "_FUNC_(expr) - Calculate entropy for column",
  examples =
    """
    Example:
        Input:
              +----+-----+
              |user|value|
              +----+-----+
              |   1|    A|
              |   1|    A|
              |   1|    A|
              |   1|    B|
              |   1|    B|
              +----+-----+

        mapValues.groupBy("user").agg(_FUNC_(mapValues.col("value")))

        Output:
              +----------------------+
              |entropyvalcount(value)|
              +----------------------+
              |    0.6730116670092565|
              +----------------------+
    """
)
/**
 * Counts each distinct value in a group, then passes the whole count map to
 * EntropyFromMap.getEntropy to get one Double.
 */
class AggEntropyUDF extends Aggregator[String, Map[String, Double], Double] {

  /**
   * Identity key mapping, so values are counted exactly as given.
   */
  def process_key(k: String): String = k

  override def zero: Map[String, Double] = Map.empty
  override def reduce(buffer: Map[String, Double], input: String): Map[String, Double] = {
    // A null input is counted under its own "==Missing==" key, so missing values count as a
    // category in the result rather than being dropped.
    val k = if (input == null) "==Missing==" else process_key(input)
    // Adds one to the key's running count. For example, {A->1.0} plus the input "A" gives
    // {A->2.0}.
    buffer.updated(k, 1 + buffer.getOrElse(k, 0.0))
  }
  override def merge(buffer1: Map[String, Double], buffer2: Map[String, Double]): Map[String, Double] = {
    // With ++, entries on the right replace entries on the left, and each right entry already
    // includes the left count. So {A->2, B->1} merged with {B->1, C->1} gives {A->2, B->2, C->1}.
    buffer1 ++ buffer2.map { case (k,v) => k -> (v + buffer1.getOrElse(k, 0.0)) }
  }
  override def finish(reduction: Map[String, Double]): Double = EntropyFromMap.getEntropy(reduction)
  /**
   * Both encoders are built by ExpressionEncoder from the Scala types: a map of String to Double
   * for the buffer, and Double for the output.
   */
  override def bufferEncoder: Encoder[Map[String, Double]] = ExpressionEncoder()
  override def outputEncoder: Encoder[Double] = ExpressionEncoder()
}
