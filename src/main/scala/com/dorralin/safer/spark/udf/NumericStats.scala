/*
 * Base Spark Aggregator over doubles: NaN inputs count as null rows, the first non-NaN value seeds
 * the running statistic, and later ones are folded in by the abstract compute. The buffer's row
 * counts let reduce and merge tell whether a side holds a real value yet.
 */
package com.dorralin.safer.spark.udf

import org.apache.spark.sql.expressions.Aggregator
import org.apache.spark.sql.{Encoder, Encoders}

object NumericStatsAggregation {
  // Generic aggregator for numeric statistics; implementations supply compute
  case class Stats(var stats: Double, var total_rows: Double, var null_rows: Double)

  trait NumericStats extends Aggregator[Double, Stats, Double] {
    override def zero: Stats = {
      Stats(stats = 0D, total_rows = 0D, null_rows = 0D)
    }

    def compute(val1: Double, val2: Double): Double

    override def reduce(buffer: Stats, input: Double): Stats = {
      // While the non-NaN count is zero, the input replaces stats instead of being combined with
      // the 0 from zero; with compute = max, inputs -3 then -5 give -3, not 0.
      if  ( input.isNaN ) buffer.null_rows += 1
      else if ((buffer.total_rows - buffer.null_rows) > 0) buffer.stats = compute(input, buffer.stats)
      else buffer.stats = input
      buffer.total_rows += 1
      buffer
    }

    override def merge(buffer1: Stats, buffer2: Stats): Stats = {
      // Counts are read before buffer1 is updated, so the emptiness checks below use each side's
      // pre-merge counts.
      val b1_all_counts = buffer1.total_rows
      val b1_nan_counts = buffer1.null_rows
      val b2_all_counts = buffer2.total_rows
      val b2_nan_counts = buffer2.null_rows

      buffer1.total_rows = b1_all_counts + b2_all_counts
      buffer1.null_rows = b1_nan_counts + b2_nan_counts
      // Skip if buffer2 is empty
      if ((b2_all_counts - b2_nan_counts) > 0) {
        val v2 = buffer2.stats
        if ((b1_all_counts - b1_nan_counts) > 0) {
          val v1 = buffer1.stats
          buffer1.stats = compute(v1, v2)
        } else {
          buffer1.stats = v2
        }
      }
      buffer1
    }

    override def finish(reduction: Stats): Double = {
      // No rows or only NaN rows give 0.0 rather than NaN.
      if (reduction.total_rows == reduction.null_rows) {
        0.0
      } else {
        reduction.stats
      }
    }

    override def bufferEncoder: Encoder[Stats] = Encoders.product

    override def outputEncoder: Encoder[Double] = Encoders.scalaDouble
  }

}
