/*
 * Starts a local two-thread session that registers SaferSparkListener both as a Spark listener and
 * as a query execution listener, then registers the SQL functions. It builds an events view, gives
 * it a row index, runs one grouped query that calls three of the aggregates per user, and prints
 * the rows.
 */
package com.dorralin.safer.spark

import com.dorralin.safer.spark.extensions.SAFER
import com.dorralin.safer.spark.listeners.SaferSparkListener
import org.apache.spark.sql.SparkSession

/** The README's example: a local Spark session that uses the library as a caller does. */
object Example {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder()
      .master("local[2]")
      .appName("safer-spark example")
      .config("spark.extraListeners", classOf[SaferSparkListener].getName)
      .config("spark.sql.queryExecutionListeners", classOf[SaferSparkListener].getName)
      .getOrCreate()
    import spark.implicits._

    val safer = new SAFER(spark)
    safer.registerFunctions()

    Seq(("1", "credit", 3.0), ("1", "credit", 20.0), ("2", "debit", 20.0), ("1", "debit", 5.0), ("2", "credit", 10.0))
      .toDF("user", "cat", "amount")
      .createOrReplaceTempView("events")
    // The idx column added to the events view is what dr_agg_seq uses below as its ordering index,
    // keeping the two highest per user.
    safer.add_row_index("events", "idx")

    spark.sql(
      """SELECT user, dr_agg_to_occurr_map(cat) AS occurrences, dr_agg_seq(cat, idx, 2) AS last_two,
        |  dr_categorical_stats(cat, amount) AS stats
        |FROM events GROUP BY user ORDER BY user""".stripMargin
    ).collect().foreach(println)
    spark.stop()
  }
}
