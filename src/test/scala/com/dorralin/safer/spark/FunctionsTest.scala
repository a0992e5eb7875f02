/*
 * Calls each registered scalar and aggregate SQL function through selectExpr or expr on small
 * DataFrames. It asserts exact results, including how nulls, NaN, ties and empty input are
 * answered.
 */
package com.dorralin.safer.spark

import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FunctionsTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  /** The first row of `df` with `expressions` selected; repartition keeps Spark from folding them into the data. */
  private def first(df: DataFrame, expressions: String*): Row = df.repartition(1).selectExpr(expressions: _*).head()

  @Test def regexpMatchAllReturnsEveryWholeMatch(): Unit = {
    // The pattern is a column, so it can differ per row; the second row has no lowercase run and
    // yields an empty array.
    val rows = Seq(("hello examplecorp 2019", "[a-z]+"), ("2019", "[a-z]+")).toDF("s", "r")
      .repartition(1).selectExpr("dr_regexp_match_all(s, r)").collect()
    assertEquals(Seq(Seq("hello", "examplecorp"), Seq()), rows.map(_.getSeq[String](0)).toSeq)
  }

  @Test def transformValuesAppliesTheLambdaToEachValue(): Unit = {
    val row = first(Seq(Map(1 -> 1, 2 -> 2)).toDF("m"), "transform_values(m, (k, v) -> v + 10)")
    assertEquals(Map(1 -> 11, 2 -> 12), row.getMap[Int, Int](0))
  }

  @Test def seqToNgramMapCountsWindowsWithNullsAsMissing(): Unit = {
    val df = Seq((Seq("a", null, "a", null), 2, "-"), (Seq("a"), 2, "-")).toDF("s", "n", "sep")
    // Windows of 2 over [a, null, a, null] are a-null, null-a, a-null, so counts are 2 and 1. A
    // one-element array shorter than n gives an empty map.
    val expected = Seq(Map("a-==Missing==" -> 2.0, "==Missing==-a" -> 1.0), Map())
    // Repartitioned, the generated code runs; over the local data alone, Spark folds in nullSafeEval.
    Seq(df.repartition(1), df).foreach { input =>
      val rows = input.selectExpr("dr_seq_to_ngram_map(s, n, sep)").collect()
      assertEquals(expected, rows.map(_.getMap[String, Double](0)).toSeq)
    }
  }

  @Test def numericRoundingKeepsEightSignificantDigitsHalfUp(): Unit = {
    val row = first(Seq((0.372677696, 1.00000005, Double.NaN, 12, Double.NegativeInfinity)).toDF("a", "b", "c", "d", "e"),
      "dr_numeric_rounding(a)", "dr_numeric_rounding(b)", "dr_numeric_rounding(c)", "dr_numeric_rounding(d)",
      "dr_numeric_rounding(e)")
    // 0.372677696 rounds to 0.3726777, and 1.00000005 rounds half up to 1.0000001. NaN and
    // -Infinity pass through, and the int 12 comes back as 12.0.
    assertEquals(Row(0.3726777, 1.0000001, Double.NaN, 12.0, Double.NegativeInfinity), row)
  }

  @Test def aggToOccurrMapCountsValuesWithNullsAsMissing(): Unit = {
    val row = Seq("A", "A", null, "B").toDF("v").selectExpr("dr_agg_to_occurr_map(v)").head()
    assertEquals(Map("A" -> 2.0, "B" -> 1.0, "==Missing==" -> 1.0), row.getMap[String, Double](0))
  }

  @Test def aggToOccurrMapHashedCountsUnderSixteenBitHexKeys(): Unit = {
    val row = Seq("A", "A", null, "B").toDF("v").repartition(2).selectExpr("dr_agg_to_occurr_map_hashed(v)").head()
    // Non-null values are counted under hashed keys, while null stays under the plain missing key.
    assertEquals(Map("534f" -> 2.0, "8270" -> 1.0, "==Missing==" -> 1.0), row.getMap[String, Double](0))
  }

  @Test def aggEntropyUsesTheNaturalLog(): Unit = {
    val row = Seq("A", "A", "A", "B", "B").toDF("v").repartition(2).selectExpr("dr_agg_entropy(v)").head()
    // Counts 3 and 2 of 5 give -(0.6 ln 0.6 + 0.4 ln 0.4) ≈ 0.6730.
    assertEquals(0.6730116670092565, row.getDouble(0), 1e-12)
  }

  @Test def aggMergeMapAndSumValuesSumsPerKey(): Unit = {
    val rows = Seq((1, Map("A" -> 21.0, "B" -> 32.0)), (1, Map("A" -> 32.0, "C" -> 3.0)), (4, null))
      .toDF("user", "m").repartition(3).groupBy("user").agg(expr("dr_agg_merge_map_and_sum_values(m)"))
      .collect().map(r => r.getInt(0) -> r.getMap[String, Double](1)).toMap
    // User 1 sums A as 21 + 32 = 53. User 4, with only a null map, gets an empty map rather than
    // null.
    assertEquals(Map(1 -> Map("A" -> 53.0, "B" -> 32.0, "C" -> 3.0), 4 -> Map()), rows)
  }

  @Test def mapArrayWithLongPairsEachValueAsString(): Unit = {
    val row = first(Seq((Seq(1, 2), 10L)).toDF("a", "n"), "dr_map_array_with_long(a, n)")
    assertEquals(Seq(Row("1", 10L), Row("2", 10L)), row.getSeq[Row](0))
  }

  @Test def colToMapLeavesNullFieldsOut(): Unit = {
    val df = Seq((Some(1.5), Option.empty[Double], "x", Option.empty[String])).toDF("a", "b", "c", "d")
    val row = first(df, "dr_col_to_map_with_double(struct(a, b))", "dr_col_to_map_with_str(struct(c, d))")
    assertEquals(Map("a" -> 1.5), row.getMap[String, Double](0))
    assertEquals(Map("c" -> "x"), row.getMap[String, String](1))
  }

  @Test def entropyFromMapNormalisesTheValues(): Unit = {
    val row = first(Seq(Map("a" -> 1.0, "b" -> 1.0)).toDF("m"), "dr_entropy_from_map(m)")
    // Values 1 and 1 normalise to 0.5 each, so the entropy is ln 2.
    assertEquals(math.log(2), row.getDouble(0), 1e-12)
  }

  @Test def getMaxValueKeyBreaksTiesToTheLowerKey(): Unit = {
    val row = first(Seq(Map("b" -> 2.0, "c" -> 1.0, "a" -> 2.0)).toDF("m"), "dr_get_max_value_key(m)")
    // Both "a" and "b" hold the max 2.0; "a" wins as the lower key.
    assertEquals("a", row.getString(0))
  }

  @Test def joinFirstValsJoinsFirstFieldsWithSpaces(): Unit = {
    val row = first(Seq(Seq(("A", 1), ("B", 2), ("C", 3))).toDF("a"), "dr_join_first_vals(a)")
    assertEquals("A B C", row.getString(0))
  }

  @Test def addValToKeyMapsEachPairToOne(): Unit = {
    val row = first(Seq(Map("a" -> "1", "b" -> "2")).toDF("m"), "dr_add_val_to_key_and_map_with_1(m)")
    assertEquals(Map("a:1" -> 1.0, "b:2" -> 1.0), row.getMap[String, Double](0))
  }

  @Test def listToMapCntCountsElements(): Unit = {
    val row = first(Seq(Seq("a", "a", "b", "c", "b", "b")).toDF("a"), "dr_list_to_map_cnt(a)")
    assertEquals(Map("a" -> 2.0, "b" -> 3.0, "c" -> 1.0), row.getMap[String, Double](0))
  }

  @Test def mapToJsonSortsKeys(): Unit = {
    val row = first(Seq(Map("a" -> 4.0, "b" -> 2.0, "4" -> 1.0)).toDF("m"), "dr_map_to_json(m)")
    // Keys sort as strings, so "4" comes before "a".
    assertEquals("""{"4":1.0,"a":4.0,"b":2.0}""", row.getString(0))
  }

  @Test def mecabTokenizerSplitsJapaneseIntoWords(): Unit = {
    val row = first(Seq("太郎は二郎にこの本を渡した").toDF("s"), "dr_mecab_tokenizer(s)")
    assertEquals(Seq("太郎", "は", "二郎", "に", "この", "本", "を", "渡し", "た"), row.getSeq[String](0))
  }

  @Test def nullInputsGiveTheDefinedAnswers(): Unit = {
    val df = Seq[(Map[String, Double], Seq[String], Map[String, String], String)]((null, null, null, null)).toDF("m", "a", "s", "t")
    val row = first(df, "dr_map_to_json(m)", "dr_map_to_json(cast(map() as map<string, double>))", "dr_list_to_map_cnt(a)",
      "dr_map_array_with_long(a, 1L)", "dr_add_val_to_key_and_map_with_1(s)", "dr_get_max_value_key(m)",
      "dr_entropy_from_map(m)", "dr_join_first_vals(cast(null as array<struct<x: string>>))", "dr_mecab_tokenizer(t)")
    // Nulls give an empty string, empty map or empty array for most functions. The max-key and
    // join functions give null, entropy gives NaN, and the tokenizer gives one empty token.
    assertEquals(Row("", "", Map(), Seq(), Map(), null, Double.NaN, null, Seq("")), row)
  }
}
