/*
 * Joins each group's non-null strings with newline separators and keeps only the tail of the
 * result. reduce folds rows into a buffer that starts from the empty zero, and merge joins partial
 * buffers in the same way. Both cut the result to its last max_len characters, so the buffer never
 * grows past that bound. finish returns the buffer unchanged, and both encoders are plain strings.
 */
package com.dorralin.safer.spark.udf

import org.apache.spark.sql.catalyst.expressions.ExpressionDescription
import org.apache.spark.sql.expressions.Aggregator
import org.apache.spark.sql.{Encoder, Encoders}

@ExpressionDescription(
  usage = """_FUNC_(expr) - Returns the concatenation of the strings separated by space""",
  examples = """
    Example:
      Input:
       |+----+-----+
       ||user|value|
       |+----+-----+
       ||   1|    A|
       ||   2|    B|
       ||   3|    C|
       ||   1|    B|
       ||   2|    B|
       ||   3|    B|
       |+----+-----+
       
      df.groupBy("user").agg(stringConcat(mapString.col("value")))
       
      Output:
       |+----+-------------------+
       ||user|stringconcat(value)|
       |+----+-------------------+
       ||   1|                A B|
       ||   3|                C B|
       ||   2|                B B|
       |+----+-------------------+
    """
)
class StringConcat extends Aggregator[String, String, String]{
  // Only the last max_len characters of the concatenation are kept
  final private val max_len = 65535

  override def zero: String = ""

  /**
   * Null inputs leave the buffer unchanged, and an empty buffer simply becomes the input; for
   * example, buffer "A" with input "B" gives "A\nB".
   */
  override def reduce(buffer: String, input: String): String = {
    if (input != null) {
      val k = if (buffer.length == 0) input else buffer + "\n" + input
      k.substring(math.max(0, k.length - max_len))
    } else buffer

  }

  override def merge(buffer1: String, buffer2: String): String = {
    // An empty buffer yields the other alone, with no leading or trailing separator.
    val k = if (buffer1.length == 0) buffer2 else if (buffer2.length == 0) buffer1 else buffer1 + "\n" + buffer2
    k.substring(math.max(0, k.length - max_len))
  }

  override def finish(reduction: String): String = reduction

  override def bufferEncoder: Encoder[String] = Encoders.STRING

  override def outputEncoder: Encoder[String] = Encoders.STRING
}
