/*
 * Checks dr_agg_seq and dr_agg_seq_concat, which keep a bounded set of (value, index) structs with
 * the highest indices, in ascending index order. Both grouped aggregation across partitions and
 * running windows are covered; a running window updates one buffer without merging.
 */
package com.dorralin.safer.spark

import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.{call_function, col, lit}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SequenceTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  /**
   * 200 ids split into even and odd groups, with v being the id as a string, so values and indices
   * can be checked together.
   */
  private val big = spark.range(0, 200).repartition(4).selectExpr("id % 2 AS g", "cast(id AS string) AS v", "id")

  private def byG(rows: Array[Row]): Map[Long, Seq[Long]] =
    // Reads only each struct's index field, the second one.
    rows.map(r => r.getLong(0) -> r.getSeq[Row](1).map(_.getLong(1))).toMap

  @Test def aggSeqKeepsTheHighestIndicesAscending(): Unit = {
    val rows = big.groupBy("g").agg(call_function("dr_agg_seq", col("v"), col("id"), lit(5))).collect()
    assertEquals(Map(0L -> Seq(190L, 192L, 194L, 196L, 198L), 1L -> Seq(191L, 193L, 195L, 197L, 199L)), byG(rows))
    assertEquals(Seq("191", "193", "195", "197", "199"),
      rows.find(_.getLong(0) == 1).get.getSeq[Row](1).map(_.getString(0)))

    // With size 2, the third row's index 1 is below both 5 and 6, so the buffer stays [a5, b6].
    val running = Seq((1, "a", 5L), (2, "b", 6L), (3, "c", 1L)).toDF("o", "v", "i")
      .selectExpr("dr_agg_seq(v, i, 2) OVER (ORDER BY o)").collect().map(_.getSeq[Row](0)).toSeq
    assertEquals(Seq(Seq(Row("a", 5L)), Seq(Row("a", 5L), Row("b", 6L)), Seq(Row("a", 5L), Row("b", 6L))), running)
  }

  @Test def aggSeqConcatMergesArraysKeepingTheHighestIndices(): Unit = {
    // Each (g, id % 7) part keeps its 4 highest ids. The concat with size 3 then keeps the overall
    // top three per parity, for example 194, 196, 198.
    val parts = big.groupBy(col("g"), col("id") % 7).agg(call_function("dr_agg_seq", col("v"), col("id"), lit(4)).as("s"))
    val rows = parts.repartition(4).groupBy("g").agg(call_function("dr_agg_seq_concat", col("s"), lit(3))).collect()
    assertEquals(Map(0L -> Seq(194L, 196L, 198L), 1L -> Seq(195L, 197L, 199L)), byG(rows))

    val arrays = Seq(Seq(("a", 1L), ("b", 2L), ("c", 3L)), Seq(("d", 4L), ("e", 5L), ("f", 6L))).toDF("s").coalesce(1)
    // Indices 1 to 6 across two arrays, size 2: only e5 and f6 remain.
    val kept = arrays.agg(call_function("dr_agg_seq_concat", col("s"), lit(2))).head().getSeq[Row](0)
    assertEquals(Seq(Row("e", 5L), Row("f", 6L)), kept)

    // A running window updates and evaluates one buffer, with no merge.
    val running = Seq((1, Seq(("a", 5L), ("b", 6L), ("c", 7L), ("d", 8L))), (2, Seq(("e", 1L)))).toDF("o", "s")
      .selectExpr("dr_agg_seq_concat(s, 2) OVER (ORDER BY o)").collect().map(_.getSeq[Row](0)).toSeq
    // The second row's index 1 cannot displace c7 and d8, so both rows show the same pair.
    assertEquals(Seq.fill(2)(Seq(Row("c", 7L), Row("d", 8L))), running)
  }
}
