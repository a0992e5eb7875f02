/*
 * Checks what SAFER sets up on the shared session. That covers which functions exist by name, the
 * row index that add_row_index writes back into a temp view, the function infos it lists, and the
 * analysis errors for a bad queue-size argument or a wrong argument count.
 */
package com.dorralin.safer.spark

import com.dorralin.safer.spark.expressions.NumericRounding
import com.dorralin.safer.spark.extensions.SAFER
import org.apache.spark.sql.functions.{call_function, col, expr, lit}
import org.apache.spark.sql.types.{LongType, StructField}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SAFERTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  private val listed = Seq("dr_agg_seq", "dr_agg_seq_concat", "dr_regexp_match_all", "dr_categorical_stats",
    "dr_agg_merge_categorical_stats_map", "transform_values", "dr_seq_to_ngram_map", "dr_numeric_rounding",
    "dr_agg_to_occurr_map_hashed", "dr_agg_to_occurr_map", "dr_agg_entropy", "dr_map_array_with_long",
    "dr_col_to_map_with_double", "dr_col_to_map_with_str", "dr_entropy_from_map", "dr_get_max_value_key",
    "dr_join_first_vals", "dr_add_val_to_key_and_map_with_1", "dr_list_to_map_cnt", "dr_map_to_json",
    "dr_mecab_tokenizer")

  @Test def registerFunctionsMakesEveryFunctionCallableByName(): Unit = {
    (listed :+ "dr_agg_merge_map_and_sum_values").foreach(name => assertTrue(spark.catalog.functionExists(name), name))
    // Calls one aggregate through call_function and one scalar through SQL over collect_list, so
    // both lookup paths are checked.
    val row = Seq("a", "b", "a").toDF("v")
      .agg(call_function("dr_agg_to_occurr_map", col("v")), expr("dr_list_to_map_cnt(collect_list(v))"))
      .head()
    assertEquals(Map("a" -> 2.0, "b" -> 1.0), row.getMap[String, Double](0))
    assertEquals(Map("a" -> 2.0, "b" -> 1.0), row.getMap[String, Double](1))
  }

  @Test def addRowIndexNumbersRowsFromZero(): Unit = {
    Seq("a", "b", "c", "d", "e").toDF("v").repartition(3).createOrReplaceTempView("indexed")
    new SAFER(spark).add_row_index("indexed", "idx")
    val table = spark.table("indexed")
    assertEquals(StructField("idx", LongType, nullable = false), table.schema("idx"))
    // Sorted because repartition(3) leaves row order open. Five rows must get exactly 0 to 4.
    assertEquals(Seq(0L, 1L, 2L, 3L, 4L), table.select("idx").as[Long].collect().sorted.toSeq)
    assertEquals(Set("a", "b", "c", "d", "e"), table.select("v").as[String].collect().toSet)
  }

  @Test def listCustomFunctionInfosDescribesEachMappedFunction(): Unit = {
    val infos = new SAFER(spark).listCustomFunctionInfos()
    assertEquals(listed.sorted, infos.map(_.getName).toSeq.sorted)
    val rounding = infos.find(_.getName == "dr_numeric_rounding").get
    assertEquals(classOf[NumericRounding].getCanonicalName, rounding.getClassName)
    assertTrue(rounding.getUsage.contains("eight significant digits"), rounding.getUsage)
    assertTrue(infos.find(_.getName == "dr_agg_entropy").get.getUsage.contains("Calculate entropy"))
  }

  @Test def aggSeqNeedsAnIntLiteralQueueSize(): Unit = {
    val events = Seq(("a", 1L, 2)).toDF("v", "i", "q")
    // A column as the third argument fails analysis with this message.
    val error = assertThrows(classOf[Exception], () => events.agg(expr("dr_agg_seq(v, i, q)")).collect())
    assertTrue(error.getMessage.contains("The third argument should be a int literal."), error.getMessage)
    // A Long literal passes here; with one input row only one element is kept.
    val kept = events.agg(call_function("dr_agg_seq", col("v"), col("i"), lit(2L))).head().getSeq[Any](0)
    assertEquals(1, kept.size)
  }

  @Test def wrongArgumentCountNamesTheExpectedCount(): Unit = {
    // The arity check runs when the DataFrame is built, before any collect.
    val error = assertThrows(classOf[Exception], () => Seq("credit").toDF("cat").agg(expr("dr_categorical_stats(cat)")))
    assertTrue(error.getMessage.contains(
      "Invalid number of arguments for function dr_categorical_stats. Expected: 2; Found: 1"), error.getMessage)
  }
}
