/*
 * Runs dr_categorical_stats per user over repartitioned events, then merges those per-user maps
 * with dr_agg_merge_categorical_stats_map. The map values are structs that the helpers flatten
 * into sequences in the order sum, min, max, count, average. Null, NaN and infinite amounts are
 * also fed in to check which rows are dropped.
 */
package com.dorralin.safer.spark

import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CategoricalStatsTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  /**
   * repartition(3) spreads each user's rows over partitions, so partial buffers must be merged.
   */
  private val events = Seq((1, "credit", 3.0), (1, "credit", 20.0), (2, "debit", 20.0), (1, "credit", 3.0),
    (2, "credit", 10.0), (1, "debit", 5.0)).toDF("user", "cat", "amount").repartition(3)

  private def stats(row: Row, i: Int): Map[String, Seq[Double]] =
    // Turns each struct value into its doubles in field order, so one Seq compares all five stats
    // at once.
    row.getMap[String, Row](i).mapValues(_.toSeq.map(_.asInstanceOf[Double])).toMap

  private def byUser(df: DataFrame): Map[Int, Map[String, Seq[Double]]] =
    // A null result map stays null, so a group with nothing left can be told apart from an empty
    // map.
    df.collect().map(r => r.getInt(0) -> (if (r.isNullAt(1)) null else stats(r, 1))).toMap

  private val perUser = events.groupBy("user").agg(expr("dr_categorical_stats(cat, amount)").as("m"))

  @Test def categoricalStatsGivesSumMinMaxCountAverage(): Unit = {
    // User 1 credit has amounts 3 + 20 + 3 = 26 over 3 rows. The expected 8.67 shows the average
    // comes back rounded to two decimals rather than 26/3.
    assertEquals(Map(
      1 -> Map("credit" -> Seq(26.0, 3.0, 20.0, 3.0, 8.67), "debit" -> Seq(5.0, 5.0, 5.0, 1.0, 5.0)),
      2 -> Map("credit" -> Seq(10.0, 10.0, 10.0, 1.0, 10.0), "debit" -> Seq(20.0, 20.0, 20.0, 1.0, 20.0))),
      byUser(perUser))
  }

  @Test def mergeCategoricalStatsMapCombinesPerKey(): Unit = {
    val row = perUser.repartition(2).agg(expr("dr_agg_merge_categorical_stats_map(m)")).head()
    // Credit merges to sum 26 + 10 = 36 over 4 rows, average 9.0. Debit merges to 5 + 20 = 25 over
    // 2 rows, average 12.5, keeping min 5 and max 20.
    assertEquals(Map("credit" -> Seq(36.0, 3.0, 20.0, 4.0, 9.0), "debit" -> Seq(25.0, 5.0, 20.0, 2.0, 12.5)), stats(row, 0))

    // A hand-built struct with fields sum, min, max, cnt and avg is accepted as merge input.
    val inline = Seq(("a", 4.0, 1.0, 3.0, 2.0, 2.0)).toDF("k", "s", "mn", "mx", "c", "avg").agg(
      expr("dr_agg_merge_categorical_stats_map(map(k, struct(s AS sum, mn AS min, mx AS max, c AS cnt, avg)))")).head()
    assertEquals(Map("a" -> Seq(4.0, 1.0, 3.0, 2.0, 2.0)), stats(inline, 0))
  }

  @Test def categoricalStatsSkipsNullNaNAndInfiniteValues(): Unit = {
    val rows = Seq[(Int, String, java.lang.Double)]((1, "x", 1.0), (1, "x", null), (1, "x", Double.NaN),
      (1, "x", Double.PositiveInfinity), (1, null, 2.0), (2, "y", Double.NegativeInfinity))
      .toDF("user", "cat", "amount").groupBy("user").agg(expr("dr_categorical_stats(cat, amount)"))
    // For user 1 only the 1.0 survives: the null, NaN and +Infinity amounts and the null category
    // are dropped. User 2's lone -Infinity leaves nothing, so its map is null.
    assertEquals(Map(1 -> Map("x" -> Seq(1.0, 1.0, 1.0, 1.0, 1.0)), 2 -> null), byUser(rows))
  }
}
