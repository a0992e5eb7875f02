package com.dorralin.safer.spark.udf


import org.apache.spark.sql.Encoder
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.expressions.Aggregator

import scala.collection.Map

/**
 * Computes the map of provided values and counts
 */
trait BaseValCount extends Aggregator[String, Map[String, Double], Map[String, Double]] {

  /**
   * Process key before adding it
   * @param k : the key to process
   */
  def process_key(k: String): String = k

  /**
   * Buffer to keep track of unique values
   */
  override def zero: Map[String, Double] = Map.empty

  /**
   * Reduce
   * @param buffer : buffer to keep the unique values
   * @param input : new value to add
   * @return map of unique values and their counts
   */
  override def reduce(buffer: Map[String, Double], input: String): Map[String, Double] = {
    // Nulls are counted under "==Missing==" without process_key, so a real value equal to that
    // text shares the same count.
    val k = if (input == null) "==Missing==" else process_key(input)
    buffer.updated(k, 1 + buffer.getOrElse(k, 0.0))
  }

  /**
   * Merge two intermediate values
   * @param buffer1 : first buffer
   * @param buffer2 : second buffer
   * @return merged map
   */
  override def merge(buffer1: Map[String, Double], buffer2: Map[String, Double]): Map[String, Double] = {
    // Summed entries from buffer2 replace the same keys of buffer1, and keys only in buffer1 stay
    // as they are, e.g. {a:2} with {a:3, b:1} gives {a:5, b:1}.
    buffer1 ++ buffer2.map { case (k, v) => k -> (v + buffer1.getOrElse(k, 0.0)) }
  }

  /**
   * Finally just returns the buffer
   */
  override def finish(reduction: Map[String, Double]): Map[String, Double] = reduction

  override def bufferEncoder: Encoder[Map[String, Double]] = ExpressionEncoder()

  override def outputEncoder: Encoder[Map[String, Double]] = ExpressionEncoder()
}
