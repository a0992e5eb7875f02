/*
 * Runs two Aggregator-based UDAFs, wrapped with udaf, through grouped queries on the shared
 * TestSpark session. One is StringConcat over strings; the other is an anonymous NumericStats
 * subclass whose compute takes the max of two doubles.
 */
package com.dorralin.safer.spark

import com.dorralin.safer.spark.udf.NumericStatsAggregation.NumericStats
import com.dorralin.safer.spark.udf.StringConcat
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.functions.{col, udaf}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AggregatorsTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def stringConcatJoinsWithNewlinesKeepingTheLast65535Characters(): Unit = {
    val concat = udaf(new StringConcat, Encoders.STRING)
    // With coalesce(1) every row sits in one partition, so the joined strings follow the input
    // order.
    val rows = Seq((1, "A"), (1, null), (1, "B"), (2, "a" * 65535), (2, "b")).toDF("user", "v").coalesce(1)
      .groupBy("user").agg(concat(col("v"))).collect().map(r => r.getInt(0) -> r.getString(1)).toMap
    // User 1 skips the null and gives "A\nB". User 2 builds 65535 + 1 + 1 = 65537 characters, so
    // two leading "a"s are dropped.
    assertEquals(Map(1 -> "A\nB", 2 -> ("a" * 65533 + "\nb")), rows)
  }

  @Test def numericStatsSkipsNaNAndGivesZeroWhenNothingIsLeft(): Unit = {
    val max = udaf(new NumericStats { def compute(a: Double, b: Double): Double = math.max(a, b) }, Encoders.scalaDouble)
    val rows = Seq((1, -5.0), (1, Double.NaN), (1, -2.0), (1, -9.0), (2, Double.NaN)).toDF("user", "v").repartition(3)
      .groupBy("user").agg(max(col("v"))).collect().map(r => r.getInt(0) -> r.getDouble(1)).toMap
    // All of user 1's values are negative, so the result -2.0 cannot come from a zero start. User
    // 2 has only NaN, which is skipped, and gets 0.0.
    assertEquals(Map(1 -> -2.0, 2 -> 0.0), rows)
  }
}
